/*
 * Composite primary key for schedule entries. The KeyField numbers fix the order in which stored
 * keys are compared: type first, then category id, then command id.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of a DBA-utilities schedule: its type, category id and command id.
 */
@Persistent
public class TFADbUtlScheduleKey {

  @KeyField(1)
  private String type;
  @KeyField(2)
  private String categoryId;
  @KeyField(3)
  private String commandId;

  /**
   * The persistence layer needs this constructor to rebuild keys.
   */
  private TFADbUtlScheduleKey() {
  }

  public TFADbUtlScheduleKey(String type, String categoryId, String commandId) {
    this.type = type;
    this.categoryId = categoryId;
    this.commandId = commandId;
  }

  public String getType() {
    return type;
  }

  public String getCategoryId() {
    return categoryId;
  }

  public String getCommandId() {
    return commandId;
  }
}
