/*
 * Runs once in its own thread. It creates the server key store under the tool home and then, when
 * not stopped and the run mode is receiver, the receiver key store in its subfolder. Each creation
 * does nothing if the file already exists, and every failure is only logged.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;

/**
 * Sets TFA up securely: creates server.jks, and in receiver mode receiver/receiver.jks, when they
 * are missing.
 */
public class SecureTFA extends Thread {

  private volatile boolean stopThread = false;

  public void run() {
    setName("SecureTFA");
    try {
      TFAAccessManager.createKeyStore(new File(Properties.tfaHome, "server.jks"), "server");
      // stopThread is checked only here, between the two key stores, so it cannot cut short a
      // keytool run that has already started.
      if (!stopThread && Properties.getTFARunMode().equals("receiver")) {
        TFAAccessManager.createKeyStore(new File(Properties.tfaHome, "receiver" + File.separator + "receiver.jks"), "receiver");
      }
    } catch (InterruptedException e) {
      LogFile.writeLog("SecureTFA interrupted");
    } catch (Exception e) {
      LogFile.writeLog("SecureTFA failed : " + e.getMessage());
    }
  }

  public void stopThread() {
    stopThread = true;
  }
}
