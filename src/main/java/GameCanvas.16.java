/*
 * Draws software-composited graphics for a MIDP canvas. drawTransformedImage clips an image to the
 * soft clip and can read the screen under it into a work buffer. It then lays that buffer out at
 * full image stride and runs the chosen blend passes, each walking the source in an order set by
 * the transform flags. fillGradient and fillAlphaGradient build 16.16 fixed-point colour ramps:
 * the first draws solid lines, the second builds ARGB bands in the pixel buffer shared with
 * FontRenderer. drawAntialiasedLine draws a coverage-weighted line two pixels thick through that
 * same buffer. screenGraphics must be assigned before the gradient helpers that draw to it run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas with software pixel blending, gradient fills and anti-aliased lines.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {

    public static int frameCounter;
    private static byte[] byteBuffer;
    /**
     * Drawing target of fillBackgroundGradient and fillAlphaGradient; it stays null until
     * assigned, so those methods need it set first.
     */
    public static Graphics screenGraphics = null;
    /**
     * rowRemap, imageWidth and imageHeight describe the last buffer drawTransformedImage blended:
     * its post-transform size and whether its alpha was below 255. They are written only when
     * blending happens, never on the early returns.
     */
    static boolean rowRemap;
    static int imageWidth;
    static int imageHeight;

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
            captureScreenRgb(bfoBuffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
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
            final int srcColUnitStep = srcRowInc * srcWidth;
            final int srcRowStartIdx = srcRowStart * srcWidth;

            if ((blendMode & 0x00000020) != 0) {
                blendMultiply(source, srcRowStartIdx, srcColBaseX, srcColUnitStep, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }

            if ((blendMode & 0x00000040) != 0) {
                blendAdd(source, srcRowStartIdx, srcColBaseX, srcColUnitStep, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha);
            }

            if ((blendMode & 0x00000080) != 0) {
                // blendParam becomes the overlay mode, which picks whether the buffer pixel or the
                // image pixel acts as the base.
                blendScanlines(source, srcRowStartIdx, srcColBaseX, srcColUnitStep, bfoBuffer,
                          srcRowStart, srcRowInc, srcRowLimit, lastColumn, srcColInc,
                          alpha, blendParam);
            }

            if ((blendMode & 0x00000100) != 0) {
                reverseBlendScanlines(source, srcRowStartIdx, srcColBaseX, srcColUnitStep, bfoBuffer,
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
        pixels = expandPalette(indices, palette, rgbData);
        // Read-back is always on here and the blend parameter is 0, so an overlay pass takes the
        // screen pixels as the top layer and the expanded image as the base.
        return drawTransformedImage(g, pixels, rgbData,
                                    x, y, width, height,
                                    transform, blendMode, alpha, 0, true);
    }

    /** Overlay blend; {@code mode} selects which of the two pixels acts as the base layer. */
    private static final void blendScanlines(int[] rgb, int by1,
                                              int by2, int dstStep, int[] bfo,
                                              int bx1, int bx2, int by3, int colCount,
                                              int colStep, int dx, int mode) {
        // dstIndex runs across the whole output in order, however the source is traversed.
        int dstIndex = 0;
        int row;
        if (mode == 0) {
            for (row = bx1; row != by3; row += bx2) {
                // by1 is the current row base and by2 the fixed column base; colStep moves within
                // the row.
                int srcIndex = by1 + by2;

                // colCount is the last column index, so each row writes colCount + 1 pixels.
                for (int col = colCount; col >= 0; col--) {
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
                    bfo[dstIndex] = dx << 24 | red << 16 | green << 8 | blue;
                    srcIndex += colStep;
                    ++dstIndex;
                }

                // Moves the source row base by the row step once the row is done.
                by1 += dstStep;
            }
        } else {
            // Same overlay with the roles swapped: the output buffer pixel is the base and the
            // image pixel the top.
            for (row = bx1; row != by3; row += bx2) {
                int srcIndex = by1 + by2;

                for (int col = colCount; col >= 0; col--) {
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

                    bfo[dstIndex] = dx << 24 | red << 16 | green << 8 | blue;
                    srcIndex += colStep;
                    ++dstIndex;
                }

                by1 += dstStep;
            }
        }

    }

    /** Color-dodge blend of the source pixels into {@code bfo}. */
    private static final void reverseBlendScanlines(int[] rgb, int by1,
                                              int by2, int dstStep, int[] bfo,
                                              int bx1, int bx2, int by3, int colCount,
                                              int colStep, int dx) {
        int dstIndex = 0;

        for (int row = bx1; row != by3; row += bx2) {
            int srcIndex = by1 + by2;
            for (int col = colCount; col >= 0; col--) {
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

                // As in the overlay pass, dx sets the alpha byte of every output pixel.
                bfo[dstIndex] = dx << 24 | red << 16 | green << 8 | blue;
                srcIndex += colStep;
                ++dstIndex;
            }

            by1 += dstStep;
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
                drawScreenLine(graphics, column, y, column, bottom);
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
                drawScreenLine(graphics, column, y, column, bottom);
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
                drawScreenLine(graphics, x, row, right, row);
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
                drawScreenLine(graphics, x, row, right, row);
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
        int[] pixels = FontRenderer.getPixelBuffer((int[]) null);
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
        int releasedY = y;
        int releasedX = x;
        int handled = 0;
    }

    /**
     * Draws an anti-aliased line of {@code color}; its alpha runs from {@code color0}
     * at the first end to {@code color1} at the other.
     */
    private static void drawAntialiasedLine(Graphics graphics, int x0, int y0, int x1, int y1, final int color, int color0, int color1) {
        // The larger of |dx| and |dy| picks the major axis: the shallow branch steps in x and
        // draws two stacked pixels, the steep branch steps in y and draws two side by side.
        if ((x1 - x0 < 0 ? -(x1 - x0) : x1 - x0) > (y1 - y0 < 0 ? -(y1 - y0) : y1 - y0)) {
            // Ensure x0 <= x1
            if (x1 < x0) {
                final int tmp = x0; x0 = x1; x1 = tmp;
                final int ty = y0; y0 = y1; y1 = ty;
                // The alpha endpoints swap with the coordinates so each alpha stays at its own
                // end.
                final int tc = color0; color0 = color1; color1 = tc;
            }
            final int dx = x1 - x0;
            final int dy = y1 - y0;
            // gradient is the y change per x step in 16.16 fixed point; cGrad does the same for
            // the alpha, which c holds as alpha<<16.
            final int gradient = dx != 0 ? (dy << 16) / dx : 0;
            // y starts one gradient step past y0.
            int y = (y0 << 16) + 0 + gradient;
            final int xStart = x0;
            final int xEnd = x1;
            final int cGrad = dx != 0 ? ((color1 - color0) << 16) / dx : 0;
            int c = color0 << 16;
            final int[] pix = FontRenderer.getPixelBuffer((int[]) null);

            boolean dirty = false;
            // The run is clipped to the horizontal clip range, and y and c advance by the skipped
            // columns so drawing starts on the true line. The loop stops before end, so x1 itself
            // is not drawn.
            int start = xStart > graphics.getClipX() ? xStart : graphics.getClipX();
            int end = xEnd < graphics.getClipX() + graphics.getClipWidth() ? xEnd : graphics.getClipX() + graphics.getClipWidth();
            y += gradient * (start - xStart);
            c += cGrad * (start - xStart);
            int limit = graphics.getClipY() + graphics.getClipHeight();
            int clip = graphics.getClipY();
            for (int i = start; i < end; i++) {
                int yi = y >> 16;
                if (yi >= clip && yi < limit) {
                    dirty = true;
                    // frac is the fractional part of y; the pixel at yi gets coverage 1-frac and
                    // the one below gets frac.
                    final int frac = y & 0xFFFF;
                    int coverage1 = 0xFFFF - frac;
                    // Masking (coverage>>8)*c keeps coverage*alpha/256 in the top byte. Example:
                    // frac 0x8000 and alpha 200 give 128*200 = 25600, so alpha 100. color is ORed
                    // in, so only its own zero top byte lets the computed alpha govern.
                    pix[0] = (coverage1 >> 8) * c & 0xFF000000 | color;
                    int coverage2 = frac;
                    pix[1] = (coverage2 >> 8) * c & 0xFF000000 | color;
                    // Draws the pair as a 1x2 column at (i, yi).
                    drawPixelsClipped(graphics, pix, 0, 1, i, yi, 1, 2, true, true, 0, -1, true);
                    y += gradient;
                    c += cGrad;
                } else {
                    y += gradient;
                    c += cGrad;
                    // Left the clip after having drawn: nothing more is visible
                    if (dirty) {
                        return;
                    }
                }
            }
        } else {
            // Steep line — iterate over Y
            if (y1 < y0) {
                final int tmp = x0; x0 = x1; x1 = tmp;
                final int ty = y0; y0 = y1; y1 = ty;
                final int tc = color0; color0 = color1; color1 = tc;
            }
            final int dx = x1 - x0;
            final int dy = y1 - y0;
            // In the steep case gradient is the x change per y step; a zero-length line leaves
            // gradient and cGrad at 0.
            final int gradient = dy != 0 ? (dx << 16) / dy : 0;
            int x = (x0 << 16) + 0 + gradient;
            final int yStart = y0;
            final int yEnd = y1;
            final int cGrad = dy != 0 ? ((color1 - color0) << 16) / dy : 0;
            int c = color0 << 16;
            final int[] pix = FontRenderer.pixelBuffer;

            boolean dirty = false;
            int start = yStart > graphics.getClipY() ? yStart : graphics.getClipY();
            int end = yEnd < graphics.getClipY() + graphics.getClipHeight() ? yEnd : graphics.getClipY() + graphics.getClipHeight();
            x += gradient * (start - yStart);
            c += cGrad * (start - yStart);
            int limit = graphics.getClipX() + graphics.getClipWidth();
            int clip = graphics.getClipX();
            for (int i = start; i < end; i++) {
                int xi = x >> 16;
                if (xi >= clip && xi < limit) {
                    dirty = true;
                    final int frac = x & 0xFFFF;
                    int coverage1 = 0xFFFF - frac;
                    pix[0] = (coverage1 >> 8) * c & 0xFF000000 | color;
                    int coverage2 = frac;
                    pix[1] = (coverage2 >> 8) * c & 0xFF000000 | color;
                    // Draws the pair as a 2x1 row at (xi, i) with scan length 2.
                    drawPixelsClipped(graphics, pix, 0, 2, xi, i, 2, 1, true, true, 0, -1, true);
                    x += gradient;
                    c += cGrad;
                } else {
                    x += gradient;
                    c += cGrad;
                    // Left the clip after having drawn: nothing more is visible
                    if (dirty) {
                        return;
                    }
                }
            }
        }
    }

}
