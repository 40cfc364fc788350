/*
 * Holds one square with corners at ±4096 in X and Y and 64 in Z, plus a color and a transform, and
 * draws it through SceneRenderer.drawQuads in one of two modes chosen by filled.
 */
package unnamed;

public final class ShadowQuad {
    private int color;
    private SceneTransform transform;
    private int[] vertices;
    public boolean filled;

    public ShadowQuad() {
        vertices = new int[12];

        // Quad corners
        vertices[0] = -4096;
        vertices[1] = -4096;
        vertices[2] = 64;

        vertices[3] = -4096;
        vertices[4] = 4096;
        vertices[5] = 64;

        vertices[6] = 4096;
        vertices[7] = 4096;
        vertices[8] = 64;

        vertices[9] = 4096;
        vertices[10] = -4096;
        vertices[11] = 64;
        color = -2139062144;
        transform = new SceneTransform();
        transform.lookAt(Game2.unitZ, Game2.negUnitZ);
        filled = true;
    }

    public final void setColor(int r, int g, int b) {
        // Packs r, g and b into the low three bytes under a fixed top byte; each channel must stay
        // within 0 to 255 or it spills into its neighbour.
        color = -16777216 | (r << 16) | (g << 8) | b;
    }

    public final void draw() {
        SceneRenderer.drawQuads(1, vertices, null, 0, filled ? 8 : 16, null, color, true);
    }
}
