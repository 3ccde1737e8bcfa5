import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The three best times of one track for each engine. Each track has its own record store, named
 * after its level and track so that the name starts with the level number; the store is made by
 * the first save, never by open. Times are in hundredths of a second.
 */
public class ResultStore {
	private static final int ENGINES = 4;
	private String storeName;
	private byte[][][] names;
	private long[][] times;

	/**
	 * Reads the results of a track; a track with no store yet has none.
	 */
	public void open(int level, int track) {
		storeName = level + "-" + track;
		names = new byte[ENGINES][3][];
		times = new long[ENGINES][3];
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			for (int e = 0; e < ENGINES; e++) {
				for (int i = 0; i < 3; i++) {
					if (in.readBoolean()) {
						names[e][i] = new byte[3];
						in.readFully(names[e][i]);
						times[e][i] = in.readLong();
					}
				}
			}
		} catch (RecordStoreException e) {
			// no results on this track yet
		} catch (IOException e) {
			// a damaged record: the results read so far stay
		}
	}

	/**
	 * The place, 0 to 2, that the time takes among the engine's results; 3 when it is not among
	 * the best three. A time equal to a stored one comes after it.
	 */
	public int getPlace(int engine, long time) {
		int place = 0;
		while (place < 3 && names[engine][place] != null && times[engine][place] <= time) {
			place++;
		}
		return place;
	}

	public void addResult(int engine, byte[] name, long time) {
		int place = getPlace(engine, time);
		if (place > 2) {
			return;
		}
		for (int i = 2; i > place; i--) {
			names[engine][i] = names[engine][i - 1];
			times[engine][i] = times[engine][i - 1];
		}
		names[engine][place] = new byte[] { name[0], name[1], name[2] };
		times[engine][place] = time;
	}

	/**
	 * The engine's best three as "name time", null where there is none.
	 */
	public String[] getResults(int engine) {
		String[] results = new String[3];
		for (int i = 0; i < 3; i++) {
			if (names[engine][i] != null) {
				results[i] = new String(names[engine][i]) + " " + formatTime(times[engine][i]);
			}
		}
		return results;
	}

	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int e = 0; e < ENGINES; e++) {
				for (int i = 0; i < 3; i++) {
					out.writeBoolean(names[e][i] != null);
					if (names[e][i] != null) {
						out.write(names[e][i]);
						out.writeLong(times[e][i]);
					}
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (IOException e) {
			// nothing is written
		} catch (RecordStoreException e) {
			// nothing is written
		}
	}

	public void close() {
		storeName = null;
		names = null;
		times = null;
	}

	/**
	 * Deletes the results of every track; the settings store "GDTRStates" stays.
	 */
	public void clearAll() {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (!stores[i].equals("GDTRStates")) {
				try {
					RecordStore.deleteRecordStore(stores[i]);
				} catch (RecordStoreException e) {
					// an open store stays
				}
			}
		}
	}

	/**
	 * Formats hundredths of a second as minutes:seconds.hundredths.
	 */
	public static String formatTime(long time) {
		int seconds = (int) (time / 100);
		int hundredths = (int) (time % 100);
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60 + "." + (hundredths < 10 ? "0" : "") + hundredths;
	}
}
