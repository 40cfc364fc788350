/*
 * Tests the AutoWin race mode. One test plays from the menus on the game thread through Phone; the
 * other tests build a Race, which sets RaceCanvas up without that thread, then start a level, step
 * frames at 75 ms each and read private state by reflection. Game.race and the level records are
 * static, so each start replaces the mode that mode() and node() read. node samples a point of the
 * mode's spline path, and read turns reflection failures into assertion errors so that the static
 * helpers need no throws clause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The race mode: a race from the grid to the results, and the rules it keeps. */
@RunWith(EmulatorRunner.class)
public class RaceTest {

    private static AutoWin mode() {
        return (AutoWin) Game.race;
    }

    private static Vector3 node(int index) {
        Vector3 at = new Vector3();
        ((SplinePath) read(mode(), "path")).get(index).sampleInto(at);
        return at;
    }

    private static Object read(Object object, String name) {
        try {
            return Phone.read(object, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRaceStartedFromTheMenusPutsTheLevelsRacersOnTheGrid() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForMenu(21);
        phone.press(Phone.FIRE);
        phone.waitForMenu(16);
        phone.press(Phone.FIRE);
        phone.waitForMenu(26);
        phone.press(Phone.FIRE);
        // Polls for up to five seconds for state 2, the race itself, because the last FIRE starts
        // loading on the game thread.
        for (int i = 0; i < 50 && phone.state() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, phone.state());
        assertEquals(4, ((Integer) read(phone.canvas, "activeCount")).intValue());
        Car[] cars = (Car[]) read(phone.canvas, "activeCars");
        for (int i = 0; i < 4; i++) {
            // behind node 0, on the ground
            int distance = cars[i].body.position.distanceTo(node(0));
            // Every car is placed between 5000 and 17000 units from node 0: behind it on the grid,
            // not at the node.
            assertTrue(distance > 5000 && distance < 17000);
        }
        // Car 3, the one picked with the last FIRE, is the Compact, and the player is the first
        // active car.
        assertEquals("Compact", Game2.strings[Car.getNameId(3)]);
        assertTrue(cars[0].isPlayer && !cars[1].isPlayer);
    }

    @Test
    public void theCountdownHoldsTheCarsThenTheyRaceAndNitroBoosts() throws Exception {
        Race race = new Race().start(0, 3);
        race.frames(20);
        // After 20 frames, 1.5 s at 75 ms each, the countdown mode 2 still holds the player at
        // speed 0.
        assertEquals(2, mode().settings.mode);
        assertEquals(0, race.player().driver.getSpeed());
        race.frames(25);
        assertEquals(1, mode().settings.mode);
        // After 45 frames in all, about 3.4 s, the mode is 1 and the car is moving.
        assertTrue(race.player().driver.getSpeed() > 0);
        // ramming a rival gives a nitro charge back, which the fire key spends on a boost
        Car rival = ((Car[]) read(race.canvas, "activeCars"))[1];
        Vector3 behind = rival.body.position;
        // Placing the player 700 units short of the rival on x, facing +x, makes the next frames
        // ram it.
        race.place(behind.x - 700, behind.z, 1, 0);
        race.frames(3);
        Trail nitro = race.player().driver.nitro;
        int charges = nitro.charges;
        assertTrue(charges > 0);
        assertEquals(charges, ((RaceHud) read(race.canvas, "hud")).boost);
        // Key -5 is FIRE; one press spends exactly one charge, and the HUD boost mirrors the
        // count.
        race.canvas.keyPressed(-5);
        race.canvas.keyReleased(-5);
        race.frames(1);
        assertTrue(race.player().hasContact());
        assertEquals(charges - 1, nitro.charges);
    }

    @Test
    public void checkpointsPassInOrderAndLapsAreCounted() throws Exception {
        Race race = new Race().start(0, 3);
        race.frames(45);
        Car car = race.player();
        RacerState state = mode().getProgress(car);
        SplinePath path = (SplinePath) read(mode(), "path");
        // get(-1) is the last node, so its index plus one is the node count.
        int nodes = path.indexOf(path.get(-1)) + 1;
        assertNull(mode().getCheckpoint(car));
        for (int lap = 0; lap < 2; lap++) {
            for (int n = 0; n < nodes; n++) {
                assertEquals(n, path.indexOf(state.nextNode));
                Vector3 at = node(n);
                Vector3 ahead = node(n + 1);
                // The car starts one eighth of the way from node n toward n + 1, facing along that
                // segment, so a single frame passes node n and makes it the checkpoint.
                race.place(at.x + (ahead.x - at.x) / 8, at.z + (ahead.z - at.z) / 8, ahead.x - at.x, ahead.z - at.z);
                race.frames(1);
                assertEquals(path.get(n), mode().getCheckpoint(car));
            }
            // A lap counts only after every node has been passed in order.
            assertEquals(lap + 1, state.lapsDone);
        }
        // two laps end at the line after node 0: the gate at node 1
        for (int n = 0; n < 2; n++) {
            Vector3 at = node(n);
            Vector3 ahead = node(n + 1);
            race.place(at.x + (ahead.x - at.x) / 8, at.z + (ahead.z - at.z) / 8, ahead.x - at.x, ahead.z - at.z);
            // Passing node 1 after two full laps finishes the race and pauses the mode.
            race.frames(1);
        }
        assertTrue(state.finished);
        assertTrue(mode().isPaused());
    }

    @Test
    public void aiCarsDriveTheTrack() throws Exception {
        Race race = new Race().start(0, 3);
        // 250 frames is about 19 s of race time.
        race.frames(250);
        Car[] cars = (Car[]) read(race.canvas, "activeCars");
        SplinePath path = (SplinePath) read(mode(), "path");
        for (int i = 1; i < 4; i++) {
            RacerState state = mode().getProgress(cars[i]);
            // Each rival must have passed node 2 and gained more than 300 progress.
            assertTrue(path.indexOf(state.nextNode) >= 2);
            assertTrue(state.progress > 300);
        }
    }

    @Test
    public void aStalledCarRespawnsAtItsLastCheckpointButAFinishedOneDoesNot() throws Exception {
        Race race = new Race().start(0, 3);
        race.frames(45);
        // Driving 150 frames first gives the player a checkpoint to respawn at.
        race.drive(150);
        Car car = race.player();
        SplineNode last = mode().getCheckpoint(car);
        Vector3 at = new Vector3();
        last.sampleInto(at);
        Race.flip(car);
        long start = System.currentTimeMillis();
        // The respawn cooldown runs on real time, so the loop is bounded by the clock, not by a
        // frame count.
        while (System.currentTimeMillis() - start < 3000 && !car.isCoolingDown()) {
            race.frames(1);
        }
        assertTrue(car.isCoolingDown());
        // Copying the car's height makes the distance check horizontal only.
        at.y = car.body.position.y;
        assertTrue(car.body.position.distanceTo(at) < 3000);
        Car rival = ((Car[]) read(race.canvas, "activeCars"))[1];
        // A rival marked as finished and then flipped stays flipped for 2.5 s without cooling
        // down.
        mode().getProgress(rival).finished = true;
        Race.flip(rival);
        start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 2500) {
            race.frames(1);
        }
        assertTrue(rival.isFlipped(null));
        assertFalse(rival.isCoolingDown());
    }

    @Test
    public void theFinishGivesAMedalUnlocksSavesAndShowsTheResults() throws Exception {
        Race race = new Race().start(0, 3);
        assertTrue(Game.lookup(1).isLocked());
        race.drive(1500);
        // The finish ends in state 4 showing results menu 22; stars 0 is the best medal, and level
        // 1 is unlocked.
        assertEquals(4, race.state());
        assertEquals(22, race.menu().currentMenu);
        assertEquals(0, Game.lookup(0).stars);
        int score = Game.lookup(0).score;
        assertTrue(score > 30000 && score < 120000);
        assertTrue(Game2.strings[3].startsWith("1. Compact\\t"));
        assertFalse(Game.lookup(1).isLocked());
        // saved: a new start reads it back
        Game.resetAll();
        Game.loadLevels();
        Game.loadState();
        assertEquals(-1, Game.lookup(0).stars);
        Game.lookup(0).stars = 0;
        Game.lookup(0).score = score;
        Game.saveState();
        // loadLevels resets the record to -1, and only the later loadState brings back the stars
        // and score that saveState wrote.
        Game.loadLevels();
        assertEquals(-1, Game.lookup(0).stars);
        Game.loadState();
        assertEquals(0, Game.lookup(0).stars);
        assertEquals(score, Game.lookup(0).score);
    }

    @Test
    public void theLeftSoftKeyOrHidingPausesAndResumeGoesOn() throws Exception {
        Race race = new Race().start(0, 3);
        race.frames(50);
        // Key -6, the left soft key, opens pause menu 20 with the cursor on item 64.
        race.canvas.keyPressed(-6);
        race.canvas.keyReleased(-6);
        race.frames(1);
        assertEquals(4, race.state());
        assertEquals(20, race.menu().currentMenu);
        assertEquals(64, race.menu().getCurrentItem()[2]);
        race.canvas.keyPressed(-5);
        race.canvas.keyReleased(-5);
        race.frames(1);
        // FIRE on that item resumes the race in state 2.
        assertEquals(2, race.state());
        // hideNotify pauses straight away, with no frame stepped.
        race.canvas.hideNotify();
        assertEquals(4, race.state());
        assertEquals(20, race.menu().currentMenu);
    }

    @Test
    public void theWinCheatIsUsedOnceAndAutoWinPutsThePlayerFirst() throws Exception {
        Race race = new Race().start(1, 3);
        race.frames(45);
        // "#6077" is typed one key per frame during the level 1 race.
        int[] keys = {35, '6', '0', '7', '7'};
        for (int i = 0; i < keys.length; i++) {
            race.canvas.keyPressed(keys[i]);
            race.canvas.keyReleased(keys[i]);
            race.frames(1);
        }
        race.frames(30);
        // The cheat ends the race with stars 0 and its entered flag is cleared, so it works once.
        assertFalse(Event.isCheatEntered(1));
        assertEquals(4, race.state());
        assertEquals(0, Game.lookup(1).stars);
        // AutoWin.enabled is static and stays set for the next start, which puts the player first.
        AutoWin.enabled = true;
        race.start(0, 3);
        race.drive(2000);
        assertEquals(0, Game.lookup(0).stars);
        assertTrue(Game2.strings[3].startsWith("1. "));
    }

    @Test
    public void everyRaceModeRunsToItsEnd() throws Exception {
        Race race = new Race();
        // a level of each scene id 0 to 9
        int[] levels = {0, 1, 6, 7, 15, 3, 2, 5, 4, 9};
        for (int i = 0; i < levels.length; i++) {
            race.start(levels[i], 3);
            // The level order is chosen so that its scene ids run 0 to 9 with i.
            assertEquals(i, Game.race.sceneId);
            race.drive(2000);
            assertEquals(4, race.state());
            assertEquals(22, race.menu().currentMenu);
        }
    }

    @Test
    public void medalsComeFromThePlaceOrTheLevelsThresholds() throws Exception {
        new Race();
        // getScene changes what medal returns on this same object, so the later calls are made for
        // that effect alone.
        AutoWin mode = (AutoWin) Config.getScene(0);
        mode.load(null, Game.lookup(1));
        assertEquals(0, mode.medal(1, 0));
        assertEquals(2, mode.medal(3, 0));
        // Scene 0 goes by place: place 1 gives 0, place 3 gives 2, place 4 gives none (-1).
        assertEquals(-1, mode.medal(4, 0));
        Config.getScene(6);
        assertEquals(1, mode.medal(2, 0));
        // level 1: 70, 80 and 95 seconds, lower is better
        Config.getScene(1);
        assertEquals(0, mode.medal(1, 70000));
        assertEquals(1, mode.medal(1, 70001));
        assertEquals(2, mode.medal(1, 95000));
        assertEquals(-1, mode.medal(1, 95001));
        // A time of -1 gives no medal; the thresholds are inclusive, so 70000 still earns 0.
        assertEquals(-1, mode.medal(1, -1));
        // level 4: 6, 4 and 2 hits, more is better
        mode.load(null, Game.lookup(4));
        Config.getScene(8);
        assertEquals(0, mode.medal(1, 7));
        assertEquals(2, mode.medal(1, 3));
        assertEquals(-1, mode.medal(1, 1));
        Config.getScene(3);
        // In scene 3 a value of 0 earns nothing.
        assertEquals(-1, mode.medal(1, 0));
    }

    @Test
    public void starsKeepTheBestAndUnlocksApplyOnlyToAWin() throws Exception {
        new Race();
        Game level = Game.lookup(1);
        level.setStars(2);
        level.setStars(0);
        level.setStars(1);
        // setStars keeps the lowest value, the best medal, so the order 2, 0, 1 leaves 0.
        assertEquals(0, level.stars);
        assertTrue(Game.lookup(2).isLocked());
        // With a first argument of true, pull leaves level 2 and car 0 locked; with false it
        // unlocks both.
        level.pull(true, false);
        assertTrue(Game.lookup(2).isLocked());
        assertFalse(Game.isUnlocked(0));
        level.pull(false, false);
        assertFalse(Game.lookup(2).isLocked());
        assertTrue(Game.isUnlocked(0));
    }

    @Test
    public void thePlaceCountsFinishersAndTheRacersAhead() throws Exception {
        Race race = new Race().start(0, 3);
        Method place = AutoWin.class.getDeclaredMethod("place");
        place.setAccessible(true);
        Car[] cars = (Car[]) read(race.canvas, "activeCars");
        mode().getProgress(cars[0]).progress = 1000;
        mode().getProgress(cars[1]).progress = 1200;
        mode().getProgress(cars[2]).progress = 900;
        mode().getProgress(cars[3]).progress = 1000;
        // Only car 1 has more progress than the player; car 3's tie at 1000 does not count, so the
        // player is second.
        assertEquals(2, ((Integer) place.invoke(mode())).intValue());
        mode().getProgress(cars[2]).finished = true;
        java.lang.reflect.Field finished = AutoWin.class.getDeclaredField("finishedCount");
        finished.setAccessible(true);
        finished.setInt(mode(), 1);
        // A finisher counts as ahead whatever its progress: car 2, at 900, now puts the player
        // third.
        assertEquals(3, ((Integer) place.invoke(mode())).intValue());
    }

    @Test
    public void aRespawnIsAtTheNodeBeforeTheTargetOrOnTheGrid() throws Exception {
        Race race = new Race().start(0, 3);
        Car car = race.player();
        RacerState state = mode().getProgress(car);
        SplinePath path = (SplinePath) read(mode(), "path");
        Vector3 spot = new Vector3();
        state.nextNode = path.get(3);
        // With node 3 as the target, the respawn point is node 2, 400 above the terrain.
        mode().getRespawnAngle(car, spot);
        Vector3 before = node(2);
        assertEquals(before.x, spot.x);
        assertEquals(before.z, spot.z);
        assertEquals(race.terrain().heightAt(spot.x, spot.z) + 400, spot.y);
        // lap 0 before node 0: the grid, 10000 behind node 0; a later lap: the last node
        state.nextNode = path.get(0);
        mode().getRespawnAngle(car, spot);
        spot.y = node(0).y;
        assertEquals(10000, spot.distanceTo(node(0)), 30);
        state.lapsDone = 1;
        // On a later lap, a respawn with node 0 as the target uses the last node and not the grid.
        mode().getRespawnAngle(car, spot);
        assertEquals(node(-1).x, spot.x);
    }

    @Test
    public void theNeedleRestsWithNoMinimapAndTheMarkerSitsMidPanel() throws Exception {
        Race race = new Race();
        Game2.setGraphics(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        RaceHud hud = (RaceHud) read(race.canvas, "hud");
        // a free ride at rest: no minimap, no revs
        hud.render(0, 0, 1000, 0, 0, 0, 1, 1, true, false, false);
        // At rest the needle stays at 1, and drawBuffer at y 100 puts the minimap centre at y 129.
        assertEquals(1, ((Integer) read(hud, "needle")).intValue());
        hud.minimap.drawBuffer(Game2.getGraphics(), 5, 100);
        assertEquals(129, ((Integer) read(hud.minimap, "centreY")).intValue());
    }

    @Test
    public void theMinimapTurnsWithTheCarSoItsNoseIsUp() throws Exception {
        Race race = new Race().start(0, 3);
        Game2.setGraphics(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        Minimap minimap = ((RaceHud) read(race.canvas, "hud")).minimap;
        for (int turn = 0; turn < 4; turn++) {
            // The four turns face +x, +z, -x and -z at the origin.
            Car car = race.place(0, 0, turn == 0 ? 1 : turn == 2 ? -1 : 0, turn == 1 ? 1 : turn == 3 ? -1 : 0);
            car.body.updateMatrices();
            minimap.beginFrame(Game2.getGraphics(), car);
            Vec2 ahead = new Vec2(car.body.axisX.x, car.body.axisX.z);
            Game2.rotatePoint((int[]) read(minimap, "matrix"), ahead);
            assertEquals(0, ahead.x, 8);
            // 4096 is one in fixed point, so the car's forward axis always maps to straight up,
            // (0, -4096), within 8.
            assertEquals(-4096, ahead.y, 8);
        }
    }

    @Test
    public void theRingsCheatDrawsTheTargetAndBothNeighboursWithTheirTopsLifted() throws Exception {
        new Race().start(0, 3);
        SplinePath path = (SplinePath) read(mode(), "path");
        SplineNode.toggleRings();
        path.updateRange(path.get(4), (ChaseCamera) read(mode(), "camera"), 0, 0, 0L, false, false);
        // an unlocked node swings each time it is visited
        for (int n = 3; n <= 6; n++) {
            // Nodes 3 to 5 around the target wobble, and node 6 does not.
            assertEquals(n < 6, ((Short) read(path.get(n), "wobble")).shortValue() != 0);
        }
        // a ring: per segment a bottom and a top vertex, then a top and a bottom one
        Method transform = SplineNode.class.getDeclaredMethod("transform", int.class, boolean.class, int.class);
        transform.setAccessible(true);
        transform.invoke(path.get(4), Integer.valueOf(4096), Boolean.FALSE, Integer.valueOf(500));
        java.lang.reflect.Field field = SplineNode.class.getDeclaredField("projected");
        field.setAccessible(true);
        int[] ring = (int[]) field.get(null);
        // projected holds x, y, z for each vertex, so indices 1, 4, 7 and 10 are the heights:
        // bottoms at the base of 500, tops 6000 above it with 1000 of lift.
        assertEquals(500, ring[1]);
        assertEquals(6000 + 1000, ring[4]);
        assertEquals(6000 + 1000, ring[7]);
        assertEquals(500, ring[10]);
    }

    @Test
    public void aNodeBuiltFromADirectionLiesAlongIt() throws Exception {
        new Race();
        Vec2 dir = new Vec2(4096, 0);
        SplineNode node = SplineNode.create(new Vec2(100, 200), dir, 8192, false);
        // create does not change dir.
        assertEquals(4096, dir.x);
        assertEquals(0, dir.y);
        // The offset is dir times length over 4096: 4096 × 8192 / 4096 = 8192, twice 4096 along x.
        assertEquals(100 + 2 * 4096, node.position.x);
        assertEquals(200, node.position.y);
        dir.set(0, -4096);
        node = SplineNode.create(new Vec2(0, 0), dir, 4096, false);
        assertEquals(0, node.position.x);
        // A length of 4096 along -y gives an offset of -4096.
        assertEquals(-4096, node.position.y);
    }
}
