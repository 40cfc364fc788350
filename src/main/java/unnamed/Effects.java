package unnamed;

/**
 * Particles and skid marks. Particles (smoke, dust, sparks, glows, splinters and debris) live in
 * one pool that moves and ages them in 75 ms steps and reuses the oldest when it is full; skid
 * marks are ground strips left behind drifting wheels. Everything is drawn as quads through
 * SceneRenderer.drawQuads with UV rows of data.bin entry 1, in world units that shift with the
 * world. Positions handed in are pooled vectors, so only their values are kept.
 */
public final class Effects {

    /**
     * Mark quads share the particle quad buffers, so MAX_MARKS must not exceed MAX_PARTICLES.
     */
    private static final int MAX_PARTICLES = 60;
    private static final int MAX_MARKS = 40;

    // particle kinds: the UV row (data.bin entry 1), lifetime in ms, size at birth and at death,
    // gravity per step, and the blending of SceneRenderer's layer flags
    private static final int DUST = 0, SMOKE = 1, HEAVY_SMOKE = 2, SPARK = 3, GLOW = 4, SPLINTER = 5, DEBRIS = 6, FLASH = 7;
    /**
     * draw divides by the lifetime, so it must not be 0. The blending must be 1 or 8, the only
     * values draw passes over. Gravity is taken off vy once per update, whatever the step.
     */
    private static final int[][] KINDS = {
        {4, 1500, 200, 600, 0, 1}, {4, 1500, 250, 700, 0, 1}, {5, 2000, 300, 900, 0, 1}, {6, 600, 80, 40, 40, 8},
        {8, 150, 150, 150, 0, 8}, {11, 1000, 200, 200, 40, 1}, {12, 1500, 250, 250, 40, 1}, {15, 225, 500, 900, 0, 8},
    };
    private static final int MARK_ROW = 7;
    /**
     * Marks expire after 8 s. refresh sets lastAge to this value, which is past the 150 ms join
     * limit.
     */
    private static final int MARK_LIFE = 8000;
    private static final int MARK_WIDTH = 120;

    /**
     * The first particles entries are live and in no order, because remove fills a gap with the
     * last entry.
     */
    private static int[] px, py, pz, vx, vy, vz, age, kind, row;
    private static int particles;

    // skid marks: a ring of ground strips from (ax, az) to (bx, bz) at height my
    private static int[] ax, az, bx, bz, my, markAge;
    private static int marks;
    private static int markHead;
    // the ends of the two wheels' strips, to carry on from while a drift lasts
    private static final int[] lastX = new int[2], lastY = new int[2], lastZ = new int[2], lastAge = new int[2];

    private static boolean dustReady;
    private static int[][] uv;
    private static int[] quadPositions, quadUvs;

    public static void init() {
        px = new int[MAX_PARTICLES];
        py = new int[MAX_PARTICLES];
        pz = new int[MAX_PARTICLES];
        vx = new int[MAX_PARTICLES];
        vy = new int[MAX_PARTICLES];
        vz = new int[MAX_PARTICLES];
        age = new int[MAX_PARTICLES];
        kind = new int[MAX_PARTICLES];
        row = new int[MAX_PARTICLES];
        ax = new int[MAX_MARKS];
        az = new int[MAX_MARKS];
        bx = new int[MAX_MARKS];
        bz = new int[MAX_MARKS];
        my = new int[MAX_MARKS];
        markAge = new int[MAX_MARKS];
        quadPositions = new int[12 * MAX_PARTICLES];
        quadUvs = new int[8 * MAX_PARTICLES];
        clearAll();
        refresh();
    }

    /** Reads the UV rectangles (u, v, width, height) of every row of data.bin entry 1. */
    public static void load(int set) {
        uv = new int[AssetCache.getHeight(1)][4];
        for (int r = 0; r < uv.length; r++) {
            for (int c = 0; c < 4; c++) {
                uv[r][c] = AssetCache.getElement(1, r, c);
            }
        }
    }

    private static void add(int k, int uvRow, int x, int y, int z, int dx, int dy, int dz) {
        int i;
        if (particles < MAX_PARTICLES) {
            i = particles++;
        } else {
            // full: the oldest particle makes room
            i = 0;
            // Order is not kept, so the whole pool is searched for the largest age.
            for (int j = 1; j < MAX_PARTICLES; j++) {
                if (age[j] > age[i]) {
                    i = j;
                }
            }
        }
        px[i] = x;
        py[i] = y;
        pz[i] = z;
        vx[i] = dx;
        vy[i] = dy;
        vz[i] = dz;
        age[i] = 0;
        kind[i] = k;
        row[i] = uvRow;
    }

    private static void add(int k, Vector3 pos, int dx, int dy, int dz) {
        add(k, KINDS[k][0], pos.x, pos.y, pos.z, dx, dy, dz);
    }

    /** A glow that stays where it is put: kind 10 is the braking light. */
    public static void emit(Vector3 pos, int type) {
        add(GLOW, pos, 0, 0, 0);
    }

    /** Damage smoke and dust (types 0, 3, 4 and 7) and sparks (type 6) moving with velocity. */
    public static void emitPath(Vector3 pos, Vector3 velocity, int type) {
        int k = type == 6 ? SPARK : type == 7 ? HEAVY_SMOKE : type == 0 ? DUST : SMOKE;
        add(k, pos, velocity.x, velocity.y, velocity.z);
    }

    /** Skid mark at a drifting rear wheel, joined to that wheel's mark of the last step. */
    public static void addSkidMark(Vector3 wheel, int count) {
        int w = 0;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            long dx = wheel.x - lastX[i];
            long dz = wheel.z - lastZ[i];
            if (dx * dx + dz * dz < best) {
                best = dx * dx + dz * dz;
                w = i;
            }
        }
        // A mark joins the nearest last end only within 2000 units and 150 ms; otherwise only the
        // new end is recorded. An end 1500 units away, marked 75 ms ago, gets a strip.
        if (best >= 2000L * 2000L || lastAge[w] > 150) {
            // a new strip starts in the slot of the wheel that marked least recently
            w = lastAge[0] >= lastAge[1] ? 0 : 1;
        } else {
            int i = markHead;
            // markHead is the next slot to write; once the ring is full, the oldest strip is
            // overwritten.
            markHead = (markHead + 1) % MAX_MARKS;
            if (marks < MAX_MARKS) {
                marks++;
            }
            ax[i] = lastX[w];
            az[i] = lastZ[w];
            bx[i] = wheel.x;
            bz[i] = wheel.z;
            // The whole strip has one height, the mean of both ends.
            my[i] = wheel.y + lastY[w] >> 1;
            markAge[i] = 0;
        }
        lastX[w] = wheel.x;
        lastY[w] = wheel.y;
        lastZ[w] = wheel.z;
        lastAge[w] = 0;
    }

    /** Sparks where two bodies hit, thrown along direction (a car's motion times three). */
    public static void emitCrashSparks(Vector3 point, Vector3 direction) {
        for (int i = 0; i < 4; i++) {
            // Each spark takes a quarter of direction plus a random spread, always thrown upward.
            add(SPARK, point, (direction.x >> 2) + Game2.randomRange(-60, 60), (direction.y >> 2) + Game2.randomRange(20, 100),
                    (direction.z >> 2) + Game2.randomRange(-60, 60));
        }
    }

    /** count pieces of kind type (9: fence splinters) thrown up to spread units a second. */
    public static void spawn(Vector3 pos, int spread, int count, int type) {
        // Spread is per second and particles move once per 75 ms step, so a spread of 2000 gives
        // 150 a step.
        int speed = spread * 75 / 1000;
        for (int i = 0; i < count; i++) {
            add(SPLINTER, pos, Game2.randomRange(-speed, speed), Game2.randomRange(speed >> 1, speed), Game2.randomRange(-speed, speed));
        }
    }

    /** count pieces of a broken prop of the given radius, drawn with UV row resId. */
    public static void spawnDebris(Vector3 pos, int radius, int count, int resId) {
        int speed = radius >> 2;
        for (int i = 0; i < count; i++) {
            // resId is used as the UV row directly, in place of the DEBRIS default.
            add(DEBRIS, resId, pos.x, pos.y, pos.z, Game2.randomRange(-speed, speed), Game2.randomRange(speed >> 1, speed << 1),
                    Game2.randomRange(-speed, speed));
        }
    }

    /** The flash of a prop being hit. */
    public static void playImpact(Vector3 pos, int kind) {
        add(FLASH, pos, 0, 0, 0);
    }

    /** One puff of dust on the ground in the view's focus, at most one a step (see pulse). */
    public static void spawnDust() {
        if (!dustReady || Game.renderer == null) {
            return;
        }
        dustReady = false;
        ChaseCamera camera = (ChaseCamera) SceneRenderer.getActiveCamera();
        Vector3 dir = camera.getCameraPosition();
        // The puff goes 5/4 of the camera vector away from the target, 100 units above the ground.
        int x = camera.target.x + (dir.x * 5 >> 2);
        int z = camera.target.z + (dir.z * 5 >> 2);
        add(DUST, KINDS[DUST][0], x, Game.renderer.heightAt(x, z) + 100, z, Game2.randomRange(-30, 30), 12, Game2.randomRange(-30, 30));
    }

    /** The player's step: allows the next puff of dust. */
    public static void pulse() {
        dustReady = true;
    }

    /** Drops the particles in flight. */
    public static void clear() {
        particles = 0;
    }

    /** Drops the particles and the skid marks. */
    public static void clearAll() {
        clear();
        marks = 0;
        markHead = 0;
    }

    /** Forgets the emitters' last positions, so no mark or puff carries on from before. */
    public static void refresh() {
        lastAge[0] = lastAge[1] = MARK_LIFE;
        dustReady = false;
    }

    public static void update(int step) {
        // A zero step freezes particles, marks and the join timers alike.
        if (step == 0) {
            return;
        }
        // The loop runs backwards because remove moves the last particle into i, and that particle
        // has already been aged.
        for (int i = particles - 1; i >= 0; i--) {
            age[i] += step;
            if (age[i] >= KINDS[kind[i]][1]) {
                remove(i);
                continue;
            }
            px[i] += vx[i];
            py[i] += vy[i];
            pz[i] += vz[i];
            vy[i] -= KINDS[kind[i]][4];
        }
        for (int i = 0; i < MAX_MARKS; i++) {
            markAge[i] += step;
        }
        // Marks are written in age order, so expiry drops the oldest until it reaches one young
        // enough.
        while (marks > 0 && markAge[(markHead - marks + MAX_MARKS) % MAX_MARKS] >= MARK_LIFE) {
            marks--;
        }
        lastAge[0] += step;
        lastAge[1] += step;
    }

    private static void remove(int i) {
        int last = --particles;
        px[i] = px[last];
        py[i] = py[last];
        pz[i] = pz[last];
        vx[i] = vx[last];
        vy[i] = vy[last];
        vz[i] = vz[last];
        age[i] = age[last];
        kind[i] = kind[last];
        row[i] = row[last];
    }

    private static int setUv(int quad, int r) {
        int[] rect = uv[r];
        int o = quad * 8;
        quadUvs[o] = rect[0];
        // Texel edges are inclusive, hence the - 1; the UV corners follow corner's order 0 to 3.
        quadUvs[o + 1] = rect[1] + rect[3] - 1;
        quadUvs[o + 2] = rect[0] + rect[2] - 1;
        quadUvs[o + 3] = rect[1] + rect[3] - 1;
        quadUvs[o + 4] = rect[0] + rect[2] - 1;
        quadUvs[o + 5] = rect[1];
        quadUvs[o + 6] = rect[0];
        quadUvs[o + 7] = rect[1];
        return quad + 1;
    }

    private static void corner(int quad, int c, int x, int y, int z) {
        // Each quad takes twelve ints, three per corner.
        int o = quad * 12 + c * 3;
        quadPositions[o] = x;
        quadPositions[o + 1] = y;
        quadPositions[o + 2] = z;
    }

    /** Draws the skid marks, then the particles of each blending, facing the camera. */
    public static void draw() {
        ChaseCamera camera = (ChaseCamera) SceneRenderer.getActiveCamera();
        int quads = 0;
        for (int n = 0; n < marks; n++) {
            // Newest strip first.
            int i = (markHead - 1 - n + MAX_MARKS) % MAX_MARKS;
            // (dz, -dx) is perpendicular to the strip; scaled to MARK_WIDTH on each side, the
            // strip is 240 wide.
            Vector3 side = Game2.obtainVector(az[i] - bz[i], 0, bx[i] - ax[i]);
            side.normalize();
            side.scale(MARK_WIDTH);
            corner(quads, 0, ax[i] + side.x, my[i], az[i] + side.z);
            corner(quads, 1, bx[i] + side.x, my[i], bz[i] + side.z);
            corner(quads, 2, bx[i] - side.x, my[i], bz[i] - side.z);
            corner(quads, 3, ax[i] - side.x, my[i], az[i] - side.z);
            Game2.releaseVector(side);
            quads = setUv(quads, MARK_ROW);
        }
        if (quads > 0) {
            SceneRenderer.drawQuads(quads, quadPositions, quadUvs, 0, 16, null, -1, true);
        }
        Vector3 right = Game2.obtainBlankVector();
        // right and up span the plane that faces the camera.
        right.cross(camera.getCameraPosition(), Game2.unitY);
        right.normalize();
        Vector3 up = Game2.obtainBlankVector();
        up.cross(right, camera.getCameraPosition());
        // There are two passes, blend 1 and then blend 8, and the buffers are refilled for each.
        for (int blend = 1; blend <= 8; blend += 7) {
            quads = 0;
            for (int i = 0; i < particles; i++) {
                int[] k = KINDS[kind[i]];
                if (k[5] != blend) {
                    continue;
                }
                // Size grows linearly with age: dust at 750 of its 1500 ms is 200 + 400 * 750 /
                // 1500 = 400, so the quad is 800 across.
                int s = k[2] + (k[3] - k[2]) * age[i] / k[1];
                int rx = right.x * s >> 12, ry = right.y * s >> 12, rz = right.z * s >> 12;
                int ux = up.x * s >> 12, uy = up.y * s >> 12, uz = up.z * s >> 12;
                corner(quads, 0, px[i] - rx - ux, py[i] - ry - uy, pz[i] - rz - uz);
                corner(quads, 1, px[i] + rx - ux, py[i] + ry - uy, pz[i] + rz - uz);
                corner(quads, 2, px[i] + rx + ux, py[i] + ry + uy, pz[i] + rz + uz);
                corner(quads, 3, px[i] - rx + ux, py[i] - ry + uy, pz[i] - rz + uz);
                quads = setUv(quads, row[i]);
            }
            if (quads > 0) {
                SceneRenderer.drawQuads(quads, quadPositions, quadUvs, 0, blend, null, -1, true);
            }
        }
        Game2.releaseVector(up);
        Game2.releaseVector(right);
    }

    public static void shiftTrails(int dx, int dz) {
        // All slots are shifted, and so are the last ends, so a strip carries on across a shift.
        for (int i = 0; i < MAX_MARKS; i++) {
            ax[i] += dx;
            az[i] += dz;
            bx[i] += dx;
            bz[i] += dz;
        }
        for (int i = 0; i < 2; i++) {
            lastX[i] += dx;
            lastZ[i] += dz;
        }
        Trail.shiftHistory(dx, dz);
    }

    public static void shiftParticles(int dx, int dz) {
        for (int i = 0; i < particles; i++) {
            px[i] += dx;
            pz[i] += dz;
        }
    }
}
