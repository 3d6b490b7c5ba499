import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Goal grading as the results screen (job 16) runs it: isConditionMet per goal kind, checkLevelDone. */
public class LevelRulesTest {
    /** Level 0 with its hero, held in the opening dialog, where the world stands still. */
    @BeforeClass
    public static void start() {
        Phone.boot();
        Phone.choose(232);
        Phone.await(18);
    }

    static Object call(String name, Object... args) throws Exception {
        Method m = args.length == 0 ? GameCanvas.class.getDeclaredMethod(name)
                : GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Whether the goal of the slot is met with that limit and count (level 0). */
    static boolean met(int slot, int limit, int count) throws Exception {
        GameCanvas.defaultItems[slot * 3] = limit;
        GameCanvas.defaultItems[slot * 3 + 1] = count;
        return (Boolean) call("isConditionMet", slot);
    }

    @Test
    public void goalKinds() throws Exception {
        GameCanvas.currentLevel = 0;
        GameCanvas.frameSeed = 0;
        assertTrue("0: share of the level's 11", met(0, 85, 9));
        assertFalse(met(0, 85, 8));
        assertTrue("1: ceiling", met(1, 240, 240));
        assertFalse(met(1, 240, 241));
        assertTrue("4: floor", met(4, 15, 15));
        assertFalse(met(4, 15, 14));
        assertTrue("2: over 320 / 64 less the limit", met(2, 3, 3));
        assertFalse(met(2, 3, 2));
        GameCanvas.frameSeed = 1;
        assertFalse("2: not after a restore", met(2, 3, 3));
        GameCanvas.defaultItems[26] = 3;
        assertTrue("8: value per count", met(8, 75, 4));
        assertFalse(met(8, 76, 4));
        assertFalse(met(8, 0, 0));
    }

    /**
     * Level 0 graded: bit 0 marks it done, its met time goal fills group 2 (bits 16 to 23), which sets
     * flags and configByteA bit 2. Level 8 is graded with level 7's goals and stays level 8.
     */
    @Test
    public void grading() throws Exception {
        set("goalBits", 0xFE0000);
        GameCanvas.currentLevel = 0;
        GameCanvas.damageTotal = 100000;
        GameCanvas.frameSeed = 1;
        assertTrue((Boolean) call("checkLevelDone"));
        assertEquals(0xFF0001, Phone.get("goalBits"));
        assertEquals((byte) 4, Phone.get("flags"));
        assertEquals((byte) 4, Phone.get("configByteA"));
        set("flags", (byte) 0);
        GameCanvas.currentLevel = 8;
        GameCanvas.damageTotal = 200000;
        assertFalse((Boolean) call("checkLevelDone"));
        assertEquals(0xFF0081, Phone.get("goalBits"));
        assertEquals(8, GameCanvas.currentLevel);
    }
}
