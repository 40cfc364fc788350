/*
 * Tests Effects' particle pool, skid marks and the nitro trail by reading its private static
 * fields through reflection: the live particle and mark counts, and per-slot kind and position
 * arrays. Every test first creates a Race. Most tests then drive, crash, simulate a prop or open
 * menus, so the game's own code emits the effects. The rest call Effects directly and check exact
 * counts and coordinates. EmulatorRunner gives each test fresh static state, so counts start from
 * what that test produced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Particles and skid marks, made by the parts of the game that call Effects. */
@RunWith(EmulatorRunner.class)
public class EffectsTest {

    /**
     * Returns the field's array object itself, so a read after a later call sees that call's
     * changes.
     */
    private static int[] ints(String name) throws Exception {
        Field field = Effects.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(null);
    }

    /**
     * Reads an int counter such as particles or marks.
     */
    private static int count(String name) throws Exception {
        Field field = Effects.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** Live particles of a kind: 0 dust, 2 heavy smoke, 3 spark, 5 splinter, 6 debris. */
    private static int particles(int kind) throws Exception {
        int n = 0;
        // Only slots below the live count are checked, and the count is read again on each pass.
        for (int i = 0; i < count("particles"); i++) {
            if (ints("kind")[i] == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aDriftingCarLeavesSkidMarksAndAFastOneRaisesDust() throws Exception {
        Race race = new Race().start(0, 3).racing();
        // Positions are written as a cell index shifted by 11, so 12 << 11 is 24576.
        race.place(12 << 11, 20 << 11, 10, -8);
        race.frames(40);
        assertTrue(particles(0) > 0);
        // Straight driving alone raises dust but leaves no marks, so marks are checked only after
        // the -3 key press.
        assertEquals(0, count("marks"));
        race.canvas.keyPressed(-3);
        race.frames(12);
        assertTrue(count("marks") > 0);
    }

    @Test
    public void crashesThrowSparksAndADamagedCarSmokes() throws Exception {
        Race race = new Race().start(0, 3);
        assertTrue(race.driveInto(race.first(Fence.class).getPosition(), 2));
        assertTrue(particles(3) > 0);
        // updateDamageLevel is private, so it is called through reflection.
        Method damage = Car.class.getDeclaredMethod("updateDamageLevel", int.class);
        damage.setAccessible(true);
        damage.invoke(race.player(), Integer.valueOf(320));
        // Clearing the particles here means any heavy smoke counted next comes from the three
        // frames of damage, not from the crash.
        Effects.clear();
        race.frames(3);
        assertTrue(particles(2) > 0);
    }

    @Test
    public void aBrokenFenceSplintersAndAnExplodingPropThrowsDebris() throws Exception {
        Race race = new Race().start(0, 3);
        race.objects().loadFromResource("/objects.obj", race.terrain());
        Fence fence = (Fence) race.objects().getUnit(2);
        int y = race.terrain().heightAt(10 << 11, 10 << 11) + 500;
        // The sweep starts at height + 500 over cell 10 and runs to x = 20480 + 1024 - 800 =
        // 20704. Exactly two splinters are expected.
        fence.collide(Race.sweep(10 << 11, y, (10 << 11) + 1024 - 800, 0, 1600));
        assertEquals(2, particles(5));
        // a prop knocked away breaks up after its bounces
        VehicleBody prop = (VehicleBody) race.objects().getUnit(3);
        Vector3 at = prop.getPosition();
        // The wheel sweep starts 2200 units before the prop in x.
        Creature wheel = Race.sweep(at.x - 2200, at.y, at.z, 1600, 0);
        assertEquals(8, prop.collide(wheel));
        // Simulates at most 300 steps and stops as soon as isDestroyed turns true.
        for (int i = 0; i < 300 && !((Boolean) Phone.read(prop, "isDestroyed")).booleanValue(); i++) {
            prop.simulate(race.terrain());
        }
        assertTrue(particles(6) > 0);
    }

    @Test
    public void theGaragePreviewClearsParticlesAndMarks() throws Exception {
        Race race = new Race().start(0, 3);
        Vector3 at = new Vector3(100, 100, 100);
        Effects.addSkidMark(at, 1);
        at.x += 500;
        // Two addSkidMark calls make one mark, as the counts in the clear test show.
        Effects.addSkidMark(at, 1);
        Effects.emit(at, 10);
        // the car select menu shows the highlighted car in the garage
        race.menu().figureOutTransition(16);
        race.menu().figureOutTransition(26);
        assertEquals(0, count("particles"));
        assertEquals(0, count("marks"));
    }

    @Test
    public void particlesAgeInStepsAndTheOldestMakesRoomWhenThePoolIsFull() throws Exception {
        new Race();
        Vector3 at = new Vector3(0, 0, 0);
        Effects.emit(at, 10);
        // One update of 75 leaves the puff alive. A second update of 75 removes it.
        Effects.update(75);
        assertEquals(1, count("particles"));
        Effects.update(75);
        assertEquals(0, count("particles"));
        Vector3 up = new Vector3(0, 10, 0);
        // Each of the 60 puffs is followed by an update of 10. The second puff therefore gets 59
        // updates and rises to y = 10 * 59 = 590.
        for (int i = 0; i < 60; i++) {
            Effects.emitPath(at, up, 0);
            Effects.update(10);
        }
        at.x = 777;
        Effects.emitPath(at, up, 0);
        // After 61 emits the count stays at 60. The 61st emit reuses slot 0, the oldest slot, and
        // leaves slot 1 alone.
        assertEquals(60, count("particles"));
        int newest = -1;
        for (int i = 0; i < 60; i++) {
            if (ints("px")[i] == 777) {
                newest = i;
            }
        }
        // the first puff, 60 steps old, was replaced
        assertEquals(0, newest);
        assertEquals(10 * 59, ints("py")[1]);
    }

    @Test
    public void theWorldShiftMovesParticlesMarksAndTheNitroTrail() throws Exception {
        Race race = new Race().start(0, 3);
        // Emptying everything first puts the new mark and particle in slot 0.
        Effects.clearAll();
        Vector3 at = new Vector3(1000, 0, 2000);
        Effects.addSkidMark(at, 1);
        at.x += 500;
        Effects.addSkidMark(at, 1);
        Effects.emit(at, 10);
        Field history = Trail.class.getDeclaredField("history");
        history.setAccessible(true);
        int trailX = ((Vector3[]) history.get(null))[0].x;
        Effects.shiftTrails(-65536, 131072);
        Effects.shiftParticles(-65536, 131072);
        // The mark's a end is the first point, so its x goes from 1000 to 1000 - 65536 = -64536.
        // Its b end takes the z of the second point, 2000 + 131072.
        assertEquals(1000 - 65536, ints("ax")[0]);
        assertEquals(2000 + 131072, ints("bz")[0]);
        assertEquals(1500 - 65536, ints("px")[0]);
        // trailX was read before the shift, so the trail point must move by the same -65536.
        assertEquals(trailX - 65536, ((Vector3[]) history.get(null))[0].x);
    }

    @Test
    public void clearDropsTheParticlesAndClearAllTheMarksToo() throws Exception {
        new Race();
        Vector3 at = new Vector3(0, 0, 0);
        Effects.addSkidMark(at, 1);
        at.z += 400;
        Effects.addSkidMark(at, 1);
        Effects.emit(at, 10);
        Effects.clear();
        assertEquals(0, count("particles"));
        // clear leaves the one mark in place; only clearAll removes it.
        assertEquals(1, count("marks"));
        Effects.clearAll();
        assertEquals(0, count("marks"));
    }

    @Test
    public void theNitroTrailsNewestPointIsFoundOnceItsRingIsFull() throws Exception {
        Race race = new Race().start(0, 3);
        Ragdoll body = race.player().body;
        Trail nitro = race.player().driver.nitro;
        nitro.tryRefill();
        for (int i = 0; i < 20; i++) {
            body.anchorPoint.x = i;
            // Only the first call passes true. Twenty points with x = 0..19 are enough to fill the
            // ring.
            nitro.update(i == 0, false, 10, body);
        }
        // drawTrail takes the slot before the head, wrapped by the count, as the newest point
        Field field = Trail.class.getDeclaredField("historyHead");
        field.setAccessible(true);
        int head = field.getInt(null);
        field = Trail.class.getDeclaredField("historyCount");
        field.setAccessible(true);
        // When head is 0, the newest point sits in the last filled slot, count - 1.
        int newest = head > 0 ? head - 1 : field.getInt(null) - 1;
        field = Trail.class.getDeclaredField("history");
        field.setAccessible(true);
        assertEquals(19, ((Vector3[]) field.get(null))[newest].x);
    }
}
