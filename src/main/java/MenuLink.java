/**
 * A menu line that opens another menu on Fire.
 */
public class MenuLink extends MenuItem {
	private Menu menu;
	private GameListener listener;

	public MenuLink(String text, Menu menu, GameListener listener) {
		this.text = text;
		this.menu = menu;
		this.listener = listener;
	}

	public void handleAction(int action) {
		if (action == 1) {
			listener.setMenu(menu, false);
		}
	}
}
