import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs, in the order a player meets them: one MIDlet runs through all tests, so each starts
 * where the one before it ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest extends GameRun {
	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	static byte menuIndex() throws Exception {
		return ((Byte) get("menuIndex")).byteValue();
	}

	// Moves the main menu cursor to an item with down
	static void menuTo(int item) throws Exception {
		while (menuIndex() != item) {
			press("DOWN");
		}
	}

	@Test
	public void a1_startShowsLogoLoadingAndCover() throws Exception {
		assertEquals(0, GameScreen.gameState);
		until(() -> GameScreen.gameState == 1);
		until(() -> GameScreen.loadProgress > 0);
		until(() -> GameScreen.gameState == 13);

		boolean blink = ((Boolean) get("blinkOn")).booleanValue();

		until(() -> blink != ((Boolean) get("blinkOn")).booleanValue());
		press("SOFT1");
		assertEquals(3, GameScreen.gameState);
	}

	@Test
	public void a2_menuCyclesAndSkipsContinueWithoutSave() throws Exception {
		assertEquals(0, menuIndex());
		press("DOWN");
		assertEquals(2, menuIndex());
		press("UP");
		assertEquals(0, menuIndex());
		press("UP");
		assertEquals(6, menuIndex());
		press("RIGHT");
		assertEquals(0, menuIndex());
	}

	@Test
	public void a3_urlItemHandsItsAddressToThePhone() throws Exception {
		final String[] shown = new String[1];

		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				shown[0] = text;
			}
		});
		menuTo(4);
		press("SELECT");

		for (int i = 0; i < 100 && shown[0] == null; i++) {
			Thread.sleep(10);
		}

		assertTrue(shown[0].endsWith("http://localhost/more-games"));

		// Without the property, or with "0", the item is skipped both ways
		set("urlEnabled", Boolean.FALSE);
		press("UP");
		assertEquals(3, menuIndex());
		press("DOWN");
		assertEquals(5, menuIndex());
	}

	@Test
	public void a4_helpPagesWithUpAndDown() throws Exception {
		menuTo(2);
		press("SELECT");
		assertEquals(8, GameScreen.gameState);

		TextLabel help = screen.menuLabel;

		assertTrue(help.pageCount > 1);
		press("DOWN");
		assertEquals(1, help.top);
		press("UP");
		press("UP");
		assertEquals(0, help.top);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);

		menuTo(5);
		press("SELECT");
		assertSame(Strings.aboutText[0], screen.menuItemsArr[0]);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);
	}

	@Test
	public void a5_settingsToggleIsStoredAndReadAtStart() throws Exception {
		menuTo(3);
		press("SELECT");
		assertTrue(GameScreen.valueFlag);
		press("SELECT");
		assertFalse(GameScreen.valueFlag);

		// The next start reads it back
		GameScreen.valueFlag = true;
		call("beginLoading", new Class[] { Byte.TYPE }, new Object[] { new Byte((byte) 6) });
		until(() -> GameScreen.gameState == 13);
		assertFalse(GameScreen.valueFlag);

		press("SELECT");
		menuTo(3);
		press("SELECT");
		press("SELECT");
		assertTrue(GameScreen.valueFlag);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);
	}
}
