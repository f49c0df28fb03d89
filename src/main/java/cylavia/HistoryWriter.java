package cylavia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Keeps the history of one run in a file in the user's home folder: each mouse
 * action appends the scenario's state with the time since the run began.
 * The file is opened at the first action, so a run without any leaves no file.
 */
public class HistoryWriter {
  Scenario sc;
  long startTime= System.currentTimeMillis();
  /**
   * The name carries the start time in milliseconds, so each run started in a different
   * millisecond gets its own file.
   */
  File file= new File(System.getProperty("user.home"), "manypaths-history-" + startTime + ".txt");
  Writer out;

  public HistoryWriter(Scenario sc) {
    this.sc= sc;
  }

  /** Appends the scenario's current state to the run history file. */
  public void continueWriting() {
    try {
      // Append mode: after stop, a later action reopens the file and adds to it.
      if (out == null) out= new FileWriter(file, true);
      // Properties.store writes the comment as a '#' line and flushes the writer afterwards.
      sc.getProperties().store(out, "time= " + (System.currentTimeMillis() - startTime) + " ms");
    } catch (IOException e) {System.out.println("error\n\n"+e.toString());}
  }

  /** Closes the run history file. */
  public void stop() {
    if (out == null) return;
    try {
      out.close();
    } catch (IOException e) {System.out.println("error\n\n"+e.toString());}
    out= null;
  }
}
