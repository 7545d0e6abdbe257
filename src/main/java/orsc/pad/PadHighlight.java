/*
 * Draws the focused pad target's marker: four corner brackets around its screen box and a shadowed
 * label. The colour shows the lock state, or item targets (kind 2).
 */
package orsc.pad;

import orsc.extras.GeneralExtras;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

final class PadHighlight {

    private static final int RING = 0xFF66;

    private static final int RING_ITEM = 0xFFD24A;

    private static final int RING_LOCKED = 0xFF3B30;

    private static final int LABEL = 0xFFFFFF;

    private static final int SHADOW = 0x000000;

    private PadHighlight() {
    }

    static void draw(mudclient client, PadWorld world, PadFocus focus) {
        int index = focus.index();
        if (index < 0 || index >= PadTargets.count()) {
            return;
        }
        MudClientGraphics g = client.getSurface();
        if (g == null) {
            return;
        }

        int x = PadTargets.screenX(index);
        int y = PadTargets.screenY(index);
        int w = PadTargets.screenWidth(index);
        int h = PadTargets.screenHeight(index);
        int colour = focus.locked() ? RING_LOCKED
                : (PadTargets.kindOf(index) == PadTargets.KIND_ITEM ? RING_ITEM : RING);

        // Each bracket arm is a third of the shorter side, never under 4 pixels.
        int arm = Math.max(4, Math.min(w, h) / 3);
        corner(g, x, y, arm, 1, 1, colour);
        corner(g, x + w - 1, y, arm, -1, 1, colour);
        corner(g, x, y + h - 1, arm, 1, -1, colour);
        corner(g, x + w - 1, y + h - 1, arm, -1, -1, colour);

        String label = world.targetLabel(PadTargets.kindOf(index), PadTargets.idOf(index));
        int count = focus.available();
        if (count > 1 && GeneralExtras.showReadouts()) {
            // Appends position/count only when several targets are available and readouts are
            // shown.
            label = label + "  " + focus.position() + "/" + count;
        }
        String tag = focus.reticleTag();
        if (!tag.isEmpty()) {
            label = label + "  " + tag;
        }

        int textX = x + w / 2 - g.stringWidth(0, label) / 2;
        int textY = y - 3;
        // Moves the label below the box when it would sit too close to the top edge.
        if (textY < 10) {
            textY = y + h + 11;
        }
        // The one-pixel offset copy drawn first acts as a drop shadow.
        g.drawString(label, textX + 1, textY + 1, SHADOW, 0);
        g.drawString(label, textX, textY, LABEL, 0);
    }

    /**
     * The signs of dx and dy choose whether the arms run right or left and down or up, so each arm
     * ends on the corner pixel.
     */
    private static void corner(MudClientGraphics g, int x, int y, int arm,
            int dx, int dy, int colour) {
        if (dx > 0) {
            g.drawLineHoriz(x, y, arm, colour);
        } else {
            g.drawLineHoriz(x - arm + 1, y, arm, colour);
        }
        if (dy > 0) {
            g.drawLineVert(x, y, colour, arm);
        } else {
            g.drawLineVert(x, y - arm + 1, colour, arm);
        }
    }
}
