import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Starts Main in MicroEmulator (no window) with the device from stubs/ once per JVM, and drives
 * GameScreen: its keys are the device's buttons, its frames are painted here.
 */
public class GameRun {
	static GameScreen screen;

	static Image frame;

	static Graphics g;

	static synchronized void start() throws Exception {
		if (screen != null) {
			return;
		}

		org.microemu.app.Headless.main(new String[] { "--device",
				"org/microemu/device/default/motorola.xml", "--rms", "memory",
				"--appclassloader", "system", "Main" });

		while (Main.instance == null || Display.getDisplay(Main.instance).getCurrent() == null) {
			Thread.sleep(10);
		}

		screen = (GameScreen) Display.getDisplay(Main.instance).getCurrent();
		frame = Image.createImage(176, 204);
		g = frame.getGraphics();
	}

	static int key(String button) {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e
				.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();

			if (b.getName().equals(button)) {
				return b.getKeyCode();
			}
		}

		throw new IllegalArgumentException(button);
	}

	static void press(String button) {
		int code = key(button);

		synchronized (screen) {
			screen.keyPressed(code);
			screen.keyReleased(code);
		}
	}

	static void paint(int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			synchronized (screen) {
				screen.paint(g);
			}

			Thread.sleep(2);
		}
	}

	interface Condition {
		boolean holds();
	}

	// Paints frames until the condition holds; fails after 20 s
	static void until(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;

		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in gameState " + GameScreen.gameState
						+ ", screenState " + GameScreen.screenState);
			}

			paint(1);
		}
	}
}
