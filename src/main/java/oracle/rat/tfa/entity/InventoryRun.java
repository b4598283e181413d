/*
 * Persisted inventory state, one per host and keyed by host name. A new run starts as NOT_STARTED,
 * the setters move it between statuses, and store() writes the current state.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;

/**
 * The state of a host's file inventory: NOT_STARTED, RUNNING, COMPLETE, or FAILED with a reason.
 */
@Entity
public class InventoryRun {

  @PrimaryKey
  private String hostname;
  private String status;
  private String reason;

  /**
   * The entity store uses this no-argument constructor to rebuild stored runs.
   */
  private InventoryRun() {
  }

  public InventoryRun(String hostname) {
    this.hostname = hostname;
    this.status = "NOT_STARTED";
  }

  /** The status, with the reason of a failure. */
  public String getStatus() {
    // For example, after setStatusFailed("disk full") this returns "FAILED (disk full)"; the other
    // setters clear reason, so their status has no suffix.
    return reason == null ? status : status + " (" + reason + ")";
  }

  public boolean isRunning() {
    return status.equals("RUNNING");
  }

  public void setStatusRunning() {
    status = "RUNNING";
    reason = null;
  }

  public void setStatusComplete() {
    status = "COMPLETE";
    reason = null;
  }

  public void setStatusFailed(String reason) {
    status = "FAILED";
    this.reason = reason;
  }

  public void store() {
    // The put replaces any run already stored under the same host name.
    new InventoryRunDA().pIdx.put(this);
  }
}
