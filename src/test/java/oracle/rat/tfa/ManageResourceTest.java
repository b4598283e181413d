/*
 * Runs TFADbUtlHelper.manageResource end to end against an index. It seeds resource entries and
 * per-type scores, disables and then re-enables resources from a JSON-lines file, and checks the
 * listed statuses and the scores. It also checks that repeated lookups leave no extra index files
 * mapped into the process.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import oracle.rat.tfa.entity.Host;

import org.junit.Test;

public class ManageResourceTest {

  @Test
  public void resourcesAreDisabledEnabledAndListed() throws Exception {
    File home = TestHome.layOut();
    String out = TestHome.openIndex(home);
    // The host name must be the one Host resolves, because both the seeded entries and the JSON
    // records use it.
    String host = new Host().getHostname();
    // The entries and scores a collection of one file system and two interfaces leaves.
    resource(host, "server_disk_resource", "filesystem", "/dev/vda1", 10);
    resource(host, "server_network_resource", "interface", "eth0", 20);
    resource(host, "server_network_resource", "interface", "lo", 20);
    // The middle line is not JSON, which checks that a bad record is skipped without failing the
    // whole file.
    File json = new File(home, "resources.json");
    TestHome.write(json, "{\"data_type\":\"server_disk_resource\",\"hostname\":\"" + host
        + "\",\"keyname\":\"filesystem\",\"keyvalue\":\"/dev/vda1\"}\nnot json\n"
        + "{\"data_type\":\"server_network_resource\",\"hostname\":\"" + host
        + "\",\"keyname\":\"interface\",\"keyvalue\":\"eth0\"}\n");

    // A second disable finds the entries disabled already and changes nothing.
    for (int i = 0; i < 2; i++) {
      assertTrue(TFADbUtlHelper.manageResource(json.getPath(), null));
    }
    // Only the two resources named in the file become disabled, and lo, which the file leaves out,
    // is listed under a null status filter.
    assertEquals(Arrays.asList("c,server_disk,filesystem,/dev/vda1"),
        TFADbUtlHelper.dduResList("c", "server_disk", null, "disabled"));
    assertEquals(Arrays.asList("c,server_network,interface,eth0"),
        TFADbUtlHelper.dduResList("c", "server_network", null, "disabled"));
    assertEquals(Arrays.asList("c,server_network,interface,lo"),
        TFADbUtlHelper.dduResList("c", "server_network", null, null));
    assertEquals(Collections.emptyList(), TFADbUtlHelper.dduResList("c", "server_disk", null, "enabled"));
    // The expected scores follow from the seeds: disk drops from 10 to 0, and network drops from
    // two entries of 20, a total of 40, to 20.
    TFADbUtlThreadTest.assertScores(out, 0, 20);

    // A missing file and a directory both return false and leave the scores as they were.
    assertFalse(TFADbUtlHelper.manageResource(new File(home, "none.json").getPath(), null));
    assertFalse(TFADbUtlHelper.manageResource(home.getPath(), null));
    TFADbUtlThreadTest.assertScores(out, 0, 20);

    for (int i = 0; i < 2; i++) {
      // Enabling twice must also leave the same result as enabling once, and the scores return to
      // 10 and 40.
      assertTrue(TFADbUtlHelper.manageResource(json.getPath(), "dduenable"));
    }
    assertEquals(2, TFADbUtlHelper.dduResList("c", "server_network", null, "enabled").size());
    assertEquals(Collections.emptyList(), TFADbUtlHelper.dduResList("c", "server_network", null, "disabled"));
    // A type with no seeded entries lists nothing.
    assertEquals(Collections.emptyList(), TFADbUtlHelper.dduResList("c", "server_cpu", null, null));
    TFADbUtlThreadTest.assertScores(out, 10, 40);

    // Each lookup closes what it opens on the index, also when it fails.
    HashMap<String, String> lo = new HashMap<String, String>();
    lo.put("keyvalue", "lo");
    // This counts /proc/self/maps lines naming the index directory, so it needs Linux. A reader
    // left open keeps its memory-mapped index files and raises the count.
    long mapped = mappedIndexFiles(out);
    for (int i = 0; i < 3; i++) {
      assertTrue(TFADbUtlHelper.existsIndexEntry(lo));
      TFADbUtlHelper.dduResList("c", "server_network", null, null);
      // server_cpu has no entries, so this covers a lookup that finds nothing.
      TFADbUtlHelper.dduResList("c", "server_cpu", null, null);
    }
    assertEquals(mapped, mappedIndexFiles(out));
  }

  private static long mappedIndexFiles(String out) throws Exception {
    return Files.readAllLines(Paths.get("/proc/self/maps")).stream().filter(l -> l.contains(out)).count();
  }

  private static void resource(String host, String dataType, String keyname, String keyvalue, int weight)
      throws Exception {
    HashMap<String, String> entry = new HashMap<String, String>();
    entry.put("data_type", dataType);
    entry.put("hostname", host);
    entry.put("keyname", keyname);
    entry.put("keyvalue", keyvalue);
    entry.put("status", "enabled");
    TFADbUtlHelper.indexFields(entry);
    // The score name is derived from the data type, so server_disk_resource becomes
    // server_disk_currscore.
    TestHome.score(host, dataType.replace("_resource", "_currscore"), weight);
  }
}
