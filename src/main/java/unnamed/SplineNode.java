/*
 * Places and draws track-side nodes on a terrain heightfield. Each node holds an (x, z) position,
 * a spawn copy to reset to, and an active flag. Activating a node puts it into a two-slot static
 * registry and gives it two collision shapes. Each frame, update uses the squared distance to the
 * viewer to decide whether to draw the node now or flag it for finish(). Drawing shows an optional
 * ring and, for active nodes, a car mesh placed on the terrain. Randomness, the terrain, the
 * matrices and the ring buffers are static and shared by all nodes, so initModel must run before
 * any ring is transformed.
 */
package unnamed;

import java.util.Random;

public final class SplineNode {
    public Vec2 position, point;
    /**
     * Spawn position written by create, and read by reset and fillPoint.
     */
    private Vec2 lastPosition;
    private Vec2 goal;
    /**
     * Set to 1 by update when drawing is deferred; finish draws the node and clears it.
     */
    private byte nearby;
    private short wobble;
    private short wobbleRate;
    public int heading;
    private byte active;
    private int slideTimer; // slide/drift timer, counts down
    private Vec2 velocity;  // slide velocity vector
    /**
     * Must be set before nodes are used; update returns early while it is null, but the other
     * height lookups do not check.
     */
    public static ParticleConfig terrain;
    private static Random random = new Random();
    private static int[] modelVertices = null;
    private static int[] indicesA = null;
    private static int[] indicesB = null;
    private static int[] indicesC = null;
    /**
     * Scratch buffer of 72 ints (24 vertices) that is overwritten for each ring drawn.
     */
    private static int[] projected = null;
    private static final SceneTransform matrix = new SceneTransform();
    private static boolean ringsShown = false;
    private MotionState2[] shadows;             // front and rear collision shapes
    private static SplineNode[] registry = new SplineNode[2];
    /**
     * Reassigned by every constructor, so all nodes draw through the matrix made by the latest
     * one.
     */
    private static SceneTransform worldMatrix = null;

    public SplineNode() {
        // Both names refer to the same Vec2, so moving one moves the other.
        point = position = new Vec2();
        lastPosition = new Vec2();
        goal = new Vec2();
        wobble = 0;
        wobbleRate = 200;
        heading = -1;
        shadows = new MotionState2[2];
        velocity = new Vec2();
        worldMatrix = new SceneTransform();
    }

    public static void configure(int seed) {
        // Reseeding the shared generator makes the heading jitter of create and setValue repeat
        // for the same seed.
        random.setSeed(seed);
    }

    public final void setTangent(Vec2 goalPos) {
        goal.copyFrom(goalPos);
    }

    /**
     * Returns true when there is no goal or the node is inactive. Otherwise it returns true only
     * when position minus the point faces against goal, that is, when the point lies beyond the
     * node along goal.
     */
    public final boolean isNear(int px, int py) {
        if (goal.isEqualTo(Vec2.ORIGIN)) {
            return true;
        }
        if (!isActive()) {
            return true;
        }
        Vec2 diff = Game2.copyOfPoint(position);
        diff.subtract(px, py);
        boolean nearNode = diff.dot(goal) < 0L;
        Game2.releasePoint(diff);
        return nearNode;
    }

    private static final int putTriple(int[] arr, int idx, int x, int y, int z) {
        arr[idx++] = x;
        arr[idx++] = y;
        arr[idx++] = z;
        return idx;
    }

    private static final int putPair(int[] arr, int idx, int u1, int u2) {
        arr[idx++] = u1;
        arr[idx++] = u2;
        return idx;
    }

    private static final void buildModel() {
        int angle;
        int i;
        // projected is allocated even when the model already exists, and its length fixes
        // modelVertices at 72 ints.
        if (projected == null) {
            projected = new int[72];
        }
        if (modelVertices != null) {
            return;
        }
        modelVertices = new int[projected.length];
        indicesA = new int[48];
        indicesC = new int[48];
        indicesB = new int[48];
        angle = 0;
        int vi = 0;
        int ti = 0;
        // the three texture coordinate sets share one index
        for (i = 0; i < 6; ++i) {
            int cx = Game2.cosFixed(angle);
            int cz = Game2.sinFixed(angle);
            vi = putTriple(modelVertices, vi, cx, 0, cz);
            putPair(indicesA, ti, 80, 63);
            putPair(indicesC, ti, 88, 63);
            ti = putPair(indicesB, ti, 88, 63);
            vi = putTriple(modelVertices, vi, cx, 6000, cz);
            putPair(indicesA, ti, 80, 28);
            putPair(indicesC, ti, 88, 28);
            ti = putPair(indicesB, ti, 88, 28);
            angle += 682;

            // 682 × 6 = 4092, so the last segment snaps back to angle 0 and ends exactly on the
            // first column, closing the ring.
            if (i == 5) {
                angle = 0;
            }
            cx = Game2.cosFixed(angle);
            cz = Game2.sinFixed(angle);

            vi = putTriple(modelVertices, vi, cx, 6000, cz);
            putPair(indicesA, ti, 87, 28);
            putPair(indicesC, ti, 95, 28);
            ti = putPair(indicesB, ti, 95, 28);
            vi = putTriple(modelVertices, vi, cx, 0, cz);
            putPair(indicesA, ti, 87, 63);
            putPair(indicesC, ti, 95, 63);
            ti = putPair(indicesB, ti, 95, 63);
        }
    }

    public static void initModel() {
        buildModel();
        AssetCache.getModel(5);
    }

    public final void setValue(int heading) {
        // Jitters the heading by nextBounded(random, 1024) − 512, then starts a 3500-unit slide
        // whose per-step velocity is a quarter of the cos/sin value.
        int heading2 = heading + Game2.nextBounded(random, 1024) - 512;
        slideTimer = 3500;
        velocity.x = Game2.cosFixed(heading2) >> 2;
        velocity.y = Game2.sinFixed(heading2) >> 2;
    }

    public final void drift(int dt) {
        if (slideTimer <= 0) {
            return;
        }
        // Velocity is added once per call whatever dt is, and dt only shortens the timer.
        slideTimer -= dt;
        position.add(velocity);
    }

    public final void setPosition(int x, int z) {
        position.x = x;
        position.y = z;
    }

    public static final SplineNode create(Vec2 pos, Vec2 dir, int speed, boolean spread) {
        // The heading is recovered from dir.x through asin and mirrored when dir.y is negative.
        // dir is then overwritten with the vector for that heading, so the caller's vector
        // changes.
        int heading = 1024 - Game2.asinFixed(dir.x);
        if (dir.y < 0) {
            heading = -heading;
        }
        if (spread) {
            heading += Game2.nextBounded(random, 1024) - 512;
        }
        dir.x = Game2.cosFixed(heading);
        dir.y = Game2.sinFixed(heading);
        SplineNode car = new SplineNode();
        // The offset is dir scaled by speed with a 12-bit shift; with dir.x = 4096 and speed 2000,
        // the node lands 2000 units from pos.
        car.position.x = pos.x + (dir.x * speed >> 12);
        car.position.y = pos.y + (dir.y * speed >> 12);
        car.lastPosition.copyFrom(car.position);
        return car;
    }

    public static final SplineNode create(int x, int y) {
        SplineNode car = new SplineNode();
        car.position.set(x, y);
        car.lastPosition.copyFrom(car.position);
        return car;
    }

    public final void fillPoint(Vector3 out) {
        // Uses the spawn point, unlike sampleInto, which uses the current position.
        int x = lastPosition.x;
        int z = lastPosition.y;
        out.set(x, terrain.heightAt(x, z), z);
    }

    public final void sampleInto(Vector3 out) {
        int x = position.x;
        int z = position.y;
        out.set(x, terrain.heightAt(x, z), z);
    }

    private void renderBody() {
        matrix.reset();
        matrix.translate(position.x, terrain.heightAt(position.x, position.y), position.y);
        matrix.rotate(0, heading + 2048, 0);
        SceneRenderer.acquireCarMesh(5, matrix, 0, 1);
    }

    private void updateShadows(boolean active) {
        if (!active) {
            shadows[0] = null;
            shadows[1] = null;
            return;
        }
        // Both shapes are created together, so checking the first is enough; deactivation nulls
        // both, so reactivating rebuilds them.
        if (shadows[0] == null) {
            for (int i = 0; i < 2; ++i) {
                shadows[i] = new MotionState2();
                shadows[i].radius = 1000;
                shadows[i].bodyHeight = 3000;
            }
        }
        // The shape centres lie 4600 units ahead of and behind the node on its local z axis. They
        // are rotated by the same heading as the body and lifted to the ground height under the
        // node's centre.
        Vector3 front = Game2.obtainVector(0, 0, -4600);
        Vector3 rear = Game2.obtainVector(0, 0, 4600);
        int groundY;
        matrix.reset();
        matrix.rotate(0, heading + 2048, 0);
        groundY = terrain.heightAt(position.x, position.y);
        Vector3 wa = matrix.transformPoint(front);
        wa.add(position.x, groundY, position.y);
        Vector3 wb = matrix.transformPoint(rear);
        wb.add(position.x, groundY, position.y);
        shadows[0].setPosition(wa.x, wa.y, wa.z);
        shadows[1].setPosition(wb.x, wb.y, wb.z);
        Game2.releaseVector(rear);
        Game2.releaseVector(front);
    }

    public final boolean hitTest(Creature creature) {
        // Checks the front shape, then the rear, and stops at the first that reports contact.
        for (int i = 0; i < shadows.length; ++i) {
            creature.collideShape(shadows[i]);
            if (Creature.hasContact(Creature.getResult())) {
                return true;
            }
        }
        return false;
    }

    public final void setLocked(boolean active) {
        // slot becomes this node's registry index and open the first empty index; an already
        // registered node is not added twice.
        int slot = -1;
        int open = -1;
        this.active = (byte) (active ? 1 : 0);
        updateShadows(active);
        for (int i = 0; i < 2; ++i) {
            if (registry[i] == this) {
                slot = i;
            }
            if (registry[i] == null && open == -1) {
                open = i;
            }
        }
        if (active && slot == -1) {
            registry[open] = this;
        }
        if (!active && slot != -1) {
            registry[slot] = null;
        }
    }

    public final boolean isActive() {
        return active == 1;
    }

    private void transform(int scale, boolean stagger, int offset) {
        int sign;
        for (int i = 0; i < projected.length; ++i) {
            // Scale works in 4096ths, so scale 2048 halves every coordinate.
            projected[i] = modelVertices[i] * scale >> 12;
        }
        // Every vertex gets a 500 lift, but only vertices whose model y is non-zero (the tops)
        // also get offset. With stagger the sign flips for each 6-int column pair, so column tops
        // alternate between +offset and −offset.
        if (stagger) {
            sign = -1;
            for (int i = 0; i < projected.length; i += 6) {
                sign = -sign;
                projected[1 + i] += 500 + sign * (modelVertices[1 + i] == 0 ? 0 : offset);
                projected[4 + i] += 500 + sign * (modelVertices[4 + i] == 0 ? 0 : offset);
            }
        } else
        for (int i = 0; i < projected.length; i += 6) {
            projected[1 + i] += 500 + (modelVertices[1 + i] == 0 ? 0 : offset);
            projected[4 + i] += 500 + (modelVertices[4 + i] == 0 ? 0 : offset);
        }
        // With a world matrix, the node's position and ground height go into the matrix and the
        // vertices stay local.
        if (worldMatrix != null) {
        worldMatrix.reset();
            worldMatrix.translate(position.x, terrain.heightAt(position.x, position.y), position.y);
        } else
        for (int i = 0; i < projected.length; i += 6) {
            projected[i] += position.x;
            projected[i + 2] += position.y;
            projected[1 + i] += terrain.heightAt(projected[i], projected[i + 2]);
            projected[3 + i] += position.x;
            projected[5 + i] += position.y;
            projected[4 + i] += terrain.heightAt(projected[3 + i], projected[5 + i]);
        }
    }

    public static void toggleRings() {
        ringsShown = !ringsShown;
    }

    public static boolean areRingsShown() {
        return ringsShown;
    }

    private void drawScaledRing(boolean large, int scale, boolean stagger, int offset) {
        if (scale <= 0) {
            return;
        }
        transform(scale, stagger, offset);
        drawMesh(large);
    }

    /**
     * The ring is drawn only when shown globally and when the caller passes large. It then uses
     * indicesA and Game.getBonus() as scale.
     */
    private void drawRing(boolean large) {
        if (!ringsShown || !large) {
            return;
        }
        drawScaledRing(false, Game.getBonus(), false, 500);
    }

    private static void drawMesh(boolean large) {
        int[] indices;
        if (large) {
            indices = indicesB;
        } else {
            indices = indicesA;
        }
        SceneRenderer.drawQuads(6, projected, indices, 0, 8, worldMatrix, -1, false);
    }

    public final void finish(boolean large) {
        // Does nothing unless update deferred this node; clearing the flag first means each
        // deferral draws only once.
        if (nearby == 0) {
            return;
        }
        nearby = 0;
        drawRing(large);
        if (!isActive()) {
            return;
        }
        renderBody();
    }

    public final void update(boolean large, int x, int z, long timerArg) {
        if (terrain == null) {
            return;
        }
        if (!isActive()) {
            // Starting from 0 with rate 200, wobble reaches 1000 after five updates, clamps there,
            // and the rate turns to −200.
            wobble += wobbleRate;
            if (wobble >= 1000) {
                wobble = 1000;
                wobbleRate = (short) -wobbleRate;
            } else if (wobble <= -1000) {
                wobble = -1000;
                wobbleRate = (short) -wobbleRate;
            }
        }
        // Long arithmetic keeps the squared distance from overflowing int once a component passes
        // 46340.
        long dx = position.x - x;
        long dz = position.y - z;
        long normDInt = dx * dx + dz * dz;
        nearby = 0;
        // in range: draw now, or defer to finish() when close enough
        if (normDInt < 1073741824L) {
            // For example, dx = 20000 and dz = 0 give 400000000, which is below 1073741824
            // (32768²). Subtracting 268435456 (16384²) leaves 131564544, so the draw is deferred
            // when timerArg is at least that.
            if (normDInt - 268435456L <= timerArg) {
                nearby = 1;
                return;
            }
            drawRing(large);
            if (isActive()) {
                renderBody();
            }
        }
    }

    /**
     * Moves the node and, when present, both collision shapes by the same delta so they stay
     * aligned; lastPosition is not changed.
     */
    public final void setBlend(int dx, int dz) {
        position.x += dx;
        position.y += dz;
        if (shadows[0] != null) {
            shadows[0].translate(dx, dz);
            shadows[1].translate(dx, dz);
        }
    }

    public final void reset() {
        position.copyFrom(lastPosition);
    }

    public static final void resetAll() {
        // Only empties the registry slots; nodes keep their active flags and shapes.
        for (int i = 0; i < 2; ++i) {
            registry[i] = null;
        }
    }

    /**
     * Returns the live array, so callers see later registrations and setLocked sees any writes
     * callers make.
     */
    public static final SplineNode[] getRegistry() {
        return registry;
    }
}
