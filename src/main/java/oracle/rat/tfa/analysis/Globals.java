/*
 * The nested Global class holds process-wide static state: handles to the background threads and
 * their running flags, switches read from the properties, and the lookup tables of the DBA utility
 * jobs. Every field is a plain static shared by whichever code sets or reads it. The score map is
 * filled by a static block when the class is first used, so it is never empty.
 */
package oracle.rat.tfa.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.util.Properties;

public class Globals {

  /**
   * The holders TFAMain sets and reads, and the tables of the DBA-utilities jobs.
   */
  public static class Global {

    public static Thread pollingThread = null;
    public static boolean invalidateBDB = false;
    public static TFAInventoryManager inventoryManagerThread = null;
    public static Thread inventoryThread = null;
    public static SecureTFA secureTFAThread = null;

    /** "categoryid:commandid" of a profile to its member commandids. */
    public static Map<String, List> dbUtlProfilesList = new HashMap<String, List>();
    /** Time category name to its frequency and units. */
    public static Map<String, TFADbUtlTimeList> dbUtlSchedList = new HashMap<String, TFADbUtlTimeList>();
    /** The resource commandids whose scores the score thread snapshots. */
    public static List<String> dbUtlResourcesList = new ArrayList<String>();
    /** Each score entry to the parent whose score moves with it, ending at "done". */
    public static Map<String, String> dbUtlScoreHash = new HashMap<String, String>();

    static {
      // For example, following the map from server_disk_currscore leads to server_currscore and
      // then to done, where the walk stops; server_network_currscore leads to the same parent.
      dbUtlScoreHash.put("server_disk_currscore", "server_currscore");
      dbUtlScoreHash.put("server_network_currscore", "server_currscore");
      dbUtlScoreHash.put("server_currscore", "done");
    }

    /**
     * These thread handles are private and can only be set through the setters below. Only the
     * real-time scan, disk usage and auto-purge handles have getters.
     */
    private static RepositoryChecker repositoryCheckerThread = null;
    private static PeriodicChecker periodicCheckerThread = null;
    private static AddNodesThread addNodesThread = null;
    private static TFAScanningMainRT rtScanThread = null;
    /**
     * The running flags are set separately from the thread handles, so a handle being set does not
     * make its flag true.
     */
    private static boolean rtScanRunning = false;
    private static DiskUsageMonitor diskUsageMonitor = null;
    private static boolean diskUsageMonRunning = false;
    private static ManageLogsAutoPurge manageLogsAutoPurge = null;
    private static boolean manageLogsAutoPurgeRunning = false;

    /**
     * rtscan counts as on when unset, while the disk monitor and auto purge below count as off
     * when unset. Any letter case of "on" counts as on, and every other value counts as off.
     */
    public static boolean isRtScanOn() {
      return Properties.get("rtscan", "on").equalsIgnoreCase("on");
    }

    public static boolean isDiskUsageMonOn() {
      return Properties.get("diskusagemon", "off").equalsIgnoreCase("on");
    }

    public static boolean isManageLogsAutoPurgeOn() {
      return Properties.get("manage_logs_autopurge", "off").equalsIgnoreCase("on");
    }

    public static void setRepositoryCheckerThread(RepositoryChecker t) {
      repositoryCheckerThread = t;
    }

    public static void setPeriodicCheckerThread(PeriodicChecker t) {
      periodicCheckerThread = t;
    }

    public static void setAddNodesThread(AddNodesThread t) {
      addNodesThread = t;
    }

    public static void setRtScanThread(TFAScanningMainRT t) {
      rtScanThread = t;
    }

    public static TFAScanningMainRT getRtScanThread() {
      return rtScanThread;
    }

    public static void setRtScanRunning(boolean running) {
      rtScanRunning = running;
    }

    public static void setDiskUsageMonitor(DiskUsageMonitor t) {
      diskUsageMonitor = t;
    }

    public static DiskUsageMonitor getDiskUsageMonitor() {
      return diskUsageMonitor;
    }

    public static void setDiskUsageMonRunning(boolean running) {
      diskUsageMonRunning = running;
    }

    public static void setManageLogsAutoPurge(ManageLogsAutoPurge t) {
      manageLogsAutoPurge = t;
    }

    public static ManageLogsAutoPurge getManageLogsAutoPurge() {
      return manageLogsAutoPurge;
    }

    public static void setManageLogsAutoPurgeRunning(boolean running) {
      manageLogsAutoPurgeRunning = running;
    }
  }
}
