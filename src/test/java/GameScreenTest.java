import static org.junit.Assert.*;

import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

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
		for (int i = 0; menuIndex() != item; i++) {
			assertTrue("no menu item " + item, i < 7 && GameScreen.gameState == 3);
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

		until(() -> shown[0] != null);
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
		assertSame(Strings.aboutText[0], screen.pageText[0]);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);
	}

	@Test
	public void a5_settingsToggleIsStoredAndReadAtStart() throws Exception {
		menuTo(3);
		press("SELECT");
		assertTrue(GameScreen.normalControls);
		press("SELECT");
		assertFalse(GameScreen.normalControls);

		// The next start reads it back
		GameScreen.normalControls = true;
		call("beginLoading", new Class[] { Byte.TYPE }, new Object[] { new Byte((byte) 6) });
		until(() -> GameScreen.gameState == 13);
		assertFalse(GameScreen.normalControls);

		press("SELECT");
		menuTo(3);
		press("SELECT");
		press("SELECT");
		assertTrue(GameScreen.normalControls);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);
	}

	@Test
	public void b1_newGamePlaysTheIntroScriptIntoFreePlay() throws Exception {
		menuTo(0);
		press("SELECT");
		until(() -> GameScreen.gameState == 4);

		Set ops = toPlay();

		// Every kind of event of level 0's intro ran
		for (int i = 0; i < GameScreen.codeTable.length; i++) {
			assertTrue("op " + GameScreen.codeTable[i], ops.contains(new Byte(GameScreen.codeTable[i])));
		}

		assertSame(hero(), screen.selectedUnit);
		assertTrue(hero().selected);

		// Starting the level saved it
		assertEquals("0", MyRecordStore.get("record"));
		assertEquals("0", MyRecordStore.get("plan"));
		new MyRecordStore().open("rms");
		assertEquals(3, MyRecordStore.getInt("hp", 0));

		// A pan down one row ends, though odd rows sit half a tile to the right
		synchronized (screen) {
			Vector queue = new Vector();

			queue.addElement("-105");
			queue.addElement(new byte[][] { { 2, 3, 2, 4 } });
			queue.addElement("-111");
			set("eventQueue", queue);
			call("runScript", new Class[0], new Object[0]);
		}

		toPlay();
	}

	@Test
	public void b2_zeroHoldsTheMiniMap() throws Exception {
		keyPressed("0");
		until(() -> GameScreen.screenState == 6);
		Thread.sleep(200);
		keyReleased("0");
		until(() -> GameScreen.screenState == 2);
	}

	@Test
	public void b5_inGameMenu() throws Exception {
		press("SOFT1");
		assertTrue(GameScreen.optionsOpen);
		press("DOWN");
		press("SELECT");
		assertEquals(8, GameScreen.gameState);
		press("SOFT2");
		assertEquals(2, GameScreen.gameState);
		press("UP");
		press("UP");
		assertEquals(5, menuIndex());
		press("SOFT2");
		assertFalse(GameScreen.optionsOpen);

		// Main menu asks; right soft goes back to play, confirm to the main menu
		press("SOFT1");
		press("UP");
		press("UP");
		press("SELECT");
		assertEquals(7, GameScreen.gameState);
		press("SOFT2");
		assertEquals(2, GameScreen.gameState);
		press("SELECT");
		press("SELECT");
		until(() -> GameScreen.gameState == 3);
	}

	@Test
	public void b6_continueGivesTheHeroItsSavedValues() throws Exception {
		MyRecordStore store = new MyRecordStore();

		store.open("rms");
		store.put("hp", "2");
		store.close();
		menuTo(1);
		press("SELECT");
		until(() -> GameScreen.gameState == 2 && GameScreen.screenState == 3);
		assertEquals(1, GameScreen.levelIndex);
		assertEquals(2, hero().hp);

		// Right soft skips the rest of the script
		press("SOFT2");
		until(() -> GameScreen.gameState == 2 && GameScreen.screenState == 2);
	}

	static Unit place(int id, int col, int row) {
		Unit unit = new Unit(screen.battlefield, new byte[] { (byte) id, 12, (byte) col,
				(byte) row, 0, 0, 0, 0, 7, 0, 0, 0, 0 });

		Battlefield.units.put("" + id, unit);

		return unit;
	}

	static Vector plan(Unit unit, int col, int row) throws Exception {
		return (Vector) call("planPath", new Class[] { Unit.class, Byte.TYPE, Byte.TYPE },
				new Object[] { unit, new Byte((byte) col), new Byte((byte) row) });
	}

	static String cells(Vector route) {
		String text = "";

		for (int i = 0; i < route.size(); i++) {
			byte[] cell = (byte[]) route.elementAt(i);
			text += cell[0] + "," + cell[1] + " ";
		}

		return text.trim();
	}

	@Test
	public void b3_pathSearch() throws Exception {
		synchronized (screen) {
			Battlefield.units.clear();

			Unit unit = place(1, 2, 8);

			// Around a unit in the way
			place(2, 2, 7);
			assertEquals("1,7 2,6 2,5 3,6", cells(plan(unit, 3, 6)));

			// The first try ends in a pocket; the retry leaves by another first step
			place(3, 2, 6);
			place(4, 1, 6);
			place(5, 1, 8);
			assertEquals("2,9 3,8 3,7 3,6", cells(plan(unit, 3, 6)));

			// Boxed in: no route
			place(6, 2, 9);
			place(7, 1, 9);
			assertNull(plan(unit, 3, 6));
		}
	}

	@Test
	public void b4_finishingScriptLeadsToTheNextLevel() throws Exception {
		// Ends with startAction 1: the next level, whose intro ends with 0: free play
		screen.startScript("/res/a01.bin");
		toPlay();
		assertEquals(1, GameScreen.levelIndex);
		assertEquals(4, hero().targetCount);
		assertEquals("1", MyRecordStore.get("plan"));
	}

	@Test
	public void c1_newGameOverASaveWarnsFirst() throws Exception {
		press("SOFT1");
		press("UP");
		press("UP");
		press("SELECT");
		press("SELECT");
		until(() -> GameScreen.gameState == 3);

		// Exit asks; right soft returns
		menuTo(6);
		press("SELECT");
		assertEquals(7, GameScreen.gameState);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);

		menuTo(0);
		press("SELECT");
		assertEquals(9, GameScreen.gameState);
		press("SOFT2");
		assertEquals(3, GameScreen.gameState);
		press("SELECT");
		press("SELECT");
		toPlay();
		assertEquals(0, GameScreen.levelIndex);
	}

	static void at(int col, int row) {
		assertEquals(col + "," + row, hero().col + "," + hero().row);
	}

	@Test
	public void c2_heldKeysWalkTheHeroUntilBlocked() throws Exception {
		at(2, 8);

		int steps = Unit.stepCount;

		// Two cells down-left, then rock
		hold("LEFT", 1500);
		at(1, 10);
		assertEquals(steps + 2, Unit.stepCount);

		// The other layout: '2' walks right
		GameScreen.normalControls = false;
		walk("2", 1);
		GameScreen.normalControls = true;
		at(1, 9);
		assertEquals(steps + 3, Unit.stepCount);
	}

	@Test
	public void c3_aUnitWithoutHpShowsItsInfo() throws Exception {
		walk("RIGHT", 1);
		walk("UP", 2);
		at(1, 7);
		assertEquals(16, GameScreen.screenState);
		assertEquals(12, screen.infoUnit.type);
		until(() -> screen.unitMenuReady);
		press("SELECT");
		assertEquals(2, GameScreen.screenState);
	}

	// From the start of level 0 to the wolf
	static void toWolf() throws Exception {
		walk("DOWN", 3);
		walk("LEFT", 1);
		assertEquals(15, GameScreen.screenState);
		assertEquals(10, screen.enemyUnit.type);
	}

	@Test
	public void c4_battle() throws Exception {
		walk("DOWN", 1);
		toWolf();

		// A miss: the enemy hits back with attack + 1
		fire(false);
		until(() -> hero().hp == 2);

		// Lost: right soft to the main menu, continue
		fire(false);
		fire(false);
		until(() -> GameScreen.gameState == 5);
		press("SOFT2");
		until(() -> GameScreen.gameState == 3);
		menuTo(1);
		press("SELECT");
		toPlay();

		// Lost: select retries the level
		toWolf();
		fire(false);
		fire(false);
		fire(false);
		until(() -> GameScreen.gameState == 5);
		press("SELECT");
		toPlay();
		assertEquals(3, hero().hp);

		// Two hits win; the wolf leaves the field
		toWolf();

		Unit wolf = screen.enemyUnit;

		fire(true);
		until(() -> wolf.hp == 1);
		until(() -> screen.introReady && Layout.cursorX == 15);
		fire(true);
		until(() -> GameScreen.screenState == 17);
		until(() -> GameScreen.screenState == 2);
		assertNull(screen.battlefield.unitById(wolf.id));
		assertEquals(3, hero().hp);
	}

	@Test
	public void c5_collectingToTheCountEndsTheLevel() throws Exception {
		at(3, 11);
		walk("RIGHT", 1);
		walk("DOWN", 1);
		walk("RIGHT", 2);
		assertEquals(15, GameScreen.gameState);
		assertEquals(Strings.unitInfo[2], screen.messageText);
		assertEquals(1, screen.battlefield.collected.size());
		press("SELECT");
		assertEquals(2, GameScreen.screenState);

		// The third one starts the finishing script
		screen.battlefield.collected.addElement(hero());
		walk("RIGHT", 1);
		walk("UP", 4);
		walk("RIGHT", 2);
		assertEquals(3, screen.battlefield.collected.size());
		press("SELECT");
		assertEquals(18, GameScreen.screenState);
		toPlay();
		assertEquals(1, GameScreen.levelIndex);
	}

	static void cheat() throws Exception {
		String code = "13799731";

		for (int i = 0; i < code.length(); i++) {
			press(code.substring(i, i + 1));
		}

		assertEquals(6, GameScreen.gameState);
		until(() -> ((Integer) get("moveMargin")).intValue() == 0);
		press("SELECT");
	}

	@Test
	public void c6_cheatSkipsTheLevel() throws Exception {
		cheat();
		toPlay();
		assertEquals(2, GameScreen.levelIndex);

		// This level's target takes the four icon slots
		assertEquals(14, screen.battlefield.unitById(hero().targetId).type);
		assertEquals(4, hero().targetCount);
	}

	static void toEnding() throws Exception {
		until(() -> GameScreen.gameState == 12 || GameScreen.screenState == 3);

		while (GameScreen.gameState != 12) {
			press("SELECT");
		}

		until(() -> ((Boolean) get("creditsFinished")).booleanValue());
		press("SELECT");
		until(() -> GameScreen.gameState == 3);

		// Continue is offered
		press("DOWN");
		assertEquals(1, menuIndex());
	}

	@Test
	public void c7_theBossEndsTheGame() throws Exception {
		for (int level = 3; level <= 5; level++) {
			cheat();
			toPlay();
			assertEquals(level, GameScreen.levelIndex);
		}

		// Level 5 starts from its units, with the boss
		walk("RIGHT", 9);
		assertEquals(26, screen.enemyUnit.type);
		fire(true);
		until(() -> screen.introReady && Layout.cursorX == 15);
		fire(true);
		toEnding();

		// On level 5 the cheat plays the finishing script
		press("SELECT");
		toPlay();
		cheat();
		toEnding();
	}

	@Test
	public void d1_confirmedExitEndsTheMidlet() throws Exception {
		menuTo(6);
		press("SELECT");
		press("SELECT");
		until(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
	}
}
