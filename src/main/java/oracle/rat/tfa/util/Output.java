/*
 * Writes messages to standard output and filters traces by a level that is read from the settings
 * on every call.
 */
package oracle.rat.tfa.util;

/**
 * Console output. A trace prints when its level is at most the trace_level setting (default 1).
 */
public class Output {

  public static void print(String msg) {
    System.out.println(msg);
  }

  public static void printTrace(String msg, int level) {
    // For example, with trace_level=2, levels 1 and 2 print and level 3 does not. A non-numeric
    // setting throws NumberFormatException.
    if (level <= Integer.parseInt(Properties.get("trace_level", "1"))) {
      print(msg);
    }
  }

  public static void printTrace(String msg, String facility, int level) {
    printTrace(facility + ": " + msg, level);
  }
}
