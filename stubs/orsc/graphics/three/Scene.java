/* Stand-in for the host client: Scene is the client's own class, not part of this layer. */
package orsc.graphics.three;

import orsc.extras.PortalAura;
import orsc.graphics.two.GraphicsController;

import java.util.ArrayList;

/**
 * A flat top-down view of the world: 128 world units (one tile) are 24 pixels, centred on
 * (cameraX, cameraZ) in a 512 by 346 view; screen y grows with z and with y (y is negative
 * elevation). Keeps the models and sprites it is given.
 */
public class Scene {
	public static final int VIEW_W = 512, VIEW_H = 346;
	/** Depth given to every point; with the focal length 512 it matches the 24/128 scale. */
	static final int DEPTH = 512 * 128 / 24;

	/** Stand-in: world units the view centres on, set each frame by the host loop. */
	public int cameraX, cameraZ;

	/** Focal length exponent (1 << 9 = 512), read by reflection. */
	int rot1024_vp_src = 9;
	/** Polygons of the last drawn frame and models in the scene, read by reflection. */
	int m_zb;
	int modelCount;

	/** Stand-in: the models added and the sprites drawn since the last drawKeptSprites. */
	public final ArrayList<RSModel> models = new ArrayList<>();
	/** Each {id, z, pickTag, x, y, w, h}. */
	public final ArrayList<int[]> sprites = new ArrayList<>();

	public void addModel(RSModel m) {
		models.add(m);
		modelCount = models.size();
	}

	public void removeModel(RSModel m) {
		models.remove(m);
		modelCount = models.size();
	}

	public void drawSprite(int id, int z, int pickTag, int x, int y, int w, int h, byte unused) {
		sprites.add(new int[] {id, z, pickTag, x, y, w, h});
	}

	/** Screen x, y and depth of a world point; false when it falls outside the view. */
	public boolean modProject(int x, int y, int z, int[] out) {
		out[0] = VIEW_W / 2 + (x - cameraX) * 24 / 128;
		out[1] = VIEW_H / 2 + (z - cameraZ + y) * 24 / 128;
		out[2] = DEPTH;
		return out[0] >= 0 && out[1] >= 0 && out[0] < VIEW_W && out[1] < VIEW_H;
	}

	/**
	 * The point relative to the camera: x and y as it lies on the view, and a depth that grows
	 * northward and downward (the view looks north and down at 45 degrees), so raised points are nearer.
	 */
	public boolean modCamera(int x, int y, int z, int[] out) {
		out[0] = x - cameraX;
		out[1] = z - cameraZ + y;
		out[2] = DEPTH + y - (z - cameraZ);
		return true;
	}

	/** A one-tile-wide, 1.5-tile-tall box standing on the model's centre; true when it touches the view. */
	public boolean padScreenBounds(RSModel m, int[] ltrb) {
		if (m == null) return false;
		int[] p = new int[3];
		modProject(m.x, m.y, m.z, p);
		ltrb[0] = p[0] - 12;
		ltrb[1] = p[1] - 36;
		ltrb[2] = p[0] + 12;
		ltrb[3] = p[1];
		return ltrb[2] > 0 && ltrb[3] > 0 && ltrb[0] < VIEW_W && ltrb[1] < VIEW_H;
	}

	/** The middle of the padScreenBounds box. */
	public boolean padPickPoint(RSModel m, int[] out) {
		if (m == null) return false;
		int[] p = new int[3];
		boolean on = modProject(m.x, m.y, m.z, p);
		out[0] = p[0];
		out[1] = p[1] - 18;
		return on;
	}

	/** Stand-in: paints the faces of the models added, each as the box between its first and third corner in its flat colour. */
	public void drawModels(GraphicsController g) {
		int[] a = new int[3], b = new int[3];
		for (RSModel m : models) {
			for (int f = 0; f < m.faceHead; f++) {
				int[] v = m.faceIndices[f];
				modProject(m.vertX[v[0]], m.vertY[v[0]], m.vertZ[v[0]], a);
				modProject(m.vertX[v[2]], m.vertY[v[2]], m.vertZ[v[2]], b);
				if (m.faceTextureFront[f] < 0) g.drawBox(a[0], a[1], b[0] - a[0], b[1] - a[1], AuraGround.decode(m.faceTextureFront[f]));
			}
		}
	}

	/**
	 * Stand-in: draws the kept sprites standing on their projected points, ids from 60000 through
	 * PortalAura.drawParticle and the rest as plain boxes, then forgets them.
	 */
	public void drawKeptSprites(GraphicsController g) {
		int faces = 0;
		for (RSModel m : models) faces += m.faceHead;
		m_zb = faces;
		int[] p = new int[3];
		for (int[] s : sprites) {
			modProject(s[3], s[4], s[1], p);
			int w = Math.max(1, s[5] * 24 / 128), h = Math.max(1, s[6] * 24 / 128);
			if (s[0] >= PortalAura.SPRITE_BASE) PortalAura.drawParticle(g, s[0] - PortalAura.SPRITE_BASE, p[0] - w / 2, p[1] - h, w, h);
			else if (!orsc.extras.QuestGuideHud.drawEntity(g, s[0], p[0] - w / 2, p[1] - h, w, h)) g.drawBox(p[0] - w / 2, p[1] - h, w, h, 0xE0C040);
		}
		sprites.clear();
	}
}
