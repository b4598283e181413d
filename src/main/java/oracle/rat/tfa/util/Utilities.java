/*
 * Formats the current local time to the millisecond; LogFile uses it as the prefix of each line.
 */
package oracle.rat.tfa.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

  public static String getDateTime() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
  }
}
