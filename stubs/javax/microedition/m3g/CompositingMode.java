// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTestEnabled = true;
    private boolean depthWriteEnabled = true;
    private boolean alphaWriteEnabled = true;
    private boolean colorWriteEnabled = true;

    public CompositingMode() {
    }

    /**
     * The stub stores any mode, while M3G's CompositingMode throws IllegalArgumentException for a
     * value that is not one of the five blending constants.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnabled = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWriteEnabled = enable;
    }

    Object3D newCopy() {
        CompositingMode copy = new CompositingMode();
        copy.blending = blending;
        copy.depthTestEnabled = depthTestEnabled;
        copy.depthWriteEnabled = depthWriteEnabled;
        copy.alphaWriteEnabled = alphaWriteEnabled;
        copy.colorWriteEnabled = colorWriteEnabled;
        return copy;
    }
}
