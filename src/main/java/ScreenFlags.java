interface ScreenFlags {
    public static final int screenCenter = GameCanvas.screenWidth2;
    /**
     * screenCenter equals canvasWidth, so this offset is always zero.
     */
    public static final int screenOffset = GameCanvas.screenWidth2 - ScreenFlags.screenCenter >> 1;
    public static final boolean enabled = ScreenFlags.initEnabled();

    static boolean initEnabled() {
        int n2 = GameCanvas.screenHeight2;
        return true;
    }
}
