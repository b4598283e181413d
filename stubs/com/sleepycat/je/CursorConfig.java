/*
 * Stand-in for the storage library's CursorConfig. Cursors of the stand-in read a snapshot, so
 * the read-uncommitted choice changes nothing.
 */
package com.sleepycat.je;

public class CursorConfig {

  /**
   * Ignored here; in the library it makes the cursor read uncommitted data.
   */
  public void setReadUncommitted(boolean readUncommitted) {
  }
}
