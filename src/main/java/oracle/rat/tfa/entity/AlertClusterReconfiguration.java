/*
 * Gives cluster reconfigurations an index of their own and a delete-all through
 * AlertLogEvent.deleteAll, under the method name shown.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * A cluster reconfiguration found in an alert log.
 */
@Entity
public class AlertClusterReconfiguration extends AlertLogEvent {

  public static boolean deleteAllClusterReconfigurartions() {
    return deleteAll(AlertClusterReconfiguration.class);
  }
}
