package oracle.rat.tfa;

import oracle.rat.tfa.util.TFAThread;

/**
 * Stand-in: its duty is not in this code; it runs until stopped or interrupted.
 */
public class CellDiscoveryThread extends TFAThread {
}
