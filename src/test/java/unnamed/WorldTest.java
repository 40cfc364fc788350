/*
 * JUnit tests, run by EmulatorRunner, that start races through the Race helper and check map
 * loading, heights and normals taken from terrain triangles, object files and their collisions,
 * car physics, the chase camera's yaw, the mesh pool and the fire palette. Positions use 2048
 * world units per map cell, written x << 11, stored height bytes count 64 units each, and angles
 * run 4096 to a full turn. Private fields and methods are reached by name through Phone.read or
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Levels, terrain, objects and the cars on them. */
@RunWith(EmulatorRunner.class)
public class WorldTest {

    @Test
    public void aNamedHeightmapWithItsTilesAndObjectsLoads() throws Exception {
        // The level's map is 64 cells of 2048 units a side, so its size is 64 << 11 = 131072.
        Race race = new Race().start(0, 3);
        ParticleConfig terrain = race.terrain();
        assertEquals(64 << 11, terrain.size);
        assertEquals(0, terrain.skyIndex);
        // /maps/mud.hm: two header bytes, then the heights of the cells, x the fast index
        DataInputStream file = new DataInputStream(Phone.midlet.getClass().getResourceAsStream("/maps/mud.hm"));
        byte[] bytes = new byte[2 + 64 * 64];
        file.readFully(bytes);
        // Cell (5, 9) is byte 2 + 5 + 9 * 64 = 583 of the file, and at that cell's corner the
        // height is the unsigned byte shifted left by 6.
        assertEquals((bytes[2 + 5 + 9 * 64] & 0xff) << 6, terrain.heightAt(5 << 11, 9 << 11));
        assertTrue(race.objects().unitCount > 100);
    }

    @Test
    public void aNamedHeightmapWithoutTilesAndGeneratedTerrainAndObjectsLoad() throws Exception {
        Race race = new Race().start(14, 3);
        assertEquals(1, race.terrain().skyIndex);
        // Kept so the test can show that restarting the same Race on level 7 replaces level 14's
        // heights at this point.
        int named = race.terrain().heightAt(12 << 11, 14 << 11);
        race.start(7, 3);
        // generated: 64 cells from the level's size, 60 trees on distinct cells
        assertEquals(64 << 11, race.terrain().size);
        assertEquals(60, race.objects().unitCount);
        assertTrue(race.terrain().heightAt(12 << 11, 14 << 11) != named);
    }

    @Test
    public void aCarSettlesOnTheGroundAndDrivesWithTheCameraFollowing() throws Exception {
        Race race = new Race().start(0, 3).racing();
        // After 60 frames the car must rest less than 1500 units above the ground, be on its
        // wheels and have moved more than 8000 units along x.
        Car car = race.place(12 << 11, 20 << 11, 10, -8);
        int startX = car.body.position.x;
        race.frames(60);
        Vector3 at = car.body.position;
        int ground = race.terrain().heightAt(at.x, at.z);
        assertTrue(at.y > ground && at.y < ground + 1500);
        assertTrue(car.body.onWheels);
        assertTrue(at.x - startX > 8000);
        ChaseCamera camera = (ChaseCamera) Phone.read(race.canvas, "camera");
        // The x and z gaps between the camera's target and the car, summed, must stay under 12000,
        // a little under six cells.
        assertTrue(Math.abs(camera.target.x - at.x) + Math.abs(camera.target.z - at.z) < 12000);
    }

    @Test
    public void aCarHitsTreesFencesAndProps() throws Exception {
        Race race = new Race().start(0, 3);
        // The test drives into the first Billboard, then the first Fence, then the first
        // VehicleBody prop, and driveInto must report true for each.
        assertTrue(race.driveInto(race.first(Billboard.class).getPosition(), 4));
        Fence fence = (Fence) race.first(Fence.class);
        assertTrue(race.driveInto(fence.getPosition(), 2));
        VehicleBody prop = (VehicleBody) race.first(VehicleBody.class);
        Vector3 before = new Vector3(prop.getPosition());
        assertTrue(race.driveInto(before, 8));
        race.frames(5);
        // launched, or already broken up on landing
        assertTrue(prop.getPosition().distanceTo(before) > 300 || ((Boolean) Phone.read(prop, "isDestroyed")).booleanValue());
    }

    @Test
    public void heightsFollowTheDrawnTrianglesAndRepeatWithTheMap() {
        ParticleConfig terrain = new ParticleConfig();
        byte[] heights = new byte[16];
        heights[1] = 32;                        // cell (1, 0)
        heights[4] = 16;                        // cell (0, 1)
        heights[5] = 64;                        // cell (1, 1)
        terrain.setTerrain(heights, new byte[16], null, 4);
        // (2048, 0) is the corner of cell (1, 0), so its byte alone gives 32 << 6 = 2048; (1024,
        // 512) is half across and a quarter down cell (0, 0), so 2048 / 2 + 1024 / 4 = 1280.
        assertEquals(32 << 6, terrain.heightAt(2048, 0));
        // the first triangle: (0,0), (1,0), (0,1)
        assertEquals((32 << 6) / 2 + (16 << 6) / 4, terrain.heightAt(1024, 512));
        // the second: (1,0), (1,1), (0,1)
        assertEquals(64 << 6, terrain.heightAt(2048, 2048));
        // (1536, 1536) is three quarters across both ways, past the diagonal, so the height comes
        // from corner (1, 1): 4096 - 3072 / 4 - 2048 / 4 = 2816.
        assertEquals((64 << 6) + (16 - 64 << 6) / 4 + (32 - 64 << 6) / 4, terrain.heightAt(1536, 1536));
        // four cells a side: the map repeats every 8192 units, also below zero
        assertEquals(terrain.heightAt(1024, 512), terrain.heightAt(1024 + 8192, 512 - 8192));
        assertEquals(4 << 11, terrain.size);
    }

    @Test
    public void normalsPointUpAndAwayFromTheSlope() {
        ParticleConfig terrain = new ParticleConfig();
        byte[] heights = new byte[16];
        for (int i = 0; i < 16; i++) {
            heights[i] = (byte) (i % 4 == 1 ? 32 : 0);    // a ridge along cells x = 1
        }
        terrain.setTerrain(heights, new byte[16], null, 4);
        Vector3 normal = new Vector3();
        // (512, 512) lies in cell 0, which rises toward the ridge, so the normal leans toward -x
        // with zero z and length 4096 within 2.
        terrain.normalAt(512, 512, normal);
        assertTrue(normal.x < 0 && normal.z == 0 && normal.y > 0);
        assertEquals(4096, normal.length(), 2);
        terrain.normalAt(2048 + 512, 512, normal);
        assertTrue(normal.x > 0);
        // Cell 2 lies between zero heights at x = 2 and x = 3, so it is flat and its normal is
        // straight up, (0, 4096, 0).
        terrain.normalAt(512 + 2 * 2048, 512, normal);
        assertEquals(0, normal.x);
        assertEquals(4096, normal.y);
    }

    @Test
    public void objectFilesSkipUnusedBlocksAndStopAtThePropLimit() throws Exception {
        Race race = new Race().start(0, 3);
        CollisionTest objects = race.objects();
        // /objects.obj: 2 skipped records, 2 trees, 1 breakable fence, then 81 props for 80 places
        objects.loadFromResource("/objects.obj", race.terrain());
        // 83 units are the two trees, the fence and 80 of the 81 props; the prop past the limit is
        // not kept.
        assertEquals(83, objects.unitCount);
        assertTrue(objects.getUnit(0) instanceof Billboard);
        assertEquals(7 << 11, objects.getUnit(1).getPosition().x);
        assertTrue(objects.getUnit(2) instanceof Fence);
        assertTrue(objects.getUnit(82) instanceof VehicleBody);
    }

    @Test
    public void aBrokenFenceStaysDownUntilTheObjectsAreReset() throws Exception {
        Race race = new Race().start(0, 3);
        race.objects().loadFromResource("/objects.obj", race.terrain());
        Fence fence = (Fence) race.objects().getUnit(2);
        // a wheel crossing the fence from one side to the other within a step
        int y = race.terrain().heightAt(10 << 11, 10 << 11) + 500;
        Creature wheel = Race.sweep(10 << 11, y, (10 << 11) + 1024 - 800, 0, 1600);
        // The first sweep through the fence returns 6. The same sweep again returns 0, because a
        // hit fence no longer collides until updateAll runs.
        assertEquals(6, fence.collide(wheel));
        assertEquals(0, fence.collide(Race.sweep(10 << 11, y, (10 << 11) + 1024 - 800, 0, 1600)));
        race.objects().updateAll();
        wheel = Race.sweep(10 << 11, y, (10 << 11) + 1024 - 800, 0, 1600);
        assertEquals(6, fence.collide(wheel));
    }

    @Test
    public void aCarOnItsRoofForASecondAndAHalfStalls() throws Exception {
        Race race = new Race().start(0, 3);
        Car car = race.place(12 << 11, 20 << 11, 1, 0);
        ChaseCamera camera = (ChaseCamera) Phone.read(race.canvas, "camera");
        // Both loops run by wall-clock time, 1700 ms, so how many updates happen depends on the
        // machine's speed.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1700) {
            car.update(75, race.terrain(), camera);
            car.body.updateBalanceFlags();
            car.checkStall();
        }
        assertFalse(car.isFlipped(null));
        // After Race.flip this loop also calls updateMatrices before the balance check, and it
        // stops as soon as isFlipped reports true.
        Race.flip(car);
        start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1700 && !car.isFlipped(null)) {
            car.update(75, race.terrain(), camera);
            car.body.updateMatrices();
            car.body.updateBalanceFlags();
            car.checkStall();
        }
        assertTrue(car.body.overturned);
        assertTrue(car.isFlipped(null));
    }

    @Test
    public void theCameraYawCoversHeadingsBehindAsWellAsAhead() throws Exception {
        new Race();
        ChaseCamera camera = new ChaseCamera(240, 320);
        Method yaw = ChaseCamera.class.getDeclaredMethod("getViewYaw");
        yaw.setAccessible(true);
        // looking along (cos a, -sin a) in x and z is yaw a, as for a car's heading
        camera.setTarget(0, 0, 0);
        // An offset of (3000, -3000) in x and z has cos a > 0 and sin a > 0, which is 45 degrees
        // or 512; the next two are 135 and 225 degrees, 1536 and 2560.
        camera.setLookOffset(3000, 0, -3000);
        assertEquals(512, ((Integer) yaw.invoke(camera)).intValue(), 4);
        camera.setLookOffset(-3000, 0, -3000);
        assertEquals(1536, ((Integer) yaw.invoke(camera)).intValue(), 4);
        camera.setLookOffset(-3000, 0, 3000);
        assertEquals(2560, ((Integer) yaw.invoke(camera)).intValue(), 4);
    }

    @Test
    public void aFrameAfterTheModelPoolFillsWithOtherModelsStillDraws() throws Exception {
        new Race();
        Graphics g = Image.createImage(240, 320).getGraphics();
        // 50 crates in one frame, then 50 trees: the pool has 99 slots, crates keep 50 of them
        int[] models = {15, 6};
        for (int m = 0; m < 2; m++) {
            SceneRenderer.beginRender(g);
            for (int i = 0; i < 50; i++) {
                SceneRenderer.acquireCarMesh(models[m], null, 0, 0);
            }
            SceneRenderer.endRender();
        }
        Field field = SceneRenderer.class.getDeclaredField("carMeshes");
        field.setAccessible(true);
        // The mesh at index 99 carries user ID 6, a tree, so the second frame was still given
        // meshes after the crates.
        assertEquals(6, ((Mesh[]) field.get(null))[99].getUserID());
    }

    @Test
    public void theFirePaletteEndsInYellows() {
        int[] palette = new Terrain(240, 20).palette;
        for (int i = 190; i < 256; i++) {
            assertTrue((palette[i] >> 16) >= 0xfe && (palette[i] >> 8 & 0xff) >= 210);
        }
    }

    @Test
    public void farWallsShortSpringsAndUnevenBodiesMeetWhereTheyTouch() throws Exception {
        new Race();
        // a circle 50000 from a wall's line, moving 1000 toward it, does not reach it
        assertEquals(-1, CollisionMath.computeContact(new Vec2(), new Vec2(0, 50000), new Vec2(0, 49000), 600,
                new Vec2(-20000, 0), new Vec2(20000, 0)));
        // a spring between points 200 apart
        Constraint.createSpring(new Limb(1, 0, 0, 0, 0), new Limb(1, 200, 0, 0, 0), 2048);
        // the contact lies on the smaller body's surface, whichever body asks
        Creature small = Race.sweep(0, 0, 0, 0, 0);
        // The centres are 700 apart, so the small body's surface toward the big one is at x = 300,
        // the expected contact from either side.
        small.radius = 300;
        Creature big = Race.sweep(700, 0, 0, 0, 0);
        Vector3 at = new Vector3();
        // The contact is read back through the static loadContactPoint, so each result must be
        // loaded before the next computeContact call.
        small.computeContact(big);
        Creature.loadContactPoint(at);
        assertEquals(300, at.x);
        big.computeContact(small);
        Creature.loadContactPoint(at);
        assertEquals(300, at.x);
    }

    @Test
    public void aCarsHeadingAndTractionHold() throws Exception {
        Race race = new Race().start(0, 3);
        Car car = race.place(12 << 11, 20 << 11, 0, 1);
        int heading = car.body.getHeading();
        race.place(12 << 11, 20 << 11, 0, -1);
        // Placements that differ only in the sign of the last argument must give headings half a
        // turn apart: wrapped into -2048..2047, the difference is 2048 within 8.
        assertEquals(2048, Math.abs(Game2.wrapAngle(heading - car.body.getHeading(), -2048, 2047)), 8);
        // a drift of 130 steps lowers traction further
        car.driver.speed = 700;
        car.driver.steering = 400;
        // updateDrift is private, so reflection calls it 130 times with speed 700 and steering
        // 400, after which traction must be below 3000.
        java.lang.reflect.Method drift = Car.class.getDeclaredMethod("updateDrift");
        drift.setAccessible(true);
        for (int i = 0; i < 130; i++) {
            drift.invoke(car);
        }
        assertTrue(car.getTraction() < 3000);
    }
}
