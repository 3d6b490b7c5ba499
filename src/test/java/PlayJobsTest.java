import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Jobs 3, 4 and 12 to 17 of ../shared/JOBS.md played with keys, with the world they run on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    static GameObject hero() {
        return GameObject.player;
    }

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /** Job 3: 232 loads level 0 over defaultPositions and plays it; the world holds the level's records. */
    @Test
    public void a_newGame() {
        Phone.choose(232);
        assertTrue(Phone.waitFor(() -> Phone.get("loadSteps") == Phone.get("levelLoadSteps"), 5000));
        enter(17);
        assertEquals(0, Phone.get("currentLevel"));
        assertNotNull(hero());
        assertEquals(50, hero().posX);
        assertEquals(160, hero().posY);
        int[] types = new int[6];
        for (GameObject o = GameObject.objectLists[0]; o != null; o = o.nextObject) {
            if (o.id > 0) types[o.type]++;
        }
        assertEquals("checkpoint, hazard, exit", "[1, 1, 0, 1, 1, 0]", Arrays.toString(types));
        assertEquals("pickup", 2, GameObject.objectLists[1].type);
    }

    /** Job 13: the level script opens the dialog; each entry reveals, fire turns to the next, skip returns to play. */
    @Test
    public void b_dialog() {
        enter(18);
        int[] pos = (int[]) Phone.get("dialogCharPos");
        assertTrue("revealed", Phone.waitFor(() -> pos[0] == 4, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("next entry", Phone.waitFor(() -> (Integer) Phone.get("dialogIndex") == 1, 2000));
        assertTrue("next entry revealed", Phone.waitFor(() -> pos[0] == 4, 5000));
        Phone.press(Phone.SOFT_RIGHT);
        enter(17);
        assertEquals(Phone.get("dialogCount"), Phone.get("dialogIndex"));
    }

    /** Job 12: the hero walks with held keys, the camera follows, walls stop it; it reaches the checkpoint. */
    @Test
    public void c_play() {
        int drawn = GameObject.drawCount;
        Phone.hold(Phone.RIGHT);
        assertTrue("checkpoint", Phone.waitFor(() -> GameObject.focusObject != null, 3000));
        Phone.release(Phone.RIGHT);
        assertEquals(1, GameObject.focusObject.type);
        assertTrue("camera", GameCanvas.cameraX > 0);
        Phone.hold(Phone.UP);
        assertTrue("up to the wall", Phone.waitFor(() -> hero().posY == 28, 3000));
        Phone.waitFor(() -> false, 300);
        Phone.release(Phone.UP);
        assertEquals("stopped by the wall", 28, hero().posY);
        assertTrue(GameObject.drawCount > drawn);
    }

    /**
     * Pauses, opens restart (15) and accepts the confirmation of cell (267 asks 269, 268 asks 270); returns
     * in the level's opening dialog, where the world stands still.
     */
    static void restart(int cell) {
        Phone.press(Phone.SOFT_LEFT);
        enter(13);
        Phone.choose(113);
        enter(15);
        Phone.choose(cell);
        assertTrue("confirmation", Phone.waitFor(() -> (Boolean) Phone.get("promptOpen"), 3000));
        Phone.press(Phone.SOFT_LEFT);
        enter(18);
    }

    /**
     * Job 15 and the checkpoint: reaching it wrote the hero's place and the hazard's; 269 puts both back
     * there, 270 starts the level afresh.
     */
    @Test
    public void d_restart() {
        byte[] head = GameObject.stateData, save = (byte[]) Phone.get("saveData");
        assertEquals(1, GameCanvas.readShort(head, 0));
        int x = GameCanvas.readShort(head, 2), y = GameCanvas.readShort(head, 4), hx = GameCanvas.readShort(save, 362);
        assertTrue(x > 100 && y == 160);
        GameObject hazard = GameObject.findById(4);
        assertTrue("hazard moved on", Phone.waitFor(() -> Math.abs(hazard.posX - hx) > 20, 3000));
        restart(267);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
        assertTrue("hazard back", Math.abs(hazard.posX - hx) <= 8);
        skipDialog();
        restart(268);
        assertEquals(50, hero().posX);
        assertEquals(160, hero().posY);
        skipDialog();
    }

    /** Chooses a pause-menu cell, awaits its screen, then goes back with the right soft key to state back. */
    static void visit(int cell, int state, int back) {
        Phone.choose(cell);
        enter(state);
        Phone.press(Phone.SOFT_RIGHT);
        enter(back);
    }

    /**
     * Job 14: the pause menu's entries: resume, in-game options (a toggle saved), items and an item's
     * page, goals, help, the support link; back resumes too.
     */
    @Test
    public void e_pauseMenu() {
        Phone.press(Phone.SOFT_LEFT);
        enter(13);
        Phone.choose(112);
        enter(17);
        Phone.press(Phone.SOFT_LEFT);
        enter(13);
        Phone.choose(83);
        enter(14);
        boolean sound = (Boolean) Phone.get("soundOn");
        Phone.choose(282);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("soundOn") != sound, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        enter(13);
        Phone.choose(1067);
        enter(27);
        visit(1069, 28, 27);
        Phone.press(Phone.SOFT_RIGHT);
        enter(13);
        visit(1083, 32, 13);
        Phone.choose(84);
        enter(26);
        Phone.press(Phone.RIGHT);
        assertTrue("help page 2", Phone.waitFor(() -> (Integer) Phone.get("animFrame") == 1, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        enter(13);
        String[] asked = new String[1];
        Message.addListener((level, title, text, e) -> asked[0] = text);
        Phone.choose(288);
        assertTrue("support link", Phone.waitFor(() -> String.valueOf(asked[0]).endsWith("http://localhost/"), 2000));
        Phone.waitFor(() -> (Integer) Phone.get("menuState") == 3, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        enter(17);
    }

    /** Types a key sequence (key codes) in play, a frame for each key. */
    static void type(int... keys) {
        for (int k : keys) {
            Phone.press(k);
            frames();
        }
    }

    /** Waits for two frames of the game. */
    static void frames() {
        for (int i = 0; i < 2; i++) {
            int t = GameCanvas.tickCount;
            Phone.waitFor(() -> GameCanvas.tickCount != t, 1000);
        }
    }

    /** Awaits the state and the end of its first frame. */
    static void enter(int state) {
        Phone.await(state);
        frames();
    }

    /** TDKM_COMMON as the game reads it. */
    static byte[] common() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TDKM_COMMON", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    static final int[] LEVELS = {49, 48, 49, 48, 51, 48}, RESET = {57, 53, 55, 51, 55, 50};

    /**
     * Job 16 and event 1010: the "levels" sequence completes level 0; the results grade its goals (time
     * and health met, pickups not) and save them with the next level; fire loads level 1 over gameMenuItems.
     */
    @Test
    public void f_results() throws Exception {
        type(LEVELS);
        enter(21);
        assertEquals(0x01010001, Phone.get("goalBits"));
        byte[] r = common();
        assertEquals(1, r[6]);
        assertEquals(0x01010001, (r[15] & 0xff) << 24 | (r[16] & 0xff) << 16 | (r[17] & 0xff) << 8 | r[18] & 0xff);
        Phone.waitFor(() -> (Integer) Phone.get("idleTicks") >= 500, 3000);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.get("loadSteps") == Phone.get("nextLevelLoadSteps"), 3000));
        enter(17);
        assertEquals(1, Phone.get("currentLevel"));
        skipDialog();
    }

    /**
     * Job 17 and event 1007: after the checkpoint the "reset" sequence ends the hero; retry puts it back at
     * the checkpoint; the second time quit returns over frameSizes to the main menu.
     */
    @Test
    public void g_gameOver() {
        Phone.hold(Phone.RIGHT);
        assertTrue("checkpoint", Phone.waitFor(() -> GameObject.focusObject != null, 3000));
        Phone.release(Phone.RIGHT);
        int x = hero().posX;
        Phone.hold(Phone.RIGHT);
        Phone.waitFor(() -> hero().posX > x + 40, 2000);
        Phone.release(Phone.RIGHT);
        type(RESET);
        enter(20);
        assertEquals(0x10000, hero().action);
        int d = GameObject.drawCount;
        assertTrue("game-over screen drawn", Phone.waitFor(() -> GameObject.drawCount > d, 2000));
        Phone.press(Phone.SOFT_LEFT);
        enter(17);
        assertEquals(x, hero().posX);
        assertEquals(0, hero().action);
        enter(18);
        Phone.press(Phone.SOFT_RIGHT);
        enter(17);
        type(RESET);
        enter(20);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> Phone.get("loadSteps") == Phone.get("quitLevelSteps"), 3000));
        enter(6);
    }

    /** Skips the level's opening dialog. */
    static void skipDialog() {
        enter(18);
        Phone.press(Phone.SOFT_RIGHT);
        enter(17);
    }

    /** Job 4: with a game saved the main menu offers 111, which resumes at TDKM_COMMON byte 6. */
    @Test
    public void h_continue() throws Exception {
        assertEquals(1, common()[6]);
        Phone.choose(111);
        enter(17);
        assertEquals(1, Phone.get("currentLevel"));
        skipDialog();
    }

    /** Finishes the level with the "levels" sequence; returns on its results, ready to continue. */
    static void finish() {
        type(LEVELS);
        enter(21);
        Phone.waitFor(() -> (Integer) Phone.get("idleTicks") >= 500, 3000);
    }

    /**
     * Job 16, the game's end: levels 1 to 8 finished (level 8's results list level 7's goals: 180 s is
     * 03:00); all levels done fill goal group 0, so the unlock screen (31) pages, then the credits (19), the
     * info screen (25) and the add-on's screen, which the completion notice opened. On level 7 (slots 1
     * and 3) the item menu's second row pages slot 3.
     */
    @Test
    public void i_completion() {
        for (int level = 1; level <= 8; level++) {
            if (level == 7) {
                Phone.press(Phone.SOFT_LEFT);
                enter(13);
                Phone.choose(1067);
                enter(27);
                Phone.choose(1071);
                enter(28);
                assertEquals("slot 3's page", 16, ((short[][][]) Phone.get("layerRecords"))[15][4][7]);
                Phone.press(Phone.SOFT_RIGHT);
                enter(27);
                Phone.press(Phone.SOFT_RIGHT);
                enter(13);
                Phone.press(Phone.SOFT_RIGHT);
                enter(17);
            }
            finish();
            if (level == 8) {
                assertTrue("level 8 results", Arrays.asList((String[]) Phone.get("keyNames")).contains("03:00"));
            }
            Phone.press(Phone.FIRE);
            if (level < 8) {
                enter(17);
                assertEquals(level + 1, Phone.get("currentLevel"));
                skipDialog();
            }
        }
        enter(31);
        type(Phone.FIRE, Phone.FIRE);
        enter(19);
        Phone.press(Phone.SOFT_LEFT);
        enter(25);
        Phone.press(Phone.SOFT_LEFT);
        enter(24);
        Phone.press(Phone.FIRE);
        enter(6);
    }

    /**
     * Jobs 3 and 16, the intro: a finished level shows its goals (29) before play; here level 0, chosen in
     * the level select, then level 1 after the results. Then pause: exit asks 41, quit to the menu 114.
     */
    @Test
    public void j_intro() {
        Phone.choose(284);
        enter(7);
        Phone.choose(63);
        enter(8);
        Phone.choose(64);
        enter(29);
        Phone.press(Phone.FIRE);
        enter(17);
        assertEquals(0, Phone.get("currentLevel"));
        skipDialog();
        finish();
        Phone.press(Phone.FIRE);
        enter(29);
        assertEquals(1, Phone.get("currentLevel"));
        Phone.press(Phone.FIRE);
        skipDialog();
        Phone.press(Phone.SOFT_LEFT);
        enter(13);
        Phone.choose(88);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("promptOpen"), 3000));
        assertEquals(41, Phone.get("currentCommand"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get("promptOpen"), 3000));
        Phone.choose(62);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("promptOpen"), 3000));
        assertEquals(114, Phone.get("currentCommand"));
        Phone.press(Phone.SOFT_LEFT);
        enter(6);
    }
}
