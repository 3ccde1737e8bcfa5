import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of menu items under a title. Up and Down move the selection over the items that can be
 * selected and scroll where the items do not fit. A menu given an input is the name entry instead:
 * Up and Down change the letter at the cursor, Left and Right move the cursor, Fire goes back.
 */
public class Menu {
	public int margin = Constants.SIZES[0];
	private String title;
	private Micro micro;
	private Menu parent;
	private byte[] input;
	private Vector items = new Vector();
	private int selected = -1;
	private int top; // first item shown
	private int cursor; // name entry: the letter being changed
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public Menu(String title, Micro micro, Menu parent, byte[] input) {
		this.title = title;
		this.micro = micro;
		this.parent = parent;
		this.input = input;
	}

	public Menu getParent() {
		return parent;
	}

	public byte[] getInput() {
		return input;
	}

	public void addItem(MenuItem item) {
		items.addElement(item);
		if (selected < 0 && item.isSelectable()) {
			selected = items.size() - 1;
		}
	}

	public void clear() {
		items.removeAllElements();
		selected = -1;
		top = 0;
	}

	/**
	 * Selects the first item that can be selected and scrolls to the top.
	 */
	public void reset() {
		top = 0;
		cursor = 0;
		selected = find(-1, 1);
	}

	public void setSelected(int index) {
		selected = index;
		if (index < top) {
			top = index;
		}
		while (top < index && !fits(index)) {
			top++;
		}
	}

	public void selectNext() {
		if (input != null) {
			changeLetter(-1);
			return;
		}
		int next = find(selected, 1);
		if (next >= 0 && fits(next)) {
			selected = next;
		} else if (top < items.size() - 1 && !fits(items.size() - 1)) {
			top++;
		}
	}

	public void selectPrevious() {
		if (input != null) {
			changeLetter(1);
			return;
		}
		int previous = find(selected, -1);
		if (previous >= 0 && fits(previous)) {
			selected = previous;
		} else if (top > 0) {
			top--;
		}
	}

	/**
	 * @param action 1 Fire, 2 Right, 3 Left; passed to the selected item
	 */
	public void handleAction(int action) {
		if (input == null) {
			if (selected >= 0) {
				item(selected).handleAction(action);
			}
		} else if (action == 1) {
			micro.screen.setMenu(parent, true);
		} else {
			cursor = (cursor + (action == 2 ? 1 : input.length - 1)) % input.length;
		}
	}

	private void changeLetter(int step) {
		input[cursor] = (byte) ('A' + (input[cursor] - 'A' + step + 26) % 26);
	}

	private MenuItem item(int index) {
		return (MenuItem) items.elementAt(index);
	}

	// the next item from index on in direction step that can be selected, or -1
	private int find(int index, int step) {
		for (int i = index + step; i >= 0 && i < items.size(); i += step) {
			if (item(i).isSelectable()) {
				return i;
			}
		}
		return -1;
	}

	private int titleHeight() {
		return titleFont.getHeight() + 2 * Constants.SIZES[1];
	}

	// whether the item is wholly on screen with the current scroll
	private boolean fits(int index) {
		if (index < top) {
			return false;
		}
		int y = titleHeight();
		for (int i = top; i <= index; i++) {
			y += item(i).getHeight();
		}
		return y <= micro.canvas.getHeight();
	}

	public void paint(Graphics g) {
		int width = micro.canvas.getWidth();
		g.setFont(titleFont);
		g.setColor(0x000000);
		g.drawString(title, width / 2, Constants.SIZES[1], Graphics.TOP | Graphics.HCENTER);
		int y = titleHeight();
		if (input != null) {
			int cell = Constants.SIZES[3];
			for (int i = 0; i < input.length; i++) {
				int x = margin + i * cell;
				g.setColor(i == cursor ? 0x30509F : 0xFFFFFF);
				g.fillRect(x, y, cell - Constants.SIZES[4], titleFont.getHeight());
				g.setColor(i == cursor ? 0xFFFFFF : 0x000000);
				g.drawChar((char) input[i], x + Constants.SIZES[4], y, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		for (int i = top; i < items.size() && y < micro.canvas.getHeight(); i++) {
			item(i).paint(g, margin, y, width - margin, i == selected);
			y += item(i).getHeight();
		}
	}
}
