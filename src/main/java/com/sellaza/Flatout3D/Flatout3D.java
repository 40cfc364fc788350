/*
 * Runs the game as a MIDlet. The first startApp creates the race canvas, hands it and the MIDlet
 * to Game2.init, then resumes it, and later starts only resume it. Pause and destroy both forward
 * to the canvas's hideNotify. exit either shows a link canvas for the catalog URL or ends the
 * MIDlet.
 */
package com.sellaza.Flatout3D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game2;
import unnamed.PlatformLinkCanvas;
import unnamed.RaceCanvas;

public class Flatout3D extends MIDlet {
    private RaceCanvas canvas;
    private PlatformLinkCanvas linkCanvas;
    public static Flatout3D instance = null;

    public void startApp() {
        // instance is static, so the setup branch runs once per class load, and a restart after a
        // pause only resumes the existing canvas.
        if (this.instance == null) {
            this.instance = this;
            canvas = new RaceCanvas();
            Game2.init(this, canvas);
            System.gc();
            // resume puts the canvas on the display; a second setCurrent of the same canvas makes
            // MicroEmulator send it a late hideNotify, which pauses the game.
            canvas.resume();
        } else {
            System.gc();
            canvas.resume();
        }
    }

    public void pauseApp() {
        // pauseApp can be called before startApp has created the canvas.
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        pauseApp();
    }

    public final void exit() {
        if (Game2.hasCatalog()) {
            Display.getDisplay(this).setCurrent(null);
            linkCanvas = new PlatformLinkCanvas(this, Game2.catalogUrl, canvas);
            linkCanvas.startThread();
            Display.getDisplay(this).setCurrent(linkCanvas);
            Game2.catalogUrl = null;
        } else {
            notifyDestroyed();
        }
    }
}
