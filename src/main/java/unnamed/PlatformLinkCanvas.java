/*
 * Shows an empty full-screen canvas while a minimum-priority thread, started once by startThread,
 * asks the platform to open the stored URL on its third loop pass. If the request throws, the game
 * is restarted and the given RaceCanvas becomes current; otherwise the MIDlet is destroyed.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class PlatformLinkCanvas extends Canvas implements Runnable {
	private String url;
	private Flatout3D game;
	private Thread thread;
	private boolean launched;
	private int ticks;
	private boolean openedExternally;
	private RaceCanvas nextScreen;

	public PlatformLinkCanvas(Flatout3D gm, String url_, RaceCanvas nextScr) {
		setFullScreenMode(true);
		url = url_;
		game = gm;
		launched = false;
		thread = null;
		ticks = 0;
		openedExternally = false;
		nextScreen = nextScr;
	}

	public final void paint(Graphics g) {
	}

	public final void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	public final void run() {
		boolean running = true;
		while (running) {
			ticks++;
			if (ticks > 2 && !launched) {
				// Assumed true and cleared only when platformRequest throws; launched stops any
				// second attempt.
				openedExternally = true;
				try {
					game.platformRequest(url);
				} catch (Exception e) {
					openedExternally = false;
				}
				launched = true;
				if (openedExternally) {
					game.notifyDestroyed();
				} else {
					game.startApp();
					Display.getDisplay(Game2.midlet).setCurrent(nextScreen);
				}
				running = false;
			}
			repaint();
			serviceRepaints();
			Game2.sleep(10L);
		}
	}
}
