/*
 * Stand-in for the storage library's Environment: a folder that holds one file per entity index.
 * Transactions are not isolated; every write is on disk when its call returns.
 */
package com.sleepycat.je;

import java.io.File;

public class Environment {

  private final File home;

  public Environment(File home, EnvironmentConfig config) {
    if (!home.isDirectory() && !(config.allowCreate && home.mkdirs())) {
      throw new DatabaseException("Environment home not found: " + home, null);
    }
    this.home = home;
  }

  public File getHome() {
    return home;
  }

  /**
   * The parent and config are ignored, and a bare Transaction is returned, unlike the library.
   */
  public Transaction beginTransaction(Transaction parent, TransactionConfig config) {
    return new Transaction();
  }

  public void close() {
  }
}
