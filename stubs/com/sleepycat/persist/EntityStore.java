/*
 * Stand-in for the storage library's EntityStore: hands out one PrimaryIndex per entity class,
 * each kept in its own file in the environment's folder.
 */
package com.sleepycat.persist;

import com.sleepycat.je.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EntityStore {

  private final Environment env;
  private final String storeName;
  private final Map<Class<?>, PrimaryIndex<?, ?>> indexes = new HashMap<>();

  /**
   * The StoreConfig is ignored, unlike the library. getPrimaryIndex also ignores keyClass and keys
   * the cache by entity class alone.
   */
  public EntityStore(Environment env, String storeName, StoreConfig config) {
    this.env = env;
    this.storeName = storeName;
  }

  @SuppressWarnings("unchecked")
  public synchronized <K, E> PrimaryIndex<K, E> getPrimaryIndex(Class<K> keyClass, Class<E> entityClass) {
    PrimaryIndex<K, E> index = (PrimaryIndex<K, E>) indexes.get(entityClass);
    if (index == null) {
      File file = new File(env.getHome(), storeName + "-" + entityClass.getName() + ".json");
      index = new PrimaryIndex<K, E>(entityClass, file);
      indexes.put(entityClass, index);
    }
    return index;
  }

  public void close() {
  }
}
