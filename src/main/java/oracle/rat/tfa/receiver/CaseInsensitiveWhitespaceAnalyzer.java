/*
 * Lucene analyzer that splits text only at white space and then lower-cases each token. A word
 * such as "Disk-Full" therefore stays one token and is indexed as "disk-full".
 */
package oracle.rat.tfa.receiver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Splits on white space and lower-cases each token.
 */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {

  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer tokenizer = new WhitespaceTokenizer();
    // The whitespace tokenizer is the source, and the lower-case filter wraps its output.
    return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
  }
}
