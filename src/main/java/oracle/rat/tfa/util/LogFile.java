/*
 * Appends messages to the TFA log, creating the log directory first if needed.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The TFA log file, tfaHome/log/tfa.log: one time-stamped line a call.
 */
public class LogFile {

  public static synchronized void writeLog(String msg) {
    File dir = new File(Properties.tfaHome, "log");
    dir.mkdirs();
    // The file is opened in append mode and closed on every call. The class-level lock keeps lines
    // written by different threads from interleaving.
    try (FileWriter w = new FileWriter(new File(dir, "tfa.log"), true)) {
      w.write(Utilities.getDateTime() + " " + msg + System.lineSeparator());
    } catch (IOException e) {
      Output.print("Cannot write TFA log : " + e.getMessage());
    }
  }
}
