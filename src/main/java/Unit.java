import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A piece on the field. It walks a route, to a target or, as the hero in free play, a cell per
 * held key; the battle screen draws it large. Its art is a flat block of its type's colour.
 */
public final class Unit {
	// Steps the hero walked in this level
	public static int stepCount;

	public byte id;

	public int type;

	public int col;

	public int row;

	// World centre of the unit; it walks toward goalX, goalY
	int px;

	int py;

	private int goalX;

	private int goalY;

	// 0 up-left, 1 down-right, 2 down-left, 3 up-right, as Battlefield.neighbor
	private int dir;

	public int hp;

	public int maxHp;

	public int attack;

	public boolean hpAltColor;

	public byte range;

	public byte portraitId;

	public byte targetId;

	public byte targetCount;

	public Unit target;

	public boolean hasDefeatScript;

	public String title;

	public String description;

	public String infoText;

	// 0 idle, 1 fighting, 2 walking by key, 3 dying
	public int state;

	// 13 asleep, 15 awake
	public int mode = 15;

	private int walkDir;

	private Vector path;

	public boolean moving;

	// The view follows the unit while it walks its route
	public boolean autoMove;

	// Walking to a target or turning
	public boolean actionRunning;

	// A hop; the unit clears it when done
	public boolean actionActive;

	public boolean effectActive;

	public boolean markActive;

	public boolean fading;

	private int alpha = 255;

	private int fadeStep;

	// Any of the above still running
	public boolean busy;

	public boolean selected;

	public boolean animationDone;

	// Frames of the current action or battle drawing
	public int actionTimer;

	private Battlefield battlefield;

	public Unit(Battlefield battlefield, byte[] record) {
		this.battlefield = battlefield;
		id = record[0];
		type = record[1];
		dir = record[4];
		hp = record[5];
		maxHp = record[6];
		attack = record[7];
		range = record[8];
		portraitId = record[9];
		targetId = record[10];
		targetCount = record[11];
		hasDefeatScript = record[12] != 0;
		hpAltColor = type != 6;

		byte text = battlefield.typeTexts[type];

		title = Strings.unitTitles[text];
		description = Strings.unitDescriptions[text];
		infoText = Strings.unitInfo[text];

		place(record[2], record[3]);
		px = goalX;
		py = goalY;
	}

	// Makes (col, row) the unit's cell and walks there
	private void place(int col, int row) {
		this.col = col;
		this.row = row;
		goalX = battlefield.cellX(col, row);
		goalY = battlefield.cellY(row);

		if (goalX != px || goalY != py) {
			dir = goalX > px ? (goalY > py ? 1 : 3) : (goalY > py ? 2 : 0);
		}
	}

	// Route of {col, row} cells, from GameScreen.planPath; null leaves the unit where it is
	public final void setPath(Vector route) {
		path = route;
		start();
	}

	public final void start() {
		moving = path != null && path.size() > 0;
	}

	public final void setDirection(int direction) {
		dir = direction;
	}

	public final void setTarget(int targetCol, int targetRow) {
		place(targetCol, targetRow);
		actionRunning = true;
	}

	// Turns to the opposite direction
	public final void turn() {
		dir ^= 1;
		actionRunning = true;
	}

	public final void playEffect() {
		effectActive = true;
	}

	public final void fadeOut() {
		fading = true;
		fadeStep = -32;
	}

	public final void fadeIn() {
		fading = true;
		fadeStep = 32;
	}

	// false makes this the selected unit
	public final void setWaiting(boolean waiting) {
		selected = !waiting;
	}

	public final void finish(boolean stopMoving) {
		animationDone = false;

		if (stopMoving) {
			setPath(null);
		}
	}

	public final void die() {
		state = 3;
		fadeOut();
	}

	public final void clearAnimation() {
		animationDone = false;
		state = 0;
	}

	public final void setFighting(boolean fighting) {
		state = fighting ? 1 : 0;
	}

	public final void saveState() throws Exception {
		MyRecordStore store = new MyRecordStore();

		store.open("rms");
		store.put("hp", "" + hp);
		store.put("maxHp", "" + maxHp);
		store.put("attack", "" + attack);
		store.close();
	}

	final void restoreState() throws Exception {
		MyRecordStore store = new MyRecordStore();

		store.open("rms");
		hp = MyRecordStore.getInt("hp", hp);
		maxHp = MyRecordStore.getInt("maxHp", maxHp);
		attack = MyRecordStore.getInt("attack", attack);
		store.close();
	}

	// Up, down, left and right walk a cell at a time while the key is held
	public final void handleKey(int key, int action) {
		switch (action) {
		case Canvas.UP:
			walkDir = 0;
			break;
		case Canvas.DOWN:
			walkDir = 1;
			break;
		case Canvas.LEFT:
			walkDir = 2;
			break;
		case Canvas.RIGHT:
			walkDir = 3;
			break;
		default:
			return;
		}

		state = 2;
	}

	public final void stop() {
		state = 0;
	}

	// Advances the unit by one frame
	final void update() {
		if (px != goalX || py != goalY) {
			px += Math.max(-4, Math.min(4, goalX - px));
			py += Math.max(-2, Math.min(2, goalY - py));
		} else if (moving) {
			if (path.size() > 0) {
				byte[] cell = (byte[]) path.elementAt(0);

				path.removeElementAt(0);
				place(cell[0], cell[1]);
			} else {
				moving = false;
				autoMove = false;
			}
		} else if (actionRunning) {
			// A turn, or the pause after reaching a target
			if (++actionTimer >= 8) {
				actionRunning = false;
				actionTimer = 0;
			}
		} else if (state == 2) {
			walk();
		}

		if (actionActive && ++actionTimer >= 16) {
			actionActive = false;
			actionTimer = 0;
		}

		if (fading) {
			alpha = Math.max(0, Math.min(255, alpha + fadeStep));

			if (alpha == 0 || alpha == 255) {
				fading = false;

				if (state == 3) {
					animationDone = true;
					battlefield.remove(this);
				}
			}
		}

		if (autoMove) {
			battlefield.lookAt(px, py);
		}

		busy = moving || actionRunning || actionActive || fading || px != goalX
				|| py != goalY;
	}

	// The hero's step in free play: ground 2 and up blocks, a unit in the way is met instead
	private void walk() {
		byte[] cell = battlefield.neighbor(col, row, walkDir, true);

		dir = walkDir;

		if (cell == null) {
			return;
		}

		Unit other = battlefield.unitAt(cell[0], cell[1]);

		if (other == null) {
			place(cell[0], cell[1]);
			stepCount++;
			return;
		}

		state = 0;

		GameScreen screen = battlefield.screen;

		if (target == null) {
			target = battlefield.unitById(targetId);
		}

		if (targetCount > 0 && target != null && other.type == target.type) {
			// Collected: off the field, into the count; the last one ends the level
			battlefield.remove(other);
			battlefield.collected.addElement(other);
			screen.showMessage(other.infoText);

			if (battlefield.collected.size() >= targetCount) {
				screen.startScript("/res/a" + GameScreen.levelIndex + "1.bin");
			}
		} else if (other.hp > 0 && other.type != 13) {
			setFighting(true);
			screen.startBattle(this, other);
		} else {
			screen.showUnitInfo(other);
		}
	}

	final void draw(Graphics g, Painter painter, int offsetX, int offsetY) {
		if (alpha == 0) {
			return;
		}

		int x = px + offsetX;
		int y = py + offsetY;

		g.drawImage(GameScreen.shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);

		if (actionActive && actionTimer % 8 < 4) {
			y -= 6;
		}

		drawBody(g, painter, x - 10, y - 30, 20, 30, dir == 1 || dir == 3);

		GameScreen screen = battlefield.screen;

		if (selected || effectActive || markActive) {
			screen.tipSheet.setAnimation(effectActive ? 1 : markActive ? 2 : 0);
			screen.tipSheet.draw(g, x, y - 32);
		}

		if (mode == 13) {
			screen.sleepSheet.setAnimation(0);
			screen.sleepSheet.draw(g, x + 10, y - 32);
		}
	}

	// A block of the type's colour with an eye on the side it faces
	private void drawBody(Graphics g, Painter painter, int x, int y, int width, int height,
			boolean facingRight) {
		int color = battlefield.typeColors[type];

		if (alpha < 255) {
			painter.fillPolygon(new int[] { x, x + width, x + width, x }, new int[] { y, y,
					y + height, y + height }, alpha << 24 | color);
		} else {
			g.setColor(color);
			g.fillRect(x, y, width, height);
			g.setColor(0);
			g.fillRect(facingRight ? x + width - 8 : x + 4, y + 6, 4, 4);
		}
	}

	public final void drawIcon(Graphics g, int x, int y) {
		g.setColor(0);
		g.fillRect(x, y, 20, 20);
		g.setColor(battlefield.typeColors[type]);
		g.fillRect(x + 2, y + 2, 16, 16);
	}

	public final void drawEmptyIcon(Graphics g, int x, int y) {
		g.drawImage(battlefield.screen.rectImage, x, y, 0);
	}

	// Battle drawings: the hero stands left facing right, the enemy right facing left
	public final void drawIdle(Graphics g, int x, int y) {
		actionTimer = 0;
		drawBody(g, null, x, y, 40, 56, type == 6);
	}

	// Draws back for 8 frames; true on the last
	public final boolean drawPrepare(Graphics g, int x, int y) {
		drawBody(g, null, type == 6 ? x - actionTimer : x + actionTimer, y, 40, 56, type == 6);

		return battleFrame();
	}

	// Lunges toward the other side for 8 frames; true on the last
	public final boolean drawAttack(Graphics g, int x, int y) {
		drawBody(g, null, type == 6 ? x + actionTimer * 4 : x - actionTimer * 4, y, 40, 56,
				type == 6);

		return battleFrame();
	}

	// Flashes while hit
	public final void drawHit(Graphics g, int x, int y) {
		if (++actionTimer % 4 < 2) {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, 40, 56);
		} else {
			drawBody(g, null, x, y, 40, 56, type == 6);
		}
	}

	private boolean battleFrame() {
		if (++actionTimer < 8) {
			return false;
		}

		actionTimer = 0;

		return true;
	}
}
