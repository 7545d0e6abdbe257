/*
 * Drives the settings panel from the pad each frame. frame reads the open sub-tab and its row
 * count from PadWorld, moves a wrapping row focus, activates rows, pages between sub-tabs and
 * publishes the focused row to whichever of BotTab, GfxTab and SettingsNav owns the current page.
 * The Social page has no publish target, so its focus marker is drawn by draw instead. row, rows
 * and driven persist between frames and are reset whenever uiTab leaves 6, so frame must run every
 * frame to keep rows current and to perform that reset.
 */
package orsc.pad;

import orsc.bot.BotTab;
import orsc.extras.GfxTab;
import orsc.extras.SettingsNav;
import orsc.mudclient;

public final class PadSettings {

    /**
     * Row id of the General page's Scaling row; while pad focus sits on it, mask 8 and 4 presses
     * adjust scaling instead of paging sub-tabs.
     */
    private static final int ID_SCALING = 45;

    // Settings sub-tabs in paging order: Social, General, Bot, GFX+.
    private static final int[] ORDER = {0, 1, 3, 4};
    // Focused row within the active settings page.
    private int row = 0;
    // True once the pad has taken over row focus on the settings page.
    private boolean driven = false;
    // Row count of the current page, recomputed each frame.
    private int rows = 0;
    // Last calibration log line, printed only when it changes.
    private String lastLog = "";

    public boolean focused(PadWorld world) {
        // Only the four sub-tabs listed in ORDER count as focused; any other setting tab leaves
        // pad focus off even while settings are open.
        if (!settingsOpen(world)) {
            return false;
        }

        int page = world.settingTab();

        return page == 0
            || page == 1
            || page == 3
            || page == 4;
    }

    public boolean settingsOpen(PadWorld world) {
        return world.uiTab() == PadPanel.TAB_OPTIONS;
    }

    public int focusedRow() {
        return row;
    }

    public int rowCount() {
        return rows;
    }

    public boolean driving() {
        return driven;
    }

    public boolean hint(PadWorld world) {
        return focused(world);
    }

    // Steps the row focus, nudges Scaling left/right, activates the focused row and pages between sub-tabs.
    public void frame(PadWorld world, PadState pad, PadEdges edges) {
        if (!settingsOpen(world)) {
            // Closing settings drops focus and row count and clears every published row, so
            // reopening starts unfocused at row 0.
            row = 0;
            rows = 0;
            driven = false;
            publish(world, -1);

            return;
        }

        int page = world.settingTab();
        rows = rowCount(world, page);

        // Tested against the freshly computed rows before the clamp below, so a stale row past the
        // end never has its row id read.
        boolean scaling = page == 1
            && driven
            && rows > 0
            && row < rows
            && world.settingsRowId(row) == ID_SCALING;

        if (scaling) {
            if (edges.pressed(8)) {
                world.settingsScale(true);

            } else if (edges.pressed(4)) {
                world.settingsScale(false);
            }

        } else if (pageSubTabs(world, edges)) {
            // Paging already reset the row state for the new page, so the rest of this frame is
            // skipped and the next frame recounts rows.
            return;
        }

        // Reached on an unsupported page or an empty one; only the row resets, and driven is kept.
        if (!focused(world) || rows <= 0) {
            row = 0;
            publish(world, -1);

            return;
        }

        if (row >= rows) {
            row = rows - 1;
        }

        int step = 0;

        if (edges.pressed(2)) {
            step = 1;

        } else if (edges.pressed(1)) {
            step = -1;
        }

        if (step != 0) {
            // Adding rows before the modulo keeps the result non-negative, since Java's % keeps
            // the sign of a negative left operand: with 5 rows, row 0 stepping -1 gives (0 - 1 +
            // 5) % 5 = 4, and row 4 stepping +1 gives 0.
            row = (row + step + rows) % rows;
            driven = true;
        }

        // The first press only takes focus, so the press that brings up the marker never triggers
        // a row; later presses activate the focused row.
        if (edges.pressed(PadButton.A)) {
            if (!driven) {
                driven = true;

            } else {
                activate(world, page, row);

                // A row that switched the controller off has handed every pad row back; publishing
                // the focus again would leave its row marked.
                if (!Pad.enabled()) {
                    return;
                }
            }
        }

        // General rows follow the pad focus.
        if (page == 1 && driven) {
            world.settingsSelect(row);
        }

        publish(world, driven
            ? row
            : -1);
        log(world, page);
    }

    private void log(PadWorld world, int page) {
        if (!Pad.calibrating()) {
            return;
        }

        // Any page other than 0, 1 and 4 is named Bot; only page 3 gets here, because unsupported
        // pages return earlier in frame.
        String pageName = page == 0
            ? "Social"
            :
            page == 1
                ? "General"
                :
                page == 4
                    ? "GFX+"
                    : "Bot";

        String label = driven && rows > 0 && row < rows
            ? (page == 1
                ? world.settingsRowLabel(row)
                : page == 3
                    ? world.botRowLabel(row)
                    : page == 4
                        ? world.gfxRowLabel(row)
                        : "y " + world.socialRowY(row))
            : "";

        String line = "[pad] settings: " + pageName + " row " + (driven
            ? row
            : -1) + " of " + rows
            + (label.length() > 0
                ? "  " + label
                : "");

        // Compared with the previous line, so a state that has not changed prints nothing even
        // though log runs every frame.
        if (!line.equals(lastLog)) {
            lastLog = line;

            System.out.println(line);
        }
    }

    // Draws the focus marker on the active Social row.
    public void draw(mudclient client, PadWorld world) {
        if (client == null || !driven || !settingsOpen(world)) {
            return;
        }

        // The marker is drawn only on Social (page 0); the other pages receive their focus through
        // publish.
        if (world.settingTab() != 0
            || rows <= 0
            || row >= rows) {
            return;
        }

        int y = world.socialRowY(row);

        if (y < 0) {
            return;
        }

        // Anything thrown while drawing is swallowed, so a failed marker only skips this frame's
        // draw.
        try {
            int x = client.getSurface().width2 - 199 + 1;

            client.getSurface().drawString("@cya@>", x, y, 0xFFFFFF, 1);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Unknown pages and any exception both yield 0, which makes frame reset the row and publish no
     * focus.
     */
    private int rowCount(PadWorld world, int page) {
        try {
            if (page == 3) {
                return world.botRowCount();
            }

            if (page == 4) {
                return world.gfxRowCount();
            }

            if (page == 1) {
                return world.settingsRowCount();
            }

            if (page == 0) {
                return world.socialRowCount();
            }

        } catch (Throwable ignored) {
        }

        return 0;
    }

    private void activate(PadWorld world, int page, int which) {
        try {
            if (page == 3) {
                world.botRowActivate(which);

            } else if (page == 4) {
                world.gfxRowActivate(which);

            } else if (page == 1) {
                world.settingsActivate(which);

            } else if (page == 0) {
                world.socialActivate(which);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Each of the three tab classes gets the row only when its page is current and -1 otherwise,
     * so at most one shows a pad row; a null world clears all three.
     */
    private void publish(PadWorld world, int which) {
        int page = world == null
            ? -1
            : world.settingTab();

        BotTab.setPadRow(page == 3
            ? which
            : -1);

        GfxTab.setPadRow(page == 4
            ? which
            : -1);

        SettingsNav.setPadRow(page == 1
            ? which
            : -1);
    }

    private boolean pageSubTabs(PadWorld world, PadEdges edges) {
        int step = 0;

        if (edges.pressed(8)) {
            step = 1;

        } else if (edges.pressed(4)) {
            step = -1;
        }

        if (step == 0) {
            return false;
        }

        // If the current tab is not in ORDER, pos stays 0 and paging counts from Social: +1 goes
        // to General and -1 wraps to GFX+. From Bot, index 2, +1 gives index 3, GFX+.
        int pos = 0;

        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == world.settingTab()) {
                pos = i;

                break;
            }
        }

        pos = (pos + step + ORDER.length) % ORDER.length;

        world.setSettingTab(ORDER[pos]);

        // The new page starts driven at row 0, so the pad keeps control across pages; rows stays
        // zero until the next frame recounts it.
        row = 0;
        rows = 0;
        driven = true;

        publish(world, 0);

        return true;
    }
}
