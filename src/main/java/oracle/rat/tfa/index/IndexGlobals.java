/*
 * Process-wide holder of the shared indexer, null until some code assigns it.
 */
package oracle.rat.tfa.index;

public class IndexGlobals {

  /** The indexer of outputDir/index that every writer shares. */
  public static TFAIndexer dataIndexer = null;
}
