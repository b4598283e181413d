/*
 * Gives cluster evictions an index of their own and a delete-all through AlertLogEvent.deleteAll.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * A cluster eviction found in an alert log.
 */
@Entity
public class AlertClusterEviction extends AlertLogEvent {

  public static boolean deleteAllClusterEvictions() {
    return deleteAll(AlertClusterEviction.class);
  }
}
