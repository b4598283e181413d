/*
 * Thread that idles in one-minute sleeps until stopThread is called or the thread is interrupted.
 */
package oracle.rat.tfa.util;

/**
 * Base of the run-until-stopped stand-ins, the TFA parts whose duty this code does not hold: each
 * pass sleeps for a minute, and the thread ends on its stop call or an interrupt.
 */
public class TFAThread extends Thread {

  /**
   * Volatile, so the loop sees a flag that another thread sets.
   */
  private volatile boolean stopThread = false;

  public void run() {
    Output.printTrace(getClass().getSimpleName() + " started", 3);
    try {
      while (!stopThread) {
        // A stop call is noticed only when the current sleep ends, up to a minute later, whereas
        // an interrupt ends the thread at once.
        Thread.sleep(60 * 1000);
      }
    } catch (InterruptedException e) {
      Output.printTrace("Caught Interrupt Signal in " + getClass().getSimpleName(), 3);
    }
  }

  public void stopThread() {
    stopThread = true;
  }
}
