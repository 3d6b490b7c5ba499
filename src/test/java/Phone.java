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

    /** Starts the MIDlet and presses fire on "press a key": returns on the main menu (state 6). */
    public static void boot() {
        start();
        if (!waitFor(() -> GameCanvas.currentState == 5, 30000)) {
            throw new IllegalStateException("no press-a-key screen");
        }
        press(FIRE);
        await(6);
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Holds a key down until release. */
    public static void hold(int keyCode) {
        display().keyPressed(keyCode);
        sync();
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits up to 20 s for the game to enter the state; throws if it does not. */
    public static void await(int state) {
        if (!waitFor(() -> GameCanvas.currentState == state, 20000)) {
            throw new IllegalStateException("state " + GameCanvas.currentState + ", expected " + state);
        }
    }

    /** A static field of GameCanvas, private ones included. */
    public static Object get(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** The menu cell under the cursor, without its flag bits. */
    public static int cell() {
        return ((int[]) get("cellValues"))[(Integer) get("cursor")] & 0xfffffff;
    }

    /** Moves the cursor down to the menu cell with this id and presses fire on it. */
    public static void choose(int id) {
        for (int i = 0; i < 12 && cell() != id; i++) {
            int before = (Integer) get("cursor");
            press(DOWN);
            waitFor(() -> (Integer) get("cursor") != before, 2000);
        }
        if (cell() != id) {
            throw new IllegalStateException("no menu cell " + id);
        }
        press(FIRE);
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
