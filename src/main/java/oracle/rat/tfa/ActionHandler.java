/*
 * Polls the entity store every two seconds for actions of type readtfactldbutlschedule in status
 * REQUESTED and, for each one, loads the schedule XML under the tool home into the schedule store.
 * Each action is stored as RUNNING before the work and stored again as COMPLETE or FAILED after
 * it, so its progress is visible in the store. Only an interrupt during the sleep ends the loop.
 */
package oracle.rat.tfa;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the REQUESTED actions, every two seconds, until interrupted.
 */
public class ActionHandler implements Runnable {

  public void run() {
    try {
      while (true) {
        for (Action action : Action.getAction("readtfactldbutlschedule", "REQUESTED", false)) {
          // Storing RUNNING before the read lets Action.setActionsInterrupted find this action if
          // the read never finishes.
          action.setActionStatus("RUNNING");
          action.store();
          try {
            readTfactlDbUtlSchedule();
            action.setActionStatus("COMPLETE");
            LogFile.writeLog("ActionHandler : readtfactldbutlschedule completed");
          } catch (Exception e) {
            // Any failure, including an InterruptedException raised inside the read, is caught
            // here, so the action becomes FAILED and polling goes on.
            Output.print("Exception in ActionHandler : " + e.getMessage());
            action.setActionStatus("FAILED");
          }
          // Stores the final status on both paths; COMPLETE also gets its completion time from
          // setActionStatus.
          action.store();
        }
        Thread.sleep(2000);
      }
    } catch (InterruptedException e) {
      Output.printTrace("Caught Interrupt Signal in ActionHandler", 3);
    }
  }

  /**
   * Stores each dduschedule entry of resources/tfactldbutlschedule.xml. An entry already stored
   * with the same time category is left as it is, so that it keeps its last run.
   */
  static void readTfactlDbUtlSchedule() throws Exception {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // Both entity features are turned off before the builder is made, so the parser does not read
    // the entities the file refers to.
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = dbFactory.newDocumentBuilder().parse(new File(Properties.tfaHome + File.separator
        + "resources" + File.separator + "tfactldbutlschedule.xml"));
    NodeList entries = doc.getElementsByTagName("dduschedule");
    for (int i = 0; i < entries.getLength(); i++) {
      Element entry = (Element) entries.item(i);
      TFADbUtlSchedule stored = TFADbUtlScheduleManager.getSchedule(entry.getAttribute("type"),
          entry.getAttribute("categoryid"), entry.getAttribute("commandid"));
      // An entry with no stored schedule, or one whose timecategory attribute differs from the
      // stored one, is passed to addTFADbUtlSchedule. For example, stored DAILY against file DAILY
      // is skipped, while stored DAILY against file HOURLY is added.
      if (stored == null || !stored.getTimeCategory().equals(entry.getAttribute("timecategory"))) {
        TFADbUtlScheduleManager.addTFADbUtlSchedule(entry);
      }
    }
  }
}
