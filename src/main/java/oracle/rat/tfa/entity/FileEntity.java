/*
 * Stores one inventoried file keyed by its path, with its name, size, modification time, line
 * count, type, component and instance as the inventory found them. Storing again under the same
 * path replaces the earlier record, so the latest inventory wins. The alert-log scanner reads the
 * path and size back, starting to follow the file from that size.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.util.Output;

/**
 * An inventoried file, by its path, as it was when inventoried.
 */
@Entity
public class FileEntity {

  @PrimaryKey
  private String fileName;
  private String shortName;
  private long fileSize;
  private Date lastModified;
  private long numberOfLines;
  private String type;
  private String component;
  private String instance;
  /**
   * A public field, stored with the entity like the private ones; it stays false unless code sets
   * it.
   */
  public boolean isTrimFile = false;

  /**
   * The no-argument constructor lets the entity store rebuild stored records.
   */
  private FileEntity() {
  }

  public FileEntity(String fileName, String shortName, long fileSize, Date lastModified,
                    long numberOfLines, String type, String component, String instance) {
    this.fileName = fileName;
    this.shortName = shortName;
    this.fileSize = fileSize;
    this.lastModified = lastModified;
    this.numberOfLines = numberOfLines;
    this.type = type;
    this.component = component;
    this.instance = instance;
  }

  public void store() {
    new FileEntityDA().pIdx.put(this);
  }

  public String getFileName() {
    return fileName;
  }

  public String getShortName() {
    return shortName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public long getNumberOfLines() {
    return numberOfLines;
  }

  public String getType() {
    return type;
  }

  public String getComponent() {
    return component;
  }

  public String getInstance() {
    return instance;
  }

  /** Returns whether every stored file entity was deleted. */
  public static boolean deleteAllFileEntities() {
    // Deletes each entity by its path while the cursor walks the index. Returns true even for an
    // empty store; any exception is printed and gives false.
    try {
      PrimaryIndex<String, FileEntity> pIdx = new FileEntityDA().pIdx;
      EntityCursor<FileEntity> cursor = pIdx.entities();
      for (FileEntity fe : cursor) {
        pIdx.delete(fe.getFileName());
      }
      cursor.close();
      return true;
    } catch (Exception e) {
      Output.print("Exception in deleteAllFileEntities : " + e.getMessage());
      return false;
    }
  }
}
