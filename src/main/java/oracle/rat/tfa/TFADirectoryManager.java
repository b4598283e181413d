/*
 * Parses pipe-separated lines into entries of the shared directories list, which the inventory
 * walks.
 */
package oracle.rat.tfa;

import java.util.List;
import java.util.Vector;

import oracle.rat.tfa.util.Output;

/**
 * The directories TFA inventories, read from tfa_directories.txt.
 */
public class TFADirectoryManager {

  /** Each directory as { path, component, instance }. */
  public static final List<String[]> directories = new Vector<String[]>();

  /** Adds the directory of a line "directory|component|instance|DIAGDEST". */
  public static void addFromFileLine(String line) {
    // split drops trailing empty fields, so "d|c|i|" gives three parts and is skipped. The fourth
    // field is required but not kept: "d|c|i|x" adds { d, c, i }.
    String[] parts = line.trim().split("\\|");
    if (parts.length < 4) {
      Output.printTrace("Skipping directory line : " + line, 2);
      return;
    }
    directories.add(new String[] { parts[0], parts[1], parts[2] });
    Output.printTrace("Added directory " + parts[0] + " of " + parts[1] + " " + parts[2], 3);
  }
}
