import java.util.Vector;

/**
 * Stand-in for a bike physics engine. The bike rolls along the loaded track's ground: throttle
 * speeds it up, brake slows it, leaning tilts it and does nothing else; it never jumps or crashes.
 * It also keeps the queue that carries menu keys from the canvas to the menu loop.
 */
public class RaceEngine {
	/**
	 * The controls held now, as RaceCanvas bits.
	 */
	public int keys;
	/**
	 * Where the rear wheel stands along the track, how fast it moves (units a second), and the
	 * lean from -1 (back) to 1 (forward).
	 */
	public float x;
	public float speed;
	public float lean;
	private int power;
	private boolean lookAhead;
	private Micro micro;
	private Vector queue = new Vector();

	public RaceEngine(Micro micro) {
		this.micro = micro;
	}

	public void prepareRace() {
		reset();
	}

	/**
	 * Puts the bike at rest at the start of the loaded track.
	 */
	public void reset() {
		x = micro.levels.ground == null ? 0 : micro.levels.ground[0];
		speed = 0;
		lean = 0;
		keys = 0;
	}

	/**
	 * @param engine 0 to 3; each stronger engine speeds up faster and goes faster
	 */
	public void setEngine(int engine) {
		power = engine;
	}

	public void setLookAhead(boolean on) {
		lookAhead = on;
	}

	public void setPerspective(boolean on) {
		micro.levels.perspective = on;
	}

	/**
	 * Where the view is centred: on the bike, or ahead of it as it moves with look-ahead on.
	 */
	public int viewX() {
		return (int) (x + (lookAhead ? speed / 6 : 0));
	}

	/**
	 * Moves the bike on by the given milliseconds.
	 *
	 * @return true once the bike has passed the end of the track
	 */
	public boolean step(int millis) {
		float seconds = millis / 1000f;
		if ((keys & RaceCanvas.THROTTLE) != 0) {
			speed += (150 + 50 * power) * seconds;
		} else {
			speed -= ((keys & RaceCanvas.BRAKE) != 0 ? 300 : 40) * seconds;
		}
		speed = Math.max(0, Math.min(200 + 60 * power, speed));
		x += speed * seconds;
		float target = (keys & RaceCanvas.BACK) != 0 ? -1 : (keys & RaceCanvas.FORWARD) != 0 ? 1 : 0;
		lean += Math.max(-4 * seconds, Math.min(4 * seconds, target - lean));
		int[] ground = micro.levels.ground;
		return x >= ground[ground.length - 2];
	}

	public synchronized void queueKey(int kind, int keyCode) {
		queue.addElement(new int[] { kind, keyCode });
	}

	public synchronized boolean hasKeyEvent() {
		return !queue.isEmpty();
	}

	/**
	 * The kind of the oldest queued key: 1 pressed, 2 repeated, 4 released; 0 when there is none.
	 */
	public synchronized int getKeyEvent() {
		return queue.isEmpty() ? 0 : ((int[]) queue.firstElement())[0];
	}

	/**
	 * Hands the oldest queued key to the menus when toMenu is set; clearKeys drops it.
	 */
	public void processKeyEvent(boolean toMenu) {
		int[] event;
		synchronized (this) {
			event = (int[]) queue.firstElement();
		}
		if (toMenu) {
			micro.screen.handleKey(event[1]);
		}
	}

	/**
	 * Empties the key queue and lets go of the held controls.
	 */
	public synchronized void clearKeys() {
		queue.removeAllElements();
		keys = 0;
	}
}
