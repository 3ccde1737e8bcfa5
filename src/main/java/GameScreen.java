/*
 * Runs the game's menus between races and keeps settings and unlock progress in a 19-byte record
 * store entry. initState must be called with steps 1 to 7 in order: it opens the store, loads the
 * record into saveData, reads settings from it, builds every menu and then shows the main menu.
 * handleMenuAction is entered with an action code and loops, pumping key events into the current
 * menu, while micro reports active, running and a menu is set. Menu items report back through
 * onItemSelected, which changes options, unlocks or selections and returns to the race through
 * micro.menuToGame. The shared state is the saveData buffer (flushed by saveState), the unlock
 * fields trackProgress and engineLevel, and savedLevel/savedTrack, which remember the last race
 * for restart and next.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Also a Runnable: run() shows the alert built by showAlert, on a separate thread that showAlert
 * starts for each call.
 */
public class GameScreen implements GameListener, Runnable {
	private Object lock; // monitor for the timed waits in the menu loop
    /**
     * All four engine labels; engineNames switches to this array once the fourth engine is
     * unlocked.
     */
    String[] engineNamesAll;

	/**
	 * Three ASCII bytes, defaulting to AAA; replaced with the name input menu's bytes when the
	 * finish menu is shown.
	 */
	private byte[] playerName;
	// offset of the 3-byte player name in the save data
	private final static int NAME_START = 16;
	/**
	 * In-memory image of the save record; writeSaveByte and writeSaveBlock change only this
	 * buffer, and saveState copies it to the store.
	 */
	private byte[] saveData;
	private RecordStore recordStore;
	/**
	 * -1 means no record exists yet, so saveState adds one and keeps its id; otherwise saveState
	 * overwrites that record.
	 */
	private int recordId = -1;
	/**
	 * Gates every save write; when the store failed to open, settings and progress live only in
	 * memory.
	 */
	private boolean storeOpen;
	/**
	 * Level and track of the race last started or paused, used for the restart and next labels and
	 * by the return-to-menu item.
	 */
	private int savedLevel = 0; private int savedTrack = 0;
    /**
     * True after the last track of a level is finished; finishRace then omits the next item and
     * advances to the next level instead.
     */
    private boolean levelFinished = false;
    
    private Micro micro;
	private ResultStore results;
	/**
	 * Holds the value given to setStartTime; formatTime divides it by 100 to get seconds, so it is
	 * in hundredths, and it is the time ranked and stored in results.
	 */
	private long startTime;
	private int seconds;
	private int centiseconds;
	private String timeText;

	private String[] onOffNames = null;
	private String[] controlNames = null;


	/**
	 * Engine index whose results the results screen shows, kept between 0 and the engine option's
	 * unlocked index.
	 */
	public int resultsIndex = 0;
		
	private String[] levelNames =  new String[] { "Лёгкий", "Средний", "Сложный" };

	private OptionItem levelOption;
	private OptionItem trackOption;
	private OptionItem startOption;
	private OptionItem joystickOption;
	private OptionItem menuOption;
	private OptionItem menuGameOption;
	private OptionItem restartOption;
	private OptionItem nextOption;
	private OptionItem okOption;
	private OptionItem nameOption;
	private OptionItem backOption;
	private OptionItem exitOption;
	private OptionItem continueOption;
	private Command okCommand;
	private Command backCommand;
	private long raceStart = 0;
	TextLabel websiteLabel;

	private Menu mainMenu;
	private Menu playMenu; 
	private Menu optionsMenu;
	private Menu aboutMenu;
	private Menu helpMenu;
	private Menu clearResultsMenu;
	private Menu fullResetMenu;
	private Menu finishMenu;
	private Menu pauseMenu;
	private OptionItem perspectiveOption;
	private OptionItem driverViewOption;
	private OptionItem bikeViewOption;
	private OptionItem shadowOption;
	private OptionItem controlOption;
	private OptionItem lookAheadOption;
	private OptionItem yesOption;
	private OptionItem noOption;
	private MenuLink playLink;
	private MenuLink optionsLink;
	private MenuLink helpLink;
	private MenuLink clearResultsLink;
	private MenuLink fullResetLink;
	private MenuLink aboutLink;
	
	// Help menu
	private Menu goalMenu;
	private MenuLink goalLink;
	private Menu controlsMenu;
	private MenuLink controlsLink;
	private Menu discoveryMenu;
	private MenuLink discoveryLink;
	private Menu resultsMenu;
	private MenuLink resultsInfoLink;
	private Menu settingsMenu;
	private MenuLink settingsLink;
	
	private Menu levelMenu;
	private Menu engineMenu;
	private Menu nameInputMenu;

	private Menu resultsListMenu;
	private MenuLink resultsLink;

	private OptionItem engineOption;
	private Menu trackMenu;

	private TextLabel spacerLabel = null;

	/**
	 * While true, paintScreen draws nothing; setMenu and handleMenuAction clear it.
	 */
	public boolean redrawPending = false;
	
	/**
	 * Highest unlocked track index for each of the three levels; -1 marks a locked level.
	 */
	byte[] trackProgress = new byte[3];
	/**
	 * Highest unlocked engine index, 0 to 3; reaching 3 adds the fourth engine name.
	 */
	byte engineLevel = 0;
	byte unlockedLevel = 0;
	/**
	 * Last chosen track per level, so switching levels brings back that level's earlier pick.
	 */
	int[] trackSelections = new int[3];
	String[][] trackNames;	
	String[] engineNames = new String[3];

	/**
	 * Setting this to null makes the menu loop exit and the game stop running.
	 */
	public Menu currentMenu;

    private Image background;

	/**
	 * Only stores micro and a blank spacer label; everything else is built by initState, which
	 * must run through all seven steps before other methods are used.
	 */
	public GameScreen(Micro micro) {
        this.micro = micro;
		spacerLabel = new TextLabel("", micro);		
	}
	
	/**
	 * Performs one step of the staged initialization.
	 *
	 * @param step the initialization step, 1 to 7
	 */
	public void initState(int step) {
		// Later steps read fields set by earlier ones: step 2 needs the store opened in step 1,
		// step 3 needs saveData loaded, step 5 needs the menus from step 4, and step 7 shows the
		// main menu.
		switch (step) {
		case 1:
			lock = new Object();
			// Decides whether the joystick option exists at all; every later use of joystickOption
			// is guarded by this flag.
			hasPointer = micro.canvas.hasPointerEvents();
			playerName = new byte[] { 'A', 'A', 'A' };
			onOffNames = new String[] { "Вкл", "Выкл" };
			
			controlNames = new String[] { "Упр. 1", "Упр. 2", "Упр. 3" };
			
			results = new ResultStore();

			// initialize Timers
			this.startTime = -1;
			this.seconds = -1;
			this.centiseconds = -1;
			this.timeText = null;

			storeOpen = false;
			// The save record is NAME_START + 3 = 19 bytes, and every byte starts as -127.
			// readSaveByte and readSaveBlock treat -127 as "never written" and return the caller's
			// default instead. Byte layout: 0 perspective, 1 shadow, 2 driver view, 3 bike view, 4
			// look-ahead, 5 engine level, 6 unlocked level, 7 to 9 track progress per level, 10
			// level, 11 track, 12 engine, 13 joystick, 14 control mode, 15 extraFlag, 16 to 18
			// player name.
			saveData = new byte[NAME_START + 3];
			for (int i = 0; i < (NAME_START + 3); i++)
				saveData[i] = -127;

			try {
				// Opens or creates the store; on failure storeOpen stays false and nothing will be
				// saved.
				recordStore = RecordStore.openRecordStore("GDTRStates", true);
				storeOpen = true;
			} catch (RecordStoreException rse) {
				storeOpen = false;
			}
			break;
		case 2:
			// Only the first enumerated record is read; its id is kept so later saves overwrite
			// it.
			this.recordId = -1;
			RecordEnumeration re = null;
			try {
				if (storeOpen)
					re = recordStore.enumerateRecords(null, null, false);
			} catch (RecordStoreNotOpenException rsnoe) {
				break;
			}
			if (re != null && re.numRecords() > 0) {
				byte[] temp;
				try {
					temp = re.nextRecord();
					// nextRecord moved the enumeration past the record, so it is reset to fetch
					// the id of that same record.
					re.reset();
					recordId = re.nextRecordId();
				} catch (RecordStoreException rse) {
					// A read error ends loading here, so every setting falls back to its default.
					re.destroy();
					break;
				}
				int length = temp.length;
				// A record longer than the buffer is ignored; a shorter one fills the front and
				// leaves the rest at -127, which reads back as defaults.
				if (length <= saveData.length)
					System.arraycopy(temp, 0, saveData, 0, length);
			}
			if (re != null)
				re.destroy();
			// A default of -1 marks that no name was stored, in which case the name stays AAA.
			byte[] values = readSaveBlock(NAME_START, (byte) -1);
			if (values != null && values[0] != -1) {
				for(int i = 0; i < 3; i++)
					playerName[i] = values[i];
			}
			// One particular three-letter name unlocks all engines and levels and sets each
			// level's progress to its last track index; step 3 then skips the stored progress so
			// this unlock is kept.
			if (playerName[0] == 'R' && playerName[1] == 'K' && playerName[2] == 'E') { 
					engineLevel = 3;
					unlockedLevel = 2;
					trackProgress[0] =(byte) (micro.levels.trackNames[0].length - 1);
					trackProgress[1] =(byte) (micro.levels.trackNames[1].length - 1);
					trackProgress[2] =(byte) (micro.levels.trackNames[2].length - 1);
			}
			else {
			engineLevel = 0;
			unlockedLevel = 1;
			trackProgress[0] = 0;
			trackProgress[1] = 0;
			trackProgress[2] = -1; // -1: level still locked
			}

			break;
		case 3:

			// For the on/off flags 0 means on and 1 means off, matching the order of onOffNames; a
			// stored byte overrides the default 0.
			perspectiveFlag = readSaveByte(0, perspectiveFlag);
			shadowFlag = readSaveByte(1, shadowFlag);
			driverViewFlag = readSaveByte(2, driverViewFlag);
			bikeViewFlag = readSaveByte(3, bikeViewFlag);
			controlMode = readSaveByte(14, controlMode);
			lookAheadFlag = readSaveByte(4, lookAheadFlag);
			trackSelection = readSaveByte(11, trackSelection);
			levelSelection = readSaveByte(10, levelSelection);
			engineSelection = readSaveByte(12, engineSelection);	
			extraFlag  = readSaveByte(15, extraFlag);
			
			// Gives the restart and next labels a level and track before any race has been played.
			this.savedLevel = levelSelection;
			this.savedTrack = trackSelection;

			if (this.hasPointer)
				joystickFlag = readSaveByte(13, joystickFlag);

			if (playerName[0] == 'R' && playerName[1] == 'K' && playerName[2] == 'E') {
				
			} else {
			engineLevel = readSaveByte(5, engineLevel);
			unlockedLevel = readSaveByte(6, unlockedLevel); 
			for (int i = 0; i < trackProgress.length; i++) {
				trackProgress[i] = readSaveByte(i + 7, trackProgress[i]); 
			}
			}
			
			// A stored level outside 0 to 2 throws here; level and track are then both reset to 0.
			try {
				trackSelections[levelSelection] = trackSelection;
			} catch (ArrayIndexOutOfBoundsException abe) {
				levelSelection = 0;
				trackSelection = 0;
				trackSelections[levelSelection] = trackSelection;
			}

			// Index 0 is on, so these booleans are true when the flag is 0.
			micro.levels.perspective = (perspectiveFlag == 0);
			micro.levels.shadows = (shadowFlag == 0);

			micro.engine.setLookAhead(lookAheadFlag == 0);
			micro.canvas.setControlMode(controlMode);
			micro.canvas.setJoystickEnabled(joystickFlag == 0);

			String[] engineNamesBase = { "100 л.с.", "175 л.с.", "220 л.с." };
			engineNamesAll = new String[] { "100 л.с.", "175 л.с.", "220 л.с.", "325 л.с." };
			trackNames = micro.levels.trackNames;
			
			// The fourth engine is only offered once engineLevel has reached 3.
			if (this.engineLevel < 3) {
				this.engineNames = engineNamesBase;
			} else {
				this.engineNames = engineNamesAll;
			}
			
			// The results screen starts on the saved engine.
			resultsIndex = engineSelection;
			break;
		case 4:
			mainMenu = new Menu("Меню", micro, null, null);
			playMenu = new Menu("Играть", micro, mainMenu, null);
			optionsMenu = new Menu("Опции", micro, mainMenu, null);
			aboutMenu = new Menu("О", micro, mainMenu, null);
			helpMenu = new Menu("Помощь", micro, mainMenu, null);

			// Plain action items with no option list; onItemSelected recognises each one by
			// reference, so each must stay a distinct instance.
			backOption = new OptionItem("Назад", 0, this, null, false, micro, mainMenu, true);
			menuOption = new OptionItem("Меню", 0, this, null, false, micro, mainMenu, true);
			continueOption = new OptionItem("Продолжить", 0, this, null, false, micro, mainMenu, true);
			menuGameOption = new OptionItem("Меню игры", 0, this, null, false, micro, mainMenu, true);

			// Uses the short address when the full one plus the menu margin would not fit the
			// canvas width, measured in the same font that is set on the label below.
			if (aboutMenu.margin + Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("http://www.studio.example/") >= getCanvasWidth())
				this.websiteLabel = new TextLabel("www.studio.example", micro);
			else
				this.websiteLabel = new TextLabel("http://www.studio.example/", micro);
			
			this.websiteLabel.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

			// Left empty here; showResultDetails fills it each time it is shown.
			resultsListMenu = new Menu("Результаты", micro, playMenu, null);

			finishMenu = new Menu("Финиш!", micro, playMenu, null);
			break;
		case 5:
			pauseMenu = new Menu("Пауза", micro, playMenu, null);
			// Gets the playerName array; setMenu reads the typed name back with getInput when the
			// finish menu is shown again.
			nameInputMenu = new Menu("Введите имя", micro, finishMenu, playerName);

			clearResultsMenu = new Menu("Подтвердить обнул.", micro, optionsMenu, null);
			fullResetMenu = new Menu("Подтвердить Сброс", micro, clearResultsMenu, null);
			
			playLink = new MenuLink("Меню игры", playMenu, this);
			optionsLink = new MenuLink("Опции", optionsMenu, this);
			helpLink = new MenuLink("Помощь", helpMenu, this);
			aboutLink = new MenuLink("О", aboutMenu, this);
			exitOption = new OptionItem("Выйти из игры", 0, this, null, false, micro, mainMenu, true);

			mainMenu.addItem(playLink);
			mainMenu.addItem(optionsLink);
			mainMenu.addItem(helpLink);
			mainMenu.addItem(aboutLink);
			mainMenu.addItem(exitOption);
			
			// play options
			levelOption = new OptionItem("Уровень", levelSelection, this, levelNames, false, micro, playMenu, false);
			trackOption = new OptionItem("Трасса", trackSelections[levelSelection], this, trackNames[levelSelection], false, micro, playMenu, false);
			engineOption = new OptionItem("Двигатель", engineSelection, this, engineNames, false, micro, playMenu, false);

			// Falls back to only the first track when the level index has no progress entry.
			try {
				trackOption.setUnlocked(trackProgress[levelSelection]);
			} catch (ArrayIndexOutOfBoundsException e) {
				trackOption.setUnlocked(0);
			}
			// Unlocked limits are checked when Start is chosen; an entry above the limit can be
			// highlighted but not raced.
			levelOption.setUnlocked(unlockedLevel);
			engineOption.setUnlocked(engineLevel);

			resultsLink = new MenuLink("Результаты", resultsListMenu, this);
			resultsListMenu.addItem(backOption);

			startOption = new OptionItem("Старт>", 0, this, null, false, micro, mainMenu, true);
			playMenu.addItem(startOption);
			playMenu.addItem(levelOption);
			playMenu.addItem(trackOption);
			playMenu.addItem(engineOption);
			playMenu.addItem(resultsLink);
			playMenu.addItem(menuOption);

			// options
			if (hasPointer) {
				joystickOption = new OptionItem("Использовать Джойстик", joystickFlag,
						this, onOffNames, true, micro, optionsMenu, false);
			}
			perspectiveOption = new OptionItem("Перспектива", perspectiveFlag, this, onOffNames, true, micro, optionsMenu, false);
			shadowOption = new OptionItem("Тень", shadowFlag, this, onOffNames, true,	micro, optionsMenu, false);
			driverViewOption = new OptionItem("Вид водителя", driverViewFlag, this,	onOffNames, true, micro, optionsMenu, false);
			bikeViewOption = new OptionItem("Вид Мотика", bikeViewFlag, this, onOffNames, true, micro, optionsMenu, false);
			// Three control schemes rather than an on/off toggle, so it cycles by explicit steps
			// in onItemSelected.
			controlOption = new OptionItem("Упр", controlMode, this, controlNames,
					false, micro, optionsMenu, false);
			lookAheadOption = new OptionItem("Смотр. впер.", lookAheadFlag, this, onOffNames, true, micro, optionsMenu, false);

			clearResultsLink = new MenuLink("Очистить резул.", clearResultsMenu, this);
			break;
		case 6:
			if (hasPointer)	optionsMenu.addItem(joystickOption);
			optionsMenu.addItem(perspectiveOption);
			optionsMenu.addItem(shadowOption);
			optionsMenu.addItem(driverViewOption);
			optionsMenu.addItem(bikeViewOption);
			optionsMenu.addItem(controlOption);
			optionsMenu.addItem(lookAheadOption);
			optionsMenu.addItem(clearResultsLink);
			optionsMenu.addItem(backOption);

			// The same yes and no items serve both confirmation menus; onItemSelected checks
			// currentMenu to tell which one is open.
			noOption = new OptionItem("Нет", 0, this, null, false, micro, mainMenu, true);
			yesOption = new OptionItem("Да", 0, this, null, false, micro, mainMenu, true);

			// The full reset is reached only through the clear-results confirmation.
			fullResetLink = new MenuLink("Всё сброшено", fullResetMenu, this);						

			addHelpText(clearResultsMenu, "Очистка результатов не выполнена. Уже было удалено все разегистрированное время на всех трассах.");
			addHelpText(clearResultsMenu, "Ты реально хочешь обнулить результаты?");
			clearResultsMenu.addItem(noOption);
			clearResultsMenu.addItem(yesOption);
			clearResultsMenu.addItem(fullResetLink);

			addHelpText(fullResetMenu, "Полный сброс не выполнен.  Были закрыты все трассы и двигатели и востановлены все настройки. Полный сброс будет выполнен после выхода из программы.");
			addHelpText(fullResetMenu, "Ты реально хочешь стереть всё?");
			fullResetMenu.addItem(noOption);
			fullResetMenu.addItem(yesOption);

			// help menu
			goalMenu = new Menu("Цель игры", micro, helpMenu, null);
			goalLink = new MenuLink("Цель игры", goalMenu, this);
			addHelpText(goalMenu, "Race to the finish line as fast as you can without crashing. By leaning forward and backward you can adjust the rotation of your bike. By landing on both wheels after jumping, your bike won't crash as easily. Beware, the levels tend to get harder and harder...");
			goalMenu.addItem(backOption);
			helpMenu.addItem(goalLink);

			controlsMenu = new Menu("Управление", micro, helpMenu, null);
			controlsLink = new MenuLink("Управление", controlsMenu, this);
			
			// Each scheme's help is headed by its option label, so the headings match what the
			// options menu shows.
			addHelpText(controlsMenu, "." + controlNames[0] + ".");
			addHelpText(controlsMenu,
					"Вверх ускорение, Вниз торможение, Вправо наклон вперёд, Влево наклон назад."
					+ " 1 ускорение и наклон назад. 3 ускорение и и наклон вперёд. 7 торможение и наклон назад. 9 торможение и наклон вперёд.");
			// The single spacer instance is added wherever a blank separator is needed.
			controlsMenu.addItem(spacerLabel);
			addHelpText(controlsMenu, "." + controlNames[1] + ".");
			addHelpText(controlsMenu, ".");
			controlsMenu.addItem(spacerLabel);

			addHelpText(controlsMenu, "." + controlNames[2] + ".");
			addHelpText(controlsMenu, "3 ускорение, 6 торможение, 5 ехать назад, и 4 ехать вперёд.");
			controlsMenu.addItem(backOption);

			helpMenu.addItem(controlsLink);

			// discovery menu
			discoveryMenu = new Menu("Открытие", micro, helpMenu, null);
			discoveryLink = new MenuLink("Открытие", discoveryMenu, this);

			addHelpText(discoveryMenu,"По прохождении лёгких уровней, будут открываться новые уровни. Вы можете открывать большие мощности мотика, с разными характеристиками.");

			discoveryMenu.addItem(backOption);
			helpMenu.addItem(discoveryLink);

			// results menu
			resultsMenu = new Menu("Результаты", micro, helpMenu, null);
			resultsInfoLink = new MenuLink("Результаты", resultsMenu, this);
			addHelpText(resultsMenu, "Три лучших места на каждой трассе сохраняются для каждой мощности. Когда вы улучшаете время трассы вы можете ввести ваше имя. Результаты можно посмотреть из Игрового Меню. Нажимая влево и вправо в результатах вы можете увидеть результаты для разных мощностей. Результаты могут быть обнулены из меню опций.");
			resultsMenu.addItem(backOption);
			helpMenu.addItem(resultsInfoLink);

			break;
		case 7:
			// options help
			settingsMenu = new Menu("Опции", micro, helpMenu, null);
			settingsLink = new MenuLink("Опции", settingsMenu, this);

			// Joystick help appears only when the joystick option exists.
			if (hasPointer) {
				addHelpText(settingsMenu, "Испол. Джойс.: Вкл/Выкл");
				addHelpText(
						settingsMenu,
						"Default: <On>. Specifies if you want to use the ingame software joystick (recommended) to steer your bike. Steer the bike by pressing a direction with your stylus.");
				settingsMenu.addItem(spacerLabel);
			}

			addHelpText(settingsMenu, "Перспектива: Вкл/Выкл");
			addHelpText(settingsMenu, "Default: <On>. Turns on and off the perspective view of the tracks.");
			settingsMenu.addItem(spacerLabel);

			addHelpText(settingsMenu, "Тень Вкл / Выкл");
			addHelpText(settingsMenu, "Default: <On>. Turns on and off the shadows.");
			settingsMenu.addItem(spacerLabel);

			addHelpText(settingsMenu, "Вид водителя: Вкл / Выкл.");
			addHelpText(settingsMenu, "Default: <On>. <On> uses a texture for the driver. <Off> uses line graphics.");
			settingsMenu.addItem(spacerLabel);

			addHelpText(settingsMenu, "Вид Мотика: Вкл / Выкл");
			addHelpText(settingsMenu, "Default: <On>. <On> uses a texture for the bike. <Off> uses line graphics.");
			settingsMenu.addItem(spacerLabel);

			addHelpText(settingsMenu, "Упр. Клав. 1,2,3");	
			addHelpText(settingsMenu, "Default: <1>. Determines which type of input should be used when playing. See \"Keys\" in the help menu for more info.");
			settingsMenu.addItem(spacerLabel);

			addHelpText(settingsMenu, "Смотр. впер. Вкл / Выкл");
			addHelpText(settingsMenu, "Default: <On>. Turns on and off smart camera movement.");			
			settingsMenu.addItem(spacerLabel);
			
			addHelpText(settingsMenu, "Очистить резул.");
			addHelpText(settingsMenu, "Вы разрешили очистить результаты. Здесь вы можете  использовать\"Полный сброс\" который сбросит всю игру (сбросит настройки, результаты, открытые уровни и двигатели).");
			settingsMenu.addItem(spacerLabel);
			
			settingsMenu.addItem(backOption);
			

			helpMenu.addItem(settingsLink);
			helpMenu.addItem(backOption);

			addHelpText(aboutMenu, "\"Гравити  - Триал Гонки\" версия 1.0 от Example Studio © 2004.");
			addHelpText(aboutMenu, "brought 2 you by anon.                Для информации посетите:");
			aboutMenu.addItem(websiteLabel);
			aboutMenu.addItem(backOption);

			// Placeholder labels from level 0; they are rewritten before they are shown, in
			// finishRace and in handleMenuAction.
			nextOption = new OptionItem("Трасса" + micro.levels.getTrackName(0, 1), 0, this, null, false, micro, mainMenu, true);
			restartOption = new OptionItem("Заново:" + micro.levels.getTrackName(0, 0), 0, this, null, false, micro, mainMenu, true);
			pauseMenu.addItem(continueOption);

			pauseMenu.addItem(restartOption);

			pauseMenu.addItem(optionsLink);
			pauseMenu.addItem(helpLink);
			pauseMenu.addItem(menuGameOption);

			okOption = new OptionItem("Ok", 0, this, null, false, micro, mainMenu, true);
			nameOption = new OptionItem("Имя -" + new String(playerName), 0, this, null, false, micro, mainMenu, true);

			// Created here but attached to the canvas only by setMenu and addMenuCommands.
			okCommand = new Command("Ok", Command.OK, 1);
			backCommand = new Command("Назад", Command.BACK, 1);

	        try {
				// Falls back to a 1x1 image, so paintBackground still tiles, one draw per pixel.
				background = Image.createImage("/raster.png");
	        } catch (IOException ex) {
	          background = Image.createImage(1, 1);
	        }

			// Not remembered, so the main menu opens with its selection reset.
			setMenu(mainMenu, false);

			break;
		default:
			break;
		}
	}
	/**
	 * TextLabel.split breaks long text into several labels; each is appended in order.
	 */
	private void addHelpText(Menu menu, String string) {
		TextLabel[] labels = TextLabel.split(string, micro);
		for (int i = 0; i < labels.length; i++) {
			menu.addItem(labels[i]);
		}		
	}

	public int getLevelIndex() {
		return levelOption.getSelected();
	}

	public int getTrackIndex() {
		return trackOption.getSelected();
	}
	
	private boolean resumePending = false;
    private boolean hasPointer = false;
	/**
	 * One-shot flag: returns true once after a race start or resume was requested, then false
	 * until it is set again.
	 */
	public boolean consumeResume() {
		if (resumePending) {
			resumePending = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records the time under the selected engine, rebuilds the finish menu with the time and that
	 * engine's top list, applies any unlocks and adds next, restart and menu items.
	 */
	private void finishRace() {
		this.results.addResult(this.engineOption.getSelected(),
				this.playerName, this.startTime);
		
		this.results.save();
		
		this.levelFinished = false;
		
		finishMenu.clear();
		this.finishMenu
				.addItem(new TextLabel("Время:"
						+ this.timeText, micro));
		System.gc();
		String[] results = this.results.getResults(this.engineOption
				.getSelected());
		for (int i = 0; i < results.length; i++) {
			if (results[i] != null) {				
				this.finishMenu.addItem(new TextLabel(""+(i+1)+"." + results[i], micro));
			}
		}
		// Closes the results opened for this track in handleMenuAction.
		this.results.close();
		int unlocked = -1;
		// The next track is unlocked only if the finished track was already unlocked, and progress
		// never goes down. Example: progress 2, finished track 2 gives 3; finished track 0 keeps
		// 2.
		if (trackOption.getUnlocked() >= trackOption.getSelected()) {
			trackOption.setUnlocked(trackOption.getSelected() + 1 < trackProgress[levelOption.getSelected()] ? trackProgress[levelOption.getSelected()] : trackOption.getSelected()+1);
			trackProgress[levelOption.getSelected()] = (byte)trackOption.getUnlocked() < trackProgress[levelOption.getSelected()] ? trackProgress[levelOption.getSelected()] : (byte)trackOption.getUnlocked();
		}
		
		// Finishing a level's last track unlocks the engine with the next index (level 0 gives 1,
		// level 1 gives 2, level 2 gives 3); unlocked keeps that index, or -1 when nothing new was
		// unlocked.
		if (trackOption.getSelected() == trackOption.getLastIndex()) {
			this.levelFinished = true;
			switch(levelOption.getSelected()) {
			case 0:
				if (engineLevel < 1) {
					engineLevel = 1;
					unlocked = 1;
					engineOption.setUnlocked(engineLevel);
				}
				break;
			case 1:
				if (engineLevel < 2) {
					engineLevel = 2;
					unlocked = 2;
					engineOption.setUnlocked(engineLevel);
				}
				break;
			case 2:
				if (engineLevel < 3) {
					engineLevel = 3;
					unlocked = 3;
					// The fourth engine needs the four-name list both in the option and in
					// engineNames, which is indexed just below.
					engineOption.setOptions(engineNamesAll);
					engineNames = engineNamesAll;
					engineOption.setUnlocked(engineLevel);
				}
				break;
			}
			// Opens the next level and changes its -1 lock marker to 0, so that level's first
			// track becomes playable.
			levelOption.setUnlocked(Math.max(levelOption.getUnlocked(), levelOption.getSelected() + 1));
			if (trackProgress[levelOption.getUnlocked()] == -1) {
				trackProgress[levelOption.getUnlocked()] = 0;
			}
		}

		this.addHelpText(this.finishMenu, ""+countTrackRecords(levelOption.getSelected())+" из "+trackNames[this.levelOption.getSelected()].length+" трасс  из "+levelNames[this.levelOption.getSelected()]+" пройдено.");
		System.gc();

		// Without a finished level, the restart and next labels point at the race just played and
		// the track after it.
		if (!levelFinished) {
			this.restartOption.setText("Заново:" + micro.levels.getTrackName(levelOption.getSelected(), trackOption.getSelected()));

			this.nextOption.setText("Дальше:" + micro.levels.getTrackName(savedLevel, savedTrack+1));
		} else {
			// After a finished level, selection moves to the next level's first track unless this
			// was already the last level.
			if (levelOption.getSelected() < levelOption.getLastIndex()) {
				levelOption.setSelected(levelOption.getSelected()+ 1);
				trackOption.setSelected(0);
				trackOption.setUnlocked(trackProgress[levelOption.getSelected()]);
			}
			if (unlocked != -1) {
				// engineNames has an entry at the unlocked index, since for index 3 it was
				// switched to the four-name list above.
				addHelpText(this.finishMenu, "Открытие! Вы открыли новую мощность:" + this.engineNames[unlocked]);
				if (unlocked == 3) {
					this.finishMenu.addItem(new TextLabel("Круто...", micro));
				}
				this.showAlert("Двигатель открыт", "Вы открыли новый двигатель:" + this.engineNames[unlocked], null);
			} else {
				boolean allDone = true;
				for (int i = 0; i < trackProgress.length; i++) {
					if (trackProgress[i] != micro.levels.trackNames[i].length-1) {
						allDone = false;
					}
				}
				if (allDone == false) {
					addHelpText(this.finishMenu, "Вы прошли все трассы в этом уровне!");
				}
			}

		}
		// There is no next track inside a finished level, so the next item is left out.
		if (!levelFinished) {
			this.finishMenu.addItem(nextOption);
		}
		// Rebuilt from savedLevel/savedTrack because the level selection may have been advanced
		// above.
		this.restartOption.setText("Заново:" + micro.levels.getTrackName(savedLevel, savedTrack));
		this.finishMenu.addItem(this.restartOption);
		this.finishMenu.addItem(this.menuGameOption);		
		
		this.setMenu(this.finishMenu, false);
	}
	public void repaintCanvas() {
		micro.canvas.repaint();
	}

	public int getCanvasHeight() {
		return micro.canvas.getHeight();
	}
	public int getCanvasWidth() {
		return micro.canvas.getWidth();
	}

	/**
	 * Action 0 returns to the main menu and requests a resume; action 1 opens the pause menu;
	 * action 2 handles a finished race; any other value opens the main menu. Then the caller's
	 * thread runs the menu loop below until it ends.
	 */
	public void handleMenuAction(int action) {
        redrawPending = false;
        switch (action) {    	
		case 0:
			setMenu(mainMenu, false);
			micro.engine.reset();
			resumePending = true;
			break;
		case 1:
			// Remembers the race being paused so restart from the pause menu replays it.
			this.savedLevel = this.levelOption.getSelected();
			this.savedTrack = this.trackOption.getSelected();

			this.restartOption.setText("Заново:" + micro.levels.getTrackName(savedLevel, savedTrack));
			resumePending = false;
			setMenu(pauseMenu, false);
			break;
		case 2:
			this.raceStart = System.currentTimeMillis();
			this.finishMenu.clear();

			this.savedLevel = this.levelOption.getSelected();
			this.savedTrack = this.trackOption.getSelected();
			
			// Results stay open until finishRace closes them after adding the new time.
			this.results.open(this.levelOption.getSelected(), this.trackOption.getSelected());
			// A place outside 0 to 2 means no top-three time, so the summary is shown at once;
			// otherwise a record screen offers OK, which calls finishRace, and a name entry before
			// that.
			int place = this.results.getPlace(this.engineOption.getSelected(), this.startTime);
			this.timeText = formatTime(this.startTime);			
			
			if (place < 0 || place > 2) {
				finishRace();
				break;
			}
			
				TextLabel placeLabel = new TextLabel("", micro); 
				// Highlight styles 5, 6 and 7 are the same ones showResultDetails uses for places
				// one to three.
				placeLabel.setSize(Constants.SIZES[5] + 1);
				switch(place) {
					case 0:
						placeLabel.setText("1-ое место");
						placeLabel.setHighlight(true, 5);
						break;
					case 1:
						placeLabel.setText("2-ое место");
						placeLabel.setHighlight(true, 6);
						break;
					case 2:
						placeLabel.setText("Отличное место!");
						placeLabel.setHighlight(true, 7);
						break;
				}
				this.finishMenu.addItem(placeLabel);				
				
				TextLabel timeLabel = new TextLabel("" + this.timeText, micro);
				timeLabel.setSize(Constants.SIZES[5] + 1);
				this.finishMenu.addItem(timeLabel);
				this.finishMenu.addItem(this.okOption);
				this.finishMenu.addItem(this.nameOption);			
				
				this.setMenu(this.finishMenu, false);
				this.redrawPending = false;
				System.gc();
			break;
		default:
			setMenu(mainMenu, false);
			break;
        }
         
        // Each pass handles at most one key event and is paced to about 50 ms, which is roughly 20
        // repaints a second.
        long oldTime = System.currentTimeMillis();
        long lastTick = 0;
        int keyRepeatWaitTime = 50;

        // Stops game input and drops keys held during the race so they don't act on the menu.
        micro.canvas.gameActive = false;
        micro.engine.clearKeys();
        
        micro.gameToMenu();
        
        while (micro.active && micro.running && currentMenu != null) {
          // wait while paused
        	if (micro.paused) {
        		// Busy-waits in 100 ms sleeps while the app is paused.
        		while (micro.paused) {
        			try {
        				Thread.sleep(100);
        			} catch(InterruptedException ie) {
        			}
        		}
        	}
          if (micro.engine.hasKeyEvent()) {
            int event = micro.engine.getKeyEvent();
            // Events 0 and 4 are not passed on; a NullPointerException while processing is
            // swallowed so the loop keeps running.
            if (event != 0 && event != 4) {
              try {
                micro.engine.processKeyEvent(true);
              }
              catch (NullPointerException ne) {}
            }
            micro.engine.clearKeys();
            repaintCanvas();
            long current = System.currentTimeMillis();
            // Waits only for what is left of the 50 ms, at least 1 ms. Example: last tick 20 ms
            // ago gives a 30 ms wait.
            if ( (current - lastTick) < keyRepeatWaitTime) {
              try {
                synchronized (lock) {
                  lock.wait( (keyRepeatWaitTime - (current - lastTick)) < 1 ?
                            1 : (keyRepeatWaitTime - (current - lastTick)));
                }
              }
              catch (InterruptedException ie) {}
              lastTick = System.currentTimeMillis();
            }
            else {
              lastTick = current;
            }
          }
          else {
            keyRepeatWaitTime = 50;
            long current = System.currentTimeMillis();
            if ( (current - lastTick) < keyRepeatWaitTime) {
              try {
                // A fresh monitor that nothing else can notify, so this wait acts as a plain timed
                // sleep.
                Object idleLock = new Object();
                synchronized (idleLock) {
                  idleLock.wait( (keyRepeatWaitTime - (current - lastTick)) < 1 ?
                              1 : (keyRepeatWaitTime - (current - lastTick)));
                }
              }
              catch (InterruptedException ie) {}
              lastTick = System.currentTimeMillis();
            }
            else {
              lastTick = current;
            }
            
            if (micro.active)
              repaintCanvas();
          }
        }
        // Adds the time spent in menus to micro.menuTime.
        micro.menuTime +=
            System.currentTimeMillis() - oldTime;
        micro.canvas.gameActive = true;
        // Leaving the loop because the menu became null (shutdown sets it) stops the game.
        if (currentMenu == null)
        	micro.running = false;
	}
		
	/**
	 * Synchronized, and skipped while redrawPending is set or no menu is shown.
	 */
	protected synchronized void paintScreen(Graphics g) {
		if (currentMenu != null && !redrawPending) {
			micro.canvas.prepare(g);
			paintBackground(g);
			currentMenu.paint(g);
		}
	}
	/**
	 * Tiles the background image from the top-left corner across the whole canvas.
	 */
	private void paintBackground(Graphics g) {
		 for (int y = 0; y < getCanvasHeight(); y += background.getHeight()) {
		      for (int x = 0; x < getCanvasWidth(); x += background.getWidth()) {
		        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		        
		      }
		    }	
	}

	/**
	 * FIRE is dropped here; selection reaches menus through the OK command or direct calls to
	 * handleGameAction.
	 */
	protected void handleKey(int keyCode) {
		int gameAction = micro.canvas.getGameAction(keyCode);
		if (gameAction != Canvas.FIRE)
		{
			this.handleGameAction(keyCode);
		}
	}

	/**
	 * Menu action codes: 1 select, 2 right, 3 left.
	 */
	protected void handleGameAction(int keyCode) {
		if (currentMenu != null) {
			switch (micro.canvas.getGameAction(keyCode)) {
			
			case Canvas.FIRE:
				currentMenu.handleAction(1);
				break;
			case Canvas.RIGHT:
				currentMenu.handleAction(2);
				// in the results screen left/right switches between the results for different engines
				if (currentMenu == resultsListMenu ) {
					resultsIndex++;
					// Example: with engines unlocked up to 2, pressing right while on 2 keeps it
					// at 2.
					if (resultsIndex > engineOption.getUnlocked()) {
						resultsIndex = engineOption.getUnlocked();
					}
					showResultDetails(resultsIndex);
				}
				break;
			case Canvas.LEFT:
				currentMenu.handleAction(3);
				if (currentMenu == resultsListMenu ) {
					resultsIndex--;
					if (resultsIndex < 0) { 
						resultsIndex = 0;
					}
					showResultDetails(resultsIndex);
				}			
				break;
			case Canvas.DOWN:
				currentMenu.selectNext();
				break;
			case Canvas.UP:
				currentMenu.selectPrevious();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * OK selects in the current menu. Back from the pause menu resumes the race; from any other
	 * menu it goes to the parent with its selection kept.
	 */
	public void onCommand(Command command, Displayable displayable) {
		if (command == okCommand) {
			if (currentMenu != null) {
				currentMenu.handleAction(1);
			}
		} else if (command == backCommand) {
			if (currentMenu != null) {
				if (currentMenu == pauseMenu) {
					micro.menuToGame();
					return;
				}
				this.setMenu(currentMenu.getParent(), true);
			}
		}
	}

	public Menu getCurrentMenu() {
		return currentMenu;
	}

	/**
	 * The back command is removed first and then added again for every menu except main, finish
	 * and null, so it is never attached twice; each target menu is prepared before it becomes
	 * current.
	 */
	public void setMenu(Menu menu, boolean remember) {
		micro.canvas.removeCommand(backCommand);
		
		if (menu != mainMenu && menu != finishMenu && menu != null) {
			micro.canvas.addCommand(backCommand);
		}
		
		
		// Opening the results screen shows the selected engine's results.
		if (menu == resultsListMenu) {			
			this.resultsIndex = engineOption.getSelected();
			this.showResultDetails(this.resultsIndex);
		}
		else 
		if (menu == this.finishMenu) {
			

				// Coming back to the finish menu takes the name typed in the input menu.
				this.playerName = nameInputMenu.getInput();
				this.nameOption.setText("Имя -" + new String(playerName));
		}
			else if (menu == this.playMenu) {
				// Reloads the track list for the selected level; when returning from the track
				// submenu, the pick is stored first so setSelected below restores it.
				trackOption.setOptions(micro.levels.trackNames[levelOption.getSelected()]);
				if (this.currentMenu == trackMenu) {
					trackSelections[levelOption.getSelected()] = trackOption.getSelected();				
				}
				trackOption.setUnlocked(this.trackProgress[levelOption.getSelected()]);
				trackOption.setSelected(trackSelections[levelOption.getSelected()]);
			}
			
			if (menu == mainMenu || menu == playMenu) {
				micro.engine.reset();
			}
		
		currentMenu = menu;

		if (currentMenu != null && !remember) {
			currentMenu.reset();
		}
		
		this.redrawPending = false;
	}
	/**
	 * Rebuilds the results list for the current level and track: title, engine name, up to three
	 * ranked rows, a placeholder when empty, then back. engineIndex must be a valid index into the
	 * engine option's names.
	 */
	public void showResultDetails(int engineIndex) {
		this.resultsListMenu.clear();
		this.results.open(this.levelOption.getSelected(),
				this.trackOption.getSelected());
		this.resultsListMenu.addItem(new TextLabel(micro.levels.getTrackName(levelOption.getSelected(), trackOption.getSelected()), micro));
		this.resultsListMenu.addItem(new TextLabel("Двигатель:"+engineOption.getOptions()[engineIndex], micro));
		String[] results = this.results.getResults(engineIndex);
		
		for (int i = 0; i < results.length; i++) {
			if (results[i] != null) {
				TextLabel t = new TextLabel(""+(i+1)+"." + results[i], micro);
				t.setSize(Constants.SIZES[5] + 1);
				if (i == 0) {
					t.setHighlight(true, 5);
				} else if (i == 1) {
					t.setHighlight(true, 6);
				} else if (i == 2) {
					t.setHighlight(true, 7);
				}
				this.resultsListMenu.addItem(t);
			}
		}
		this.results.close();
		
		// An empty first slot means this engine has no time on this track.
		if (results[0] ==null) {
			this.resultsListMenu.addItem(new TextLabel("Нет результатов", micro));
		}
		
		this.resultsListMenu.addItem(this.backOption);
		System.gc();
	}

	/**
	 * Saves and closes the store, then clears the menu so the menu loop ends and the game stops.
	 */
	public synchronized void shutdown() {
		if (storeOpen) {
			saveState();
			try {
				recordStore.closeRecordStore();
				storeOpen = false;
			} catch (RecordStoreException rse) {}
		}			
		currentMenu = null;
	}

	/**
	 * Copies the current option states into saveData and writes the whole buffer as one record;
	 * store errors are ignored, leaving the state only in memory.
	 */
	public void saveState() {
		if (storeOpen) {
			writeSaveBlock(NAME_START, playerName);
			// joystickOption exists only on pointer devices.
			if (hasPointer)
				writeSaveByte(13, (byte)joystickOption.getSelected());
			
			writeSaveByte(0, (byte) perspectiveOption.getSelected());
			writeSaveByte(1, (byte)shadowOption.getSelected());
			writeSaveByte(2, (byte)driverViewOption.getSelected());
			writeSaveByte(3, (byte)bikeViewOption.getSelected());
			writeSaveByte(14, (byte)controlOption.getSelected());					
			writeSaveByte(4, (byte)lookAheadOption.getSelected());					
			// These unlocked indexes are what step 3 reads back as engineLevel and unlockedLevel.
			writeSaveByte(5, (byte)engineOption.getUnlocked());					
			writeSaveByte(6, (byte)levelOption.getUnlocked());					
			writeSaveByte(10, (byte)levelOption.getSelected());
			writeSaveByte(11, (byte)trackOption.getSelected());
			writeSaveByte(12, (byte)engineOption.getSelected());	

			for (int i = 0; i < trackProgress.length; i++) 
				writeSaveByte(i + 7, trackProgress[i]);
			
			// The first save adds the record and keeps its id for later overwrites.
			if (recordId == -1) {
				try {
					recordId = recordStore.addRecord(saveData, 0, saveData.length);
				} catch (RecordStoreNotOpenException rsnoe) {
					// ignore
				} catch (RecordStoreException rse) {
					// ignore
				}
			} else {
				try {
					recordStore.setRecord(recordId, saveData, 0, saveData.length);
				} catch (RecordStoreNotOpenException rsnoe) {
					// ignore
				} catch (RecordStoreException rse) {
					// ignore
				}

			}
		}

	}
	

	/**
	 * Runs on the thread started by showAlert and displays the latest alert.
	 */
	public void run()
	{
		if( alert != null )
			Display.getDisplay(micro).setCurrent(alert);
	}
	
	public void showAlert(String title, String message, Image icon) {
		// Shown for 4000 ms.
		alert = new Alert(title, message, icon, AlertType.INFO);
		alert.setTimeout(4 * 1000);		
		new Thread(this).start();
	}
	
	private Alert alert = null;
	
	/**
	 * Dispatches on the identity of the item that reported a change or activation.
	 */
	public void onItemSelected(MenuItem item) {
		if (item == startOption) {
			// Starts only when level, track and engine are each within their unlocked limits;
			// otherwise an alert explains why.
			if (levelOption.getSelected() <= levelOption.getUnlocked() && trackOption.getSelected() <= trackOption.getUnlocked() && engineOption.getSelected() <= engineOption.getUnlocked()) {
				// Prepare the engine, load the track, set the engine power, request a resume, then
				// hand control back to the race.
				micro.engine.prepareRace();
				micro.levels.loadTrack(levelOption.getSelected(),
						trackOption.getSelected());
				
				micro.engine.setEngine(engineOption.getSelected());
				
				resumePending = true;
				
				micro.menuToGame();
			} else {	
				showAlert("GDTR", "Пройдите больше трасс чтобы открыть эту трассу/мощность.", null);
			}
			return;
		} else if (item == joystickOption) {
			micro.canvas.setJoystickEnabled(joystickOption.getSelected() == 0);
			return;
		} else if (item == perspectiveOption) {
			this.micro.engine.setPerspective(perspectiveOption.getSelected() == 0);
			micro.levels.perspective = (perspectiveOption.getSelected() == 0);
			return;
		} else if (item == shadowOption) {
			micro.levels.shadows = (shadowOption.getSelected() == 0);
			return;
		} else if (item == driverViewOption) {
			// Activation steps the selection forward by one.
			if (driverViewOption.wasActivated()) {
				driverViewOption.setSelected(driverViewOption.getSelected() + 1);
			}
			
			return;
		}
		else if (item == bikeViewOption) {
			if (bikeViewOption.wasActivated()) { 
				bikeViewOption.setSelected(bikeViewOption.getSelected() + 1);
			}
			
			return;
		} 
		else if (item == controlOption) {
			if (controlOption.wasActivated()) { 
				controlOption.setSelected(controlOption.getSelected() + 1);
			}
			micro.canvas.setControlMode(controlOption.getSelected());
			return;
		} else if (item == lookAheadOption) {
			micro.engine.setLookAhead(lookAheadOption.getSelected() == 0);
			return;
		} else if (item == yesOption) {
			
			// Which confirmation is open decides between clearing results and a full reset.
			if (currentMenu == clearResultsMenu) {
				this.results.clearAll();
				this.showAlert("Отчищено", "Результаты были удалены", null);
			} else if (currentMenu == fullResetMenu) {
				// resetAll saves defaults and ends the application.
				resetAll();
				this.showAlert("Сброс", "Мастер сброса.  Программа отменина.", null);
			}
			// Leaves the confirmation with the parent's selection reset.
			this.setMenu(currentMenu.getParent(), false);
			return;
		} else if (item == noOption) {
			this.setMenu(currentMenu.getParent(), false);
			return;
		} else if (item == backOption) {
			this.setMenu(currentMenu.getParent(), true);
			return;
		} else if (item == menuGameOption) {
			// restore the last played level and track, then leave
			
			levelOption.setSelected(savedLevel);
			trackOption.setUnlocked(this.trackProgress[savedLevel]);	
			trackOption.setSelected(savedTrack);
			this.setMenu(currentMenu.getParent(), false);
			return;
		} else if (item == menuOption) {
			this.setMenu(mainMenu, false);	
			return;
		} else if (item == exitOption) {
			this.setMenu(currentMenu.getParent(), false);
			return;
		} else if (item == continueOption) {
			this.repaintCanvas();
			micro.menuToGame();
			return;
		} else if (item == restartOption) {
			// With a locked engine nothing happens and the menu stays open.
			if (engineOption.getSelected() <= engineOption.getUnlocked()) {
				levelOption.setSelected(savedLevel);
				trackOption.setUnlocked(this.trackProgress[savedLevel]);
				
				trackOption.setSelected(savedTrack);
				
				micro.engine.setEngine(engineOption.getSelected());
				resumePending = true;
				micro.menuToGame();
				
				
				return;
			}
		} else if (item == nextOption) {
			// After a finished level, finishRace already moved the selection to the next level's
			// first track, so the track is only advanced within a level.
			if (!levelFinished) {
				trackOption.advance(2);
			} 
			micro.levels.loadTrack(levelOption.getSelected(),
					trackOption.getSelected());
			micro.engine.setEngine(engineOption.getSelected());
			// Progress is saved before the next race starts.
			saveState();
			
			resumePending = true;
			micro.menuToGame();		
			
			
			return;
		} else if (item == okOption) {
			finishRace();
			return;
		}
		 else if (item == nameOption) {
			this.nameInputMenu.reset();
			this.setMenu(nameInputMenu, false);
			return;
		} else if (item == trackOption){
			// Refreshes the unlock limit before showing the submenu; trackMenu is remembered so
			// setMenu can tell when the player returns from it.
			if (trackOption.wasActivated()) {
				trackOption.setUnlocked(this.trackProgress[levelOption.getSelected()]);
				
				trackOption.refresh();
				trackMenu = trackOption.getSubMenu();
				this.setMenu(trackMenu, false);
				trackMenu.setSelected(trackOption.getSelected());
			}
			// Remembered per level so switching levels and back restores it.
			trackSelections[levelOption.getSelected()] = trackOption.getSelected();
			return;
		} else if (item == levelOption){
			if (levelOption.wasActivated()) {
				levelMenu = levelOption.getSubMenu();
				this.setMenu(levelMenu, false);
				levelMenu.setSelected(levelOption.getSelected());
			}
			// After a level change, the track list, unlock limit and remembered track are reloaded
			// for the new level.
			trackOption.setOptions(micro.levels.trackNames[levelOption.getSelected()]);
			trackOption.setUnlocked(trackProgress[levelOption.getSelected()]);
			
			trackOption.setSelected(trackSelections[levelOption.getSelected()]);
			
			trackOption.refresh();
			
			return;
		} else if (item == engineOption){
			if (engineOption.wasActivated()) {
				engineMenu = engineOption.getSubMenu();
				// Tells the engine submenu which menu to return to.
				engineOption.setReturnMenu(currentMenu);
				this.setMenu(engineMenu, false);
				engineMenu.setSelected(engineOption.getSelected());
			}
			return;
		} 
		
		
	}

	/**
	 * Bit 2 is set when driver view is on and bit 1 when bike view is on; both on gives 3.
	 */
	public int getDrivingFlags() {
		int result = 0;
		if (driverViewOption.getSelected() == 0) {
			result |= 2;
		}
		if (bikeViewOption.getSelected() == 0) {
			result |= 1;
		}
		return result;
	}

	/**
	 * Inverse of getDrivingFlags: both views start off and each set bit turns one on. Example: 2
	 * turns on driver view only.
	 */
	public void setDrivingFlags(int flags) {
		bikeViewOption.setSelected(1);	
		driverViewOption.setSelected(1);
		if ((flags&1) > 0) {
			bikeViewOption.setSelected(0);
		}
		if ((flags&2) > 0) { 
			driverViewOption.setSelected(0);
		}
	}

	public int getLevelSelection() {
		return levelOption.getSelected();
	}
	public int getTrackSelection() {
		return trackOption.getSelected();
	}
	public int getEngineSelection() {
		return engineOption.getSelected();
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Defaults used when the save byte was never written; for on/off flags 0 means on.
	 */
	private byte perspectiveFlag = 0;	
	private byte shadowFlag = 0;	
	private byte driverViewFlag = 0;
	private byte bikeViewFlag = 0;
	private byte controlMode = 0;
	private byte lookAheadFlag = 0;
	private byte trackSelection = 0;
	private byte levelSelection = 0;
	private byte engineSelection = 0;
	private byte joystickFlag = 0;
	private byte extraFlag = 0;
	

	/**
	 * Only NAME_START is a known block; any other value returns null. Only the first byte is
	 * checked for the -127 marker, and the other two are copied as stored.
	 */
	private byte[] readSaveBlock(int which, byte defaultVal) {
		byte[] result = null;
		switch (which) {
		case NAME_START:
			result = new byte[3];
			for (int i = 0; i < result.length; i++) {
				result[i] = saveData[NAME_START + i];
			}
			if (result[0] == -127) {
				result[0] = defaultVal;
			}
			break;
		}
		return result;
		
	}

	/**
	 * -127 marks a byte never written, which returns the caller's default.
	 */
	private byte readSaveByte(int location, byte defaultVal) {
		if (saveData[location] == -127) {
			return defaultVal;
		} else {
			return saveData[location];
		}
	
	}

	/**
	 * Copies the three name bytes into the buffer; does nothing while the store is closed.
	 */
	private void writeSaveBlock(int which, byte[] data) {
		if (storeOpen) {
			switch (which) {
			case NAME_START:
				for (int i = 0; i < 3; i++) {
					saveData[NAME_START + i] = data[i];
				}
				break;
			}
		}
	
	}

	/**
	 * Treats time as hundredths of a second and also stores the split in seconds and centiseconds.
	 * Example: 12345 gives 123 s and 45 cs, formatted as " 0 2:03.45".
	 */
	private String formatTime(long time) {
		
		this.seconds = (int)(time / 100);
		this.centiseconds = (int)(time % 100);
		
		String result = "";
		if ((this.seconds / 60) < 10) {
			result += " 0 "+(this.seconds / 60);
		} else {
			result += " "+(this.seconds / 60);
		}

		if ((this.seconds % 60) < 10) {
			result += ":0"+(this.seconds % 60);			
		} else {
			result += ":"+(this.seconds % 60);
		}
			
			
		if (this.centiseconds < 10) {
			result += ".0"+centiseconds;
		} else {
			result += "."+centiseconds;
		}

		return result;
	}

	/**
	 * Does nothing while the store is closed, so nothing is later saved.
	 */
	private void writeSaveByte(int location, byte value) {
		if (storeOpen) {
			saveData[location] = value;
		}
	}

	/**
	 * Restores default options, name, unlocks and progress, saves them, clears all results and
	 * then ends the application.
	 */
	private void resetAll() {
		perspectiveOption.setSelected(0);
		shadowOption.setSelected(0);
		driverViewOption.setSelected(0);
		bikeViewOption.setSelected(0);
		lookAheadOption.setSelected(0);
		engineOption.setSelected(0);
		engineOption.setUnlocked(0);
		levelOption.setSelected(0);
		levelOption.setUnlocked(1);
		trackOption.setSelected(0);
		if (this.hasPointer)
			joystickOption.setSelected(0);
		playerName[0] = 'A';
		playerName[1] = 'A';
		playerName[2] = 'A';
		controlOption.setSelected(0);
		trackProgress[0] = 0;
		trackProgress[1] = 0;
		trackProgress[2] = -1;
		engineLevel = 0;
		this.saveState();
		results.clearAll();
		micro.notifyDestroyed();
	}
	
	/**
	 * Detaches both menu commands from the canvas.
	 */
	public void removeMenuCommands() {
		micro.canvas.removeCommand(okCommand);
		micro.canvas.removeCommand(backCommand);
	}

	/**
	 * Uses the same back-command rule as setMenu; OK is always added.
	 */
	public void addMenuCommands() {
		if (currentMenu != mainMenu && currentMenu != finishMenu  && currentMenu != null) {
			micro.canvas.addCommand(backCommand);
		}
		micro.canvas.addCommand(okCommand);
		
	}
	
	/**
	 * Counts the record stores whose names start with the level number written in decimal; returns
	 * 0 when results is null or the store list is null.
	 */
	private int countTrackRecords(int level) {
		int count = 0;
		String[] files = RecordStore.listRecordStores();
		if (results != null && files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].startsWith(""+level)) {
					count++;
				}
			}
		}
		return count;
		
	}

}
