/*
 * Keeps per-tile tables of the landscape's ground faces, derived once per landscape grid by
 * tileColours, and uses them to lay a finer overlay model over chosen tiles. build reads those
 * tables to pick tiles inside a round radius and emits SUB x SUB quads per tile that follow the
 * ground height. colour then repaints single faces of that model. hide and showAll share one list
 * of saved face values, bound to a single grid. tileColours must run before replaceable, hide or
 * build can see any tile data. showAll must run on the current grid before hide will record
 * anything.
 */
package orsc.graphics.three;

/**
 * Aura ground: builds a subdivided overlay model over the ground tiles around a spot and repaints its
 * faces with a flat colour and a lighting bump, and can hide and restore the landscape's own faces for
 * a tile. Face colours use the renderer's negative-encoded 15-bit RGB ({@link #encode}/{@link #decode}).
 */
public final class AuraGround {
    /** Diffuse-light units subtracted at full glow so the aura paints brighter than its tile. */
    static final int GLOW_LIGHT = 64;

    private AuraGround() {}

    /** Per-tile landscape colour as 0xRRGGBB, or {@link #UNKNOWN}; filled by {@link #tileColours}. */
    private static final int[] TILE_RGB = new int[96 * 96];
    /** Subdivisions per tile edge in the built aura model. */
    public static final int SUB = 4;
    /** Marker for a tile without a usable colour or pick index. */
    public static final int UNKNOWN = -1;

    /** Per-tile pick index of the first landscape face found on that tile, or {@link #UNKNOWN}. */
    private static final int[] TILE_PICK = new int[96 * 96];

    /** Per-tile list of (grid index, face) pairs of the landscape faces lying on that tile. */
    @SuppressWarnings("unchecked")
    private static final java.util.List<int[]>[] TILE_FACES =
            new java.util.List[96 * 96];

    /** Faces hidden by {@link #hide}, as (grid index, face, front, back) for restore. */
    private static final java.util.List<int[]> HIDDEN = new java.util.ArrayList<>();

    /** Landscape grid the hidden entries belong to. */
    private static RSModel[] hiddenGrid;

    /** Identity of the landscape grid the tile tables were last derived from. */
    private static Object seenGrid;

    /**
     * Rebuilds the per-tile tables from the landscape grid's faces whose pick index lies in
     * [200000, 300000). The tables are only rebuilt when the grid identity changes.
     *
     * @return the per-tile colour table (shared static)
     */
    public static int[] tileColours(final World world) {
        RSModel[] grid = world.modLandscapeGrid();
        // The check is by reference, so only a different array triggers a rebuild, and the same
        // shared array is always returned.
        if (grid == seenGrid) {
            return TILE_RGB;
        }
        // All three tables are reset together, so a tile with no ground face reads as UNKNOWN,
        // null and UNKNOWN, which replaceable rejects.
        java.util.Arrays.fill(TILE_RGB, UNKNOWN);
        java.util.Arrays.fill(TILE_PICK, UNKNOWN);
        java.util.Arrays.fill(TILE_FACES, null);
        if (grid != null) {
            for (int gi = 0; gi < grid.length; gi++) {
                RSModel model = grid[gi];
                if (model == null || model.facePickIndex == null) {
                    continue;
                }
                for (int f = 0; f < model.faceHead; f++) {
                    int pick = model.facePickIndex[f];
                    if (pick < 200000 || pick >= 300000) {
                        continue; // not a ground face
                    }
                    // The pick offset indexes world.faceTileX and faceTileZ to find the face's
                    // tile; pick 200017, for example, reads entry 17.
                    int orig = pick - 200000;
                    if (orig < 0 || orig >= world.faceTileX.length) {
                        continue;
                    }
                    int tx = world.faceTileX[orig];
                    int tz = world.faceTileZ[orig];
                    if (tx < 0 || tz < 0 || tx >= 96 || tz >= 96) {
                        continue;
                    }
                    int t = tx * 96 + tz;
                    if (TILE_FACES[t] == null) {
                        TILE_FACES[t] = new java.util.ArrayList<int[]>(2);
                    }
                    TILE_FACES[t].add(new int[]{gi, f});
                    // The back side's value is used unless it holds 0x00BC614E, in which case the
                    // front side's value is used.
                    int c = model.faceTextureBack[f] != 0x00BC614E
                            ? model.faceTextureBack[f] : model.faceTextureFront[f];
                    if (TILE_PICK[t] < 0) { // first face seen on this tile
                        TILE_PICK[t] = pick;
                        // A negative value is a flat colour in the encode scheme and is decoded; a
                        // non-negative value leaves the tile UNKNOWN. A later face only ever
                        // clears the colour, never sets it.
                        TILE_RGB[t] = c < 0 ? decode(c) : UNKNOWN;
                    } else if (c >= 0) {
                        // a textured face on the tile: no flat colour to use
                        TILE_RGB[t] = UNKNOWN;
                    }
                }
            }
        }
        // Set only after a full rebuild; a null grid is recorded too, so later calls with null
        // return the emptied tables.
        seenGrid = grid;
        return TILE_RGB;
    }

    /** Whether {@code (tx, tz)} has a known colour, landscape faces and a pick index. */
    public static boolean replaceable(final int tx, final int tz) {
        // All three checks are needed because build and hide index TILE_FACES and TILE_PICK for
        // these tiles without checking again. A tile can have faces and still be UNKNOWN when it
        // is textured.
        return tx >= 0 && tz >= 0 && tx < 96 && tz < 96
                && TILE_RGB[tx * 96 + tz] != UNKNOWN
                && TILE_FACES[tx * 96 + tz] != null
                && TILE_PICK[tx * 96 + tz] >= 0;
    }

    /**
     * Restores the faces hidden on the current grid (if it is still the grid they were hidden on),
     * then forgets the hide list and binds it to the current grid.
     */
    public static void showAll(final World world) {
        RSModel[] grid = world.modLandscapeGrid();
        // Restoring only on the grid the entries were saved from keeps (grid index, face) pairs
        // out of another landscape's models. The faceHead check skips indexes past a model's
        // current face count.
        if (grid == hiddenGrid && grid != null) {
            for (int[] h : HIDDEN) {
                RSModel m = grid[h[0]];
                if (m != null && h[1] < m.faceHead) {
                    m.faceTextureFront[h[1]] = h[2];
                    m.faceTextureBack[h[1]] = h[3];
                }
            }
        }
        // Binding the list to the current grid here is what lets hide record on it, since hide
        // refuses while hiddenGrid is another grid.
        HIDDEN.clear();
        hiddenGrid = grid;
    }

    /**
     * Hides tile {@code (tx, tz)}'s landscape faces by setting both sides to the transparent value.
     * Recorded so {@link #showAll} can restore them.
     */
    public static void hide(final World world, final int tx, final int tz) {
        if (!replaceable(tx, tz)) {
            return;
        }
        RSModel[] grid = world.modLandscapeGrid();
        if (grid != hiddenGrid) {
            return; // hide list belongs to another grid
        }
        // Faces whose two sides already hold 0x00BC614E are skipped. This stops a second hide of
        // the same tile from saving hidden values over the originals, so showAll still puts back
        // the real ones.
        for (int[] gf : TILE_FACES[tx * 96 + tz]) {
            RSModel m = grid[gf[0]];
            if (m != null && gf[1] < m.faceHead
                    // skip faces that are already fully transparent
                    && (m.faceTextureFront[gf[1]] != 0x00BC614E
                        || m.faceTextureBack[gf[1]] != 0x00BC614E)) {
                HIDDEN.add(new int[]{gf[0], gf[1], m.faceTextureFront[gf[1]], m.faceTextureBack[gf[1]]});
                m.faceTextureFront[gf[1]] = 0x00BC614E;
                m.faceTextureBack[gf[1]] = 0x00BC614E;
            }
        }
    }

    /** Inverse of {@link #encode}: negative-encoded 15-bit RGB -> 0xRRGGBB. */
    public static int decode(final int code) {
        // Example: code -32257 gives v = 32256, and the channels 31, 16 and 0 are each shifted
        // left by 3, giving 0xF88000.
        int v = -code - 1;
        return ((v >> 10) & 31) << 3 << 16 | ((v >> 5) & 31) << 3 << 8 | (v & 31) << 3;
    }

    /** 0xRRGGBB -> negative-encoded 15-bit RGB. */
    public static int encode(final int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        // Example: 0xFF8000 packs to 31 << 10 | 16 << 5 = 32256 and encodes as -32257. The low 3
        // bits of each channel are lost, and the final -1 makes every code negative, with black
        // giving -1.
        return -(((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3)) - 1;
    }

    /**
     * Builds the aura model over every replaceable tile within Euclidean distance {@code tiles} of
     * tile {@code (px, pz)}, each tile split into {@link #SUB}x{@link #SUB} quads following the ground
     * elevation. Per face, {@code cells[4k..4k+3]} receive the face centre relative to the centre of
     * tile {@code (px, pz)} (x, z) and the tile offset (i, j).
     *
     * @param tilesOut reused scratch list, left holding the {@code {i, j}} offsets of the included tiles
     */
    public static RSModel build(final World world, final int px, final int pz,
            final double tiles, final int[] cells, final java.util.List<int[]> tilesOut) {
        // Example: tiles = 2.5 gives t = 3. The hypot test then keeps offset (2, 1) at 2.24 and
        // drops (2, 2) at 2.83.
        int t = (int) Math.ceil(tiles);
        // The centre of tile (px, pz) in world units at 128 per tile; px = 10 gives 1344.
        int centreX = px * 128 + 64;
        int centreZ = pz * 128 + 64;
        tilesOut.clear();
        for (int i = -t; i <= t; i++) {
            for (int j = -t; j <= t; j++) {
                // round radius
                if (Math.hypot(i, j) <= tiles && replaceable(px + i, pz + j)) {
                    tilesOut.add(new int[]{i, j});
                }
            }
        }
        int quads = tilesOut.size() * SUB * SUB;
        // Vertices are counted per tile because tiles do not share vertices: 25 per tile when SUB
        // is 4. Math.max keeps both sizes at least 1 when no tile qualifies. cells must hold 4
        // entries per quad.
        RSModel aura = new RSModel(
                Math.max(1, tilesOut.size() * (SUB + 1) * (SUB + 1)), Math.max(1, quads));
        int slot = 0;
        for (int[] q : tilesOut) {
            int tx = q[0] + px;
            int tz = q[1] + pz;
            // Every sub-face takes the landscape pick index of the tile it covers.
            int pick = TILE_PICK[tx * 96 + tz];
            int[][] v = new int[SUB + 1][SUB + 1];
            for (int i = 0; i <= SUB; i++) {
                for (int j = 0; j <= SUB; j++) {
                    // Vertices sit 128 / SUB = 32 units apart when SUB is 4, and each takes the
                    // negated ground elevation at its point.
                    int vx = tx * 128 + i * (128 / SUB);
                    int vz = tz * 128 + j * (128 / SUB);
                    v[i][j] = aura.insertVertex2(false, vz, vx, -world.getElevation(vx, vz));
                }
            }
            for (int i = 0; i < SUB; i++) {
                for (int j = 0; j < SUB; j++) {
                    int fi = aura.insertFace(4,
                            new int[]{v[i][j], v[i][j + 1], v[i + 1][j + 1], v[i + 1][j]},
                            0x00BC614E, 0x00BC614E, false);
                    if (fi < 0) {
                        break; // insert failed: skip the rest of this row
                    }
                    aura.facePickIndex[fi] = pick;
                    // Example: px = 10 and offset (1, 0) give tx = 11, and sub-column 0 gives 1408
                    // + 0 + 16 - 1344 = 80.
                    cells[slot * 4] = tx * 128 + i * (128 / SUB) + 64 / SUB - centreX;
                    cells[slot * 4 + 1] = tz * 128 + j * (128 / SUB) + 64 / SUB - centreZ;
                    cells[slot * 4 + 2] = q[0];
                    cells[slot * 4 + 3] = q[1];
                    slot++;
                }
            }
        }
        aura.key = -1;
        // Lighting is set once, after all faces exist; colour later averages vertDiffuseLight from
        // this model.
        aura.setDiffuseLightAndColor(-50, -10, -50, 40, 48, true, 0);
        return aura;
    }

    /** The model's face count, for {@link #colour} sweeps. */
    public static int faces(final RSModel aura) {
        return aura.faceHead;
    }

    /**
     * Repaints one aura face with {@code argb} and, unless {@code lit} is negligible, brightens it
     * relative to the average light of its vertices by up to {@link #GLOW_LIGHT}.
     */
    public static void colour(final RSModel aura, final int f, final int argb, final double lit) {
        int code = encode(argb);
        aura.faceTextureFront[f] = code;
        aura.faceTextureBack[f] = code;
        // Below 0.05 the face's diffuse light is set back to 0x00BC614E instead of a glow value,
        // which replaces any glow from an earlier repaint.
        if (lit < 0.05) {
            aura.faceDiffuseLight[f] = 0x00BC614E;
            return;
        }
        int[] verts = aura.faceIndices[f];
        int sum = 0;
        for (int i = 0; i < aura.faceIndexCount[f]; i++) {
            sum += aura.vertDiffuseLight[verts[i]];
        }
        // Example: four vertices summing to 200 give a ground of 50, and lit = 0.5 subtracts 32,
        // giving 18. A lit value above 1 is clamped to the full 64.
        int ground = sum / Math.max(1, aura.faceIndexCount[f]);
        aura.faceDiffuseLight[f] = ground - (int) (Math.min(1.0, lit) * GLOW_LIGHT);
    }
}
