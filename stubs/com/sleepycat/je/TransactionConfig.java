/*
 * Stand-in for the storage library's TransactionConfig: the project passes it only as null.
 */
package com.sleepycat.je;

public class TransactionConfig {
}
