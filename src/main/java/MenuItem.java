import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of a menu: its text, and what it does with the keys when selected.
 */
public abstract class MenuItem {
	protected String text;
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The text shown for the item.
	 */
	protected String getLabel() {
		return text;
	}

	public int getHeight() {
		return font.getHeight() + Constants.SIZES[2];
	}

	/**
	 * Whether Up and Down stop on this item.
	 */
	public boolean isSelectable() {
		return true;
	}

	/**
	 * @param action 1 Fire, 2 Right, 3 Left
	 */
	public abstract void handleAction(int action);

	public void paint(Graphics g, int x, int y, int width, boolean selected) {
		if (selected) {
			g.setColor(0x30509F);
			g.fillRect(x - Constants.SIZES[4], y, width, getHeight());
			g.setColor(0xFFFFFF);
		} else {
			g.setColor(0x000000);
		}
		g.setFont(font);
		g.drawString(getLabel(), x, y + Constants.SIZES[2] / 2, Graphics.TOP | Graphics.LEFT);
	}
}
