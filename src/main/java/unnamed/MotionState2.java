package unnamed;

public class MotionState2 {
    public Vector3 position;
    /**
     * Snapshot taken only by setPosition; translate leaves it alone, so it holds the last
     * explicitly set position.
     */
    public Vector3 previousPosition;
    public int radius;

    public int bodyHeight;

    public MotionState2() {
        position = new Vector3();
        previousPosition = new Vector3();
        radius = 0;
    }

    public static int getUnit() {
        return 4096;
    }

    public final Vector3 getPosition() {
        return position;
    }

    public void setPosition(int x, int y, int z) {
        position.set(x, y, z);
        // Resyncing the snapshot here makes restorePrevious undo only the translations applied
        // after this call.
        previousPosition.copyFrom(position);
    }

    /**
     * Moves only x and z; y stays unchanged.
     */
    public final void translate(int offsetX, int offsetZ) {
        position.x += offsetX;
        position.z += offsetZ;
    }

    public final void restorePrevious() {
        position.copyFrom(previousPosition);
    }
}
