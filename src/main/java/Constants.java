/**
 * Layout sizes of the menus, in pixels.
 */
public class Constants {
	/**
	 * 0 left margin of menu items, 1 space above and below the title, 2 space under a text line,
	 * 3 width of a letter in the name entry, 4 inset of the selection bar, 5 height of a result
	 * line.
	 */
	public static final int[] SIZES = { 6, 3, 2, 16, 2, 12 };
}
