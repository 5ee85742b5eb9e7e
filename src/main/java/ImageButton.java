import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of width x height: frames run left to right, rows top to bottom.
 */
public final class ImageButton {
	public int width;

	public int height;

	private Image image;

	public ImageButton(String path, int width, int height) throws Exception {
		this.image = Image.createImage(path);
		this.width = width;
		this.height = height;
	}

	// row and frame count from 1
	public final void drawFrame(Graphics g, int x, int y, int row, int frame) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - (frame - 1) * width, y - (row - 1) * height, 0);
		g.setClip(0, 0, 176, 204);
	}
}
