/*
 * Registers a JVM signal handler through sun.misc.Signal that turns the signal into the same
 * status-file stop request used elsewhere.
 */
package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;

import sun.misc.Signal;

/**
 * On the signal, writes "stop" into the status file, so TFAMain shuts down the usual way.
 */
public class TFASignalHandler {

  public static void install(String signalName) {
    try {
      // The handler runs on a JVM signal thread and only writes the file; the status-file check
      // does the actual shutdown.
      Signal.handle(new Signal(signalName), sig -> {
        Output.printTrace("Received signal " + sig.getName() + ", stopping TFA", 1);
        // The file is overwritten, not appended to, and the write needs statusFileName to have
        // been set by Properties first.
        try (FileWriter w = new FileWriter(Properties.statusFileName)) {
          w.write("stop\n");
        } catch (IOException e) {
          e.printStackTrace();
        }
      });
    } catch (IllegalArgumentException e) {
      Output.printTrace("Cannot handle signal " + signalName + " : " + e.getMessage(), 2);
    }
  }
}
