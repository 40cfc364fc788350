package unnamed;

/**
 * A marker moved to the track start on RaceCanvas's rewind path, which isTimerActive() keeps
 * closed; nothing draws it.
 */
public final class Stage {

    public boolean visible = true;
    private final Vector3 position = new Vector3();
    private final Vector3 applied = new Vector3();

    public void setPosition(int x, int y, int z) {
        position.set(x, y, z);
    }

    public void apply() {
        applied.copyFrom(position);
    }
}
