/*
 * Persisted record of the local machine, keyed by host name. The name and address are resolved
 * once per JVM when the class loads, and every new instance copies them as its defaults.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This host, as Java names it; stored by TFAHostManager with its TFA home.
 */
@Entity
public class Host {

  /**
   * These fallbacks stay in place when the local host cannot be resolved, and every Host then
   * carries them.
   */
  private static String localName = "localhost";
  private static String localIp = "127.0.0.1";

  static {
    try {
      InetAddress local = InetAddress.getLocalHost();
      localName = local.getHostName();
      localIp = local.getHostAddress();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
  }

  /**
   * The key is the resolved name, so every Host built on one machine maps to the same stored
   * record.
   */
  @PrimaryKey
  private String hostname = localName;
  private String publicIp = localIp;
  private String tfaHome = null;

  public String getHostname() {
    return hostname;
  }

  public String getPublicIp() {
    return publicIp;
  }

  public void setTfaHome(String tfaHome) {
    this.tfaHome = tfaHome;
  }
}
