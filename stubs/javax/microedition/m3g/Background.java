// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean colorClearEnabled = true;
    private boolean depthClearEnabled = true;
    private int color;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}
