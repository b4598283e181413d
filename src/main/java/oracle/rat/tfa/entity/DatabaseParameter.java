/*
 * Gives parameter changes an index of their own and a delete-all through AlertLogEvent.deleteAll.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * A database parameter change found in an alert log.
 */
@Entity
public class DatabaseParameter extends AlertLogEvent {

  public static boolean deleteAllDatabaseParameters() {
    return deleteAll(DatabaseParameter.class);
  }
}
