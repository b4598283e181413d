/*
 * Builds throwaway TFA homes by copying src/main/tfa_home into a new temp folder, adding a stub
 * tfactl.pl and appending settings to tfa.properties. The tests then either start TFAMain on a
 * home in a child JVM, or point the shared Properties and index at it for in-process work. It also
 * polls files for expected text and reads indexed records back by data_type. Template paths are
 * relative, so tests must run from the project root.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/** A TFA home laid out from the template, as the README does, and a daemon started on it. */
class TestHome {

  /**
   * Each call makes a new temp folder, so tests never share files on disk.
   */
  static File layOut(String... settings) throws IOException {
    Path home = Files.createTempDirectory("tfa");
    Path template = Path.of("src/main/tfa_home");
    try (Stream<Path> files = Files.walk(template)) {
      // Files.walk lists a directory before its contents, so each folder exists before its files
      // are copied into it.
      for (Path p : (Iterable<Path>) files::iterator) {
        Path to = home.resolve(template.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(to);
        } else {
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    Files.createDirectories(home.resolve("bin"));
    Files.copy(Path.of("stubs/tfactl.pl"), home.resolve("bin/tfactl.pl"));
    home.resolve("bin/tfactl.pl").toFile().setExecutable(true);
    // The leading newline keeps the first setting off the template's last line. Each argument
    // becomes one key=value line, as in layOut("trace_level=3").
    Files.write(home.resolve("tfa.properties"), ("\n" + String.join("\n", settings) + "\n")
        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    return home.toFile();
  }

  /** Starts TFAMain on the home in its own JVM; its output goes to home/out.txt. */
  static Process start(File home) throws IOException {
    // Uses the test JVM's own java binary and class path, so the child runs the classes just
    // built.
    String java = System.getProperty("java.home") + "/bin/java";
    // stderr is merged into stdout. appendTo makes a second start on the same home add to out.txt
    // rather than replace it, which the single-instance test relies on.
    return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "oracle.rat.tfa.TFAMain", home.getPath()).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "out.txt"))).start();
  }

  /** Waits up to the given seconds for the file to hold the text; returns the file. */
  static String waitFor(File file, String text, int seconds) throws Exception {
    // Polls twice a second, so 60 seconds means up to 120 reads. It returns the content of the
    // matching read, or throws with the file's current content.
    for (int i = 0; i < seconds * 2; i++) {
      String s = read(file);
      if (s.contains(text)) {
        return s;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("no \"" + text + "\" in " + file + ":\n" + read(file));
  }

  static String read(File file) throws IOException {
    // A file that does not exist yet reads as empty, so waiting on a log not yet created just
    // keeps polling.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  static void write(File file, String text) throws IOException {
    // Replaces the whole file, which is how a status such as stop is set.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** The indexed records of one data type, in index order. */
  static List<Document> records(String outputDir, String dataType) throws IOException {
    List<Document> found = new ArrayList<Document>();
    // Opens a new reader on every call, so it sees the index as committed at that moment.
    try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Path.of(outputDir, "index")))) {
      Bits live = MultiFields.getLiveDocs(reader);
      for (int i = 0; i < reader.maxDoc(); i++) {
        // Null live bits means the index has no deletions; otherwise deleted documents are
        // skipped.
        if (live != null && !live.get(i)) {
          continue;
        }
        Document doc = reader.document(i);
        if (dataType.equals(doc.get("data_type"))) {
          found.add(doc);
        }
      }
    }
    return found;
  }

  /** Sets the home up as TFAMain does for the DBA-utilities jobs; returns the output folder. */
  static String openIndex(File home) {
    // getInstance sets the static tfaHome and outputDir used next. The new indexer replaces the
    // shared dataIndexer.
    Properties.getInstance(home.getPath());
    IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + File.separator + "index");
    return Properties.outputDir;
  }

  /** Adds a resource's weight along its score chain, as a collection does. */
  static void score(String host, String currscore, int weight) throws Exception {
    // Follows dbUtlScoreHash from the given key until "done", adding the weight at each step. A
    // key with no entry yields null and fails on equals.
    for (String key = currscore; !key.equals("done"); key = Global.dbUtlScoreHash.get(key)) {
      TFADbUtlHelper.updateCurrScore(host, "insert", weight, key, "");
    }
  }
}
