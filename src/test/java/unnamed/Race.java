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

    /** Starts a level with a car, as the car select menu does. */
    Race start(int level, int car) throws Exception {
        menu().cursorIndex = car;
        menu().selectedItem = level;
        Method load = RaceCanvas.class.getDeclaredMethod("loadLevel", int.class, boolean.class);
        load.setAccessible(true);
        load.invoke(canvas, Integer.valueOf(level), Boolean.TRUE);
        Method state = RaceCanvas.class.getDeclaredMethod("setState", int.class);
        state.setAccessible(true);
        state.invoke(canvas, Integer.valueOf(2));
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
            Game2.pendingState++;
        }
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

    /** Drives the player at a point from 2500 units away; true once a step reports contactBit. */
    boolean driveInto(Vector3 target, int contactBit) throws Exception {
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
