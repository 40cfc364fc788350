// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /** Texture units offered by this stand-in; the game only uses unit 0. */
    private static final int TEXTURE_UNITS = 2;

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[TEXTURE_UNITS];
    private int layer;

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    /** A null texture clears the unit. */
    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    /**
     * Any layer is kept here; M3G throws IllegalArgumentException outside -63 to 63.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }
}
