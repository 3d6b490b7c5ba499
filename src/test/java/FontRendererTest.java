/*
 * Checks FontRenderer against a small hand-built sprite whose frames serve as glyphs. setUp writes
 * the binary layout little-endian (palette byte, frame count, each frame's rect and boxes, then
 * the animation table) and maps 'a', 'b' and space to frames 0 to 2. The tests read back animation
 * lookups, frame rectangles and boxes, word wrapping and measurement, and drawing with a null
 * Graphics; fontFromPack loads the game's own pack instead. FontRenderer.lastWidth and lastHeight
 * are static results of the latest wrap or layout, so each test reads them right after its call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

public class FontRendererTest {

    private FontRenderer font;

    /**
     * Little-endian 16-bit write; ByteArrayOutputStream.write keeps only the low byte of each
     * argument.
     */
    private static void u16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    /**
     * Frame or box rectangle as four 16-bit values; negative offsets such as -5 go in as their low
     * 16 bits in two's complement.
     */
    private static void rect(ByteArrayOutputStream o, int x, int y, int w, int h) {
        u16(o, x);
        u16(o, y);
        u16(o, w);
        u16(o, h);
    }

    /** Glyph frames 'a' 6x10, 'b' 8x12, ' ' 4x10, and frame 3 (-5,-7) 20x9 with one box. */
    @Before
    public void setUp() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(2);
        u16(o, 4);
        rect(o, 0, 0, 6, 10);
        o.write(0);
        rect(o, 0, 0, 8, 12);
        o.write(0);
        rect(o, 0, 0, 4, 10);
        o.write(0);
        rect(o, -5, -7, 20, 9);
        // Frame 3 has one box, which follows.
        o.write(1);
        rect(o, 2, -3, 10, 4);
        // One animation of two aframes; the animations test expects durations of 3 and 5, with
        // aframe 1 showing frame 3.
        u16(o, 1);
        o.write(2);
        u16(o, 1);
        o.write(3);
        o.write(2);
        o.write(-1);
        u16(o, 3);
        o.write(5);
        o.write(0);
        o.write(0);
        font = new FontRenderer();
        font.load(o.toByteArray(), 0);
        // Characters left at -1 have no glyph.
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['a'] = 0;
        map['b'] = 1;
        map[' '] = 2;
        font.setCharMap(map);
    }

    /** The main text font as loader step 31/32 builds it: pack /2 entry 0, the char map of entry 2. */
    @Test
    public void fontFromPack() {
        GameCanvas.openResourceFile("/2");
        FontRenderer f = new FontRenderer();
        f.load(GameCanvas.getEntryBytes(0), 0);
        f.setCharMap((short[]) GameCanvas.readObject(2));
        // At 50 px, "1024 1096" breaks after the first word, so the first line ends at index 4 and
        // is 28 px wide.
        short[] lines = f.wrapText("1024 1096", 50, false);
        assertEquals(2, lines[0]);
        assertEquals(4, lines[1]);
        assertEquals(28, lines[2]);
        f.layoutText("1024\n10", null);
        assertEquals(28, FontRenderer.lastWidth);
        assertEquals(f.getLineHeight() * 2 + f.getLineGap(), FontRenderer.lastHeight);
    }

    @Test
    public void animations() {
        assertEquals(2, font.getAnimLength(0));
        // Anim id 169 does not exist; the asserts expect a fallback of one aframe showing frame 0
        // for 1 tick.
        assertEquals(1, font.getAnimLength(169));
        assertEquals(3, font.resolveFrame(0, 1));
        assertEquals(0, font.resolveFrame(169, 0));
        assertEquals(3, font.getFrameTime(0, 0));
        assertEquals(5, font.getFrameTime(0, 1));
        assertEquals(1, font.getFrameTime(169, 0));
        // A renderer loaded from null data must still answer lookups and accept draw calls without
        // throwing.
        FontRenderer empty = new FontRenderer();
        empty.load(null, 0);
        assertEquals(1, empty.getAnimLength(0));
        empty.drawAnimFrame(null, 0, 0, 0, 0, 0, 0, 0);
        empty.drawFrame(null, 97, 0, 0, 0, 0, 0);
        assertEquals(0, empty.boxCount(97));
    }

    @Test
    public void frameRectsAndBoxes() {
        int[] r = new int[4];
        // Frame 3's offset (-5,-7) moves anchor 100,50 to 95,43; getFrameBounds returns corners
        // instead, 95+20=115 and 43+9=52.
        font.getFrameRect(r, 3, 100, 50, 0, 0);
        assertArrayEquals(new int[] {95, 43, 20, 9}, r);
        font.getFrameBounds(r, 3, 100, 50, 0, false);
        assertArrayEquals(new int[] {95, 43, 115, 52}, r);
        // Frame 97 is absent, so the rect is only the anchor with zero size.
        font.getFrameRect(r, 97, 10, 20, 0, 0);
        assertArrayEquals(new int[] {10, 20, 0, 0}, r);
        assertEquals(1, font.boxCount(3));
        assertEquals(0, font.boxCount(0));
        // Box coordinates come back relative to the frame, not shifted by an anchor.
        font.getBox(3, 0, r, 0);
        assertArrayEquals(new int[] {2, -3, 10, 4}, r);
    }

    @Test
    public void wrapsAndMeasures() {
        // widths: "aa" 12, "bb" 16, "aaa" 18, "b" 8; "aa bb" (32) and "bb aaa" (38) exceed 30
        String s = "aa bb aaa\nb";
        // l[0] is the line count, then each line gives its end index, pixel width and start index;
        // "bb" is 5, 16, 3.
        short[] l = font.wrapText(s, 30, false);
        assertArrayEquals(new short[] {4, 2, 12, 0, 5, 16, 3, 9, 18, 6, 11, 8, 10},
                java.util.Arrays.copyOf(l, 13));
        assertEquals(18, FontRenderer.lastWidth);
        // Height is the line count times 14 (12 px line plus 2 px gap) less one gap: 4*14-2 = 54.
        assertEquals(4 * 14 - 2, FontRenderer.lastHeight);
        assertEquals("aa\nbb\naaa\nb", font.wrapText(s, 30));
        // Seven 6 px glyphs make 42 px, so the lone word breaks inside itself after five (30 px).
        assertEquals(5, font.wrapText("aaaaaaa", 30, false)[1]);
        font.layoutText("ab\na", null);
        assertEquals(14, FontRenderer.lastWidth);
        assertEquals(2 * 14 - 2, FontRenderer.lastHeight);
        assertEquals(14, font.getLineHeight() + font.getLineGap());
    }

    @Test
    public void drawsPagesWithoutArt() {
        String s = "aa bb aaa\nb";
        short[] l = font.wrapText(s, 30, false);
        // Every char count from -1 to the full length, with a null Graphics; the test passes if no
        // call throws.
        for (int chars = -1; chars <= s.length(); chars++) {
            font.drawWrapped(null, s, l, 120, 160, 0, 3, 3, chars);
            font.drawWrapped(null, s, l, 10, 10, 3, 3, 20, chars);
        }
        font.drawWrapped(null, s, l, 120, 0, 0, 999, 17, -1, false);
        font.drawString(null, s, 3, 317, 36);
        font.drawNumber(null, 42, 10, 0, 180, 290, 0, true);
    }
}
