// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    /** Texture units offered by this stand-in; the game only uses unit 0. */
    private static final int TEXTURE_UNITS = 2;

    private VertexArray positions;
    /** Scale followed by the three bias values. */
    private float[] positionScaleBias = new float[4];
    private VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
    private float[][] texCoordScaleBias = new float[TEXTURE_UNITS][4];
    private int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    /** A null bias means zero bias. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        // M3G also requires 3 components and matching vertex counts; not checked here.
        this.positions = positions;
        storeScaleBias(positionScaleBias, scale, bias);
    }

    /** A null array clears the unit. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        storeScaleBias(texCoordScaleBias[index], scale, bias);
    }

    /** If scaleBias is not null, the scale and bias are written into it. */
    public VertexArray getPositions(float[] scaleBias) {
        copyScaleBias(positionScaleBias, scaleBias);
        return positions;
    }

    /** If scaleBias is not null, the scale and bias are written into it. */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        copyScaleBias(texCoordScaleBias[index], scaleBias);
        return texCoords[index];
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    private static void storeScaleBias(float[] target, float scale, float[] bias) {
        target[0] = scale;
        for (int i = 0; i < 3; i++) {
            // A short bias array is padded with zeros here; M3G throws IllegalArgumentException.
            target[i + 1] = bias != null && i < bias.length ? bias[i] : 0.0f;
        }
    }

    private static void copyScaleBias(float[] source, float[] target) {
        if (target != null) {
            System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
        }
    }
}
