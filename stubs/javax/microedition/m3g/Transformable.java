// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final Transform transform = new Transform();

    Transformable() {
    }

    /** Copies the given transform; null means identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    void copyStateTo(Object3D target) {
        super.copyStateTo(target);
        ((Transformable) target).transform.set(transform);
    }
}
