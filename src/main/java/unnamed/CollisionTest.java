/*
 * Manages a fixed-capacity pool of scene units (billboards, fences and vehicle bodies) that either
 * loadFromResource parses from a binary resource or init scatters from a seed. Every loaded or
 * generated object is also appended to the shared units array, and the per-frame methods walk that
 * array up to unitCount. Each frame, collectNearby culls units by distance and camera direction,
 * renders far visible units at once and flags nearer ones as deferred. refreshUnits must follow to
 * draw the deferred units and clear their flags. Grounded visible units are tracked in the 16-slot
 * topUnits/topTimes pair.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class CollisionTest {

    /**
     * Block type codes that loadFromResource reads past record by record instead of parsing.
     */
    public static final int[] sizes = {
            3, 4
    };

    /**
     * Holds up to 300 sprites; loadSprites indexes by record number, so a block with more records
     * throws, and loadSprites catches and prints the exception.
     */
    private Billboard[] sprites = new Billboard[300];
    private int spriteCount;
    /**
     * Holds up to 200 fences; each fence block restarts at index 0, so a later fence block
     * overwrites these entries, while the earlier fences stay in units.
     */
    private Fence[] fences = new Fence[200];
    private int fenceCount;

    /**
     * Allocated with 80 slots; towerCount carries across tower blocks, so types 6, 7 and 8 share
     * this array in load order.
     */
    public VehicleBody[] towers;
    private int towerCount;

    /**
     * Every unit of every kind goes through addUnit into this array, so the 400 slots are shared
     * by sprites, fences and towers together.
     */
    private Drivable[] units = new Drivable[400];
    public int unitCount;
    /**
     * True only after init; loadFromResource clears it, so loaded layouts are never wrapped around
     * the camera target.
     */
    private boolean wrapPositions;
    private ParticleConfig camera;
    /**
     * Next free index into topUnits/topTimes; collectNearbyIn resets it to 0 each frame.
     */
    private int slot;

    public Drivable[] topUnits;
    public long[] topTimes;

    /**
     * Static two-slot scratch: [0] holds the block type and [1] holds the record count, and it is
     * passed to the loaders as bbi. Being static, it is shared by every instance.
     */
    private static int[] versionBuffer = new int[2];

    public CollisionTest() {
        towers = new VehicleBody[80];
        topUnits = new Drivable[16];
        topTimes = new long[16];
    }

    /**
     * Passes each of the four arrays to Game2.clearArray, then asks for garbage collection.
     * unitCount and the other counters stay unchanged; loadFromResource and init reset them.
     */
    public final void releaseAll() {
        Game2.clearArray(sprites);
        Game2.clearArray(fences);
        Game2.clearArray(units);
        Game2.clearArray(towers);
        System.gc();
    }

    /**
     * Returns the next signed short from source, or -1 when the read throws; a count of -1 makes
     * every caller's record loop run zero times.
     */
    private static int readShortSafe(DataInputStream source, int value) {
        value = -1;
        try {
            value = source.readShort();
        } catch (Exception e) {
            String message = "E>verifyType()" + e.getMessage();
        }
        return value;
    }

    /**
     * The resource is a sequence of blocks: a type byte, a short count, then that many 9-byte
     * records. Type 0 is sprites, 1 and 9 are fences, and 6 to 8 are towers. wrapPositions stays false,
     * so positions are not wrapped around the target.
     */
    public final void loadFromResource(String path, ParticleConfig newCamera) {
        camera = newCamera;
        // Counters restart at 0 so new units overwrite the old pool from the front.
        unitCount = 0;
        slot = 0;
        towerCount = 0;
        wrapPositions = false;
        DataInputStream input = null;
        try {
            input = new DataInputStream(this.getClass().getResourceAsStream(path));
			// Each pass consumes one 3-byte header (type byte plus short count) and then that
			// block's records, until available reports nothing left.
			while (input.available()>0) {
                versionBuffer[0] = input.readByte();
                versionBuffer[1] = readShortSafe(input, versionBuffer[0]);
                // Skipped blocks still have their records consumed, which keeps the stream aligned
                // on the next header.
                if (isSkipType(versionBuffer[0])) {
                    skipRecords(input, versionBuffer[1]);
                } else {
                    switch (versionBuffer[0]) {
                        case 0:
                            loadSprites(input, newCamera, versionBuffer);
                            break;
                        case 1:
                            loadFences(input, newCamera, versionBuffer);
                            break;
                        case 6:
                            loadTowers(input, newCamera, versionBuffer);
                            break;
                        case 7:
                            loadTowers(input, newCamera, versionBuffer);
                            break;
                        case 9:
                            loadFences(input, newCamera, versionBuffer);
                            break;
                        case 8:
                            loadTowers(input, newCamera, versionBuffer);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Errors from close are swallowed, including the one raised when no resource
                // stream was opened.
                input.close();
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    private void addUnit(Drivable unit) {
        // Has no capacity check of its own; a 401st unit throws ArrayIndexOutOfBoundsException
        // from the array store.
        units[unitCount++] = unit;
    }

    /**
     * Consumes one 9-byte record (1 + 4 + 4). An IOException is swallowed, and the caller carries
     * on from wherever the stream stopped.
     */
    private static void skipRecord(DataInputStream input) {
        try {
            input.read();
            input.readInt();
            input.readInt();
        } catch (IOException ioe) {
        }
    }

    private void loadSprites(DataInputStream stream, ParticleConfig terrainConfig, int[] bbi) {
        try {
            // spriteCount becomes this block's record count, and sprites are stored from index 0.
            spriteCount = bbi[1];
            int currentUserStamp = 0;
            // The fixed seed 109 makes every load give the same sprite shapes and modes in record
            // order.
            Random random = new Random(109);
            final int minCycleSpacing = 1024 << 2;
            int accumulatedSpacing = 0;
            int spawnCount = 0;

            for (int i = 0; i < bbi[1]; i++) {
                if (accumulatedSpacing < minCycleSpacing) {
                    if (spawnCount < spriteCount) {
                        // The shape is drawn before the record is read, so the random sequence
                        // follows the record order, not the positions.
                        sprites[i] = createSprite(random);
                        // Picks mode 0 or 1.
                        int randomDirection = Game2.nextBounded(random, 2);
                        sprites[i].setMode(randomDirection);
                        addUnit(sprites[i]);
                        byte spriteType = (byte) stream.read();
                        int spriteX = stream.readInt();
                        int spriteZ = stream.readInt();
                        accumulatedSpacing += 0;

                        // Records store grid coordinates; shifting by 11 multiplies by 2048, so
                        // grid x 5 becomes world x 10240.
                        spriteX <<= 11;
                        spriteZ <<= 11;
                        // The height is sampled at the world position, so the sprite sits on the
                        // terrain surface.
                        int spriteY = terrainConfig.heightAt(spriteX, spriteZ);

                        sprites[i].setOffset(spriteX, spriteY, spriteZ);
                        spawnCount++;
                    } else {
                        accumulatedSpacing -= minCycleSpacing;
                        skipRecord(stream);
                    }
                } else {
                    accumulatedSpacing -= minCycleSpacing;
                    skipRecord(stream);
                }
                accumulatedSpacing += 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTowers(DataInputStream input, ParticleConfig config, int[] bbi) {
        try {
            int towerType = bbi[0];
            int nTowers = bbi[1];
            // Block types 6, 7 and 8 map to models 0, 1 and 2.
            int modelId = 6;
            // Records are appended after towers from earlier blocks: with towerCount 3 and 4
            // records, slots 3 to 6 are filled.
            int upToValue = towerCount + nTowers;
            for (int i = towerCount; i < upToValue; i++) {
                byte towerType1 = (byte) input.read();
                int towerX = input.readInt() << 11;
                int towerZ = input.readInt() << 11;
				switch (towerType) {
					case 6 : {modelId=0; break;}
					case 7 : {modelId=1; break;}
					case 8 : {modelId=2; break;}
				}
                // The fourth argument is drawn again for each tower, so towers in the same block
                // differ there.
                towers[i] = new VehicleBody(towerX, towerZ, modelId, Game2.randomRange(0, 4096), true, config);
                addUnit(towers[i]);
            }
            // towerCount advances only after the whole block; if a read throws midway, the towers
            // already stored stay in units but are not counted here.
            towerCount = upToValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of sizes; true means loadFromResource skips the block.
     */
    private static boolean isSkipType(int type) {
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == type) {
                return true;
            }
        }
        return false;
    }

    private void skipRecords(DataInputStream input, int count) {
        for (int i = 0; i < count; i++) {
            skipRecord(input);
        }
    }

    private void loadFences(DataInputStream input, ParticleConfig config, int[] bbi) {
        int i = 0;
        try {
            int type = bbi[0];
            fenceCount = bbi[1];
            int f = 0;
            for (; i < fenceCount; i++) {
                byte fenceType = (byte) input.read();
                // Block type 9 passes true as the second Fence argument and type 1 passes false.
                fences[i] = new Fence(fenceType, type == 9);
                addUnit(fences[i]);
                int fenceX = input.readInt() << 11;
                int fenceZ = input.readInt() << 11;
                int fenceY = config.heightAt(fenceX, fenceZ);
                // The static Fence.terrain is set to the current config before setPosition and
                // updateMotion run for each fence.
                Fence.terrain = config;
                fences[i].setPosition(fenceX, fenceY, fenceZ);
                fences[i].updateMotion();
            }
        } catch (Exception e) {
            // i reports how many fences were fully set up before the failure.
            System.out.println("ERROR loading fences: " + i + "/" + fenceCount);
            e.printStackTrace();
        }
    }

    /**
     * Sizes are in 1/4096 units: depth runs 4096 to 6143, and height is depth plus -2048..2047.
     * Height 4096 gives bodyHeight 2800, and depth 4096 gives radius 512. Reordering the
     * nextBounded calls changes every layout produced from a given seed.
     */
    private static Billboard createSprite(Random r) {
        int seed = Game2.nextBounded(r, 2048);
        int randomness = Game2.nextBounded(r, 4096) - 2048;
        int width = Game2.nextBounded(r, 3072);
        Billboard b = new Billboard();
        b.yaw = (short) width;
        b.depth = (short) (4096 + seed);
        b.height = (short) (4096 + seed + randomness);
        b.bodyHeight = 2800 * b.height >> 12;
        b.radius = 512 * b.depth >> 12;
        return b;
    }

    /**
     * Places 60 sprites on distinct cells of a spawnLimit by spawnLimit grid, using randomness as
     * the seed, so equal seeds give equal layouts.
     */
    private void generate(int randomness) {
        spriteCount = 60;
        Random r = new Random(randomness);
        int i;
        int sx;
        int sz;

        int gridSize = camera.spawnLimit;
        for (i = 0; i < spriteCount; i++) {
            sprites[i] = createSprite(r);
            // pick a grid cell that no unit occupies yet
            do {
                sx = Game2.nextBounded(r, gridSize);
                sz = Game2.nextBounded(r, gridSize);
            } while (hasUnitAt(sx, sz));
            // The sprite is registered only after its cell is chosen, so the search never tests
            // the sprite's own unset position.
            addUnit(sprites[i]);

            int mode = Game2.nextBounded(r, 2);
            sprites[i].setMode(mode);

            // Converts the cell back to world units with the same factor of 2048 that hasUnitAt
            // removes.
            int x = sx << 11;
            int z = sz << 11;
            int y = camera.heightAt(x, z);
            sprites[i].setOffset(x, y, z);
        }
    }

    public final void init(ParticleConfig newCamera, int randomness) {
        // The previous pool is not released here; counters restart at 0 and generate overwrites
        // slots from the front.
        camera = newCamera;
        towerCount = 0;
        unitCount = 0;
        fenceCount = 0;

        spriteCount = 0;
        slot = 0;
        // wrapPositions set to true turns on position wrapping in collectNearbyIn.
        wrapPositions = true;

        generate(randomness);
    }


    /**
     * The first 16 calls after slot is reset fill the slots. After that, the entry with the
     * largest time is overwritten, even when the new time is larger: with times up to 900, a new
     * time of 1000 replaces the 900 entry.
     */
    private void recordTopUnit(Drivable unit, long time) {
        int n = 16;

        if (slot < n) {
            topUnits[slot] = unit;
            topTimes[slot] = time;
            slot++;
        } else {
            // replace the farthest recorded unit
            long maxTime = 0;
            int maxIndex = 0;
            for (int i1 = 0; i1 < n; i1++) {
                if (topTimes[i1] > maxTime) {
                    maxTime = topTimes[i1];
                    maxIndex = i1;
                }
            }
            topTimes[maxIndex] = time;
            topUnits[maxIndex] = unit;
        }
    }

    /**
     * Walks all 80 slots instead of towerCount, skips null slots, and simulates each tower against
     * the current camera config.
     */
    public final void refreshTowers(int time) {
        for (int i = 0; i < towers.length; i++) {
            if (towers[i] == null) {
                continue;
            }
            towers[i].simulate(camera);
        }
    }

    /**
     * Runs the visibility pass over every unit registered so far.
     */
    public final void collectNearby(ChaseCamera cam, int zoomField, int lastPerspectiveZ, long z2) {
        collectNearbyIn(cam, zoomField, lastPerspectiveZ, z2, units, unitCount);
    }

    /**
     * Resets slot and sets margin, which isWithinRange relies on, so this must run first. Visible
     * units with distanceSquared - 0x10000000 > j render now. Nearer ones are flagged with
     * setDeferred and drawn later by refreshUnits, which must follow.
     */
    private void collectNearbyIn(ChaseCamera cam, int zoomField, int lastPerspectiveZ, long j, Drivable[] unitArray, int count) {
        // A fresh frame starts with an empty top-unit list.
        slot = 0;
        // Half the view size sets the wrap window: with viewSize 8192, positions fold into target
        // ±4096.
        int v = camera.viewSize >> 1;
        margin = v;
        for (int i = 0; i < count; i++) {
            Drivable unit = unitArray[i];
            Vector3 position = unit.getPosition();
            Vector3 target = cam.target;
            Vector3 view = cam.getCameraPosition();

            if (wrapPositions) {
                // The wrapped coordinates are written back into the vector that getPosition
                // returned.
                position.x = Game2.wrap(position.x, target.x - v, target.x + v - 1);
                position.z = Game2.wrap(position.z, target.z - v, target.z + v - 1);
            }

            boolean isVisible = false;
            // Distance is measured from the point (zoomField, lastPerspectiveZ), not from the
            // camera target.
            int dx = position.x - zoomField;
            int dy = position.z - lastPerspectiveZ;
            // The long products avoid int overflow: dx 50000 squares to 2.5e9, which is past the
            // int range.
            long distanceSquared = dx * (long) dx + dy * (long) dy;
                // squared visibility radius
                if (distanceSquared < 1358954496L) {
                    // The pooled copy must be returned by releaseVector below; subtract works on
                    // the copy, not on the unit's position.
                    Vector3 offset = Game2.copyOfVector(position);
                    offset.subtract(target);
                    // A positive dot product with the camera vector is the first test; the second
                    // test repeats it on the normalized offset against ChaseCamera.lastZoom.
                    int nearDot = offset.dot(view);
                    isVisible = nearDot > 0;
                    if (isVisible) {
                        offset.normalize();
                        int farDot = offset.dot(view);
                        isVisible = farDot > ChaseCamera.lastZoom;
                    }
                    Game2.releaseVector(offset);
                }

            if (isVisible) {
                // Only grounded units compete for the top-unit slots.
                if (unit.isGrounded()) {
                    recordTopUnit(unit, distanceSquared);
                }
                long max2 = 0x10000000;
                // With j 0, a unit at distanceSquared 0x10000001 renders now, and one at
                // 0x10000000 or less is deferred to refreshUnits.
                if (distanceSquared - max2 > j) {
                    unit.render(camera);
                } else {
                    unit.setDeferred(true);
                }
            }
            // Cleared for every unit, visible or not.
            unit.setReverse(false);
        }
    }

    /**
     * Static and written only by collectNearbyIn, so isWithinRange sees the view size from the
     * latest visibility pass.
     */
    public static int margin;

    /**
     * Applies the same distance and camera-direction test as collectNearbyIn to any point; with
     * wrap set, the point is changed in place.
     */
    public static final boolean isWithinRange(ChaseCamera cam, int viewX, int viewZ, Vector3 point, boolean wrap) {
        Vector3 position = point;
        Vector3 center = cam.target;
        if (wrap) {
            position.x = Game2.wrap(position.x, center.x - margin, center.x + margin - 1);
            position.z = Game2.wrap(position.z, center.z - margin, center.z + margin - 1);
        }
        boolean isVisible = true;
        int dx = position.x - viewX;
        int dz = position.z - viewZ;
        // squared visibility radius
        isVisible = (long) dx * dx + (long) dz * dz < 1358954496L;
        if (isVisible) {
            Vector3 offset = Game2.copyOfVector(position);
            offset.subtract(center);
            Vector3 diff = offset;
            int nearDot = diff.dot(cam.getCameraPosition());
            isVisible = nearDot > 0;
            if (isVisible) {
                diff.normalize();
                int farDot = diff.dot(cam.getCameraPosition());
                isVisible = farDot > ChaseCamera.lastZoom;
            }
            Game2.releaseVector(offset);
        }
        return isVisible;
    }

    /**
     * Renders the units that collectNearby deferred, then clears every unit's deferred flag so the
     * next frame starts clean.
     */
    public final void refreshUnits() {
        releaseUnits(units, unitCount);
    }

    private final void releaseUnits(Drivable[] unitArray, int count) {
        for (int i = 0; i < count; i++) {
            Drivable unit = unitArray[i];
            if (unit.isDeferred()) {
                unit.render(camera);
            }
            unit.setDeferred(false);
        }
    }

    public final Drivable getUnit(int i) {
        return units[i];
    }

    /**
     * Compares grid cells by dropping the low 11 bits, so world x 10240 to 12287 all count as cell
     * 5; null entries are skipped.
     */
    private final boolean hasUnitAt(int x, int z) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] == null) {
                continue;
            }
            int ox = units[i].getPosition().x >> 11;
            int oz = units[i].getPosition().z >> 11;
            if (ox == x && oz == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the same two arguments to every registered unit in registration order.
     */
    public final void moveAll(int gd, int acceleration) {
        for (int i = 0; i < unitCount; i++) {
            units[i].move(gd, acceleration);
        }
    }

    /**
     * Updates every registered unit against the current camera config in registration order.
     */
    public final void updateAll() {
        for (int i = 0; i < unitCount; i++) {
            units[i].update(camera);
        }
    }
}
