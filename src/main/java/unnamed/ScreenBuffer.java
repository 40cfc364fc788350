package unnamed;

/**
 * Screen-sized capture buffer for RaceCanvas's timer path, which isTimerActive() keeps closed.
 * MIDP cannot read the screen back, so a capture only counts frames.
 */
public final class ScreenBuffer {

    private final int width;
    private final int height;
    private int captured;

    public ScreenBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void capture() {
        ++captured;
    }
}
