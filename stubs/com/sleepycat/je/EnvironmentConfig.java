/*
 * Stand-in for the storage library's EnvironmentConfig: the project's calls only.
 */
package com.sleepycat.je;

public class EnvironmentConfig {

  boolean allowCreate = false;

  public void setAllowCreate(boolean allowCreate) {
    this.allowCreate = allowCreate;
  }

  /**
   * Ignored here, unlike the library.
   */
  public void setTransactional(boolean transactional) {
  }
}
