/*
 * Stand-in for the storage library's EntityCursor: walks a snapshot of an index taken when the
 * cursor was opened, in primary-key order, so deleting through the index while walking is safe.
 */
package com.sleepycat.persist;

import java.util.Iterator;
import java.util.List;

public class EntityCursor<V> implements Iterable<V> {

  private final List<V> entities;

  EntityCursor(List<V> entities) {
    this.entities = entities;
  }

  public Iterator<V> iterator() {
    return entities.iterator();
  }

  /**
   * Does nothing here; the library's close releases the cursor.
   */
  public void close() {
  }
}
