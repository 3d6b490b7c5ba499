import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in this JVM on MicroEmulator, the way the start command runs it, and
 * feeds it keys and pointer events through the emulator's display, so they reach the canvas on
 * the event thread like real ones. The game's classes share the test's class loader, so tests
 * read its statics directly. The game keeps its state in statics: start it once per JVM (the
 * build gives each test class a JVM of its own, with empty in-memory RecordStores).
 */
public final class Phone {
    public static final int PRESS = 0, DRAG = 1, RELEASE = 2;

    /** Starts GloftTDKM on a 240x320 screen with the properties of GloftTDKM.jad; returns after startApp. */
    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "GloftTDKM.jad", "GloftTDKM"});
    }

    /** Presses and releases a key; returns once the canvas has received both. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Sends a pointer PRESS, DRAG or RELEASE at (x, y); returns once the canvas has received it. */
    public static void pointer(int action, int x, int y) {
        if (action == PRESS) {
            display().pointerPressed(x, y);
        } else if (action == DRAG) {
            display().pointerDragged(x, y);
        } else {
            display().pointerReleased(x, y);
        }
        sync();
    }

    /** Polls the condition every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the event thread has handled everything queued before this call. */
    private static void sync() {
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0], 5000);
    }
}
