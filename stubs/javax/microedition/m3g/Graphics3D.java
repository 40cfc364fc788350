// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

/** Accepts a target and a world and draws nothing; no call throws, bound or not. */
public final class Graphics3D {
    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    public static final int OVERWRITE = 16;

    private static final Graphics3D INSTANCE = new Graphics3D();

    private Object target;
    private boolean depthBufferEnabled;
    private int hints;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        this.depthBufferEnabled = depthBuffer;
        this.hints = hints;
    }

    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
