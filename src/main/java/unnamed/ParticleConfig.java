package unnamed;

import java.util.Random;

/**
 * The terrain of the level: a heightfield of 2048-unit cells that repeats with the map (heights
 * are byte heights times 64), the environment it belongs to, and the ground drawn around the
 * camera through SceneRenderer's tile batch. Each cell is two triangles split from (x + 1, z) to
 * (x, z + 1), the same as the drawn tile.
 */
public final class ParticleConfig {

    /** UV shorts per ground tile: four corners, u and v each. */
    public static final int width = 8;
    public static Random random;
    /** Per pattern and column, the texel step that noise adds to a tile's UVs. */
    public static int[][] ditherMatrix;

    /** Side of the map in world units; the world repeats with this period. */
    public int size;
    public int viewSize;
    /** Side of the map in cells. */
    public int spawnLimit;
    /** Environment 0 mudland, 1 desert, 2 winter: sky, tree and prop sets. */
    public int skyIndex;
    /** Column pair of the prop models in data.bin entry 0. */
    public int propSet;
    /** Column of the tree models in data.bin entry 5. */
    public int treeSet;
    /** Surface row of Ragdoll's grip table. */
    public int variant;
    /** The cars' stat tier. */
    public int statTier;
    /** Ground tiles written for this frame. */
    public int filledQuads;

    private byte[] heights;
    private byte[] tiles;
    private int mask;
    private final SceneTransform transform = new SceneTransform();

    /** Ground tiles drawn per side of the square around the view, at most 200 in all. */
    private static final int SPAN = 14;

    public static void init() {
        random = new Random();
        ditherMatrix = new int[][] {{1, 1, -1, 1, -1, -1, 1, -1}, {1, -1, 1, 1, -1, 1, -1, -1}};
    }

    /**
     * Takes the heights and tile indices of Terrain2, cells by cells with x the fast index.
     */
    public void setTerrain(byte[] heights, byte[] tiles, byte[] light, int cells) {
        this.heights = heights;
        this.tiles = tiles;
        // Wrapping by mask needs cells to be a power of two; 64 cells give mask 63 and size 64 <<
        // 11 = 131072.
        this.mask = cells - 1;
        this.size = cells << 11;
        this.viewSize = this.size;
        this.spawnLimit = cells;
    }

    public void setMode(int environment) {
        skyIndex = environment;
        propSet = environment;
        treeSet = environment;
        variant = environment;
        statTier = environment;
    }

    private int corner(int cx, int cz) {
        // Heights are unsigned, so byte 0xff gives 255 * 64 = 16320 rather than a negative height.
        return (heights[(cx & mask) + (cz & mask) * (mask + 1)] & 0xff) << 6;
    }

    public int heightAt(int x, int z) {
        // The arithmetic shift floors negative x too, and corner wraps the cell index.
        int cx = x >> 11;
        int cz = z >> 11;
        int fx = x & 2047;
        int fz = z & 2047;
        int h1 = corner(cx + 1, cz);
        int h3 = corner(cx, cz + 1);
        // Lower triangle, nearer corner (cx, cz); fx 1024, fz 512, h0 0, h1 640, h3 0 gives 320.
        if (fx + fz <= 2048) {
            int h0 = corner(cx, cz);
            return h0 + ((h1 - h0) * fx + (h3 - h0) * fz >> 11);
        }
        int h2 = corner(cx + 1, cz + 1);
        // Upper triangle, measured back from corner (cx + 1, cz + 1) so both halves meet on the
        // diagonal.
        return h2 + ((h3 - h2) * (2048 - fx) + (h1 - h2) * (2048 - fz) >> 11);
    }

    public int height(int x, int z) {
        return heightAt(x, z);
    }

    /**
     * The unit upward normal of the triangle under (x, z).
     */
    public void normalAt(int x, int z, Vector3 out) {
        int cx = x >> 11;
        int cz = z >> 11;
        int h1 = corner(cx + 1, cz);
        int h3 = corner(cx, cz + 1);
        if ((x & 2047) + (z & 2047) <= 2048) {
            int h0 = corner(cx, cz);
            // The y of 2048 is the cell side, which keeps the slope ratio before normalizing.
            out.set(h0 - h1, 2048, h0 - h3);
        } else {
            int h2 = corner(cx + 1, cz + 1);
            out.set(h3 - h2, 2048, h1 - h2);
        }
        out.normalize();
    }

    /** Puts v on the ground, offset units above it. */
    public void applyTo(Vector3 v, int offset) {
        v.y = heightAt(v.x, v.z) + offset;
    }

    /**
     * Writes the ground tiles of a square of cells ahead of the view point into the batch and
     * draws it. Plain tiles are turned and dithered by their cell, so the ground does not repeat
     * visibly; transition tiles keep their orientation.
     */
    public void draw(ChaseCamera camera, int a, int b, int viewX, int viewZ, int yaw, boolean c, CollisionTest objects) {
        Vector3 ahead = camera.getCameraPosition();
        // The camera offset times three moves the square ahead of the view; SPAN / 2 centres it.
        int firstX = (viewX + ahead.x * 3 >> 11) - SPAN / 2;
        int firstZ = (viewZ + ahead.z * 3 >> 11) - SPAN / 2;
        int[] uv = AssetCache.getIntArray(2);
        int cells = mask + 1;
        int quad = 0;
        for (int j = 0; j < SPAN; j++) {
            for (int i = 0; i < SPAN; i++) {
                int cx = firstX + i;
                int cz = firstZ + j;
                int x0 = cx & mask;
                int z0 = cz & mask;
                int x1 = cx + 1 & mask;
                int z1 = cz + 1 & mask;
                // Positions are relative to cell (firstX, firstZ); the transform below adds that
                // origin back.
                SceneRenderer.writeQuadPositions(quad * 12, i << 11, j << 11, x0 + z0 * cells, x1 + z0 * cells,
                        x1 + z1 * cells, x0 + z1 * cells, heights);
                int tile = tiles[x0 + z0 * cells] & 0xff;
                if (tile % 15 == 0) {
                    // The turn comes from the wrapped cell, so a cell keeps its turn between
                    // frames.
                    int turn = (x0 * 7 + z0 * 13) & 3;
                    SceneRenderer.writeTexRow(quad * width, uv, tile * width, turn * 2, x0 + z0 & 1, z0 & 1);
                } else {
                    SceneRenderer.writeRow(quad * width, uv, tile * width);
                }
                quad++;
            }
        }
        // SPAN * SPAN is 196 tiles, within the batch's 200.
        filledQuads = quad;
        transform.reset();
        transform.translate(firstX << 11, 0, firstZ << 11);
        SceneRenderer.updateBatch(this, transform, 0);
    }
}
