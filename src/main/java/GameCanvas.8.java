/*
 * Runs a canvas game's level-results, about and level-browser screens, and keeps the per-level
 * goal records they show. Nine goal slots live in defaultItems. loadLevel sets their limits from
 * the level's pairs in SpriteData.frameRects, and gameplay raises their counts through
 * incrementCount and refreshTimer. checkLevelDone copies running totals in and grades each goal
 * with isConditionMet, reporting through flags, while isSolved reads per-level bits from
 * colorMask. Each screen handler takes a stage number: 0 sets up, 1 reads input and updates, 2
 * paints, and 3 to 5 drop an image or lock and unlock input.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static, so every screen handler here shares one set of fields; only dirty
 * belongs to an instance.
 */
public final class GameCanvas
extends Canvas
implements LayoutConstants,
SpriteData,
Updatable,
TableData,
ScreenFlags,
Runnable,
LayoutOffsets,
ActionTable {
    /**
     * Compared with 30 and 32. With 32, checkLevelDone stops before grading and takes slot 0's
     * count from stats[53], and the results screen swaps its header and hides the hint. With 30,
     * slot 0's text shows the percentage without the absolute target.
     */
    public    static int                                        variant;
    /**
     * Drives the hint blink in paintLevelRows, which shows the hint while tickCount % 10 is below
     * 8.
     */
    public    static int                                        tickCount;
    public    static int                                        selectedIndex;
    private   static int[]                                      gameMenuItems;
    private   static int[]                                      itemFlags;
    private   static int[]                                      frameSizes;
    private   static String[]                                   keyNames;
    private   static int[]                                      levelMenu;
    private   static int[]                                      keyTimes;
    private   static byte[]                                     tileData;
    private   static int[]                                      currentMenu;
    private   static int                                        keyCode;
    private   static boolean                                    timerFlag;
    private   static short[]                                    itemIds;
    private   static int[]                                      defaultPositions;
    private   static int[]                                      keyValues;
    private   static int[]                                      menuOffsets;
    private   static int                                        pendingAction;
    private   static boolean                                    fastMode2;
    private   static boolean                                    isActive;
    private   static int                                        mode;
    private   static String                                     statusText;
    private   static int                                        eventArg;
    /**
     * paintLevelRows draws nothing while this is null, and advanceScreen sets it to null on every
     * path that goes to screen 4.
     */
    public    static byte[]                                     saveData;
    /**
     * Entry 0 is the highest level the browser cursor can reach; level names past it are drawn
     * shaded.
     */
    public    static int[]                                      itemSlots;
    private   static byte[]                                     levelBytes;
    private   static int                                        scoreAccum;
    public    static int                                        levelCounter;
    public    static int                                        maxPoints;
    /**
     * Read in thousandths: damageTotal / 1000 becomes slot 1's count, shown as minutes and
     * seconds, and the damage rating in updateGame. advanceScreen clears it.
     */
    public    static int                                        damageTotal;
    /**
     * Any nonzero value fails goal slot 2, and a positive value also replaces that slot's shown
     * count with string 1096. updateGame scales it by 500 into the score, and advanceScreen resets
     * it to 0.
     */
    public    static int                                        frameSeed;
    private   static int                                        currentScore;
    private   static FontRenderer[]                             images2;
    private   static short[][]                                  spriteFrames;
    private   static short[][]                                  spriteOffsets;
    private   static int                                        menuState;
    /**
     * The results screen ignores its continue keys until this reaches 500.
     */
    private   static int                                        idleTicks;
    private   static int                                        focusIndex;
    private   static int[]                                      levelValues;
    private   static String[]                                   levelLines;
    private   static int[]                                      levelExtras;
    private   static boolean                                    fxFlag;
    /**
     * A goal group's bit offset (0, 8, 16 or 24) plus the level number selects one bit here, which
     * isSolved tests.
     */
    private   static int                                        colorMask;
    // three ints per slot: limit, count, value
    public    static int[]                                      defaultItems;
    private   static int[]                                      levelData2;
    /**
     * checkLevelDone returns whether this is nonzero, and advanceScreen also tests bit 0 when it
     * chooses screen 31.
     */
    private   static byte                                       flags;
    private          boolean                                    dirty;
    private   static int[]                                      slotOrder;
    public    static boolean                                    readyFlag;
    public    static boolean                                    armedFlag;
    private   static byte[]                                     stateBytes;
    /**
     * Set by stage 5 and cleared by stage 4 of the screen handlers.
     */
    private   static boolean                                    inputLocked;
    public    static FontRenderer[]                             fonts;
    private   static String                                     titleText;
    private   static int                                        cursorSlot2;
    private   static int                                        cursorPage;
    private   static short[]                                    glyphWidths;
    private   static boolean                                    needsRedraw;
    /**
     * Runs from -1, the browser's list of all levels, to 8. It indexes frameRects, frameDurations
     * and levelData2, so it must be 0 to 7 whenever those are read; checkLevelDone steps 8 down to
     * 7 before doing so.
     */
    public    static int                                        currentLevel;
    public    static boolean                                    visibleFlag;
    public    static boolean                                    enabledFlag;
    public    static boolean                                    pausedFlag;
    public    static boolean                                    extraFlag;
    public    static Graphics                                   mainGraphics = null;
    private   static boolean                                    redrawPending;
    /**
     * These 240 by 320 defaults are used to wrap the about text, centre its title and clear the
     * browser background.
     */
    static    int                                               screenWidth2 = 240;
    static    int                                               screenHeight2 = 320;
    private   static MIDlet                                     midlet;
    /**
     * Passed to advanceScroll on each update of the results screen.
     */
    static    int                                               frameDelta;

    /**
     * Slot n takes entries 3n to 3n+2, so slot 2's count, for example, is entry 7; slot must be 0
     * to 8.
     */
    private static void setCount(int slot, int value) {
        int index = slot * 3 + 1;
        defaultItems[index] = value;
    }

    private static void setValue(int slot, int value) {
        defaultItems[slot * 3 + 2] = value;
    }

    private static int getValue(int slot) {
        return defaultItems[slot * 3 + 2];
    }

    // slot 4 also counts towards slot 3
    public static void incrementCount(int slot) {
        // Reads, adds one and writes back. The recursive call for slot 3 stops there, because only
        // slot 4 cascades.
        int count = GameCanvas.getCount(slot);
        ++count;
        GameCanvas.setCount(slot, count);
        if (slot != 4) return;
        slot = 3;
        GameCanvas.incrementCount(slot);
    }

    /**
     * Clears the count and value of all nine slots but keeps the limits, which loadLevel sets.
     */
    private static void resetSlots() {
        int i = 0;
        do {
            if (i >= 9) return;
            GameCanvas.setCount(i, 0);
            GameCanvas.setValue(i, 0);
            ++i;
        } while (true);
    }

    private static int getLimit(int slot) {
        return defaultItems[slot * 3];
    }

    private static int getCount(int slot) {
        return defaultItems[slot * 3 + 1];
    }

    // copies the (slot, limit) pairs of the current level into the slot limits
    private static void loadLevel() {
        // Limits of slots the level does not list keep their previous values. The inner loop only
        // accepts slot numbers 0 to 8, so a pair starting with any other number is skipped. It
        // reads frameRects[currentLevel], so currentLevel must be a real level index.
        int i = 0;
        do {
            if (i >= SpriteData.frameRects[currentLevel].length) return;
            for (int j = 0; j < 9; ++j) {
                if (SpriteData.frameRects[currentLevel][i] != j) continue;
                int slot = SpriteData.frameRects[currentLevel][i];
                int limit = SpriteData.frameRects[currentLevel][i + 1];
                defaultItems[slot * 3] = limit;
            }
            i += 2;
        } while (true);
    }

    /**
     * Example: a slot found at group offset 8 on level 3 tests bit 11 of colorMask.
     */
    private static boolean isSolved(int level, int slot) {
        int groupIndex = GameCanvas.findGroup(slot);
        int bitIndex = groupIndex + level;
        if ((colorMask & 1 << bitIndex) == 0) return false;
        return true;
    }

    /**
     * Compares each count with the limit set by loadLevel; counts come from checkLevelDone or from
     * incrementCount. Slot numbers outside 0 to 8 are never met.
     */
    private static boolean isConditionMet(int slot) {
        switch (slot) {
            case 0: {
                // Slot 0's limit is a percentage of the level's frameDurations entry. With a
                // duration of 40 and a limit of 75, integer math needs a count of at least 30.
                if (defaultItems[slot * 3 + 1] < SpriteData.frameDurations[currentLevel] * defaultItems[slot * 3] / 100) return false;
                return true;
            }
            case 1: {
                // Slots 1 and 7 are ceilings: they are met while the count stays at or under the
                // limit.
                if (defaultItems[slot * 3 + 1] > defaultItems[slot * 3]) return false;
                return true;
            }
            case 2: {
                // Met when the count exceeds maxAmount/64 minus the limit and frameSeed is zero.
                // For example, a maxAmount of 640 with a limit of 3 needs a count of at least 8.
                if (defaultItems[slot * 3 + 1] <= GameObject.current.getMaxAmount() / 64 - defaultItems[slot * 3] || frameSeed != 0) return false;
                return true;
            }
            case 3: {
                // Slots 3 to 6 are floors: they are met once the count reaches the limit.
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 4: {
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 5: {
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 6: {
                if (defaultItems[slot * 3 + 1] < defaultItems[slot * 3]) return false;
                return true;
            }
            case 7: {
                if (defaultItems[slot * 3 + 1] > defaultItems[slot * 3]) return false;
                return true;
            }
            case 8: {
                // Slot 8 checks value as a percentage of count, and a zero count fails before the
                // division. For example, a value of 3 with a count of 4 gives 75, which is met for
                // any limit up to 75.
                int count = GameCanvas.getCount(8);
                int value = GameCanvas.getValue(8);
                if (count <= 0) return false;
                int percentage = value * 100 / count;
                if (percentage < defaultItems[slot * 3]) return false;
                return true;
            }
        }
        return false;
    }

    // returns the bit offset (0, 8, 16 or 24) of the group holding the slot, or -1
    private static int findGroup(int slot) {
        // j steps through 0, 8, 16 and 24 and j / 8 indexes frameGroups, so a slot listed in two
        // groups reports the first.
        int j = 0;
        do {
            if (j > 24) return -1;
            for (int k = 0; k < SpriteData.frameGroups[j / 8].length; ++k) {
                if (SpriteData.frameGroups[j / 8][k] != slot) continue;
                return j;
            }
            j += 8;
        } while (true);
    }

    private static String formatValue(int slot) {
        int limit = GameCanvas.getLimit(slot);
        String result = "";
        switch (slot) {
            case 0: {
                // Unless variant is 30, the text shows the absolute target followed by the
                // percentage. A limit of 75 on a duration of 40 gives 30, then " (75", string 305
                // and a closing bracket.
                String extra = variant != 30 ? limit * SpriteData.frameDurations[currentLevel] / 100 + " (" + limit + GameCanvas.getString2(305) + ")" : limit + GameCanvas.getString2(305);
                result = result + extra;
                break;
            }
            case 1: {
                // Slot 1's limit is in seconds, zero-padded as mm:ss, so 125 gives 02:05.
                int mins = limit / 60;
                int secs = limit % 60;
                result = result + (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
                break;
            }
            case 8: {
                result = result + limit + GameCanvas.getString2(305);
                break;
            }
            default: {
                result = result + limit;
            }
        }
        return result;
    }

    private static boolean checkLevelDone() {
        // Level 8 is graded with level 7's goals: currentLevel is stepped down here and stepped
        // back up when the grading loop ends.
        boolean forceLastLevel = false;
        if (currentLevel == 8) {
            --currentLevel;
            forceLastLevel = true;
        }
        GameCanvas.loadLevel();
        // Counts for slots 0 to 2 are copied from running totals before grading; the other slots
        // keep what incrementCount and refreshTimer gave them.
        GameCanvas.setCount(1, damageTotal / 1000);
        int totalItems = variant == 32 ? GameObject.current.stats[53] : maxPoints;
        GameCanvas.setCount(0, totalItems);
        GameCanvas.setCount(2, GameObject.current.getAmount() / 64);
        // Variant 32 returns false here, with the counts filled in but nothing graded.
        if (variant == 32) {
            return false;
        }
        // setGroupFlag is called with 0 before any goal is checked, then once per met goal with
        // that goal's group offset. Goals in no group never call it.
        GameCanvas.setGroupFlag(0);
        int i = 0;
        do {
            // The loop runs once per (slot, limit) pair and reads the slot at the even index i <<
            // 1.
            if (i >= SpriteData.frameRects[currentLevel].length / 2) {
                if (forceLastLevel) {
                    ++currentLevel;
                }
                // The result is whether flags ended up nonzero.
                if (flags == 0) return false;
                return true;
            }
            int slot = SpriteData.frameRects[currentLevel][i << 1];
            int groupIndex = GameCanvas.findGroup(slot);
            boolean active = GameCanvas.isConditionMet(slot);
            if (active && groupIndex != -1) {
                GameCanvas.setGroupFlag(groupIndex);
            }
            ++i;
        } while (true);
    }

    /**
     * Does nothing unless at least one GameObject instance is non-null, running and eligible.
     * Otherwise slot 8's count always grows, and its value grows only when increment is true. The
     * value-to-count ratio that slot 8 grades is therefore the share of such calls with increment
     * set: three true calls out of four give 75.
     */
    public static void refreshTimer(boolean increment) {
        GameObject object;
        int started = 0;
        for (int i = 0; i < GameObject.instances.length; ++i) {
            object = GameObject.instances[i];
            if (object == null || !object.isRunning() || !object.isEligible()) continue;
            started = 1;
            break;
        }
        if (started == 0) return;
        if (increment) {
            GameCanvas.incrementCount(8);
            int current = GameCanvas.getValue(8);
            int next = current + 1;
            GameCanvas.setValue(8, next);
            return;
        }
        GameCanvas.incrementCount(8);
    }

    /**
     * The stage tests are separate ifs, so one call serves one stage, and stage 3 does nothing
     * here.
     */
    private static void handleStage(int stage) {
        FontRenderer font;
        if (stage == 0) {
            GameCanvas.setScroll(-1, -1, false);
            cursorSlot2 = 0;
            GameCanvas.disablePaint();
            GameCanvas.startMusic(2, false);
            // Fills the version from the MIDlet-Version property into string 115 and keeps the
            // result as titleText. It then wraps that text to the screen width less 20 pixels with
            // font 67, leaving the result in glyphWidths.
            String message = GameCanvas.getString2(115);
            titleText = message;
            String[] params = new String[]{midlet.getAppProperty("MIDlet-Version")};
            titleText = message = GameCanvas.formatMessage(message, params);
            font = fonts[67];
            int width = screenWidth2 - 20;
            glyphWidths = font.wrapText(message, width, false);
        }
        if (stage == 1) {
            int key = GameCanvas.getHighestReleasedKey();
            // Key 18 reloads the level state. Key 19 leaves for screen 4 with frameSizes as the
            // menu and keyCode 6.
            if (key == 18) {
                GameCanvas.loadLevelState(true);
                GameCanvas.playSoundEffect(34);
            } else if (key == 19) {
                currentMenu = frameSizes;
                keyCode = 6;
                GameCanvas.playSoundEffect(33);
                GameCanvas.setScreen(4);
            }
        }
        if (stage == 2) {
            mainGraphics.setColor(0);
            // Clears to black before the title is drawn centred at half the width, 30 pixels down.
            GameCanvas.fillRectSoft(mainGraphics, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
            font = fonts[67];
            Graphics graphics = mainGraphics;
            String message = titleText;
            int x = screenWidth2 >> 1;
            font.drawString(graphics, message, x, 30, 3, 0, message.length());
            GameObject.current.getSprite().setFrame(0);
            // Picks the player image: 329 when flag 1 is set; otherwise 61 or 64 by state while a
            // step is active; otherwise 291.
            int imageId = GameObject.current.hasFlag(1) ? 329 : (GameCanvas.isStepActive() ? (GameObject.current.getState() == 0 ? 61 : 64) : 291);
            GameObject player = GameObject.current;
            GameObject.drawSprite(player.getSprite(), imageId, halfScreenWidth, halfScreenHeight, 0, -1);
            GameObject.drawCount++;
            Graphics graphics3 = mainGraphics;
            images2[2].drawFrame(graphics3, 2, 22, 296, 0, 0, 0);
            graphics3 = mainGraphics;
            images2[2].drawFrame(graphics3, 34, 218, 296, 0, 0, 0);
        }
        // Stage 4 unlocks input and stage 5 locks it again.
        if (stage == 4) {
            GameCanvas.inputLocked = false;
        }
        if (stage != 5) return;
        inputLocked = true;
    }

    /**
     * Results screen shown after a level. It can throw InterruptedException from the pause before
     * it moves on.
     */
    private void updateGame(int stage) throws InterruptedException {
        if (stage == 0) {
            GameCanvas.setScroll(-1, -1, false);
            GameCanvas.startMusic(1, false);
            currentMenu = null;
            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;
            focusIndex = -1;
            GameCanvas.resetScroll();
            // Score example with frameSeed 0, damageTotal 42000, a target of 45 and scoreAccum 20:
            // the rating is 42, the difference is 3, so the sign is +1 and the bonus 50, giving
            // 200 + 50 + 0 = 250. A frameSeed below -5 is floored at -2500.
            int difficultyFactor = 500 * frameSeed;
            if (difficultyFactor < -2500) {
                difficultyFactor = -2500;
            }
            int damageRating = damageTotal / 1000;
            if (damageRating > 1000) {
                damageRating = 1000;
            }
            int levelScoreTarget = levelData2[currentLevel];
            int scoreDiff = levelScoreTarget - damageRating;
            int sign = scoreDiff >= 0 ? 1 : -1;
            int absDiff = Math.abs(scoreDiff);
            int bonus = 50;
            if (absDiff > 5) {
                bonus = 100;
            }
            currentScore = scoreAccum * 10 + sign * bonus + difficultyFactor;
            // This clamp affects only later reads; currentScore above already used the raw
            // scoreAccum and is floored at 0 on the next line.
            scoreAccum = scoreAccum < 0 ? 0 : scoreAccum;
            currentScore = currentScore < 0 ? 0 : currentScore;
            // Grading fills the counts and flags before the rows below call formatValue; its
            // return value is not used here.
            GameCanvas.checkLevelDone();
            int k = 0;
            while (k < SpriteData.frameRects[currentLevel].length / 2) {
                int conditionIdx = SpriteData.frameRects[currentLevel][k << 1];
                int lvlLabelId = k + 1080;
                String label = GameCanvas.getString2(lvlLabelId);
                GameCanvas.putValue(label, GameCanvas.getRowOffset(8, 5));
                int nameId = 1049 + conditionIdx * 2;
                label = GameCanvas.getString2(nameId);
                GameCanvas.putValue(label, GameCanvas.getRowOffset(8, 6));
                label = "" + GameCanvas.formatValue(conditionIdx);
                GameCanvas.putValue(label, GameCanvas.getRowOffset(8, 7));
                ++k;
            }
            GameCanvas.saveScores();
            // Saved progress is capped at level 7. currentLevel is raised only around
            // saveSettings, so that call sees the next level, and is then restored.
            int nextLevel = currentLevel < 7 ? currentLevel + 1 : 7;
            GameCanvas.saveLevel(nextLevel);
            ++currentLevel;
            GameCanvas.saveSettings();
            --currentLevel;
            int resultLvl = 0;
            GameCanvas.setItemState(8, 29, resultLvl);
        }
        if (stage == 3) {
            images2[1] = null;
        }
        if (stage == 1) {
            // isActive works once: the first update after it is set clears it and, in mode 0,
            // moves straight to the next screen.
            if (isActive) {
                isActive = false;
                if (mode == 0) {
                    GameCanvas.advanceScreen();
                    return;
                }
            }
            int key = GameCanvas.getHighestReleasedKey();
            // The continue keys 5 and 11 count only after 500 idle ticks. The 600 ms sleep blocks
            // the calling thread before the screen moves on.
            if (idleTicks >= 500 && (key == 5 || key == 11)) {
                GameCanvas.playSoundEffect(34);
                Thread.sleep(600L);
                GameCanvas.advanceScreen();
                needsRedraw = true;
                return;
            }
            // Scrolling, transitions and all objects advance on every update; handleKey runs only
            // on a frame where the scroll moved while menuState is 3.
            boolean scrolled = GameCanvas.advanceScroll(frameDelta);
            GameCanvas.updateTransition(true);
            GameObject.updateAll(0);
            if (scrolled) {
                needsRedraw = true;
                if (menuState == 3) {
                    GameCanvas.handleKey(pendingAction, keyCode, currentMenu);
                }
            }
            needsRedraw = true;
        }
        if (stage == 2) {
            // needsRedraw is cleared here, but paintLevelRows runs on every paint regardless.
            if (needsRedraw || redrawPending) {
                needsRedraw = false;
            }
            this.paintLevelRows();
        }
        if (stage == 4) {
            inputLocked = false;
            if (fastMode2 && mode == 1) {
                // Stage 4 also sets eventArg to 1 when fastMode2 is on and mode is 1.
                eventArg = 1;
            }
        }
    }

    /**
     * Draws nothing until saveData is set. Each goal row takes item indices of layout 8 starting
     * at 4. For the first row these are the icon at 4, then row label, goal name, target,
     * description, and the achieved value at 9. The next row starts at 11.
     */
    private void paintLevelRows() {
        if (saveData == null) {
            return;
        }
        GameCanvas.prepareLayout(8);
        GameCanvas.drawLabel(GameCanvas.getString2(variant == 32 ? 1083 : 273), 8, 2, 0, 0);
        for (int row = 0; row < SpriteData.frameRects[currentLevel].length / 2; row++) {
            int item = 4 + row * 7;
            int slot = SpriteData.frameRects[currentLevel][row << 1];
            boolean met = GameCanvas.isConditionMet(slot);
            boolean solved = GameCanvas.isSolved(currentLevel, slot);
            // Icon frames start at 17 for an unsolved row and at 20 for a solved one, offset by
            // the row. Unsolved text uses shade 5 instead of 0.
            int frame = solved ? row + 20 : row + 17;
            GameCanvas.setItemState(8, item++, frame);
            GameCanvas.drawTextShaded(GameCanvas.getString2(row + 1080), 8, item++, 0, 0, solved ? 0 : 5);
            GameCanvas.drawTextShaded(GameCanvas.getString2(1049 + slot * 2), 8, item++, 0, 0, solved ? 0 : 5);
            GameCanvas.drawTextShaded(GameCanvas.formatValue(slot), 8, item++, 0, 0, solved ? 0 : 5);
            GameCanvas.drawLabel(GameCanvas.getString2(1050 + slot * 2), 8, item++, 0, 0);
            String text;
            int color;
            // A positive frameSeed replaces slot 2's value with string 1096 in colour 4, whatever
            // the count.
            if (frameSeed > 0 && slot == 2) {
                text = GameCanvas.getString2(1096);
                color = 4;
            } else {
                int count = GameCanvas.getCount(slot);
                switch (slot) {
                    case 0: {
                        int limit = GameCanvas.getLimit(slot);
                        text = "" + count;
                        if (SpriteData.frameDurations[currentLevel] > 0) {
                            // Slot 0 shows the raw count plus its percentage of the level
                            // duration; no percentage is added when the duration is 0. When the
                            // count equals the target exactly, the limit is shown instead: with a
                            // duration of 7 and a limit of 50 the target is 3, so a count of 3
                            // shows 50 rather than the truncated 42.
                            if (count != 0 && count == limit * SpriteData.frameDurations[currentLevel] / 100) {
                                text = text + " (" + limit + GameCanvas.getString2(305) + ")";
                                break;
                            }
                            text = text + " (" + count * 100 / SpriteData.frameDurations[currentLevel] + GameCanvas.getString2(305) + ")";
                        }
                        break;
                    }
                    case 1: {
                        int mins = count / 60;
                        int secs = count % 60;
                        text = "" + (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
                        break;
                    }
                    case 2: {
                        // Slot 2 shows what remains: maxAmount/64 minus the count.
                        text = "" + (GameObject.current.getMaxAmount() / 64 - count);
                        break;
                    }
                    case 8: {
                        int total = GameCanvas.getCount(8);
                        int value = GameCanvas.getValue(8);
                        if (total <= 0) {
                            text = "0";
                            break;
                        }
                        text = "" + value * 100 / total + GameCanvas.getString2(305);
                        break;
                    }
                    default: {
                        text = "" + count;
                    }
                }
                // Colour 3 marks a met goal and colour 4 an unmet one.
                color = met ? 3 : 4;
            }
            GameCanvas.drawText(text, 8, item, 0, 0, color);
            GameCanvas.findGroup(slot);
        }
        // blinking hint line
        if (tickCount % 10 < 8 && variant != 32) {
            GameCanvas.drawLabel(GameCanvas.getString2(222), 8, 24, 0, 0);
        }
    }

    /**
     * Leaves the results screen. It goes to screen 31 when flags call for it; otherwise it goes to
     * screen 4 with the next level or, after level 8, the ending.
     */
    static void advanceScreen() {
        if (currentLevel == 8) {
            // At level 8, screen 31 is chosen when bit 0 of flags is set. At the other levels it
            // is chosen when flags is nonzero with bit 0 clear, the reverse test.
            if (flags != 0 && (flags & 1) != 0) {
                GameCanvas.setScreen(31);
            } else {
                currentMenu = frameSizes;
                GameEnd.onComplete();
                keyCode = 19;
                saveData = null;
                GameCanvas.setScreen(4);
            }
        } else if (currentLevel == 7) {
            if (flags != 0 && (flags & 1) == 0) {
                GameCanvas.setScreen(31);
            } else {
                // From level 7 the level becomes 8 without a loadLevel call; checkLevelDone grades
                // level 8 with level 7's goals.
                currentMenu = levelMenu;
                currentLevel++;
                keyCode = 17;
                saveData = null;
                GameCanvas.setScreen(4);
            }
        } else if (flags != 0 && (flags & 1) == 0) {
            GameCanvas.setScreen(31);
        } else {
            currentMenu = levelMenu;
            // Other levels advance and reload their limits; keyCode is 29 when the new level is
            // special, otherwise 17.
            keyCode = !GameCanvas.isSpecialLevel(++currentLevel) ? 17 : 29;
            saveData = null;
            GameCanvas.loadLevel();
            GameCanvas.setScreen(4);
        }
        // This reset runs on every path, including the one to screen 31.
        damageTotal = 0;
        frameSeed = 0;
        levelCounter = 0;
        selectedIndex = -1;
        GameCanvas.fillArray(levelValues, 0);
        GameCanvas.fillArray(levelExtras, 0);
        for (int i = 0; i < levelLines.length; i++) {
            levelLines[i] = "";
        }
    }

    // level overview: level -1 lists all levels, otherwise the conditions of one level
    private void updateLevelBrowser(int stage) {
        // Stage 0 loads limits for the level still in currentLevel before switching to -1, the
        // all-level list. It then sets the four entry icons of layout 18 by isEntryMarked: entry
        // 1, for example, gets frame 12 when marked and 11 otherwise.
        if (stage == 0) {
            GameCanvas.setScroll(-1, -1, false);
            GameCanvas.resetScroll();
            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;
            GameCanvas.loadLevel();
            currentLevel = -1;
            GameCanvas.setItemState(17, 3, 5);
            GameCanvas.setItemState(17, 4, 6);
            for (int i = 0; i < 4; i++) {
                if (GameCanvas.isEntryMarked(i)) {
                    GameCanvas.setItemState(18, i + 9, 10 + (i << 1));
                } else {
                    GameCanvas.setItemState(18, i + 9, 9 + (i << 1));
                }
            }
        }
        if (stage == 1) {
            GameCanvas.setScroll(-1, -1, false);
            // Key 19 opens a menu with pendingAction 4 and keyCode 7, and the rest of the input
            // handling still runs in the same update.
            if (GameCanvas.isKeyPressed(19)) {
                GameCanvas.playSoundEffect(33);
                pendingAction = 4;
                keyCode = 7;
                GameCanvas.openMenu();
            }
            int key = GameCanvas.getHighestReleasedKey();
            // Moving left wraps -1 round to 7, then steps down to itemSlots[0]. With itemSlots[0]
            // at 3, pressing left from -1 lands on 3.
            if (key == 3 || key == 10) {
                GameCanvas.playSoundEffect(48);
                if (--currentLevel < -1) {
                    currentLevel = 7;
                }
                while (currentLevel > itemSlots[0]) {
                    currentLevel--;
                }
                // Only a real level reloads limits and refreshes the goal texts of layout 17.
                if (currentLevel != -1) {
                    GameCanvas.loadLevel();
                    for (int k = 0; k < SpriteData.frameRects[currentLevel].length / 2; k++) {
                        int conditionIdx = SpriteData.frameRects[currentLevel][k << 1];
                        GameCanvas.putValue(GameCanvas.getString2(k + 1080), GameCanvas.getRowOffset(17, 7));
                        GameCanvas.putValue(GameCanvas.getString2(1049 + conditionIdx * 2), GameCanvas.getRowOffset(17, 8));
                        GameCanvas.putValue("" + GameCanvas.formatValue(conditionIdx), GameCanvas.getRowOffset(17, 9));
                    }
                }
            }
            if (key == 4 || key == 12) {
                GameCanvas.playSoundEffect(48);
                // Moving right past 7, or past itemSlots[0], returns to the list at -1; with
                // itemSlots[0] at 3, right from 3 gives -1.
                if (++currentLevel > 7) {
                    currentLevel = -1;
                }
                if (currentLevel > itemSlots[0]) {
                    currentLevel = -1;
                }
                if (currentLevel != -1) {
                    GameCanvas.loadLevel();
                    for (int k = 0; k < SpriteData.frameRects[currentLevel].length / 2; k++) {
                        int conditionIdx = SpriteData.frameRects[currentLevel][k << 1];
                        GameCanvas.putValue(GameCanvas.getString2(k + 1080), GameCanvas.getRowOffset(17, 7));
                        GameCanvas.putValue(GameCanvas.getString2(1049 + conditionIdx * 2), GameCanvas.getRowOffset(17, 8));
                        GameCanvas.putValue("" + GameCanvas.formatValue(conditionIdx), GameCanvas.getRowOffset(17, 9));
                    }
                }
            }
            GameCanvas.updateTransition(true);
        }
        if (stage == 2) {
            int width = screenWidth2;
            int height = screenHeight2;
            GameCanvas.drawBackground(mainGraphics, 0, 0, width, height);
            if (needsRedraw || redrawPending) {
                // The -1 view draws eight level rows 26 pixels apart, shading names past
                // itemSlots[0], with one icon per goal placed at items 6 to 8 of layout 18.
                if (currentLevel == -1) {
                    int[][] positions = {GameCanvas.getItemPosition(18, 6), GameCanvas.getItemPosition(18, 7), GameCanvas.getItemPosition(18, 8)};
                    for (int level = 0; level < 8; level++) {
                        GameCanvas.drawText(GameCanvas.getString2(level + 64), 18, 5, 0, level * 26, level > itemSlots[0] ? 5 : 0);
                        for (int j = 0; j < SpriteData.frameRects[level].length / 2; j++) {
                            boolean solved = GameCanvas.isSolved(level, SpriteData.frameRects[level][j << 1]);
                            int frame = solved ? 20 : 17;
                            GameObject.drawSprite(images2[2], frame + j, positions[j][0], positions[j][1] + level * 26, 0, -1);
                        }
                    }
                    // needsRedraw is set again after drawing, so the browser repaints on every
                    // paint call.
                    needsRedraw = true;
                    GameCanvas.prepareLayout(18);
                    GameCanvas.drawLabel(GameCanvas.getString2(1083), 18, 1, 0, 0);
                    GameCanvas.drawLabel(GameCanvas.getString2(1094), 18, 2, 0, 0);
                    return;
                }
                for (int row = 0; row < SpriteData.frameRects[currentLevel].length / 2; row++) {
                    int slot = SpriteData.frameRects[currentLevel][row << 1];
                    boolean solved = GameCanvas.isSolved(currentLevel, slot);
                    // A single level uses five item indices per row starting at 6, with the icon
                    // first.
                    int item = 6 + row * 5;
                    GameCanvas.setItemState(17, item++, (solved ? 20 : 17) + row);
                    GameCanvas.drawTextShaded(GameCanvas.getString2(row + 1080), 17, item++, 0, 0, solved ? 0 : 5);
                    GameCanvas.drawTextShaded(GameCanvas.getString2(1049 + slot * 2), 17, item++, 0, 0, solved ? 0 : 5);
                    GameCanvas.drawTextShaded("" + GameCanvas.formatValue(slot), 17, item, 0, 0, solved ? 0 : 5);
                    GameCanvas.findGroup(slot);
                }
                needsRedraw = true;
                GameCanvas.prepareLayout(17);
                GameCanvas.drawLabel(GameCanvas.getString2(1083), 17, 1, 0, 0);
                GameCanvas.drawLabel(GameCanvas.getString2(64 + currentLevel), 17, 2, 0, 0);
            }
        }
    }
}
