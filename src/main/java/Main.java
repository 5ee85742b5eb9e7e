import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen, shows it and runs its game loop on a thread.
 */
public final class Main extends MIDlet {
	public static Main instance;

	private GameScreen screen;

	protected final void startApp() {
		// startApp runs again after a pause; the screen and its thread are made only once.
		if (screen != null) {
			return;
		}

		instance = this;

		try {
			screen = new GameScreen();

			Display.getDisplay(this).setCurrent(screen);

			new Thread(screen).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
