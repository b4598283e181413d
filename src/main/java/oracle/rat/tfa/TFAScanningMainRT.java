/*
 * Runs a real-time log scan as a background thread. When the flag is "RT" it waits until an
 * instance is listed, then makes sure the shared indexer exists. It walks the scan-file table with
 * a read-uncommitted cursor and starts one DriverClassMT worker per eligible file, and every
 * worker shares the same search strings and date matcher. Stale, missing, asmcmd/asmtool and
 * non-alert component entries are gathered and deleted from the scan table once the cursor is
 * closed. It then polls the workers every 5 seconds until none is alive, and a stop request turns
 * each poll into a call to interruptRTScan on the workers.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class TFAScanningMainRT extends Thread
{
    /**
     * Volatile so that a stop set by stopRTScanner from another thread, or by the interrupt
     * handlers, is seen by the loops in run.
     */
    private volatile boolean stopThreads = false;
    private String printfac = "SCAN";
    /**
     * Only the exact, case-sensitive value "RT" turns on instance waiting and instance filtering,
     * while any other value skips both but is still passed to each worker.
     */
    private String RTFlag = "RT";

    public TFAScanningMainRT() {
    }
    
    public TFAScanningMainRT(String rtFlag)
    {
      RTFlag = rtFlag;
      Output.printTrace("RT SCAN: Received RTFlag: " + RTFlag, printfac, 1);
    }
    
    /**
     * Leaves RTFlag at "RT" and ignores args, because main has already loaded Properties from
     * args[0].
     */
    public TFAScanningMainRT(String[] args)
    {
    }
    
    /**
     * Returns a larger array with existing threads at the same indices and nulls in the new slots;
     * newSize must be at least currThreads.length or arraycopy throws.
     */
    private Thread[] expandThreads(Thread[] currThreads, int newSize)
    {
        Thread[] expandedThreads = new Thread[newSize];
        System.arraycopy(currThreads, 0, expandedThreads, 0, currThreads.length);
        return expandedThreads;
    }
    
    public void run()
    {
      // Slots are filled in order and never cleared, so the array grows by 5 once all are used,
      // e.g. the sixth file grows it to 10 and the eleventh to 15.
      int numThreads = 5;
        Thread[] threadArr = new Thread[numThreads];
        boolean isRTFlag = RTFlag.contentEquals("RT");
        try{
          Output.printTrace("RT scanner start - " + Utilities.getDateTime(), 1);
            
            // Fetched once and handed to every worker, so all threads share these objects.
            MatchDates matchDates = MatchDates.getInstance();
            Output.printTrace("RT SCAN: Loading All Seach Strings", printfac, 3);
            Vector driverStrs = AllSearchStrings.getInstance()
                    .getSearchStrings();
            Output.printTrace("RT SCAN: Completed Loading All Seach Strings", printfac, 3);

            // Don't start scanning until at least one instance in this
            // node is listed
            if (isRTFlag) {
                // This polls every 3 seconds until an instance is listed or the scanner is stopped;
                // an interrupt during the sleep stops it, as in the watch loop below.
                while (InstanceMonitor.instances.size() == 0 && !stopThreads) {
                    try {
                        Output.printTrace("RT SCAN: Waiting for instance size to be at least 1", printfac, 3);
                        sleep(3000);
                    } catch (InterruptedException ex) {
                        stopThreads = true;
                    }
                }
            }
            // The indexer is created only when no other code has already set the shared global,
            // with its index stored under outputDir/index.
            if (null == IndexGlobals.dataIndexer) {
                Output.printTrace("RT SCAN: Setting Index writer", printfac, 3);
                String index_dir = Properties.outputDir + File.separator
                        + "index";
                IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,
                        index_dir);
            }

            CursorConfig myCursorConfig = new CursorConfig();
            // Lets the cursor read without taking read locks, at the cost of possibly seeing
            // changes not yet committed.
            myCursorConfig.setReadUncommitted(true);
            EntityCursor<ScanFileEntity> cursor = DbManager.getInstance()
                    .getEntityStore()
                    .getPrimaryIndex(String.class, ScanFileEntity.class)
                    .entities(null, myCursorConfig);
            
            try
            {
                boolean isTrimFile = false;

                // loop thru each of the files and establish whether
                // or not we can scan the files

                FileEntity fileEntity = null;
                // Scan entries to be removed from the scan file table.
                Vector<String> deleteVector = new Vector<String>();
                for (Iterator<ScanFileEntity> myCurIter = cursor.iterator(); myCurIter.hasNext();)
                {
                    ScanFileEntity scanFileEntity = myCurIter.next();
                    
                    // The file record is looked up by file name, the key shared by the scan entry
                    // and the file entity.
                    FileEntityDA FEDA = new FileEntityDA();
                    fileEntity = FEDA.pIdx.get(scanFileEntity.getFileName());

		    // A scan entry with no file record is stale and is queued for removal.
		    if(fileEntity == null) {
			deleteVector.add(scanFileEntity.getFileName());

			continue;
		    }

                    // Trim files pass the checks below and stay in the scan table, but no worker
                    // is started for them.
                    isTrimFile = fileEntity.isTrimFile;

                    boolean threadStarted = false;                    
                    Output.printTrace("Found File in database: " + fileEntity.getFileName() + " -- Size: " + fileEntity.getFileSize() + " -- Last Modified: "
                           + fileEntity.getLastModified().toString() + " -- Lines: " + fileEntity.getNumberOfLines() + " -- Type: " + fileEntity.getType(), printfac, 3);
                    Output.printTrace("Check if we want to Tail this file", printfac, 3);
                    // Files with a null component or a "crs" component (any case) skip the
                    // instance and alert-name checks.
                    if ((fileEntity.getComponent() != null) && !fileEntity.getComponent().equalsIgnoreCase("crs"))
                    {
                      // Skip files of instances that are not running
                      if ((isRTFlag) && 
                          (((Properties.isWindows()) && (!InstanceMonitor.instances.contains(fileEntity.getInstance().toLowerCase()))) || 
                           ((!Properties.isWindows()) && (!InstanceMonitor.instances.contains(fileEntity.getInstance())))))
                      {
                        // Instance names are lowercased for the lookup on Windows only; skipped
                        // files are not queued, so they stay in the scan table.
                        LogFile.writeLog("Not tailing alert log " + fileEntity.getFileName() + " since instance " + fileEntity.getInstance() + " is not running");
                        continue;
                      }
                      // For instance "orcl" only the short name "alert_orcl.log" is kept; any
                      // other file of that component is removed from the scan table.
                      if (!fileEntity.getShortName().equals("alert_" + fileEntity.getInstance() + ".log")) {
                         Output.printTrace("Not tailing alert log " + fileEntity.getFileName() + " since inactive", printfac, 3);
                        deleteVector.add(scanFileEntity.getFileName());
                        
                        continue;
                      }
                    }
                    // ASMCMD and ASMtool we dont want to monitor via RT
                    if ((fileEntity.getFileName().contains("asmcmd")) || (fileEntity.getFileName().contains("asmtool")) || (!(new File(scanFileEntity.getFileName())).exists()))
                    {
                      // This also removes entries whose file no longer exists on disk.
                      deleteVector.add(scanFileEntity.getFileName());
                        continue;
                    }
                    // if not a trim file then scan for matching dates and
                    // strings
                    if (!isTrimFile)
                    {
                      LogFile.writeLog("SCAN: File to process: " + fileEntity.getFileName() + " : " + fileEntity.getInstance());
                        // Loop thu and add to threaded drivers then break out
                        for (int i = 0; i < threadArr.length; i++)
                        {
                            if (null == threadArr[i])
                            {
                                // A free slot is taken in index order, and the loop breaks so each
                                // file gets exactly one worker.
                                threadArr[i] = new DriverClassMT(fileEntity, driverStrs, matchDates, RTFlag);
                                threadArr[i].start();
                                 Output.printTrace("Started New Thread : " + threadArr[i].getName(), printfac, 3);
                                threadStarted = true;
                                break;
                            }
                        }
                        // need to expand the thread array - start the thread
                        // and add to the array of threads
                        if (!threadStarted)
                        {
                            int newSize = threadArr.length + 5;
                             Output.printTrace("All threads were started :: Expanding array to : " + newSize, printfac, 3);
                            // After expansion the first null slot is at the old length, so the
                            // loop below always finds a slot and starts the worker there.
                            threadArr = expandThreads(threadArr, newSize);
                            for (int i = 0; i < threadArr.length; i++)
                            {
                                if (null == threadArr[i])
                                {
                                    threadArr[i] = new DriverClassMT(
                                            fileEntity, driverStrs, matchDates, RTFlag);
                                    threadArr[i].start();
                                     Output.printTrace("Started New Thread : " + threadArr[i].getName(), printfac, 3);
                                    threadStarted = true;
                                    break;
                                }
                            }
                            Output.printTrace("In TFAScanningMainRT for increasing the size of thread array. New Size : " + threadArr.length, 1);
                        }
                    }
                }
                // Nulled after closing so the finally block does not close the cursor a second
                // time.
                cursor.close();
                cursor = null;
                
                if( deleteVector.size() > 0 ) {
                    // delete and clear the scan file table immediately
		    ScanFileEntity.deleteScanEntities(deleteVector);
		  }
            } catch (Exception e)
            {
                // A failure during the walk is printed, and the method still goes on to watch any
                // workers already started.
                e.printStackTrace();
            } finally
            {
                if (null != cursor)
                {
                    cursor.close();
                    cursor = null;
                }
            }
            boolean isActive = true;
            // Counts live workers for one pass; it is reset after every pass.
            int count = 0;
      while (isActive)
            {
                try
                {
                    // check if threads are still running
                    for (int i = 0; i < threadArr.length; i++)
                    {
                        // Once stopping, interruptRTScan is sent to every non-null worker on every
                        // pass, finished ones included, until none is alive.
                        if ((stopThreads) && 
                            (threadArr[i] != null))
                        {
                            
                             Output.printTrace("Waiting for Real Time Scanner to stOutput...", printfac, 3);
                            ((DriverClassMT) threadArr[i]).interruptRTScan();
                        }
                        if ((threadArr[i] != null) && (threadArr[i].isAlive()))
                        {
                            Output.printTrace("Thread " + threadArr[i].getName() + " is Alive", printfac, 4);
                            count++;
                        }
                    }
                    // no live threads left, so we have finished
                    if (count == 0)
                    {
                        // The loop still sleeps 5 seconds after this before it exits.
                        isActive = false;
                    }
                    Output.printTrace("Threads Still runnning", printfac, 4);
                    count = 0;
                    
          
          sleep(5000);
                } catch (InterruptedException ex)
                {
                     Output.printTrace("Received Message to shutdown through Interrupt - waiting for Threads to stop", printfac, 3);
                    // An interrupt during the sleep becomes a stop request, so the next pass
                    // signals every worker.
                    stopThreads = true;
                }
            }

        } catch (Exception e)
        {
          // Catches failures outside the inner try, such as building the indexer or opening the
          // cursor, and any exception other than an interrupt from the watch loop.
          Output.print("Eception in RT scan");
            e.printStackTrace();
        } finally
        {
            
             // Logged whether run ended normally or through an exception.
             Output.printTrace("RT scanner finish - " + Utilities.getDateTime(), 1);
           
        }
    }
    
    /**
     * The flag is read by the instance wait and the watch loop, so a stop takes effect on their
     * next pass, up to 5 seconds later.
     */
    public void stopRTScanner()
    {
    	Output.printTrace("Stopping Real Time Scanner", printfac, 3);
        stopThreads = true;
    }
    
    /**
     * Expects at least one argument; the scanner runs on a wrapping Thread, and no reference to it
     * is kept here for a later stopRTScanner call.
     */
    public static void main(String[] args)
    {
        Properties.getInstance(args[0]);
        TFAScanningMainRT run = new TFAScanningMainRT(args);
        new Thread(run).start();
    }
    
}
