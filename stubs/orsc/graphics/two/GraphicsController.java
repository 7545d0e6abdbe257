/* Stand-in for the host client: GraphicsController is the client's own class, not part of this layer. */
package orsc.graphics.two;

import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.model.Sprite;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The drawing surface: a real 0xRRGGBB pixel buffer of width2 by height2. Boxes, lines and pixels
 * are painted directly and clipped; text goes through AWT onto the same buffer; sprites are
 * plain boxes.
 */
public class GraphicsController {
	public final int width2;
	public final int height2;
	public final int[] pixelData;

	/** AWT view of pixelData, for text and the PNG writer. */
	private final java.awt.image.BufferedImage image;
	private final Graphics2D text;
	private final Font[] fonts = new Font[8];

	/** Colour codes honoured in strings; any other @xxx@ is stripped. */
	private static final String[] CODES = {"whi", "bla", "red", "dre", "lre", "yel", "gre", "dgr", "cya",
		"blu", "mag", "ora", "or1", "or2", "or3", "gr1", "gr2", "gr3"};
	private static final int[] CODE_RGB = {0xFFFFFF, 0x000000, 0xFF0000, 0xC00000, 0xFF9040, 0xFFFF00,
		0x00FF00, 0x008000, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFF9040, 0xFFB000, 0xFF7000, 0xFF3000,
		0xC0FF00, 0x80FF00, 0x40FF00};

	public GraphicsController(int width, int height) {
		width2 = width;
		height2 = height;
		pixelData = new int[width * height];
		WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(pixelData, pixelData.length),
			width, height, width, new int[] {0xFF0000, 0xFF00, 0xFF}, null);
		image = new java.awt.image.BufferedImage(new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), raster, false, null);
		text = image.createGraphics();
		int[] sizes = {11, 12, 12, 13, 14, 16, 20, 24};
		for (int i = 0; i < fonts.length; i++)
			fonts[i] = new Font(Font.SANS_SERIF, i < 2 ? Font.PLAIN : Font.BOLD, sizes[i]);
	}

	public void setPixel(int x, int y, int rgb) {
		if (x >= 0 && y >= 0 && x < width2 && y < height2) pixelData[x + y * width2] = rgb & 0xFFFFFF;
	}

	public void drawBox(int x, int y, int w, int h, int rgb) {
		drawBoxAlpha(x, y, w, h, rgb, 256);
	}

	/** Blends rgb over the box; alpha 0-255 (256 paints solid). */
	public void drawBoxAlpha(int x, int y, int w, int h, int rgb, int alpha) {
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(width2, x + w), y1 = Math.min(height2, y + h);
		for (int py = y0; py < y1; py++)
			for (int px = x0; px < x1; px++) blend(px + py * width2, rgb, alpha);
	}

	/** An outline; note the argument order x, width, y, height. */
	public void drawBoxBorder(int x, int w, int y, int h, int rgb) {
		drawLineHoriz(x, y, w, rgb);
		drawLineHoriz(x, y + h - 1, w, rgb);
		drawLineVert(x, y, rgb, h);
		drawLineVert(x + w - 1, y, rgb, h);
	}

	public void drawLineHoriz(int x, int y, int w, int rgb) {
		drawBox(x, y, w, 1, rgb);
	}

	public void drawLineVert(int x, int y, int rgb, int h) {
		drawBox(x, y, 1, h, rgb);
	}

	public void drawVerticalGradient(int x, int y, int w, int h, int top, int bottom) {
		for (int i = 0; i < h; i++) {
			int a = h > 1 ? i * 256 / (h - 1) : 0;
			drawLineHoriz(x, y + i, w, mix(top, bottom, a));
		}
	}

	public void drawCircle(int cx, int cy, int r, int rgb, int alpha, int unused) {
		for (int py = Math.max(0, cy - r); py <= Math.min(height2 - 1, cy + r); py++)
			for (int px = Math.max(0, cx - r); px <= Math.min(width2 - 1, cx + r); px++)
				if ((px - cx) * (px - cx) + (py - cy) * (py - cy) <= r * r) blend(px + py * width2, rgb, alpha);
	}

	/** Text with its baseline at y; @xxx@ codes change the colour. */
	public void drawString(String s, int x, int y, int rgb, int font) {
		if (s == null) return;
		text.setFont(font(font));
		Color colour = new Color(rgb & 0xFFFFFF);
		int i = 0;
		while (i < s.length()) {
			if (code(s, i)) {
				int k = index(s.substring(i + 1, i + 4));
				if (k >= 0) colour = new Color(CODE_RGB[k]);
				i += 5;
				continue;
			}
			int j = i;
			while (j < s.length() && !code(s, j)) j++;
			String run = s.substring(i, j);
			text.setColor(colour);
			text.drawString(run, x, y);
			x += text.getFontMetrics().stringWidth(run);
			i = j;
		}
	}

	public void drawColoredStringCentered(int cx, String s, int rgb, int unused, int font, int y) {
		drawString(s, cx - stringWidth(font, s) / 2, y, rgb, font);
	}

	public int stringWidth(int font, String s) {
		return s == null ? 0 : metrics(font).stringWidth(strip(s));
	}

	public int fontHeight(int font) {
		return metrics(font).getAscent();
	}

	public Sprite spriteSelect(ItemDef def) {
		return new Sprite(48, 32, def != null && def.getPictureMask() != 0 ? def.getPictureMask() : 0xA0A0A0);
	}

	public void drawSprite(Sprite sprite, int x, int y) {
		drawBox(x, y, sprite.width, sprite.height, sprite.colour);
	}

	public void drawSprite(Sprite sprite, int x, int y, int w, int h, int unused) {
		drawBox(x, y, w, h, sprite.colour);
	}

	/**
	 * In this stub, blueMask, mirror and the trailing arguments are ignored, and pictureMask is
	 * painted as a flat fill. The client's version tints the sprite by its colour masks and can
	 * flip it horizontally.
	 */
	public void drawSpriteClipping(Sprite sprite, int x, int y, int w, int h, int pictureMask, int unused,
			int blueMask, boolean mirror, int unused2, int unused3) {
		drawBox(x, y, w, h, pictureMask != 0 ? pictureMask : sprite.colour);
	}

	/** Stand-in: writes the surface as a PNG file. */
	public void writePng(File out) {
		try {
			javax.imageio.ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text with its @xxx@ colour codes removed. */
	private static String strip(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); ) {
			if (code(s, i)) {
				i += 5;
			} else {
				b.append(s.charAt(i++));
			}
		}
		return b.toString();
	}

	private static boolean code(String s, int i) {
		return s.charAt(i) == '@' && i + 4 < s.length() && s.charAt(i + 4) == '@';
	}

	private static int index(String code) {
		for (int k = 0; k < CODES.length; k++) if (CODES[k].equals(code)) return k;
		return -1;
	}

	private Font font(int font) {
		return fonts[Math.max(0, Math.min(fonts.length - 1, font))];
	}

	private FontMetrics metrics(int font) {
		return text.getFontMetrics(font(font));
	}

	private void blend(int p, int rgb, int alpha) {
		pixelData[p] = alpha >= 256 ? rgb & 0xFFFFFF : mix(pixelData[p], rgb, alpha);
	}

	/** a blended toward b by t/256. */
	private static int mix(int a, int b, int t) {
		int r = ((a >> 16 & 255) * (256 - t) + (b >> 16 & 255) * t) >> 8;
		int g = ((a >> 8 & 255) * (256 - t) + (b >> 8 & 255) * t) >> 8;
		int bl = ((a & 255) * (256 - t) + (b & 255) * t) >> 8;
		return r << 16 | g << 8 | bl;
	}
}
