/*
 * Starts the daemon on a home whose tfa_directories.txt names two trace folders. One belongs to a
 * running instance, faked by a process named ora_pmon_tfascan, and one to an idle instance. Known
 * lines are appended to the running instance's alert log once the scanner has opened it. Each line
 * must then be stored exactly once under its event entity, with the file path, instance, host and
 * parsed event time. Only alert_<instance>.log files are registered, and the idle one is
 * registered but not followed.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TFAScanningMainRTTest {

  /**
   * Each alert line is paired with the entity whose store file its event must land in.
   */
  private static final String[][] LINES = {
    {"Starting ORACLE instance (normal)", "InstanceStartup"},
    {"ORA-00600: internal error code, arguments: [kcbz]", "DatabaseGeneralError"},
    {"Shutting down instance (immediate)", "InstanceShutdown"},
    {"Incident details in: /u01/diag/rdbms/tfascan/tfascan/incident/incdir_1/x.trc", "AdrIncident"},
    {"Evicting instance 2 from cluster", "AlertClusterEviction"},
    {"Reconfiguration started (old inc 2, new inc 4)", "AlertClusterReconfiguration"},
    {"ALTER SYSTEM SET processes=300 SCOPE=SPFILE;", "DatabaseParameter"},
    {"Checkpoint not complete", "Generic"}};

  @Test
  public void theAlertLogsOfRunningInstancesAreFollowed() throws Exception {
    File logs = Files.createTempDirectory("trace").toFile();
    File idle = Files.createTempDirectory("trace").toFile();
    File alert = new File(logs, "alert_tfascan.log");
    // Text already in the alert log before the scan starts. Its ORA-01555 line must not become an
    // event.
    TestHome.write(alert, "Mon Dec 14 08:00:00 2026\nORA-01555: before the scan\n");
    // Files not named alert_<instance>.log, and asmcmd logs, must not appear in the scan table.
    TestHome.write(new File(logs, "other.log"), "ORA-00001\n");
    TestHome.write(new File(logs, "asmcmd_tfascan.log"), "ORA-00001\n");
    TestHome.write(new File(idle, "alert_tfaidle.log"), "");
    File home = TestHome.layOut("trace_level=3");
    // Each line gives a folder, a component, an instance name and a DIAGDEST tag, separated by
    // '|'.
    TestHome.write(new File(home, "tfa_directories.txt"), logs + "|rdbms|tfascan|DIAGDEST\n"
        + idle + "|rdbms|tfaidle|DIAGDEST\n");
    Process tfa = TestHome.start(home);
    Process pmon = null;
    try {
      TestHome.waitFor(new File(home, "out.txt"), "Waiting for instance size", 60);
      // exec -a renames the sleep process to ora_pmon_tfascan. This is what makes tfascan count as
      // running while tfaidle does not.
      pmon = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_tfascan sleep 600").start();
      // Lines are appended only after the scanner has picked up the file, so they come after the
      // point where it starts reading.
      TestHome.waitFor(new File(home, "log/tfa.log"), "SCAN: File to process", 60);
      try (FileWriter w = new FileWriter(alert, true)) {
        // A timestamp line ahead of the entries. Every event below must carry this time.
        w.write("2026-12-15T10:01:02.000000+00:00\n");
        for (String[] line : LINES) {
          w.write(line[0] + "\n");
        }
      }
      // Generic is the last line written, so its report means the lines before it have been
      // handled.
      TestHome.waitFor(new File(home, "out.txt"), "Found Generic", 30);
    } finally {
      TestHome.write(new File(home, "internal/tfa.status"), "stop\n");
      assertTrue(tfa.waitFor(120, TimeUnit.SECONDS));
      if (pmon != null) {
        pmon.destroy();
      }
    }
    assertTrue(TestHome.read(new File(home, "log/tfa.log")).contains("Not tailing alert log "
        + idle + "/alert_tfaidle.log since instance tfaidle is not running"));
    String scanTable = TestHome.read(store(home, "ScanFileEntity"));
    assertTrue(scanTable.contains(alert.getPath()));
    // The idle instance's alert log is registered in the scan table even though it is not
    // followed.
    assertTrue(scanTable.contains("alert_tfaidle.log"));
    assertFalse(scanTable.contains("other.log"));
    assertFalse(scanTable.contains("asmcmd"));

    // The expected eventTime is in epoch milliseconds. The written fraction is all zeros, so
    // parsing without it gives the same value.
    long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse("2026-12-15T10:01:02+00:00").getTime();
    for (String[] line : LINES) {
      String events = TestHome.read(store(home, line[1]));
      // One event per line: the store file holds a single JSON line for each entity.
      assertEquals(line[1], 1, events.split("\n").length);
      for (String field : new String[] {line[0], alert.getPath(), "\"instance\":\"tfascan\"",
          "\"hostname\":\"", "\"eventTime\":" + time}) {
        assertTrue(line[1] + " " + field + " in " + events, events.contains(field));
      }
    }
    assertFalse(TestHome.read(store(home, "DatabaseGeneralError")).contains("ORA-01555"));
  }

  /**
   * The file the store writes for one entity class, using the TFAStore store name under the home's
   * database folder.
   */
  private static File store(File home, String entity) {
    return new File(home, "database/TFAStore-oracle.rat.tfa.entity." + entity + ".json");
  }
}
