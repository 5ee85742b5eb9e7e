/*
 * GameScreen is the single MIDP canvas that runs the whole game, from the logo and loading screens
 * through the cover menu and play to the ending. A background thread runs run(), which repaints
 * every frameDelay ms. paint and keyPressed both dispatch on the static gameState and, during
 * play, on screenState, so most transitions are just assignments to those two fields. Level
 * scripts are read by loadScript into eventQueue as op codes followed by their arguments.
 * runScriptStep starts one op, and updateScript, called from paint, waits for that op's end
 * condition before starting the next. Loading goes through beginLoading, which sets loadState;
 * updateStartup then does the work, and handleStartState picks the state that follows.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As the Runnable, run is the frame loop. Work such as loading and starting queued units is done
 * there, while drawing and most per-frame state changes happen in paint and the key handlers.
 */
public final class GameScreen extends Canvas implements Runnable {
	// Argument kind of each script event: 0 = strings, 2 = byte rows, -1 = none
	public static final byte[] eventArgKinds;

	// Script event index -> script op code
	public static final byte[] codeTable;

	/**
	 * Cover menu entries, chosen in keyPressed state 3: 0 starts a new game, 1 loads the saved
	 * level, 2 opens help, 3 opens settings, 4 opens the remote URL, 5 opens about, and 6 asks to
	 * exit.
	 */
	private static final String[] menuItems;

	/**
	 * In-game options list used by handleOptionsKey: 0 closes the overlay, 1 to 3 open the help,
	 * settings and about pages, 4 asks to return to the main menu, and 5 asks to quit.
	 */
	private static final String[] optionItems;

	/**
	 * Number of lines per page in the help and about TextLabels built by openMenu; the constructor
	 * sets it to 9.
	 */
	private static byte linesPerPage;

	/**
	 * Application property read by readAppProperty; null or "0" leaves urlEnabled false, which
	 * hides cover menu entry 4.
	 */
	String remoteUrl;

	public SpriteSheet tipSheet;

	private SpriteSheet coverScreenSheet;

	public SpriteSheet sleepSheet;

	// Length of each byte row read for a script event
	public static byte[] eventRowLengths = { 2, 1, 4, 4, 2, 2, 2, 3, 1, 1, 1, 1, 1,
			1, 4, 0, 0, 1, 1, 1, 1 };

	/**
	 * Per-frame camera pan for script op -105: 4, -4 or 0 on each axis, replaced by the remaining
	 * distance on the last step.
	 */
	private byte stepX;

	private byte stepY;

	/**
	 * Banner inset used by paintShake, which shrinks it by 4 px per frame before drawing
	 * shakeText; shakeTicks ends the effect after 8 ticks.
	 */
	private byte shakeOffset;

	private String shakeText;

	private byte shakeTicks;

	/**
	 * Direction of the current fade: true raises the overlay alpha toward opaque, false lowers it
	 * toward transparent.
	 */
	public static boolean fillMode;

	/**
	 * ARGB colour of the fade overlay; fillFlash steps only its alpha byte by 0x22 per frame.
	 */
	public static int fillColor;

	public static boolean hasFill;

	private static final byte[] battleDifficulty;

	/**
	 * Frames since the last script op started; runScriptStep resets it to 0, and updateScript
	 * counts it up.
	 */
	private byte idleTicks;

	/**
	 * Where cancelling the exit prompt or a menu page returns to: gameState 2 (play) when true,
	 * gameState 3 (cover menu) when false.
	 */
	private boolean resumeToPlay;

	Image battleBackground;

	Image healthBar;

	/**
	 * Set by fillFlash when a fade finishes; key handling for the intro page and the result screen
	 * checks it before acting.
	 */
	private static boolean fillDone;

	/**
	 * Top-level screen chosen in paint and keyPressed: -1 startup question, 0 logos, 1 loading, 2
	 * play, 3 cover menu, 4 intro page, 5 defeat result, 6 cheat notice, 7 exit confirmation, 8
	 * menu pages, 9 new-game warning, 12 story and credits, 13 press-key cover, 14 fade into level
	 * start, 15 message box.
	 */
	public static byte gameState;

	/**
	 * Diamond of reachable map cells around a unit, stored row-major in a grid of unit.range cells
	 * per side. pathsB is the same diamond built two cells wider, and route search walks it.
	 */
	public byte[][] pathsA;

	/**
	 * Three-colour sets for drawBorderBox, listed from outer edge to inner fill.
	 */
	static int[] greenPalette;

	static int[] redPalette;

	static int[] bluePalette;

	/**
	 * Stored in record "ctrl"/"value" as "0" (normal) or "1" (alternate). When false, remapKey
	 * rotates each direction before it reaches the unit.
	 */
	public static boolean normalControls;

	/**
	 * Op code currently waited on by updateScript; endScript sets -112, which only draws the
	 * battlefield.
	 */
	private byte scriptOp;

	public Unit selectedUnit;

	Image cursorImage;

	/**
	 * Indexed by difficulty in checkTargetHit to shift the cursor centre; attackOffsetsB shifts
	 * the fire-point centre the same way.
	 */
	int[] attackOffsetsA;

	/**
	 * Frame countdown for ops that leave updateScript through the plain break: 20 after unit ops,
	 * or the script's own value for op -104.
	 */
	private byte scriptWait;

	private int[] logoDelays;

	/**
	 * Graphics wrapper used for translucent fills; paint rebuilds it every frame from the current
	 * Graphics.
	 */
	public static Painter painter;

	/**
	 * False until showDialogLine has parsed the current line; handleDialogKey only pages the label
	 * once it is true.
	 */
	boolean dialogActive;

	private byte dialogLineIndex;

	private boolean dialogOpen;

	private byte dialogLineCount;

	byte tileWidth;

	byte portraitIndex;

	TextLabel dialogLabel;

	String dialogString;

	/**
	 * Last byte of a script file, read by handleStageStart after the closing fade: 0 loads the
	 * stage save, 1 advances to the next level, 2 starts the ending.
	 */
	private byte startAction;

	/**
	 * Alternating entries: an op code as a decimal String, followed, when the file gave an
	 * argument count above -1, by a String[] or byte[][] argument. The queue ends with "-111".
	 */
	private Vector eventQueue;

	private String[] dialogLines;

	Unit enemyUnit;

	Image enemyPowerBarImage;

	public ImageButton arrowButton;

	private boolean creditsStarted;

	private boolean creditsFinished;

	Image firePointImage;

	int[] attackOffsetsB;

	/**
	 * When set, findStep records the first grid cell it chooses so that a retry in planWithRetry
	 * can avoid it.
	 */
	private boolean recordFirstStep;

	private byte firstStepX;

	private byte firstStepY;

	public boolean pendingStart;

	public static boolean optionsOpen;

	/**
	 * Current level, kept from 0 to 5 by advancePlan, saved as record "plan", and used to build
	 * resource names such as "/res/<level>.bin".
	 */
	public static byte levelIndex;

	/**
	 * Sub-state during play: 1 map intro, 2 free play, 3 dialog, 4 script, 6 mini-map info, 13
	 * fade before stage start, 14 fade into level, 15 battle, 16 unit info box, 17 enemy death, 18
	 * fade to next script.
	 */
	public static byte screenState;

	private boolean hintVisible;

	TextLabel menuLabel;

	String[] pageText;

	Unit playerUnit;

	Image[] cornerImages;

	public boolean battleDrawn;

	public Image backdrop;

	public ImageButton buttonImage;

	private Image coverBackground;

	private Image coverLeaves;

	public static Image shadowImage;

	/**
	 * Direction of the aiming cursor's bounce between x 15 and 135 in drawBattle.
	 */
	boolean slideRight;

	private boolean shakeActive;

	boolean slideDone;

	boolean hitDone;

	public static boolean scriptRunning;

	/**
	 * True during the aiming phase of a battle, when Fire is accepted by checkTargetHit.
	 */
	boolean introReady;

	private boolean introPageEnabled;

	boolean enemyAttackDone;

	private boolean enemyShowingHit;

	/**
	 * Set when the aim hits; the resolution phase then plays the player's attack, and otherwise
	 * plays the enemy's.
	 */
	boolean playerTurnDone;

	boolean playerAttackDone;

	private boolean playerShowingHit;

	public boolean initialized;

	private boolean quitOnConfirm;

	boolean introRunning;

	/**
	 * True when record "rms"/"record" is "0"; it gates the continue entry and the new-game
	 * warning.
	 */
	private boolean saveExists;

	public boolean unitMenuReady;

	private boolean urlEnabled;

	/**
	 * Stops run from starting pendingUnits more than once; addTask clears it so the next idle
	 * frame in screenState 1 starts the new unit.
	 */
	private boolean taskQueued;

	StringBuffer inputBuffer;

	byte difficulty;

	private boolean loadDone;

	/**
	 * Pixel width of the loading bar fill; paintLoading adds 3 per frame, and updateStartup snaps
	 * it to loadTarget once the work is done.
	 */
	public static int loadProgress;

	public static int loadTarget;

	/**
	 * Set by paintLoading, so run calls updateStartup only after the loading screen has been
	 * painted at least once.
	 */
	private boolean loadRunning;

	/**
	 * Keeps the repaint thread from beginLoading alive; updateStartup clears it when loading ends.
	 */
	public static boolean threadRunning;

	/**
	 * What the current load does, handled in updateStartup and handleStartState: 0 or 6 first
	 * start, 2 new level, 3 ending, 4 saved level, 5 back to menu, 7 stage start.
	 */
	private static byte loadState;

	private Image[] logoImages;

	private byte logoIndex;

	private byte logoTicks;

	public Battlefield battlefield;

	/**
	 * Page shown in gameState 8: 1 help, 2 controls settings, 3 about.
	 */
	private byte menuMode;

	/**
	 * Shared by the cover menu and the options list; keyPressed resets it to 0 before opening the
	 * options overlay.
	 */
	private byte menuIndex;

	private byte settingsIndex;

	public Image rectImage;

	private boolean blinkOn;

	private byte blinkTicks;

	/**
	 * Strip of 8 px wide, 11 px tall glyphs, digits 0 to 9 followed by '/', drawn by drawNumber.
	 */
	static Image numberImage;

	/**
	 * Cycles 0 to 4 in run and bobs the menu and soft-key arrows by that many pixels.
	 */
	private byte frameTick;

	/**
	 * Second digit of the script name that startLevel loads ("/res/a<level><variant>.bin");
	 * startCheatMode sets it to 1.
	 */
	private byte levelVariant;

	/**
	 * Indexed by levelIndex: 1 makes startLevel go straight on to the next level, 0 runs the
	 * level's variant script first.
	 */
	private static final byte[] isSimpleLevel;

	public byte[][] pathsB;

	Image unitHealthImage;

	private boolean resultKeyHandled;

	/**
	 * Frames the battle intro holds after the slide ends; at 30 the aiming phase starts.
	 */
	int introCounter;

	byte[] scriptUnitIds;

	public Unit infoUnit;

	private boolean running;

	private String nextScriptPath;

	private String hintText;

	public String messageText;

	private boolean avoidFirstStep;

	/**
	 * Left edge of a 6 px per character centred line; drawCenteredLabel sets it for text ending in
	 * "+".
	 */
	private static short textCenterX;

	private byte frameDelay;

	private boolean introPageShown;

	/**
	 * Pixel position of the camera pan for op -105, counted toward moveGoalX/moveGoalY by the step
	 * size each frame.
	 */
	private int moveCurX;

	private int moveCurY;

	boolean inputActive;

	long inputStartTime;

	private static byte[] levelStartMode;

	private int moveGoalX;

	private int moveGoalY;

	/**
	 * Horizontal slide of the cheat panel. startCheatMode sets 20, and paint state 6 takes off 9
	 * per frame (20, 11, 2, -7) and then clamps it to 0.
	 */
	private int moveMargin;

	private boolean scriptBusy;

	public static byte halfTile;

	private int scrollY;

	TextLabel introPageLabel;

	int introPageTicks = 0;

	public Vector planList;

	/**
	 * Units queued by addTask; run calls start on each and empties the list once the battlefield
	 * stops animating in screenState 1.
	 */
	public Vector pendingUnits;

	int animCounter;

	private short introPageX;

	private short introPageY;

	/**
	 * Two copies of the leaves image, 176 px apart, scroll left 1 px per frame; each wraps from
	 * -176 back to 176, so one follows the other.
	 */
	private short coverScrollA;

	private short coverScrollB;

	static {
		// codeTable, eventArgKinds and eventRowLengths are indexed by the same script event index,
		// so all three must keep 21 entries in matching order.
		codeTable = new byte[] { -108, -106, 2, -93, -109, 8, -4, -107, -103,
				-110, -98, -97, -96, -104, -105, -95, -94, -92, -91, -90, -89 };
		// Kind -1 (indexes 15 and 16, codes -95 and -94) reads no argument. Those ops are fades
		// and take their colour from startFade.
		eventArgKinds = new byte[] { 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
				-1, -1, 2, 2, 2, 2 };
		menuItems = Strings.menuItems;
		optionItems = Strings.optionItems;
		normalControls = true;
		byte[] frameOrder = { 0, 0, 0, 1, 2, 2, 2, 1, 1, 1, 1, 1 };
		battleDifficulty = new byte[] { 0, 0, 1, 1, 2, 3, 1, 1, 1, 1, 1 };
		byte[] layoutOrder = { 0, 1, 2, 3, 4, 5, 3, 2, 5, 7, 6, 2 };
		// Indexed by levelIndex: 0 starts the level from its "a<level>0.bin" script, 1 from its
		// ".rdd" save and resumePlay. keyPressed state 16 rewrites entry 0.
		levelStartMode = new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
		isSimpleLevel = new byte[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0 };
		greenPalette = new int[] { 8442509, 6663815, 1070897 };
		redPalette = new int[] { 13795481, 11429477, 5968658 };
		bluePalette = new int[] { 9025239, 6195885, 1192539 };
	}

	/**
	 * Loads the backdrop outside the try block, so a missing bg.png makes the constructor throw; a
	 * failure in the logo or app-property steps is only printed.
	 */
	public GameScreen() throws Exception {
		frameTick = 0;
		inputBuffer = new StringBuffer();
		inputStartTime = 0L;
		dialogLines = null;
		portraitIndex = 0;
		running = true;
		frameDelay = 50;
		attackOffsetsA = new int[] { 13, 11, 9, 6 };
		attackOffsetsB = new int[] { 12, 10, 8, 6 };
		remoteUrl = null;

		linesPerPage = 9;

		tileWidth = 56;

		// 56 / 2 = 28. Titles wrap at 28 characters, and setupIntroPageText centres a 28 * 6 = 168
		// px column at x = 4.
		halfTile = (byte) (tileWidth / 2);

		logoIndex = 0;

		logoTicks = 0;

		setFullScreenMode(true);

		backdrop = Image.createImage("/res/bg.png");

		pendingUnits = new Vector(2);

		try {
			logoImages = new Image[] { Image.createImage("/res/logo2.png") };

			logoDelays = new int[] { 110 };

			gameState = 0;

			readAppProperty();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void enterScriptScreen() {
		screenState = 4;
	}

	/**
	 * Clearing taskQueued lets run start this unit on the next frame in which screenState is 1 and
	 * the battlefield is idle.
	 */
	public final void addTask(Unit unit) {
		taskQueued = false;

		pendingUnits.addElement(unit);
	}

	/**
	 * For a fade in, the colour is used as given, so 0 or 16777215 starts at alpha 0; fillFlash
	 * then draws alphas 00, 22 ... CC and finishes on the eighth call. For a fade out, alpha
	 * starts at EE and drops to 22, drawing six frames and finishing on the seventh.
	 */
	private void startFade(boolean fill, int color) {
		fillMode = fill;

		fillColor = fill ? color : 0xee000000 | color;
		hasFill = true;

		fillDone = false;
	}

	private void setupPaths(Unit unit, byte size) {
		rebuildPaths(unit, size);
	}

	/**
	 * pathsB is two cells wider but has the same centre, so cell (x, y) of pathsA is cell (x + 1,
	 * y + 1) of pathsB. buildRoute relies on that offset.
	 */
	private void rebuildPaths(Unit unit, byte size) {
		pathsA = rebuildPathsGrid(unit, size);
		pathsB = rebuildPathsGrid(unit, (byte) (size + 2));
	}

	private void confirmExit(boolean resume, boolean exitApp) {
		this.quitOnConfirm = exitApp;
		this.resumeToPlay = resume;
		gameState = 7;
	}

	/**
	 * Returns the first grid index whose map cell equals (x, y), or -1 when paths is null or no
	 * entry matches. The index is row * gridSize + column.
	 */
	private static int findPathIndex(byte[][] paths, byte x, byte y) {
		if (paths == null) {
			return -1;
		}

		byte[] path;

		int i = 0;
		int length = paths.length;

		do {
			if ((path = paths[i]) != null && path[0] == x
					&& path[1] == y) {
				return i;
			}
		} while (++i < length);

		return -1;
	}

	// Swaps directions when the alternative control layout is selected
	private int remapKey(int key) {
		int result = key;

		// Each direction turns a quarter clockwise: UP becomes RIGHT, RIGHT becomes DOWN, DOWN
		// becomes LEFT, and LEFT becomes UP.
		if (!normalControls) {
			switch (key) {
			case UP:
				result = RIGHT;
				break;
			case LEFT:
				result = UP;
				break;
			case RIGHT:
				result = DOWN;
				break;
			case DOWN:
				result = LEFT;
				break;
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Grid distance from the candidate (x1, y1) to the target, plus 1 when the previous cell (px,
	 * py) lies on the target's row or column strictly between them. For target (5,2) from (5,4),
	 * candidate (5,5) costs 3 + 1 = 4, while (4,4) costs 3.
	 */
	private static int manhattanCost(byte x1, byte y1, byte x2, byte y2,
			byte px, byte py) {
		int cost = Math.abs(x2 - x1) + Math.abs(y2 - y1);

		if (px == x2) {
			if (py > y2 && y1 > py) {
				cost++;
			} else if (py < y2 && y1 < py) {
				cost++;
			}
		} else if (py == y2) {
			if (px > x2 && x1 > px) {
				cost++;
			} else if (px < x2 && x1 < px) {
				cost++;
			}
		}

		return cost;
	}

	// Dialog lines have the form "<unitId>:<text>"
	private void showDialogLine() {
		try {
			String line = dialogLines[dialogLineIndex];
			byte unitId = Byte.parseByte(line.substring(0, line.indexOf(":")));

			if (selectedUnit != null) {
				selectedUnit.selected = false;
			}

			// Battlefield.units is keyed by the unit id's decimal string; an unknown id leaves
			// selectedUnit null, and the exception that follows is caught below.
			selectedUnit = (Unit) Battlefield.units.get("" + unitId);

			portraitIndex = selectedUnit.portraitId;

			selectedUnit.setWaiting(false);

			// The array entry itself is rewritten without its id prefix, so dialogString and the
			// label hold only the spoken text.
			dialogLines[dialogLineIndex] = dialogLines[dialogLineIndex]
					.substring(dialogLines[dialogLineIndex].indexOf(":") + 1);

			dialogString = dialogLines[dialogLineIndex];
			dialogActive = true;

			// A 168 px wide box from x 4, y 150 with 17 px lines and up to 3 lines, above the soft
			// keys.
			dialogLabel = new TextLabel(dialogString, 4, 150, 168, 17, 3,
					Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			dialogLabel.setStyle((byte) 0, 13487565, -1, 0);
		} catch (Exception e) {
			System.out.println(dialogLines[dialogLineIndex]);
			e.printStackTrace();
		}
	}

	/**
	 * The banner starts shakeOffset px in from each edge and closes by 4 px per frame; the text is
	 * drawn only once the offset reaches 0.
	 */
	private void paintShake(Graphics g) {
		if (shakeActive) {
			int y = 2 + shakeOffset;
			int height = 30 - shakeOffset * 2;

			fillBox(g, 0, y, 136, height);

			if (shakeTicks >= 8) {
				shakeActive = false;
			}

			shakeTicks++;

			if (shakeOffset > 0) {
				shakeOffset -= 4;
				return;
			}

			drawShadowText(g, shakeText, 8, 9, 16777215, true);
			shakeOffset = 0;
		}
	}

	// Advances the fade by one alpha step; returns true once the fade is complete
	private static boolean fillFlash(Graphics g, int x, int y, int w, int h) {
		if (hasFill) {
			if (fillMode) {
				// Alpha EE marks the end of a fade in; from then on each call clears the area to
				// black and returns true.
				if ((fillColor & 0xFF000000) == 0xEE000000) {
					g.setColor(0);
					g.fillRect(x, y, w, h);
					fillDone = true;
					return true;
				}

				painter.fillPolygon(new int[] { x, x + w, x + w, x }, new int[] { y, y,
						y + h, y + h }, fillColor);

				fillColor += 0x22000000;
			} else {
				// Alpha 22 marks the end of a fade out; later calls return true without drawing,
				// so the underlying screen shows.
				if ((fillColor & 0xFF000000) == 0x22000000) {
					fillDone = true;
					return true;
				}

				painter.fillPolygon(new int[] { x, x + w, x + w, x }, new int[] { y, y,
						y + h, y + h }, fillColor);

				fillColor -= 0x22000000;
			}
		}

		return false;
	}

	// Draws the battle screen; returns true once one side has no hp left
	private boolean drawBattle(Graphics g, byte difficulty) {
		// difficulty is battleDifficulty[levelIndex]. It picks the frame of the fire point and
		// cursor strips and the row of attackOffsetsA/B, which have 4 entries, so it must stay
		// within 0 to 3.
		this.difficulty = difficulty;

		// The aiming cursor moves 4 px per frame at difficulty 0 or 1 and 5 px at higher levels.
		if (difficulty < 2) {
			Layout.cursorSpeed = 4;
		} else {
			Layout.cursorSpeed = 5;
		}

		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);

		// Intro phase: both units slide in from the sides by slideOffset. startBattle sets 100, so
		// the slide takes 25 frames at 4 px, followed by 30 hold frames.
		if (introRunning) {
			g.drawImage(battleBackground, Layout.backX, Layout.backY + Layout.slideOffset, 0);

			if (enemyUnit != null) {
				enemyUnit.drawIdle(g, Layout.enemyX + Layout.slideOffset,
						Layout.enemyY);
			}

			if (playerUnit != null) {
				playerUnit
						.drawIdle(g, Layout.playerX - Layout.slideOffset, Layout.playerY);
			}

			if (Layout.slideOffset > 0) {
				Layout.slideOffset -= 4;
			} else if (introCounter < 30) {
				introCounter++;
			} else {
				introRunning = false;
				introReady = true;
			}
		} else {
			g.drawImage(battleBackground, Layout.backX, Layout.backY, 0);

			if (introReady) {
				if (enemyPowerBarImage != null) {
					g.drawImage(enemyPowerBarImage, Layout.powerBarX,
							Layout.powerBarY, 0);
				}

				if (unitHealthImage != null) {
					drawHealth(g, Layout.enemyHpX,
							Layout.enemyHpY, enemyUnit);
				}

				if (enemyUnit != null) {
					enemyUnit.drawIdle(g, Layout.enemyX, Layout.enemyY);
				}

				if (playerUnit != null) {
					playerUnit.drawIdle(g, Layout.playerX,
							Layout.playerY);
				}

				if (healthBar != null) {
					g.drawImage(healthBar, Layout.barX, Layout.barY, 0);
				}

				if (firePointImage != null && cursorImage != null) {
					g.setClip(Layout.firePointX, Layout.firePointY,
							Layout.firePointWidth, Layout.firePointHeight);
					// The image is a horizontal strip of frames; shifting it left by difficulty *
					// width inside a clip of one frame shows frame number difficulty.
					g.drawImage(firePointImage, Layout.firePointX - difficulty
							* Layout.firePointWidth, Layout.firePointY, 0);
					g.setClip(Layout.cursorX, Layout.cursorY,
							Layout.cursorSize, Layout.cursorSize);
					g.drawImage(cursorImage, Layout.cursorX - difficulty
							* Layout.cursorSize, Layout.cursorY, 0);
				}

				if (cornerImages != null && unitHealthImage != null) {
					drawUnitPanel(g, Layout.playerPanelX,
							Layout.playerPanelY, playerUnit);
				}

				// The cursor bounces between x 15 and 135 until checkTargetHit ends the aiming
				// phase.
				if (slideRight) {
					if (Layout.cursorX >= 135) {
						slideRight = false;
					} else {
						Layout.cursorX += Layout.cursorSpeed;
					}
				} else if (Layout.cursorX <= 15) {
					slideRight = true;
				} else {
					Layout.cursorX -= Layout.cursorSpeed;
				}
			} else if (slideDone) {
				if (enemyPowerBarImage != null) {
					g.drawImage(enemyPowerBarImage, Layout.powerBarX,
							Layout.powerBarY, 0);
				}

				if (unitHealthImage != null) {
					drawHealth(g, Layout.enemyHpX,
							Layout.enemyHpY, enemyUnit);
				}

				// Resolution phase: each attacker shows its prepare animation, then its attack
				// with the target's hit animation, and damage lands when drawAttack reports the
				// end.
				if (playerTurnDone) {
					if (!hitDone) {
						if (!playerAttackDone && playerUnit != null) {
							if (playerShowingHit) {
								if (playerUnit.drawAttack(g, Layout.playerX,
										Layout.playerY)) {
									playerAttackDone = true;
									hitDone = true;

									// Damage is attack + 1, so a unit with attack 0 removes one
									// health point.
									enemyUnit.hp -= playerUnit.attack + 1;
								}

								enemyUnit.drawHit(g, Layout.enemyX,
										Layout.enemyY);
							} else if (playerUnit.drawPrepare(g, Layout.playerX,
									Layout.playerY)) {
								playerShowingHit = true;
							} else {
								enemyUnit.drawIdle(g, Layout.enemyX,
										Layout.enemyY);
							}
						}
					} else if (animCounter < 30) {
						if (enemyUnit != null) {
							enemyUnit.drawIdle(g, Layout.enemyX,
									Layout.enemyY);
						}

						if (playerUnit != null) {
							playerUnit.drawIdle(g, Layout.playerX,
									Layout.playerY);
						}

						animCounter++;
					} else {
						// The hp check comes only after the 30-frame pause, so the hit animation
						// and the health bars are seen before the battle ends.
						if (enemyUnit.hp <= 0 || playerUnit.hp <= 0) {
							return true;
						}

						if (enemyUnit != null) {
							enemyUnit.drawIdle(g, Layout.enemyX,
									Layout.enemyY);
						}

						if (playerUnit != null) {
							playerUnit.drawIdle(g, Layout.playerX,
									Layout.playerY);
						}

						animCounter++;

						// Neither side is out, so every phase flag is cleared and the cursor
						// returns to x 15 for another aiming round.
						introReady = true;
						slideDone = false;
						slideRight = true;
						hitDone = false;
						playerTurnDone = false;
						playerAttackDone = false;
						enemyAttackDone = false;
						playerShowingHit = false;
						enemyShowingHit = false;
						Layout.cursorX = 15;

						animCounter = 0;
					}
				} else if (!hitDone) {
					if (!enemyAttackDone && enemyUnit != null) {
						if (enemyShowingHit) {
							if (enemyUnit.drawAttack(g, Layout.enemyX,
									Layout.enemyY)) {
								enemyAttackDone = true;
								hitDone = true;

								playerUnit.hp -= enemyUnit.attack + 1;
							}

							playerUnit.drawHit(g, Layout.playerX,
									Layout.playerY);
						} else if (enemyUnit.drawPrepare(g, Layout.enemyX,
								Layout.enemyY)) {
							enemyShowingHit = true;
						} else {
							playerUnit.drawIdle(g, Layout.playerX,
									Layout.playerY);
						}
					}
				} else if (animCounter < 30) {
					if (enemyUnit != null) {
						enemyUnit.drawIdle(g, Layout.enemyX, Layout.enemyY);
					}

					if (playerUnit != null) {
						playerUnit.drawIdle(g, Layout.playerX, Layout.playerY);
					}

					animCounter++;
				} else {
					if (enemyUnit.hp <= 0 || playerUnit.hp <= 0) {
						return true;
					}

					if (enemyUnit != null) {
						enemyUnit.drawIdle(g, Layout.enemyX, Layout.enemyY);
					}

					if (playerUnit != null) {
						playerUnit.drawIdle(g, Layout.playerX, Layout.playerY);
					}

					animCounter++;

					introReady = true;
					slideDone = false;
					slideRight = true;
					hitDone = false;
					playerTurnDone = false;
					playerAttackDone = false;
					enemyAttackDone = false;
					playerShowingHit = false;
					enemyShowingHit = false;
					Layout.cursorX = 15;
					animCounter = 0;
				}

				if (cornerImages != null && unitHealthImage != null) {
					drawUnitPanel(g, Layout.playerPanelX,
							Layout.playerPanelY, playerUnit);
				}

				g.setClip(0, 0, 176, 204);

				if (healthBar != null) {
					g.drawImage(healthBar, Layout.barX, Layout.barY, 0);
				}

				if (firePointImage != null && cursorImage != null) {
					g.setClip(Layout.firePointX, Layout.firePointY,
							Layout.firePointWidth, Layout.firePointHeight);
					g.drawImage(firePointImage, Layout.firePointX - difficulty
							* Layout.firePointWidth, Layout.firePointY, 0);
					g.setClip(Layout.cursorX, Layout.cursorY,
							Layout.cursorSize, Layout.cursorSize);
					g.drawImage(cursorImage, Layout.cursorX - difficulty
							* Layout.cursorSize, Layout.cursorY, 0);
				}

				g.setClip(0, 0, 176, 204);
			}
		}

		g.setClip(0, 0, 176, 204);

		return false;
	}

	// Waits for the current script op to finish, then runs the next one
	private void updateScript(Graphics g) throws Exception {
		scriptStep: {
			switch (scriptOp) {
			case -112:
				System.out.println("@@@@@@@@");
				painter = GraphicsWrapper.wrap(g);
				battlefield.draw(g, painter);

				break scriptStep;
			case -110:
			case -98:
			case -96:
				// These ops decrement scriptWait here and again below, so it counts down twice per
				// frame. From 20, the flags are cleared and the next op starts on the 11th frame.
				if (scriptWait-- <= 0) {
					for (int i = 0; i < scriptUnitIds.length; i++) {
						Unit unit = battlefield.unitById(scriptUnitIds[i]);
						unit.actionActive = false;
						unit.effectActive = false;
						unit.markActive = false;
					}
				}

				break;
			case -109:
			case -91:
			case -90:
			case -89:
				runScriptStep();

				break scriptStep;
			case -107:
				if (!selectedUnit.actionRunning) {
					runScriptStep();
				}

				break scriptStep;
			case -106:
				drawHint(g, hintText);

				break scriptStep;
			case -105:
				// moveCur moves opposite to the map offset by the same step, so it counts the
				// remaining pan distance. The last step takes only what is left.
				if (moveCurX != moveGoalX) {
					stepX = (byte) (Math.abs(moveCurX - moveGoalX) < 4 ? moveCurX
							- moveGoalX : stepX);
					battlefield.offsetX += stepX;
					moveCurX -= stepX;
				}

				if (moveCurY != moveGoalY) {
					stepY = (byte) (Math.abs(moveCurY - moveGoalY) < 4 ? moveCurY
							- moveGoalY : stepY);
					battlefield.offsetY += stepY;
					moveCurY -= stepY;
				}

				if (moveCurX == moveGoalX && moveCurY == moveGoalY) {
					runScriptStep();
				}

				break scriptStep;
			case -104:
				break;
			case -103:
				if (selectedUnit.actionRunning) {
					runScriptStep();
				}

				break scriptStep;
			case -97:
				if (!selectedUnit.actionActive) {
					runScriptStep();
				}

				break scriptStep;
			case -95:
			case -94:
				// This band (y 58 to 146) is the area left open by drawLetterbox(g, 58).
				if (fillFlash(g, 0, 58, 176, 88)) {
					runScriptStep();
				}

				break scriptStep;
			case -93:
			case 2:
				if (!selectedUnit.moving) {
					runScriptStep();
				}

				break scriptStep;
			case -92:
				if (!selectedUnit.fading) {
					runScriptStep();
				}

				break scriptStep;
			// This wait also draws a 40 px top bar instead of the 58 px letterbox.
			case -4:
				if (!selectedUnit.busy) {
					runScriptStep();
				}

				drawLetterbox(g, 40);

				break scriptStep;
			case 8:
				if (!selectedUnit.busy) {
					runScriptStep();
				}

				break scriptStep;
			// The 15-tick delay counts both increments in this method, so it passes after 8
			// frames; after that the op waits for the unit's animation to end.
			case 16:
				if (idleTicks >= 15) {
					if (selectedUnit.animationDone) {
						selectedUnit.finish(true);
						runScriptStep();
					}

					break scriptStep;
				}

				idleTicks++;

				break scriptStep;
			default:
				break scriptStep;
			}

			if (scriptWait-- <= 0) {
				runScriptStep();
			}
		}

		// Counts every frame for every op; runScriptStep resets it to 0 when the next op starts.
		idleTicks++;
	}

	/**
	 * Draws three nested rectangles, each inset 1 px from the last, giving a 1 px border, a 1 px
	 * bevel and the fill.
	 */
	private static void drawBorderBox(Graphics g, int x, int y, int w, int h,
			int[] colors) {
		g.setColor(colors[0]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[1]);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(colors[2]);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	/**
	 * Draws the text at the 8 surrounding 1 px offsets in the outline colour, then draws it once
	 * on top in the main colour.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
			int color, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x + 1, y + 1, 0);
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	private void paintMenuPage(Graphics g) throws Exception {
		paintBackground(g);

		// Help and about pages show up and down arrows only when menuLabel.top has pages above or
		// below it.
		switch (menuMode) {
		case 1:
		case 3:
			if (menuLabel.top > 0) {
				arrowButton.drawFrame(g, (176 - arrowButton.width) / 2, 179, 1, 3);
			}

			if (menuLabel.top < menuLabel.pageCount - 1) {
				arrowButton.drawFrame(g, (176 - arrowButton.width) / 2, 186, 1, 2);
			}

			if (menuLabel != null) {
				menuLabel.draw(g);
			}

			drawMenuKeys(g, null, "");

			return;
		case 2: {
			int y = 5;
			int x = 0;

			TextLabel label = new TextLabel(Strings.controlsLabel + " | "
					+ (normalControls ? Strings.controlsNormalText : Strings.controlsAltText),
					0, 27, 166, 17, 10,
					Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			for (int i = 0; i < 2; i++) {
				switch (i) {
				case 1: {
					label.setStyle((byte) 0, i == settingsIndex ? 8908900 : 16777215,
							6710886, 0);

					int width = 0;
					String sample = Strings.controlsLabel + " | "
							+ Strings.controlsNormalText;

					// The width is the sum of each character's own width, measured against the
					// normal-controls text so the layout does not move when the setting flips.
					for (int j = 0; j < sample.length(); j++) {
						width += Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
								Font.SIZE_SMALL).stringWidth(sample.substring(j, j + 1));
					}

					x = (176 - width) / 2;
					label.draw(g);

					break;
				}
				default:
					break;
				}

				y += 22;
			}

			// Shows the numeric key assigned to each direction under the current control layout.
			if (settingsIndex == 0) {
				y += 25;
				x += 5;

				drawOutlinedText(g, Strings.upLabel + " " + (normalControls ? "2" : "4"),
						x + 10, y, 16777215, 6710886);
				drawOutlinedText(g, Strings.rightLabel + " " + (normalControls ? "6" : "2"),
						x + 10, y + 17, 16777215, 6710886);
				drawOutlinedText(g, Strings.leftLabel + " " + (normalControls ? "4" : "8"),
						x + 10, y + 34, 16777215, 6710886);
				drawOutlinedText(g, Strings.downLabel + " " + (normalControls ? "8" : "6"),
						x + 10, y + 51, 16777215, 6710886);
			}

			drawMenuKeys(g, "", "");

			break;
		}
		default:
			break;
		}
	}

	/**
	 * A right key labelled "skip" bobs with frameTick like the left one; any other right label is
	 * drawn still, with frame 1.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		if (left != null) {
			arrowButton.drawFrame(g, 5, 192 + frameTick, 1, 2);
		}

		if (right != null && right.equals("skip")) {
			arrowButton.drawFrame(g, 164, 192 + frameTick, 1, 2);
			return;
		}

		if (right != null) {
			arrowButton.drawFrame(g, 164, 192, 1, 1);
		}
	}

	private void drawBanner(Graphics g, int x, int y, int width) {
		g.setClip(0, 0, 176, 204);

		drawBorderBox(g, x + cornerImages[0].getWidth(), y, width,
				cornerImages[0].getHeight(), greenPalette);
		g.drawImage(cornerImages[0], x + 2, y, 0);
		g.drawImage(cornerImages[1], x + cornerImages[0].getWidth() + width - 2, y, 0);
		g.setClip(0, 0, 176, 204);
	}

	/**
	 * drawPortrait aligns the portrait's bottom edge to y 148, the top of the lower letterbox bar,
	 * and the speaker's name sits above the dialog text.
	 */
	private void paintDialog(Graphics g) {
		drawPortrait(g, 5, 148, portraitIndex);

		drawOutlinedText(g, Battlefield.speakerNames[portraitIndex] + ":", 68, 128,
				16763904, 6710886);

		dialogLabel.draw(g);

		drawSoftKeys(g, null, "skip");
	}

	/**
	 * The options overlay replaces the whole play screen. paintShake runs after every sub-state so
	 * its banner stays on top.
	 */
	private void paintState(Graphics g) throws Exception {
		if (optionsOpen) {
			paintOptions(g);
			return;
		}

		switch (screenState) {
		case 1:
			battlefield.draw(g, painter);
			drawLetterbox(g, 58);

			// The map intro stays letterboxed until pendingStart is set and the battlefield has
			// stopped animating; play then starts.
			if (!battlefield.animating && pendingStart) {
				pendingStart = false;
				screenState = 2;
			}

			break;
		case 2:
			battlefield.draw(g, painter);
			paintHud(g);

			break;
		case 3: {
			battlefield.draw(g, painter);
			drawLetterbox(g, 58);

			TextLabel label = new TextLabel(
					"Жми правую функц. клавишу, чтобы перепрыгнуть.",
					1, 0, 176, 17, 10,
					Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			label.setStyle((byte) 0, 13487565, -1, 0);
			label.draw(g);

			paintDialog(g);

			break;
		}
		case 4:
			if (!battleDrawn) {
				battlefield.draw(g, painter);
			}

			if (scriptRunning) {
				drawLetterbox(g, 58);

				TextLabel label = new TextLabel(
						"Жми правую функц. клавишу, чтобы перепрыгнуть.",
						1, 0, 176, 17, 10,
						Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				label.setStyle((byte) 0, 13487565, -1, 0);
				label.draw(g);

				updateScript(g);

				break;
			}

			paintHud(g);

			break;
		case 6: {
			paintBackground(g);

			// The mini-map is centred on the assumption of 4 px per map column.
			short mapX = (short) ((176 - battlefield.columns * 4) / 2);

			try {
				battlefield.drawMiniMap(g, mapX, 30);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextLabel label = new TextLabel(selectedUnit.description, 9, 120, 158,
					17, 10,
					Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			label.setStyle((byte) 0, 16777215, -16763904, 0);
			drawBorderBox(g, 5, 116, 166, 17 * label.lines.length + 10, bluePalette);
			label.draw(g);
			drawBorderBox(g, 5, 5, 166, 23, bluePalette);

			int titleX = (176 - halfTile * 6) / 2;

			drawWrappedText(g, selectedUnit.title, titleX + 5, 8, halfTile, 16776960);
			battlefield.endMiniMap();

			break;
		}
		// Waits for the fade to finish, then runs the script's final startAction through
		// handleStageStart.
		case 13:
			if (hintVisible) {
				drawLetterbox(g, 58);
			}

			if (fillFlash(g, 0, 0, 176, 204)) {
				handleStageStart();
			}

			break;
		case 14:
			battlefield.draw(g, painter);
			drawLetterbox(g, 58);

			if (fillFlash(g, 0, 58, 176, 88)) {
				if (levelStartMode[levelIndex] == 0) {
					runScript();
					break;
				}

				resumePlay();
			}

			break;
		case 15:
			// When the battle ends, either a surviving enemy leads to the defeat screen, or an
			// enemy at 0 hp runs its defeat script "/res/a<level>1.bin" or plays its death in
			// screenState 17.
			if (drawBattle(g, battleDifficulty[levelIndex])) {
				releaseBattleImages();

				if (enemyUnit.hp <= 0) {
					if (enemyUnit.hasDefeatScript) {
						startScript("/res/a" + levelIndex + "1.bin");
					} else {
						screenState = 17;
						enemyUnit.die();
					}

					selectedUnit.actionTimer = 0;
					selectedUnit.setFighting(false);

					break;
				}

				showDefeat();
			}

			break;
		case 16: {
			battlefield.draw(g, painter);

			TextLabel label = new TextLabel(infoUnit.infoText, 11, 92, 154,
					17, 10,
					Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			label.setStyle((byte) 0, 16777215, -1, 0);

			int boxHeight = label.lines.length * 17 + 10;

			// The box opens from the centre as slideOffset shrinks; green frames type 13 units and
			// red frames all others.
			drawBorderBox(g, 7 + Layout.slideOffset, 88, 161 - Layout.slideOffset * 2,
					boxHeight, infoUnit.type == 13 ? greenPalette : redPalette);

			if (unitMenuReady) {
				label.draw(g);
			}

			g.setClip(0, 0, 176, 204);

			// From showUnitInfo's 20, the offset goes 12, 4 and -4; on the fourth frame it locks
			// at 0 and unitMenuReady shows the text and enables the key that closes the box.
			if (Layout.slideOffset > 0) {
				Layout.slideOffset -= 8;
			} else {
				unitMenuReady = true;
				Layout.slideOffset = 0;
			}

			paintHud(g);

			break;
		}
		case 17:
			battlefield.draw(g, painter);
			paintHud(g);

			// After the enemy's death animation, play resumes with the selected unit.
			if (enemyUnit.animationDone) {
				enemyUnit.clearAnimation();

				resumePlay();
			}

			break;
		// Once the fade to black finishes, the queued script replaces the event queue and starts.
		case 18:
			if (fillFlash(g, 0, 0, 176, 204)) {
				loadScript(nextScriptPath, false);
				runScript();
			}

			break;
		default:
			break;
		}

		paintShake(g);
	}

	private void drawUnitPanel(Graphics g, int x, int y, Unit unit) {
		drawBanner(g, x, y, Layout.panelWidth);
		drawHealth(g, x + 13, y + 4, unit);
	}

	private void drawMenuKeys(Graphics g, String left, String right) {
		int y = 204 - buttonImage.height;

		if (left != null) {
			buttonImage.drawFrame(g, 3, y, 1, 1);
		}

		if (right != null) {
			buttonImage.drawFrame(g, 176 - buttonImage.width - 3, y, 1, 2);
		}
	}

	/**
	 * At loadState 7 only a text line is shown; every other load draws the backdrop and a bar that
	 * grows 3 px per frame toward the 176 px target.
	 */
	private void paintLoading(Graphics g) {
		if (loadState == 7) {
			drawCenteredLabel(g, Strings.loadingText, 0, 85, (byte) 2, new int[] {
					16777215, 0 });

			loadDone = true;
			loadRunning = true;
			return;
		}

		paintBackground(g);

		int x = (176 - loadTarget) / 2;

		drawBorderBox(g, x, 174, loadTarget, 11, greenPalette);

		g.setColor(greenPalette[0]);
		g.fillRect(x, 175, loadProgress, 9);

		// The bar moves on its own while the work runs; updateStartup sets loadProgress to
		// loadTarget, which makes loadDone true on the next paint.
		if (loadProgress <= loadTarget) {
			loadProgress += 3;
		}

		loadDone = loadProgress >= loadTarget;
		loadRunning = true;

		g.setClip(0, 0, 176, 204);
		g.setColor(13487565);

		String text = Strings.loadingText;

		g.drawString(text, (176 - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL).stringWidth(text)) / 2, 134, 0);
	}

	/**
	 * The leaves are drawn before the cover image, so they show only where the cover image lets
	 * them through.
	 */
	private void paintCover(Graphics g) {
		g.setClip(0, 0, 176, 204);

		g.drawImage(coverLeaves, coverScrollA, 130, 0);
		g.drawImage(coverLeaves, coverScrollB, 130, 0);
		g.drawImage(coverBackground, 0, 0, 0);

		coverScrollA--;
		coverScrollB--;

		if (coverScrollA <= -176) {
			coverScrollA = 176;
		}

		if (coverScrollB <= -176) {
			coverScrollB = 176;
		}

		coverScreenSheet.setAnimation(0);
		coverScreenSheet.draw(g, 88, 102);
	}

	private void paintMenu(Graphics g) {
		g.setClip(0, 0, 176, 204);

		paintCover(g);

		// Arrow positions assume 6 px per character; entry 4 gets 25 px taken off that width.
		int textWidth = 6 * menuItems[menuIndex].length();

		if (menuIndex == 4) {
			textWidth -= 25;
		}

		drawCenteredLabel(g, menuItems[menuIndex], 0, 164, (byte) 2,
				new int[] { 16740864, 16777215 });

		int leftX = (176 - textWidth) / 2 - frameTick;
		int rightX = (176 - textWidth) / 2 + textWidth + frameTick;
		int arrowWidth = arrowButton.width;
		int arrowY = 162 + (17 - arrowWidth) / 2;

		arrowButton.drawFrame(g, leftX - arrowWidth, arrowY + 2, 1, 1);
		arrowButton.drawFrame(g, rightX, arrowY + 2, 1, 4);
		drawMenuKeys(g, "", "");
	}

	/**
	 * The label spans the full 176 px screen width and is built from the unmodified text. Only the
	 * copy stripped of a leading "-" or a trailing "+" or "-" is measured to compute the returned
	 * centre x.
	 */
	private static int drawCenteredLabel(Graphics g, String text, int x,
			int y, byte style, int[] colors) {
		TextLabel label = new TextLabel(text, 0, y, 176, 17, 100,
				Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		if (text.startsWith("-")) {
			text = text.substring(1, text.length());
		} else if (text.endsWith("+")) {
			text = text.substring(0, text.length() - 1);
			textCenterX = (short) ((176 - text.length() * 6) / 2);
		} else if (text.endsWith("-")) {
			text = text.substring(0, text.length() - 1);
		}

		int totalWidth = 0;

		for (int k = 0; k < text.length(); k++) {
			totalWidth += Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL).stringWidth(text.substring(k, k + 1));
		}

		int centerX = (176 - totalWidth) / 2;

		// Styles 0 and 1 pass the second colour negated to TextLabel.setStyle; style 2 passes it
		// unchanged.
		switch (style) {
		case 0:
			label.setStyle((byte) 3, colors[0], -colors[1], 0);
			label.draw(g);
			break;
		case 1:
			label.setStyle((byte) 3, colors[0], -colors[1], 0);
			label.draw(g);
			break;
		case 2:
			label.setStyle((byte) 3, colors[0], colors[1], 0);
			label.draw(g);
			break;
		default:
			break;
		}

		return centerX;
	}

	// Draws digits (and '/') from the number strip image
	private static void drawNumber(Graphics g, String numStr, int x, int y,
			int spacing) {
		if (numStr.startsWith("-")) {
			return;
		}

		int currentX = x;
		int pos = 1;
		int length = numStr.length();

		if (!numStr.equals("0")) {
			for (int i = 0; i < length; i++) {
				int digit;
				String part = numStr.substring(i, pos);

				if (part.equals("/")) {
					digit = 10;
				} else {
					digit = Integer.parseInt(part);
				}

				// Each glyph sits at 8 * digit in the strip, so the image is drawn that far left
				// and clipped to 8 px. Each character then advances spacing + 7 px; "3/5" at x 32
				// with spacing 0 puts its glyphs at 32, 39 and 46.
				int drawX = currentX - 8 * digit;

				g.setClip(drawX + 8 * digit, y, 8, 11);
				g.drawImage(numberImage, drawX, y, 0);

				pos++;
				currentX += spacing + 8 - 1;
			}
		} else {
			g.setClip(x, y, 8, 11);
			g.drawImage(numberImage, x, y, 0);
		}

		g.setClip(0, 0, 176, 204);
	}

	private void paintOptions(Graphics g) throws Exception {
		paintBackground(g);

		// Rows are 21 px apart and centred on a 176 px height, then moved down 15 px; six items
		// start at y 40.
		int y = (176 - 21 * optionItems.length) / 2 + 15;

		for (int i = 0; i < optionItems.length; i++) {
			if (i == menuIndex) {
				drawCenteredLabel(g, optionItems[i], 63, y + 3, (byte) 2,
						new int[] { 8908900, 0 });
			} else {
				drawCenteredLabel(g, optionItems[i], 63, y + 3, (byte) 2,
						new int[] { 16777215, 0 });
			}

			y += 21;
		}

		drawMenuKeys(g, "", "");
	}

	private void drawHealth(Graphics g, int x, int y, Unit unit) {
		for (int i = 0; i < unit.maxHp; i++) {
			// hp.png holds three 6 px rows: full, alternate full (hpAltColor) and empty. Each pip
			// draws the image shifted up under a 6 px clip, and pips are spaced by the image width
			// plus 2 px.
			g.setClip(x + i * unitHealthImage.getWidth() + i * 2, y, unitHealthImage.getWidth(), 6);

			if (i < unit.hp) {
				g.drawImage(unitHealthImage, x + i * unitHealthImage.getWidth() + i * 2,
						unit.hpAltColor ? y - 6 : y, 0);
			} else {
				g.drawImage(unitHealthImage, x + i * unitHealthImage.getWidth() + i * 2,
						y - 6 * 2, 0);
			}
		}

		g.setClip(0, 0, 176, 204);
	}

	private void drawPortrait(Graphics g, int x, int y, int portrait) {
		if (battlefield.portraits[portrait] != null) {
			g.drawImage(battlefield.portraits[portrait], x,
					y - battlefield.portraits[portrait].getHeight(), 0);
		}
	}

	/**
	 * The HUD shows the health panel and, when the unit has a goal count, either four slots filled
	 * from battlefield.collected (target type 14) or the goal's icon with "collected/goal".
	 */
	private void paintHud(Graphics g) {
		drawUnitPanel(g, 10, 182, selectedUnit);

		int unitCount = battlefield.collected.size();
		byte targetCount;

		if ((targetCount = selectedUnit.targetCount) > 0) {
			if (selectedUnit.target == null) {
				selectedUnit.target = battlefield.unitById(selectedUnit.targetId);
			}

			Unit target;

			if ((target = selectedUnit.target) == null) {
				return;
			}

			int x = 2;

			if (target.type == 14) {
				for (int i = 0; i < 4; i++) {
					if (i < unitCount) {
						target = (Unit) battlefield.collected.elementAt(i);
						target.drawIcon(g, x, 2);
					} else {
						target.drawEmptyIcon(g, x, 2);
					}

					x += 22;
				}

				return;
			}

			target.drawIcon(g, 2, 2);

			drawNumber(g, unitCount + "/" + selectedUnit.targetCount, 32, 5, 0);
		}
	}

	/**
	 * Breaks the text every chunkLength characters, not at word boundaries, and outlines each
	 * piece in black on 17 px lines.
	 */
	private void drawWrappedText(Graphics g, String text, int x, int y,
			byte chunkLength, int color) {
		int startX = x;
		int startY = y;

		g.setColor(color);

		String line;

		for (line = text; line.length() > chunkLength; line = line.substring(chunkLength)) {
			drawOutlinedText(g, line.substring(0, chunkLength), startX, startY,
					color, 0);
			startY += 17;
		}

		if (line.length() > 0) {
			drawOutlinedText(g, line, startX, startY, color, 0);
		}
	}

	private static void drawShadowText(Graphics g, String text, int x, int y,
			int color, boolean drawShadow) {
		if (drawShadow) {
			g.setColor(0);
			g.drawString(text, x + 1, y + 1, 0);
		}

		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Resets the label's y to 8 and draws it. The tick counter rises only while it is 0 or below,
	 * and keyPressed state 4 waits for it to reach 0.
	 */
	private boolean paintIntroPage(Graphics g) {
		introPageY = 8;
		introPageLabel.draw(g);

		if (introPageTicks <= 0) {
			introPageTicks++;
		}

		return false;
	}

	// Tiles the background image over the screen
	private void paintBackground(Graphics g) {
		// Tiles the backdrop in three columns and enough rows to cover 204 px, with one extra row
		// for a partial tile at the bottom.
		int rows = 204 / backdrop.getHeight() + 1;
		int y = 0;

		for (int k = 0; k < rows; k++) {
			g.drawImage(backdrop, 0, y, 0);
			g.drawImage(backdrop, backdrop.getWidth(), y, 0);
			g.drawImage(backdrop, backdrop.getWidth() * 2, y, 0);

			y += backdrop.getHeight();
		}
	}

	private void drawHint(Graphics g, String text) {
		g.setColor(16776960);

		// The first label only measures the line count, which sets the box height (lines * 17 +
		// 25) so the box sits on the bottom edge.
		TextLabel measure = new TextLabel(text, 2, 126, 176, 17, 10,
				Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		int height = measure.lines.length * 17 + 25;

		int y = 204 - height;

		fillBox(g, 0, 204 - height - 5, 176, height);

		TextLabel label = new TextLabel(text, 2, y, 176, 17, 10,
				Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		label.setStyle((byte) 0, 16776960, -1, 0);

		label.draw(g);

		drawMenuKeys(g, null, "");
	}

	/**
	 * Setting eventQueue to null means loadScript creates a new queue for the next script;
	 * enterPauseState fades to black before handleStageStart.
	 */
	private void endScript() {
		scriptOp = -112;
		scriptRunning = false;
		eventQueue.removeAllElements();
		enterPauseState();
		eventQueue = null;
		hintVisible = false;
	}

	private void returnToMainMenu() throws Exception {
		battlefield.reset();

		menuIndex = 0;

		beginLoading((byte) 5);
	}

	private static void fillBox(Graphics g, int x, int y, int width, int height) {
		drawBorderBox(g, x, y, width, height, greenPalette);
	}

	public final void showMainMenu() {
		screenState = 1;
	}

	private void startEnding() throws Exception {
		beginLoading((byte) 3);

		creditsFinished = false;
		creditsStarted = false;
	}

	/**
	 * Fades to black in screenState 18; paintState then loads and runs the path after the fade.
	 */
	public final void startScript(String path) {
		screenState = 18;
		nextScriptPath = path;

		startFade(true, 0);
	}

	private void enterPauseState() {
		screenState = 13;
		startFade(true, 0);
	}

	/**
	 * Clears hintVisible after any action, so the next stage fade is drawn without the letterbox.
	 */
	private void handleStageStart() throws Exception {
		switch (startAction) {
		case 0:
			beginLoading((byte) 7);
			break;
		case 1:
			advancePlan();
			break;
		case 2:
			startEnding();
			break;
		default:
			break;
		}

		hintVisible = false;
	}

	/**
	 * Fades to white in gameState 5; paint then draws the defeat panel once the fade ends.
	 */
	private void showDefeat() {
		gameState = 5;
		startFade(true, 16777215);
	}

	public final void startCheatMode() {
		levelVariant = 1;
		moveMargin = 20;
		startFade(true, 0);
		gameState = 6;
	}

	/**
	 * Levels flagged as simple go straight to the next level; the others play their variant script
	 * first.
	 */
	private void startLevel() throws Exception {
		if (isSimpleLevel[levelIndex] == 0) {
			loadScript("/res/a" + levelIndex + "" + levelVariant
					+ ".bin", false);
			runScript();
			return;
		}

		advancePlan();
	}

	public final void showMessage(String text) {
		this.messageText = text;
		gameState = 15;
	}

	// Picks the neighbouring cell closest to the target that is free and not yet visited
	private byte[] findStep(byte startX, byte startY, byte targetX,
			byte targetY, byte gridSize, Vector visitedPoints) {
		int[] costs = new int[4];
		byte[][] paths = new byte[4][];
		byte[][] results = new byte[4][];

		// Directions 0 to 3 are up, down, left and right in grid coordinates; an off-grid,
		// visited, unknown or occupied neighbour costs 2 * gridSize so any open cell beats it.
		for (int i = 0; i < 4; i++) {
			paths[i] = stepCell(startX, startY, (byte) i, gridSize);

			if (paths[i] != null) {
				byte cellX = paths[i][0];
				byte cellY = paths[i][1];

				// Only the first encounter of the recorded cell is blocked, because avoidFirstStep
				// is cleared here.
				if (avoidFirstStep && cellX == firstStepX && cellY == firstStepY) {
					avoidFirstStep = false;
					costs[i] = gridSize + gridSize;
				} else if (visitedPoints.contains(cellX + "" + cellY)) {
					costs[i] = gridSize + gridSize;
				} else {
					byte[] tile;

					try {
						tile = pathsB[cellY * gridSize + cellX];
					} catch (Exception e) {
						e.printStackTrace();

						return null;
					}

					// Each result holds the map column and row followed by the grid x and y, so
					// buildRoute can record both.
					if (tile != null
							&& !battlefield.isOccupied(tile[0],
									tile[1], false)) {
						results[i] = new byte[4];
						results[i][0] = tile[0];
						results[i][1] = tile[1];
						results[i][2] = cellX;
						results[i][3] = cellY;

						costs[i] = manhattanCost(cellX, cellY,
								targetX, targetY,
								startX, startY);
					} else {
						costs[i] = gridSize + gridSize;
					}
				}
			} else {
				costs[i] = gridSize + gridSize;
			}
		}

		int minCost = costs[0];
		int minCostIndex = 0;

		// A strict comparison keeps the lowest direction among equal costs. When the best cost
		// belongs to a blocked cell, its results entry is null and the route fails.
		for (int i = 0; i < 4; i++) {
			if (costs[i] < minCost) {
				minCostIndex = i;
				minCost = costs[i];
			}
		}

		// The grid cell is recorded even when the chosen step is blocked.
		if (recordFirstStep) {
			firstStepX = paths[minCostIndex][0];
			firstStepY = paths[minCostIndex][1];
			recordFirstStep = false;
		}

		return results[minCostIndex];
	}

	private static String[] getStoryLines() {
		return Strings.storyLines;
	}

	/**
	 * keyPressed passes the absolute key code, so a raw code of -1 becomes 1 and maps to UP.
	 * Unmapped keys return 10000, which matches no game action.
	 */
	public final int getGameAction(int keyCode) {
		switch (keyCode) {
		case 1:
		case KEY_NUM2:
			return UP;
		case 2:
		case KEY_NUM4:
			return LEFT;
		case 5:
		case KEY_NUM6:
			return RIGHT;
		case 6:
		case KEY_NUM8:
			return DOWN;
		case 20:
		case KEY_NUM5:
			return FIRE;
		default:
			return 10000;
		}
	}

	/**
	 * Returns the neighbouring grid cell in the given direction, or null when it would leave the
	 * square grid.
	 */
	private static byte[] stepCell(byte x, byte y, byte dir, byte gridSize) {
		byte[] cell = null;

		switch (dir) {
		case 0:
			if (y > 0) {
				cell = new byte[] { x, (byte) (y - 1) };
			}

			break;
		case 1:
			if (y < gridSize - 1) {
				cell = new byte[] { x, (byte) (y + 1) };
			}

			break;
		case 2:
			if (x % gridSize > 0) {
				cell = new byte[] { (byte) (x - 1), y };
			}

			break;
		case 3:
			if (x % gridSize < gridSize - 1) {
				cell = new byte[] { (byte) (x + 1), y };
			}

			break;
		default:
			break;
		}

		return cell;
	}

	/**
	 * The unit's range sets the grid size; the target's index in pathsA, or -1 when it is not in
	 * the diamond, selects the goal for route search.
	 */
	private Vector planPath(Unit unit, byte targetX, byte targetY) {
		byte gridSize = unit.range;

		setupPaths(unit, gridSize);

		return planWithRetry(findPathIndex(pathsA, targetX,
				targetY), gridSize);
	}

	// Collects up to length/2 walkable cells on each side of the base cell
	private byte[][] buildPathLine(byte baseX, byte baseY, int length,
			boolean vertical) {
		byte[][] paths = new byte[length][];

		// The base cell goes in the middle slot; one side fills slots above the middle and the
		// other fills slots below it, each stopping at the first neighbour whose third byte is 2
		// or more. With length 5, slots 3 and 4 grow one way and slots 1 and 0 the other.
		byte middle = (byte) (length / 2);
		byte left = (byte) (length / 2);
		byte right = (byte) (length / 2);

		paths[length / 2] = new byte[] { baseX, baseY };

		byte[] rightCell = new byte[] { baseX, baseY };
		byte[] leftCell = new byte[] { baseX, baseY };

		for (int i = 0; i < middle; i++) {
			byte[] cell;

			left++;
			right--;

			if (rightCell != null) {
				cell = battlefield.neighbor(rightCell[0],
						rightCell[1], vertical ? 3 : 1, false);

				if (cell != null && cell[2] < 2) {
					paths[left] = new byte[2];
					paths[left][0] = cell[0];
					paths[left][1] = cell[1];

					rightCell[0] = cell[0];
					rightCell[1] = cell[1];
				} else {
					rightCell = null;
				}
			}

			if (leftCell != null) {
				cell = battlefield.neighbor(leftCell[0],
						leftCell[1], vertical ? 2 : 0, false);

				if (cell != null && cell[2] < 2) {
					paths[right] = new byte[2];
					paths[right][0] = cell[0];
					paths[right][1] = cell[1];

					leftCell[0] = cell[0];
					leftCell[1] = cell[1];
				} else {
					leftCell = null;
				}
			}
		}

		return paths;
	}

	// Builds a diamond-shaped grid of reachable cells around the unit
	private byte[][] rebuildPathsGrid(Unit unit, byte gridSize) {
		byte[][] pathGrid = new byte[gridSize * gridSize][];

		byte[][] horizontalLine = buildPathLine((byte) unit.col,
				(byte) unit.row, gridSize, true);

		for (int i = 0; i < gridSize; i++) {
			int index = gridSize / 2 * gridSize + i;

			if (horizontalLine[i] != null) {
				pathGrid[index] = new byte[2];
				pathGrid[index][0] = horizontalLine[i][0];
				pathGrid[index][1] = horizontalLine[i][1];
			}
		}

		// Columns get perpendicular lines of widths 3, 5 ... up to the middle column and shrinking
		// after it. With gridSize 5, columns 1 and 3 fill rows 1 to 3, column 2 fills rows 0 to 4,
		// and the edge columns keep only the middle row.
		int width = 3;

		for (int i = 1; i < gridSize - 1; i++) {
			int startX = gridSize / 2 - width / 2;
			int baseIndex = gridSize / 2 * gridSize + i;

			if (pathGrid[baseIndex] != null) {
				byte[][] line = buildPathLine(pathGrid[baseIndex][0],
						pathGrid[baseIndex][1], width, false);

				for (int j = startX; j < startX + width; j++) {
					int index = j * gridSize + i;

					if (line[j - startX] != null) {
						pathGrid[index] = new byte[2];
						pathGrid[index][0] = line[j - startX][0];
						pathGrid[index][1] = line[j - startX][1];
					}
				}
			}

			if (i >= gridSize / 2) {
				width -= 2;
			} else {
				width += 2;
			}
		}

		return pathGrid;
	}

	/**
	 * Returns null when the store cannot be opened or read, or when the key is absent.
	 */
	private static String readRecord(String storeName, String key) {
		String value = null;

		try {
			MyRecordStore recordStore = new MyRecordStore();

			recordStore.open(storeName);
			value = MyRecordStore.get(key);
			recordStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Any exception while reading the property leaves the link entry disabled.
	 */
	private void readAppProperty() {
		try {
			if (Main.instance != null) {
				remoteUrl = Main.instance.getAppProperty("URL_ECAP_GMG");
			}

			if (remoteUrl != null) {
				if (remoteUrl.equals("0")) {
					urlEnabled = false;
				} else {
					urlEnabled = true;
				}
			} else {
				urlEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			urlEnabled = false;
		}
	}

	/**
	 * Hiding the canvas during play opens the options overlay, so the game is paused when it comes
	 * back.
	 */
	public final void hideNotify() {
		switch (gameState) {
		case 2:
			pauseIfPlaying();
			break;
		case 11:
			return;
		case 12:
			return;
		default:
			break;
		}
	}

	/**
	 * Starts at the first line and switches to the dialog sub-state; handleDialogKey moves through
	 * the remaining lines.
	 */
	private void startDialog(String[] lines) {
		dialogLineIndex = 0;
		dialogLines = lines;
		dialogActive = false;
		dialogLineCount = (byte) dialogLines.length;
		dialogOpen = true;
		showDialogLine();
		screenState = 3;
	}

	// Fire while aiming: a hit if the cursor stops within 5 pixels of the fire point
	private void checkTargetHit(int gameAction) {
		if (gameAction == FIRE && introReady) {
			// Compares the adjusted centres of cursor and fire point. With a 20 px cursor and a 30
			// px fire point at difficulty 0, cursorX from firePointX + 1 to firePointX + 11 hits.
			if (Layout.cursorX + (Layout.cursorSize / 2 - attackOffsetsA[difficulty]) >= Layout.firePointX
					+ (Layout.firePointWidth / 2 - attackOffsetsB[difficulty]) - 5
					&& Layout.cursorX + (Layout.cursorSize / 2 - attackOffsetsA[difficulty]) <= Layout.firePointX
							+ (Layout.firePointWidth / 2 - attackOffsetsB[difficulty]) + 5) {
				playerTurnDone = true;
			}

			// Any Fire press ends aiming, hit or miss, and moves the battle to its resolution
			// phase.
			introReady = false;
			slideDone = true;
		}
	}

	private void handleMenuKey(int keyCode, int gameAction) {
		// Key 22 or -11 leaves the page for play or the cover menu, depending on resumeToPlay.
		if (keyCode == 22 || keyCode == -11) {
			gameState = resumeToPlay ? (byte) 2 : (byte) 3;
		} else {
			switch (menuMode) {
			case 0:
			case 1:
			case 3:
				if (menuLabel != null) {
					menuLabel.handleKey(keyCode, gameAction, (byte) 1);
				}

				break;
			case 2:
				// The only setting toggles the control layout and saves it to the "ctrl" store
				// straight away.
				if (gameAction == FIRE || keyCode == 21) {
					switch (settingsIndex) {
					case 0:
						normalControls = !normalControls;
						writeRecord("ctrl", "value", normalControls ? "0" : "1");
						break;
					default:
						break;
					}

					return;
				}

				if (gameAction == UP) {
					if (settingsIndex > 0) {
						settingsIndex--;
					}
				} else if (gameAction == DOWN && settingsIndex < 0) {
					settingsIndex++;
				}

				break;
			default:
				break;
			}
		}
	}

	private void handleDialogKey(int keyCode, int gameAction) throws Exception {
		// Once the label reports it is done, the next line is shown; after the last one, a running
		// script continues, and otherwise play resumes.
		if (gameAction == FIRE || keyCode == 22 || keyCode == -11) {
			if (dialogActive) {
				if (dialogLabel.handleKey(keyCode, gameAction, (byte) 0)) {
					if (dialogLineIndex < dialogLineCount - 1) {
						dialogLineIndex++;
						showDialogLine();
					} else {
						dialogOpen = false;

						if (scriptRunning) {
							runScriptStep();
						} else {
							screenState = 2;
						}
					}
				}

				return;
			}

			showDialogLine();
		}
	}

	private void handleOptionsKey(int keyCode, int gameAction) {
		if (keyCode == 22 || keyCode == -11) {
			optionsOpen = false;
		} else {
			if (gameAction == FIRE || keyCode == 21) {
				switch (menuIndex) {
				case 0:
					optionsOpen = false;

					break;
				case 1:
					openMenu(true, (byte) 1);

					break;
				case 2:
					openMenu(true, (byte) 2);

					break;
				case 3:
					openMenu(true, (byte) 3);

					break;
				case 4:
					confirmExit(true, false);

					break;
				case 5:
					confirmExit(true, true);

					break;
				default:
					break;
				}

				return;
			}

			// Up and down wrap around the options list.
			switch (gameAction) {
			case UP:
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = (byte) (optionItems.length - 1);
				}

				break;
			case DOWN:
				if (menuIndex < optionItems.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}

				break;
			default:
				break;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		// Key codes are made positive before any comparison; while gameState is 1 (loading), every
		// key is ignored.
		int key = Math.abs(keyCode);

		if (gameState == 1) {
			return;
		}

		int gameAction = getGameAction(key);

		try {
			switch (gameState) {
			// Key 21 or Fire sets InputState.optionEnabled false, key 22 sets it true, and both
			// then move to the press-key cover screen.
			case -1:
				if (key != 21 && gameAction != FIRE) {
					if (key != 22 && key != -11) {
						return;
					}

					InputState.optionEnabled = true;
					gameState = 13;
					return;
				}

				InputState.optionEnabled = false;
				gameState = 13;
				return;
			case 0:
				logoIndex++;
				logoTicks = 0;
				return;
			case 2:
				// Key 21 opens the options overlay from any play sub-state; when options is
				// already open, keys go to handleOptionsKey.
				if (!optionsOpen && key == 21) {
					menuIndex = 0;
					pauseIfPlaying();
					return;
				}

				if (optionsOpen) {
					handleOptionsKey(key, gameAction);
					return;
				}

				// Key 22 during play cuts a running script short through endScript.
				if (key == 22) {
					if (scriptRunning) {
						endScript();
					}

					return;
				}

				switch (screenState) {
				case 2: {
					// Keys 1, 3, 7 and 9 entered within 5 seconds form the cheat code
					if (key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM7 || key == KEY_NUM9) {
						if (!inputActive) {
							inputActive = true;
							inputStartTime = System.currentTimeMillis();
							inputBuffer = new StringBuffer();
						}

						switch (key) {
						case KEY_NUM1:
							inputBuffer.append("1");
							break;
						case KEY_NUM3:
							inputBuffer.append("3");
							break;
						case KEY_NUM7:
							inputBuffer.append("7");
							break;
						case KEY_NUM9:
							inputBuffer.append("9");
							break;
						default:
							break;
						}

						// The timeout is checked after the digit is added, so a late key clears
						// the buffer along with itself.
						if (System.currentTimeMillis() - inputStartTime > 5000L) {
							inputActive = false;
							inputBuffer = new StringBuffer();
						}

						if (inputBuffer.toString().equals("13799731")) {
							startCheatMode();
							inputBuffer = new StringBuffer();
							inputActive = false;
						}
					}

					// Key 0 shows the mini-map and the unit description until keyReleased sees it
					// lifted.
					if (key == KEY_NUM0) {
						screenState = 6;
						return;
					}

					int action = remapKey(gameAction);

					selectedUnit.handleKey(key, action);
					return;
				}
				case 3:
					if (dialogOpen) {
						handleDialogKey(key, gameAction);
					}

					return;
				case 4:
					// Only a hint step (-106) waits for a key; the other script ops advance by
					// themselves.
					if (scriptOp == -106 && (gameAction == FIRE || key == 22 || key == -11)) {
						runScriptStep();
					}

					return;
				case 15:
					checkTargetHit(gameAction);
					return;
				case 16:
					if (unitMenuReady) {
						resumePlay();
					}

					return;
				default:
					return;
				}
			case 3:
				// Moving through the cover menu wraps at both ends, skips entry 1 when there is no
				// save and skips entry 4 when the link is disabled.
				if (gameAction != FIRE && key != 21) {
					if (key != 22 && key != -11) {
						switch (gameAction) {
						case UP:
						case LEFT:
							if (menuIndex > 0) {
								if (!saveExists && menuIndex == 2) {
									menuIndex = 0;
								} else {
									menuIndex--;
								}
							} else {
								menuIndex = (byte) (menuItems.length - 1);
							}

							if (menuIndex == 4 && !urlEnabled) {
								menuIndex--;
							}

							return;
						case RIGHT:
						case DOWN:
							if (menuIndex < menuItems.length - 1) {
								if (!saveExists && menuIndex == 0) {
									menuIndex = 2;
								} else {
									menuIndex++;
								}
							} else {
								menuIndex = 0;
							}

							if (menuIndex == 4 && !urlEnabled) {
								menuIndex++;
							}

							return;
						default:
							return;
						}
					}

					confirmExit(false, true);
					return;
				}

				// With an existing save, "new game" first shows the warning in gameState 9.
				switch (menuIndex) {
				case 0:
					if (saveExists) {
						gameState = 9;
						return;
					}

					resetPlan();
					return;
				case 1:
					if (saveExists) {
						beginLoading((byte) 4);
					}

					return;
				case 2:
					openMenu(false, (byte) 1);
					return;
				case 3:
					openMenu(false, (byte) 2);
					return;
				case 4:
					if (remoteUrl != null) {
						try {
							Main.instance.platformRequest(remoteUrl);
							return;
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
							return;
						}
					}

					return;
				case 5:
					openMenu(false, (byte) 3);
					return;
				case 6:
					confirmExit(false, true);
					return;
				default:
					return;
				}
			case 4:
				// The intro page closes only on key 21 or Fire, once the label has shown its last
				// page, the tick counter has reached 0 and the fade is done.
				if (key != 21 && gameAction != FIRE
						|| (!introPageLabel.handleKey(key, gameAction, (byte) 2)
								|| introPageTicks < 0 || !fillDone)) {
					return;
				}

				fadeIntoLevel();
				introPageTicks = 0;
				return;
			case 5:
				// resultKeyHandled makes the first key count even while the fade is still running.
				if (!fillDone && resultKeyHandled) {
					break;
				}

				resultKeyHandled = true;

				if (key != 21 && gameAction != FIRE) {
					if (key != 22 && key != -11) {
						return;
					}

					returnToMainMenu();
					return;
				}

				beginLoading((byte) 4);
				return;
			case 6:
				if (key != 21 && gameAction != FIRE) {
					return;
				}

				gameState = 14;
				startFade(true, 0);
				return;
			case 7:
				if (key != 22 && key != -11) {
					if (key != 21 && gameAction != FIRE) {
						return;
					}

					if (quitOnConfirm) {
						Main.instance.destroyApp(true);
						return;
					}

					returnToMainMenu();
					return;
				}

				gameState = resumeToPlay ? (byte) 2 : (byte) 3;
				return;
			case 8:
				handleMenuKey(key, gameAction);
				return;
			case 9:
				if (key != 22 && key != -11) {
					if (key != 21 && gameAction != FIRE) {
						return;
					}

					resetPlan();
					return;
				}

				gameState = 3;
				return;
			case 12:
				if (key != 21 && gameAction != FIRE || !creditsFinished) {
					return;
				}

				returnToMainMenu();
				return;
			case 13:
				if (gameAction != FIRE && key != 21) {
					return;
				}

				gameState = 3;
				return;
			case 15:
				if (key != 21 && gameAction != FIRE) {
					return;
				}

				gameState = 2;
				return;
			// Key 21 starts level 0 from its script; key 22 starts it from its save data.
			case 16:
				if (key == 21) {
					levelStartMode[0] = 0;
					beginLoading((byte) 2);
				}

				if (key != 22 && key != -11) {
					return;
				}

				levelStartMode[0] = 1;
				beginLoading((byte) 2);
				return;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void keyReleased(int keyCode) {
		// Releasing any key stops the selected unit unless it is in state 1, 3, 5 or 6.
		if (selectedUnit != null && selectedUnit.state != 3 && selectedUnit.state != 1
				&& selectedUnit.state != 5 && selectedUnit.state != 6) {
			selectedUnit.stop();
		}

		try {
			switch (gameState) {
			case 2:
				switch (screenState) {
				case 6:
					if (keyCode == KEY_NUM0) {
						screenState = 2;
					}

					return;
				default:
					return;
				}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * run calls this every loading frame; the initialized flag limits the work to one pass per
	 * load, apart from state 3, which does not set it.
	 */
	private void updateStartup() throws Exception {
		if (!initialized) {
			switch (loadState) {
			case 0:
			case 6: {
				String rec = readRecord("rms", "record");

				// A save counts as present only when the record holds exactly "0".
				saveExists = rec != null && rec.equals("0");

				readRecord("ctrl", "tip");

				String valueRec;

				// Controls are normal unless the stored value is "1", which includes when no
				// record exists.
				normalControls = (valueRec = readRecord("ctrl", "value")) == null
						|| !valueRec.equals("1");

				readRecord("ctrl", "first");

				writeRecord("ctrl", "first", "0");
				loadCommonImages();
				loadCoverAssets();
				initialized = true;
				break;
			}
			// Waits for paint to have created painter before setting up the level.
			case 2:
				if (painter == null) {
					break;
				}

				setupIntro(false);
				savePlanRecord();
				initialized = true;
				break;
			case 3:
				scrollY = 0;
				battlefield.reset();
				loadCoverAssets();
				break;
			case 4:
				setupIntro(true);
				initialized = true;
				break;
			case 5:
				loadCoverAssets();
				initialized = true;
				break;
			case 7:
				// Level 5 starts with the battle between the type-6 and type-26 units; other
				// levels reload their save and resume play.
				if (levelIndex == 5) {
					startBattle(battlefield.unitByType(6),
							battlefield.unitByType(26));
					selectedUnit = battlefield.unitByType(6);
				} else {
					reloadLevelData();
				}

				initialized = true;
				break;
			default:
				break;
			}
		}

		// Ending here stops the repaint thread and lets the next paintLoading frame set loadDone.
		loadProgress = loadTarget;
		threadRunning = false;

		repaint(0, 0, 176, 204);

		if (loadDone) {
			handleStartState();
		}
	}

	// Reads a level script: op codes and their arguments are queued in eventQueue
	private void loadScript(String path, boolean flag) throws Exception {
		// The name between the first '/' after index 1 and the '.' selects the localized text, so
		// "/res/a01.bin" gives "a01".
		String binFile = path.substring(path.indexOf("/", 1) + 1, path.indexOf("."));
		System.out.println("binFile=" + binFile);

		Strings localization = new Strings(binFile);

		if (eventQueue == null) {
			eventQueue = new Vector();
		} else {
			eventQueue.removeAllElements();
		}

		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
		battlefield.loadUnits(in, flag, false);

		int eventCount = in.readInt();

		for (int i = 0; i < eventCount; i++) {
			byte eventIndex = in.readByte();
			byte code = codeTable[eventIndex];

			eventQueue.addElement("" + code);

			byte argCount;

			// The strings stored in the file are read and dropped; the event takes the next block
			// of localized lines instead.
			if ((argCount = in.readByte()) > -1) {
				byte argLength = eventRowLengths[eventIndex];
				switch (eventArgKinds[eventIndex]) {
				case 0: {
					for (int j = 0; j < argCount; j++) {
						in.readUTF();
					}

					String[] localized = localization.nextLines();

					eventQueue.addElement(localized);

					break;
				}
				case 2: {
					byte[][] args = new byte[argCount][];

					for (int j = 0; j < argCount; j++) {
						args[j] = Battlefield.readBytes(in, argLength);
					}

					eventQueue.addElement(args);

					break;
				}
				default:
					break;
				}
			}
		}

		// The terminator makes runScriptStep call endScript after the last event.
		eventQueue.addElement("-111");

		// The byte after the events is read as the action taken when the script's stage ends.
		startAction = in.readByte();

		in.close();
	}

	/**
	 * If an image fails to load, screenState is not switched to the battle, but the battle flags
	 * below are still reset.
	 */
	public final void startBattle(Unit player, Unit enemy) {
		try {
			playerUnit = player;
			enemyUnit = enemy;

			battleBackground = Image.createImage("/res/back.png");
			enemyPowerBarImage = Image.createImage("/res/enemyPowerBar.png");
			firePointImage = Image.createImage("/res/firePoint.png");
			cursorImage = Image.createImage("/res/cursor.png");
			healthBar = Image.createImage("/res/bar.png");

			screenState = 15;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("load error!!!");
		}

		introRunning = true;
		introReady = false;
		slideDone = false;
		slideRight = true;
		hitDone = false;
		playerTurnDone = false;
		playerAttackDone = false;
		enemyAttackDone = false;
		playerShowingHit = false;
		enemyShowingHit = false;
		Layout.cursorX = 15;
		introCounter = 0;
		animCounter = 0;
		// A slide of 100 px at 4 px per frame gives a 25-frame entrance.
		Layout.slideOffset = 100;

		System.out.println("load!!!");
	}

	private void loadCoverAssets() throws Exception {
		coverScreenSheet = new SpriteSheet("/res/cover.dat", "/res/cover.png");

		coverBackground = Image.createImage("/res/coverb.png");
		coverLeaves = Image.createImage("/res/coverl.png");

		// The two copies start one screen apart, so together they cover the width.
		coverScrollA = 0;
		coverScrollB = 176;
	}

	/**
	 * Chooses where a finished load leads: the cover menu, the intro page, the credits fade, the
	 * press-key screen or play.
	 */
	private void handleStartState() {
		switch (loadState) {
		case 0:
		case 5:
			gameState = 3;
			break;
		case 2:
			showIntroPage();
			return;
		case 3:
			startFade(false, 0);
			gameState = 12;
			return;
		case 4:
			showIntroPage();
			return;
		case 6:
			gameState = 13;
			return;
		case 7:
			gameState = 2;
			return;
		default:
			break;
		}
	}

	/**
	 * Builds the battlefield once, then reloads the map and either the level script or its save.
	 * flag is passed through to the unit loaders.
	 */
	private void setupIntro(boolean flag) throws Exception {
		if (planList == null) {
			planList = new Vector(5);
		}

		scriptRunning = false;

		scriptBusy = false;

		if (battlefield == null) {
			battlefield = new Battlefield(this);

			battlefield.init(this, "/res/0.mpd");
		}

		battlefield.reset();

		introPageLabel = null;
		menuLabel = null;
		dialogLabel = null;

		System.gc();
		Thread.yield();

		battlefield.loadMap("/res/" + levelIndex + ".bin", 0);
		battlefield.setViewport(0, 0, 176, 204);

		battleDrawn = false;
		battlefield.frozen = false;
		battlefield.letterbox = false;

		optionsOpen = false;

		// Level 0's type-6 unit is set to 3 hp, 3 max hp and attack 0 after its units are loaded.
		if (levelStartMode[levelIndex] == 0) {
			loadScript("/res/a" + levelIndex + "0.bin", flag);

			if (levelIndex == 0) {
				Unit unit = battlefield.unitByType(6);

				unit.hp = 3;
				unit.maxHp = 3;
				unit.attack = 0;
			}
		} else {
			battlefield.loadSave("/res/" + levelIndex + ".rdd", flag);
		}

		battlefield.centerOn(selectedUnit.col, selectedUnit.row, true);
	}

	private void loadPlanRecord() {
		try {
			MyRecordStore recordStore = new MyRecordStore();

			recordStore.open("rms");

			// Defaults to level 0 when no plan was saved, and resets the shared step counter.
			levelIndex = (byte) MyRecordStore.getInt("plan", 0);
			Unit.stepCount = 0;

			recordStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadCommonImages() throws Exception {
		numberImage = Image.createImage("/res/nums.png");
		buttonImage = new ImageButton("/res/button.png", 22, 22);
		shadowImage = Image.createImage("/res/shadow.png");

		tipSheet = new SpriteSheet("/res/atip.dat", "/res/atip.png");

		arrowButton = new ImageButton("/res/jiantou.png", 9, 9);
		sleepSheet = new SpriteSheet("/res/sleep.dat", "/res/sleep.png");

		Image.createImage("/res/corner1.png");

		rectImage = Image.createImage("/res/rect2.png");

		cornerImages = new Image[2];

		for (int i = 0; i < cornerImages.length; i++) {
			cornerImages[i] = Image.createImage("/res/corner" + i + ".png");
		}

		unitHealthImage = Image.createImage("/res/hp.png");
	}

	private void resetPlan() throws Exception {
		levelIndex = 0;
		Unit.stepCount = 0;

		beginLoading((byte) 2);
	}

	private void advancePlan() throws Exception {
		// The level stops advancing at 5, so completing that level reloads it.
		if (levelIndex < 5) {
			levelIndex++;
		}

		Unit.stepCount = 0;

		beginLoading((byte) 2);
	}

	public final void paint(Graphics g) {
		// The wrapper is rebuilt on every paint because each frame can pass in a different
		// Graphics.
		painter = GraphicsWrapper.wrap(g);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		try {
			switch (gameState) {
			case -1:
				paintBackground(g);
				drawCenteredLabel(g, Strings.startupQuestion, 0, 85, (byte) 2,
						new int[] { 16777215, 6710886 });
				drawMenuKeys(g, "", "");
				return;
			case 0: {
				// After the last logo, the images are released and the first-start load begins.
				if (logoIndex >= logoImages.length) {
					logoImages = null;
					beginLoading((byte) 6);
					return;
				}

				// The last logo is shown on black, any earlier ones on white.
				g.setColor(logoIndex == logoImages.length - 1 ? 0 : 16777215);
				g.fillRect(0, 0, 176, 204);

				int logoX = (176 - logoImages[logoIndex].getWidth()) / 2;
				int logoY = (204 - logoImages[logoIndex].getHeight()) / 2;

				g.drawImage(logoImages[logoIndex], logoX, logoY, 0);

				if (logoTicks >= logoDelays[logoIndex]) {
					logoIndex++;
					logoTicks = 0;
					return;
				}

				logoTicks++;
				return;
			}
			case 1:
				paintLoading(g);
				return;
			case 2:
				paintState(g);
				return;
			case 3:
				paintMenu(g);
				return;
			case 4:
				// Falls back to loading while the level is not set up. The intro page is shown
				// only for level 0; other levels fade straight in.
				if (!initialized) {
					gameState = 1;
					return;
				}

				if (introPageEnabled) {
					if (!introPageShown) {
						introPageShown = true;
						paintBackground(g);
					}

					paintBackground(g);
					paintIntroPage(g);

					fillDone = true;

					if (introPageTicks >= 0) {
						drawMenuKeys(g, "", null);
					}

					return;
				}

				fadeIntoLevel();
				return;
			case 5:
				// After the fade ends, fillFlash keeps clearing to black and returning true, so
				// the panel is redrawn each frame on a black screen.
				if (fillFlash(g, 0, 0, 176, 204)) {
					drawBorderBox(g, 5 + moveMargin, 80, 166, 44, redPalette);

					Image portrait = battlefield.portraits[selectedUnit.portraitId];

					g.drawImage(portrait, 5 - moveMargin, 80 - portrait.getHeight(), 0);

					drawCenteredLabel(g, Strings.resultTitle, 60, 84, (byte) 1,
							new int[] { 16777215, 0 });
					drawCenteredLabel(g, Strings.resultText, 35, 101, (byte) 1,
							new int[] { 16777215, 0 });

					drawMenuKeys(g, "", "");
				}

				return;
			case 6: {
				battlefield.draw(g, painter);

				drawBorderBox(g, 5 + moveMargin, 88, 166, 27, greenPalette);

				Image portrait = battlefield.portraits[selectedUnit.portraitId];

				g.drawImage(portrait, 5 - moveMargin, 88 - portrait.getHeight(), 0);

				drawCenteredLabel(g, Strings.cheatText, 15 - moveMargin, 92,
						(byte) 1, new int[] { 16777215, 16777215 });

				if (moveMargin > 0) {
					moveMargin -= 9;
				} else {
					moveMargin = 0;
				}

				drawMenuKeys(g, "", null);
				return;
			}
			case 7:
				paintBackground(g);
				drawCenteredLabel(g, Strings.exitPrompt, 40, 85, (byte) 2,
						new int[] { 16777215, 6710886 });
				drawMenuKeys(g, "", "");
				return;
			case 8:
				paintMenuPage(g);
				return;
			case 9:
				paintBackground(g);
				drawCenteredLabel(g, Strings.newGameWarning, 40, 68, (byte) 2,
						new int[] { 16711680, 16777215 });
				drawCenteredLabel(g, Strings.newGameHint, 40, 136, (byte) 2,
						new int[] { 16711680, 16777215 });
				drawMenuKeys(g, "", "");
				return;
			case 12: {
				int y = 55;

				// Credits run in two steps: the story scrolls up, then a fade to black shows the
				// final lines and allows the key that returns to the menu.
				if (creditsStarted) {
					g.setClip(0, 0, 176, 204);

					if (fillFlash(g, 0, 0, 176, 204)) {
						String[] lines = Strings.finalLines;

						for (int i = 0; i < lines.length; i++) {
							drawCenteredLabel(g, lines[i], 22, y, (byte) 2,
									new int[] { 16777215, 6710886 });
							y += 19;
						}

						drawMenuKeys(g, "", null);
						creditsFinished = true;
					}

					break;
				}

				painter.fillPolygon(new int[] { 0, 176, 176, 0 }, new int[] { 50,
						50, 154, 154 }, 0x77000000);

				if (fillFlash(g, 0, 0, 176, 204)) {
					g.setClip(0, 0, 176, 204);

					g.setColor(0);
					g.fillRect(0, 0, 176, 204);

					String[] lines = getStoryLines();
					int textY = 154 - scrollY;
					boolean finished = false;

					TextLabel label = new TextLabel(lines, 22, textY, 132, 17, 100,
							Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

					label.setStyle((byte) 3, 16777215, -1, 0);

					label.draw(g);

					// The story scrolls 4 px per frame from y 154 until its end is 50 px from the
					// top. With 20 lines the limit is -290, reached once scrollY passes 444.
					if (textY < -(label.lines.length * 17 - 50)) {
						finished = true;
					}

					if (!finished) {
						scrollY += 4;
						return;
					}

					creditsStarted = true;
					startFade(true, 0);
				}

				return;
			}
			case 13:
				paintCover(g);

				if (!blinkOn) {
					drawCenteredLabel(g, Strings.pressKeyText, 40, 166, (byte) 2,
							new int[] { 16777215, 0 });
				}

				// The prompt is shown or hidden in turn roughly every 8 frames.
				if (blinkTicks >= 8) {
					blinkTicks = 0;
					blinkOn = !blinkOn;
				}

				blinkTicks++;
				return;
			case 14:
				if (fillFlash(g, 0, 0, 176, 204)) {
					startLevel();
				}

				return;
			case 15: {
				battlefield.draw(g, painter);

				// The first label only counts lines; the black box is (lines + 2) * 17 px tall and
				// sits at the bottom.
				int boxHeight = 17 * (new TextLabel(messageText, 0, 5, 160, 17, 10,
						Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
						Font.SIZE_SMALL)).lines.length + 2);
				TextLabel label = new TextLabel(messageText, 0, 204 - boxHeight + 5,
						160, 17, 10,
						Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				g.setColor(0);
				g.fillRect(0, 204 - boxHeight, 176, boxHeight);
				label.draw(g);
				drawMenuKeys(g, "", null);
				return;
			}
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pauseIfPlaying() {
		if (gameState == 2) {
			optionsOpen = true;
		}
	}

	private void releaseBattleImages() {
		battleBackground = null;
		enemyPowerBarImage = null;
		firePointImage = null;
		cursorImage = null;
		healthBar = null;
		System.gc();
		Thread.yield();
	}

	private void releaseCoverAssets() {
		coverScreenSheet = null;
		coverBackground = null;
		coverLeaves = null;
	}

	public final void showUnitInfo(Unit unit) {
		this.infoUnit = unit;
		screenState = 16;
		Layout.slideOffset = 20;
		unitMenuReady = false;
	}

	// Draws black bars above the given height and below y = 148
	private boolean drawLetterbox(Graphics g, int height) {
		battlefield.letterbox = true;

		g.setColor(0);
		g.fillRect(0, 0, 176, height);
		g.fillRect(0, 148, 176, 56);

		g.setColor(5526612);
		g.fillRect(0, height - 2, 176, 2);
		g.fillRect(0, 148, 176, 2);

		return true;
	}

	public final void run() {
		// The state changes inside the synchronized block run under the canvas lock; the repaint
		// is requested after the lock is released.
		while (running) {
			try {
				synchronized (this) {
					switch (gameState) {
					case 1:
						if (!loadRunning) {
							break;
						}

						updateStartup();
						Thread.sleep(frameDelay);

						break;
					case 2:
						if (!initialized) {
							gameState = 1;

							break;
						}

						// A battle runs at 30 ms frames instead of frameDelay.
						if (screenState == 15) {
							Thread.sleep(30L);

							break;
						}

						// Queued units start only once the map intro animation has stopped.
						if (screenState == 1) {
							if (!battlefield.animating && !taskQueued) {
								taskQueued = true;

								for (int i = 0; i < pendingUnits.size(); i++) {
									Unit unit = (Unit) pendingUnits.elementAt(i);
									unit.start();
								}

								pendingUnits.removeAllElements();
							}

							Thread.sleep(frameDelay);
							break;
						}

						Thread.sleep(frameDelay);

						break;
					default:
						Thread.sleep(frameDelay);

						break;
					}
				}

				repaint();

				// The cheat input also times out here when no key arrives.
				if (inputActive && System.currentTimeMillis() - inputStartTime > 5000L) {
					inputActive = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// frameTick steps 0, 1, 2, 3, 4 and wraps, and runs even after a failed frame.
			frameTick++;

			if (frameTick >= 5) {
				frameTick = 0;
			}
		}
	}

	private void savePlanRecord() {
		try {
			MyRecordStore recordStore = new MyRecordStore();
			recordStore.open("rms");
			// Marking the record "0" is what makes saveExists true at the next start.
			recordStore.put("record", "0");
			saveExists = true;

			recordStore.put("plan", "" + levelIndex);
			recordStore.close();

			if (battlefield == null) {
				return;
			}

			// The type-6 unit's state is saved along with the level.
			Unit unit = battlefield.unitByType(6);

			unit.saveState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeRecord(String recordName, String key, String value) {
		try {
			MyRecordStore recordStore = new MyRecordStore();

			recordStore.open(recordName);

			recordStore.put(key, value);
			recordStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Walks from the grid centre to the target cell; returns the map cells on the way
	private Vector buildRoute(int targetIndex, byte gridSize) {
		Vector path = new Vector();
		Vector route = new Vector();

		// Grid coordinates are shifted by one to address pathsB; the start is the centre of the
		// wider grid.
		byte startX = (byte) (gridSize / 2 + 1);
		byte startY = (byte) (gridSize / 2 + 1);

		// The target index comes from the pathsA grid; adding 1 to its column and row gives the
		// same cell in pathsB.
		byte targetX = (byte) (targetIndex % gridSize + 1);
		byte targetY = (byte) (targetIndex / gridSize + 1);

		byte realW = (byte) (gridSize + 2);

		route.addElement(pathsB[startY * realW + startX]);
		path.addElement(startX + "" + startY);

		byte[] nextCell;
		byte currentX = startX;
		byte currentY = startY;

		byte[] targetCell = pathsB[targetY * realW + targetX];

		// Each pass takes one greedy step and marks it visited. The loop stops at the first step
		// whose map cell equals the target's, and returns null if a step is blocked.
		do {
			nextCell = findStep(currentX, currentY, targetX, targetY,
					realW, path);

			if (nextCell == null) {
				return null;
			}

			route.addElement(new byte[] { nextCell[0], nextCell[1] });
			path.addElement(nextCell[2] + "" + nextCell[3]);
			currentX = nextCell[2];
			currentY = nextCell[3];
		} while (nextCell[0] != targetCell[0]
				|| nextCell[1] != targetCell[1]);

		// Drops the start cell, so the route lists only the cells to walk.
		route.removeElementAt(0);

		return route;
	}

	// On failure, retries while avoiding the first step taken
	private Vector planWithRetry(int targetIndex, byte gridSize) {
		recordFirstStep = true;

		Vector route = buildRoute(targetIndex, gridSize);

		if (route == null) {
			// The retry blocks the first cell the failed attempt chose, which steers the walk
			// another way.
			avoidFirstStep = true;
			route = buildRoute(targetIndex, gridSize);
		}

		return route;
	}

	/**
	 * Help and about get paged labels with linesPerPage lines; settings has no label and draws its
	 * own rows.
	 */
	private void openMenu(boolean resume, byte mode) {
		this.menuMode = mode;
		gameState = 8;
		this.resumeToPlay = resume;
		settingsIndex = 0;
		pageText = null;

		if (this.menuMode == 1) {
			pageText = Strings.helpText;
		} else if (this.menuMode == 3) {
			pageText = Strings.aboutText;
		}

		if (pageText != null) {
			if (this.menuMode == 1) {
				menuLabel = new TextLabel(pageText, 0, 20, 160, 17, linesPerPage,
						Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				menuLabel.setStyle((byte) 0, 16777215, 6710886, 0);
				return;
			}

			if (this.menuMode == 3) {
				menuLabel = new TextLabel(pageText, 0, 20, 176, 17, linesPerPage,
						Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				menuLabel.setStyle((byte) 3, 16777215, 6710886, 0);
			}
		}
	}

	public final void showNotify() {
	}

	/**
	 * Enters the script sub-state and starts the first queued op; an exception in that op is
	 * printed and the script waits.
	 */
	private void runScript() {
		gameState = 2;
		screenState = 4;
		scriptRunning = true;

		try {
			runScriptStep();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showIntroPage() {
		introPageShown = false;
		setupIntroPageText((short) 5, (short) 8, Strings.introText, (byte) 11);
		resultKeyHandled = false;
		gameState = 4;
		// Only level 0 shows the intro page; the others go to fadeIntoLevel on their first paint.
		introPageEnabled = levelIndex == 0;
		fillDone = false;
		startFade(false, 0);
	}

	private void fadeIntoLevel() {
		gameState = 2;
		screenState = 14;

		startFade(false, 0);
	}

	private void beginLoading(byte state) throws Exception {
		// A saved-level load reads the plan record before the loading screen starts.
		if (state == 4) {
			loadPlanRecord();
		}

		gameState = 1;
		optionsOpen = false;
		loadState = state;
		releaseCoverAssets();
		loadProgress = 0;
		loadTarget = 176;
		loadRunning = false;
		loadDone = false;
		initialized = false;

		// Keeps repainting the loading screen until updateStartup clears threadRunning
		new Thread() {
			private final GameScreen screen;

			{
				screen = GameScreen.this;
				GameScreen.threadRunning = true;
			}

			// Repaints every 20 ms while threadRunning stays set; after an exception it keeps
			// looping, and it sends one last repaint when loading ends.
			public final void run() {
				while (true) {
					try {
						while (true) {
							screen.repaint(0, 0, 176, 204);

							if (!GameScreen.threadRunning) {
								break;
							}

							Thread.sleep(20L);
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					screen.repaint(0, 0, 176, 204);
					return;
				}
			}
		}.start();
	}

	private void reloadLevelData() throws Exception {
		// Loads the level's save data and returns to free play.
		battlefield.loadSave("/res/" + levelIndex + ".rdd", false);
		resumePlay();
	}

	private void resumePlay() {
		scriptRunning = false;
		gameState = 2;
		screenState = 2;
		selectedUnit.setWaiting(false);
	}

	private void setupIntroPageText(short x, short y, String text, byte lineCount) {
		// With halfTile 28 this gives left 4 and a 168 px column.
		short left = (short) ((176 - halfTile * 6) / 2);

		introPageX = left;
		this.introPageY = y;

		introPageLabel = new TextLabel(text, introPageX, this.introPageY,
				176 - left * 2, 17, 10,
				Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		introPageLabel.setStyle((byte) 0, 16777215, 6710886, 0);
	}

	// Takes the next op code (and its arguments) from the script queue and starts it
	private void runScriptStep() throws Exception {
		if (eventQueue.size() <= 0) {
			return;
		}

		// scriptBusy keeps nested calls (for example from a dialog started by this op) from taking
		// a second op before this one is set up.
		if (scriptBusy) {
			return;
		}

		scriptBusy = true;
		screenState = 4;

		// An op read from the queue must be a code String; its argument, if any, is at index 0
		// after the removal.
		byte code = Byte.parseByte((String) eventQueue.elementAt(0));

		scriptOp = code;

		eventQueue.removeElementAt(0);

		if (selectedUnit != null) {
			selectedUnit.selected = false;
		}

		scriptUnitIds = null;

		switch (code) {
		case -111:
			endScript();

			scriptBusy = false;

			return;
		case -110:
		case -107:
		case -103:
		case -98:
		case -97:
		case -96:
		case -92:
		case -91:
		case -90:
		case -89: {
			Unit unit = null;
			// Each row starts with a unit id; the remaining bytes depend on the op, for example
			// target column and row for -107.
			byte[][] args = (byte[][]) eventQueue.elementAt(0);
			scriptUnitIds = new byte[args.length];

			for (int i = 0; i < args.length; i++) {
				unit = battlefield.unitById(args[i][0]);
				scriptUnitIds[i] = args[i][0];

				switch (code) {
				case -110:
					unit.playEffect();

					break;
				case -107:
					unit.setTarget(args[i][1], args[i][2]);

					break;
				case -103:
					unit.turn();

					break;
				case -97:
					unit.actionActive = true;

					break;
				case -96:
					unit.markActive = true;

					break;
				case -92:
					unit.fadeOut();

					break;
				case -91:
					unit.mode = 13;

					break;
				case -90:
					unit.fadeIn();

					break;
				case -89:
					unit.mode = 15;

					break;
				default:
					break;
				}
			}

			// The last unit named becomes the selected one, and the 20-frame wait covers ops that
			// advance through scriptWait.
			selectedUnit = unit;
			selectedUnit.setWaiting(false);
			eventQueue.removeElementAt(0);
			scriptWait = 20;

			break;
		}
		case -109: {
			// Each row holds a unit id and its new direction.
			byte[][] events = (byte[][]) eventQueue.elementAt(0);

			for (int index = 0; index < events.length; index++) {
				Unit unit = battlefield.unitById(events[index][0]);
				unit.setDirection(events[index][1]);
			}

			eventQueue.removeElementAt(0);
			enterScriptScreen();

			break;
		}
		case -108: {
			// The dialog replaces the script sub-state; handleDialogKey resumes the script after
			// the last line.
			String[] lines = (String[]) eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			startDialog(lines);
			break;
		}
		case -106:
			enterScriptScreen();

			// Only the first localized line is used as the hint text.
			hintText = ((String[]) eventQueue.elementAt(0))[0];
			eventQueue.removeElementAt(0);

			break;
		case -105: {
			byte[] move = ((byte[][]) eventQueue.elementAt(0))[0];

			battlefield.centerOn(move[0], move[1], true);

			// The map is staggered: odd rows are shifted half a tile, and each row adds half a
			// tile height. Column 2 of row 3 starts at 2 tile widths plus half a tile.
			moveCurX = move[0] * battlefield.tileWidth;

			if (move[1] % 2 != 0) {
				moveCurX += battlefield.tileWidth / 2;
			}

			moveCurY = move[1] * battlefield.tileHeight / 2;
			moveGoalX = move[2] * battlefield.tileWidth;

			if (move[3] % 2 != 0) {
				moveGoalX += battlefield.tileWidth / 2;
			}

			moveGoalY = move[3] * battlefield.tileHeight / 2;

			// The camera pans 4 px per frame toward the goal; x is compared after the odd-row
			// shift, so a pan between rows of one column still moves.
			stepX = (byte) (moveCurX == moveGoalX ? 0 : moveCurX > moveGoalX ? 4
					: -4);
			// Vertical direction is chosen by comparing row numbers, with 4 px per frame.
			stepY = (byte) (move[1] == move[3] ? 0 : move[1] > move[3] ? 4
					: -4);

			eventQueue.removeElementAt(0);

			break;
		}
		case -104:
			// The first byte of the first row is the number of frames to wait.
			scriptWait = ((byte[][]) eventQueue.elementAt(0))[0][0];
			eventQueue.removeElementAt(0);

			break;
		case -95:
			startFade(true, 0);

			break;
		case -94:
			startFade(false, 0);

			break;
		case -93:
		case 2: {
			// Each row holds a unit id, the target column and row, and a flag that makes that unit
			// the selected one when it is 1.
			byte[][] path = (byte[][]) eventQueue.elementAt(0);
			boolean selectionFound = false;
			Unit newSelected = null;

			for (int i = 0; i < path.length; i++) {
				byte[] moveData = path[i];

				newSelected = battlefield.unitById(moveData[0]);

				// Code -93 also sets autoMove on each unit; code 2 only gives the path.
				if (moveData[3] == 1) {
					if (selectedUnit != null) {
						selectedUnit.selected = false;
					}

					selectedUnit = newSelected;
					newSelected.setWaiting(false);
					selectionFound = true;
				}

				newSelected.setPath(planPath(newSelected, moveData[1],
						moveData[2]));

				if (code == -93) {
					newSelected.autoMove = true;
				}
			}

			// Without a flagged row, the last unit listed becomes the selected one.
			if (!selectionFound) {
				selectedUnit = newSelected;
			}

			enterScriptScreen();
			eventQueue.removeElementAt(0);

			break;
		}
		default:
			break;
		}

		// scriptOp is set again after the switch because endScript and nested calls can change it;
		// idleTicks restarts the wait counters for the new op.
		scriptBusy = false;
		scriptOp = code;

		idleTicks = 0;
	}
}
