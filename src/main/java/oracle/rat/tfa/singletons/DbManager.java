/*
 * Lazily created singleton that opens one transactional Berkeley DB JE environment and one entity
 * store named "TFAStore" under the TFA home. Entity classes reach the store through
 * getEntityStore.
 */
package oracle.rat.tfa.singletons;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;

import java.io.File;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The TFA entity store, in tfaHome/database. When the store has to be created new,
 * Global.invalidateBDB is set so that TFAMain takes a new inventory.
 */
public class DbManager {

  private static DbManager instance = null;
  private final Environment environment;
  private final EntityStore entityStore;

  private DbManager() {
    // Properties.getInstance(home) must run first; while tfaHome is still null, the File
    // constructor resolves "database" against the working directory.
    File home = new File(Properties.tfaHome, "database");
    // The check runs before the environment is opened, so the flag reflects whether the directory
    // existed before this run.
    if (!home.exists()) {
      Output.printTrace("Creating new TFA database in " + home, 2);
      Global.invalidateBDB = true;
    }
    EnvironmentConfig envConfig = new EnvironmentConfig();
    envConfig.setAllowCreate(true);
    // The store below is transactional too, and a transactional store needs a transactional
    // environment.
    envConfig.setTransactional(true);
    environment = new Environment(home, envConfig);
    StoreConfig storeConfig = new StoreConfig();
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(true);
    entityStore = new EntityStore(environment, "TFAStore", storeConfig);
  }

  /**
   * Synchronized so that parallel first callers all share one environment and store.
   */
  public static synchronized DbManager getInstance() {
    if (instance == null) {
      instance = new DbManager();
    }
    return instance;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public EntityStore getEntityStore() {
    return entityStore;
  }
}
