/*
 * Builds and draws one textured quad. The constructor stores half sizes, setScale writes the
 * corners from them, and setTransform orients a copy of a given matrix around a normal. render
 * draws the quad with the shared edge offsets. initOffsets must run before any render, because the
 * offsets stay zero until it does, and setScale must run before any render, because the corners
 * stay zero until it does.
 */
package unnamed;

public final class Transform2 {
	// transformation matrix
	private SceneTransform matrix;
	private int[] vertices;
	/**
	 * Shared by every instance.
	 */
	private static final int[] edgeOffsets = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, };

	// half of the quad's width and height
	private int halfWidth, halfHeight;

	// orientation vectors
	private Vector3 forward = new Vector3();
	private Vector3 right = new Vector3();

	public static void initOffsets() {
		final int uoffset1 = AssetCache.tableValue(1, 3, 0);
		final int uoffset2 = AssetCache.tableValue(1, 3, 1);
		final int voffset1 = AssetCache.tableValue(1, 3, 2);
		final int voffset2 = AssetCache.tableValue(1, 3, 3);
		edgeOffsets[0] = uoffset1;
		edgeOffsets[1] = uoffset2 + voffset2 - 1;
		edgeOffsets[2] = uoffset1 + voffset1 - 1;
		edgeOffsets[3] = uoffset2 + voffset2 - 1;
		edgeOffsets[4] = uoffset1 + voffset1 - 1;
		edgeOffsets[5] = uoffset2;
		edgeOffsets[6] = uoffset1;
		edgeOffsets[7] = uoffset2;
	}

	// width and height of the quad
	public Transform2(final int width, int height) {
		// Holds x, y, z for four corners; setVertices never writes indices 1, 4, 7 and 10, so the
		// quad lies flat in its local x-z plane.
		vertices = new int[12];
		matrix = new SceneTransform();

		// The height is padded before halving; for example, a height of 400 gives halfHeight 500.
		height += 600;

		halfWidth = width >> 1;
		halfHeight = height >> 1;
	}

	private static final void setVertices(final int[] verts, final int hW, final int hH) {
		// calculate the positions of the 4 vertices
		verts[0] = -hW;
		verts[2] = -hH;
		verts[3] = hW;
		verts[5] = -hH;
		verts[6] = hW;
		verts[8] = hH;
		verts[9] = -hW;
		verts[11] = hH;
	}

	public final void setScale(final int scale) {
		// Scale is 12-bit fixed point, with 4096 meaning full size, and larger values are clamped
		// so the quad never grows; for example, scale 2048 with halfWidth 100 gives 50.
		if (scale >= 1 << 12) {
			setVertices(vertices, halfWidth, halfHeight);
		} else {
			final int hW = (halfWidth * scale) >> 12;
			final int hH = (halfHeight * scale) >> 12;
			setVertices(vertices, hW, hH);
		}
	}

	public final void setTransform(final Vector3 axis, final SceneTransform inmatrix, final int voffset,
			final Vector3 normal) {
		// calculate the forward direction
		forward.setCross(normal, axis);

		// normalize forward
		forward.normalize();

		// calculate right vector
		right.setCross(normal, forward);

		// normalize right
		right.normalize();

		// correct the local matrix
		matrix.copyFrom(inmatrix);
		// The three axis columns are replaced by -right, normal and forward, and the y translation
		// is replaced by voffset, while the x and z translation come from inmatrix.
		final int[][] matrix2 = matrix.getFixedMatrix();

		// copy forward, up & right
		matrix2[0][0] = -right.x;
		matrix2[0][1] = normal.x;
		matrix2[0][2] = forward.x;

		matrix2[1][0] = -right.y;
		matrix2[1][1] = normal.y;
		matrix2[1][2] = forward.y;

		matrix2[1][3] = voffset;

		matrix2[2][0] = -right.z;
		matrix2[2][1] = normal.z;
		matrix2[2][2] = forward.z;

		matrix.setFixedMatrix(matrix2);
	}

	public final void render(final int alpha) {
		// renders a quad on the screen
		SceneRenderer.drawQuads(1, vertices, edgeOffsets, alpha, 16, matrix, -1, false);
	}
}
