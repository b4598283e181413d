/*
 * Gives ADR incidents an index of their own and a delete-all through AlertLogEvent.deleteAll.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * An ADR incident found in an alert log.
 */
@Entity
public class AdrIncident extends AlertLogEvent {

  public static boolean deleteAllADRIncidents() {
    return deleteAll(AdrIncident.class);
  }
}
