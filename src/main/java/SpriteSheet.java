import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations of one image. The .dat holds a byte frame count, per frame the bytes x,
 * y, width, height (unsigned), anchorX, anchorY, then a byte animation count and per
 * animation a byte length and that many frame numbers.
 */
public final class SpriteSheet {
	private Image image;

	private byte[][] frames;

	private byte[][] animations;

	private int animation;

	private int step;

	public SpriteSheet(String datPath, String imagePath) throws Exception {
		image = Image.createImage(imagePath);

		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(datPath));

		frames = new byte[in.readByte()][];

		for (int i = 0; i < frames.length; i++) {
			frames[i] = Battlefield.readBytes(in, 6);
		}

		animations = new byte[in.readByte()][];

		for (int i = 0; i < animations.length; i++) {
			animations[i] = Battlefield.readBytes(in, in.readByte());
		}

		in.close();
	}

	// Keeps the current step when the animation is already playing
	public final void setAnimation(int index) {
		if (animation != index) {
			animation = index;
			step = 0;
		}
	}

	// Draws the current frame anchored at (x, y) and steps to the next one
	public final void draw(Graphics g, int x, int y) {
		byte[] frame = frames[animations[animation][step]];
		int left = x - frame[4];
		int top = y - frame[5];

		g.setClip(left, top, frame[2] & 0xFF, frame[3] & 0xFF);
		g.drawImage(image, left - (frame[0] & 0xFF), top - (frame[1] & 0xFF), 0);
		g.setClip(0, 0, 176, 204);

		step = (step + 1) % animations[animation].length;
	}
}
