/**
 * Margins and offsets derived from the canvas size when the interface initializes. Java's >> binds
 * looser than -, so centerOffsetX is (canvasWidth - leftMargin) >> 1 = 20 >> 1 = 10, and
 * centerOffsetY is 30 >> 1 = 15. marginSpan is always 40 and paddedSpan 10.
 */
interface LayoutOffsets {
    public static final int leftMargin = GameCanvas.canvasWidth - 20;
    public static final int topMargin = GameCanvas.canvasHeight - 60;
    public static final int rightMargin = GameCanvas.canvasHeight - 20;
    public static final int centerOffsetX = GameCanvas.canvasWidth - LayoutOffsets.leftMargin >> 1;
    public static final int marginSpan = LayoutOffsets.rightMargin - LayoutOffsets.topMargin;
    public static final int paddedSpan = LayoutOffsets.rightMargin - LayoutOffsets.topMargin - 10 - 20;
    public static final int bottomMargin = GameCanvas.canvasWidth - 30;
    public static final int halfScreenOffset = GameCanvas.canvasHeight >> 1;
    public static final int centerOffsetY = GameCanvas.canvasWidth - LayoutOffsets.bottomMargin >> 1;
}
