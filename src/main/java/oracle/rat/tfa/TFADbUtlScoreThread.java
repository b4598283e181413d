/*
 * Runs as a background thread that periodically updates current-score entries for this host. It
 * first loads the commandid values from the resources catalog XML under the TFA home into
 * Global.dbUtlResourcesList. It then polls until a readtfactldbutlschedule action is COMPLETE and
 * pauses 30 more seconds. Next it indexes a scorethread_ping record carrying the host name and the
 * start timestamp. Every five minutes it walks each resource's chain of keys in
 * Global.dbUtlScoreHash and calls TFADbUtlHelper.updateCurrScore for each link. When the loop ends
 * it deletes the ping record using the same fields.
 */
package oracle.rat.tfa;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TFADbUtlScoreThread extends Thread
{
    /**
     * Volatile, so a stopThread() call from another thread is seen by the loops in run. The flag
     * is only checked between sleeps, so stopping can wait out the current sleep, up to five
     * minutes in the score loop.
     */
    private volatile boolean stopThread        = false;    
    /**
     * Start time of the latest score tick, set at the top of each tick.
     */
    private Date  lastRun = null;
    /**
     * Seconds between polls while waiting for the schedule action, 30 by default; it affects only
     * that wait loop.
     */
    private int freq      = 30;

    public void run()
    {
        Thread.currentThread().setName("TFADbUtlScoreThread");
        long             minute = 60L * 1000L;
        // 60 000 * 1 / 2 = 30 000 ms, the pause after the schedule action completes.
        long             timeout = minute * 1 / 2;
        // 60 000 * 5 = 300 000 ms between score ticks.
        long             updateReschedule = minute * 5;
        boolean           postinstall = false;
        List<Action>     actionLogTypes = null;
        String                hostName = new Host().getHostname().trim();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Fixed once per run to the millisecond. The same value goes into the ping record when it
        // is inserted and when it is deleted.
        String timestamp = sdf.format(new Date());
        
        LogFile.writeLog("TFADbUtlScoreThread : initial setup ...");
        // Read Resource catalog file
        
      try
              {
              
              // The path is <tfaHome>/resources/tfactldbutlresources.xml. Any parse or read
              // failure is logged by the catch below, and the thread carries on with whatever ids
              // were already added.
              File catalogFile = new File(Properties.tfaHome + File.separator + 
                          "resources" + File.separator + 
                          "tfactldbutlresources.xml");
              DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
              // Do not resolve external entities while parsing the catalog
              dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              dbFactory.setExpandEntityReferences(false);
              DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
              Document doc = dBuilder.parse(catalogFile);             
          
              doc.getDocumentElement().normalize();
          
              NodeList nList = doc.getElementsByTagName("resource");
              Node nNode = null;
              Element eElement = null;
              
              for (int t = 0; t < nList.getLength(); t++)
              {
                  nNode = nList.item(t);
                  if (nNode.getNodeType() == Node.ELEMENT_NODE)
                  {
                      eElement = (Element) nNode;
                      String commandId = eElement.getAttribute("commandid");
              
                      // Each commandid is appended as read; under the DOM API an element without
                      // the attribute contributes an empty string.
                      Global.dbUtlResourcesList.add(commandId);
                  }
              }
              }catch (Exception e)
             {
                  LogFile.writeLog("Global, exception : " + e.getMessage() +
                                               " when reading resources catalog.");
             }

        // Wait until the schedule has been read
        while ( !postinstall && !stopThread )
        {
            // Polls every freq seconds (30 by default) until at least one COMPLETE action of this
            // type exists or the thread is stopped; an interrupt stops it.
            actionLogTypes = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
            Output.printTrace("TFADbUtlScoreThread : Actions completed " + actionLogTypes.size(), 3);
            if (actionLogTypes.size() >= 1)
            {
                postinstall = true;
                Output.printTrace("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.", 3);
                // continue re-tests the loop condition, which now ends the loop without sleeping.
                continue;
            }
            try
            {
                Thread.sleep(freq * 1000);
            }
            catch (InterruptedException e)
            {
                Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread", 3);
                // An interrupt ends the wait, but run still goes through the pause and the ping
                // insert and delete, skipping only the score loop. The interrupt status is
                // cleared, so the pause runs its full 30 seconds.
                stopThread = true;
            }
        }
        LogFile.writeLog("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.");

        LogFile.writeLog("TFADbUtlScoreThread : Sleeping for 60" + 
                             " seconds before starting TFA DBA Utilities Score Checker.");
        Output.printTrace("TFADbUtlScoreThread sleep begin", 3);
        try
        {
            Thread.sleep(timeout);
        }
        catch (InterruptedException e)
        {
            Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread", 3);
            stopThread = true;
        }
        catch (Exception e)
        {
            Output.print("Exception in TFADbUtlScoreThread" + e.getMessage());
            e.printStackTrace();
        }
        Output.printTrace("TFADbUtlScoreThread sleep end", 3);
                
        // Open writer if not already open
        if(IndexGlobals.dataIndexer == null){
          // The index lives in the index directory under Properties.outputDir and is created here
          // only if no indexer exists yet.
          IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + 
                                               File.separator + "index");
        }
        // Reopens the writer only when one exists but is closed; a null writer is left alone and
        // the insert below goes ahead anyway.
        if(IndexGlobals.dataIndexer.getIndexWriter() != null && 
          !IndexGlobals.dataIndexer.getIndexWriter().isOpen() ){
          IndexGlobals.dataIndexer.setIndexWriter();
        }
        try
        {
            // Indexes a scorethread_ping document with data_type, hostname and the start
            // timestamp; a failure is logged and does not keep the score loop from running.
            HashMap<String, String> indexFieldsPing = new HashMap<String, String>();
            indexFieldsPing.put("data_type", "scorethread_ping");
            indexFieldsPing.put("hostname", hostName);
            indexFieldsPing.put("timestamp", timestamp);

            TFADbUtlHelper.indexFields(indexFieldsPing);

        }catch (Exception e){
              LogFile.writeLog("TFADbUtlScoreThread" + " exception raised " +
                                e.getMessage() + " when inserting scorethread_ping record");
        }

        
        // Update the current scores periodically
        while ( !stopThread )
        {
            try
            {

                // Set at the start of every tick, even one that later fails.
                lastRun = new Date();
                Output.printTrace("TFADbUtlScoreThread Ticker begin", 3);
                String categoryId = "scorethread";
                String targetResource = "";
                String targetCurrScore = "";
                // Every updateCurrScore call in this loop passes this 0.
                int nextScore = 0;
                Date currentTime = Calendar.getInstance().getTime();
                  SimpleDateFormat sdfRun = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                  // Computed once per tick, so all updates made in the same tick carry the same
                  // timestamp.
                  String runTime = sdfRun.format(currentTime);

                for (String resourceId: Global.dbUtlResourcesList)
                {
                    Output.printTrace("TFADbUtlScoreThread : resource " + resourceId, 3);
                    // Only server_disk and server_network, ignoring case, pick a resource. Any
                    // other id keeps the resource chosen by the previous id in this tick, or the
                    // empty string for the first id, whose walk then starts at key _currscore. For
                    // the list server_disk, foo, both ids walk the server_disk chain.
                    if(resourceId.equalsIgnoreCase("server_disk")) {
                        targetResource = "server_disk";
                    } else if(resourceId.equalsIgnoreCase("server_network")) {
                        targetResource = "server_network";
                    }
                    
                    // For server_disk the walk starts at server_disk_currscore. If the hash maps
                    // that key to a second key, and that second key to done, two updates run.
                    targetCurrScore = targetResource + "_currscore";

                    // Follows links in Global.dbUtlScoreHash from "<resource>_currscore" until a
                    // value equals "done", ignoring case. A missing key yields null and ends the
                    // chain.
                    while (targetCurrScore != null && !targetCurrScore.equalsIgnoreCase("done"))
                    {
                        Output.printTrace("TFADbUtlScoreThread : Action targetCurrScore " 
                                            + targetCurrScore 
                                            + " indexTime " + runTime, 3);
                        TFADbUtlHelper.updateCurrScore(hostName,categoryId,nextScore,targetCurrScore,runTime);
                        targetCurrScore = Global.dbUtlScoreHash.get(targetCurrScore);
                        Output.printTrace("TFADbUtlScoreThread : Action new targetCurrScore " 
                                                + targetCurrScore, 3);
                    }//end while (!targetCurrScore.equalsIgnoreCase("done")) 
                }//end for (String resourceId: Global.dbUtlResourcesList)

                // The sleep ends the tick. An exception earlier in the tick skips it, so the next
                // tick starts at once.
                Thread.sleep(updateReschedule);
                Output.printTrace("TFADbUtlScoreThread Ticker end", 3);
            }
            catch (InterruptedException e)
            {
                Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread", 3);
                stopThread = true;
            }
            catch (Exception e)
            {
                Output.print("Exception in TFADbUtlScoreThread : " + e.getMessage());
                e.printStackTrace();
            }
        }//end while ( !stopThread )
        
        //remove scorethread_ping index
        // Open writer if not already open
        if(IndexGlobals.dataIndexer == null){
          IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + 
                                               File.separator + "index");
        }
        // The same writer check as before the insert, made again right before the delete.
        if(IndexGlobals.dataIndexer.getIndexWriter() != null && 
          !IndexGlobals.dataIndexer.getIndexWriter().isOpen() ){
          IndexGlobals.dataIndexer.setIndexWriter();
        }

        try
        {
            HashMap<String, String> indexFieldsPing = new HashMap<String, String>();
            indexFieldsPing.put("data_type", "scorethread_ping");
            indexFieldsPing.put("hostname", hostName);
            indexFieldsPing.put("timestamp", timestamp);

            // Passes the same three fields the insert used.
            TFADbUtlHelper.deleteDocument(indexFieldsPing);
                      
        }catch (Exception e){
              LogFile.writeLog("TFADbUtlScoreThread" + " exception raised " +
                                e.getMessage() + " when deleting scorethread_ping record");
        }
        
    }

    public void stopThread()
    {
        // Only sets the flag; unlike interrupt(), it does not wake a thread blocked in sleep.
        this.stopThread = true;
    }

    public void setFreq(int freq)
    {
        this.freq = freq;
    }

    public int getFreq()
    {
        return freq;
    }

    public void setLastRun(Date lastRun)
    {
        this.lastRun = lastRun;
    }

    public Date getLastRun()
    {
        return lastRun;
    }

    public static void main(String[] argv)
    {
        // argv[0] must be given and must reach Properties before start(), because run reads
        // Properties.tfaHome and outputDir. With no argument this line throws
        // ArrayIndexOutOfBoundsException and the thread never starts.
        Properties.getInstance(argv[0]);
        TFADbUtlScoreThread newTFADbUtlScoreThread = new TFADbUtlScoreThread();
        newTFADbUtlScoreThread.start();
    }
}
