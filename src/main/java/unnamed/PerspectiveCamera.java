/*
 * Wraps an M3G Camera and the viewport center: resize derives the aspect ratio, sets a parallel
 * projection for mode 1 or a perspective one otherwise, and records the center pixel, while
 * getTransform returns whatever transform a subclass stored.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public class PerspectiveCamera {
    public int centerX;
    public int centerY;
    public SceneTransform transform;
    private float aspect;
    private int projectionMode;
    public Camera camera;

    public PerspectiveCamera(int width, int height, int mode, boolean isOrtho) {
        projectionMode = mode;
        camera = new Camera();
        setViewport(width, height);
    }

    public final void setViewport(int width, int height) {
        resize(0, 0, width, height);
    }

    public final void resize(int x, int y, int w, int h) {
        aspect = (float) w / (float) h;
        if (projectionMode == 1) {
            camera.setParallel(h, aspect, 0.0f, 32767.0f);
        } else {
            setPerspective(64, 32767, 623);
        }
        centerX = (w >> 1) + x;
        centerY = (h >> 1) + y;
    }

    public final void setPerspective(int near, int far, int fov) {
        // fov is in 4096ths of a turn, converted to degrees by 360/4096, so the default 623 is
        // about 54.8 degrees.
        camera.setPerspective(fov * 0.087890625f, aspect, near, far);
    }

    public SceneTransform getTransform() {
        return transform;
    }
}
