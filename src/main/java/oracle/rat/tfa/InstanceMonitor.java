/*
 * Every five seconds, runs the process listing (tasklist on Windows, ps -eo args elsewhere) and
 * collects the SID from each line that starts with a pmon name. When the collected list differs
 * from the shared instances list, it replaces that list. Other threads read instances, and the
 * refill is done under a lock on the list itself. The loop ends at the next check after
 * stopInstanceMonitor, on an interrupt, or on the first exception, which is printed.
 */
package oracle.rat.tfa;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Keeps the list of the database and ASM instances running on this host, read from the pmon
 * processes (ora_pmon_SID, asm_pmon_SID) of the process list every few seconds.
 */
public class InstanceMonitor extends Thread {

  public static final List<String> instances = new Vector<String>();
  /**
   * lookingAt on the trimmed line requires the pmon name at the start of the line, and \S+ stops
   * at the first blank, so "ora_pmon_orcl1 x" yields orcl1.
   */
  private static final Pattern PMON = Pattern.compile("(?:ora|asm)_pmon_(\\S+)");
  private volatile boolean stopThread = false;

  public void run() {
    setName("InstanceMonitor");
    String cmd = Properties.isWindows() ? "tasklist" : "ps -eo args";
    try {
      while (!stopThread) {
        // The sleep comes first, so instances stays empty for the first five seconds.
        Thread.sleep(5000);
        List<String> running = new Vector<String>();
        for (String line : ExecUtil.execCommand(cmd, 30L, TimeUnit.SECONDS).split("\\r?\\n")) {
          Matcher m = PMON.matcher(line.trim());
          if (m.lookingAt()) {
            // On Windows the SID is lower-cased, so the same SID is stored whatever case the
            // listing shows.
            running.add(Properties.isWindows() ? m.group(1).toLowerCase() : m.group(1));
          }
        }
        // Vector.equals compares elements in order, so the same instances listed in a new order
        // also count as a change and trigger a refill.
        if (!running.equals(instances)) {
          Output.printTrace("Running instances : " + running, 2);
          // Clear and addAll run under the list's own lock, so a reader that also locks instances
          // never sees it empty or half filled.
          synchronized (instances) {
            instances.clear();
            instances.addAll(running);
          }
        }
      }
    } catch (InterruptedException e) {
      Output.printTrace("Caught Interrupt Signal in InstanceMonitor", 3);
    } catch (Exception e) {
      Output.print("Exception in InstanceMonitor : " + e.getMessage());
    }
  }

  public void stopInstanceMonitor() {
    stopThread = true;
  }
}
