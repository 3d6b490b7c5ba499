import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import javax.microedition.lcdui.Form;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19-22: pause by the phone, saved progress, sound and music, key sequences. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemJobsTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /** Job 21: music loops on channel 0 and plays on; clicks; the music and sound settings. */
    @Test
    public void a_soundAndMusic() throws Exception {
        assertTrue(playing(0, 0));
        int clips = Card.clips;
        Thread.sleep(300);
        assertEquals("menu music plays on", clips, Card.clips);
        Phone.press(Phone.DOWN);
        assertTrue("cursor click", playing(2, 42));
        Phone.choose(83);
        assertTrue("choice click", playing(1, 49));
        Phone.await(10);
        Phone.choose(32);
        assertTrue("music off", Phone.waitFor(() -> !Config.isChannelBusy(0), 1000));
        Thread.sleep(300);
        assertFalse(Config.isChannelBusy(0));
        Phone.choose(32);
        assertTrue("music on", playing(0, 0));
        Phone.choose(282);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get("soundOn"), 1000));
        clips = Card.clips;
        Phone.press(Phone.DOWN);
        Thread.sleep(300);
        assertEquals("sound off: no click", clips, Card.clips);
        Phone.choose(282);
        assertTrue("sound on clicks", playing(1, 49));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(6);
    }

    /** Job 20: a finished level writes both records; the startup steps read them back; continue. */
    @Test
    public void b_savedProgress() throws Exception {
        Phone.choose(232);
        play();
        Phone.await(21);
        next();
        byte[] common = (byte[]) call("readRecordData", "TDKM_COMMON");
        byte[] score = (byte[]) call("readRecordData", "TDKM_SCORE");
        assertEquals(21, common.length);
        assertArrayEquals("version, next level, saved game", new byte[] {1, 1, 1}, new byte[] {common[0], common[6], common[12]});
        assertEquals(48, score.length);
        // the next start: progress back at its boot values, then the startup step list
        set("hasSavedGame", false);
        set("scoreRecord", new byte[48]);
        set("loadSteps", Phone.get("bootLoadSteps"));
        GameCanvas.setNextState(4);
        Phone.await(5);
        Phone.press(Phone.FIRE);
        Phone.await(6);
        assertArrayEquals(score, (byte[]) Phone.get("scoreRecord"));
        assertTrue("continue", Phone.waitFor(() -> Phone.cell() == 111, 1000));
        Phone.choose(111);
        play();
        assertEquals(1, GameCanvas.currentLevel);
    }

    /** Job 19: the phone pauses and hides the game in play, then shows and resumes it. */
    @Test
    public void c_pauseAndResume() throws Exception {
        assertTrue("level music", Phone.waitFor(() -> Config.isChannelBusy(0), 1000));
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.getDisplayAccess().getDisplay().setCurrent(new Form("call"));
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("inputLocked"), 2000));
        assertFalse("sound stops", Config.isChannelBusy(0));
        int time = GameObject.frameTime, x = GameObject.player.posX;
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Thread.sleep(300);
        assertEquals("world stands", time, GameObject.frameTime);
        midlet.startApp();
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get("inputLocked") && GameObject.frameTime > time, 2000));
        Thread.sleep(300);
        assertEquals(17, GameCanvas.currentState);
        assertEquals("a key from the pause does nothing", x, GameObject.player.posX);
        Phone.hold(Phone.RIGHT);
        assertTrue("keys work again", Phone.waitFor(() -> GameObject.player.posX > x, 2000));
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(13);
        Phone.choose(62);
        Phone.waitFor(() -> (Boolean) Phone.get("promptOpen"), 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(6);
    }

    /** Job 22: each key sequence, typed where it works, applies its effect. */
    @Test
    public void d_keySequences() throws Exception {
        type("287811"); // unlock levels, with message 107
        assertEquals("levels unlocked", 10, ((int[]) Phone.get("itemSlots"))[0]);
        assertTrue("message", Phone.waitFor(() -> (Boolean) Phone.get("promptOpen"), 1000));
        assertEquals("107", Phone.get("statusText"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get("promptOpen"), 1000));
        type("99*99*"); // debug on and off
        assertTrue("debug", GameCanvas.debugMode);
        type("99*99*");
        assertFalse(GameCanvas.debugMode);
        type("871004"); // music flag
        assertTrue("music flag", GameCanvas.musicCheatOn);
        type("773319"); // every goal
        assertEquals("goals", 255, Phone.get("goalBits"));
        assertEquals((byte) 15, Phone.get("configByteA"));
        Phone.choose(111);
        Phone.await(29); // with the goals set, level 1 opens with its intro
        play();
        java.lang.reflect.Field health = GameObject.class.getDeclaredField("health");
        health.setAccessible(true);
        health.set(GameObject.player, 64);
        type("101226"); // restore
        assertEquals("restore", GameObject.MAX_HEALTH, GameObject.player.getHealth());
        type("957372"); // hero event 1007: game over
        Phone.await(20);
        Phone.press(Phone.SOFT_LEFT); // retry
        play();
        type("101030"); // hero event 1010: level done
        Phone.await(21);
        next();
        type("119919"); // unlock screen
        Phone.await(31);
    }

    /** From a level's loading, intro (29, fire) and dialog (18, right soft key) to play (17). */
    private static void play() {
        Phone.waitFor(() -> GameCanvas.currentState == 18 || GameCanvas.currentState == 29, 20000);
        if (GameCanvas.currentState == 29) {
            Phone.press(Phone.FIRE);
        }
        Phone.await(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(17);
    }

    /** Fire on the results screen (once it takes keys) leads to the next level. */
    private static void next() throws InterruptedException {
        while (GameCanvas.currentState == 21) {
            Phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        play();
    }

    /** Types digits, '*' and '#' one frame apart, as the game reads one released key per frame. */
    private static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Phone.press(c);
            int t = GameCanvas.tickCount;
            Phone.waitFor(() -> GameCanvas.tickCount > t + 1 || GameCanvas.tickCount < t, 1000);
        }
    }

    private static boolean playing(int channel, int sound) {
        return Phone.waitFor(() -> Config.getPlayingSound(channel) == sound, 1000);
    }

    private static Object call(String name, Object arg) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, arg.getClass());
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    private static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The test run's sound card (there is no audio device here): MicroEmulator's WAV players get
     * clips from it that play in silence for the sound's length, or until stopped if looping.
     * Registered in META-INF/services, so every test JVM has it.
     */
    public static final class Card extends MixerProvider {
        static final Mixer.Info INFO = new Mixer.Info("card", "", "", "") {
        };
        static final Timer TIMER = new Timer(true);
        /** Clips opened so far. */
        static int clips;

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) proxy(Mixer.class, (m, a) -> {
                switch (m.getName()) {
                    case "getMixerInfo": return INFO;
                    case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
                    case "getMaxLines": return -1;
                    case "getLine": return clip();
                }
                return null;
            });
        }

        static Clip clip() {
            clips++;
            Vector<LineListener> listeners = new Vector<>();
            long[] ms = new long[1];
            boolean[] on = new boolean[2]; // running, looping
            Clip[] self = new Clip[1];
            self[0] = (Clip) proxy(Clip.class, (m, a) -> {
                switch (m.getName()) {
                    case "open":
                        AudioInputStream s = (AudioInputStream) a[0];
                        ms[0] = (long) (s.getFrameLength() * 1000 / s.getFormat().getFrameRate());
                        break;
                    case "addLineListener": listeners.add((LineListener) a[0]); break;
                    case "loop": on[1] = (Integer) a[0] != 0; break;
                    case "start":
                        on[0] = true;
                        if (!on[1]) {
                            TIMER.schedule(new TimerTask() {
                                public void run() {
                                    end(self[0], on, listeners);
                                }
                            }, ms[0]);
                        }
                        break;
                    case "stop": end(self[0], on, listeners); break;
                    case "isRunning": case "isActive": return on[0];
                }
                return null;
            });
            return self[0];
        }

        private static synchronized void end(Clip c, boolean[] on, Vector<LineListener> listeners) {
            if (on[0]) {
                on[0] = false;
                for (LineListener l : listeners) {
                    l.update(new LineEvent(c, LineEvent.Type.STOP, 0));
                }
            }
        }

        interface Handler {
            Object call(Method m, Object[] a) throws Exception;
        }

        /** An interface whose methods the handler answers; the rest return 0, false or null. */
        private static Object proxy(Class<?> type, Handler h) {
            return Proxy.newProxyInstance(Card.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                Object r = h.call(m, a);
                Class<?> t = m.getReturnType();
                return r != null || !t.isPrimitive() || t == void.class ? r : t == boolean.class ? (Object) false
                        : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : (Object) 0;
            });
        }
    }
}
