/* Stand-in for the host client: RSModel is the client's own class, not part of this layer. */
package orsc.graphics.three;

/**
 * A model: vertices and faces with their colours and light. The stand-in does not render it; the
 * scene places it by the centre fields x, y, z.
 */
public class RSModel {
	/** Stand-in: the model's centre in world units (y is negative elevation), set by the host loop. */
	public int x, y, z;

	public int key;
	public int faceHead;
	public int vertHead;
	public int[] vertX, vertY, vertZ;
	public int[] vertDiffuseLight;
	public int[] faceIndexCount;
	public int[][] faceIndices;
	public int[] faceTextureFront;
	public int[] faceTextureBack;
	public int[] faceDiffuseLight;
	public int[] facePickIndex;

	public RSModel(int vertexCap, int faceCap) {
		vertX = new int[vertexCap];
		vertY = new int[vertexCap];
		vertZ = new int[vertexCap];
		vertDiffuseLight = new int[vertexCap];
		faceIndexCount = new int[faceCap];
		faceIndices = new int[faceCap][];
		faceTextureFront = new int[faceCap];
		faceTextureBack = new int[faceCap];
		faceDiffuseLight = new int[faceCap];
		facePickIndex = new int[faceCap];
	}

	/** Adds a vertex, arguments in the order the callers use (z, x, y); its index, or -1 when full. */
	public int insertVertex2(boolean shared, int z, int x, int y) {
		if (vertHead >= vertX.length) return -1;
		vertX[vertHead] = x;
		vertY[vertHead] = y;
		vertZ[vertHead] = z;
		return vertHead++;
	}

	/** Adds a face of n vertices; its index, or -1 when full. */
	public int insertFace(int n, int[] verts, int front, int back, boolean flag) {
		if (faceHead >= faceIndexCount.length) return -1;
		faceIndexCount[faceHead] = n;
		faceIndices[faceHead] = verts;
		faceTextureFront[faceHead] = front;
		faceTextureBack[faceHead] = back;
		faceDiffuseLight[faceHead] = 0x00BC614E;
		return faceHead++;
	}

	/** Plain light: every vertex gets the ambient level. */
	public void setDiffuseLightAndColor(int lx, int ly, int lz, int ambient, int diffuse, boolean gouraud, int unused) {
		for (int i = 0; i < vertHead; i++) vertDiffuseLight[i] = ambient;
	}

	/** The centre in camera space; the stand-in has no camera here, so never placed. */
	public boolean modCameraCentre(int[] out) {
		return false;
	}
}
