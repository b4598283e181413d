/*
 * Helpers for files that hold one JSON object per line. They read the non-blank lines, test a
 * record, and flatten a record into string values, either all of its fields or only the keys a
 * caller asks for.
 */
package oracle.rat.tfa.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON records, one a line.
 */
public class JSONUtil {

  /** The file's non-empty lines. */
  public static List<String> jsonFileToList(String path) throws IOException {
    List<String> list = new ArrayList<String>();
    for (String line : Files.readAllLines(Paths.get(path))) {
      // Lines of only white space are dropped; the lines that are kept are not trimmed.
      if (line.trim().length() > 0) {
        list.add(line);
      }
    }
    return list;
  }

  /**
   * Only a JSON object passes; an array or a bare value makes the JSONObject constructor throw.
   */
  public static boolean isJSONValid(String record) {
    try {
      new JSONObject(record);
      return true;
    } catch (JSONException e) {
      return false;
    }
  }

  /** Each field of the record, its value as a string. */
  public static HashMap<String, String> getJSONFields(String record) {
    // A malformed record throws JSONException here, so callers test it with isJSONValid first.
    JSONObject json = new JSONObject(record);
    HashMap<String, String> fields = new HashMap<String, String>();
    for (String key : json.keySet()) {
      // String.valueOf turns nested objects into their JSON text and a JSON null into "null".
      fields.put(key, String.valueOf(json.get(key)));
    }
    return fields;
  }

  /** Sets each key of fields that the record holds to the record's value; returns fields. */
  public static HashMap<String, String> populateFieldsFromJSONFields(String record, HashMap<String, String> fields) {
    JSONObject json = new JSONObject(record);
    // The caller's map is changed in place, and keys missing from the record keep their old values
    // as defaults. For example, fields {a=x, b=y} with record {"a":1} give {a=1, b=y}.
    for (String key : fields.keySet()) {
      if (json.has(key)) {
        fields.put(key, String.valueOf(json.get(key)));
      }
    }
    return fields;
  }
}
