/*
 * Alert-log shutdown finding, stored as its own entity, with a bulk delete of every stored
 * instance.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * An instance shutdown found in an alert log.
 */
@Entity
public class InstanceShutdown extends AlertLogEvent {

  public static boolean deleteAllShutdowns() {
    return deleteAll(InstanceShutdown.class);
  }
}
