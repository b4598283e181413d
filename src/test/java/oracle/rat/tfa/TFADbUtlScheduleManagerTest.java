/*
 * Exercises the schedule store's static calls against a fresh home: schedules are added from an
 * XML element and from plain strings, then read back, printed and deleted. Each schedule is keyed
 * by type, categoryid and commandid together, and every call shares that one store.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.util.Properties;

import org.junit.Test;
import org.w3c.dom.Element;

public class TFADbUtlScheduleManagerTest {

  /** The schedule store's calls, in the forms the DBA threads and tools use. */
  @Test
  public void addGetPrintAndDelete() throws Exception {
    // Points Properties at a newly laid-out temp home before any manager call, so the store starts
    // empty and the counts below hold.
    Properties.getInstance(TestHome.layOut().getPath());
    String xml = "<dduschedule type=\"profile\" categoryid=\"server\" commandid=\"server_profile\""
        + " timecategory=\"hourly\"/>";
    Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    TFADbUtlScheduleManager.addTFADbUtlSchedule(element);
    TFADbUtlScheduleManager.addTFADbUtlSchedule("command", "disk", "df", "daily");
    Date lastRun = new Date(1700000000000L);
    TFADbUtlScheduleManager.addTFADbUtlSchedule("command", "net", "ifconfig", "weekly", lastRun);
    // Same type, category and command as the daily entry, so it replaces that entry rather than
    // adding one: the count stays 3 and disk now reads one_minute.
    TFADbUtlScheduleManager.addTFADbUtlSchedule("command", "disk", "df", "one_minute");

    TFADbUtlSchedule disk = TFADbUtlScheduleManager.getSchedule("command", "disk", "df");
    assertEquals("one_minute", disk.getTimeCategory());
    assertEquals(lastRun,
        TFADbUtlScheduleManager.getSchedule("command", "net", "ifconfig").getLastRun());
    // The lookup needs all three parts to match, so the same category and command under another
    // type finds nothing and gives null.
    assertNull(TFADbUtlScheduleManager.getSchedule("profile", "disk", "df"));
    assertEquals(3, TFADbUtlScheduleManager.getAllTFADbUtlSchedule().size());

    // A found schedule prints as categoryid!commandid!timecategory; an unknown one prints "No Data
    // Found !" rather than failing.
    assertEquals("server!server_profile!hourly\nNo Data Found !\n", print(
        "profile!server!server_profile", "command!net!nothing"));
    StringWriter all = new StringWriter();
    TFADbUtlScheduleManager.printAll(new PrintWriter(all, true));
    // Three schedule lines plus the closing total line make four.
    assertEquals(4, all.toString().split("\n").length);
    assertTrue(all.toString().endsWith("Total TFADbUtlScheduleManager found in database: 3\n"));

    assertTrue(TFADbUtlScheduleManager.deleteTFADbUtlSchedule("command", "disk", "df"));
    // Deleting again returns false because nothing matched; deleteAll below behaves the same way
    // once the store is empty.
    assertFalse(TFADbUtlScheduleManager.deleteTFADbUtlSchedule("command", "disk", "df"));
    assertEquals(2, TFADbUtlScheduleManager.getAllTFADbUtlSchedule().size());
    assertTrue(TFADbUtlScheduleManager.deleteAllTFADbUtlSchedule());
    assertFalse(TFADbUtlScheduleManager.deleteAllTFADbUtlSchedule());
    assertEquals(0, TFADbUtlScheduleManager.getAllTFADbUtlSchedule().size());
  }

  /** printSchedule's output for each type!categoryid!commandid given. */
  private static String print(String... ids) throws Exception {
    StringWriter out = new StringWriter();
    PrintWriter pw = new PrintWriter(out, true);
    for (String id : ids) {
      // Each id must hold exactly three '!'-separated parts, or s[2] is out of range.
      String[] s = id.split("!");
      TFADbUtlScheduleManager.printSchedule(pw, s[0], s[1], s[2]);
    }
    // Turns the platform line ending into \n so the expected strings hold on any OS.
    return out.toString().replace(System.lineSeparator(), "\n");
  }
}
