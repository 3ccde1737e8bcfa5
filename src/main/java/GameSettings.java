import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The levels' tracks, read from /levels.txt, the loaded track's ground, and the drawing flags of
 * the race.
 */
public class GameSettings {
	public String[][] trackNames = new String[3][];
	public boolean perspective = true;
	public boolean shadows = true;
	/**
	 * The loaded track's ground points: x0, y0, x1, y1, ... with x rising and y upwards.
	 */
	public int[] ground;
	private int[][][] grounds = new int[3][][];

	public GameSettings() {
		Vector[] names = new Vector[3];
		Vector[] points = new Vector[3];
		for (int i = 0; i < 3; i++) {
			names[i] = new Vector();
			points[i] = new Vector();
		}
		// each line: level;track name;ground points
		String data = read("/levels.txt");
		for (int start = 0, end; start < data.length(); start = end + 1) {
			end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			String line = data.substring(start, end).trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int a = line.indexOf(';');
			int b = line.indexOf(';', a + 1);
			int level = Integer.parseInt(line.substring(0, a));
			names[level].addElement(line.substring(a + 1, b));
			points[level].addElement(numbers(line.substring(b + 1)));
		}
		for (int i = 0; i < 3; i++) {
			trackNames[i] = new String[names[i].size()];
			names[i].copyInto(trackNames[i]);
			grounds[i] = new int[points[i].size()][];
			points[i].copyInto(grounds[i]);
		}
	}

	private String read(String resource) {
		StringBuffer text = new StringBuffer();
		try {
			InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
			for (int c = in.read(); c >= 0; c = in.read()) {
				text.append((char) c);
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		return text.toString();
	}

	private static int[] numbers(String text) {
		Vector words = new Vector();
		text = text.trim() + " ";
		for (int i = 0, from = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				if (i > from) {
					words.addElement(text.substring(from, i));
				}
				from = i + 1;
			}
		}
		int[] values = new int[words.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt((String) words.elementAt(i));
		}
		return values;
	}

	public String getTrackName(int level, int track) {
		return trackNames[level][track];
	}

	public void loadTrack(int level, int track) {
		ground = grounds[level][track];
	}

	/**
	 * The height of the loaded track's ground at x; past the last point it goes on along the last
	 * piece.
	 */
	public float groundY(float x) {
		int i = 2;
		while (i < ground.length - 2 && ground[i] < x) {
			i += 2;
		}
		return ground[i - 1] + (ground[i + 1] - ground[i - 1]) * (x - ground[i - 2]) / (ground[i] - ground[i - 2]);
	}
}
