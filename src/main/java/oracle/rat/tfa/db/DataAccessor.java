/*
 * Each nested class fetches one entity type's primary index from the shared entity store when it
 * is constructed, so code writes new FileEntityDA().pIdx to get a handle. InventoryRun and
 * FileEntity are keyed by String, and the schedule is keyed by TFADbUtlScheduleKey.
 */
package oracle.rat.tfa.db;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * The primary indexes of the stored entities.
 */
public class DataAccessor {

  public static class InventoryRunDA {
    public PrimaryIndex<String, InventoryRun> pIdx = DbManager.getInstance().getEntityStore()
        .getPrimaryIndex(String.class, InventoryRun.class);
  }

  public static class TFADbUtlScheduleDA {
    public PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = DbManager.getInstance().getEntityStore()
        .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
  }

  public static class FileEntityDA {
    public PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getEntityStore()
        .getPrimaryIndex(String.class, FileEntity.class);
  }
}
