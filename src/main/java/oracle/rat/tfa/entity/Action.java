/*
 * Persists work requests in the shared entity store, with ids drawn from the ActionId sequence.
 * Every query walks the whole index with a cursor and filters in memory, so results come back in
 * rising id order. A status change reaches the store only when store() is called.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A request for work, run by the ActionHandler: REQUESTED, then RUNNING, then COMPLETE. A stop
 * marks running actions INTERRUPTED, and the next start requests them again.
 */
@Entity
public class Action {

  @PrimaryKey(sequence = "ActionId")
  private Long actionId;
  private String type;
  private String host;
  private String requester;
  private String args;
  private String status;
  private Date requestTime;
  private Date completeTime;

  /**
   * The no-argument constructor lets the entity store rebuild stored actions.
   */
  private Action() {
  }

  public Action(String type, String host, String requester, String args) {
    this.type = type;
    this.host = host;
    this.requester = requester;
    this.args = args;
    // A new action starts as REQUESTED with the current time; its id is assigned from the sequence
    // on its first store.
    this.status = "REQUESTED";
    this.requestTime = new Date();
  }

  private static PrimaryIndex<Long, Action> index() {
    return DbManager.getInstance().getEntityStore().getPrimaryIndex(Long.class, Action.class);
  }

  public void store() {
    index().put(this);
  }

  public String getType() {
    return type;
  }

  public String getStatus() {
    return status;
  }

  /** COMPLETE also records the completion time. */
  public void setActionStatus(String status) {
    this.status = status;
    // Only COMPLETE sets completeTime; FAILED and INTERRUPTED leave it as it was, which is null
    // for an action that never completed.
    if (status.equals("COMPLETE")) {
      completeTime = new Date();
    }
  }

  public Date getActionCompleteTime() {
    return completeTime;
  }

  /** The stored actions of this type in this status, oldest first, or newest first. */
  public static List<Action> getAction(String type, String status, boolean newestFirst) {
    // equals is called on the stored type and status, so each stored action must have both set.
    List<Action> actions = where(a -> a.type.equals(type) && a.status.equals(status));
    if (newestFirst) {
      // Reversing the list, which is in id order, puts the newest action first.
      Collections.reverse(actions);
    }
    return actions;
  }

  /** Actions that were running, or interrupted, when TFA last stopped. */
  public static List<Action> getIncompleteActions() {
    return where(a -> a.status.equals("RUNNING") || a.status.equals("INTERRUPTED"));
  }

  /**
   * Marks every RUNNING action INTERRUPTED and stores it, so getIncompleteActions finds it on the
   * next start.
   */
  public static void setActionsInterrupted() {
    for (Action a : where(a -> a.status.equals("RUNNING"))) {
      a.setActionStatus("INTERRUPTED");
      a.store();
    }
  }

  /** The stored actions that pass the test, oldest first. */
  private static List<Action> where(Predicate<Action> test) {
    List<Action> actions = new ArrayList<Action>();
    EntityCursor<Action> cursor = index().entities();
    for (Action a : cursor) {
      if (test.test(a)) {
        actions.add(a);
      }
    }
    // The cursor is closed before the list is returned, so callers such as setActionsInterrupted
    // store their changes with no cursor open.
    cursor.close();
    return actions;
  }
}
