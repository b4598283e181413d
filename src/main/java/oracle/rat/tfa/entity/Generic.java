/*
 * Alert-log finding of the catch-all kind, stored as its own entity, with a bulk delete of every
 * stored instance.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/**
 * Any other search-string finding of an alert log.
 */
@Entity
public class Generic extends AlertLogEvent {

  public static boolean deleteAllGenerics() {
    return deleteAll(Generic.class);
  }
}
