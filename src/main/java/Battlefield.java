import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The isometric level: a map of rows x columns cells and the units on it. A cell is a 56 x 28
 * diamond; odd rows are shifted half a tile right and a row is half a tile high, so cell (col,
 * row) lies at world x = col * 56 (+ 28 on odd rows), y = row * 14. Screen = world + offset.
 */
public final class Battlefield {
	// Units keyed by "" + id
	public static Hashtable units = new Hashtable();

	public static String[] speakerNames = Strings.speakerNames;

	public int tileWidth = 56;

	public int tileHeight = 28;

	public int offsetX;

	public int offsetY;

	public int columns;

	public boolean animating;

	// While set, units are drawn but not advanced
	public boolean frozen;

	public boolean letterbox;

	// Units the hero has collected in this level
	public Vector collected = new Vector();

	// Indexed by portraitId
	public Image[] portraits;

	GameScreen screen;

	private int rows;

	// Ground of each cell, row by row: 0 and 1 can be walked, 2 and up block
	private byte[] ground;

	private int[] groundColors;

	// Colour and text number of each unit type, from /res/0.mpd
	int[] typeColors = new int[32];

	byte[] typeTexts = new byte[32];

	private int viewX;

	private int viewY;

	private int viewWidth;

	private int viewHeight;

	private boolean miniMapBlink;

	public Battlefield(GameScreen screen) {
		this.screen = screen;
	}

	/**
	 * Level-independent data: a byte ground count and an int colour per ground, then a byte type
	 * count and per type the byte type, int colour and byte text number.
	 */
	public final void init(GameScreen screen, String path) throws Exception {
		this.screen = screen;

		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

		groundColors = new int[in.readByte()];

		for (int i = 0; i < groundColors.length; i++) {
			groundColors[i] = in.readInt();
		}

		for (int i = in.readByte(); i > 0; i--) {
			byte type = in.readByte();

			typeColors[type] = in.readInt();
			typeTexts[type] = in.readByte();
		}

		in.close();

		portraits = new Image[speakerNames.length];

		for (int i = 0; i < portraits.length; i++) {
			portraits[i] = Image.createImage("/res/face" + i + ".png");
		}
	}

	// Clears the units and what was collected
	public final void reset() {
		units.clear();
		collected.removeAllElements();
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * The map: after skip bytes, a byte column count, a byte row count and a ground byte per cell.
	 */
	public final void loadMap(String path, int skip) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

		in.skip(skip);

		columns = in.readByte();
		rows = in.readByte();
		ground = readBytes(in, columns * rows);

		in.close();
	}

	// The screen area the field is drawn in; centerOn centres on it
	public final void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Units: a byte count, then per unit the bytes id, type, col, row, direction, hp, maxHp,
	 * attack, range, portraitId, targetId, targetCount, hasDefeatScript. restore gives the hero
	 * (type 6) its saved hp, maxHp and attack. The hero becomes the selected unit.
	 */
	public final void loadUnits(DataInputStream in, boolean restore, boolean append)
			throws Exception {
		if (!append) {
			units.clear();
		}

		for (int i = in.readByte(); i > 0; i--) {
			Unit unit = new Unit(this, readBytes(in, 13));

			units.put("" + unit.id, unit);
		}

		Unit hero = unitByType(6);

		if (restore) {
			hero.restoreState();
		}

		screen.selectedUnit = hero;
		hero.setWaiting(false);
	}

	// The units of free play, in the format of loadUnits
	public final void loadSave(String path, boolean restore) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

		loadUnits(in, restore, false);
		in.close();
	}

	public static byte[] readBytes(DataInputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];

		in.readFully(bytes);

		return bytes;
	}

	public final Unit unitById(int id) {
		return (Unit) units.get("" + id);
	}

	public final Unit unitByType(int type) {
		for (Enumeration e = units.elements(); e.hasMoreElements();) {
			Unit unit = (Unit) e.nextElement();

			if (unit.type == type) {
				return unit;
			}
		}

		return null;
	}

	public final Unit unitAt(int col, int row) {
		for (Enumeration e = units.elements(); e.hasMoreElements();) {
			Unit unit = (Unit) e.nextElement();

			if (unit.col == col && unit.row == row) {
				return unit;
			}
		}

		return null;
	}

	// GameScreen passes false; the flag is not needed in this version
	public final boolean isOccupied(int col, int row, boolean flag) {
		return unitAt(col, row) != null;
	}

	public final void remove(Unit unit) {
		units.remove("" + unit.id);
	}

	/**
	 * The cell next to (col, row): direction 0 up-left, 1 down-right, 2 down-left, 3 up-right.
	 * Gives {col, row, ground}, or null outside the map, or with walkable also on ground 2 and up.
	 */
	public final byte[] neighbor(int col, int row, int dir, boolean walkable) {
		int shift = row & 1;
		int nextCol = col + (dir == 0 || dir == 2 ? shift - 1 : shift);
		int nextRow = row + (dir == 0 || dir == 3 ? -1 : 1);

		if (nextCol < 0 || nextCol >= columns || nextRow < 0 || nextRow >= rows) {
			return null;
		}

		byte cellGround = ground[nextRow * columns + nextCol];

		if (walkable && cellGround >= 2) {
			return null;
		}

		return new byte[] { (byte) nextCol, (byte) nextRow, cellGround };
	}

	// World x and y of the centre of a cell
	public final int cellX(int col, int row) {
		return col * tileWidth + (row & 1) * tileWidth / 2 + tileWidth / 2;
	}

	public final int cellY(int row) {
		return row * tileHeight / 2 + tileHeight / 2;
	}

	// Puts the world point (x, y) in the middle of the viewport
	public final void lookAt(int x, int y) {
		offsetX = viewX + viewWidth / 2 - x;
		offsetY = viewY + viewHeight / 2 - y;
	}

	public final void centerOn(int col, int row, boolean immediate) {
		lookAt(cellX(col, row), cellY(row));
	}

	/**
	 * Tiles, then units from back to front. Units are advanced first unless frozen; in free play
	 * the view follows the selected unit.
	 */
	public final void draw(Graphics g, Painter painter) {
		Unit[] list = new Unit[units.size()];
		int count = 0;

		for (Enumeration e = units.elements(); e.hasMoreElements();) {
			Unit unit = (Unit) e.nextElement();
			int i = count++;

			// Sorted by y, so nearer units cover farther ones
			for (; i > 0 && list[i - 1].py > unit.py; i--) {
				list[i] = list[i - 1];
			}

			list[i] = unit;
		}

		if (!frozen) {
			for (int i = 0; i < count; i++) {
				list[i].update();
			}
		}

		if (GameScreen.screenState == 2 && screen.selectedUnit != null) {
			lookAt(screen.selectedUnit.px, screen.selectedUnit.py);
		}

		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setColor(0);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int x = cellX(col, row) + offsetX;
				int y = cellY(row) + offsetY;

				g.setColor(groundColors[ground[row * columns + col]]);
				g.fillTriangle(x - 28, y, x, y - 14, x + 28, y);
				g.fillTriangle(x - 28, y, x, y + 14, x + 28, y);
				g.setColor(0);
				g.drawLine(x - 28, y, x, y - 14);
				g.drawLine(x - 28, y, x, y + 14);
			}
		}

		for (int i = 0; i < count; i++) {
			if (units.contains(list[i])) {
				list[i].draw(g, painter, offsetX, offsetY);
			}
		}

		g.setClip(0, 0, 176, 204);
	}

	// 4 x 2 px a cell; units are dots, the selected one blinks
	public final void drawMiniMap(Graphics g, int x, int y) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				g.setColor(groundColors[ground[row * columns + col]]);
				g.fillRect(x + col * 4 + (row & 1) * 2, y + row * 2, 4, 2);
			}
		}

		for (Enumeration e = units.elements(); e.hasMoreElements();) {
			Unit unit = (Unit) e.nextElement();

			if (unit != screen.selectedUnit || miniMapBlink) {
				g.setColor(unit == screen.selectedUnit ? 0xFF0000 : 0xFFFFFF);
				g.fillRect(x + unit.col * 4 + (unit.row & 1) * 2 + 1, y + unit.row * 2, 2, 2);
			}
		}
	}

	// Ends a frame of the mini map
	public final void endMiniMap() {
		miniMapBlink = !miniMapBlink;
	}
}
