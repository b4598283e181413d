/*
 * Lazily built singleton holding an ordered list of compiled patterns, each paired with the entity
 * class that a matching alert-log line becomes. Because the first match wins, a line holding both
 * "Incident details in:" and an ORA- code becomes an AdrIncident, never a DatabaseGeneralError.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.AlertLogEvent;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;

/**
 * What the alert-log scan looks for, and the kind of finding each match is. A line is taken as
 * the first kind whose pattern it holds.
 */
public class AllSearchStrings {

  /**
   * Each regex is compiled once, when the singleton is built, and shared by every scan after that.
   */
  public static class SearchString {
    public final Pattern pattern;
    public final Class<? extends AlertLogEvent> kind;

    SearchString(String regex, Class<? extends AlertLogEvent> kind) {
      this.pattern = Pattern.compile(regex);
      this.kind = kind;
    }
  }

  private static AllSearchStrings instance = null;
  private final Vector<SearchString> searchStrings = new Vector<SearchString>();

  private AllSearchStrings() {
    // The patterns are unanchored and case-sensitive, so "shutting down instance" in lower case
    // matches no entry.
    searchStrings.add(new SearchString("Incident details in:", AdrIncident.class));
    searchStrings.add(new SearchString("Starting ORACLE instance", InstanceStartup.class));
    searchStrings.add(new SearchString("Shutting down instance|Instance shutdown complete", InstanceShutdown.class));
    searchStrings.add(new SearchString("Evicting instance|evicted by instance", AlertClusterEviction.class));
    searchStrings.add(new SearchString("Reconfiguration started", AlertClusterReconfiguration.class));
    searchStrings.add(new SearchString("ALTER SYSTEM SET", DatabaseParameter.class));
    // \d+ needs at least one digit, so a bare "ORA-" matches nothing here.
    searchStrings.add(new SearchString("ORA-\\d+", DatabaseGeneralError.class));
    // This entry is last, so Generic gets a line only when no specific kind above matched it.
    searchStrings.add(new SearchString("Checkpoint not complete|Deadlock detected", Generic.class));
  }

  /**
   * Synchronized so that concurrent first calls build just one instance.
   */
  public static synchronized AllSearchStrings getInstance() {
    if (instance == null) {
      instance = new AllSearchStrings();
    }
    return instance;
  }

  /**
   * The live vector is returned, not a copy, so any change a caller makes affects every later user
   * of the singleton.
   */
  public Vector<SearchString> getSearchStrings() {
    return searchStrings;
  }
}
