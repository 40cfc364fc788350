// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    /** Not validated: the stand-in never projects anything. */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(PARALLEL, fovy, aspectRatio, near, far);
    }

    /** Not validated: the stand-in never projects anything. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    private void setProjection(int projection, float fovy, float aspectRatio, float near,
            float far) {
        this.projection = projection;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
