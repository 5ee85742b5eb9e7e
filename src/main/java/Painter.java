/**
 * Draws what plain MIDP Graphics cannot: fills with an alpha channel.
 */
public interface Painter {
	// Fills the polygon with the colour and alpha of argb
	void fillPolygon(int[] xs, int[] ys, int argb);
}
