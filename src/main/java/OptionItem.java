/**
 * A menu line with a name and one of several values, or, with no values, an action. Left and
 * Right step the value; Fire tells the listener, which opens the sub-menu of values where it wants
 * one. Values above the unlocked one are shown as locked.
 */
public class OptionItem extends MenuItem {
	private int selected;
	private GameListener listener;
	private String[] options;
	private boolean onOff;
	private Micro micro;
	private Menu returnMenu;
	private boolean isAction;
	private int unlocked;
	private boolean activated;
	private Menu subMenu;
	// set on the lines of another option's sub-menu: Fire gives that option this line's value
	private OptionItem choiceOf;

	/**
	 * @param onOff true for an on/off option, shown as "name: value" instead of "name <value>"
	 * @param menu where the sub-menu of values returns to
	 */
	public OptionItem(String text, int selected, GameListener listener, String[] options,
			boolean onOff, Micro micro, Menu menu, boolean isAction) {
		this.text = text;
		this.selected = selected;
		this.listener = listener;
		this.options = options;
		this.onOff = onOff;
		this.micro = micro;
		this.returnMenu = menu;
		this.isAction = isAction;
		this.unlocked = getLastIndex();
	}

	public void handleAction(int action) {
		if (choiceOf != null) {
			if (action == 1) {
				choiceOf.setSelected(selected);
				listener.onItemSelected(choiceOf);
				listener.setMenu(choiceOf.returnMenu, true);
			}
		} else if (isAction) {
			if (action == 1) {
				listener.onItemSelected(this);
			}
		} else if (action == 1) {
			activated = true;
			listener.onItemSelected(this);
			activated = false;
		} else {
			advance(action);
		}
	}

	/**
	 * Steps the value: 2 to the next one, 3 to the previous one.
	 */
	public void advance(int action) {
		setSelected(selected + (action == 2 ? 1 : -1));
		listener.onItemSelected(this);
	}

	/**
	 * Whether the listener is being told of Fire rather than of a new value.
	 */
	public boolean wasActivated() {
		return activated;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Sets the value; past either end it wraps to the other.
	 */
	public void setSelected(int value) {
		int count = getLastIndex() + 1;
		selected = (value % count + count) % count;
	}

	public int getUnlocked() {
		return unlocked;
	}

	/**
	 * Values up to this one are open; it never goes past the last value, and -1 locks all.
	 */
	public void setUnlocked(int value) {
		unlocked = Math.min(value, getLastIndex());
	}

	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		this.options = options;
		setUnlocked(unlocked);
		setSelected(selected);
	}

	public int getLastIndex() {
		return options == null ? 0 : options.length - 1;
	}

	public void setReturnMenu(Menu menu) {
		returnMenu = menu;
	}

	private String valueName(int value) {
		return options[value] + (value > unlocked ? " (закр.)" : "");
	}

	protected String getLabel() {
		if (options == null) {
			return text;
		}
		return text + (onOff ? ": " + valueName(selected) : " <" + valueName(selected) + ">");
	}

	/**
	 * Rebuilds the sub-menu of values from the current values and lock.
	 */
	public void refresh() {
		if (subMenu == null) {
			subMenu = new Menu(text, micro, returnMenu, null);
		}
		subMenu.clear();
		for (int i = 0; i < options.length; i++) {
			OptionItem line = new OptionItem(valueName(i), i, listener, null, false, micro, returnMenu, true);
			line.choiceOf = this;
			subMenu.addItem(line);
		}
	}

	public Menu getSubMenu() {
		refresh();
		return subMenu;
	}
}
