/*
 * Runs the game's screens as a state machine. runState switches on frameCounter, the current state
 * number. Each state reacts to a phase code: 0 sets it up, 1 runs a tick of logic and input, 2
 * paints with screenGraphics, 3 tears it down, and 4 and 5 switch input locking. In the menu
 * states, choosing a cell stores pendingAction and a target state in keyCode, and runPendingAction
 * fires once advanceTransition reports the transition done. Loading passes through state 4, which
 * draws a progress bar over currentMenu and then opens keyCode's state. All fields are static, so
 * every screen shares the same cursor, dialog and save variables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {
	/**
	 * The state that was active before the current one. Set-up phases check it to tell a fresh
	 * entry, such as from loading (4) or state 29, from a return out of the pause menu (13).
	 */
	private static int previousState;
	/**
	 * Despite its name, this holds the current state number that runState switches on.
	 */
	public static int frameCounter;
	/**
	 * The state being switched to. State 18 reads it on tear-down so that jumpFlag survives only
	 * when the next state is the pause menu, 13.
	 */
	private static int nextState;

	private static boolean flagQ;
	private static boolean flagR;

	public static int tickCount;

	/**
	 * Read by the splash state. Below 3500 it shows the first image, below 7000 the second, and
	 * otherwise the third; above 10500 the splash moves on to loading.
	 */
	private static int score;
	public static int pendingAction2;

	private static boolean inMenuMode;
	private static int[] levelData2;
	private static int[] defaultPositions;
	private static int[] frameSizes;
	private static int[] gameMenuItems;
	private static int[] itemFlags2;
	private static byte[] tileData;

	/**
	 * The table the loading state walks, whose length is the number of progress steps. Some checks
	 * compare it by reference with defaultPositions or gameMenuItems to decide whether settings
	 * are saved and a caption drawn.
	 */
	private static int[] currentMenu;

	/**
	 * Holds a target state number, not a key. Menu selections store the screen to open here, and
	 * the loading state calls setState with it when loading ends, then sets it to -1.
	 */
	private static int keyCode;

	/**
	 * Loading progress: animFrame counts finished steps out of animFrameCount. animating is set on
	 * entry, and the state leaves only once animDone is also true.
	 */
	private static int animFrame;
	private static int animFrameCount;
	private static boolean animating;
	private static boolean animDone;
	private static boolean vibrateEnabled;
	/**
	 * When vibrateEnabled is set, pendingTicks out of pendingTotal gives progress inside the
	 * current step, so the bar moves between step marks.
	 */
	private static int pendingTicks;

	private static int pendingTotal;
	private static byte[] keyMap;
	private static short[] itemIds;

	private static int[] itemCounts;
	private static byte[] itemFlags;
	private static int[] bonusTable;
	private static int[] cfgSlotsB;
	private static int[] cfgSlotsC;
	private static int[] cfgSlotsD;
	private static int[] cfgSlotsE;
	private static int[] cfgSlotsF;
	/**
	 * The cursor index saved per menu when its state tears down. Slot 0 is the main menu, 1 new
	 * game, 2 level select, 4 settings and the restart menu, and 5 the pause menu. Some selections
	 * zero a slot before opening that menu.
	 */
	private static int[] cursorPositions;
	/**
	 * The id of each menu cell. Menus mask it with 0xfffffff before comparing, so the top four
	 * bits play no part in matching ids.
	 */
	private static int[] cellValues;
	private static int cursor;

	/**
	 * Value 2 means a confirmation was started with startCommand, and menuState goes straight to
	 * 3. Other values first highlight the cell and set menuState to 2. runPendingAction receives
	 * this value along with keyCode and currentMenu.
	 */
	private static int pendingAction;
	private static int actionParam;

	private static boolean fastMode2;
	/**
	 * Set once a confirmation started by startCommand has an answer. Menus then read
	 * currentCommand to see which question it was and eventArg 1 for acceptance, and clear this
	 * flag.
	 */
	private static boolean isActive;

	private static int mode;

	private static int currentCommand;
	private static String statusText;

	private static int eventArg;
	private static boolean busy;

	private static int fontId;

	public static byte[] saveData;
	private static byte[] pendingBytes;

	public static int[] itemSlots;
	public static int level;
	private static int difficulty;
	private static boolean busy2;
	public static boolean autoAdvance;
	private static byte[] mapBytes;
	public static int elapsedTicks;

	public static int damageTotal;

	public static int frameSeed;

	public static boolean loadedFlag;

	private static short[][][] mapTiles;

	private static short[][][] frameData;
	private static FontRenderer[] images2;

	private static short[][] collisionMap;

	private static short[][] levelData;
	private static Config[] imageSets;
	/**
	 * While this is 2, the menus ignore the select and back keys. When it is 3, a finished
	 * transition runs the pending action.
	 */
	private static int menuState;
	private static int idleTicks;
	private static int focusIndex;

	private static boolean gameOver;

	private static boolean musicOn;
	private static boolean configured;

	private static boolean fxFlag;
	private static int colorMask;

	private static byte configByteA;
	private static byte configByteB;

	public static int[] defaultItems;
	private static byte flags;
	private boolean dirty;

	public static boolean debugMode;
	private static int[] cheatCodeRewind;
	private static int[] auxBuffer;
	private static int[] cheatCodeArmor;

	public static boolean dirty2;
	private static int swipeTimer;
	/**
	 * Set when the pause menu was opened from the dialog state 18, so resuming or going back
	 * returns to 18 instead of 17. State 18 clears it on leaving unless it is going to the pause
	 * menu.
	 */
	private static boolean jumpFlag;

	public static boolean dialogOpen;
	/**
	 * Ticks waited after a dialog page is fully shown before gameplay turns the page by itself.
	 */
	private static int textTick;

	/**
	 * Dialog phase in state 18. Mode 0 plays the opening engine animation, mode 2 shows and pages
	 * text, and mode 1 plays the closing animation and then returns to gameplay.
	 */
	private static int dialogMode;

	private static String[] dialogLines;
	private static int[] dialogTypes;

	/**
	 * Single-element arrays. dialogLineIndex[0] is the first wrapped line of the page on screen,
	 * and dialogCharPos[0] is how far the text reveal has got.
	 */
	private static int[] dialogLineIndex;
	private static int[] dialogCharPos;
	private static int dialogStep;

	private static int dialogIndex;
	private static int dialogCount;

	/**
	 * The animated panel shared by the menus and the dialog box. Menus create it on set-up and
	 * clear it on tear-down; gameplay and the dialog state create it when it is null.
	 */
	public static Config engine;
	private static boolean inHealing;

	private static byte[][][] mapData;
	public static boolean forceExit;

	private static boolean fastForward;
	private static int spriteTotal;
	private static int loadCounter;
	/**
	 * Blocks the redrawFlag path in gameplay from opening the pause menu again. Opening the pause
	 * and phase 5 set it, and phase 4 clears it.
	 */
	private static boolean inputLocked;
	private static Image[] images;

	public static FontRenderer[] fonts;

	private static String titleText;
	private static int cursorSlot2;
	private static int cursorPage;
	/**
	 * Draw phases paint only when needsRedraw or redrawFlag is true. Update phases set
	 * needsRedraw, and each draw clears it.
	 */
	private static boolean needsRedraw;

	public static int currentLevel;
	private static int savedFloor;

	/**
	 * While cameraLocked is set, this rises 5 per tick. Once it reaches 375 (at least 75 ticks),
	 * and getPosX() / 64 exceeds 2 with the objects idle, it resets and unlocks. When unlocked, it
	 * falls 5 per tick to a floor of -48.
	 */
	private static int cameraMaxX;
	public static boolean cameraLocked;

	private static Config layerD;

	public static Graphics screenGraphics = null;

	static int exitCode;
	private static boolean redrawFlag;

	/**
	 * Full-screen size used by the splash fill and the loading clip.
	 */
	static int screenWidth2 = 240;
	static int screenHeight2 = 320;

	private static MIDlet midlet;
	/**
	 * Set to 1 for as long as the loading state runs, and back to -1 when it ends.
	 */
	private static int fixedSleep = -1;
	static int frameDelta;

	static GameCanvas instance;
	private static String charset;

	/**
	 * Only the branch matching both frameCounter and code runs. States 3, 12, 14, 16 and 19 upward
	 * go to their own handlers. Any exception is caught and ends the call, leaving the fields as
	 * far as that phase got.
	 */
	private void runState(int code) {

		try {

			// A break leaves the switch and reaches the return after it, so it acts the same as
			// return.
			switch (frameCounter) {
				case 1: { // boot
					if (code == 0) {
						charset = "UTF-8";
						images = new Image[1];
						// These tables hold 75 entries each. This method uses fixed fonts slots 1,
						// 63 to 65 and 67.
						fonts = new FontRenderer[75];
						keyMap = new byte[75];
						itemIds = new short[75];
						itemFlags = new byte[53];

						musicOn = true;
						configured = true;
						fxFlag = false;
						inputLocked = false;
						loadCounter = 0;
						loadAppSettings();

						// Both 40-slot tables start with every slot null.
						mapTiles = new short[40][][];
						frameData = new short[40][][];
						for (int i = 0; i < 40; i++) {
							mapTiles[i] = null;
							frameData[i] = null;
						}

						images2 = new FontRenderer[5];
						for (int i = 0; i < 5; i++)
							images2[i] = null;

						collisionMap = null;
						levelData = null;
						imageSets = null;
						gameOver = false;

						// openResourceFile comes before createWidget and resetStage, both here and
						// in the splash state. images2[3] is the widget the loading state draws
						// its bar with.
						openResourceFile("/8");
						images2[3] = createWidget(3, 15, false, false);

						resetStage();
					}
					if (code == 1) {
						// Boot moves to the splash screen on its first logic tick.
						setState(2);
					}
					if (code == 4) { // paused
						inputLocked = false;
					}
					if (code == 5) { // resumed
						inputLocked = true;
					}
					return;
				}
				case 2: { // splash
					if (code == 0) {
						openResourceFile("/5");
						// The three splash images fill fonts slots 63 to 65, which the draw phase
						// picks from by score.
						fonts[63] = createWidget(0, 1, true, true);
						fonts[64] = createWidget(1, 1, true, true);
						fonts[65] = createWidget(2, 1, true, true);
						resetStage();
						needsRedraw = true;
					}
					if (code == 1) {
						// Once score passes 10500, currentMenu is set to levelData2 and the
						// loading state takes over.
						if (score > 10500) {
							currentMenu = levelData2;
							setState(4);
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						screenGraphics.setColor(-16777216);
						fillRectSoft(screenGraphics, 0, 0, screenWidth2, screenHeight2);
						// the splash image changes as time passes
						FontRenderer font;
						if (score < 3500)
							font = fonts[63];
						else if (score < 7000)
							font = fonts[64];
						else
							font = fonts[65];
						// The image is anchored at the screen centre, which is half of
						// screenWidth2 and screenHeight2.
						font.fillRoundedRect(screenGraphics, 0, screenWidth2 >> 1, screenHeight2 >> 1, 0, 0, 0);
						needsRedraw = false;
					}
					if (code == 3) {
						// Only slot 63 is dropped on tear-down; slots 64 and 65 stay filled.
						fonts[63] = null;
					}
					return;
				}

				case 3:
					runSoundOptions(code);
					return;

				case 4: { // loading screen
					if (code == 0) {
						setScroll(-1, -1, false);
						animDone = false;
						animating = true;
						animFrame = 0;
						// currentMenu must be non-null here, because its length sets how many
						// steps the bar is split into.
						animFrameCount = currentMenu.length;
						vibrateEnabled = false;

						stopTrack(0);
						fixedSleep = 1;
						// Settings are saved once when loading either game table. busy2 stays set
						// afterwards, and the main menu uses it to choose its layout.
						if ((currentMenu == defaultPositions || currentMenu == gameMenuItems) && !busy2) {
							busy2 = true;
							saveSettings();
						}
					}
					if (code == 3) {
						fixedSleep = -1;
						currentMenu = null;
					}
					if (code == 1) {
						// Loading finishes only when both flags hold. Until then, each tick calls
						// runStateStep.
						if (animating && animDone) {
							setState(keyCode);
							animating = false;
							keyCode = -1;
							stopAllTracks();
						} else {
							runStateStep();
						}
					}
					if (code == 2) {
						setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
						fillGradient(0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, -16447722, -12170155, 32);

						images2[3].fillRoundedRect(screenGraphics, 3, LayoutConstants.halfScreenWidth, LayoutConstants.screenHeight, 0, 0, 0);
						if (currentMenu == defaultPositions || currentMenu == gameMenuItems) {
							fonts[67].drawText(screenGraphics, getString2(38), LayoutConstants.halfScreenWidth, 30, 3);
						}

						// width of the progress bar
						int barWidth;
						// Example with screenCenter 200, animFrameCount 4 and animFrame 1: start
						// is 100, nextFrame is 3, end is 150 and span is 50. With pendingTicks 4
						// of pendingTotal 10, the width is 100 + 50*5/10 = 125, and it is capped
						// at end.
						if (vibrateEnabled && pendingTotal > 0) {
							int nextFrame = animFrame + 2 < animFrameCount ? animFrame + 2 : animFrameCount;
							int start = ScreenFlags.screenCenter * (animFrame + 1) / animFrameCount;
							int end = ScreenFlags.screenCenter * nextFrame / animFrameCount;
							int span = end - start;
							if ((barWidth = ScreenFlags.screenCenter * (animFrame + 1) / animFrameCount
									+ span * (pendingTicks + 1) / pendingTotal) > end) {
								barWidth = end;
							}
						} else {
							barWidth = ScreenFlags.screenCenter * (animFrame + 1) / animFrameCount;
						}

						// The width is clamped to the full bar, and a fixed 5 pixels is shown
						// during the first two ticks.
						if (barWidth > ScreenFlags.screenCenter)
							barWidth = ScreenFlags.screenCenter;

						if (tickCount < 2)
							barWidth = 5;

						// Frame 2 is drawn clipped to screenOffset + barWidth, so only the
						// finished part shows. The clip is then restored, and frame 1 is drawn at
						// the bar's leading edge.
						setClipRect(screenGraphics, 0, 0, ScreenFlags.screenOffset + barWidth, LayoutConstants.screenHeight);
						images2[3].fillRoundedRect(screenGraphics, 2, LayoutConstants.halfScreenWidth, LayoutConstants.screenHeight, 0, 0, 0);
						setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
						images2[3].fillRoundedRect(screenGraphics, 1, ScreenFlags.screenOffset + barWidth, LayoutConstants.screenHeight, 0, 0, 0);
					}
					return;
				}

				case 5: { // press-a-key screen
					if (code == 0) {
						setScroll(-1, -1, false);
						cursorSlot2 = 1;
						cursorPage = 0;
						refreshSoftkeys(0, true);
					}
					if (code == 1) {
						refreshSoftkeys(0, true);
						int key;
						// Only keys 5 and 11 move on to the main menu, state 6.
						if ((key = getHighestReleasedKey()) == 5 || key == 11) {
							playSoundEffect(34);
							setState(6);
						}
						needsRedraw = true;
					}
					if (code == 2) {
						clearPendingFor(0, 0, 0, 0);
						clearPendingFor(0, 2, 0, 0);
						// blinking prompt
						if ((System.currentTimeMillis() & 0x200L) != 0L) {
							// Bit 0x200 of the millisecond clock flips every 512 ms, so the prompt
							// is drawn for 512 ms and skipped for the next 512.
							drawTextBlock(getString2(222), mapTiles[0][1], 0, 0, -1, false);
							return;
						}
					}
					return;
				}

				case 6: { // main menu
					if (code == 0) {
						// Main menu set-up: loads menu 0 from bonusTable, drops any loaded save
						// bytes and builds a fresh engine panel.
						loadMenu(0, bonusTable, 9);
						setScroll(-1, -1, false);
						cursorSlot2 = 1;
						cursorPage = 0;
						needsRedraw = true;
						currentLevel = 0;
						pendingBytes = null;
						saveData = null;
						engine = null;
						(engine = new Config(images2[1], LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight)).setParam(51, 1);
						// busy2 triggers setItem(232, 111) and picks layout 12 instead of 2,
						// matching the frame chosen in the draw phase.
						if (busy2) {
							setItem(232, 111);
						}
						// Items 77 and 80 are removed or kept depending on what Platform reports.
						if (!Platform.isReady()) {
							deleteItem(77, true);
						} else {
							setItem(77, 77);
						}
						if (!Platform.isSupported()) {
							deleteItem(80, true);
						} else {
							setItem(80, 80);
						}
						stopAllTracks();
						if (busy2) {
							layoutMenu(0, 12, 0, 5, 0, 3);
						} else {
							layoutMenu(0, 2, 0, 5, 0, 3);
						}
						if (Platform.isSupported()) {
							// Copies row 6 of collisionMap into row 4 by reference. collisionMap
							// was set to null at boot, so it must be filled before this state
							// runs.
							collisionMap[4][3] = collisionMap[6][3];
						}
						resetStage2();
					}
					if (code == 3) {
						cursorPositions[0] = cursor;
						engine = null;
					}
					if (code == 1) {
						refreshSoftkeys(0, true);
						needsRedraw = true;
						// A confirmation answer has arrived. The softkey cursor is reset, and if
						// command 41 was accepted, exitCode becomes -1.
						if (isActive) {
							isActive = false;
							cursorPage = 0;
							cursorSlot2 = 1;
							if (currentCommand == 41 && eventArg == 1) {
								exitCode = -1;
								break;
							}
						} else {
							processEvents();
							// moveCursor returning true restarts the panel animation with param
							// 51.
							if (moveCursor()) {
								engine.setParam(51, 1);
							}
							int key = getHighestReleasedKey();
							// Select keys 18, 5 and 11 act only while menuState is not 2, so a
							// selection whose highlight is playing cannot be made again.
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								engine.setParam(51, 1);
								playSoundEffect(34);
								// Cell 232 starts a fresh run. Loading walks defaultPositions and
								// then opens state 17 when isFlagSet(0) is false, or 29 when it is
								// true.
								if ((cellValues[cursor] & 0xfffffff) == 232) {
									pendingAction = 1;
									currentMenu = defaultPositions;
									busy2 = true;
									autoAdvance = false;
									frameSeed = 0;
									currentLevel = 0;
									keyCode = !isFlagSet(0) ? 17 : 29;
									loadLevel();
									// A positive savedFloor overrides the level chosen above.
									if (savedFloor > 0) {
										currentLevel = savedFloor;
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 111) {
									pendingAction = 1;
									currentMenu = defaultPositions;
									autoAdvance = false;
									frameSeed = 0;
									byte[] record;
									byte lastLevel;
									// The common record counts as valid only if it exists, has at
									// least 21 bytes and starts with 1. Byte 6 then gives the
									// level, which gameplay writes there capped at 7. Otherwise a
									// default record is created and level 0 is used.
									if ((record = loadRecord("TDKM_COMMON")) != null && record.length >= 21 && record[0] == 1) {
										lastLevel = record[6];
									} else {
										createDefaultRecord();
										lastLevel = 0;
									}
									currentLevel = lastLevel;
									loadedFlag = true;
									keyCode = !isFlagSet(currentLevel) ? 17 : 29;
									loadLevel();
									damageTotal = 0;
									frameSeed = 0;
									elapsedTicks = 0;
									if (savedFloor > 0) {
										currentLevel = savedFloor;
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 284) {
									pendingAction = 4;
									keyCode = 7;
									cursorPositions[4] = 0;
									autoAdvance = false;
								} else if ((cellValues[cursor] & 0xfffffff) != 77 && (cellValues[cursor] & 0xfffffff) != 78
										&& (cellValues[cursor] & 0xfffffff) != 79) {
									if ((cellValues[cursor] & 0xfffffff) == 80) {
										// Cell 80 opens state 24 with inHealing set.
										inHealing = true;
										pendingAction = 4;
										keyCode = 24;
									} else if ((cellValues[cursor] & 0xfffffff) == 83) {
										pendingAction = 4;
										keyCode = 10;
										cursorPositions[4] = 0;
									} else if ((cellValues[cursor] & 0xfffffff) == 84) {
										pendingAction = 4;
										keyCode = 26;
									} else {
										if ((cellValues[cursor] & 0xfffffff) == 86) {
											// Cell 86 returns at once, which also skips the
											// transition check below for this tick.
											return;
										}
										if ((cellValues[cursor] & 0xfffffff) == 88) {
											// Cell 88 asks for confirmation command 41; accepting
											// it sets exitCode to -1.
											pendingAction = 2;
											startCommand(41, 0, true);
										}
									}
								} else {
									// Cells 77, 78 and 79 land here. They open state 24 like cell
									// 80, but with inHealing cleared.
									inHealing = false;
									pendingAction = 4;
									keyCode = 24;
								}
								// A confirmation skips the highlight and runs as soon as the
								// transition is done. Other choices highlight the cell, block
								// input through menuState 2 and set idleTicks to 500.
								if (pendingAction == 2) {
									menuState = 3;
								} else {
									applyHighlight();
									menuState = 2;
									idleTicks = 500;
								}
							} else if (menuState != 2 && key == 19) {
								pendingAction = 2;
								startCommand(41, 0, true);
								menuState = 3;
							}
						}
						// advanceTransition gets frameDelta each tick. When it returns true and
						// menuState is 3, the stored action runs.
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								runPendingAction(pendingAction, keyCode, currentMenu);
							}
						}
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						// Frame 10 is skipped while fastMode2 is set, and busy2 picks frame 12
						// over frame 2.
						drawFrames(1);
						engine.commit();
						engine.setDelay(frameDelta << 4);
						if (!fastMode2) {
							drawFrames(10);
						}
						if (busy2) {
							drawFrames(12);
						} else {
							drawFrames(2);
						}
						Platform.isReady();
						needsRedraw = false;
					}
					return;
				}

				case 7: { // new game menu
					if (code == 0) {
						loadMenu(1, cfgSlotsB, 9);
						setScroll(-1, -1, false);
						cursorSlot2 = 1;
						cursorPage = 0;
						needsRedraw = true;
						currentLevel = 0;
						pendingBytes = null;
						saveData = null;
						layoutMenu(1, 13, 0, 5, 0, 3);
						resetStage2();
						(engine = new Config(images2[1], LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight)).setParam(51, 1);
					}
					if (code == 3) {
						cursorPositions[1] = cursor;
						engine = null;
					}
					if (code == 1) {
						refreshSoftkeys(0, true);
						if (isActive) {
							isActive = false;
							cursorPage = 0;
							cursorSlot2 = 1;
							if (currentCommand == 44 && eventArg == 1) {
								// Accepting command 44 starts the game and zeroes the saved
								// level-select cursor.
								startNewGame();
								cursorPositions[2] = 0;
								break;
							}
						} else {
							if (moveCursor()) {
								engine.setParam(51, 1);
							}
							int key = getHighestReleasedKey();
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								engine.setParam(51, 1);
								playSoundEffect(34);
								if ((cellValues[cursor] & 0xfffffff) == 76) {
									// With busy2 set, cell 76 asks for confirmation 44 before
									// startNewGame; otherwise the game starts at once.
									if (busy2) {
										pendingAction = 2;
										startCommand(44, 0, true);
									} else {
										startNewGame();
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 63) {
									pendingAction = 4;
									keyCode = 8;
									cursorPositions[4] = 0;
								} else if ((cellValues[cursor] & 0xfffffff) == 64) {
									pendingAction = 4;
									keyCode = 30;
									cursorPositions[4] = 0;
								}
								if (pendingAction == 2) {
									menuState = 3;
								} else {
									applyHighlight();
									menuState = 2;
									idleTicks = 500;
								}
							} else if (menuState != 2 && key == 19) {
								playSoundEffect(33);
								setState(6);
							}
						}
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								runPendingAction(pendingAction, keyCode, currentMenu);
							}
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						drawFrames(3);
						engine.commit();
						engine.setDelay(frameDelta << 4);
						if (!fastMode2) {
							drawFrames(11);
						}
						drawFrames(13);
						needsRedraw = false;
					}
					return;
				}

				case 8: { // level select
					if (code == 0) {
						loadMenu(2, cfgSlotsC, 9);
						setScroll(-1, -1, false);
						cursorSlot2 = 1;
						cursorPage = 0;
						needsRedraw = true;
						currentLevel = 0;
						pendingBytes = null;
						saveData = null;
						// The third layout argument is 0 when slot 0 is marked, and 4 otherwise.
						layoutMenu(2, 19, isSlotMarked(0) ? 0 : 4, 5, 0, 3);
						resetStage2();

						// only the levels reached so far stay selectable
						for (int i = 0; i < cfgSlotsC.length; i++) {
							// Cells past itemSlots[0] are removed. For example, with itemSlots[0]
							// = 2, only cells 0, 1 and 2 remain.
							if (i > itemSlots[0]) {
								deleteItem(cfgSlotsC[i], false);
							}
						}
					}
					if (code == 3) {
						cursorPositions[2] = cursor;
					}
					if (code == 1) {
						refreshSoftkeys(0, true);
						if (isActive) {
							isActive = false;
							cursorPage = 0;
							cursorSlot2 = 1;
							if (currentCommand == 41 && eventArg == 1) {
								exitCode = -1;
								break;
							}
						} else {
							processEvents();
							moveCursor();
							int key = getHighestReleasedKey();
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								playSoundEffect(34);
								pendingAction = 1;
								keyCode = 29;
								currentMenu = defaultPositions;
								// The cursor index becomes the level. The target is 17 when
								// isFlagSet is false for that level and 29 otherwise, replacing
								// the 29 stored just above.
								keyCode = !isFlagSet(currentLevel = cursor) ? 17 : 29;
								loadLevel();
								damageTotal = 0;
								frameSeed = 0;
								elapsedTicks = 0;
								if (savedFloor > 0) {
									currentLevel = savedFloor;
								}
								if (pendingAction == 2) {
									menuState = 3;
								} else {
									applyHighlight();
									menuState = 2;
									idleTicks = 500;
								}
							} else if (key == 19) {
								// Back returns to the new game menu, state 7, without the
								// menuState check that the select keys have.
								playSoundEffect(33);
								setState(7);
							}
						}
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								runPendingAction(pendingAction, keyCode, currentMenu);
							}
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						drawFrames(3);
						if (!fastMode2) {
							drawFrames(11);
						}
						drawFrame(getString2(63), 3, 1, 0, 0);
						drawFrames(19);
						needsRedraw = false;
					}
					return;
				}

				case 10: { // settings
					if (code == 0) {
						loadMenu(4, cfgSlotsF, 9);
						if (!busy2) {
							// Cell 102 is offered only when busy2 is set.
							deleteItem(102, false);
						}
						setScroll(-1, -1, false);
						layoutMenu(4, 4, 0, 5, 0, 3);
						resetStage2();
						(engine = new Config(images2[1], LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight)).setParam(51, 1);
						cursorSlot2 = 1;
						cursorPage = 0;
						needsRedraw = true;
					}
					if (code == 3) {
						cursorPositions[4] = cursor;
						engine = null;
					}
					if (code == 1) {
						refreshSoftkeys(0, true);
						if (isActive) {
							isActive = false;
							cursorPage = 0;
							cursorSlot2 = 1;
							if (currentCommand == 105 && eventArg == 1) {
								// Accepting command 105 resets and saves, then lays out message
								// 106 at the text area width minus 20 and stores its line count in
								// fontId. fastMode2 then hides frame 11.
								resetAll();
								saveSettings();
								mode = 0;
								currentCommand = 106;
								statusText = getString2(106);
								titleText = fonts[67].layoutText(statusText, LayoutOffsets.textAreaWidth - 20);
								fonts[67].formatMessage(titleText, null);
								fontId = FontRenderer.lineCount;
								needsRedraw = true;
								fastMode2 = true;
								cursorPositions[2] = 0;
							}
						} else {
							// Here updateScripts decides whether the panel animation restarts.
							if (updateScripts()) {
								engine.setParam(51, 1);
							}
							int key = getHighestReleasedKey();
							needsRedraw = true;
							// Keys other than 18, 5 and 11 are ignored, except 19, which returns
							// to state 6 through the pending action.
							if (key != 18 && key != 5 && key != 11) {
								if (key == 19) {
									playSoundEffect(33);
									pendingAction = 4;
									keyCode = 6;
								}
							} else if ((cellValues[cursor] & 0xfffffff) == 282) { // sound
								// Turning musicOn off stops track 1, and turning it on plays a
								// sound. Both toggles in this menu are persisted through
								// saveSettings.
								if (!(musicOn = !musicOn)) {
									stopTrack(1);
								} else {
									playSoundEffect(34);
								}
								saveSettings();
							} else if ((cellValues[cursor] & 0xfffffff) == 32) { // music
								if (!(configured = !configured)) {
									stopTrack(0);
								}
								saveSettings();
							} else if ((cellValues[cursor] & 0xfffffff) == 86) {
								playSoundEffect(34);
								pendingAction = 4;
								keyCode = 19;
							} else if ((cellValues[cursor] & 0xfffffff) == 102) {
								playSoundEffect(34);
								pendingAction = 2;
								startCommand(105, 0, true);
							} else if ((cellValues[cursor] & 0xfffffff) == 103) {
								pendingAction = 4;
								keyCode = 12;
								// Cell 103 opens state 12 with actionParam 2.
								actionParam = 2;
							}
						}
						setFlag(true);
					}
					if (code == 4) {
						refreshSoftkeys(0, true);
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						drawFrames(3);
						engine.commit();
						engine.setDelay(frameDelta << 4);
						if (!fastMode2) {
							drawFrames(11);
						}
						drawFrame(getString2(83), 3, 1, 0, 0); // settings
						drawFrames(4);
						needsRedraw = false;
					}
					return;
				}

				case 12:
					handleState12(code);
					return;

				case 13: { // pause menu
					if (code == 0) {
						loadMenu(5, cfgSlotsD, 9);

						int supported = 1;
						String url;
						// Item 288 is removed when the URL-SUPPORT property is missing or equal to
						// "0".
						if ((url = midlet.getAppProperty("URL-SUPPORT")) == null || url.equals("0"))
							supported = 0;

						// Remove the website option if URLs are not supported
						if (supported == 0)
							deleteItem(288, true);

						setScroll(-1, -1, false);
						layoutMenu(5, 4, 0, 5, 0, 3);
						resetStage2();

						cursorSlot2 = 1;
						cursorPage = 0;

						// Coming back from gameplay or the dialog, the cursor starts at index 0 or
						// 1, depending on whether item 288 was removed.
						if ((previousState == 17) || (previousState == 18)) {
							if (supported == 0) {
								cursor = 0;
							} else {
								cursor = 1;
							}
						}

						needsRedraw = true;
						eventArg = 0;
						stopTrack(0);
						stopTrack(2);

						playSoundEffect(34);
						// From level 8 on, items 1067, 1083 and 113 are removed; below level 8,
						// item 1067 is marked instead.
						if (currentLevel >= 8) {
							deleteItem(1067, true);
							deleteItem(1083, true);
							deleteItem(113, true);
						} else {
							markItems(1067, 2);
						}
					}
					if (code == 3) {
						cursorPositions[5] = cursor;
					}
					if (code == 1) {
						if (isActive) {
							isActive = false;
							cursorPage = 0;
							cursorSlot2 = 1;

							// Accepting 114 reloads through the loading state over frameSizes and
							// then opens the main menu. Accepting 115 resets the game, and
							// accepting 41 sets exitCode to -1.
							if (currentCommand == 114 && eventArg == 1) {
								currentMenu = frameSizes;
								keyCode = 6;
								elapsedTicks = 0;
								setState(4);
								break;
							}
							if (currentCommand == 115 && eventArg == 1) {
								resetGame(false);
								break;
							}
							if (currentCommand == 41 && eventArg == 1) {
								exitCode = -1;
								break;
							}
						} else {
							moveCursor();
							int key = getHighestReleasedKey();
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								playSoundEffect(34);
								if ((cellValues[cursor] & 0xfffffff) == 288) { // website
									// Item 288 is kept only when URL-SUPPORT is present and not
									// "0", so the property is non-null on this path.
									String url = midlet.getAppProperty("URL-SUPPORT").trim();
									midlet.platformRequest(url);
								} else if ((cellValues[cursor] & 0xfffffff) == 112) {
									pendingAction = 4;
									// Resume returns to whichever state was paused: 18 when
									// jumpFlag is set, otherwise 17.
									if (jumpFlag) {
										keyCode = 18;
									} else {
										keyCode = 17;
									}
									if (isStepActive() && GameObject.saveData.configured == 0 && GameObject.saveData.fxFlag != 1
											&& GameObject.saveData.isCurrentBlocking() != 4) {
										GameObject.saveData.inputLocked = 2;
										GameObject.saveData.setScriptState(7);
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 83) {
									pendingAction = 4;
									keyCode = 14;
								} else if ((cellValues[cursor] & 0xfffffff) == 1067) {
									pendingAction = 4;
									keyCode = 27;
								} else if ((cellValues[cursor] & 0xfffffff) == 84) {
									pendingAction = 4;
									keyCode = 26;
								} else if ((cellValues[cursor] & 0xfffffff) == 62) {
									pendingAction = 2;
									startCommand(114, 0, true);
								} else if ((cellValues[cursor] & 0xfffffff) == 113) {
									pendingAction = 4;
									keyCode = 15;
								} else if ((cellValues[cursor] & 0xfffffff) == 88) {
									pendingAction = 2;
									startCommand(41, 0, true);
								} else if ((cellValues[cursor] & 0xfffffff) == 1083) {
									pendingAction = 4;
									keyCode = 32;
								}
								// Unlike the other menus, every selection here, confirmations
								// included, highlights the cell and sets menuState to 2.
								applyHighlight();
								menuState = 2;
								idleTicks = 500;
							} else if (menuState != 2 && key == 19) {
								playSoundEffect(33);
								if (jumpFlag) {
									setState(18);
								} else {
									setState(17);
								}
								stopAllTracks();
							}
						}
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								focusIndex = -1;
								runPendingAction(pendingAction, keyCode, currentMenu);
							}
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						// The game objects and the current frame are drawn under the menu. Frames
						// 9 and 4 are left out while fastMode2 is set or eventArg is 1.
						GameObject.drawAll(0);
						renderStateFrame();
						if (!fastMode2 && eventArg != 1) {
							drawFrames(9);
							drawFrames(4);
						}
						needsRedraw = false;
					}
					return;
				}

				case 14:
					handleState14(code);
					return;

				case 15: { // restart menu
					if (code == 0) {
						loadMenu(6, cfgSlotsE, 9);
						setScroll(-1, -1, false);
						layoutMenu(6, 4, 0, 5, 0, 3);
						resetStage2();
						cursorSlot2 = 1;
						cursorPage = 0;
						needsRedraw = true;
						eventArg = 0;
					}
					if (code == 3) {
						cursorPositions[4] = cursor;
					}
					if (code == 1) {
						if (isActive) {
							isActive = false;
							cursorPage = 0;
							cursorSlot2 = 1;
							// Command 269 resets with resetGame(true). Command 270 first zeroes
							// every GameObject state and then calls resetGame(false). Both clear
							// jumpFlag and run updateGame twice before leaving.
							if (currentCommand == 269 && eventArg == 1) {
								resetGame(true);
								jumpFlag = false;
								updateGame();
								updateGame();
								break;
							}
							if (currentCommand == 270 && eventArg == 1) {
								for (int i = 0; i < GameObject.states.length; i++) {
									GameObject.states[i] = 0;
								}
								resetGame(false);
								jumpFlag = false;
								updateGame();
								updateGame();
								break;
							}
						} else {
							updateScripts();
							int key;
							if ((key = getHighestReleasedKey()) != 18 && key != 5 && key != 11) {
								// Back returns to the pause menu, state 13, through the pending
								// action.
								if (key == 19) {
									playSoundEffect(33);
									pendingAction = 4;
									keyCode = 13;
								}
							} else {
								playSoundEffect(34);
								if ((cellValues[cursor] & 0xfffffff) == 267) {
									pendingAction = 2;
									startCommand(269, 0, true);
								} else if ((cellValues[cursor] & 0xfffffff) == 268) {
									pendingAction = 2;
									startCommand(270, 0, true);
								}
							}
						}
						setFlag(true);
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						GameObject.drawAll(0);
						renderStateFrame();
						if (!fastMode2 && eventArg != 1) {
							drawFrames(9);
							drawFrame(getString2(271), 9, 3, 0, 0);
							drawFrames(4);
						}
						needsRedraw = false;
					}
					return;
				}

				case 16:
					handleState16(code);
					return;

				case 17: { // gameplay
					if (code == 0) {
						// With fastForward set and scripts active, the scroll uses 5 instead of
						// -1.
						if (fastForward && hasActiveScripts()) {
							setScroll(5, -2, false);
						} else {
							setScroll(-1, -2, false);
						}
						// On levels 1 and 5, softkeys 7 are shown only on a fresh entry, not when
						// returning from states 18, 13 or 15.
						if (previousState != 18 && previousState != 13 && previousState != 15 && (currentLevel == 1 || currentLevel == 5)) {
							refreshSoftkeys(7, true);
						}
						// Entering from loading (4) or state 29 starts the level afresh. The
						// dialog closes, pendingAction2 becomes -1, the object states are zeroed
						// and the common record is rewritten.
						if (previousState == 29 || previousState == 4) {
							dialogOpen = false;
							pendingAction2 = -1;
							for (int i = 0; i < GameObject.states.length; i++) {
								GameObject.states[i] = 0;
							}
							resetLevelState();
							byte[] record;
							// A missing or invalid record is replaced by a default one, which is
							// read back before it is patched.
							if ((record = loadRecord("TDKM_COMMON")) == null || record.length < 21 || record[0] != 1) {
								createDefaultRecord();
								record = loadRecord("TDKM_COMMON");
							}
							// Record bytes written here: 6 is the current level and 7 is
							// itemSlots[0], both capped at 7; 8 is level; 11 is difficulty; 12 is
							// busy2 as 0 or 1; 14 is zero; 15 to 18 hold colorMask, most
							// significant byte first; 19 and 20 hold the two config bytes.
							record[6] = (byte) currentLevel;
							if (record[6] > 7) {
								record[6] = 7;
							}
							record[8] = (byte) level;
							record[7] = (byte) itemSlots[0];
							if (record[7] > 7) {
								record[7] = 7;
							}
							record[14] = 0;
							record[11] = (byte) difficulty;
							record[12] = busy2 ? (byte) 1 : (byte) 0;
							record[15] = (byte) (colorMask >> 24);
							record[16] = (byte) (colorMask >> 16);
							record[17] = (byte) (colorMask >> 8);
							record[18] = (byte) colorMask;
							record[19] = configByteA;
							record[20] = configByteB;
							saveRecord("TDKM_COMMON", record);
							updateGame();
						}
						// prepareLevel is skipped only when returning from the dialog state.
						if (previousState != 18) {
							prepareLevel();
						}
						spriteTotal = 0;
						currentMenu = null;
					}
					if (code == 1) {
						// damageTotal accumulates frame time, except while fast forwarding with
						// scripts running.
						if (!hasActiveScripts() || !fastForward) {
							damageTotal += frameDelta;
						}
						updateGame();
						if (dialogOpen) {
							String line = dialogLines[dialogIndex];
							int rows = 3;
							int width = 142;
							int type;
							// Type 6 gives a box 220 wide with 8 rows. Types 4 and up are 220 wide
							// with 3 rows, and the rest are 142 wide with 3 rows.
							if ((type = dialogTypes[dialogIndex]) == 6) {
								width = 220;
								rows = 8;
							} else if (type >= 4) {
								width = 220;
							}
							if (line != null) {
								short[] lines = fonts[67].wrapLines(line, width, false);
								short lineCount = lines[0];
								short visibleEnd;
								if (lineCount > dialogLineIndex[0] + rows) {
									visibleEnd = lines[(dialogLineIndex[0] + rows - 1) * 3 + 1];
								} else {
									visibleEnd = lines[(lineCount - 1) * 3 + 1];
								}
								// reveal the text, then turn the page after a pause
								if (dialogCharPos[0] < visibleEnd) {
									// Text is revealed 3 characters per tick. Once a page is
									// shown, textTick must pass 45 before the page turns, or on
									// the last page the next entry begins. Reaching dialogCount
									// closes the dialog.
									dialogCharPos[0] += 3;
								} else if (++textTick > 45) {
									if (dialogLineIndex[0] < lineCount - rows) {
										dialogLineIndex[0] = dialogLineIndex[0] + rows;
										dialogCharPos[0] = 0;
									} else {
										dialogCharPos[0] = 0;
										dialogLineIndex[0] = 0;
										dialogIndex++;
									}
									if (dialogIndex >= dialogCount) {
										dialogOpen = false;
									}
									textTick = 0;
								}
							}
						}
						// && binds first, so key 18 always pauses, while redrawFlag pauses only
						// when input is not locked. Setting the lock keeps the redrawFlag path
						// from firing again until phase 4 clears it.
						if (getHighestReleasedKey() == 18 || redrawFlag && !inputLocked) {
							inputLocked = true;
							playSoundEffect(34);
							setState(13);
						}
						if (cameraLocked) {
							if ((cameraMaxX += 5) >= 375 && GameObject.saveData.getPosX() / 64 > 2 && GameObject.isIdle()) {
								cameraMaxX = 0;
								cameraLocked = false;
							}
						} else if ((cameraMaxX -= 5) <= -48) {
							cameraMaxX = -48;
						}
					}
					if (code == 2) {
						renderStateFrame();
						if (dialogOpen) {
							if (engine == null) {
								engine = new Config(fonts[1], 0, 230);
							}
							// Dialog types 1 and 5 place the box at y 45 and all others at 230.
							// The dialog state repeats the same rule.
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.posY = 230;
							} else {
								engine.posY = 45;
							}
							engine.setParam(14, -1);
							engine.commit();
							drawDialog();
						}
					}
					if (code == 4) {
						inputLocked = false;
					}
					if (code == 5) {
						inputLocked = true;
					}
					return;
				}

				case 18: { // dialog
					if (code == 0) {
						if (engine == null) {
							engine = new Config(fonts[1], 0, 230);
						}
						if (previousState != 13) {
							// On a fresh entry, dialogStep 1 starts in mode 0 and any other value
							// starts in mode 2. A return from the pause menu keeps the current
							// mode and runs prepareLevel again.
							if (dialogStep == 1) {
								dialogMode = 0;
							} else {
								dialogMode = 2;
							}
						}
						if (previousState == 13) {
							prepareLevel();
						}
						// A configured value of 65536 on the saved object skips the dialog: every
						// entry is counted as done and the state moves to 20.
						if (GameObject.saveData.configured == 65536) {
							dialogIndex = dialogCount;
							setState(20);
							break;
						}
						setScroll(5, -2, false);
						needsRedraw = true;
						GameObject.counter = 0;
						jumpFlag = false;
					}
					if (code == 3) {
						swipeTimer = 0;
						needsRedraw = false;
						stopAllTracks();
						if (nextState != 13) {
							jumpFlag = false;
						}
					}
					if (code == 4) {
						// Phase 4 pauses, setting jumpFlag so that the pause menu comes back here.
						swipeTimer = 10;
						jumpFlag = true;
						setState(13);
					}
					if (code == 5) {
						swipeTimer = 10;
					}
					if (code == 1) {
						// Key 18 opens the pause menu; the select keys page the text only in mode
						// 2.
						if (isKeyDown(18)) {
							jumpFlag = true;
							playSoundEffect(34);
							setState(13);
						} else if (isKeyPressed(11) || isKeyPressed(5)) {
							playSoundEffect(34);
							if (dialogMode == 2) {
								String line = dialogLines[dialogIndex];
								int type = dialogTypes[dialogIndex];
								int width = 142;
								int rows = 3;
								if (type == 6) {
									width = 220;
									rows = 8;
								} else if (type >= 4) {
									width = 220;
								}
								short[] lines = fonts[67].wrapLines(line, width, false);
								short lineCount;
								int pageEnd;
								// pageEnd is the length of the current page, measured from the end
								// of the previous page. Example with 3 rows and 7 lines: at
								// dialogLineIndex 3 it is lines[16] - lines[7]. On the last page,
								// index 6, it is lines[19] - lines[16], because 7/3*3-1 = 5. With
								// 6 lines, the final page subtracts lines[7] instead.
								if ((lineCount = lines[0]) > dialogLineIndex[0] + rows) {
									pageEnd = lines[(dialogLineIndex[0] + rows - 1) * 3 + 1]
											- (dialogLineIndex[0] < rows ? (short) 0 : lines[(dialogLineIndex[0] - 1) * 3 + 1]);
								} else if (lineCount <= rows) {
									pageEnd = lines[(lineCount - 1) * 3 + 1];
								} else {
									pageEnd = lines[(lineCount - 1) * 3 + 1] - (lineCount % rows == 0 ? lines[(lineCount - rows - 1) * 3 + 1]
											: lines[(lineCount / rows * rows - 1) * 3 + 1]);
								}
								// first press shows the whole page, the next one turns it
								if (dialogLineIndex[0] < lineCount - rows) {
									if (dialogCharPos[0] >= pageEnd) {
										dialogLineIndex[0] = dialogLineIndex[0] + rows;
										dialogCharPos[0] = 0;
									} else {
										dialogCharPos[0] = pageEnd;
									}
								} else if (dialogCharPos[0] >= pageEnd) {
									// A press on a fully shown last page moves to the next entry
									// and resets both positions.
									dialogIndex++;
									dialogLineIndex[0] = 0;
									dialogCharPos[0] = 0;
								} else {
									dialogCharPos[0] = pageEnd;
								}
							}
						}
						// Key 19 skips every remaining entry, returns to gameplay and sets
						// forceExit.
						if (isKeyPressed(19)) {
							dialogIndex = dialogCount;
							setState(17);
							forceExit = true;
							stopAllTracks();
							playSoundEffect(34);
							break;
						}
						// Paging past the last entry also returns to gameplay, but without
						// forceExit.
						if (dialogIndex == dialogCount) {
							setState(17);
						}
					}
					if (code == 2) {
						needsRedraw = true;
						if (true == false && !redrawFlag) {
							return;
						}
						GameObject.drawAll(0);
						renderStateFrame();
						// Mode 2 draws the current entry while any entries remain.
						if (dialogMode == 2) {
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.posY = 230;
							} else {
								engine.posY = 45;
							}
							engine.setParam(14, -1);
							engine.commit();
							if (dialogIndex != dialogCount) {
								drawDialog();
								break;
							}
							return;
						}
						if (dialogMode == 0) {
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.posY = 230;
							} else {
								engine.posY = 45;
							}
							// Modes 0 and 1 play engine params 18 and 15 with a delay of
							// frameDelta << 4. When the animation finishes, mode 0 switches to
							// mode 2 and mode 1 returns to gameplay.
							engine.setParam(18, 1);
							engine.commit();
							engine.setDelay(frameDelta << 4);
							if (engine.isFinished()) {
								dialogMode = 2;
								break;
							}
							return;
						}
						if (dialogMode == 1) {
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.posY = 230;
							} else {
								engine.posY = 45;
							}
							engine.setParam(15, 1);
							engine.commit();
							engine.setDelay(frameDelta << 4);
							if (engine.isFinished()) {
								setState(17);
							}
							return;
						}
					}
					return;
				}

				case 19:
					handleState19(code);
					return;
				case 20:
					handleState20(code);
					return;
				case 21:
					handleState21(code);
					return;
				case 24:
					handleState24(code);
					return;
				case 25:
					handleState25(code);
					return;
				case 26:
					handleState26(code);
					return;
				case 27:
					handleState27(code);
					return;
				case 28:
					handleState28(code);
					return;
				case 29:
					handleState29(code);
					return;
				case 30:
					handleState30(code);
					return;
				case 31:
					handleState31(code);
					return;
				case 32:
					handleState32(code);
					return;
				default: {
					new StringBuffer().append("State [").append(frameCounter).append("] is undefined. Message sent was: ")
							.append(code);
					break;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
}
