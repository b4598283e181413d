/*
 * Stand-in for the storage library's Transaction: each write is already durable, so commit and
 * abort have nothing left to do.
 */
package com.sleepycat.je;

public class Transaction {

  public void commit() {
  }

  public void abort() {
  }
}
