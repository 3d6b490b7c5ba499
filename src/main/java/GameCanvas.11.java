/*
 * Runs the game's main canvas: a state machine stepped one frame at a time, a byte-script command
 * interpreter, a list of tracked sprites, and the startup, visibility and touch hooks. Each call
 * to updateFrame2 first finishes any pending state switch. It then runs the entry, per-frame
 * update and paint steps through runState, and in overlay mode (fastMode2) it handles confirm and
 * cancel keys and draws a centred dialog box. executeCommand decodes little-endian operands from a
 * script buffer and acts on audio, objects, effects and player motion. Nearly all state is static
 * and shared with GameObject, Config and the font and image renderers.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {

    /**
     * State id that was current before the last switch; updateFrame2 sets it from frameCounter.
     */
    private static int previousState;
    /**
     * Id of the current state; runState calls act on it, and updateFrame2 replaces it with
     * nextState when a switch is pending.
     */
    public static int frameCounter;
    private static int nextState;
    /**
     * When set, the next updateFrame2 runs runState(3) on the old state and then moves to
     * nextState.
     */
    private static boolean stateChangePending;
    /**
     * When set, the next updateFrame2 resets tickCount and score and runs runState(0) once for the
     * current state.
     */
    private static boolean stateEntered;
    /**
     * Frames run since the current state was entered.
     */
    public static int tickCount;
    /**
     * Sum of frameDelta since the current state was entered; it is reset on every state entry.
     */
    private static int score;
    public static int pendingAction2;
    public static int pendingArg;
    private static int currentTrack;
    /**
     * Left softkey label: -1 draws nothing, -2 draws a green triangle, and any other value is a
     * string id for getString2.
     */
    private static int scrollTargetX;
    /**
     * Right softkey label, with the same encoding as scrollTargetX.
     */
    private static int scrollTargetY;
    private static boolean scrollEnabled;
    private static int[] levelData2;
    private static byte[] tileData;
    private static int pendingAction;
    /**
     * Overlay mode: when true, updateFrame2 handles keys 18 and 19 and paints the dialog box
     * instead of running the normal update and paint.
     */
    private static boolean fastMode2;
    private static boolean isActive;
    /**
     * Overlay layout: 0 draws titleText on one line, 1 draws statusText wrapped in a taller box
     * with a second icon.
     */
    private static int mode;
    private static int currentCommand;
    private static String statusText;
    private static int eventArg;
    private static boolean busy;
    private static int fontId;
    public static byte[] saveData;
    private static short[][][] frameData;
    private static FontRenderer[] images2;
    private static short[][] levelData;
    private static Config[] imageSets;
    private static boolean gameOver;
    private static boolean suspended;
    private static int visibilityState;
    private static byte configByte;
    private static byte flags;
    private boolean dirty;
    public static boolean dirty2;
    private static boolean actionTriggered;
    private static int[] dialogLineIndex;
    private static int[] dialogCharPos;
    private static byte[] byteTable;
    public static boolean forceExit;
    /**
     * Result of a script jump; -2 is checked before a label lookup, and the lookup is skipped in
     * that case, leaving -1.
     */
    private static int gotoTarget;
    /**
     * Effect slots: up to 20 rows of nine ints, where a row whose first entry is -1 is free.
     */
    private static int[][] effectTable;
    /**
     * Owner id taken from the last effect stored with target -1.
     */
    private static int effectOwner;
    /**
     * Capacity bound used when shifting models and colorBuffer down during removal.
     */
    private static int maxTracked;
    /**
     * Tracked objects; models, colorBuffer and spriteTotal form parallel arrays kept packed from
     * index 0.
     */
    private static GameObject[] models;
    /**
     * Per-slot id matched by removeSprite; entry j belongs to models[j].
     */
    private static int[] colorBuffer;
    private static int spriteTotal;
    public static FontRenderer[] fonts;
    private static String titleText;
    /**
     * Dialog clip width in three-hundredths of the screen width, so 300 gives the full width.
     */
    private static int cursorPage;
    private static short[] glyphWidths;
    private static boolean needsRedraw;
    public static int levelOffset;
    public static int playerX;
    public static int playerY;
    public static int rateC;
    private static int savedFloor;
    private static int touchEnabled;
    private static int difficultyFactor;
    public static int gunType;
    private static boolean hudVisible;
    public static boolean hudDirty;
    public static boolean hudRefresh;
    public static boolean hudPending;
    public static boolean exitRequested;
    public static Graphics screenGraphics = null;
    static int exitCode;
    private static boolean redrawPending;
    /**
     * Default canvas size used by the clear, clip and softkey code in updateFrame2.
     */
    static int screenWidth2 = 240;
    static int screenHeight2 = 320;
    private static Display display;
    private static boolean active;
    private static MIDlet midlet;
    private long lastFrameTime;
    static int frameDelta;
    private static long lastPaintTime;
    static GameCanvas instance;
    private static Hashtable imageCache;
    private static Hashtable keyDefaults;
    private static String lastMessage;
    private static int dirtyMask;

    // Runs one script command when k == l; always returns commandLength(i).
    private static int executeCommand(int i, byte[] abyte0, int j, int k, int l, GameObject gameobject, int i1) {
        int l2 = commandLength(i);
        if (k != l) {
            return l2;
        }
        switch (i) {
            // Jump: if gotoTarget is already -2, the label lookup is skipped and gotoTarget
            // becomes -1.
            case 101: {
                short label = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                if (gotoTarget != -2) {
                    gotoTarget = findLabel(label);
                } else {
                    gotoTarget = -1;
                }
                break;
            }

            // Audio: takes a sound id and a loop word. A loop word of 0 passes true to startMusic.
            // Negative ids stop channel 0 (-1) or channel 1 (-2), and other negatives do nothing.
            case 102: {
                short sound = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short loopFlag = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                if (sound < 0) {
                    if (sound == -1) {
                        stopAudio(0);
                    } else if (sound == -2) {
                        stopAudio(1);
                    }
                    break;
                }
                // Ids above 18 play as sound effects, which are skipped while forceExit is set.
                if (sound > 18) {
                    if (!forceExit) {
                        playSoundEffect(sound);
                    }
                    break;
                }
                // With forceExit set, the exact id is restarted on channel 0, with no random pick.
                if (forceExit) {
                    stopAudio(0);
                    startMusic(sound, loopFlag == 0);
                    break;
                }
                // Ids 8 to 18 form three groups (8 to 11, 12 to 16, 17 and 18). Each picks a track
                // from its group base plus randomInRange and records the pick in currentTrack. Ids
                // 0 to 7 play as given.
                if (sound >= 8 && sound <= 18) {
                    // Each group of tracks plays a random member of the group
                    int track;
                    switch (sound) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            track = 8 + randomInRange(0, 4);
                            currentTrack = track;
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            track = 12 + randomInRange(1, 5);
                            currentTrack = track;
                            break;
                        case 17:
                        case 18:
                            track = 17 + randomInRange(0, 2);
                            currentTrack = track;
                            break;
                        default:
                            track = sound;
                            break;
                    }
                    startMusic(track, loopFlag == 0);
                    break;
                }
                startMusic(sound, loopFlag == 0);
                break;
            }

            case 103:
                triggerGameOver();
                break;

            // Takes two shorts and a flag byte; the flag byte 0 passes true to setObjectParam.
            case 104: {
                short s1 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short s2 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                if (!forceExit) {
                    GameObject.setObjectParam(s1, s2, (abyte0[j] & 0xff) == 0);
                }
                break;
            }

            // Runs hitTest on three shorts and the layer 2 + levelOffset. On a hit it starts
            // action 18 and sets actionTriggered.
            case 105: {
                short s1 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short s2 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short s3 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                if (!forceExit && hitTest(s1, 2 + levelOffset, s2, s3)) {
                    startAction(18);
                    actionTriggered = true;
                }
                break;
            }

            // Passes four shorts to the given object's applyCommand, with the object itself as the
            // last argument.
            case 106: {
                short s1 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short s2 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short s3 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                gameobject.applyCommand(s1, s2, s3, (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8)), gameobject);
                break;
            }

            // Effect record of 22 operand bytes: id and type (2 each), paramA (4), target (2),
            // then paramB, paramC and paramD (4 each). It goes into the first free slot along with
            // GameObject.frameTime and the caller's i1. When all 20 slots are used, the record is
            // dropped.
            case 107: {
                short effectId = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short effectType = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                int paramA = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16)
                        + ((abyte0[j + 3] & 0xff) << 24);
                j += 4;
                short targetId = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                int paramB = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16)
                        + ((abyte0[j + 3] & 0xff) << 24);
                j += 4;
                int paramC = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16)
                        + ((abyte0[j + 3] & 0xff) << 24);
                j += 4;
                int paramD = (abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8) + ((abyte0[j + 2] & 0xff) << 16)
                        + ((abyte0[j + 3] & 0xff) << 24);
                // Store the effect in the first free slot
                for (int slot = 0; slot < 20; slot++) {
                    if (effectTable[slot][0] == -1) {
                        effectTable[slot][0] = effectId;
                        effectTable[slot][1] = effectType;
                        effectTable[slot][2] = paramA;
                        effectTable[slot][3] = targetId;
                        effectTable[slot][4] = paramB;
                        effectTable[slot][5] = paramC;
                        effectTable[slot][6] = paramD;
                        effectTable[slot][7] = GameObject.frameTime;
                        effectTable[slot][8] = i1;
                        if (targetId == -1) {
                            effectOwner = i1;
                        }
                        break;
                    }
                }
                break;
            }

            // Spawns an object of type -8 at the camera and widens its params to 10 entries,
            // copying the old ones first. arraycopy throws if the spawned params hold more than
            // 10. The first short is an id that links the object to the one found by findById.
            case 110: { // 'n'
                int cx, cy;
                cx = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                cy = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                int valueA = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                int valueB = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                int knife = (abyte0[j] & 0xff);
                GameObject hook = GameObject.spawn(-8, GameObject.cameraX, GameObject.cameraY);
                int newData[] = new int[10];
                System.arraycopy(hook.params, 0, newData, 0, hook.params.length);
                newData[6] = cy;
                newData[7] = valueA;
                newData[8] = valueB;
                newData[9] = knife;
                hook.params = newData;
                hook.linked = new GameObject[1];
                hook.linked[0] = GameObject.findById(cx);
                break;
            }

            // Destroys the object with the given id; ids of 0 or below, and ids that findById does
            // not resolve, are ignored.
            case 111: { // 'o'
                int hookId = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                GameObject hook2 = null;
                if (hookId > 0) {
                    hook2 = GameObject.findById(hookId);
                }
                if (hook2 != null) {
                    hook2.destroy();
                }
                break;
            }

            // With flag byte 1, the player gets action 262144/302 and the angle and distance from
            // (x, y) to its position, where position[2] is x and position[1] is y. An x of -1 uses
            // the player's own x, so only the vertical offset counts. Any other flag restores
            // action and frame from the player's getters.
            case 112: { // 'p'
                boolean flag2 = (abyte0[j] & 0xff) == 1;
                j++;
                int x = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                int y = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                if (flag2) {
                    GameObject.player.setAction(262144, 302);
                    int position[] = GameObject.player.getPosition(1);
                    if (x == -1) {
                        x = position[2];
                    }
                    GameObject.player.stateData[6] = GameObject.normalizeAngle(GameObject.angleOf(position[2] - x, position[1] - y));
                    GameObject.player.stateData[7] = GameObject.distanceOf(x - position[2], y - position[1]);
                } else {
                    GameObject.player.action = GameObject.player.getAction();
                    GameObject.player.actionFrame = GameObject.player.getActionFrame();
                }
                break;
            }

            // Fades channel 0 over 200 when it is playing and forceExit is clear; any exception
            // from Config is swallowed, so the script carries on.
            case 113:
                try {
                    if (Config.isPlaying(0) && !forceExit) {
                        Config.fadeOut(0, 200);
                    }
                } catch (Exception ex) {
                    // ignored
                }
                break;

            // Only stores the two shorts in pendingAction2 and pendingArg; nothing here acts on
            // them.
            case 114: {
                short es2 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                j += 2;
                short es3 = (short) ((abyte0[j] & 0xff) + ((abyte0[j + 1] & 0xff) << 8));
                pendingAction2 = es2;
                pendingArg = es3;
                break;
            }

            default:
                break;
        }
        return l2;
    }

    /**
     * Removes only the first entry whose colorBuffer id equals i, then stops. Before the entry is
     * dropped, the object's flag 65536 is cleared, and it stops being the active object.
     */
    private static void removeSprite(int i) {
        boolean flag = false;
        for (int j = 0; j < spriteTotal; j++) {
            if (colorBuffer[j] != i) {
                continue;
            }
            models[j].removeFlag(65536);
            if (models[j] == GameObject.activeObject) {
                GameObject.clearActive();
            }
            // homePosition packs a position: the high half is passed to setPosition unshifted, and
            // the low 16 bits give the other coordinate.
            if (models[j].homePosition != 0xFADEBEAD) {
                flag = models[j].hasFlag(0x400000);
                models[j].setPosition(models[j].getLayer(), models[j].homePosition & 0xffff0000, models[j].homePosition & 0xffff);
                // For the player with flag 0x400000, motion is reset, y is lifted by the ground
                // offset, and the animation steps back one frame. The player's action is reset to
                // 0x20000 when it was 0x20000 or 196608.
                if (models[j] == GameObject.player) {
                    if (flag) {
                        models[j].setMotion(-1);
                        int k1 = models[j].getGroundOffset();
                        models[j].setY(models[j].y - k1);
                        models[j].updateBounds();
                        models[j].animation.setFrame(models[j].animation.getFrame() - 1);
                    }
                    models[j].resetState();
                    if (GameObject.player.action == 0x20000 || GameObject.player.action == 196608) {
                        models[j].setAction(0x20000, 0);
                    }
                }
            } else if (models[j] == GameObject.player && GameObject.player.action != 0x20000) {
                int lastAction = GameObject.player.action;
            }
            // Shifts later entries down one place to keep both arrays packed. At index maxTracked
            // - 1 there is no next entry, so that slot is nulled instead.
            for (int k = j; k < spriteTotal; k++) {
                if (k != maxTracked - 1) {
                    models[k] = models[k + 1];
                    colorBuffer[k] = colorBuffer[k + 1];
                } else {
                    models[k] = null;
                    colorBuffer[k] = 0;
                    break;
                }
            }

            spriteTotal--;
            models[spriteTotal] = null;
            break;
        }

    }

    /**
     * Each pass removes an entry by the id of the last slot. removeSprite may remove an earlier
     * entry with the same id, but every pass shrinks spriteTotal by one, so the loop ends.
     */
    public static void clearSprites() {
        while (spriteTotal > 0) {
            removeSprite(colorBuffer[spriteTotal - 1]);
        }
        spriteTotal = 0;
    }

    /**
     * The arguments must be the MIDlet and its Display, or the casts throw ClassCastException. The
     * new canvas becomes the shared instance.
     */
    GameCanvas(Object obj, Object obj1) {
        instance = this;
        exitCode = -1;
        active = true;
        midlet = (MIDlet) obj;
        display = (Display) obj1;
        enterFullScreen();

        keyDefaults = new Hashtable();
        imageCache = new Hashtable();
        // Maps the MIDP key codes for 0 to 9 (48 to 57), '#' (35) and '*' (42), and three negative
        // codes, to the integers stored here.
        imageCache.put(new Integer(48), new Integer(6));
        imageCache.put(new Integer(49), new Integer(7));
        imageCache.put(new Integer(50), new Integer(1));
        imageCache.put(new Integer(51), new Integer(9));
        imageCache.put(new Integer(52), new Integer(3));
        imageCache.put(new Integer(53), new Integer(5));
        imageCache.put(new Integer(54), new Integer(4));
        imageCache.put(new Integer(55), new Integer(13));
        imageCache.put(new Integer(56), new Integer(2));
        imageCache.put(new Integer(57), new Integer(15));
        imageCache.put(new Integer(35), new Integer(17));
        imageCache.put(new Integer(42), new Integer(16));
        imageCache.put(new Integer(-6), new Integer(18));
        imageCache.put(new Integer(-7), new Integer(19));
        imageCache.put(new Integer(-8), new Integer(24));

        // Maps the negative key codes -1 to -5 to 1 to 5.
        keyDefaults.put(new Integer(-5), new Integer(5));
        keyDefaults.put(new Integer(-1), new Integer(1));
        keyDefaults.put(new Integer(-2), new Integer(2));
        keyDefaults.put(new Integer(-3), new Integer(3));
        keyDefaults.put(new Integer(-4), new Integer(4));

        lastPaintTime = System.currentTimeMillis();
        lastFrameTime = lastPaintTime;
        dirty = false;

        // Registers the number keys 2, 4, 6, 8 and 5 through setKeyMapping.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);

        // Starts in state 1 with stateEntered set, so the first updateFrame2 runs runState(0) for
        // it.
        frameCounter = 1;
        previousState = -1;
        nextState = -1;
        stateChangePending = false;
        stateEntered = true;
        tickCount = 0;
        score = 0;
    }

    /**
     * One frame: finish a pending switch, run entry if needed, update, advance counters, then
     * paint. A switch calls runState(3) while frameCounter still holds the old state, and calls
     * runState(0) only after frameCounter holds the new one.
     */
    private void updateFrame2() {
        if (stateChangePending) {
            runState(3);
            stateChangePending = false;
            previousState = frameCounter;
            frameCounter = nextState;
            nextState = -1;
            stateEntered = true;
        }
        if (stateEntered) {
            stateEntered = false;
            tickCount = 0;
            score = 0;
            runState(0);
        }

        int keyAction;
        if (fastMode2) {
            // While the overlay is up in states 6, 7 or 10, startMusic(0, true) is called on every
            // frame.
            if (frameCounter == 6 || frameCounter == 7 || frameCounter == 10) {
                startMusic(0, true);
            }
            keyAction = getHighestReleasedKey();
            // Key 18 confirms: pendingAction 3 and isActive are set, and in mode 1 eventArg is 1.
            // The click sound 34 is skipped when currentCommand is 30.
            if (mode == 1) {
                if (keyAction == 18) {
                    if (currentCommand != 30) {
                        playSoundEffect(34);
                    }
                    pendingAction = 3;
                    isActive = true;
                    eventArg = 1;
                }
            } else if (keyAction == 18) {
                if (currentCommand != 30) {
                    playSoundEffect(34);
                }
                pendingAction = 3;
                isActive = true;
            }
            // Key 19 cancels with eventArg 2, either in mode 1 while busy or whenever
            // currentCommand is 30. The && binds before ||.
            if ((mode == 1 && busy || currentCommand == 30) && keyAction == 19) {
                if (currentCommand != 30) {
                    playSoundEffect(33);
                }
                isActive = true;
                pendingAction = 3;
                eventArg = 2;
            }

            // If updateTransition ends the overlay, input is cleared before runState(1). The
            // state's update in that same frame then does not see this frame's keys.
            updateTransition(true);
            if (!fastMode2) {
                clearInputState();
                runState(1);
            }
        } else {
            runState(1);
        }

        tickCount++;
        score += frameDelta;

        Config.update();

        // The screen is cleared to black only when a redraw is requested.
        if (needsRedraw || redrawPending) {
            screenGraphics.setColor(0);
            fillRectSoft(screenGraphics, 0, 0, screenWidth2, screenHeight2);
        }

        if (fastMode2) {
            if (needsRedraw || redrawPending) {
                runState(2);

                // Centred clip: with width 240 and cursorPage 150, the width is 240*150/300 = 120
                // and the left edge is (240-120)>>1 = 60.
                int as3 = screenWidth2 * cursorPage / 300;
                setClipArea(screenGraphics, (screenWidth2 - as3) >> 1, 0, as3, screenHeight2);
                int yOff = LayoutOffsets.halfScreenOffset;
                // Box height is fontId + 32, plus 74 in mode 1. It is centred on halfScreenOffset
                // and filled with semi-transparent black under a white border.
                int as2 = fontId + 32;
                if (mode == 0) {
                    setAlphaColor(0xBB000000);
                    fillRectClipped(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (as2 >> 1), LayoutOffsets.bottomMargin, as2);
                    screenGraphics.setColor(-1);
                    drawRectSoft(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (as2 >> 1), LayoutOffsets.bottomMargin, as2);

                    fonts[67].drawSubstring(screenGraphics, titleText, screenWidth2 >> 1, yOff, 3, 0, titleText.length());
                    images2[2].paintFrame(screenGraphics, 2, 22, 296, 0, 0, 0);
                } else if (mode == 1) {
                    as2 += 74;
                    setAlphaColor(0xBB000000);
                    fillRectClipped(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (as2 >> 1), LayoutOffsets.bottomMargin, as2);
                    screenGraphics.setColor(-1);
                    drawRectSoft(screenGraphics, LayoutOffsets.centerOffsetY, LayoutOffsets.halfScreenOffset - (as2 >> 1), LayoutOffsets.bottomMargin, as2);
                    titleText = statusText;

                    glyphWidths = fonts[67].wrapText(titleText, LayoutOffsets.bottomMargin - 20, false);
                    fonts[67].drawWrapped(screenGraphics, titleText, glyphWidths, LayoutConstants.halfScreenWidth, LayoutConstants.halfScreenHeight, 0, 999, 3, -1, false);

                    images2[2].paintFrame(screenGraphics, 2, 22, 296, 0, 0, 0);

                    images2[2].paintFrame(screenGraphics, 34, 218, 296, 0, 0, 0);
                }

                // The overlay is drawn once per redraw request and then returns. Until another
                // request, overlay frames paint nothing further.
                needsRedraw = false;
                return;
            }
        } else {
            runState(2);
            // The softkey labels use font 67 with palette 2. The font's previous palette is
            // restored afterwards.
            if (fonts != null && fonts[67] != null) {
                int i = fonts[67].getPalette();
                fonts[67].setPalette(2);
                if (scrollTargetX != -1) {
                    if (scrollTargetX == -2) {
                        screenGraphics.setColor(0xff00);
                        fillTriangleWithEdges(screenGraphics, 1, screenHeight2 - 10, 10, screenHeight2 - 10, 5, screenHeight2 - 2);
                    } else {
                        // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM in MIDP Graphics, so the
                        // labels sit in the bottom corners.
                        fonts[67].drawString(screenGraphics, getString2(scrollTargetX), 3, screenHeight2 - 3, 36);
                    }
                }
                if (scrollTargetY != -1) {
                    if (scrollTargetY == -2) {
                        screenGraphics.setColor(0xff00);
                        fillTriangleWithEdges(screenGraphics, screenWidth2 - 10, screenHeight2 - 10, screenWidth2 - 2, screenHeight2 - 10, screenWidth2 - 5, screenHeight2 - 2);
                    } else {
                        fonts[67].drawString(screenGraphics, getString2(scrollTargetY), screenWidth2 - 3, screenHeight2 - 3, 40);
                    }
                }
                fonts[67].setPalette(i);
            }
        }
    }

    /**
     * Records whether track 0 was playing (0) or not (-1), so that showNotify can restart it. Then
     * initEngine and runState(5) run.
     */
    public final void hideNotify() {
        if (isTrackPlaying(0)) {
            visibilityState = 0;
        } else {
            visibilityState = -1;
        }
        initEngine();
        runState(5);
    }

    /**
     * Restarts looping track 0 only if it was playing when the canvas was hidden, then resumes and
     * runs runState(4).
     */
    public final void showNotify() {
        if (visibilityState == 0) {
            startMusic(0, true);
        }
        resume();
        runState(4);
    }

    /**
     * Reads application properties. A missing or bad property keeps the current value, so a later
     * name overrides an earlier one: PX and PY win over Px, pX and px.
     */
    private static void loadAppSettings() {
        try {

            playerX = getIntProperty("px", playerX);
            playerY = getIntProperty("py", playerY);

            playerX = getIntProperty("pX", playerX);
            playerY = getIntProperty("pY", playerY);

            playerX = getIntProperty("Px", playerX);
            playerY = getIntProperty("Py", playerY);

            playerX = getIntProperty("PX", playerX);
            playerY = getIntProperty("PY", playerY);

            rateC = getIntProperty("RC", rateC);
            rateC = getIntProperty("rc", rateC);

            // SL is stored one lower when positive, so 3 becomes 2, while 0 stays 0.
            savedFloor = getIntProperty("SL", savedFloor);
            if (savedFloor > 0) {
                savedFloor--;
            }
            touchEnabled = getIntProperty("SA", touchEnabled);
            difficultyFactor = getIntProperty("DF", difficultyFactor);
            gunType = getIntProperty("GUN", gunType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing property makes getAppProperty return null, so trim throws. Non-numeric text makes
     * parseInt throw. Both cases are caught and return defaultValue.
     */
    private static int getIntProperty(String propertyName, int defaultValue) {
        try {
            String value = ((MIDlet) GloftTDKM.instance).getAppProperty(propertyName).trim();
            if (value == "null") {
                return defaultValue;
            }
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Drags and presses go to the same handler, so a drag is handled as a stream of presses.
     */
    protected final void pointerDragged(int i, int j) {
        handlePointer(i, j);
    }

    protected final void pointerPressed(int i, int j) {
        handlePointer(i, j);
    }

    private static void handlePointer(int x, int y) {
        if (touchEnabled != 0) {
            int camX = GameObject.cameraX;
            int camY = GameObject.cameraY;
        }
    }

    /**
     * The clip is reset to the full screen first, because earlier drawing such as the overlay's
     * setClipArea may have narrowed it.
     */
    public static void renderIfEnabled() {
        if (hudVisible) {
            screenGraphics.setClip(0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            drawScrollingBands(screenGraphics);
        }
    }

    public static void enablePaint() {
        hudVisible = true;
        hudDirty = false;
    }

    /**
     * Acts only while visible, so repeated calls do nothing after the first. It clears the HUD
     * flags, flag 0, and bit 0 of dirtyMask.
     */
    public static void disablePaint() {
        if (hudVisible) {
            hudVisible = false;
            hudDirty = false;
            hudPending = false;
            clearFlag(0, false);
            dirtyMask &= ~1;
        }
    }

}
