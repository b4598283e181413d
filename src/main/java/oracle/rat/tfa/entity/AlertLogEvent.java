/*
 * Holds the fields shared by every kind of finding, with ids drawn from the EventId sequence. Each
 * @Entity subclass has its own primary index in the entity store, chosen by its runtime class.
 * store() and deleteAll both go through index(kind), so a finding is written to and deleted from
 * its own subclass's index only, never a shared one.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A finding of the alert-log scan: the file and instance it came from, the host, the time of the
 * time-stamp line before it, and the line itself. Each kind of finding is a subclass with an index
 * of its own.
 */
@Persistent
public abstract class AlertLogEvent {

  @PrimaryKey(sequence = "EventId")
  private Long eventId;
  private String fileName;
  private String instance;
  private String hostname;
  private Date eventTime;
  private String text;

  public void setEvent(String fileName, String instance, String hostname, Date eventTime, String text) {
    this.fileName = fileName;
    this.instance = instance;
    this.hostname = hostname;
    this.eventTime = eventTime;
    this.text = text;
  }

  public String getFileName() {
    return fileName;
  }

  public String getInstance() {
    return instance;
  }

  public String getHostname() {
    return hostname;
  }

  public Date getEventTime() {
    return eventTime;
  }

  public String getText() {
    return text;
  }

  @SuppressWarnings("unchecked")
  public void store() {
    // getClass picks the index at run time, so a DatabaseGeneralError is stored in the
    // DatabaseGeneralError index; the unchecked cast only satisfies the type system.
    index((Class<AlertLogEvent>) getClass()).put(this);
  }

  static <E extends AlertLogEvent> PrimaryIndex<Long, E> index(Class<E> kind) {
    return DbManager.getInstance().getEntityStore().getPrimaryIndex(Long.class, kind);
  }

  /** Deletes every stored finding of this kind; returns whether that succeeded. */
  static <E extends AlertLogEvent> boolean deleteAll(Class<E> kind) {
    try {
      PrimaryIndex<Long, E> pIdx = index(kind);
      EntityCursor<E> cursor = pIdx.entities();
      for (E event : cursor) {
        // Deletes each finding by its id while the cursor walks the same index.
        pIdx.delete(((AlertLogEvent) event).eventId);
      }
      cursor.close();
      // Returns true even when there was nothing to delete.
      return true;
    } catch (Exception e) {
      // Any exception is printed and reported as false rather than thrown.
      Output.print("Exception deleting " + kind.getSimpleName() + " : " + e.getMessage());
      return false;
    }
  }
}
