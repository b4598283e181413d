package oracle.rat.tfa;

import oracle.rat.tfa.util.Properties;

public class TFAReceiverManager {

  /** A receiver is registered when the receiver setting names one. */
  public static boolean isReceiverRegistered() {
    return Properties.get("receiver", "").length() > 0;
  }
}
