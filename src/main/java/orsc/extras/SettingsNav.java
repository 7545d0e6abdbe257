/*
 * Remembers which settings row the pad has selected and tags that row's label with a cyan arrow,
 * once, so calling mark every frame does not pile marks up.
 */
package orsc.extras;

import orsc.graphics.gui.Panel;

/**
 * Marks the settings list row the pad has selected with a cyan arrow.
 */
public final class SettingsNav {

  private static final String MARK = " @cya@<";

  /**
   * -1 means no row is selected, and mark then does nothing.
   */
  private static int padRow = -1;

  private SettingsNav() {
  }

  public static void setPadRow(final int row) {
    padRow = row;
  }

  public static int padRow() {
    return padRow;
  }

  /** Appends the mark to the pad row's label, once; rows outside the list are left alone. */
  public static void mark(final Panel panel, final int controlIndex, final int rows) {
    if (panel == null || padRow < 0 || padRow >= rows) {
      return;
    }
    try {
      final String label = panel.getControlListString(controlIndex, padRow);
      // A label already ending with the mark is left alone, which keeps repeated calls from adding
      // it again.
      if (label == null || label.length() == 0 || label.endsWith(MARK)) {
        return;
      }
      final int id = panel.getControlSelectedListInt(controlIndex, padRow);
      // The row's list id is read and written back so only the label changes.
      panel.setListEntry(controlIndex, padRow, label + MARK, id, null, null);
    } catch (final Throwable ignored) {
    }
  }

  public static void forgetForTest() {
    padRow = -1;
  }
}
