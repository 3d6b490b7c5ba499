import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import org.junit.Test;

public class ConfigTest {

    /** Sprite with one frame; anim 0 = 3 aframes lasting 2, 1, 1; anim 1 = 1 aframe. */
    private static FontRenderer sprite() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1);                              // palettes
        le(o, 1, 2);                             // frames
        le(o, 0, 4); le(o, 20, 2); le(o, 20, 2); o.write(0);
        le(o, 2, 2);                             // anims
        o.write(3);
        le(o, 0, 2); o.write(2); le(o, 0, 2);
        le(o, 0, 2); o.write(1); le(o, 0, 2);
        le(o, 0, 2); o.write(1); le(o, 0, 2);
        o.write(1);
        le(o, 0, 2); o.write(1); le(o, 0, 2);
        FontRenderer f = new FontRenderer();
        f.load(o.toByteArray(), 0);
        return f;
    }

    /** Silent 8-bit mono 8000 Hz PCM WAV of n samples. */
    private static byte[] wav(int n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write('R'); o.write('I'); o.write('F'); o.write('F'); le(o, 36 + n, 4);
        o.write('W'); o.write('A'); o.write('V'); o.write('E');
        o.write('f'); o.write('m'); o.write('t'); o.write(' '); le(o, 16, 4);
        le(o, 1, 2); le(o, 1, 2); le(o, 8000, 4); le(o, 8000, 4); le(o, 1, 2); le(o, 8, 2);
        o.write('d'); o.write('a'); o.write('t'); o.write('a'); le(o, n, 4);
        for (int i = 0; i < n; i++) {
            o.write(0x80);
        }
        return o.toByteArray();
    }

    private static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            o.write(v >> 8 * i);
        }
    }

    @Test
    public void setAnimationRestartsOnlyOnNewIdOrFinishedRun() {
        Config c = new Config(sprite(), 0, 0);
        int[] seen = new int[5];
        boolean[] doneSeen = new boolean[5];
        for (int i = 0; i < 5; i++) {
            c.setAnimation(0, 1);            // every frame, as the callers do
            seen[i] = c.frameIndex;
            c.update(16);
            doneSeen[i] = c.isAnimationDone();
        }
        // runs on while the id repeats; the finished once-run replays on the next call
        assertArrayEquals(new int[] {0, 0, 1, 2, 0}, seen);
        assertArrayEquals(new boolean[] {false, false, false, true, false}, doneSeen);

        c.update(16);
        assertEquals(1, c.frameIndex);
        c.setAnimation(1, -1);               // new id restarts
        assertEquals(1, c.animId);
        assertEquals(0, c.frameIndex);

        c.setAnimation(0, -1);
        for (int i = 0; i < 20; i++) {
            c.setAnimation(0, -1);
            c.update(16 << 4);
            assertFalse(c.isAnimationDone());
        }
        assertEquals(0, c.frameIndex);       // 5 runs of 4 calls, wrapped to aframe 0
    }

    @Test
    public void soundChannelsFollowTheirPlayers() throws Exception {
        // Without an audio line MicroEmulator's player fails, and the channel must stay idle.
        boolean audio = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, new AudioFormat(8000f, 16, 1, true, false)));
        Config.allocateSounds(53);
        try {
            Config.play(1, 7, 1, 100, 0);
            fail("play of a sound that is not loaded must throw");
        } catch (RuntimeException expected) {
        }
        assertFalse(Config.isChannelBusy(1));
        assertEquals(-1, Config.getPlayingSound(1));
        Config.sounds[7] = wav(800);
        Config.sounds[8] = wav(800);

        Config.play(1, 7, 1, 100, 0);
        assertEquals(audio, Config.isChannelBusy(1));
        assertEquals(audio ? 7 : -1, Config.getPlayingSound(1));
        waitIdle(1);                         // a once-sound frees its channel when it ends

        Config.play(0, 7, 0, 100, 0);
        Config.play(0, 8, 0, 100, 0);        // replaces; the old player's end must not free 0
        Config.play(2, 7, 0, 100, 0);
        Thread.sleep(500);
        assertEquals(audio, Config.isChannelBusy(0));
        assertEquals(audio ? 8 : -1, Config.getPlayingSound(0));
        assertEquals(audio, Config.isChannelBusy(2));
        Config.stopChannel(2);
        assertFalse(Config.isChannelBusy(2));
        assertEquals(-1, Config.getPlayingSound(2));
        assertEquals(audio, Config.isChannelBusy(0));

        Config.fadeOut(0, 100);
        Config.update();
        assertEquals(audio, Config.isChannelBusy(0));
        Thread.sleep(150);
        Config.update();
        assertFalse(Config.isChannelBusy(0));
        assertEquals(-1, Config.getPlayingSound(0));
    }

    private static void waitIdle(int channel) throws InterruptedException {
        for (int i = 0; i < 100 && Config.isChannelBusy(channel); i++) {
            Thread.sleep(50);
        }
        assertFalse(Config.isChannelBusy(channel));
    }

    @Test
    public void tileLayerFromLevelBytes() {
        Config.init(40, 40, 20, 20);
        byte[] header = {3, 0, 2, 0, 25, 0, (byte) -10, (byte) -1};  // 3x2 tiles, start 25,-10
        byte[] tiles = {0, 1, (byte) 0xFF, 2, 3, 4};
        Config.setTileLayer(4, header, tiles, new byte[6], sprite(), false, 16, 1, 1);
        assertArrayEquals(new int[] {3, 2, 60, 40, 0, 25, -10}, Config.layerGeometry[4]);
        // Any camera, inside the map or beyond any edge, draws only tiles that exist.
        int[] cams = {0, 0, 10, 10, 25, -10, -30, -30, -1000, 5, 100, 100, 59, 39};
        for (int i = 0; i < cams.length; i += 2) {
            Config.drawLayer(4, cams[i], cams[i + 1]);
        }
        Config.clearTileLayer(4);
        assertArrayEquals(new int[7], Config.layerGeometry[4]);
        Config.drawLayer(4, 0, 0);
        Config.drawLayer(2, 0, 0);           // layer 2 is never added
        // Level 0's layer 0 as loadMap builds it from the level pack: 24 x 16 tiles of 20 px.
        GameCanvas.openResourceFile("/11");
        Config.setTileLayer(0, GameCanvas.getEntryBytes(4), GameCanvas.getEntryBytes(2), GameCanvas.getEntryBytes(3), sprite(), false, 16, 0, 0);
        assertArrayEquals(new int[] {24, 16, 480, 320, 0, 0, 0}, Config.layerGeometry[0]);
        Config.drawLayer(0, 120, 0);
    }
}
