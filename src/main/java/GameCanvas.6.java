/*
 * Builds, animates and draws menu screens out of the short[] entry tables held in static fields.
 * loadMenu picks one of three builders by the type code of the template entry; each fills
 * collisionMap with built entries and imageSets with Config widgets that share the same slot
 * numbers. moveCursor then reads keys and advances widget animations, applyHighlight starts the
 * chosen widget's highlight animation and freezes input, and paintItems draws widgets and their
 * text. A builder must run before the other three, because they index the arrays it allocates. The
 * gameOver flag tells every step which slot layout the builder used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by every method, so only one menu layout is live at a time, and
 * each builder replaces imageSets and collisionMap wholesale.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {
    /**
     * paintItems draws the extra per-row sprites only while this equals 8.
     */
    public static int frameCounter = 0;

    private static int[] frameSizes;
    private static int[] itemFlags2;
    private static byte[] tileData;
    /**
     * Read per visible row in paintItems; subtracting 64 gives the row index into
     * SpriteData.frameRects.
     */
    private static int[] cfgSlotsC;
    /**
     * Indexed by menu id to restore the cursor when a 206 menu is built.
     */
    private static int[] cursorPositions;
    /**
     * One packed int per entry: the top bit marks a disabled entry that the cursor skips, bit
     * 0x10000000 selects defaultWidth for the text, and the low 28 bits are the string id passed
     * to getString2. Its length also sizes imageSets and collisionMap.
     */
    private static int[] cellValues;
    /**
     * Index of the selected entry, kept in 0..itemCount-1 by moveCursor's wrapping.
     */
    private static int cursor;
    /**
     * First entry shown in the scrolled 206 layout; moveCursor keeps cursor inside
     * scrollStart..scrollStart+visibleCount-1.
     */
    private static int scrollStart;
    private static int itemCount;
    /**
     * Rows shown at once in the scrolled layout, taken from template field 8.
     */
    private static int visibleCount;
    private static boolean isActive;
    private static boolean busy;
    private static boolean busy2;
    private static byte[] mapBytes;
    /**
     * Indexed [layer][entry][field]. Field 0 is a type code (204, 205, 206, 207 or 209), fields 2
     * and 3 are x and y, field 4 is a size, field 5 indexes images2 and field 6 is an animation.
     */
    private static short[][][] mapTiles; 
    private static short[][][] frameData;
    private static FontRenderer[] images2;
    /**
     * Built entries for the current menu. They are parallel to imageSets by slot, so
     * createWidget(i, collisionMap[i]) pairs them.
     */
    private static short[][] collisionMap;
    /**
     * Column templates for a 206 menu. paintItems and moveCursor use column 0 for unselected rows,
     * column 1 for the selected row and column 2 for disabled rows.
     */
    private static short[][] levelData;
    private static Config[] imageSets;
    /**
     * Transition phase: 0 rising, 1 held, 2 falling, 3 finished. advanceWaitTimer moves it from 0
     * to 1 and from 2 to 3.
     */
    private static int menuState;
    /**
     * Transition clock in milliseconds, clamped to 0..500. drawItem turns it into a slide offset.
     */
    private static int idleTicks;
    /**
     * -1 until applyHighlight picks an entry; while it is non-negative moveCursor ignores keys.
     */
    private static int focusIndex;
    private static int activeLayer;
    private static int templateIndex;
    private static int dataLayer;
    private static int dataOffset;
    private static int dataCount;
    /**
     * True for the 209 and text layouts built by offsetLayer and loadLayer, false for the scrolled
     * 206 rows. Every later step uses it to pick its slot arithmetic.
     */
    private static boolean gameOver;
    /**
     * Shown as an on/off suffix on the entry whose string id is 282; configured does the same for
     * id 32.
     */
    private static boolean musicOn;
    private static boolean configured;
    private static byte flags;
    /**
     * Text width used by paintItems for entries carrying bit 0x10000000.
     */
    private static int defaultWidth;
    public static FontRenderer[] fonts;
    /**
     * Set whenever moveCursor moves the cursor by a key.
     */
    private static boolean needsRedraw;
    public static int currentLevel;
    public static Graphics screenGraphics;
    /**
     * Time step handed to every widget update in moveCursor.
     */
    static int frameDelta;
    static {
        // Every draw call here goes through screenGraphics, so it must be assigned before any
        // painting.
        screenGraphics = null;
    }

    /**
     * Turns the 0/1/2 alignment codes into both a Graphics anchor and a reference point inside the
     * box. For example, hAlign 1 with baseX 10 and width 100 gives x 60 with HCENTER. A negative
     * textColorValue keeps the font's current palette.
     */
    private static void drawLabel(String text, int baseX, int baseY, int width, int height, int vAlign, int hAlign, int fontSelector, int textColorValue, boolean wrapText)
    {
        int anchor = 0;
        int x = 0;
        int y = 0;

        // Any nonzero selector maps to font 67.
        int fontIndex = (fontSelector == 0) ? 66 : 67;

        switch (vAlign)
        {
            case 0: // top anchor
                // 16 is Graphics.TOP, so the text's top edge sits at baseY.
                anchor = anchor | 16;
                y = baseY;
                break;
            case 1: // center vertically
                // 2 is Graphics.VCENTER. With baseY 20 and height 30, the reference y is 35.
                anchor = anchor | 2;
                y = baseY + (height >> 1);
                break;
            case 2: // bottom anchor
                // 32 is Graphics.BOTTOM, so the text's bottom edge sits at baseY + height.
                anchor = anchor | 32;
                y = baseY + height;
                break;
            default:
                break;
        }
        switch (hAlign)
        {
            case 0: // left anchor
                anchor |= Graphics.LEFT;
                x = baseX;
                break;
            case 1: // center horizontally
                anchor |= Graphics.HCENTER;
                x = baseX + (width >> 1);
                break;
            case 2: // right anchor
                anchor |= Graphics.RIGHT;
                x = baseX + width;
                break;
            default:
                break;
        }
        // The fonts are shared, so the palette is saved here and restored at the end. Without the
        // restore, the colour override would leak into later text drawn with this font.
        int previousColor = fonts[fontIndex].getPalette();
        if (textColorValue >= 0)
            fonts[fontIndex].setPalette(textColorValue);

        if (text == null)
        {
            // missing text is marked with a red rectangle
            screenGraphics.setColor(16711680);
            // The rectangle starts at the anchor point, not at baseX/baseY, so with centred
            // alignment it begins at the box centre.
            drawRectSoft(screenGraphics, x, y, width, height);
        } 
        else if (wrapText)
        { 
            // Lays the text out to the box width, then draws the wrapped lines at the anchor
            // point.
            fonts[fontIndex].drawWrappedText(screenGraphics, text, fonts[fontIndex].layoutText(text, width, false), x, y, 0, -1, anchor, -1, false);
        } 
        else 
        {
            fonts[fontIndex].drawString(screenGraphics, text, x, y, anchor);
        }

        fonts[fontIndex].setPalette(previousColor);
    }

    /**
     * Only itemId is read: it draws entry itemId of layer 0 at the origin.
     */
    private static void drawHeader(int itemIndex, int itemId, int dirIndex, int imagePackID)
    {
        drawItem(mapTiles[0][itemId], 0, 0);
    }

    /**
     * Draws one built entry. Fields 2 and 3 give its offset, 5 its image, 6 a still frame, 7 an
     * animation (negative means draw the still frame), 8 and 9 a palette override, 14 a start
     * delay, and 15 and 16 the x and y slide distances.
     */
    private static void drawItem(short[] drawData, int x, int y)
    {
        short imageId = drawData[5];
        short pkm_anim = drawData[6];
        short fra_anim = drawData[7];
        short arg15 = drawData[14];
        short fps = drawData[15];
        short cutpoint = drawData[16];

        FontRenderer img;
        if ((img = images2[imageId]) == null)
        {
            // Entries whose image slot is empty draw nothing.
            return;
        }

        // slide the item in or out while the menu transition runs
        if (menuState == 0 || menuState == 2 || idleTicks == 0)
        {
            // Rising clock values lower tempTime, so the slide frame counts down from the far end.
            // With idleTicks 0, tempTime is 400, and with delay 0 the frame is 400*50/1000 = 20.
            int tempTime = 400 - idleTicks;
            int timeAfterPause = tempTime - arg15;
            // A 5% overshoot opposite to the travel; a travel of 100 gives -5.
            int firstLvl = (-fps * 5) / 100;
            int lastLvl = (-cutpoint * 5) / 100;
            int frame;
            // Eased approach: frameMax is 1+...+20 = 210, and frameCurrent sums the steps from
            // frame up to 20. With travel 100: frame 0 gives offset -5, frame 20 gives -5 +
            // 100*190/210 = 85, and frames above 20 give the full 95.
            if ((frame = timeAfterPause * 50 / 1000) >= 0)
            {
                int frameMax = 0;
                int frameCurrent = 0;
                for (int i = 1; i <= 20; i++)
                {
                    frameMax += i;
                    if (i >= frame)
                    {
                        frameCurrent += i;
                    }
                }
                int xdiff = fps * (frameMax - frameCurrent) / frameMax;
                int ydiff = cutpoint * (frameMax - frameCurrent) / frameMax;
                x += firstLvl + xdiff;
                y += lastLvl + ydiff;
            } 
            else
            {
                // Settling phase: frameMax is 15. Frame -1 keeps the whole -5 overshoot, frame -5
                // keeps -5*5/15 = -1, and frames at or below -6 leave the item at rest.
                int frameMax = 0;
                int frameCurrent = 0;
                for (int i = 1; i <= 5; i++)
                {
                    frameMax += i;
                    if (i >= -frame)
                    {
                        frameCurrent += i;
                    }
                }

                x = x + firstLvl * frameCurrent / frameMax;
                y = y + lastLvl * frameCurrent / frameMax;
            }
        }

        int previousCutPoint = img.getPalette();
        // The palette override in field 8 applies only when field 9 is 1.
        if (drawData[9] == 1)
        {
            img.setPalette(drawData[8]);
        }
 
        // A negative animation index draws the still frame from field 6 through the image itself;
        // otherwise the animation in field 7 goes through GameObject.drawSpriteFrame.
        if (fra_anim < 0)
        {
            img.drawFrame(screenGraphics, pkm_anim, x + drawData[2], y + drawData[3], 0, 0, 0);
        } 
        else
        {
            GameObject.drawSpriteFrame(img, fra_anim, x + drawData[2], y + drawData[3], 0, -1);
        }
 
        img.setPalette(previousCutPoint);

    }

    /**
     * Writes straight into the shared mapTiles table, and only for 205 entries; other types are
     * left alone.
     */
    private static void setItemState(int layer, int itemIndex, int frameIndex)
    { //set animation index of a 205 item
        if (mapTiles[layer][itemIndex][0] != 205)
            return;

        mapTiles[layer][itemIndex][7] = (short) frameIndex;
    }

    /**
     * Returns the x and y fields of a 205 entry, or null for any other type.
     */
    private static int[] getItemOffset(int layer, int itemIndex)
    {
        int[] offset = new int[2];

        if (mapTiles[layer][itemIndex][0] != 205)
            return null;
 
        offset[0] = mapTiles[layer][itemIndex][2];
        offset[1] = mapTiles[layer][itemIndex][3];
        return offset;
    }

    /**
     * Field 2 of a 204 entry, or -1 when the entry is another type.
     */
    private static int getLinkTarget(int layer, int itemIndex)
    {
        if (mapTiles[layer][itemIndex][0] != 204)
        {
            return -1;
        }
        return mapTiles[layer][itemIndex][2];
    }

    /**
     * Dispatches on the type code stored in frameData; param3 to param5 are not read.
     */
    private static void loadMenu(int menuId, int layer, int itemIndex, int param3, int param4, int param5)
    {
        if (frameData[layer][itemIndex][0] == 206)
        {        // 206: rows built from a template of columns
            loadMenuData(menuId, layer, itemIndex);
        } 
        else if (frameData[layer][itemIndex][0] == 209)
        {        // 209: items placed at their own positions
            offsetLayer(menuId, layer, itemIndex);
        } 
        else //text menu
        {
            loadLayer(layer, itemIndex);
        }
    }

    /**
     * Builds the scrolled row layout. The columns are always the first three entries of layer 5,
     * and each row gets one 207 widget and one 204 link per column.
     */
    private static void loadMenuData(int menuId, int layer, int itemIndex)
    {
        focusIndex = -1;
        
        gameOver = false;
        activeLayer = layer;
        templateIndex = itemIndex;
        dataLayer = 5;
        dataOffset = 0;
        dataCount = 3;
        short[] tmpl = mapTiles[layer][itemIndex];
        levelData = new short[dataCount][];
        for (int i = 0; i < dataCount; i++)
        {
            levelData[i] = mapTiles[dataLayer][dataOffset + i];
        }

        // The true flag sizes imageSets at three slots per cellValues entry and collisionMap at
        // twice that, which holds the widget and link halves of every row.
        allocateItems(true);
        visibleCount = tmpl[8];
        scrollStart = 0;
        // A non-negative menuId restores that menu's saved cursor; a saved value above itemCount
        // falls back to 0.
        if ((cursor = menuId < 0 ? 0 : cursorPositions[menuId]) > itemCount)
        {
            cursor = 0;
        }
        // Scrolls so the cursor is the last visible row. With visibleCount 4 and cursor 6,
        // scrollStart is 3 and rows 3 to 6 are shown.
        if (cursor > visibleCount - 1)
        {
            scrollStart = cursor - (visibleCount - 1);
        }

        int x = 0;
        int y = 0;
        short leftMargin = tmpl[2];
        short topMargin = tmpl[3];
        short containerWidth = tmpl[6];
        short containerHeight = tmpl[7];
        short itemWidth = tmpl[9];
        short itemHeight = tmpl[10];
        int contentHeight = 0;
        // Each row takes itemWidth + itemHeight pixels vertically, and the gap after the last row
        // is dropped. For 3 rows with 20 and 4, that gives 72 - 4 = 68.
        for (int i = 0; i < itemCount; i++)
        {
            contentHeight += itemWidth + itemHeight;
        }
        contentHeight -= itemHeight;

        switch (tmpl[11])
        {
            case 0: // align left
                x = leftMargin;
                break;
            case 1: // align center
                x = leftMargin + containerWidth / 2;
                break;
            case 2: // align right
                x = leftMargin + containerWidth;
                break;
            default:
                break;
        }

        //vertical alignment
        switch (tmpl[12])
        {
            case 0: // align top
                y = topMargin;
                break;
            case 1: // align middle
                // With topMargin 10, containerHeight 100 and contentHeight 68, the first row
                // starts at 10 + 50 - 34 = 26.
                y = topMargin + containerHeight / 2 - contentHeight / 2;
                break;
            case 2: // align bottom
                y = topMargin + containerHeight - contentHeight;
                break;
            default:
                break;
        }
 

        int menuIndex = 0;
        for (int i = 0; i < itemCount; i++)
        {
            int columnCount = levelData.length;
            for (int widgetColumn = 0; widgetColumn < columnCount; widgetColumn++)
            {
                // Each row uses 2*columnCount slots, widgets first and then links. With 3 columns,
                // row 2 column 1 is slot 1 + 12 = 13, and its link is at slot 16.
                menuIndex = widgetColumn + (columnCount * i << 1);
                // Widgets are centred inside the first itemWidth pixels of their row.
                int itemY = y + (itemWidth + itemHeight) * i + itemWidth / 2;
                short[] item = copyItem(
                        activeLayer, // layer ID
                        x, // x position
                        itemY, // y position
                        levelData[widgetColumn]
                );
                collisionMap[menuIndex] = item;
                createWidget(menuIndex, item);

                // linked 204 entry for the row
                int rowY = y + (itemWidth + itemHeight) * i;
                // Filling fields up to 14 relies on frameSize(204) being at least 10. Fields 7 and
                // 8 come from the column's fields 13 and 14; paintItems later reads field 7 to
                // choose the font.
                int size = frameSize(204);
                short[] link = new short[size + 5];
                link[0] = 204;
                link[1] = (short) activeLayer;
                link[2] = (short) leftMargin;
                link[3] = (short) rowY;
                link[4] = (short) size;
                link[5] = tmpl[6];
                link[6] = tmpl[9];
                link[7] = levelData[widgetColumn][13];
                link[8] = levelData[widgetColumn][14];
                link[9] = tmpl[13];
                link[10] = tmpl[14];
                link[11] = 0;
                link[12] = 0;
                link[13] = 0;
                link[14] = 0;
                collisionMap[menuIndex + columnCount] = link;
            } //for

        }

    }

    /**
     * Builds one 207 entry per source entry of the layer, each kept at its own position and stored
     * at its own index, with no paired text slot. Source fields 8 to 12 move down to 7 to 11.
     */
    private static void offsetLayer(int menuId, int mapId, int menuIndex)
    {
        focusIndex = -1;
        new StringBuffer().append("\tmenu ID: ").append(menuId);
        new StringBuffer().append("\tlayer ID: ").append(mapId);
        new StringBuffer().append("\tmenu template index: ").append(menuIndex);
        gameOver = true;
        activeLayer = mapId;
        templateIndex = menuIndex;
        dataLayer = -1;
        dataOffset = -1;
        dataCount = -1;
        
        // This local count shadows the static itemCount, which this method leaves unchanged;
        // loadLayer does the same.
        int itemCount = mapTiles[mapId].length;

        imageSets = new Config[cellValues.length * 3];
        collisionMap = new short[imageSets.length][];

        for (int i = 0; i < itemCount; i++)
        {
            
            if (i >= mapTiles[mapId].length ||
                    mapTiles[mapId][i] == null)
            {
                // Building stops at the first null source entry.
                break;
            }

            short xpos = mapTiles[mapId][i][2];
            short ypos = mapTiles[mapId][i][3];
            short[] source = mapTiles[mapId][i];

            int size = frameSize(209);
            short[] item = new short[size + 5];
            item[0] = 207;
            item[1] = (short) mapId;
            item[2] = xpos;
            item[3] = ypos;
            item[4] = (short) size;
            item[5] = source[5];
            item[6] = source[6];
            item[7] = source[8];
            item[8] = source[9];
            item[9] = source[10];
            item[10] = source[11];
            item[11] = source[12];
            collisionMap[i] = item;
            
            createWidget(i, collisionMap[i]);
        }
 
    }

    /**
     * Text-menu layout: source entries from index 1 come in pairs of widget template and text
     * entry. Pair i fills slot 2i with a built copy of the widget and slot 2i+1 with the text
     * entry itself.
     */
    private static void loadLayer(int mapId, int imagePackID)
    {
        focusIndex = -1;
        gameOver = true;
        activeLayer = mapId;
        templateIndex = imagePackID;
        dataLayer = -1;
        dataOffset = -1;
        dataCount = -1;
        int itemCount = mapTiles[mapId].length - 1;

        
        allocateItems(false);

        // entries come in pairs: a widget followed by its text data
        int itemID = 0;
        for (int i = 0; i < itemCount; i++)
        {
            // For i = 2, itemID is 5: the widget copied from entry 5 lands in slot 4 and entry 6
            // in slot 5.
            if ((itemID = 1 + (i << 1)) >= mapTiles[mapId].length)
            {
                break;
            }

            if (mapTiles[mapId][itemID] == null)
            {
                break;
            }

            collisionMap[i * 2] = copyItem(
                    mapId, // layer ID
                    mapTiles[mapId][itemID][2], // x position
                    mapTiles[mapId][itemID][3], // y position
                    mapTiles[mapId][itemID]
            );
            createWidget(i * 2, collisionMap[i * 2]);
            // Stores a reference to the shared mapTiles row, not a copy, so later edits to this
            // slot reach mapTiles.
            collisionMap[1 + (i << 1)] = mapTiles[mapId][itemID + 1];
        }
    }

    private static void allocateItems(boolean menuGroup)
    {
        if (menuGroup)
        {
            imageSets = new Config[cellValues.length * 3];
            // collisionMap is twice the size of imageSets because every widget slot has a partner
            // slot, either a link or a text entry.
            collisionMap = new short[imageSets.length + cellValues.length * 3][];
        } 
        else
        {
            imageSets = new Config[cellValues.length];
            collisionMap = new short[imageSets.length + cellValues.length][];
        }
    }

    // builds a 207 entry at the given position from a template entry
    private static short[] copyItem(int layerID, int x, int y, short[] menuItem)
    {
        short[] originalItem = menuItem;
        int size = frameSize(207);
        short[] itemCopy = new short[size + 5];

        itemCopy[0] = 207;
        itemCopy[1] = (short) layerID;      // layer ID
        itemCopy[2] = (short) x;            // x position
        itemCopy[3] = (short) y;            // y position
        itemCopy[4] = (short) size;
        itemCopy[5] = originalItem[5];
        itemCopy[6] = originalItem[6];
        itemCopy[7] = originalItem[7];
        itemCopy[8] = originalItem[8];
        itemCopy[9] = originalItem[9];
        itemCopy[10] = originalItem[10];
        itemCopy[11] = originalItem[11];
        itemCopy[12] = originalItem[12];
        itemCopy[13] = originalItem[13];
        itemCopy[14] = originalItem[14];
        itemCopy[15] = originalItem[15];
        itemCopy[16] = originalItem[16];
        itemCopy[17] = originalItem[17];

        return itemCopy;
    }

    /**
     * Restarts the transition from the rising phase at clock 0.
     */
    private static void resetIdleTimer()
    {
        idleTicks = 0;
        menuState = 0;
    }

    /**
     * Returns true in states 0, 2 and 3 and false only in the held state 1. With 200 ms steps from
     * 0, the clock reads 200, then 400, then clamps to 500 and enters state 1 on the third call.
     * Nothing here moves state 1 to 2.
     */
    private static boolean advanceWaitTimer(int milliseconds)
    {
        if (menuState == 0)
        { // increase timer
            if ((idleTicks += milliseconds) >= 500)
            {
                idleTicks = 500;
                menuState = 1;
            }
            return true;
        } 
        else if (menuState == 2)
        { // reduce timer
            if ((idleTicks -= milliseconds) <= 0)
            {
                idleTicks = 0;
                menuState = 3;
            }
            return true;
        }
        else if (menuState == 3)
        { // wait
            return true;
        }
        return false;
    }

    /**
     * Replaces the slot's Config, which restarts its animation. The animation from field 6 is
     * applied only when it lies in 0..254.
     */
    private static void createWidget(int widgetContainerIndex, short[] menuItemData)
    {
        imageSets[widgetContainerIndex] = new Config(images2[menuItemData[5]], 0, 0);
        if (menuItemData[6] >= 0 && menuItemData[6] < 255)
        {
            imageSets[widgetContainerIndex].setAnimation(menuItemData[6], -1);
        }
    }

    /**
     * Returns true only when a key moved the cursor. Widget animations are advanced on every call,
     * even while focusIndex blocks input.
     */
    private static boolean moveCursor()
    {
        int previousCursor = cursor;
        boolean cursorMoved = false;

        if (focusIndex < 0)
        {
            int highestPressedKey;
            boolean changed;
            // Codes 1 and 8 step the cursor back; codes 2 and 14 step it forward.
            if (((highestPressedKey = getHighestReleasedKey()) == 1) || highestPressedKey == 8)
            {
                playSoundEffect(48);

                // skip entries marked as disabled (top bit set)
                do
                {
                    // Moving above the visible window scrolls it up one row.
                    if (--cursor < scrollStart)
                    {
                        scrollStart--;  
                    }

                    if (cursor < 0)
                    {
                        // Wrapping from the first entry to the last scrolls to the final page.
                        // With itemCount 7 and visibleCount 4, scrollStart becomes 3, or 0 when
                        // all entries fit.
                        cursor = itemCount - 1;
                        scrollStart = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
                    }
                }
                while ((cellValues[cursor] & 0x80000000) == Integer.MIN_VALUE);

                changed = true;
                needsRedraw = true;
            } 
            else if (highestPressedKey == 2 || highestPressedKey == 14)
            {
                playSoundEffect(48);
                do
                {
                    // Moving below the window scrolls it down one row; stepping past the end wraps
                    // both cursor and window back to the top.
                    if (++cursor > scrollStart + visibleCount - 1)
                    {
                        scrollStart++;
                    }

                    if (cursor == itemCount)
                    {
                        cursor = 0;
                        scrollStart = 0;
                    }
                }
                while ((cellValues[cursor] & 0x80000000) == Integer.MIN_VALUE);

                changed = true;
                needsRedraw = true;
            } 
            else
            {
                changed = false;
            }
            cursorMoved = changed;
        }

        if (gameOver)
        {
            for (int choiceIndex = 0; choiceIndex < itemCount; choiceIndex++)
            {
                // The text layout stores widgets at even slots, while 209 layouts use the entry
                // index directly.
                int widgetData = choiceIndex << 1;
                if (frameData[activeLayer][templateIndex][0] == 209)
                {
                    widgetData = choiceIndex;
                }
                if (imageSets[widgetData] != null)
                {
                    // Only the two widgets whose selection changed are rebuilt, so they restart in
                    // their new state while the others keep animating.
                    if (previousCursor != cursor && (
                            choiceIndex == previousCursor || choiceIndex == cursor))
                    {
                        createWidget(
                                widgetData, // widget container index
                                collisionMap[widgetData]
                        );
                    }

                    // update selected option's widget animation
                    imageSets[widgetData].update(frameDelta);
                }
            }
        } 
        else
        {
            int countPerScroll = (itemCount < visibleCount ? itemCount : visibleCount);
            for (int choiceIndex = 0; choiceIndex < countPerScroll; choiceIndex++)
            { 
                // For each visible row, the slot is picked by state: column 1 for the cursor row,
                // column 2 for a disabled row, column 0 otherwise.
                int currentChoice = (scrollStart + choiceIndex) % itemCount;
                int widgetData;
                if (cursor == currentChoice)
                {
                    widgetData = (currentChoice * levelData.length << 1) + 1;
                } 
                else if ((cellValues[currentChoice] & 0x80000000) == Integer.MIN_VALUE)
                {
                    widgetData = (currentChoice * levelData.length << 1) + 2;
                } 
                else
                {
                    int unselectedIndex = currentChoice * levelData.length << 1;
                    widgetData = unselectedIndex;
                }

                if (imageSets[widgetData] != null)
                {
                    if (previousCursor != cursor && (
                            currentChoice == previousCursor || currentChoice == cursor))
                    {
                        createWidget(
                                widgetData, // widget container index
                                collisionMap[widgetData]
                        );
                    }
                    imageSets[widgetData].update(frameDelta);
                }
            }
        }
        return cursorMoved;
    }

    /**
     * Starts the highlight animation on the selected widget and sets focusIndex, which blocks
     * further key input in moveCursor. A negative highlight id changes nothing.
     */
    private static void applyHighlight()
    {
        if (gameOver)
        {
            int emblemIndex = cursor;
            int data = emblemIndex << 1;
            int associatedEmblem = data + 1;
            short variantHighlightID;
            if (frameData[activeLayer][templateIndex][0] == 209)
            {
                variantHighlightID = mapTiles[activeLayer][emblemIndex][7];
            } 
            else
            {
                variantHighlightID = mapTiles[activeLayer][emblemIndex + 1][7];
            }
            short highlightID;
            
            if (frameData[activeLayer][templateIndex][0] == 209)
            {
                data = emblemIndex;
                associatedEmblem = 0;
                highlightID = mapTiles[activeLayer][emblemIndex][7];
            } 
            else
            {
                highlightID = variantHighlightID;
            }

            if (highlightID >= 0)
            {
                focusIndex = emblemIndex;
                imageSets[data].setAnimation(highlightID, 1);

                // drawItem reads fields 15 and 16 as slide distances, so zeroing them keeps the
                // highlighted widget still. The text entry's fields 13 and 14 are cleared as well.
                if (frameData[activeLayer][templateIndex][0] != 209)
                {
                    collisionMap[data][15] = 0;
                    collisionMap[data][16] = 0;
                    collisionMap[associatedEmblem][13] = 0;
                    collisionMap[associatedEmblem][14] = 0;
                }
            }
            return;
        } 
        

        // Scrolled layout: the selected-column widget of the cursor row receives column 1's field
        // 7 as its animation, but only when that field and the built entry's field 7 are both
        // non-negative.
        int currentSelectedSlot = cursor;
        short selectedFrameID = levelData[1][7]; // selected image ID
        int unselectedWidgetSlot = 1 + (currentSelectedSlot * levelData.length << 1);
        int associatedEmblem;
        if ((associatedEmblem = collisionMap[unselectedWidgetSlot][7]) >= 0 && selectedFrameID >= 0)
        {
            focusIndex = currentSelectedSlot;

            imageSets[unselectedWidgetSlot].setAnimation(selectedFrameID, 1);
        }
    }

    /**
     * Draws every entry of the current layout. The text layout copies each stored entry before
     * overriding its palette field, so the overrides never reach collisionMap.
     */
    private static void paintItems()
    {
        if (gameOver)
        { 

            for (int i = 0; i < itemCount; i++)
            {
                int item3 = i << 1;
                // image2 is also the widget's source template in mapTiles. That template's fields
                // 10 and 11 supply the widget palette for the selected and disabled states, and
                // fields 14 to 16 supply the text palette for each state.
                int image2 = (i << 1) + 1;
                if (collisionMap[item3] == null)
                    continue;
                short focusFrameID = -1;
                short frameSource;
                if (cursor == i)
                {
                    focusFrameID = mapTiles[activeLayer][image2][10];
                    frameSource = mapTiles[activeLayer][image2][15];
                } 
                else if ((cellValues[i] & 0x80000000) == Integer.MIN_VALUE)
                {
                    focusFrameID = mapTiles[activeLayer][image2][11];
                    frameSource = mapTiles[activeLayer][image2][16];

                } 
                else
                {
                    frameSource = mapTiles[activeLayer][image2][14];

                }

                short[] drawData = new short[collisionMap[item3].length];
                for (int k = 0; k < collisionMap[item3].length; k++)
                {
                    drawData[k] = collisionMap[item3][k];
                }
                if (focusFrameID >= 0)
                { // apply temporary focus image ID
                    drawData[8] = focusFrameID;

                }
                drawItem(drawData, 0, 0);
                // The focused entry's text is hidden while its highlight plays.
                if (focusIndex != i)
                { // draw text
                    short[] drawData2 = new short[collisionMap[image2].length];
                    for (int k = 0; k < collisionMap[image2].length; k++)
                    {
                        drawData2[k] = collisionMap[image2][k];
                    }
                    if (frameSource >= 0)
                    { // apply temporary focus frame ID
                        drawData2[8] = frameSource;
                    }

                    drawFrameData(getString2(cellValues[i] & 0xfffffff), drawData2, 0, 0, -1, false);
                }
            }
        } 
        else
        {
            int itemCount2 = (itemCount < visibleCount ? itemCount : visibleCount);
            short widgetMarginX = mapTiles[activeLayer][templateIndex][9];
            short widgetMarginY = mapTiles[activeLayer][templateIndex][10];
            short containerWidth = mapTiles[activeLayer][templateIndex][7];

            int scrollOffsetX = 0;
            // center widgets if possible
            if (itemCount < visibleCount && activeLayer != 14)
            {
                scrollOffsetX = ((containerWidth - (itemCount * (widgetMarginX + widgetMarginY))) / 2);
            }

            int columnCount = levelData.length;
            for (int i = 0; i < itemCount2; i++)
            {
                int index = (scrollStart + i) % itemCount;
                // This vertical shift moves every row up by the scrolled rows, times the row
                // pitch.
                int y = scrollOffsetX - (scrollStart * (widgetMarginX + widgetMarginY));
                int widgetIndex1;
                int widgetIndex2;
                if (cursor == index)
                {
                    widgetIndex2 = (index * columnCount << 1) + 1;
                    // Adding 3 reaches the 204 link of the same column only because columnCount is
                    // 3.
                    widgetIndex1 = widgetIndex2 + 3;
                } 
                else if ((cellValues[index] & 0x80000000) == Integer.MIN_VALUE)
                {
                    widgetIndex2 = (index * columnCount << 1) + 2;
                    widgetIndex1 = widgetIndex2 + 3;
                } 
                else 
                {
                    widgetIndex2 = index * columnCount << 1;
                    widgetIndex1 = widgetIndex2 + 3;
                }

                // The link's field 7, copied from the column's field 13, selects font 66 when it
                // is 0 and font 67 otherwise.
                int fontIndex = (collisionMap[widgetIndex1][7] == 0 ? 66 : 67);

                String menuText = getString2(cellValues[index] & 0xfffffff);
                String statusOn = getString2(36);
                String statusOff = getString2(37);

                // toggle entries show their current state
                if ((cellValues[index] & 0xfffffff) == 282)
                {
                    menuText += ": " + (musicOn ? statusOn : statusOff);
                }
                else if ((cellValues[index] & 0xfffffff) == 32)
                {
                    menuText += ": " + (configured ? statusOn : statusOff);
                }

                final FontRenderer font = fonts[fontIndex];
                short[] widgetTextData = font.layoutText(menuText, LayoutConstants.screenWidth, false);

                short[] widgetImageData = collisionMap[widgetIndex2];

                if (focusIndex < 0)
                { // update widget image ID
                    imageSets[widgetIndex2].setAnimation(widgetImageData[6], -1);
                }
                // The widget is moved left by half of element 2 of the text layout, centring it on
                // the text.
                imageSets[widgetIndex2].x = widgetImageData[2] + (-widgetTextData[2] / 2);
                imageSets[widgetIndex2].y = widgetImageData[3] + y;
                imageSets[widgetIndex2].draw();

                // The text width is defaultWidth for entries with bit 0x10000000 and the widget's
                // field 14 otherwise.
                drawFrameData(menuText, collisionMap[widgetIndex1], 0, y,
                        ((cellValues[index] & 0x10000000) == 268435456 ?
                                defaultWidth : (int) collisionMap[widgetIndex2][14]), false);

                if (frameCounter == 8 && isSlotMarked(0))
                {
                    // Uses the positions of 205 entries 1 to 3 of layer 19, so at most three
                    // sprites per row can be placed. Each row's sprites sit 26 pixels below the
                    // previous row's.
                    int[][] savePos = { getItemOffset(19, 1),
                                        getItemOffset(19, 2),
                                        getItemOffset(19, 3)
                    };
                    for (int j = 0; j < SpriteData.frameRects[currentLevel].length / 2; ++j)
                    {
                        int x = SpriteData.frameRects[cfgSlotsC[i] - 64][j << 1];
                        // Frame 20 is used when isSolved holds for this pair and 17 otherwise; j
                        // is added so each position draws its own frame.
                        int frame = isSolved(cfgSlotsC[i] - 64, x) ? 20 : 17;
                        GameObject.drawSpriteFrame(images2[2], frame + j, savePos[j][0], savePos[j][1] + i * 26, 0, -1);
                    }
                }
            }
        }

    }

}
