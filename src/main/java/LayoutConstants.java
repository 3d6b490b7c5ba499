/**
 * Fixed layout numbers, read once when the interface first initializes: screen size is copied from
 * GameCanvas.canvasWidth and canvasHeight, so it holds whatever those fields contain at that
 * moment, and cell and board sizes equal it. Halves use a right shift, so an odd width of 175
 * gives 87. Fields initialize top to bottom, and each derived value relies on that order. The init
 * methods return 66, 42, 14 and a table of twelve number pairs.
 */
public interface LayoutConstants {
    public static final int slotLimit = LayoutConstants.initSlotLimit();
    public static final int screenWidth = GameCanvas.canvasWidth;
    public static final int screenHeight = GameCanvas.canvasHeight;
    public static final int halfScreenWidth = LayoutConstants.screenWidth >> 1;
    public static final int halfScreenHeight = LayoutConstants.screenHeight >> 1;
    public static final int cellWidth = LayoutConstants.screenWidth;
    public static final int cellHeight = LayoutConstants.screenHeight;
    public static final int boardWidth = LayoutConstants.cellWidth;
    public static final int boardHeight = LayoutConstants.cellHeight;
    public static final int halfBoardWidth = LayoutConstants.boardWidth >> 1;
    public static final int halfBoardHeight = LayoutConstants.boardHeight >> 1;
    public static final int[][] levelSizes = LayoutConstants.initLevelSizes();
    public static final int rowCount = LayoutConstants.initRowCount();
    public static final int columnCount = LayoutConstants.initColumnCount();

    static int initSlotLimit() {
        return 66;
    }

    static int[][] initLevelSizes() {
        int n2 = LayoutConstants.boardHeight;
        int n3 = LayoutConstants.screenHeight;
        int n4 = LayoutConstants.screenWidth;
        int n5 = LayoutConstants.screenHeight;
        int[] arrn = new int[]{0xFF000000, -65536, -1};
        return new int[][]{{40, 100}, {50, 100}, {60, 100}, {70, 90}, {80, 80}, {90, 70}, {100, 60}, {100, 50}, {105, 40}, {110, 30}, {115, 20}, {120, 10}};
    }

    static int initRowCount() {
        return 42;
    }

    static int initColumnCount() {
        return 14;
    }
}
