/*
 * Holds a final game Canvas together with almost all game state, kept as static fields so every
 * part of the program reads and writes one shared copy. A static initializer runs once when the
 * class loads, before any instance exists. It fills in default counters, sentinel values of -1,
 * fixed lookup tables and empty arrays of fixed size. The only method, setNextState, records a
 * requested state and raises a pending flag. It changes nothing else, so the present state and
 * previousState stay as they are until that flag is acted on.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class is final, so it cannot be subclassed. As a Canvas it is painted and fed key events by
 * the MIDP display, and as a Runnable it can be passed to a Thread. The interfaces it implements
 * add their constants to the class's names, which is how LayoutConstants.BASE_VALUE is reached in
 * the initializer.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {

    static int previousState;
    /**
     * Full-screen size used by the splash fill and the loading clip. Declared before the static
     * initializer, which reads it through the interfaces' constants.
     */
    static int canvasWidth = 240;
    static int canvasHeight = 320;
    public static int currentState;
    /**
     * Written only by setNextState in this class. Each call overwrites it, so if two requests
     * arrive before one is handled, only the later state is kept.
     */
    private static int nextState;
    /**
     * Raised together with nextState and never lowered here. It marks that at least one request
     * has arrived, not how many.
     */
    private static boolean stateChangePending;
    private static boolean transitionFlag;
    public static int tickCount;
    private static int stateTime;
    public static int musicTrack;
    public static int musicLoops;
    private static int menuIndex;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean inMenuMode;
    /**
     * Set to null in the static initializer, so any reader has to allocate it or check for null
     * before indexing.
     */
    private static int[] spriteRequests;
    private static int[] bootLoadSteps;
    private static int[] levelLoadSteps;
    private static int[] quitLevelSteps;
    private static String[] levelPackNames;
    private static int[] nextLevelLoadSteps;
    private static int[] itemFlags2;
    private static byte[] levelPalettes;
    private static byte[] levelSpriteEntries;
    private static int[] loadSteps;
    private static int targetState;
    static int animFrame;
    private static int loadStepCount;
    private static boolean loading;
    private static boolean loadStepsDone;
    private static boolean stepInProgress;
    private static int stepTicks;
    private static int stepTotal;
    private static int cachedSlot;
    static int currentSlot;
    private static byte[] spriteRequestBits;
    private static short[] spritePaletteMasks;
    public static int[] spritesNeeded;
    private static byte[] soundRequestBits;
    private static int[] mainMenuItems;
    private static int[] newGameMenuItems;
    static int[] levelSelectItems;
    static int[] pauseMenuItems;
    private static int[] restartMenuItems;
    private static int[] confirmMenuItems;
    static int[] settingsMenuItems;
    private static int[] menuIconIds;
    private static int[] cursorPositions;
    private static int[] listItems;
    static int[] cellValues;
    static int cursor;
    static int scrollStart;
    static int itemCount;
    static int visibleCount;
    private static int pendingAction;
    private static int actionParam;
    static boolean promptOpen;
    private static boolean isActive;
    private static int mode;
    static int currentCommand;
    private static String statusText;
    private static int eventArg;
    private static boolean cancelAllowed;
    private static int promptTextHeight;
    public static byte[] saveData;
    private static int readOffset;
    static byte[] scoreBuffer;
    private static int scoreCount;
    /**
     * Created with three zeroed entries, so valid indexes are 0 to 2.
     */
    public static int[] itemSlots;
    public static int level;
    private static int difficulty;
    private static boolean hasSavedGame;
    public static boolean autoAdvance;
    private static byte[] scoreRecord;
    private static int scoreAccum;
    public static int elapsedTicks;
    public static int maxPoints;
    public static int damageTotal;
    public static int damageCount;
    public static int frameSeed;
    public static int ticksLeft;
    private static int currentScore;
    public static boolean loadedFlag;
    /**
     * These three tables, and the three on the next lines, start as null in the static
     * initializer. They hold nothing until something assigns them, and indexing them earlier
     * throws NullPointerException.
     */
    static short[][][] layerRecords;
    private static short[][][] parsedLayerRecords;
    static FontRenderer[] uiSprites;
    private static short[][] menuEntries;
    private static short[][] columnTemplates;
    private static Config[] menuWidgets;
    private static int menuState;
    private static int idleTicks;
    private static int focusIndex;
    private static int activeLayer;
    private static int templateIndex;
    private static int dataLayer;
    private static int dataOffset;
    private static int dataCount;
    public static boolean flatMenuLayout;
    /**
     * keyTimes, keyNames, keyValues and keyIndexes are each sized 20 in the static initializer,
     * and nextKeySlot starts at 0. Any slot index shared by the four must stay below 20, or the
     * array access throws.
     */
    private static int[] keyTimes;
    private static String[] keyNames;
    private static int[] keyValues;
    private static int[] keyIndexes;
    private static int nextKeySlot;
    private static int scrollOffset;
    private static int maxAge;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static int[] trackVersions;
    private static int visibilityState;
    private static int goalBits;
    private static byte configByteA;
    private static byte activeSlots;
    public static int[] defaultItems;
    private static int[] targetTimes;
    private static byte flags;
    /**
     * stepCount, stepTarget, dirty and cursorSlot are instance fields, unlike nearly everything
     * else here. Each GameCanvas object has its own copy, and they start at zero or false.
     */
    private int stepCount;
    private int stepTarget;
    private boolean dirty;
    private int cursorSlot;
    private static int cursorStart;
    private static int defaultWidth;
    private static int[] cheatKeysUp;
    private static int[] cheatKeysDebug;
    private static int cheatIndexUp;
    private static int cheatIndexDebug;
    public static boolean cheatUnlocked;
    private static int[] cheatKeysReset;
    private static int[] cheatKeysLevels;
    private static int[] cheatKeysRewind;
    private static int[] cheatKeysMusic;
    private static int[] cheatKeysGoals;
    private static int[] cheatKeysSkip;
    private static int cheatIndexReset;
    private static int cheatIndexLevels;
    private static int cheatIndexRewind;
    private static int cheatIndexMusic;
    public static boolean skipRequested;
    private static int cheatIndexGoals;
    private static int cheatIndexSkip;
    private static int weaponIndex;
    public static boolean armorActive;
    private static int swipeTimer;
    private static boolean jumpFlag;
    public static boolean dialogOpen;
    private static int textTick;
    private static int dialogMode;
    private static String[] dialogLines;
    private static int[] lineColors;
    private static int[] dialogTypes;
    private static int[] dialogLineIndex;
    private static int[] dialogCharPos;
    private static int dialogStep;
    private static int dialogIndex;
    private static int dialogCount;
    public static Config engine;
    private static boolean inHealing;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int progressValue;
    public static int progressMax;
    public static int cameraX;
    public static int cameraY;
    private static int mapCols;
    private static int mapRows;
    private static byte[] tileGrid;
    private static byte[] levelRecordBytes;
    private static byte[][][] mapData;
    private static short[] scriptIds;
    private static short[] scriptDelays;
    static int[][] effectParams;
    private static boolean scriptAborted;
    public static boolean forceExit;
    private static int lastDirection;
    private static int activeScript;
    private static boolean needsRefresh;
    private static int fadeTarget;
    private static int fadeLevel;
    private static boolean fastForward;
    private static boolean keepState;
    private static int[][] effectTable;
    private static int effectTimer;
    private static int maxTracked;
    /**
     * Allocated with a literal length of 32, while trackedIds is sized from maxTracked. Changing
     * maxTracked alone resizes trackedIds but leaves this array at 32.
     */
    private static GameObject[] trackedObjects;
    private static int[] trackedIds;
    private static int trackedCount;
    private static int loadCounter;
    private static boolean inputLocked;
    private static Image[] images;
    public static FontRenderer[] fonts;
    private static String titleText;
    private static int fadeDirection;
    private static int fadeProgress;
    private static short[] wrappedLines;
    static boolean needsRedraw;
    private static boolean isHintsOn;
    public static int currentLevel;
    public static int hitX;
    public static int hitY;
    public static int playerX;
    public static int playerY;
    public static int rateC;
    public static int gunType;
    public static int startLevel;
    /**
     * Filled in the static initializer with thirteen short labels, and charTableLength is taken
     * from the same assignment. Adding or removing a label therefore keeps the length in step
     * without a second edit.
     */
    private static char[][] charTable;
    private static int charTableLength;
    private static boolean hudVisible;
    public static boolean hudDirty;
    public static boolean overlayShown;
    public static boolean popupShown;
    private static GameObject activeScene;
    private static int cameraMinX;
    private static int cameraMaxX;
    public static boolean cameraLocked;
    public static boolean isEnded;
    public static int animPhase;
    public static int extraRows;
    private static boolean initialized;
    private static boolean menuClosed;
    public static Config hudIcon;
    private static Config hudIconBack;
    private static Config hudAltIcon;
    private static Config hudCounterIcon;
    public static boolean exitRequested;
    public static String loadingText;
    /**
     * All three Graphics references start null, so drawing through them needs a context assigned
     * first.
     */
    public static Graphics mainGraphics = null;
    private static Graphics bufferGraphics = null;
    public static Graphics screenGraphics = null;
    static boolean paused;
    static int exitCode;
    private static long lastTickTime;
    private static boolean needsClear;
    /**
     * Default screen size of 240 by 320 pixels. These field initializers run before the static
     * block below because they appear earlier in the source.
     */
    static int screenWidthPx = 240;
    static int screenHeightPx = 320;
    private static Display display;
    private static boolean active;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long lastFrameTime;
    /**
     * Starts at -1, unlike frameDelay, which is given 66 at its declaration.
     */
    private static int fixedSleep = -1;
    private static Image overlayImage = null;
    private static Graphics spriteGraphics = null;
    private static boolean useTouch = true;
    static int pendingKey;
    private static long lastPaintTime;
    private static int accumulatedTime;
    private static int frameIndex;
    static GameCanvas instance;
    private static int pressedKeys;
    private static int releasedKeys;
    static int heldKeyCount;
    private static int heldMask;
    private static int pressedMask;
    private static int releasedMask;
    private static int lastTouchX = -9999;
    private static int pauseTimer;
    private static Hashtable cache;
    private static Hashtable lookupTable;
    private static int keyBits = 25;
    private static int repeatDelay = 500;
    private static int repeatRate = 5;
    private static int highlightColor = 65280;
    private static int backgroundColor = 0;
    private static boolean pauseRequested = false;
    private static boolean autoRepeat = true;
    private static int lastKeyState = -1;
    private static int brightness = 256;
    private static Random random;
    static int originX;
    static int originY;
    /**
     * Both scratch arrays are left null; nothing in this class allocates them.
     */
    private static int[] arcScratch;
    private static int[] arcScratch2;
    /**
     * These five values are final and assigned only in the static initializer. A full turn is 256
     * units, so a quarter is 256 / 4 = 64, a half is 128 and three quarters is 192.
     */
    static final int angleUnit;
    static final int quarterAngle;
    static final int halfAngle;
    static final int threeQuarterAngle;
    static final int fullAngle;
    private static int frameBudget;
    private static InputStream dataStream;
    private static boolean markSupported;
    private static String dataName;
    private static int dataChunk;
    private static int dataChunkSize;
    private static int[] entryOffsets;
    private static String dataPath;
    private static InputStream indexStream;
    private static int dataSource;
    private static byte[] dataBytes;
    private static int dataBytesOffset;
    private static int dataPosition;
    private static short bitsLeft;
    static int currentValue;
    private static boolean flagBit;
    private static byte[][] stringTable;
    private static long lastLoadTime;
    private static int bytesRead;
    private static String charset;
    private static int[] tableIndex;
    private static byte[][] dataBlocks;
    private static int[] blockCounts;
    private static int[][] offsetTables;
    private static String[][] decodedStrings;
    private static RecordStore recordStore;
    private static int currentFill;
    private static int[] fillBuffer;
    private static boolean soundEnabled;
    /**
     * Final and set to true in the static initializer, so it cannot change at run time.
     */
    static final boolean logEnabled;
    private static boolean pendingRefresh;
    static int lastFrameCount;
    static boolean needsRestart;
    static int imageWidth;
    static int imageHeight;
    static int scaledWidth;
    static int scaledHeight;
    private static Image backImage;
    private static Graphics backGraphics;
    static Image screenImage;
    private static int bandsX;
    private static int bandsY;
    private static int bandsWidth;
    private static int bandsHeight;
    private static int elapsedTime;
    private static int lastElapsed;
    private static int totalElapsed;

    static {
        // Runs once at class load, after the declared field initializers above. Statements run in
        // order, so a value used to size an array has to be assigned earlier in this block.
        angleUnit = 256;
        quarterAngle = 64;
        halfAngle = 128;
        threeQuarterAngle = 192;
        fullAngle = 256;
        frameBudget = 804;
        bytesRead = 0;
        // The charset name is a plain string here. An unsupported name would only fail at the
        // point where it is used to decode bytes.
        charset = "UTF-8";
        soundEnabled = true;
        logEnabled = true;
        pendingRefresh = false;
        lastFrameCount = 0;
        effectParams = null;
        backImage = null;
        backGraphics = null;
        screenImage = null;
        bandsX = 0;
        bandsY = 0;
        // Both scroll targets start at -1 rather than 0, which keeps them apart from a real
        // coordinate of zero.
        scrollTargetX = -1;
        scrollTargetY = -1;
        inMenuMode = false;
        spriteRequests = null;
        // Fixed integer tables are written out literally. Their entries are used exactly as
        // stored, and reordering or resizing one changes every lookup made into it.
        bootLoadSteps = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 40, 7, 41, 0, 39, 141, 34};
        levelLoadSteps = new int[]{52, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 8, 54, 0, 51, 47, 48, 90};
        quitLevelSteps = new int[]{23, 22, 21, 20, 91, 7, 41, 0};
        levelPackNames = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
        nextLevelLoadSteps = new int[]{23, 22, 21, 20, 90, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 8, 54, 0, 51, 47, 48};
        itemFlags2 = new int[]{0, 1, 3, 0, 0, 1, 0, 0, 0};
        // Written as 45 literal zeros, the same contents as new byte[45]. It is the same length as
        // levelSpriteEntries below.
        levelPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Holds 45 signed bytes in which -1 entries are mixed with small non-negative values. Java
        // bytes are signed, so values above 127 could not be written here directly.
        levelSpriteEntries = new byte[]{59, 0, 1, 2, -1, -1, 3, 4, -1, -1, 59, 7, 8, 9, -1, 61, 5, 6, 2, -1, 59, 0, 1, 2, -1, -1, 3, 4,
                -1, -1, 58, 10, 11, 12, -1, 58, 10, 11, 12, -1, 59, 0, 1, -1, -1};
        // Both slot fields start at -1 instead of the default 0, so slot 0 is never taken as
        // already selected.
        cachedSlot = -1;
        currentSlot = -1;
        // Allocated at 63 zeroed entries, so indexes 0 to 62 are valid.
        spritesNeeded = new int[63];
        mainMenuItems = new int[]{232, 284, 83, 84, 77, 80};
        newGameMenuItems = new int[]{76, 63, 64};
        levelSelectItems = new int[]{64, 65, 66, 67, 68, 69, 70, 71};
        pauseMenuItems = new int[]{288, 112, 83, 1067, 1083, 84, 113, 62, 88};
        restartMenuItems = new int[]{267, 268};
        confirmMenuItems = new int[]{36, 37};
        int[] unusedPair = {6, 7};
        settingsMenuItems = new int[]{282, 32, 102, 86};
        menuIconIds = new int[]{1068, 1069, 1070, 1071};
        // cursorPositions and cellValues are created zeroed, with 14 and 20 entries.
        cursorPositions = new int[14];
        cellValues = new int[20];
        readOffset = 362;
        scoreBuffer = null;
        itemSlots = new int[3];
        // level starts at 0 and difficulty at 1. Every counter in the following lines starts at
        // zero and every flag at false.
        level = 0;
        difficulty = 1;
        hasSavedGame = false;
        autoAdvance = false;
        scoreRecord = new byte[48];
        scoreAccum = 0;
        elapsedTicks = 0;
        maxPoints = 0;
        damageTotal = 0;
        damageCount = 0;
        frameSeed = 0;
        ticksLeft = 0;
        currentScore = 0;
        loadedFlag = false;
        layerRecords = null;
        parsedLayerRecords = null;
        uiSprites = null;
        menuEntries = null;
        columnTemplates = null;
        menuWidgets = null;
        // Each of these indexes starts at -1, so slot 0 is not mistaken for a chosen entry before
        // one is picked.
        focusIndex = -1;
        activeLayer = -1;
        templateIndex = -1;
        dataLayer = -1;
        dataOffset = -1;
        dataCount = -1;
        flatMenuLayout = false;
        // All four key arrays get the same length of 20 so that one slot index fits every array.
        // Keep them equal if any one is resized.
        keyTimes = new int[20];
        keyNames = new String[20];
        keyValues = new int[20];
        keyIndexes = new int[20];
        nextKeySlot = 0;
        scrollOffset = 2;
        maxAge = 20;
        // All three entries start at 15.
        trackVersions = new int[]{15, 15, 15};
        visibilityState = -1;
        // Twenty-seven zeroed entries, public so other classes can read or fill them.
        defaultItems = new int[27];
        // Nine entries, each set to 300.
        targetTimes = new int[]{300, 300, 300, 300, 300, 300, 300, 300, 300};
        // Eight sprite tables each hold exactly six entries. Any index used across them must stay
        // in 0..5, and adding a row means extending all eight together.
        cheatKeysUp = new int[]{8, 14, 13, 14, 7, 7};
        cheatKeysDebug = new int[]{15, 15, 16, 15, 15, 16};
        cheatKeysReset = new int[]{15, 11, 13, 9, 13, 8};
        cheatKeysLevels = new int[]{7, 6, 7, 6, 9, 6};
        cheatKeysRewind = new int[]{7, 6, 7, 8, 8, 12};
        cheatKeysMusic = new int[]{14, 13, 7, 6, 6, 10};
        cheatKeysGoals = new int[]{13, 13, 9, 9, 7, 15};
        cheatKeysSkip = new int[]{7, 7, 15, 15, 7, 15};
        weaponIndex = -1;
        swipeTimer = 0;
        jumpFlag = false;
        dialogOpen = false;
        textTick = 0;
        int layoutValue = LayoutConstants.slotLimit;
        // dialogLines, lineColors and dialogTypes share a length of 15. dialogLineIndex and
        // dialogCharPos hold two entries each.
        dialogLines = new String[15];
        lineColors = new int[15];
        dialogTypes = new int[15];
        dialogLineIndex = new int[2];
        dialogCharPos = new int[2];
        inHealing = false;
        fastForward = true;
        keepState = true;
        // Twenty rows of nine zeroed ints. effectTimer starts at -1 rather than 0.
        effectTable = new int[20][9];
        effectTimer = -1;
        // maxTracked must be assigned before trackedIds is created below. If these lines were
        // swapped, trackedIds would be sized from the default value 0 and be empty.
        maxTracked = 32;
        trackedObjects = new GameObject[maxTracked];
        trackedIds = new int[maxTracked];
        // hitX, hitY and playerY start at -1, while playerX starts at 0.
        hitX = -1;
        hitY = -1;
        playerX = 0;
        playerY = -1;
        rateC = 0;
        gunType = -1;
        startLevel = -1;
        // The assignment inside the parentheses stores the array in charTable first, then .length
        // yields 13 for charTableLength in the same statement.
        charTableLength = (charTable = new char[][]{"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
                "prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "HeroPnt".toCharArray(),
                "aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
                "tmp".toCharArray(), "tmp2".toCharArray()}).length;
        char[][] labelTable = charTable;
        int labelCount = charTableLength;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // HUD, overlay and popup flags all start false, and activeScene starts null.
        hudVisible = false;
        hudDirty = false;
        overlayShown = false;
        popupShown = false;
        activeScene = null;
        cameraMinX = 0;
        cameraMaxX = 0;
        animPhase = 0;
        extraRows = 0;
        // exitRequested starts false and loadingText null, so reading loadingText before it is set
        // gives null.
        exitRequested = false;
        loadingText = null;
    }

    // Queues a switch to the given state.
    public static void setNextState(int state) {
        // The state is stored before the flag is raised, so the flag is never set while nextState
        // still holds an older request.
        nextState = state;
        stateChangePending = true;
    }

    /*
     * Runs the game's screens as a state machine. runState switches on currentState, the current
     * state number. Each state reacts to a phase code: 0 sets it up, 1 runs a tick of logic and
     * input, 2 paints with screenGraphics, 3 tears it down, and 4 and 5 switch input locking. In
     * the menu states, choosing a cell stores pendingAction and a target state in targetState, and
     * runPendingAction fires once advanceTransition reports the transition done. Loading passes
     * through state 4, which draws a progress bar over loadSteps and then opens targetState's
     * state. All fields are static, so every screen shares the same cursor, dialog and save
     * variables.
     */


	private static boolean flagQ;
	private static boolean flagR;
	private static byte[] pendingBytes;

	public static boolean debugMode;
	private static int[] auxBuffer;

	public static boolean musicCheatOn;
	private static boolean redrawFlag;

	static int frameDelta;

	/**
	 * Only the branch matching both currentState and code runs. States 3, 12, 14, 16 and 19 upward
	 * go to their own handlers. Any exception is caught and ends the call, leaving the fields as
	 * far as that phase got.
	 */
	private void runState(int code) {

		try {

			// A break leaves the switch and reaches the return after it, so it acts the same as
			// return.
			switch (currentState) {
				case 1: { // boot
					if (code == 0) {
						charset = "UTF-8";
						images = new Image[1];
						// These tables hold 75 entries each. This method uses fixed fonts slots 1,
						// 63 to 65 and 67.
						fonts = new FontRenderer[75];
						spriteRequestBits = new byte[75];
						spritePaletteMasks = new short[75];
						soundRequestBits = new byte[53];

						soundOn = true;
						musicOn = true;
						vibrationOn = false;
						inputLocked = false;
						loadCounter = 0;
						loadAppSettings();

						// Both 40-slot tables start with every slot null.
						layerRecords = new short[40][][];
						parsedLayerRecords = new short[40][][];
						for (int i = 0; i < 40; i++) {
							layerRecords[i] = null;
							parsedLayerRecords[i] = null;
						}

						uiSprites = new FontRenderer[5];
						for (int i = 0; i < 5; i++)
							uiSprites[i] = null;

						menuEntries = null;
						columnTemplates = null;
						menuWidgets = null;
						flatMenuLayout = false;

						// openResourceFile comes before createWidget and resetStage, both here and
						// in the splash state. uiSprites[3] is the widget the loading state draws
						// its bar with.
						openResourceFile("/8");
						uiSprites[3] = createSpriteDefault(3, 15, false, false);

						releaseResources();
					}
					if (code == 1) {
						// Boot moves to the splash screen on its first logic tick.
						setNextState(2);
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
						// picks from by stateTime.
						fonts[63] = createSpriteDefault(0, 1, true, true);
						fonts[64] = createSpriteDefault(1, 1, true, true);
						fonts[65] = createSpriteDefault(2, 1, true, true);
						releaseResources();
						needsRedraw = true;
					}
					if (code == 1) {
						// Once stateTime passes 10500, loadSteps is set to bootLoadSteps and the
						// loading state takes over.
						if (stateTime > 10500) {
							loadSteps = bootLoadSteps;
							setNextState(4);
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						screenGraphics.setColor(-16777216);
						fillRectSoft(screenGraphics, 0, 0, canvasWidth, canvasHeight);
						// the splash image changes as time passes
						FontRenderer font;
						if (stateTime < 3500)
							font = fonts[63];
						else if (stateTime < 7000)
							font = fonts[64];
						else
							font = fonts[65];
						// The image is anchored at the screen centre, which is half of
						// canvasWidth and canvasHeight.
						font.drawFrame(screenGraphics, 0, canvasWidth >> 1, canvasHeight >> 1, 0, 0, 0);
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
						loadStepsDone = false;
						loading = true;
						animFrame = 0;
						// loadSteps must be non-null here, because its length sets how many
						// steps the bar is split into.
						loadStepCount = loadSteps.length;
						stepInProgress = false;

						stopTrack(0);
						fixedSleep = 1;
						// Settings are saved once when loading either game table. hasSavedGame
						// stays set afterwards, and the main menu uses it to choose its layout.
						if ((loadSteps == levelLoadSteps || loadSteps == nextLevelLoadSteps) && !hasSavedGame) {
							hasSavedGame = true;
							saveSettings();
						}
					}
					if (code == 3) {
						fixedSleep = -1;
						loadSteps = null;
					}
					if (code == 1) {
						// Loading finishes only when both flags hold. Until then, each tick calls
						// runLoadStep.
						if (loading && loadStepsDone) {
							setNextState(targetState);
							loading = false;
							targetState = -1;
							stopAllTracks();
						} else {
							runLoadStep();
						}
					}
					if (code == 2) {
						setClipRect(screenGraphics, 0, 0, canvasWidth, canvasHeight);
						fillAlphaGradient(0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, -16447722, -12170155, 32);

						uiSprites[3].drawFrame(screenGraphics, 3, LayoutConstants.halfScreenWidth, LayoutConstants.screenHeight, 0, 0, 0);
						if (loadSteps == levelLoadSteps || loadSteps == nextLevelLoadSteps) {
							fonts[67].drawString(screenGraphics, getText(38), LayoutConstants.halfScreenWidth, 30, 3);
						}

						// width of the progress bar
						int barWidth;
						// Example with screenCenter 200, loadStepCount 4 and animFrame 1: start
						// is 100, nextFrame is 3, end is 150 and span is 50. With stepTicks 4
						// of stepTotal 10, the width is 100 + 50*5/10 = 125, and it is capped
						// at end.
						if (stepInProgress && stepTotal > 0) {
							int nextFrame = animFrame + 2 < loadStepCount ? animFrame + 2 : loadStepCount;
							int start = ScreenFlags.screenCenter * (animFrame + 1) / loadStepCount;
							int end = ScreenFlags.screenCenter * nextFrame / loadStepCount;
							int span = end - start;
							if ((barWidth = ScreenFlags.screenCenter * (animFrame + 1) / loadStepCount
									+ span * (stepTicks + 1) / stepTotal) > end) {
								barWidth = end;
							}
						} else {
							barWidth = ScreenFlags.screenCenter * (animFrame + 1) / loadStepCount;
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
						uiSprites[3].drawFrame(screenGraphics, 2, LayoutConstants.halfScreenWidth, LayoutConstants.screenHeight, 0, 0, 0);
						setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
						uiSprites[3].drawFrame(screenGraphics, 1, ScreenFlags.screenOffset + barWidth, LayoutConstants.screenHeight, 0, 0, 0);
					}
					return;
				}

				case 5: { // press-a-key screen
					if (code == 0) {
						setScroll(-1, -1, false);
						fadeDirection = 1;
						fadeProgress = 0;
						startMusic(0, true);
					}
					if (code == 1) {
						startMusic(0, true);
						int key;
						// Only keys 5 and 11 move on to the main menu, state 6.
						if ((key = getHighestReleasedKey()) == 5 || key == 11) {
							playSoundEffect(34);
							setNextState(6);
						}
						needsRedraw = true;
					}
					if (code == 2) {
						drawHeader(0, 0, 0, 0);
						drawHeader(0, 2, 0, 0);
						// blinking prompt
						if ((System.currentTimeMillis() & 0x200L) != 0L) {
							// Bit 0x200 of the millisecond clock flips every 512 ms, so the prompt
							// is drawn for 512 ms and skipped for the next 512.
							drawLabel(getText(222), layerRecords[0][1], 0, 0, -1, false);
							return;
						}
					}
					return;
				}

				case 6: { // main menu
					if (code == 0) {
						// Main menu set-up: loads menu 0 from mainMenuItems, drops any loaded save
						// bytes and builds a fresh engine panel.
						loadList(0, mainMenuItems, 9);
						setScroll(-1, -1, false);
						fadeDirection = 1;
						fadeProgress = 0;
						needsRedraw = true;
						currentLevel = 0;
						pendingBytes = null;
						saveData = null;
						engine = null;
						(engine = new Config(uiSprites[1], LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight)).setAnimation(51, 1);
						// hasSavedGame triggers setItem(232, 111) and picks layout 12 instead of 2,
						// matching the frame chosen in the draw phase.
						if (hasSavedGame) {
							replaceItem(232, 111);
						}
						// Items 77 and 80 are removed or kept depending on what Platform reports.
						if (!Platform.isReady()) {
							deleteItem(77, true);
						} else {
							replaceItem(77, 77);
						}
						if (!Platform.isSupported()) {
							deleteItem(80, true);
						} else {
							replaceItem(80, 80);
						}
						stopAllTracks();
						if (hasSavedGame) {
							loadMenu(0, 12, 0, 5, 0, 3);
						} else {
							loadMenu(0, 2, 0, 5, 0, 3);
						}
						if (Platform.isSupported()) {
							// Copies row 6 of menuEntries into row 4 by reference. menuEntries
							// was set to null at boot, so it must be filled before this state
							// runs.
							menuEntries[4][3] = menuEntries[6][3];
						}
						restartTransition();
					}
					if (code == 3) {
						cursorPositions[0] = cursor;
						engine = null;
					}
					if (code == 1) {
						startMusic(0, true);
						needsRedraw = true;
						// A confirmation answer has arrived. The softkey cursor is reset, and if
						// command 41 was accepted, exitCode becomes -1.
						if (isActive) {
							isActive = false;
							fadeProgress = 0;
							fadeDirection = 1;
							if (currentCommand == 41 && eventArg == 1) {
								exitCode = -1;
								break;
							}
						} else {
							checkCheatCodes();
							// moveCursor returning true restarts the panel animation with param
							// 51.
							if (moveCursor()) {
								engine.setAnimation(51, 1);
							}
							int key = getHighestReleasedKey();
							// Select keys 18, 5 and 11 act only while menuState is not 2, so a
							// selection whose highlight is playing cannot be made again.
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								engine.setAnimation(51, 1);
								playSoundEffect(34);
								// Cell 232 starts a fresh run. Loading walks levelLoadSteps and
								// then opens state 17 when isFlagSet(0) is false, or 29 when it is
								// true.
								if ((cellValues[cursor] & 0xfffffff) == 232) {
									pendingAction = 1;
									loadSteps = levelLoadSteps;
									hasSavedGame = true;
									autoAdvance = false;
									frameSeed = 0;
									currentLevel = 0;
									targetState = !isFlagSet(0) ? 17 : 29;
									loadLevel();
									// A positive startLevel overrides the level chosen above.
									if (startLevel > 0) {
										currentLevel = startLevel;
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 111) {
									pendingAction = 1;
									loadSteps = levelLoadSteps;
									autoAdvance = false;
									frameSeed = 0;
									byte[] record;
									byte lastLevel;
									// The common record counts as valid only if it exists, has at
									// least 21 bytes and starts with 1. Byte 6 then gives the
									// level, which gameplay writes there capped at 7. Otherwise a
									// default record is created and level 0 is used.
									if ((record = readRecordData("TDKM_COMMON")) != null && record.length >= 21 && record[0] == 1) {
										lastLevel = record[6];
									} else {
										resetRecords();
										lastLevel = 0;
									}
									currentLevel = lastLevel;
									loadedFlag = true;
									targetState = !isFlagSet(currentLevel) ? 17 : 29;
									loadLevel();
									damageTotal = 0;
									frameSeed = 0;
									elapsedTicks = 0;
									if (startLevel > 0) {
										currentLevel = startLevel;
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 284) {
									pendingAction = 4;
									targetState = 7;
									cursorPositions[4] = 0;
									autoAdvance = false;
								} else if ((cellValues[cursor] & 0xfffffff) != 77 && (cellValues[cursor] & 0xfffffff) != 78
										&& (cellValues[cursor] & 0xfffffff) != 79) {
									if ((cellValues[cursor] & 0xfffffff) == 80) {
										// Cell 80 opens state 24 with inHealing set.
										inHealing = true;
										pendingAction = 4;
										targetState = 24;
									} else if ((cellValues[cursor] & 0xfffffff) == 83) {
										pendingAction = 4;
										targetState = 10;
										cursorPositions[4] = 0;
									} else if ((cellValues[cursor] & 0xfffffff) == 84) {
										pendingAction = 4;
										targetState = 26;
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
									targetState = 24;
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
								applyPendingAction(pendingAction, targetState, loadSteps);
							}
						}
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						// Frame 10 is skipped while promptOpen is set, and hasSavedGame picks frame
						// 12 over frame 2.
						drawLayer(1);
						engine.draw();
						engine.update(frameDelta << 4);
						if (!promptOpen) {
							drawLayer(10);
						}
						if (hasSavedGame) {
							drawLayer(12);
						} else {
							drawLayer(2);
						}
						Platform.isReady();
						needsRedraw = false;
					}
					return;
				}

				case 7: { // new game menu
					if (code == 0) {
						loadList(1, newGameMenuItems, 9);
						setScroll(-1, -1, false);
						fadeDirection = 1;
						fadeProgress = 0;
						needsRedraw = true;
						currentLevel = 0;
						pendingBytes = null;
						saveData = null;
						loadMenu(1, 13, 0, 5, 0, 3);
						restartTransition();
						(engine = new Config(uiSprites[1], LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight)).setAnimation(51, 1);
					}
					if (code == 3) {
						cursorPositions[1] = cursor;
						engine = null;
					}
					if (code == 1) {
						startMusic(0, true);
						if (isActive) {
							isActive = false;
							fadeProgress = 0;
							fadeDirection = 1;
							if (currentCommand == 44 && eventArg == 1) {
								// Accepting command 44 starts the game and zeroes the saved
								// level-select cursor.
								initLevel();
								cursorPositions[2] = 0;
								break;
							}
						} else {
							if (moveCursor()) {
								engine.setAnimation(51, 1);
							}
							int key = getHighestReleasedKey();
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								engine.setAnimation(51, 1);
								playSoundEffect(34);
								if ((cellValues[cursor] & 0xfffffff) == 76) {
									// With hasSavedGame set, cell 76 asks for confirmation 44
									// before startNewGame; otherwise the game starts at once.
									if (hasSavedGame) {
										pendingAction = 2;
										startCommand(44, 0, true);
									} else {
										initLevel();
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 63) {
									pendingAction = 4;
									targetState = 8;
									cursorPositions[4] = 0;
								} else if ((cellValues[cursor] & 0xfffffff) == 64) {
									pendingAction = 4;
									targetState = 30;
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
								setNextState(6);
							}
						}
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								applyPendingAction(pendingAction, targetState, loadSteps);
							}
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						drawLayer(3);
						engine.draw();
						engine.update(frameDelta << 4);
						if (!promptOpen) {
							drawLayer(11);
						}
						drawLayer(13);
						needsRedraw = false;
					}
					return;
				}

				case 8: { // level select
					if (code == 0) {
						loadList(2, levelSelectItems, 9);
						setScroll(-1, -1, false);
						fadeDirection = 1;
						fadeProgress = 0;
						needsRedraw = true;
						currentLevel = 0;
						pendingBytes = null;
						saveData = null;
						// The third layout argument is 0 when slot 0 is marked, and 4 otherwise.
						loadMenu(2, 19, isSlotMarked(0) ? 0 : 4, 5, 0, 3);
						restartTransition();

						// only the levels reached so far stay selectable
						for (int i = 0; i < levelSelectItems.length; i++) {
							// Cells past itemSlots[0] are removed. For example, with itemSlots[0]
							// = 2, only cells 0, 1 and 2 remain.
							if (i > itemSlots[0]) {
								deleteItem(levelSelectItems[i], false);
							}
						}
					}
					if (code == 3) {
						cursorPositions[2] = cursor;
					}
					if (code == 1) {
						startMusic(0, true);
						if (isActive) {
							isActive = false;
							fadeProgress = 0;
							fadeDirection = 1;
							if (currentCommand == 41 && eventArg == 1) {
								exitCode = -1;
								break;
							}
						} else {
							checkCheatCodes();
							moveCursor();
							int key = getHighestReleasedKey();
							if (menuState != 2 && (key == 18 || key == 5 || key == 11)) {
								playSoundEffect(34);
								pendingAction = 1;
								targetState = 29;
								loadSteps = levelLoadSteps;
								// The cursor index becomes the level. The target is 17 when
								// isFlagSet is false for that level and 29 otherwise, replacing
								// the 29 stored just above.
								targetState = !isFlagSet(currentLevel = cursor) ? 17 : 29;
								loadLevel();
								damageTotal = 0;
								frameSeed = 0;
								elapsedTicks = 0;
								if (startLevel > 0) {
									currentLevel = startLevel;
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
								setNextState(7);
							}
						}
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								applyPendingAction(pendingAction, targetState, loadSteps);
							}
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						drawLayer(3);
						if (!promptOpen) {
							drawLayer(11);
						}
						drawLabel(getText(63), 3, 1, 0, 0);
						drawLayer(19);
						needsRedraw = false;
					}
					return;
				}

				case 10: { // settings
					if (code == 0) {
						loadList(4, settingsMenuItems, 9);
						if (!hasSavedGame) {
							// Cell 102 is offered only when hasSavedGame is set.
							deleteItem(102, false);
						}
						setScroll(-1, -1, false);
						loadMenu(4, 4, 0, 5, 0, 3);
						restartTransition();
						(engine = new Config(uiSprites[1], LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight)).setAnimation(51, 1);
						fadeDirection = 1;
						fadeProgress = 0;
						needsRedraw = true;
					}
					if (code == 3) {
						cursorPositions[4] = cursor;
						engine = null;
					}
					if (code == 1) {
						startMusic(0, true);
						if (isActive) {
							isActive = false;
							fadeProgress = 0;
							fadeDirection = 1;
							if (currentCommand == 105 && eventArg == 1) {
								// Accepting command 105 resets and saves, then lays out message
								// 106 at the text area width minus 20 and stores its line count in
								// promptTextHeight. promptOpen then hides frame 11.
								resetProgress();
								saveSettings();
								mode = 0;
								currentCommand = 106;
								statusText = getText(106);
								titleText = fonts[67].wrapText(statusText, LayoutOffsets.bottomMargin - 20);
								fonts[67].layoutText(titleText, null);
								promptTextHeight = FontRenderer.lastHeight;
								needsRedraw = true;
								promptOpen = true;
								cursorPositions[2] = 0;
							}
						} else {
							// Here updateScripts decides whether the panel animation restarts.
							if (navigate()) {
								engine.setAnimation(51, 1);
							}
							int key = getHighestReleasedKey();
							needsRedraw = true;
							// Keys other than 18, 5 and 11 are ignored, except 19, which returns
							// to state 6 through the pending action.
							if (key != 18 && key != 5 && key != 11) {
								if (key == 19) {
									playSoundEffect(33);
									pendingAction = 4;
									targetState = 6;
								}
							} else if ((cellValues[cursor] & 0xfffffff) == 282) { // sound
								// Turning soundOn off stops track 1, and turning it on plays a
								// sound. Both toggles in this menu are persisted through
								// saveSettings.
								if (!(soundOn = !soundOn)) {
									stopTrack(1);
								} else {
									playSoundEffect(34);
								}
								saveSettings();
							} else if ((cellValues[cursor] & 0xfffffff) == 32) { // music
								if (!(musicOn = !musicOn)) {
									stopTrack(0);
								}
								saveSettings();
							} else if ((cellValues[cursor] & 0xfffffff) == 86) {
								playSoundEffect(34);
								pendingAction = 4;
								targetState = 19;
							} else if ((cellValues[cursor] & 0xfffffff) == 102) {
								playSoundEffect(34);
								pendingAction = 2;
								startCommand(105, 0, true);
							} else if ((cellValues[cursor] & 0xfffffff) == 103) {
								pendingAction = 4;
								targetState = 12;
								// Cell 103 opens state 12 with actionParam 2.
								actionParam = 2;
							}
						}
						updateTransition(true);
					}
					if (code == 4) {
						startMusic(0, true);
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						drawLayer(3);
						engine.draw();
						engine.update(frameDelta << 4);
						if (!promptOpen) {
							drawLayer(11);
						}
						drawLabel(getText(83), 3, 1, 0, 0); // settings
						drawLayer(4);
						needsRedraw = false;
					}
					return;
				}

				case 12:
					showConfirmMenu(code);
					return;

				case 13: { // pause menu
					if (code == 0) {
						loadList(5, pauseMenuItems, 9);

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
						loadMenu(5, 4, 0, 5, 0, 3);
						restartTransition();

						fadeDirection = 1;
						fadeProgress = 0;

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
							fadeProgress = 0;
							fadeDirection = 1;

							// Accepting 114 reloads through the loading state over quitLevelSteps
							// and then opens the main menu. Accepting 115 resets the game, and
							// accepting 41 sets exitCode to -1.
							if (currentCommand == 114 && eventArg == 1) {
								loadSteps = quitLevelSteps;
								targetState = 6;
								elapsedTicks = 0;
								setNextState(4);
								break;
							}
							if (currentCommand == 115 && eventArg == 1) {
								loadLevelState(false);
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
										targetState = 18;
									} else {
										targetState = 17;
									}
									if (isStepActive() && GameObject.player.action == 0 && GameObject.player.actionFrame != 1
											&& GameObject.player.getState() != 4) {
										GameObject.player.inputLock = 2;
										GameObject.player.setState(7);
									}
								} else if ((cellValues[cursor] & 0xfffffff) == 83) {
									pendingAction = 4;
									targetState = 14;
								} else if ((cellValues[cursor] & 0xfffffff) == 1067) {
									pendingAction = 4;
									targetState = 27;
								} else if ((cellValues[cursor] & 0xfffffff) == 84) {
									pendingAction = 4;
									targetState = 26;
								} else if ((cellValues[cursor] & 0xfffffff) == 62) {
									pendingAction = 2;
									startCommand(114, 0, true);
								} else if ((cellValues[cursor] & 0xfffffff) == 113) {
									pendingAction = 4;
									targetState = 15;
								} else if ((cellValues[cursor] & 0xfffffff) == 88) {
									pendingAction = 2;
									startCommand(41, 0, true);
								} else if ((cellValues[cursor] & 0xfffffff) == 1083) {
									pendingAction = 4;
									targetState = 32;
								}
								// Unlike the other menus, every selection here, confirmations
								// included, highlights the cell and sets menuState to 2.
								applyHighlight();
								menuState = 2;
								idleTicks = 500;
							} else if (menuState != 2 && key == 19) {
								playSoundEffect(33);
								if (jumpFlag) {
									setNextState(18);
								} else {
									setNextState(17);
								}
								stopAllTracks();
							}
						}
						if (advanceTransition(frameDelta)) {
							needsRedraw = true;
							if (menuState == 3) {
								focusIndex = -1;
								applyPendingAction(pendingAction, targetState, loadSteps);
							}
						}
						needsRedraw = true;
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						// The game objects and the current frame are drawn under the menu. Frames
						// 9 and 4 are left out while promptOpen is set or eventArg is 1.
						GameObject.drawAll(0);
						renderFrame();
						if (!promptOpen && eventArg != 1) {
							drawLayer(9);
							drawLayer(4);
						}
						needsRedraw = false;
					}
					return;
				}

				case 14:
					runToggleScreen(code);
					return;

				case 15: { // restart menu
					if (code == 0) {
						loadList(6, restartMenuItems, 9);
						setScroll(-1, -1, false);
						loadMenu(6, 4, 0, 5, 0, 3);
						restartTransition();
						fadeDirection = 1;
						fadeProgress = 0;
						needsRedraw = true;
						eventArg = 0;
					}
					if (code == 3) {
						cursorPositions[4] = cursor;
					}
					if (code == 1) {
						if (isActive) {
							isActive = false;
							fadeProgress = 0;
							fadeDirection = 1;
							// Command 269 resets with loadLevelState(true). Command 270 first
							// zeroes every GameObject state and then calls loadLevelState(false).
							// Both clear jumpFlag and run updateFrame twice before leaving.
							if (currentCommand == 269 && eventArg == 1) {
								loadLevelState(true);
								jumpFlag = false;
								updateFrame();
								updateFrame();
								break;
							}
							if (currentCommand == 270 && eventArg == 1) {
								for (int i = 0; i < GameObject.stateData.length; i++) {
									GameObject.stateData[i] = 0;
								}
								loadLevelState(false);
								jumpFlag = false;
								updateFrame();
								updateFrame();
								break;
							}
						} else {
							navigate();
							int key;
							if ((key = getHighestReleasedKey()) != 18 && key != 5 && key != 11) {
								// Back returns to the pause menu, state 13, through the pending
								// action.
								if (key == 19) {
									playSoundEffect(33);
									pendingAction = 4;
									targetState = 13;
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
						updateTransition(true);
					}
					if (code == 2 && (needsRedraw || redrawFlag)) {
						GameObject.drawAll(0);
						renderFrame();
						if (!promptOpen && eventArg != 1) {
							drawLayer(9);
							drawLabel(getText(271), 9, 3, 0, 0);
							drawLayer(4);
						}
						needsRedraw = false;
					}
					return;
				}

				case 16:
					runChoiceScreen(code);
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
							startMusic(7, true);
						}
						// Entering from loading (4) or state 29 starts the level afresh. The
						// dialog closes, musicTrack becomes -1, the object states are zeroed
						// and the common record is rewritten.
						if (previousState == 29 || previousState == 4) {
							dialogOpen = false;
							musicTrack = -1;
							for (int i = 0; i < GameObject.stateData.length; i++) {
								GameObject.stateData[i] = 0;
							}
							clearSaveBuffer();
							byte[] record;
							// A missing or invalid record is replaced by a default one, which is
							// read back before it is patched.
							if ((record = readRecordData("TDKM_COMMON")) == null || record.length < 21 || record[0] != 1) {
								resetRecords();
								record = readRecordData("TDKM_COMMON");
							}
							// Record bytes written here: 6 is the current level and 7 is
							// itemSlots[0], both capped at 7; 8 is level; 11 is difficulty; 12 is
							// hasSavedGame as 0 or 1; 14 is zero; 15 to 18 hold goalBits, most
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
							record[12] = hasSavedGame ? (byte) 1 : (byte) 0;
							record[15] = (byte) (goalBits >> 24);
							record[16] = (byte) (goalBits >> 16);
							record[17] = (byte) (goalBits >> 8);
							record[18] = (byte) goalBits;
							record[19] = configByteA;
							record[20] = activeSlots;
							writeRecord("TDKM_COMMON", record);
							updateFrame();
						}
						// prepareLevel is skipped only when returning from the dialog state.
						if (previousState != 18) {
							enablePaint();
						}
						trackedCount = 0;
						loadSteps = null;
					}
					if (code == 1) {
						// damageTotal accumulates frame time, except while fast forwarding with
						// scripts running.
						if (!hasActiveScripts() || !fastForward) {
							damageTotal += frameDelta;
						}
						updateFrame();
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
								short[] lines = fonts[67].wrapText(line, width, false);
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
							setNextState(13);
						}
						if (cameraLocked) {
							if ((cameraMaxX += 5) >= 375 && GameObject.player.getHealth() / 64 > 2 && GameObject.isIdle()) {
								cameraMaxX = 0;
								cameraLocked = false;
							}
						} else if ((cameraMaxX -= 5) <= -48) {
							cameraMaxX = -48;
						}
					}
					if (code == 2) {
						renderFrame();
						if (dialogOpen) {
							if (engine == null) {
								engine = new Config(fonts[1], 0, 230);
							}
							// Dialog types 1 and 5 place the box at y 45 and all others at 230.
							// The dialog state repeats the same rule.
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.y = 230;
							} else {
								engine.y = 45;
							}
							engine.setAnimation(14, -1);
							engine.draw();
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
							enablePaint();
						}
						// A musicOn value of 65536 on the saved object skips the dialog: every
						// entry is counted as done and the state moves to 20.
						if (GameObject.player.action == 65536) {
							dialogIndex = dialogCount;
							setNextState(20);
							break;
						}
						setScroll(5, -2, false);
						needsRedraw = true;
						GameObject.idleFrames = 0;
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
						setNextState(13);
					}
					if (code == 5) {
						swipeTimer = 10;
					}
					if (code == 1) {
						// Key 18 opens the pause menu; the select keys page the text only in mode
						// 2.
						if (isKeyPressed(18)) {
							jumpFlag = true;
							playSoundEffect(34);
							setNextState(13);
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
								short[] lines = fonts[67].wrapText(line, width, false);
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
							setNextState(17);
							forceExit = true;
							stopAllTracks();
							playSoundEffect(34);
							break;
						}
						// Paging past the last entry also returns to gameplay, but without
						// forceExit.
						if (dialogIndex == dialogCount) {
							setNextState(17);
						}
					}
					if (code == 2) {
						needsRedraw = true;
						if (true == false && !redrawFlag) {
							return;
						}
						GameObject.drawAll(0);
						renderFrame();
						// Mode 2 draws the current entry while any entries remain.
						if (dialogMode == 2) {
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.y = 230;
							} else {
								engine.y = 45;
							}
							engine.setAnimation(14, -1);
							engine.draw();
							if (dialogIndex != dialogCount) {
								drawDialog();
								break;
							}
							return;
						}
						if (dialogMode == 0) {
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.y = 230;
							} else {
								engine.y = 45;
							}
							// Modes 0 and 1 play engine params 18 and 15 with a delay of
							// frameDelta << 4. When the animation finishes, mode 0 switches to
							// mode 2 and mode 1 returns to gameplay.
							engine.setAnimation(18, 1);
							engine.draw();
							engine.update(frameDelta << 4);
							if (engine.isAnimationDone()) {
								dialogMode = 2;
								break;
							}
							return;
						}
						if (dialogMode == 1) {
							if (dialogTypes[dialogIndex] != 1 && dialogTypes[dialogIndex] != 5) {
								engine.y = 230;
							} else {
								engine.y = 45;
							}
							engine.setAnimation(15, 1);
							engine.draw();
							engine.update(frameDelta << 4);
							if (engine.isAnimationDone()) {
								setNextState(17);
							}
							return;
						}
					}
					return;
				}

				case 19:
					runVersionScreen(code);
					return;
				case 20:
					runGameOverScreen(code);
					return;
				case 21:
					runResultsScreen(code);
					return;
				case 24:
					runOptionsScreen(code);
					return;
				case 25:
					runInfoScreen(code);
					return;
				case 26:
					runNameEntryScreen(code);
					return;
				case 27:
					showItemMenu(code);
					return;
				case 28:
					showSlotMenu(code);
					return;
				case 29:
					showStageList(code);
					return;
				case 30:
					updateLevelBrowser(code);
					return;
				case 31:
					showSkillMenu(code);
					return;
				case 32:
					showMainMenu(code);
					return;
				default: {
					new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
							.append(code);
					break;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

    /*
     * Runs a staged loader and keeps sprite and sound resources in step with the current level. Each
     * call to runLoadStep runs the step code at loadSteps[animFrame] and then moves to the next
     * code. Steps 140 and 141 hold the loader on the same code until their queue is drained. Sprite
     * loads and releases are queued per slot in spriteRequestBits and spritePaletteMasks by
     * requestSprite, then applied by executeSprite, executeSprites or executeSpriteRequests.
     * loadSpriteTable works out which slots a level needs, and queueSpriteLoads then queues loads
     * for them. Sound loads are queued in soundRequestBits and drained by executeSoundRequests.
     */

  private static boolean loaderFlag;
  private static boolean resetPending;
  private static int[] sineTable;
  private static boolean hasOverlay;
  static int activeFlags;
  private static int dirtyMask;

  /**
   * Stores the scroll targets and leaves menu mode; the first parameter is the Y target and the
   * second the X target.
   */
  private static void setScroll(int targetY, int targetX, boolean immediate) {
    scrollTargetX = targetX;
    scrollTargetY = targetY;
    inMenuMode = false;
  }

  /**
   * Any exception thrown by a step is swallowed, so a failing step still lets the sequence advance
   * unless a multi-call step is in progress.
   */
  private static void runLoadStep() {
    try {
      switch (loadSteps[animFrame]) {
        case 0:
          releaseResources();
          break;

        case 1:
          selectResource("/2");
          break;

        case 2:
          selectResource(levelPackNames[currentLevel]);
          break;

        case 6:
          selectResource("/7");
          break;

        case 7:
          selectResource("/8");
          break;

        case 8:
          selectResource("/20");
          break;

        case 20:
          // Queues a full release for every slot among 0 to 62 whose flags have neither bit 4 nor
          // bit 64 set, then applies the queue at once.
          for (int slot = 0; slot < 63; ++slot) {
            if ((spriteRequestBits[slot] & 0x44) == 0) {
              requestSprite(slot, '\uffff', 1, 0);
            }
          }

          executeSprites();
          break;

        case 21:
          // Frees the shared config slots and the level sprites 70 to 74 that step 50 creates,
          // then asks for a collection.
          Config.clearTileLayer(0);
          Config.clearTileLayer(1);
          Config.clearTileLayer(2);
          Config.clearTileLayer(3);
          Config.clearTileLayer(4);
          fonts[70] = null;
          fonts[71] = null;
          fonts[72] = null;
          fonts[73] = null;
          fonts[74] = null;
          System.gc();
          tileGrid = null;
          break;

        case 22:
          GameObject.releaseAll();
          GameObject.releaseAll();
          resetSlots();
          break;

        case 23:
          hudIcon = null;
          hudIconBack = null;
          hudAltIcon = null;
          hudCounterIcon = null;
          // Dropping the level's main sprite also clears cachedSlot, so the next step 53 rebuilds
          // it instead of reusing it.
          if (currentSlot != -1) {
            fonts[currentSlot] = null;
            cachedSlot = -1;
            System.gc();
          }
          break;

        case 30:
          loadStringTable("/EN", 1);
          loadStringTable("/EN", 0);
          break;

        case 31:
          fonts[66] = createSpriteDefault(1, 7, false, false);
          fonts[67] = createSpriteDefault(0, 63, false, false);
          break;

        case 32: {
          short[] charMap = (short[]) readObject(2);
          fonts[66].setCharMap(charMap);
          fonts[67].setCharMap(charMap);
          break;
        }

        case 33:
          releaseResources();
          break;

        case 34: {
          selectResource("/4");
          byte[] imageBytes = getEntryBytes(0);
          images[0] = Image.createImage(imageBytes, 0, imageBytes.length);
          releaseResources();
          Dialog.init(GloftTDKM.instance, instance, canvasWidth, canvasHeight);
          break;
        }

        case 36:
          targetState = 5;
          break;

        case 37:
          selectResource("/1");
          // The object read at index 1 is kept in sineTable, while the object at index 0 is read
          // and its result discarded.
          sineTable = (int[]) readObject(1);
          readObject(0);
          releaseResources();
          GameObject.loadTemplates();
          GameObject.initTemplates();
          break;

        case 38: {
          byte[] record = readRecordData("TDKM_COMMON");
          // A record is accepted only if it has at least 21 bytes and byte 0 equals 1; anything
          // else resets the scores.
          if (record != null && record.length >= 21 && record[0] == 1) {
            loadCounter = record[1];
            soundOn = true;
            musicOn = true;
            vibrationOn = record[4] == 1;
            hasSavedGame = record[12] > 0;
            loadCounter = 0;
            level = record[8];
            itemSlots[0] = record[7];
            itemSlots[1] = record[8];
            itemSlots[2] = record[9];
            difficulty = record[11];
            // Bytes 15 to 18 are packed big-endian; for example, bytes 0x12, 0x34, 0x56 and 0x78
            // give 0x12345678.
            goalBits = (record[15] & 255) << 24 | (record[16] & 255) << 16 | (record[17] & 255) << 8 | record[18] & 255;
            configByteA = record[19];
            activeSlots = record[20];
            scoreRecord = readRecordData("TDKM_SCORE");

            try {
              Config.setVolume(record[3]);
            } catch (Exception ignored) {
            }
          } else {
            resetRecords();
          }
          break;
        }

        case 39:
          loadStringTable("/0");
          Config.allocateSounds(53);
          Config.setVolume(100);

          // Every third entry of the action table is a sound id; each id not yet loaded is flagged
          // for loading, and step 141 later drains those flags.
          for (int entry = 0; entry < ActionTable.soundTable.length / 3; ++entry) {
            int soundId = ActionTable.soundTable[entry * 3];
            if (!Config.isSoundLoaded(soundId)) {
              soundRequestBits[soundId] = 1;
            }
          }
          break;

        case 40:
          loadLayer(0, true);
          loadLayer(1, true);
          loadLayer(2, true);
          loadLayer(3, true);
          loadLayer(4, true);
          loadLayer(6, true);
          loadLayer(5, true);
          loadLayer(7, true);
          loadLayer(8, true);
          loadLayer(9, true);
          loadLayer(10, true);
          loadLayer(11, true);
          loadLayer(12, true);
          loadLayer(13, true);
          loadLayer(14, true);
          loadLayer(15, true);
          loadLayer(16, true);
          loadLayer(17, true);
          loadLayer(18, true);
          loadLayer(19, true);
          loadLayer(20, true);
          loadLayer(21, true);
          loadLayer(22, true);
          break;

        case 41:
          uiSprites[0] = createSpriteDefault(0, 1, true, true);
          uiSprites[1] = createSpriteDefault(1, 15, false, false);
          if (uiSprites[2] == null) {
            uiSprites[2] = createSpriteDefault(2, 15, false, false);
          }

          if (uiSprites[3] == null) {
            uiSprites[3] = createSpriteDefault(3, 3, true, true);
          }
          break;

        case 42: {
          int levelIndex = currentLevel;
          byte[] levelBytes = getEntryBytes(1);
          byte[] scriptBytes = getEntryBytes(0);
          // The level bytes stay in levelRecordBytes, where loadSpriteTable reads them now and
          // loadObjectTypes reads them in step 47, so this step must run before that one.
          levelRecordBytes = levelBytes;
          loadSpriteTable();
          loadScripts(scriptBytes);
          loadStringTable("/EN", levelIndex + 2);
          GameObject.scriptsStarted = false;
          break;
        }

        case 45:
          queueSpriteLoads();
          break;

        case 46:
          loadMap();
          break;

        case 47: {
          // The same parameter array is passed to every create call; the objects for ids 505 and
          // 504 are created only when the level's levelSpriteEntries entries 4 and 3 are defined.
          int[] spawnParams = {-10, 0, 0, -1, 768, 0};
          GameObject.create(506, spawnParams);
          GameObject.create(501, spawnParams);
          GameObject.create(502, spawnParams);
          if (levelSpriteEntries[currentLevel * 5 + 4] != -1) {
            GameObject.create(505, spawnParams);
          }

          if (levelSpriteEntries[currentLevel * 5 + 3] != -1) {
            GameObject.create(504, spawnParams);
          }

          GameObject.create(500, spawnParams);
          GameObject.autoSpawn = false;
          loadObjectTypes(levelRecordBytes);
          break;
        }

        case 49:
          selectResource("/10");
          break;

        case 50:
          if (levelSpriteEntries[currentLevel * 5 + 1] != -1) {
            // The palette mask is 2 (palette 1 only) for level 5, 3 (palettes 0 and 1) for level
            // 2, and 1 for every other level.
            fonts[70] = createSpriteDefault(levelSpriteEntries[currentLevel * 5 + 1], currentLevel != 5 && currentLevel != 2 ? 1 : (currentLevel == 5 ? 2 : 3), true, true);
          }

          if (levelSpriteEntries[currentLevel * 5 + 2] != -1) {
            fonts[71] = createSpriteDefault(levelSpriteEntries[currentLevel * 5 + 2], currentLevel != 5 && currentLevel != 2 ? 1 : (currentLevel == 5 ? 2 : 3), true, true);
          }

          if (levelSpriteEntries[currentLevel * 5 + 3] != -1) {
            fonts[72] = createSpriteDefault(levelSpriteEntries[currentLevel * 5 + 3], 1, true, currentLevel != 2);
          }

          if (levelSpriteEntries[currentLevel * 5 + 4] != -1) {
            fonts[73] = createSpriteDefault(levelSpriteEntries[currentLevel * 5 + 4], 1, true, true);
          }

          if (currentLevel == 5) {
            fonts[70].setPalette(1);
            fonts[71].setPalette(1);
          }
          break;

        case 51:
          // In step mode the camera range is set to -40 to 40; otherwise only the maximum is set,
          // to -48.
          if (isStepActive()) {
            cameraMinX = -40;
            cameraMaxX = 40;
          } else {
            cameraMaxX = -48;
          }

          cameraLocked = false;
          hudIcon = new Config(fonts[54], 0, 0);
          hudIcon.setAnimation(7, -1);
          hudIconBack = new Config(fonts[54], 0, 0);
          hudIconBack.setAnimation(7, -1);
          hudAltIcon = new Config(fonts[54], 0, 0);
          hudAltIcon.setAnimation(11, -1);
          hudCounterIcon = new Config(fonts[54], 0, 0);
          hudCounterIcon.setAnimation(1, -1);
          initialized = false;
          menuClosed = false;
          animPhase = -1;
          extraRows = 0;
          break;

        case 52:
          // Runs only while hasOverlay is false, so repeating the step keeps the existing buffers;
          // step 91 frees them and clears the flag.
          if (!hasOverlay) {
            activeFlags = 0;
            elapsedTime = 0;
            bandsX = 0;
            bandsY = 0;
            bandsWidth = canvasWidth;
            bandsHeight = canvasHeight;
            effectParams = new int[17][];
            effectParams[0] = new int[5];
            resetEffectSettings(0);
            effectParams[1] = new int[6];
            resetEffectSettings(1);
            effectParams[9] = new int[3];
            resetEffectSettings(9);
            effectParams[10] = new int[6];
            resetEffectSettings(10);
            effectParams[11] = new int[20];
            resetEffectSettings(11);
            effectParams[12] = new int[2];
            resetEffectSettings(12);
            effectParams[13] = new int[5];
            resetEffectSettings(13);
            effectParams[14] = new int[1];
            resetEffectSettings(14);
            effectParams[5] = new int[1];
            resetEffectSettings(5);
            effectParams[6] = new int[1];
            resetEffectSettings(6);
            // The back buffer is canvasWidth wide and canvasHeight tall, because bandsWidth
            // holds the width and bandsHeight the height.
            backImage = Image.createImage(bandsWidth, bandsHeight);
            bufferGraphics = backImage.getGraphics();
            dirtyMask = 0;
            hasOverlay = true;
            FontRenderer.setRenderTarget(FontRenderer.basePreset);
          }
          break;

        case 53: {
          byte palette = levelPalettes[currentLevel * 5];
          currentSlot = levelSpriteEntries[currentLevel * 5];
          if (currentSlot != -1) {
            // the cache key packs the slot with its palette in the high byte
            boolean cached = cachedSlot != -1 && fonts[currentSlot] != null && cachedSlot == currentSlot + (palette << 8);
            if (!cached) {
              // The mask 1 << palette builds a cache for that one palette only; for example, slot
              // 12 with palette 2 uses mask 4 and stores the key 12 + 512 = 524.
              fonts[currentSlot] = createSpriteDefault(currentSlot, 1 << palette, true, true);
              fonts[currentSlot].setPalette(palette);
              cachedSlot = currentSlot + (palette << 8);
            }

            int[] rect = new int[4];
            // Width of frame 0 of the level's main sprite becomes progressValue.
            fonts[currentSlot].getFrameRect(rect, 0, 0, 0, 0, 0);
            progressValue = rect[2];
          }
          break;
        }

        case 54:
          // Only outside step mode and for levels below 7, the six image entries of sprite 6 are
          // replaced with entries 0 to 5 of the selected resource.
          if (!isStepActive() && currentLevel < 7) {
            byte[] image0 = getEntryBytes(0);
            fonts[6].setImageData(0, image0);
            byte[] image1 = getEntryBytes(1);
            fonts[6].setImageData(1, image1);
            byte[] image2 = getEntryBytes(2);
            fonts[6].setImageData(2, image2);
            byte[] image3 = getEntryBytes(3);
            fonts[6].setImageData(3, image3);
            byte[] image4 = getEntryBytes(4);
            fonts[6].setImageData(4, image4);
            byte[] image5 = getEntryBytes(5);
            fonts[6].setImageData(5, image5);
          }
          break;

        case 90:
          menuWidgets = null;

          for (int index = 0; index < 5; ++index) {
            if (index < 2) {
              uiSprites[index] = null;
            }
          }
          break;

        case 91:
          backImage = null;
          bufferGraphics = null;

          for (int index = 0; index < 17; ++index) {
            effectParams[index] = null;
          }

          effectParams = null;
          hasOverlay = false;
          // as step 52 does when it makes the buffer: paint would otherwise draw into the freed one
          dirtyMask = 0;
          break;

        case 140:
          if (!stepInProgress) {
            stepInProgress = true;
            int requested = 0;

            // Counts the slots with a queued load (bit 1) only when the step begins; later calls
            // skip this and just keep draining.
            for (int slot = 0; slot < 75; ++slot) {
              if ((spriteRequestBits[slot] & 1) != 0) {
                ++requested;
              }
            }

            stepTotal = requested;
            (new StringBuffer("[0/")).append(stepTotal).append("] - EXECUTE SPRITE REQUESTS");
          }

          // Stays true while requests remain, which holds runLoadStep on this step for further
          // calls.
          stepInProgress = executeSpriteRequests();
          break;

        case 141:
          if (!stepInProgress) {
            stepInProgress = true;
            stepTotal = countSoundRequests();
            (new StringBuffer("[0/")).append(stepTotal).append("] - EXECUTE SOUND REQUESTS");
          }

          stepInProgress = executeSoundRequests();
          break;

        default:
          break;
      }
    } catch (Exception ignored) {
    }

    // After a multi-call step, only stepTicks grows; the index advances on the first call after
    // its queue is drained.
    if (!loadStepsDone) {
      if (stepInProgress) {
        ++stepTicks;
      } else {
        ++animFrame;
        stepTicks = 0;
        if (animFrame >= loadStepCount) {
          loadStepsDone = true;
        }
      }
    }
  }

  private static FontRenderer createSpriteDefault(int entry, int paletteMask, boolean buildCaches, boolean cachedOnly) {
    return createSprite(entry, paletteMask, 0, 0, buildCaches, cachedOnly, false);
  }

  /**
   * Builds a sprite from the selected entry, then builds a cache for each palette bit set in
   * paletteMask; for example, mask 5 gives palettes 0 and 2. The loop ends once the shifted mask
   * reaches zero, and cachedOnly takes effect only together with buildCaches.
   */
  private static FontRenderer createSprite(int entry, int paletteMask, int unusedX, int unusedY, boolean buildCaches, boolean cachedOnly, boolean keepRawData) {
    FontRenderer sprite = new FontRenderer();
    sprite.load(getEntryBytes(entry), 0);
    if (keepRawData) {
      sprite.setKeepRawData(true);
    }

    for (int palette = 0; paletteMask >> palette != 0; ++palette) {
      if ((1 & paletteMask >> palette) != 0 && buildCaches) {
        sprite.buildCache(palette, 0, -1, -1);
      }
    }

    if (buildCaches && cachedOnly) {
      sprite.setCached(true);
    }

    return sprite;
  }

  /**
   * Loads stop a pass while releases chain on. For example, with slot 3 queued to load and slot 7
   * to release, the first call loads 3 and returns true, and the next call releases 7 and returns
   * false.
   */
  private static boolean executeSpriteRequests() {
    int slot = findSpriteRequest(0);
    boolean done = slot == -1;

    while (!done) {
      boolean handled = executeSprite(slot);
      slot = findSpriteRequest(slot + 1);
      // A load returns false from executeSprite, so each call applies at most one load, which
      // spreads sprite creation over several calls.
      done = !handled || slot == -1;
    }

    return slot >= 0;
  }

  /**
   * Applies the whole queue in one call, both loads and releases.
   */
  private static void executeSprites() {
    for (int slot = findSpriteRequest(0); slot != -1; slot = findSpriteRequest(slot)) {
      executeSprite(slot);
    }
  }

  // Request flags: 1 = load, 2 = release, 4 = pending; 8, 16 and 32 are creation options.
  private static boolean executeSprite(int slot) {
    boolean handled = false;
    if ((spriteRequestBits[slot] & 1) != 0) {
      if (fonts[slot] == null) {
        fonts[slot] = createSprite(slot, spritePaletteMasks[slot], 0, 0, (spriteRequestBits[slot] & 8) != 0, (spriteRequestBits[slot] & 16) != 0, (spriteRequestBits[slot] & 32) != 0);
        spriteRequestBits[slot] &= -8;
      }
    } else if ((spriteRequestBits[slot] & 2) != 0) {
      if ((spritePaletteMasks[slot] & '\uffff') == '\uffff') {
        fonts[slot].release();
        fonts[slot] = null;
        spriteRequestBits[slot] = 0;
      } else {
        for (int loaded = getLoadedPalettes(slot), palette = 0; palette < 16; ++palette) {
          if ((loaded & spritePaletteMasks[slot] & 1 << palette) != 0) {
            fonts[slot].freeCache(palette, -1);
          }
        }

        spriteRequestBits[slot] &= -3;
      }

      spritePaletteMasks[slot] = 0;
      handled = true;
    } else if ((spriteRequestBits[slot] & 4) != 0) {
      handled = true;
    }

    return handled;
  }

  /**
   * Actions 0, 1 and 2 set request bits 1, 2 and 4. The new request replaces any earlier flags for
   * the slot, and the palette mask is stored in spritePaletteMasks.
   */
  private static void requestSprite(int slot, int paletteMask, int action, int options) {
    if (action == 0) {
      // A load is skipped when the sprite already exists with every requested palette cached and
      // every requested option bit already set.
      boolean missingPalettes = (~getLoadedPalettes(slot) & paletteMask) != 0;
      boolean missingOptions = (~(spriteRequestBits[slot] & -8) & options) != 0;
      if (fonts[slot] != null && !missingPalettes && !missingOptions) {
        return;
      }
    } else if (action == 1) {
      // A release first cancels any queued load, and then does nothing more if no sprite is
      // loaded.
      if ((spriteRequestBits[slot] & 1) != 0) {
        spriteRequestBits[slot] = 0;
      }

      if (fonts[slot] == null) {
        return;
      }
    }

    spriteRequestBits[slot] = (byte) (1 << action | options);
    spritePaletteMasks[slot] = (short) paletteMask;
  }

  /**
   * Looks only for load or release bits in slots from start up to 74; the pending bit 4 alone is
   * not returned.
   */
  private static int findSpriteRequest(int start) {
    for (int slot = start; slot < 75; ++slot) {
      if ((spriteRequestBits[slot] & 3) != 0) {
        return slot;
      }
    }

    return -1;
  }

  /**
   * Bit p is set when palette p is cached, or, for sprites created with keepRawData, when raw data
   * for palette p is present.
   */
  private static int getLoadedPalettes(int slot) {
    if (fonts[slot] == null) {
      return 0;
    } else {
      int flags = 0;

      for (int palette = 0; palette < 16; ++palette) {
        if (fonts[slot].isCached(palette) || (spriteRequestBits[slot] & 32) != 0 && fonts[slot].hasRawPalette(palette)) {
          flags |= 1 << palette;
        }
      }

      return flags;
    }
  }

  private static void loadSpriteTable() {
    for (int slot = 0; slot < 63; ++slot) {
      spritesNeeded[slot] = 0;
    }

    // each record: type byte, three shorts, parameter count byte, then the parameters as shorts
    int offset = 0;
    // Each record takes 8 + 2 × count bytes; for example, a record with 4 parameters takes 16
    // bytes.
    while (offset < levelRecordBytes.length) {
      int type = levelRecordBytes[offset] & 255;
      offset++;
      offset += 2;
      offset += 2;
      offset += 2;
      int paramCount = levelRecordBytes[offset] & 255;
      offset++;
      short objectId = -1;

      // Parameters are numbered from 3, so the value at number 6 is the fourth parameter short;
      // type 30 records take their object id from it.
      for (int param = 3; param < paramCount + 3; ++param) {
        if (type == 30 && param == 6) {
          objectId = readShort(levelRecordBytes, offset);
        }

        offset += 2;
      }

      if (type == 30) {
        spritesNeeded[GameObject.typeSprites[objectId]] = 1;
        continue;
      }

      if (type == 49) {
        if (currentLevel == 7) {
          spritesNeeded[44] = 1;
          continue;
        }

        spritesNeeded[43] = 1;
        continue;
      }

      if (type < Updatable.spriteSlots.length && Updatable.spriteSlots[type] != -1) {
        spritesNeeded[Updatable.spriteSlots[type]] = 1;
        continue;
      }

      if (type == 44) {
        if (currentLevel == 7) {
          spritesNeeded[44] = 1;
          continue;
        }

        spritesNeeded[17] = 1;
      }
    }

    // Every loaded slot not needed by the level's records is queued for a full release before the
    // fixed and level-specific needs are added.
    for (int slot = 0; slot < 63; ++slot) {
      if (spritesNeeded[slot] == 0 && fonts[slot] != null) {
        requestSprite(slot, '\uffff', 1, 0);
      }
    }

    if (isStepActive()) {
      spritesNeeded[38] = 1;
    }

    spritesNeeded[9] = 1;
    spritesNeeded[1] = 1;
    spritesNeeded[13] = 1;
    spritesNeeded[34] = 1;
    spritesNeeded[54] = 1;
    if (currentLevel != 1 && currentLevel != 5) {
      spritesNeeded[60] = 1;
    }

    if (currentLevel == 3) {
      spritesNeeded[27] = 1;
      spritesNeeded[62] = 1;
      spritesNeeded[47] = 1;
    }

    if (currentLevel == 4 || currentLevel == 6 || currentLevel == 7) {
      spritesNeeded[40] = 1;
    }

    spritesNeeded[19] = 1;
    if (isStepActive()) {
      spritesNeeded[45] = 1;
      spritesNeeded[14] = 1;
    }

    if (currentLevel == 4 || currentLevel == 3) {
      spritesNeeded[37] = 1;
    }

    if (currentLevel == 5 || currentLevel == 1) {
      spritesNeeded[28] = 1;
      spritesNeeded[30] = 1;
    }

    if (currentLevel == 6) {
      spritesNeeded[44] = 1;
    }

    if (currentLevel == 7) {
      spritesNeeded[37] = 1;
      spritesNeeded[27] = 1;
      spritesNeeded[47] = 1;
    }

    // Applies the queued releases; afterwards, slots that are needed and already loaded are
    // cleared, so spritesNeeded keeps only the needed slots that are still missing.
    executeSprites();

    for (int slot = 0; slot < 63; ++slot) {
      if (spritesNeeded[slot] == 1 && fonts[slot] != null) {
        spritesNeeded[slot] = 0;
      }
    }
  }

  /**
   * Queues loads, not releases, for each needed slot that is still missing. Option 136 sets bit 8
   * (build caches) plus bit 128, option 32 keeps raw data, option 24 builds caches and marks the
   * sprite cached-only, and mask 3 asks for palettes 0 and 1.
   */
  private static void queueSpriteLoads() {
    for (int slot = 0; slot < 63; ++slot) {
      if (spritesNeeded[slot] != 0) {
        switch (slot) {
          case 0:
          case 3:
          case 6:
          case 20:
          case 27:
          case 57:
            requestSprite(slot, 1, 0, 136);
            break;

          case 18:
          case 19:
          case 46:
          case 48:
          case 56:
            requestSprite(slot, 1, 0, 32);
            break;

          case 26:
          case 54:
            requestSprite(slot, 3, 0, 136);
            break;

          default:
            requestSprite(slot, 1, 0, 24);
            break;
        }
      }
    }
  }

  /**
   * Follows the same pattern as executeSpriteRequests. It returns true when another flagged sound
   * id follows the point where the pass stopped.
   */
  private static boolean executeSoundRequests() {
    int soundId = findSoundRequest(0);
    boolean done = soundId == -1;

    while (!done) {
      boolean handled = executeSound(soundId);
      soundId = findSoundRequest(soundId + 1);
      done = !handled || soundId == -1;
    }

    return soundId >= 0;
  }

  // Sound flags: 1 or 4 = load, 2 or 8 = unload.
  private static boolean executeSound(int soundId) {
    boolean handled = false;
    if (soundRequestBits[soundId] == 0) {
      return true;
    } else {
      if ((soundRequestBits[soundId] & 5) != 0) {
        if (Config.isSoundLoaded(soundId)) {
          return true;
        }

        try {
          Config.loadSound("/3", soundId, true);
          soundRequestBits[soundId] &= -2;
        } catch (Exception ignored) {
        }

        handled = false;
      } else if ((soundRequestBits[soundId] & 10) != 0) {
        if (!Config.isSoundLoaded(soundId)) {
          return true;
        }

        try {
          Config.unloadSound(soundId);
        } catch (Exception ignored) {
        }

        handled = true;
      }

      return handled;
    }
  }

  private static int findSoundRequest(int start) {
    for (int soundId = start; soundId < 53; ++soundId) {
      if (soundRequestBits[soundId] != 0) {
        return soundId;
      }
    }

    return -1;
  }

  /**
   * Counts only bit 1, which is the bit step 39 sets, to give step 141 its total.
   */
  private static int countSoundRequests() {
    int count = 0;

    for (int soundId = 0; soundId < 53; ++soundId) {
      if ((soundRequestBits[soundId] & 1) != 0) {
        ++count;
      }
    }

    return count;
  }

    /*
     * Keeps a scrolling menu list and saves game data. loadList fills the shared item arrays and
     * cursor window, deleteItem, replaceItem and markItems change entries in place, and navigate moves
     * the cursor over them. Flag bits on entries change how the other methods treat them.
     * updateTransition runs a fade out and in, tracked by _state and _transitionProgress, and applies
     * a pending choice only after the fade out ends. applyPendingAction applies a choice at once.
     * Settings, scores and entity data are written as byte records with fixed layouts.
     */

    public static int _globalState;

    private static int[] _valueTable;

    private static byte[] _byteTable;

    private static boolean _menuFlag;

    private static boolean _gameFlag;

    private static boolean _loadFlag;

    private static short[][] _figure_sizes;

    private static String[] _textLines;

    private static int _markedValue;

    /**
     * Copies the new values into _items_values, so that array must be at least as long as
     * newItems. It restores the cursor saved for this mode and scrolls the window so the cursor
     * sits on its last row. For example, a saved position of 12 with 9 visible rows gives
     * _offset_cursor2 = 12 - 8 = 4, which shows rows 4 to 12.
     */
    private static void loadList(int mode, int[] newItems, int visibleRows) {
      listItems = newItems;
      
      itemCount = listItems.length;

      for (int i = 0; i < itemCount; i++)
        cellValues[i] = newItems[i];
    
      // The window is nine rows tall. navigate and deleteItem use this height for scrolling.
      visibleCount = 7 + 2;
    
      // A negative mode has no saved position, so the cursor starts at the top.
      cursor = mode < 0 ? 0 : cursorPositions[mode];
      scrollStart = 0;
    
      if (cursor >= itemCount)
        cursor = 0;
    
      if (cursor > visibleCount - 1)
        scrollStart = cursor - (visibleCount - 1);
    }
    
    // Items with the top bit set are disabled and skipped by the cursor.
    private static void deleteItem(int val, boolean remove) {
      // With remove false, matching entries are only disabled. With remove true, the first match is
      // removed and the list shrinks by one.
      boolean delNext = false;
      for (int i = 0; i < itemCount; i++) {
        if (cellValues[i] == val)
        {
          // Setting the top bit makes the value differ from val. A second call with the same val
          // therefore finds nothing.
          cellValues[i] |= 0x80000000;
          if (remove)
            delNext = true;
        }
        // From the matched slot onward, each slot takes the value of the slot after it. This
        // closes the gap left by the removed entry.
        if (delNext)
          cellValues[i] = cellValues[i + 1];
      }

      // After a removal the cursor may be past the end or below the window, so it is clamped and
      // the window is scrolled again.
      if (delNext) {
        itemCount--;
        if (cursor >= itemCount)
          cursor = 0;
        if (cursor > visibleCount - 1)
          scrollStart = cursor - (visibleCount - 1);
      }
    }
    
    /**
     * Only the first exact match changes. An entry already disabled or marked carries extra bits,
     * so it never equals fromVal.
     */
    private static void replaceItem(int fromVal, int toVal) {
      for (int i = 0; i < itemCount; i++) {
        if (cellValues[i] == fromVal) {
          cellValues[i] = toVal;
          break;
        }
      }
    }
    
    /**
     * Keys 1 and 8 move the cursor up, and keys 2 and 14 move it down. Disabled entries are
     * stepped over, so the loops need at least one enabled entry. The method returns true, and
     * requests a repaint, only when the cursor moved.
     */
    private static boolean navigate() {
      boolean result = false;
      int key;
      if ((key = getHighestReleasedKey()) == 1 
          || key == 8) 
      {    
         playSoundEffect(48);
         do {
           cursor--;
           if (cursor < scrollStart)
             scrollStart--;
           // Moving up from the top wraps to the last entry and shows the last page. With 20 items
           // the cursor becomes 19 and the window starts at 20 - 9 = 11. With fewer items than
           // rows, the window starts at 0.
           if (cursor < 0) {
             cursor = itemCount - 1;
             if (0 > itemCount - visibleCount) { 
               scrollStart = 0;
             } else {
               scrollStart = itemCount - visibleCount;
             }
           }
         } while ((cellValues[cursor] & 0x80000000) == 0x80000000);
         result = needsRedraw = true;
      }
      else if (key == 2 ||  key == 14) {
        playSoundEffect(48);
        do {
          cursor++;
          // The window scrolls only when the cursor moves below its last visible row.
          if (cursor > scrollStart + visibleCount - 1)
            scrollStart++;
          // Moving down past the last entry wraps the cursor and the window back to the top.
          if (cursor == itemCount) {
            cursor = 0;
            scrollStart = 0;
          }
        } while ((cellValues[cursor] & 0x80000000) == 0x80000000);
        result = needsRedraw = true;
      }
      return result;
    }

    /**
     * A positive _state adds _frameTime to the progress until it reaches 300, and a negative
     * _state subtracts it until it reaches 0. With a _frameTime of 50, a full fade takes six
     * frames. The method returns true only on the frame a fade completes.
     */
    private static boolean updateTransition(boolean unused) {
          // A pending choice while no fade is running starts a fade out. The choice itself is
          // applied only when that fade out ends.
          if (pendingAction != 0 && fadeDirection == 0)
            fadeDirection = -1;
          if (fadeDirection > 0) {
            fadeProgress += frameDelta;
            needsRedraw = true;
            if (fadeProgress > 300) {
              fadeProgress = 300;
              fadeDirection = 0;
              return true;
            }
          } else if (fadeDirection < 0) {
            fadeProgress -= frameDelta;
            needsRedraw = true;
            if (fadeProgress <= 0) {
              fadeProgress = 0;
              fadeDirection = 0;
              // Choices 4 and 1 change state. Choices 2 and 3 record the answer and start a fade
              // back in.
              if (pendingAction == 4) {
                setNextState(targetState);
              } else if (pendingAction == 1) {
                setNextState(4);
              } else if (pendingAction == 2) {
                promptOpen = true;
                fadeDirection = 1;
              } else if (pendingAction == 3) {
                // Answering no to command 106 disables entry 102 and puts the cursor back at the
                // first row.
                if (currentCommand == 106) {
                  deleteItem(102, false);
                  cursor = 0;
                }
                promptOpen = false;
                fadeDirection = 1;
              }
              pendingAction = 0;
              return true;
            }
          }
          return false;
    }

    
    /**
     * Applies a choice at once, without a fade. States 2 and 3 are applied whatever the target is.
     * Other non-zero states are applied only when the target is non-negative. Returns true only
     * when a state change was made.
     */
    private static boolean applyPendingAction(int action, int target, int[] steps) {
      boolean changed = false;
      loadSteps = steps;
      targetState = target;
      pendingAction = action;
      if ((action != 0 && 
          targetState >= 0 )|| pendingAction == 2  || pendingAction == 3)
      {
          if (action == 4) {
            setNextState(targetState);
            targetState = -1;
            changed = true;
          } else if (action == 1)
          {
            setNextState(4);
            changed = true;
          } else if (pendingAction == 2)
          {
            promptOpen = true;
            fadeDirection = 1;
          } else if (pendingAction == 3)
          {
            promptOpen = false;
            fadeDirection = 1;
          }
      }
      // Clearing the pending action here means updateTransition will not apply this choice a second
      // time.
      pendingAction = 0;
      return changed;
    }

    
    /**
     * Marked entries keep their value but gain a flag bit. After that they no longer match val in
     * replaceItem or deleteItem.
     */
    private static void markItems(int val, int value) {
      for (int i = 0; i < itemCount; i++) {
        if (cellValues[i] == val) 
          cellValues[i] |= 0x10000000;
      }
      _markedValue = value;
    }
    
    /**
     * Wraps the command text to the screen width minus 20. The line count is read from
     * FontRenderer.lastHeight right after the wrap, so these two steps must stay in this order.
     */
    private static void startCommand(int command, int unused, boolean pauseFirstRun) {
      mode = 1;
      cancelAllowed = pauseFirstRun;
      currentCommand = command;
      statusText = getText(command);
      eventArg = 0;
      titleText = statusText;
      wrappedLines = fonts[67].wrapText(titleText, LayoutOffsets.bottomMargin - 20, false);
      promptTextHeight = FontRenderer.lastHeight;
      needsRedraw = true;
    }
    
    /**
     * Writes the settings first, then resets the score table. Its 48 bytes hold 24 shorts, each
     * set to -1.
     */
    private static void resetRecords() {
      saveSettings();
      scoreRecord = null;
      scoreRecord = new byte[48];
      for (int i = 0; i < scoreRecord.length; i += 2)
        writeShort(scoreRecord, i, (short) -1);
      saveScores();
    }
    
    /**
     * Builds the 21-byte settings record. Byte 0 is the version value 1, which saveLevel checks.
     * Bytes 1 to 4 hold volume, music, speed and light, and byte 13 holds vibration. Bytes 6 and 7
     * are each clamped to 7. Bytes 11 and 12 hold the stage and whether a saved game exists.
     */
    private static void saveSettings() {
      byte[] data = new byte[21];
      data[0] = 1;

      data[1] = (byte)loadCounter;
      data[13] = musicOn ? (byte)1 : 0;
      data[2] = soundOn ? (byte)1 : 0;
      data[3] = (byte)Config.volume;
      data[4] = vibrationOn ? (byte)1 : 0;
      data[8] = (byte)level;
      data[7] = (byte)itemSlots[0];
      data[8] = (byte)itemSlots[1];
      data[9] = (byte)itemSlots[2];
      // Byte 7 is written as 0 unless a saved game exists.
      if (!hasSavedGame)
        data[7] = 0;
      else
        data[7] = (byte)itemSlots[0];
      if (data[7] > 7) data[7] = 7;

      data[6] = (byte)currentLevel;
      if (data[6] > 7) data[6] = 7;

      data[11] = (byte)difficulty;
      data[12] = hasSavedGame ? (byte)1 : 0;

      // The high score is stored big-endian in bytes 15 to 18. For example, 70000 is 0x00011170,
      // which is stored as 00 01 11 70.
      data[15] = (byte)(goalBits >> 24);
      data[16] = (byte)(goalBits >> 16);
      data[17] = (byte)(goalBits >> 8);
      data[18] = (byte)goalBits;

      data[19] = configByteA;
      data[20] = activeSlots;
                             
      writeRecord("TDKM_COMMON", data);
    }
    
    /**
     * Reads the stored record, changes it and writes it back. A missing record, one shorter than
     * 21 bytes or one with the wrong version is rebuilt through resetRecords and then read again.
     * Unlike saveSettings, this method writes byte 7 whether or not a saved game exists, and it
     * clears byte 14.
     */
    private static void saveLevel(int nextLevel) {
      String key = "TDKM_COMMON";
      byte[] data;

      if ((data = readRecordData("TDKM_COMMON")) == null || data.length < 21 || data[0] != 1) { 
        resetRecords();
        data = readRecordData("TDKM_COMMON");
      }
      //save next level
      data[6] = (byte)nextLevel;
      if (data[6] > 7) data[6] = 7;

      data[8] = (byte)level;

      data[7] = (byte)itemSlots[0];
      if (data[7] > 7) data[7] = 7;
      
      data[14] = 0;

      data[11] = (byte)difficulty;
      data[15] = (byte)(goalBits >> 24);
      data[16] = (byte)(goalBits >> 16);
      data[17] = (byte)(goalBits >> 8);
      data[18] = (byte)goalBits;

      data[19] = configByteA;
      data[20] = activeSlots;
      
      writeRecord("TDKM_COMMON", data);
    }
    
    /**
     * Clears progress in memory first and then writes both records. saveSettings therefore stores
     * the cleared values, including byte 7 as 0. _map_lines must already exist at this point.
     */
    private static void resetProgress() {
      hasSavedGame = false;
      itemSlots[0] = 0;
      itemSlots[1] = 0;
      itemSlots[2] = 0;

      difficulty = 1;

      for (int i = 0; i < scoreRecord.length; i += 2)
        writeShort(scoreRecord, i, (short) -1);
      
      fillArray(defaultItems, 0);
      goalBits = 0;
      configByteA = 0;
      activeSlots = 0;
      saveScores();

      saveSettings();
    }
    
    public static void saveRecord() {
        writeRecord("TDKM_RECORD", saveData);
    }

    private static void saveScores() {
      writeRecord("TDKM_SCORE", scoreRecord);
    }
    
    static void clearSaveBuffer() {
      for (int i = 0; i < saveData.length; i++)
        saveData[i] = 0;

      // Entity data is appended from offset 362 onward.
      readOffset = 362;
    }
    
    /**
     * Flagged entities, the player and entities with a negative type are skipped. For the rest,
     * SAVE_FLAGS bits choose which field groups are appended, and the order of the checks fixes
     * the byte layout. For example, flags 0x06 write spawn and position, which is 4 + 8 = 12
     * bytes.
     */
    public static void saveEntity(GameObject obj) {

        if (obj.hasFlag(8192) 
              || obj.hasFlag(2097152)
                  || obj == GameObject.player) { 
          return;
        } else {
            if (obj.type < 0) return;
        }

        short saveBits = Updatable.saveFlags[obj.type];
        
        if ((saveBits & 2) != 0) {
          writeShort(saveData, readOffset, (short)obj.posX);
          readOffset += 2;
          
          writeShort(saveData, readOffset, (short)obj.posY);
          readOffset += 2;
        }      
        if ((saveBits & 0x10) != 0) {  
            writeInt(saveData, readOffset, obj.flags);
            readOffset += 4;      
          
            writeInt(saveData, readOffset, obj.extraFlags);
            readOffset += 4;
        }
        
        if ((saveBits & 4) != 0) {  
          // Each coordinate is shifted right by 8 and kept as a short, so the low 8 bits are
          // dropped.
          writeShort(saveData, readOffset, (short)(obj.fixedX>>8));
          readOffset += 2;
          writeShort(saveData, readOffset, (short)(obj.fixedY>>8));
          readOffset += 2;
          writeShort(saveData, readOffset, (short)(obj.fixedVx>>8));
          readOffset += 2;
          writeShort(saveData, readOffset, (short)(obj.fixedVy>>8));
          readOffset += 2;
        }
        
        if ((saveBits & 8) != 0 && obj.extraValues != null) {

          for (int i2 = 0; i2 < obj.extraValues.length; i2++) {
            writeInt(saveData, readOffset, obj.extraValues[i2]);
            readOffset += 4;
          }        
        }

        if ((saveBits & 0x40) != 0) 
        {  

            writeShort(saveData, readOffset, (short)obj.getAnim());
            readOffset += 2;
            
            writeShort(saveData, readOffset, (short)obj.animPlayer.frameIndex);
            readOffset += 2;

            writeInt(saveData, readOffset, obj.linkId);
            readOffset += 4;
        }     
        if ((saveBits & 0x20) != 0) 
        {  
            // Only the top 16 bits of the angle are kept.
            writeShort(saveData, readOffset, (short)(obj.dz>>16));
            readOffset += 2;
            writeShort(saveData, readOffset, (short)obj.dx);
            readOffset += 2;

            // The origins are cut to 16 bits and sign-extended before being written as 4-byte
            // ints.
            writeInt(saveData, readOffset, (int)(short)obj.motionX);
            readOffset += 4;

            writeInt(saveData, readOffset, (int)(short)obj.motionY);
            readOffset += 4;
        }

        if ((saveBits & 0x80) != 0)
        {
          // A single byte holds the active state, 1 or 0.
          saveData[readOffset++] = !obj.hasFlag(4096) ? (byte)1 : 0;
        }
     }
    
    static void clearEntityLog() {
      for (int i = 0; i < scoreBuffer.length; i++)
        scoreBuffer[i] = 0;

      scoreCount = 0;
    }
    
    /**
     * Each log entry is 6 bytes: the id as a short, then speedX cut to 16 bits and written as a
     * sign-extended int. Entry n starts at n * 6.
     */
    public static void logEntity(GameObject obj) {

      byte[] data 
          = new byte[6];
      writeShort(data, 0, (short)obj.id);
      writeInt(data, 2, (short)obj.flags);
      System.arraycopy(data, 0, scoreBuffer, scoreCount++ * 6, 6);
    }

    /*
     * Decodes a layer's list of binary records from resource "/9" into per-record short arrays and
     * draws those records onto the shared screenGraphics. loadLayer parses a layer once into
     * parsedLayerRecords, which stays as the parsed copy. copyFrameData clones it into
     * layerRecords, the copy that drawing and labels read, and later loads of the same layer only
     * redo that clone. Every record array starts with five header values (type, three shorts with x
     * and y at fields 2 and 3, one byte), followed by frameSize(type) body values. drawLayer
     * dispatches on the record type, and drawLabel animates a text box using slide fields 12 to 14
     * of a record.
     */


    private static void loadLayer(int index, boolean unused) {
        // A layer that is already parsed is not read again; its working copy is only reset from
        // the parsed records.
        if (layerRecords[index] != null) {
            copyFrameData(index);
            return;
        }
        openResourceFile("/9");
        byte[] data = getEntryBytes(index);
        // first pass: count the records (8-byte header plus a type-specific body)
        int count = 0;
        int next;
        int skip;
        // Each step moves past the 8 header bytes plus the body length, so a 205 record spans 8 +
        // 18 = 26 bytes. These skip values must match the bytes the second pass consumes, or the
        // record count and the offsets drift apart.
        for (int pos = 0; pos < data.length; pos = next + skip) {
            count++;
            int type = data[pos] & 0xff;
            next = pos + 8;
            switch (type) {
                case 201:
                    skip = 9;
                    break;
                case 202:
                    skip = 10;
                    break;
                case 203:
                    skip = 14;
                    break;
                case 204:
                    skip = 15;
                    break;
                case 205:
                    skip = 18;
                    break;
                case 206:
                    skip = 12;
                    break;
                case 207:
                    skip = 13;
                    break;
                case 208:
                    skip = 1;
                    break;
                case 209:
                    skip = 8;
                    break;
                default:
                    skip = 0;
                    break;
            }
        }
        int pos = 0;
        // Both arrays get one slot per counted record; the layerRecords rows are filled afterwards
        // by copyFrameData.
        parsedLayerRecords[index] = new short[count][];
        layerRecords[index] = new short[count][];
        for (int i = 0; i < count; i++) {
            int type = data[pos] & 0xff;
            // Length is 5 header values plus frameSize(type); type 201 gets 12 slots: 0-4 from
            // readHeader, 5-6 from two shorts and 7-11 from five bytes.
            parsedLayerRecords[index][i] = new short[5 + frameSize(type)];
            short[] frame = parsedLayerRecords[index][i];
            switch (type) {
                case 201: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 11; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 202: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 12; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 203: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 16; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 204: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 11; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    frame[12] = readShort(data, p);
                    p += 2;
                    frame[13] = readShort(data, p);
                    p += 2;
                    frame[14] = readShort(data, p);
                    p += 2;
                    pos = p;
                    break;
                }
                case 205: {
                    int p = readHeader(data, pos, frame);
                    // Fields 5, 6 and 8-12 are read as unsigned bytes while field 7 keeps its
                    // sign, so a byte 0xFF becomes -1 in field 7 and 255 elsewhere.
                    frame[5] = (short) (data[p++] & 0xff);
                    frame[6] = (short) (data[p++] & 0xff);
                    frame[7] = (short) data[p++];
                    for (int k = 8; k <= 12; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    frame[13] = readShort(data, p);
                    p += 2;
                    frame[14] = readShort(data, p);
                    p += 2;
                    frame[15] = readShort(data, p);
                    p += 2;
                    frame[16] = readShort(data, p);
                    p += 2;
                    // the stored value is skipped and replaced by -1
                    frame[17] = -1;
                    // The two stored bytes are still consumed so the next record starts at the
                    // correct offset.
                    p += 2;
                    pos = p;
                    break;
                }
                case 206: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = (short) (data[p++] & 0xff);
                    frame[6] = readShort(data, p);
                    p += 2;
                    frame[7] = readShort(data, p);
                    p += 2;
                    for (int k = 8; k <= 14; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 207: {
                    int p = readHeader(data, pos, frame);
                    // Type 207 and 209 bodies are signed bytes, so each value lies between -128
                    // and 127.
                    for (int k = 5; k <= 17; k++)
                        frame[k] = (short) data[p++];
                    pos = p;
                    break;
                }
                case 208: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 209: {
                    int p = readHeader(data, pos, frame);
                    for (int k = 5; k <= 12; k++)
                        frame[k] = (short) data[p++];
                    pos = p;
                    break;
                }
                default:
                    // A record of another type has only its header, as the first pass counts it.
                    pos = readHeader(data, pos, frame);
                    break;
            }
        }
        // A fresh parse is cloned as well, so layerRecords never shares arrays with
        // parsedLayerRecords.
        copyFrameData(index);
        releaseResources();
    }

    private static void copyFrameData(int index) {
        // Allocates new arrays on every call, so edits to layerRecords never reach
        // parsedLayerRecords; the length is recomputed from the type in field 0 and matches what
        // loadLayer allocated.
        for (int frame = parsedLayerRecords[index].length - 1; frame >= 0; --frame) {
            int size = 5 + frameSize(parsedLayerRecords[index][frame][0]);
            layerRecords[index][frame] = new short[size];
            for (int k = size - 1; k >= 0; --k)
                layerRecords[index][frame][k] = parsedLayerRecords[index][frame][k];
        }
    }

    /**
     * Reads the 8-byte header: the unsigned type into out[0], three shorts into out[1..3] (out[2]
     * and out[3] are the drawing x and y), and an unsigned byte into out[4]; returns offset + 8,
     * the first body byte.
     */
    private static int readHeader(byte[] data, int offset, short[] out) {
        byte type = data[offset];
        offset++;
        out[0] = (short)(type & 255);
        out[1] = readShort(data, offset);
        offset += 2;
        out[2] = readShort(data, offset);
        offset += 2;
        out[3] = readShort(data, offset);
        offset += 2;
        int last = data[offset];
        offset++;
        out[4] = (short)(last & 255);
        return offset;
    }

    /**
     * Counts body values, not body bytes, so a short takes one slot: type 201 has 2 shorts + 5
     * bytes = 9 bytes but 7 values. Unknown types have no body.
     */
    private static int frameSize(int type) {
        switch (type) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 10;
            case 205:
                return 13;
            case 206:
                return 10;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Draws the records in array order, so later records paint over earlier ones; types 203, 204
     * and 207 draw nothing here.
     */
    private static void drawLayer(int layer) {
        for (int i = 0; i < layerRecords[layer].length; i++) {
            if (layerRecords[layer][i] != null) {
                short[] frame = layerRecords[layer][i];
                switch (frame[0]) {
                    case 201: {
                        short x = frame[2];
                        short y = frame[3];
                        short width = frame[5];
                        short height = frame[6];
                        // Opaque RGB packed from fields 7-9; for example 255, 128, 0 gives
                        // 0xFF8000.
                        int color = (frame[7] & 0xff) << 16 | (frame[8] & 0xff) << 8 | frame[9] & 0xff;
                        screenGraphics.setColor(color);
                        drawRectSoft(screenGraphics, x, y, width, height);
                        break;
                    }
                    case 202: {
                        short x = frame[2];
                        short y = frame[3];
                        short width = frame[5];
                        short height = frame[6];
                        int red = frame[8] & 0xff;
                        int green = frame[9] & 0xff;
                        int blue = frame[10] & 0xff;
                        int alpha = frame[7] & 0xff;
                        // Field 7 is alpha and fields 8-10 are RGB; for example alpha 128 with
                        // 255, 0, 0 gives 0x80FF0000.
                        int color = alpha << 24 | red << 16 | green << 8 | blue;
                        // partially transparent fills take the translucent path
                        if (alpha != 255 && alpha != 0) {
                            setFillColor(color);
                            fillRectClipped(screenGraphics, x, y, width, height);
                            break;
                        }
                        // Alpha 0 and alpha 255 both reach this point and use the plain fill with
                        // the packed color.
                        screenGraphics.setColor(color);
                        fillRectSoft(screenGraphics, x, y, width, height);
                        break;
                    }
                    case 205:
                        drawItem(frame, 0, 0);
                        break;
                    case 206:
                        paintItems();
                        break;
                    case 208:
                        paintItems();
                        break;
                    case 209: {
                        // Draws the items of activeLayer, not of the layer argument; item i uses
                        // record i of that layer.
                        int[] flags = cellValues;
                        int current = activeLayer;
                        int selected = cursor;
                        int count = itemCount;
                        for (int item = 0; item < count; item++) {
                            if (menuEntries[item] != null && (flags[item] & 0x20000000) != 0x20000000) {
                                short frameIndex = -1;
                                // The cursor item takes its frame index from field 10, and it
                                // switches its sprite to field 8 when field 8 is non-negative and
                                // focusIndex is negative. Items with the sign bit set take field
                                // 11, and all other items switch directly to field 6.
                                if (selected == item) {
                                    frameIndex = layerRecords[current][item][10];
                                    if (layerRecords[current][item][8] >= 0 && focusIndex < 0) {
                                        menuWidgets[item].setAnimation(layerRecords[current][item][8], -1);
                                    }
                                } else if ((flags[item] & 0x80000000) == Integer.MIN_VALUE) {
                                    frameIndex = layerRecords[current][item][11];
                                } else {
                                    menuWidgets[item].setAnimation(layerRecords[current][item][6], -1);
                                }
                                short[] copy = new short[menuEntries[item].length];
                                for (int k = 0; k < menuEntries[item].length; k++) {
                                    copy[k] = menuEntries[item][k];
                                }
                                if (frameIndex >= 0) {
                                    copy[8] = frameIndex;
                                }
                                Config sprite = menuWidgets[item];
                                // The sprite's position comes from fields 2 and 3 of the item's
                                // menuEntries entry, and refresh is called after it is set.
                                sprite.x = copy[2];
                                sprite.y = copy[3];
                                menuWidgets[item].draw();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the record with zero base offsets, the record's own frame and no highlight.
     */
    private static void drawLabel(String text, int layer, int index, int offsetX, int offsetY) {
        drawLabel(text, layerRecords[layer][index], 0, 0, -1, false);
    }

    private static void drawLabel(String text, int layer, int index, int offsetX, int offsetY, boolean unused) {
        // Same lookup as the plain form, with text wrapping on.
        drawLabel(text, layerRecords[layer][index], 0, 0, -1, true);
    }

    private static void drawLabel(String text, int layer, int index, int offsetX, int offsetY, int paletteOverride) {
        // Keeps offsetY and the palette override; the horizontal base offset is zero.
        drawLabel(text, layerRecords[layer][index], 0, offsetY, paletteOverride, false);
    }

    /**
     * Draws a text box at the record's x and y, shifted by a slide built from the start time in
     * field 12 and the slide distances in fields 13 and 14.
     */
    private static void drawLabel(String text, short[] frame, int offsetX, int offsetY, int paletteOverride, boolean wrapText) {
        short startTime = frame[12];
        short slideX = frame[13];
        short slideY = frame[14];
        // The slide runs only when menuState is 0 or 2, or when idleTicks is 0; otherwise the box
        // stays at its base offsets.
        if (menuState == 0 || menuState == 2 || idleTicks == 0) {
            // eased slide-in offset depending on the elapsed time
            int elapsed = 400 - idleTicks;
            // delta counts ticks since the record's start time, and step = delta * 50 / 1000
            // advances once every 20 ticks; delta 200 gives step 10.
            int delta = elapsed - startTime;
            // startX is minus 5% of slideX, truncated toward zero: slideX 100 gives -5 and slideX
            // 30 gives -1.
            int startX = -(slideX * 5) / 100;
            int startY = -(slideY * 5) / 100;
            int step = delta * 50 / 1000;
            if (step >= 0) {
                int total = 0;
                int remaining = 0;
                // total is 1+...+20 = 210, and total - remaining is 1+...+(step-1), so the slide
                // accelerates. Step 10 moves 45/210 of slideX, and from step 21 the full slideX
                // applies. With slideX 100, the offset goes from -5 at step 0 to -5 + 21 = 16 at
                // step 10 and ends at 95.
                for (int k = 1; k <= 20; k++) {
                    total += k;
                    if (k >= step) {
                        remaining += k;
                    }
                }
                offsetX += startX + slideX * (total - remaining) / total;
                offsetY += startY + slideY * (total - remaining) / total;
            } else {
                // Before the start time the box winds back toward startX: total is 15, and
                // remaining sums k from -step to 5. Step -3 gives 12/15 of startX (-4 when startX
                // is -5), step -1 gives the full startX, and step -6 or lower gives none.
                int total = 0;
                int remaining = 0;
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        remaining += k;
                    }
                }
                offsetX += startX * remaining / total;
                offsetY += startY * remaining / total;
            }
        }
        // Fields 5 and 6 give the box size, fields 10, 9 and 7 are passed in that order, and field
        // 8 is the palette unless paletteOverride is non-negative.
        drawLabel(text, frame[2] + offsetX, frame[3] + offsetY, frame[5], frame[6], frame[10], frame[9], frame[7], paletteOverride < 0 ? frame[8] : paletteOverride, wrapText);
    }

    /*
     * Builds, animates and draws menu screens out of the short[] entry tables held in static fields.
     * loadMenu picks one of three builders by the type code of the template entry; each fills
     * menuEntries with built entries and menuWidgets with Config widgets that share the same slot
     * numbers. moveCursor then reads keys and advances widget animations, applyHighlight starts the
     * chosen widget's highlight animation and freezes input, and paintItems draws widgets and their
     * text. A builder must run before the other three, because they index the arrays it allocates. The
     * flatMenuLayout flag tells every step which slot layout the builder used.
     */
    /**
     * All state is static and shared by every method, so only one menu layout is live at a time, and
     * each builder replaces menuWidgets and menuEntries wholesale.
     */

    static {
        // Every draw call here goes through screenGraphics, so it must be assigned before any
        // painting.
        screenGraphics = null;
    }

    /**
     * Turns the 0/1/2 alignment codes into both a Graphics anchor and a reference point inside the
     * box. For example, hAlign 1 with baseX 10 and width 100 gives x 60 with HCENTER. A negative
     * textColorValue keeps the font's current palette.
     */
    private static void drawLabel(String text, int baseX, int baseY, int width, int height, int vAlign, int hAlign, int fontSelector, int textColorValue, boolean wrapText)
    {
        int anchor = 0;
        int x = 0;
        int y = 0;

        // Any nonzero selector maps to font 67.
        int fontIndex = (fontSelector == 0) ? 66 : 67;

        switch (vAlign)
        {
            case 0: // top anchor
                // 16 is Graphics.TOP, so the text's top edge sits at baseY.
                anchor = anchor | 16;
                y = baseY;
                break;
            case 1: // center vertically
                // 2 is Graphics.VCENTER. With baseY 20 and height 30, the reference y is 35.
                anchor = anchor | 2;
                y = baseY + (height >> 1);
                break;
            case 2: // bottom anchor
                // 32 is Graphics.BOTTOM, so the text's bottom edge sits at baseY + height.
                anchor = anchor | 32;
                y = baseY + height;
                break;
            default:
                break;
        }
        switch (hAlign)
        {
            case 0: // left anchor
                anchor |= Graphics.LEFT;
                x = baseX;
                break;
            case 1: // center horizontally
                anchor |= Graphics.HCENTER;
                x = baseX + (width >> 1);
                break;
            case 2: // right anchor
                anchor |= Graphics.RIGHT;
                x = baseX + width;
                break;
            default:
                break;
        }
        // The fonts are shared, so the palette is saved here and restored at the end. Without the
        // restore, the colour override would leak into later text drawn with this font.
        int previousColor = fonts[fontIndex].getPalette();
        if (textColorValue >= 0)
            fonts[fontIndex].setPalette(textColorValue);

        if (text == null)
        {
            // missing text is marked with a red rectangle
            screenGraphics.setColor(16711680);
            // The rectangle starts at the anchor point, not at baseX/baseY, so with centred
            // alignment it begins at the box centre.
            drawRectSoft(screenGraphics, x, y, width, height);
        } 
        else if (wrapText)
        { 
            // Lays the text out to the box width, then draws the wrapped lines at the anchor
            // point.
            fonts[fontIndex].drawWrapped(screenGraphics, text, fonts[fontIndex].wrapText(text, width, false), x, y, 0, -1, anchor, -1, false);
        } 
        else 
        {
            fonts[fontIndex].drawString(screenGraphics, text, x, y, anchor);
        }

        fonts[fontIndex].setPalette(previousColor);
    }

    /**
     * Only itemId is read: it draws entry itemId of layer 0 at the origin.
     */
    private static void drawHeader(int itemIndex, int itemId, int dirIndex, int imagePackID)
    {
        drawItem(layerRecords[0][itemId], 0, 0);
    }

    /**
     * Draws one built entry. Fields 2 and 3 give its offset, 5 its image, 6 a still frame, 7 an
     * animation (negative means draw the still frame), 8 and 9 a palette override, 14 a start
     * delay, and 15 and 16 the x and y slide distances.
     */
    private static void drawItem(short[] drawData, int x, int y)
    {
        short imageId = drawData[5];
        short stillFrame = drawData[6];
        short animation = drawData[7];
        short startDelay = drawData[14];
        short slideX = drawData[15];
        short slideY = drawData[16];

        FontRenderer img;
        if ((img = uiSprites[imageId]) == null)
        {
            // Entries whose image slot is empty draw nothing.
            return;
        }

        // slide the item in or out while the menu transition runs
        if (menuState == 0 || menuState == 2 || idleTicks == 0)
        {
            // Rising clock values lower elapsed, so the slide frame counts down from the far end.
            // With idleTicks 0, elapsed is 400, and with delay 0 the frame is 400*50/1000 = 20.
            int elapsed = 400 - idleTicks;
            int timeAfterPause = elapsed - startDelay;
            // A 5% overshoot opposite to the travel; a travel of 100 gives -5.
            int startX = (-slideX * 5) / 100;
            int startY = (-slideY * 5) / 100;
            int frame;
            // Eased approach: frameMax is 1+...+20 = 210, and frameCurrent sums the steps from
            // frame up to 20. With travel 100: frame 0 gives offset -5, frame 20 gives -5 +
            // 100*190/210 = 85, and frames above 20 give the full 95.
            if ((frame = timeAfterPause * 50 / 1000) >= 0)
            {
                int frameMax = 0;
                int frameCurrent = 0;
                for (int i = 1; i <= 20; i++)
                {
                    frameMax += i;
                    if (i >= frame)
                    {
                        frameCurrent += i;
                    }
                }
                int xdiff = slideX * (frameMax - frameCurrent) / frameMax;
                int ydiff = slideY * (frameMax - frameCurrent) / frameMax;
                x += startX + xdiff;
                y += startY + ydiff;
            } 
            else
            {
                // Settling phase: frameMax is 15. Frame -1 keeps the whole -5 overshoot, frame -5
                // keeps -5*5/15 = -1, and frames at or below -6 leave the item at rest.
                int frameMax = 0;
                int frameCurrent = 0;
                for (int i = 1; i <= 5; i++)
                {
                    frameMax += i;
                    if (i >= -frame)
                    {
                        frameCurrent += i;
                    }
                }

                x = x + startX * frameCurrent / frameMax;
                y = y + startY * frameCurrent / frameMax;
            }
        }

        int previousPalette = img.getPalette();
        // The palette override in field 8 applies only when field 9 is 1.
        if (drawData[9] == 1)
        {
            img.setPalette(drawData[8]);
        }
 
        // A negative animation index draws the still frame from field 6 through the image itself;
        // otherwise the animation in field 7 goes through GameObject.drawSpriteFrame.
        if (animation < 0)
        {
            img.drawFrame(screenGraphics, stillFrame, x + drawData[2], y + drawData[3], 0, 0, 0);
        } 
        else
        {
            GameObject.drawSprite(img, animation, x + drawData[2], y + drawData[3], 0, -1);
        }
 
        img.setPalette(previousPalette);

    }

    /**
     * Writes straight into the shared layerRecords table, and only for 205 entries; other types are
     * left alone.
     */
    private static void setItemAnimation(int layer, int itemIndex, int animation)
    { //set animation index of a 205 item
        if (layerRecords[layer][itemIndex][0] != 205)
            return;

        layerRecords[layer][itemIndex][7] = (short) animation;
    }

    /**
     * Returns the x and y fields of a 205 entry, or null for any other type.
     */
    private static int[] getItemOffset(int layer, int itemIndex)
    {
        int[] offset = new int[2];

        if (layerRecords[layer][itemIndex][0] != 205)
            return null;
 
        offset[0] = layerRecords[layer][itemIndex][2];
        offset[1] = layerRecords[layer][itemIndex][3];
        return offset;
    }

    /**
     * Field 2 of a 204 entry, or -1 when the entry is another type.
     */
    private static int getLabelX(int layer, int itemIndex)
    {
        if (layerRecords[layer][itemIndex][0] != 204)
        {
            return -1;
        }
        return layerRecords[layer][itemIndex][2];
    }

    /**
     * Dispatches on the type code stored in parsedLayerRecords; param3 to param5 are not read.
     */
    private static void loadMenu(int menuId, int layer, int itemIndex, int param3, int param4, int param5)
    {
        if (parsedLayerRecords[layer][itemIndex][0] == 206)
        {        // 206: rows built from a template of columns
            loadMenuData(menuId, layer, itemIndex);
        } 
        else if (parsedLayerRecords[layer][itemIndex][0] == 209)
        {        // 209: items placed at their own positions
            buildPlacedMenu(menuId, layer, itemIndex);
        } 
        else //text menu
        {
            buildTextMenu(layer, itemIndex);
        }
    }

    /**
     * Builds the scrolled row layout. The columns are always the first three entries of layer 5,
     * and each row gets one 207 widget and one 204 link per column.
     */
    private static void loadMenuData(int menuId, int layer, int itemIndex)
    {
        focusIndex = -1;
        
        flatMenuLayout = false;
        activeLayer = layer;
        templateIndex = itemIndex;
        dataLayer = 5;
        dataOffset = 0;
        dataCount = 3;
        short[] tmpl = layerRecords[layer][itemIndex];
        columnTemplates = new short[dataCount][];
        for (int i = 0; i < dataCount; i++)
        {
            columnTemplates[i] = layerRecords[dataLayer][dataOffset + i];
        }

        // The true flag sizes menuWidgets and menuEntries at six slots per cellValues entry, which
        // holds the three widgets and three links of every row.
        allocateItems(true);
        visibleCount = tmpl[8];
        scrollStart = 0;
        // A non-negative menuId restores that menu's saved cursor; a saved value past the last
        // entry falls back to 0.
        if ((cursor = menuId < 0 ? 0 : cursorPositions[menuId]) >= itemCount)
        {
            cursor = 0;
        }
        // Scrolls so the cursor is the last visible row. With visibleCount 4 and cursor 6,
        // scrollStart is 3 and rows 3 to 6 are shown.
        if (cursor > visibleCount - 1)
        {
            scrollStart = cursor - (visibleCount - 1);
        }

        int x = 0;
        int y = 0;
        short leftMargin = tmpl[2];
        short topMargin = tmpl[3];
        short containerWidth = tmpl[6];
        short containerHeight = tmpl[7];
        short rowHeight = tmpl[9];
        short rowGap = tmpl[10];
        int contentHeight = 0;
        // Each row takes rowHeight + rowGap pixels vertically, and the gap after the last row
        // is dropped. For 3 rows with 20 and 4, that gives 72 - 4 = 68.
        for (int i = 0; i < itemCount; i++)
        {
            contentHeight += rowHeight + rowGap;
        }
        contentHeight -= rowGap;

        switch (tmpl[11])
        {
            case 0: // align left
                x = leftMargin;
                break;
            case 1: // align center
                x = leftMargin + containerWidth / 2;
                break;
            case 2: // align right
                x = leftMargin + containerWidth;
                break;
            default:
                break;
        }

        //vertical alignment
        switch (tmpl[12])
        {
            case 0: // align top
                y = topMargin;
                break;
            case 1: // align middle
                // With topMargin 10, containerHeight 100 and contentHeight 68, the first row
                // starts at 10 + 50 - 34 = 26.
                y = topMargin + containerHeight / 2 - contentHeight / 2;
                break;
            case 2: // align bottom
                y = topMargin + containerHeight - contentHeight;
                break;
            default:
                break;
        }
 

        int menuIndex = 0;
        for (int i = 0; i < itemCount; i++)
        {
            int columnCount = columnTemplates.length;
            for (int widgetColumn = 0; widgetColumn < columnCount; widgetColumn++)
            {
                // Each row uses 2*columnCount slots, widgets first and then links. With 3 columns,
                // row 2 column 1 is slot 1 + 12 = 13, and its link is at slot 16.
                menuIndex = widgetColumn + (columnCount * i << 1);
                // Widgets are centred inside the first rowHeight pixels of their row.
                int itemY = y + (rowHeight + rowGap) * i + rowHeight / 2;
                short[] item = copyItem(
                        activeLayer, // layer ID
                        x, // x position
                        itemY, // y position
                        columnTemplates[widgetColumn]
                );
                menuEntries[menuIndex] = item;
                createWidget(menuIndex, item);

                // linked 204 entry for the row
                int rowY = y + (rowHeight + rowGap) * i;
                // Filling fields up to 14 relies on frameSize(204) being at least 10. Fields 7 and
                // 8 come from the column's fields 13 and 14; paintItems later reads field 7 to
                // choose the font.
                int size = frameSize(204);
                short[] link = new short[size + 5];
                link[0] = 204;
                link[1] = (short) activeLayer;
                link[2] = (short) leftMargin;
                link[3] = (short) rowY;
                link[4] = (short) size;
                link[5] = tmpl[6];
                link[6] = tmpl[9];
                link[7] = columnTemplates[widgetColumn][13];
                link[8] = columnTemplates[widgetColumn][14];
                link[9] = tmpl[13];
                link[10] = tmpl[14];
                link[11] = 0;
                link[12] = 0;
                link[13] = 0;
                link[14] = 0;
                menuEntries[menuIndex + columnCount] = link;
            } //for

        }

    }

    /**
     * Builds one 207 entry per source entry of the layer, each kept at its own position and stored
     * at its own index, with no paired text slot. Source fields 8 to 12 move down to 7 to 11.
     */
    private static void buildPlacedMenu(int menuId, int layer, int itemIndex)
    {
        focusIndex = -1;
        new StringBuffer().append("\tmenu ID: ").append(menuId);
        new StringBuffer().append("\tlayer ID: ").append(layer);
        new StringBuffer().append("\tmenu template index: ").append(itemIndex);
        flatMenuLayout = true;
        activeLayer = layer;
        templateIndex = itemIndex;
        dataLayer = -1;
        dataOffset = -1;
        dataCount = -1;
        
        // This local count shadows the static itemCount, which this method leaves unchanged;
        // buildTextMenu does the same.
        int itemCount = layerRecords[layer].length;

        menuWidgets = new Config[cellValues.length * 3];
        menuEntries = new short[menuWidgets.length][];

        for (int i = 0; i < itemCount; i++)
        {
            
            if (i >= layerRecords[layer].length ||
                    layerRecords[layer][i] == null)
            {
                // Building stops at the first null source entry.
                break;
            }

            short xpos = layerRecords[layer][i][2];
            short ypos = layerRecords[layer][i][3];
            short[] source = layerRecords[layer][i];

            int size = frameSize(209);
            short[] item = new short[size + 5];
            item[0] = 207;
            item[1] = (short) layer;
            item[2] = xpos;
            item[3] = ypos;
            item[4] = (short) size;
            item[5] = source[5];
            item[6] = source[6];
            item[7] = source[8];
            item[8] = source[9];
            item[9] = source[10];
            item[10] = source[11];
            item[11] = source[12];
            menuEntries[i] = item;
            
            createWidget(i, menuEntries[i]);
        }
 
    }

    /**
     * Text-menu layout: source entries from index 1 come in pairs of widget template and text
     * entry. Pair i fills slot 2i with a built copy of the widget and slot 2i+1 with the text
     * entry itself.
     */
    private static void buildTextMenu(int layer, int itemIndex)
    {
        focusIndex = -1;
        flatMenuLayout = true;
        activeLayer = layer;
        templateIndex = itemIndex;
        dataLayer = -1;
        dataOffset = -1;
        dataCount = -1;
        int itemCount = layerRecords[layer].length - 1;

        
        allocateItems(false);

        // entries come in pairs: a widget followed by its text data
        int itemID = 0;
        for (int i = 0; i < itemCount; i++)
        {
            // For i = 2, itemID is 5: the widget copied from entry 5 lands in slot 4 and entry 6
            // in slot 5.
            if ((itemID = 1 + (i << 1)) >= layerRecords[layer].length)
            {
                break;
            }

            if (layerRecords[layer][itemID] == null)
            {
                break;
            }

            menuEntries[i * 2] = copyItem(
                    layer, // layer ID
                    layerRecords[layer][itemID][2], // x position
                    layerRecords[layer][itemID][3], // y position
                    layerRecords[layer][itemID]
            );
            createWidget(i * 2, menuEntries[i * 2]);
            // Stores a reference to the shared layerRecords row, not a copy, so later edits to this
            // slot reach layerRecords.
            menuEntries[1 + (i << 1)] = layerRecords[layer][itemID + 1];
        }
    }

    private static void allocateItems(boolean menuGroup)
    {
        if (menuGroup)
        {
            menuWidgets = new Config[cellValues.length * 6];
            // Widgets and their partner slots, links or text entries, share one numbering, so
            // menuEntries and menuWidgets are the same size.
            menuEntries = new short[menuWidgets.length][];
        } 
        else
        {
            menuWidgets = new Config[cellValues.length * 2];
            menuEntries = new short[menuWidgets.length][];
        }
    }

    // builds a 207 entry at the given position from a template entry
    private static short[] copyItem(int layerID, int x, int y, short[] menuItem)
    {
        short[] originalItem = menuItem;
        int size = frameSize(207);
        short[] itemCopy = new short[size + 5];

        itemCopy[0] = 207;
        itemCopy[1] = (short) layerID;      // layer ID
        itemCopy[2] = (short) x;            // x position
        itemCopy[3] = (short) y;            // y position
        itemCopy[4] = (short) size;
        itemCopy[5] = originalItem[5];
        itemCopy[6] = originalItem[6];
        itemCopy[7] = originalItem[7];
        itemCopy[8] = originalItem[8];
        itemCopy[9] = originalItem[9];
        itemCopy[10] = originalItem[10];
        itemCopy[11] = originalItem[11];
        itemCopy[12] = originalItem[12];
        itemCopy[13] = originalItem[13];
        itemCopy[14] = originalItem[14];
        itemCopy[15] = originalItem[15];
        itemCopy[16] = originalItem[16];
        itemCopy[17] = originalItem[17];

        return itemCopy;
    }

    /**
     * Restarts the transition from the rising phase at clock 0.
     */
    private static void restartTransition()
    {
        idleTicks = 0;
        menuState = 0;
    }

    /**
     * Returns true in states 0, 2 and 3 and false only in the held state 1. With 200 ms steps from
     * 0, the clock reads 200, then 400, then clamps to 500 and enters state 1 on the third call.
     * Nothing here moves state 1 to 2.
     */
    private static boolean advanceTransition(int milliseconds)
    {
        if (menuState == 0)
        { // increase timer
            if ((idleTicks += milliseconds) >= 500)
            {
                idleTicks = 500;
                menuState = 1;
            }
            return true;
        } 
        else if (menuState == 2)
        { // reduce timer
            if ((idleTicks -= milliseconds) <= 0)
            {
                idleTicks = 0;
                menuState = 3;
            }
            return true;
        }
        else if (menuState == 3)
        { // wait
            return true;
        }
        return false;
    }

    /**
     * Replaces the slot's Config, which restarts its animation. The animation from field 6 is
     * applied only when it lies in 0..254.
     */
    private static void createWidget(int widgetContainerIndex, short[] menuItemData)
    {
        menuWidgets[widgetContainerIndex] = new Config(uiSprites[menuItemData[5]], 0, 0);
        if (menuItemData[6] >= 0 && menuItemData[6] < 255)
        {
            menuWidgets[widgetContainerIndex].setAnimation(menuItemData[6], -1);
        }
    }

    /**
     * Returns true only when a key moved the cursor. Widget animations are advanced on every call,
     * even while focusIndex blocks input.
     */
    private static boolean moveCursor()
    {
        int previousCursor = cursor;
        boolean cursorMoved = false;

        if (focusIndex < 0)
        {
            int key;
            boolean changed;
            // Codes 1 and 8 step the cursor back; codes 2 and 14 step it forward.
            if (((key = getHighestReleasedKey()) == 1) || key == 8)
            {
                playSoundEffect(48);

                // skip entries marked as disabled (top bit set)
                do
                {
                    // Moving above the visible window scrolls it up one row.
                    if (--cursor < scrollStart)
                    {
                        scrollStart--;  
                    }

                    if (cursor < 0)
                    {
                        // Wrapping from the first entry to the last scrolls to the final page.
                        // With itemCount 7 and visibleCount 4, scrollStart becomes 3, or 0 when
                        // all entries fit.
                        cursor = itemCount - 1;
                        scrollStart = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
                    }
                }
                while ((cellValues[cursor] & 0x80000000) == Integer.MIN_VALUE);

                changed = true;
                needsRedraw = true;
            } 
            else if (key == 2 || key == 14)
            {
                playSoundEffect(48);
                do
                {
                    // Moving below the window scrolls it down one row; stepping past the end wraps
                    // both cursor and window back to the top.
                    if (++cursor > scrollStart + visibleCount - 1)
                    {
                        scrollStart++;
                    }

                    if (cursor == itemCount)
                    {
                        cursor = 0;
                        scrollStart = 0;
                    }
                }
                while ((cellValues[cursor] & 0x80000000) == Integer.MIN_VALUE);

                changed = true;
                needsRedraw = true;
            } 
            else
            {
                changed = false;
            }
            cursorMoved = changed;
        }

        if (flatMenuLayout)
        {
            for (int choiceIndex = 0; choiceIndex < itemCount; choiceIndex++)
            {
                // The text layout stores widgets at even slots, while 209 layouts use the entry
                // index directly.
                int widgetSlot = choiceIndex << 1;
                if (parsedLayerRecords[activeLayer][templateIndex][0] == 209)
                {
                    widgetSlot = choiceIndex;
                }
                if (menuWidgets[widgetSlot] != null)
                {
                    // Only the two widgets whose selection changed are rebuilt, so they restart in
                    // their new state while the others keep animating.
                    if (previousCursor != cursor && (
                            choiceIndex == previousCursor || choiceIndex == cursor))
                    {
                        createWidget(
                                widgetSlot, // widget container index
                                menuEntries[widgetSlot]
                        );
                    }

                    // update selected option's widget animation
                    menuWidgets[widgetSlot].update(frameDelta);
                }
            }
        } 
        else
        {
            int visibleRows = (itemCount < visibleCount ? itemCount : visibleCount);
            for (int choiceIndex = 0; choiceIndex < visibleRows; choiceIndex++)
            { 
                // For each visible row, the slot is picked by state: column 1 for the cursor row,
                // column 2 for a disabled row, column 0 otherwise.
                int currentChoice = (scrollStart + choiceIndex) % itemCount;
                int widgetSlot;
                if (cursor == currentChoice)
                {
                    widgetSlot = (currentChoice * columnTemplates.length << 1) + 1;
                } 
                else if ((cellValues[currentChoice] & 0x80000000) == Integer.MIN_VALUE)
                {
                    widgetSlot = (currentChoice * columnTemplates.length << 1) + 2;
                } 
                else
                {
                    int unselectedIndex = currentChoice * columnTemplates.length << 1;
                    widgetSlot = unselectedIndex;
                }

                if (menuWidgets[widgetSlot] != null)
                {
                    if (previousCursor != cursor && (
                            currentChoice == previousCursor || currentChoice == cursor))
                    {
                        createWidget(
                                widgetSlot, // widget container index
                                menuEntries[widgetSlot]
                        );
                    }
                    menuWidgets[widgetSlot].update(frameDelta);
                }
            }
        }
        return cursorMoved;
    }

    /**
     * Starts the highlight animation on the selected widget and sets focusIndex, which blocks
     * further key input in moveCursor. A negative highlight id changes nothing.
     */
    private static void applyHighlight()
    {
        if (flatMenuLayout)
        {
            int widgetSlot = cursor << 1;
            int textSlot = widgetSlot + 1;
            short variantHighlightID;
            if (parsedLayerRecords[activeLayer][templateIndex][0] == 209)
            {
                variantHighlightID = layerRecords[activeLayer][cursor][7];
            } 
            else
            {
                variantHighlightID = layerRecords[activeLayer][textSlot][7];
            }
            short highlightID;
            
            if (parsedLayerRecords[activeLayer][templateIndex][0] == 209)
            {
                widgetSlot = cursor;
                textSlot = 0;
                highlightID = layerRecords[activeLayer][cursor][7];
            } 
            else
            {
                highlightID = variantHighlightID;
            }

            if (highlightID >= 0)
            {
                focusIndex = cursor;
                menuWidgets[widgetSlot].setAnimation(highlightID, 1);

                // drawItem reads fields 15 and 16 as slide distances, so zeroing them keeps the
                // highlighted widget still. The text entry's fields 13 and 14 are cleared as well.
                if (parsedLayerRecords[activeLayer][templateIndex][0] != 209)
                {
                    menuEntries[widgetSlot][15] = 0;
                    menuEntries[widgetSlot][16] = 0;
                    menuEntries[textSlot][13] = 0;
                    menuEntries[textSlot][14] = 0;
                }
            }
            return;
        } 
        

        // Scrolled layout: the selected-column widget of the cursor row receives column 1's field
        // 7 as its animation, but only when that field and the built entry's field 7 are both
        // non-negative.
        short highlightAnimation = columnTemplates[1][7]; // selected image ID
        int selectedWidgetSlot = 1 + (cursor * columnTemplates.length << 1);
        int widgetAnimation;
        if ((widgetAnimation = menuEntries[selectedWidgetSlot][7]) >= 0 && highlightAnimation >= 0)
        {
            focusIndex = cursor;

            menuWidgets[selectedWidgetSlot].setAnimation(highlightAnimation, 1);
        }
    }

    /**
     * Draws every entry of the current layout. The text layout copies each stored entry before
     * overriding its palette field, so the overrides never reach menuEntries.
     */
    private static void paintItems()
    {
        if (flatMenuLayout)
        { 

            for (int i = 0; i < itemCount; i++)
            {
                int widgetSlot = i << 1;
                // textSlot is also the widget's source template in layerRecords. That template's
                // fields 10 and 11 supply the widget palette for the selected and disabled states,
                // and fields 14 to 16 supply the text palette for each state.
                int textSlot = (i << 1) + 1;
                if (menuEntries[widgetSlot] == null)
                    continue;
                short widgetPalette = -1;
                short textPalette;
                if (cursor == i)
                {
                    widgetPalette = layerRecords[activeLayer][textSlot][10];
                    textPalette = layerRecords[activeLayer][textSlot][15];
                } 
                else if ((cellValues[i] & 0x80000000) == Integer.MIN_VALUE)
                {
                    widgetPalette = layerRecords[activeLayer][textSlot][11];
                    textPalette = layerRecords[activeLayer][textSlot][16];

                } 
                else
                {
                    textPalette = layerRecords[activeLayer][textSlot][14];

                }

                short[] drawData = new short[menuEntries[widgetSlot].length];
                for (int k = 0; k < menuEntries[widgetSlot].length; k++)
                {
                    drawData[k] = menuEntries[widgetSlot][k];
                }
                if (widgetPalette >= 0)
                { // apply temporary focus image ID
                    drawData[8] = widgetPalette;

                }
                drawItem(drawData, 0, 0);
                // The focused entry's text is hidden while its highlight plays.
                if (focusIndex != i)
                { // draw text
                    short[] textData = new short[menuEntries[textSlot].length];
                    for (int k = 0; k < menuEntries[textSlot].length; k++)
                    {
                        textData[k] = menuEntries[textSlot][k];
                    }
                    if (textPalette >= 0)
                    { // apply temporary focus frame ID
                        textData[8] = textPalette;
                    }

                    drawLabel(getText(cellValues[i] & 0xfffffff), textData, 0, 0, -1, false);
                }
            }
        } 
        else
        {
            int visibleRows = (itemCount < visibleCount ? itemCount : visibleCount);
            short rowHeight = layerRecords[activeLayer][templateIndex][9];
            short rowGap = layerRecords[activeLayer][templateIndex][10];
            short containerHeight = layerRecords[activeLayer][templateIndex][7];

            int topOffset = 0;
            // center widgets if possible
            if (itemCount < visibleCount && activeLayer != 14)
            {
                topOffset = ((containerHeight - (itemCount * (rowHeight + rowGap))) / 2);
            }

            int columnCount = columnTemplates.length;
            for (int i = 0; i < visibleRows; i++)
            {
                int index = (scrollStart + i) % itemCount;
                // This vertical shift moves every row up by the scrolled rows, times the row
                // pitch.
                int y = topOffset - (scrollStart * (rowHeight + rowGap));
                int linkSlot;
                int widgetSlot;
                if (cursor == index)
                {
                    widgetSlot = (index * columnCount << 1) + 1;
                    // Adding 3 reaches the 204 link of the same column only because columnCount is
                    // 3.
                    linkSlot = widgetSlot + 3;
                } 
                else if ((cellValues[index] & 0x80000000) == Integer.MIN_VALUE)
                {
                    widgetSlot = (index * columnCount << 1) + 2;
                    linkSlot = widgetSlot + 3;
                } 
                else 
                {
                    widgetSlot = index * columnCount << 1;
                    linkSlot = widgetSlot + 3;
                }

                // The link's field 7, copied from the column's field 13, selects font 66 when it
                // is 0 and font 67 otherwise.
                int fontIndex = (menuEntries[linkSlot][7] == 0 ? 66 : 67);

                String menuText = getText(cellValues[index] & 0xfffffff);
                String statusOn = getText(36);
                String statusOff = getText(37);

                // toggle entries show their current state
                if ((cellValues[index] & 0xfffffff) == 282)
                {
                    menuText += ": " + (soundOn ? statusOn : statusOff);
                }
                else if ((cellValues[index] & 0xfffffff) == 32)
                {
                    menuText += ": " + (musicOn ? statusOn : statusOff);
                }

                final FontRenderer font = fonts[fontIndex];
                short[] widgetTextData = font.wrapText(menuText, LayoutConstants.screenWidth, false);

                short[] widgetImageData = menuEntries[widgetSlot];

                if (focusIndex < 0)
                { // update widget image ID
                    menuWidgets[widgetSlot].setAnimation(widgetImageData[6], -1);
                }
                // The widget is moved left by half of element 2 of the text layout, centring it on
                // the text.
                menuWidgets[widgetSlot].x = widgetImageData[2] + (-widgetTextData[2] / 2);
                menuWidgets[widgetSlot].y = widgetImageData[3] + y;
                menuWidgets[widgetSlot].draw();

                // The text width is defaultWidth for entries with bit 0x10000000 and the widget's
                // field 14 otherwise.
                drawLabel(menuText, menuEntries[linkSlot], 0, y,
                        ((cellValues[index] & 0x10000000) == 268435456 ?
                                defaultWidth : (int) menuEntries[widgetSlot][14]), false);

                if (currentState == 8 && isSlotMarked(0))
                {
                    // Uses the positions of 205 entries 1 to 3 of layer 19, so at most three
                    // sprites per row can be placed. Each row's sprites sit 26 pixels below the
                    // previous row's.
                    int[][] savePos = { getItemOffset(19, 1),
                                        getItemOffset(19, 2),
                                        getItemOffset(19, 3)
                    };
                    for (int j = 0; j < SpriteData.levelGoals[currentLevel].length / 2; ++j)
                    {
                        int x = SpriteData.levelGoals[levelSelectItems[i] - 64][j << 1];
                        // Frame 20 is used when isSolved holds for this pair and 17 otherwise; j
                        // is added so each position draws its own frame.
                        int frame = isSolved(levelSelectItems[i] - 64, x) ? 20 : 17;
                        GameObject.drawSprite(uiSprites[2], frame + j, savePos[j][0], savePos[j][1] + i * 26, 0, -1);
                    }
                }
            }
        }

    }

    /*
     * Runs the per-frame logic for a Canvas-based game. updateFrame advances world objects, scripts
     * and HUD layer icons. renderFrame then draws the scene, health and counter bars, item icons, a
     * one-frame text overlay and black fade bars onto the shared screenGraphics. Nearly all state is
     * static, so every helper reads and writes the same fields, such as slot bitmasks, camera offsets
     * and fade levels. A small table of parallel arrays, keyed by String identity, remembers per-text
     * scroll positions and timestamps for marquee text. Sound helpers map action ids to triples in
     * ActionTable.soundTable, route them to Config audio channels and swallow playback errors.
     */

    public static int elapsedFrames;
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] offsetTable;
    private static int[] lengthTable;
    private static boolean started;
    public static boolean restoreRequested;
    private static boolean suspended;
    private static Hashtable keyMappings;
    private static long vibrateUntil;

    // Stores the current tick for the given key (keys are compared by identity).
    private static void putTimestamp(String key) {
        // A new key takes slot nextKeySlot, which wraps to 0 when the table is full; an existing
        // key only has its time refreshed in place.
        if (indexOfKey(key) == -1) {
            if (nextKeySlot >= keyTimes.length) {
                nextKeySlot = 0;
            }
            keyTimes[nextKeySlot] = tickCount;
            keyNames[nextKeySlot] = key;
            nextKeySlot++;
            return;
        }
        int index = indexOfKey(key);
        keyTimes[index] = tickCount;
        keyNames[index] = key;
    }

    /**
     * Uses the same slot scheme as putTimestamp but writes keyValues. A key stored by either
     * method has one shared slot, so both arrays describe the same text.
     */
    private static void putValue(String key, int value) {
        if (indexOfKey(key) == -1) {
            if (nextKeySlot >= keyValues.length) {
                nextKeySlot = 0;
            }
            keyValues[nextKeySlot] = value;
            keyNames[nextKeySlot] = key;
            nextKeySlot++;
            return;
        }
        int index = indexOfKey(key);
        keyValues[index] = value;
        keyNames[index] = key;
    }

    /**
     * Returns the restart tick recorded for key, or -1 when the key is absent; only
     * drawMarqueeText's wrap-around branch writes keyStartTimes.
     */
    private static int getStartTime(String key) {
        for (int i = 0; i < keyTimes.length && keyNames[i] != null && keyNames[i].length() > 0; i++) {
            if (keyNames[i] == key) {
                return keyIndexes[i];
            }
        }
        return -1;
    }

    /**
     * Linear scan by reference equality, so an equal string held in a different object is not
     * found and gets its own slot.
     */
    private static int indexOfKey(String key) {
        for (int i = 0; i < keyTimes.length && keyNames[i] != null && keyNames[i].length() > 0; i++) {
            if (keyNames[i] == key) {
                return i;
            }
        }
        return -1;
    }

    // Draws text inside a layout box, scrolling it horizontally when it does not fit.
    private static void drawMarqueeText(String text, int layoutGroup, int layoutIndex, int reservedA, int reservedB, int color) {
        // Layout entries used: 2 is x, 3 y, 5 width, 6 height and 7 the font flag (0 picks font
        // 66, otherwise 67); 8 is the default color, and 9 and 10 are passed through to drawText.
        short[] layout;
        short x = (layout = layerRecords[layoutGroup][layoutIndex])[2];
        short y = layout[3];
        short width = layout[5];
        short height = layout[6];
        short fontFlag = layout[7];
        int fontIndex = fontFlag == 0 ? 66 : 67;
        int textWidth;
        if (text == null) {
            textWidth = 0;
        } else {
            fonts[fontIndex].layoutText(text, null);
            // FontRenderer.lastWidth is static, so it must be read right after layoutText, before
            // another layout call replaces it.
            textWidth = FontRenderer.lastWidth;
        }
        // Fetches the stored x for this text, or -1 when it has no slot yet; that -1 then serves
        // as its starting x.
        int slot = 0;
        int position;
        while (true) {
            if (slot >= keyTimes.length || keyNames[slot] == null || keyNames[slot].length() <= 0) {
                position = -1;
                break;
            }
            if (keyNames[slot] == text) {
                position = keyValues[slot];
                break;
            }
            slot++;
        }
        // Same as textWidth > width; text that fits is drawn without scrolling by drawTextField at
        // the end.
        if (x + textWidth > x + width) {
            // The text still reaches past the right edge. Its timestamp is refreshed only when the
            // stored stamp lies ahead of tickCount.
            if (position + textWidth > x + width) {
                int now = tickCount;
                int i = 0;
                while (true) {
                    int stamp;
                    if (i < keyTimes.length && keyNames[i] != null && keyNames[i].length() > 0) {
                        if (keyNames[i] != text) {
                            i++;
                            continue;
                        }
                        stamp = keyTimes[i];
                    } else {
                        stamp = -1;
                    }
                    if (now - stamp < 0) {
                        putTimestamp(text);
                    }
                    break;
                }
            } else if (position + textWidth < x) {
                if (tickCount - getStartTime(text) < 0 || getStartTime(text) < 0 || tickCount - getStartTime(text) > maxAge) {
                    int found;
                    if ((found = indexOfKey(text)) != -1) {
                        keyIndexes[found] = tickCount;
                        keyNames[found] = text;
                    }
                }
                position = x + width;
                putTimestamp(text);
            }
            // Example: box x 10, width 100, text width 150, scrollOffset 2. An unknown text starts
            // at -1 and is drawn at -3, -5 and so on. Once its stored x plus 150 drops below 10,
            // the next call restarts it at 110 and draws it at 108.
            int drawX = position - scrollOffset;
            // Clips to the box so the overflowing parts are hidden, then restores the full-screen
            // clip for later drawing.
            setClipRect(screenGraphics, x, y, width, height);
            drawLabel(text, drawX, y, layout[5], layout[6], layout[10], layout[9], layout[7], color < 0 ? (int) layout[8] : color, false);
            setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            // Stores the drawn x so the next call continues from it; a text without a slot gets
            // one here.
            putValue(text, drawX);
            return;
        }
        drawLabel(text, layerRecords[layoutGroup][layoutIndex], 0, 0, color, false);
    }

    // Draws a small filled triangle; direction 0/1 point up/down, 2 left, others right.
    private static void drawArrow(int x, int y, int direction, int reserved) {
        // Each pass draws one line, shrinks it by a pixel at both ends and steps away from the
        // base. The 11-pixel base narrows over six lines to a one-pixel tip five pixels away.
        if (direction != 0 && direction != 1) {
            int column = x;
            int top = y - 5;
            int bottom = y + 5;
            while (top <= bottom) {
                drawLineSoft(screenGraphics, column, top, column, bottom);
                top++;
                bottom--;
                column += direction == 2 ? -1 : 1;
            }
        } else {
            int left = x - 5;
            int right = x + 5;
            int row = y;
            while (left <= right) {
                drawLineSoft(screenGraphics, left, row, right, row);
                left++;
                right--;
                row += direction == 0 ? -1 : 1;
            }
        }
    }

    /**
     * soundTable holds three ints per id: sound, channel, and a value recorded per channel in
     * trackVersions. While the channel is busy, a request is dropped unless its value is lower
     * than the recorded one.
     */
    public static void playSoundEffect(int id) {
        int channel = ActionTable.soundTable[id * 3 + 1];
        // With the vertical HUD, id 36 is forced onto channel 2.
        if (isStepActive() && id == 36) {
            channel = 2;
        }
        try {
            if (Config.isChannelBusy(channel) && ActionTable.soundTable[id * 3 + 2] >= trackVersions[channel]) {
                return;
            }
            try {
                if (soundOn) {
                    Config.play(channel, ActionTable.soundTable[id * 3], 1, 100, ActionTable.soundTable[id * 3 + 2]);
                    trackVersions[channel] = ActionTable.soundTable[id * 3 + 2];
                }
            } catch (Exception exception) {
                try {
                    int sound = ActionTable.soundTable[id * 3];
                    Config.loadSound("/3", sound, true);
                    resumePendingTrack();
                } catch (Exception exception2) {
                    return;
                }
            }
        } catch (Exception exception) {}
    }

    /**
     * Frees channel 0 first so the new track replaces the old one; loop true passes 0 as the loop
     * count to playTrack, false passes 1. A track that channel 0 plays already plays on: the menus
     * ask for theirs every frame.
     */
    private static void startMusic(int id, boolean loop) {
        if (Config.getPlayingSound(0) != ActionTable.soundTable[id * 3]) {
            Config.releaseChannel(0, true);
            playTrack(id, loop ? 0 : 1);
        }
    }

    private static void playTrack(int id, int loops) {
        try {
            // Plays only when musicOn is set, whereas playSoundEffect checks soundOn instead;
            // errors are ignored.
            if (musicOn) {
                Config.play(0, ActionTable.soundTable[id * 3], loops, 100, ActionTable.soundTable[id * 3 + 2]);
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void stopTrack(int channel) {
        try {
            Config.stopChannel(channel);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Stops channels 0 to 2 in turn; stopTrack swallows errors, so a failure on one channel does
     * not skip the others.
     */
    private static void stopAllTracks() {
        stopTrack(0);
        stopTrack(1);
        stopTrack(2);
    }

    private static boolean isTrackPlaying(int id) {
        try {
            if (!musicOn) {
                return false;
            }
            // True only when channel 0 is busy with the sound of the id's soundTable triple.
            if (Config.isChannelBusy(0) && Config.getPlayingSound(0) == ActionTable.soundTable[id * 3]) {
                return true;
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    private static void vibrateIfDue(int duration) {
        // Vibrates for 300 ms when vibrationOn is on, then ignores calls until lastTickTime passes
        // the stored time plus 200 ms.
        if (vibrationOn && vibrateUntil < lastTickTime) {
            display.vibrate(300);
            vibrateUntil = lastTickTime + 200L;
        }
    }

    /**
     * Draws one frame in a fixed order: optional HUD effect setup, pending scene, status bars for
     * the current HUD layout, the one-shot text overlay, and last the fade bars, which therefore
     * cover everything else.
     */
    private void renderFrame() {
        setClipRect(screenGraphics, 0, 0, canvasWidth, canvasHeight);
        // The effect setup runs once until hudDirty is reset, or again when restoreRequested asks
        // for flag 0 to be cleared instead of set.
        if (hudVisible && (!hudDirty || restoreRequested)) {
            hudDirty = true;
            int width = LayoutConstants.screenWidth;
            int height = LayoutConstants.screenHeight;
            bandsX = 0;
            bandsY = 0;
            bandsWidth = width;
            bandsHeight = height;
            if (restoreRequested) {
                clearFlag(0, false);
                restoreRequested = false;
            } else {
                effectParams[0][0] = 1;
                effectParams[0][1] = 112640;
                effectParams[0][2] = 0;
                effectParams[0][3] = 0;
                setFlag(0, false);
            }
            drawScrollingBands(screenGraphics);
            updateEffects(frameDelta);
        }
        GameObject.beginFrame();
        GameObject scene;
        // activeScene is drawn at most once, because it is cleared after rendering.
        if ((scene = activeScene) != null) {
            if (scene.hasFlag(32) || scene.hasFlag(4096)) {
                activeScene = null;
            }
            scene.render(14, -1, -1);
            activeScene = null;
        }
        // animPhase values 3 and 4 out of every five use font variant 1. When the counter is
        // stopped at -1, Java's remainder is -1, so variant 0 stays.
        if (animPhase % 5 > 2) {
            fonts[54].setPalette(1);
        } else {
            fonts[54].setPalette(0);
        }
        if (!exitRequested && fadeTarget <= 0) {
            setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            if (isStepActive()) {
                if (GameObject.boss != null && GameObject.boss.getHealth() > 0 && !hasActiveScripts()) {
                    GameObject.drawBossBar();
                }
                // While cameraLocked, both offsets close in by 8 per frame until cameraMinX
                // reaches 0, which zeroes both and unlocks. Otherwise they open by 8 up to -40 and
                // 40, taking five frames from 0.
                if (cameraLocked) {
                    cameraMaxX -= 8;
                    if ((cameraMinX += 8) >= 0) {
                        cameraMinX = 0;
                        cameraMaxX = 0;
                        cameraLocked = false;
                    }
                } else {
                    cameraMinX -= 8;
                    cameraMaxX += 8;
                    if (cameraMinX <= -40) {
                        cameraMinX = -40;
                    }
                    if (cameraMaxX >= 40) {
                        cameraMaxX = 40;
                    }
                }
                // Only the negative or positive side is used, so the left bars only slide left and
                // the right counters only slide right.
                int x1Left = cameraMinX > 0 ? 0 : cameraMinX;
                int x1Right = cameraMaxX < 0 ? 0 : cameraMaxX;
                // Health values are divided by 64 to pick frames; for example, a health of 192
                // gives 3 and draws frame 30.
                int maxHealth = GameObject.player.getMaxHealth() / 64 - 5;
                fonts[54].drawFrame(screenGraphics, maxHealth + 22, x1Left + 0, 210, 0, 0, 0);
                int health;
                if ((health = GameObject.player.getHealth() / 64) > 0) {
                    fonts[54].drawFrame(screenGraphics, health + 27, x1Left + 0, 210, 0, 0, 0);
                }
                if (animPhase % 5 > 2) {
                    // On blinking phases, extraRows more segments are drawn 5 pixels apart above
                    // the current health level.
                    for (int i = 0; i < extraRows; i++) {
                        if (health + i >= 0) {
                            fonts[54].drawFrame(screenGraphics, 28, x1Left + 0, 210 - (health + i) * 5, 0, 0, 0);
                        }
                    }
                }
                if (GameObject.isExtraBarShown() && GameObject.player.stats[37] >= 64) {
                    int extra = GameObject.player.stats[37] / 64;
                    fonts[54].drawFrame(screenGraphics, extra + 27, x1Left + 40, 210, 0, 0, 0);
                }
                // Slot 0 switches the counter to a value/total pair, with the total taken from
                // frameDurations for the current level.
                if (isSlotActive(0)) {
                    GameObject.drawSprite(fonts[54], 13, 135, x1Right + 290, 0, -1);
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 180, x1Right + 290, 0, true);
                    fonts[67].drawString(screenGraphics, "/", 200, x1Right + 290, 20);
                    fonts[67].drawNumber(screenGraphics, SpriteData.frameDurations[currentLevel], 10, 0, 215, x1Right + 290, 0, true);
                } else {
                    GameObject.drawSprite(fonts[54], 1, 135, x1Right + 290, 0, -1);
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 205, x1Right + 290, 0, true);
                }
                // Draws item icons 30 pixels apart for slots that are both active and owned in the
                // current level.
                for (int i = 0; i < 4; i++) {
                    if (isSlotActive(i) && isItemOwned(i)) {
                        uiSprites[2].drawAnimFrame(screenGraphics, 10 + (i << 1), 0, 32 + i * 30, x1Right + 290, 0, 0, 0);
                    }
                }
                GameObject.player.render(14, -1, -1);
            } else {
                // The horizontal layout uses only the negative part of cameraMaxX, which shifts
                // all layers and bars up together.
                int shakeY = cameraMaxX > 0 ? 0 : cameraMaxX;
                hudIcon.x = 0;
                hudIcon.y = shakeY;
                hudIconBack.x = 0;
                hudIconBack.y = shakeY;
                hudAltIcon.x = 0;
                hudAltIcon.y = shakeY;
                hudCounterIcon.x = 150;
                hudCounterIcon.y = shakeY + 5;
                int maxHealth = GameObject.player.getMaxHealth() / 64 - 5;
                if (GameObject.player.hasState(1)) {
                    fonts[54].drawFrame(screenGraphics, 39, 0, shakeY + 0, 0, 0, 0);
                } else {
                    fonts[54].drawFrame(screenGraphics, maxHealth + 0, 0, shakeY + 0, 0, 0, 0);
                }
                int health;
                if ((health = GameObject.player.getHealth() / 64) > 0) {
                    if (GameObject.player.hasState(1)) {
                        fonts[54].drawFrame(screenGraphics, health + 9, 0, shakeY + 0, 0, 0, 0);
                    } else {
                        fonts[54].drawFrame(screenGraphics, health + 9, 0, shakeY + 0, 0, 0, 0);
                    }
                }
                if (animPhase % 5 > 2) {
                    for (int i = 0; i < extraRows; i++) {
                        if (health + i >= 0) {
                            fonts[54].drawFrame(screenGraphics, 10, (health + i) * 6, shakeY + 0, 0, 0, 0);
                        }
                    }
                }
                if (menuClosed) {
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 195, shakeY + 5, 0, true);
                    fonts[67].drawString(screenGraphics, "/", 213, shakeY + 5, 20);
                    if (currentLevel >= 0 && currentLevel < 8) {
                        fonts[67].drawNumber(screenGraphics, SpriteData.frameDurations[currentLevel], 10, 0, 220, shakeY + 5, 0, true);
                    }
                } else {
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 210, shakeY + 5, 0, true);
                }
                hudCounterIcon.draw();
                for (int i = 0; i < 4; i++) {
                    if (isSlotActive(i) && isItemOwned(i)) {
                        uiSprites[2].drawAnimFrame(screenGraphics, 10 + (i << 1), 0, 60 + i * 30, 295 - shakeY, 0, 0, 0);
                    }
                }
                // Icon 12 on hudIcon is an animation that reverts to icon 7 once finished. Levels
                // 4, 6 and 7 show hudAltIcon with either frame 97 or the stats[37] value, level 2
                // shows no layer, and other levels show hudIcon.
                if (hudIcon.animId == 12) {
                    if (hudIcon.isAnimationDone()) {
                        hudIcon.setAnimation(7, -1);
                    }
                    hudIconBack.draw();
                    hudIcon.draw();
                } else if (currentLevel != 4 && currentLevel != 6 && currentLevel != 7) {
                    if (currentLevel != 2) {
                        hudIcon.draw();
                    }
                } else {
                    hudAltIcon.draw();
                    if (initialized) {
                        fonts[54].drawFrame(screenGraphics, 97, 0, shakeY + 0, 0, 0, 0);
                    } else {
                        fonts[67].drawNumber(screenGraphics, GameObject.player.stats[37], 10, 0, 55, shakeY + 21, 0, true);
                    }
                }
                GameObject.player.render(14, -1, -1);
            }
        }
        // The overlay flag is cleared before drawing, so loadingText appears for one frame per
        // request. The text wraps at 220 pixels, and any error is ignored.
        if (exitRequested) {
            exitRequested = false;
            try {
                FontRenderer font;
                short[] lines = (font = fonts[67]).wrapText(loadingText, 220, true);
                fillAlphaGradient(0, 0, LayoutConstants.screenWidth, 110, -16777216, 0, 32);
                font.drawWrapped(screenGraphics, loadingText, lines, 10, 10, 0, 999, 20, -1);
            } catch (Exception exception) {}
        }
        if (fadeTarget > 0) {
            // Steps by 20 and snaps once within 20: going from 0 toward 90, the level reads 20,
            // 40, 60, 80 and then 90.
            if (fadeTarget != fadeLevel) {
                int diff;
                if ((diff = fadeTarget - fadeLevel) > -20 && diff < 20) {
                    fadeLevel = fadeTarget;
                } else {
                    fadeLevel += diff > 0 ? 20 : -20;
                }
            }
            setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            // Black bars of height fadeLevel are drawn at the top and bottom of the board.
            if (fadeLevel > 0) {
                screenGraphics.setColor(0);
                fillRectSoft(screenGraphics, 0, 0, LayoutConstants.boardWidth, fadeLevel);
                fillRectSoft(screenGraphics, 0, LayoutConstants.boardHeight - fadeLevel, LayoutConstants.boardWidth, fadeLevel);
            }
        }
    }

    /**
     * Advances one tick: preUpdate, cheat handling and the update counter always run. Active
     * scripts take over and disable controls; otherwise a pending effectTimer switches to refresh
     * mode once.
     */
    private void updateFrame() {
        GameObject.preUpdate();
        checkCheatCodes();
        GameObject.updateCount++;
        if (hasActiveScripts()) {
            GameObject.controlsEnabled = false;
            if (isStepActive()) {
                cameraLocked = false;
            }
            runScriptStep();
        } else if (!needsRefresh && effectTimer > 0) {
            needsRefresh = true;
            runPendingFor(effectTimer);
            if (lastDirection >= 0) {
                startScript(lastDirection, false, false, true);
                lastDirection = -1;
            }
        }
        // Debug mode forces refresh mode and an extra updateAnimations call on every frame.
        if (debugMode) {
            needsRefresh = true;
            GameObject.updateAnimations(0);
        }
        if (!needsRefresh) {
            if (hudVisible) {
                updateEffects(frameDelta);
            }
            GameObject.updateAll();
            // Layer icons follow the slot bits each tick: slot 3 picks the hudIcon and hudIconBack
            // variants, slot 2 sets hudAltIcon and initialized, and slot 0 sets hudCounterIcon and
            // menuClosed. hudIcon is left alone while it shows icon 12.
            if (hudIcon.animId != 12) {
                if (isSlotActive(3)) {
                    hudIcon.setAnimation(9, -1);
                } else {
                    hudIcon.setAnimation(7, -1);
                }
            }
            if (isSlotActive(3)) {
                hudIconBack.setAnimation(8, -1);
            } else {
                hudIconBack.setAnimation(6, -1);
            }
            if (isSlotActive(2)) {
                initialized = true;
                hudAltIcon.setAnimation(10, -1);
            } else {
                initialized = false;
                hudAltIcon.setAnimation(11, -1);
            }
            if (isSlotActive(0)) {
                menuClosed = true;
                hudCounterIcon.setAnimation(13, -1);
            } else {
                menuClosed = false;
                hudCounterIcon.setAnimation(1, -1);
            }
            hudIcon.update(frameDelta);
            hudIconBack.update(frameDelta);
            hudAltIcon.update(frameDelta);
            hudCounterIcon.update(frameDelta);
            // animPhase counts up to 16 and then stops at -1; setting it to 0 or more starts
            // another run.
            if (animPhase >= 0) {
                if (animPhase > 15) {
                    animPhase = -1;
                } else {
                    animPhase++;
                }
            }
        } else {
            GameObject.updateAnimations(0);
            GameObject.postUpdate();
        }
        // forceExit runs all remaining script steps in this frame, stopping early if forceExit is
        // cleared during a step, then updates all objects.
        if (forceExit) {
            while (hasActiveScripts() && forceExit) {
                runScriptStep();
            }
            isKeyHeld(19);
            forceExit = false;
            GameObject.updateAll();
        }
    }

    /**
     * Sets bit flag + currentLevel, since '+' binds tighter than '<<'. When that completes the
     * eight bits starting at flag, bit flag / 8 is set in flags and configByteA. Example: flag 8
     * on level 3 sets bit 11, and once bits 8 to 15 are all set, bit 1 is recorded.
     */
    private static void markFlag(int flag) {
        if (!isFlagFull(flag)) {
            goalBits |= 1 << flag + currentLevel;
            if (isFlagFull(flag)) {
                flags |= 1 << flag / 8;
                configByteA |= 1 << flag / 8;
            }
        }
    }

    private static boolean isFlagFull(int flag) {
        // True when the eight bits starting at flag are all set.
        if ((goalBits >> flag & 0xff) == 255) {
            return true;
        }
        return false;
    }

    static boolean isSlotMarked(int slot) {
        // Tests bit slot of configByteA, the per-group record that markFlag fills.
        if ((configByteA & 1 << slot) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isSlotActive(int slot) {
        if ((activeSlots & 1 << slot) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isItemOwned(int item) {
        // Ownership is a per-level bitmask in levelSkillMasks; outside levels 0 to 7 nothing counts
        // as owned.
        if (currentLevel >= 0 && currentLevel <= 7) {
            if ((SpriteData.levelSkillMasks[currentLevel] & 1 << item) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isFlagSet(int flag) {
        if ((goalBits & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    /*
     * Runs a canvas game's level-results, about and level-browser screens, and keeps the per-level
     * goal records they show. Nine goal slots live in defaultItems. loadLevel sets their limits from
     * the level's pairs in SpriteData.levelGoals, and gameplay raises their counts through
     * incrementCount and refreshTimer. checkLevelDone copies running totals in and grades each goal
     * with isConditionMet, reporting through flags, while isSolved reads per-level bits from
     * goalBits. Each screen handler takes a stage number: 0 sets up, 1 reads input and updates, 2
     * paints, and 3 to 5 drop an image or lock and unlock input.
     */
    /**
     * All game state is static, so every screen handler here shares one set of fields; only dirty
     * belongs to an instance.
     */

    public    static int                                        selectedIndex;
    private   static boolean                                    timerFlag;
    private   static int[]                                      menuOffsets;
    private   static int[]                                      slotOrder;
    public    static boolean                                    readyFlag;
    public    static boolean                                    armedFlag;
    private   static byte[]                                     stateBytes;
    public    static boolean                                    visibleFlag;
    public    static boolean                                    enabledFlag;
    public    static boolean                                    pausedFlag;
    public    static boolean                                    extraFlag;
    private   static boolean                                    redrawPending;

    /**
     * Slot n takes entries 3n to 3n+2, so slot 2's count, for example, is entry 7; slot must be 0
     * to 8.
     */
    private static void setCount(int slot, int value) {
        int index = slot * 3 + 1;
        defaultItems[index] = value;
    }

    private static void setValue(int slot, int value) {
        defaultItems[slot * 3 + 2] = value;
    }

    private static int getValue(int slot) {
        return defaultItems[slot * 3 + 2];
    }

    // slot 4 also counts towards slot 3
    public static void incrementCount(int slot) {
        // Reads, adds one and writes back. The recursive call for slot 3 stops there, because only
        // slot 4 cascades.
        int count = GameCanvas.getCount(slot);
        ++count;
        GameCanvas.setCount(slot, count);
        if (slot != 4) return;
        slot = 3;
        GameCanvas.incrementCount(slot);
    }

    /**
     * Clears the count and value of all nine slots but keeps the limits, which loadLevel sets.
     */
    private static void resetSlots() {
        int i = 0;
        do {
            if (i >= 9) return;
            GameCanvas.setCount(i, 0);
            GameCanvas.setValue(i, 0);
            ++i;
        } while (true);
    }

    private static int getLimit(int slot) {
        return defaultItems[slot * 3];
    }

    private static int getCount(int slot) {
        return defaultItems[slot * 3 + 1];
    }

    // copies the (slot, limit) pairs of the current level into the slot limits
    private static void loadLevel() {
        // Limits of slots the level does not list keep their previous values. The inner loop only
        // accepts slot numbers 0 to 8, so a pair starting with any other number is skipped. It
        // reads levelGoals[currentLevel], so currentLevel must be a real level index.
        int i = 0;
        do {
            if (i >= SpriteData.levelGoals[currentLevel].length) return;
            for (int j = 0; j < 9; ++j) {
                if (SpriteData.levelGoals[currentLevel][i] != j) continue;
                int slot = SpriteData.levelGoals[currentLevel][i];
                int limit = SpriteData.levelGoals[currentLevel][i + 1];
                defaultItems[slot * 3] = limit;
            }
            i += 2;
        } while (true);
    }

    /**
     * Example: a slot found at group offset 8 on level 3 tests bit 11 of goalBits.
     */
    private static boolean isSolved(int level, int slot) {
        int groupIndex = GameCanvas.findGroup(slot);
        int bitIndex = groupIndex + level;
        if ((goalBits & 1 << bitIndex) == 0) return false;
        return true;
    }

    /**
     * Compares each count with the limit set by loadLevel; counts come from checkLevelDone or from
     * incrementCount. Slot numbers outside 0 to 8 are never met.
     */
    private static boolean isConditionMet(int slot) {
        switch (slot) {
            case 0: {
                // Slot 0's limit is a percentage of the level's frameDurations entry. With a
                // duration of 40 and a limit of 75, integer math needs a count of at least 30.
                if (defaultItems[slot * 3 + 1] < SpriteData.frameDurations[currentLevel] * defaultItems[slot * 3] / 100) return false;
                return true;
            }
            case 1: {
                // Slots 1 and 7 are ceilings: they are met while the count stays at or under the
                // limit.
                if (defaultItems[slot * 3 + 1] > defaultItems[slot * 3]) return false;
                return true;
            }
            case 2: {
                // Met when the count exceeds maxAmount/64 minus the limit and frameSeed is zero.
                // For example, a maxAmount of 640 with a limit of 3 needs a count of at least 8.
                if (defaultItems[slot * 3 + 1] <= GameObject.player.getMaxHealth() / 64 - defaultItems[slot * 3] || frameSeed != 0) return false;
                return true;
            }
            case 3: {
                // Slots 3 to 6 are floors: they are met once the count reaches the limit.
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 4: {
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 5: {
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 6: {
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 7: {
                if (defaultItems[slot * 3 + 1] > defaultItems[slot * 3]) return false;
                return true;
            }
            case 8: {
                // Slot 8 checks value as a percentage of count, and a zero count fails before the
                // division. For example, a value of 3 with a count of 4 gives 75, which is met for
                // any limit up to 75.
                int count = GameCanvas.getCount(8);
                int value = GameCanvas.getValue(8);
                if (count <= 0) return false;
                int percentage = value * 100 / count;
                if (percentage < defaultItems[slot * 3]) return false;
                return true;
            }
        }
        return false;
    }

    // returns the bit offset (0, 8, 16 or 24) of the group holding the slot, or -1
    private static int findGroup(int slot) {
        // j steps through 0, 8, 16 and 24 and j / 8 indexes frameGroups, so a slot listed in two
        // groups reports the first.
        int j = 0;
        do {
            if (j > 24) return -1;
            for (int k = 0; k < SpriteData.frameGroups[j / 8].length; ++k) {
                if (SpriteData.frameGroups[j / 8][k] != slot) continue;
                return j;
            }
            j += 8;
        } while (true);
    }

    private static String formatValue(int slot) {
        int limit = GameCanvas.getLimit(slot);
        String result = "";
        switch (slot) {
            case 0: {
                // Unless variant is 30, the text shows the absolute target followed by the
                // percentage. A limit of 75 on a duration of 40 gives 30, then " (75", string 305
                // and a closing bracket.
                String extra = currentState != 30 ? limit * SpriteData.frameDurations[currentLevel] / 100 + " (" + limit + GameCanvas.getText(305) + ")" : limit + GameCanvas.getText(305);
                result = result + extra;
                break;
            }
            case 1: {
                // Slot 1's limit is in seconds, zero-padded as mm:ss, so 125 gives 02:05.
                int mins = limit / 60;
                int secs = limit % 60;
                result = result + (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
                break;
            }
            case 8: {
                result = result + limit + GameCanvas.getText(305);
                break;
            }
            default: {
                result = result + limit;
            }
        }
        return result;
    }

    private static boolean checkLevelDone() {
        // Level 8 is graded with level 7's goals: currentLevel is stepped down here and stepped
        // back up before it returns.
        boolean forceLastLevel = false;
        if (currentLevel == 8) {
            --currentLevel;
            forceLastLevel = true;
        }
        GameCanvas.loadLevel();
        // Counts for slots 0 to 2 are copied from running totals before grading; the other slots
        // keep what incrementCount and refreshTimer gave them.
        GameCanvas.setCount(1, damageTotal / 1000);
        int totalItems = currentState == 32 ? GameObject.player.stats[53] : maxPoints;
        GameCanvas.setCount(0, totalItems);
        GameCanvas.setCount(2, GameObject.player.getHealth() / 64);
        // Variant 32 returns false here, with the counts filled in but nothing graded.
        if (currentState == 32) {
            if (forceLastLevel) {
                ++currentLevel;
            }
            return false;
        }
        // markFlag is called with 0 before any goal is checked, then once per met goal with
        // that goal's group offset. Goals in no group never call it.
        GameCanvas.markFlag(0);
        int i = 0;
        do {
            // The loop runs once per (slot, limit) pair and reads the slot at the even index i <<
            // 1.
            if (i >= SpriteData.levelGoals[currentLevel].length / 2) {
                if (forceLastLevel) {
                    ++currentLevel;
                }
                // The result is whether flags ended up nonzero.
                if (flags == 0) return false;
                return true;
            }
            int slot = SpriteData.levelGoals[currentLevel][i << 1];
            int groupIndex = GameCanvas.findGroup(slot);
            boolean active = GameCanvas.isConditionMet(slot);
            if (active && groupIndex != -1) {
                GameCanvas.markFlag(groupIndex);
            }
            ++i;
        } while (true);
    }

    /**
     * Does nothing unless at least one GameObject instance is non-null, running and eligible.
     * Otherwise slot 8's count always grows, and its value grows only when increment is true. The
     * value-to-count ratio that slot 8 grades is therefore the share of such calls with increment
     * set: three true calls out of four give 75.
     */
    public static void refreshTimer(boolean increment) {
        GameObject object;
        int started = 0;
        for (int i = 0; i < GameObject.instances.length; ++i) {
            object = GameObject.instances[i];
            if (object == null || !object.isRunning() || !object.isEligible()) continue;
            started = 1;
            break;
        }
        if (started == 0) return;
        if (increment) {
            GameCanvas.incrementCount(8);
            int current = GameCanvas.getValue(8);
            int next = current + 1;
            GameCanvas.setValue(8, next);
            return;
        }
        GameCanvas.incrementCount(8);
    }

    /**
     * The stage tests are separate ifs, so one call serves one stage, and stage 3 does nothing
     * here.
     */
    private static void runGameOverScreen(int stage) {
        FontRenderer font;
        if (stage == 0) {
            GameCanvas.setScroll(-1, -1, false);
            fadeDirection = 0;
            GameCanvas.disablePaint();
            GameCanvas.startMusic(2, false);
            // Fills the version from the MIDlet-Version property into string 115 and keeps the
            // result as titleText. It then wraps that text to the screen width less 20 pixels with
            // font 67, leaving the result in wrappedLines.
            String message = GameCanvas.getText(115);
            titleText = message;
            String[] params = new String[]{midlet.getAppProperty("MIDlet-Version")};
            titleText = message = GameCanvas.formatMessage(message, params);
            font = fonts[67];
            int width = canvasWidth - 20;
            wrappedLines = font.wrapText(message, width, false);
        }
        if (stage == 1) {
            int key = GameCanvas.getHighestReleasedKey();
            // Key 18 reloads the level state. Key 19 leaves for screen 4 with quitLevelSteps as the
            // menu and targetState 6.
            if (key == 18) {
                GameCanvas.loadLevelState(true);
                GameCanvas.playSoundEffect(34);
            } else if (key == 19) {
                loadSteps = quitLevelSteps;
                targetState = 6;
                GameCanvas.playSoundEffect(33);
                GameCanvas.setNextState(4);
            }
        }
        if (stage == 2) {
            screenGraphics.setColor(0);
            // Clears to black before the title is drawn centred at half the width, 30 pixels down.
            GameCanvas.fillRectSoft(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            font = fonts[67];
            Graphics graphics = screenGraphics;
            String message = titleText;
            int x = canvasWidth >> 1;
            font.drawSubstring(graphics, message, x, 30, 3, 0, message.length());
            GameObject.player.getSprite().setPalette(0);
            // Picks the player image: 329 when flag 1 is set; otherwise 61 or 64 by state while a
            // step is active; otherwise 291.
            int imageId = GameObject.player.hasFlag(1) ? 329 : (GameCanvas.isStepActive() ? (GameObject.player.getState() == 0 ? 61 : 64) : 291);
            GameObject player = GameObject.player;
            GameObject.drawSprite(player.getSprite(), imageId, halfScreenWidth, halfScreenHeight, 0, -1);
            GameObject.drawCount++;
            Graphics graphics3 = screenGraphics;
            uiSprites[2].drawFrame(graphics3, 2, 22, 296, 0, 0, 0);
            graphics3 = screenGraphics;
            uiSprites[2].drawFrame(graphics3, 34, 218, 296, 0, 0, 0);
        }
        // Stage 4 unlocks input and stage 5 locks it again.
        if (stage == 4) {
            GameCanvas.inputLocked = false;
        }
        if (stage != 5) return;
        inputLocked = true;
    }

    /**
     * Results screen shown after a level. It can throw InterruptedException from the pause before
     * it moves on.
     */
    private void runResultsScreen(int stage) throws InterruptedException {
        if (stage == 0) {
            GameCanvas.setScroll(-1, -1, false);
            GameCanvas.startMusic(1, false);
            loadSteps = null;
            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;
            focusIndex = -1;
            GameCanvas.restartTransition();
            // Score example with frameSeed 0, damageTotal 42000, a target of 45 and scoreAccum 20:
            // the rating is 42, the difference is 3, so the sign is +1 and the bonus 50, giving
            // 200 + 50 + 0 = 250. A frameSeed below -5 is floored at -2500.
            int difficultyFactor = 500 * frameSeed;
            if (difficultyFactor < -2500) {
                difficultyFactor = -2500;
            }
            int damageRating = damageTotal / 1000;
            if (damageRating > 1000) {
                damageRating = 1000;
            }
            int levelScoreTarget = targetTimes[currentLevel];
            int scoreDiff = levelScoreTarget - damageRating;
            int sign = scoreDiff >= 0 ? 1 : -1;
            int absDiff = Math.abs(scoreDiff);
            int bonus = 50;
            if (absDiff > 5) {
                bonus = 100;
            }
            currentScore = scoreAccum * 10 + sign * bonus + difficultyFactor;
            // This clamp affects only later reads; currentScore above already used the raw
            // scoreAccum and is floored at 0 on the next line.
            scoreAccum = scoreAccum < 0 ? 0 : scoreAccum;
            currentScore = currentScore < 0 ? 0 : currentScore;
            // Grading fills the counts and flags before the rows below call formatValue; its
            // return value is not used here.
            GameCanvas.checkLevelDone();
            int k = 0;
            while (k < SpriteData.levelGoals[currentLevel].length / 2) {
                int conditionIdx = SpriteData.levelGoals[currentLevel][k << 1];
                int lvlLabelId = k + 1080;
                String label = GameCanvas.getText(lvlLabelId);
                GameCanvas.putValue(label, GameCanvas.getLabelX(8, 5));
                int nameId = 1049 + conditionIdx * 2;
                label = GameCanvas.getText(nameId);
                GameCanvas.putValue(label, GameCanvas.getLabelX(8, 6));
                label = "" + GameCanvas.formatValue(conditionIdx);
                GameCanvas.putValue(label, GameCanvas.getLabelX(8, 7));
                ++k;
            }
            GameCanvas.saveScores();
            // Saved progress is capped at level 7. currentLevel is raised only around
            // saveSettings, so that call sees the next level, and is then restored.
            int nextLevel = currentLevel < 7 ? currentLevel + 1 : 7;
            // The next level is now reached: level select offers it from here on.
            if (itemSlots[0] < nextLevel) {
                itemSlots[0] = nextLevel;
            }
            GameCanvas.saveLevel(nextLevel);
            ++currentLevel;
            GameCanvas.saveSettings();
            --currentLevel;
            int resultLvl = 0;
            GameCanvas.setItemAnimation(8, 29, resultLvl);
        }
        if (stage == 3) {
            uiSprites[1] = null;
        }
        if (stage == 1) {
            // isActive works once: the first update after it is set clears it and, in mode 0,
            // moves straight to the next screen.
            if (isActive) {
                isActive = false;
                if (mode == 0) {
                    GameCanvas.advanceScreen();
                    return;
                }
            }
            int key = GameCanvas.getHighestReleasedKey();
            // The continue keys 5 and 11 count only after 500 idle ticks. The 600 ms sleep blocks
            // the calling thread before the screen moves on.
            if (idleTicks >= 500 && (key == 5 || key == 11)) {
                GameCanvas.playSoundEffect(34);
                Thread.sleep(600L);
                GameCanvas.advanceScreen();
                needsRedraw = true;
                return;
            }
            // Scrolling, transitions and all objects advance on every update; applyPendingAction
            // runs only on a frame where the scroll moved while menuState is 3.
            boolean scrolled = GameCanvas.advanceTransition(frameDelta);
            GameCanvas.updateTransition(true);
            GameObject.updateAnimations(0);
            if (scrolled) {
                needsRedraw = true;
                if (menuState == 3) {
                    GameCanvas.applyPendingAction(pendingAction, targetState, loadSteps);
                }
            }
            needsRedraw = true;
        }
        if (stage == 2) {
            // needsRedraw is cleared here, but paintLevelRows runs on every paint regardless.
            if (needsRedraw || redrawPending) {
                needsRedraw = false;
            }
            this.paintLevelRows();
        }
        if (stage == 4) {
            inputLocked = false;
            if (promptOpen && mode == 1) {
                // Stage 4 also sets eventArg to 1 when promptOpen is on and mode is 1.
                eventArg = 1;
            }
        }
    }

    /**
     * Draws nothing until saveData is set. Each goal row takes item indices of layout 8 starting
     * at 4. For the first row these are the icon at 4, then row label, goal name, target,
     * description, and the achieved value at 9. The next row starts at 11.
     */
    private void paintLevelRows() {
        if (saveData == null) {
            return;
        }
        GameCanvas.drawLayer(8);
        GameCanvas.drawLabel(GameCanvas.getText(currentState == 32 ? 1083 : 273), 8, 2, 0, 0);
        for (int row = 0; row < SpriteData.levelGoals[currentLevel].length / 2; row++) {
            int item = 4 + row * 7;
            int slot = SpriteData.levelGoals[currentLevel][row << 1];
            boolean met = GameCanvas.isConditionMet(slot);
            boolean solved = GameCanvas.isSolved(currentLevel, slot);
            // Icon frames start at 17 for an unsolved row and at 20 for a solved one, offset by
            // the row. Unsolved text uses shade 5 instead of 0.
            int frame = solved ? row + 20 : row + 17;
            GameCanvas.setItemAnimation(8, item++, frame);
            GameCanvas.drawMarqueeText(GameCanvas.getText(row + 1080), 8, item++, 0, 0, solved ? 0 : 5);
            GameCanvas.drawMarqueeText(GameCanvas.getText(1049 + slot * 2), 8, item++, 0, 0, solved ? 0 : 5);
            GameCanvas.drawMarqueeText(GameCanvas.formatValue(slot), 8, item++, 0, 0, solved ? 0 : 5);
            GameCanvas.drawLabel(GameCanvas.getText(1050 + slot * 2), 8, item++, 0, 0);
            String text;
            int color;
            // A positive frameSeed replaces slot 2's value with string 1096 in colour 4, whatever
            // the count.
            if (frameSeed > 0 && slot == 2) {
                text = GameCanvas.getText(1096);
                color = 4;
            } else {
                int count = GameCanvas.getCount(slot);
                switch (slot) {
                    case 0: {
                        int limit = GameCanvas.getLimit(slot);
                        text = "" + count;
                        if (SpriteData.frameDurations[currentLevel] > 0) {
                            // Slot 0 shows the raw count plus its percentage of the level
                            // duration; no percentage is added when the duration is 0. When the
                            // count equals the target exactly, the limit is shown instead: with a
                            // duration of 7 and a limit of 50 the target is 3, so a count of 3
                            // shows 50 rather than the truncated 42.
                            if (count != 0 && count == limit * SpriteData.frameDurations[currentLevel] / 100) {
                                text = text + " (" + limit + GameCanvas.getText(305) + ")";
                                break;
                            }
                            text = text + " (" + count * 100 / SpriteData.frameDurations[currentLevel] + GameCanvas.getText(305) + ")";
                        }
                        break;
                    }
                    case 1: {
                        int mins = count / 60;
                        int secs = count % 60;
                        text = "" + (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
                        break;
                    }
                    case 2: {
                        // Slot 2 shows what remains: maxAmount/64 minus the count.
                        text = "" + (GameObject.player.getMaxHealth() / 64 - count);
                        break;
                    }
                    case 8: {
                        int total = GameCanvas.getCount(8);
                        int value = GameCanvas.getValue(8);
                        if (total <= 0) {
                            text = "0";
                            break;
                        }
                        text = "" + value * 100 / total + GameCanvas.getText(305);
                        break;
                    }
                    default: {
                        text = "" + count;
                    }
                }
                // Colour 3 marks a met goal and colour 4 an unmet one.
                color = met ? 3 : 4;
            }
            GameCanvas.drawLabel(text, 8, item, 0, 0, color);
            GameCanvas.findGroup(slot);
        }
        // blinking hint line
        if (tickCount % 10 < 8 && currentState != 32) {
            GameCanvas.drawLabel(GameCanvas.getText(222), 8, 24, 0, 0);
        }
    }

    /**
     * Leaves the results screen. It goes to screen 31 when flags call for it; otherwise it goes to
     * screen 4 with the next level or, after level 8, the ending.
     */
    static void advanceScreen() {
        if (currentLevel == 8) {
            // At level 8, screen 31 is chosen when bit 0 of flags is set. At the other levels it
            // is chosen when flags is nonzero with bit 0 clear, the reverse test.
            if (flags != 0 && (flags & 1) != 0) {
                GameCanvas.setNextState(31);
            } else {
                loadSteps = quitLevelSteps;
                GameEnd.onComplete();
                targetState = 19;
                saveData = null;
                GameCanvas.setNextState(4);
            }
        } else if (currentLevel == 7) {
            if (flags != 0 && (flags & 1) == 0) {
                GameCanvas.setNextState(31);
            } else {
                // From level 7 the level becomes 8 without a loadLevel call; checkLevelDone grades
                // level 8 with level 7's goals.
                loadSteps = nextLevelLoadSteps;
                currentLevel++;
                targetState = 17;
                saveData = null;
                GameCanvas.setNextState(4);
            }
        } else if (flags != 0 && (flags & 1) == 0) {
            GameCanvas.setNextState(31);
        } else {
            loadSteps = nextLevelLoadSteps;
            // Other levels advance and reload their limits; targetState is 29 when the new level is
            // special, otherwise 17.
            targetState = !GameCanvas.isFlagSet(++currentLevel) ? 17 : 29;
            saveData = null;
            GameCanvas.loadLevel();
            GameCanvas.setNextState(4);
        }
        // This reset runs on every path, including the one to screen 31.
        damageTotal = 0;
        frameSeed = 0;
        elapsedTicks = 0;
        selectedIndex = -1;
        GameCanvas.fillArray(keyTimes, 0);
        GameCanvas.fillArray(keyValues, 0);
        for (int i = 0; i < keyNames.length; i++) {
            keyNames[i] = "";
        }
    }

    // level overview: level -1 lists all levels, otherwise the conditions of one level
    private void updateLevelBrowser(int stage) {
        // Stage 0 loads limits for the level still in currentLevel before switching to -1, the
        // all-level list. It then sets the four entry icons of layout 18 by isEntryMarked: entry
        // 1, for example, gets frame 12 when marked and 11 otherwise.
        if (stage == 0) {
            GameCanvas.setScroll(-1, -1, false);
            GameCanvas.restartTransition();
            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;
            GameCanvas.loadLevel();
            currentLevel = -1;
            GameCanvas.setItemAnimation(17, 3, 5);
            GameCanvas.setItemAnimation(17, 4, 6);
            for (int i = 0; i < 4; i++) {
                if (GameCanvas.isSlotMarked(i)) {
                    GameCanvas.setItemAnimation(18, i + 9, 10 + (i << 1));
                } else {
                    GameCanvas.setItemAnimation(18, i + 9, 9 + (i << 1));
                }
            }
        }
        if (stage == 1) {
            GameCanvas.setScroll(-1, -1, false);
            // Key 19 opens a menu with pendingAction 4 and targetState 7, and the rest of the input
            // handling still runs in the same update.
            if (GameCanvas.isKeyPressed(19)) {
                GameCanvas.playSoundEffect(33);
                pendingAction = 4;
                targetState = 7;
                GameCanvas.clearInputState();
            }
            int key = GameCanvas.getHighestReleasedKey();
            // Moving left wraps -1 round to 7, then steps down to itemSlots[0]. With itemSlots[0]
            // at 3, pressing left from -1 lands on 3.
            if (key == 3 || key == 10) {
                GameCanvas.playSoundEffect(48);
                if (--currentLevel < -1) {
                    currentLevel = 7;
                }
                while (currentLevel > itemSlots[0]) {
                    currentLevel--;
                }
                // Only a real level reloads limits and refreshes the goal texts of layout 17.
                if (currentLevel != -1) {
                    GameCanvas.loadLevel();
                    for (int k = 0; k < SpriteData.levelGoals[currentLevel].length / 2; k++) {
                        int conditionIdx = SpriteData.levelGoals[currentLevel][k << 1];
                        GameCanvas.putValue(GameCanvas.getText(k + 1080), GameCanvas.getLabelX(17, 7));
                        GameCanvas.putValue(GameCanvas.getText(1049 + conditionIdx * 2), GameCanvas.getLabelX(17, 8));
                        GameCanvas.putValue("" + GameCanvas.formatValue(conditionIdx), GameCanvas.getLabelX(17, 9));
                    }
                }
            }
            if (key == 4 || key == 12) {
                GameCanvas.playSoundEffect(48);
                // Moving right past 7, or past itemSlots[0], returns to the list at -1; with
                // itemSlots[0] at 3, right from 3 gives -1.
                if (++currentLevel > 7) {
                    currentLevel = -1;
                }
                if (currentLevel > itemSlots[0]) {
                    currentLevel = -1;
                }
                if (currentLevel != -1) {
                    GameCanvas.loadLevel();
                    for (int k = 0; k < SpriteData.levelGoals[currentLevel].length / 2; k++) {
                        int conditionIdx = SpriteData.levelGoals[currentLevel][k << 1];
                        GameCanvas.putValue(GameCanvas.getText(k + 1080), GameCanvas.getLabelX(17, 7));
                        GameCanvas.putValue(GameCanvas.getText(1049 + conditionIdx * 2), GameCanvas.getLabelX(17, 8));
                        GameCanvas.putValue("" + GameCanvas.formatValue(conditionIdx), GameCanvas.getLabelX(17, 9));
                    }
                }
            }
            GameCanvas.updateTransition(true);
        }
        if (stage == 2) {
            int width = canvasWidth;
            int height = canvasHeight;
            GameCanvas.setClipRect(screenGraphics, 0, 0, width, height);
            if (needsRedraw || redrawPending) {
                // The -1 view draws eight level rows 26 pixels apart, shading names past
                // itemSlots[0], with one icon per goal placed at items 6 to 8 of layout 18.
                if (currentLevel == -1) {
                    int[][] positions = {GameCanvas.getItemOffset(18, 6), GameCanvas.getItemOffset(18, 7), GameCanvas.getItemOffset(18, 8)};
                    for (int level = 0; level < 8; level++) {
                        GameCanvas.drawLabel(GameCanvas.getText(level + 64), 18, 5, 0, level * 26, level > itemSlots[0] ? 5 : 0);
                        for (int j = 0; j < SpriteData.levelGoals[level].length / 2; j++) {
                            boolean solved = GameCanvas.isSolved(level, SpriteData.levelGoals[level][j << 1]);
                            int frame = solved ? 20 : 17;
                            GameObject.drawSprite(uiSprites[2], frame + j, positions[j][0], positions[j][1] + level * 26, 0, -1);
                        }
                    }
                    // needsRedraw is set again after drawing, so the browser repaints on every
                    // paint call.
                    needsRedraw = true;
                    GameCanvas.drawLayer(18);
                    GameCanvas.drawLabel(GameCanvas.getText(1083), 18, 1, 0, 0);
                    GameCanvas.drawLabel(GameCanvas.getText(1094), 18, 2, 0, 0);
                    return;
                }
                for (int row = 0; row < SpriteData.levelGoals[currentLevel].length / 2; row++) {
                    int slot = SpriteData.levelGoals[currentLevel][row << 1];
                    boolean solved = GameCanvas.isSolved(currentLevel, slot);
                    // A single level uses five item indices per row starting at 6, with the icon
                    // first.
                    int item = 6 + row * 5;
                    GameCanvas.setItemAnimation(17, item++, (solved ? 20 : 17) + row);
                    GameCanvas.drawMarqueeText(GameCanvas.getText(row + 1080), 17, item++, 0, 0, solved ? 0 : 5);
                    GameCanvas.drawMarqueeText(GameCanvas.getText(1049 + slot * 2), 17, item++, 0, 0, solved ? 0 : 5);
                    GameCanvas.drawMarqueeText("" + GameCanvas.formatValue(slot), 17, item, 0, 0, solved ? 0 : 5);
                    GameCanvas.findGroup(slot);
                }
                needsRedraw = true;
                GameCanvas.drawLayer(17);
                GameCanvas.drawLabel(GameCanvas.getText(1083), 17, 1, 0, 0);
                GameCanvas.drawLabel(GameCanvas.getText(64 + currentLevel), 17, 2, 0, 0);
            }
        }
    }

    /*
     * Drives several menu screens, a key-sequence handler and level restoration for a canvas-based
     * game. Each show* method is called with a phase number: 0 builds the layout and item states, 1
     * reads keys each tick and queues a screen change by setting pendingAction to 4 and
     * targetState, and 2 draws. The static cursor, needsRedraw/forceRedraw, flags, activeSlots and
     * cursorStart carry state across phases and between screens; for example, the item menu stores
     * cursorStart and the slot screen reads it. checkCheatCodes advances per-sequence indexes from
     * released keys. loadLevelState rebuilds objects either from records in saveData or by adding a
     * fresh set of entries.
     */
    /**
     * Almost every field is static, so screen phases, key handling and level loading share one set of
     * state; the exceptions are the instance fields used only by the skill menu.
     */

    private static int[] slotMarks;
    private static boolean menuLocked;
    private static boolean scrollPending;
    private static boolean extraOption;
    private static boolean keyToggle;
    /**
     * When set, screens draw in phase 2 even if needsRedraw is false.
     */
    private static boolean forceRedraw;

    /**
     * Phase 0 fills frame 16's link targets, phase 1 handles accept keys and ticks transitions and
     * objects, and phase 2 draws the stage rows. Each call runs only the block for its phase.
     */
    private void showStageList(int phase) {
        if (phase == 0) {
            setScroll(-1, -1, false);
            restartTransition();
            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;

            // levelGoals[currentLevel] holds pairs, and only the even element is used as the stage
            // number. A length of 6 gives three rows, read from indexes 0, 2 and 4.
            for (int i = 0; i < SpriteData.levelGoals[currentLevel].length / 2; i++) {
                int stage = SpriteData.levelGoals[currentLevel][i * 2];
                // Each row gets three strings: a row label from 1080 + i, a stage name from 1049 +
                // stage * 2, and the formatted stage number.
                putValue(getText(1080 + i), getLabelX(16, 4));
                putValue(getText(1049 + stage * 2), getLabelX(16, 5));
                putValue("" + formatValue(stage), getLabelX(16, 6));
            }
        }

        if (phase == 1) {
            setScroll(-1, -1, false);
            int key = getHighestReleasedKey();
            // Releasing key 5 or 11 plays sound 34, queues pendingAction 4 with targetState 17,
            // then clears input state.
            if (key == 5 || key == 11) {
                playSoundEffect(34);
                pendingAction = 4;
                targetState = 17;
                clearInputState();
            }

            updateTransition(true);
            GameObject.updateAnimations(0);
        }

        if (phase == 2) {
            int currentW = canvasWidth;
            int currentH = canvasHeight;
            setClipRect(screenGraphics, 0, 0, currentW, currentH);

            // The background gradient is drawn on every phase-2 call, before the needsRedraw
            // check, so the rows drawn below sit on top of it.
            fillAlphaGradient(0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, -16777216, -10722435, 32);
            if (needsRedraw || forceRedraw) {
                // blinking prompt
                if (tickCount % 10 < 8) drawLabel(getText(222), 16, 17, 0, 0);

                for (int i = 0; i < SpriteData.levelGoals[currentLevel].length / 2; i++) {
                    int number = SpriteData.levelGoals[currentLevel][i * 2];
                    // Each row owns five item indexes starting at 3: the state item followed by
                    // three text cells. For i = 1, the state is set at 8 and text is drawn at 9,
                    // 10 and 11.
                    int itemIndex = 3 + i * 5;
                    isSlotMarked(findGroup(number) / 8);
                    boolean solved = isSolved(currentLevel, number);
                    // Solved stages use state 20 + i and cell style 0; unsolved stages use 17 + i
                    // and style 5.
                    int option = (solved ? 20 : 17);

                    setItemAnimation(16, itemIndex++, option + i);
                    drawMarqueeText(getText(1080 + i), 16, itemIndex++, 0, 0, solved ? 0 : 5);
                    drawMarqueeText(getText(1049 + number * 2), 16, itemIndex++, 0, 0, solved ? 0 : 5);
                    drawMarqueeText("" + formatValue(number), 16, itemIndex, 0, 0, solved ? 0 : 5);
                }
                // Left true, unlike the other screens, so the rows are redrawn every frame after
                // the gradient paints over them.
                needsRedraw = true;
                drawLayer(16);
                // The title text is drawn after drawFrames(16) so the frame art does not cover it.
                drawLabel(getText(1083), 16, 1, 0, 0);
            }
        }
    }

    /**
     * Follows the same three-phase pattern. Phase 0 runs checkLevelDone and loadLevel before
     * reading slot marks and level rows, so the icons reflect the state those calls leave.
     */
    private void showMainMenu(int phase) {
        if (phase == 0) {
            setScroll(-1, -1, false);
            restartTransition();

            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;

            checkLevelDone();

            loadLevel();

            setItemAnimation(17, 3, 0);
            setItemAnimation(17, 4, 0);

            // Frame 18 items 9 to 12 show slot i with state 10 + i * 2 when marked and 9 + i * 2
            // when not; slot 2 gives 14 or 13.
            for (int i = 0; i < 4; i++) {
                if (isSlotMarked(i)) {
                    setItemAnimation(18, i + 9, 10 + i * 2);
                } else {
                    setItemAnimation(18, i + 9, 9 + i * 2);
                }
            }

            for (int i = 0; i < SpriteData.levelGoals[currentLevel].length / 2; i++) {
                int number = SpriteData.levelGoals[currentLevel][i * 2];
                putValue(getText(i + 1080), getLabelX(8, 5));
                putValue(getText(1049 + number * 2), getLabelX(8, 6));
                putValue("" + formatValue(number), getLabelX(8, 7));
            }

            setItemAnimation(8, 29, 8);
        }

        if (phase == 1) {
            setScroll(-1, -1, false);

            // Uses isKeyPressed rather than a release, unlike the other screens; key 19 queues
            // targetState 13.
            if (isKeyPressed(19)) {
                playSoundEffect(33);
                pendingAction = 4;
                targetState = 13;
                clearInputState();
            }
            updateTransition(true);
            GameObject.updateAnimations(0);
        }

        if (phase == 2) {
            int currentW = canvasWidth;
            int currentH = canvasHeight;
            setClipRect(screenGraphics, 0, 0, currentW, currentH);

            // The frame is rendered only when a redraw is needed, but paintLevelRows runs every
            // frame.
            if (needsRedraw || forceRedraw) {
                renderFrame();
                needsRedraw = false;
            }

            paintLevelRows();
        }
    }

    /**
     * Walks through each slot bit in flags. A slot whose next slot is unmarked takes two accept
     * presses: one for its own page and one for the page about the next slot.
     */
    private void showSkillMenu(int phase) {
        if (phase == 0) {
            setScroll(-1, -1, false);
            restartTransition();

            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;

            stepCount = 0;
            int counter = 0;

            // count the steps needed to show every flagged slot
            for (int i = 0; i < 4; i++) {
                if ((flags & (1 << i)) != 0) {
                    int v = i;
                    // For i below 3, this tests only whether slot i + 1 is unmarked; if so 2 steps
                    // are added, otherwise (slot 3, or a marked next slot) 1. Example: flags
                    // 0b0011 with slot 1 marked and slot 2 unmarked gives 1 + 2 = 3.
                    if (i != 3 && (v >= 3 || !isSlotMarked(v + 1))) {
                        if (v < 3 && !isSlotMarked(v + 1)) {
                            stepTarget += 2;
                        }
                    } else {
                        stepTarget++;
                    }
                }
            }

            // Starts on the lowest flagged slot.
            for (int i = 0; i < 4; i++) {
                if ((flags & (1 << i)) != 0) {
                    cursorSlot = i;
                    break;
                }
            }

            dirty = false;
        }

        if (phase == 1) {
            if (isKeyReleased(11) || isKeyReleased(5)) {
                playSoundEffect(34);
                stepCount++;

                // On a slot whose next slot is unmarked, the first press switches to the second
                // page (dirty). The next press clears dirty, so the slot is retired below.
                if (cursorSlot != 3 && (cursorSlot >= 3 || !isSlotMarked(cursorSlot + 1)) && !dirty) {
                    if (cursorSlot < 3 && !isSlotMarked(cursorSlot + 1)) {
                        dirty = true;
                    }
                } else {
                    dirty = false;
                }

                // Retires the current slot's bit and moves to the lowest remaining flagged slot;
                // if none remains, cursorSlot is left unchanged.
                if (!dirty) {
                    flags &= ~(1 << cursorSlot);
                    for (int i = 0; i < 4; i++) {
                        if ((flags & (1 << i)) != 0 && cursorSlot != i) {
                            cursorSlot = i;
                            break;
                        }
                    }
                }
                // Once all counted presses are in, flags and stepTarget reset and the screen
                // advances. Returning here skips the weapon cycling and transition update for this
                // tick.
                if (stepCount >= stepTarget) {
                    flags = 0;
                    stepTarget = 0;
                    advanceScreen();
                    needsRedraw = true;
                    clearInputState();
                    return;
                }
            }

            // Key 12 steps weaponIndex from 0 to 3 and wraps it to 0; flags is reset to that
            // single bit on every tick.
            if (weaponIndex >= 0) {
                flags = (byte) (1 << weaponIndex);
                if (isKeyReleased(12)) weaponIndex++;
                if (weaponIndex > 3) weaponIndex = 0;
            }

            updateTransition(true);
            GameObject.updateAnimations(0);
        }

        if (phase == 2) {
            // Nothing is drawn once the finishing press has cleared flags.
            if (flags == 0) return;

            renderFrame();

            if (!dirty) {
                drawLayer(20);
                drawLabel(getText(1086), 20, 1, 0, 0, true);
                drawLabel(getText(1087 + cursorSlot), 20, 2, 0, 0, true);
                drawLabel(getText(1073 + cursorSlot * 2), 20, 3, 0, 0, true);
                // The current slot's page uses title 1087 + slot, text 1073 + slot * 2 and icon
                // state 10 + slot * 2; slot 1 gives 1088, 1075 and 12.
                setItemAnimation(20, 4, 10 + cursorSlot * 2);
                if (tickCount % 10 < 8) {
                    drawLabel(getText(222), 20, 5, 0, 0);
                    return;
                }
            } else {
                drawLayer(21);
                drawLabel(getText(1086), 21, 1, 0, 0, true);
                drawLabel(getText(1091 + cursorSlot), 21, 2, 0, 0, true);
                // The second page shows icons only below slot 3, using state 20 + slot and the
                // next slot's marked icon 10 + (slot + 1) * 2; slot 1 gives 21 and 14.
                if (cursorSlot < 3) {
                    setItemAnimation(21, 3, 20 + cursorSlot);
                    setItemAnimation(21, 4, 10 + (cursorSlot + 1) * 2);
                }
                if (tickCount % 10 < 8) drawLabel(getText(222), 21, 5, 0, 0);
            }
        }
    }

    /**
     * Lists the four slots as menu entries. Accepting a marked slot toggles its bit in
     * activeSlots; accepting an unmarked one opens the slot screen.
     */
    private void showItemMenu(int phase) {
        if (phase == 0) {
            loadList(13, menuIconIds, 9);
            setScroll(-1, -1, false);
            loadMenu(13, 14, 3, 5, 0, 3);
            restartTransition();

            // Restores the row saved before the slot screen was opened.
            cursor = cursorStart;
            for (int i = 0; i < 4; i++) {
                // Unowned slots lose their icon and menu entry; owned but unmarked slots get their
                // entry marked with 5.
                if (!isItemOwned(i)) {
                    setItemAnimation(14, i + 4, 0);
                    deleteItem(menuIconIds[i], true);
                } else if (!isSlotMarked(i)) markItems(menuIconIds[i], 5);
            }

            // Owned slots fill items 4 onward with no gaps: marked and active gives 10 + i * 2,
            // marked and inactive i + 23, unmarked 9 + i * 2. Example: with only slots 0 and 2
            // owned, slot 0 unmarked and slot 2 marked but inactive, item 4 gets 9, item 5 gets
            // 25, and items 6 and 7 are cleared below.
            int itemsCount = 0;
            for (int i = 0; i < 4; i++) {
                if (isItemOwned(i)) {
                    if (isSlotMarked(i)) {
                        if (!isSlotActive(i)) setItemAnimation(14, itemsCount + 4, i + 23);
                        else setItemAnimation(14, itemsCount + 4, 10 + i * 2);
                    } else setItemAnimation(14, itemsCount + 4, 9 + i * 2);
                    if (isItemOwned(i)) itemsCount++;
                }
            }

            if (itemsCount < 4) {
                for (int i = 0; i < 4 - itemsCount; i++) {
                    setItemAnimation(14, itemsCount + 4 + i, 0);
                }
            }

            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;
        }

        if (phase == 1) {
            navigate();

            int key = getHighestReleasedKey();
            if (key == 18 || key == 5 || key == 11) {
                playSoundEffect(34);
                // Entries 1068 to 1071 map to slots 0 to 3 by subtracting 1068; a selected cell
                // matching none of them changes nothing.
                for (int i = 1068; i <= 1071; i++) {
                    int entryId = i;
                    if ((cellValues[cursor] & 0xFFFFFFF) == entryId) {
                        if (isSlotMarked(entryId - 1068)) {
                            if (isSlotActive(entryId - 1068)) {
                                activeSlots = (byte) (activeSlots & ~(1 << entryId - 1068));
                            } else {
                                activeSlots = (byte) (activeSlots | (1 << entryId - 1068));
                            }
                        } else {
                            pendingAction = 4;
                            targetState = 28;
                            // Remembers the row, so both the slot screen and the return to this
                            // menu start from it.
                            cursorStart = cursor;
                        }
                    }
                }

                // Rebuilt after every accept because activeSlots may have changed. It uses the
                // same packing as phase 0, but trailing items are not cleared again.
                int itemsCount = 0;
                for (int i = 0; i < 4; i++) {
                    if (isItemOwned(i)) {
                        if (isSlotMarked(i)) {
                            if (!isSlotActive(i)) setItemAnimation(14, itemsCount + 4, i + 23);
                            else setItemAnimation(14, itemsCount + 4, 10 + i * 2);
                        } else setItemAnimation(14, itemsCount + 4, 9 + i * 2);
                        if (isItemOwned(i)) itemsCount++;
                    }
                }

                needsRedraw = true;
            }

            // Back also resets cursorStart, so the next visit starts at the top.
            if (key == 19) {
                playSoundEffect(33);
                pendingAction = 4;
                targetState = 13;
                cursorStart = 0;
            }
            updateTransition(true);
            GameObject.updateAnimations(0);
        }

        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                renderFrame();
                drawLayer(14);
                drawLabel(getText(1067), 14, 2, 0, 0);
                needsRedraw = false;
            }
        }
    }

    /**
     * Shows the description of the slot on the item menu's row cursorStart; key 19 returns with
     * targetState 27.
     */
    private void showSlotMenu(int phase) {
        if (phase == 0) {
            setScroll(-1, -1, false);
            restartTransition();

            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;
            // The item menu's row cursorStart names the slot (entries 1068 to 1071), which is
            // owned.
            int itemState = (cellValues[cursorStart] & 0xFFFFFFF) - 1068;
            while (!isItemOwned(itemState)) itemState++;

            setItemAnimation(15, 4, 10 + itemState * 2);
        }

        if (phase == 1) {
            int key = getHighestReleasedKey();
            if (key == 19) {
                playSoundEffect(33);
                pendingAction = 4;
                targetState = 27;
            }

            updateTransition(true);
            GameObject.updateAnimations(0);
        }

        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                renderFrame();
                // Repeats the phase-0 lookup, so the same owned slot is described.
                int itemState = (cellValues[cursorStart] & 0xFFFFFFF) - 1068;
                while (!isItemOwned(itemState)) itemState++;
                drawLayer(15);
                drawLabel(getText(1073 + itemState * 2), 15, 2, 0, 0, true);
                needsRedraw = false;
            }
        }
    }

    /**
     * Advances every key sequence by the last released key and applies the one that completes.
     */
    private static boolean checkCheatCodes() {
        // key is -1 when nothing was released, which leaves every sequence's progress untouched.
        // Any other non-matching key resets the index to 0 without testing it as a new first key.
        // For a sequence A, A, B, releasing A, A, A, B ends at index 0: the third A resets it, and
        // B does not match the first key.
        int key = getHighestReleasedKey();
        if (key == 17) {
            keyToggle = !keyToggle;
        }
        // A completed sequence returns true at once, so sequences checked after it do not see this
        // key.
        if (key == cheatKeysUp[cheatIndexUp]) {
            if (++cheatIndexUp == cheatKeysUp.length) {
                cheatIndexUp = 0;
                // Sets itemSlots[0] to 10 and shows message 107 as the status text, wrapped 20
                // pixels narrower than TEXT_WIDTH. promptTextHeight reads FontRenderer.lastHeight
                // after layoutText has run. Menu state 3 makes the menus' wait timer open the box.
                itemSlots[0] = 10;
                pendingAction = 2;
                menuState = 3;
                String message = getText(107);
                mode = 0;
                currentCommand = -1;
                statusText = message;
                titleText = fonts[67].wrapText(statusText, LayoutOffsets.bottomMargin - 20);
                fonts[67].layoutText(titleText, null);
                promptTextHeight = FontRenderer.lastHeight;
                needsRedraw = true;
                return true;
            }
        } else if (key != -1) {
            cheatIndexUp = 0;
        }
        if (key == cheatKeysDebug[cheatIndexDebug]) {
            if (++cheatIndexDebug == cheatKeysDebug.length) {
                cheatIndexDebug = 0;
                debugMode = !debugMode;
                return true;
            }
        } else if (key != -1) {
            cheatIndexDebug = 0;
        }
        if (key == cheatKeysReset[cheatIndexReset]) {
            if (++cheatIndexReset == cheatKeysReset.length) {
                cheatIndexReset = 0;
                GameObject.player.sendEvent(1007, 0, 0, 0, null);
                return true;
            }
        } else if (key != -1) {
            cheatIndexReset = 0;
        }
        if (key == cheatKeysLevels[cheatIndexLevels]) {
            if (++cheatIndexLevels == cheatKeysLevels.length) {
                cheatIndexLevels = 0;
                GameObject.player.sendEvent(1010, 0, 0, 0, null);
                return true;
            }
        } else if (key != -1) {
            cheatIndexLevels = 0;
        }
        if (key == cheatKeysRewind[cheatIndexRewind]) {
            if (++cheatIndexRewind == cheatKeysRewind.length) {
                cheatIndexRewind = 0;
                GameObject.refillHealth();
                return true;
            }
        } else if (key != -1) {
            cheatIndexRewind = 0;
        }
        if (key == cheatKeysMusic[cheatIndexMusic]) {
            if (++cheatIndexMusic == cheatKeysMusic.length) {
                cheatIndexMusic = 0;
                musicCheatOn = !musicCheatOn;
                return true;
            }
        } else if (key != -1) {
            cheatIndexMusic = 0;
        }
        if (key == cheatKeysGoals[cheatIndexGoals]) {
            if (++cheatIndexGoals == cheatKeysGoals.length) {
                cheatIndexGoals = 0;
                // Sets all eight bits of goalBits and the low four bits of configByteA.
                goalBits = 255;
                configByteA = 15;
                return true;
            }
        } else if (key != -1) {
            cheatIndexGoals = 0;
        }
        if (key == cheatKeysSkip[cheatIndexSkip]) {
            if (++cheatIndexSkip == cheatKeysSkip.length) {
                cheatIndexSkip = 0;
                // Starts the cycle at slot 0 and sets flags to bit 0 before showScreen(31). It
                // then leaves weaponIndex at 1, which the skill menu's phase 1 turns into flags
                // set to bit 1 on its next tick.
                weaponIndex = 0;
                flags = (byte) (1 << weaponIndex);
                setNextState(31);
                if (++weaponIndex > 3) {
                    weaponIndex = 0;
                }
                return true;
            }
        } else if (key != -1) {
            cheatIndexSkip = 0;
        }
        return false;
    }

    /**
     * Yes/no confirmation for the music or effects setting named by actionParam. Both accept and
     * back queue targetState 10 and set menuState 2 with idleTicks 500.
     */
    private static void showConfirmMenu(int phase) {
        if (phase == 0) {
            loadList(-1, confirmMenuItems, 9);
            // Preselects row 0 when soundOn is set and row 1 otherwise, whatever actionParam is.
            cursor = soundOn ? 0 : 1;
            setScroll(2, 0, false);
            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;

            loadMenu(-1, 6, 0, 5, 0, 3);

            restartTransition();
        }

        if (phase == 1) {
            moveCursor();

            int key = getHighestReleasedKey();
            if (key == 18 || key == 5 || key == 11) {
                // Entry 36 turns the setting on and 37 turns it off, and every change is saved.
                // Music starts after saving when enabled and stops before the flag is cleared when
                // disabled; enabling effects calls vibrateIfDue(300).
                if ((cellValues[cursor] & 0xFFFFFFF) == 36) {
                    switch (actionParam) {
                        case 1:
                            soundOn = true;
                            saveSettings();
                            startMusic(0, true);
                            break;
                        case 2:
                            vibrationOn = true;
                            saveSettings();
                            vibrateIfDue(300);
                            break;
                        default:
                            break;
                    }
                } else if ((cellValues[cursor] & 0xFFFFFFF) == 37) {
                    switch (actionParam) {
                        case 1:
                            stopAllTracks();
                            soundOn = false;
                            saveSettings();
                            break;
                        case 2:
                            vibrationOn = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                pendingAction = 4;
                targetState = 10;
                // applyHighlight runs only on accept, never on back.
                applyHighlight();
                menuState = 2;
                idleTicks = 500;
            } else if (key == 19) {
                menuState = 2;
                idleTicks = 500;
                pendingAction = 4;
                targetState = 10;
            }

            // applyPendingAction dispatches the queued action only when a scroll step finishes
            // while menuState is 3.
            if (advanceTransition(frameDelta)) {
                needsRedraw = true;
                if (menuState == 3) {
                    applyPendingAction(pendingAction, targetState, loadSteps);
                }
            }

            needsRedraw = true;
        }

        // Shows text 31 for music and 103 for effects. Frame 11 is added only when hints are off,
        // and the clip is reset to the full screen after drawing.
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            int textMessage = -1;
            switch (actionParam) {
                case 1: textMessage = 31; break;
                case 2: textMessage = 103; break;
                default: break;
            }

            drawLayer(3);
            if (!isHintsOn) drawLayer(11);
            if (textMessage >= 0) drawLabel(getText(textMessage), 3, 1, 0, 0);
            drawLayer(6);

            int width = canvasWidth;
            int height = canvasHeight;
            setClipRect(screenGraphics, 0, 0, width, height);

            needsRedraw = false;
        }
    }

    /**
     * Loads the level's objects.
     */
    private static void loadLevelState(boolean isLoadingSave) {
        // Each pass clears objects and scripts, and without a save it breaks to the fresh-level
        // path. With a save but a zero header in stateData, isLoadingSave is cleared and the loop
        // runs once more, so clearing happens twice before the fresh path.
        while (true) {
            GameObject.clearObjects();
            resetScripts();
            GameObject.resetPlayer();
            dialogOpen = false;

            if (!isLoadingSave) {
                break;
            }
            // frameSeed counts restores, and only its low byte is stored at offset 250.
            frameSeed++;
            writeInt(saveData, 250, (byte) frameSeed);
            short semaphore;
            // a non-zero header means a saved position exists
            if ((semaphore = readShort(GameObject.stateData, 0)) != 0) {
                // Player position, depth and facing come from stateData offsets 2, 4, 6 and 10,
                // and musicTrack from offset 27.
                GameObject.player.posX = readShort(GameObject.stateData, 2);
                GameObject.player.posY = readShort(GameObject.stateData, 4);
                GameObject.player.depth = readShort(GameObject.stateData, 6);

                musicTrack = readShort(GameObject.stateData, 27);

                GameObject.player.setFacing(readShort(GameObject.stateData, 10) == 1);

                GameObject current = GameObject.objectLists[0];
                readOffset = 362;

                while (current != null) {
                    // For an object with flag 2097152, the next object's children are refreshed
                    // and the walk resumes at that next object, which is then handled normally.
                    // The flagged object itself reads nothing.
                    if (current.hasFlag(2097152)) {
                        GameObject leaf = current.nextObject;
                        GameObject child = leaf.children;
                        child.resetAnimations();

                        current = leaf;
                        continue;
                    }

                    if ((current.id > 0 && current != GameObject.player) || current == GameObject.focusObject) {
                        GameObject obj = current;

                        // Records carry no length or id, so each object's bytes are found only by
                        // walking the list in order and following its saveFlags bits; one
                        // mismatch shifts every later read. Example: attributes 0x12 consume 4
                        // bytes of position and 8 of palette data, 12 in all.
                        if (!current.hasFlag(8192) && obj != GameObject.focusObject && obj.type >= 0) {
                            short attributes;
                            if (((attributes = Updatable.saveFlags[obj.type]) & 2) != 0) {
                                obj.setX(readShort(saveData, readOffset));
                                readOffset += 2;
                                obj.setY(readShort(saveData, readOffset));
                                readOffset += 2;
                            } else {
                                // Without bit 2, the values come from params[1] and params[2]
                                // instead of the save.
                                obj.setX(obj.params[1]);
                                obj.setY(obj.params[2]);
                            }

                            if ((attributes & 0x0010) != 0) {
                                obj.flags = readInt(saveData, readOffset);
                                readOffset += 4;
                                obj.extraFlags = readInt(saveData, readOffset);
                                readOffset += 4;
                            } else {
                                // Bits 0x8300 of the current palette survive the reset to
                                // params[4].
                                int tmp = obj.flags & 0x8300;
                                obj.flags = obj.params[4];
                                obj.flags |= tmp;
                                obj.extraFlags = obj.params[5];
                            }

                            if ((attributes & 0x0004) != 0) {
                                // Saved as shorts and widened by shifting left 8, so the low 8
                                // bits come back zero; 3 becomes 768.
                                obj.fixedX = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                                obj.fixedY = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                                obj.fixedVx = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                                obj.fixedVy = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                            } else {
                                obj.resetVelocity();
                            }

                            // Reads one int per extraValues element; when extraValues is null, the
                            // bit consumes nothing.
                            if ((attributes & 0x0008) != 0 && obj.extraValues != null) {
                                for (int j = 0; j < obj.extraValues.length; j++) {
                                    obj.extraValues[j] = readInt(saveData, readOffset);
                                    readOffset += 4;
                                }
                            }

                            if ((attributes & 0x0040) != 0) {
                                short imageId = readShort(saveData, readOffset);
                                readOffset += 2;
                                short frame = readShort(saveData, readOffset);
                                readOffset += 2;
                                int idx = readInt(saveData, readOffset);
                                readOffset += 4;

                                // idx is split into its high and low 16 bits for setGraphic;
                                // 0x00050003 gives 0x00050000 and 3.
                                int s = idx & ~0xFFFF;
                                int low = idx & 0xFFFF;

                                // Any value other than GameObject.NONE sets flag 4194304 and a
                                // linked graphic, while that value clears the flag and sets only
                                // the image id. Both branches restore the frame.
                                if (idx != GameObject.NONE) {
                                    obj.linkId = idx;
                                    obj.setFlag(4194304);
                                    obj.setGraphic(imageId, s, low);
                                    obj.animPlayer.setFrame(frame);
                                } else {
                                    obj.linkId = idx;
                                    obj.clearFlag(4194304);
                                    obj.setAnimation(imageId);
                                    obj.animPlayer.setFrame(frame);
                                }
                            } else {
                                // Without bit 0x40, the image comes from params[3] and linkId gets
                                // GameObject.NONE.
                                if (obj.animPlayer != null) obj.setAnimation(obj.params[3]);
                                obj.linkId = GameObject.NONE;
                            }

                            // Offsets and motion are zeroed before the optional motion restore.
                            obj.dx = obj.dy = obj.dz = 0;
                            obj.motionX = obj.motionY = 0;

                            if ((attributes & 0x0020) != 0) {
                                // The 12 motion bytes are consumed even when flag 4096 prevents
                                // applying them, which keeps readOffset aligned.
                                int motionBase = readShort(saveData, readOffset) << 16;
                                readOffset += 2;
                                short motionParam = readShort(saveData, readOffset);
                                readOffset += 2;
                                int savedMotionX = readInt(saveData, readOffset);
                                readOffset += 4;
                                int savedMotionY = readInt(saveData, readOffset);
                                readOffset += 4;

                                if (!obj.hasFlag(4096)) {
                                    obj.setMotion(motionBase, motionParam);
                                    obj.motionX = savedMotionX;
                                    obj.motionY = savedMotionY;
                                }
                            }

                            byte loaded;
                            // The flag byte is read only when bit 0x80 is set; a non-zero byte
                            // clears flag 4096.
                            if ((attributes & 0x0080) != 0 && (loaded = saveData[readOffset++]) != 0) {
                                obj.clearFlag(4096);
                            }

                            // Objects without flag 4096 get animation -2; those still carrying it
                            // get -3.
                            if (!obj.hasFlag(4096)) obj.setAnim(-2, 0, 0);
                            else obj.setAnim(-3, 0, 0);
                        }
                    }
                    current = current.nextObject;
                }

                GameObject list;
                if ((list = GameObject.objectLists[1]) != null) {
                    while (list != null) {
                        if ((list.id > 0 && list != GameObject.player) || list == GameObject.focusObject) {
                            GameObject owned = list;
                            // Finds the 6-byte record whose first byte equals the slot. With no
                            // match, scoreData stays zeroed and the palette becomes 0.
                            byte[] scoreData = new byte[6];
                            for (int i = 0; i < scoreBuffer.length; i = i + 6) {
                                if (scoreBuffer[i] == owned.id) {
                                    System.arraycopy(scoreBuffer, i, scoreData, 0, 6);
                                    break;
                                }
                            }

                            owned.flags = readInt(scoreData, 2);
                        }
                        list = list.nextObject;
                    }
                }

                // After the objects are restored, an effect is spawned at the focus object's
                // position and screen 17 is shown; the fresh-level code below is skipped.
                GameObject.setEffectDepth(3);
                GameObject.spawnEffect(GameObject.focusObject.posX, GameObject.focusObject.posY, 25, 3);
                GameObject.player.setAnim(-2, -1, -1);

                setNextState(17);
                return;
            }

            isLoadingSave = false;
        }

        // new level without a saved position
        musicTrack = -1;
        // On a fresh level, the counters reset and all objects are released before entries are
        // added.
        frameSeed = 0;
        clearSprites();
        damageTotal = 0;
        GameObject.releaseAll();

        int startParams[] = {-10, 0, 0, -1, 768, 0};

        // Entries 506, 501 and 502 are always added, and 500 is added last. 505 and 504 are added
        // only when bytes 4 and 3 of the level's levelSpriteEntries group are not -1; level 2 reads
        // levelSpriteEntries[14] and levelSpriteEntries[13].
        GameObject.create(506, startParams);
        GameObject.create(501, startParams);
        GameObject.create(502, startParams);

        int offset = currentLevel * 5;
        if (levelSpriteEntries[offset + 4] != -1) GameObject.create(505, startParams);
        if (levelSpriteEntries[offset + 3] != -1) GameObject.create(504, startParams);
        GameObject.create(500, startParams);

        // GameObject.autoSpawn and loadState are reset before loadObjectTypes reads
        // levelRecordBytes.
        GameObject.autoSpawn = false;
        GameObject.loadState = 0;
        loadObjectTypes(levelRecordBytes);

        setNextState(17);
    }

    /*
     * Drives several game screens and the dialog box as static routines. Each screen takes a phase
     * argument: 0 sets up, 1 reads keys and advances, and 2 paints; some screens also handle 3, 4 or
     * 5. The screens share static state: screenGraphics is the paint target, fonts and uiSprites do
     * the drawing, titleText with wrappedLines holds wrapped text, and redrawNeeded or sizeChanged
     * gate repaints. startDialog fills parallel arrays that drawDialog reveals one character at a
     * time. loadMap builds the tile grid that getTileAt reads, and loadObjectTypes parses
     * object-type records and sizes saveData.
     */

public static boolean sharedFlag;
private static boolean sizeChanged;

private static void runVersionScreen(int phase) {
if (phase == 0) {
setScroll(-1, -1, false);
titleText = getText(156);
// The app's version property replaces the placeholder in the string, and the result is wrapped 10
// pixels inside each screen edge.
titleText = formatMessage(titleText, new String[] { midlet.getAppProperty("MIDlet-Version") });
wrappedLines = fonts[67].wrapText(titleText, canvasWidth - 20, false);
// Scrolling starts 32 pixels above the bottom edge and moves upward as animFrame decreases.
animFrame = canvasHeight - 32;
}
if (phase == 1) {
startMusic(0, true);
int key = getHighestReleasedKey();
int scrollStep = 2;
if (previousState == 10) {
startMusic(0, true);
}
// The key that leaves depends on where the screen was entered from: 19 when the previous state is
// 10, otherwise 18.
if (previousState != 10 && key == 18 || previousState == 10 && key == 19) {
if (previousState == 10) {
playSoundEffect(33);
} else {
playSoundEffect(34);
}
if (previousState == 10) {
setNextState(10);
} else if (Dialog.isOpen() && previousState == 4) {
setNextState(25);
} else {
setNextState(6);
}
clearInputState();
} else if (isKeyHeld(5) || isKeyHeld(11)) {
// Holding key 5 or 11 doubles the scroll step from 2 to 4 pixels per update.
scrollStep = 4;
}
// scroll the text up until it has fully left the screen, then restart
int scrollEnd = -((fonts[67].getLineHeight()) + (fonts[67].getLineGap())) * wrappedLines[0];
if (animFrame > scrollEnd) {
animFrame -= scrollStep;
} else if (Dialog.isOpen() && previousState == 4) {
setNextState(25);
} else {
animFrame = canvasHeight - 32;
}
}
if (phase == 2) {
screenGraphics.setColor(0);
fillRectSoft(screenGraphics, 0, 0, canvasWidth, canvasHeight);
fonts[67].setPalette(1);
fonts[67].drawWrapped(screenGraphics, titleText, wrappedLines, canvasWidth >> 1, animFrame, 0, 999, 17, 0xffffffff, false);
fillAlphaGradient(0, canvasHeight >> 1, canvasWidth, canvasHeight >> 1, 0xff000000, 0, 16);
fillAlphaGradient(0, 0, canvasWidth, canvasHeight >> 2, 0xff000000, 0x66000000, 32);
fonts[67].drawString(screenGraphics, getText(86), halfScreenWidth, 10, 3);
if (previousState == 10) {
// The key hint sprite sits bottom right when returning to state 10 and bottom left otherwise,
// matching the exit key checked above.
uiSprites[2].drawFrame(screenGraphics, 9, 218, 296, 0, 0, 0);
} else {
uiSprites[2].drawFrame(screenGraphics, 2, 22, 296, 0, 0, 0);
}
}
}

private static void resumePendingTrack() {
// Negative values mean nothing is pending, values 0 to 7 play that track with musicLoops, values 8
// to 18 replay menuIndex, and higher values do nothing.
if (musicTrack < 0) {
return;
}
if (musicTrack < 8) {
playTrack(musicTrack, musicLoops);
return;
}
if (musicTrack <= 18) {
playTrack(menuIndex, 1);
}
}

private static void drawDialog() {
Graphics g = screenGraphics;
FontRenderer f = fonts[67];
String s;
if ((s = dialogLines[dialogIndex]) == null) {
return;
}
int type = dialogTypes[dialogIndex];
// Wrap width and visible line count depend on the entry type: 142 pixels and 3 lines by default,
// 220 pixels for types 4 and up, and 8 lines for type 6.
int wrapWidth = 142;
int visibleLines = 3;
if (type == 6) {
wrapWidth = 220;
visibleLines = 8;
} else if (type >= 4) {
wrapWidth = 220;
}
short lines[] = f.wrapText(s, wrapWidth, false);
// character count up to the last visible line
short revealEnd = lines[0] > (dialogLineIndex[0] + visibleLines) ? lines[((dialogLineIndex[0] + visibleLines) - 1) * 3 + 1] : lines[(lines[0] - 1) * 3 + 1];
// The reveal grows by one character on each update where currentState is 17 or 18, and it stops at
// the last visible line.
if ((currentState == 18 || currentState == 17) && dialogCharPos[0] < revealEnd) {
dialogCharPos[0]++;
}
int portrait = lineColors[dialogIndex];
int portraitX = 0;
int portraitY = 0;
int x;
if (type == 6) {
x = 10;
} else if (type == 5 || type == 4) {
x = halfScreenWidth;
} else {
x = 92;
portraitX = 5;
}
int y;
int promptY;
if (type == 6) {
y = 120;
promptY = 260;
} else if (type == 1 || type == 5) {
y = 51;
if (type == 5) {
y = 80;
}
portraitY = 45;
promptY = 102;
} else {
y = 238;
if (type == 4 || type == 5) {
y = 258;
}
portraitY = 229;
promptY = 293;
}
int x2 = halfScreenWidth;
// The advance prompt icon is only drawn while currentState is 18.
if (currentState == 18) {
fonts[9].drawAnimFrame(g, 169, tickCount % fonts[9].getAnimLength(169), x2, promptY, 0, 0, 0);
}
// Anchor 3 centres the text on x for types 4 and 5, and anchor 20 places it from the top-left
// corner for the others.
if (type >= 4 && type != 6) {
f.drawWrapped(g, s, lines, x, y, dialogLineIndex[0], visibleLines, 3, dialogCharPos[0]);
} else {
f.drawWrapped(g, s, lines, x, y, dialogLineIndex[0], visibleLines, 20, dialogCharPos[0]);
}
f.begin();
f.end(); 
// The speaker portrait comes from lineColors and is skipped for types 5 and 6.
if (type < 5) {
fonts[1].drawAnimFrame(g, portrait, tickCount % fonts[1].getAnimLength(portrait), portraitX, portraitY, 0, 0, 0);
}
}

public static boolean startDialog(int step, int group, int first, int last) {
// A start index of -1 means there is no dialog; automatic advance is turned off and nothing is
// loaded.
if (first == -1) {
autoAdvance = false;
return false;
}
dialogStep = step;
// If the end index is below the start, it is raised to the start, so at least one entry is always
// loaded.
if (last < first) {
last = first;
}
dialogCount = last - first + 1;
// each entry: speaker digit, type digit, then the text
for (int i1 = 0; i1 < dialogCount; i1++) {
// The whole range must fit in the dialog arrays, or the writes below go out of bounds. For
// example, "25Hello" gives speaker 2, type 5 and text "Hello".
String entry = lookupString(group, first + i1);
lineColors[i1] = entry.charAt(0) - 48;
dialogTypes[i1] = entry.charAt(1) - 48;
dialogLines[i1] = entry.substring(2, entry.length()).trim();
}
dialogIndex = 0;
for (int j1 = 0; j1 < 2; j1++) {
dialogCharPos[j1] = 0;
dialogLineIndex[j1] = 0;
}
// The entries are loaded either way; the result is true only when no dialog was already open.
if (dialogOpen) {
return false;
}
return true;
}

static String lookupString(int group, int index) {
// The group is placed above the low 10 bits, so index must stay below 1024. For example, group 3
// with index 5 gives id 3077.
return getText((group << 10) | index);
}

private static void initLevel() {
pendingAction = 1;
targetState = 29;
currentLevel = 0;
loadSteps = levelLoadSteps;
resetProgress();
// targetState is chosen from the flag of level 0, because currentLevel is still 0 here.
targetState = !isFlagSet(currentLevel) ? 17 : 29;
loadLevel();
// loadLevel runs for level 0 first, and a positive startLevel replaces currentLevel only
// afterwards.
if (startLevel > 0) {
currentLevel = startLevel;
}
}

private static void runNameEntryScreen(int phase) {
if (phase == 0) {
setScroll(-1, -1, false);
titleText = getText(290);
wrappedLines = fonts[67].wrapText(titleText, 180, false);
animFrame = 0;
}
if (phase == 1) {
if (previousState == 6) {
startMusic(0, true);
}
int key;
if ((key = getHighestReleasedKey()) == 19) {
playSoundEffect(33);
setNextState(previousState);
clearInputState();
} else if (key == 3 || key == 10) {
playSoundEffect(48);
// Left steps back through 12 pages at strings 290 to 301 and wraps from page 0 to page 11. Right
// wraps from 11 to 0.
if (--animFrame < 0) {
animFrame = 11;
}
titleText = getText(290 + animFrame);
wrappedLines = fonts[67].wrapText(titleText, 180, false);
} else if (key == 4 || key == 12) {
playSoundEffect(48);
if (++animFrame >= 12) {
animFrame = 0;
}
titleText = getText(290 + animFrame);
wrappedLines = fonts[67].wrapText(titleText, 180, false);
} 
}
if (phase == 2) {
screenGraphics.setColor(0);
fillRectSoft(screenGraphics, 0, 0, canvasWidth, canvasHeight);
fonts[67].setPalette(1);
fonts[67].drawString(screenGraphics, getText(84), halfScreenWidth, 20, 17);
// The page counter is shown as 1-based, so animFrame 0 displays "1/12".
fonts[67].drawString(screenGraphics, "" + (animFrame + 1) + "/" + 12, halfScreenWidth, 300, 17);
fonts[67].drawWrapped(screenGraphics, titleText, wrappedLines, halfScreenWidth, halfScreenHeight, 0, 999, 3, 0xffffffff, false);
GameObject.drawSprite(uiSprites[2], 5, 0, halfScreenHeight, 0, -1);
GameObject.drawSprite(uiSprites[2], 6, screenWidth, halfScreenHeight, 0, -1);
GameObject.drawCount++;
uiSprites[2].drawFrame(screenGraphics, 9, 218, 296, 0, 0, 0);
}
}

private static void runSoundOptions(int phase) {
if (phase == 0) {
setScroll(-1, -1, false);
startCommand(30, 0, false);
promptOpen = true;
fadeDirection = 1;
fadeProgress = 0;
}
if (phase == 1) {
// The pending event is consumed once: arg 1 turns on both soundOn and musicOn, arg 2 turns both
// off, and other values change nothing.
if (isActive) {
isActive = false;
if (eventArg == 1) {
soundOn = true;
musicOn = true;
} else if (eventArg == 2) {
soundOn = false;
musicOn = false;
}
}
// The state is left on the first update, so this screen only relays the command result.
setNextState(5);
}
if (phase == 2) {
drawHeader(0, 0, 0, 0);
}
}

private void runToggleScreen(int phase) {
if (phase == 0) {
loadList(4, settingsMenuItems, 9);
deleteItem(86, true);
deleteItem(102, true);
deleteItem(29, true);
setScroll(-1, -1, false);
loadMenu(4, 4, 0, 5, 0, 3);
restartTransition();
fadeDirection = 1;
fadeProgress = 0;
needsRedraw = true;
}
if (phase == 3) {
// Phase 3 stores the cursor in slot 4, the same list id that phase 0 loads.
cursorPositions[4] = cursor;
}
if (phase == 1) {
navigate();
int key;
if ((key = getHighestReleasedKey()) == 18 || key == 5 || key == 11) {
// The low 28 bits of a cell hold its string id, and the top bits hold entry flags. Id 282 toggles
// soundOn and id 32 toggles musicOn.
if ((cellValues[cursor] & 0xFFFFFFF) == 282) {
// Turning the setting off stops track 1; turning it on plays sound 34. Either way the setting is
// saved right away.
if (!(soundOn = !soundOn)) {
stopTrack(1);
} else {
playSoundEffect(34);
}
saveSettings();
} else if ((cellValues[cursor] & 0xFFFFFFF) == 32) {
if (!(musicOn = !musicOn)) {
stopTrack(0);
} else {
startMusic(1, false);
}
saveSettings();
}
needsRedraw = true;
} else if (key == 19) {
playSoundEffect(33);
pendingAction = 4;
targetState = 13;
}
updateTransition(true);
GameObject.updateAnimations(0);
}
if (phase == 2) {
if (needsRedraw || sizeChanged) {
renderFrame();
drawLayer(9);
drawLabel(getText(83), 9, 3, 0, 0);
drawLayer(4);
needsRedraw = false;
}
}
}

private void runChoiceScreen(int phase) {
if (phase == 0) {
loadList(-1, confirmMenuItems, 9);
// The cursor starts on the first entry when music is on and on the second when it is off.
cursor = soundOn ? 0 : 1;
setScroll(2, 0, false);
fadeDirection = 1;
fadeProgress = 0;
needsRedraw = true;
}
if (phase == 1) {
navigate();
int key = getHighestReleasedKey();
if (key == 18 || key == 5 || key == 11) {
if ((cellValues[cursor] & 0xFFFFFFF) == 36) {
// actionParam chooses which setting the two entries set: 1 for soundOn and 2 for vibrationOn. Other
// values only close the screen.
switch (actionParam) {
case 1:
soundOn = true;
saveSettings();
break;
case 2:
vibrationOn = true;
saveSettings();
vibrateIfDue(300);
break;
}
} else if ((cellValues[cursor] & 0xFFFFFFF) == 37) {
switch (actionParam) {
case 1:
stopAllTracks();
soundOn = false;
saveSettings();
break;
case 2:
vibrationOn = false;
saveSettings();
break;
}
}
// Both a choice and the back key leave with the same action and key code.
pendingAction = 4;
targetState = 14;
} else if (key == 19) {
pendingAction = 4;
targetState = 14;
}
updateTransition(true);
GameObject.updateAnimations(0);
}
if (phase == 2) {
if (needsRedraw || sizeChanged) {
renderFrame();
int v1 = -1;
int v2 = -2147483393;
// The clip width grows with fadeProgress out of 300. For example, on a 240-wide screen a
// fadeProgress of 150 gives a 120-pixel clip starting at x 60.
int clipWidth = canvasWidth * fadeProgress / 300;
setClipRect(screenGraphics, (canvasWidth - clipWidth) >> 1, 0, clipWidth, canvasHeight);
setFillColor(0x800000FF);
fillRectClipped(screenGraphics, centerOffsetX, marginSpan, leftMargin, topMargin);
fillRectClipped(screenGraphics, centerOffsetX, paddedSpan, leftMargin, 20);
screenGraphics.setColor(0xffffffff);
drawRectSoft(screenGraphics, centerOffsetX, marginSpan, leftMargin, topMargin);
drawRectSoft(screenGraphics, centerOffsetX, paddedSpan, leftMargin, 20);
switch (actionParam) {
case 1:
fonts[67].drawString(screenGraphics, getText(31), canvasWidth >> 1, (paddedSpan) + 10, 3);
break;
}
int boxCenterY = (marginSpan + (topMargin >> 1));
// With itemCount 0 this is 0, so no row is drawn and the modulo below never divides by zero.
int visibleRows = (itemCount < visibleCount ? itemCount : visibleCount);
// Rows are 21 pixels apart and start about half the list height above the box centre. For example,
// two rows sit at centre minus 10 and centre plus 11.
int rowY = (boxCenterY - ((visibleRows - 1) * 10));
screenGraphics.setColor(0xffffffff);
drawArrow(canvasWidth >> 1, rowY - 16, 0, 5);
visibleRows = (itemCount < visibleCount ? itemCount : visibleCount); // clamp
for (int j = 0; j < visibleRows; j++) {
// Rows wrap around the list; a negative sum of row and scroll start is skipped but still takes up
// its row.
int index = (j + scrollStart) % itemCount;
if (index < 0) {
} else {
String s;
if (listItems != null) {
s = getText(cellValues[index] & 268435455);
} else {
s = getText(0) + " " + (index + 1);
}
fonts[67].layoutText(s.toUpperCase(), null);
int u1 = FontRenderer.lastWidth;
int lineHeight = FontRenderer.lastHeight;
// high bit marks a disabled entry, bit 28 a greyed-out one
if ((cellValues[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
fonts[67].setPalette(2);
} else if ((j + scrollStart) == cursor) {
fonts[67].setPalette(0);
fillAlphaGradient(centerOffsetX + 1, rowY - (lineHeight >> 1), leftMargin >> 1, lineHeight, 2236962, 0xffffffff, 8);
fillAlphaGradient(centerOffsetX + 1 + (leftMargin >> 1), rowY - (lineHeight >> 1), (leftMargin >> 1) - 1, lineHeight, 2236962, 0xffffffff, 4);
} else if ((cellValues[index] & 268435456) == 268435456) {
fonts[67].setPalette(2);
} else {
fonts[67].setPalette(1);
}
fonts[67].drawString(screenGraphics, s.toUpperCase(), canvasWidth >> 1, rowY, 3);
}
rowY += 21;
}

// This steps back to the last drawn row so the lower wedge sits below it.
rowY -= 21;
screenGraphics.setColor(0xffffffff);
drawArrow(canvasWidth >> 1, rowY + 16, 1, 5);
setClipRect(screenGraphics, 0, 0, canvasWidth, canvasHeight);
needsRedraw = false;
}
}
}

private static void runOptionsScreen(int phase) {
if (phase == 0) {
setScroll(-1, -1, false);
stopAllTracks();
// If inHealing is set, the flag is cleared and the dialog closed; otherwise a new dialog opens
// with string 38.
if (inHealing) {
inHealing = false;
Dialog.close();
} else {
Dialog.open(getText(38), 0);
}
}
if (phase == 1) {
int key = getHighestPressedKey();
int command = 0;
// Key groups become dialog commands, and any other key sends 0. The screen returns to state 6 only
// when the dialog reports it is finished.
switch (key) {
case 3:
case 10:
command = 23;
break;
case 4:
case 12:
command = 24;
break;
case 5:
case 11:
case 18:
command = 25;
break;
case 19:
command = 26;
break;
case 2:
case 14:
command = 32;
break;
case 1:
case 8:
command = 21;
break;
}
if (Dialog.handleOption(command)) {
setNextState(6);
}
}
if (phase == 2) {
Dialog.paint(screenGraphics);
}
// Phase 4 clears the dialog pause and phase 5 sets it; no other phase changes it.
if (phase == 4) {
Dialog.setPaused(false);
}
if (phase != 5) {
return;
}
Dialog.setPaused(true);
}

private static void runInfoScreen(int phase) {
if (phase == 0) {
setScroll(-1, -1, false);
titleText = getText(263);
// The wrap width is read from the layout table at layerRecords[22][2][5].
wrappedLines = fonts[67].wrapText(titleText, layerRecords[22][2][5], false);
needsRedraw = true;
}
int key;
if (phase == 1 && (key = getHighestPressedKey()) == 18) {
setNextState(24);
}
if (phase == 2 && (needsRedraw || sizeChanged)) {
if (sizeChanged) {
needsRedraw = true;
}
drawLayer(22);
fonts[67].setPalette(0);
fonts[67].drawWrapped(screenGraphics, titleText, wrappedLines, halfScreenWidth, halfScreenHeight, 0, -1, 3, 0xffffffff, false);
}
}

private static void loadMap() {
// The grid uses 20-pixel tiles, and layers 0 and 1 are always added.
Config.init(canvasWidth, canvasHeight, 20, 20);
Config.setTileLayer(0, getEntryBytes(4), getEntryBytes(2), getEntryBytes(3), fonts[70], false, 16, 0, 0);
Config.setTileLayer(1, getEntryBytes(7), getEntryBytes(5), getEntryBytes(6), fonts[71], false, 16, 0, 0);
// levelSpriteEntries holds 5 bytes per level. Bytes 3 and 4 decide whether layers 3 and 4 exist,
// with -1 meaning absent.
if (levelSpriteEntries[currentLevel * 5 + 3] != -1) {
Config.setTileLayer(3, getEntryBytes(13), getEntryBytes(11), getEntryBytes(12), fonts[72], false, 16, 0, 0);
}
if (levelSpriteEntries[currentLevel * 5 + 4] != -1) {
Config.setTileLayer(4, getEntryBytes(16), getEntryBytes(14), getEntryBytes(15), fonts[73], false, 16, 1, 1);
// The camera starts at the stored position of layer 4. Without that layer only cameraX is reset,
// and cameraY keeps its old value.
cameraX = Config.layerGeometry[4][5];
cameraY = Config.layerGeometry[4][6];
} else {
cameraX = 0;
}
byte[] sizeBytes = getEntryBytes(10);
mapCols = readShort(sizeBytes, 0);
mapRows = readShort(sizeBytes, 2);
// Pixel size is tiles times 20; for example, 30 columns give 600 pixels.
mapPixelWidth = mapCols * 20;
mapPixelHeight = mapRows * 20;
tileGrid = getEntryBytes(8);
for (int i1 = 0; i1 < tileGrid.length; i1++) {
// Cells stored as -1 are read as 0, so the table never holds -1.
if (tileGrid[i1] == -1) {
tileGrid[i1] = 0;
}
}
}

public static int getTileAt(int col, int row) {
// Coordinates outside the grid give 0x14 instead of indexing out of range.
if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
return 0x14;
}
// The grid is stored row by row. With 30 columns, tile (2,3) is at index 92.
return tileGrid[col + row * mapCols];
}

private static void loadObjectTypes(byte[] data) {
int pos = 0;
// size of the save buffer, grown by the state each object type needs
int saveSize = 362;
// Each record holds a type byte, three shorts, a count byte, and that many more shorts.
while (pos < data.length) {
int type = data[pos++] & 255;
int id = readShort(data, pos) & 65535;
pos += 2;
short x = readShort(data, pos);
pos += 2;
short y = readShort(data, pos);
pos += 2;
int extraCount = data[pos++] & 255;
int paramCount;
// The array has at least 6 slots, so slots 3 to 5 exist and stay zero when a record has fewer
// values.
if ((paramCount = extraCount + 3) < 6) {
paramCount = 6;
}
int[] params = new int[paramCount];
params[0] = id;
params[1] = x;
params[2] = y;
for (int j = 3; j < extraCount + 3; j++) {
params[j] = readShort(data, pos);
pos += 2;
}
GameObject.create(type, params);
// Each flag bit adds that type's saved state to the buffer size. For example, flags 0x12 give 362
// + 4 + 8 = 374 bytes. A type listed twice is counted twice.
if ((Updatable.saveFlags[type] & 2) != 0) {
saveSize += 4 * 1;
}
if ((Updatable.saveFlags[type] & 0x10) != 0) {
saveSize += 2 * 4;
}
if ((Updatable.saveFlags[type] & 0x20) != 0) {
saveSize += 3 * 4;
}
if ((Updatable.saveFlags[type] & 4) != 0) {
saveSize += 2 * 4;
}
if ((Updatable.saveFlags[type] & 8) != 0 && GameObject.getProperty(type, 17) > 0) {
saveSize += GameObject.getProperty(type, 17) << 2;
}
if ((Updatable.saveFlags[type] & 64) != 0) {
saveSize += 8;
}
// Bit 128 adds a single byte.
if ((Updatable.saveFlags[type] & 128) == 0) continue;
++saveSize;
}
GameObject.postUpdate();
jumpFlag = false;
// saveData is only allocated when it is null, so the size from the first call is kept on later
// calls.
if (saveData == null) {
saveData = new byte[saveSize];
}
if (scoreBuffer == null) {
scoreBuffer = new byte[0];
}
}

    /*
     * Runs the game's main canvas: a state machine stepped one frame at a time, a byte-script command
     * interpreter, a list of tracked sprites, and the startup, visibility and touch hooks. Each call
     * to runFrame first finishes any pending state switch. It then runs the entry, per-frame
     * update and paint steps through runState, and in overlay mode (promptOpen) it handles confirm
     * and cancel keys and draws a centred dialog box. executeCommand decodes little-endian operands
     * from a script buffer and acts on audio, objects, effects and player motion. Nearly all state
     * is static and shared with GameObject, Config and the font and image renderers.
     */

    /**
     * When set, the next runFrame resets tickCount and stateTime and runs runState(0) once for
     * the current state.
     */
    private static boolean stateEntered;
    private static int currentTrack;
    private static boolean scrollEnabled;
    private static byte configByte;
    private static boolean actionTriggered;
    /**
     * Result of a script jump; -2 is checked before a label lookup, and the lookup is skipped in
     * that case, leaving -1.
     */
    private static int gotoTarget;
    /** Position of the active script's next command, and the world time it waits for. */
    private static int scriptPos, scriptWake;
    /** The level pack's script entry, kept while the level runs. */
    private static byte[] scriptData;
    /**
     * Owner id taken from the last effect stored with target -1.
     */
    private static int effectOwner;
    private static int touchEnabled;
    private static int difficultyFactor;
    public static boolean hudRefresh;
    public static boolean hudPending;
    private static Hashtable keyDefaults;
    private static String lastMessage;

    // Runs one script command when commandPos == currentPos; always returns commandLength(op).
    private static int executeCommand(int op, byte[] script, int pos, int commandPos, int currentPos, GameObject actor, int scriptId) {
        int size = commandLength(op);
        if (commandPos != currentPos) {
            return size;
        }
        switch (op) {
            // Jump: if gotoTarget is already -2, the label lookup is skipped and gotoTarget
            // becomes -1.
            case 101: {
                short label = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                if (gotoTarget != -2) {
                    gotoTarget = findLabel(label);
                } else {
                    gotoTarget = -1;
                }
                break;
            }

            // Audio: takes a sound id and a loop word. A loop word of 0 passes true to startMusic.
            // Negative ids stop channel 0 (-1) or channel 1 (-2), and other negatives do nothing.
            case 102: {
                short sound = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short loopFlag = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                if (sound < 0) {
                    if (sound == -1) {
                        stopTrack(0);
                    } else if (sound == -2) {
                        stopTrack(1);
                    }
                    break;
                }
                // Ids above 18 play as sound effects, which are skipped while forceExit is set.
                if (sound > 18) {
                    if (!forceExit) {
                        playSoundEffect(sound);
                    }
                    break;
                }
                // With forceExit set, the exact id is restarted on channel 0, with no random pick.
                if (forceExit) {
                    stopTrack(0);
                    startMusic(sound, loopFlag == 0);
                    break;
                }
                // Ids 8 to 18 form three groups (8 to 11, 12 to 16, 17 and 18). Each picks a track
                // from its group base plus randomInRange and records the pick in currentTrack. Ids
                // 0 to 7 play as given.
                if (sound >= 8 && sound <= 18) {
                    // Each group of tracks plays a random member of the group
                    int track;
                    switch (sound) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            track = 8 + randomInRange(0, 4);
                            currentTrack = track;
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            track = 12 + randomInRange(0, 5);
                            currentTrack = track;
                            break;
                        case 17:
                        case 18:
                            track = 17 + randomInRange(0, 2);
                            currentTrack = track;
                            break;
                        default:
                            track = sound;
                            break;
                    }
                    startMusic(track, loopFlag == 0);
                    break;
                }
                startMusic(sound, loopFlag == 0);
                break;
            }

            case 103:
                setNextState(20);
                break;

            // Takes two shorts and a flag byte; the flag byte 0 passes true to setObjectFlags.
            case 104: {
                short objectId = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short bits = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                if (!forceExit) {
                    GameObject.setObjectFlags(objectId, bits, (script[pos] & 0xff) == 0);
                }
                break;
            }

            // Starts the dialog of three shorts (step, first and last line) in string table
            // 2 + currentLevel; when it starts, state 18 opens and actionTriggered is set.
            case 105: {
                short step = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short first = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short last = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                if (!forceExit && startDialog(step, 2 + currentLevel, first, last)) {
                    setNextState(18);
                    actionTriggered = true;
                }
                break;
            }

            // Passes four shorts to the given object's sendEvent, with the object itself as the
            // last argument.
            case 106: {
                short s1 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short s2 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short s3 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                actor.sendEvent(s1, s2, s3, (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8)), actor);
                break;
            }

            // Effect record of 22 operand bytes: id and type (2 each), paramA (4), target (2),
            // then paramB, paramC and paramD (4 each). It goes into the first free slot along with
            // GameObject.frameTime and the caller's scriptId. When all 20 slots are used, the
            // record is dropped.
            case 107: {
                short effectId = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short effectType = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                int paramA = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8) + ((script[pos + 2] & 0xff) << 16)
                        + ((script[pos + 3] & 0xff) << 24);
                pos += 4;
                short targetId = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                int paramB = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8) + ((script[pos + 2] & 0xff) << 16)
                        + ((script[pos + 3] & 0xff) << 24);
                pos += 4;
                int paramC = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8) + ((script[pos + 2] & 0xff) << 16)
                        + ((script[pos + 3] & 0xff) << 24);
                pos += 4;
                int paramD = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8) + ((script[pos + 2] & 0xff) << 16)
                        + ((script[pos + 3] & 0xff) << 24);
                // Store the effect in the first free slot
                for (int slot = 0; slot < 20; slot++) {
                    if (effectTable[slot][0] == -1) {
                        effectTable[slot][0] = effectId;
                        effectTable[slot][1] = effectType;
                        effectTable[slot][2] = paramA;
                        effectTable[slot][3] = targetId;
                        effectTable[slot][4] = paramB;
                        effectTable[slot][5] = paramC;
                        effectTable[slot][6] = paramD;
                        effectTable[slot][7] = GameObject.frameTime;
                        effectTable[slot][8] = scriptId;
                        if (targetId == -1) {
                            effectOwner = scriptId;
                        }
                        break;
                    }
                }
                break;
            }

            // Spawns an object of type -8 at the camera and widens its params to 10 entries,
            // copying the old ones first. arraycopy throws if the spawned params hold more than
            // 10. The first short is an id that links the object to the one found by findById.
            case 110: { // 'n'
                int cx, cy;
                cx = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                cy = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                int valueA = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                int valueB = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                int knife = (script[pos] & 0xff);
                GameObject hook = GameObject.spawn(-8, GameCanvas.cameraX, GameCanvas.cameraY);
                int newData[] = new int[10];
                System.arraycopy(hook.params, 0, newData, 0, hook.params.length);
                newData[6] = cy;
                newData[7] = valueA;
                newData[8] = valueB;
                newData[9] = knife;
                hook.params = newData;
                hook.linked = new GameObject[1];
                hook.linked[0] = GameObject.findById(cx);
                break;
            }

            // Destroys the object with the given id; ids of 0 or below, and ids that findById does
            // not resolve, are ignored.
            case 111: { // 'o'
                int objectId = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                GameObject target = null;
                if (objectId > 0) {
                    target = GameObject.findById(objectId);
                }
                if (target != null) {
                    target.destroy();
                }
                break;
            }

            // With flag byte 1, the player gets action 262144/302 and the angle and distance from
            // (x, y) to its position, where position[2] is x and position[1] is y. An x of -1 uses
            // the player's own x, so only the vertical offset counts. Any other flag restores
            // action and frame from the player's getters.
            case 112: { // 'p'
                boolean aim = (script[pos] & 0xff) == 1;
                pos++;
                int x = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                int y = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                if (aim) {
                    GameObject.player.setAction(262144, 302);
                    int position[] = GameObject.player.getPosition(1);
                    if (x == -1) {
                        x = position[2];
                    }
                    GameObject.player.aimData[6] = GameObject.normalizeAngle(GameObject.angleOf(position[2] - x, position[1] - y));
                    GameObject.player.aimData[7] = GameObject.distanceOf(x - position[2], y - position[1]);
                } else {
                    GameObject.player.action = GameObject.player.getAction();
                    GameObject.player.actionFrame = GameObject.player.getActionFrame();
                }
                break;
            }

            // Fades channel 0 over 200 when it is playing and forceExit is clear; any exception
            // from Config is swallowed, so the script carries on.
            case 113:
                try {
                    if (Config.isChannelBusy(0) && !forceExit) {
                        Config.fadeOut(0, 200);
                    }
                } catch (Exception ex) {
                    // ignored
                }
                break;

            // Stores the two shorts in musicTrack and musicLoops, which resumePendingTrack plays.
            case 114: {
                short track = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                pos += 2;
                short loops = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                musicTrack = track;
                musicLoops = loops;
                break;
            }

            default:
                break;
        }
        return size;
    }

    /** Operand bytes of each script command, as executeCommand reads them. */
    private static int commandLength(int op) {
        switch (op) {
            case 101: case 111: return 2;
            case 102: case 114: return 4;
            case 104: case 112: return 5;
            case 105: return 6;
            case 106: return 8;
            case 107: return 22;
            case 110: return 9;
        }
        return 0;
    }

    /**
     * Level scripts, entry 0 of the level pack: u8 count, then per script a u16 length and its
     * commands. A command is a u16 wait in ms of world time, the u8 opcode and its operands.
     * scriptIds holds each script's start and, last, the end of the data; script 0 starts with
     * the level.
     */
    private static void loadScripts(byte[] data) {
        scriptData = data;
        int n = data == null || data.length == 0 ? 0 : data[0] & 0xff;
        scriptIds = new short[n + 1];
        int p = 1;
        for (int i = 0; i < n; i++) {
            scriptIds[i] = (short) (p + 2);
            p += 2 + readShort(data, p);
        }
        scriptIds[n] = (short) p;
        resetScripts();
    }

    private static void resetScripts() {
        activeScript = -1;
        needsRefresh = false;
        for (int i = 0; i < 20; i++) {
            effectTable[i][0] = -1;
        }
        if (scriptIds != null && scriptIds.length > 1) {
            startScript(0, false, false, false);
        }
    }

    /** Runs script id from its first command, once that command's wait has passed. */
    private static void startScript(int id, boolean a, boolean b, boolean c) {
        activeScript = id;
        scriptPos = scriptIds[id];
        scriptWake = GameObject.frameTime + readShort(scriptData, scriptPos);
    }

    /** True while a script has a command due; a script that waits leaves the controls on. */
    private static boolean hasActiveScripts() {
        return activeScript >= 0 && GameObject.frameTime >= scriptWake;
    }

    /** Runs the due command of the active script, then moves to the next one or a jump's label. */
    private static void runScriptStep() {
        int p = scriptPos;
        gotoTarget = -1;
        int next = p + 3 + executeCommand(scriptData[p + 2] & 0xff, scriptData, p + 3, p, scriptPos, GameObject.player, activeScript);
        if (gotoTarget >= 0) {
            next = gotoTarget;
        }
        if (activeScript < 0 || next >= scriptIds[activeScript + 1]) {
            activeScript = -1;
            needsRefresh = false;
            return;
        }
        scriptPos = next;
        scriptWake = GameObject.frameTime + readShort(scriptData, next);
    }

    /** Position of the label-th command of the active script, or -1. */
    private static int findLabel(short label) {
        int p = scriptIds[activeScript];
        for (int i = 0; i < label && p < scriptIds[activeScript + 1]; i++) {
            p += 3 + commandLength(scriptData[p + 2] & 0xff);
        }
        return p < scriptIds[activeScript + 1] ? p : -1;
    }

    /** Effects stored by command 107 whose time has come start the script their id names. */
    private static void runPendingFor(int time) {
        for (int i = 0; i < 20; i++) {
            if (effectTable[i][0] >= 0 && effectTable[i][7] <= time) {
                lastDirection = effectTable[i][0];
                effectTable[i][0] = -1;
            }
        }
    }

    /**
     * Levels 1 and 5 play in step mode with the vertical HUD: they alone get track 7 on a fresh
     * entry and go without sprite 60.
     */
    static boolean isStepActive() {
        return currentLevel == 1 || currentLevel == 5;
    }

    /**
     * Removes only the first tracked entry whose id equals id, then stops. Before the entry is
     * dropped, the object's flag 65536 is cleared, and it stops being the active object.
     */
    private static void removeSprite(int id) {
        boolean flag = false;
        for (int j = 0; j < trackedCount; j++) {
            if (trackedIds[j] != id) {
                continue;
            }
            trackedObjects[j].clearFlag(65536);
            if (trackedObjects[j] == GameObject.activeObject) {
                GameObject.clearActive();
            }
            // homePosition packs a position: the high half is passed to setPosition unshifted, and
            // the low 16 bits give the other coordinate.
            if (trackedObjects[j].linkId != GameObject.NONE) {
                flag = trackedObjects[j].hasFlag(0x400000);
                trackedObjects[j].setGraphic(trackedObjects[j].getAnim(), trackedObjects[j].linkId & 0xffff0000, trackedObjects[j].linkId & 0xffff);
                // For the player with flag 0x400000, motion is reset, y is lifted by the ground
                // offset, and the animation steps back one frame. The player's action is reset to
                // 0x20000 when it was 0x20000 or 196608.
                if (trackedObjects[j] == GameObject.player) {
                    if (flag) {
                        trackedObjects[j].setMotion(-1);
                        int k1 = trackedObjects[j].getGroundOffset();
                        trackedObjects[j].setY(trackedObjects[j].posY - k1);
                        trackedObjects[j].clampToMap();
                        trackedObjects[j].animPlayer.setFrame(trackedObjects[j].animPlayer.getFrame() - 1);
                    }
                    trackedObjects[j].resetState();
                    if (GameObject.player.action == 0x20000 || GameObject.player.action == 196608) {
                        trackedObjects[j].setAction(0x20000, 0);
                    }
                }
            } else if (trackedObjects[j] == GameObject.player && GameObject.player.action != 0x20000) {
                int lastAction = GameObject.player.action;
            }
            // Shifts later entries down one place to keep both arrays packed. At index maxTracked
            // - 1 there is no next entry, so that slot is nulled instead.
            for (int k = j; k < trackedCount; k++) {
                if (k != maxTracked - 1) {
                    trackedObjects[k] = trackedObjects[k + 1];
                    trackedIds[k] = trackedIds[k + 1];
                } else {
                    trackedObjects[k] = null;
                    trackedIds[k] = 0;
                    break;
                }
            }

            trackedCount--;
            trackedObjects[trackedCount] = null;
            break;
        }

    }

    /**
     * Each pass removes an entry by the id of the last slot. removeSprite may remove an earlier
     * entry with the same id, but every pass shrinks trackedCount by one, so the loop ends.
     */
    public static void clearSprites() {
        while (trackedCount > 0) {
            removeSprite(trackedIds[trackedCount - 1]);
        }
        trackedCount = 0;
    }

    /**
     * The arguments must be the MIDlet and its Display, or the casts throw ClassCastException. The
     * new canvas becomes the shared instance.
     */
    GameCanvas(Object midletObject, Object displayObject) {
        instance = this;
        exitCode = -1;
        active = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        enterFullScreen();

        keyDefaults = new Hashtable();
        keyMappings = new Hashtable();
        // Maps the MIDP key codes for 0 to 9 (48 to 57), '#' (35) and '*' (42), and three negative
        // codes, to the integers stored here.
        keyMappings.put(new Integer(48), new Integer(6));
        keyMappings.put(new Integer(49), new Integer(7));
        keyMappings.put(new Integer(50), new Integer(1));
        keyMappings.put(new Integer(51), new Integer(9));
        keyMappings.put(new Integer(52), new Integer(3));
        keyMappings.put(new Integer(53), new Integer(5));
        keyMappings.put(new Integer(54), new Integer(4));
        keyMappings.put(new Integer(55), new Integer(13));
        keyMappings.put(new Integer(56), new Integer(2));
        keyMappings.put(new Integer(57), new Integer(15));
        keyMappings.put(new Integer(35), new Integer(17));
        keyMappings.put(new Integer(42), new Integer(16));
        keyMappings.put(new Integer(-6), new Integer(18));
        keyMappings.put(new Integer(-7), new Integer(19));
        keyMappings.put(new Integer(-8), new Integer(24));

        // Maps the negative key codes -1 to -5 to 1 to 5.
        keyDefaults.put(new Integer(-5), new Integer(5));
        keyDefaults.put(new Integer(-1), new Integer(1));
        keyDefaults.put(new Integer(-2), new Integer(2));
        keyDefaults.put(new Integer(-3), new Integer(3));
        keyDefaults.put(new Integer(-4), new Integer(4));

        lastPaintTime = System.currentTimeMillis();
        lastFrameTime = lastPaintTime;
        dirty = false;

        // Registers the number keys 2, 4, 6, 8 and 5 through setKeyMapping.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);

        // Starts in state 1 with stateEntered set, so the first runFrame runs runState(0) for
        // it.
        currentState = 1;
        previousState = -1;
        nextState = -1;
        stateChangePending = false;
        stateEntered = true;
        tickCount = 0;
        stateTime = 0;
    }

    /**
     * One frame: finish a pending switch, run entry if needed, update, advance counters, then
     * paint. A switch calls runState(3) while currentState still holds the old state, and calls
     * runState(0) only after currentState holds the new one.
     */
    private void runFrame() {
        if (stateChangePending) {
            runState(3);
            stateChangePending = false;
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
            stateEntered = true;
        }
        if (stateEntered) {
            stateEntered = false;
            tickCount = 0;
            stateTime = 0;
            runState(0);
        }

        int key;
        if (promptOpen) {
            // While the overlay is up in states 6, 7 or 10, startMusic(0, true) is called on every
            // frame.
            if (currentState == 6 || currentState == 7 || currentState == 10) {
                startMusic(0, true);
            }
            key = getHighestReleasedKey();
            // Key 18 confirms: pendingAction 3 and isActive are set, and in mode 1 eventArg is 1.
            // The click sound 34 is skipped when currentCommand is 30.
            if (mode == 1) {
                if (key == 18) {
                    if (currentCommand != 30) {
                        playSoundEffect(34);
                    }
                    pendingAction = 3;
                    isActive = true;
                    eventArg = 1;
                }
            } else if (key == 18) {
                if (currentCommand != 30) {
                    playSoundEffect(34);
                }
                pendingAction = 3;
                isActive = true;
            }
            // Key 19 cancels with eventArg 2, either in mode 1 while cancelAllowed or whenever
            // currentCommand is 30. The && binds before ||.
            if ((mode == 1 && cancelAllowed || currentCommand == 30) && key == 19) {
                if (currentCommand != 30) {
                    playSoundEffect(33);
                }
                isActive = true;
                pendingAction = 3;
                eventArg = 2;
            }

            // If updateTransition ends the overlay, input is cleared before runState(1). The
            // state's update in that same frame then does not see this frame's keys.
            updateTransition(true);
            if (!promptOpen) {
                clearInputState();
                runState(1);
            }
        } else {
            runState(1);
        }
        // Once the screen has been touched, after the screen's own update so that it sees this
        // frame's changes; until then the keys work as on a phone without a touch screen.
        if (lastTouchX != -9999) {
            SoftKeyMenu.getInstance(this).update();
        }

        tickCount++;
        stateTime += frameDelta;

        Config.update();

        // The screen is cleared to black only when a redraw is requested.
        if (needsRedraw || redrawPending) {
            screenGraphics.setColor(0);
            fillRectSoft(screenGraphics, 0, 0, canvasWidth, canvasHeight);
        }

        if (promptOpen) {
            if (needsRedraw || redrawPending) {
                runState(2);

                // Centred clip: with width 240 and fadeProgress 150, the width is 240*150/300 = 120
                // and the left edge is (240-120)>>1 = 60.
                int clipWidth = canvasWidth * fadeProgress / 300;
                setClipRect(screenGraphics, (canvasWidth - clipWidth) >> 1, 0, clipWidth, canvasHeight);
                int yOff = LayoutOffsets.halfScreenOffset;
                // Box height is promptTextHeight + 32, plus 74 in mode 1. It is centred on
                // halfScreenOffset and filled with semi-transparent black under a white border.
                int boxHeight = promptTextHeight + 32;
                if (mode == 0) {
                    setFillColor(0xBB000000);
                    fillRectClipped(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (boxHeight >> 1), LayoutOffsets.bottomMargin, boxHeight);
                    screenGraphics.setColor(-1);
                    drawRectSoft(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (boxHeight >> 1), LayoutOffsets.bottomMargin, boxHeight);

                    fonts[67].drawSubstring(screenGraphics, titleText, canvasWidth >> 1, yOff, 3, 0, titleText.length());
                    uiSprites[2].drawFrame(screenGraphics, 2, 22, 296, 0, 0, 0);
                } else if (mode == 1) {
                    boxHeight += 74;
                    setFillColor(0xBB000000);
                    fillRectClipped(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (boxHeight >> 1), LayoutOffsets.bottomMargin, boxHeight);
                    screenGraphics.setColor(-1);
                    drawRectSoft(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (boxHeight >> 1), LayoutOffsets.bottomMargin, boxHeight);
                    titleText = statusText;

                    wrappedLines = fonts[67].wrapText(titleText, LayoutOffsets.bottomMargin - 20, false);
                    fonts[67].drawWrapped(screenGraphics, titleText, wrappedLines, LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight, 0, 999, 3, -1, false);

                    uiSprites[2].drawFrame(screenGraphics, 2, 22, 296, 0, 0, 0);

                    uiSprites[2].drawFrame(screenGraphics, 34, 218, 296, 0, 0, 0);
                }

                // The overlay is drawn once per redraw request and then returns. Until another
                // request, overlay frames paint nothing further.
                needsRedraw = false;
                return;
            }
        } else {
            runState(2);
            // The softkey labels use font 67 with palette 2. The font's previous palette is
            // restored afterwards.
            if (fonts != null && fonts[67] != null) {
                int i = fonts[67].getPalette();
                fonts[67].setPalette(2);
                if (scrollTargetX != -1) {
                    if (scrollTargetX == -2) {
                        screenGraphics.setColor(0xff00);
                        fillTriangleWithEdges(screenGraphics, 1, canvasHeight - 10, 10, canvasHeight - 10, 5, canvasHeight - 2);
                    } else {
                        // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM in MIDP Graphics, so the
                        // labels sit in the bottom corners.
                        fonts[67].drawString(screenGraphics, getText(scrollTargetX), 3, canvasHeight - 3, 36);
                    }
                }
                if (scrollTargetY != -1) {
                    if (scrollTargetY == -2) {
                        screenGraphics.setColor(0xff00);
                        fillTriangleWithEdges(screenGraphics, canvasWidth - 10, canvasHeight - 10, canvasWidth - 2, canvasHeight - 10, canvasWidth - 5, canvasHeight - 2);
                    } else {
                        fonts[67].drawString(screenGraphics, getText(scrollTargetY), canvasWidth - 3, canvasHeight - 3, 40);
                    }
                }
                fonts[67].setPalette(i);
            }
        }
    }

    /**
     * Records whether track 0 was playing (0) or not (-1), so that showNotify can restart it. Then
     * pause and runState(5) run.
     */
    public final void hideNotify() {
        if (isTrackPlaying(0)) {
            visibilityState = 0;
        } else {
            visibilityState = -1;
        }
        pause();
        runState(5);
    }

    /**
     * Restarts looping track 0 only if it was playing when the canvas was hidden, then resumes and
     * runs runState(4).
     */
    public final void showNotify() {
        if (visibilityState == 0) {
            startMusic(0, true);
        }
        resume();
        runState(4);
    }

    /**
     * Reads application properties. A missing or bad property keeps the current value, so a later
     * name overrides an earlier one: PX and PY win over Px, pX and px.
     */
    private static void loadAppSettings() {
        try {

            playerX = getIntProperty("px", playerX);
            playerY = getIntProperty("py", playerY);

            playerX = getIntProperty("pX", playerX);
            playerY = getIntProperty("pY", playerY);

            playerX = getIntProperty("Px", playerX);
            playerY = getIntProperty("Py", playerY);

            playerX = getIntProperty("PX", playerX);
            playerY = getIntProperty("PY", playerY);

            rateC = getIntProperty("RC", rateC);
            rateC = getIntProperty("rc", rateC);

            // SL is stored one lower when positive, so 3 becomes 2, while 0 stays 0.
            startLevel = getIntProperty("SL", startLevel);
            if (startLevel > 0) {
                startLevel--;
            }
            touchEnabled = getIntProperty("SA", touchEnabled);
            difficultyFactor = getIntProperty("DF", difficultyFactor);
            gunType = getIntProperty("GUN", gunType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing property makes getAppProperty return null, so trim throws. Non-numeric text makes
     * parseInt throw. Both cases are caught and return defaultValue.
     */
    private static int getIntProperty(String propertyName, int defaultValue) {
        try {
            String value = ((MIDlet) GloftTDKM.instance).getAppProperty(propertyName).trim();
            if (value == "null") {
                return defaultValue;
            }
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Pointer events go to SoftKeyMenu, which turns them into the keys of each screen.
     */
    protected final void pointerDragged(int x, int y) {
        SoftKeyMenu.getInstance(this).pointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        lastTouchX = x;
        SoftKeyMenu.getInstance(this).pointerPressed(x, y);
    }

    /**
     * The clip is reset to the full screen first, because earlier drawing such as the overlay's
     * setClipArea may have narrowed it.
     */
    public static void renderIfEnabled() {
        if (hudVisible) {
            screenGraphics.setClip(0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            drawScrollingBands(screenGraphics);
        }
    }

    public static void enablePaint() {
        hudVisible = true;
        hudDirty = false;
    }

    /**
     * Acts only while visible, so repeated calls do nothing after the first. It clears the HUD
     * flags, flag 0, and bit 0 of dirtyMask.
     */
    public static void disablePaint() {
        if (hudVisible) {
            hudVisible = false;
            hudDirty = false;
            hudPending = false;
            clearFlag(0, false);
            dirtyMask &= ~1;
        }
    }

    /*
     * Runs a MIDP game canvas. A thread started by startLoop keeps repainting and paces frames, and
     * each paint takes a snapshot of key state, measures elapsed time and draws either to the screen
     * Graphics or to an offscreen buffer. Key events are mapped through two keyCode tables into action
     * bits, which the static query methods read for the current frame. The class also holds
     * fixed-point trigonometry on a 1024-unit circle, a segment intersection test, and a reader for
     * chunked resource files whose first chunk indexes its entries by offset. The drawing helpers
     * write to a software pixel buffer whenever FontRenderer.pixelBuffer is set, and to Graphics
     * otherwise.
     */

	private static Graphics activeGraphics = null;
	private static Graphics paintGraphics = null;

	/**
	 * Starts the frame thread only when no loop is running (exitCode negative). It resets the
	 * stored screen size, reseeds the shared Random from the clock, then sets exitCode to 0 so the
	 * new thread's loop keeps going.
	 */
	protected final void startLoop()
	{
		if ( this.exitCode >= 0 )
			return;
		canvasWidth = 240;
		canvasHeight = 320;

		long currentTimeMillis = System.currentTimeMillis();

		// The Random is created once and reseeded on later starts, so randomInRange always has a
		// generator after the first start.
		if (this.random == null)
        {
            this.random = new Random(currentTimeMillis);
        }

        else
        {
            this.random.setSeed(currentTimeMillis);
        }

		this.exitCode = 0;
		// The new thread executes run() on this canvas; startLoop returns without waiting for it.
		new Thread( this ).start();
		return;
	}

	/**
	 * Marks the canvas paused and calls Config.pause() only on the first call; repeated calls do
	 * nothing until resume clears the flag.
	 */
	protected static void pause()
	{
		if ( paused) return;
		paused = true;
		
		Config.pause();
	}

	protected final void resume()
	{
		if ( paused )
		{
			// Keys held before the pause would otherwise stay set, because their release events
			// may never arrive. They are dropped before paint may run again.
			clearInputState();
			long currentTimeMillis;
			currentTimeMillis = System.currentTimeMillis();

			// All three timestamps are reset to now so that the first frameDelta after resuming
			// counts none of the paused time.
			lastPaintTime = lastFrameTime = (lastTickTime = currentTimeMillis);
			paused = false;
			enterFullScreen();
			repaintRequested = true;

			// A repaint is requested only when no paint is in progress; active is true while paint
			// is running.
			if ( !active ) 
				repaint();
		}
	}

	public final void sizeChanged(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;

        return;
    }

	private void enterFullScreen() 
	{
		setFullScreenMode( true );
		// The canvas is made current only when the display shows something else, which avoids a
		// needless switch on every resume.
		if ( display != null && display.getCurrent() != this )
		{
			display.setCurrent( this );
		}
		return;
	}

	public final void run() 
	{
		try
		{
			active = false;
			// Each pass repaints and then waits. If paint throws, it sets exitCode to -1, so the
			// loop ends on its next check.
			while ( exitCode >= 0 ) 
			{
				if ( !paused ) 
				{
					repaint();
					serviceRepaints();
					repaintRequested = false;
					long currentTimeMillis = System.currentTimeMillis();
					// Taking the minimum keeps lastFrameTime from lying ahead of the clock, so the
					// elapsed time used below never goes negative.
					lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
					if ( fixedSleep >= 0 )
					{
						if ( fixedSleep == 0 )
						{
							Thread.yield();
						}
						else
						{
							Thread.sleep( fixedSleep );
						}
					}
					else
					{
						// In adaptive mode the thread sleeps for whatever is left of frameDelay.
						// For example, if a frame took 20 ms against the 66 ms default, it sleeps
						// 46 ms, and never less than 1 ms even when the frame ran long.
						Thread.sleep( Math.max(1L, frameDelay - (currentTimeMillis - lastFrameTime)) );
					}
					lastFrameTime = System.currentTimeMillis();
				}
				else
				{
					// While paused, the loop polls every millisecond so it can notice resume
					// quickly.
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep( 1L );
				}
			}
		}
		catch ( Exception e2 )
		{
            this.exitCode = -1;
		}
		// On exit the string table is dropped and a collection is requested before the MIDlet is
		// told it is destroyed.
		stringTable = null;
		System.gc();
		midlet.notifyDestroyed();
		return;
	}
	static int heldKeys;
	private static boolean repaintRequested;
	private static int forceBuffered;

	public final void paint(Graphics g)
	{
		paintGraphics = g;
		// The active flag stops a nested or overlapping paint from running the frame twice.
		// paintGraphics is still recorded before that check.
		if (paused || active)
		{
			return;
		}

		this.active = true;
		// Key masks are copied into the per-frame fields, and the pressed and released masks are
		// then cleared, so each press or release is seen in exactly one frame. Held keys carry
		// over.
		pressedKeys = this.pressedMask;
        releasedKeys = this.releasedMask;
        heldKeys = this.heldMask;

		this.pressedMask = 0;
        this.releasedMask = 0;
		
		// pauseTimer counts down by the previous frame's delta, because frameDelta is recomputed
		// only below. While it is positive all input is discarded, and Integer.MAX_VALUE keeps it
		// from ever counting down.
		if (pauseTimer > 0)
        {
            if (pauseTimer != Integer.MAX_VALUE)
            {
            	pauseTimer -= frameDelta;
            }

            clearInputState();
        }

        lastTickTime = System.currentTimeMillis();
        // The delta is clamped to 0..1000 ms, so a clock step backward or a long stall becomes at
        // most one second of game time.
        frameDelta = (int)(lastTickTime - lastPaintTime);

        if (frameDelta < 0)
        {
            frameDelta = 0;
        }

        if (frameDelta > 1000)
        {
            frameDelta = 1000;
        }

        lastPaintTime = lastTickTime;
		accumulatedTime += frameDelta;
        frameIndex++;

		try
		{	
			// When forceBuffered or dirtyMask is non-zero the frame is drawn into bufferGraphics
			// instead of straight to the screen.
			if ( forceBuffered != 0 || dirtyMask != 0 )
			{
				screenGraphics = activeGraphics = bufferGraphics;
			}
			else
			{
				activeGraphics = g;
				screenGraphics = g;
			}
    
			runFrame();
			// effectParams[1][4] is read and then cleared each frame. If it was zero and the
			// buffer was in use, backImage is passed to drawTiledImage with the real screen
			// Graphics, and forceBuffered is reset either way.
			if ( hasOverlay )
			{
				int skipCopy = 0;
				if ( (effectParams[1][4]) != 0 )
				{
					skipCopy = 1;
				}
				effectParams[1][4] = 0;
				if ( forceBuffered != 0 || dirtyMask != 0 )
				{
					if ( skipCopy == 0 )
					{
						activeGraphics = g;
						screenGraphics = g;
						drawTiledImage( g, backImage, 0, 0, Graphics.TOP | Graphics.LEFT, true );
					}
					forceBuffered = 0;
				}
			}
		}
		catch (Exception e)
		{
            this.exitCode = -1;
		}
		this.active = false;
		paintGraphics = null;
		return;
	}

    protected final void keyPressed(int keyCode)
    {
        // Unmapped keys get action 0, so they set bit 0. The press also stays in heldMask until
        // the matching release clears it.
        int keyAction = 1 << getKeyAction(keyCode);
        this.pressedMask |= keyAction;
        this.heldMask |= keyAction;
    }

    protected final void keyReleased(int keyCode)
    {
        int keyAction = 1 << getKeyAction(keyCode);
        this.releasedMask |= keyAction;
        this.heldMask &= ~keyAction;
    }

    /**
     * Entries in keyMappings override keyDefaults for the same keyCode. Any existing entry is
     * removed before the new action is stored.
     */
    private static void setKeyMapping(boolean unused, int keyCode, int keyAction)
    {
        Object key = new Integer(keyCode);

        if (keyMappings.get(key) != null)
        {
        	keyMappings.remove(key);
        }

        keyMappings.put(key, new Integer(keyAction));
    }

    /**
     * Looks up keyMappings first, then keyDefaults, and returns 0 when neither holds the code or
     * keyMappings has not been created. Only the low byte of the stored Integer is returned.
     */
    private static byte getKeyAction(int keyCode)
    {
        Object key = new Integer(keyCode);

        if (keyMappings == null)
        {
            return 0;
        }

        Object result;

        if ((result = keyMappings.get(key)) != null)
        {
            return ((Integer)result).byteValue();
        }

        if ((result = keyDefaults.get(key)) != null)
        {
            return ((Integer)result).byteValue();
        }

        return 0;
    }

    /**
     * Clears both the per-frame copies and the event-accumulated masks, so nothing pressed before
     * the call appears in this frame or the next.
     */
    public static void clearInputState()
    {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        GameCanvas.heldMask = 0;
        GameCanvas.pressedMask = 0;
        releasedMask = 0;
    }

    public static int getHighestHeldKey()
    {

        // Returns the highest set action bit. For example, heldKeys of binary 1010 gives 3, and an
        // empty mask gives -1.
        for (int actionIndex = keyBits; --actionIndex >= 0;)
        {
            if ((heldKeys & 1 << actionIndex) != 0)
            {
                return actionIndex;
            }
        }

        return -1;
    }

    public static boolean isKeyHeld(int keyIndex)
    {
        if ((heldKeys & 1 << keyIndex) != 0)
        {
            return true;
        }

        return false;
    }

    public static int getHighestPressedKey()
    {
        // The zero check returns early, skipping the 25-bit scan on the common frame with no
        // presses.
        if (pressedKeys == 0)
        {
            return -1;
        }

        for (int actionIndex = keyBits; --actionIndex >= 0;)
        {
            if ((pressedKeys & 1 << actionIndex) != 0)
            {
                return actionIndex;
            }
        }

        return -1;
    }

    public static int getHighestReleasedKey()
    {
        if (releasedKeys == 0)
        {
            return -1;
        }

        for (int actionIndex = keyBits; --actionIndex >= 0;)
        {
            if ((releasedKeys & 1 << actionIndex) != 0)
            {
                return actionIndex;
            }
        }

        return -1;
    }

    public static boolean isKeyPressed(int keyIndex)
    {
        if ((pressedKeys & 1 << keyIndex) != 0)
        {
            return true;
        }

        return false;
    }

    public static boolean isKeyReleased(int keyIndex)
    {
        if ((releasedKeys & 1 << keyIndex) != 0)
        {
            return true;
        }

        return false;
    }

     static void onPause()
    {
        return;
    }

	static void onResume() 
	{
		return;
	}

    /**
     * Returns a value in [min, max) when max > min. For example, min 3, max 7 and a raw value of
     * 10 gives 3 + 10 % 4 = 5. When min equals max, max is returned without consuming a random
     * number.
     */
    static int randomInRange(int min, int max)
    {
        if (max != min)
        {
            int randomValue;

            if ((randomValue = random.nextInt()) < 0)
            {
                randomValue = -randomValue;
            }

            return min + randomValue % (max - min);
        }

        return max;
    }
    private static int[] arcTable;

    /**
     * Takes the sine from a 257-entry quarter-wave table (sineTable) by folding the angle into
     * the first quadrant. The sign of the angle is dropped first, so -300 is looked up as 300,
     * which gives -sineTable[212]. Angles wrap with a mask, so 1100 becomes 76.
     */
    static int sinFixed(int angle)
    {
        if (angle < 0)
        {
            angle = -angle;
        }

        angle &= fullAngle - 1;

        if (angle <= quarterAngle)
        {
            return sineTable[angle];
        }

        if (angle < halfAngle)
        {
            return -sineTable[halfAngle - angle];
        }

        if (angle <= threeQuarterAngle)
        {
            return -sineTable[angle - halfAngle];
        }

        return sineTable[fullAngle - angle];
    }

    /**
     * Returns sinFixed(quarterAngle - angle) * 256 / sinFixed(angle). Where the sine is zero it
     * returns Integer.MAX_VALUE to avoid dividing by zero.
     */
    static int tanFixed(int angle)
    {
        int angleSine;

        if ((angleSine = sinFixed(angle)) == 0)
        {
            return Integer.MAX_VALUE;
        }

        return (sinFixed(quarterAngle - angle) << 8) / angleSine;
    }

    /**
     * Halves the range [start, end] by comparing tangentValue with tanFixed at the midpoint until
     * the bounds are adjacent. It then returns end if tangentValue reaches tanFixed(end), and
     * start otherwise.
     */
    private static int binarySearchAngle(int start, int end, int tangentValue)
    {
        int middle = 0;

        while (start + 1 < end)
        {
            middle = start + end >> 1;

            if (tangentValue > tanFixed(middle))
            {
                start = middle;
            }

            else
            {
                end = middle;
            }
        }

        if (tangentValue >= tanFixed(end))
        {
            return end;
        }

        return start;
    }

    static int atan2Fixed(int dy, int dx)
    {
        // Lazily built table: arcTable[v] is the angle whose tangent is v / 256.
        if (arcTable == null)
        {
            arcTable = new int[257];

            for (int value = 0; value < 257; value++)
            {
                // The condition 256 > 0 is constant, so only the first branch ever runs. Entry 0
                // is 0, and every other entry is a binary search over 0..quarterAngle for the
                // value v, since (v << 8) / 256 equals v.
                arcTable[value] = (256 > 0) ?
                                  ((value > 0) ? binarySearchAngle(0, quarterAngle, (value << 8) / 256)
                                   : ((value == 0) ? 0 : binarySearchAngle(threeQuarterAngle, fullAngle, (value << 8) / 256)))
                                  : (256 == 0 ? ((value > 0) ? quarterAngle : ((value == 0) ? 0 : threeQuarterAngle)) :
                                     ((value > 0) ? binarySearchAngle(quarterAngle, halfAngle, (value << 8) / 256)
                                      : ((value == 0) ? halfAngle : binarySearchAngle(halfAngle, threeQuarterAngle, (value << 8) / 256))));
            }
        }

        // With dy zero the result is quarterAngle for positive dx, threeQuarterAngle for negative
        // dx, and 0 when both are zero.
        if (dy == 0)
        {
          if( dx > 0 )
            return quarterAngle;
          
          else
          {
            if( dx == 0 )
        	return 0;
            
            else
           	return threeQuarterAngle;
           }
        }

        // Each octant divides the smaller magnitude by the larger, so the table index always falls
        // in 0..256. For example, dy 10 and dx 5 read arcTable[128], while dy 5 and dx 10 give
        // quarterAngle minus arcTable[128].
        if (dy > 0)
        {
            if (dx >= 0)
            {
                if (dy >= dx)
                {
                    return arcTable[(dx << 8) / dy];
                }

                return quarterAngle - arcTable[(dy << 8) / dx];
            }

            dx = -dx;

            if (dy >= dx)
            {
                return fullAngle - arcTable[(dx << 8) / dy];
            }

            return threeQuarterAngle + arcTable[(dy << 8) / dx];
        }

        dy = -dy;

        if (dx >= 0)
        {
            if (dy >= dx)
            {
                return halfAngle - arcTable[(dx << 8) / dy];
            }

            return quarterAngle + arcTable[(dy << 8) / dx];
        }

        dx = -dx;

        if (dy >= dx)
        {
            return halfAngle + arcTable[(dx << 8) / dy];
        }

        return  threeQuarterAngle - arcTable[(dy << 8) / dx];
    }

    // Returns 1 and stores the crossing point in hitX/hitY, 0 if the segments
    // do not meet, -1 if they are parallel.
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // Differences and cross products are held in long so that products of two int differences
        // cannot overflow.
        long nx12 = x2 - x1;
        long nx34 = x3 - x4;
        long ax;
        long maxX12;

        // Bounding-box rejection: if the x ranges of the two segments do not overlap, or further
        // down the y ranges, the result is 0 before any multiplication.
        if (nx12 < 0)
        {
            ax = x2;
            maxX12 = x1;
        }

        else
        {
            ax = x1;
            maxX12 = x2;
        }

        long bx;

        if (nx34 > 0)
        {
            if (maxX12 < x4 || x3 < ax)
            {
                return 0;
            }
        }

        else if (maxX12 < x3 || x4 < ax)
        {
            return 0;
        }

        long ny12 = y2 - y1;
        long ny34 = y3 - y4;
        long ay;
        long maxY12;

        if (ny12 < 0)
        {
            ay = y2;
            maxY12 = y1;
        }

        else
        {
            ay = y1;
            maxY12 = y2;
        }

        if (ny34 > 0)
        {
            if (maxY12 < y4 || y3 < ay)
            {
                return 0;
            }
        }

        else
        {
            if (maxY12 < y3 || y4 < ay)
            {
                return 0;
            }
        }

        // alpha/beta is the position of the crossing along the first segment and bx/beta along the
        // second. Each must lie between 0 and beta, with the comparisons flipped when beta is
        // negative.
        ax = x1 - x3;
        ay = y1 - y3;
        long alpha = ny34 * ax - nx34 * ay;
        long beta;

        if ((beta = ny12 * nx34 - nx12 * ny34) > 0)
        {
            if (alpha < 0 || alpha > beta)
            {
                return 0;
            }
        }

        else
        {
            if (alpha > 0 || alpha < beta)
            {
                return 0;
            }
        }

        bx = nx12 * ay - ny12 * ax;

        if (beta > 0)
        {
            if (bx < 0 || bx > beta)
            {
                return 0;
            }
        }

        else
        {
            if (bx > 0 || bx < beta)
            {
                return 0;
            }
        }

        // Reaching here with beta zero means the tests above forced alpha and bx to zero as well,
        // so -1 is returned only for collinear segments whose boxes overlap.
        if (beta == 0)
        {
            return -1;
        }

        // Half of beta, signed to match the quotient, is added before dividing so the crossing
        // point rounds to the nearest integer. For example, a numerator of 7 with beta 2 gives 4
        // rather than 3.
        hitX = (int)(x1 + (alpha * nx12 + ((alpha * nx12 ^ beta) < 0 ? -beta >> 1 : beta >> 1)) / beta);
        hitY = (int)(y1 + (alpha * ny12 + ((alpha * ny12 ^ beta) < 0 ? -beta >> 1 : beta >> 1)) / beta);

        return 1;
    }
    private static short entryCount;

    /**
     * Does nothing when the named file is already open. Otherwise it selects the class-resource
     * source and opens chunk 0.
     */
    private static void selectResource(String name)
    {
        if (dataStream != null && name != null && name.compareTo(dataName) == 0)
            return;

        dataSource = 1;
        openDataStream(name, 0, null, 0);
    }

    /**
     * Opens chunk index of the named file, or returns the open stream when the name and chunk both
     * match. Switching to another file resets the cached offsets, while switching chunk within the
     * same file keeps them. Failures are swallowed, so the result may be null.
     */
    private static InputStream openDataStream(String name, int index, byte[] unusedBuffer, int unusedSize)
    {
        dataPath = name;
        dataBytes = null;
        dataBytesOffset = 0;

        if (dataStream != null)
        {
            if ((name == null || name.compareTo(dataName) != 0))
            {
                resetStream();
            }

            else
            {
                if (dataChunk == index)
                {
                    return dataStream;
                }

                closeStream();
            }
        }

        if (dataStream == null)
        {
            try
            {
                String streamPath = name;

                // Chunks after the first are stored as separate resources whose names end in a dot
                // and the chunk number.
                if (index > 0)
                {
                    streamPath += "." + index;
                }

                InputStream stream = openInputStream(streamPath);

                dataChunk = index;
                markSupported = stream.markSupported();

                // The first chunk starts with a 16-bit entry count and 32-bit entry offsets.
                if (index == 0)
                {
                    dataName = streamPath;
                    dataChunkSize = stream.available();

                    // The header is little-endian: a 16-bit entry count, then one 32-bit offset
                    // per entry. dataChunkSize is taken before the header is read, so it includes
                    // the header bytes.
                    int count = stream.read() & 255 | (stream.read() & 255) << 8;
                    entryCount = (short)count;

                    stream.available();
                    entryOffsets = new int[count];

                    for (int entryIndex = 0; entryIndex < count; ++entryIndex)
                    {
                        entryOffsets[entryIndex] = (stream.read() & 255 | (stream.read() & 255) << 8
                                                    | (stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                    }

                    dataPosition = entryOffsets[0];
                }

                else
                {
                    dataPosition = 0;
                }

                dataStream = stream;
            }

            catch (Throwable t)
            {
                ;
            }
        }

        return dataStream;
    }

    private static void closeStream()
    {
        try
        {
            if (dataStream != null)
            {
                try
                {
                    dataStream.close();
                }

                catch (Throwable t)
                {
                    ;
                }

                dataStream = null;
                indexStream = null;
            }

            return;
        }

        catch (Throwable t)
        {
            return;
        }
    }

    private static void resetStream()
    {
        closeStream();
        dataName = null;
        entryOffsets = null;
    }

    /**
     * Positions the data stream at entry index and returns its length, taken from the next entry's
     * offset minus one for the leading byte consumed here. The index must therefore be below the
     * last table slot.
     */
    private static int seekEntry(int index)
    {
        int offset = entryOffsets[index];
        int length = entryOffsets[index + 1] - offset - 1;
        int chunk = 0;

        try
        {
            // Offsets at or beyond the first chunk's size are reduced chunk by chunk. For example,
            // with chunks of 1000 bytes, offset 2500 becomes chunk 2 at offset 500.
            while (offset >= dataChunkSize)
            {
                offset -= dataChunkSize;
                ++chunk;
            }

            InputStream stream;
            (stream = openDataStream(dataName, chunk, null, 0)).available();

            // Input streams only skip forward, so if the stream is already past the target the
            // chunk is reopened from its start.
            if (dataPosition > offset)
            {
                closeStream();
                stream = openDataStream(dataName, chunk, null, 0);
            }

            stream.skip(offset - dataPosition);
            // The entry's first byte goes into currentValue and is reduced by 127 when it is at
            // least 127. flagBit is then cleared regardless.
            flagBit = (currentValue = stream.read() & 255) >= 127;

            if (flagBit)
            {
                currentValue = currentValue - 127;
            }

            flagBit = false;
            dataPosition = offset + 1;
        }

        catch (Throwable t)
        {
            ;
        }

        return length;
    }

    /**
     * Reads one entry's bytes into a new array. When the current chunk runs out before the entry
     * is complete, reading continues in the next chunk.
     */
    private static byte[] readEntryBytes(String name, int index, boolean unusedFlag)
    {
        byte[] result = null;
        selectResource(name);

        try
        {
            int remaining = seekEntry(index);
            InputStream stream;
            int chunkAvail = (stream = dataStream).available();
            int bytesRead = 0;
            result = new byte[remaining];

            while (remaining > 0)
            {
                int chunkRead = readInto(stream, result, bytesRead, Math.min(remaining, chunkAvail));
                bytesRead += chunkRead;
                dataPosition += chunkRead;

                if ((remaining -= chunkRead) == 0 || chunkRead == -1)
                {
                    return result;
                }

                // A short read leaves the rest of the chunk to the next pass.
                if ((chunkAvail -= chunkRead) > 0)
                {
                    continue;
                }

                // Opening chunk dataChunk + 1 under the same name closes the finished chunk and
                // resets dataPosition to 0.
                chunkAvail = (stream = openDataStream(name, dataChunk + 1, null, 0)).available();
            }
        }

        catch (Throwable t)
        {
            ;
        }

        return result;
    }

    private static int readInto(InputStream stream, byte[] buffer, int offset, int length)
    {
        try
        {
            return stream.read(buffer, offset, length);
        }

        catch (Exception e)
        {
            return -1;
        }
    }

    final static void openResourceFile(String name)
    {
        selectResource(name);
    }

    /**
     * Source 3 reads from the in-memory dataBytes starting at dataBytesOffset, source 1 loads a
     * class-path resource, and any other source returns null.
     */
    private static InputStream openInputStream(String path)
    {
        InputStream result = null;

        if (dataSource == 3)
        {
            result = new ByteArrayInputStream(dataBytes, dataBytesOffset, dataBytes.length - dataBytesOffset);
        }

        else if (dataSource == 2)
        {
            ;
        }

        else if (dataSource == 1)
        {
            result = GameCanvas.class.getResourceAsStream(path);
        }

        return result;
    }

    private static void releaseResources()
    {
        resetStream();

        if (dataSource == 3)
        {
            dataBytes = null;
        }

        System.gc();
    }

    final static byte[] getEntryBytes(int index)
    {
        return readEntryBytes(dataName, index, false);
    }

    /**
     * Reads from indexStream rather than the data stream, and advances dataPosition even when the
     * read fails.
     */
    private static int readUnsignedByte()
    {
        int byteValue = 0;

        try
        {
            byteValue = indexStream.read();
        }

        catch (Exception ignored)
        {
            ;
        }

        ++dataPosition;
        return byteValue;
    }

    /**
     * Keeps reading until length bytes have arrived, then adds the requested length to
     * dataPosition whatever was actually read.
     */
    private static int readFully(byte[] buffer, int offset, int length)
    {
        int totalRead = 0;
        int remaining = length;

        try
        {
            while (remaining > 0)
            {
                int chunkRead = indexStream.read(buffer, totalRead, remaining);
                remaining -= chunkRead;
                totalRead += chunkRead;
            }
        }

        catch (Exception ignored)
        {
            ;
        }

        dataPosition += length;
        return length;
    }

    static Object readObject(int entryIndex)
    {
        return readObject(new ByteArrayInputStream(getEntryBytes(entryIndex)));
    }

    /**
     * Loads the table once. It holds a one-byte count followed by entries that each have a
     * one-byte length and their bytes, so there are at most 255 strings of up to 255 bytes. The
     * previous indexStream is restored afterwards.
     */
    private static void loadStringTable(String tableName)
    {
        if (stringTable == null)
        {
            InputStream savedStream = indexStream;
            indexStream = openInputStream(tableName);
            stringTable = new byte[readUnsignedByte()][];

            for (int index = 0; index < stringTable.length; ++index)
            {
                int length = readUnsignedByte();
                stringTable[index] = new byte[length];
                readFully(stringTable[index], 0, length);
            }

            try
            {
                indexStream.close();
            }

            catch (Exception ignored)
            {
                ;
            }

            indexStream = savedStream;
        }
    }

    /**
     * Decodes an entry as UTF-8. An index past the end, or a decoding error, gives the empty
     * string.
     */
    static String getString(int index)
    {
        if (index >= stringTable.length)
        {
            return "";
        }

        String result = "";

        try
        {
            result = new String(stringTable[index], "UTF-8");
        }

        catch (Exception ignored)
        {
            ;
        }

        return result;
    }

    /**
     * While the software pixel buffer is active its own clip rectangle stands in for the Graphics
     * clip. The four getters and the setters below all follow this rule.
     */
    final static int getSoftClipX(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipX;
        }

        return graphics.getClipX();
    }

    final static int getSoftClipY(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipY;
        }

        return graphics.getClipY();
    }

    final static int getSoftClipWidth(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipWidth;
        }

        return graphics.getClipWidth();
    }

    final static int getSoftClipHeight(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipHeight;
        }

        return graphics.getClipHeight();
    }

    /**
     * The software clip is turned into right and bottom edges, then intersected by taking the
     * larger left and top edges and the smaller right and bottom edges. For example, clip
     * (10,10,100,50) intersected with (50,0,100,100) gives (50,10,60,50).
     */
    final static void intersectClip(Graphics graphics, int x, int y, int width, int height)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.clipWidth += FontRenderer.clipX;
            FontRenderer.clipHeight += FontRenderer.clipY;

            int right = x + width;
            int bottom = y + height;
            FontRenderer.clipX = (FontRenderer.clipX > x) ? FontRenderer.clipX : x;
            FontRenderer.clipY = (FontRenderer.clipY > y) ? FontRenderer.clipY : y;
            FontRenderer.clipWidth = (FontRenderer.clipWidth < right) ? FontRenderer.clipWidth : right;
            FontRenderer.clipHeight = (FontRenderer.clipHeight < bottom) ? FontRenderer.clipHeight : bottom;
            FontRenderer.clipWidth -= FontRenderer.clipX;
            FontRenderer.clipHeight -= FontRenderer.clipY;
        }

        else
        {
            graphics.clipRect(x, y, width, height);
        }
    }

    final static void setClipRect(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.clipX = clipX;
            FontRenderer.clipY = clipY;
            FontRenderer.clipWidth = clipWidth;
            FontRenderer.clipHeight = clipHeight;
        }

        else
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    final static void drawLineSoft(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            // The current Graphics colour is forced fully opaque with 0xff000000 before it is
            // written into the pixel buffer; the fill and rectangle helpers do the same.
            FontRenderer.drawLinePixels(FontRenderer.pixelBuffer, FontRenderer.width, FontRenderer.height,
                                        FontRenderer.stride, x1, y1, x2, y2, (0xff000000 | graphics.getColor()));
        }

        else
        {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    final static void fillRectSoft(Graphics graphics, int x, int y, int width, int height)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.fillRectPixels(FontRenderer.pixelBuffer, FontRenderer.width, FontRenderer.height,
                                        FontRenderer.stride, x, y, width, height, (0xff000000 | graphics.getColor()));
        }

        else
        {
            graphics.fillRect(x, y, width, height);
        }
    }

    final static void drawRectSoft(Graphics graphics, int x, int y, int width, int height)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.drawRectPixels(FontRenderer.pixelBuffer, FontRenderer.width, FontRenderer.height,
                                        FontRenderer.stride, x, y, width, height, (0xff000000 | graphics.getColor()));
        }

        else
        {
            graphics.drawRect(x, y, width, height);
        }
    }

    /*
     * Provides static helpers for the canvas: pixel drawing that goes through FontRenderer when its
     * buffer exists and through Graphics otherwise, little-endian packing of bytes, a recursive reader
     * for typed arrays, string tables, "%sN" message formatting and single-record persistence in a
     * RecordStore. String tables move through three stages. loadStringTable reads a table into raw
     * bytes plus an offset list with readTable. buildStringTable then decodes every entry and frees
     * the raw arrays, and getText serves strings from the result. All table state lives in shared
     * static arrays of 32 slots, and tableIndex maps a caller's index to a slot. fillRectClipped
     * depends on setFillColor having filled fillBuffer first.
     */


  static final void fillRoundedRect(Graphics g, int x, int y, int width, int height,
      int arcWidth, int arcHeight) {
    g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  static final void fillArcShape(Graphics g, int x, int y, int width, int height,
      int startAngle, int arcAngle) {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  static final void drawArcShape(Graphics g, int x, int y, int width, int height,
      int startAngle, int arcAngle) {
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  /**
   * When FontRenderer.pixelBuffer is set, the image is copied in horizontal strips as tall as the
   * scratch buffer allows: rows per strip = scratch length / image width. For example, a 4096-int
   * scratch and a 100-pixel-wide image give 40 rows, so a 100-row image is drawn as strips of 40,
   * 40 and 20. If the scratch is shorter than one image row, rowCount starts at 0 and nothing is
   * drawn.
   */
  static final void drawTiledImage(Graphics g, Image image, int x, int y, int unused1, boolean unused2) {
    int readOffsetY = 0;
    int[] stripBuffer;
    if (FontRenderer.pixelBuffer != null) {
      int imageW = image.getWidth();
      int imageH = image.getHeight();
      int rowCount = (stripBuffer = FontRenderer.getScratchBuffer(null)).length / imageW;

      // Copy the image through the scratch buffer in horizontal strips
      while (rowCount != 0) {
        int remaining = imageH - readOffsetY;
        // On the final pass remaining is 0, so rowCount becomes 0; the empty strip adds nothing to
        // readOffsetY and the loop ends.
        rowCount = rowCount < remaining ? rowCount : remaining;

        readImagePixels(image, stripBuffer, 0, imageW, 0, readOffsetY, imageW,
            rowCount);

        drawPixelsClipped(
            g,
            stripBuffer,
            0,
            imageW,
            x,
            y + readOffsetY,
            imageW,
            rowCount,
            false,
            true,
            0,
            -1,
            true);

        readOffsetY += rowCount;
      }
      return;
    }
    try {
      // (x, y) is the top-left corner; any exception from drawImage is ignored.
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {
    }
  }

  static final void fillTriangleWithEdges(Graphics g, int x1, int y1, int x2, int y2,
      int x3, int y3) {
    drawLineSoft(g, x1, y1, x2, y2);
    drawLineSoft(g, x1, y1, x3, y3);
    drawLineSoft(g, x3, y3, x2, y2);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  static final void drawPixelsClipped(Graphics g, int[] pixels, int offset,
      int scanlength, int x, int y, int width, int height, boolean processAlpha,
      boolean twoBit, int transform, int unusedInt, boolean unusedFlag) {
    if (FontRenderer.pixelBuffer != null) {
      // Maps the two flags to a mode for FontRenderer.blit: 0 when alpha is off, 1 for alpha
      // alone, 2 for alpha with twoBit. The offset and scanlength arguments are not passed on in
      // this path.
      int alphaFlag = processAlpha ? (twoBit ? 2 : 1) : 0;
      FontRenderer.blit(
          FontRenderer.pixelBuffer,
          FontRenderer.width,
          FontRenderer.height,
          FontRenderer.stride,
          x,
          y,
          pixels,
          width,
          height,
          alphaFlag,
          transform,
          -1);
      return;
    }

    if (transform != 0) {
      int savedWidth = 0;
      // A transform with bit 4 swaps the width and height
      if ((transform & 4) != 0) {
        savedWidth = width;
        width = height;
        height = scanlength;
        scanlength = width;
      }

      pixels = FontRenderer.transformPixels(pixels, width, height, transform, null);
      if ((transform & 4) != 0) {
        height = savedWidth;
      }
    }

    int offsetX = g.getTranslateX();
    int offsetY = g.getTranslateY();

    // The current translation is removed and added back into x and y, so the pixels land at the
    // same place; restoring it afterwards leaves later drawing by the caller unchanged.
    g.translate(-offsetX, -offsetY);
    g.drawRGB(pixels, offset, scanlength, x + offsetX, y + offsetY, width, height,
        processAlpha);
    g.translate(offsetX, offsetY);
  }

  public static final void readImagePixels(Image image, int[] rgbData, int offset,
      int scanlength, int x, int y, int width, int height) {
    image.getRGB(rgbData, offset, scanlength, x, y, width, height);
  }

  /**
   * The write helpers store values little-endian at pos and return the next free position; for
   * example writeShort of 0x1234 stores 0x34 then 0x12 and returns pos + 2.
   */
  static int writeByte(byte[] buffer, int pos, byte value) {
    buffer[pos++] = value;
    return pos;
  }

  static int writeShort(byte[] buffer, int pos, short value) {
    buffer[pos++] = (byte) value;
    buffer[pos++] = (byte) (value >>> 8);
    return pos;
  }

  static int writeInt(byte[] buffer, int pos, int value) {
    buffer[pos++] = (byte) value;
    buffer[pos++] = (byte) (value >>> 8);
    buffer[pos++] = (byte) (value >>> 16);
    buffer[pos++] = (byte) (value >>> 24);
    return pos;
  }

  static byte readByte(byte[] buffer, int pos) {
    return buffer[pos];
  }

  static short readShort(byte[] buffer, int pos) {
    // Assembles a little-endian value and casts it to short, so the bytes FF FF read back as -1,
    // not 65535.
    return (short) (buffer[pos++] & 0xFF | (buffer[pos] & 0xFF) << 8);
  }

  static int readInt(byte[] buffer, int pos) {
    return buffer[pos++] & 0xFF
        | (buffer[pos++] & 0xFF) << 8
        | (buffer[pos++] & 0xFF) << 16
        | (buffer[pos] & 0xFF) << 24;
  }

  /**
   * Fills the array by doubling. Element 0 is set, then each pass copies the filled prefix right
   * after itself. For length 5 this fills 1, 2, 4 and then 5 elements (the last copy is cut to 1).
   * An empty array is left alone.
   */
  static void fillArray(int[] array, int value) {
    int arrayLength;
    if ((arrayLength = array.length) > 0) {
      array[0] = value;
    }

    // Double the filled prefix on each pass
    for (int stride = 1; stride < arrayLength; stride += stride) {
      int copyLength = arrayLength - stride;
      System.arraycopy(
          array, 0, array, stride, copyLength < stride ? copyLength : stride);
    }
  }

  // Header byte: high nibble is the element width or nesting depth, bit 3 selects a 16-bit count,
  // low 3 bits select the array type
  private static Object readObject(InputStream stream) {
    // Any exception, including a negative count or a nested array of the wrong type, makes the
    // whole call return null.
    Object result = null;
    try {
      // Example: header 0x2A gives depth 2, type 2 and a 16-bit count, so the result is an int[]
      // whose elements are each read as 32-bit values. At end of stream this reader returns -1, so
      // a truncated stream gives -1 or 0xFF values, not an exception.
      int header = readUnsignedByte(stream);
      int depth = header >> 4;
      int type = header & 0x7;
      boolean isLarge = (header & 0x8) != 0;

      int count = isLarge ? readUnsignedShort(stream) : readUnsignedByte(stream);

      switch (type) {
        case 0:
          byte[] byteArray = new byte[count];
          for (int i = 0; i < count; i++) {
            byteArray[i] = (byte) readUnsignedByte(stream);
          }
          result = byteArray;
          break;

        case 1:
          short[] shortArray = new short[count];
          if (depth == 0) {
            for (int i = 0; i < count; i++) {
              // With depth 0 each byte is sign-extended, so 0xFF is stored as -1; otherwise the
              // 16-bit value is cast to short.
              shortArray[i] = (byte) readUnsignedByte(stream);
            }
          } else {
            for (int i = 0; i < count; i++) {
              shortArray[i] = (short) readUnsignedShort(stream);
            }
          }
          result = shortArray;
          break;

        case 2:
          int[] intArray = new int[count];
          if (depth == 0) {
            for (int i = 0; i < count; i++) {
              intArray[i] = (byte) readUnsignedByte(stream);
            }
          } else if (depth == 1) {
            for (int i = 0; i < count; i++) {
              intArray[i] = (short) readUnsignedShort(stream);
            }
          } else {
            for (int i = 0; i < count; i++) {
              intArray[i] = readStreamInt(stream);
            }
          }
          result = intArray;
          break;

        default:
          // Types 3 to 7 hold arrays of arrays: the low two bits choose byte, short or int
          // elements, depth 2 makes a two-level array and any other depth a three-level one, and
          // each element is read by a recursive call with its own header.
          int nestedType = type & 0x3;
          Object[] nestedArray;

          switch (nestedType) {
            case 0:
              nestedArray = (depth == 2) ? (Object[]) new byte[count][] : new byte[count][][];
              break;
            case 1:
              nestedArray = (depth == 2) ? (Object[]) new short[count][] : new short[count][][];
              break;
            default:
              nestedArray = (depth == 2) ? (Object[]) new int[count][] : new int[count][][];
              break;
          }

          for (int i = 0; i < count; i++) {
            nestedArray[i] = readObject(stream);
          }
          result = nestedArray;
          break;
      }
    } catch (Exception exception) {
      return null;
    }
    return result;
  }

  private static int readUnsignedByte(InputStream stream) throws java.io.IOException {
    int ret;
    if ((ret = stream.read()) >= 0) {
      bytesRead++;
    }
    return ret;
  }

  private static int readUnsignedShort(InputStream stream) throws java.io.IOException {
    return readUnsignedByte(stream) & 0xFF | (readUnsignedByte(stream) & 0xFF) << 8;
  }

  private static int readStreamInt(InputStream stream) throws java.io.IOException {
    return readUnsignedByte(stream) & 0xFF
        | (readUnsignedByte(stream) & 0xFF) << 8
        | (readUnsignedByte(stream) & 0xFF) << 16
        | (readUnsignedByte(stream) & 0xFF) << 24;
  }

  /**
   * Loops until length bytes have been read into buffer; an exception ends the loop quietly. It
   * returns length and adds length to bytesRead whatever was actually read.
   */
  private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
    int remaining = length;
    int totalRead = 0;
    try {
      while (remaining > 0) {
        int chunkRead = stream.read(buffer, totalRead, remaining);
        remaining -= chunkRead;
        totalRead += chunkRead;
      }
    } catch (Exception e) {
    }
    bytesRead += length;
    return length;
  }

  /**
   * Layout: a slot byte, a 32-bit entry count (capped at 1024, the most a 10-bit entry index can
   * reach), count offsets each 32 bits long, then the data. Offset 0 is left at 0 and the last
   * offset gives the data size. For example, offsets 0, 5, 9, 12 mean 12 data bytes, and entry 1
   * spans bytes 5 to 9. Errors are swallowed and the slot byte is still returned.
   */
  private static int readTable(InputStream stream) {
    int slot = 0;
    try {
      slot = readUnsignedByte(stream);

      blockCounts[slot] = readStreamInt(stream);
      if (blockCounts[slot] > 1024) {
        blockCounts[slot] = 1024;
      }

      offsetTables[slot] = new int[blockCounts[slot] + 1];

      for (int i = 1; i < blockCounts[slot] + 1; i++) {
        offsetTables[slot][i] = readStreamInt(stream);
      }

      dataBlocks[slot] = new byte[offsetTables[slot][blockCounts[slot]]];
      readFully(stream, dataBlocks[slot], 0, dataBlocks[slot].length);
    } catch (Exception e) {
    }
    return slot;
  }

  private static void loadStringTable(java.lang.String resource, int index) {
    // Any table already loaded under this index is dropped first; releaseTable does nothing on the
    // first call, when the arrays are not yet allocated.
    releaseTable(index);

    if (tableIndex == null) {
      tableIndex = new int[32];
      for (int i = 0; i < 32; i++) {
        tableIndex[i] = -1;
      }

      dataBlocks = new byte[32][];
      offsetTables = new int[32][];
      blockCounts = new int[32];
      decodedStrings = new java.lang.String[32][];
    }

    selectResource(resource);
    // The slot comes from the data itself, not from index, so two indices whose data name the same
    // slot will share it.
    ByteArrayInputStream stream = new ByteArrayInputStream(getEntryBytes(index));
    int slot = readTable(stream);
    tableIndex[index] = slot;
    buildStringTable(tableIndex[index]);
    releaseResources();
  }

  /**
   * Decodes one-, two- and three-byte UTF-8 sequences; a malformed or truncated sequence makes the
   * whole result an empty string. The char array can be length long because each byte yields at
   * most one char. For example, C3 A9 gives ((0x03 << 6) | 0x29) = 0xE9.
   */
  private static java.lang.String decodeUtf8(
      byte[] buffer, int offset, int length) {
    char[] chars = new char[length];
    int charCount = 0;
    int i = offset;
    int end = offset + length;

    while (i < end) {
      if ((buffer[i] & 0x80) == 0) {
        chars[charCount++] = (char) buffer[i];
        i++;
      } else if ((buffer[i] & 0xE0) == 0xE0 && i + 2 < end
          && (buffer[i + 1] & 0xC0) == 0x80
          && (buffer[i + 2] & 0xC0) == 0x80) {
        chars[charCount++] = (char) (((buffer[i] & 0x0F) << 12) | ((buffer[i + 1] & 0x3F) << 6)
            | (buffer[i + 2] & 0x3F));
        i += 3;
      } else if ((buffer[i] & 0xC0) == 0xC0 && i + 1 < end
          && (buffer[i + 1] & 0xC0) == 0x80) {
        chars[charCount++] = (char) (((buffer[i] & 0x1F) << 6) | (buffer[i + 1] & 0x3F));
        i += 2;
      } else {
        return "";
      }
    }
    return new java.lang.String(chars, 0, charCount);
  }

  // The high bits of the index select the table, the low 10 bits the entry
  static java.lang.String getText(int textId) {
    // Example: index 2053 = 2 * 1024 + 5 selects table 2, entry 5.
    int major = textId >> 10;
    int minor = textId & 0x3FF;

    if (decodedStrings != null && decodedStrings[major] != null) {
      return decodedStrings[major][minor];
    }

    try {
      int length = offsetTables[major][minor + 1] - offsetTables[major][minor];
      // An empty entry gives null, not an empty string; any lookup error, such as an unloaded
      // table or a null encoding, also ends in null.
      if (length == 0) {
        return null;
      }
      if (!charset.equals("UTF-8")) {
        return new java.lang.String(
            dataBlocks[major],
            offsetTables[major][minor],
            length,
            charset
        );
      }

      return decodeUtf8(
          dataBlocks[major],
          offsetTables[major][minor],
          length
      );
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Each entry has to be decoded before the raw arrays are freed. During the loop
   * decodedStrings[index] is still null, so getText reads the raw bytes; once the loop ends the
   * cache is filled and the raw data dropped. A table with no entries returns early and keeps its
   * raw arrays.
   */
  private static void buildStringTable(int index) {
    if (blockCounts[index] == 0) {
      return;
    }

    java.lang.String[] strings = new java.lang.String[blockCounts[index]];
    for (int j = 0; j < blockCounts[index]; j++) {
      strings[j] = getText(j + (index << 10));
    }
    decodedStrings[index] = strings;

    offsetTables[index] = null;
    dataBlocks[index] = null;
    System.gc();
  }

  /**
   * Clears the slot mapped to index, including its cached strings, raw bytes and count, and marks
   * the index as unloaded; it does nothing if no table arrays exist or the index is already
   * unloaded.
   */
  private static void releaseTable(int index) {
    if (tableIndex == null) {
      return;
    }

    int major = tableIndex[index];
    if (major == -1) {
      return;
    }

    if (decodedStrings[major] != null) {
      for (int i = 0; i < blockCounts[major]; i++) {
        decodedStrings[major][i] = null;
      }
      decodedStrings[major] = null;
    }

    offsetTables[major] = null;
    dataBlocks[major] = null;
    blockCounts[major] = 0;
    tableIndex[index] = -1;
  }

  // Replaces each "%sN" (N a digit) with args[N]
  private static java.lang.String formatMessage(
      java.lang.String msg, java.lang.String[] args) {
    java.lang.String result = "";
    int i;
    int j;
    // Example: "Lv %s0 of %s1" with args {"3", "9"} becomes "Lv 3 of 9". Each "%sN" is replaced
    // and j moves past it. Any other '%', "%s" without a digit, and a trailing '%' are kept as
    // they are. args must have at least N+1 entries.
    if ((i = msg.indexOf('%')) < 0) {
      return msg;
    }

    j = 0;
    int k = 0;

    do {
      // When no further '%' exists, or it is the last character, the remaining text is appended,
      // and k = -1 ends the do-while.
      if ((k = msg.indexOf('%', k)) < 0 || k == msg.length() - 1) {
        result = new StringBuffer()
            .append(result)
            .append(msg.substring(j))
            .toString();
        k = -1;
        continue;
      }

      if (msg.charAt(k + 1) == 's') {
        int argIndex = -1;
        if (k + 2 < msg.length()) {
          argIndex = msg.charAt(k + 2) - '0';
        }

        if (argIndex < 0 || argIndex > 9) {
          k++;
          continue;
        }

        java.lang.String prefix = new StringBuffer()
            .append(result)
            .append(msg.substring(j, k))
            .toString();
        result = new StringBuffer()
            .append(prefix)
            .append(args[argIndex])
            .toString();

        k += 3;
        j = k;
      } else {
        k++;
      }
    } while (k >= 0);
    return result;
  }

  private static void closeStore() {
    if (recordStore == null) {
      return;
    }

    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
    }
    recordStore = null;
  }

  private static void openStore(java.lang.String storeName) throws RecordStoreException {
    // The store is created if it does not exist yet; callers must call closeStore afterwards, and
    // both record paths always do so, even on failure.
    recordStore = RecordStore.openRecordStore(storeName, true);
  }

  private static byte[] loadRecord(java.lang.String storeName) {
    return readRecordData(storeName);
  }

  /**
   * Only record 1 is used; it is the ID the RMS gives the first record added to a new store. An
   * empty store or any RecordStoreException gives null.
   */
  private static byte[] readRecordData(java.lang.String storeName) {
    byte[] data = null;

    try {
      openStore(storeName);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }
    } catch (RecordStoreException ex) {
      data = null;
    }

    closeStore();
    return data;
  }

  /**
   * Overwrites record 1 if the store already has a record, otherwise adds it; write failures are
   * ignored.
   */
  private static void writeRecord(java.lang.String storeName, byte[] data) {
    int dataLength = data.length;

    try {
      openStore(storeName);

      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, dataLength);
      } else {
        recordStore.addRecord(data, 0, dataLength);
      }
    } catch (RecordStoreException ex) {
    }

    closeStore();
  }

  /**
   * The buffer is refilled only when the color changes or the buffer is new. The loop starts at
   * 256 and decrements before each store, so it writes indices 255 down to 0.
   */
  public static void setFillColor(int color) {
    if (color != currentFill || fillBuffer == null) {
      currentFill = color;
      if (fillBuffer == null) {
        fillBuffer = new int[256];
      }

      for (int i = 256; i > 0; fillBuffer[i] = color) {
        i--;
      }
    }
  }

  /**
   * The rectangle is intersected with the current soft clip and the clip is narrowed to that area,
   * so the 16x16 blocks below can overhang it without drawing outside. The original clip is
   * restored at the end.
   */
  public static void fillRectClipped(Graphics g, int x, int y, int width, int height) {
    int clipStartX = getSoftClipX(g);
    int clipStartY = getSoftClipY(g);
    int clipWidth = getSoftClipWidth(g);
    int clipHeight = getSoftClipHeight(g);
    int clipRight = clipStartX + clipWidth;
    int clipBottom = clipStartY + clipHeight;

    int fillStartX = x > clipStartX ? x : clipStartX;
    int fillStartY = y > clipStartY ? y : clipStartY;
    int fillEndX = x + width < clipRight ? x + width : clipRight;
    int fillEndY = y + height < clipBottom ? y + height : clipBottom;
    int fillWidth = fillEndX - fillStartX;
    int fillHeight = fillEndY - fillStartY;

    if (fillWidth <= 0 || fillHeight <= 0) {
      return;
    }

    setClipRect(g, fillStartX, fillStartY, fillWidth, fillHeight);

    // An area under 256 pixels fits in fillBuffer in one draw, with fillWidth as the row length;
    // for example, 10x20 = 200 pixels.
    if (fillWidth * fillHeight < 256) {
      drawPixelsClipped(
          g,
          fillBuffer,
          0,
          fillWidth,
          fillStartX,
          fillStartY,
          fillWidth,
          fillHeight,
          true,
          true,
          0,
          -1,
          true);
    } else {
      // Cover larger areas with 16x16 blocks of the 256-pixel fill buffer
      int maxX = fillWidth + fillStartX;
      int maxY = fillHeight + fillStartY;
      int blockSize = 16;

      for (int blockX = fillStartX; blockX < maxX; blockX += blockSize) {
        for (int blockY = fillStartY; blockY < maxY; blockY += blockSize) {
          drawPixelsClipped(
              g,
              fillBuffer,
              0,
              blockSize,
              blockX,
              blockY,
              blockSize,
              blockSize,
              true,
              true,
              0,
              -1,
              true);
        }
      }
    }

    setClipRect(g, clipStartX, clipStartY, clipWidth, clipHeight);
  }

  static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
    // The top byte is used as the alpha passed to drawAntialiasedLine and the low 24 bits as the
    // color; the edges reach x + width and y + height.
    int alpha = color >>> 24;
    int rgb = color & 0xFFFFFF;

    drawAntialiasedLine(g, x + 1, y, x + width, y, rgb, alpha, alpha);
    drawAntialiasedLine(g, x, y, x, y + height, rgb, alpha, alpha);
    drawAntialiasedLine(g, x + width, y + height, x + width, y, rgb, alpha, alpha);
    drawAntialiasedLine(
        g,
        x + width + 1,
        y + height,
        x,
        y + height,
        rgb,
        alpha,
        alpha);
  }

  /**
   * Adds source color to dest per channel and clamps each channel. For example, red 0xC0 + 0x80 =
   * 0x140, clamped to 0xFF. Dest is written in sequence from index 0, whatever rowStart is. Rows
   * run from rowStart in steps of rowStep until rowLimit is hit exactly. Each row covers
   * lastColumn+1 pixels, moving srcIndex by columnStep per pixel and rowBase by rowBaseStep
   * per row. The low byte of alpha becomes the output alpha.
   */
  private static final void blendAdd(
      int[] source,
      int rowBase,
      int columnBase,
      int rowBaseStep,
      int[] dest,
      int rowStart,
      int rowStep,
      int rowLimit,
      int lastColumn,
      int columnStep,
      int alpha) {
    int dstIndex = 0;
    int alphaBits = (alpha & 0xFF) << 24;

    for (int y = rowStart; y != rowLimit; y += rowStep) {
      int srcIndex = rowBase + columnBase;

      for (int i = lastColumn; i >= 0; i--) {
        int srcColor = source[srcIndex];
        int destColor = dest[dstIndex];

        int srcR = srcColor & 0xFF0000;
        int srcG = srcColor & 0xFF00;
        int srcB = srcColor & 0xFF;

        int destR = destColor & 0xFF0000;
        int destG = destColor & 0xFF00;
        int destB = destColor & 0xFF;

        int resultR = srcR + destR;
        if (resultR > 16711680) {
          resultR = 16711680;
        }

        int resultG = srcG + destG;
        if (resultG > 65280) {
          resultG = 65280;
        }

        int resultB = srcB + destB;
        if (resultB > 255) {
          resultB = 255;
        }

        dest[dstIndex] = alphaBits | resultR | resultG | resultB;

        dstIndex++;
        srcIndex += columnStep;
      }

      rowBase += rowBaseStep;
    }
  }

  /**
   * Each channel becomes d + (s * d >> 6), clamped to 255. For example, s = 32 and d = 100 give 50
   * + 100 = 150; s = 0 leaves dest as it was and s = 64 doubles it. Loop and index handling match
   * blendAdd.
   */
  private static final void blendMultiply(
      int[] source,
      int rowBase,
      int columnBase,
      int rowBaseStep,
      int[] dest,
      int rowStart,
      int rowStep,
      int rowLimit,
      int lastColumn,
      int columnStep,
      int alpha) {
    int dstIndex = 0;
    int alphaBits = (alpha & 0xFF) << 24;

    for (int y = rowStart; y != rowLimit; y += rowStep) {
      int srcIndex = rowBase + columnBase;

      for (int i = lastColumn; i >= 0; i--) {
        int srcColor = source[srcIndex];
        int destColor = dest[dstIndex];

        int rS = (srcColor >> 16) & 0xFF;
        int gS = (srcColor >> 8) & 0xFF;
        int bS = srcColor & 0xFF;

        int rD = (destColor >> 16) & 0xFF;
        int gD = (destColor >> 8) & 0xFF;
        int bD = destColor & 0xFF;

        int rR = ((rS * rD) >> 6) + rD;
        if (rR > 255) rR = 255;

        int gR = ((gS * gD) >> 6) + gD;
        if (gR > 255) gR = 255;

        int bR = ((bS * bD) >> 6) + bD;
        if (bR > 255) bR = 255;

        dest[dstIndex] = alphaBits | (rR << 16) | (gR << 8) | bR;

        dstIndex++;
        srcIndex += columnStep;
      }

      rowBase += rowBaseStep;
    }
  }

    /*
     * Provides the canvas's screen effects: numbered effects whose settings live in rows of
     * effectSettingsTable and whose on/off state is a bit in activeFlags. setFlag and clearFlag toggle
     * those bits, optionally restoring a row's defaults through resetEffectSettings, and effects 0 to
     * 4 also mark dirtyMask. updateEffects advances the fade levels of effects 0 and 1 by the elapsed
     * time and, when a redraw is pending, points both Graphics fields at the buffer.
     * drawScrollingBands then uses effect 0's level to smear a screen region. The static pixel filters
     * rewrite ARGB arrays and set flipped when they change alpha.
     */
    // Game canvas: effect settings table with its reset and update logic, pixel
    // tint, opacity and vignette filters, and the drawing of scrolling bands.

    private static int[] colorTransform;
    public static boolean fastMode;
    /**
     * Set to true by the filters whose output has replaced or scaled alpha.
     */
    static boolean flipped;

    /**
     * With a negative alpha, saturation picks the mode: at most 0 gives full gray, 1 to 254 a
     * partial gray, and 255 or more returns src itself with dst left untouched. With alpha 0 or
     * more, every pixel becomes gray from its red channel and gets a new alpha. Pixels are
     * processed from index total-1 down to 0.
     */
    private static final int[] tintOrGrayscale(int[] src, int[] dst, int total, int saturation, int alpha, boolean keepTransparent, boolean scaleAlpha) {
        int i = total;
        if (alpha < 0) {
            if (saturation <= 0) {
                // Copies the red channel into green and blue
                while (i != 0) {
                    i--;
                    int pixel = src[i];
                    int red = pixel >> 16 & 0xff;
                    // Masking with ~0xffff keeps alpha and red and clears green and blue before
                    // red is copied in.
                    dst[i] = pixel & ~0xffff | red << 8 | red;
                }
            } else if (saturation < 255) {
                // Moves green and blue part of the way towards the red channel
                while (i != 0) {
                    i--;
                    int pixel = src[i];
                    int red = pixel >> 16 & 0xff;
                    dst[i] = pixel & ~0xffff;
                    // Example: red 200, green 100, saturation 128 gives 200 + (-100*128 >> 8) =
                    // 150, so green ends halfway to red.
                    dst[i] |= (red + (((pixel >> 8 & 0xff) - red) * saturation >> 8) & 0xff) << 8;
                    dst[i] |= red + (((pixel & 0xff) - red) * saturation >> 8) & 0xff;
                }
            } else {
                dst = src;
            }
        } else {
            flipped = true;
            if (scaleAlpha) {
                // Scales the original alpha by the given alpha
                while (i != 0) {
                    i--;
                    int red = src[i] >> 16 & 0xff;
                    // Example: original alpha 255 and alpha 128 give 255*128 >> 8 = 127.
                    dst[i] = ((src[i] >>> 24) * alpha >> 8 & 0xff) << 24 | red << 16 | red << 8 | red;
                }
            } else if (keepTransparent) {
                // Magenta pixels become fully transparent
                int alphaBits = alpha << 24;
                while (i != 0) {
                    i--;
                    int pixel = src[i];
                    // Only the red and blue bytes are compared, so any green value and any alpha
                    // still counts as the key colour.
                    if ((pixel & 0x00FF00FF) != 0xFF00FF) {
                        int red = pixel >> 16 & 0xff;
                        dst[i] = alphaBits | red << 16 | red << 8 | red;
                    } else {
                        dst[i] = 0;
                    }
                }
            } else {
                int alphaBits = alpha << 24;
                while (i != 0) {
                    i--;
                    int red = src[i] >> 16 & 0xff;
                    dst[i] = alphaBits | red << 16 | red << 8 | red;
                }
            }
        }

        return dst;
    }

    /**
     * Alpha is clamped to 0..255 before use. In the first two modes, pixels with zero alpha become
     * 0, so their RGB is cleared too. flipped is set even when alpha is 255.
     */
    private static final int[] applyOpacity(int[] src, int[] dst, int total, int alpha, boolean keepAlpha, boolean blendAlpha) {
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        alpha &= 0xff;

        if (blendAlpha) {
            // Scales the original alpha by the target alpha
            for (; total > 0;) {
                --total;
                if ((src[total] >>> 24) != 0) {
                    // Example: source alpha 200 and target 128 give 200*128 >> 8 = 100, and RGB is
                    // kept.
                    dst[total] = ((((src[total] >>> 24) * alpha) >> 8) & 0xFF) << 24 | (src[total] & 0xffffff);

                } else {
                    dst[total] = 0;
                }
            }
        } else if (keepAlpha) {
            // Keeps transparent pixels and gives the others the target alpha
            int alphaBits = alpha << 24;
            for (; total > 0;) {
                --total;
                if ((src[total] & 0xff000000) != 0) {
                    dst[total] = src[total] & 0xffffff | alphaBits;
                } else {
                    dst[total] = 0;
                }
            }
        } else {
            // Gives every pixel the target alpha, ignoring the original one
            int alphaBits = alpha << 24;
            for (; total > 0;) {
                --total;
                dst[total] = src[total] & 0xffffff | alphaBits;
            }
        }

        flipped = true;
        return dst;
    }

    /**
     * Reads the band from row 10: left edge, width, colour, a relative-position flag and the
     * fading shift. fadeMax is 2^fading - 1, which is 255 for the default shift of 8. The source
     * pixels are drawn first, then dst is filled with an overlay of that colour. Its alpha peaks
     * at the band centre and falls toward the edges. source and dst are indexed as width*height
     * packed rows.
     */
    private static final int[] applyVignette(Graphics g, int[] source, int[] dst, int x, int y, int width, int height, boolean maintainAlpha) {
        int left = effectParams[10][1];
        int bandWidth = effectParams[10][2];
        int color = effectParams[10][3] & 0xffffff;
        int fading = effectParams[10][5];
        int fadeMax = (1 << fading) - 1;
        int off = 0;

        // Band position relative to the drawn region
        if (effectParams[10][4] != 0) {
            // When column 4 is set, column 1 is read as an absolute centre x and turned into a
            // region-relative left edge. Example: 100 - 30 - 20 = 50 for x 30 and width 40, so
            // columns 51 to 89 are covered, centred on 70.
            left = left - x - (bandWidth >> 1);
        }

        drawPixelsBand(g, source, 0, width, x, y, width, height, true);

        if (!maintainAlpha) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int alpha = 0;
                    // Only columns strictly between left and left+bandWidth, and only pixels whose
                    // source alpha is nonzero, get any alpha; all other pixels get the colour with
                    // alpha 0.
                    if (col > left && col < left + bandWidth && (source[off] & 0xff000000) != 0) {
                        int distDiff = col - (left + (bandWidth >> 1));
                        distDiff = distDiff < 0 ? -distDiff : distDiff;
                        // Example with width 40 (half 20) and shift 8: distance 0 gives 255 -
                        // (-1/20) = 255; distance 10 gives 255 - 2559/20 = 128; distance 19 gives
                        // 255 - 4863/20 = 12.
                        alpha = fadeMax - ((distDiff << fading) - 1) / (bandWidth >> 1);
                    }
                    dst[off] = (alpha & 0xff) << 24 | color;
                    off++;
                }
            }
        } else {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int alpha = 0;
                    if (col > left && col < left + bandWidth && (source[off] & 0xff000000) != 0) {
                        int distDiff = col - (left + (bandWidth >> 1));
                        distDiff = distDiff < 0 ? -distDiff : distDiff;
                        // No -1 here, so distance 10 gives 255 - 2560/20 = 127. The next line
                        // scales this by the source alpha, so an opaque source gives 255*127 >> 8
                        // = 126.
                        alpha = fadeMax - (distDiff << fading) / (bandWidth >> 1);
                    }

                    dst[off] = ((source[off] >>> 24) * alpha >> 8 & 0xFF) << 24 | color;
                    off++;
                }
            }
        }

        flipped = true;
        return dst;
    }

    /**
     * Pixels with any nonzero alpha are replaced by attrib, and fully transparent pixels are
     * copied through unchanged.
     */
    private static final int[] fillTransparentPixels(int[] src, int[] dst, int total, int attrib) {
        for (; total > 0;) {
            if ((src[--total] & 0xff000000) != 0) {
                dst[total] = attrib;
            } else {
                dst[total] = src[total];
            }
        }

        // flipped is only set when attrib itself is not fully opaque.
        if ((attrib & 0xff000000) != 0xff000000) {
            flipped = true;
        }

        return dst;
    }

    // Copies the red channel into green and blue
    static final int grayscalePixel(int color) {
        int red = color >> 16 & 0xff;
        return color & ~0xffff | red << 8 | red;
    }

    /**
     * Reads from FontRenderer.pixelBuffer while one is set, otherwise from backImage.
     */
    private static final void readPixels(int[] pixel, int offset, int scanline, int x, int y, int width, int height) {
        if (FontRenderer.pixelBuffer != null) {
            FontRenderer.readRgb(FontRenderer.pixelBuffer, FontRenderer.width, FontRenderer.height, pixel, 0,
                    scanline, x, y, width, height);
            return;
        }
        readImagePixels(backImage, pixel, 0, scanline, x, y, width, height);
    }

    private static final void drawPixelsBand(Graphics g, int[] pixel, int offset, int scanline, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawPixelsClipped(g, pixel, 0, scanline, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    /**
     * Restores the default settings of one effect row. Effects without a case, and effect 15, keep
     * their current values.
     */
    private static void resetEffectSettings(int value) {
        switch (value) {
            case 0:
                effectParams[0][4] = 250; // fade speed
                return;
            case 1:
                effectParams[1][3] = 250; // fade speed
                return;
            case 5:
                effectParams[5][0] = 255;
                return;
            case 6:
                effectParams[6][0] = 255;
                // break has the same effect as return, since nothing follows the switch.
                break;
            case 9:
                effectParams[9][1] = -1;
                effectParams[9][0] = -1;
                effectParams[9][2] = 0;
                return;
            case 10:
                // vignette
                effectParams[10][1] = 0; // band left edge
                effectParams[10][2] = 40; // band width
                effectParams[10][3] = 16777215; // band color
                effectParams[10][4] = 0; // relative position
                effectParams[10][5] = 8; // fading shift
                effectParams[10][0] = -1;
                return;
            case 11:
                GameCanvas.effectParams[11][0] = 172;
                GameCanvas.effectParams[11][1] = 104;
                GameCanvas.effectParams[11][2] = 2;
                GameCanvas.effectParams[11][3] = 0;
                GameCanvas.effectParams[11][4] = 0;
                GameCanvas.effectParams[11][5] = 0;
                GameCanvas.effectParams[11][6] = 256;
                GameCanvas.effectParams[11][7] = 512;
                GameCanvas.effectParams[11][8] = 4;
                GameCanvas.effectParams[11][9] = 4;
                GameCanvas.effectParams[11][10] = 16;
                GameCanvas.effectParams[11][11] = 112;
                GameCanvas.effectParams[11][12] = 64;
                GameCanvas.effectParams[11][13] = 72;
                GameCanvas.effectParams[11][14] = 3;
                return;
            case 12:
                effectParams[12][1] = 255;
                effectParams[12][0] = -1;
                return;
            case 13:
                // 100 in column 1 tells getScaleWidthPercent and getScaleHeightPercent to fall back
                // to columns 3 and 4.
                effectParams[13][1] = 100;
                effectParams[13][2] = -1;
                effectParams[13][0] = -1;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                return;
            case 14:
                effectParams[14][0] = -16777216;
                return;
            case 15:
                return;
            case 16:
                effectParams[16][0] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * value must be 0 to 31; Java masks the shift count, so 32 would alias bit 0.
     */
    static final void setFlag(int value, boolean resetSettings) {
        // Activates the effect
        GameCanvas.activeFlags |= (1 << value);
        // Effects 0 to 4 also force the buffered redraw
        if ((1 << value & 0x001F) != 0) {
            GameCanvas.dirtyMask |= (1 << value);
        }

        if (resetSettings) {
            resetEffectSettings(value);
        }
    }

    /**
     * For effect 0 in state 0 or 1, this only starts the fade-out by moving it to state 2; state 2
     * is left as it is. The flag is actually cleared later, when updateEffects reaches state 3 and
     * calls this again.
     */
    static final void clearFlag(int value, boolean resetSettings) {
        // Effect 0 first fades out and is only cleared once its fade is done
        if (value != 0 || effectParams[0][3] == 3) {
            GameCanvas.activeFlags &= ~(1 << value);
            if ((1 << value & 0x001F) != 0) {
                GameCanvas.dirtyMask &= ~(1 << value);
            }
        } else if (effectParams[0][3] < 2) {
            effectParams[0][3] = 2;
        }

        // The reset runs even when effect 0 stays active and is only fading out.
        if (resetSettings) {
            resetEffectSettings(value);
        }
    }

    // Fade states: 0 fading in, 1 reached, 2 fading out, 3 done
    private static void updateEffects(int delta) {
        if ((GameCanvas.activeFlags & 1) != 0) {
            int level, nextLevel;
            level = effectParams[0][2];
            if (effectParams[0][3] == 0) {
                if (level < effectParams[0][1]) {
                    nextLevel = level + effectParams[0][4] * delta;
                    if (nextLevel >= effectParams[0][1]) {
                        nextLevel = effectParams[0][1];
                        effectParams[0][3] = 1;
                    }
                    effectParams[0][2] = nextLevel;
                }
            } else if (effectParams[0][3] == 2 && level > 0) {
                nextLevel = level - effectParams[0][4] * delta;
                if (nextLevel <= 0) {
                    nextLevel = 0;
                    // The state must be 3 before clearFlag runs; otherwise clearFlag would only
                    // start another fade-out and the flag would stay set.
                    effectParams[0][3] = 3;
                    clearFlag(0, false);
                }
                effectParams[0][2] = nextLevel;
            }
        }

        if ((GameCanvas.activeFlags & 2) != 0) {
            int level, nextLevel;
            if (effectParams[1][5] != 0) {
                // A negative count keeps the redraw on without counting down
                if (effectParams[1][5] > 0) {
                    --effectParams[1][5];
                }
                forceBuffered = 1;
            }

            level = effectParams[1][1];
            if (effectParams[1][2] == 0) {
                if (level < effectParams[1][0]) {
                    nextLevel = level + effectParams[1][3] * delta;
                    if (nextLevel >= effectParams[1][0]) {
                        nextLevel = effectParams[1][0];
                        effectParams[1][2] = 1;
                        // Unlike effect 0, effect 1 is deactivated as soon as its fade-in reaches
                        // the target.
                        clearFlag(1, false);
                    }
                    effectParams[1][1] = nextLevel;
                }
            } else if (effectParams[1][2] == 2 && level > 0) {
                nextLevel = level - effectParams[1][3] * delta;
                if (nextLevel <= 0) {
                    nextLevel = 0;
                    effectParams[1][2] = 3;
                    clearFlag(1, false);
                }
                effectParams[1][1] = nextLevel;
            }
        }

        // Nothing in this method switches the two fields back to another Graphics.
        if (forceBuffered != 0 || GameCanvas.dirtyMask != 0) {
            GameCanvas.screenGraphics = GameCanvas.activeGraphics = GameCanvas.bufferGraphics;
        }

        elapsedTime += delta;
    }

    // Smears the screen region band by band, blending each pixel with the previous one
    private static void drawScrollingBands(Graphics g) {
        if ((GameCanvas.activeFlags & 1) == 0) {
            return;
        }

        int[] buffer = FontRenderer.getScratchBuffer(null);
        if (buffer == null) {
            return;
        }
        int sx = bandsX;
        int sy = bandsY;
        int w = bandsWidth;
        int h = bandsHeight;
        int direction = effectParams[0][0];
        int weight = effectParams[0][2] >> 10;
        int rows = buffer.length / w;
        int offset = 0;
        boolean done = false;
        int color = 0;

        if (direction == 0) {
            int bandRows = rows - 1;
            while (!done) {
                // The last band is shortened to the rows that remain.
                if (h - offset < rows) {
                    done = true;
                    bandRows = h - offset;
                }
                readPixels(buffer, 0, w, sx, sy + offset, w, bandRows);
                if (offset == 0) {
                    // The first pixel seeds the running colour, so it is redrawn unchanged.
                    color = buffer[0];
                }
                int count = w * bandRows;
                int redBlue = color & 0xff00ff;
                int green = color & 0xff00;
                for (int x = 0; x < count; x++) {
                    int pixel = buffer[x];
                    int pixelRedBlue = pixel & 0xff00ff;
                    int pixelGreen = pixel & 0xff00;
                    // Red and blue are blended together in one int and green separately. Example
                    // with weight 64: a previous value of 200 and a pixel of 100 give 100 +
                    // (100*64 >> 7) = 150.
                    redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * weight >> 7) & 0xff00ff;
                    green = pixelGreen + ((green - pixelGreen) * weight >> 7) & 0xff00;
                    buffer[x] = 0xff000000 | redBlue | green;
                }
                // The colour carries over to the next band, so the smear stays continuous across
                // band edges.
                color = redBlue | green;
                drawPixelsBand(g, buffer, 0, w, sx, sy + offset, w, bandRows, false);
                offset += bandRows;
            }
        } else if (direction == 1) {
            // Walks bottom-up and blends pixels in reverse order. Example: h 100 and rows 41 give
            // bands at offsets 60 and 20, then a 20-row band at offset 0.
            offset = h - (rows - 1);
            int bandRows = rows - 1;
            while (!done) {
                if (offset < 0) {
                    bandRows = rows - 1 + offset;
                    offset = 0;
                    done = true;
                }
                readPixels(buffer, 0, w, sx, sy + offset, w, bandRows);
                // The seed comes from the last pixel of the first band only.
                if (offset + bandRows == h) {
                    color = buffer[w * bandRows - 1];
                }
                int count = w * bandRows;
                int redBlue = color & 0xff00ff;
                int green = color & 0xff00;
                for (int x = count - 1; x >= 0; x--) {
                    int pixel = buffer[x];
                    int pixelRedBlue = pixel & 0xff00ff;
                    int pixelGreen = pixel & 0xff00;
                    redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * weight >> 7) & 0xff00ff;
                    green = pixelGreen + ((green - pixelGreen) * weight >> 7) & 0xff00;
                    buffer[x] = 0xff000000 | redBlue | green;
                }
                color = redBlue | green;
                drawPixelsBand(g, buffer, 0, w, sx, sy + offset, w, bandRows, false);
                offset -= bandRows;
            }
        }
    }

    /**
     * A value of 100 in column 1 means no override, so column 3 is returned instead.
     */
    static final int getScaleWidthPercent() {
        int value;
        if ((value = GameCanvas.effectParams[13][1]) != 100) {
            return value;
        }
        return GameCanvas.effectParams[13][3];
    }

    /**
     * Same fallback as getScaleWidthPercent, but column 4 is returned.
     */
    static final int getScaleHeightPercent() {
        int value;
        if ((value = GameCanvas.effectParams[13][1]) != 100) {
            return value;
        }
        return GameCanvas.effectParams[13][4];
    }

    /**
     * Writing all three columns makes both getters return value; 100 makes them return 100 through
     * the fallback.
     */
    static final void setScalePercent(final int value) {
        GameCanvas.effectParams[13][1] = value;
        GameCanvas.effectParams[13][3] = value;
        GameCanvas.effectParams[13][4] = value;
    }

    /*
     * Draws a packed ARGB image or a palette-indexed byte image with whichever effect the shared
     * static activeFlags selects, reading that effect's settings from effectParams. The 8192 bit wins
     * and runs an inline nearest-neighbour scaler: it transforms, scales by two percentages, clips to
     * the FontRenderer bounds and fills the scratch buffer in row chunks that drawRegionWithFilter
     * draws. Otherwise, unless 65536 is set, exactly one helper runs in a fixed priority order. Each
     * render call overwrites flipped, imageWidth, imageHeight, scaledWidth and scaledHeight, so read
     * them right after the call that produced the image.
     */


	/**
	 * Returns null whenever it draws or exits early. The scaler returns its scratch buffer only
	 * when drawNow is false, and the helpers return whatever they produce.
	 */
	static final int[] renderImage(Graphics g, int[] pixels, int x, int y, int w, int h, int flags, boolean flip, boolean blendDefault, boolean drawNow) {
		flipped = flip;
		imageWidth = w;
		imageHeight = h;
		scaledWidth = w;
		scaledHeight = h;
		// The mask covers the 16384, 4096, 1024 and 512 effects but not 8192, which runs its own
		// transform below. Flag bit 4 swaps width and height.
		if ((activeFlags & 22016) != 0) {
			if ((flags & 4) != 0) {
				int temp = w;
				w = h;
				h = temp;
				imageWidth = w;
				imageHeight = h;
			}
			pixels = FontRenderer.transformPixels(pixels, w, h, flags, null);
		}
		// Scratch buffer passed to every helper and used as the scaler's chunk buffer when no
		// transform replaces it.
		int[] result = FontRenderer.createBuffer(pixels, w, h);
		if ((activeFlags & 8192) != 0) {
			int blendMode = effectParams[13][0];
			boolean blend = blendDefault;
			// An override of 1 forces blending off, 2 forces it on, and any other value keeps the
			// caller's blendDefault. Each effect below repeats this rule.
			if (blendMode == 1) {
				blend = false;
			} else if (blendMode == 2) {
				blend = true;
			}
			int widthPercent = getScaleWidthPercent();
			int heightPercent = getScaleHeightPercent();
			int alpha = effectParams[13][2];
			int mode = flags;
			int width = w;
			int height = h;
			int dstX = x;
			int dstY = y;
			int[] scratch = result;
			int[] source = pixels;
			int i = 0;
			// the mirror bit is applied while sampling, any other transform beforehand
			int transform = mode & ~1;
			// With bit 4 the whole mode, mirror included, is applied up front, and mode is cleared
			// so sampling does not mirror a second time.
			if ((mode & 4) != 0) {
				transform = mode;
				mode = 0;
			}
			if (transform != 0) {
				if ((transform & 4) != 0) {
					imageWidth = height;
					imageHeight = width;
					width = imageWidth;
					height = imageHeight;
				}
				source = FontRenderer.transformPixels(source, width, height, transform, null);
				scratch = FontRenderer.createBuffer(source, width, height);
			}
			// Rounds up, for example width 10 at 33 percent: 330 / 100 = 3 with remainder 30, so
			// targetWidth is 4.
			int targetWidth = width * widthPercent / 100;
			if (width * widthPercent % 100 != 0) {
				targetWidth++;
			}
			int targetHeight = height * heightPercent / 100;
			if (height * heightPercent % 100 != 0) {
				targetHeight++;
			}
			scaledWidth = targetWidth;
			scaledHeight = targetHeight;
			if (targetWidth <= 0 || targetHeight <= 0) {
				return null;
			}
			// 8.8 fixed-point source steps per target pixel
			int stepX = (width << 8) / targetWidth;
			// Example: height 10 scaled to 4 rows gives 2560 / 4 = 640, so each target row
			// advances 2.5 source rows.
			int stepY = (height << 8) / targetHeight;
			// Destination bounds come from FontRenderer.width and FontRenderer.height, and
			// output never goes past them.
			int clipWidth = FontRenderer.width;
			int clipHeight = FontRenderer.height;
			int fullWidth = targetWidth;
			int sourceOffset = 0;
			int targetRight = targetWidth;
			int sourceTop = 0;
			// Left clip. dstX = -3 with 10 target columns leaves 7 columns, and sourceOffset = 3
			// skips the hidden ones when sampling.
			if (dstX < 0) {
				targetWidth += dstX;
				if (targetWidth <= 0) {
					return null;
				}
				sourceOffset = -dstX;
				dstX = 0;
			}
			if (dstY < 0) {
				targetHeight += dstY;
				if (targetHeight <= 0) {
					return null;
				}
				sourceTop = -dstY;
				dstY = 0;
			}
			// Right clip. targetRight stays the exclusive end column counted in unclipped target
			// coordinates.
			if (dstX + targetWidth > clipWidth) {
				targetWidth = clipWidth - dstX;
				if (targetWidth <= 0) {
					return null;
				}
				targetRight = sourceOffset + targetWidth;
			}
			if (dstY + targetHeight > clipHeight) {
				targetHeight = clipHeight - dstY;
				if (targetHeight <= 0) {
					return null;
				}
			}
			// rows that fit into the scratch buffer at once
			int chunkRows = scratch.length / targetWidth;
			// Returns null when not even one clipped row fits in the scratch buffer.
			if (chunkRows <= 0) {
				return null;
			}
			int rowsRemaining = chunkRows;
			int drawY = dstY;
			// A negative alpha copies pixels unchanged. The buffer is filled backwards, from the
			// last row and the rightmost column, and each chunk is drawn passing the caller's
			// flip.
			if (alpha < 0) {
				int blockSize = chunkRows * targetWidth;
				int startX;
				int stepXSigned;
				// Columns are written right to left, so an unmirrored image starts sampling at its
				// last visible column and steps back. A mirrored image starts at the mirrored
				// first column and steps forward.
				if ((mode & 1) != 0) {
					startX = (fullWidth - targetRight) * stepX;
					stepXSigned = stepX;
				} else {
					startX = (targetRight - 1) * stepX;
					stepXSigned = -stepX;
				}
				// The first chunk drawn is the remainder at the bottom. With targetHeight 10 and
				// chunkRows 4 it is 2 rows at dstY + 8, followed by 4 rows at dstY + 4 and 4 rows
				// at dstY.
				int blockRow = targetHeight - targetHeight / chunkRows * chunkRows;
				if (blockRow == 0) {
					blockRow = chunkRows;
				}
				int blockRows = blockRow;
				int offset = blockRow * targetWidth;
				int rowFromTop = dstY + targetHeight - blockRow;
				int y2 = targetHeight;
				// Starts one row past the bottom because the loop decrements before sampling.
				int srcIndex = (targetHeight + sourceTop) * stepY;
				while (--y2 >= 0) {
					srcIndex -= stepY;
					// Converts the row to an 8.8 index so the integer column steps can be added
					// directly, then shifted back by 8 when reading.
					int idx = ((srcIndex >> 8) * width << 8) + startX;
					for (int x2 = targetRight; --x2 >= sourceOffset; idx += stepXSigned) {
						scratch[--offset] = source[idx >> 8];
					}
					if (--blockRow == 0) {
						if (drawNow) {
							drawPixelsBand(g, scratch, 0, targetWidth, dstX, rowFromTop, targetWidth, blockRows, flip);
						}
						blockRows = chunkRows;
						rowFromTop -= chunkRows;
						blockRow = chunkRows;
						// Full chunks after the first one restart at the end of a chunkRows-high
						// block.
						offset = blockSize;
					}
				}
			} else {
				// A non-negative alpha fills top to bottom and left to right. Only its low 8 bits
				// reach the output alpha.
				int startPixel;
				int stepXSigned;
				if ((mode & 1) != 0) {
					startPixel = (fullWidth - sourceOffset - 1) * stepX;
					stepXSigned = -stepX;
				} else {
					startPixel = sourceOffset * stepX;
					stepXSigned = stepX;
				}
				// Without blending or flip, every sampled pixel takes the constant alpha and keeps
				// its RGB.
				if (!blend && !flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += stepXSigned) {
							scratch[i++] = alphaBits | source[rowOffset + (srcX >> 8)] & 0xffffff;
						}
						if (--rowsRemaining == 0) {
							if (drawNow) {
								drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else if (!blend && flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += stepXSigned) {
							int rgb = source[rowOffset + (srcX >> 8)] & 0xffffff;
							if (rgb != 16711935 && rgb != 0) {
								scratch[i++] = alphaBits | rgb;
							} else {
								scratch[i++] = 0;
							}
						}
						if (--rowsRemaining == 0) {
							if (drawNow) {
								drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else {
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += stepXSigned) {
							int srcPos = rowOffset + (srcX >> 8);
							int srcAlpha = source[srcPos] >>> 24;
							// With blending, the source alpha is scaled by alpha / 256. Source
							// alpha 255 with alpha 128 gives 127.
							int alphaBits = ((srcAlpha * alpha >> 8) & 0xff) << 24;
							scratch[i++] = alphaBits | source[srcPos] & 0xffffff;
						}
						// Draws a full chunk and rewinds i, so the buffer is reused for the next
						// rows.
						if (--rowsRemaining == 0) {
							if (drawNow) {
								drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				}
				// Draws the last partial chunk. rowsRemaining equals chunkRows only when the rows
				// divided evenly and everything is already drawn.
				if (drawNow && rowsRemaining != chunkRows) {
					drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows - rowsRemaining, true);
				}
			}
			// When drawNow is false nothing is drawn, and the buffer holds the most recently
			// filled chunk, which is the whole image when a single chunk fits.
			return drawNow ? null : scratch;
		}
		// With 65536 set no helper runs. Otherwise the first matching bit, tested in this order,
		// chooses the only helper called.
		if ((activeFlags & 65536) == 0) {
			if ((activeFlags & 4096) != 0) {
				int opacityMode = effectParams[12][0];
				boolean opacityBlend = blendDefault;
				if (opacityMode == 1) {
					opacityBlend = false;
				} else if (opacityMode == 2) {
					opacityBlend = true;
				}
				return applyOpacity(pixels, result, w * h, effectParams[12][1], flip, opacityBlend);
			}
			if ((activeFlags & 512) != 0) {
				int toneMode = effectParams[9][0];
				boolean toneBlend = blendDefault;
				if (toneMode == 1) {
					toneBlend = false;
				} else if (toneMode == 2) {
					toneBlend = true;
				}
				// The tone helper receives effectParams[9][2] before effectParams[9][1].
				return tintOrGrayscale(pixels, result, w * h, effectParams[9][2], effectParams[9][1], flip, toneBlend);
			}
			if ((activeFlags & 1024) != 0) {
				int vignetteMode = effectParams[10][0];
				boolean vignetteBlend = blendDefault;
				if (vignetteMode == 1) {
					vignetteBlend = false;
				} else if (vignetteMode == 2) {
					vignetteBlend = true;
				}
				return applyVignette(g, pixels, result, x, y, w, h, vignetteBlend);
			}
			if ((activeFlags & 32) != 0) {
				// Passes the 128 and 256 style bits through (mask 480) together with this effect's
				// single parameter.
				return drawTransformedImage(g, pixels, result, x, y, w, h, flags, activeFlags & 480, effectParams[5][0], 0, true);
			}
			if ((activeFlags & 64) != 0) {
				return drawTransformedImage(g, pixels, result, x, y, w, h, flags, activeFlags & 480, effectParams[6][0], 0, true);
			}
			// Filling transparent pixels happens only when neither the 128 nor the 256 bit is set.
			if ((activeFlags & 128) == 0 && (activeFlags & 256) == 0) {
				if ((activeFlags & 16384) != 0) {
					return fillTransparentPixels(pixels, result, w * h, effectParams[14][0]);
				}
			}
		}
		return null;
	}

	/**
	 * Same pipeline as renderImage with palette lookups on index bytes, each masked to 0..255.
	 * drawNow is ignored, so the scaler always draws and this method returns null from it.
	 */
	static final int[] renderIndexedImage(Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h, int flags, boolean flip, boolean blendDefault, boolean drawNow) {
		flipped = flip;
		imageWidth = w;
		imageHeight = h;
		scaledWidth = w;
		scaledHeight = h;
		if ((activeFlags & 22016) != 0) {
			if ((flags & 4) != 0) {
				int temp = w;
				w = h;
				h = temp;
				imageWidth = w;
				imageHeight = h;
			}
			// Transforms the index bytes rather than colours, so the palette is applied only when
			// sampling.
			indices = FontRenderer.transformBytes(indices, w, h, flags, null);
		}
		// No ARGB source exists here, so createBuffer receives null.
		int[] result = FontRenderer.createBuffer(null, w, h);
		if ((activeFlags & 8192) != 0) {
			int blendMode = effectParams[13][0];
			boolean blend = blendDefault;
			if (blendMode == 1) {
				blend = false;
			} else if (blendMode == 2) {
				blend = true;
			}
			int widthPercent = getScaleWidthPercent();
			int heightPercent = getScaleHeightPercent();
			int alpha = effectParams[13][2];
			boolean draw = true;
			int mode = flags;
			int width = w;
			int height = h;
			int dstX = x;
			int dstY = y;
			int[] scratch = result;
			byte[] source = indices;
			int i = 0;
			// the mirror bit is applied while sampling, any other transform beforehand
			int transform = mode & ~1;
			if ((mode & 4) != 0) {
				transform = mode;
				mode = 0;
			}
			if (transform != 0) {
				if ((transform & 4) != 0) {
					imageWidth = height;
					imageHeight = width;
					width = imageWidth;
					height = imageHeight;
				}
				source = FontRenderer.transformBytes(source, width, height, transform, null);
				scratch = FontRenderer.createBuffer(null, width, height);
			}
			int targetWidth = width * widthPercent / 100;
			if (width * widthPercent % 100 != 0) {
				targetWidth++;
			}
			int targetHeight = height * heightPercent / 100;
			if (height * heightPercent % 100 != 0) {
				targetHeight++;
			}
			scaledWidth = targetWidth;
			scaledHeight = targetHeight;
			if (targetWidth <= 0 || targetHeight <= 0) {
				return null;
			}
			// 8.8 fixed-point source steps per target pixel
			int stepX = (width << 8) / targetWidth;
			int stepY = (height << 8) / targetHeight;
			int clipWidth = FontRenderer.width;
			int clipHeight = FontRenderer.height;
			int fullWidth = targetWidth;
			int sourceOffset = 0;
			int targetRight = targetWidth;
			int sourceTop = 0;
			if (dstX < 0) {
				targetWidth += dstX;
				if (targetWidth <= 0) {
					return null;
				}
				sourceOffset = -dstX;
				dstX = 0;
			}
			if (dstY < 0) {
				targetHeight += dstY;
				if (targetHeight <= 0) {
					return null;
				}
				sourceTop = -dstY;
				dstY = 0;
			}
			if (dstX + targetWidth > clipWidth) {
				targetWidth = clipWidth - dstX;
				if (targetWidth <= 0) {
					return null;
				}
				targetRight = sourceOffset + targetWidth;
			}
			if (dstY + targetHeight > clipHeight) {
				targetHeight = clipHeight - dstY;
				if (targetHeight <= 0) {
					return null;
				}
			}
			// rows that fit into the scratch buffer at once
			int chunkRows = scratch.length / targetWidth;
			if (chunkRows <= 0) {
				return null;
			}
			int rowsRemaining = chunkRows;
			int drawY = dstY;
			if (alpha < 0) {
				int blockSize = chunkRows * targetWidth;
				int startX;
				int stepXSigned;
				if ((mode & 1) != 0) {
					startX = (fullWidth - targetRight) * stepX;
					stepXSigned = stepX;
				} else {
					startX = (targetRight - 1) * stepX;
					stepXSigned = -stepX;
				}
				int blockRow = targetHeight - targetHeight / chunkRows * chunkRows;
				if (blockRow == 0) {
					blockRow = chunkRows;
				}
				int blockRows = blockRow;
				int offset = blockRow * targetWidth;
				int rowFromTop = dstY + targetHeight - blockRow;
				int y2 = targetHeight;
				int srcIndex = (targetHeight + sourceTop) * stepY;
				while (--y2 >= 0) {
					srcIndex -= stepY;
					int idx = ((srcIndex >> 8) * width << 8) + startX;
					for (int x2 = targetRight; --x2 >= sourceOffset; idx += stepXSigned) {
						// The masked index selects the palette entry, so the palette needs an
						// entry for every index the image uses.
						scratch[--offset] = palette[source[idx >> 8] & 0xff];
					}
					if (--blockRow == 0) {
						if (draw) {
							drawPixelsBand(g, scratch, 0, targetWidth, dstX, rowFromTop, targetWidth, blockRows, flip);
						}
						blockRows = chunkRows;
						rowFromTop -= chunkRows;
						blockRow = chunkRows;
						offset = blockSize;
					}
				}
			} else {
				int startPixel;
				int stepXSigned;
				if ((mode & 1) != 0) {
					startPixel = (fullWidth - sourceOffset - 1) * stepX;
					stepXSigned = -stepX;
				} else {
					startPixel = sourceOffset * stepX;
					stepXSigned = stepX;
				}
				if (!blend && !flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += stepXSigned) {
							scratch[i++] = alphaBits | palette[source[rowOffset + (srcX >> 8)] & 0xff] & 0xffffff;
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else if (!blend && flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += stepXSigned) {
							int rgb = palette[source[rowOffset + (srcX >> 8)] & 0xff] & 0xffffff;
							if (rgb != 16711935 && rgb != 0) {
								scratch[i++] = alphaBits | rgb;
							} else {
								scratch[i++] = 0;
							}
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else {
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += stepXSigned) {
							int srcPos = rowOffset + (srcX >> 8);
							int srcAlpha = palette[source[srcPos] & 0xff] >>> 24;
							int alphaBits = ((srcAlpha * alpha >> 8) & 0xff) << 24;
							scratch[i++] = alphaBits | palette[source[srcPos] & 0xff] & 0xffffff;
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				}
				if (draw && rowsRemaining != chunkRows) {
					drawPixelsBand(g, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows - rowsRemaining, true);
				}
			}
			return draw ? null : scratch;
		}
		if ((activeFlags & 65536) == 0) {
			if ((activeFlags & 4096) != 0) {
				int opacityMode = effectParams[12][0];
				boolean opacityBlend = blendDefault;
				if (opacityMode == 1) {
					opacityBlend = false;
				} else if (opacityMode == 2) {
					opacityBlend = true;
				}
				// The helpers expect ARGB, so indices are expanded into a copy of the scratch
				// buffer first, while result is still passed as their buffer.
				return applyOpacity(applyPalette(indices, palette, result), result, w * h, effectParams[12][1], flip, opacityBlend);
			}
			if ((activeFlags & 512) != 0) {
				int toneMode = effectParams[9][0];
				boolean toneBlend = blendDefault;
				if (toneMode == 1) {
					toneBlend = false;
				} else if (toneMode == 2) {
					toneBlend = true;
				}
				return tintOrGrayscale(applyPalette(indices, palette, result), result, w * h, effectParams[9][2], effectParams[9][1], flip, toneBlend);
			}
			if ((activeFlags & 1024) != 0) {
				int vignetteMode = effectParams[10][0];
				boolean vignetteBlend = blendDefault;
				if (vignetteMode == 1) {
					vignetteBlend = false;
				} else if (vignetteMode == 2) {
					vignetteBlend = true;
				}
				return applyVignette(g, applyPalette(indices, palette, result), result, x, y, w, h, vignetteBlend);
			}
			if ((activeFlags & 32) != 0) {
				// drawPackedImage receives the raw indices and the palette and does its own
				// lookup.
				return drawPackedImage(g, indices, palette, result, x, y, w, h, flags, activeFlags & 480, effectParams[5][0], 0, true);
			}
			if ((activeFlags & 64) != 0) {
				return drawPackedImage(g, indices, palette, result, x, y, w, h, flags, activeFlags & 480, effectParams[6][0], 0, true);
			}
			if ((activeFlags & 128) == 0 && (activeFlags & 256) == 0) {
				if ((activeFlags & 16384) != 0) {
					return fillTransparentPixels(applyPalette(indices, palette, result), result, w * h, effectParams[14][0]);
				}
			}
		}
		return null;
	}

	/**
	 * Copies scratch through FontRenderer.copyBuffer and writes one palette colour per index, from
	 * the end back to the start. The copy must hold at least indices.length entries, and entries
	 * past that keep the copied values.
	 */
	private static final int[] applyPalette(byte[] indices, int[] palette, int[] scratch) {
		int[] out = FontRenderer.copyBuffer(scratch);
		int i = indices.length;
		while (--i >= 0) {
			out[i] = palette[indices[i] & 0xff];
		}
		return out;
	}

    /*
     * Draws software-composited graphics for a MIDP canvas. drawTransformedImage clips an image to the
     * soft clip and can read the screen under it into a work buffer. It then lays that buffer out at
     * full image stride and runs the chosen blend passes, each walking the source in an order set by
     * the transform flags. fillGradient and fillAlphaGradient build 16.16 fixed-point colour ramps:
     * the first draws solid lines, the second builds ARGB bands in the pixel buffer shared with
     * FontRenderer. drawAntialiasedLine draws a coverage-weighted line two pixels thick through that
     * same buffer. screenGraphics must be assigned before the gradient helpers that draw to it run.
     */
    /**
     * Main game canvas with software pixel blending, gradient fills and anti-aliased lines.
     */

    /**
     * rowRemap, imageWidth and imageHeight describe the last buffer drawTransformedImage blended:
     * its post-transform size and whether its alpha was below 255. They are written only when
     * blending happens, never on the early returns.
     */
    static boolean rowRemap;

    /**
     * Clips the image against the soft clip of {@code graphics}, optionally reads back the
     * screen pixels under it, and blends {@code source} into {@code bfoBuffer} according to
     * the transform flags and the blend mode bits (0x20, 0x40, 0x80, 0x100).
     */
    static final int[] drawTransformedImage(Graphics graphics, final int[] source, int[] bfoBuffer,
                                            int x, int y, int srcWidth, int srcHeight,
                                            int transform, int blendMode, int alpha, int blendParam,
                                            boolean readBack) {
        // skipX and skipY count the pixels cut off on the left and top, which is where the visible
        // part starts inside the full image.
        int skipX = 0;
        int skipY = 0;
        int width = srcWidth;
        int height = srcHeight;

        final int clipX = getSoftClipX(graphics);
        final int clipY = getSoftClipY(graphics);
        final int clipWidth = getSoftClipWidth(graphics);
        final int clipHeight = getSoftClipHeight(graphics);

        // Bit 4 transposes the image, so the output is srcHeight wide and srcWidth tall; from here
        // on width and height are output dimensions.
        if ((transform & 0x00000004) != 0) {
            width = height;
            height = srcWidth;
        }

        int visibleWidth = width;
        int visibleHeight = height;

        // Right and bottom are clamped before left and top. Example: clip x 0 to 100, x = -10,
        // width 30: the right edge stays, then skipX is 10, visibleWidth 20 and x becomes 0.
        if (y + visibleHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - y;
        }

        if (x + visibleWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - x;
        }

        if (x < clipX) {
            skipX = clipX - x;
            visibleWidth -= skipX;
            x += skipX;
        }

        if (y < clipY) {
            skipY = clipY - y;
            visibleHeight -= skipY;
            y += skipY;
        }

        // With nothing visible the source array is returned untouched and the static image fields
        // keep their old values.
        if (width <= 0 || visibleWidth <= 0) {
            return source;
        }

        if (height <= 0 || visibleHeight <= 0) {
            return source;
        }

        // The screen is read into bfoBuffer packed at stride visibleWidth, starting at index 0.
        if (readBack) {
            readPixels(bfoBuffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
        }

        // Spread the compact visible rows out to the full image stride
        if (visibleWidth != width || visibleHeight != height) {
            // Rows go from last to first because each target index is at or past its source index,
            // so copying forward would overwrite packed rows not yet moved. Example: width 10,
            // visibleWidth 6, skipX 4: packed row 1 at 6..11 moves to 14..19, then row 0 at 0..5
            // moves to 4..9.
            for (int rowIdx = visibleHeight - 1; rowIdx >= 0; --rowIdx) {
                System.arraycopy(bfoBuffer, rowIdx * visibleWidth, bfoBuffer,
                                    skipX + (rowIdx + skipY) * width, visibleWidth);
            }
        }

        // Every blend pass has one shape. Rows count from srcRowStart by srcRowInc until
        // srcRowLimit, and each row writes lastColumn+1 pixels. The source index starts at row
        // base plus column base and moves by the column step per pixel, the row base by the fourth
        // argument per row. bfoBuffer is written in order from index 0, so it must hold
        // width*height ints.
        if ((transform & 0x00000004) != 0) {
            // Transposed
            final int srcRowStart;
            final int srcRowInc;
            final int srcRowLimit;

            // When transposed, one output row is one source column: the row base is a source x in
            // 0..srcWidth-1 stepping by one, and bit 1 runs it from the last column back.
            if ((transform & 0x00000001) != 0) {
                srcRowStart = height - 1;
                srcRowInc = -1;
                srcRowLimit = -1;
            } else {
                srcRowStart = 0;
                srcRowInc = 1;
                srcRowLimit = height;
            }

            final int lastColumn = width - 1;
            final int srcColInc;
            final int srcColBaseX;

            // Output columns walk down a source column in steps of height, which here equals
            // srcWidth, the source stride. Without bit 2 they start at the last source row and
            // walk up. Example: a 3x2 source with no flip bits gives base 3 and step -3, so output
            // row 0 reads indices 3 then 0.
            if ((transform & 0x00000002) != 0) {
                srcColInc = height;
                srcColBaseX = 0;
            } else {
                srcColInc = -height;
                srcColBaseX = (width - 1) * height;
            }

            // The blend bits are tested one after another, so several set bits run in turn, each
            // pass reading the bfoBuffer the previous one wrote.
            if ((blendMode & 0x00000020) != 0) {
                blendMultiply(source, srcRowStart, srcColBaseX, srcRowInc, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }

            if ((blendMode & 0x00000040) != 0) {
                blendAdd(source, srcRowStart, srcColBaseX, srcRowInc, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }

            if ((blendMode & 0x00000080) != 0) {
                blendScanlines(source, srcRowStart, srcColBaseX, srcRowInc, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha, blendParam);
            }

            if ((blendMode & 0x00000100) != 0) {
                reverseBlendScanlines(source, srcRowStart, srcColBaseX, srcRowInc, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }
        } else {
            // Non-transposed
            final int srcRowStart;
            final int srcRowInc;
            final int srcRowLimit;

            // Without transposition, bit 2 flips vertically by starting at the last row and
            // walking up.
            if ((transform & 0x00000002) != 0) {
                srcRowStart = height - 1;
                srcRowInc = -1;
                srcRowLimit = -1;
            } else {
                srcRowStart = 0;
                srcRowInc = 1;
                srcRowLimit = height;
            }

            final int lastColumn = width - 1;
            final int srcColInc;
            final int srcColBaseX;

            // Bit 1 flips horizontally, so each row is read from width-1 down to 0.
            if ((transform & 0x00000001) != 0) {
                srcColInc = -1;
                srcColBaseX = width - 1;
            } else {
                srcColInc = 1;
                srcColBaseX = 0;
            }

            // Here the row start and row step are scaled by srcWidth into array offsets, because
            // one source row is srcWidth ints. Example: srcWidth 8 and height 4 flipped vertically
            // give start index 24 and step -8.
            final int srcRowStepIdx = srcRowInc * srcWidth;
            final int srcRowStartIdx = srcRowStart * srcWidth;

            if ((blendMode & 0x00000020) != 0) {
                blendMultiply(source, srcRowStartIdx, srcColBaseX, srcRowStepIdx, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }

            if ((blendMode & 0x00000040) != 0) {
                blendAdd(source, srcRowStartIdx, srcColBaseX, srcRowStepIdx, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }

            if ((blendMode & 0x00000080) != 0) {
                // blendParam becomes the overlay mode, which picks whether the buffer pixel or the
                // image pixel acts as the base.
                blendScanlines(source, srcRowStartIdx, srcColBaseX, srcRowStepIdx, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha, blendParam);
            }

            if ((blendMode & 0x00000100) != 0) {
                reverseBlendScanlines(source, srcRowStartIdx, srcColBaseX, srcRowStepIdx, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }
        }

        imageWidth = width;
        imageHeight = height;
        // Any alpha from 0 to 254 sets rowRemap; 255 and above clear it.
        rowRemap = alpha < 255;

        return bfoBuffer;
    }

    /**
     * Expands palette-indexed pixels and then draws them.
     */
    private static int[] drawPackedImage(Graphics g, byte[] indices, int[] palette,
                                          int[] rgbData,
                                          int x, int y,
                                          int width, int height,
                                          int transform, int blendMode, int alpha,
                                          int blendParam, boolean isDrawArgb) {
        int[] pixels;
        // Palette indices are expanded first; the result is the blend source, while rgbData serves
        // as the output buffer.
        pixels = applyPalette(indices, palette, rgbData);
        // Read-back is always on here and the blend parameter is 0, so an overlay pass takes the
        // screen pixels as the top layer and the expanded image as the base.
        return drawTransformedImage(g, pixels, rgbData,
                                    x, y, width, height,
                                    transform, blendMode, alpha, 0, true);
    }

    /** Overlay blend; {@code mode} selects which of the two pixels acts as the base layer. */
    private static final void blendScanlines(int[] rgb, int rowBase,
                                             int columnBase, int rowBaseStep, int[] bfo,
                                             int rowStart, int rowStep, int rowLimit,
                                             int lastColumn, int columnStep, int alpha, int mode) {
        // dstIndex runs across the whole output in order, however the source is traversed.
        int dstIndex = 0;
        int row;
        if (mode == 0) {
            for (row = rowStart; row != rowLimit; row += rowStep) {
                // rowBase moves by rowBaseStep per row, and columnStep moves within the row.
                int srcIndex = rowBase + columnBase;

                // lastColumn is the last column index, so each row writes lastColumn + 1 pixels.
                for (int col = lastColumn; col >= 0; col--) {
                    int top = bfo[dstIndex];
                    int base = rgb[srcIndex];
                    int topR = top >> 16 & 255;
                    int topG = top >> 8 & 255;
                    int topB = top & 255;
                    int baseR = base >> 16 & 255;
                    int baseG = base >> 8 & 255;
                    int baseB = base & 255;
                    int red;
                    // Per channel the base picks the branch: below 128 it multiplies as
                    // 2*base*top/256 via >>7, otherwise it screens. Example: base 64, top 200
                    // gives 64*200>>7 = 100; base 200, top 100 gives 255 - (55*155>>7) = 255 - 66
                    // = 189.
                    if (baseR < 128) {
                        red = baseR * topR >> 7;
                    } else {
                        red = 255 - ((255 - baseR) * (255 - topR) >> 7);
                    }

                    int green;
                    if (baseG < 128) {
                        green = baseG * topG >> 7;
                    } else {
                        green = 255 - ((255 - baseG) * (255 - topG) >> 7);
                    }

                    int blue;
                    if (baseB < 128) {
                        blue = baseB * topB >> 7;
                    } else {
                        blue = 255 - ((255 - baseB) * (255 - topB) >> 7);
                    }

                    // The alpha argument becomes the top byte of every written pixel, replacing
                    // the alpha of both inputs.
                    bfo[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += columnStep;
                    ++dstIndex;
                }

                // Moves the source row base by the row step once the row is done.
                rowBase += rowBaseStep;
            }
        } else {
            // Same overlay with the roles swapped: the output buffer pixel is the base and the
            // image pixel the top.
            for (row = rowStart; row != rowLimit; row += rowStep) {
                int srcIndex = rowBase + columnBase;

                for (int col = lastColumn; col >= 0; col--) {
                    int top = rgb[srcIndex];
                    int base = bfo[dstIndex];
                    int topR = top >> 16 & 255;
                    int topG = top >> 8 & 255;
                    int topB = top & 255;
                    int baseR = base >> 16 & 255;
                    int baseG = base >> 8 & 255;
                    int baseB = base & 255;
                    int red;
                    if (baseR < 128) {
                        red = baseR * topR >> 7;
                    } else {
                        red = 255 - ((255 - baseR) * (255 - topR) >> 7);
                    }

                    int green;
                    if (baseG < 128) {
                        green = baseG * topG >> 7;
                    } else {
                        green = 255 - ((255 - baseG) * (255 - topG) >> 7);
                    }

                    int blue;
                    if (baseB < 128) {
                        blue = baseB * topB >> 7;
                    } else {
                        blue = 255 - ((255 - baseB) * (255 - topB) >> 7);
                    }

                    bfo[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += columnStep;
                    ++dstIndex;
                }

                rowBase += rowBaseStep;
            }
        }

    }

    /** Color-dodge blend of the source pixels into {@code bfo}. */
    private static final void reverseBlendScanlines(int[] rgb, int rowBase,
                                                    int columnBase, int rowBaseStep, int[] bfo,
                                                    int rowStart, int rowStep, int rowLimit,
                                                    int lastColumn, int columnStep, int alpha) {
        int dstIndex = 0;

        for (int row = rowStart; row != rowLimit; row += rowStep) {
            int srcIndex = rowBase + columnBase;
            for (int col = lastColumn; col >= 0; col--) {
                int dstPixel = bfo[dstIndex];
                int srcPixel = rgb[srcIndex];
                int dstR = dstPixel >> 16 & 255;
                int dstG = dstPixel >> 8 & 255;
                int dstB = dstPixel & 255;
                int srcR = srcPixel >> 16 & 255;
                int srcG = srcPixel >> 8 & 255;
                int srcB = srcPixel & 255;
                int red;
                // A source channel of 255 would make the divisor zero, so it maps straight to 255.
                if (srcR == 255) {
                    red = 255;
                } else {
                    // The destination channel is scaled by 256/(255-src) and clamped. Example: dst
                    // 50, src 55 gives 12800/200 = 64; dst 100, src 155 gives 25600/100 = 256,
                    // clamped to 255.
                    red = dstR * 256 / (255 - srcR);
                    if (red > 255) {
                        red = 255;
                    }
                }

                int green;
                if (srcG == 255) {
                    green = 255;
                } else {
                    green = dstG * 256 / (255 - srcG);
                    if (green > 255) {
                        green = 255;
                    }
                }

                int blue;
                if (srcB == 255) {
                    blue = 255;
                } else {
                    blue = dstB * 256 / (255 - srcB);
                    if (blue > 255) {
                        blue = 255;
                    }
                }

                // As in the overlay pass, alpha sets the alpha byte of every output pixel.
                bfo[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                ++dstIndex;
            }

            rowBase += rowBaseStep;
        }
    }

    /** Fills the area with the fixed background gradient; the last three arguments are ignored. */
    public static void fillBackgroundGradient(int x, int y, int width, int height,
                                              int fromColor, int toColor, int direction) {
        // Draws onto screenGraphics with fixed colours and direction 16, so the first colour lands
        // on the bottom row and the second on the top.
        fillGradient(screenGraphics, x, y, width, height, 461338, 8495029, 16);
    }

    /**
     * Fills a rectangle with a linear RGB gradient drawn line by line.
     * Direction 4 and 8 run horizontally (from the right or from the left),
     * 16 and 32 vertically (from the bottom or from the top).
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height,
                                    int fromColor, int toColor, int direction) {
        int fromR = fromColor >> 16 & 0xff;
        int fromG = fromColor >> 8 & 0xff;
        int fromB = fromColor & 0xff;
        int toR = toColor >> 16 & 0xff;
        int toG = toColor >> 8 & 0xff;
        int toB = toColor & 0xff;
        int deltaR = toR - fromR;
        int deltaG = toG - fromG;
        int deltaB = toB - fromB;
        int right = x + width - 1;
        int bottom = y + height - 1;
        // Channels are kept in 16.16 fixed point so the fractional step per line accumulates
        // instead of being rounded away each line.
        int red = fromR << 16;
        int green = fromG << 16;
        int blue = fromB << 16;
        if (direction == 4) {
            // span is the line count minus one, so the first line gets fromColor and the last
            // reaches toColor up to truncation. Example: red 0 to 255 across 6 columns gives span
            // 5 and 0, 51, 102, 153, 204, 255. A one-pixel extent makes span zero and the division
            // throws ArithmeticException.
            int span = right - x;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            // Direction 4 starts at the right column, so fromColor sits on the right edge.
            for (int column = right; column >= x; column--) {
                // Only the integer part of each channel goes into the packed RGB colour.
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineSoft(graphics, column, y, column, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
            }
            return;
        }
        if (direction == 8) {
            int span = right - x;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            for (int column = x; column <= right; column++) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineSoft(graphics, column, y, column, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
            }
            return;
        }
        // Direction 16 begins at the bottom row and moves up; 32 begins at the top; any other
        // direction value draws nothing.
        if (direction == 16) {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            for (int row = bottom; row >= y; row--) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineSoft(graphics, x, row, right, row);
                red += stepR;
                green += stepG;
                blue += stepB;
            }
            return;
        }
        if (direction == 32) {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            for (int row = y; row <= bottom; row++) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineSoft(graphics, x, row, right, row);
                red += stepR;
                green += stepG;
                blue += stepB;
            }
        }
    }

    /**
     * Fills a rectangle with an ARGB gradient by building bands in the shared pixel buffer
     * and drawing them in chunks.
     */
    public static void fillAlphaGradient(int x, int y, int width, int height,
                                         int fromColor, int toColor, int direction) {
        // steps is the number of colour steps along the gradient, extent the size of the other
        // axis.
        int steps = width;
        int extent = height;
        if (direction == 16 || direction == 32) {
            steps = height;
            extent = width;
        }
        // Swapping colours for 4 and 16 lets the buffer always be built left to right or top to
        // bottom while fromColor still ends on the right or bottom edge, as in fillGradient.
        if (direction == 4 || direction == 16) {
            int swap = fromColor;
            fromColor = toColor;
            toColor = swap;
        }
        int[] pixels = FontRenderer.getScratchBuffer(null);
        // band is how many lines across the gradient fit in the shared buffer at once, capped by
        // extent. Example: width 100, height 40, direction 8, a 1000-int buffer: steps 100 and
        // band min(40, 10) = 10, so four 100x10 strips are drawn.
        int band = extent < pixels.length / steps ? extent : pixels.length / steps;
        int fromA = fromColor >>> 24;
        int fromR = fromColor >> 16 & 0xff;
        int fromG = fromColor >> 8 & 0xff;
        int fromB = fromColor & 0xff;
        int toA = toColor >>> 24;
        int toR = toColor >> 16 & 0xff;
        int toG = toColor >> 8 & 0xff;
        int toB = toColor & 0xff;
        // Dividing by steps-1 makes the last step land on toColor; steps is restored right after
        // for the loop count, and a single step divides by zero.
        steps--;
        int stepA = (toA - fromA << 16) / steps;
        int stepR = (toR - fromR << 16) / steps;
        int stepG = (toG - fromG << 16) / steps;
        int stepB = (toB - fromB << 16) / steps;
        steps++;
        int alpha = fromA << 16;
        int red = fromR << 16;
        int green = fromG << 16;
        int blue = fromB << 16;
        int pixelStep;
        int stepEndAdjust;
        // Vertical gradients lay each colour out as one buffer row of band pixels, so the buffer
        // is band wide and steps tall. Horizontal ones write each colour down a column at stride
        // width, and stepEndAdjust then jumps back to the top of the next column.
        if (direction != 4 && direction != 8) {
            pixelStep = 1;
            stepEndAdjust = 0;
        } else {
            pixelStep = width;
            stepEndAdjust = -(width * band) + 1;
        }
        int index = 0;
        for (int step = 0; step < steps; step++) {
            int remaining = band;
            while (--remaining >= 0) {
                // The first step writes the unchanged fromColor; each later colour is repacked
                // after the accumulators advance.
                pixels[index] = fromColor;
                index += pixelStep;
            }
            alpha += stepA;
            red += stepR;
            green += stepG;
            blue += stepB;
            // Each channel's integer part sits in bits 16..23 of its accumulator; these shifts and
            // masks move alpha up to bits 24..31, keep red, and move green and blue down to their
            // ARGB places.
            fromColor = alpha << 8 & ~0xffffff | red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16 & 0xff;
            index += stepEndAdjust;
        }
        if (direction != 4 && direction != 8) {
            if (direction == 16 || direction == 32) {
                // Vertical gradients are drawn as column strips band wide from left to right, all
                // from the same buffer with scan length band; the last strip may be narrower.
                for (; extent > 0; extent -= band) {
                    int chunk = band < extent ? band : extent;
                    drawPixelsClipped(screenGraphics, pixels, 0, band, x, y, chunk, height, true, true, 0, -1, true);
                    x += band;
                }
            }
        } else {
            // Horizontal gradients are drawn as full-width strips band tall, moving down by band
            // each time.
            for (; extent > 0; extent -= band) {
                int chunk = band < extent ? band : extent;
                drawPixelsClipped(screenGraphics, pixels, 0, width, x, y, width, chunk, true, true, 0, -1, true);
                y += band;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    protected final void pointerReleased(int x, int y) {
        SoftKeyMenu.getInstance(this).pointerReleased(x, y);
    }

    /**
     * Draws an anti-aliased line of {@code color}; its alpha runs from {@code alpha0}
     * at the first end to {@code alpha1} at the other.
     */
    private static void drawAntialiasedLine(Graphics graphics, int x0, int y0, int x1, int y1, final int color, int alpha0, int alpha1) {
        // The larger of |dx| and |dy| picks the major axis: the shallow branch steps in x and
        // draws two stacked pixels, the steep branch steps in y and draws two side by side.
        if ((x1 - x0 < 0 ? -(x1 - x0) : x1 - x0) > (y1 - y0 < 0 ? -(y1 - y0) : y1 - y0)) {
            // Ensure x0 <= x1
            if (x1 < x0) {
                final int tmp = x0; x0 = x1; x1 = tmp;
                final int ty = y0; y0 = y1; y1 = ty;
                // The alpha endpoints swap with the coordinates so each alpha stays at its own
                // end.
                final int tc = alpha0; alpha0 = alpha1; alpha1 = tc;
            }
            final int dx = x1 - x0;
            final int dy = y1 - y0;
            // gradient is the y change per x step in 16.16 fixed point; alphaStep does the same for
            // the alpha, which alphaFixed holds as alpha<<16.
            final int gradient = dx != 0 ? (dy << 16) / dx : 0;
            // y starts one gradient step past y0.
            int y = (y0 << 16) + gradient;
            final int xStart = x0;
            final int xEnd = x1;
            final int alphaStep = dx != 0 ? ((alpha1 - alpha0) << 16) / dx : 0;
            int alphaFixed = alpha0 << 16;
            final int[] pix = FontRenderer.getScratchBuffer(null);

            boolean drawnAny = false;
            // The run is clipped to the horizontal clip range, and y and alphaFixed advance by the
            // skipped columns so drawing starts on the true line. The loop stops before end, so x1
            // itself is not drawn.
            int start = xStart > graphics.getClipX() ? xStart : graphics.getClipX();
            int end = xEnd < graphics.getClipX() + graphics.getClipWidth() ? xEnd : graphics.getClipX() + graphics.getClipWidth();
            y += gradient * (start - xStart);
            alphaFixed += alphaStep * (start - xStart);
            int limit = graphics.getClipY() + graphics.getClipHeight();
            int clip = graphics.getClipY();
            for (int i = start; i < end; i++) {
                int yi = y >> 16;
                if (yi >= clip && yi < limit) {
                    drawnAny = true;
                    // frac is the fractional part of y; the pixel at yi gets coverage 1-frac and
                    // the one below gets frac.
                    final int frac = y & 0xFFFF;
                    int coverage1 = 0xFFFF - frac;
                    // Masking (coverage>>8)*alphaFixed keeps coverage*alpha/256 in the top byte.
                    // Example: frac 0x8000 and alpha 200 give 128*200 = 25600, so alpha 100. color
                    // is ORed in, so only its own zero top byte lets the computed alpha govern.
                    pix[0] = (coverage1 >> 8) * alphaFixed & 0xFF000000 | color;
                    pix[1] = (frac >> 8) * alphaFixed & 0xFF000000 | color;
                    // Draws the pair as a 1x2 column at (i, yi).
                    drawPixelsClipped(graphics, pix, 0, 1, i, yi, 1, 2, true, true, 0, -1, true);
                    y += gradient;
                    alphaFixed += alphaStep;
                } else {
                    y += gradient;
                    alphaFixed += alphaStep;
                    // Left the clip after having drawn: nothing more is visible
                    if (drawnAny) {
                        return;
                    }
                }
            }
        } else {
            // Steep line — iterate over Y
            if (y1 < y0) {
                final int tmp = x0; x0 = x1; x1 = tmp;
                final int ty = y0; y0 = y1; y1 = ty;
                final int tc = alpha0; alpha0 = alpha1; alpha1 = tc;
            }
            final int dx = x1 - x0;
            final int dy = y1 - y0;
            // In the steep case gradient is the x change per y step; a zero-length line leaves
            // gradient and alphaStep at 0.
            final int gradient = dy != 0 ? (dx << 16) / dy : 0;
            int x = (x0 << 16) + gradient;
            final int yStart = y0;
            final int yEnd = y1;
            final int alphaStep = dy != 0 ? ((alpha1 - alpha0) << 16) / dy : 0;
            int alphaFixed = alpha0 << 16;
            final int[] pix = FontRenderer.pixelBuffer;

            boolean drawnAny = false;
            int start = yStart > graphics.getClipY() ? yStart : graphics.getClipY();
            int end = yEnd < graphics.getClipY() + graphics.getClipHeight() ? yEnd : graphics.getClipY() + graphics.getClipHeight();
            x += gradient * (start - yStart);
            alphaFixed += alphaStep * (start - yStart);
            int limit = graphics.getClipX() + graphics.getClipWidth();
            int clip = graphics.getClipX();
            for (int i = start; i < end; i++) {
                int xi = x >> 16;
                if (xi >= clip && xi < limit) {
                    drawnAny = true;
                    final int frac = x & 0xFFFF;
                    int coverage1 = 0xFFFF - frac;
                    pix[0] = (coverage1 >> 8) * alphaFixed & 0xFF000000 | color;
                    pix[1] = (frac >> 8) * alphaFixed & 0xFF000000 | color;
                    // Draws the pair as a 2x1 row at (xi, i) with scan length 2.
                    drawPixelsClipped(graphics, pix, 0, 2, xi, i, 2, 1, true, true, 0, -1, true);
                    x += gradient;
                    alphaFixed += alphaStep;
                } else {
                    x += gradient;
                    alphaFixed += alphaStep;
                    // Left the clip after having drawn: nothing more is visible
                    if (drawnAny) {
                        return;
                    }
                }
            }
        }
    }

    // For SoftKeyMenu: layout elements, play touch areas (layer 7), play modes/flags this game lacks.
    static int stateStep, menuVariant, dialogChoice;
    static boolean actionAvailable;
    static int elementX(int group, int i) { return layerRecords[group][i][2]; }
    static int elementY(int group, int i) { return layerRecords[group][i][3]; }
    static int elementWidth(int group, int i) { return layerRecords[group][i][5]; }
    static int elementHeight(int group, int i) { return layerRecords[group][i][6]; }
    static int hudX(int i) { return elementX(7, i); }
    static int hudY(int i) { return elementY(7, i); }
    static int hudWidth(int i) { return elementWidth(7, i); }
    static int hudHeight(int i) { return elementHeight(7, i); }
    static boolean isSelecting() { return false; }
    static boolean isMoving() { return false; }
    static boolean rightSoftShown() { return scrollTargetY != -1; }
}
