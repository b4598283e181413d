/*
 * Persisted profile keyed by its name, holding an optional timeout date and a flag. It has only
 * getters, so changing a profile means storing a new one under the same name.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * A debug-level profile set through tfactl: until its timeout, or, with a non-zero flag, without
 * one.
 */
@Entity
public class Profile {

  @PrimaryKey
  private String profileName;
  private Date timeout;
  private int infiniteTimeoutFlag;

  /**
   * The entity store uses this constructor when it reads profiles back.
   */
  private Profile() {
  }

  public Profile(String profileName, Date timeout, int infiniteTimeoutFlag) {
    this.profileName = profileName;
    this.timeout = timeout;
    this.infiniteTimeoutFlag = infiniteTimeoutFlag;
  }

  public String getProfileName() {
    return profileName;
  }

  public Date getTimeout() {
    return timeout;
  }

  public int getInfiniteTimeoutFlag() {
    return infiniteTimeoutFlag;
  }
}
