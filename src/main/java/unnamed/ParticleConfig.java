package unnamed;

import java.util.Random;

/**
 * The terrain: heights and normals at any world point, the environment, and the ground drawn
 * through SceneRenderer's batch.
 */
public final class ParticleConfig {

    /** UV shorts written per ground tile. */
    public static final int width = 8;
    public static Random random;
    public static int[][] ditherMatrix;

    public int size;
    public int viewSize;
    public int spawnLimit;
    public int skyIndex;
    public int language;
    public int timeStep;
    public int variant;
    public int cooldownFrames;
    public int filledQuads;

    private byte[] heights;
    private byte[] tiles;
    private int cells;

    public static void init() {
        random = new Random();
    }

    public void setTerrain(byte[] heights, byte[] tiles, byte[] light, int cells) {
        this.heights = heights;
        this.tiles = tiles;
        this.cells = cells;
        this.size = cells << 11;
        this.viewSize = this.size;
        this.spawnLimit = cells;
    }

    public void setMode(int environment) {
        skyIndex = environment;
        language = environment;
        timeStep = environment;
    }

    public int heightAt(int x, int z) {
        return 0;
    }

    public int height(int x, int z) {
        return heightAt(x, z);
    }

    public void normalAt(int x, int z, Vector3 out) {
        out.set(0, 4096, 0);
    }

    public void position(int x, int z, Vector3 out) {
        normalAt(x, z, out);
    }

    public void applyTo(Vector3 v, int offset) {
        v.y = heightAt(v.x, v.z) + offset;
    }

    public void draw(ChaseCamera camera, int a, int b, int viewX, int viewZ, int yaw, boolean c, CollisionTest objects) {
    }
}
