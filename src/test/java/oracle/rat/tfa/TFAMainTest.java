/*
 * Starts TFAMain in separate JVMs on laid-out homes. It checks the startup output, the pidfile,
 * that a second instance is refused, and shutdown through internal/tfa.status. It also checks
 * which background threads each combination of node type and mode settings starts. Output is read
 * from each home's out.txt, and tfa.log is polled to know when startup has got far enough.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TFAMainTest {

  @Test
  public void startsOnceAndStopsThroughTheStatusFile() throws Exception {
    // These settings turn on trace output and the disk-usage and log-purge monitors whose start
    // lines are checked below.
    File home = TestHome.layOut("trace_level=3", "diskusagemon=on", "manage_logs_autopurge=on");
    File out = new File(home, "out.txt");
    Process tfa = TestHome.start(home);
    TestHome.waitFor(new File(home, "log/tfa.log"), "Created key store", 60);
    String s = TestHome.read(out);
    Matcher pid = Pattern.compile("PID of TFAMain : (\\d+)").matcher(s);
    assertTrue(pid.find());
    // The printed PID must match the child process and the contents of internal/.pidfile.
    assertEquals(String.valueOf(tfa.pid()), pid.group(1));
    assertEquals(pid.group(1), TestHome.read(new File(home, "internal/.pidfile")).trim());
    for (String line : new String[] {"Hostname : ", "Host IP : ", "TFA Version : 1.0", "TFA Build ID : ",
        "OS Name : ", "Java Version : ", "Starting the Connection Acceptor thread...",
        "Starting the TFAMonitor thread...", "RT scanner start", "DiskUsageMonitor started",
        "ManageLogsAutoPurge started", "PeriodicChecker started"}) {
      assertTrue(line, s.contains(line));
    }

    // A second daemon on the same home exits with 1. Its message is appended to the same out.txt.
    Process second = TestHome.start(home);
    assertEquals(1, second.waitFor());
    assertTrue(TestHome.read(out).contains("Only one instance of TFA can run!"));

    // Writing stop to the status file is the shutdown path: the daemon rewrites the file to
    // stopped and exits with 0.
    TestHome.write(new File(home, "internal/tfa.status"), "stop\n");
    assertTrue(tfa.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, tfa.exitValue());
    assertEquals("stopped", TestHome.read(new File(home, "internal/tfa.status")).trim());
    // tryLock returns null while another process holds the lock, so a non-null lock shows the
    // daemon released tfa.lock when it exited.
    try (FileChannel lock = FileChannel.open(new File(home, "tfa.lock").toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
      assertNotNull(lock.tryLock());
    }
  }

  @Test
  public void aHomeAlreadyStoppedEndsAtOnce() throws Exception {
    // The status already says stop, so the daemon must end within 30 s, mark itself stopped and
    // start no thread.
    File home = TestHome.layOut();
    TestHome.write(new File(home, "internal/tfa.status"), "stop\n");
    Process tfa = TestHome.start(home);
    assertTrue(tfa.waitFor(30, TimeUnit.SECONDS));
    assertEquals("stopped", TestHome.read(new File(home, "internal/tfa.status")).trim());
    assertFalse(TestHome.read(new File(home, "out.txt")).contains("Starting"));
  }

  /** Each branch setting starts only its own threads; SIGTERM stops them all. */
  @Test
  public void eachSettingStartsTheThreadsOfItsBranch() throws Exception {
    // A fake CRS home holding only jlib/cha-diag-msg.jar. The second home points at a folder under
    // it that does not exist, which gives the "Did not find" message.
    File crs = java.nio.file.Files.createTempDirectory("crs").toFile();
    new File(crs, "jlib").mkdir();
    TestHome.write(new File(crs, "jlib/cha-diag-msg.jar"), "");
    // Three homes: receiver mode on ODADom0 with exadata, ODAVMGuest sending to a receiver in
    // support mode, and ExadataDom0.
    File[] homes = {
      TestHome.layOut("trace_level=3", "crs_home=" + crs, "run_mode=receiver", "node_type=ODADom0",
          "exadata=true"),
      TestHome.layOut("trace_level=3", "crs_home=" + crs + "/none", "receiver=receiverhost",
          "node_type=ODAVMGuest", "support_mode=true", "diskusagemon=on"),
      TestHome.layOut("trace_level=3", "node_type=ExadataDom0", "diskusagemon=on")};
    Process[] tfa = new Process[homes.length];
    for (int i = 0; i < homes.length; i++) {
      tfa[i] = TestHome.start(homes[i]);
    }
    String[] out = new String[homes.length];
    for (int i = 0; i < homes.length; i++) {
      // server.jks in the log marks startup. The extra 3 s lets the threads print their start
      // lines before out.txt is read.
      TestHome.waitFor(new File(homes[i], "log/tfa.log"), "server.jks", 60);
      Thread.sleep(3000);
      out[i] = TestHome.read(new File(homes[i], "out.txt"));
      // Each daemon is told to stop as soon as its output is read. The final loop then confirms
      // each one exited and marked itself stopped.
      tfa[i].destroy();
    }
    assertStarted(out[0], "ClusterEventViewer", "RClientsDiskQuotaMonitor", "PrivateConnAcceptor",
        "CellDiscoveryThread");
    assertNotStarted(out[0], "PeriodicChecker", "AddNodesThread", "TFAPollingThread", "ODAChecker");
    assertFalse(out[0].contains("RT scanner start"));
    // Only the receiver-mode home creates receiver/receiver.jks.
    assertTrue(new File(homes[0], "receiver/receiver.jks").exists());

    assertStarted(out[1], "TFAPollingThread", "ODAChecker", "PeriodicChecker", "AddNodesThread");
    assertNotStarted(out[1], "ClusterEventViewer", "DiskUsageMonitor", "RClientsDiskQuotaMonitor",
        "CellDiscoveryThread", "PrivateConnAcceptor");
    assertTrue(out[1].contains("Did not find cha-diag-msg.jar"));
    assertFalse(out[1].contains("RT scanner start"));
    assertFalse(new File(homes[1], "receiver/receiver.jks").exists());

    assertStarted(out[2], "ExadataVMChecker");
    assertNotStarted(out[2], "DiskUsageMonitor", "PeriodicChecker", "TFAPollingThread", "ClusterEventViewer");

    for (int i = 0; i < homes.length; i++) {
      assertTrue(tfa[i].waitFor(120, TimeUnit.SECONDS));
      assertEquals("stopped", TestHome.read(new File(homes[i], "internal/tfa.status")).trim());
    }
  }

  /**
   * A thread counts as started when out.txt holds "<name> started".
   */
  private static void assertStarted(String out, String... threads) {
    for (String t : threads) {
      assertTrue(t, out.contains(t + " started"));
    }
  }

  private static void assertNotStarted(String out, String... threads) {
    for (String t : threads) {
      assertFalse(t, out.contains(t + " started"));
    }
  }
}
