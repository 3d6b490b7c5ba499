interface LayoutOffsets {
    /**
     * These margins need canvasWidth and canvasHeight set before first use, or they read zero.
     */
    public static final int leftMargin = GameCanvas.screenWidth2 - 20;
    public static final int topMargin = GameCanvas.screenHeight2 - 60;
    public static final int rightMargin = GameCanvas.screenHeight2 - 20;
    /**
     * Subtraction binds tighter than shift: width minus leftMargin is 20, halved gives 10.
     */
    public static final int centerOffsetX = GameCanvas.screenWidth2 - LayoutOffsets.leftMargin >> 1;
    public static final int marginSpan = LayoutOffsets.rightMargin - LayoutOffsets.topMargin;
    /**
     * With topMargin 60 and rightMargin 20 below height, the span is 40, minus 30 leaves 10.
     */
    public static final int paddedSpan = LayoutOffsets.rightMargin - LayoutOffsets.topMargin - 10 - 20;
    public static final int bottomMargin = GameCanvas.screenWidth2 - 30;
    public static final int halfScreenOffset = GameCanvas.screenHeight2 >> 1;
    public static final int centerOffsetY = GameCanvas.screenWidth2 - LayoutOffsets.bottomMargin >> 1;
}
