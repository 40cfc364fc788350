package unnamed;

/**
 * A sphere body: a centre in world units and a radius.
 */
public class MotionState {

    public Vector3 position = new Vector3();
    public int radius;

    /** Places the centre at p. */
    public void move(Vector3 p) {
        position.copyFrom(p);
    }

    /**
     * Same as move; the centre is the only state it sets.
     */
    public void resetTo(Vector3 p) {
        move(p);
    }
}
