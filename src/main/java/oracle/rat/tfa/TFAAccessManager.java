/*
 * Makes RSA key stores by running the keytool of the running JVM. Each store holds one key pair
 * named after its owner, and all of them share one password kept in ssl.properties in the internal
 * folder. createKeyStore is synchronized and is the only caller of getPassword, so the password
 * file is read and written by one thread at a time and is generated only once.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;

/**
 * The key stores of TFA, made with the JDK's keytool. Their password is generated once and kept
 * in internal/ssl.properties.
 */
public class TFAAccessManager {

  /** Creates the current user's key store, tfaHome/USER.jks, when it is missing. */
  public static void createKeysForUser() {
    String user = System.getProperty("user.name");
    try {
      createKeyStore(new File(Properties.tfaHome, user + ".jks"), user);
    } catch (Exception e) {
      LogFile.writeLog("Cannot create the key store of " + user + " : " + e.getMessage());
    }
  }

  /**
   * Returns at once if the file exists, so an existing key store is never replaced. Otherwise it
   * runs keytool for up to 120 seconds and judges success only by whether the file now exists; if
   * it does not, keytool's output becomes the message of the IOException.
   */
  static synchronized void createKeyStore(File keyStore, String name) throws IOException, InterruptedException {
    if (keyStore.exists()) {
      return;
    }
    // Creates missing parent folders, such as receiver under the tool home, before keytool writes
    // the file there.
    keyStore.getParentFile().mkdirs();
    String password = getPassword();
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    String out = ExecUtil.execCommand(keytool + " -genkeypair -alias " + name + " -keyalg RSA -keysize 2048"
        + " -validity 3650 -dname CN=" + name + " -keystore " + keyStore.getPath()
        + " -storepass " + password + " -keypass " + password + " -noprompt", 120L, TimeUnit.SECONDS);
    if (!keyStore.exists()) {
      throw new IOException(out);
    }
    LogFile.writeLog("Created key store " + keyStore);
  }

  /**
   * Loads ssl.properties when the file exists; a missing file is treated the same as one with no
   * password. If no password is present, it makes one from 16 SecureRandom bytes and saves it, so
   * every later call returns the same value.
   */
  private static String getPassword() throws IOException {
    File sslFile = new File(Properties.internalDir, "ssl.properties");
    java.util.Properties ssl = new java.util.Properties();
    if (sslFile.exists()) {
      try (InputStream in = new FileInputStream(sslFile)) {
        ssl.load(in);
      }
    }
    if (ssl.getProperty("password") == null) {
      byte[] bytes = new byte[16];
      new SecureRandom().nextBytes(bytes);
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        // %02x pads each byte to two lowercase hex digits and formats a negative byte unsigned (-1
        // gives ff), so the password is always 32 characters long.
        sb.append(String.format("%02x", b));
      }
      ssl.setProperty("password", sb.toString());
      try (OutputStream out = new FileOutputStream(sslFile)) {
        ssl.store(out, "TFA key store password");
      }
    }
    return ssl.getProperty("password");
  }
}
