/*
 * Stand-in for the outside add-on's screen (state 24). The real add-on is not to be had here; this
 * keeps its open state, paints a plain panel with its text and finishes on its select or back
 * command (or a tap handed on by MiniGameInput), so the game can open the screen and return.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    /** Command codes the canvas sends: select and back finish the screen. */
    static final int SELECT = 25, BACK = 26;
    private static boolean open, paused, tapped;
    private static String text;
    private static int width = 240, height = 320;

    public static void init(GloftTDKM midlet, GameCanvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    public static void open(String s, int mode) {
        text = s;
        open = true;
    }

    public static void close() {
        open = false;
    }

    public static boolean isOpen() {
        return open;
    }

    static void tap() {
        tapped = true;
    }

    /** Takes one command; true once a select, back or tap has finished the screen. */
    public static boolean handleOption(int command) {
        if (paused || !(tapped || command == SELECT || command == BACK)) {
            return false;
        }
        tapped = false;
        open = false;
        return true;
    }

    public static void paint(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(10, height / 3, width - 20, height / 3);
        g.setColor(0xffffff);
        g.drawRect(10, height / 3, width - 21, height / 3 - 1);
        if (text != null) {
            g.drawString(text, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public static void setPaused(boolean b) {
        paused = b;
    }
}
