package oracle.rat.tfa.util;

/**
 * Thrown by TFAMain to leave start-up at once when the status file already reads "stop".
 */
public class BogusException extends Exception {
}
