/**
 * What the menu items call back on the game's menus.
 */
public interface GameListener {
	/**
	 * Called when an item is triggered or, for an option, when its value changes.
	 */
	public void onItemSelected(MenuItem item);

	/**
	 * Shows a menu; remember true keeps its selection, false resets it.
	 */
	public void setMenu(Menu menu, boolean remember);
}
