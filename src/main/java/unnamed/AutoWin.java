package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race mode registered for every scene id.
 */
public final class AutoWin extends Config {

    /** Cheat: the player wins the race. */
    public static boolean enabled;

    public final Settings settings = new Settings();

    private final RaceHud hud;
    private final GameMenu menu;
    private final ParticleConfig terrain;
    private final ChaseCamera camera;
    private final RacerState progress = new RacerState();

    public static final class Settings {
        /** Camera mode read by ChaseCamera.followTarget: 1 chase, 2 launch, 5 rising. */
        public int mode = 1;
    }

    public AutoWin(RaceHud hud, GameMenu menu, ParticleConfig terrain, ChaseCamera camera) {
        this.hud = hud;
        this.menu = menu;
        this.terrain = terrain;
        this.camera = camera;
    }

    public void load(String trackName, Game level) {
    }

    public int update(int step, Event keys) {
        return 0;
    }

    public void draw(ChaseCamera camera, Car focus, int viewX, int viewZ, long distanceSq) {
    }

    public void drawOverlay(ChaseCamera camera, Car focus) {
    }

    public void drawHud(Graphics g) {
    }

    public void release() {
    }

    public boolean isFinished() {
        return true;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public SplineNode getCheckpoint(Car car) {
        return null;
    }

    public SplineNode getNextCheckpoint(Car car) {
        return null;
    }

    public Car findRival(Car car) {
        return null;
    }

    public RacerState getProgress(Car car) {
        return progress;
    }

    public int getRespawnAngle(Car car, Vector3 spot) {
        spot.copyFrom(car.body.position);
        return 0;
    }

    public void shift(int dx, int dz) {
    }

    public void restart() {
    }
}
