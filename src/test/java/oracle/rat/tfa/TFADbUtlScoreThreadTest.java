/*
 * Seeds a disk score of 10 and a network score of 20 along their score chains, plus a completed
 * readtfactldbutlschedule action. It then runs TFADbUtlScoreThread for one tick. The test checks
 * that the tick writes one snapshot per score, including the server total, all with one timestamp,
 * and leaves the live scores untouched. It also checks that a ping record exists while the thread
 * runs and is gone after it stops.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;

import org.apache.lucene.document.Document;
import org.junit.Test;

public class TFADbUtlScoreThreadTest {

  @Test
  public void eachTickSnapshotsEveryScoreOnce() throws Exception {
    File home = TestHome.layOut();
    String out = TestHome.openIndex(home);
    // What a collection of one file system and one interface leaves.
    String host = new Host().getHostname();
    TestHome.score(host, "server_disk_currscore", 10);
    TestHome.score(host, "server_network_currscore", 20);
    Action read = new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "");
    read.setActionStatus("COMPLETE");
    read.store();
    // A resource with no score chain is passed over; the others are still scored.
    TestHome.write(new File(home, "resources/tfactldbutlresources.xml"), "<resources><resource commandid="
        + "\"server_cpu\"/><resource commandid=\"server_disk\"/><resource commandid=\"server_network\"/></resources>");

    TFADbUtlScoreThread thread = new TFADbUtlScoreThread();
    thread.setFreq(1);
    thread.start();
    // Polls every 200 ms for up to 60 s until the thread has finished a tick and sleeps, so the
    // tick's writes are all in the index.
    for (int i = 0; i < 300 && (thread.getLastRun() == null
        || thread.getState() != Thread.State.TIMED_WAITING); i++) {
      Thread.sleep(200);
    }
    assertEquals(1, TestHome.records(out, "scorethread_ping").size());
    String[] types = {"server_disk_currscore_snap", "server_network_currscore_snap", "server_currscore_snap"};
    // The server total is 30, the sum of 10 and 20, because score() adds each weight to every key
    // along its chain.
    String[] scores = {"10", "20", "30"};
    String tick = null;
    for (int i = 0; i < types.length; i++) {
      List<Document> snaps = TestHome.records(out, types[i]);
      assertEquals(types[i], 1, snaps.size());
      assertEquals(scores[i], snaps.get(0).get("totalscore"));
      // The first snapshot's timestamp becomes the reference that the other two must match, which
      // shows all three came from one tick.
      tick = tick == null ? snaps.get(0).get("timestamp") : tick;
      assertEquals(tick, snaps.get(0).get("timestamp"));
    }
    // Snapshots are written beside the live scores, which still hold exactly one record each.
    TFADbUtlThreadTest.assertScores(out, 10, 20);

    thread.stopThread();
    thread.interrupt();
    thread.join();
    // The ping record is removed on the way out, so none is left after join.
    assertEquals(0, TestHome.records(out, "scorethread_ping").size());
  }
}
