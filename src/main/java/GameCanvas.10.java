/*
 * Drives several game screens and the dialog box as static routines. Each screen takes a phase
 * argument: 0 sets up, 1 reads keys and advances, and 2 paints; some screens also handle 3, 4 or
 * 5. The screens share static state: screenGraphics is the paint target, fonts and images2 do the
 * drawing, titleText with glyphWidths holds wrapped text, and redrawNeeded or sizeChanged gate
 * repaints. startDialog fills parallel arrays that drawListItem reveals one character at a time.
 * loadMap builds the tile grid that getTileAt reads, and loadObjectTypes parses object-type
 * records and sizes saveData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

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

public static Graphics screenGraphics = null;
public static int pendingAction2;
public static int pendingArg;
private static boolean fastMode2;
private static boolean isActive;
private static String statusText;
private static int eventArg;
public static boolean autoAdvance;
public static boolean sharedFlag;
private static boolean configured;
private static boolean fxFlag;
private static byte flags;
public static boolean dirty2;
private static boolean jumpFlag;
public static boolean dialogOpen;
/**
 * dialogLines, lineColors and dialogTypes are parallel arrays indexed by dialog entry and filled
 * by startDialog; dialogCharPos and dialogLineIndex use slots 0 and 1, and the drawing code reads
 * only slot 0.
 */
private static String[] dialogLines;
private static int[] lineColors;
private static int[] dialogTypes;
private static int[] dialogLineIndex;
private static int[] dialogCharPos;
private static int dialogStep;
private static int dialogIndex;
private static int dialogCount;
public static int mapPixelWidth;
public static int mapHeight;
public static int cameraX;
public static int cameraY;
private static int mapCols;
private static int mapRows;
private static byte[] byteTable;

private static int previousState;
public static int frameCounter;
public static int tickCount;
private static int menuIndex;
private static int[] levelData2;
private static int[] defaultPositions;
private static byte[] byteBuffer;
private static byte[] tileData;
private static int[] currentMenu;
private static int keyCode;
private static int animFrame;
private static boolean animDone;
private static boolean vibrateEnabled;
private static byte[] keyMap;
private static int[] itemCounts;
private static int[] optionValues;
private static int[] cfgSlotsF;
private static int[] cursorPositions;
private static int[] listItems;
private static int[] cellValues;
private static int cursor;
private static int scrollStart;
private static int itemCount;
private static int visibleCount;
private static int pendingAction;
private static int actionParam;
private static boolean busy;
public static byte[] saveData;
private static byte[] scoreBuffer;
private static boolean busy2;
private static short[][][] mapTiles;
private static FontRenderer[] images2;
private static short[][] levelData;
private static boolean gameOver;
private static boolean musicOn;
private boolean dirty;
private static int[] cheatCodeRewind;
private static int[] auxBuffer;
private static int[] cheatCodeArmor;
private static int[] cheatCodeSkip;
private static boolean inHealing;
public static FontRenderer[] fonts;
private static String titleText;
private static int cursorSlot2;
private static int cursorPage;
private static short[] glyphWidths;
private static boolean redrawNeeded;
private static int savedFloor;
private static char[][] charTable;
public static int currentLevel;
private static boolean sizeChanged;
/**
 * Default screen size; the layout below uses these values.
 */
static int screenWidth2 = 240;
static int screenHeight2 = 320;
private static MIDlet midlet;

private static void runVersionScreen(int i) {
if (i == 0) {
setScroll(-1, -1, false);
titleText = getString2(156);
// The app's version property replaces the placeholder in the string, and the result is wrapped 10
// pixels inside each screen edge.
titleText = formatMessage(titleText, new String[] { midlet.getAppProperty("MIDlet-Version") });
glyphWidths = fonts[67].wrapText(titleText, screenWidth2 - 20, false);
// Scrolling starts 32 pixels above the bottom edge and moves upward as animFrame decreases.
animFrame = screenHeight2 - 32;
}
if (i == 1) {
startMusic(0, true);
int key = getHighestReleasedKey();
int k1 = 2;
if (previousState == 10) {
startMusic(0, true);
}
// The key that leaves depends on where the screen was entered from: 19 when the previous state is
// 10, otherwise 18.
if (previousState != 10 && key == 18 || previousState == 10 && key == 19) {
if (previousState == 10) {
playSoundEffect(33);
} else {
playSoundEffect(34);
}
if (previousState == 10) {
enterState(10);
} else if (Dialog.isOpen() && previousState == 4) {
enterState(25);
} else {
enterState(6);
}
clearInputState();
} else if (isKeyHeld(5) || isKeyHeld(11)) {
// Holding key 5 or 11 doubles the scroll step from 2 to 4 pixels per update.
k1 = 4;
}
// scroll the text up until it has fully left the screen, then restart
int l1 = -((fonts[67].getTextWidth()) + (fonts[67].getTextHeight())) * glyphWidths[0];
if (animFrame > l1) {
animFrame -= k1;
} else if (Dialog.isOpen() && previousState == 4) {
enterState(25);
} else {
animFrame = screenHeight2 - 32;
}
}
if (i == 2) {
screenGraphics.setColor(0);
fillRectSoft(screenGraphics, 0, 0, screenWidth2, screenHeight2);
fonts[67].setStyle(1);
fonts[67].drawText(screenGraphics, titleText, glyphWidths, screenWidth2 >> 1, animFrame, 0, 999, 17, 0xffffffff, false);
drawGradientStrip(0, screenHeight2 >> 1, screenWidth2, screenHeight2 >> 1, 0xff000000, 0, 16);
drawGradientStrip(0, 0, screenWidth2, screenHeight2 >> 2, 0xff000000, 0x66000000, 32);
fonts[67].drawString(screenGraphics, getString2(86), halfScreenWidth, 10, 3);
if (previousState == 10) {
// The key hint sprite sits bottom right when returning to state 10 and bottom left otherwise,
// matching the exit key checked above.
images2[2].drawSprite(screenGraphics, 9, 218, 296, 0, 0, 0);
} else {
images2[2].drawSprite(screenGraphics, 2, 22, 296, 0, 0, 0);
}
}
}

private static void handleKeyPress() {
// Negative values mean nothing is pending, values 0 to 7 play that track with pendingArg, values 8
// to 18 replay menuIndex, and higher values do nothing.
if (pendingAction2 < 0) {
return;
}
if (pendingAction2 < 8) {
playTrack(pendingAction2, pendingArg);
return;
}
if (pendingAction2 <= 18) {
playTrack(menuIndex, 1);
}
}

private static void drawListItem() {
Graphics g = screenGraphics;
FontRenderer f = fonts[67];
String s;
if ((s = dialogLines[dialogIndex]) == null) {
return;
}
int i1 = dialogTypes[dialogIndex];
// Wrap width and visible line count depend on the entry type: 142 pixels and 3 lines by default,
// 220 pixels for types 4 and up, and 8 lines for type 6.
int j1 = 142;
int k1 = 3;
if (i1 == 6) {
j1 = 220;
k1 = 8;
} else if (i1 >= 4) {
j1 = 220;
}
short array[] = f.wrapText(s, j1, false);
// character count up to the last visible line
short asc = array[0] > (dialogLineIndex[0] + k1) ? array[((dialogLineIndex[0] + k1) - 1) * 3 + 1] : array[(array[0] - 1) * 3 + 1];
// The reveal grows by one character on each update where frameCounter is 17 or 18, and it stops at
// the last visible line.
if ((frameCounter == 18 || frameCounter == 17) && dialogCharPos[0] < asc) {
dialogCharPos[0]++;
}
int i2 = lineColors[dialogIndex];
int j2 = 0;
int k2 = 0;
int x;
if (i1 == 6) {
x = 10;
} else if (i1 == 5 || i1 == 4) {
x = screenWidth >> 1;
} else {
x = 92;
j2 = 5;
}
int y;
int y1;
if (i1 == 6) {
y = 120;
y1 = 260;
} else if (i1 == 1 || i1 == 5) {
y = 51;
if (i1 == 5) {
y = 80;
}
k2 = 45;
y1 = 102;
} else {
y = 238;
if (i1 == 4 || i1 == 5) {
y = 258;
}
k2 = 229;
y1 = 293;
}
int x2 = halfScreenWidth;
// The advance prompt icon is only drawn while frameCounter is 18.
if (frameCounter == 18) {
fonts[9].drawAnimFrame(g, 169, tickCount % fonts[9].getCharWidth(169), x2, y1, 0, 0, 0);
}
// Anchor 3 centres the text on x for types 4 and 5, and anchor 20 places it from the top-left
// corner for the others.
if (i1 >= 4 && i1 != 6) {
f.drawWrapped(g, s, array, x, y, dialogLineIndex[0], k1, 3, dialogCharPos[0]);
} else {
f.drawWrapped(g, s, array, x, y, dialogLineIndex[0], k1, 20, dialogCharPos[0]);
}
f.begin();
f.end(); 
// The speaker portrait comes from lineColors and is skipped for types 5 and 6.
if (i1 < 5) {
fonts[1].drawAnimFrame(g, i2, tickCount % fonts[1].getCharWidth(i2), j2, k2, 0, 0, 0);
}
}

public static boolean startDialog(int s, int n6, int n7, int n8) {
// A start index of -1 means there is no dialog; automatic advance is turned off and nothing is
// loaded.
if (n7 == -1) {
autoAdvance = false;
return false;
}
dialogStep = s;
// If the end index is below the start, it is raised to the start, so at least one entry is always
// loaded.
if (n8 < n7) {
n8 = n7;
}
dialogCount = n8 - n7 + 1;
// each entry: speaker digit, type digit, then the text
for (int i1 = 0; i1 < dialogCount; i1++) {
// The whole range must fit in the dialog arrays, or the writes below go out of bounds. For
// example, "25Hello" gives speaker 2, type 5 and text "Hello".
String s2 = lookupString(n6, n7 + i1);
lineColors[i1] = s2.charAt(0) - 48;
dialogTypes[i1] = s2.charAt(1) - 48;
dialogLines[i1] = s2.substring(2, s2.length()).trim();
}
dialogIndex = 0;
for (int j1 = 0; j1 < 2; j1++) {
dialogCharPos[j1] = 0;
dialogLineIndex[j1] = 0;
}
// The entries are loaded either way; the result is true only when no dialog was already open.
if (dialogOpen) {
return false;
}
return true;
}

static String lookupString(int n6, int n7) {
// The group is placed above the low 10 bits, so n7 must stay below 1024. For example, group 3 with
// index 5 gives id 3077.
return getString2((n6 << 10) | n7);
}

private static void initLevel() {
pendingAction = 1;
keyCode = 29;
currentLevel = 0;
currentMenu = defaultPositions;
resetAll();
// keyCode is chosen from the flag of level 0, because currentLevel is still 0 here.
keyCode = !isFlagSet(currentLevel) ? 17 : 29;
loadLevel();
// loadLevel runs for level 0 first, and a positive savedFloor replaces currentLevel only
// afterwards.
if (savedFloor > 0) {
currentLevel = savedFloor;
}
}

private static void runNameEntryScreen(int i) {
if (i == 0) {
setScroll(-1, -1, false);
titleText = getString2(290);
glyphWidths = fonts[67].wrapText(titleText, 180, false);
animFrame = 0;
}
if (i == 1) {
if (previousState == 6) {
startMusic(0, true);
}
int n10;
if ((n10 = getHighestReleasedKey()) == 19) {
playSoundEffect(33);
enterState(previousState);
clearInputState();
} else if (n10 == 3 || n10 == 10) {
playSoundEffect(48);
// Left steps back through 12 pages at strings 290 to 301 and wraps from page 0 to page 11. Right
// wraps from 11 to 0.
if (--animFrame < 0) {
animFrame = 11;
}
titleText = getString2(290 + animFrame);
glyphWidths = fonts[67].wrapText(titleText, 180, false);
} else if (n10 == 4 || n10 == 12) {
playSoundEffect(48);
if (++animFrame >= 12) {
animFrame = 0;
}
titleText = getString2(290 + animFrame);
glyphWidths = fonts[67].wrapText(titleText, 180, false);
} 
}
if (i == 2) {
screenGraphics.setColor(0);
fillRectSoft(screenGraphics, 0, 0, screenWidth2, screenHeight2);
fonts[67].setStyle(1);
fonts[67].drawString(screenGraphics, getString2(84), halfScreenWidth, 20, 17);
// The page counter is shown as 1-based, so animFrame 0 displays "1/12".
fonts[67].drawString(screenGraphics, "" + (animFrame + 1) + "/" + 12, halfScreenWidth, 300, 17);
fonts[67].drawText(screenGraphics, titleText, glyphWidths, halfScreenWidth, halfScreenHeight, 0, 999, 3, 0xffffffff, false);
GameObject.drawImageFrame(images2[2], 5, 0, halfScreenHeight, 0, -1);
GameObject.drawImageFrame(images2[2], 6, screenWidth, halfScreenHeight, 0, -1);
GameObject.drawCount++;
images2[2].drawSprite(screenGraphics, 9, 218, 296, 0, 0, 0);
}
}

private static void runSoundOptions(int i) {
if (i == 0) {
setScroll(-1, -1, false);
startCommand(30, 0, false);
fastMode2 = true;
cursorSlot2 = 1;
cursorPage = 0;
}
if (i == 1) {
// The pending event is consumed once: arg 1 turns on both musicOn and configured, arg 2 turns both
// off, and other values change nothing.
if (isActive) {
isActive = false;
if (eventArg == 1) {
musicOn = true;
configured = true;
} else if (eventArg == 2) {
musicOn = false;
configured = false;
}
}
// The state is left on the first update, so this screen only relays the command result.
enterState(5);
}
if (i == 2) {
drawHeader(0, 0, 0, 0);
}
}

private void runToggleScreen(int n10) {
if (n10 == 0) {
loadList(4, cfgSlotsF, 9);
deleteItem(86, true);
deleteItem(102, true);
deleteItem(29, true);
setScroll(-1, -1, false);
loadMenu(4, 4, 0, 5, 0, 3);
resetScroll();
cursorSlot2 = 1;
cursorPage = 0;
redrawNeeded = true;
}
if (n10 == 3) {
// Phase 3 stores the cursor in slot 4, the same list id that phase 0 loads.
cursorPositions[4] = cursor;
}
if (n10 == 1) {
navigate();
int n11;
if ((n11 = getHighestReleasedKey()) == 18 || n11 == 5 || n11 == 11) {
// The low 28 bits of a cell hold its string id, and the top bits hold entry flags. Id 282 toggles
// musicOn and id 32 toggles configured.
if ((cellValues[cursor] & 0xFFFFFFF) == 282) {
// Turning the setting off stops track 1; turning it on plays sound 34. Either way the setting is
// saved right away.
if (!(musicOn = !musicOn)) {
stopTrack(1);
} else {
playSoundEffect(34);
}
saveSettings();
} else if ((cellValues[cursor] & 0xFFFFFFF) == 32) {
if (!(configured = !configured)) {
stopTrack(0);
} else {
startMusic(1, false);
}
saveSettings();
}
redrawNeeded = true;
} else if (n11 == 19) {
playSoundEffect(33);
pendingAction = 4;
keyCode = 13;
}
updateTransition(true);
GameObject.updateObject(0);
}
if (n10 == 2) {
if (redrawNeeded || sizeChanged) {
renderFrame();
drawFrames(9);
drawFrame(getString2(83), 9, 3, 0, 0);
drawFrames(4);
redrawNeeded = false;
}
}
}

private void runChoiceScreen(int i) {
if (i == 0) {
loadList(-1, optionValues, 9);
// The cursor starts on the first entry when music is on and on the second when it is off.
cursor = musicOn ? 0 : 1;
setScroll(2, 0, false);
cursorSlot2 = 1;
cursorPage = 0;
redrawNeeded = true;
}
if (i == 1) {
navigate();
int key = getHighestReleasedKey();
if (key == 18 || key == 5 || key == 11) {
if ((cellValues[cursor] & 0xFFFFFFF) == 36) {
// actionParam chooses which setting the two entries set: 1 for musicOn and 2 for fxFlag. Other
// values only close the screen.
switch (actionParam) {
case 1:
musicOn = true;
saveSettings();
break;
case 2:
fxFlag = true;
saveSettings();
vibrateIfDue(300);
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
}
}
// Both a choice and the back key leave with the same action and key code.
pendingAction = 4;
keyCode = 14;
} else if (key == 19) {
pendingAction = 4;
keyCode = 14;
}
updateTransition(true);
GameObject.updateObject(0);
}
if (i == 2) {
if (redrawNeeded || sizeChanged) {
renderFrame();
int v1 = -1;
int v2 = -2147483393;
// The clip width grows with cursorPage out of 300. For example, on a 240-wide screen a cursorPage
// of 150 gives a 120-pixel clip starting at x 60.
int i10 = screenWidth2 * cursorPage / 300;
setClipRect(screenGraphics, (screenWidth2 - i10) >> 1, 0, i10, screenHeight2);
setFillColor(0x800000FF);
fillRectClipped(screenGraphics, centerOffsetX, marginSpan, leftMargin, topMargin);
fillRectClipped(screenGraphics, centerOffsetX, paddedSpan, leftMargin, 20);
screenGraphics.setColor(0xffffffff);
drawRectSoft(screenGraphics, centerOffsetX, marginSpan, leftMargin, topMargin);
drawRectSoft(screenGraphics, centerOffsetX, paddedSpan, leftMargin, 20);
switch (actionParam) {
case 1:
fonts[67].drawString(screenGraphics, getString2(31), screenWidth2 >> 1, (paddedSpan) + 10, 3);
break;
}
int v3 = (marginSpan + (topMargin >> 1));
// With itemCount 0 this is 0, so no row is drawn and the modulo below never divides by zero.
int v6 = (itemCount < visibleCount ? itemCount : visibleCount);
// Rows are 21 pixels apart and start about half the list height above the box centre. For example,
// two rows sit at centre minus 10 and centre plus 11.
int v4 = (v3 - ((v6 - 1) * 10));
screenGraphics.setColor(0xffffffff);
drawWedge(screenWidth2 >> 1, v4 - 16, 0, 5);
v6 = (itemCount < visibleCount ? itemCount : visibleCount); // clamp
for (int j = 0; j < v6; j++) {
// Rows wrap around the list; a negative sum of row and scroll start is skipped but still takes up
// its row.
int index = (j + scrollStart) % itemCount;
if (index < 0) {
} else {
String s;
if (listItems != null) {
s = getString2(cellValues[index] & 268435455);
} else {
s = getString2(0) + " " + (index + 1);
}
fonts[67].setText(s.toUpperCase(), null);
int u1 = FontRenderer.fontAscent;
int v8 = FontRenderer.fontHeight;
// high bit marks a disabled entry, bit 28 a greyed-out one
if ((cellValues[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
fonts[67].setStyle(2);
} else if ((j + scrollStart) == cursor) {
fonts[67].setStyle(0);
drawGradientStrip(centerOffsetX + 1, v4 - (v8 >> 1), leftMargin >> 1, v8, 2236962, 0xffffffff, 8);
drawGradientStrip(centerOffsetX + 1 + (leftMargin >> 1), v4 - (v8 >> 1), (leftMargin >> 1) - 1, v8, 2236962, 0xffffffff, 4);
} else if ((cellValues[index] & 268435456) == 268435456) {
fonts[67].setStyle(2);
} else {
fonts[67].setStyle(1);
}
fonts[67].drawString(screenGraphics, s.toUpperCase(), screenWidth2 >> 1, v4, 3);
}
v4 += 21;
}

// This steps back to the last drawn row so the lower wedge sits below it.
v4 -= 21;
screenGraphics.setColor(0xffffffff);
drawWedge(screenWidth2 >> 1, v4 + 16, 1, 5);
setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
redrawNeeded = false;
}
}
}

private static void runOptionsScreen(int nn1) {
if (nn1 == 0) {
setScroll(-1, -1, false);
stopAllTracks();
// If inHealing is set, the flag is cleared and the dialog closed; otherwise a new dialog opens
// with string 38.
if (inHealing) {
inHealing = false;
Dialog.close();
} else {
Dialog.open(getString2(38), 0);
}
}
if (nn1 == 1) {
int n10 = getHighestPressedKey();
int n12 = 0;
// Key groups become dialog commands, and any other key sends 0. The screen returns to state 6 only
// when the dialog reports it is finished.
switch (n10) {
case 3:
case 10:
n12 = 23;
break;
case 4:
case 12:
n12 = 24;
break;
case 5:
case 11:
case 18:
n12 = 25;
break;
case 19:
n12 = 26;
break;
case 2:
case 14:
n12 = 32;
break;
case 1:
case 8:
n12 = 21;
break;
}
if (Dialog.handleOption(n12)) {
enterState(6);
}
}
if (nn1 == 2) {
Dialog.paint(screenGraphics);
}
// Phase 4 clears the dialog pause and phase 5 sets it; no other phase changes it.
if (nn1 == 4) {
Dialog.setPaused(false);
}
if (nn1 != 5) {
return;
}
Dialog.setPaused(true);
}

private static void runInfoScreen(int n10) {
if (n10 == 0) {
setScroll(-1, -1, false);
titleText = getString2(263);
// The wrap width is read from the layout table at mapTiles[22][2][5].
glyphWidths = fonts[67].wrapText(titleText, mapTiles[22][2][5], false);
redrawNeeded = true;
}
int n11;
if (n10 == 1 && (n11 = getHighestPressedKey()) == 18) {
enterState(24);
}
if (n10 == 2 && (redrawNeeded || sizeChanged)) {
if (sizeChanged) {
redrawNeeded = true;
}
drawFrames(22);
fonts[67].setStyle(0);
fonts[67].drawText(screenGraphics, titleText, glyphWidths, halfScreenWidth, halfScreenHeight, 0, -1, 3, 0xffffffff, false);
}
}

private static void loadMap() {
// The grid uses 20-pixel tiles, and layers 0 and 1 are always added.
Config.init(screenWidth2, screenHeight2, 20, 20);
Config.addEntry(0, getEntryBytes(4), getEntryBytes(2), getEntryBytes(3), fonts[70], false, 16, 0, 0);
Config.addEntry(1, getEntryBytes(7), getEntryBytes(5), getEntryBytes(6), fonts[71], false, 16, 0, 0);
// tileData holds 5 bytes per level. Bytes 3 and 4 decide whether layers 3 and 4 exist, with -1
// meaning absent.
if (tileData[currentLevel * 5 + 3] != -1) {
Config.addEntry(3, getEntryBytes(13), getEntryBytes(11), getEntryBytes(12), fonts[72], false, 16, 0, 0);
}
if (tileData[currentLevel * 5 + 4] != -1) {
Config.addEntry(4, getEntryBytes(16), getEntryBytes(14), getEntryBytes(15), fonts[73], false, 16, 1, 1);
// The camera starts at the stored position of layer 4. Without that layer only cameraX is reset,
// and cameraY keeps its old value.
cameraX = Config.configByteA[4][5];
cameraY = Config.configByteA[4][6];
} else {
cameraX = 0;
}
byte[] sizeBytes = getEntryBytes(10);
mapCols = readShort(sizeBytes, 0);
mapRows = readShort(sizeBytes, 2);
// Pixel size is tiles times 20; for example, 30 columns give 600 pixels.
mapPixelWidth = mapCols * 20;
mapHeight = mapRows * 20;
byteTable = getEntryBytes(8);
for (int i1 = 0; i1 < byteTable.length; i1++) {
// Cells stored as -1 are read as 0, so the table never holds -1.
if (byteTable[i1] == -1) {
byteTable[i1] = 0;
}
}
}

public static int getTileAt(int n10, int n11) {
// Coordinates outside the grid give 0x14 instead of indexing out of range.
if (n10 < 0 || n11 < 0 || n10 >= mapCols || n11 >= mapRows) {
return 0x14;
}
// The grid is stored row by row. With 30 columns, tile (2,3) is at index 92.
return byteTable[n10 + n11 * mapCols];
}

private static void loadObjectTypes(byte[] b7) {
int n10 = 0;
// size of the save buffer, grown by the state each object type needs
int n11 = 362;
// Each record holds a type byte, three shorts, a count byte, and that many more shorts.
while (n10 < b7.length) {
int n12 = b7[n10++] & 255;
int n13 = readShort(b7, n10) & 65535;
n10 += 2;
short n13a = readShort(b7, n10);
n10 += 2;
short n13b = readShort(b7, n10);
n10 += 2;
int n14 = b7[n10++] & 255;
int n15;
// The array has at least 6 slots, so slots 3 to 5 exist and stay zero when a record has fewer
// values.
if ((n15 = n14 + 3) < 6) {
n15 = 6;
}
int[] n16 = new int[n15];
n16[0] = n13;
n16[1] = n13a;
n16[2] = n13b;
for (int j = 3; j < n14 + 3; j++) {
n16[j] = readShort(b7, n10);
n10 += 2;
}
GameObject.setProperties(n12, n16);
// Each flag bit adds that type's saved state to the buffer size. For example, flags 0x12 give 362
// + 4 + 8 = 374 bytes. A type listed twice is counted twice.
if ((typeFlags[n12] & 2) != 0) {
n11 += 4 * 1;
}
if ((typeFlags[n12] & 0x10) != 0) {
n11 += 2 * 4;
}
if ((typeFlags[n12] & 0x20) != 0) {
n11 += 3 * 4;
}
if ((typeFlags[n12] & 4) != 0) {
n11 += 2 * 4;
}
if ((typeFlags[n12] & 8) != 0 && GameObject.getProperty(n12, 17) > 0) {
n11 += GameObject.getProperty(n12, 17) << 2;
}
if ((typeFlags[n12] & 64) != 0) {
n11 += 8;
}
// Bit 128 adds a single byte.
if ((typeFlags[n12] & 128) == 0) continue;
++n11;
}
GameObject.clearObjects(0);
jumpFlag = false;
// saveData is only allocated when it is null, so the size from the first call is kept on later
// calls.
if (saveData == null) {
saveData = new byte[n11];
}
if (scoreBuffer == null) {
scoreBuffer = new byte[0];
}
}
}
