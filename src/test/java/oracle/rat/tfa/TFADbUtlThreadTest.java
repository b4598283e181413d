/*
 * Runs TFADbUtlThread for two passes over a fresh home. Schedules are seeded with last-run times
 * so that some are due and one is not. After each pass the test checks which schedules ran, what
 * was indexed, and that live scores are rebuilt rather than added to. An ActionHandler runs on a
 * daemon thread throughout, so it cannot keep the JVM alive. runOnePass starts a new thread for
 * each pass and waits until it is idle between passes.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.entity.Host;

import org.apache.lucene.document.Document;
import org.junit.Test;

public class TFADbUtlThreadTest {

  /**
   * Milliseconds in an hour.
   */
  private static final long HOUR = 3600 * 1000L;

  @Test
  public void dueSchedulesAreCollectedIndexedAndScored() throws Exception {
    File home = TestHome.layOut();
    String out = TestHome.openIndex(home);
    // An older osparameter record for kernel.hostname is indexed before the run. A changed value
    // can then be seen carrying the old one as previous_value.
    HashMap<String, String> old = new HashMap<String, String>();
    old.put("data_type", "server_osparameter");
    old.put("hostname", new Host().getHostname());
    old.put("name", "kernel.hostname");
    old.put("value", "previous-name");
    old.put("timestamp", "20200101000000000");
    TFADbUtlHelper.indexFields(old);
    // The shipped hourly profile ran two hours ago, a 15-minute command twenty minutes ago: both
    // are due. A daily command that ran two hours ago is not.
    long now = System.currentTimeMillis();
    TFADbUtlScheduleManager.addTFADbUtlSchedule("profile", "server", "server_profile", "hourly",
        new Date(now - 2 * HOUR));
    TFADbUtlScheduleManager.addTFADbUtlSchedule("command", "server", "server", "every15min",
        new Date(now - HOUR / 3));
    TFADbUtlScheduleManager.addTFADbUtlSchedule("command", "server", "server_osparameter", "daily",
        new Date(now - 2 * HOUR));
    Thread handler = new Thread(new ActionHandler());
    handler.setDaemon(true);
    handler.start();

    runOnePass();
    // Due schedules get a lastRun stamped during the pass, so it is at least now.
    assertTrue(lastRun("profile", "server_profile") >= now);
    assertTrue(lastRun("command", "server") >= now);
    // The daily command is not due, so its lastRun keeps the exact seeded value.
    assertEquals(now - 2 * HOUR, lastRun("command", "server_osparameter"));
    assertEquals(1, TestHome.records(out, "server").size());
    int disks = TestHome.records(out, "server_disk_resource").size();
    int nets = TestHome.records(out, "server_network_resource").size();
    assertTrue(disks > 0 && nets > 0);
    // The first pass writes one server_disk record for each disk resource, and one server_network
    // record for each interface.
    assertEquals(disks, TestHome.records(out, "server_disk").size());
    assertEquals(nets, TestHome.records(out, "server_network").size());
    for (Document d : TestHome.records(out, "server_disk_resource")) {
      assertEquals("enabled", d.get("status"));
    }
    // Each disk weighs 10 and each interface 20. For example, 2 disks and 1 interface expect 20,
    // 20 and a server total of 40.
    assertScores(out, 10 * disks, 20 * nets);
    int packages = TestHome.records(out, "server_ospackages").size();
    List<Document> params = TestHome.records(out, "server_osparameter");
    assertTrue(params.stream().anyMatch(d -> "kernel.hostname".equals(d.get("name"))
        && "previous-name".equals(d.get("previous_value"))));
    // The pass leaves no .json files in the internal folder.
    assertEquals(0, new File(home, "internal").listFiles((d, n) -> n.endsWith(".json")).length);

    // A second run adds disk and network records, and parameters whose value changed; nothing else
    // is indexed twice.
    TFADbUtlScheduleManager.addTFADbUtlSchedule("profile", "server", "server_profile", "hourly",
        new Date(now - 2 * HOUR));
    // A profile missing from the profiles file, checked before that one, is passed over; a time
    // category missing from the list, checked after it, ends the pass, which waits like any other.
    TFADbUtlScheduleManager.addTFADbUtlSchedule("profile", "server", "missing_profile", "hourly",
        new Date(now - 2 * HOUR));
    TFADbUtlScheduleManager.addTFADbUtlSchedule("profile", "server", "weekly_profile", "weekly",
        new Date(now - 2 * HOUR));
    runOnePass();
    // The server and package records are written only once, so a second pass does not add to them.
    assertEquals(1, TestHome.records(out, "server").size());
    assertEquals(packages, TestHome.records(out, "server_ospackages").size());
    params = TestHome.records(out, "server_osparameter");
    // Every name=value pair is distinct, so no unchanged parameter was indexed a second time.
    assertEquals(params.size(), params.stream().map(d -> d.get("name") + "=" + d.get("value")).distinct().count());
    // Disk records double on the second pass while resource records stay at one per disk.
    assertEquals(2 * disks, TestHome.records(out, "server_disk").size());
    assertEquals(disks, TestHome.records(out, "server_disk_resource").size());
    assertEquals(nets, TestHome.records(out, "server_network_resource").size());
    // The same totals as after the first pass show the scores are rebuilt on each pass, not
    // accumulated.
    assertScores(out, 10 * disks, 20 * nets);
  }

  /**
   * Requires exactly one live record per score type. The server total must equal disk plus
   * network. The score thread test also uses this check.
   */
  static void assertScores(String out, int disk, int network) throws Exception {
    String[] types = {"server_disk_currscore", "server_network_currscore", "server_currscore"};
    int[] scores = {disk, network, disk + network};
    for (int i = 0; i < types.length; i++) {
      List<Document> live = TestHome.records(out, types[i]);
      assertEquals(types[i], 1, live.size());
      assertEquals(types[i], String.valueOf(scores[i]), live.get(0).get("totalscore"));
    }
  }

  private static long lastRun(String type, String commandId) throws Exception {
    // Throws if the schedule is missing or has never run, since getLastRun() would then be null.
    return TFADbUtlScheduleManager.getSchedule(type, "server", commandId).getLastRun().getTime();
  }

  /** Runs the thread until its pass is done and it sleeps until the next, which does not follow at once. */
  private static void runOnePass() throws Exception {
    TFADbUtlThread thread = new TFADbUtlThread();
    thread.setFreq(1);
    thread.start();
    // Waits up to 600 × 200 ms = 120 s. Frame [1] must be TFADbUtlThread itself, so the timed wait
    // is the thread's own sleep between passes and not a wait inside a call it makes.
    for (int i = 0; i < 600 && (thread.getLastRun() == null || thread.getState() != Thread.State.TIMED_WAITING
        || !thread.getStackTrace()[1].getClassName().equals(TFADbUtlThread.class.getName())); i++) {
      Thread.sleep(200);
    }
    Date pass = thread.getLastRun();
    // A further second must not start another pass. The same Date object shows lastRun was not set
    // again.
    Thread.sleep(1000);
    assertSame(pass, thread.getLastRun());
    // stopThread ends the loop, interrupt wakes the sleep, and join waits for run() to return.
    thread.stopThread();
    thread.interrupt();
    thread.join();
  }
}
