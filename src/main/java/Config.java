import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Three parts under one name: instances play one sprite animation; the statics hold the tile
 * layers of a level and the three sound channels.
 */
final class Config implements PlayerListener {

    // ---- Animation player ----

    private final FontRenderer sprite;
    public int x;
    public int y;
    /** Current animation, -1 before the first setAnimation. */
    public int animId = -1;
    /** Current aframe of animId. */
    public int frameIndex;
    private int loops;
    private int ticks;
    private boolean done;

    Config(FontRenderer sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /**
     * Called every frame with the same id: restarts only when the id changes or the last run has
     * ended. loops -1 plays forever, n >= 1 plays n runs and holds the last aframe.
     */
    public void setAnimation(int anim, int loops) {
        if (anim != animId || done) {
            animId = anim;
            this.loops = loops;
            frameIndex = 0;
            ticks = 0;
            done = false;
        }
    }

    /** Steps one aframe once it has lasted its duration, counted in calls (dt is not used). */
    public void update(int dt) {
        if (animId < 0 || done || ++ticks < sprite.getFrameTime(animId, frameIndex)) {
            return;
        }
        ticks = 0;
        if (++frameIndex < sprite.getAnimLength(animId)) {
            return;
        }
        if (loops > 0 && --loops == 0) {
            frameIndex--;
            done = true;
        } else {
            frameIndex = 0;
        }
    }

    public void draw() {
        if (animId >= 0) {
            sprite.drawAnimFrame(GameCanvas.screenGraphics, animId, frameIndex, x, y, 0, 0, 0);
        }
    }

    /** True once a run of loops >= 1 has shown its last aframe; never for loops -1. */
    public boolean isAnimationDone() {
        return done;
    }

    public void setFrame(int aframe) {
        frameIndex = aframe;
        ticks = 0;
    }

    public int getFrame() {
        return frameIndex;
    }

    // ---- Tile layers (0..4) ----
    //
    // setTileLayer(layer, header, tileFrames, tileFlags, ...) reads:
    //   header: s16le cols, s16le rows, s16le startX, s16le startY (pixels)
    //   tileFrames: cols * rows bytes, row by row: tile frame of the layer sprite, 0xFF = no tile
    //   tileFlags: cols * rows bytes: draw flags of each tile, passed to drawFrame
    // The boolean and the three ints of setTileLayer are not used by this build.

    /** Per layer: [0] cols, [1] rows, [2] width, [3] height (pixels), [5] startX, [6] startY. */
    static int[][] layerGeometry = new int[5][7];
    private static byte[][] layerTiles = new byte[5][];
    private static byte[][] layerFlags = new byte[5][];
    private static FontRenderer[] layerSprites = new FontRenderer[5];
    private static int viewW, viewH, tileW, tileH;

    static void init(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        viewW = viewWidth;
        viewH = viewHeight;
        tileW = tileWidth;
        tileH = tileHeight;
        for (int i = 0; i < 5; i++) {
            clearTileLayer(i);
        }
    }

    static void setTileLayer(int layer, byte[] header, byte[] tileFrames, byte[] tileFlags, FontRenderer tiles, boolean flag, int n, int p, int q) {
        int[] cfg = layerGeometry[layer];
        cfg[0] = header[0] & 255 | header[1] << 8;
        cfg[1] = header[2] & 255 | header[3] << 8;
        cfg[2] = cfg[0] * tileW;
        cfg[3] = cfg[1] * tileH;
        cfg[5] = header[4] & 255 | header[5] << 8;
        cfg[6] = header[6] & 255 | header[7] << 8;
        layerTiles[layer] = tileFrames;
        layerFlags[layer] = tileFlags;
        layerSprites[layer] = tiles;
    }

    static void clearTileLayer(int layer) {
        layerGeometry[layer] = new int[7];
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerSprites[layer] = null;
    }

    /** Draws the tiles of layer that the view shows with its top-left at (cameraX, cameraY). */
    static void drawLayer(int layer, int cameraX, int cameraY) {
        byte[] tiles = layerTiles[layer];
        if (tiles == null) {
            return;
        }
        int cols = layerGeometry[layer][0];
        int col0 = Math.max(0, cameraX / tileW);
        int col1 = Math.min(cols, (cameraX + viewW + tileW - 1) / tileW);
        int row1 = Math.min(layerGeometry[layer][1], (cameraY + viewH + tileH - 1) / tileH);
        for (int row = Math.max(0, cameraY / tileH); row < row1; row++) {
            for (int col = col0; col < col1; col++) {
                int i = row * cols + col;
                if (tiles[i] != -1) {
                    layerSprites[layer].drawFrame(GameCanvas.screenGraphics, tiles[i] & 255,
                            col * tileW - cameraX, row * tileH - cameraY, layerFlags[layer][i], 0, 0);
                }
            }
        }
    }

    // ---- Sound: 3 channels, one new Player per play (MicroEmulator players cannot restart) ----

    /** Master volume 0..100. */
    static int volume = 100;
    /** Sound bytes by id (null = not loaded). */
    static byte[][] sounds;
    private static final Player[] players = new Player[3];
    private static final int[] channelSound = new int[3];
    private static final int[] channelVolume = new int[3];
    private static final long[] fadeEnd = new long[3];
    private static final int[] fadeTime = new int[3];
    /** Receives the players' events (an instance only for the PlayerListener interface). */
    private static final Config listener = new Config(null, 0, 0);

    static void setVolume(int v) {
        volume = v;
        for (int ch = 0; ch < 3; ch++) {
            applyVolume(ch, channelVolume[ch]);
        }
    }

    static void allocateSounds(int n) {
        sounds = new byte[n][];
    }

    /** Keeps entry id of pack as sound id; never throws (a missing entry stays unloaded). */
    static void loadSound(String pack, int id, boolean b) {
        try {
            GameCanvas.openResourceFile(pack);
            sounds[id] = GameCanvas.getEntryBytes(id);
        } catch (Throwable t) {
        }
    }

    static boolean isSoundLoaded(int id) {
        return sounds[id] != null;
    }

    static void unloadSound(int id) {
        sounds[id] = null;
    }

    /**
     * Replaces what channel plays with sound id; loops 0 repeats forever. Throws when the sound
     * is not loaded; any failure of the player itself leaves the channel idle.
     */
    static void play(int channel, int id, int loops, int vol, int priority) {
        byte[] data = sounds[id];
        if (data == null) {
            throw new IllegalStateException();
        }
        stopChannel(channel);
        channelSound[channel] = id;
        channelVolume[channel] = vol;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.addPlayerListener(listener);
            players[channel] = p;
            applyVolume(channel, vol);
            if (loops == 0) {
                p.setLoopCount(-1);
            }
            p.start();
        } catch (Throwable t) {
            players[channel] = null;
        }
    }

    /** Busy from play until the player ends, stops or fails. */
    static boolean isChannelBusy(int channel) {
        return players[channel] != null;
    }

    static int getPlayingSound(int channel) {
        return players[channel] != null ? channelSound[channel] : -1;
    }

    static void stopChannel(int channel) {
        Player p = players[channel];
        players[channel] = null;
        fadeEnd[channel] = 0;
        try {
            p.close();
        } catch (Throwable t) {
        }
    }

    static void releaseChannel(int channel, boolean b) {
        stopChannel(channel);
    }

    /** Lowers the channel's volume over ms milliseconds (through update()), then stops it. */
    static void fadeOut(int channel, int ms) {
        fadeTime[channel] = ms;
        fadeEnd[channel] = System.currentTimeMillis() + ms;
    }

    /** Once per frame: advances the fades. */
    static void update() {
        long now = System.currentTimeMillis();
        for (int ch = 0; ch < 3; ch++) {
            if (fadeEnd[ch] != 0) {
                long left = fadeEnd[ch] - now;
                if (left <= 0) {
                    stopChannel(ch);
                } else {
                    applyVolume(ch, (int) (channelVolume[ch] * left / fadeTime[ch]));
                }
            }
        }
    }

    static void pause() {
        for (int ch = 0; ch < 3; ch++) {
            stopChannel(ch);
        }
    }

    /** Sets level * volume / 100 where the player has a VolumeControl (MicroEmulator's WAV player has none). */
    private static void applyVolume(int channel, int level) {
        try {
            ((VolumeControl) players[channel].getControl("VolumeControl")).setLevel(level * volume / 100);
        } catch (Throwable t) {
        }
    }

    /** Frees a channel whose player has ended, stopped, failed or closed. */
    public void playerUpdate(Player p, String event, Object data) {
        if (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event) || ERROR.equals(event)) {
            for (int ch = 0; ch < 3; ch++) {
                if (players[ch] == p) {
                    players[ch] = null;
                }
            }
        }
    }
}
