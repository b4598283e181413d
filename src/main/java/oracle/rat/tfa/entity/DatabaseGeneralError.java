/*
 * Gives ORA- errors an index of their own and a delete-all through AlertLogEvent.deleteAll.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * An ORA- error found in an alert log.
 */
@Entity
public class DatabaseGeneralError extends AlertLogEvent {

  public static boolean deleteAllDatabaseErrors() {
    return deleteAll(DatabaseGeneralError.class);
  }
}
