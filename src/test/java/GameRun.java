import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Starts Main in MicroEmulator (no window) with the device from stubs/ once per JVM. Keys are the
 * device's buttons and go through the emulator's event queue, in turn with the frames it paints.
 */
public class GameRun {
	static GameScreen screen;

	static synchronized void start() throws Exception {
		if (screen != null) {
			return;
		}

		// The JAD sets URL_ECAP_GMG, as a JAD on a phone would
		org.microemu.app.Headless.main(new String[] { "--device",
				"org/microemu/device/default/motorola.xml", "--rms", "memory",
				"--propertiesjad", "src/test/game.jad", "--appclassloader", "system", "Main" });

		while (Main.instance == null || Display.getDisplay(Main.instance).getCurrent() == null) {
			Thread.sleep(10);
		}

		screen = (GameScreen) Display.getDisplay(Main.instance).getCurrent();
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

	static void keyPressed(String button) {
		MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess().keyPressed(key(button));
	}

	static void keyReleased(String button) {
		MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess().keyReleased(key(button));
	}

	static void press(String button) throws Exception {
		keyPressed(button);
		keyReleased(button);
		Thread.sleep(100);
	}

	static void hold(String button, int millis) throws Exception {
		keyPressed(button);
		Thread.sleep(millis);
		keyReleased(button);
		Thread.sleep(500);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	// Waits while the game runs until the condition holds; fails after 30 s
	static void until(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;

		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in gameState " + GameScreen.gameState
						+ ", screenState " + GameScreen.screenState);
			}

			Thread.sleep(5);
		}
	}

	static Object get(String name) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);

		f.setAccessible(true);

		return f.get(screen);
	}

	static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);

		f.setAccessible(true);
		f.set(screen, value);
	}

	static Object call(String name, Class[] types, Object[] args) throws Exception {
		java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name, types);

		m.setAccessible(true);

		return m.invoke(screen, args);
	}

	static byte scriptOp() throws Exception {
		return ((Byte) get("scriptOp")).byteValue();
	}

	// Pages intro pages, dialogs and hints with select until free play; gives the ops seen
	static Set toPlay() throws Exception {
		Set ops = new HashSet();
		long end = System.currentTimeMillis() + 60000;

		while (!(GameScreen.gameState == 2 && GameScreen.screenState == 2)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no free play: " + GameScreen.gameState + "/"
						+ GameScreen.screenState);
			}

			Thread.sleep(5);

			// One read of the op serves both, so a hint is never answered unrecorded
			byte op = scriptOp();

			if (GameScreen.gameState == 2) {
				ops.add(new Byte(op));
			}

			if (GameScreen.gameState == 4 || GameScreen.screenState == 3
					|| GameScreen.screenState == 4 && op == -106) {
				keyPressed("SELECT");
				keyReleased("SELECT");
				Thread.sleep(30);
			}
		}

		return ops;
	}

	static Unit hero() {
		return screen.battlefield.unitByType(6);
	}

	// Holds a key until the hero took the steps or play left free play
	static void walk(String button, int steps) throws Exception {
		final int goal = Unit.stepCount + steps;

		keyPressed(button);

		try {
			until(() -> Unit.stepCount >= goal || GameScreen.gameState != 2
					|| GameScreen.screenState != 2);
		} finally {
			keyReleased(button);
		}

		Thread.sleep(500);
	}

	// Stops the aiming cursor inside the fire point's window, or far from it
	static void fire(boolean hit) throws Exception {
		until(() -> screen.introReady && (hit ? Layout.cursorX == 75 : Layout.cursorX < 40));
		press("SELECT");
	}
}
