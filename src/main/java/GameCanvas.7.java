/*
 * Runs the per-frame logic for a Canvas-based game. updateFrame advances world objects, scripts
 * and HUD layer icons. renderFrame then draws the scene, health and counter bars, item icons, a
 * one-frame text overlay and black fade bars onto the shared screenGraphics. Nearly all state is
 * static, so every helper reads and writes the same fields, such as slot bitmasks, camera offsets
 * and fade levels. A small table of parallel arrays, keyed by String identity, remembers per-text
 * scroll positions and timestamps for marquee text. Sound helpers map action ids to triples in
 * AudioData.actionEntries, route them to Config audio channels and swallow playback errors.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas implements LayoutConstants, SpriteData, GameConstants, TextConstants, MenuConstants, Runnable, InputConstants, AudioData {
    public static int elapsedFrames;
    public static int tickCount;
    private static int[] valueTable;
    private static int[] indexTable;
    private static byte[] byteTable;
    private static int[] offsetTable;
    private static byte[] tileData;
    private static int[] lengthTable;
    private static String statusText;
    private static short[][][] widgetLayouts;
    private static FontRenderer[] images2;
    private static short[][] collisionMap;
    private static boolean started;
    /**
     * Parallel arrays indexed by slot: keyNames holds the key, keyTimes the last tick it was
     * touched, keyStartTimes when its scroll cycle restarted and keyValues its last drawn x.
     * Lookups stop at the first null or empty name, so slots are filled from 0 upward.
     */
    private static int[] keyTimes;
    private static String[] keyNames;
    private static int[] keyStartTimes;
    private static int[] keyValues;
    /**
     * Next slot given to a new key. putTimestamp and putValue share it and wrap it to 0 at the
     * array end, which overwrites the earliest slots.
     */
    private static int nextKeySlot;
    /**
     * Pixels subtracted from a marquee's stored x on each draw.
     */
    private static int scrollOffset;
    /**
     * Ticks after which drawMarqueeText treats a stored start time as stale.
     */
    private static int maxAge;
    private static boolean musicOn;
    private static boolean configured;
    private static boolean fxFlag;
    /**
     * Per audio channel, the third actionEntries value of the sound last started there;
     * playSoundEffect compares new requests against it.
     */
    private static int[] trackVersions;
    /**
     * Bitset: markFlag sets bit flag + currentLevel, isFlagFull tests the eight bits starting at
     * flag, and isFlagSet tests a single bit.
     */
    private static int colorMask;
    private static byte configByteA;
    /**
     * Bitmask read by isSlotActive; each bit picks HUD variants in updateFrame and renderFrame.
     */
    private static byte activeSlots;
    public static int[] itemCounts;
    private static byte flags;
    public static boolean debugMode;
    private static int[] auxBuffer;
    private static int[] defaultItems;
    private static byte[] keyMap;
    public static boolean forceExit;
    private static int lastDirection;
    private static boolean needsRefresh;
    /**
     * fadeLevel moves toward fadeTarget by at most 20 per rendered frame and gives the height of
     * the black top and bottom bars.
     */
    private static int fadeTarget;
    private static int fadeLevel;
    private static int effectTimer;
    public static FontRenderer[] fonts;
    public static int currentLevel;
    private static boolean hudVisible;
    public static boolean dirtyFlag;
    public static boolean restoreRequested;
    private static GameObject activeScene;
    /**
     * Horizontal HUD slide offsets: cameraMinX ranges from -40 to 0 and cameraMaxX from 0 to 40,
     * and renderFrame moves each by 8 per frame.
     */
    private static int cameraMinX;
    private static int cameraMaxX;
    public static boolean cameraLocked;
    public static int animPhase;
    public static int extraRows;
    private static boolean initialized;
    private static boolean menuClosed;
    public static Config layerA;
    private static Config layerB;
    private static Config layerC;
    private static Config layerD;
    public static boolean exitRequested;
    public static String loadingText;
    public static Graphics screenGraphics = null;
    private static long lastTickTime;
    private static boolean suspended;
    static int screenWidth2 = 240;
    static int screenHeight2 = 320;
    private static Display display;
    static int frameDelta;
    private static Hashtable imageCache;
    private static long vibrateUntil;
    static int[][] effectParams;
    private static int cursorX;
    private static int cursorY;
    private static int offscreenH;
    private static int offscreenClipX;

    // Stores the current tick for the given key (keys are compared by identity).
    private static void putTimestamp(String key) {
        // A new key takes slot nextKeySlot, which wraps to 0 when the table is full; an existing
        // key only has its time refreshed in place.
        if (indexOfKey(key) == -1) {
            if (nextKeySlot >= keyTimes.length) {
                nextKeySlot = 0;
            }
            keyTimes[nextKeySlot] = tickCount;
            keyNames[nextKeySlot] = key;
            nextKeySlot++;
            return;
        }
        int index = indexOfKey(key);
        keyTimes[index] = tickCount;
        keyNames[index] = key;
    }

    /**
     * Uses the same slot scheme as putTimestamp but writes keyValues. A key stored by either
     * method has one shared slot, so both arrays describe the same text.
     */
    private static void putValue(String key, int value) {
        if (indexOfKey(key) == -1) {
            if (nextKeySlot >= keyValues.length) {
                nextKeySlot = 0;
            }
            keyValues[nextKeySlot] = value;
            keyNames[nextKeySlot] = key;
            nextKeySlot++;
            return;
        }
        int index = indexOfKey(key);
        keyValues[index] = value;
        keyNames[index] = key;
    }

    /**
     * Returns the restart tick recorded for key, or -1 when the key is absent; only
     * drawMarqueeText's wrap-around branch writes keyStartTimes.
     */
    private static int getStartTime(String key) {
        for (int i = 0; i < keyTimes.length && keyNames[i] != null && keyNames[i].length() > 0; i++) {
            if (keyNames[i] == key) {
                return keyStartTimes[i];
            }
        }
        return -1;
    }

    /**
     * Linear scan by reference equality, so an equal string held in a different object is not
     * found and gets its own slot.
     */
    private static int indexOfKey(String key) {
        for (int i = 0; i < keyTimes.length && keyNames[i] != null && keyNames[i].length() > 0; i++) {
            if (keyNames[i] == key) {
                return i;
            }
        }
        return -1;
    }

    // Draws text inside a layout box, scrolling it horizontally when it does not fit.
    private static void drawMarqueeText(String text, int layoutGroup, int layoutIndex, int reservedA, int reservedB, int color) {
        // Layout entries used: 2 is x, 3 y, 5 width, 6 height and 7 the font flag (0 picks font
        // 66, otherwise 67); 8 is the default color, and 9 and 10 are passed through to drawText.
        short[] layout;
        short x = (layout = widgetLayouts[layoutGroup][layoutIndex])[2];
        short y = layout[3];
        short width = layout[5];
        short height = layout[6];
        short fontFlag = layout[7];
        int fontIndex = fontFlag == 0 ? 66 : 67;
        int textWidth;
        if (text == null) {
            textWidth = 0;
        } else {
            fonts[fontIndex].layoutText(text, null);
            // FontRenderer.lastWidth is static, so it must be read right after layoutText, before
            // another layout call replaces it.
            textWidth = FontRenderer.lastWidth;
        }
        // Fetches the stored x for this text, or -1 when it has no slot yet; that -1 then serves
        // as its starting x.
        int slot = 0;
        int position;
        while (true) {
            if (slot >= keyTimes.length || keyNames[slot] == null || keyNames[slot].length() <= 0) {
                position = -1;
                break;
            }
            if (keyNames[slot] == text) {
                position = keyValues[slot];
                break;
            }
            slot++;
        }
        // Same as textWidth > width; text that fits is drawn without scrolling by drawTextField at
        // the end.
        if (x + textWidth > x + width) {
            // The text still reaches past the right edge. Its timestamp is refreshed only when the
            // stored stamp lies ahead of tickCount.
            if (position + textWidth > x + width) {
                int now = tickCount;
                int i = 0;
                while (true) {
                    int stamp;
                    if (i < keyTimes.length && keyNames[i] != null && keyNames[i].length() > 0) {
                        if (keyNames[i] != text) {
                            i++;
                            continue;
                        }
                        stamp = keyTimes[i];
                    } else {
                        stamp = -1;
                    }
                    if (now - stamp < 0) {
                        putTimestamp(text);
                    }
                    break;
                }
            } else if (position + textWidth < x) {
                if (tickCount - getStartTime(text) < 0 || getStartTime(text) < 0 || tickCount - getStartTime(text) > maxAge) {
                    int found;
                    if ((found = indexOfKey(text)) != -1) {
                        keyStartTimes[found] = tickCount;
                        keyNames[found] = text;
                    }
                }
                position = x + width;
                putTimestamp(text);
            }
            // Example: box x 10, width 100, text width 150, scrollOffset 2. An unknown text starts
            // at -1 and is drawn at -3, -5 and so on. Once its stored x plus 150 drops below 10,
            // the next call restarts it at 110 and draws it at 108.
            int drawX = position - scrollOffset;
            // Clips to the box so the overflowing parts are hidden, then restores the full-screen
            // clip for later drawing.
            setClipRect(screenGraphics, x, y, width, height);
            drawText(text, drawX, y, layout[5], layout[6], layout[10], layout[9], layout[7], color < 0 ? (int) layout[8] : color, false);
            setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            // Stores the drawn x so the next call continues from it; a text without a slot gets
            // one here.
            putValue(text, drawX);
            return;
        }
        drawTextField(text, widgetLayouts[layoutGroup][layoutIndex], 0, 0, color, false);
    }

    // Draws a small filled triangle; direction 0/1 point up/down, 2 left, others right.
    private static void drawArrow(int x, int y, int direction, int reserved) {
        // Each pass draws one line, shrinks it by a pixel at both ends and steps away from the
        // base. The 11-pixel base narrows over six lines to a one-pixel tip five pixels away.
        if (direction != 0 && direction != 1) {
            int column = x;
            int top = y - 5;
            int bottom = y + 5;
            while (top <= bottom) {
                drawLineSoft(screenGraphics, column, top, column, bottom);
                top++;
                bottom--;
                column += direction == 2 ? -1 : 1;
            }
        } else {
            int left = x - 5;
            int right = x + 5;
            int row = y;
            while (left <= right) {
                drawLineSoft(screenGraphics, left, row, right, row);
                left++;
                right--;
                row += direction == 0 ? -1 : 1;
            }
        }
    }

    /**
     * actionEntries holds three ints per id: sound, channel, and a value recorded per channel in
     * trackVersions. While the channel is busy, a request is dropped unless its value is lower
     * than the recorded one.
     */
    public static void playSoundEffect(int id) {
        int channel = AudioData.actionEntries[id * 3 + 1];
        // With the vertical HUD, id 36 is forced onto channel 2.
        if (isVerticalHud() && id == 36) {
            channel = 2;
        }
        try {
            if (Config.isChannelBusy(channel) && AudioData.actionEntries[id * 3 + 2] >= trackVersions[channel]) {
                return;
            }
            try {
                if (musicOn) {
                    Config.play(channel, AudioData.actionEntries[id * 3], 1, 100, AudioData.actionEntries[id * 3 + 2]);
                    trackVersions[channel] = AudioData.actionEntries[id * 3 + 2];
                }
            } catch (Exception exception) {
                try {
                    int sound = AudioData.actionEntries[id * 3];
                    Config.loadSounds("/3", sound, true);
                    restoreDefaults();
                } catch (Exception exception2) {
                    return;
                }
            }
        } catch (Exception exception) {}
    }

    /**
     * Frees channel 0 first so the new track replaces the old one; loop true passes 0 as the loop
     * count to playTrack, false passes 1.
     */
    private static void startMusic(int id, boolean loop) {
        Config.releaseChannel(0, true);
        playTrack(id, loop ? 0 : 1);
    }

    private static void playTrack(int id, int loops) {
        try {
            // Plays only when configured is set, whereas playSoundEffect checks musicOn instead;
            // errors are ignored.
            if (configured) {
                Config.play(0, AudioData.actionEntries[id * 3], loops, 100, AudioData.actionEntries[id * 3 + 2]);
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void stopTrack(int id) {
        try {
            Config.stopChannel(id);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Stops channels 0 to 2 in turn; stopTrack swallows errors, so a failure on one channel does
     * not skip the others.
     */
    private static void stopAllTracks() {
        stopTrack(0);
        stopTrack(1);
        stopTrack(2);
    }

    private static boolean isTrackPlaying(int id) {
        try {
            if (!configured) {
                return false;
            }
            // True only when channel 0 is busy with the sound of the first actionEntries triple.
            if (Config.isChannelBusy(0) && Config.getPlayingSound(0) == AudioData.actionEntries[0]) {
                return true;
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    private static void vibrateIfDue(int duration) {
        // Vibrates for 300 ms when fxFlag is on, then ignores calls until lastTickTime passes the
        // stored time plus 200 ms.
        if (fxFlag && vibrateUntil < lastTickTime) {
            display.vibrate(300);
            vibrateUntil = lastTickTime + 200L;
        }
    }

    /**
     * Draws one frame in a fixed order: optional HUD effect setup, pending scene, status bars for
     * the current HUD layout, the one-shot text overlay, and last the fade bars, which therefore
     * cover everything else.
     */
    private void renderFrame() {
        setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
        // The effect setup runs once until dirtyFlag is reset, or again when restoreRequested asks
        // for flag 0 to be cleared instead of set.
        if (hudVisible && (!dirtyFlag || restoreRequested)) {
            dirtyFlag = true;
            int width = LayoutConstants.screenWidth;
            int height = LayoutConstants.screenHeight;
            cursorX = 0;
            cursorY = 0;
            offscreenH = width;
            offscreenClipX = height;
            if (restoreRequested) {
                clearFlag(0, false);
                restoreRequested = false;
            } else {
                effectParams[0][0] = 1;
                effectParams[0][1] = 112640;
                effectParams[0][2] = 0;
                effectParams[0][3] = 0;
                setFlag(0, false);
            }
            drawScrollingBands(screenGraphics);
            updateEffects(frameDelta);
        }
        GameObject.beginFrame();
        GameObject scene;
        // activeScene is drawn at most once, because it is cleared after rendering.
        if ((scene = activeScene) != null) {
            if (scene.hasFlag(32) || scene.hasFlag(4096)) {
                activeScene = null;
            }
            activeScene.render(14, -1, -1);
            activeScene = null;
        }
        // animPhase values 3 and 4 out of every five use font variant 1. When the counter is
        // stopped at -1, Java's remainder is -1, so variant 0 stays.
        if (animPhase % 5 > 2) {
            fonts[54].setVariant(1);
        } else {
            fonts[54].setVariant(0);
        }
        if (!exitRequested && fadeTarget <= 0) {
            setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            if (isVerticalHud()) {
                if (GameObject.boss != null && GameObject.boss.getHealth() > 0 && !hasActiveScripts()) {
                    GameObject.updateBossBar();
                }
                // While cameraLocked, both offsets close in by 8 per frame until cameraMinX
                // reaches 0, which zeroes both and unlocks. Otherwise they open by 8 up to -40 and
                // 40, taking five frames from 0.
                if (cameraLocked) {
                    cameraMaxX -= 8;
                    if ((cameraMinX += 8) >= 0) {
                        cameraMinX = 0;
                        cameraMaxX = 0;
                        cameraLocked = false;
                    }
                } else {
                    cameraMinX -= 8;
                    cameraMaxX += 8;
                    if (cameraMinX <= -40) {
                        cameraMinX = -40;
                    }
                    if (cameraMaxX >= 40) {
                        cameraMaxX = 40;
                    }
                }
                // Only the negative or positive side is used, so the left bars only slide left and
                // the right counters only slide right.
                int x1Left = cameraMinX > 0 ? 0 : cameraMinX;
                int x1Right = cameraMaxX < 0 ? 0 : cameraMaxX;
                // Health values are divided by 64 to pick frames; for example, a health of 192
                // gives 3 and draws frame 30.
                int maxHealth = GameObject.player.getMaxHealth() / 64 - 5;
                fonts[54].drawFrame(screenGraphics, maxHealth + 22, x1Left + 0, 210, 0, 0, 0);
                int health;
                if ((health = GameObject.player.getHealth() / 64) > 0) {
                    fonts[54].drawFrame(screenGraphics, health + 27, x1Left + 0, 210, 0, 0, 0);
                }
                if (animPhase % 5 > 2) {
                    // On blinking phases, extraRows more segments are drawn 5 pixels apart above
                    // the current health level.
                    for (int i = 0; i < extraRows; i++) {
                        if (health + i >= 0) {
                            fonts[54].drawFrame(screenGraphics, 28, x1Left + 0, 210 - (health + i) * 5, 0, 0, 0);
                        }
                    }
                }
                if (GameObject.isExtraBarShown() && GameObject.player.stats[37] >= 64) {
                    int extra = GameObject.player.stats[37] / 64;
                    fonts[54].drawFrame(screenGraphics, extra + 27, x1Left + 40, 210, 0, 0, 0);
                }
                // Slot 0 switches the counter to a value/total pair, with the total taken from
                // frameDurations for the current level.
                if (isSlotActive(0)) {
                    GameObject.drawIcon(fonts[54], 13, 135, x1Right + 290, 0, -1);
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 180, x1Right + 290, 0, true);
                    fonts[67].drawString(screenGraphics, "/", 200, x1Right + 290, 20);
                    fonts[67].drawNumber(screenGraphics, SpriteData.frameDurations[currentLevel], 10, 0, 215, x1Right + 290, 0, true);
                } else {
                    GameObject.drawIcon(fonts[54], 1, 135, x1Right + 290, 0, -1);
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 205, x1Right + 290, 0, true);
                }
                // Draws item icons 30 pixels apart for slots that are both active and owned in the
                // current level.
                for (int i = 0; i < 4; i++) {
                    if (isSlotActive(i) && isItemOwned(i)) {
                        images2[2].drawFrameAt(screenGraphics, 10 + (i << 1), 0, 32 + i * 30, x1Right + 290, 0, 0, 0);
                    }
                }
                GameObject.player.render(14, -1, -1);
            } else {
                // The horizontal layout uses only the negative part of cameraMaxX, which shifts
                // all layers and bars up together.
                int shakeY = cameraMaxX > 0 ? 0 : cameraMaxX;
                layerA.x = 0;
                layerA.y = shakeY;
                layerB.x = 0;
                layerB.y = shakeY;
                layerC.x = 0;
                layerC.y = shakeY;
                layerD.x = 150;
                layerD.y = shakeY + 5;
                int maxHealth = GameObject.player.getMaxHealth() / 64 - 5;
                if (GameObject.player.hasState(1)) {
                    fonts[54].drawFrame(screenGraphics, 39, 0, shakeY + 0, 0, 0, 0);
                } else {
                    fonts[54].drawFrame(screenGraphics, maxHealth + 0, 0, shakeY + 0, 0, 0, 0);
                }
                int health;
                if ((health = GameObject.player.getHealth() / 64) > 0) {
                    if (GameObject.player.hasState(1)) {
                        fonts[54].drawFrame(screenGraphics, health + 9, 0, shakeY + 0, 0, 0, 0);
                    } else {
                        fonts[54].drawFrame(screenGraphics, health + 9, 0, shakeY + 0, 0, 0, 0);
                    }
                }
                if (animPhase % 5 > 2) {
                    for (int i = 0; i < extraRows; i++) {
                        if (health + i >= 0) {
                            fonts[54].drawFrame(screenGraphics, 10, (health + i) * 6, shakeY + 0, 0, 0, 0);
                        }
                    }
                }
                if (menuClosed) {
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 195, shakeY + 5, 0, true);
                    fonts[67].drawString(screenGraphics, "/", 213, shakeY + 5, 20);
                    if (currentLevel >= 0 && currentLevel < 8) {
                        fonts[67].drawNumber(screenGraphics, SpriteData.frameDurations[currentLevel], 10, 0, 220, shakeY + 5, 0, true);
                    }
                } else {
                    fonts[67].drawNumber(screenGraphics, GameObject.player.stats[53], 10, 0, 210, shakeY + 5, 0, true);
                }
                layerD.draw();
                for (int i = 0; i < 4; i++) {
                    if (isSlotActive(i) && isItemOwned(i)) {
                        images2[2].drawFrameAt(screenGraphics, 10 + (i << 1), 0, 60 + i * 30, 295 - shakeY, 0, 0, 0);
                    }
                }
                // Icon 12 on layerA is an animation that reverts to icon 7 once finished. Levels
                // 4, 6 and 7 show layerC with either frame 97 or the stats[37] value, level 2
                // shows no layer, and other levels show layerA.
                if (layerA.iconId == 12) {
                    if (layerA.isAnimationDone()) {
                        layerA.setIcon(7, -1);
                    }
                    layerB.draw();
                    layerA.draw();
                } else if (currentLevel != 4 && currentLevel != 6 && currentLevel != 7) {
                    if (currentLevel != 2) {
                        layerA.draw();
                    }
                } else {
                    layerC.draw();
                    if (initialized) {
                        fonts[54].drawFrame(screenGraphics, 97, 0, shakeY + 0, 0, 0, 0);
                    } else {
                        fonts[67].drawNumber(screenGraphics, GameObject.player.stats[37], 10, 0, 55, shakeY + 21, 0, true);
                    }
                }
                GameObject.player.render(14, -1, -1);
            }
        }
        // The overlay flag is cleared before drawing, so loadingText appears for one frame per
        // request. The text wraps at 220 pixels, and any error is ignored.
        if (exitRequested) {
            exitRequested = false;
            try {
                FontRenderer font;
                short[] lines = (font = fonts[67]).wrapText(loadingText, 220, true);
                fillPanel(0, 0, LayoutConstants.screenWidth, 110, -16777216, 0, 32);
                font.drawWrappedText(screenGraphics, loadingText, lines, 10, 10, 0, 999, 20, -1);
            } catch (Exception exception) {}
        }
        if (fadeTarget > 0) {
            // Steps by 20 and snaps once within 20: going from 0 toward 90, the level reads 20,
            // 40, 60, 80 and then 90.
            if (fadeTarget != fadeLevel) {
                int diff;
                if ((diff = fadeTarget - fadeLevel) > -20 && diff < 20) {
                    fadeLevel = fadeTarget;
                } else {
                    fadeLevel += diff > 0 ? 20 : -20;
                }
            }
            setClipRect(screenGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            // Black bars of height fadeLevel are drawn at the top and bottom of the board.
            if (fadeLevel > 0) {
                screenGraphics.setColor(0);
                fillRectSoft(screenGraphics, 0, 0, LayoutConstants.boardWidth, fadeLevel);
                fillRectSoft(screenGraphics, 0, LayoutConstants.boardHeight - fadeLevel, LayoutConstants.boardWidth, fadeLevel);
            }
        }
    }

    /**
     * Advances one tick: preUpdate, cheat handling and the update counter always run. Active
     * scripts take over and disable controls; otherwise a pending effectTimer switches to refresh
     * mode once.
     */
    private void updateFrame() {
        GameObject.preUpdate();
        handleCheatCodes();
        GameObject.updateCount++;
        if (hasActiveScripts()) {
            GameObject.controlsEnabled = false;
            if (isVerticalHud()) {
                cameraLocked = false;
            }
            runScriptStep();
        } else if (!needsRefresh && effectTimer > 0) {
            needsRefresh = true;
            runPendingFor(effectTimer);
            if (lastDirection >= 0) {
                startScript(lastDirection, false, false, true);
                lastDirection = -1;
            }
        }
        // Debug mode forces refresh mode and an extra updateWorld call on every frame.
        if (debugMode) {
            needsRefresh = true;
            GameObject.updateWorld(0);
        }
        if (!needsRefresh) {
            if (hudVisible) {
                updateEffects(frameDelta);
            }
            GameObject.updateAll();
            // Layer icons follow the slot bits each tick: slot 3 picks the layerA and layerB
            // variants, slot 2 sets layerC and initialized, and slot 0 sets layerD and menuClosed.
            // layerA is left alone while it shows icon 12.
            if (layerA.iconId != 12) {
                if (isSlotActive(3)) {
                    layerA.setIcon(9, -1);
                } else {
                    layerA.setIcon(7, -1);
                }
            }
            if (isSlotActive(3)) {
                layerB.setIcon(8, -1);
            } else {
                layerB.setIcon(6, -1);
            }
            if (isSlotActive(2)) {
                initialized = true;
                layerC.setIcon(10, -1);
            } else {
                initialized = false;
                layerC.setIcon(11, -1);
            }
            if (isSlotActive(0)) {
                menuClosed = true;
                layerD.setIcon(13, -1);
            } else {
                menuClosed = false;
                layerD.setIcon(1, -1);
            }
            layerA.update(frameDelta);
            layerB.update(frameDelta);
            layerC.update(frameDelta);
            layerD.update(frameDelta);
            // animPhase counts up to 16 and then stops at -1; setting it to 0 or more starts
            // another run.
            if (animPhase >= 0) {
                if (animPhase > 15) {
                    animPhase = -1;
                } else {
                    animPhase++;
                }
            }
        } else {
            GameObject.updateWorld(0);
            GameObject.postUpdate();
        }
        // forceExit runs all remaining script steps in this frame, stopping early if forceExit is
        // cleared during a step, then updates all objects.
        if (forceExit) {
            while (hasActiveScripts() && forceExit) {
                runScriptStep();
            }
            isKeyHeld(19);
            forceExit = false;
            GameObject.updateAll();
        }
    }

    /**
     * Sets bit flag + currentLevel, since '+' binds tighter than '<<'. When that completes the
     * eight bits starting at flag, bit flag / 8 is set in flags and configByteA. Example: flag 8
     * on level 3 sets bit 11, and once bits 8 to 15 are all set, bit 1 is recorded.
     */
    private static void markFlag(int flag) {
        if (!isFlagFull(flag)) {
            colorMask |= 1 << flag + currentLevel;
            if (isFlagFull(flag)) {
                flags |= 1 << flag / 8;
                configByteA |= 1 << flag / 8;
            }
        }
    }

    private static boolean isFlagFull(int flag) {
        // True when the eight bits starting at flag are all set.
        if ((colorMask >> flag & 0xff) == 255) {
            return true;
        }
        return false;
    }

    private static boolean isSlotMarked(int slot) {
        // Tests bit slot of configByteA, the per-group record that markFlag fills.
        if ((configByteA & 1 << slot) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isSlotActive(int slot) {
        if ((activeSlots & 1 << slot) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isItemOwned(int item) {
        // Ownership is a per-level bitmask in frameIndices; outside levels 0 to 7 nothing counts
        // as owned.
        if (currentLevel >= 0 && currentLevel <= 7) {
            if ((SpriteData.frameIndices[currentLevel] & 1 << item) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isFlagSet(int flag) {
        if ((colorMask & 1 << flag) != 0) {
            return true;
        }
        return false;
    }
}
