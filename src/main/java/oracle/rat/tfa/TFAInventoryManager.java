/*
 * Runs one inventory for an Action. It marks this host's InventoryRun as running, then lists only
 * the files directly inside each directory of TFADirectoryManager.directories, without descending
 * into subfolders. Each file is stored as a FileEntity with its size, time, line count, type,
 * component and instance, and each .log file also as a ScanFileEntity. The first IOException stops
 * the walk and marks the run failed with its message; otherwise the run completes.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Takes the inventory of this host: a FileEntity for each file of the TFA directories, and a
 * ScanFileEntity for each .log file among them.
 */
public class TFAInventoryManager implements Runnable {

  private final Action action;

  public TFAInventoryManager(Action action) {
    this.action = action;
  }

  public void run() {
    String hostname = new Host().getHostname();
    // Reuses the stored run for this hostname when there is one, so each host keeps a single run
    // record.
    InventoryRun invRun = new InventoryRunDA().pIdx.get(hostname);
    if (invRun == null) {
      invRun = new InventoryRun(hostname);
    }
    invRun.setStatusRunning();
    invRun.store();
    LogFile.writeLog("Inventory started on " + hostname);
    try {
      for (String[] dir : TFADirectoryManager.directories) {
        File[] files = new File(dir[0]).listFiles();
        // listFiles gives null for a missing or unreadable path; that directory is logged and
        // skipped instead of failing the run.
        if (files == null) {
          Output.printTrace("Cannot list directory " + dir[0], 2);
          continue;
        }
        for (File f : files) {
          if (!f.isFile()) {
            continue;
          }
          String name = f.getName();
          // The alert_ prefix is tested first: alert_orcl.log is ALERTLOG, listener.log is LOG,
          // and a.trc is OTHER.
          String type = name.startsWith("alert_") ? "ALERTLOG" : name.endsWith(".log") ? "LOG" : "OTHER";
          new FileEntity(f.getPath(), name, f.length(), new Date(f.lastModified()),
                         countLines(f), type, dir[1], dir[2]).store();
          // Alert logs also end in .log, so they get a ScanFileEntity as well.
          if (name.endsWith(".log")) {
            new ScanFileEntity(f.getPath()).store();
          }
        }
      }
      invRun.setStatusComplete();
    } catch (IOException e) {
      Output.print("Exception in inventory : " + e.getMessage());
      invRun.setStatusFailed(e.getMessage());
    }
    invRun.store();
    // The action is set COMPLETE after an IOException too; the outcome of the run is kept in the
    // InventoryRun status.
    action.setActionStatus("COMPLETE");
    action.store();
    LogFile.writeLog("Inventory on " + hostname + " : " + invRun.getStatus());
  }

  /**
   * Reads the whole file to count lines. A last line without a newline still counts, and an empty
   * file gives 0.
   */
  private static long countLines(File f) throws IOException {
    long lines = 0;
    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
      while (in.readLine() != null) {
        lines++;
      }
    }
    return lines;
  }
}
