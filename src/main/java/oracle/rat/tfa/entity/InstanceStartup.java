/*
 * Alert-log startup finding, stored as its own entity, with a bulk delete of every stored
 * instance.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * An instance start found in an alert log.
 */
@Entity
public class InstanceStartup extends AlertLogEvent {

  public static boolean deleteAllStartups() {
    return deleteAll(InstanceStartup.class);
  }
}
