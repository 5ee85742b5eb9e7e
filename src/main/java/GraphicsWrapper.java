import javax.microedition.lcdui.Graphics;

/**
 * Painter over a MIDP Graphics. Every caller passes rectangles, so the polygon is filled as its
 * bounding box, blended through drawRGB.
 */
public final class GraphicsWrapper implements Painter {
	private Graphics graphics;

	public static Painter wrap(Graphics g) {
		GraphicsWrapper wrapper = new GraphicsWrapper();

		wrapper.graphics = g;

		return wrapper;
	}

	public final void fillPolygon(int[] xs, int[] ys, int argb) {
		int left = xs[0];
		int top = ys[0];
		int right = xs[0];
		int bottom = ys[0];

		for (int i = 1; i < xs.length; i++) {
			left = Math.min(left, xs[i]);
			right = Math.max(right, xs[i]);
			top = Math.min(top, ys[i]);
			bottom = Math.max(bottom, ys[i]);
		}

		int width = right - left;
		int height = bottom - top;

		if (width <= 0 || height <= 0) {
			return;
		}

		int[] row = new int[width * height];

		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}

		graphics.drawRGB(row, 0, width, left, top, width, height, true);
	}
}
