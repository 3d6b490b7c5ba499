/*
 * Stand-in for the outside add-on's pointer input in state 24: a tap (press then release) finishes
 * the Dialog stand-in as its select command would; drags are ignored.
 */
public final class MiniGameInput {
    private static boolean down;

    public static void pointerPressed(int x, int y) {
        down = true;
    }

    public static void pointerReleased(int x, int y) {
        if (down) {
            Dialog.tap();
        }
        down = false;
    }

    public static void pointerDragged(int x, int y) {
    }
}
