/*
 * Checks that marking actions interrupted changes only the running ones, and that interrupted
 * actions are then reported as incomplete.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;

import java.util.List;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.Properties;

import org.junit.Test;

public class ActionTest {

  /** What TFAMain does at a stop, and at the next start. */
  @Test
  public void onlyRunningActionsAreInterruptedAndRequestedAgain() throws Exception {
    // A new home is laid out first so that the store opens under it.
    Properties.getInstance(TestHome.layOut().getPath());
    for (String status : new String[] {"REQUESTED", "RUNNING", "COMPLETE", "FAILED"}) {
      Action action = new Action("collect", "localhost", "test", status);
      action.setActionStatus(status);
      action.store();
    }
    Action.setActionsInterrupted();
    List<Action> incomplete = Action.getIncompleteActions();
    // Of the four statuses only RUNNING becomes INTERRUPTED, so exactly one incomplete action is
    // expected.
    assertEquals(1, incomplete.size());
    assertEquals("INTERRUPTED", incomplete.get(0).getStatus());
    // The REQUESTED action keeps its status through the interrupt step.
    assertEquals(1, Action.getAction("collect", "REQUESTED", false).size());
  }
}
