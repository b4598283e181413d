/*
 * Starts the daemon twice on one home. The first run checks that it creates a keystore that opens
 * with the password it records. Between runs the test plants a running inventory, a running action
 * and three profiles in the store. The second run must fail the inventory, requeue the action,
 * reapply the live profiles and drop the expired one.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

import org.junit.Test;

public class RestartRecoveryTest {

  @Test
  public void aRestartRecoversInterruptedWorkAndSetsTheProfilesAgain() throws Exception {
    // trace_level=3 lets the thread-start traces reach out.txt for the final check.
    File home = TestHome.layOut("trace_level=3");
    File out = new File(home, "out.txt");
    Process tfa = TestHome.start(home);
    TestHome.waitFor(new File(home, "log/tfa.log"), "server.jks", 60);
    stop(home, tfa);
    // The regex keeps only the value after "password=", and (?s) lets .* span lines.
    String password = TestHome.read(new File(home, "internal/ssl.properties"))
        .replaceAll("(?s).*password=(\\S+).*", "$1");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-list",
        "-keystore", home + "/server.jks", "-storepass", password).start();
    // keytool exits with 0 only when the keystore opens with that password.
    assertEquals(0, keytool.waitFor());

    // What a daemon killed in the middle of its work leaves in the store.
    Properties.getInstance(home.getPath());
    InventoryRun run = new InventoryRun(new Host().getHostname());
    run.setStatusRunning();
    run.store();
    Action action = new Action("collect", "localhost", "test", "");
    action.setActionStatus("RUNNING");
    action.store();
    PrimaryIndex<String, Profile> profiles =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Profile.class);
    long now = System.currentTimeMillis();
    // The three profiles are ten minutes ahead, one second past, and without a timeout but with
    // the flag set.
    profiles.put(new Profile("timed", new Date(now + 600000), 0));
    profiles.put(new Profile("expired", new Date(now - 1000), 0));
    profiles.put(new Profile("lasting", null, 1));

    // This marks where the second run's output begins in out.txt.
    int before = TestHome.read(out).length();
    tfa = TestHome.start(home);
    TestHome.waitFor(out, "status = FAILED (INTERRUPTED)", 60);
    String dbglevel = TestHome.waitFor(new File(home, "internal/dbglevel.log"), "lasting", 30);
    TestHome.waitFor(new File(home, "internal/dbglevel.log"), "timed", 30);
    stop(home, tfa);

    Matcher timeout = Pattern.compile("set timed timeout (\\d+)s").matcher(TestHome.read(
        new File(home, "internal/dbglevel.log")));
    assertTrue(timeout.find());
    // Of the 600 seconds set, the remaining time must be above 500 and at most 600, which allows
    // for the time the restart takes.
    assertTrue(Integer.parseInt(timeout.group(1)) > 500 && Integer.parseInt(timeout.group(1)) <= 600);
    assertTrue(TestHome.read(new File(home, "internal/dbglevel.log")).contains("set lasting timeout none"));
    assertFalse(dbglevel.contains("expired"));
    // The expired profile must be gone from the store's JSON dump, while the lasting one stays.
    String stored = TestHome.read(new File(home, "database/TFAStore-oracle.rat.tfa.entity.Profile.json"));
    assertFalse(stored.contains("expired"));
    assertTrue(stored.contains("lasting"));
    stored = TestHome.read(new File(home, "database/TFAStore-oracle.rat.tfa.entity.Action.json"));
    // The action that was RUNNING must be stored as REQUESTED again.
    assertTrue(stored.matches("(?s).*\"type\":\"collect\",\"status\":\"REQUESTED\".*"));

    String second = TestHome.read(out).substring(before);
    // With the keystore already in place, the second start must not start the secure thread again.
    assertFalse(second.contains("Starting secureTFAThread"));
    assertTrue(new File(home, System.getProperty("user.name") + ".jks").exists());
  }

  private static void stop(File home, Process tfa) throws Exception {
    // This is the same stop request that the signal handler writes.
    TestHome.write(new File(home, "internal/tfa.status"), "stop\n");
    // The test fails if the daemon has not exited within two minutes.
    assertTrue(tfa.waitFor(120, TimeUnit.SECONDS));
  }
}
