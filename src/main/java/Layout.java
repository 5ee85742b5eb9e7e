/**
 * Positions on the battle screen and its moving parts.
 */
public final class Layout {
	// Battle background
	public static final int backX = 0;

	public static final int backY = 0;

	// Units; slideOffset moves them in from the sides and slides the info box in
	public static final int enemyX = 106;

	public static final int enemyY = 40;

	public static final int playerX = 30;

	public static final int playerY = 64;

	public static int slideOffset;

	// The enemy's power bar and hp
	public static final int powerBarX = 96;

	public static final int powerBarY = 12;

	public static final int enemyHpX = 102;

	public static final int enemyHpY = 20;

	// The player's panel
	public static final int playerPanelX = 4;

	public static final int playerPanelY = 128;

	public static final int panelWidth = 60;

	// Aiming bar, fire point and the cursor that bounces between x 15 and 135
	public static final int barX = 8;

	public static final int barY = 170;

	public static final int firePointX = 73;

	public static final int firePointY = 166;

	public static final int firePointWidth = 30;

	public static final int firePointHeight = 18;

	public static int cursorX = 15;

	public static final int cursorY = 165;

	public static final int cursorSize = 20;

	public static int cursorSpeed = 4;
}
