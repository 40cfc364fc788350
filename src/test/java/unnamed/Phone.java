package unnamed;

import java.lang.reflect.Field;

import com.sellaza.Flatout3D.Flatout3D;

/**
 * A started game for a test: the MIDlet started as MicroEmulator starts it, its own game thread
 * running, keys pressed on its canvas and the menu read back as RaceCanvas reads it.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;

    /** The test's MIDlet, created by EmulatorRunner. */
    static Flatout3D midlet;

    final RaceCanvas canvas;

    private Phone() throws Exception {
        this.canvas = (RaceCanvas) read(midlet, "canvas");
    }

    static Phone start() throws Exception {
        midlet.startApp();
        return new Phone();
    }

    /** Starts the game and answers the first-run questions: English, sound on, splashes skipped. */
    static Phone toMainMenu() throws Exception {
        Phone phone = start();
        phone.waitForMenu(13);
        phone.press(FIRE);
        phone.waitForMenu(23);
        phone.press(UP, FIRE);
        while (phone.state() != 4) {
            phone.press('0');
        }
        phone.waitForMenu(14);
        return phone;
    }

    GameMenu menu() throws Exception {
        return (GameMenu) read(canvas, "gameState");
    }

    int state() throws Exception {
        return ((Integer) read(canvas, "state")).intValue();
    }

    /** Each key is pressed and released, then given three frames to take effect. */
    void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            Thread.sleep(250);
        }
    }

    /** Waits for the menu to show menuId with its slide animation settled. */
    void waitForMenu(int menuId) throws Exception {
        for (int i = 0; i < 100 && (menu() == null || menu().currentMenu != menuId); i++) {
            Thread.sleep(100);
        }
        if (menu().currentMenu != menuId) {
            throw new AssertionError("menu " + menuId + " expected, menu " + menu().currentMenu + " shown");
        }
        Thread.sleep(600);
    }

    int currentItem() throws Exception {
        return menu().getCurrentItem()[2];
    }

    /** True once the MIDlet has left: MicroEmulator has dropped its context. */
    static boolean destroyed() throws Exception {
        for (int i = 0; i < 50; i++) {
            Class<?> bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
            if (bridge.getMethod("getMIDletContext", javax.microedition.midlet.MIDlet.class).invoke(null, midlet) == null) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static Object read(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
