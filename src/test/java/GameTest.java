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

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the game as a person would: the MIDlet runs in MicroEmulator without a window, started as
 * the emulator starts it, and the tests press its keys and soft commands.
 */
public class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static Micro micro;

	@BeforeClass
	public static void boot() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Micro" });
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Micro);
		micro = (Micro) MIDletBridge.getCurrentMIDlet();
	}

	// every test starts the game anew with no saved state
	@Before
	public void fresh() throws Exception {
		stop();
		for (String name : stores()) {
			RecordStore.deleteRecordStore(name);
		}
		launch();
	}

	static void stop() {
		micro.running = false;
		waitFor("the game to end", () -> micro.screen.getCurrentMenu() == null && MIDletBridge.getCurrentMIDlet() != micro);
		sleep(200);
	}

	static void launch() {
		Micro old = micro;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof Micro);
		micro = (Micro) MIDletBridge.getCurrentMIDlet();
		waitFor("the main menu", () -> micro.active && micro.screen.getCurrentMenu() != null);
	}

	static void restart() {
		stop();
		launch();
	}

	static String[] stores() {
		String[] names = RecordStore.listRecordStores();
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
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		micro.canvas.keyPressed(code);
		micro.canvas.keyReleased(code);
		waitFor("the menu loop", () -> !micro.engine.hasKeyEvent() || !micro.active);
	}

	// a soft command, as the emulator hands it to the canvas
	static void command(String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(micro.canvas)) {
			if (((Command) command).getLabel().equals(label)) {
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
		return labels()[(Integer) field(menu(), "selected")];
	}

	// moves to the item that starts with the text, down first, then up, and fires it
	static void choose(String start) {
		for (int i = 0; i < 40 && !selected().startsWith(start); i++) {
			key(i < 20 ? DOWN : UP);
		}
		assertTrue(start + " in " + title(), selected().startsWith(start));
		key(FIRE);
	}

	static String alert() {
		waitFor("an alert", () -> Display.getDisplay(micro).getCurrent() instanceof Alert);
		String text = ((Alert) Display.getDisplay(micro).getCurrent()).getString();
		Display.getDisplay(micro).setCurrent(micro.canvas);
		return text;
	}

	static void startRace() {
		choose("Меню игры");
		choose("Старт>");
		waitFor("the race", () -> micro.canvas.gameActive);
	}

	// holds the throttle of "Упр. 1" until the finish menu shows
	static void ride() {
		micro.canvas.keyPressed(UP);
		waitFor("the finish", () -> menu() != null && "Финиш!".equals(title()));
	}

	static boolean has(String[] labels, String start) {
		for (String label : labels) {
			if (label.startsWith(start)) {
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
	}

	@Test
	public void keysAndCommandsMoveThroughMenus() throws Exception {
		key(DOWN);
		key(DOWN);
		assertEquals("Помощь", selected());
		key(UP);
		key(FIRE);
		assertEquals("Опции", title());
		key(RIGHT);
		assertEquals("Использовать Джойстик: Выкл", selected());
		key(LEFT);
		assertEquals("Использовать Джойстик: Вкл", selected());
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
		assertArrayEquals(new String[] { "Разминка", "Холмы (закр.)" }, labels());
		choose("Холмы");
		assertEquals("Трасса <Холмы (закр.)>", selected());
		key(UP);
		key(RIGHT);
		key(RIGHT);
		assertEquals("Уровень <Сложный (закр.)>", selected());
		assertTrue(has(labels(), "Трасса <Обрыв (закр.)>"));
		key(UP);
		key(FIRE);
		assertEquals("Пройдите больше трасс чтобы открыть эту трассу/мощность.", alert());
		assertFalse(micro.canvas.gameActive);
	}

	@Test
	public void raceEndsAtTheFinishWithItsTime() {
		startRace();
		long before = micro.raceTime();
		ride();
		long time = (Long) field(micro.screen, "startTime");
		assertTrue("time " + time, time > before && time < 1000);
		assertArrayEquals(new String[] { "1-ое место", (String) field(micro.screen, "timeText"), "Ok", "Имя -AAA" }, labels());
		assertTrue(micro.engine.x >= 700);
	}
}
