/*
 * Persisted scan-table entry keyed by file name. Instances store themselves, and the static delete
 * removes entries by name; both go through the single store that DbManager holds.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Vector;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A file of the scan table: a log that the real-time scanner may follow.
 */
@Entity
public class ScanFileEntity {

  @PrimaryKey
  private String fileName;

  private ScanFileEntity() {
  }

  public ScanFileEntity(String fileName) {
    this.fileName = fileName;
  }

  /**
   * The index is looked up again on every call rather than kept in a field.
   */
  private static PrimaryIndex<String, ScanFileEntity> index() {
    return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
  }

  public void store() {
    index().put(this);
  }

  public String getFileName() {
    return fileName;
  }

  public static void deleteScanEntities(Vector<String> fileNames) {
    for (String fileName : fileNames) {
      // If a name has no stored entry, the index delete finds nothing and the loop moves on to the
      // next name.
      index().delete(fileName);
    }
  }
}
