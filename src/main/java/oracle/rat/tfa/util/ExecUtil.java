/*
 * Starts the command as a child process with standard error merged into standard output. A helper
 * thread copies that output into memory while the caller waits up to the timeout.
 */
package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command split on white space, as Runtime.exec does, and returns its output and error
 * output. A command still running at the timeout is ended, and what it printed so far returned.
 */
public class ExecUtil {

  public static String execCommand(String cmd, long timeout, TimeUnit unit) throws IOException, InterruptedException {
    List<String> words = new ArrayList<String>();
    // The split is plain white space, so quotes do not group words: "a 'b c'" becomes three words.
    StringTokenizer st = new StringTokenizer(cmd);
    while (st.hasMoreTokens()) {
      words.add(st.nextToken());
    }
    Process p = new ProcessBuilder(words).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The output is drained on its own thread, so a child that fills its pipe cannot stall while
    // waitFor is pending.
    Thread reader = new Thread(() -> {
      try (InputStream in = p.getInputStream()) {
        in.transferTo(out);
      } catch (IOException e) {
        // the process was ended
      }
    });
    reader.start();
    try {
      if (!p.waitFor(timeout, unit)) {
        Output.printTrace("Command timed out : " + cmd, 2);
        p.destroyForcibly();
      }
      // This waits at most one second for the reader to finish copying before returning what has
      // been captured.
      reader.join(1000);
    } finally {
      // This runs on every path, including an interrupt during waitFor, so no child process is
      // left running.
      p.destroyForcibly();
    }
    // The bytes are decoded with the platform's default charset.
    return out.toString();
  }
}
