// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    private int culling = CULL_BACK;
    private int shading = SHADE_SMOOTH;
    private boolean perspectiveCorrectionEnabled;
    private boolean twoSidedLightingEnabled;

    public PolygonMode() {
    }

    /**
     * Any value is stored here, while M3G throws IllegalArgumentException for an unknown culling
     * or shading mode.
     */
    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrectionEnabled = enable;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLightingEnabled = enable;
    }

    Object3D newCopy() {
        PolygonMode copy = new PolygonMode();
        copy.culling = culling;
        copy.shading = shading;
        copy.perspectiveCorrectionEnabled = perspectiveCorrectionEnabled;
        copy.twoSidedLightingEnabled = twoSidedLightingEnabled;
        return copy;
    }
}
