/*
 * A sprite that also does bitmap-font text, plus (static) a software ARGB pixel target with its
 * clip and scratch buffers. Art is blank: frames and glyphs have sizes but draw nothing, so text
 * still measures, wraps and pages from the font's frames through the character map.
 *
 * Sprite data, little-endian:
 *   u8  paletteCount            (0 is read as 1)
 *   u16 frameCount
 *       per frame: s16 x, s16 y, u16 w, u16 h, u8 boxCount, boxCount x (s16 x, s16 y, u16 w, u16 h)
 *   u16 animCount
 *       per anim: u8 aframeCount, aframeCount x (u16 frame, u8 duration, s8 dx, s8 dy)
 *   (rest ignored)
 * Missing or short data gives an empty sprite: 1 palette, no frames, no anims.
 */
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {

    /** The soft render target (ARGB); null means draw through Graphics. */
    static int[] pixelBuffer;

    /** Target size and scanline; also the bounds the scaler clips to. */
    static int width = 240, height = 320, stride = 240;

    static int clipX, clipY, clipWidth = 240, clipHeight = 320;

    static int[] basePreset;

    /** Pixel height and width of the last measured text. */
    static int lastHeight, lastWidth;

    /** Empty space between two text lines, in pixels. */
    private static final int LINE_GAP = 2;

    private static final int[] NO_FRAME = new int[4];

    private static int[] scratch, scratch2;

    /** Per frame: x, y, w, h, then x, y, w, h per box. */
    private int[][] frames = new int[0][];

    /** Per anim: frame, duration, dx, dy per aframe. */
    private int[][] anims = new int[0][];

    private int paletteCount = 1, palette, cacheBits, lineHeight;
    private boolean keepRaw, cachedOnly;
    private byte[][] images = new byte[6][];
    private short[] charMap;

    private byte[] data;
    private int pos;

    // ---- soft pixel target ----

    /** Makes target the render target with full-screen bounds and clip. */
    static void setRenderTarget(int[] target) {
        pixelBuffer = target;
        width = clipWidth = stride = 240;
        height = clipHeight = 320;
        clipX = clipY = 0;
    }

    /** The shared scratch buffer (8192 ints); a non-null b replaces it. */
    static int[] getScratchBuffer(int[] b) {
        if (b != null) {
            scratch = b;
        } else if (scratch == null) {
            scratch = new int[8192];
        }
        return scratch;
    }

    /** A second scratch buffer of at least w*h ints, never src itself. */
    static int[] createBuffer(int[] src, int w, int h) {
        if (scratch2 == null || scratch2 == src || scratch2.length < w * h) {
            scratch2 = new int[Math.max(w * h, 8192)];
        }
        return scratch2;
    }

    static int[] copyBuffer(int[] a) {
        int[] c = new int[a.length];
        System.arraycopy(a, 0, c, 0, a.length);
        return c;
    }

    /**
     * Source index of output pixel i, for an output of w x h. Bit 1 mirrors X, bit 2 mirrors Y,
     * bit 4 rotates 90 degrees (the source is then h wide and w high), as in drawTransformedImage.
     */
    private static int sourceIndex(int i, int w, int h, int t) {
        int x = i % w, y = i / w;
        if ((t & 4) != 0) {
            return ((t & 2) != 0 ? x : w - 1 - x) * h + ((t & 1) != 0 ? h - 1 - y : y);
        }
        return ((t & 2) != 0 ? h - 1 - y : y) * w + ((t & 1) != 0 ? w - 1 - x : x);
    }

    /** Returns src transformed by t; w and h are the output size; a null out is allocated. */
    static int[] transformPixels(int[] src, int w, int h, int t, int[] out) {
        if (out == null) {
            out = new int[w * h];
        }
        for (int i = w * h; --i >= 0;) {
            out[i] = src[sourceIndex(i, w, h, t)];
        }
        return out;
    }

    static byte[] transformBytes(byte[] src, int w, int h, int t, byte[] out) {
        if (out == null) {
            out = new byte[w * h];
        }
        for (int i = w * h; --i >= 0;) {
            out[i] = src[sourceIndex(i, w, h, t)];
        }
        return out;
    }

    /** Fills the rectangle, clipped to bw x bh and the soft clip. */
    static void fillRectPixels(int[] buf, int bw, int bh, int scan, int x, int y, int w, int h, int argb) {
        int x1 = Math.min(x + w, Math.min(bw, clipX + clipWidth));
        int y1 = Math.min(y + h, Math.min(bh, clipY + clipHeight));
        x = Math.max(x, Math.max(0, clipX));
        for (y = Math.max(y, Math.max(0, clipY)); y < y1; y++) {
            for (int i = x; i < x1; i++) {
                buf[y * scan + i] = argb;
            }
        }
    }

    /** Outline covering w+1 x h+1 pixels, like Graphics.drawRect. */
    static void drawRectPixels(int[] buf, int bw, int bh, int scan, int x, int y, int w, int h, int argb) {
        if (w < 0 || h < 0) {
            return;
        }
        fillRectPixels(buf, bw, bh, scan, x, y, w + 1, 1, argb);
        fillRectPixels(buf, bw, bh, scan, x, y + h, w + 1, 1, argb);
        fillRectPixels(buf, bw, bh, scan, x, y + 1, 1, h - 1, argb);
        fillRectPixels(buf, bw, bh, scan, x + w, y + 1, 1, h - 1, argb);
    }

    /** Bresenham line, both ends included, clipped pixel by pixel. */
    static void drawLinePixels(int[] buf, int bw, int bh, int scan, int x1, int y1, int x2, int y2, int argb) {
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1, e = dx + dy;
        while (true) {
            fillRectPixels(buf, bw, bh, scan, x1, y1, 1, 1, argb);
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int e2 = 2 * e;
            if (e2 >= dy) {
                e += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                e += dx;
                y1 += sy;
            }
        }
    }

    /**
     * Copies src (w x h before the transform) to x,y of dst, clipped. alphaMode 0 copies, 1 skips
     * alpha-0 pixels, 2 blends by alpha. k is always -1.
     */
    static void blit(int[] dst, int dw, int dh, int dscan, int x, int y, int[] src, int w, int h, int alphaMode, int transform, int k) {
        if ((transform & 4) != 0) {
            int t = w;
            w = h;
            h = t;
        }
        if (transform != 0) {
            src = transformPixels(src, w, h, transform, null);
        }
        int x1 = Math.min(x + w, Math.min(dw, clipX + clipWidth));
        int y1 = Math.min(y + h, Math.min(dh, clipY + clipHeight));
        int x0 = Math.max(x, Math.max(0, clipX));
        for (int j = Math.max(y, Math.max(0, clipY)); j < y1; j++) {
            for (int i = x0; i < x1; i++) {
                int p = src[(j - y) * w + i - x], d = j * dscan + i, a = p >>> 24;
                if (alphaMode == 0 || a == 255 || alphaMode == 1 && a != 0) {
                    dst[d] = p;
                } else if (a != 0) {
                    int q = dst[d];
                    dst[d] = 0xff000000 | ((p & 0xff00ff) * a + (q & 0xff00ff) * (255 - a) >>> 8 & 0xff00ff)
                            | ((p & 0xff00) * a + (q & 0xff00) * (255 - a) >>> 8 & 0xff00);
                }
            }
        }
    }

    /** Copies the w x h rectangle at x,y of src (sw x sh) into out, like Image.getRGB. */
    static void readRgb(int[] src, int sw, int sh, int[] out, int off, int scan, int x, int y, int w, int h) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int sx = x + i, sy = y + j;
                if (sx >= 0 && sy >= 0 && sx < sw && sy < sh) {
                    out[off + j * scan + i] = src[sy * sw + sx];
                }
            }
        }
    }

    // ---- loading, caches, palettes ----

    void load(byte[] bytes, int offset) {
        data = bytes;
        pos = offset;
        try {
            int pc = u8();
            int[][] f = new int[u16()][];
            for (int i = 0; i < f.length; i++) {
                int[] r = new int[4];
                rect(r, 0);
                f[i] = new int[4 + 4 * u8()];
                System.arraycopy(r, 0, f[i], 0, 4);
                for (int j = 4; j < f[i].length; j += 4) {
                    rect(f[i], j);
                }
            }
            int[][] a = new int[u16()][];
            for (int i = 0; i < a.length; i++) {
                int[] r = a[i] = new int[4 * u8()];
                for (int j = 0; j < r.length; j += 4) {
                    r[j] = u16();
                    r[j + 1] = u8();
                    r[j + 2] = (byte) u8();
                    r[j + 3] = (byte) u8();
                }
            }
            paletteCount = pc == 0 ? 1 : pc;
            frames = f;
            anims = a;
            for (int i = 0; i < f.length; i++) {
                lineHeight = Math.max(lineHeight, f[i][3]);
            }
        } catch (RuntimeException e) {
            // null or short data: the sprite stays empty
        }
        data = null;
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    /** Reads s16 x, s16 y, u16 w, u16 h into r[j..j+3]. */
    private void rect(int[] r, int j) {
        r[j] = (short) u16();
        r[j + 1] = (short) u16();
        r[j + 2] = u16();
        r[j + 3] = u16();
    }

    void setKeepRawData(boolean keep) {
        keepRaw = keep;
    }

    void buildCache(int palette, int a, int b, int c) {
        cacheBits |= 1 << palette;
    }

    void setCached(boolean cached) {
        cachedOnly = cached;
    }

    boolean isCached(int palette) {
        return (cacheBits >> palette & 1) != 0;
    }

    boolean hasRawPalette(int palette) {
        return keepRaw && palette < paletteCount;
    }

    void freeCache(int palette, int a) {
        cacheBits &= ~(1 << palette);
    }

    /** Drops the caches and the raw data. */
    void release() {
        cacheBits = 0;
        keepRaw = false;
        images = new byte[6][];
    }

    void setImageData(int index, byte[] bytes) {
        images[index] = bytes;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    /** The font's character map: map[c] is the glyph frame of char c, -1 for none. */
    void setCharMap(short[] map) {
        charMap = map;
    }

    // ---- frames and animations ----

    private int[] frame(int f) {
        return f >= 0 && f < frames.length ? frames[f] : NO_FRAME;
    }

    /** Field 0..3 (frame, duration, dx, dy) of an aframe; an unknown one is frame 0, duration 1. */
    private int aframe(int anim, int aframe, int field) {
        int i = aframe * 4 + field;
        return anim >= 0 && anim < anims.length && aframe >= 0 && i < anims[anim].length ? anims[anim][i] : field == 1 ? 1 : 0;
    }

    /** Blank art: a frame draws nothing. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
    }

    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, resolveFrame(anim, aframe), x + aframe(anim, aframe, 2), y + aframe(anim, aframe, 3), flags, dx, dy);
    }

    /** Number of aframes in anim, at least 1. */
    int getAnimLength(int anim) {
        return anim >= 0 && anim < anims.length && anims[anim].length > 0 ? anims[anim].length / 4 : 1;
    }

    int resolveFrame(int anim, int aframe) {
        return aframe(anim, aframe, 0);
    }

    /** Duration of the aframe in ticks, at least 1. */
    int getFrameTime(int anim, int aframe) {
        return Math.max(1, aframe(anim, aframe, 1));
    }

    /** rect = x, y, w, h of the frame placed at x,y. */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags, int k) {
        int[] f = frame(frame);
        rect[0] = x + f[0];
        rect[1] = y + f[1];
        rect[2] = f[2];
        rect[3] = f[3];
    }

    /** out = left, top, right, bottom of the frame placed at x,y. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean b) {
        getFrameRect(out, frame, x, y, flags, 0);
        out[2] += out[0];
        out[3] += out[1];
    }

    int boxCount(int frame) {
        return frame(frame).length / 4 - 1;
    }

    /** out = x, y, w, h of the box, relative to the frame's position. */
    void getBox(int frame, int box, int[] out, int flags) {
        System.arraycopy(frame(frame), 4 + 4 * box, out, 0, 4);
    }

    // ---- text ----

    /** Glyph frame of c through the char map, -1 for none (a frame 0 wide). */
    private int glyph(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    private int textWidth(String s, int from, int to) {
        int w = 0;
        while (from < to) {
            w += frame(glyph(s.charAt(from++)))[2];
        }
        return w;
    }

    /** Line height: the tallest frame of the font. */
    int getLineHeight() {
        return lineHeight;
    }

    /** Line spacing; getLineHeight() + getLineGap() is the line pitch. */
    int getLineGap() {
        return LINE_GAP;
    }

    /**
     * Wraps s to width at spaces and '\n'. Returns [0] = line count n, then per line i: [3i+1]
     * end char index (exclusive), [3i+2] width in pixels, [3i+3] start char index. Also sets
     * lastWidth and lastHeight to the size of the whole text.
     */
    short[] wrapText(String s, int width, boolean b) {
        int len = s.length(), n = 0, start = 0, space = -1, w = 0;
        short[] r = new short[3 * len + 4];
        lastWidth = 0;
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            int end = -1, next = i + 1, cw = frame(glyph(c))[2];
            if (c == '\n') {
                end = i;
            } else if (c != ' ' && i > start && w + cw > width) {
                // break after the last word that fits, or inside a word too long for a line
                end = space > start ? space : i;
                next = space > start ? space + 1 : i;
            } else {
                w += cw;
                if (c == ' ') {
                    space = i;
                }
            }
            if (end >= 0) {
                w = textWidth(s, start, end);
                r[3 * n + 1] = (short) end;
                r[3 * n + 2] = (short) w;
                r[3 * n + 3] = (short) start;
                lastWidth = Math.max(lastWidth, w);
                n++;
                start = next;
                i = next - 1;
                w = 0;
            }
        }
        r[0] = (short) n;
        lastHeight = n * (lineHeight + LINE_GAP) - LINE_GAP;
        return r;
    }

    /** s with '\n' inserted so that no line is wider than width. */
    String wrapText(String s, int width) {
        short[] l = wrapText(s, width, false);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l[0]; i++) {
            if (i > 0) {
                b.append('\n');
            }
            b.append(s.substring(l[3 * i + 3], l[3 * i + 1]));
        }
        return b.toString();
    }

    /** Measures s, lines split at '\n': sets lastWidth and lastHeight. */
    void layoutText(String s, short[] lines) {
        wrapText(s, Integer.MAX_VALUE, false);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, x, y, anchor, 0, s.length());
    }

    void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        s = s.substring(start, end);
        drawWrapped(g, s, wrapText(s, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int count, int anchor, int maxChars, boolean b) {
        drawWrapped(g, s, lines, x, y, firstLine, count, anchor, maxChars);
    }

    /**
     * Draws lines [firstLine, firstLine+count) of a wrapText layout as a block placed by anchor,
     * each line aligned inside it. count 999 or -1 draws the rest; maxChars -1 draws all, else
     * only that many chars counted from the end of the line before firstLine.
     */
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int count, int anchor, int maxChars) {
        if (count < 0 || firstLine + count > lines[0]) {
            count = lines[0] - firstLine;
        }
        int limit = maxChars < 0 ? Integer.MAX_VALUE : maxChars + (firstLine > 0 ? lines[3 * firstLine - 2] : 0);
        int pitch = lineHeight + LINE_GAP, h = count * pitch - LINE_GAP;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < count; i++, y += pitch) {
            int l = 3 * (firstLine + i), cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= lines[l + 2] / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= lines[l + 2];
            }
            for (int c = lines[l + 3], end = Math.min(lines[l + 1], limit); c < end; c++) {
                int f = glyph(s.charAt(c));
                drawFrame(g, f, cx, y, 0, 0, 0);
                cx += frame(f)[2];
            }
        }
    }

    /** Draws the decimal value; a, b and c are constant at every call (10, 0, true). */
    void drawNumber(Graphics g, int value, int a, int b, int x, int y, int anchor, boolean c) {
        drawString(g, String.valueOf(value), x, y, anchor);
    }

    void begin() {
    }

    void end() {
    }
}
