/*
 * Turns whole-line time stamps in either of two formats into Date values. The regexes check the
 * shape of the line first, and the parsers then check the actual values.
 */
package oracle.rat.tfa.singletons;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The time-stamp lines of alert logs: "Tue Dec 15 18:57:28 2026", and, in newer logs,
 * "2026-12-15T18:57:28.123456+00:00".
 */
public class MatchDates {

  /**
   * The " +" before the day accepts a single-digit day padded with an extra space.
   */
  private static final Pattern CLASSIC = Pattern.compile("[A-Z][a-z]{2} [A-Z][a-z]{2} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4}");
  private static final Pattern ISO = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?[+-]\\d{2}:\\d{2}");
  private static MatchDates instance = null;

  public static synchronized MatchDates getInstance() {
    if (instance == null) {
      instance = new MatchDates();
    }
    return instance;
  }

  /** The time of a time-stamp line, or null for any other line. */
  public Date match(String line) {
    // The line is trimmed, and matches() then requires the whole trimmed line to be a time stamp,
    // so a stamp followed by other text returns null.
    String s = line.trim();
    try {
      if (ISO.matcher(s).matches()) {
        // The ISO form carries its own offset, so its result does not depend on the JVM time zone.
        return Date.from(OffsetDateTime.parse(s).toInstant());
      }
      if (CLASSIC.matcher(s).matches()) {
        // Runs of spaces collapse to one so that the single-space format still parses a padded
        // day. The classic form is read in the JVM's default time zone, and a new formatter is
        // built on every call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).parse(s.replaceAll(" +", " "));
      }
    } catch (Exception e) {
      // not a time stamp after all
    }
    // This is also reached when a line has the right shape but fails to parse, for example a month
    // name the US locale does not know.
    return null;
  }
}
