/*
 * Holds a final game Canvas together with almost all game state, kept as static fields so every
 * part of the program reads and writes one shared copy. A static initializer runs once when the
 * class loads, before any instance exists. It fills in default counters, sentinel values of -1,
 * fixed lookup tables and empty arrays of fixed size. The only method, setNextState, records a
 * requested state and raises a pending flag. It changes nothing else, so the present state and
 * previousState stay as they are until that flag is acted on.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The class is final, so it cannot be subclassed. As a Canvas it is painted and fed key events by
 * the MIDP display, and as a Runnable it can be passed to a Thread. The interfaces it implements
 * add their constants to the class's names, which is how LayoutConstants.BASE_VALUE is reached in
 * the initializer.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {

    private static int previousState;
    public static int frameCounter;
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
    private static int score;
    public static int pendingAction2;
    public static int pendingArg;
    private static int menuIndex;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean inMenuMode;
    /**
     * Set to null in the static initializer, so any reader has to allocate it or check for null
     * before indexing.
     */
    private static int[] spriteRequests;
    private static int[] levelData2;
    private static int[] defaultPositions;
    private static int[] frameSizes;
    private static String[] labels;
    private static int[] gameMenuItems;
    private static int[] itemFlags2;
    private static byte[] byteBuffer;
    private static byte[] tileData;
    private static int[] currentMenu;
    private static int keyCode;
    private static int animFrame;
    private static int animFrameCount;
    private static boolean animating;
    private static boolean animDone;
    private static boolean vibrateEnabled;
    private static int pendingTicks;
    private static int pendingTotal;
    private static int cachedSlot;
    static int currentSlot;
    private static byte[] keyMap;
    private static short[] itemIds;
    private static int[] itemCounts;
    private static byte[] itemFlags;
    private static int[] bonusTable;
    private static int[] cfgSlotsB;
    private static int[] cfgSlotsC;
    private static int[] cfgSlotsD;
    private static int[] cfgSlotsE;
    private static int[] optionValues;
    private static int[] cfgSlotsF;
    private static int[] menuIconIds;
    private static int[] cursorPositions;
    private static int[] listItems;
    private static int[] cellValues;
    private static int cursor;
    private static int scrollStart;
    private static int itemCount;
    private static int visibleCount;
    private static int pendingAction;
    private static int actionParam;
    private static boolean fastMode2;
    private static boolean isActive;
    private static int mode;
    private static int currentCommand;
    private static String statusText;
    private static int eventArg;
    private static boolean busy;
    private static int fontId;
    public static byte[] saveData;
    private static int readOffset;
    private static byte[] scoreBuffer;
    private static int scoreCount;
    /**
     * Created with three zeroed entries, so valid indexes are 0 to 2.
     */
    public static int[] itemSlots;
    public static int level;
    private static int difficulty;
    private static boolean busy2;
    public static boolean autoAdvance;
    private static byte[] mapBytes;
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
    private static short[][][] mapTiles;
    private static short[][][] frameData;
    private static FontRenderer[] images2;
    private static short[][] collisionMap;
    private static short[][] levelData;
    private static Config[] imageSets;
    private static int menuState;
    private static int idleTicks;
    private static int focusIndex;
    private static int activeLayer;
    private static int templateIndex;
    private static int dataLayer;
    private static int dataOffset;
    private static int dataCount;
    private static boolean gameOver;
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
    private static boolean musicOn;
    private static boolean configured;
    private static boolean fxFlag;
    private static int[] trackVersions;
    private static int visibilityState;
    private static int colorMask;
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
    private static int[] spriteSizes;
    private static int[] spriteFrames;
    private static int cheatIndexUp;
    private static int cheatIndexSound;
    public static boolean cheatUnlocked;
    private static int[] spriteWidths;
    private static int[] spriteHeights;
    private static int[] spriteOffsets;
    private static int[] spriteIds;
    private static int[] spriteFlags;
    private static int[] spriteDelays;
    private static int cheatIndexReset;
    private static int cheatIndexLevels;
    private static int cheatIndexRewind;
    private static int cheatIndexMusic;
    public static boolean skipRequested;
    private static int cheatIndexArmor;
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
    public static int mapHeight;
    public static int progressValue;
    public static int progressMax;
    public static int cameraX;
    public static int cameraY;
    private static int mapCols;
    private static int mapRows;
    private static byte[] byteTable;
    private static byte[] fontData;
    private static byte[][][] mapData;
    private static short[] scriptIds;
    private static short[] scriptDelays;
    private static int[][] effectSettingsTable;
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
     * Allocated with a literal length of 32, while colorBuffer is sized from maxTracked. Changing
     * maxTracked alone resizes colorBuffer but leaves this array at 32.
     */
    private static GameObject[] models;
    private static int[] colorBuffer;
    private static int spriteTotal;
    private static int loadCounter;
    private static boolean inputLocked;
    private static Image[] images;
    public static FontRenderer[] fonts;
    private static String titleText;
    private static int cursorSlot2;
    private static int cursorPage;
    private static short[] glyphWidths;
    private static boolean needsRedraw;
    private static boolean isHintsOn;
    public static int currentLevel;
    public static int hitX;
    public static int hitY;
    public static int playerX;
    private static int playerY;
    private static int rateC;
    private static int gunType;
    public static int savedFloor;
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
    public static Config layerA;
    private static Config layerB;
    private static Config layerC;
    private static Config layerD;
    public static boolean exitRequested;
    public static String loadingText;
    /**
     * All three Graphics references start null, so drawing through them needs a context assigned
     * first.
     */
    public static Graphics mainGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics screenGraphics = null;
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
    private static int dataOffset2;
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
    static int[][] effectParams;
    static boolean needsRestart;
    static int imageWidth;
    static int imageHeight;
    static int scaledWidth;
    static int scaledHeight;
    private static Image backImage;
    private static Graphics backGraphics;
    static Image screenImage;
    private static int cursorX;
    private static int cursorY;
    private static int offscreenH;
    private static int offscreenClipX;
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
        cursorX = 0;
        cursorY = 0;
        // Both scroll targets start at -1 rather than 0, which keeps them apart from a real
        // coordinate of zero.
        scrollTargetX = -1;
        scrollTargetY = -1;
        inMenuMode = false;
        spriteRequests = null;
        // Fixed integer tables are written out literally. Their entries are used exactly as
        // stored, and reordering or resizing one changes every lookup made into it.
        levelData2 = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 40, 7, 41, 0, 39, 141, 34};
        defaultPositions = new int[]{52, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 8, 54, 0, 51, 47, 48, 90};
        frameSizes = new int[]{23, 22, 21, 20, 91, 7, 41, 0};
        labels = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
        gameMenuItems = new int[]{23, 22, 21, 20, 90, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 8, 54, 0, 51, 47, 48};
        itemFlags2 = new int[]{0, 1, 3, 0, 0, 1, 0, 0, 0};
        // Written as 45 literal zeros, the same contents as new byte[45]. It is the same length as
        // tileData below.
        byteBuffer = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Holds 45 signed bytes in which -1 entries are mixed with small non-negative values. Java
        // bytes are signed, so values above 127 could not be written here directly.
        tileData = new byte[]{59, 0, 1, 2, -1, -1, 3, 4, -1, -1, 59, 7, 8, 9, -1, 61, 5, 6, 2, -1, 59, 0, 1, 2, -1, -1, 3, 4,
                -1, -1, 58, 10, 11, 12, -1, 58, 10, 11, 12, -1, 59, 0, 1, -1, -1};
        // Both slot fields start at -1 instead of the default 0, so slot 0 is never taken as
        // already selected.
        cachedSlot = -1;
        currentSlot = -1;
        // Allocated at 63 zeroed entries, so indexes 0 to 62 are valid.
        itemCounts = new int[63];
        bonusTable = new int[]{232, 284, 83, 84, 77, 80};
        cfgSlotsB = new int[]{76, 63, 64};
        cfgSlotsC = new int[]{64, 65, 66, 67, 68, 69, 70, 71};
        cfgSlotsD = new int[]{288, 112, 83, 1067, 1083, 84, 113, 62, 88};
        cfgSlotsE = new int[]{267, 268};
        optionValues = new int[]{36, 37};
        int[] unusedPair = {6, 7};
        cfgSlotsF = new int[]{282, 32, 102, 86};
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
        busy2 = false;
        autoAdvance = false;
        mapBytes = new byte[48];
        scoreAccum = 0;
        elapsedTicks = 0;
        maxPoints = 0;
        damageTotal = 0;
        damageCount = 0;
        frameSeed = 0;
        ticksLeft = 0;
        currentScore = 0;
        loadedFlag = false;
        mapTiles = null;
        frameData = null;
        images2 = null;
        collisionMap = null;
        levelData = null;
        imageSets = null;
        // Each of these indexes starts at -1, so slot 0 is not mistaken for a chosen entry before
        // one is picked.
        focusIndex = -1;
        activeLayer = -1;
        templateIndex = -1;
        dataLayer = -1;
        dataOffset = -1;
        dataCount = -1;
        gameOver = false;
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
        spriteSizes = new int[]{8, 14, 13, 14, 7, 7};
        spriteFrames = new int[]{15, 15, 16, 15, 15, 16};
        spriteWidths = new int[]{15, 11, 13, 9, 13, 8};
        spriteHeights = new int[]{7, 6, 7, 6, 9, 6};
        spriteOffsets = new int[]{7, 6, 7, 8, 8, 12};
        spriteIds = new int[]{14, 13, 7, 6, 6, 10};
        spriteFlags = new int[]{13, 13, 9, 9, 7, 15};
        spriteDelays = new int[]{7, 7, 15, 15, 7, 15};
        weaponIndex = -1;
        swipeTimer = 0;
        jumpFlag = false;
        dialogOpen = false;
        textTick = 0;
        int layoutValue = LayoutConstants.BASE_VALUE;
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
        // maxTracked must be assigned before colorBuffer is created below. If these lines were
        // swapped, colorBuffer would be sized from the default value 0 and be empty.
        maxTracked = 32;
        models = new GameObject[32];
        colorBuffer = new int[maxTracked];
        // hitX, hitY and playerY start at -1, while playerX starts at 0.
        hitX = -1;
        hitY = -1;
        playerX = 0;
        playerY = -1;
        rateC = 0;
        gunType = -1;
        savedFloor = -1;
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

}
