/*
 * Reads new bytes in chunks of at most 1 MiB and splits them into whole lines for scanLine. Text
 * after the last newline waits in pending until more bytes arrive. In follow mode it polls once a
 * second when the file has no new bytes and rewinds to 0 when the file shrinks. In single-pass
 * mode it scans the leftover text and stops at end of file. Findings take their time from
 * lastTime, which only date lines set.
 */
package oracle.rat.tfa.analysis;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

import oracle.rat.tfa.entity.AlertLogEvent;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.AllSearchStrings.SearchString;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Output;

/**
 * Scans one alert log. With the flag "RT" it follows the file from its inventoried size until
 * interruptRTScan(); with any other flag it reads the file once. Each line that holds a search
 * string is stored as that string's kind of finding, with the time of the last time-stamp line.
 */
public class DriverClassMT extends Thread {

  private final FileEntity fileEntity;
  private final Vector searchStrings;
  private final MatchDates matchDates;
  private final boolean follow;
  /**
   * Read once when the scanner is made and copied into every finding it stores.
   */
  private final String hostname = new Host().getHostname();
  private volatile boolean stopScan = false;
  /**
   * Stays null until the first date line, so findings before that line are stored with no time.
   */
  private Date lastTime = null;

  public DriverClassMT(FileEntity fileEntity, Vector searchStrings, MatchDates matchDates, String rtFlag) {
    this.fileEntity = fileEntity;
    this.searchStrings = searchStrings;
    this.matchDates = matchDates;
    this.follow = "RT".equals(rtFlag);
    setName("DriverClassMT-" + fileEntity.getShortName());
  }

  public void run() {
    try (RandomAccessFile in = new RandomAccessFile(fileEntity.getFileName(), "r")) {
      // Follow mode starts at the inventoried size, so text that existed at inventory time is not
      // scanned again; a single pass starts at 0.
      long pos = follow ? fileEntity.getFileSize() : 0;
      String pending = "";
      while (!stopScan) {
        long len = in.length();
        if (len < pos) {
          // the file was truncated or replaced: start again from its beginning
          pos = 0;
        }
        if (len > pos) {
          // Each read is capped at 1,048,576 bytes, so a 3 MB backlog takes three passes through
          // the loop.
          byte[] buf = new byte[(int) Math.min(len - pos, 1 << 20)];
          in.seek(pos);
          in.readFully(buf);
          pos += buf.length;
          pending += new String(buf, StandardCharsets.UTF_8);
          int nl;
          // Only \n splits lines, so a line ending in \r\n is scanned with its \r still attached.
          while ((nl = pending.indexOf('\n')) >= 0) {
            scanLine(pending.substring(0, nl));
            pending = pending.substring(nl + 1);
          }
          // Goes back without sleeping to read any further bytes, checking the stop flag first.
          continue;
        }
        if (!follow) {
          // Single pass only: the text after the last newline is scanned even if it is empty.
          scanLine(pending);
          break;
        }
        // Reached only in follow mode when the file has no new bytes.
        Thread.sleep(1000);
      }
    } catch (InterruptedException e) {
      Output.printTrace("RT scan of " + fileEntity.getFileName() + " interrupted", "SCAN", 3);
    } catch (Exception e) {
      Output.print("Exception scanning " + fileEntity.getFileName() + " : " + e.getMessage());
    }
  }

  /**
   * Date lines only update lastTime and are never tested against the search strings. Otherwise the
   * first pattern that finds a match wins, so one line yields at most one finding. Reflection
   * errors go up to run and end the scan.
   */
  private void scanLine(String line) throws ReflectiveOperationException {
    Date time = matchDates.match(line);
    if (time != null) {
      lastTime = time;
      return;
    }
    for (Object o : searchStrings) {
      SearchString s = (SearchString) o;
      if (s.pattern.matcher(line).find()) {
        // Each kind is created through its no-argument constructor, so every kind class must have
        // one.
        AlertLogEvent event = s.kind.getDeclaredConstructor().newInstance();
        event.setEvent(fileEntity.getFileName(), fileEntity.getInstance(), hostname, lastTime, line);
        event.store();
        Output.printTrace("Found " + s.kind.getSimpleName() + " in " + fileEntity.getFileName() + " : " + line, "SCAN", 3);
        return;
      }
    }
  }

  /**
   * Sets the flag and interrupts the thread. A scanner in its one-second sleep leaves at once
   * through InterruptedException, and a scanner in the middle of reading leaves at the next loop
   * check.
   */
  public void interruptRTScan() {
    stopScan = true;
    interrupt();
  }
}
