// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }

    /** Returns a new object of the same class holding a copy of this object's state. */
    public Object3D duplicate() {
        Object3D copy = newCopy();
        copyStateTo(copy);
        return copy;
    }

    /**
     * A new instance of the class with its own fields copied; the game duplicates only vertex
     * arrays, textures, polygon modes and compositing modes.
     */
    Object3D newCopy() {
        // M3G can duplicate any Object3D; here only classes that override this can.
        throw new UnsupportedOperationException(getClass().getName() + ".duplicate");
    }

    /** Copies the state declared in the abstract superclasses; overridden along the chain. */
    void copyStateTo(Object3D target) {
        target.userID = userID;
    }
}
