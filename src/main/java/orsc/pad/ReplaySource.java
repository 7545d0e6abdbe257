/*
 * Loads a whole replay script up front into a list of steps, then hands them out one frame per
 * read() call. Each step's pad state repeats for its frame count before playback moves on. TARGET
 * and CHOOSE lines become one-frame steps that read as a disconnected pad and post their text,
 * which takeTarget and takeChoice hand out once each. After the last step every read is a
 * connected pad at rest, and justFinished reports the end a single time. On any error open returns
 * null with a reason appended to why.
 */
package orsc.pad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replays controller input from a plain text script, so a run can be repeated exactly.
 *
 * <p>Blank lines and lines starting with '#' are skipped. Every other line is one of:</p>
 *
 * <pre>
 *   frames lx ly rx ry lt rt [buttons]   buttons joined with '+', or "-" for none
 *   TARGET name                          a target to find, taking one frame
 *   CHOOSE text                          a choice to make, taking one frame
 * </pre>
 */
public final class ReplaySource implements PadSource {

  /** One line of the script. */
  private static final class Step {

    /**
     * Number of read() calls this step lasts; it is not checked, but 0 or a negative count still
     * lasts one call because held is incremented before the compare.
     */
    final int frames;
    final PadState state;
    /** Text of the choice to click, or null. */
    final String choose;
    /** Text of the target to find, or null. */
    final String target;

    Step(final int frames,
         final PadState state,
         final String choose,
         final String target) {
      this.frames = frames;
      this.state = state;
      this.choose = choose;
      this.target = target;
    }
  }

  private final List<Step> steps = new ArrayList<>();
  private final String path;
  /**
   * Index into steps of the step being played; together with held it is the whole playback
   * position, and it only moves forward.
   */
  private int index = 0;
  /**
   * Reads already spent on the current step; 0 means its first frame has not been returned yet.
   */
  private int held = 0;
  private boolean finished = false;
  /** Whether the end has already been reported by {@link #justFinished()}. */
  private boolean announcedEnd = false;
  private ReplaySource(final String path) {
    this.path = path;
  }

  @Override
  public String describe() {
    if (finished) {
      return "replay finished (" + steps.size() + " steps) " + path;
    }
    return "replay step " + (index + 1) + "/" + steps.size() + " " + path;
  }

  /** True exactly once, after the script has finished. */
  public boolean justFinished() {
    if (finished && !announcedEnd) {
      announcedEnd = true;
      return true;
    }
    return false;
  }

  /**
   * Returns a ready source or null; on null the reason is appended to why, which is never cleared,
   * so any earlier text from the caller stays in front.
   */
  public static ReplaySource open(final String path,
                                  final StringBuilder why) {
    final File file = new File(path);
    if (!file.isFile()) {
      why.append("no replay script at ").append(file.getAbsolutePath());
      return null;
    }

    final ReplaySource out = new ReplaySource(file.getAbsolutePath());
    // Read as UTF-8 and closed on every exit.
    BufferedReader reader = null;
    int lineNo = 0;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        lineNo++;
        line = line.trim();
        if (line.length() == 0 || line.charAt(0) == '#') {
          continue;
        }

        // Keywords match in any case, using Locale.ENGLISH so upper-casing does not depend on the
        // default locale; each keyword plus its space is 7 characters, hence substring(7). A bare
        // TARGET with nothing after it does not match and fails below as a short numeric line.
        if (line.toUpperCase(Locale.ENGLISH).startsWith("TARGET ")) {
          final String who = line.substring(7).trim();
          if (who.length() == 0) {
            why.append("line ").append(lineNo).append(": TARGET needs a name to match");
            return null;
          }
          out.steps.add(new Step(1, PadState.DISCONNECTED, null, who));
          continue;
        }

        if (line.toUpperCase(Locale.ENGLISH).startsWith("CHOOSE ")) {
          final String want = line.substring(7).trim();
          if (want.length() == 0) {
            why.append("line ").append(lineNo).append(": CHOOSE needs some text to match");
            return null;
          }
          out.steps.add(new Step(1, PadState.DISCONNECTED, want, null));
          continue;
        }

        // Columns past the eighth are ignored; a number that does not parse throws and is reported
        // by the catch below with its line number.
        final String[] parts = line.split("\\s+");
        if (parts.length < 7) {
          why.append("line ").append(lineNo).append(" needs at least 7 columns, found ")
             .append(parts.length);
          return null;
        }

        final int frames = Integer.parseInt(parts[0]);
        final float lx = Float.parseFloat(parts[1]);
        final float ly = Float.parseFloat(parts[2]);
        final float rx = Float.parseFloat(parts[3]);
        final float ry = Float.parseFloat(parts[4]);
        final float lt = Float.parseFloat(parts[5]);
        final float rt = Float.parseFloat(parts[6]);

        int buttons = 0;
        if (parts.length > 7 && !"-".equals(parts[7])) {
          for (final String name : parts[7].split("\\+")) {
            // A result of 0 is treated as an unknown name; masks are OR-ed, so two joined names
            // yield both masks and a repeated name changes nothing.
            final int mask = PadButton.byName(name);
            if (mask == 0) {
              why.append("line ").append(lineNo).append(": unknown button ").append(name)
                 .append(". Known: ").append(PadButton.names());
              return null;
            }
            buttons |= mask;
          }
        }

        out.steps.add(new Step(frames, new PadState(true, lx, ly, rx, ry, lt, rt, buttons), null, null));
      }
    } catch (final Throwable t) {
      why.append("could not read ").append(file.getAbsolutePath()).append(" at line ").append(lineNo)
         .append(": ").append(t);
      return null;
    } finally {
      if (reader != null) {
        try { reader.close(); } catch (final Throwable ignored) { }
      }
    }

    // Refusing an empty script keeps steps.get(index) in read() valid on the first call.
    if (out.steps.isEmpty()) {
      why.append(file.getAbsolutePath()).append(" has no steps in it");
      return null;
    }

    return out;
  }

  @Override
  public PadState read() {
    if (finished) {
      // Once the script is done, a connected pad at rest.
      return new PadState(true, 0, 0, 0, 0, 0, 0, 0);
    }

    final Step step = steps.get(index);
    // A choice or target is raised once, on the first frame of its line.
    if (held == 0) {
      // A newer CHOOSE or TARGET overwrites one not yet taken.
      if (step.choose != null) { pending = step.choose; }
      if (step.target != null) { pendingTarget = step.target; }
    }
    // For a 3-frame step, reads one and two leave held at 1 and 2; the third makes held 3, resets
    // it and advances index, and all three return this step's state.
    if (++held >= step.frames) {
      held = 0;
      if (++index >= steps.size()) {
        finished = true;
      }
    }
    return step.state;
  }


  /** The next choice to make, or null. */
  private String pending = null;
 /** The next target named to be found, or null. */
  private String pendingTarget = null;

  /** The choice to make, consumed at once. */
  String takeChoice() {
    // Reading clears the slot, so each choice is handed out once and a second call returns null
    // until read() posts another.
    final String out = pending;
    pending = null;
    return out;
  }

  /** The next target named to be found, or null. */
  String takeTarget() {
    final String out = pendingTarget;
    pendingTarget = null;
    return out;
  }
}
