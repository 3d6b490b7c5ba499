/*
 * Provides the canvas's screen effects: numbered effects whose settings live in rows of
 * effectSettingsTable and whose on/off state is a bit in activeFlags. setFlag and clearFlag toggle
 * those bits, optionally restoring a row's defaults through resetEffectSettings, and effects 0 to
 * 4 also mark dirtyMask. updateEffects advances the fade levels of effects 0 and 1 by the elapsed
 * time and, when a redraw is pending, points both Graphics fields at the buffer.
 * drawScrollingBands then uses effect 0's level to smear a screen region. The static pixel filters
 * rewrite ARGB arrays and set flipped when they change alpha.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: effect settings table with its reset and update logic, pixel
// tint, opacity and vignette filters, and the drawing of scrolling bands.
public final class GameCanvas
  extends Canvas
  implements GameConstants, GraphicsConstants, TextConstants, SoundConstants, MenuConstants, Runnable, InputConstants, EffectConstants {

    public static int frameCounter;
    private static int[] auxBuffer;
    private static int[] colorTransform;
    public static boolean fastMode;
    private static short[] scriptIds;
    private static short[] scriptDelays;
    private static int[][] effectParams;
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    private static Hashtable imageCache;
    /**
     * Bit n is set while effect n is active; setFlag sets it and clearFlag clears it, except that
     * effect 0 is only cleared once its fade-out state reaches 3.
     */
    static int activeFlags;
    /**
     * One row per effect number; the column meanings differ by row. Row 0 holds direction, target
     * level, current level, fade state and speed; row 1 holds target, current, state, speed and a
     * redraw count in column 5.
     */
    static int[][] effectSettingsTable;
    /**
     * Set to true by the filters whose output has replaced or scaled alpha.
     */
    static boolean flipped;
    private static Image backImage;
    private static Graphics bufferGraphics;
    /**
     * Mirrors activeFlags for effects 0 to 4 only; any set bit makes updateEffects switch drawing
     * to bufferGraphics.
     */
    private static int dirtyMask;
    /**
     * Used by effect 1 as a redraw request; any nonzero value makes updateEffects switch to
     * bufferGraphics.
     */
    private static int overlayDy;
    /**
     * cursorX and cursorY are the top-left of the region that drawScrollingBands smears;
     * offscreenH is its width and offscreenClipX its height.
     */
    private static int cursorX;
    private static int cursorY;
    private static int offscreenH;
    private static int offscreenClipX;
    private static int elapsedTime;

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
        int left = effectSettingsTable[10][1];
        int bandWidth = effectSettingsTable[10][2];
        int color = effectSettingsTable[10][3] & 0xffffff;
        int fading = effectSettingsTable[10][5];
        int fadeMax = (1 << fading) - 1;
        int off = 0;

        // Band position relative to the drawn region
        if (effectSettingsTable[10][4] != 0) {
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
     * Reads from PixelSurface.target while one is set, otherwise from backImage.
     */
    private static final void readPixels(int[] pixel, int offset, int scanline, int x, int y, int width, int height) {
        if (PixelSurface.target != null) {
            PixelSurface.readRgb(PixelSurface.target, PixelSurface.width, PixelSurface.height, pixel, 0,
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
                effectSettingsTable[0][4] = 250; // fade speed
                return;
            case 1:
                effectSettingsTable[1][3] = 250; // fade speed
                return;
            case 5:
                effectSettingsTable[5][0] = 255;
                return;
            case 6:
                effectSettingsTable[6][0] = 255;
                // break has the same effect as return, since nothing follows the switch.
                break;
            case 9:
                effectSettingsTable[9][1] = -1;
                effectSettingsTable[9][0] = -1;
                effectSettingsTable[9][2] = 0;
                return;
            case 10:
                // vignette
                effectSettingsTable[10][1] = 0; // band left edge
                effectSettingsTable[10][2] = 40; // band width
                effectSettingsTable[10][3] = 16777215; // band color
                effectSettingsTable[10][4] = 0; // relative position
                effectSettingsTable[10][5] = 8; // fading shift
                effectSettingsTable[10][0] = -1;
                return;
            case 11:
                GameCanvas.effectSettingsTable[11][0] = 172;
                GameCanvas.effectSettingsTable[11][1] = 104;
                GameCanvas.effectSettingsTable[11][2] = 2;
                GameCanvas.effectSettingsTable[11][3] = 0;
                GameCanvas.effectSettingsTable[11][4] = 0;
                GameCanvas.effectSettingsTable[11][5] = 0;
                GameCanvas.effectSettingsTable[11][6] = 256;
                GameCanvas.effectSettingsTable[11][7] = 512;
                GameCanvas.effectSettingsTable[11][8] = 4;
                GameCanvas.effectSettingsTable[11][9] = 4;
                GameCanvas.effectSettingsTable[11][10] = 16;
                GameCanvas.effectSettingsTable[11][11] = 112;
                GameCanvas.effectSettingsTable[11][12] = 64;
                GameCanvas.effectSettingsTable[11][13] = 72;
                GameCanvas.effectSettingsTable[11][14] = 3;
                return;
            case 12:
                effectSettingsTable[12][1] = 255;
                effectSettingsTable[12][0] = -1;
                return;
            case 13:
                // 100 in column 1 tells getTargetOpacity and getFadeOpacity to fall back to
                // columns 3 and 4.
                effectSettingsTable[13][1] = 100;
                effectSettingsTable[13][2] = -1;
                effectSettingsTable[13][0] = -1;
                effectSettingsTable[13][3] = 100;
                effectSettingsTable[13][4] = 100;
                return;
            case 14:
                effectSettingsTable[14][0] = -16777216;
                return;
            case 15:
                return;
            case 16:
                effectSettingsTable[16][0] = 0;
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
        if (value != 0 || effectSettingsTable[0][3] == 3) {
            GameCanvas.activeFlags &= ~(1 << value);
            if ((1 << value & 0x001F) != 0) {
                GameCanvas.dirtyMask &= ~(1 << value);
            }
        } else if (effectSettingsTable[0][3] < 2) {
            effectSettingsTable[0][3] = 2;
        }

        // The reset runs even when effect 0 stays active and is only fading out.
        if (resetSettings) {
            resetEffectSettings(value);
        }
    }

    // Fade states: 0 fading in, 1 reached, 2 fading out, 3 done
    private static void updateEffects(int c_time) {
        if ((GameCanvas.activeFlags & 1) != 0) {
            int temp1, temp2;
            temp1 = effectSettingsTable[0][2];
            if (effectSettingsTable[0][3] == 0) {
                if (temp1 < effectSettingsTable[0][1]) {
                    temp2 = temp1 + effectSettingsTable[0][4] * c_time;
                    if (temp2 >= effectSettingsTable[0][1]) {
                        temp2 = effectSettingsTable[0][1];
                        effectSettingsTable[0][3] = 1;
                    }
                    effectSettingsTable[0][2] = temp2;
                }
            } else if (effectSettingsTable[0][3] == 2 && temp1 > 0) {
                temp2 = temp1 - effectSettingsTable[0][4] * c_time;
                if (temp2 <= 0) {
                    temp2 = 0;
                    // The state must be 3 before clearFlag runs; otherwise clearFlag would only
                    // start another fade-out and the flag would stay set.
                    effectSettingsTable[0][3] = 3;
                    clearFlag(0, false);
                }
                effectSettingsTable[0][2] = temp2;
            }
        }

        if ((GameCanvas.activeFlags & 2) != 0) {
            int temp1, temp2;
            if (effectSettingsTable[1][5] != 0) {
                // A negative count keeps the redraw on without counting down
                if (effectSettingsTable[1][5] > 0) {
                    --effectSettingsTable[1][5];
                }
                overlayDy = 1;
            }

            temp1 = effectSettingsTable[1][1];
            if (effectSettingsTable[1][2] == 0) {
                if (temp1 < effectSettingsTable[1][0]) {
                    temp2 = temp1 + effectSettingsTable[1][3] * c_time;
                    if (temp2 >= effectSettingsTable[1][0]) {
                        temp2 = effectSettingsTable[1][0];
                        effectSettingsTable[1][2] = 1;
                        // Unlike effect 0, effect 1 is deactivated as soon as its fade-in reaches
                        // the target.
                        clearFlag(1, false);
                    }
                    effectSettingsTable[1][1] = temp2;
                }
            } else if (effectSettingsTable[1][2] == 2 && temp1 > 0) {
                temp2 = temp1 - effectSettingsTable[1][3] * c_time;
                if (temp2 <= 0) {
                    temp2 = 0;
                    effectSettingsTable[1][2] = 3;
                    clearFlag(1, false);
                }
                effectSettingsTable[1][1] = temp2;
            }
        }

        // Nothing in this method switches the two fields back to another Graphics.
        if (overlayDy != 0 || GameCanvas.dirtyMask != 0) {
            GameCanvas.screenGraphics = GameCanvas.activeGraphics = GameCanvas.bufferGraphics;
        }

        elapsedTime += c_time;
    }

    // Smears the screen region band by band, blending each pixel with the previous one
    private static void drawScrollingBands(Graphics g) {
        if ((GameCanvas.activeFlags & 1) == 0) {
            return;
        }

        int[] aux = PixelSurface.getBuffer((int[]) null);
        if (aux == null) {
            return;
        }
        int sx = cursorX;
        int sy = cursorY;
        int w = offscreenH;
        int h = offscreenClipX;
        int direction = effectSettingsTable[0][0];
        int modifier = effectSettingsTable[0][2] >> 10;
        int rows = aux.length / w;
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
                readPixels(aux, 0, w, sx, sy + offset, w, bandRows);
                if (offset == 0) {
                    // The first pixel seeds the running colour, so it is redrawn unchanged.
                    color = aux[0];
                }
                int count = w * bandRows;
                int mask = color & 0xff00ff;
                int mask2 = color & 0xff00;
                for (int x = 0; x < count; x++) {
                    int pixel = aux[x];
                    int temp1 = pixel & 0xff00ff;
                    int temp2 = pixel & 0xff00;
                    // Red and blue are blended together in one int and green separately. Example
                    // with modifier 64: a previous value of 200 and a pixel of 100 give 100 +
                    // (100*64 >> 7) = 150.
                    mask = temp1 + ((mask - temp1) * modifier >> 7) & 0xff00ff;
                    mask2 = temp2 + ((mask2 - temp2) * modifier >> 7) & 0xff00;
                    aux[x] = 0xff000000 | mask | mask2;
                }
                // The colour carries over to the next band, so the smear stays continuous across
                // band edges.
                color = mask | mask2;
                drawPixelsBand(g, aux, 0, w, sx, sy + offset, w, bandRows, false);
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
                readPixels(aux, 0, w, sx, sy + offset, w, bandRows);
                // The seed comes from the last pixel of the first band only.
                if (offset == h - (rows - 1)) {
                    color = aux[w * bandRows - 1];
                }
                int count = w * bandRows;
                int mask = color & 0xff00ff;
                int mask2 = color & 0xff00;
                for (int x = count - 1; x >= 0; x--) {
                    int pixel = aux[x];
                    int temp1 = pixel & 0xff00ff;
                    int temp2 = pixel & 0xff00;
                    mask = temp1 + ((mask - temp1) * modifier >> 7) & 0xff00ff;
                    mask2 = temp2 + ((mask2 - temp2) * modifier >> 7) & 0xff00;
                    aux[x] = 0xff000000 | mask | mask2;
                }
                color = mask | mask2;
                drawPixelsBand(g, aux, 0, w, sx, sy + offset, w, bandRows, false);
                offset -= bandRows;
            }
        }
    }

    /**
     * A value of 100 in column 1 means no override, so column 3 is returned instead.
     */
    static final int getTargetOpacity() {
        int value;
        if ((value = GameCanvas.effectSettingsTable[13][1]) != 100) {
            return value;
        }
        return GameCanvas.effectSettingsTable[13][3];
    }

    /**
     * Same fallback as getTargetOpacity, but column 4 is returned.
     */
    static final int getFadeOpacity() {
        int value;
        if ((value = GameCanvas.effectSettingsTable[13][1]) != 100) {
            return value;
        }
        return GameCanvas.effectSettingsTable[13][4];
    }

    /**
     * Writing all three columns makes both getters return value; 100 makes them return 100 through
     * the fallback.
     */
    static final void setOpacity(final int value) {
        GameCanvas.effectSettingsTable[13][1] = value;
        GameCanvas.effectSettingsTable[13][3] = value;
        GameCanvas.effectSettingsTable[13][4] = value;
    }

}
