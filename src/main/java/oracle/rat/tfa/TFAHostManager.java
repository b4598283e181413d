/*
 * Sets the host's tool home and stores the host, replacing any stored host that has the same
 * String key.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;

public class TFAHostManager {

  /** Stores the host with the TFA home it runs from. */
  public static void registerHost(Host host, String tfaHome) {
    host.setTfaHome(tfaHome);
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Host.class).put(host);
  }
}
