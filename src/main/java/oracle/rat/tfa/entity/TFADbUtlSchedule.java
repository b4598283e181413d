/*
 * Persisted schedule entry identified by a composite key of type, category id and command id, plus
 * a time category and the time of the last run. The getters unwrap the key fields, and print
 * writes the entry as one "!"-separated line.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;

import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;

/**
 * A DBA-utilities schedule: what to collect, its time category, and when it last ran.
 */
@Entity
public class TFADbUtlSchedule {

  @PrimaryKey
  private TFADbUtlScheduleKey key;
  private String timeCategory;
  private Date lastRun;

  private TFADbUtlSchedule() {
  }

  public TFADbUtlSchedule(String type, String categoryId, String commandId, String timeCategory) {
    this.key = new TFADbUtlScheduleKey(type, categoryId, commandId);
    // lastRun stays null until setLastRun is called, and print then shows "null" for it.
    this.timeCategory = timeCategory;
  }

  public TFADbUtlScheduleKey getKey() {
    return key;
  }

  public String getType() {
    return key.getType();
  }

  public String getCategoryId() {
    return key.getCategoryId();
  }

  public String getCommandId() {
    return key.getCommandId();
  }

  public String getTimeCategory() {
    return timeCategory;
  }

  public Date getLastRun() {
    return lastRun;
  }

  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  public void print(PrintWriter pw) {
    // The key fields come in key order, then the time category, then the last run as
    // Date.toString() gives it.
    pw.println(getType() + "!" + getCategoryId() + "!" + getCommandId() + "!" + timeCategory + "!" + lastRun);
  }
}
