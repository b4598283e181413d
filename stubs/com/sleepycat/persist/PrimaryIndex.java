/*
 * Stand-in for the storage library's PrimaryIndex. Entities are kept by primary key in memory and
 * written whole to one file on every change (a JSON record a line), so they outlive a restart.
 * Fields are read and written by reflection, as the real library does: entity classes need only
 * a no-argument constructor. Values may be strings, numbers, booleans, dates or persistent
 * classes; a composite key orders by its @KeyField fields.
 */
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class PrimaryIndex<K, E> {

  private final Class<E> entityClass;
  private final File file;
  private final Field keyField;
  private final boolean sequenced;
  private final TreeMap<String, JSONObject> records = new TreeMap<>();
  private long sequence = 0;

  PrimaryIndex(Class<E> entityClass, File file) {
    this.entityClass = entityClass;
    this.file = file;
    Field pk = null;
    for (Field f : fields(entityClass)) {
      if (f.isAnnotationPresent(PrimaryKey.class)) {
        pk = f;
      }
    }
    if (pk == null) {
      throw new IllegalArgumentException("No @PrimaryKey in " + entityClass.getName());
    }
    keyField = pk;
    sequenced = pk.getAnnotation(PrimaryKey.class).sequence().length() > 0;
    try {
      if (file.exists()) {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
          JSONObject record = new JSONObject(line);
          Object key = decode(record.get(keyField.getName()), keyField.getType());
          records.put(keyString(key), record);
          if (sequenced) {
            sequence = Math.max(sequence, ((Number) key).longValue());
          }
        }
      }
    } catch (Exception e) {
      throw new DatabaseException("Cannot read " + file, e);
    }
  }

  public synchronized E get(K key) {
    JSONObject record = records.get(keyString(key));
    return record == null ? null : entityClass.cast(decode(record, entityClass));
  }

  public synchronized E put(E entity) {
    try {
      if (sequenced && keyField.get(entity) == null) {
        keyField.set(entity, ++sequence);
      }
      JSONObject old = records.put(keyString(keyField.get(entity)), (JSONObject) encode(entity));
      save();
      return old == null ? null : entityClass.cast(decode(old, entityClass));
    } catch (IllegalAccessException e) {
      throw new DatabaseException("Cannot store " + entityClass.getName(), e);
    }
  }

  public synchronized boolean delete(K key) {
    boolean found = records.remove(keyString(key)) != null;
    if (found) {
      save();
    }
    return found;
  }

  /** Transactions are not isolated here: the delete is on disk when it returns. */
  public boolean delete(Transaction txn, K key) {
    return delete(key);
  }

  public synchronized EntityCursor<E> entities() {
    List<E> all = new ArrayList<>();
    for (JSONObject record : records.values()) {
      all.add(entityClass.cast(decode(record, entityClass)));
    }
    return new EntityCursor<E>(all);
  }

  public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
    return entities();
  }

  private void save() {
    StringBuilder sb = new StringBuilder();
    for (JSONObject record : records.values()) {
      sb.append(record.toString()).append('\n');
    }
    try {
      File tmp = new File(file.getPath() + ".tmp");
      Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.ATOMIC_MOVE);
    } catch (Exception e) {
      throw new DatabaseException("Cannot write " + file, e);
    }
  }

  /** Keys sort as strings: numbers are zero-padded, composite keys join their key fields. */
  private static String keyString(Object key) {
    if (key instanceof Number) {
      return String.format("%020d", ((Number) key).longValue());
    }
    if (key == null || key instanceof String) {
      return (String) key;
    }
    TreeMap<Integer, String> parts = new TreeMap<>();
    try {
      for (Field f : fields(key.getClass())) {
        KeyField kf = f.getAnnotation(KeyField.class);
        parts.put(kf == null ? parts.size() + 1000 : kf.value(), keyString(f.get(key)));
      }
    } catch (IllegalAccessException e) {
      throw new DatabaseException("Cannot read key " + key, e);
    }
    return String.join("\u0000", parts.values());
  }

  private static List<Field> fields(Class<?> c) {
    List<Field> list = new ArrayList<>();
    for (; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
          f.setAccessible(true);
          list.add(f);
        }
      }
    }
    return list;
  }

  private static Object encode(Object value) throws IllegalAccessException {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    if (value instanceof Date) {
      return ((Date) value).getTime();
    }
    JSONObject json = new JSONObject();
    for (Field f : fields(value.getClass())) {
      json.put(f.getName(), encode(f.get(value)));
    }
    return json;
  }

  private static Object decode(Object value, Class<?> type) {
    if (value == JSONObject.NULL || value == null) {
      return null;
    }
    if (type == String.class) {
      return value.toString();
    }
    if (type == Date.class) {
      return new Date(((Number) value).longValue());
    }
    if (type == int.class || type == Integer.class) {
      return ((Number) value).intValue();
    }
    if (type == long.class || type == Long.class) {
      return ((Number) value).longValue();
    }
    if (type == double.class || type == Double.class) {
      return ((Number) value).doubleValue();
    }
    if (type == boolean.class || type == Boolean.class) {
      return value;
    }
    try {
      Constructor<?> ctor = type.getDeclaredConstructor();
      ctor.setAccessible(true);
      Object obj = ctor.newInstance();
      JSONObject json = (JSONObject) value;
      for (Field f : fields(type)) {
        if (json.has(f.getName())) {
          Object v = decode(json.get(f.getName()), f.getType());
          if (v != null || !f.getType().isPrimitive()) {
            f.set(obj, v);
          }
        }
      }
      return obj;
    } catch (ReflectiveOperationException e) {
      throw new DatabaseException("Cannot read " + type.getName(), e);
    }
  }
}
