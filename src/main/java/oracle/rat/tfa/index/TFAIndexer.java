/*
 * Keeps a Lucene index writer and a taxonomy writer open side by side, with the taxonomy in a
 * sibling directory named after the index plus "_t". Every method that touches both writers is
 * synchronized on the instance. setIndexWriter opens the writers, commit flushes both, and
 * closeIndexWriter closes them.
 */
package oracle.rat.tfa.index;

import java.io.IOException;
import java.nio.file.Paths;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.Output;

import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * The index writer on indexHome and its taxonomy index at indexHome_t. Both are committed as soon
 * as they are opened, so readers can open them before anything is indexed.
 */
public class TFAIndexer {

  private final String indexHome;
  private final String taxonomyIndexLoc;
  private IndexWriter writer = null;
  private DirectoryTaxonomyWriter taxoWriter = null;

  public TFAIndexer(String tfaHome, String indexHome) {
    this.indexHome = indexHome;
    // For example, an indexHome of /x/index puts the taxonomy in /x/index_t.
    this.taxonomyIndexLoc = indexHome + "_t";
    setIndexWriter();
  }

  /**
   * This can run again after closeIndexWriter to reopen. The main writer is always replaced, but
   * the taxonomy writer is opened only when it is null.
   */
  public synchronized void setIndexWriter() {
    try {
      IndexWriterConfig config = new IndexWriterConfig(new CaseInsensitiveWhitespaceAnalyzer());
      // CREATE_OR_APPEND keeps documents already in the index and creates the index on first use.
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      writer = new IndexWriter(FSDirectory.open(Paths.get(indexHome)), config);
      if (taxoWriter == null) {
        taxoWriter = new DirectoryTaxonomyWriter(FSDirectory.open(Paths.get(taxonomyIndexLoc)));
      }
      commit();
    } catch (IOException e) {
      Output.print("TFAIndexer : cannot open index " + indexHome + " : " + e.getMessage());
    }
  }

  public IndexWriter getIndexWriter() {
    return writer;
  }

  public synchronized void commit() throws IOException {
    // Both writers must be open, and the main writer is committed before the taxonomy.
    writer.commit();
    taxoWriter.commit();
  }

  public synchronized void closeIndexWriter() {
    try {
      if (writer != null && writer.isOpen()) {
        writer.close();
      }
      // Only the taxonomy writer is set back to null; setIndexWriter reads that null as the sign
      // that it must reopen it.
      if (taxoWriter != null) {
        taxoWriter.close();
        taxoWriter = null;
      }
    } catch (IOException e) {
      Output.print("TFAIndexer : cannot close index " + indexHome + " : " + e.getMessage());
    }
  }
}
