/*
 * Process-wide TFA home path for receiver code, null until some code assigns it.
 */
package oracle.rat.tfa.receiver;

public class RGlobal {

  public static String tfaHome = null;
}
