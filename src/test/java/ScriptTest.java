import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Level scripts: the runner steps one due command a frame, waits world time, jumps to labels and
 * keeps the hero's controls off while it runs; each command acts on the running level. Scripts are
 * fed through loadScripts between two frames, as the loader feeds a level pack's entry 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    private static ByteArrayOutputStream commands = new ByteArrayOutputStream();

    @BeforeClass
    public static void boot() {
        Phone.boot();
        Phone.choose(232);
        Phone.await(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(17);
    }

    @Test
    public void a_stepsWaitsAndJumps() throws Exception {
        for (int i = 0; i < 10; i++) {
            cmd(0, 114, "hh", 1, 0);
        }
        cmd(0, 101, "h", 12);        // jump to command 12
        cmd(0, 103, "");              // game over: jumped over
        cmd(400, 114, "hh", 2, 0);
        Phone.hold(Phone.RIGHT);
        int x = run();
        assertTrue(Phone.waitFor(() -> GameObject.frameTime < (Integer) Phone.get("scriptWake"), 2000));
        assertEquals("steps run: no controls", x, GameObject.player.posX, 4);
        assertEquals(1, GameCanvas.musicTrack);
        assertTrue("waits: controls on", Phone.waitFor(() -> GameObject.player.posX > x + 8, 1000));
        assertEquals(1, GameCanvas.musicTrack);
        Phone.release(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> GameCanvas.musicTrack == 2, 2000));
        assertEquals("ended", -1, Phone.get("activeScript"));
        assertEquals(17, GameCanvas.currentState);
    }

    @Test
    public void b_commands() throws Exception {
        cmd(0, 102, "hh", 5, 0);                      // music 5, looping
        cmd(0, 102, "hh", 20, 1);                     // effect 20
        cmd(0, 104, "hhb", 3, 4096, 0);               // object 3 (the pickup) gets flag 4096
        cmd(0, 107, "hhihiii", 0, 7, 11, -1, 22, 33, 44);
        cmd(0, 110, "hhhhb", 2, 6, 7, 8, 9);          // spawn linked to object 2
        cmd(0, 111, "h", 4);                          // destroy object 4
        cmd(0, 112, "bhh", 1, -1, 100);               // aim the hero at (its x, 100)
        cmd(0, 113, "");                              // fade the music
        cmd(0, 114, "hh", 7, 8);
        int time = GameObject.frameTime;
        run();
        assertTrue("music", Phone.waitFor(() -> Config.getPlayingSound(0) == 3, 1000));
        assertTrue("effect", Phone.waitFor(() -> Config.getPlayingSound(2) == 17, 1000));
        assertTrue(Phone.waitFor(() -> GameCanvas.musicTrack == 7 && GameCanvas.musicLoops == 8, 2000));
        assertTrue(GameObject.findById(3).hasFlag(4096));
        int[] effect = ((int[][]) Phone.get("effectTable"))[0];
        assertArrayEquals(new int[] {0, 7, 11, -1, 22, 33, 44}, java.util.Arrays.copyOf(effect, 7));
        assertTrue(effect[7] >= time);
        assertEquals("owner: script 0", 0, effect[8]);
        GameObject spawned = null;
        for (GameObject o : GameObject.instances) {
            spawned = o != null && o.type == -8 ? o : spawned;
        }
        assertArrayEquals(new int[] {6, 7, 8, 9}, java.util.Arrays.copyOfRange(spawned.params, 6, 10));
        assertSame(GameObject.findById(2), spawned.linked[0]);
        assertNull(GameObject.findById(4));
        assertEquals(262144, GameObject.player.action);
        assertEquals(302, GameObject.player.actionFrame);
        assertEquals(GameObject.player.posY - 100, GameObject.player.aimData[7]);
        assertTrue("fade ends the music", Phone.waitFor(() -> !Config.isChannelBusy(0), 1000));
    }

    @Test
    public void c_stateCommands() throws Exception {
        cmd(0, 112, "bhh", 0, 0, 0);                 // the hero's action back
        cmd(0, 105, "hhh", 1, 0, 1);                 // dialog: entries 0..1 of the level's table
        run();
        Phone.await(18);
        assertEquals(0, GameObject.player.action);
        assertEquals("2048", ((String[]) Phone.get("dialogLines"))[0]);
        assertEquals(2, Phone.get("dialogCount"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(17);
        cmd(0, 106, "hhhh", 1010, 0, 0, 0);          // level done
        run();
        Phone.await(21);
        while (GameCanvas.currentState == 21) {
            Phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        Phone.await(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(17);
        cmd(0, 103, "");
        run();
        Phone.await(20);
    }

    /** Appends a command: u16 wait, u8 op, operands as format chars b (u8), h (s16) and i (s32). */
    private static void cmd(int wait, int op, String format, int... values) {
        le(wait, 2);
        le(op, 1);
        for (int i = 0; i < values.length; i++) {
            le(values[i], "bh i".indexOf(format.charAt(i)) + 1);
        }
    }

    private static void le(int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            commands.write(v >> 8 * i);
        }
    }

    /** Loads the commands as the only script between two frames; returns the hero's x then. */
    private static int run() throws Exception {
        byte[] c = commands.toByteArray();
        commands.reset();
        byte[] data = new byte[3 + c.length];
        data[0] = 1;
        data[1] = (byte) c.length;
        data[2] = (byte) (c.length >> 8);
        System.arraycopy(c, 0, data, 3, c.length);
        Method load = GameCanvas.class.getDeclaredMethod("loadScripts", byte[].class);
        load.setAccessible(true);
        int[] x = {-1};
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                load.invoke(null, (Object) data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            x[0] = GameObject.player.posX;
        });
        assertTrue(Phone.waitFor(() -> x[0] >= 0, 2000));
        return x[0];
    }
}
