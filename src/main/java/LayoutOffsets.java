interface LayoutOffsets {
    /**
     * These margins need canvasWidth and canvasHeight set before first use, or they read zero.
     */
    public static final int leftMargin = GameEngine.canvasWidth - 20;
    public static final int topMargin = GameEngine.canvasHeight - 60;
    public static final int rightMargin = GameEngine.canvasHeight - 20;
    /**
     * Subtraction binds tighter than shift: width minus leftMargin is 20, halved gives 10.
     */
    public static final int centerOffsetX = GameEngine.canvasWidth - LayoutOffsets.leftMargin >> 1;
    public static final int marginSpan = LayoutOffsets.rightMargin - LayoutOffsets.topMargin;
    /**
     * With topMargin 60 and rightMargin 20 below height, the span is 40, minus 30 leaves 10.
     */
    public static final int paddedSpan = LayoutOffsets.rightMargin - LayoutOffsets.topMargin - 10 - 20;
    public static final int bottomMargin = GameEngine.canvasWidth - 30;
    public static final int halfScreenOffset = GameEngine.canvasHeight >> 1;
    public static final int centerOffsetY = GameEngine.canvasWidth - LayoutOffsets.bottomMargin >> 1;
}
