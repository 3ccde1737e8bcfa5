import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the canvas, the level data, the race engine and the menus, then runs them
 * on its own thread: the menu loop in GameScreen.handleMenuAction, and the race between menus.
 */
public class Micro extends MIDlet implements Runnable {
	public RaceCanvas canvas;
	public GameSettings levels;
	public RaceEngine engine;
	public GameScreen screen;
	/**
	 * Set while the menu loop runs.
	 */
	public boolean active;
	/**
	 * Cleared when the game ends.
	 */
	public boolean running;
	/**
	 * Set while the application manager has paused the MIDlet.
	 */
	public boolean paused;
	/**
	 * Milliseconds spent in menus since the race started; the race clock leaves them out.
	 */
	public long menuTime;
	private long raceStart;
	private Thread thread;

	protected void startApp() {
		paused = false;
		if (thread == null) {
			levels = new GameSettings();
			engine = new RaceEngine(this);
			canvas = new RaceCanvas(this);
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(canvas);
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void pauseApp() {
		paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		screen.shutdown();
	}

	public void gameToMenu() {
		active = true;
		screen.addMenuCommands();
	}

	public void menuToGame() {
		active = false;
		screen.removeMenuCommands();
	}

	/**
	 * The race clock in hundredths of a second.
	 */
	public long raceTime() {
		return (System.currentTimeMillis() - raceStart - menuTime) / 10;
	}

	public void run() {
		for (int i = 1; i <= 7; i++) {
			screen.initState(i);
		}
		long last = menu(0);
		while (running) {
			long now = System.currentTimeMillis();
			if (paused || canvas.pauseRequested) {
				last = menu(1);
			} else if (engine.step((int) Math.min(now - last, 100))) {
				screen.setStartTime(raceTime());
				last = menu(2);
			} else {
				last = now;
				canvas.repaint();
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
			}
		}
		screen.shutdown();
		notifyDestroyed();
	}

	// Runs the menus until they hand back to the race, and starts the track afresh where they ask.
	private long menu(int action) {
		screen.handleMenuAction(action);
		canvas.pauseRequested = false;
		if (screen.consumeResume()) {
			engine.reset();
			menuTime = 0;
			raceStart = System.currentTimeMillis();
		}
		return System.currentTimeMillis();
	}
}
