/*
 * Stand-in for the storage library's DatabaseException: the project's calls only, written from
 * those callers. Unchecked, as the callers expect.
 */
package com.sleepycat.je;

/**
 * Concrete here; the library's class is abstract.
 */
public class DatabaseException extends RuntimeException {

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
