package unnamed;

import humagade.Sphinx;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Title / menu screen state: asset loading, menu rendering, key handling and music. It
 * implements {@link GameScreen}.
 */
public class GameScreen2 implements GameScreen {
	public long lastTick = System.currentTimeMillis();
	public long pauseMillis = 800L;
	private boolean pausedFlag;

	/* -------- asset loading state -------- */
	private static int loadStep;                    // current index in the asset list 单调递增
	private static int readyStep = 0;               // load step at which the intro pages ended
	private static int progressPercent;             // loading progress percent
	private static boolean introDone = false;       // intro pages finished
	private static int tapCount = 0;                // number of introduction pages shown
	private static int frameTimer = 0;              // elapsed ms of the current page

	/* -------- images / sprites -------- */
	public static AnimatedSprite bottomBar;
	public static int baseY = 0;
	private static AnimatedSprite iconA;
	private static AnimatedSprite iconB;
	private static AnimatedSprite iconC;
	public static Image cursorImage;         //游标图片
	private static AnimatedSprite bgSprite;          //背景动画
	private static Image logoImage;
	private static Image badgeImage;
	/* -------- menu & ui -------- */
	private static int[] menuItems;                  // main menu item text indices
	private static int[] optionItems;                // sub menu / option items
	private static int hintTop = 0;                           // top hint text idx
	private static int hintBottom = 0;                        // bottom hint text idx
	private static int textIntro;
	private static int textBack;
	private static int textSelect;
	private static int textOptions;
	private static int textSound;
	private static int textMusic;
	private static int textLoading;
	public static int textQuitPrompt;
	public static int textNewGamePrompt;
	private static int textBackLabel;
	private static int textExitLabel;
	public static boolean exitAllowed = true;
	/* -------- flow control & input -------- */
	public static boolean inputLocked;               // true while a level is loading
	private static int screenState = 0;              // screen being processed
	private static int menuCursor = 0;               // main menu cursor
	private static int optionCursor = 0;             // option menu cursor
	public static int subCursor = 0;                  // sub item cursor
	public static int slotCursor = 0;                 // cursor of the screen 3 list
	public static int levelCount = 9;

	/* -------- per-screen resources -------- */
	public static int[] quitPromptLines = new int[10];             // laid-out lines of the screen 6 list
	public static int quitPromptLineCount = 0;                     // line count of quitPromptLines
	public static int[] newGamePromptLines = new int[10];          // laid-out lines of the screen 3 list
	public static int newGamePromptLineCount = 0;                  // line count of newGamePromptLines
	public static boolean storeReset = false;         // true when the save store was wiped

	/* -------- level flow -------- */
	public static boolean pendingLoad;
	public static int loadStage;
	public static int loadPercent;
	public static int pendingCount = 0;
	public static boolean endingShown;

	public static int endingIndex;
	private static int[] lineIdsA;              // line text indices of screen 7
	private static int[] lineIdsB;              // line text indices of screen 9
	private static int lineCount = 0;                 // number of lines in lineIdsB
	private static int[] lineIdsC;              // line text indices of screen 8
	public static int scrollOffset;
	public static int visibleRows = 0;
	public static int scrollState;                    // scroll arrows state
	private static AnimatedSprite arrowSprite;       // up/down scroll arrows
	public GameScreen2() {
		initRows();
	}

	/** Reads the five language-row text keys from the {@code Common} record. */
	private void initRows() {
		GameData.ensureLoaded();
		for (int row = 0; row < 5; row++) {
			languageRows[row][0] = 1806 + AppHost.readShort(GameCanvas.commonData, 2 * (3 * row + 122));
			languageRows[row][1] = 1806 + AppHost.readShort(GameCanvas.commonData, 2 * (3 * row + 1 + 122));
			languageRows[row][2] = 1806 + AppHost.readShort(GameCanvas.commonData, 2 * (3 * row + 2 + 122));
		}
		loadStep = 0;
		progressPercent = 0;
	}

	/** Extract and decode the asset-name string at {@code index} from the Common blob. */
	private static String readString(int index) {
		int startOffset = (AppHost.readShort(GameCanvas.commonData, 0 + 2 * index)) + 276;
		int length = AppHost.readLength(GameCanvas.commonData, startOffset);
		char[] chars = new char[length + 1];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) GameCanvas.commonData[i + startOffset];
		}
		chars[length] = '\0';
		return new String(chars, 0, length);
	}

	/**
	 * Loads the next asset from the list of Resource Id in the data blob.
	 * Returns true once every asset has been loaded and both intro messages have been acknowledged.
	 */
	private boolean loadNextAsset(Graphics g) {
		// all assets loaded and both intro messages acknowledged
		if (loadStep >= 58 && tapCount >= 2) {
			if (screenState == 1 || screenState == 0) {
				hintTop = textSelect;
				hintBottom = textIntro;
				screenState = 2;
			}
			return true;
		}
		if (loadStep < 57) {
			String assetName = readString(loadStep);
			switch (loadStep) {
				case 8:
				case 9:
				case 11:
				case 12:
				case 13:
				case 14:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 28:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 42:
				case 48:
				case 51:
				case 54:
				case 56: {
					break;
				}
				default: {
					try {
						if (GameData.iconImages[loadStep] == null) {
							GameData.iconImages[loadStep] = Image.createImage(assetName);
							break;
						}
						break;
					} catch (Exception ex) {
						break;
					}
				}
			}
			switch (loadStep) {
				case 0: {
					AppHost.setImageData(GameData.iconImages[loadStep], GameCanvas.commonData, 0x511, 0);
					break;
				}
				case 1: {
					AppHost.setImageData(GameData.iconImages[loadStep], GameCanvas.commonData, 0x5B0, 1);
					languageMode = true;
					break;
				}
				case 4: {
					bottomBar = new AnimatedSprite(
							GameData.iconImages[loadStep],
							GameData.iconImages[loadStep].getWidth() / 2,
							GameData.iconImages[loadStep].getHeight(),
							4 ) ;            // 加载第4号数据
					baseY = bottomBar.height;
					loadSave(true);
					if (GameData.saveExists) {
						GameCanvas2.loadLevel(GameData.stage);
					}
					break;
				}
				case 5: {
					GameData.logoImage = GameData.iconImages[loadStep];
					break;
				}
				case 7: {
					logoImage = GameData.iconImages[loadStep];
					break;
				}
				case 15: {
					GameData.fontImage = GameData.iconImages[loadStep];
					initTextIndices();
					break;
				}
				case 17: {
					iconB = new AnimatedSprite( GameData.iconImages[loadStep], (GameData.iconImages[loadStep]).getWidth() / 12, GameData.iconImages[loadStep].getHeight(), 17);
					break;
				}
				case 18: {
					iconA = new AnimatedSprite( GameData.iconImages[loadStep], (GameData.iconImages[loadStep]).getWidth() / 12, GameData.iconImages[loadStep].getHeight(), 18);
					break;
				}
				case 41: {
					badgeImage = GameData.iconImages[loadStep];
					break;
				}
				case 43: {
					GameData.titleImage = GameData.iconImages[loadStep];
					iconC = new AnimatedSprite( GameData.titleImage, (GameData.titleImage).getWidth() / 3, GameData.titleImage.getHeight(), 43);
					break;
				}
				case 44: {
					GameData.backgroundImage = GameData.iconImages[loadStep];
					break;
				}
				case 52:
					arrowSprite = new AnimatedSprite(GameData.iconImages[52], (GameData.iconImages[52]).getWidth() / 3, GameData.iconImages[52].getHeight(), 52);
					break;
				case 53: {
					cursorImage = GameData.iconImages[loadStep];
					break;
				}
				default:
					break;
			}
		}
		else {
			// Asset list done: load the image sheets and play music.
			try {
				GameData.spriteSheets[0][0] = Image.createImage("/B.png");
				GameData.spriteSheets[1][0] = Image.createImage("/B2.png");
				GameData.spriteSheets[2][0] = Image.createImage("/B3.png");
				bgSprite = new AnimatedSprite( GameData.spriteSheets[0][0], GameData.spriteSheets[0][0].getWidth(), GameData.spriteSheets[0][0].getHeight() / 8 , 0);
			} catch (IOException ex) {
			}
			if (!GameData.soundOff) {
				playMusic(GameData.defaultResourcePath);
				resumeMusic();
			}
		}
		loadStep++;
		progressPercent = (loadStep - readyStep) * 100 / (58 - readyStep);
		return false;
	}

	/* ----- GameScreen callbacks ----- */

	@Override
	public boolean update() {
		// Advance the staged level load by one step.
		if (pendingLoad && !GameData.vibrationEnabled && !endingShown) {
			advanceLoad();
			return true;
		}
		return true;

	}

	@Override
	public void render(Graphics g) {
		// Language-selection sub-mode overrides all other loading UI.
		if (languageMode) {
			drawLanguageList(g);
			return;
		}
		// Asset initialisation still in progress?
		if (!loadNextAsset(g)) {
			// Intro pages (red page, then black page).
			if (loadStep > 3 && !introDone) {
				if (frameTimer < 2000 && tapCount < 2) {
					drawIntroPage(g);
				} else if (tapCount < 2) {
					drawIntroPage(g);
					tapCount++;
					frameTimer = 0;
				} else {
					drawIntroPage(g);
					readyStep = loadStep;
					progressPercent = 0;
					introDone = true;
					screenState = 1;
					hintTop = textSelect;
					hintBottom = 0;
				}
			}
			// Loading progress bar and soft-key hints after the intro pages.
			if (loadStep >= 4 && introDone) {
				drawLoading(g);
				drawHints(g);
			}
			return;
		}

		// ----- all assets loaded: render the requested screen -----
		exitAllowed = false;
		if (endingShown) {
			drawScrollText(g);
			return;
		}
		if (pendingLoad) {
			drawLoadingLabel(g);
			return;
		}
		fillScreen(g, 0x00, 0x00, 0x00);
		drawBackground(g);
		drawCorner(g);
		drawBanner(g);
		drawMenu(g);
		drawHints(g);
	}

	@Override
	public void onDirection(int dx, int dy) {
		if (inputLocked || busy) {
			return;
		}
		if (dx == 0 && dy == -1) {                       // UP
			if (languageMode) {
				languageCursor = stepIndex(languageCursor, 4, -1);
				return;
			}
			switch (screenState) {
				case 2: {
					menuCursor =stepIndex(menuCursor, 4, -1);
					if (menuCursor == 1 && !GameData.saveExists) {
						menuCursor--;             // skip "Continue" when no save exists
					}
					break;
				}
				case 3: {
					slotCursor = stepIndex(slotCursor, 1, -1);
					break;
				}
				case 5: {
					optionCursor = stepIndex(optionCursor, 2, -1);
					break;
				}
				case 6: {
					subCursor = stepIndex(subCursor, 1, -1);
					break;
				}
				case 7: {
					scrollOffset = stepClamped(scrollOffset, 18 - visibleRows, -1);
					break;
				}
				case 8: {
					scrollOffset = stepClamped(scrollOffset, 32 - visibleRows, -1);
					break;
				}
				case 9: {
					scrollOffset = stepClamped(scrollOffset, lineCount - visibleRows, -1);
					break;
				}
				default: {
					break;
				}
			}
			onKey(64, true);
		} else if (dx == 0 && dy == 1) {                 // DOWN
			if (languageMode) {
				languageCursor = stepIndex(languageCursor, 4, 1);
				return;
			}
			switch (screenState) {
				case 2: {
					menuCursor = stepIndex(menuCursor, 4, 1);
					if (menuCursor == 1 && !GameData.saveExists) {
						menuCursor++;
					}
					break;
				}
				case 3: {
					slotCursor = stepIndex(slotCursor, 1, -1);
					break;
				}
				case 5: {
					optionCursor = stepIndex(optionCursor, 2, 1);
					break;
				}
				case 6: {
					subCursor = stepIndex(subCursor, 1, 1);
					break;
				}
				case 7: {
					scrollOffset = stepClamped(scrollOffset, 18 - visibleRows, 1);
					break;
				}
				case 8: {
					scrollOffset = stepClamped(scrollOffset, 32 - visibleRows, 1);
					break;
				}
				case 9: {
					scrollOffset = stepClamped(scrollOffset, lineCount - visibleRows, 1);
					break;
				}
				default: {
					break;
				}
			}
			onKey(4096, true);
		} else if (dx == -1 && dy == 0) {                // LEFT
			onKey(256, true);
		} else if (dx == 1 && dy == 0) {                 // RIGHT
			onKey(1024, true);
		}
	}

	@Override
	public void onKey(int key, boolean pressed) {
		if (!pressed || inputLocked || busy) {
			return;
		}
		if (languageMode) {
			handleLanguageKey(key);
		}
		if (endingShown) {
			handleEndingKey(key);
			return;
		}
		if (pendingLoad) {
			return; // ignore input during background prefetch
		}
		switch (screenState) {
			case 0:
				handleIntroKey(key);
				break;
			case 1:
				handleExitKey(key);
				break;
			case 2:
				handleMainMenuKey(key);
				break;
			case 3:
				handleSubKey(key);
				break;
			case 5:
				handleOptionKey(key);
				break;
			case 6:
				handleBackKey(key);
				break;
			case 7:
				handleStatsKey(key);
				break;
			case 8:
				handleHelpKey(key);
				break;
			case 9:
				handleScoreKey(key);
				break;
			default:
				break;
		}
	}

	@Override
	public void start() {
		setActive(false);
	}

	@Override
	public void stop() {
		setActive(true);
	}

	@Override
	public void onShow() {
		Sphinx.host.setSuspended(false, true);
	}

	@Override
	public void onHide() {
		if (!languageMode && exitAllowed) {
			AppHost.getApp().notifyDestroyed();
		} else {
			Sphinx.host.setSuspended(true, true);
		}
	}
	@Override
	public void setActive(boolean active) {
		if (active) {
			pausedFlag = true;
			if (!GameData.soundOff && !GameData.audioReady) {
				stopMusic();
			}
		} else if (!GameData.soundOff && !GameData.audioReady && !pendingLoad && !languageMode) {
			playMusic(GameData.defaultResourcePath);
			resumeMusic();
		}
		GameData.audioReady = false;
	}

	// =====================================================================
	// Menu cursor helpers
	// =====================================================================

	/** Move a menu cursor up/down with wrap-around. */
	public int stepIndex(int current, int max, int delta) {
		if (delta == 1) {
			current = (current == max) ? 0 : current + 1;
		} else {
			current = (current == 0) ? max : current - 1;
		}
		return current;
	}

	/** Move a scroll offset up/down clamped to {@code [0, max]}; updates the arrow {@code scrollState}. */
	public int stepClamped(int value, int max, int delta) {
		scrollState = 1;
		if (delta == 1) {
			if (value < max) value++;
			if (value == max) scrollState = 2;
		} else {
			if (value > 0) value--;
			if (value == 0) scrollState = 0;
		}
		return value;
	}

	// =====================================================================
	// Per-screen input handlers
	// =====================================================================

	/** Scroll the level text list. */
	public void handleEndingKey(int key) {
		switch (key) {
			case 512:
			case 32768:
			case 65536:
			case 2097152:
				if (scrollOffset + visibleRows < GameData.textLineCounts[endingIndex]) {
					// scroll one page down the level text
					scrollOffset += visibleRows;
					if (scrollOffset + visibleRows >= GameData.textLineCounts[endingIndex]) {
						hintBottom = textSelect;
					}
				} else {
					// last page reached — clear the save and return to the menu
					GameData.stage = -1;
					pendingLoad = false;
					storeReset = true;
					endingShown = false;
					hintTop = textSelect;
					hintBottom = textIntro;
					GameData.saveExists = false;

					try {
						RecordStore.deleteRecordStore(GameData.dataFileName);
					} catch (Exception ignored) {
					}
				}
				break;
			default:
				break;
		}
	}

	/** Intro pages: advance the two message pages, then enter the menu. */
	public void handleIntroKey(int key) {
		if (loadStep <= 2) {
			return;
		}
		switch (key) {
			case 16384:
			case 32768:
			case 65536:
			case 2097152:
			case 4194304:
				if (tapCount < 2) {
					tapCount++;
					frameTimer = 0;
				} else if (readyStep == 0) {
					readyStep = loadStep;
					progressPercent = 0;
					introDone = true;
					hintTop = textSelect;
					hintBottom = 0;
					screenState = 1;
				}
				break;
			default:
				break;
		}
	}

	// Exit screen: these keys quit the application.
	public void handleExitKey(int key) {
		switch (key) {
			case 16384:
			case 4194304:
				AppHost.getApp().notifyDestroyed();
				Sphinx.host.setScreen(null);
				break;
			default:
				break;
		}
	}

	/** Main menu key handling. */
	public void handleMainMenuKey(int key) {
		switch (key) {
			case 512:
			case 32768:
			case 65536:
			case 2097152:
				switch (menuCursor) {
					case 0:
						if (GameData.saveExists) {
							screenState = 3;
							if (newGamePromptLineCount == 0) {
								newGamePromptLineCount = GameCanvas2.layoutText(GameCanvas.levelData, textNewGamePrompt,
										1, newGamePromptLines, null, 10, widthPercent(85));
							}
						} else {
							startNewGame();
						}
						break;
					case 1:         // Continue
						screenState = 4;
						screenState = 2;
						loadSave(true);
						startLoad(true, GameData.stage);
						stopMusic();
						break;
					case 2:         // Sound On/Off toggle
						toggleSound();
						break;
					case 3:
						screenState = 5;
						hintTop = textBack;
						break;
					case 4:
						if (quitPromptLineCount == 0) {
							quitPromptLineCount = GameCanvas2.layoutText(GameCanvas.levelData, textQuitPrompt,
									1, quitPromptLines, null, 10, widthPercent(85));
						}
						screenState = 6;
						subCursor = 1;
						hintTop = textBack;
						break;
					case 5:
						screenState = 10;
						hintBottom = 0;
						hintTop = textOptions;
						break;
					default:
						break;
				}
				break;
			case 16384:
			case 4194304:
				if (quitPromptLineCount == 0) {
					quitPromptLineCount = GameCanvas2.layoutText(GameCanvas.levelData, textQuitPrompt,
							1, quitPromptLines, null, 10, widthPercent(85));
				}
				screenState = 6;
				subCursor = 1;
				hintTop = textBack;
				break;
			default:
				break;
		}
	}

	/** Toggle background music on/off. */
	public void toggleSound() {
		if (GameData.soundOff) {
			// Sound was off — turn it on, restart music, and give audio a moment to start.
			GameData.soundOff = false;
			menuItems[2] = 238 + AppHost.readShort(GameCanvas.levelData, 46);
			playMusic(GameData.defaultResourcePath);
			busy = true;
			resumeMusic();
			lastTick = System.currentTimeMillis() + pauseMillis;
			while (lastTick > System.currentTimeMillis()) {
				// spin-wait for audio to spin up
			}
			busy = false;
			
		} else {
			// Sound was on — turn it off and stop music.
			GameData.soundOff = true;
			menuItems[2] = 238 + AppHost.readShort(GameCanvas.levelData, 66);
			stopMusic();
		}
	}

	/** Starts a brand-new game. */
	public void startNewGame() {
		screenState = 2;
		GameData.selectedRow = 0;
		GameData.counters[0] = 0;
		GameData.counters[1] = 0;
		GameData.weaponIndex = 0;
		GameData.playerStats[0] = 20;
		GameData.playerStats[1] = 0;
		GameData.playerStats[2] = 0;
		GameCanvas2.resetEnergy();
		GameData.continues = 0xC;
		GameData.coinRewards = 0;
		GameData.keyFound = false;
		GameCanvas2.menuOpen = false;
		GameCanvas2.helpOpen = false;
		GameCanvas2.quitPromptOpen = false;
		GameData.coinMessageShown = false;
		stopMusic();
		GameData.stepExits[0] = -1;
		startLoad(true, 0);
	}

	/** Sub-item menu: on the first item start a new game, otherwise back. */
	public void handleSubKey(int key) {
		switch (key) {
			case 512:
			case 32768:
			case 65536:
			case 2097152:
				if (slotCursor == 0) {
					startNewGame();
				} else {
					screenState = 2;
					hintTop = textSelect;
				}
				break;
			case 16384:
			case 4194304:
				screenState = 2;
				hintTop = textSelect;
				break;
			default:
				break;
		}
	}

	/** Options sub-menu: opens one of the three scrolling text screens. */
	public void handleOptionKey(int key) {
		switch (key) {
			case 512:
			case 32768:
			case 65536:
			case 2097152:
				computeRows(1);
				switch (optionCursor) {
					case 0:
						screenState = 7;
						hintTop = textBack;
						hintBottom = 0;
						scrollOffset = 0;
						scrollState = 0;
						break;
					case 1:
						screenState = 8;
						hintTop = textBack;
						hintBottom = 0;
						scrollOffset = 0;
						scrollState = 0;
						break;
					case 2:
						screenState = 9;
						hintTop = textBack;
						hintBottom = 0;
						scrollOffset = 0;
						scrollState = 0;
						break;
					default:
						break;
				}
				break;
			case 16384:
			case 4194304:
				screenState = 2;
				hintTop = textSelect;
				break;
			default:
				break;
		}
	}

	/** Picks the tile sheet of the stage. */
	public static void setTileSheet(int stage) {
		if (stage < 4) {
			GameData.tileSheetIndex = 2;
		} else if (stage >= 4 && stage < 9) {
			GameData.tileSheetIndex = 0;
		} else {
			GameData.tileSheetIndex = 1;
		}
	}

	// =====================================================================
	// Level loading
	// =====================================================================

	/** Creates the game screen and immediately persists the save. */
	public void createGame() {
		GameData.playScreen = new GameCanvas2();
		GameData.playScreen.loadImages();
		saveState();
		setTileSheet(GameData.stage);
	}

	/** One stage of the staged level-load pipeline. */
	public void advanceLoad() {
		switch (loadStage) {
			case 1:
				createGame();
				break;
			case 2:
				GameCanvas2.loadLevel(GameData.stage);
				break;
			case 3:
				GameData.playScreen.loadStage();
				break;
			case 4:
				GameData.playScreen.updateStage();
				break;
			case 5:
				GameData.playScreen.onStart();
				break;
			case 6:
				Sphinx.host.setScreen(GameData.playScreen);
				GameCanvas2.menuOpen = false;
				inputLocked = false;
				break;
			default:
				break;
		}
		loadStage++;
		loadPercent = loadStage * 100 / 6;
	}

	// 语言选择
	public void handleLanguageKey(int key) {
		switch (key) {
			case 512:
			case 32768:
			case 65536:
			case 2097152:
				loadLanguage();
				break;
			case 16384:
			case 4194304:
				AppHost.getApp().notifyDestroyed();
				Sphinx.host.setScreen(null);
				break;
			default:
				break;
		}
	}

	/** Back/exit screen keys: Back returns to the menu, Exit quits the app. */
	public void handleBackKey(int key) {
		switch (key) {
			case 512:
			case 32768:
			case 65536:
			case 2097152:
				if (subCursor == 0) {
					if (GameData.saveExists) {
						saveState();
					}
					AppHost.getApp().notifyDestroyed();
					Sphinx.host.setScreen(null);
				} else {
					screenState = 2;
					hintTop = textSelect;
				}
				break;
			case 16384:
			case 4194304:
				screenState = 2;
				hintTop = textSelect;
				break;
			default:
				break;
		}
	}

	/** Screen 7: just Back. */
	public void handleStatsKey(int key) {
		switch (key) {
			case 16384:
			case 4194304:
				screenState = 5;
				hintTop = textBack;
				hintBottom = textIntro;
				break;
			default:
				break;
		}
	}

	/** Screen 9: just Back. */
	public void handleScoreKey(int key) {
		switch (key) {
			case 16384:
			case 4194304:
				screenState = 5;
				hintTop = textBack;
				hintBottom = textIntro;
				break;
			default:
				break;
		}
	}

	/** Screen 8: just Back. */
	public void handleHelpKey(int key) {
		switch (key) {
			case 16384:
			case 4194304:
				screenState = 5;
				hintTop = textBack;
				hintBottom = textIntro;
				break;
			default:
				break;
		}
	}

	// =====================================================================
	// Rendering helpers
	// =====================================================================

	/** Draw the asset-loading progress bar and percent. */
	public void drawLoading(Graphics g) {
		AppHost.setFontSize(1);
		fillScreen(g, 0, 0, 0);
		drawBanner(g);
		textLoading = 238 + AppHost.readShort(GameCanvas.levelData, 108);
		int labelWidth = AppHost.measureText(GameCanvas.levelData, textLoading);
		int labelX = SceneView.viewWidth / 2 - labelWidth / 2;
		int labelY = SceneView.viewHeight / 2 - AppHost.lineHeight(1);
		AppHost.drawText(g, GameCanvas.levelData, textLoading, labelX, labelY, 0, 4 | 16);
		String percentText = String.valueOf(progressPercent);
		String percentLabel = new StringBuffer().append(percentText).append(" %\u0000").toString();
		byte[] percentBytes = percentLabel.getBytes();
		byte textOffset = 0;
		int percentWidth = AppHost.measureText(percentBytes, textOffset);
		int percentX = SceneView.viewWidth / 2 - percentWidth / 2;
		int barY = SceneView.viewHeight / 2 + 2;
		drawProgressBar(g, scaleWidth(10), barY, widthPercent(80), AppHost.lineHeight(1) + 4, progressPercent, 417115249, 510414631);
		AppHost.drawText(g, percentBytes, textOffset, percentX, barY + 4, 0, 4 | 16);
	}

	/** Draw a percent progress bar. */
	public void drawProgressBar(Graphics g, int x, int y, int w, int h, int p,  int border, int fill) {
		int fillW = w * p / 100;
		g.setColor(fill);
		g.fillRect(x, y, fillW, h);
		g.setColor(border);
		g.drawRect(x, y, w, h);
	}

	/** Render a full-screen scrolling text blob. */
	public void drawScrollText(Graphics g) {
		fillScreen(g, 0, 0, 0);
		drawBanner(g);
		int x = scaleWidth(5);
		int y = baseY;
		AppHost.setFontSize(1);
		for (int i = scrollOffset; i < GameData.textLineCounts[endingIndex]; i++) {
			if (y <= remainingHeight(1)) {
				AppHost.drawText(g, GameCanvas.levelData, GameData.textLines[endingIndex][i], x, y, 0, 0);
				y += AppHost.lineHeight(1);
			} else {
				i = GameData.textLineCounts[endingIndex];
			}
		}
		drawHints(g);
	}

	// loading text in the bottom-right corner while a level loads in the background
	public void drawLoadingLabel(Graphics g) {
		fillScreen(g, 0, 0, 0);
		AppHost.setFontSize(1);
		int textWidth = AppHost.measureText(GameCanvas.levelData, textLoading);
		int x = SceneView.viewWidth - textWidth;
		int y = SceneView.viewHeight - AppHost.lineHeight(1);
		AppHost.drawText(g, GameCanvas.levelData, textLoading, x, y, 0, 4 | 16);
	}

	/** Fill the whole screen with a solid RGB colour. */
	public void fillScreen( Graphics g, int red, int green, int blue) {
		g.setColor(red, green, blue);
		g.fillRect(0, 0, SceneView.viewWidth, SceneView.viewHeight);
	}

	// 背景
	/** Draw the animated background tiles. */
	public void drawBackground(Graphics g) {
		int tile = 0;
		for (int i = 0; i < 2; i++) {
			tile += i * 32;
			bgSprite.posX = SceneView.viewWidth - 64;
			bgSprite.posY = SceneView.viewHeight - baseY - 64 + tile;
			bgSprite.setFrameOrder(AppHost.frameOrder(1, i));
			bgSprite.draw(g);
			bgSprite.posX = SceneView.viewWidth - 128;
			bgSprite.posY = SceneView.viewHeight - baseY - 64 + tile;
			bgSprite.setFrameOrder(AppHost.frameOrder(0, i));
			bgSprite.draw(g);
		}
	}

	// logo bar
	/** Draw the decorative logo bar along top and bottom edges. */
	public void drawBanner( Graphics g) {
		int centreX = SceneView.viewWidth / 2 - bottomBar.width / 2;
		int bottomY = SceneView.viewHeight - bottomBar.height;

		bottomBar.setFrameIndex(0);
		bottomBar.posX = centreX;
		bottomBar.posY = 0;
		bottomBar.draw(g);

		bottomBar.setFrameIndex(1);
		bottomBar.posY = bottomY;
		bottomBar.draw(g);

		bottomBar.posX = centreX - bottomBar.width;
		bottomBar.draw(g);

		bottomBar.posY = 0;
		bottomBar.draw(g);

		bottomBar.posX = centreX + bottomBar.width;
		bottomBar.draw(g);

		bottomBar.posY = bottomY;
		bottomBar.draw(g);
	}

	// corner symbol animation
	/** Draw the animated symbol on the right edge. */
	public void drawCorner(Graphics g) {
		int x = SceneView.viewWidth - logoImage.getWidth();
		int y = SceneView.viewHeight / 2 - 20;
		AnimatedSprite cornerSprite;
		switch (GameCanvas2.stageMode) {
			case 0:
				cornerSprite = iconA;
				break;
			default:
				cornerSprite = iconB;
				break;
		}
		g.drawImage(logoImage, x, y, 0);
		g.drawImage(badgeImage, x + 11, y + 30, 0);
		cornerSprite.posX = x;
		cornerSprite.posY = y + badgeImage.getHeight();
		cornerSprite.draw(g);
	}


	/** Draw the currently active menu (main / option / slot / scroll screens). */
	public void drawMenu( Graphics g) {
		int centerX = SceneView.viewWidth / 2;      // 屏宽一半
		int y = baseY;
		AppHost.setFontSize(0);
		int rowStep = AppHost.lineHeight(0) + 2;
		switch (screenState) {
            case 2:

				// 绘制主菜单
				for (int item = 0; item < 5; item++) {
					if (item == 1 && !GameData.saveExists) {
						item++;            // 跳过继续
					}
					AppHost.drawText(g, GameCanvas.levelData, menuItems[item], centerX - AppHost.measureText(GameCanvas.levelData, menuItems[item]) / 2, y, 0, 0);
					if (menuCursor == item) {
						g.drawImage(cursorImage, centerX - AppHost.measureText(GameCanvas.levelData, menuItems[item]) / 2 - (cursorImage.getWidth() + 5), y, 0);
					}
					y += rowStep;
				}
				break;
			case 3: {
				drawItemList(g, newGamePromptLines, newGamePromptLineCount, slotCursor);
				break;
			}
			case 5: {
				for (int item = 0; item < 3; item++) {
					AppHost.drawText(g, GameCanvas.levelData, optionItems[item], centerX - AppHost.measureText(GameCanvas.levelData, optionItems[item]) / 2, y, 0, 0);
					if (optionCursor == item) {
						g.drawImage(cursorImage, centerX - AppHost.measureText(GameCanvas.levelData, optionItems[item]) / 2 - (cursorImage.getWidth() + 5), y, 0);
					}
					y += rowStep;
				}
				break;
			}
			case 6: {
				drawItemList(g, quitPromptLines, quitPromptLineCount, subCursor);
				break;
			}
			case 7: {
				drawCredits(g);
				break;
			}
			case 9: {
				int row = 0;
				AppHost.setFontSize(1);
				for (int line = scrollOffset; line < lineCount; line++) {
					int lineX;
					if (line == 0) {
						lineX = scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, lineIdsB[line]) / 2;
					} else {
						lineX = scaleWidth(5);
					}
					int lineY = baseY + row++ * AppHost.lineHeight(1);
					if (lineY <= remainingHeight(1)) {
						AppHost.drawText(g, GameCanvas.levelData, lineIdsB[line], lineX, lineY, 0, 0);
					} else {
						line = lineCount;
					}
				}
				drawArrow(g);
				break;
			}
			case 8: {
				int row = 0;
				AppHost.setFontSize(1);
				for (int line = scrollOffset; line < 32; line++) {
					int lineX;
					if (line == 0) {
						lineX = scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, lineIdsC[line]) / 2;
					} else {
						lineX = scaleWidth(5);
					}
					int lineY = baseY + row++ * AppHost.lineHeight(1);
					if (lineY <= remainingHeight(1)) {
						AppHost.drawText(g, GameCanvas.levelData, lineIdsC[line], lineX, lineY, 0, 0);
					} else {
						line = 32;
					}
				}
				drawArrow(g);
				break;
			}
		}
	}


	// 绘制列表
	public void drawItemList( Graphics g, int[] textIndices, int menuCount, int selected) {
		AppHost.setFontSize(1);
		int boxHeight = menuCount * AppHost.lineHeight(1) + 3 * AppHost.lineHeight(1);
		drawRoundBox(g, scaleWidth(5), scaleHeight(22), widthPercent(90), boxHeight, 417115249, 510414631);
		int row;
		for (row = 0; row < menuCount; row++) {
			AppHost.drawText(g, GameCanvas.levelData, textIndices[row], scaleWidth(5) + 5, scaleHeight(22) + row * AppHost.lineHeight(1) + 5, 0, 0);
		}
		AppHost.drawText(g, GameCanvas.levelData, textBackLabel, scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, textBackLabel) / 2, scaleHeight(22) + row * AppHost.lineHeight(1) + scaleHeight(5), 0, 0);
		AppHost.drawText(g, GameCanvas.levelData, textExitLabel, scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, textExitLabel) / 2, scaleHeight(22) + (row + 1) * AppHost.lineHeight(1) + scaleHeight(5), 0, 0);
		if (selected == 0) {
			g.drawImage(cursorImage, scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, textBackLabel) / 2 - (cursorImage.getWidth() + 5), scaleHeight(22) + row * AppHost.lineHeight(1) + scaleHeight(5) - 5, 0);
		} else {
			g.drawImage(cursorImage, scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, textExitLabel) / 2 - (cursorImage.getWidth() + 5), scaleHeight(22) + (row + 1) * AppHost.lineHeight(1) + scaleHeight(5) - 5, 0);
		}
	}


	/** Language selection screen state. */
	private static boolean languageMode = false;
	private static int[][] languageRows = new int[5][3];
	private static int languageCursor = 0;

	/** Draw the five-row language list with the selected row's two labels at the bottom. */
	public void drawLanguageList( Graphics g) {
		AppHost.setFontSize(1);
		int centerX = SceneView.viewWidth / 2;
		int startY = SceneView.viewHeight / 2 - 5 * AppHost.lineHeight(1) / 2;
		fillScreen(g, 0, 0, 0);
		g.setColor(205, 74, 30);
		g.fillRect(0, startY + languageCursor * AppHost.lineHeight(1), SceneView.viewWidth, AppHost.lineHeight(1));
		int x = centerX - AppHost.measureText(GameCanvas.commonData, languageRows[0][0]) / 2;
		for (int i = 0; i < 5; i++) {
			AppHost.drawText(g, GameCanvas.commonData, languageRows[i][0], x, startY + i * AppHost.lineHeight(1), 0, 0);
		}
		AppHost.drawText(g, GameCanvas.commonData, languageRows[languageCursor][1],
				SceneView.viewWidth - (AppHost.measureText(GameCanvas.commonData, languageRows[languageCursor][1])
						+ scaleWidth(5)), SceneView.viewHeight - AppHost.lineHeight(1), 0, 0);
		AppHost.drawText(g, GameCanvas.commonData, languageRows[languageCursor][2], scaleWidth(5),
				SceneView.viewHeight - AppHost.lineHeight(1), 0, 0);
	}

	/** Load the data blob matching the selected language and lowercase its menu texts. */
	public void loadLanguage() {
		switch (languageCursor) {
			case 1:
				GameCanvas.allocateBuffer(2, 0x1258);
				AppHost.loadDataFile("/data-fr.bin", GameCanvas.levelData, true);
				break;
			case 2:
				GameCanvas.allocateBuffer(2, 0x11CB);
				AppHost.loadDataFile("/data-it.bin", GameCanvas.levelData, true);
				break;
			case 3:
				GameCanvas.allocateBuffer(2, 0x128C);
				AppHost.loadDataFile("/data-de.bin", GameCanvas.levelData, true);
				break;
			case 4:
				GameCanvas.allocateBuffer(2, 0x11F8);
				AppHost.loadDataFile("/data-es.bin", GameCanvas.levelData, true);
				break;
			default:
				GameCanvas.allocateBuffer(2, 0x10B0);
				AppHost.loadDataFile("/data-en.bin", GameCanvas.levelData, true);
				break;
		}
		languageMode = false;
		lowercaseMenuTexts();
	}

	/** Render the scrolling text of screen 7. */
	public void drawCredits(Graphics g) {
		int row = 0;
		AppHost.setFontSize(1);
		for (int line = scrollOffset; line < 18; line++) {
			int lineX;
			if (line == 0) {
				lineX = scaleWidth(50) - AppHost.measureText(GameCanvas.levelData, lineIdsA[line]) / 2;
			} else {
				lineX = scaleWidth(5);
			}
			int lineY = baseY + row++ * AppHost.lineHeight(1);
			if (lineY <= remainingHeight(1)) {
				AppHost.drawText(g, GameCanvas.levelData, lineIdsA[line], lineX, lineY, 0, 0);
			} else {
				line = 18;
			}
		}
		drawArrow(g);
	}

	/** Draw the scroll-up/down arrows at the bottom for the scrolling screens. */
	public void drawArrow(Graphics g) {
		arrowSprite.posY = SceneView.viewHeight - baseY;
		switch (scrollState) {
			case 0:
				arrowSprite.posX = SceneView.viewWidth / 2 - arrowSprite.width / 2;
				arrowSprite.setFrameIndex(0);
				arrowSprite.draw(g);
				break;
			case 1:
				arrowSprite.posX = SceneView.viewWidth / 2 - arrowSprite.width;
				arrowSprite.setFrameIndex(0);
				arrowSprite.draw(g);
				arrowSprite.posX = SceneView.viewWidth / 2;
				arrowSprite.setFrameIndex(1);
				arrowSprite.draw(g);
				break;
			case 2:
				arrowSprite.posX = SceneView.viewWidth / 2 - arrowSprite.width / 2;
				arrowSprite.setFrameIndex(1);
				arrowSprite.draw(g);
				break;
			default:
				break;
		}
	}

	// =====================================================================
	// Layout / measurement helpers
	// =====================================================================

	public static int scaleWidth(int percent) {
		return percent * SceneView.viewWidth / 100;
	}

	public static int scaleHeight(int percent) {
		return percent * SceneView.viewHeight / 100;
	}

	public static int widthPercent(int percent) {
		return scaleWidth(percent);
	}

	public static int heightPercent(int percent) {
		return scaleHeight(percent);
	}

	public static int remainingHeight(int fontSize) {
		int gap = 0;
		if(baseY < AppHost.lineHeight(fontSize)){
			gap = AppHost.getExtraHeight(fontSize);
		}
		return SceneView.viewHeight - baseY - AppHost.lineHeight(fontSize) - gap;
	}

	/** Recomputes how many text lines fit between the banners at the given font size. */
	public static void computeRows(int fontSize) {
		int gap = 0;
		if(baseY < AppHost.lineHeight(fontSize)){
			gap = AppHost.getExtraHeight(fontSize);
		}
		visibleRows = (SceneView.viewHeight - 2 * baseY - gap) / AppHost.lineHeight(fontSize);
	}

	// =====================================================================
	// drawing primitives
	// =====================================================================

	/** Draw the top/bottom soft-key hint text boxes. */
	public void drawHints( Graphics g) {
		int textSize = 1;
		if (hintTop != 0) {
			AppHost.drawTextBox(g, GameCanvas.levelData, hintTop, textSize, false, 510414631, 417115249, 2);
		}
		if (hintBottom != 0) {
			AppHost.drawTextBox(g, GameCanvas.levelData, hintBottom, textSize, true, 510414631, 417115249, 2);
		}
	}


	/** Draw a filled rounded rect with a coloured border. */
	public static void drawRoundBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
		g.setColor(border);
		g.fillRoundRect(x, y, w, h, 20, 20);
		g.setColor(fill);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 20, 20);
	}

	/** Draw the current intro page. */
	public void drawIntroPage(Graphics g) {
		int pageImage ;
		if (tapCount == 0) {
			fillScreen(g, 179, 0, 0);    // red
			pageImage = 2;
		} else {
			fillScreen(g, 0, 0, 0);      // black
			pageImage = 3;
		}
		g.drawImage(GameData.iconImages[pageImage], SceneView.viewWidth / 2 - GameData.iconImages[pageImage].getWidth() / 2, SceneView.viewHeight / 2 - GameData.iconImages[pageImage].getHeight() / 2, 0);
		frameTimer += GameCanvas.frameDelay;
	}

	// =====================================================================
	// level text loading
	// =====================================================================

	/** Lays out the scrolling text for the rewards won into {@code GameData.textLines}. */
	public static void loadEndingText() {
		hintTop = 0;
		hintBottom = textMusic;
		endingShown = true;
		computeRows(1);
		scrollOffset = 0;
		if (GameData.coinRewards == 3) {
			endingIndex = 3;
		} else {
			endingIndex = 4;
		}
		int textIndex = 238 + AppHost.readShort(GameCanvas.levelData, 0 + endingIndex * 2);
		if (GameData.textLineCounts[endingIndex] == 0) {
			GameData.textLineCounts[endingIndex] = GameCanvas2.layoutText(GameCanvas.levelData, textIndex, 1, GameData.textLines[endingIndex], null, 30, widthPercent(90));
		}
	}

	/** Lowercases a fixed set of text entries of the level data. */
	public void lowercaseMenuTexts() {
		lowercaseRange(238, GameCanvas.levelData, 0, 21);
		lowercaseRange(238, GameCanvas.levelData, 0, 22);
		lowercaseRange(238, GameCanvas.levelData, 0, 23);
		lowercaseRange(238, GameCanvas.levelData, 0, 33);
		lowercaseRange(238, GameCanvas.levelData, 0, 24);
		lowercaseRange(238, GameCanvas.levelData, 0, 25);
		lowercaseRange(238, GameCanvas.levelData, 0, 29);
		lowercaseRange(238, GameCanvas.levelData, 0, 30);
		lowercaseRange(238, GameCanvas.levelData, 0, 31);
		lowercaseRange(238, GameCanvas.levelData, 0, 49);
		lowercaseRange(238, GameCanvas.levelData, 0, 27);
		lowercaseRange(238, GameCanvas.levelData, 0, 28);
		lowercaseRange(238, GameCanvas.levelData, 0, 50);
		lowercaseRange(238, GameCanvas.levelData, 0, 51);
		lowercaseRange(238, GameCanvas.levelData, 0, 52);
	}

	/** Converts the uppercase ASCII letters of the zero-terminated text that table entry {@code entry} points to into lowercase. */
	public void lowercaseRange(int base, byte[] data, int tableOffset, int entry) {
		int pos = base + AppHost.readShort(data, tableOffset + entry * 2);
		while (data[pos] != 0) {
			if (data[pos] >= 65 && data[pos] <= 90) {
				data[pos] += 32;
			}
			pos++;
		}
	}

	/** Snapshots all string-table indices from the current level data. */
	public static void initTextIndices() {
		menuItems = new int[5];
		menuItems[0] = 238 + AppHost.readShort(GameCanvas.levelData, 42);
		menuItems[1] = 238 + AppHost.readShort(GameCanvas.levelData, 44);
		if (!GameData.soundOff) {
			menuItems[2] = 238 + AppHost.readShort(GameCanvas.levelData, 46);
		} else {
			menuItems[2] = 238 + AppHost.readShort(GameCanvas.levelData, 66);
		}
		menuItems[3] = 238 + AppHost.readShort(GameCanvas.levelData, 48);
		menuItems[4] = 238 + AppHost.readShort(GameCanvas.levelData, 50);
		optionItems = new int[3];
		optionItems[0] = 238 + AppHost.readShort(GameCanvas.levelData, 58);
		optionItems[1] = 238 + AppHost.readShort(GameCanvas.levelData, 60);
		optionItems[2] = 238 + AppHost.readShort(GameCanvas.levelData, 62);
		textIntro = 238 + AppHost.readShort(GameCanvas.levelData, 68);
		textSelect = 238 + AppHost.readShort(GameCanvas.levelData, 74);
		textBack = 238 + AppHost.readShort(GameCanvas.levelData, 72);
		textOptions = 238 + AppHost.readShort(GameCanvas.levelData, 76);
		textSound = 238 + AppHost.readShort(GameCanvas.levelData, 78);
		textMusic = 238 + AppHost.readShort(GameCanvas.levelData, 84);
		textQuitPrompt = 238 + AppHost.readShort(GameCanvas.levelData, 90);
		textNewGamePrompt = 238 + AppHost.readShort(GameCanvas.levelData, 92);
		textBackLabel = 238 + AppHost.readShort(GameCanvas.levelData, 94);
		textExitLabel = 238 + AppHost.readShort(GameCanvas.levelData, 96);
		hintTop = textSelect;
		hintBottom = textIntro;

		lineIdsA = new int[18];
		for (int index = 0; index < 18; index++) {
			lineIdsA[index] = 238 + AppHost.readShort(GameCanvas.levelData, 0 + (55 + index) * 2);
		}
		initLineIds();

		lineIdsC = new int[32];
		for (int index = 0; index < 32; index++) {
			lineIdsC[index] = 238 + AppHost.readShort(GameCanvas.levelData, 0 + (77 + index) * 2);
		}
		textLoading = 238 + AppHost.readShort(GameCanvas.levelData, 108);
	}

	/** Lays out the seven text blocks into one flat {@link #lineIdsB} array. */
	public static void initLineIds() {
		int blockCount = 7;
		int[] blockLengths = new int[blockCount];
		int titleText = 238 + AppHost.readShort(GameCanvas.levelData, 220);
		int total = 1;
		int maxLines = 60;
		int[][] blockLines = new int[blockCount][maxLines];
		int maxWidth = widthPercent(90);

		blockLengths[0] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 222), 1, blockLines[0], null, maxLines, maxWidth);
		total += blockLengths[0] + 1;

		blockLengths[1] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 224), 1, blockLines[1], null, maxLines, maxWidth);
		total += blockLengths[1] + 1;

		blockLengths[2] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 226), 1, blockLines[2], null, maxLines, maxWidth);
		total += blockLengths[2] + 1;

		blockLengths[3] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 228), 1, blockLines[3], null, maxLines, maxWidth);
		total += blockLengths[3] + 1;

		blockLengths[4] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 230), 1, blockLines[4], null, maxLines, maxWidth);
		total += blockLengths[4] + 1;

		blockLengths[5] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 232), 1, blockLines[5], null, maxLines, maxWidth);
		total += blockLengths[5] + 1;

		blockLengths[6] = GameCanvas2.layoutText(GameCanvas.levelData, 238 + AppHost.readShort(GameCanvas.levelData, 234), 1, blockLines[6], null, maxLines, maxWidth);
		total += blockLengths[6] + 1;

		lineIdsB = new int[total];
		int pos = 0;
		lineIdsB[pos] = titleText;
		pos++;
		for (int block = 0; block < blockCount; block++) {
			for (int line = 0; line < blockLengths[block]; line++) {
				lineIdsB[pos] = blockLines[block][line];
				pos++;
			}
			lineIdsB[pos] = 238 + AppHost.readShort(GameCanvas.levelData, 236);
			pos++;
		}
		lineCount = total;
	}

	/** Starts the background level-load pipeline; or when {@code stage == 100} starts the
	 * scrolling text screen. */
	public static void startLoad(boolean pending, int stage) {
		if (stage != 100) {
			pendingLoad = pending;
			GameData.stage = stage;
			loadStage = 0;
		} else if (!endingShown) {
			loadEndingText();
		}
	}

	/** Loads and loops the {@code name + ".mid"} (Content-Type {@code audio/midi}) asset into {@code GameData.musicPlayer} */
	public static void playMusic(String name) {
		String fileName = new StringBuffer().append(name).append(".mid").toString();
		if (!GameData.soundOff && GameData.musicPlayer == null) {
			try {
				GameData.musicPlayer =
						Manager. createPlayer(fileName.getClass(). getResourceAsStream(fileName),"audio/midi");
				GameData.musicPlayer.realize();
				GameData.musicPlayer.prefetch();
				GameData.musicPlayer.setLoopCount(-1);
			} catch (IOException ex) {
			} catch (MediaException ex) {
			}
		}
	}

	/** (Re)starts the current player if playback is enabled. */
	public static void resumeMusic() {
		if (!GameData.soundOff && GameData.musicPlayer != null) {
			try {
				GameData.musicPlayer.realize();
				GameData.musicPlayer.prefetch();
				GameData.musicPlayer.start();
			} catch (MediaException ex) {
			}
		}
	}

	/** Fully stops and closes the player, then collects it. */
	public static void stopMusic() {
		if (GameData.musicPlayer != null) {
			try {
				GameData.musicPlayer.stop();
				GameData.musicPlayer.close();
				GameData.musicPlayer = null;
				System.gc();
			} catch (MediaException ex) {
			}
		}
	}

	// 存档
	/** Loads the save record into the matching fields. */
	public static void loadSave(boolean loadPageSize) {
		byte[] buffer = new byte[10];
		RecordStore store = null;
		try {
			try {
				GameData.saveExists = false;
				store = RecordStore.openRecordStore(GameData.dataFileName, false);
				store.getRecord(1, buffer, 0);
				GameData.stage = buffer[0];
				store.getRecord(2, buffer, 0);
				GameData.hitPoints = buffer[0];
				store.getRecord(3, buffer, 0);
				GameData.selectedRow = buffer[0];
				store.getRecord(4, buffer, 0);
				GameData.counters[0] = buffer[0];
				GameData.counters[1] = buffer[1];
				store.getRecord(5, buffer, 0);
				GameData.weaponIndex = buffer[0];
				store.getRecord(6, buffer, 0);
				GameData.playerStats[0] = buffer[0];
				GameData.playerStats[1] = buffer[1];
				GameData.playerStats[2] = buffer[2];
				store.getRecord(7, buffer, 0);
				for (int i = 0; i < 8; i++) {
					GameData.stepExits[i] = buffer[i];
				}
				store.getRecord(8, buffer, 0);
				if (buffer[0] == 0) {
					GameData.keyFound = false;
				} else {
					GameData.keyFound = true;
				}
				store.getRecord(9, buffer, 0);
				if (!GameData.soundSettingLoaded) {                      // 是不是没加载过
					GameData.soundSettingLoaded = true;
					if (buffer[0] == 0) {
						GameData.soundOff = false;
					} else {
						GameData.soundOff = true;
					}
				}
				store.getRecord(10, buffer, 0);
				if (loadPageSize) {
					GameData.continues = buffer[0];
				}
				store.getRecord(11, buffer, 0);
				GameData.coinRewards = buffer[0];
				store.getRecord(12, buffer, 0);
				if (buffer[0] == 0) {
					GameData.coinMessageShown = false;
				} else {
					GameData.coinMessageShown = true;
				}
				GameData.saveExists = true;
				return;
			} catch (Exception ex) {
				ex.toString();
				throw ex;
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreFullException ex) {
		} catch (Exception ex) {
			try {
				RecordStore.deleteRecordStore(GameData.dataFileName);
			} catch (RecordStoreException deleteEx) {
			}
		}
	}

	/** Serialises all menu-state fields into the save record store (overwriting any previous record). */
	public static void saveState() {
		byte[] buffer = new byte[10];
		try {
			RecordStore.deleteRecordStore(GameData.dataFileName);
		} catch (RecordStoreNotFoundException ex) {
		} catch (Exception ex) {
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(GameData.dataFileName, true);
			buffer[0] = (byte) GameData.stage;
			store.addRecord(buffer, 0, 1);
			buffer[0] = (byte) GameData.hitPoints;
			store.addRecord(buffer, 0, 1);
			buffer[0] = (byte) GameData.selectedRow;
			store.addRecord(buffer, 0, 1);
			buffer[0] = (byte) GameData.counters[0];
			buffer[1] = (byte) GameData.counters[1];
			store.addRecord(buffer, 0, 2);
			buffer[0] = (byte) GameData.weaponIndex;
			store.addRecord(buffer, 0, 1);
			buffer[0] = (byte) GameData.playerStats[0];
			buffer[1] = (byte) GameData.playerStats[1];
			buffer[2] = (byte) GameData.playerStats[2];
			store.addRecord(buffer, 0, 3);
			int i = 0;
			while (true) {
				if (i >= 8) {
					store.addRecord(buffer, 0, 8);
					if (GameData.keyFound) {
						buffer[0] = 1;
					} else {
						buffer[0] = 0;
					}
					store.addRecord(buffer, 0, 1);
					if (GameData.soundOff) {
						buffer[0] = 1;
					} else {
						buffer[0] = 0;
					}
					store.addRecord(buffer, 0, 1);
					buffer[0] = (byte) GameData.continues;
					store.addRecord(buffer, 0, 1);
					buffer[0] = (byte) GameData.coinRewards;
					store.addRecord(buffer, 0, 1);
					if (GameData.coinMessageShown) {
						buffer[0] = 1;
					} else {
						buffer[0] = 0;
					}
					store.addRecord(buffer, 0, 1);
					GameData.saveExists = true;
					break;
				}
				buffer[i] = GameData.stepExits[i];
				++i;
			}
		} catch (RecordStoreFullException ex) {
		} catch (RecordStoreException ex) {
		} catch (Exception ex) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
				} catch (Exception ex) {
				}

			}
		}
	}

	// ---- busy flag ----
	private static boolean busy = false;
}
