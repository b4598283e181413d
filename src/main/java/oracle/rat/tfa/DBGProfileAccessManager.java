/*
 * Reads and deletes the Profile entities of the shared entity store, keyed by a String, through a
 * primary index fetched again on each call.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.singletons.DbManager;

/**
 * The stored debug-level profiles.
 */
public class DBGProfileAccessManager {

  private static PrimaryIndex<String, Profile> index() {
    return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Profile.class);
  }

  public static List<Profile> getAllProfiles() {
    List<Profile> profiles = new ArrayList<Profile>();
    EntityCursor<Profile> cursor = index().entities();
    for (Profile p : cursor) {
      profiles.add(p);
    }
    // The profiles are copied into a list before the cursor closes, so callers never hold an open
    // cursor.
    cursor.close();
    return profiles;
  }

  public static void removeTFAProfile(String profileName) {
    // Deletes by the String key; a name with no stored profile deletes nothing.
    index().delete(profileName);
  }
}
