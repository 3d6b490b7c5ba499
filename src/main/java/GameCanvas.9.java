/*
 * Drives several menu screens, a key-sequence handler and level restoration for a canvas-based
 * game. Each show* method is called with a phase number: 0 builds the layout and item states, 1
 * reads keys each tick and queues a screen change by setting pendingAction to 4 and keyCode, and 2
 * draws. The static cursor, needsRedraw/forceRedraw, flags, activeSlots and cursorStart carry
 * state across phases and between screens; for example, the item menu stores cursorStart and the
 * slot screen reads it. checkCheatCodes advances per-sequence indexes from released keys.
 * loadLevelState rebuilds objects either from records in saveData or by adding a fresh set of
 * entries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Almost every field is static, so screen phases, key handling and level loading share one set of
 * state; the exceptions are the instance fields used only by the skill menu.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {
    public static int frameCounter;
    private static boolean flagQ;
    private static boolean flagR;
    /**
     * Drives prompt blinking: tickCount % 10 < 8 shows the prompt on 8 ticks out of every 10,
     * visible at remainders 0 to 7 and hidden at 8 and 9.
     */
    public static int tickCount;
    public static int pendingAction2;
    private static boolean busy;
    private static int[] slotMarks;
    /**
     * Holds five bytes per level; loadLevelState reads bytes 3 and 4 of the level's group and
     * skips entries 504 and 505 when those bytes hold -1.
     */
    private static byte[] tileData;
    private static int[] currentMenu;
    /**
     * Paired with pendingAction 4 to name the screen change; the menus here set it to 10, 13, 17,
     * 27 or 28.
     */
    private static int keyCode;
    private static boolean inMenuMode;
    private static boolean menuLocked;
    private static short[] itemIds;
    private static int[] optionValues;
    private static int[] menuIconIds;
    /**
     * Menu cell values. Only the low 28 bits (mask 0xFFFFFFF) are compared with entry ids, so the
     * top four bits never affect a match.
     */
    private static int[] cellValues;
    private static int cursor;
    private static int pendingAction;
    /**
     * Selects which setting the confirm menu edits: 1 is musicOn and 2 is fxFlag. Any other value
     * changes nothing and shows no text.
     */
    private static int actionParam;
    private static boolean isHintsOn;
    private static boolean scrollPending;
    private static int mode;
    private static int currentCommand;
    private static String statusText;
    private static boolean animDone;
    private static int fontId;
    /**
     * Byte buffer that loadLevelState writes the frameSeed byte into at offset 250 and reads
     * per-object records from, starting at offset 362.
     */
    public static byte[] saveData;
    /**
     * Running read position into saveData during a restore; each attribute bit of an object
     * advances it by a fixed size.
     */
    private static int readOffset;
    /**
     * Read in 6-byte records: byte 0 is matched against an object's slot, and bytes 2 to 5 hold
     * the palette as an int.
     */
    private static byte[] scoreBuffer;
    public static int[] itemSlots;
    private static byte[] auxBuffer;
    public static int damageTotal;
    public static int frameSeed;
    private static short[][] levelData;
    private static int menuState;
    private static int idleTicks;
    private static boolean extraOption;
    private static boolean musicOn, fxFlag;
    private static int colorMask;
    private static byte configByteA;
    /**
     * Holds one bit per slot 0 to 3, toggled by the item menu for marked slots; bit i set means
     * slot i is active.
     */
    private static byte activeSlots;
    /**
     * Holds one bit per slot 0 to 3 still to be shown by the skill menu; each bit is cleared as
     * its slot is acknowledged.
     */
    private static byte flags;
    /**
     * Counts accept presses in the skill menu; the screen ends when this reaches stepTarget.
     */
    private int stepCount;
    /**
     * Number of presses needed to get through all flagged slots. Phase 0 adds to it, and the
     * finishing press resets it to zero.
     */
    private int stepTarget;
    /**
     * True while the skill menu shows its second page, about the next slot, instead of the current
     * slot's page.
     */
    private boolean dirty;
    private int cursorSlot;
    /**
     * Menu row saved when the item menu opens the slot screen. The slot screen searches for an
     * owned slot starting from this index, and backing out of the item menu resets it to 0.
     */
    private static int cursorStart;
    /**
     * Each cheat array is a sequence of key codes; its matching cheatIndex field counts how many
     * of those keys have been released in a row.
     */
    private static int[] cheatCodeUp;
    private static int[] cheatCodeSound;
    private static int cheatIndexUp;
    private static int cheatIndexSound;
    public static boolean debugMode;
    private static int[] cheatCodeReset;
    private static int[] cheatCodeLevels;
    private static int[] cheatCodeRewind;
    private static int[] cheatCodeMusic;
    private static int[] cheatCodeArmor;
    private static int[] cheatCodeSkip;
    private static int cheatIndexReset;
    private static int cheatIndexLevels;
    private static int cheatIndexRewind;
    private static int cheatIndexMusic;
    public static boolean dirty2;
    private static int cheatIndexArmor;
    private static int cheatIndexSkip;
    /**
     * While non-negative, the skill menu forces flags to the single bit for this slot and cycles
     * it with key 12; checkCheatCodes sets it.
     */
    private static int weaponIndex;
    public static boolean dialogOpen;
    private static int[] lineColors;
    private static byte[] fontData;
    public static FontRenderer[] fonts;
    private static String titleText;
    private static int cursorSlot2;
    private static int cursorPage;
    private static boolean needsRedraw;
    private static boolean keyToggle;
    public static int currentLevel;
    public static boolean gameOver;
    public static Graphics screenGraphics = null;
    private static long lastFrameTime;
    /**
     * When set, screens draw in phase 2 even if needsRedraw is false.
     */
    private static boolean forceRedraw;
    /**
     * Size of the clip rectangle that draw phases restore before or after drawing.
     */
    static int screenWidth2 = 240, screenHeight2 = 320;
    static int frameDelta;

    /**
     * Phase 0 fills frame 16's link targets, phase 1 handles accept keys and ticks transitions and
     * objects, and phase 2 draws the stage rows. Each call runs only the block for its parameter.
     */
    private void showStageList(int parameter) {
        if (parameter == 0) {
            setScroll(-1, -1, false);
            resetScroll();
            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;

            // frameRects[currentLevel] holds pairs, and only the even element is used as the stage
            // number. A length of 6 gives three rows, read from indexes 0, 2 and 4.
            for (int i = 0; i < SpriteData.frameRects[currentLevel].length / 2; i++) {
                int stage = SpriteData.frameRects[currentLevel][i * 2];
                // Each row gets three strings: a row label from 1080 + i, a stage name from 1049 +
                // stage * 2, and the formatted stage number.
                putValue(getString2(1080 + i), getLinkTarget(16, 4));
                putValue(getString2(1049 + stage * 2), getLinkTarget(16, 5));
                putValue("" + formatValue(stage), getLinkTarget(16, 6));
            }
        }

        if (parameter == 1) {
            setScroll(-1, -1, false);
            int key = getHighestReleasedKey();
            // Releasing key 5 or 11 plays sound 34, queues pendingAction 4 with keyCode 17, then
            // clears input state.
            if (key == 5 || key == 11) {
                playSoundEffect(34);
                pendingAction = 4;
                keyCode = 17;
                clearInputState();
            }

            updateTransition(true);
            GameObject.refresh(0);
        }

        if (parameter == 2) {
            int currentW = screenWidth2;
            int currentH = screenHeight2;
            setClipRect(screenGraphics, 0, 0, currentW, currentH);

            // The background gradient is drawn on every phase-2 call, before the needsRedraw
            // check, so the rows drawn below sit on top of it.
            drawGradientStrip(0, 0, LayoutConstants.SCREEN_WIDTH, LayoutConstants.SCREEN_HEIGHT, -16777216, -10722435, 32);
            if (needsRedraw || forceRedraw) {
                // blinking prompt
                if (tickCount % 10 < 8) drawFrame(getString2(222), 16, 17, 0, 0);

                for (int i = 0; i < SpriteData.frameRects[currentLevel].length / 2; i++) {
                    int number = SpriteData.frameRects[currentLevel][i * 2];
                    // Each row owns five item indexes starting at 3: the state item followed by
                    // three text cells. For i = 1, the state is set at 8 and text is drawn at 9,
                    // 10 and 11.
                    int itemIndex = 3 + i * 5;
                    isSlotMarked(findGroup(number) / 8);
                    boolean solved = isSolved(currentLevel, number);
                    // Solved stages use state 20 + i and cell style 0; unsolved stages use 17 + i
                    // and style 5.
                    int option = (solved ? 20 : 17);

                    setItemState(16, itemIndex++, option + i);
                    drawCell(getString2(1080 + i), 16, itemIndex++, 0, 0, solved ? 0 : 5);
                    drawCell(getString2(1049 + number * 2), 16, itemIndex++, 0, 0, solved ? 0 : 5);
                    drawCell("" + formatValue(number), 16, itemIndex, 0, 0, solved ? 0 : 5);
                }
                // Left true, unlike the other screens, so the rows are redrawn every frame after
                // the gradient paints over them.
                needsRedraw = true;
                drawFrames(16);
                // The title text is drawn after drawFrames(16) so the frame art does not cover it.
                drawFrame(getString2(1083), 16, 1, 0, 0);
            }
        }
    }

    /**
     * Follows the same three-phase pattern. Phase 0 runs checkLevelDone and loadLevel before
     * reading slot marks and level rows, so the icons reflect the state those calls leave.
     */
    private void showMainMenu(int parameter) {
        if (parameter == 0) {
            setScroll(-1, -1, false);
            resetScroll();

            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;

            checkLevelDone();

            loadLevel();

            setItemState(17, 3, 0);
            setItemState(17, 4, 0);

            // Frame 18 items 9 to 12 show slot i with state 10 + i * 2 when marked and 9 + i * 2
            // when not; slot 2 gives 14 or 13.
            for (int i = 0; i < 4; i++) {
                if (isSlotMarked(i)) {
                    setItemState(18, i + 9, 10 + i * 2);
                } else {
                    setItemState(18, i + 9, 9 + i * 2);
                }
            }

            for (int i = 0; i < SpriteData.frameRects[currentLevel].length / 2; i++) {
                int number = SpriteData.frameRects[currentLevel][i * 2];
                putValue(getString2(i + 1080), getLinkTarget(8, 5));
                putValue(getString2(1049 + number * 2), getLinkTarget(8, 6));
                putValue("" + formatValue(number), getLinkTarget(8, 7));
            }

            setItemState(8, 29, 8);
        }

        if (parameter == 1) {
            setScroll(-1, -1, false);

            // Uses wasKeyPressed rather than a release, unlike the other screens; key 19 queues
            // keyCode 13.
            if (wasKeyPressed(19)) {
                playSoundEffect(33);
                pendingAction = 4;
                keyCode = 13;
                clearInputState();
            }
            updateTransition(true);
            GameObject.refresh(0);
        }

        if (parameter == 2) {
            int currentW = screenWidth2;
            int currentH = screenHeight2;
            setClipRect(screenGraphics, 0, 0, currentW, currentH);

            // The frame is rendered only when a redraw is needed, but paintLevelRows runs every
            // frame.
            if (needsRedraw || forceRedraw) {
                renderFrame();
                needsRedraw = false;
            }

            paintLevelRows();
        }
    }

    /**
     * Walks through each slot bit in flags. A slot whose next slot is unmarked takes two accept
     * presses: one for its own page and one for the page about the next slot.
     */
    private void showSkillMenu(int parameter) {
        if (parameter == 0) {
            setScroll(-1, -1, false);
            resetScroll();

            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;

            stepCount = 0;
            int counter = 0;

            // count the steps needed to show every flagged slot
            for (int i = 0; i < 4; i++) {
                if ((flags & (1 << i)) != 0) {
                    int v = i;
                    // For i below 3, this tests only whether slot i + 1 is unmarked; if so 2 steps
                    // are added, otherwise (slot 3, or a marked next slot) 1. Example: flags
                    // 0b0011 with slot 1 marked and slot 2 unmarked gives 1 + 2 = 3.
                    if (i != 3 && (v >= 3 || !isSlotMarked(v + 1))) {
                        if (v < 3 && !isSlotMarked(v + 1)) {
                            stepTarget += 2;
                        }
                    } else {
                        stepTarget++;
                    }
                }
            }

            // Starts on the lowest flagged slot.
            for (int i = 0; i < 4; i++) {
                if ((flags & (1 << i)) != 0) {
                    cursorSlot = i;
                    break;
                }
            }

            dirty = false;
        }

        if (parameter == 1) {
            if (isKeyReleased(11) || isKeyReleased(5)) {
                playSoundEffect(34);
                stepCount++;

                // On a slot whose next slot is unmarked, the first press switches to the second
                // page (dirty). The next press clears dirty, so the slot is retired below.
                if (cursorSlot != 3 && (cursorSlot >= 3 || !isSlotMarked(cursorSlot + 1)) && !dirty) {
                    if (cursorSlot < 3 && !isSlotMarked(cursorSlot + 1)) {
                        dirty = true;
                    }
                } else {
                    dirty = false;
                }

                // Retires the current slot's bit and moves to the lowest remaining flagged slot;
                // if none remains, cursorSlot is left unchanged.
                if (!dirty) {
                    flags &= ~(1 << cursorSlot);
                    for (int i = 0; i < 4; i++) {
                        if ((flags & (1 << i)) != 0 && cursorSlot != i) {
                            cursorSlot = i;
                            break;
                        }
                    }
                }
                // Once all counted presses are in, flags and stepTarget reset and the screen
                // advances. Returning here skips the weapon cycling and transition update for this
                // tick.
                if (stepCount >= stepTarget) {
                    flags = 0;
                    stepTarget = 0;
                    advanceScreen();
                    needsRedraw = true;
                    clearInputState();
                    return;
                }
            }

            // Key 12 steps weaponIndex from 0 to 3 and wraps it to 0; flags is reset to that
            // single bit on every tick.
            if (weaponIndex >= 0) {
                flags = (byte) (1 << weaponIndex);
                if (isKeyReleased(12)) weaponIndex++;
                if (weaponIndex > 3) weaponIndex = 0;
            }

            updateTransition(true);
            GameObject.refresh(0);
        }

        if (parameter == 2) {
            // Nothing is drawn once the finishing press has cleared flags.
            if (flags == 0) return;

            renderFrame();

            if (!dirty) {
                drawFrames(20);
                drawFrameMirrored(getString2(1086), 20, 1, 0, 0, true);
                drawFrameMirrored(getString2(1087 + cursorSlot), 20, 2, 0, 0, true);
                drawFrameMirrored(getString2(1073 + cursorSlot * 2), 20, 3, 0, 0, true);
                // The current slot's page uses title 1087 + slot, text 1073 + slot * 2 and icon
                // state 10 + slot * 2; slot 1 gives 1088, 1075 and 12.
                setItemState(20, 4, 10 + cursorSlot * 2);
                if (tickCount % 10 < 8) {
                    drawFrame(getString2(222), 20, 5, 0, 0);
                    return;
                }
            } else {
                drawFrames(21);
                drawFrameMirrored(getString2(1086), 21, 1, 0, 0, true);
                drawFrameMirrored(getString2(1091 + cursorSlot), 21, 2, 0, 0, true);
                // The second page shows icons only below slot 3, using state 20 + slot and the
                // next slot's marked icon 10 + (slot + 1) * 2; slot 1 gives 21 and 14.
                if (cursorSlot < 3) {
                    setItemState(21, 3, 20 + cursorSlot);
                    setItemState(21, 4, 10 + (cursorSlot + 1) * 2);
                }
                if (tickCount % 10 < 8) drawFrame(getString2(222), 21, 5, 0, 0);
            }
        }
    }

    /**
     * Lists the four slots as menu entries. Accepting a marked slot toggles its bit in
     * activeSlots; accepting an unmarked one opens the slot screen.
     */
    private void showItemMenu(int parameter) {
        if (parameter == 0) {
            loadList(13, menuIconIds, 9);
            setScroll(-1, -1, false);
            loadMenu(13, 14, 3, 5, 0, 3);
            resetScroll();

            // Restores the row saved before the slot screen was opened.
            cursor = cursorStart;
            for (int i = 0; i < 4; i++) {
                // Unowned slots lose their icon and menu entry; owned but unmarked slots get their
                // entry marked with 5.
                if (!isItemOwned(i)) {
                    setItemState(14, i + 4, 0);
                    deleteItem(menuIconIds[i], true);
                } else if (!isSlotMarked(i)) markItems(menuIconIds[i], 5);
            }

            // Owned slots fill items 4 onward with no gaps: marked and active gives 10 + i * 2,
            // marked and inactive i + 23, unmarked 9 + i * 2. Example: with only slots 0 and 2
            // owned, slot 0 unmarked and slot 2 marked but inactive, item 4 gets 9, item 5 gets
            // 25, and items 6 and 7 are cleared below.
            int itemsCount = 0;
            for (int i = 0; i < 4; i++) {
                if (isItemOwned(i)) {
                    if (isSlotMarked(i)) {
                        if (!isSlotActive(i)) setItemState(14, itemsCount + 4, i + 23);
                        else setItemState(14, itemsCount + 4, 10 + i * 2);
                    } else setItemState(14, itemsCount + 4, 9 + i * 2);
                    if (isItemOwned(i)) itemsCount++;
                }
            }

            if (itemsCount < 4) {
                for (int i = 0; i < 4 - itemsCount; i++) {
                    setItemState(14, itemsCount + 4 + i, 0);
                }
            }

            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;
        }

        if (parameter == 1) {
            navigate();

            int key = getHighestReleasedKey();
            if (key == 18 || key == 5 || key == 11) {
                playSoundEffect(34);
                // Entries 1068 to 1071 map to slots 0 to 3 by subtracting 1068; a selected cell
                // matching none of them changes nothing.
                for (int i = 1068; i <= 1071; i++) {
                    int entryId = i;
                    if ((cellValues[cursor] & 0xFFFFFFF) == entryId) {
                        if (isSlotMarked(entryId - 1068)) {
                            if (isSlotActive(entryId - 1068)) {
                                activeSlots = (byte) (activeSlots & ~(1 << entryId - 1068));
                            } else {
                                activeSlots = (byte) (activeSlots | (1 << entryId - 1068));
                            }
                        } else {
                            pendingAction = 4;
                            keyCode = 28;
                            // Remembers the row, so both the slot screen and the return to this
                            // menu start from it.
                            cursorStart = cursor;
                        }
                    }
                }

                // Rebuilt after every accept because activeSlots may have changed. It uses the
                // same packing as phase 0, but trailing items are not cleared again.
                int itemsCount = 0;
                for (int i = 0; i < 4; i++) {
                    if (isItemOwned(i)) {
                        if (isSlotMarked(i)) {
                            if (!isSlotActive(i)) setItemState(14, itemsCount + 4, i + 23);
                            else setItemState(14, itemsCount + 4, 10 + i * 2);
                        } else setItemState(14, itemsCount + 4, 9 + i * 2);
                        if (isItemOwned(i)) itemsCount++;
                    }
                }

                needsRedraw = true;
            }

            // Back also resets cursorStart, so the next visit starts at the top.
            if (key == 19) {
                playSoundEffect(33);
                pendingAction = 4;
                keyCode = 13;
                cursorStart = 0;
            }
            updateTransition(true);
            GameObject.refresh(0);
        }

        if (parameter == 2) {
            if (needsRedraw || forceRedraw) {
                renderFrame();
                drawFrames(14);
                drawFrame(getString2(1067), 14, 2, 0, 0);
                needsRedraw = false;
            }
        }
    }

    /**
     * Shows the description of the first owned slot at or after cursorStart; key 19 returns with
     * keyCode 27.
     */
    private void showSlotMenu(int parameter) {
        if (parameter == 0) {
            setScroll(-1, -1, false);
            resetScroll();

            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;
            // isItemOwned must become true at or after cursorStart, because the search loop has no
            // other exit.
            int itemState = cursorStart;
            while (!isItemOwned(itemState)) itemState++;

            setItemState(15, 4, 10 + itemState * 2);
        }

        if (parameter == 1) {
            int key = getHighestReleasedKey();
            if (key == 19) {
                playSoundEffect(33);
                pendingAction = 4;
                keyCode = 27;
            }

            updateTransition(true);
            GameObject.refresh(0);
        }

        if (parameter == 2) {
            if (needsRedraw || forceRedraw) {
                renderFrame();
                // Repeats the phase-0 search, so the same owned slot is described.
                int itemState = cursorStart;
                while (!isItemOwned(itemState)) itemState++;
                drawFrames(15);
                drawFrameMirrored(getString2(1073 + itemState * 2), 15, 2, 0, 0, true);
                needsRedraw = false;
            }
        }
    }

    /**
     * Advances every key sequence by the last released key and applies the one that completes.
     */
    private static boolean checkCheatCodes() {
        // key is -1 when nothing was released, which leaves every sequence's progress untouched.
        // Any other non-matching key resets the index to 0 without testing it as a new first key.
        // For a sequence A, A, B, releasing A, A, A, B ends at index 0: the third A resets it, and
        // B does not match the first key.
        int key = getHighestReleasedKey();
        if (key == 17) {
            keyToggle = !keyToggle;
        }
        // A completed sequence returns true at once, so sequences checked after it do not see this
        // key.
        if (key == cheatCodeUp[cheatIndexUp]) {
            if (++cheatIndexUp == cheatCodeUp.length) {
                cheatIndexUp = 0;
                // Sets itemSlots[0] to 10 and shows message 107 as the status text, wrapped 20
                // pixels narrower than TEXT_WIDTH. fontId reads FontRenderer.lineCount after
                // layoutText has run.
                itemSlots[0] = 10;
                pendingAction = 2;
                String message = getString2(107);
                mode = 0;
                currentCommand = -1;
                statusText = message;
                titleText = fonts[67].wrapText(statusText, LayoutOffsets.TEXT_WIDTH - 20);
                fonts[67].layoutText(titleText, null);
                fontId = FontRenderer.lineCount;
                needsRedraw = true;
                return true;
            }
        } else if (key != -1) {
            cheatIndexUp = 0;
        }
        if (key == cheatCodeSound[cheatIndexSound]) {
            if (++cheatIndexSound == cheatCodeSound.length) {
                cheatIndexSound = 0;
                debugMode = !debugMode;
                return true;
            }
        } else if (key != -1) {
            cheatIndexSound = 0;
        }
        if (key == cheatCodeReset[cheatIndexReset]) {
            if (++cheatIndexReset == cheatCodeReset.length) {
                cheatIndexReset = 0;
                GameObject.player.sendEvent(1007, 0, 0, 0, null);
                return true;
            }
        } else if (key != -1) {
            cheatIndexReset = 0;
        }
        if (key == cheatCodeLevels[cheatIndexLevels]) {
            if (++cheatIndexLevels == cheatCodeLevels.length) {
                cheatIndexLevels = 0;
                GameObject.player.sendEvent(1010, 0, 0, 0, null);
                return true;
            }
        } else if (key != -1) {
            cheatIndexLevels = 0;
        }
        if (key == cheatCodeRewind[cheatIndexRewind]) {
            if (++cheatIndexRewind == cheatCodeRewind.length) {
                cheatIndexRewind = 0;
                GameObject.restoreState();
                return true;
            }
        } else if (key != -1) {
            cheatIndexRewind = 0;
        }
        if (key == cheatCodeMusic[cheatIndexMusic]) {
            if (++cheatIndexMusic == cheatCodeMusic.length) {
                cheatIndexMusic = 0;
                dirty2 = !dirty2;
                return true;
            }
        } else if (key != -1) {
            cheatIndexMusic = 0;
        }
        if (key == cheatCodeArmor[cheatIndexArmor]) {
            if (++cheatIndexArmor == cheatCodeArmor.length) {
                cheatIndexArmor = 0;
                // Sets all eight bits of colorMask and the low four bits of configByteA.
                colorMask = 255;
                configByteA = 15;
                return true;
            }
        } else if (key != -1) {
            cheatIndexArmor = 0;
        }
        if (key == cheatCodeSkip[cheatIndexSkip]) {
            if (++cheatIndexSkip == cheatCodeArmor.length) {
                cheatIndexSkip = 0;
                // Starts the cycle at slot 0 and sets flags to bit 0 before showScreen(31). It
                // then leaves weaponIndex at 1, which the skill menu's phase 1 turns into flags
                // set to bit 1 on its next tick.
                weaponIndex = 0;
                flags = (byte) (1 << weaponIndex);
                showScreen(31);
                if (++weaponIndex > 3) {
                    weaponIndex = 0;
                }
                return true;
            }
        } else if (key != -1) {
            cheatIndexSkip = 0;
        }
        return false;
    }

    /**
     * Yes/no confirmation for the music or effects setting named by actionParam. Both accept and
     * back queue keyCode 10 and set menuState 2 with idleTicks 500.
     */
    private static void showConfirmMenu(int numOption) {
        if (numOption == 0) {
            loadList(-1, optionValues, 9);
            // Preselects row 0 when musicOn is set and row 1 otherwise, whatever actionParam is.
            cursor = musicOn ? 0 : 1;
            setScroll(2, 0, false);
            cursorSlot2 = 1;
            cursorPage = 0;
            needsRedraw = true;

            loadMenu(-1, 6, 0, 5, 0, 3);

            resetScroll();
        }

        if (numOption == 1) {
            moveCursor();

            int key = getHighestReleasedKey();
            if (key == 18 || key == 5 || key == 11) {
                // Entry 36 turns the setting on and 37 turns it off, and every change is saved.
                // Music starts after saving when enabled and stops before the flag is cleared when
                // disabled; enabling effects calls vibrateIfDue(300).
                if ((cellValues[cursor] & 0xFFFFFFF) == 36) {
                    switch (actionParam) {
                        case 1:
                            musicOn = true;
                            saveSettings();
                            startMusic(0, true);
                            break;
                        case 2:
                            fxFlag = true;
                            saveSettings();
                            vibrateIfDue(300);
                            break;
                        default:
                            break;
                    }
                } else if ((cellValues[cursor] & 0xFFFFFFF) == 37) {
                    switch (actionParam) {
                        case 1:
                            stopAllTracks();
                            musicOn = false;
                            saveSettings();
                            break;
                        case 2:
                            fxFlag = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                pendingAction = 4;
                keyCode = 10;
                // applyHighlight runs only on accept, never on back.
                applyHighlight();
                menuState = 2;
                idleTicks = 500;
            } else if (key == 19) {
                menuState = 2;
                idleTicks = 500;
                pendingAction = 4;
                keyCode = 10;
            }

            // handleKey dispatches the queued action only when a scroll step finishes while
            // menuState is 3.
            if (advanceScroll(frameDelta)) {
                needsRedraw = true;
                if (menuState == 3) {
                    handleKey(pendingAction, keyCode, currentMenu);
                }
            }

            needsRedraw = true;
        }

        // Shows text 31 for music and 103 for effects. Frame 11 is added only when hints are off,
        // and the clip is reset to the full screen after drawing.
        if (numOption == 2 && (needsRedraw || forceRedraw)) {
            int textMessage = -1;
            switch (actionParam) {
                case 1: textMessage = 31; break;
                case 2: textMessage = 103; break;
                default: break;
            }

            drawFrames(3);
            if (!isHintsOn) drawFrames(11);
            if (textMessage >= 0) drawFrame(getString2(textMessage), 3, 1, 0, 0);
            drawFrames(6);

            int width = screenWidth2;
            int height = screenHeight2;
            setClipRect(screenGraphics, 0, 0, width, height);

            needsRedraw = false;
        }
    }

    /**
     * Загрузка уровня
     */
    private static void loadLevelState(boolean isLoadingSave) {
        // Each pass clears objects and scripts, and without a save it breaks to the fresh-level
        // path. With a save but a zero header in stateData, isLoadingSave is cleared and the loop
        // runs once more, so clearing happens twice before the fresh path.
        while (true) {
            GameObject.clearObjects();
            resetScripts();
            GameObject.updateObjects();
            dialogOpen = false;

            if (!isLoadingSave) {
                break;
            }
            // frameSeed counts restores, and only its low byte is stored at offset 250.
            frameSeed++;
            writeInt(saveData, 250, (byte) frameSeed);
            short semaphore;
            // a non-zero header means a saved position exists
            if ((semaphore = readShort(GameObject.stateData, 0)) != 0) {
                // Player position, depth and facing come from stateData offsets 2, 4, 6 and 10,
                // and pendingAction2 from offset 27.
                GameObject.player.posX = readShort(GameObject.stateData, 2);
                GameObject.player.posY = readShort(GameObject.stateData, 4);
                GameObject.player.depth = readShort(GameObject.stateData, 6);

                pendingAction2 = readShort(GameObject.stateData, 27);

                GameObject.player.setFacing(readShort(GameObject.stateData, 10) == 1);

                GameObject current = GameObject.objectLists[0];
                readOffset = 362;

                while (current != null) {
                    // For an object with flag 2097152, the next object's children are refreshed
                    // and the walk resumes at that next object, which is then handled normally.
                    // The flagged object itself reads nothing.
                    if (current.hasFlag(2097152)) {
                        GameObject leaf = current.nextObject;
                        GameObject child = leaf.children;
                        child.updateChildren();

                        current = leaf;
                        continue;
                    }

                    if ((current.slot > 0 && current != GameObject.player) || current == GameObject.focusObject) {
                        GameObject obj = current;

                        // Records carry no length or id, so each object's bytes are found only by
                        // walking the list in order and following its spriteFlags bits; one
                        // mismatch shifts every later read. Example: attributes 0x12 consume 4
                        // bytes of position and 8 of palette data, 12 in all.
                        if (!current.hasFlag(8192) && obj != GameObject.focusObject && obj.spriteIndex >= 0) {
                            short attributes;
                            if (((attributes = Updatable.spriteFlags[obj.spriteIndex]) & 2) != 0) {
                                obj.setX(readShort(saveData, readOffset));
                                readOffset += 2;
                                obj.setY(readShort(saveData, readOffset));
                                readOffset += 2;
                            } else {
                                // Without bit 2, the values come from params[1] and params[2]
                                // instead of the save.
                                obj.setVx(obj.params[1]);
                                obj.setVy(obj.params[2]);
                            }

                            if ((attributes & 0x0010) != 0) {
                                obj.palette = readInt(saveData, readOffset);
                                readOffset += 4;
                                obj.colorIndex = readInt(saveData, readOffset);
                                readOffset += 4;
                            } else {
                                // Bits 0x8300 of the current palette survive the reset to
                                // params[4].
                                int tmp = obj.palette & 0x8300;
                                obj.palette = obj.params[4];
                                obj.palette |= tmp;
                                obj.colorIndex = obj.params[5];
                            }

                            if ((attributes & 0x0004) != 0) {
                                // Saved as shorts and widened by shifting left 8, so the low 8
                                // bits come back zero; 3 becomes 768.
                                obj.fixedX = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                                obj.fixedY = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                                obj.fixedVx = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                                obj.fixedVy = readShort(saveData, readOffset) << 8;
                                readOffset += 2;
                            } else {
                                obj.resetVelocity();
                            }

                            // Reads one int per extraValues element; when extraValues is null, the
                            // bit consumes nothing.
                            if ((attributes & 0x0008) != 0 && obj.extraValues != null) {
                                for (int j = 0; j < obj.extraValues.length; j++) {
                                    obj.extraValues[j] = readInt(saveData, readOffset);
                                    readOffset += 4;
                                }
                            }

                            if ((attributes & 0x0040) != 0) {
                                short imageId = readShort(saveData, readOffset);
                                readOffset += 2;
                                short frame = readShort(saveData, readOffset);
                                readOffset += 2;
                                int idx = readInt(saveData, readOffset);
                                readOffset += 4;

                                // idx is split into its high and low 16 bits for setGraphic;
                                // 0x00050003 gives 0x00050000 and 3.
                                int s = idx & ~0xFFFF;
                                int low = idx & 0xFFFF;

                                // Any value other than -86065491 sets flag 4194304 and a linked
                                // graphic, while that value clears the flag and sets only the
                                // image id. Both branches restore the frame.
                                if (idx != -86065491) {
                                    obj.linkId = idx;
                                    obj.setFlag(4194304);
                                    obj.setGraphic(imageId, s, low);
                                    obj.imageSet.setFrame(frame);
                                } else {
                                    obj.linkId = idx;
                                    obj.clearFlag(4194304);
                                    obj.setImageId(imageId);
                                    obj.imageSet.setFrame(frame);
                                }
                            } else {
                                // Without bit 0x40, the image comes from params[3] and linkId gets
                                // -86065491.
                                if (obj.imageSet != null) obj.setImageId(obj.params[3]);
                                obj.linkId = -86065491;
                            }

                            // Offsets and motion are zeroed before the optional motion restore.
                            obj.dx = obj.dy = obj.dz = 0;
                            obj.motionX = obj.motionY = 0;

                            if ((attributes & 0x0020) != 0) {
                                // The 12 motion bytes are consumed even when flag 4096 prevents
                                // applying them, which keeps readOffset aligned.
                                int motionBase = readShort(saveData, readOffset) << 16;
                                readOffset += 2;
                                short motionParam = readShort(saveData, readOffset);
                                readOffset += 2;
                                int savedMotionX = readInt(saveData, readOffset);
                                readOffset += 4;
                                int savedMotionY = readInt(saveData, readOffset);
                                readOffset += 4;

                                if (!obj.hasFlag(4096)) {
                                    obj.setMotion(motionBase, motionParam);
                                    obj.motionX = savedMotionX;
                                    obj.motionY = savedMotionY;
                                }
                            }

                            byte loaded;
                            // The flag byte is read only when bit 0x80 is set; a non-zero byte
                            // clears flag 4096.
                            if ((attributes & 0x0080) != 0 && (loaded = saveData[readOffset++]) != 0) {
                                obj.clearFlag(4096);
                            }

                            // Objects without flag 4096 get animation -2; those still carrying it
                            // get -3.
                            if (!obj.hasFlag(4096)) obj.setAnim(-2, 0, 0);
                            else obj.setAnim(-3, 0, 0);
                        }
                    }
                    current = current.nextObject;
                }

                GameObject list;
                if ((list = GameObject.objectLists[1]) != null) {
                    while (list != null) {
                        if ((list.slot > 0 && list != GameObject.player) || list == GameObject.focusObject) {
                            GameObject owned = list;
                            // Finds the 6-byte record whose first byte equals the slot. With no
                            // match, scoreData stays zeroed and the palette becomes 0.
                            byte[] scoreData = new byte[6];
                            for (int i = 0; i < scoreBuffer.length; i = i + 6) {
                                if (scoreBuffer[i] == owned.slot) {
                                    System.arraycopy(scoreBuffer, i, scoreData, 0, 6);
                                    break;
                                }
                            }

                            owned.palette = readInt(scoreData, 2);
                        }
                        list = list.nextObject;
                    }
                }

                // After the objects are restored, an effect is spawned at the focus object's
                // position and screen 17 is shown; the fresh-level code below is skipped.
                GameObject.setLayer(3);
                GameObject.spawnEffect(GameObject.focusObject.posX, GameObject.focusObject.posY, 25, 3);
                GameObject.player.setAnim(-2, -1, -1);

                showScreen(17);
                return;
            }

            isLoadingSave = false;
        }

        // new level without a saved position
        pendingAction2 = -1;
        // On a fresh level, the counters reset and all objects are released before entries are
        // added.
        frameSeed = 0;
        resetObjects();
        damageTotal = 0;
        GameObject.releaseAll();

        int startParams[] = {-10, 0, 0, -1, 768, 0};

        // Entries 506, 501 and 502 are always added, and 500 is added last. 505 and 504 are added
        // only when bytes 4 and 3 of the level's tileData group are not -1; level 2 reads
        // tileData[14] and tileData[13].
        GameObject.addEntry(506, startParams);
        GameObject.addEntry(501, startParams);
        GameObject.addEntry(502, startParams);

        int offset = currentLevel * 5;
        if (tileData[offset + 4] != -1) GameObject.addEntry(505, startParams);
        if (tileData[offset + 3] != -1) GameObject.addEntry(504, startParams);
        GameObject.addEntry(500, startParams);

        // GameObject.loaded and loadState are reset before parseLevelData reads fontData.
        GameObject.loaded = false;
        GameObject.loadState = 0;
        parseLevelData(fontData);

        showScreen(17);
    }
}
