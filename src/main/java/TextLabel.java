import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text in a menu; Up and Down pass over it.
 */
public class TextLabel extends MenuItem {
	// bar colours of the highlights 5, 6 and 7: first, second and third place
	private static final int[] PLACE_COLORS = { 0xE8C020, 0xC0C0C0, 0xC08040 };
	private int size = -1;
	private int highlight = -1;

	public TextLabel(String text, Micro micro) {
		this.text = text;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Sets the line's height in pixels.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * @param kind 5, 6 or 7: the colour of the first, second or third place
	 */
	public void setHighlight(boolean on, int kind) {
		highlight = on ? PLACE_COLORS[kind - 5] : -1;
	}

	public int getHeight() {
		return size < 0 ? super.getHeight() : size;
	}

	public boolean isSelectable() {
		return false;
	}

	public void handleAction(int action) {
	}

	public void paint(Graphics g, int x, int y, int width, boolean selected) {
		if (highlight >= 0) {
			g.setColor(highlight);
			g.fillRect(x - Constants.SIZES[4], y, width, getHeight());
		}
		super.paint(g, x, y, width, false);
	}

	/**
	 * Wraps a text at its spaces into labels that fit the screen beside the menu margin.
	 */
	public static TextLabel[] split(String text, Micro micro) {
		TextLabel probe = new TextLabel("", micro);
		int width = micro.canvas.getWidth() - 2 * Constants.SIZES[0];
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int fit = -1;
			// take words while they fit; a single word wider than the line is cut where it overflows
			while (end < text.length()) {
				int next = text.indexOf(' ', end + 1);
				if (next < 0) {
					next = text.length();
				}
				if (probe.font.stringWidth(text.substring(start, next)) > width) {
					break;
				}
				fit = end = next;
			}
			if (fit < 0) {
				end = start + 1;
				while (end < text.length() && probe.font.stringWidth(text.substring(start, end + 1)) <= width) {
					end++;
				}
			}
			lines.addElement(new TextLabel(text.substring(start, end).trim(), micro));
			start = end;
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}
		}
		TextLabel[] labels = new TextLabel[lines.size()];
		lines.copyInto(labels);
		return labels;
	}
}
