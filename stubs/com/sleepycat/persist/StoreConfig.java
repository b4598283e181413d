/*
 * Stand-in for the storage library's StoreConfig: the project's calls only.
 */
package com.sleepycat.persist;

/**
 * Setters store nothing, unlike the library's.
 */
public class StoreConfig {

  public void setAllowCreate(boolean allowCreate) {
  }

  public void setTransactional(boolean transactional) {
  }
}
