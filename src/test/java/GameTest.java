/*
 * Plays the whole game through MicroEmulator's headless runner. boot starts the emulator once, and
 * fresh runs before each test: it stops the current MIDlet, deletes every record store and
 * launches a new instance, so each test begins at the main menu with nothing saved. The static
 * micro is swapped for the new instance on every launch, and the helpers read its current menu
 * through reflection on the title, items, selected and top fields. Input goes through key, which
 * taps a key and waits for the menu loop to consume it, and through choose, which scrolls to a
 * label and fires it. The later tests call ResultStore, OptionItem, Menu, TextLabel, GameSettings
 * and RaceEngine directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Plays the game as a person would: the MIDlet runs in MicroEmulator without a window, started as
 * the emulator starts it, and the tests press its keys and soft commands.
 */
public class GameTest {
	/**
	 * These raw key codes go straight to keyPressed, and the tests rely on the canvas and menus
	 * reading -1 to -5 as up, down, left, right and fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * launch replaces this after every stop, so helpers read it fresh each time instead of holding
	 * an old instance across a restart.
	 */
	static Micro micro;

	@BeforeClass
	public static void boot() {
		// Memory record stores keep saves out of the file system, and the system class loader lets
		// the cast to Micro below match the class the emulator loaded.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Micro" });
		// The test polls instead of assuming the MIDlet is already current when main returns.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Micro);
		micro = (Micro) MIDletBridge.getCurrentMIDlet();
	}

	// every test starts the game anew with no saved state
	@Before
	public void fresh() throws Exception {
		// The previous MIDlet is stopped before its stores are deleted, so any state it writes
		// while ending is wiped too.
		stop();
		for (String name : stores()) {
			RecordStore.deleteRecordStore(name);
		}
		launch();
	}

	static void stop() {
		// Clearing running asks the game loop to end, and the wait holds until the menu is gone
		// and this instance is no longer current.
		micro.running = false;
		waitFor("the game to end", () -> micro.screen.getCurrentMenu() == null && MIDletBridge.getCurrentMIDlet() != micro);
		// This extra pause after the end is seen gives the emulator time to finish tearing down
		// before stores are touched or a new instance starts.
		sleep(200);
	}

	static void launch() {
		Micro old = micro;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Comparing with old avoids picking up the instance that is still current just after
		// initMIDlet.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof Micro);
		micro = (Micro) MIDletBridge.getCurrentMIDlet();
		// active together with a non-null menu means the menu loop is running and can take keys.
		waitFor("the main menu", () -> micro.active && micro.screen.getCurrentMenu() != null);
	}

	static void restart() {
		stop();
		launch();
	}

	static String[] stores() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, so null becomes an empty array for
		// the loops and length checks.
		return names == null ? new String[0] : names;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Each wait is capped at 30 seconds, and fail then throws, which ends both the loop and
		// the test.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own runtime class, so fields declared on
			// a superclass are not found.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		// Press and release are sent together as a tap, whereas ride and the race tests hold a key
		// by calling keyPressed alone.
		micro.canvas.keyPressed(code);
		micro.canvas.keyReleased(code);
		// Returns once hasKeyEvent reports nothing pending, or once the menu loop has gone because
		// a race started or the game ended, so the next call sees the state after this key.
		waitFor("the menu loop", () -> !micro.engine.hasKeyEvent() || !micro.active || menu() == null);
	}

	// a soft command, as the emulator hands it to the canvas
	static void command(String label) throws Exception {
		// getCommands is reached through reflection with access forced, to find the Command
		// objects the game added to the canvas.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(micro.canvas)) {
			if (((Command) command).getLabel().equals(label)) {
				// This is the same path a soft key takes: the canvas's commandAction, with the
				// canvas as the displayable.
				micro.canvas.commandAction((Command) command, micro.canvas);
				return;
			}
		}
		fail("no command " + label);
	}

	static Menu menu() {
		return micro.screen.getCurrentMenu();
	}

	static String title() {
		return (String) field(menu(), "title");
	}

	static String[] labels() {
		Vector<?> items = (Vector<?>) field(menu(), "items");
		String[] labels = new String[items.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((MenuItem) items.get(i)).getLabel();
		}
		return labels;
	}

	static String selected() {
		// selected is an index into items, so an index out of range fails here instead of
		// returning a wrong label.
		return labels()[(Integer) field(menu(), "selected")];
	}

	// moves to the item that starts with the text, down first, then up, and fires it
	static void choose(String start) {
		// Twenty presses down and then twenty up find an item on either side of the cursor,
		// whether or not the list wraps, in lists of up to about twenty items.
		for (int i = 0; i < 40 && !selected().startsWith(start); i++) {
			key(i < 20 ? DOWN : UP);
		}
		// The message carries the title and all labels, so a failed choice shows what the menu
		// held.
		assertTrue(start + " in " + title() + " " + java.util.Arrays.toString(labels()), selected().startsWith(start));
		key(FIRE);
	}

	static String alert() {
		waitFor("an alert", () -> Display.getDisplay(micro).getCurrent() instanceof Alert);
		String text = ((Alert) Display.getDisplay(micro).getCurrent()).getString();
		// The canvas is put back at once so that later keys reach the game again.
		Display.getDisplay(micro).setCurrent(micro.canvas);
		return text;
	}

	static void startRace() {
		choose("Меню игры");
		choose("Старт>");
		// Once gameActive is true the menu is gone, so key cannot be used until the race ends.
		waitFor("the race", () -> micro.canvas.gameActive);
	}

	// holds the throttle of "Упр. 1" until the finish menu shows
	static void ride() {
		// No keyReleased follows, so the key stays held for the whole run; the wait ends only when
		// the menu titled Финиш! appears.
		micro.canvas.keyPressed(UP);
		waitFor("the finish", () -> micro.active && "Финиш!".equals(title()));
	}

	static boolean has(String[] labels, String part) {
		for (String label : labels) {
			if (label.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsMainMenu() {
		assertEquals("Меню", title());
		assertArrayEquals(new String[] { "Меню игры", "Опции", "Помощь", "О", "Выйти из игры" }, labels());
		assertEquals("Меню игры", selected());
		// where "GDTRStates" fails to open, the game starts with the fresh defaults and saves nothing
		stop();
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = emulator.getRecordStoreManager();
		// This manager refuses only GDTRStates; every other name still reaches the usual in-memory
		// stores.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
				if (name.equals("GDTRStates")) {
					throw new RecordStoreNotFoundException();
				}
				return super.openRecordStore(name, create);
			}
		});
		// finally puts the original manager back, so later tests, whose wipes and launches go
		// through it, are not affected.
		try {
			launch();
			choose("Меню игры");
			key(DOWN);
			// Without a saved state, RIGHT on the level still changes the shown value to Средний.
			key(RIGHT);
			assertEquals("Уровень <Средний>", selected());
			choose("Меню");
			choose("Опции");
			choose("Очистить резул.");
			choose("Всё сброшено");
			Micro reset = micro;
			// Да on the full reset ends the MIDlet, so the test waits for a different current
			// MIDlet before restoring the manager.
			choose("Да");
			waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != reset);
		} finally {
			emulator.setRecordStoreManager(stores);
		}
	}

	@Test
	public void keysAndCommandsMoveThroughMenus() throws Exception {
		key(DOWN);
		key(DOWN);
		assertEquals("Помощь", selected());
		// From Помощь, UP goes back to Опции and FIRE opens that menu.
		key(UP);
		key(FIRE);
		assertEquals("Опции", title());
		// RIGHT and LEFT both step the value of the first option, and on this two-value option
		// each one flips it.
		key(RIGHT);
		assertEquals("Использовать Джойстик: Выкл", selected());
		key(LEFT);
		assertEquals("Использовать Джойстик: Вкл", selected());
		// Назад returns to the parent menu with the cursor on the item that opened the child.
		command("Назад");
		assertEquals("Меню", title());
		assertEquals("Опции", selected());
		command("Ok");
		assertEquals("Опции", title());
	}

	@Test
	public void longMenusScroll() {
		choose("Помощь");
		choose("Опции");
		assertEquals("Назад", selected());
		// top counts the rows scrolled above the window: two downs make it 2 and one up makes it
		// 1, so on this page each move shifts the window by one row.
		assertEquals(0, field(menu(), "top"));
		key(DOWN);
		key(DOWN);
		assertEquals(2, field(menu(), "top"));
		key(UP);
		assertEquals(1, field(menu(), "top"));
	}

	@Test
	public void lockedValuesAreMarkedAndCannotStart() {
		choose("Меню игры");
		assertEquals("Играть", title());
		choose("Трасса");
		assertEquals("Трасса", title());
		// Locked values carry the (закр.) marker, both in the list and in the option label that
		// shows them.
		assertArrayEquals(new String[] { "Разминка", "Холмы (закр.)" }, labels());
		choose("Холмы");
		assertEquals("Трасса <Холмы (закр.)>", selected());
		// UP moves to the level option, and two RIGHTs from the first level reach the third, which
		// a fresh save keeps locked.
		key(UP);
		key(RIGHT);
		key(RIGHT);
		assertEquals("Уровень <Сложный (закр.)>", selected());
		assertTrue(has(labels(), "Трасса <Обрыв (закр.)>"));
		key(UP);
		// Firing Старт> with a locked choice shows an alert instead of starting, so gameActive
		// stays false.
		key(FIRE);
		assertEquals("Пройдите больше трасс чтобы открыть эту трассу/мощность.", alert());
		assertFalse(micro.canvas.gameActive);
	}

	@Test
	public void raceShowsTheBikeAndEndsAtTheFinishWithItsTime() {
		startRace();
		// raceTime is read before any throttle, as the lower bound for the finish time.
		long before = micro.raceTime();
		micro.canvas.keyPressed(UP);
		sleep(500);
		// After half a second of throttle the view is more than 5 ahead of x; in
		// optionsApplyToTheRaceAndAreKept other options keep it within 1.
		assertTrue(micro.engine.viewX() > micro.engine.x + 5);
		int[] pixels = frame();
		// These three colour counts and the two ground rows are checked again with changed
		// options, where all three counts fall to zero and the ground covers one row.
		assertTrue(count(pixels, 0x505050) > 50);
		assertTrue(count(pixels, 0x2040C0) > 20);
		assertTrue(count(pixels, 0x909090) > 20);
		assertEquals(2, groundRows(pixels));
		ride();
		// startTime is read after the finish and must lie above the earlier raceTime and below
		// 1000.
		long time = (Long) field(micro.screen, "startTime");
		assertTrue("time " + time, time > before && time < 1000);
		assertArrayEquals(new String[] { "1-ое место", (String) field(micro.screen, "timeText"), "Ok", "Имя -AAA" }, labels());
		// x of at least 700 shows the bike covered the track rather than the race ending early.
		assertTrue(micro.engine.x >= 700);
	}

	@Test
	public void finishStoresTheResultAndUnlocks() {
		startRace();
		ride();
		choose("Имя");
		assertEquals("Введите имя", title());
		// UP changes the letter under the cursor and RIGHT moves the cursor. From AAA, UP gives
		// BAA, RIGHT moves on, and two UPs give BCA, which FIRE confirms.
		key(UP);
		key(RIGHT);
		key(UP);
		key(UP);
		key(FIRE);
		assertEquals("Имя -BCA", selected());
		choose("Ok");
		String[] list = labels();
		// formatTime writes a time under ten seconds starting with 0:0, so the saved name heads
		// the list with such a time.
		assertTrue(list[1].startsWith("1.BCA 0:0"));
		assertTrue(has(list, "1 из 2 трасс  из Лёгкий"));
		choose("Дальше:Холмы");
		waitFor("the race", () -> micro.canvas.gameActive);
		ride();
		choose("Ok");
		// Finishing the second track unlocks the 175 engine, and an alert announces it before the
		// result menu.
		assertEquals("Вы открыли новый двигатель:175 л.с.", alert());
		assertTrue(has(labels(), "Открытие! Вы открыли новую"));
		assertFalse(has(labels(), "Дальше:"));
		choose("Меню игры");
		// The track option now shows Холмы, the last track raced, while the engine stays at 100
		// until it is changed.
		assertArrayEquals(new String[] { "Старт>", "Уровень <Лёгкий>", "Трасса <Холмы>", "Двигатель <100 л.с.>", "Результаты", "Меню" }, labels());
		key(DOWN);
		key(RIGHT);
		assertEquals("Уровень <Средний>", selected());
		key(RIGHT);
		assertEquals("Уровень <Сложный (закр.)>", selected());
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		assertEquals("Двигатель <175 л.с.>", selected());
	}

	@Test
	public void pauseKeepsTheClockAndRestarts() {
		startRace();
		micro.canvas.keyPressed(UP);
		sleep(500);
		// KEY_NUM0 pauses the race and opens the Пауза menu.
		micro.canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor("the pause menu", () -> micro.active && "Пауза".equals(title()));
		long paused = micro.raceTime();
		float at = micro.engine.x;
		sleep(500);
		choose("Продолжить");
		waitFor("the race", () -> micro.canvas.gameActive);
		// raceTime and x were sampled at the pause. After 500 ms in the menu the clock has moved
		// less than 20, so time spent paused is not counted, and x has not gone back.
		assertTrue(micro.raceTime() - paused < 20);
		assertTrue(micro.engine.x >= at);
		micro.canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor("the pause menu", () -> micro.active && "Пауза".equals(title()));
		// Restarting from the pause menu resets both the clock and the bike's x.
		choose("Заново:Разминка");
		waitFor("the race", () -> micro.canvas.gameActive);
		assertTrue(micro.raceTime() < 20);
		assertTrue(micro.engine.x < 10);
	}

	// the saved state of GameScreen: 19 bytes, -127 where nothing was saved
	static void saveState(int offset, byte value) throws Exception {
		// Every byte starts at -127, so only the byte at offset differs from an untouched save.
		byte[] state = new byte[19];
		java.util.Arrays.fill(state, (byte) -127);
		state[offset] = value;
		RecordStore store = RecordStore.openRecordStore("GDTRStates", true);
		// Tests call this between stop and launch, so the game reads the record at start and no
		// running instance overwrites it.
		store.addRecord(state, 0, state.length);
		store.closeRecordStore();
	}

	@Test
	public void resultsListTheTopThreePerEngine() throws Exception {
		stop();
		// With byte 5 set to 1, the results pages reach a second engine, 175, and no further, as
		// the two RIGHT presses below show.
		saveState(5, (byte) 1);
		launch();
		choose("Меню игры");
		choose("Результаты");
		assertArrayEquals(new String[] { "Разминка", "Двигатель:100 л.с.", "Нет результатов", "Назад" }, labels());
		choose("Назад");
		choose("Старт>");
		waitFor("the race", () -> micro.canvas.gameActive);
		ride();
		choose("Ok");
		choose("Меню игры");
		choose("Результаты");
		// After one finish, the third label is the best result for the 100 engine.
		assertTrue(labels()[2].startsWith("1.AAA 0:0"));
		key(RIGHT);
		assertArrayEquals(new String[] { "Разминка", "Двигатель:175 л.с.", "Нет результатов", "Назад" }, labels());
		// A second RIGHT stays on 175, and LEFT goes back to the 100 results.
		key(RIGHT);
		assertEquals("Двигатель:175 л.с.", labels()[1]);
		key(LEFT);
		assertTrue(labels()[2].startsWith("1.AAA"));
	}

	static int[] frame() {
		int width = micro.canvas.getWidth(), height = micro.canvas.getHeight();
		// The frame is painted off screen into a mutable image, then read back as ARGB ints row by
		// row, with the scan length equal to the width.
		Image image = Image.createImage(width, height);
		micro.canvas.paint(image.getGraphics());
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	static int count(int[] pixels, int color) {
		int count = 0;
		for (int pixel : pixels) {
			// Masking with 0xFFFFFF drops the alpha byte, so pixels compare as plain RGB.
			count += (pixel & 0xFFFFFF) == color ? 1 : 0;
		}
		return count;
	}

	// screen rows that hold some of the ground's colour
	static int groundRows(int[] pixels) {
		int width = micro.canvas.getWidth(), rows = 0;
		// pixels.length / width is the height, because frame fills exactly width*height entries.
		for (int y = 0; y < pixels.length / width; y++) {
			boolean ground = false;
			for (int x = 0; x < width; x++) {
				ground |= (pixels[y * width + x] & 0xFFFFFF) == 0x206020;
			}
			rows += ground ? 1 : 0;
		}
		return rows;
	}

	@Test
	public void optionsApplyToTheRaceAndAreKept() throws Exception {
		choose("Опции");
		key(RIGHT);
		// Several options are changed with RIGHT and FIRE so the saved set differs from the
		// defaults, and the sixth label must read Упр <Упр. 2>.
		for (int i = 0; i < 5; i++) {
			key(DOWN);
			key(i < 2 ? RIGHT : FIRE);
		}
		key(DOWN);
		key(RIGHT);
		String[] options = labels();
		assertEquals("Упр <Упр. 2>", options[5]);
		// restart, unlike fresh, keeps the record stores, so the options must come back from the
		// save unchanged.
		restart();
		choose("Опции");
		assertArrayEquals(options, labels());
		command("Назад");
		startRace();
		// In this control mode RIGHT gives THROTTLE, and so does a touch at the top middle of the
		// screen.
		micro.canvas.keyPressed(RIGHT);
		assertEquals(RaceCanvas.THROTTLE, micro.engine.keys);
		micro.canvas.pointerPressed(micro.canvas.getWidth() / 2, 0);
		assertEquals(RaceCanvas.THROTTLE, micro.engine.keys);
		sleep(500);
		assertEquals(micro.engine.x, micro.engine.viewX(), 1);
		int[] pixels = frame();
		// With these options none of the three colours is drawn, and the ground colour covers one
		// row.
		assertEquals(0, count(pixels, 0x505050) + count(pixels, 0x2040C0) + count(pixels, 0x909090));
		assertEquals(1, groundRows(pixels));
	}

	@Test
	public void clearResultsDeletesEveryResult() throws Exception {
		ResultStore results = new ResultStore();
		// After save, a result store named from the two open arguments sits beside GDTRStates, the
		// way open(0, 1) gives 0-1 in resultsKeepTheBestThreeOfEachEngine.
		results.open(1, 2);
		results.addResult(0, "ABC".getBytes(), 1234);
		results.save();
		choose("Опции");
		choose("Очистить резул.");
		assertEquals("Подтвердить обнул.", title());
		// Нет returns to Опции without deleting anything, so both stores remain.
		choose("Нет");
		assertEquals("Опции", title());
		assertEquals(2, stores().length);
		choose("Очистить резул.");
		choose("Да");
		assertEquals("Результаты были удалены", alert());
		// Да deletes only the result stores, and GDTRStates survives.
		assertArrayEquals(new String[] { "GDTRStates" }, stores());
		assertEquals("Опции", title());
	}

	@Test
	public void fullResetRestoresDefaultsAndEnds() throws Exception {
		ResultStore results = new ResultStore();
		results.open(0, 0);
		results.addResult(0, "ABC".getBytes(), 1234);
		results.save();
		choose("Опции");
		// One option is changed before the reset so that its default can be checked after the
		// relaunch.
		key(DOWN);
		key(RIGHT);
		choose("Очистить резул.");
		choose("Всё сброшено");
		assertEquals("Подтвердить Сброс", title());
		Micro reset = micro;
		choose("Да");
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != reset);
		// After the reset only GDTRStates is left, and the result store 0-0 is gone.
		assertArrayEquals(new String[] { "GDTRStates" }, stores());
		restart();
		choose("Опции");
		assertEquals("Перспектива: Вкл", labels()[1]);
	}

	@Test
	public void helpAndAboutPagesFitAndGoBack() throws Exception {
		choose("Помощь");
		for (String page : new String[] { "Цель игры", "Управление", "Открытие", "Результаты", "Опции" }) {
			choose(page);
			assertEquals(page, title());
			Vector<?> items = (Vector<?>) field(menu(), "items");
			// Each help page must have more than two lines, and every line must fit the canvas
			// width less the menu margin on both sides.
			assertTrue(items.size() > 2);
			for (Object item : items) {
				MenuItem line = (MenuItem) item;
				assertTrue(line.getLabel(), line.font.stringWidth(line.getLabel()) <= micro.canvas.getWidth() - 2 * menu().margin);
			}
			command("Назад");
			assertEquals("Помощь", title());
		}
		choose("Назад");
		choose("О");
		assertTrue(has(labels(), "www.studio.example"));
		choose("Назад");
		assertEquals("Меню", title());
	}

	@Test
	public void exitKeepsTheStateAndRkeOpensEverything() {
		startRace();
		ride();
		choose("Имя");
		// Nine DOWNs take the first letter from A back to R, and RIGHT moves on. Ten UPs turn the
		// second letter to K, then RIGHT, and four UPs turn the third to E.
		for (int i = 0; i < 23; i++) {
			key(i < 9 ? DOWN : UP);
			if (i == 8 || i == 18) {
				key(RIGHT);
			}
		}
		key(FIRE);
		assertEquals("Имя -RKE", selected());
		choose("Ok");
		choose("Меню игры");
		key(DOWN);
		key(RIGHT);
		choose("Меню");
		Micro exited = micro;
		choose("Выйти из игры");
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != exited);
		// Exiting writes the state: the result store 0-0 from the finish, plus GDTRStates.
		assertArrayEquals(new String[] { "0-0", "GDTRStates" }, stores());
		// launch is called without fresh here, so the saved stores stay for the next start.
		launch();
		choose("Меню игры");
		// The level chosen before exit is restored from the save.
		assertEquals("Уровень <Средний>", labels()[1]);
		key(DOWN);
		key(RIGHT);
		// With the name RKE every value is open: Сложный, Финал and 325 show no lock marker.
		assertEquals("Уровень <Сложный>", selected());
		key(DOWN);
		key(LEFT);
		assertEquals("Трасса <Финал>", selected());
		key(DOWN);
		key(LEFT);
		assertEquals("Двигатель <325 л.с.>", selected());
	}

	@Test
	public void resultsKeepTheBestThreeOfEachEngine() {
		ResultStore results = new ResultStore();
		results.open(0, 1);
		// With no results the place for any time is 0.
		assertEquals(0, results.getPlace(0, 9999));
		long[] times = { 500, 300, 400, 300, 900 };
		for (int i = 0; i < times.length; i++) {
			results.addResult(0, new byte[] { (byte) ('A' + i), 'X', 'X' }, times[i]);
		}
		// Only the best three of 500, 300, 400, 300 and 900 are kept: 300, 300 and 400, with ties
		// in arrival order (B before D). getPlace gives the index a new time would take after
		// equal times, so 400 gives 3 and 399 gives 2.
		assertEquals(3, results.getPlace(0, 400));
		assertEquals(2, results.getPlace(0, 399));
		assertArrayEquals(new String[] { null, null, null }, results.getResults(1));
		// Nothing is written before save, so only one store exists.
		assertEquals(1, stores().length);
		results.save();
		// Reopening reads back the saved list, which proves the round trip through the store.
		results.open(0, 1);
		assertArrayEquals(new String[] { "BXX 0:03.00", "DXX 0:03.00", "CXX 0:04.00" }, results.getResults(0));
		assertArrayEquals(new String[] { "0-1", "GDTRStates" }, stores());
		// Times are in hundredths of a second: 6105 is 61.05 s, written 1:01.05, just as 300
		// appears as 0:03.00.
		assertEquals("1:01.05", ResultStore.formatTime(6105));
	}

	@Test
	public void optionValuesWrapAndTheLockStaysInRange() {
		OptionItem option = new OptionItem("Тест", 0, micro.screen, new String[] { "a", "b", "c" }, false, micro, null, false);
		option.advance(3);
		assertEquals(2, option.getSelected());
		option.advance(2);
		assertEquals(0, option.getSelected());
		// setUnlocked clamps to the range of values, so 9 gives 2. At -1 even the first value
		// shows as locked.
		option.setUnlocked(9);
		assertEquals(2, option.getUnlocked());
		option.setUnlocked(-1);
		assertEquals("Тест <a (закр.)>", option.getLabel());
		option.setSelected(2);
		// Replacing the values resets the selection to 0.
		option.setOptions(new String[] { "x", "y" });
		assertEquals(0, option.getSelected());
	}

	@Test
	public void nameEntryWrapsLettersAndCursor() {
		byte[] name = { 'A', 'A', 'A' };
		// The Menu edits the given name array in place, so the result is read back from that same
		// array.
		Menu entry = new Menu("Имя", micro, null, name);
		entry.selectNext();
		entry.handleAction(3);
		entry.selectPrevious();
		entry.handleAction(2);
		entry.handleAction(2);
		entry.selectPrevious();
		assertEquals("ZBB", new String(name));
	}

	@Test
	public void splitBreaksWordsThatDoNotFit() {
		// One word is wider than the screen, so it must be cut across lines. Every line has to
		// fit, and no character may be lost, which the test checks by comparing the text without
		// spaces.
		String text = "Очень длинноесловокотороеневлезаетвстрокунаэкранетелефона и короткие слова";
		TextLabel[] lines = TextLabel.split(text, micro);
		StringBuilder joined = new StringBuilder();
		for (TextLabel line : lines) {
			assertTrue(line.font.stringWidth(line.getLabel()) <= micro.canvas.getWidth() - 2 * Constants.SIZES[0]);
			joined.append(line.getLabel());
		}
		assertTrue(lines.length > 2);
		assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
	}

	@Test
	public void tracksFollowTheDataFile() {
		GameSettings levels = new GameSettings();
		assertEquals(2, levels.trackNames[0].length);
		assertEquals("Финал", levels.getTrackName(2, 2));
		levels.loadTrack(0, 0);
		assertEquals(10, levels.groundY(250), 0.01);
		assertEquals(0, levels.groundY(750), 0.01);
	}

	// how far the bike gets in two seconds with the given engine and controls
	static float distance(int engine, int keys) {
		// Every run uses track 2, 2 and starts from reset at speed 100, so only the engine and the
		// keys differ.
		micro.levels.loadTrack(2, 2);
		RaceEngine race = new RaceEngine(micro);
		race.reset();
		race.setEngine(engine);
		race.speed = 100;
		race.keys = keys;
		for (int i = 0; i < 20; i++) {
			race.step(100);
		}
		// lean staying within 1 means the bike did not tip over during the run.
		assertTrue(Math.abs(race.lean) <= 1);
		return race.x;
	}

	@Test
	public void strongerEnginesAreFasterAndBrakesStop() {
		// On throttle, engine 3 must go more than 50 farther than engine 0. Rolling with BACK must
		// go more than 50 farther than BRAKE with FORWARD.
		assertTrue(distance(3, RaceCanvas.THROTTLE) > distance(0, RaceCanvas.THROTTLE) + 50);
		assertTrue(distance(0, RaceCanvas.BACK) > distance(0, RaceCanvas.BRAKE | RaceCanvas.FORWARD) + 50);
	}

	@Test
	public void controlModesMapTheirKeys() {
		startRace();
		// Each row holds one control mode as key and keys-bits pairs, and values such as 5 and 10
		// are two engine flags combined.
		int[][] modes = { { Canvas.KEY_NUM1, 5, Canvas.KEY_NUM9, 10, DOWN, 2 }, { LEFT, 2, UP, 8, RIGHT, 1 }, { Canvas.KEY_NUM3, 1, Canvas.KEY_NUM5, 4, Canvas.KEY_NUM4, 8 } };
		for (int mode = 0; mode < 3; mode++) {
			micro.canvas.setControlMode(mode);
			for (int i = 0; i < 6; i += 2) {
				micro.canvas.keyPressed(modes[mode][i]);
				assertEquals(modes[mode][i + 1], micro.engine.keys);
				micro.canvas.keyReleased(modes[mode][i]);
				assertEquals(0, micro.engine.keys);
			}
		}
		// A touch at the bottom middle brakes, and any release clears the keys.
		micro.canvas.pointerPressed(micro.canvas.getWidth() / 2, micro.canvas.getHeight());
		assertEquals(RaceCanvas.BRAKE, micro.engine.keys);
		micro.canvas.pointerReleased(0, 0);
		assertEquals(0, micro.engine.keys);
		// In the last mode set, UP pauses, which takes the test out of the race.
		micro.canvas.keyPressed(UP);
		waitFor("the pause menu", () -> micro.active && "Пауза".equals(title()));
	}
}
