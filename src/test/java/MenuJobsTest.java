import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2, 5-11 and 18 (the menus) played with keys, then the menu cursor, overlay and string table rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    static int i(String field) {
        return (Integer) Phone.get(field);
    }

    static boolean on(String field) {
        return (Boolean) Phone.get(field);
    }

    static void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits for the state and lets its set-up frame finish. */
    static void await(int state) {
        Phone.await(state);
        Phone.waitFor(() -> false, 150);
    }

    /** Presses a key that moves the cursor and waits until it has. */
    static void step(int key) {
        int before = i("cursor");
        Phone.press(key);
        assertTrue(Phone.waitFor(() -> i("cursor") != before, 2000));
    }

    /** Presses a key and waits until the field holds the value. */
    static void page(int key, String field, Object value) {
        Phone.press(key);
        assertTrue(field + " " + value, Phone.waitFor(() -> value.equals(Phone.get(field)), 2000));
    }

    /** Waits for the yes/no overlay to show the command. */
    static void asked(int command) {
        assertTrue("overlay " + command, Phone.waitFor(() -> on("promptOpen") && i("currentCommand") == command, 3000));
    }

    static void open(int cell, int state) {
        Phone.choose(cell);
        await(state);
    }

    static void back(int state) {
        Phone.press(Phone.SOFT_RIGHT);
        await(state);
    }

    /** Byte i of the saved TDKM_COMMON record, or -1 while the game has the store busy. */
    static int saved(int i) {
        try {
            RecordStore rs = RecordStore.openRecordStore("TDKM_COMMON", false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return b[i];
        } catch (Exception e) {
            return -1;
        }
    }

    /** Waits until the field is false, then (once the game has written it) for byte i saved as 0. */
    static void off(String field, int i) {
        assertTrue(field, Phone.waitFor(() -> !on(field), 2000));
        Phone.waitFor(() -> false, 100);
        assertTrue(field + " saved", Phone.waitFor(() -> saved(i) == 0, 2000));
    }

    @Test
    public void a_job2MainMenuCursorMovesAndWraps() {
        for (int c : new int[] {232, 284, 83, 84, 77, 80}) {
            assertEquals(c, Phone.cell());
            step(Phone.DOWN);
        }
        assertEquals(232, Phone.cell());
        step(Phone.UP);
        assertEquals(80, Phone.cell());
    }

    /** Options without a saved game: 102 is disabled; the cursor steps over it and wraps both ways. */
    @Test
    public void b_cursorSkipsDisabledRowAndWraps() {
        open(83, 10);
        assertTrue(((int[]) Phone.get("cellValues"))[2] < 0);
        step(Phone.DOWN);
        step(Phone.DOWN);
        assertEquals(86, Phone.cell());
        step(Phone.DOWN);
        assertEquals(282, Phone.cell());
        step(Phone.UP);
        assertEquals(86, Phone.cell());
        back(6);
    }

    @Test
    public void c_job9HelpPagesAndBack() {
        open(84, 26);
        assertEquals("290", Phone.get("titleText"));
        page(Phone.LEFT, "titleText", "301");
        page(Phone.RIGHT, "titleText", "290");
        page(Phone.RIGHT, "titleText", "291");
        back(6);
    }

    @Test
    public void d_job11AddOnScreen() {
        open(77, 24);
        assertTrue(Dialog.isOpen());
        Phone.press(Phone.DOWN);
        assertFalse(Phone.waitFor(() -> GameCanvas.currentState != 24, 300));
        Phone.press(Phone.FIRE);
        await(6);
        assertFalse(Dialog.isOpen());
        open(80, 24);
        Phone.press(Phone.SOFT_RIGHT);
        await(6);
    }

    @Test
    public void e_job6GoalsBrowser() {
        ((int[]) Phone.get("itemSlots"))[0] = 2; // levels 0-2 reached
        open(284, 7);
        open(64, 30);
        assertEquals(-1, GameCanvas.currentLevel);
        page(Phone.RIGHT, "currentLevel", 0);
        page(Phone.RIGHT, "currentLevel", 1);
        page(Phone.LEFT, "currentLevel", 0);
        page(Phone.LEFT, "currentLevel", -1);
        page(Phone.LEFT, "currentLevel", 2);
        back(7);
    }

    /** Level select: rows above the highest reached level (2) are disabled; the chosen level loads. */
    @Test
    public void f_job5LevelSelect() {
        open(63, 8);
        int[] cells = (int[]) Phone.get("cellValues");
        for (int r = 0; r < 8; r++) {
            assertEquals(r > 2, cells[r] < 0);
        }
        step(Phone.UP);
        assertEquals(66, Phone.cell());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.currentState == 17 || GameCanvas.currentState == 18
                || GameCanvas.currentState == 29, 20000));
        assertEquals(2, GameCanvas.currentLevel);
    }

    /** With level 2 loaded: table 0, table 1 and level 2's table (slot 4) hold their own ids. */
    @Test
    public void g_stringTablesHoldTheirIds() {
        assertEquals("0", GameCanvas.getText(0));
        assertEquals("305", GameCanvas.getText(305));
        assertEquals("1024", GameCanvas.getText(1024));
        assertEquals("1096", GameCanvas.getText(1096));
        assertEquals("10" + (4 << 10 | 1), GameCanvas.getText(4 << 10 | 1)); // speaker 1, box 0
        Phone.press(Phone.SOFT_LEFT);
        await(13);
    }

    /**
     * After the last level (entered here from the pause menu) the add-on opens its dialog, so the
     * credits lead to the info screen 25, then to the add-on screen and the main menu; from
     * options 86 the scroller shows string 156 with the MIDlet version, and back returns.
     */
    @Test
    public void h_job10CreditsAndInfo() {
        GameCanvas.currentLevel = 8;
        GameCanvas.advanceScreen();
        await(19);
        Phone.press(Phone.SOFT_LEFT);
        await(25);
        assertEquals("263", Phone.get("titleText"));
        Phone.press(Phone.SOFT_LEFT);
        await(24);
        Phone.press(Phone.FIRE);
        await(6);
        assertEquals(0, GameCanvas.exitCode); // the freed level buffers are not drawn into
        open(83, 10);
        open(86, 19);
        assertEquals("156 1.0.0", Phone.get("titleText"));
        int y = i("animFrame");
        assertTrue(Phone.waitFor(() -> i("animFrame") < y, 2000));
        back(10);
        back(6);
    }

    /** With a saved game: sound and music toggle and are saved; 102 asks 105 and resets progress (106). */
    @Test
    public void i_job7Options() {
        assertTrue(on("hasSavedGame"));
        open(83, 10);
        Phone.press(Phone.FIRE);
        off("soundOn", 2);
        step(Phone.DOWN);
        Phone.press(Phone.FIRE);
        off("musicOn", 13);
        step(Phone.DOWN);
        assertEquals(102, Phone.cell());
        Phone.press(Phone.FIRE);
        asked(105);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> i("currentCommand") == 106, 3000));
        off("hasSavedGame", 12);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> !on("promptOpen"), 3000));
        assertEquals(0, i("cursor"));
    }

    /**
     * States 12 and 3 have no way in by keys (options lacks cell 103, nothing enters 3): entered
     * here directly, their yes/no set the setting and return (12 to options, 3 to press-a-key).
     */
    @Test
    public void j_job8SoundQuestion() throws Exception {
        set("actionParam", 1);
        GameCanvas.setNextState(12);
        await(12);
        open(37, 10);
        off("soundOn", 2);
        GameCanvas.setNextState(3);
        asked(30);
        Phone.press(Phone.SOFT_LEFT);
        await(5);
        assertTrue(on("soundOn") && on("musicOn"));
        Phone.press(Phone.FIRE);
        await(6);
    }

    /** The yes/no overlay takes the keys from the menu below; "no" gives eventArg 2 and the menu goes on. */
    @Test
    public void k_overlayNoKeepsTheMenu() {
        Phone.press(Phone.SOFT_RIGHT);
        asked(41);
        int c = i("cursor");
        Phone.press(Phone.DOWN);
        assertFalse(Phone.waitFor(() -> i("cursor") != c, 300));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> !on("promptOpen") && !on("isActive"), 3000));
        assertEquals(2, i("eventArg"));
        step(Phone.DOWN);
        assertEquals(6, GameCanvas.currentState);
    }

    @Test
    public void z_job18Exit() {
        Phone.press(Phone.SOFT_RIGHT);
        asked(41);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftTDKM), 5000));
    }
}
