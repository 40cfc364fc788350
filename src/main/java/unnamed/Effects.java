package unnamed;

/**
 * Particles, skid marks, sparks, dust and debris.
 */
public final class Effects {

    public static void init() {
    }

    public static void load(int set) {
    }

    public static void emit(Vector3 pos, int kind) {
    }

    public static void emitPath(Vector3 pos, Vector3 velocity, int type) {
    }

    public static void emitSparks(Vector3 wheel, int count) {
    }

    public static void link(Vector3 point, Vector3 direction) {
    }

    public static void spawn(Vector3 pos, int spread, int count, int type) {
    }

    public static void spawnDebris(Vector3 pos, int radius, int count, int resId) {
    }

    public static void playImpact(Vector3 pos, int kind) {
    }

    public static void spawnDust() {
    }

    public static void pulse() {
    }

    public static void clear() {
    }

    public static void clearAll() {
    }

    public static void refresh() {
    }

    public static void update(int step) {
    }

    public static void draw() {
    }

    public static void shiftTrails(int dx, int dz) {
        Trail.shiftHistory(dx, dz);
    }

    public static void shiftParticles(int dx, int dz) {
    }
}
