import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen. While gameActive is false it paints the menus through GameScreen: Fire goes
 * to GameScreen at once and other keys wait in the engine's queue for the menu loop. While it is
 * set it draws the race, and the keys of the control mode, or the joystick, ride the bike; any
 * other key asks for the pause menu.
 */
public class RaceCanvas extends Canvas implements CommandListener {
	// the control bits held in RaceEngine.keys
	public static final int THROTTLE = 1;
	public static final int BRAKE = 2;
	public static final int BACK = 4;
	public static final int FORWARD = 8;
	private static final int WHEELBASE = 24;
	private static final int WHEEL = 6;
	private static final int DEPTH = 8;
	public boolean gameActive;
	public boolean pauseRequested;
	private Micro micro;
	private int controlMode;
	private boolean joystick;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// placeholder textures of the bike and the driver
	private Image bikeImage = plainImage(WHEELBASE, 8, 0x505050);
	private Image driverImage = plainImage(6, 14, 0x2040C0);

	public RaceCanvas(Micro micro) {
		this.micro = micro;
		setCommandListener(this);
	}

	private static Image plainImage(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	/**
	 * Readies the Graphics for painting a menu.
	 */
	public void prepare(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(font);
	}

	/**
	 * @param mode 0 to 2: "Упр. 1" to "Упр. 3"
	 */
	public void setControlMode(int mode) {
		controlMode = mode;
	}

	public void setJoystickEnabled(boolean on) {
		joystick = on;
	}

	public void commandAction(Command command, Displayable displayable) {
		micro.screen.onCommand(command, displayable);
	}

	// The control bits of a key. "Упр. 1": arrows, and 1 3 7 9 for throttle or brake with a lean.
	// "Упр. 2": the arrows turned a quarter, Right throttle, Left brake, Up and Down lean.
	// "Упр. 3": 3 throttle, 6 brake, 5 lean back, 4 lean forward.
	private int control(int keyCode) {
		if (controlMode == 2) {
			return keyCode == KEY_NUM3 ? THROTTLE : keyCode == KEY_NUM6 ? BRAKE : keyCode == KEY_NUM5 ? BACK : keyCode == KEY_NUM4 ? FORWARD : 0;
		}
		if (controlMode == 0) {
			switch (keyCode) {
			case KEY_NUM1:
				return THROTTLE | BACK;
			case KEY_NUM3:
				return THROTTLE | FORWARD;
			case KEY_NUM7:
				return BRAKE | BACK;
			case KEY_NUM9:
				return BRAKE | FORWARD;
			}
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return controlMode == 0 ? THROTTLE : FORWARD;
		case DOWN:
			return controlMode == 0 ? BRAKE : BACK;
		case LEFT:
			return controlMode == 0 ? BACK : BRAKE;
		case RIGHT:
			return controlMode == 0 ? FORWARD : THROTTLE;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		if (gameActive) {
			int bits = control(keyCode);
			micro.engine.keys |= bits;
			if (bits == 0) {
				pauseRequested = true;
			}
		} else if (getGameAction(keyCode) == FIRE) {
			micro.screen.handleGameAction(keyCode);
		} else {
			micro.engine.queueKey(1, keyCode);
		}
	}

	protected void keyRepeated(int keyCode) {
		if (!gameActive) {
			micro.engine.queueKey(2, keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (gameActive) {
			micro.engine.keys &= ~control(keyCode);
		} else {
			micro.engine.queueKey(4, keyCode);
		}
	}

	// the joystick: a press above, below, left or right of the screen's centre
	protected void pointerPressed(int x, int y) {
		if (gameActive && joystick) {
			int dx = x - getWidth() / 2;
			int dy = y - getHeight() / 2;
			int dead = getWidth() / 8;
			micro.engine.keys = (dy < -dead ? THROTTLE : 0) | (dy > dead ? BRAKE : 0) | (dx < -dead ? BACK : 0) | (dx > dead ? FORWARD : 0);
		}
	}

	protected void pointerDragged(int x, int y) {
		pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		if (gameActive && joystick) {
			micro.engine.keys = 0;
		}
	}

	protected void paint(Graphics g) {
		if (!gameActive) {
			micro.screen.paintScreen(g);
			return;
		}
		RaceEngine engine = micro.engine;
		GameSettings level = micro.levels;
		int width = getWidth();
		int height = getHeight();
		// world x to screen: x - left; world y to screen: base - y, which keeps the bike's ground at
		// three quarters of the height
		int left = engine.viewX() - width / 2;
		int base = height * 3 / 4 + (int) level.groundY(engine.x);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		int[] p = level.ground;
		g.setColor(0x206020);
		for (int i = 2; i < p.length; i += 2) {
			int x1 = p[i - 2] - left;
			int y1 = base - p[i - 1];
			int x2 = p[i] - left;
			int y2 = base - p[i + 1];
			g.drawLine(x1, y1, x2, y2);
			if (level.perspective) {
				g.drawLine(x1 + DEPTH, y1 - DEPTH, x2 + DEPTH, y2 - DEPTH);
				g.drawLine(x2, y2, x2 + DEPTH, y2 - DEPTH);
			}
		}
		int finish = p[p.length - 2] - left;
		g.drawLine(finish, base - p[p.length - 1], finish, 0);

		// the bike lies along the ground, turned by the lean: back lifts the front wheel
		float rise = level.groundY(engine.x + WHEELBASE) - level.groundY(engine.x);
		float length = (float) Math.sqrt(WHEELBASE * WHEELBASE + rise * rise);
		double turn = -engine.lean / 2;
		float ux = (float) (WHEELBASE * Math.cos(turn) - rise * Math.sin(turn)) / length;
		float uy = -(float) (WHEELBASE * Math.sin(turn) + rise * Math.cos(turn)) / length;
		int rearX = (int) engine.x - left;
		int rearY = height * 3 / 4 - WHEEL;
		int frontX = rearX + (int) (WHEELBASE * ux);
		int frontY = rearY + (int) (WHEELBASE * uy);
		int midX = (rearX + frontX) / 2;
		int midY = (rearY + frontY) / 2;
		int headX = midX + (int) (16 * uy + 4 * engine.lean * ux);
		int headY = midY - (int) (16 * ux);
		if (level.shadows) {
			g.setColor(0x909090);
			g.fillArc(midX - WHEELBASE / 2 - WHEEL + DEPTH / 2, base - (int) level.groundY(engine.x + WHEELBASE / 2) - DEPTH / 2 - 2, WHEELBASE + 2 * WHEEL, 5, 0, 360);
		}
		g.setColor(0x000000);
		g.drawArc(rearX - WHEEL, rearY - WHEEL, 2 * WHEEL, 2 * WHEEL, 0, 360);
		g.drawArc(frontX - WHEEL, frontY - WHEEL, 2 * WHEEL, 2 * WHEEL, 0, 360);
		int flags = micro.screen.getDrivingFlags();
		if ((flags & 1) != 0) {
			g.drawImage(bikeImage, midX, midY, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.drawLine(rearX, rearY, frontX, frontY);
			g.drawLine(midX, midY, frontX, frontY - WHEEL);
		}
		if ((flags & 2) != 0) {
			g.drawImage(driverImage, headX, headY, Graphics.HCENTER | Graphics.TOP);
		} else {
			g.drawLine(midX, midY, headX, headY);
			g.drawArc(headX - 3, headY - 6, 6, 6, 0, 360);
		}
		if (joystick) {
			g.drawArc(width / 2 - width / 8, height / 2 - width / 8, width / 4, width / 4, 0, 360);
		}
		g.setFont(font);
		g.drawString(ResultStore.formatTime(micro.raceTime()), 2, 2, Graphics.TOP | Graphics.LEFT);
	}
}
