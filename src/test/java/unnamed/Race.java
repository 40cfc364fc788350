package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sellaza.Flatout3D.Flatout3D;

/**
 * RaceCanvas set up the way its game thread sets it up (engine, options, loading), without the
 * thread: a test loads a level and steps the race itself, 75 ms a step.
 */
final class Race {

    final RaceCanvas canvas;

    Race() throws Exception {
        Flatout3D.instance = Phone.midlet;
        canvas = new RaceCanvas();
        Game2.init(Phone.midlet, canvas);
        Game2.setSize(240, 320, canvas);
        Game2.loadMathTables();
        call("initEngine");
        call("prepareEngine");
        Game2.initPools();
        call("initGame");
        // the same random numbers on every run
        Game2.seedRandom(1);
    }

    /**
     * Starts a level with a car kind as a player does in the menus: the championship, the level
     * (unlocked first), the car (all cars unlocked first when it is locked), then the menu's
     * start flag read by RaceCanvas.
     */
    Race start(int level, int car) throws Exception {
        GameMenu menu = menu();
        Game.lookup(level).unlock();
        if (!Game.isUnlocked(car)) {
            Game.unlockAll();
        }
        menu.figureOutTransition(16 + level / 8);
        menu.onEvent(new int[] {32, 41, 50}[level / 8] + level % 8);
        menu.figureOutTransition(26);
        for (int slot = 100; slot < 105; slot++) {
            if (menu.getItemTextIndexAt(slot) == Car.getNameId(car)) {
                menu.onEvent(slot);
            }
        }
        call("pollGameFlags");
        // the garage preview's respawn blink, 1.5 s of real time, is over before the race starts
        Thread.sleep(Car.cooldownMillis);
        return this;
    }

    private final Graphics screen = Image.createImage(240, 320).getGraphics();

    /** Runs frames of the game loop: input, cheats and the fixed step, then the frame drawn and counted. */
    void frames(int count) throws Exception {
        Method draw = RaceCanvas.class.getDeclaredMethod("drawFrame", Graphics.class);
        draw.setAccessible(true);
        for (int i = 0; i < count; i++) {
            call("updateFrame");
            draw.invoke(canvas, screen);
            Game2.repaintCount++;
        }
    }

    /**
     * Plays as a steady driver would: steers at the next checkpoint and lets the car accelerate,
     * until the race leaves state 2 or the frames are used up.
     */
    void drive(int frames) throws Exception {
        AutoWin mode = (AutoWin) Game.race;
        Car car = player();
        int held = 0;
        for (int f = 0; f < frames && state() == 2; f++) {
            SplineNode next = mode.getNextCheckpoint(car);
            int key = 0;
            if (next != null) {
                long dx = next.point.x - car.body.position.x;
                long dz = next.point.y - car.body.position.z;
                long cross = car.body.axisX.x * dz - car.body.axisX.z * dx;
                if (Math.abs(cross) > 400 * (long) Math.sqrt((double) (dx * dx + dz * dz))) {
                    key = cross > 0 ? -4 : -3;
                }
            }
            if (key != held) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if (key != 0) {
                    canvas.keyPressed(key);
                }
                held = key;
            }
            frames(1);
        }
        if (held != 0) {
            canvas.keyReleased(held);
        }
    }

    int state() throws Exception {
        return ((Integer) Phone.read(canvas, "state")).intValue();
    }

    GameMenu menu() throws Exception {
        return (GameMenu) Phone.read(canvas, "gameState");
    }

    Car player() throws Exception {
        return ((Car[]) Phone.read(canvas, "activeCars"))[0];
    }

    Event keys() throws Exception {
        return (Event) Phone.read(canvas, "keys");
    }

    ParticleConfig terrain() throws Exception {
        return (ParticleConfig) Phone.read(canvas, "spriteRenderer");
    }

    CollisionTest objects() throws Exception {
        return (CollisionTest) Phone.read(canvas, "collisionSolver");
    }

    /** Puts the player on the ground at (x, z), facing (dx, dz). */
    Car place(int x, int z, int dx, int dz) throws Exception {
        Car car = player();
        int angle = (int) Math.round(Math.atan2(-dz, dx) * 2048 / Math.PI);
        car.respawn(x, terrain().heightAt(x, z) + 300, z, angle);
        return car;
    }

    /** Runs the countdown out: the cars drive from then on. */
    Race racing() throws Exception {
        for (int i = 0; i < 60 && !Game.race.isFinished(); i++) {
            frames(1);
        }
        return this;
    }

    /** Drives the player at a point from 2500 units away; true once a step reports contactBit. */
    boolean driveInto(Vector3 target, int contactBit) throws Exception {
        racing();
        Car car = player();
        place(target.x - 2500, target.z, 1, 0);
        for (int i = 0; i < 60; i++) {
            frames(1);
            if ((car.contactFlags & contactBit) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Turns a car over: every point half a turn about the car's length, lifted a little. */
    static void flip(Car car) {
        for (int i = 0; i < car.body.segments.length; i++) {
            Vector3 p = new Vector3(car.body.segments[i].position);
            p.y = 2 * car.body.anchorPoint.y - p.y + 600;
            p.z = 2 * car.body.anchorPoint.z - p.z;
            car.body.segments[i].moveTo(p);
        }
        car.body.updateMatrices();
    }

    /** A car's wheel sphere (radius 600) moved in one step from (x, y, z) by (dx, 0, dz). */
    static Creature sweep(int x, int y, int z, int dx, int dz) {
        Creature wheel = new Creature(0);
        wheel.radius = 600;
        Vector3 at = new Vector3(x, y, z);
        wheel.pushState(at);
        at.add(dx, 0, dz);
        wheel.pushState(at);
        return wheel;
    }

    /** The first object of a kind on the level. */
    Drivable first(Class<?> kind) throws Exception {
        for (int i = 0; i < objects().unitCount; i++) {
            if (kind.isInstance(objects().getUnit(i))) {
                return objects().getUnit(i);
            }
        }
        return null;
    }

    private void call(String name) throws Exception {
        Method method = RaceCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(canvas);
    }
}
