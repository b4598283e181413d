/*
 * Runs a single-instance background service process: it takes an exclusive lock on a file under
 * the home directory, writes its PID, and starts worker threads chosen by run mode, node type and
 * flags held in Properties and Global. It then loops, reading the first line of the status file
 * every two seconds. When that line reads "stop", it signals the workers, waits for the core ones
 * and both connection acceptors to end, and closes the index writer. Workers started elsewhere are
 * reached through Global getters, and the rest through local handles. However main ends, its
 * finally blocks rewrite the status file to "stopped" and release the lock, and a JVM shutdown
 * hook releases it as well.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexPurgeThread;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.RClientsDiskQuotaMonitor;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFASignalHandler;
import oracle.rat.tfa.util.Utilities;

/**
 * Process entry point. The three static fields hold the lock state that main, unlockFile and
 * ShutdownHook share, because the hook runs on another thread and has no access to main's locals.
 */
public class TFAMain {

  /**
   * Path of the lock file under the home directory. unlockFile deletes it only after the lock has
   * been released.
   */
  private static File lockFile = null;
  /**
   * Read-write channel on the lock file, kept open while the process runs, because closing a
   * FileChannel releases every lock acquired through it.
   */
  private static FileChannel channel = null;
  /**
   * Non-null only while this process holds the lock. unlockFile sets it back to null, so whichever
   * of the inner finally or the shutdown hook runs second finds nothing left to do.
   */
  private static FileLock lock = null;

  /**
   * args[0] is the home directory, and args[1] and args[2] are optional, as the comment inside
   * describes. The method returns after a "stop" in the status file has been handled, after the
   * status file already said "stop" at startup, or after an exception. Each of these paths ends in
   * the same finally that unlocks.
   */
  public static void main (String [] args) {
    BufferedReader statusFile = null;
    String tfaHome = "";
    String pid = null;

    // With no arguments, the home falls back to a fixed path built with the platform separator,
    // and that path already ends in a separator.
    if (args.length == 0) {
      tfaHome = "C:" + File.separator + "tfa_home" + File.separator;
    } else {
      tfaHome = args[0];
    }

    final Thread currentThread = Thread.currentThread();

    // Naming the main thread makes it identifiable as "TFAMain" in thread dumps next to the named
    // workers it starts.
    currentThread.setName("TFAMain");

    lockFile = new File(tfaHome + File.separator + "tfa.lock");
    try {
      channel = new RandomAccessFile(lockFile, "rw").getChannel();
      // tryLock does not block. It returns null when another process holds an overlapping lock, so
      // a second start closes its channel and exits with status 1 before doing anything else.
      lock = channel.tryLock();
      if (lock == null) {
        channel.close();
        channel = null;
        Output.printTrace("Only one instance of TFA can run!", 1);
        System.exit(1);
      }
      // The hook is registered only after the lock has been won, so the process that exits at the
      // check above never registers it.
      Runtime.getRuntime().addShutdownHook(new ShutdownHook());

      Properties props = Properties.getInstance(tfaHome);
      Host host = new Host();

      Thread connAcceptorThread = null;
      Thread clusterEventViewerThread = null;
      Thread nonRootConnAcceptorThread = null;
      InstanceMonitor instanceMonitorThread = null;
      Thread actionHandlerThread = null;
      PeriodicChecker periodicCheckerThread = null;
      RepositoryChecker repositoryCheckerThread = null;
      AddNodesThread addNodesThread = null;
      // Cleared at startup so that the stop and error paths, which test Global.pollingThread for
      // null, see only a polling thread started in this run.
      Global.pollingThread = null;
      Thread exadataVmCheckerThread = null;
      Thread dom0thread = null;
      Thread odaThread = null;
      TFAPurgeManager purgeManagerThread = null;
      TFALogMonitorThread logMonitorThread = null;
      TFADbUtlThread dbUtlThread = null;
      TFADbUtlScoreThread dbUtlScoreThread = null;
      TFAMonitor tfaMonitorThread = null;
      CellDiscoveryThread cellDiscoveryThread = null;
      RClientsDiskQuotaMonitor rClientsDiskQuotaMonitorThread = null;
      TFAIndexPurgeThread tfaIndexPurgeThread = null;
      try {
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        LogFile.writeLog("JVM Name : " + jvmName);
        // RuntimeMXBean names on common JVMs take the form pid@hostname, so "4321@node1" splits to
        // "4321". If this throws, pid stays null and the string "null" is logged and written to
        // the pid file.
        pid = jvmName.split("@")[0];
      } catch (Exception e) {
        e.printStackTrace();
      }
      LogFile.writeLog("PID of TFAMain : " + pid);
      Output.print("PID of TFAMain : " + pid);

      BufferedWriter pwriter = null;
      try {
        // Writes the PID as one line to home/internal/.pidfile. An open or write failure only
        // prints a stack trace, and startup continues.
        pwriter = new BufferedWriter(new FileWriter(tfaHome + File.separator + "internal"
                        + File.separator + ".pidfile"));
        pwriter.write(pid + "\n");
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (null != pwriter) {
          pwriter.close();
        }
      }

      Output.print("Hostname : " + new Host().getHostname().trim());
      Output.print("Host IP : " + new Host().getPublicIp().trim());
      LogFile.writeLog("TFAMain Version : " + Properties.tfaVersion);
      LogFile.writeLog("TFA Build ID : " + Properties.getTFABuildID());

      Output.print("TFA Version : " + Properties.tfaVersion);
      Output.print("TFA Build ID : " + Properties.getTFABuildID());

      /* Get OS Details */
      Output.print("OS Name : " + Properties.platform);
      Output.print("OS Version : " + System.getProperty("os.version"));
      Output.print("OS Architecture : " + System.getProperty("os.arch"));

      /* Get Java Details */
      Output.print("Java Version : " + System.getProperty("java.version"));
      Output.print("Java Vendor : " + System.getProperty("java.vendor"));
      Output.print("Java Home : " + System.getProperty("java.home"));

      LogFile.writeLog("TFAMain Starting : " + Utilities.getDateTime());
      Output.printTrace("TFAMain Starting : " + Utilities.getDateTime(), 3);

      // The host is registered before the optional arguments are applied, so it uses the
      // Properties instance as first loaded for tfaHome.
      TFAHostManager.registerHost(host, tfaHome);

      /*
       * The first argument is the TFA home. An optional second argument names the TFA properties file, and an
       * optional third argument gives the scan file list xml.
       */

      if (args.length == 2) {
        // With exactly two arguments, args[1] goes to setTfaPropertiesFile and setScanFileListXml
        // is not called. The trace shows whatever Properties.scanFileListXml holds after the
        // properties file has been set.
        Output.printTrace("In the args 2 section", 3);
        String scanFileList = args[1];
        Output.printTrace("Dir File Full: " + scanFileList, 3);
        props.setTfaPropertiesFile(scanFileList);
        Output.printTrace("File List: " + Properties.scanFileListXml, 3);
      }

      // With three arguments, args[1] names the properties file and args[2] the scan file list.
      // With four or more arguments, neither this branch nor the one above runs.
      if (args.length == 3) {
        Output.printTrace("In the args 3 section", 3);
        String scanDescription = args[1];
        Output.printTrace("Dir File Full: " + scanDescription, 3);
        String scanFileList = args[2];
        props.setTfaPropertiesFile(scanDescription);
        Properties.setScanFileListXml(scanFileList);
        Output.printTrace("File List: " + Properties.scanFileListXml, 3);
      }

      try {

        // Checks the status file before any worker starts. A first line of "stop", trimmed and
        // compared without regard to case, throws BogusException, which skips all startup and
        // reaches the finally that writes "stopped". Because "stopped" does not equal "stop", the
        // next start passes this check.
        statusFile = new BufferedReader(new FileReader(Properties.statusFileName));
        statusFile.mark(1000);

        if (statusFile.readLine().trim().equalsIgnoreCase("stop")) {
          throw new BogusException();
        }

        // Closed and nulled right away, so the finally blocks only close a reader that an
        // exception left open.
        statusFile.close();
        statusFile = null;

        // Handlers for TERM, ALRM and INT are installed before any worker thread exists.
        TFASignalHandler.install("TERM");
        TFASignalHandler.install("ALRM");
        TFASignalHandler.install("INT");

        Output.print("Starting the Connection Acceptor thread...");
        // The two connection acceptors are the first workers started, and on the stop path they
        // are the last ones waited on.
        connAcceptorThread = new Thread(new ConnectionAcceptor(), "ConnAcceptor");
        connAcceptorThread.start();

        Output.print("Starting the Non Root Connection Acceptor thread...");
        nonRootConnAcceptorThread = new Thread(new NonRootConnectionAcceptor(), "NonRootConnAcceptor");
        nonRootConnAcceptorThread.start();

        // The shared indexer is created only if none exists yet. Both the stop path and the error
        // path close its writer through IndexGlobals.
        if (null == IndexGlobals.dataIndexer) {
          String indexHome = Properties.outputDir + File.separator + "index";
          IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexHome);
        }

        Output.print("Starting the TFAMonitor thread...");
        tfaMonitorThread = new TFAMonitor();
        tfaMonitorThread.start();

        // RGlobal gets the home path before the directories file is read and before any
        // receiver-side thread starts.
        RGlobal.tfaHome = Properties.tfaHome;
        Output.print("Reading tfa_directories.txt...");
        readDirectoriesFile();
        Output.print("Done reading tfa_directories.txt in TFAMain");


        InventoryRunDA invRunDA = new InventoryRunDA();
        Output.printTrace("Checking if inventory run exists for this host already : "+invRunDA.pIdx.get(host.getHostname()), 3);
        // The inventory run record is looked up by hostname in the primary index, so each host has
        // at most one record. Missing means create and store, running means mark it failed, and
        // otherwise the record is only logged.
        InventoryRun invRun = invRunDA.pIdx.get(host.getHostname());
        if (invRun == null) {
          // Create a new inventory run if doesnt exist already for this host
          invRun = new InventoryRun(host.getHostname());
          Output.printTrace("Creating new Inventory Run Record for this host",3);

          Output.print("Creating new Inventory Run Record for this host");
          Output.print("status of invRun object in TFAMain "+invRun.getStatus());

          invRun.store();
        } else if (invRun.isRunning()) {
          Output.printTrace("Inventory Run already exists : " +
                            invRun.isRunning() + " " + invRun.getStatus(), 3);

          Output.printTrace("Previously started Inventory Run is still RUNNING. Updating status as FAILED.", 2);
          invRun.setStatusFailed("INTERRUPTED");
          invRun.store();
          Output.printTrace("After updation, status = " + invRun.getStatus(), 3);
        } else {
          Output.printTrace("Inventory Run already exists : " +
                            invRun.isRunning() + " " + invRun.getStatus(), 3);
        }
        // ActionHandler
        actionHandlerThread = new Thread(new ActionHandler(), "ActionHandlerThread");
        actionHandlerThread.start();

        // Records whether the cluster event viewer was launched. The main loop restarts that
        // viewer only when this is true, so hosts without the jar or a CRS home never retry.
        boolean chaStarted = false;
        String sCrsHome = Properties.crsHome;
        if ((sCrsHome != null) && (sCrsHome.length() != 0)) {

          // The viewer starts only if crsHome/jlib/cha-diag-msg.jar exists and is readable. An
          // empty or null crsHome skips the check entirely.
          File fCrsHomeJlibJar = new File(sCrsHome + File.separator + "jlib" + File.separator + "cha-diag-msg.jar");
          if (fCrsHomeJlibJar.canRead()) {
            Output.printTrace("Found cha-diag-msg.jar in Grid Home, Will start CHA event listener",
                              1);
            chaStarted = true;
            clusterEventViewerThread = new Thread(new ClusterEventViewer(), "ClusterEventViewerThread");
            clusterEventViewerThread.start();

          } else {
            Output.printTrace("Did not find cha-diag-msg.jar in Grid Home, CHA event listener not started",
                              1);

          }
        } else {
          Output.printTrace("No CRSHOME set, CHA event listener will not be started",
                            1);
        }

        /*
         * RepositoryChecker
         */
        repositoryCheckerThread = new RepositoryChecker();
        // The repository checker starts on every node type and is also published through Global.
        repositoryCheckerThread.start();
        Global.setRepositoryCheckerThread(repositoryCheckerThread);
        /* Cell Discovery */
        if (Properties.isExadata()) {
          // Cell discovery starts only when Properties.isExadata() is true. It is interrupted on
          // both exit paths but is not part of the shutdown wait condition.
          cellDiscoveryThread = new CellDiscoveryThread();
          cellDiscoveryThread.start();
        }
        // Node types "ODADom0" and "ExadataDom0" skip the periodic checker, the add-nodes thread
        // and the optional monitors below. Those two types get their own dedicated threads further
        // down instead.
        if (!(Properties.getInstance().getNodeType().equals("ODADom0")) && !(Properties.getInstance().getNodeType().equals("ExadataDom0"))) {
          /*
           * PeriodicChecker
           */
          periodicCheckerThread = new PeriodicChecker();
          periodicCheckerThread.start();
          Global.setPeriodicCheckerThread(periodicCheckerThread);
          /*
           * Add Nodes Thread
           */

          addNodesThread = new AddNodesThread();
          addNodesThread.setName("AddNodesThread");
          addNodesThread.start();
          Global.setAddNodesThread(addNodesThread);

          /* Disable these DB utlties for support mode */
          if (!Properties.isSupportMode) {

            // The monitors below are skipped in support mode, and each is gated by its own Global
            // flag. Each one is registered in Global with a running flag, which is how the stop
            // and error paths find it. Only the real-time scan branch also starts InstanceMonitor,
            // and the scanner receives the raw command-line arguments.
            if (Global.isRtScanOn()) {
              instanceMonitorThread = new InstanceMonitor();
              instanceMonitorThread.start();

              Output.printTrace("Starting RT Scanner in TFAMain",
                                3);

              TFAScanningMainRT scanThread = new TFAScanningMainRT(args);
              scanThread.start();
              Global.setRtScanThread(scanThread);
              Global.setRtScanRunning(true);
            }
            if (Global.isDiskUsageMonOn()) {
              DiskUsageMonitor diskUsageMonitorThread = new DiskUsageMonitor();
              diskUsageMonitorThread.setName("DiskUsageMonitorThread");
              diskUsageMonitorThread.start();
              Global.setDiskUsageMonitor(diskUsageMonitorThread);
              Global.setDiskUsageMonRunning(true);
            }
            if (Global.isManageLogsAutoPurgeOn()) {
              ManageLogsAutoPurge manageLogsAutoPurgeThread = new ManageLogsAutoPurge();
              manageLogsAutoPurgeThread.setName("ManageLogsAutoPurgeThread");
              manageLogsAutoPurgeThread.start();
              Global.setManageLogsAutoPurge(manageLogsAutoPurgeThread);
              Global.setManageLogsAutoPurgeRunning(true);
            }

          }

        }

        // The three node-type checks compare against distinct strings, so at most one of these
        // dedicated threads starts.
        if (Properties.getInstance().getNodeType().equals("ODADom0")) {
          Output.print("Setting ODADom0");
          dom0thread = new Thread(new PrivateConnAcceptor(), "PrivateConnAcceptor");
          dom0thread.start();
        }

        if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
          odaThread = new Thread(new ODAChecker(), "ODAChecker");
          odaThread.start();
        }

        if (Properties.getInstance().getNodeType().equals("ExadataDom0")) {
          exadataVmCheckerThread = new Thread(new ExadataVMChecker(), "ExadataVMChecker");
          exadataVmCheckerThread.start();
        }

        // Update all the incomplete actions as Requested
        List<Action> incompleateActions = Action.getIncompleteActions();

        if (incompleateActions.size() > 0) {
          for (Action tact : incompleateActions) {
            tact.setActionStatus("REQUESTED");
            tact.store();
          }
        }

        // When the invalidation flag is set, all file entities are deleted first. Only if that
        // deletion succeeds is a fresh inventory started and are the stored event records cleared.
        if (Global.invalidateBDB) {

          boolean successfullyDeletedFileEntities = FileEntity.deleteAllFileEntities();

          if (successfullyDeletedFileEntities) {
            // Start up the inventory thread
            Action tempAct = new Action("runinventory", "localhost",
                                        "tfactl", "");
            TFAInventoryManager tim = new TFAInventoryManager(tempAct);
            Thread invThread = new Thread(tim, "InventoryThread");
            Global.inventoryManagerThread = tim;
            Global.inventoryThread = invThread;
            Output.print("Inventory Thread starting on Host : " +
                         (new Host()).getHostname());
            invThread.start();

            // These deletions run on this thread while the inventory thread it just started is
            // already running, so the two overlap in time.
            InstanceStartup.deleteAllStartups();
            InstanceShutdown.deleteAllShutdowns();
            DatabaseParameter.deleteAllDatabaseParameters();
            DatabaseGeneralError.deleteAllDatabaseErrors();
            AlertClusterEviction.deleteAllClusterEvictions();
            AlertClusterReconfiguration.deleteAllClusterReconfigurartions();
            Generic.deleteAllGenerics();
            AdrIncident.deleteAllADRIncidents();
          }


          // The flag is cleared even when the file entity deletion failed, so this process does
          // not try the invalidation again.
          Global.invalidateBDB = false;
        }

        /*
         * Purge Manager
         */
        purgeManagerThread = new TFAPurgeManager();
        // The purge manager, log monitor, index purge and both DB utility threads start on every
        // node type and in every mode.
        purgeManagerThread.start();

        // Log monitor
        logMonitorThread = new TFALogMonitorThread();
        logMonitorThread.start();

        // Index Purge
        tfaIndexPurgeThread = new TFAIndexPurgeThread();
        tfaIndexPurgeThread.start();

        // DBA Utilities monitor
        dbUtlThread = new TFADbUtlThread();
        dbUtlThread.start();
        dbUtlScoreThread = new TFADbUtlScoreThread();
        dbUtlScoreThread.start();

        // this file checks if tfa is already securely setup
        String serverFile = Properties.tfaHome + File.separator
                            + "server.jks";
        // The two keystore paths decide whether SecureTFA runs. It starts when server.jks is
        // missing, or when the run mode is "receiver" and receiver/receiver.jks is missing. For
        // example, a collector that has server.jks but no receiver.jks does not start it.
        String receiverFile = Properties.tfaHome + File.separator
                              + "receiver" + File.separator
                              + "receiver.jks";

        File serverKeyStore = new File(serverFile);
        File receiverKeyStore = new File(receiverFile);
        if ((!serverKeyStore.exists()) ||
            ((!receiverKeyStore.exists()) &&
             Properties.getTFARunMode().equals("receiver"))) {
          Output.printTrace("Starting secureTFAThread",
                            3);
          SecureTFA secureTFAThread = new SecureTFA();
          Global.secureTFAThread = secureTFAThread;
          secureTFAThread.start();
        }
        // When internal/ssl.properties exists, user keys are created here on the main thread
        // before the profile loop runs.
        File sslfile = new File(Properties.internalDir + File.separator + "ssl.properties");
        if (sslfile.exists()) {
          TFAAccessManager.createKeysForUser();
        }

        // The polling thread runs only in "collector" mode with a registered receiver. It is kept
        // in Global.pollingThread, where the stop path looks for it.
        if (Properties.getTFARunMode().equals("collector") &&
            TFAReceiverManager.isReceiverRegistered()
            ) {
          TFAPollingThread ptf = new TFAPollingThread();
          Global.pollingThread = new Thread(ptf);
          Global.pollingThread.start();
        }
        if (Properties.getTFARunMode().equals("receiver")) {
          // The client disk quota monitor runs only in "receiver" mode, so its handle stays null
          // elsewhere.
          rClientsDiskQuotaMonitorThread = new RClientsDiskQuotaMonitor();
          rClientsDiskQuotaMonitorThread.start();
        }

        List<Profile> profileList = DBGProfileAccessManager.getAllProfiles();
        long checkCount = 0;
        Calendar cal = Calendar.getInstance();
        String cmd = "";
        String perlHome = "";

        // If the configured perl executable is missing, perlHome stays empty and each command
        // begins with a space. Runtime.exec(String) splits on whitespace, so the script path then
        // becomes the program that runs.
        if (new File(Properties.perlexe).exists()) {
          perlHome = Properties.perlexe;
        }

        // Reapplies each stored debug profile by shelling out to tfactl.pl. A profile whose
        // timeout has passed is removed instead of being set.
        for (int i = 0; i < profileList.size(); i++) {

          Profile tempProfile = profileList.get(i);
          Output.printTrace(tempProfile.getProfileName() + " " + tempProfile.getTimeout(),3);
          // A flag value of 0 means the profile has a finite timeout. The seconds left are
          // (timeout ms minus now ms) / 1000, truncated, so a timeout 90,500 ms ahead gives
          // "-timeout 90s".
          if (tempProfile.getInfiniteTimeoutFlag() == 0) {
            Date today = new Date();
            cal.setTime(today);
            long timeDiff = ((tempProfile.getTimeout().getTime()) - cal.getTimeInMillis()) / 1000;
            if (timeDiff > 0) {
              cmd = perlHome + " " + Properties.tfaHome +
                    File.separator + "bin" + File.separator +
                    "tfactl.pl dbglevel -set " + tempProfile.getProfileName() + " -timeout " + timeDiff + "s";
            } else {
              // When less than one second remains, timeDiff is 0 or negative, the profile is
              // removed and continue skips the exec.
              DBGProfileAccessManager.removeTFAProfile(tempProfile.getProfileName());
              // expired profile: nothing to set
              continue;
            }
          } else {
            cmd = perlHome + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl dbglevel -set " + tempProfile.getProfileName();

          }
          Output.printTrace("FileHelper : Command : " +
                            cmd, 3);
          try {
            Output.printTrace("Setting the profile...", 3);
            // The child process is neither waited for nor read from. Only a failure to launch it
            // is traced, so the script's own result is not checked here.
            Runtime.getRuntime().exec(cmd);

          } catch (Exception e) {
            Output.printTrace("Perl command run failed...",
                              3);
          }

        }

        // Main control loop. Each pass rereads the status file, runs the stop sequence on "stop",
        // and otherwise sleeps two seconds and watches the cluster event viewer.
        while (true) {

          // The file is reopened on every pass, so whatever external writer changes its first line
          // is picked up within about two seconds.
          statusFile = new BufferedReader(new FileReader(Properties.statusFileName));

          String status = statusFile.readLine();
          statusFile.close();
          statusFile = null;

          if (status.trim().equalsIgnoreCase("stop")) {

            Output.printTrace("Shutting down TFAMain and all TFA threads...",
                              1);
            Output.print("Shutting down TFAMain and all TFA threads...");

            // Actions are marked interrupted before any thread is signalled.
            Action.setActionsInterrupted();

            // Stop sequence, first phase: each live worker is signalled once. Threads that have a
            // stop method get that call before interrupt(), so a worker that is sleeping or
            // blocked both wakes up and finds its stop flag set.
            TFAScanningMainRT scanThread = Global.getRtScanThread();
            if (scanThread != null) {
              if (scanThread.isAlive()) {
                Output.printTrace("Interrupting scanThread from TFAMain",
                                  3);
                scanThread.stopRTScanner();
                scanThread.interrupt();
              }
            }

            if (cellDiscoveryThread != null) {
              if (cellDiscoveryThread.isAlive()) {
                Output.printTrace("Interrupting cellDiscoveryThread from TFAMain",
                                  3);
                cellDiscoveryThread.interrupt();
              }
            }

            if (instanceMonitorThread != null) {
              if (instanceMonitorThread.isAlive()) {
                Output.printTrace("Interrupting instanceMonitor from TFAMain",
                                  3);
                instanceMonitorThread.stopInstanceMonitor();
                instanceMonitorThread.interrupt();
              }
            }
            DiskUsageMonitor diskThreadLocal = Global.getDiskUsageMonitor();
            if (diskThreadLocal != null) {
              if (diskThreadLocal.isAlive()) {
                Output.printTrace("Interrupting diskUsageMonitor from TFAMain",
                                  3);
                diskThreadLocal.interrupt();
              }
            }
            ManageLogsAutoPurge manageLogsAutoPurgeLocal = Global.getManageLogsAutoPurge();
            if (manageLogsAutoPurgeLocal != null) {
              if (manageLogsAutoPurgeLocal.isAlive()) {
                Output.printTrace("Interrupting manageLogsAutoPurge from TFAMain",
                                  3);
                manageLogsAutoPurgeLocal.interrupt();
              }
            }
            if (tfaMonitorThread != null) {
              if (tfaMonitorThread.isAlive()) {
                Output.printTrace("Interrupting Monitor Thread from TFAMain",
                                  3);
                tfaMonitorThread.stopThread();
                tfaMonitorThread.interrupt();
              }
            }
            if (actionHandlerThread != null) {
              if (actionHandlerThread.isAlive()) {
                Output.printTrace("Interrupting ActionHandlerThread from TFAMain",
                                  3);
                actionHandlerThread.interrupt();
              }
            }

            if (clusterEventViewerThread != null) {
              if (clusterEventViewerThread.isAlive()) {
                Output.printTrace("Interrupting ClusterEventViewerThread from TFAMain",
                                  3);
                clusterEventViewerThread.interrupt();
              }
            }

            // The polling thread is interrupted here only in "collector" mode, the only mode in
            // which it is started.
            if (Properties.getTFARunMode().equals("collector")
                && Global.pollingThread != null) {
              if (Global.pollingThread.isAlive()) {
                Output.printTrace("Interrupting pollingThread Thread from TFAMain",
                                  3);

                Global.pollingThread.interrupt();
              }

            }

            if (repositoryCheckerThread != null) {
              if (repositoryCheckerThread.isAlive()) {
                Output.printTrace("Stopping Repository Checker from TFAMain",
                                  3);
                repositoryCheckerThread.stopRepositoryThread();
                repositoryCheckerThread.interrupt();
              }
            }

            if (periodicCheckerThread != null) {
              if (periodicCheckerThread.isAlive()) {
                Output.printTrace("Stopping Periodic Checker from TFAMain",
                                  3);
                periodicCheckerThread.stopPeriodicChecker();
                periodicCheckerThread.interrupt();
              }
            }

            if (addNodesThread != null) {
              if (addNodesThread.isAlive()) {
                Output.printTrace("Interrupting Add Nodes Thread from TFAMain",
                                  3);
                addNodesThread.interrupt();
              }
            }

            if (exadataVmCheckerThread != null) {
              if (exadataVmCheckerThread.isAlive()) {
                Output.printTrace("Interrupting Exa-VM Checker Thread from TFAMain",
                                  3);
                exadataVmCheckerThread.interrupt();
              }
            }
            // These two are interrupted without an isAlive check. Interrupting a thread that has
            // already ended has no effect.
            if (dom0thread != null) {
              dom0thread.interrupt();
            }
            if (odaThread != null) {
              odaThread.interrupt();
            }

            if ((purgeManagerThread != null)) {
              if (purgeManagerThread.isAlive()) {
                Output.printTrace("Stopping TFAPurge Manager Thread from TFAMain",
                                  3);
                purgeManagerThread.stopThread();
                purgeManagerThread.interrupt();
              }
            }
            if ((logMonitorThread != null)) {
              if (logMonitorThread.isAlive()) {
                Output.printTrace("Stopping TFA Log Monitor Thread from TFAMain",
                                  3);
                logMonitorThread.stopThread();
                logMonitorThread.interrupt();
              }
            }
            if ((tfaIndexPurgeThread != null)) {
              if (tfaIndexPurgeThread.isAlive()) {
                Output.printTrace("Stopping TFA Index Purge Monitor Thread from TFAMain",
                                  3);
                tfaIndexPurgeThread.stopThread();
                tfaIndexPurgeThread.interrupt();
              }
            }

            if ((dbUtlThread != null)) {
              if (dbUtlThread.isAlive()) {
                Output.printTrace("Stopping TFA DBA Utilities Thread from TFAMain",
                                  3);
                dbUtlThread.stopThread();
                dbUtlThread.interrupt();
              }
            }
            if ((dbUtlScoreThread != null)) {
              if (dbUtlScoreThread.isAlive()) {
                Output.printTrace("Stopping TFA DBA Utilities Score Thread from TFAMain",
                                  3);
                dbUtlScoreThread.stopThread();
                dbUtlScoreThread.interrupt();
              }
            }

            if (null != rClientsDiskQuotaMonitorThread) {
              if (rClientsDiskQuotaMonitorThread.isAlive()) {
                Output.printTrace("Stopping R Clinets disk quota monitor thread from TFAMain",
                                  3);
                rClientsDiskQuotaMonitorThread.stopThread();
                rClientsDiskQuotaMonitorThread.interrupt();
              }
            }

            // SecureTFA is read from Global because it is started under a condition and only ever
            // stored there.
            SecureTFA secureTFAThread = Global.secureTFAThread;

            if (secureTFAThread != null) {
              if (secureTFAThread.isAlive()) {
                Output.printTrace("Stopping SecureTFA Thread from TFAMain",
                                  2);
                secureTFAThread.stopThread();
                secureTFAThread.interrupt();
              }
            }

            if (null != nonRootConnAcceptorThread) {
              if (nonRootConnAcceptorThread.isAlive()) {
                Output.printTrace("Interrupting NonRoot Connection Acceptor Thread from TFAMain",
                                  3);
                nonRootConnAcceptorThread.interrupt();
              }
            }

            // Loop to make sure all threads gracefully exit before we exit
            try {
              // Second phase: wait until the scanner, action handler, event viewer, periodic
              // checker, repository checker and add-nodes thread have all ended. Each is
              // interrupted again every second. Cell discovery is interrupted inside the loop but
              // does not hold it open, and the remaining workers are not waited for. A thread that
              // keeps ignoring interrupts keeps main in this loop.
              while (((scanThread != null) && (scanThread.isAlive())) ||
                     ((actionHandlerThread != null) && (actionHandlerThread.isAlive())) ||
                     ((clusterEventViewerThread != null) && (clusterEventViewerThread.isAlive())) ||
                     ((periodicCheckerThread != null) && (periodicCheckerThread.isAlive())) ||
                     ((repositoryCheckerThread != null) && (repositoryCheckerThread.isAlive())) ||
                     ((addNodesThread != null) && (addNodesThread.isAlive())))
              {
                if ((scanThread != null) && (scanThread.isAlive())) {
                  Output.printTrace("Scan Thread still running",
                                    3);
                  scanThread.interrupt();
                }
                if ((actionHandlerThread != null) &&
                    (actionHandlerThread.isAlive())) {
                  Output.printTrace("Action Handler Thread still running",
                                    3);
                  actionHandlerThread.interrupt();
                }
                if ((clusterEventViewerThread != null) &&
                    (clusterEventViewerThread.isAlive())) {
                  Output.printTrace("Event Viewer Thread still running",
                                    3);
                  clusterEventViewerThread.interrupt();
                }
                if ((periodicCheckerThread != null) &&
                    (periodicCheckerThread.isAlive())) {
                  Output.printTrace("Periodic Checker Thread still running",
                                    3);
                  periodicCheckerThread.interrupt();
                }
                if ((repositoryCheckerThread != null) &&
                    (repositoryCheckerThread.isAlive())) {
                  Output.printTrace("Repository Checker Thread still running",
                                    3);
                  repositoryCheckerThread.interrupt();
                }
                if ((addNodesThread != null) &&
                    (addNodesThread.isAlive())) {
                  Output.printTrace("Add Nodes Thread still running",
                                    3);
                  addNodesThread.interrupt();
                }

                if (cellDiscoveryThread != null) {
                  if (cellDiscoveryThread.isAlive()) {
                    Output.printTrace("cellDiscoveryThread still running",
                                      3);
                    cellDiscoveryThread.interrupt();
                  }
                }

                Thread.sleep(1000);
              }

              if (null != nonRootConnAcceptorThread) {
                if (nonRootConnAcceptorThread.isAlive()) {
                  Output.printTrace("Interrupting Non Root Connection Acceptor Thread from TFAMain",
                                    3);
                  nonRootConnAcceptorThread.interrupt();
                }
              }
              // The non-root acceptor is waited for only after the six core threads have ended,
              // checking every 500 ms.
              while ((nonRootConnAcceptorThread != null) &&
                     (nonRootConnAcceptorThread.isAlive())) {
                if (null != nonRootConnAcceptorThread) {
                  if (nonRootConnAcceptorThread.isAlive()) {
                    Output.printTrace("Interrupting Non Root Connection Acceptor Thread from TFAMain",
                                      3);
                    nonRootConnAcceptorThread.interrupt();
                  }
                }
                Thread.sleep(500);
              }

              // The monitor thread, already sent stopThread above, is interrupted once more here
              // but is not waited for.
              if (tfaMonitorThread != null) {
                if (tfaMonitorThread.isAlive()) {
                  Output.printTrace("Interrupting Monitor Thread from TFAMain",
                                    3);
                  tfaMonitorThread.interrupt();
                }
              }

              if (connAcceptorThread != null) {
                if (connAcceptorThread.isAlive()) {
                  Output.printTrace("Interrupting Connection Acceptor Thread from TFAMain",
                                    3);
                  connAcceptorThread.interrupt();
                }
              }
              // The root connection acceptor is the last thread waited for before the index writer
              // is closed.
              while ((connAcceptorThread != null) &&
                     (connAcceptorThread.isAlive())) {
                if (connAcceptorThread != null) {
                  if (connAcceptorThread.isAlive()) {
                    Output.printTrace("Interrupting Connection Acceptor Thread from TFAMain",
                                      3);
                    connAcceptorThread.interrupt();
                  }
                }
                Thread.sleep(500);
              }

              // close index/search resources
              if (null != IndexGlobals.dataIndexer) {
                Output.printTrace("Closing Indexer from TFAMain",
                                  3);
                // The writer is closed only after the waited-for threads have ended.
                IndexGlobals.dataIndexer.closeIndexWriter();
              }

              // Leaves the main loop, so control passes to the finally that writes "stopped" and
              // unlocks.
              break;

            } catch (InterruptedException e) {
              // If main itself is interrupted during the waits, there is no break. The loop
              // sleeps, rereads the status file and, if it still says "stop", runs the whole stop
              // sequence again.
              e.printStackTrace();
            }

          }

          // Two-second polling interval for the status file.
          Thread.sleep(2000);

          // Restart the CHA thread only if it has been started before
          if (chaStarted) {
            // While the viewer is dead, checkCount rises by one on each two-second pass. On the
            // pass where it already equals 30, the viewer is recreated and the count reset, so a
            // restart happens about every 31 passes, roughly 62 seconds. The count is not reset
            // while the viewer stays alive.
            if ((clusterEventViewerThread == null) ||
                (!clusterEventViewerThread.isAlive())) {
              Output.printTrace("ClusterEventViewerThread Available but not running ",
                                3);
              if (checkCount == 30) {
                Output.printTrace("Restarting ClusterEventViewerThread from TFAMain check Count " +
                                  checkCount, 1);
                clusterEventViewerThread = new Thread(new ClusterEventViewer(), "ClusterEventViewerThread");
                clusterEventViewerThread.start();
                checkCount = 0;
              } else {
                checkCount++;
                Output.printTrace("Cluster Event Thread check Count " + checkCount,
                                  3);
              }

            }
          }

        }

      } catch (BogusException be) {
        // The status file already said "stop" at startup. No workers were started, so only the
        // finally blocks run.
        Output.printTrace("Entered code with Stop flag set - exitting immediately",
                          2);

      } catch (Exception e) {
        // Error path: every thread started so far is interrupted once and none is waited for. Of
        // these, only the scanner also gets its stop method called. The indexer is closed before
        // the connection acceptor and the polling thread are interrupted.
        e.printStackTrace();

        // Stop all threads started so far

        TFAScanningMainRT scanThread = Global.getRtScanThread();
        if (scanThread != null) {
          if (scanThread.isAlive()) {
            Output.printTrace("Interrupting Scan Thread due to caught Exception in Main TFAMain Block",
                              2);
            scanThread.stopRTScanner();
            scanThread.interrupt();
          }
        }
        DiskUsageMonitor diskThreadLocal = Global.getDiskUsageMonitor();
        if (diskThreadLocal != null) {
          if (diskThreadLocal.isAlive()) {
            Output.printTrace("Interrupting Disk Usage Monitor Thread due to caught Exception in Main TFAMain Block",
                              2);
            diskThreadLocal.interrupt();
          }
        }
        ManageLogsAutoPurge manageLogsAutoPurgeLocal = Global.getManageLogsAutoPurge();
        if (manageLogsAutoPurgeLocal != null) {
          if (manageLogsAutoPurgeLocal.isAlive()) {
            Output.printTrace("Interrupting Manage Logs Auto Purge Thread due to caught Exception in Main TFAMain Block",
                              2);
            manageLogsAutoPurgeLocal.interrupt();
          }
        }
        if (instanceMonitorThread != null) {
          if (instanceMonitorThread.isAlive()) {
            Output.printTrace("Interrupting Instance Thread due to caught Exception in Main TFAMain Block",
                              2);
            instanceMonitorThread.interrupt();
          }
        }
        if (actionHandlerThread != null) {
          if (actionHandlerThread.isAlive()) {
            Output.printTrace("Interrupting Action Handler Thread due to caught Exception in Main TFAMain Block",
                              2);
            actionHandlerThread.interrupt();
          }
        }
        if (clusterEventViewerThread != null) {
          if (clusterEventViewerThread.isAlive()) {
            Output.printTrace("Interrupting Event Viewer Thread due to caught Exception in Main TFAMain Block",
                              2);
            clusterEventViewerThread.interrupt();
          }
        }
        if (periodicCheckerThread != null) {
          if (periodicCheckerThread.isAlive()) {
            Output.printTrace("Interrupting Periodic Checker Thread due to caught Exception in Main TFAMain Block",
                              2);
            periodicCheckerThread.interrupt();
          }
        }
        if (cellDiscoveryThread != null) {
          if (cellDiscoveryThread.isAlive()) {
            Output.printTrace("cellDiscoveryThread still running",
                              3);
            cellDiscoveryThread.interrupt();
          }
        }

        if (repositoryCheckerThread != null) {
          if (repositoryCheckerThread.isAlive()) {
            Output.printTrace("Interrupting Repository Checker due to caught Exception in Main TFAMain Block",
                              2);
            repositoryCheckerThread.interrupt();
          }
        }
        if (addNodesThread != null) {
          if (addNodesThread.isAlive()) {
            Output.printTrace("Interrupting Add Node Thread due to caught Exception in Main TFAMain Block",
                              2);
            addNodesThread.interrupt();
          }
        }
        if ((null != purgeManagerThread)) {
          if (purgeManagerThread.isAlive()) {
            Output.printTrace("Interrupting Purge Manager Thread due to caught Exception in Main TFAMain Block",
                              2);
            purgeManagerThread.interrupt();
          }
        }
        if ((null != logMonitorThread)) {
          if (logMonitorThread.isAlive()) {
            Output.printTrace("Interrupting Log Monitor Thread due to caught Exception in Main TFAMain Block",
                              2);
            logMonitorThread.interrupt();
          }
        }
        if ((null != tfaIndexPurgeThread)) {
          if (tfaIndexPurgeThread.isAlive()) {
            Output.printTrace("Interrupting TFA Index Purge Monitor Thread due to caught Exception in Main TFAMain Block",
                              2);
            tfaIndexPurgeThread.interrupt();
          }
        }
        if ((null != dbUtlThread)) {
          if (dbUtlThread.isAlive()) {
            Output.printTrace("Interrupting TFA DBA Utilities Thread due to caught Exception in Main TFAMain Block",
                              2);
            dbUtlThread.interrupt();
          }
        }
        if ((null != dbUtlScoreThread)) {
          if (dbUtlScoreThread.isAlive()) {
            Output.printTrace("Interrupting TFA DBA Utilities Score Thread due to caught Exception in Main TFAMain Block",
                              2);
            dbUtlScoreThread.interrupt();
          }
        }
        if (null != rClientsDiskQuotaMonitorThread) {
          if (rClientsDiskQuotaMonitorThread.isAlive()) {
            Output.printTrace("Interrupting R Clinets disk quota monitor thread due to caught Exception in TFAMain",
                              2);
            rClientsDiskQuotaMonitorThread.interrupt();
          }
        }
        if (exadataVmCheckerThread != null) {
          if (exadataVmCheckerThread.isAlive()) {
            Output.printTrace("Interrupting Exa-VM Checker Thread due to caught Exception in Main TFAMain Block",
                              2);
            exadataVmCheckerThread.interrupt();
          }
        }
        if (dom0thread != null) {
          dom0thread.interrupt();
        }
        if (odaThread != null) {
          odaThread.interrupt();
        }
        SecureTFA secureTFAThread = Global.secureTFAThread;
        if (secureTFAThread != null) {
          if (secureTFAThread.isAlive()) {
            Output.printTrace("Interrupting SecureTFA Thread due to caught Exception in Main TFAMain Block",
                              2);
            secureTFAThread.interrupt();
          }
        }
        if (null != nonRootConnAcceptorThread) {
          if (nonRootConnAcceptorThread.isAlive()) {
            Output.printTrace("Interrupting Non Root Connection Acceptor Thread due to caught Exception in Main TFAMain Block",
                              2);
            nonRootConnAcceptorThread.interrupt();
          }
        }
        if (tfaMonitorThread != null) {
          if (tfaMonitorThread.isAlive()) {
            Output.printTrace("Interrupting Monitor Thread due to caught Exception in Main TFAMain Block",
                              2);
            tfaMonitorThread.interrupt();
          }
        }

        // close index/search resources
        if (null != IndexGlobals.dataIndexer) {
          Output.printTrace("Interrupting Indexer from TFAMain Block",
                            3);
          IndexGlobals.dataIndexer.closeIndexWriter();
        }

        if (connAcceptorThread != null) {
          if (connAcceptorThread.isAlive()) {
            Output.printTrace("Interrupting ConnAccept Thread due to caught Exception in Main TFAMain Block",
                              2);
            connAcceptorThread.interrupt();
          }
        }
        if (null != Global.pollingThread) {
          if (Global.pollingThread.isAlive()) {
            Output.printTrace("Interrupting pollingThread Thread due to caught Exception in Main TFAMain Block",
                              2);
            Global.pollingThread.interrupt();
          }
        }

      } finally {

        // statusFile is non-null here only when an exception struck while the file was open.
        if (statusFile != null) {
          try
          {
            statusFile.close();
          }
          catch (IOException e)
          {
            Output.printTrace("failed to close inputstream",2);
          }
        }
        try {

          // Overwrites the status file with "stopped" on every exit path. The startup check
          // compares against "stop" exactly, so the next start is not blocked by this value.
          BufferedWriter bw = new BufferedWriter(new FileWriter(Properties.statusFileName));

          bw.write("stopped");
          bw.newLine();
          bw.close();

        } catch (IOException ioe) {
          ioe.printStackTrace();
        }

        LogFile.writeLog("TFAMain: Completed : " + Utilities.getDateTime());
        Output.printTrace("TFAMain: Completed : " + Utilities.getDateTime(), 3);

        try {
          // Waits five seconds before unlocking. unlockFile sits in a nested finally, so the lock
          // is released even if this sleep is interrupted.
          Thread.sleep(5000);

        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          unlockFile();
        }

      }
    } catch (IOException e1) {
      // IOExceptions and other exceptions that escape everything above, including those from
      // opening or locking the lock file, are only printed.
      e1.printStackTrace();
    } catch (Exception e1) {
      e1.printStackTrace();
    } finally {
      try {
        // Closing a FileChannel that unlockFile has already closed has no further effect, so this
        // is harmless on the normal path.
        if (null != channel) {
          channel.close();
        }
        if (null != statusFile) {
          statusFile.close();
        }

      } catch (IOException e) {
        Output.print("TFAMain : Exception while closing resources: " + e.
                     getMessage());
      }
    }

  }

  /**
   * Passes each line of the directories file that contains "DIAGDEST" to TFADirectoryManager. The
   * match is a case-sensitive substring test anywhere in the line, and other lines are ignored. A
   * read failure is printed and startup continues with whatever lines were already added.
   */
  private static void readDirectoriesFile() {
    /* Read tfa Directories File */

    BufferedReader in = null;
    String line = "";
    try {
      Output.printTrace("Reading File: " + Properties.tfaDirectoriesFile,
                        3);

      in = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
      while ((line = in.readLine()) != null) {
        if (line.contains("DIAGDEST")) {
          TFADirectoryManager.addFromFileLine(line);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (null != in) {
          in.close();
        }
      } catch (IOException e) {
        Output.print("TFAMain : Exception in readDirectoriesFile while closing resources: " +
                     e.getMessage());
      }
    }
  }

  /**
   * Releases the lock, closes the channel and deletes the lock file, in that order, then sets lock
   * to null so later calls skip all of it. An IOException partway through leaves lock non-null.
   */
  private static void unlockFile() {
    try {
      if (lock != null) {
        lock.release();
        channel.close();
        lockFile.delete();
        lock = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs unlockFile when the JVM begins shutting down. After main's own finally has already
   * unlocked, lock is null and the hook does nothing.
   */
  private static class ShutdownHook extends Thread {

    @Override
    public void run() {

      TFAMain.unlockFile();
    }
  }
}
