import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width and shown a page of linesPerPage lines at a time. A String[] is a list
 * of paragraphs, each starting on a new line.
 */
public final class TextLabel {
	public String[] lines;

	// The page shown
	public int top;

	public int pageCount;

	private int x;

	private int y;

	private int width;

	private int lineHeight;

	private int linesPerPage;

	private Font font;

	// 0 left, 3 centred
	private byte align;

	// White with no outline unless setStyle says otherwise
	private int color = 0xFFFFFF;

	// Outline colour; below 0 draws none
	private int outline = -1;

	// Extra pixels between lines
	private int gap;

	public TextLabel(String text, int x, int y, int width, int lineHeight,
			int linesPerPage, Font font) {
		this(new String[] { text }, x, y, width, lineHeight, linesPerPage, font);
	}

	public TextLabel(String[] paragraphs, int x, int y, int width, int lineHeight,
			int linesPerPage, Font font) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.lineHeight = lineHeight;
		this.linesPerPage = linesPerPage;
		this.font = font;

		Vector wrapped = new Vector();

		for (int i = 0; i < paragraphs.length; i++) {
			wrap(paragraphs[i], wrapped);
		}

		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
	}

	// Breaks at spaces so that each line fits the width; a word longer than the width stands alone
	private void wrap(String text, Vector out) {
		String line = "";
		int start = 0;

		while (start <= text.length()) {
			int end = text.indexOf(' ', start);

			if (end < 0) {
				end = text.length();
			}

			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;

			if (line.length() > 0 && font.stringWidth(joined) > width) {
				out.addElement(line);
				line = word;
			} else {
				line = joined;
			}

			start = end + 1;
		}

		out.addElement(line);
	}

	public final void setStyle(byte align, int color, int outline, int gap) {
		this.align = align;
		this.color = color;
		this.outline = outline;
		this.gap = gap;
	}

	public final void draw(Graphics g) {
		g.setFont(font);

		int lineY = y;

		for (int i = top * linesPerPage; i < lines.length && i < (top + 1) * linesPerPage; i++) {
			int lineX = x;

			if (align == 3) {
				lineX += (width - font.stringWidth(lines[i])) / 2;
			}

			if (outline >= 0) {
				g.setColor(outline);

				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						g.drawString(lines[i], lineX + dx, lineY + dy, 0);
					}
				}
			}

			g.setColor(color);
			g.drawString(lines[i], lineX, lineY, 0);

			lineY += lineHeight + gap;
		}
	}

	/**
	 * Mode 1 pages back and forth with up and down. Modes 0 and 2 turn one page per call and
	 * answer true once the last page is shown.
	 */
	public final boolean handleKey(int key, int action, byte mode) {
		if (mode == 1) {
			if (action == Canvas.UP && top > 0) {
				top--;
			} else if (action == Canvas.DOWN && top < pageCount - 1) {
				top++;
			}
		} else if (top < pageCount - 1) {
			top++;
			return false;
		}

		return top == pageCount - 1;
	}
}
