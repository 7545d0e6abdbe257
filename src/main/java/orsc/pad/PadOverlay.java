/*
 * Draws a debugging panel in the top-left corner of the client's surface, showing the pad's
 * connection, buttons, source text, frame count and movement note, with boxes for both sticks and
 * bars for both triggers. draw lays out the fixed panel and calls stick and bar for each control;
 * it needs a surface, holds no state, and does nothing when the client has none.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * The pad's state, as a picture: connection, buttons, the movement note, both sticks and both triggers.
 */
final class PadOverlay
{
    private static final int PANEL = 0x0A0A14;
    private static final int EDGE = 0x606060;
    private static final int TEXT = 0xFFFF00;
    private static final int LIVE = 0x00FF00;
    private static final int STICK = 0x40C0FF;
    private static final int DEAD = 0xFF4040;

    /**
     * Side of each stick box in pixels; both sticks and the trigger bars are placed by multiples
     * of it.
     */
    private static final int BOX = 46;

    private PadOverlay()
    {
    }

    static void draw(final mudclient client, final PadState pad, final String source,
                     final long frames, final String movement)
    {
        final MudClientGraphics g = client.getSurface();
        if (g == null)
            return;

        // A fixed 214 by 108 panel six pixels in from the corner; the text rows sit 12 pixels
        // apart starting at 14.
        final int x = 6;
        final int y = 6;
        final int w = 214;
        final int h = 108;

        g.drawBoxAlpha(x, y, w, h, PANEL, 210);
        g.drawBoxBorder(x, w, y, h, EDGE);

        g.drawString("pad " + (pad.connected ? "LIVE" : "no controller"), x + 6, y + 14,
            pad.connected ? LIVE : DEAD, 1);
        // Long source and movement texts keep their ends, which trim cuts from the front.
        g.drawString(trim(source, 34), x + 6, y + 26, TEXT, 0);
        g.drawString("frame " + frames + "  btn " + PadButton.describe(pad.buttons), x + 6, y + 38, TEXT, 0);
        g.drawString(trim(movement, 36), x + 6, y + 50, 0x80FF80, 0);

        stick(g, x + 8, y + 56, pad.leftX, pad.leftY, "L");
        stick(g, x + 8 + BOX + 8, y + 56, pad.rightX, pad.rightY, "R");

        // The trigger bars start after two stick boxes and their gaps, and sit 30 pixels apart.
        final int bx = x + 8 + 2 * BOX + 16;
        bar(g, bx, y + 56, "LT", pad.leftTrigger);
        bar(g, bx + 30, y + 56, "RT", pad.rightTrigger);
    }

    private static void stick(final MudClientGraphics g, final int x, final int y,
                              final float sx, final float sy, final String label)
    {
        g.drawBoxBorder(x, BOX, y, BOX, EDGE);

        final int cx = x + BOX / 2;
        final int cy = y + BOX / 2;

        g.drawLineHoriz(x + 1, cy, BOX - 2, 0x303030);
        g.drawLineVert(cx, y + 1, 0x303030, BOX - 2);

        // A full tilt of 1 puts the dot BOX / 2 - 3 = 20 pixels from the centre, keeping the
        // 3-pixel dot inside the box; y is subtracted because screen rows grow downward while
        // stick up is positive.
        final int dotX = cx + (int) (sx * (BOX / 2 - 3));
        final int dotY = cy - (int) (sy * (BOX / 2 - 3));

        // Only an exactly zero stick counts as at rest; any other reading draws the coloured dot
        // and its two guide lines.
        final boolean live = sx != 0f || sy != 0f;

        g.drawBox(dotX - 1, dotY - 1, 3, 3, live ? STICK : EDGE);
        if (live)
        {
            // One line along each axis from the centre to the dot, with the length plus one so the
            // end pixel is included.
            g.drawLineHoriz(Math.min(cx, dotX), cy, Math.abs(dotX - cx) + 1, STICK);
            g.drawLineVert(dotX, Math.min(cy, dotY), STICK, Math.abs(dotY - cy) + 1);
        }

        g.drawString(label, x + 2, y + BOX - 2, EDGE, 0);
    }

    private static void bar(final MudClientGraphics g, final int x, final int y, final String label, final float v)
    {
        final int h = 34;
        final int w = 14;

        g.drawBoxBorder(x, w, y, h, EDGE);
        // The fill grows up from the bottom: a trigger at 0.5 fills 16 of the 32 inner pixels, and
        // a fill of zero draws nothing.
        final int fill = (int) ((h - 2) * v);
        if (fill > 0)
            g.drawBox(x + 1, y + h - 1 - fill, w - 2, fill, STICK);

        g.drawString(label, x, y + h + 9, EDGE, 0);
    }

    /** The last {@code max} characters of {@code text}, or "" for null. */
    private static String trim(final String text, final int max)
    {
        if (text == null)
            return "";
        // Keeps the tail of the text, so a 40-character note with a max of 36 shows its last 36.
        return text.length() <= max ? text : text.substring(text.length() - max);
    }
}
