/*
 * Holds the TFA settings and derived paths in static fields, backed by two tables: build data read
 * from the classpath when the class loads, and user settings read from a file. The instance itself
 * carries no state, so getInstance matters for the loading it triggers, and settings are read
 * through get.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The TFA settings. getInstance(tfaHome) loads tfaHome/tfa.properties and sets the static paths;
 * later code reads those fields and calls getInstance() without arguments. Every setting has a
 * plain default when the file leaves it out.
 */
public class Properties {

  private static Properties instance = null;
  /**
   * One table shared by every caller; loading a second file merges into it, and the later value
   * wins for a repeated key.
   */
  private static final java.util.Properties settings = new java.util.Properties();
  private static final java.util.Properties build = new java.util.Properties();

  public static String tfaHome = null;
  public static String internalDir = null;
  public static String statusFileName = null;
  public static String tfaDirectoriesFile = null;
  public static String outputDir = null;
  public static String crsHome = "";
  public static String perlexe = "/usr/bin/perl";
  public static String platform = System.getProperty("os.name");
  public static boolean isSupportMode = false;
  public static String scanFileListXml = null;
  public static String tfaVersion = null;

  static {
    // If the build resource is missing, the version and the build id both read "unknown".
    try (InputStream in = Properties.class.getResourceAsStream("/tfa_build.properties")) {
      if (in != null) {
        build.load(in);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    tfaVersion = build.getProperty("version", "unknown");
  }

  private Properties() {
  }

  /**
   * This must run before DbManager, LogFile and the signal handler, which read tfaHome and
   * statusFileName. For example, a home of /t gives the status file /t/internal/tfa.status.
   */
  public static synchronized Properties getInstance(String home) {
    tfaHome = home;
    internalDir = home + File.separator + "internal";
    statusFileName = internalDir + File.separator + "tfa.status";
    tfaDirectoriesFile = home + File.separator + "tfa_directories.txt";
    getInstance().setTfaPropertiesFile(home + File.separator + "tfa.properties");
    return instance;
  }

  public static synchronized Properties getInstance() {
    if (instance == null) {
      instance = new Properties();
    }
    return instance;
  }

  /**
   * Loads the settings from file, on top of those already loaded, and sets the static fields
   * from them. A missing file is reported and leaves the settings as they were.
   */
  public synchronized void setTfaPropertiesFile(String file) {
    try (InputStream in = new FileInputStream(file)) {
      settings.load(in);
    } catch (IOException e) {
      Output.print("Cannot read TFA properties file " + file + " : " + e.getMessage());
    }
    // The derived fields are recomputed even when reading the file failed, so they fall back to
    // their defaults.
    outputDir = get("output_dir", tfaHome + File.separator + "output");
    crsHome = get("crs_home", "");
    perlexe = get("perl", "/usr/bin/perl");
    // Boolean.parseBoolean treats any value other than "true", in any case, as false.
    isSupportMode = Boolean.parseBoolean(get("support_mode", "false"));
  }

  /** The value of a setting, trimmed; def when it is missing or empty. */
  public static String get(String key, String def) {
    // For example, an absent key or "  " both give def, while " x " gives "x".
    String value = settings.getProperty(key, "").trim();
    return value.length() == 0 ? def : value;
  }

  public String getNodeType() {
    return get("node_type", "GENERIC");
  }

  public static String getTFARunMode() {
    return get("run_mode", "collector");
  }

  public static boolean isWindows() {
    // This relies on os.name, which begins with "Windows" on that platform.
    return platform.toLowerCase().startsWith("windows");
  }

  public static boolean isExadata() {
    return Boolean.parseBoolean(get("exadata", "false"));
  }

  public static void setScanFileListXml(String file) {
    scanFileListXml = file;
  }

  public static String getTFABuildID() {
    return build.getProperty("buildid", "unknown");
  }
}
