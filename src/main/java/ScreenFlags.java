/**
 * screenOffset is always zero, since screenCenter equals canvasWidth, and enabled is always true.
 */
interface ScreenFlags {
    public static final int screenCenter = GameCanvas.canvasWidth;
    public static final int screenOffset = GameCanvas.canvasWidth - ScreenFlags.screenCenter >> 1;
    public static final boolean enabled = ScreenFlags.initEnabled();

    static boolean initEnabled() {
        int n2 = GameCanvas.canvasHeight;
        return true;
    }
}
