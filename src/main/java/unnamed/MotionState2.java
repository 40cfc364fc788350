package unnamed;

public class MotionState2 {
    public Vector3 position;
    public Vector3 previousPosition;
    public int flags;

    public int stateIndex;

    public MotionState2() {
        position = new Vector3();
        previousPosition = new Vector3();
        flags = 0;
    }

    /**
     * Fixed-point one: 4096 stands for 1.0.
     */
    public static int getUnit() {
        return 4096;
    }

    public final Vector3 getPosition() {
        return position;
    }

    /**
     * Also sets previousPosition, so restorePrevious returns to this point.
     */
    public void setPosition(int unit, int y, int height) {
        position.set(unit, y, height);
        previousPosition.copyFrom(position);
    }

    /**
     * The second argument moves z. y is never changed.
     */
    public final void translate(int offsetX, int offsetY) {
        position.x += offsetX;
        position.z += offsetY;
    }

    public final void restorePrevious() {
        position.copyFrom(previousPosition);
    }
}
