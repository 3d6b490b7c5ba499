/*
 * Decodes a layer's list of binary records from resource "/9" into per-record short arrays and
 * draws those records onto the shared screenGraphics. loadLayer parses a layer once into
 * frameData, which stays as the parsed copy. copyFrameData clones it into mapTiles, the copy that
 * drawing and labels read, and later loads of the same layer only redo that clone. Every record
 * array starts with five header values (type, three shorts with x and y at fields 2 and 3, one
 * byte), followed by frameSize(type) body values. drawLayer dispatches on the record type, and
 * drawLabel animates a text box using slide fields 12 to 14 of a record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {
    public static int frameCounter;
    private static int[] levelData2;
    private static int[] frameSizes;
    private static byte[] tileData;
    /**
     * Per-item flag words read by drawLayer: bit 0x20000000 hides an item, and the sign bit
     * selects the alternate frame in field 11.
     */
    private static int[] cellValues;
    private static int cursor;
    private static int itemCount;
    private static boolean busy2;
    /**
     * Working copy of the parsed records, indexed [layer][record][field]; loadLayer refills it
     * from frameData every time, so edits to it last only until the layer is loaded again.
     */
    private static short[][][] mapTiles;
    /**
     * Records exactly as parsed from the resource, with the same shape as mapTiles; only loadLayer
     * writes it.
     */
    private static short[][][] frameData;
    /**
     * Per-item short arrays; drawLayer skips items whose entry is null and takes each sprite's
     * position from fields 2 and 3.
     */
    private static short[][] collisionMap;
    private static Config[] imageSets;
    private static int menuState;
    private static int idleTicks;
    private static int focusIndex;
    private static int activeLayer;
    public static boolean dirty2;
    private static char[][] charTable;
    /**
     * Target of every draw call here, so it must be set before drawLayer or drawLabel runs.
     */
    public static Graphics screenGraphics = null;
    private static boolean needsRedraw;

    private static void loadLayer(int index, boolean flag) {
        // A layer that is already parsed is not read again; its working copy is only reset from
        // the parsed records.
        if (mapTiles[index] != null) {
            copyFrameData(index);
            return;
        }
        openResource("/9");
        byte[] data = loadBlock(index);
        // first pass: count the records (8-byte header plus a type-specific body)
        int count = 0;
        int next;
        int skip;
        // Each step moves past the 8 header bytes plus the body length, so a 205 record spans 8 +
        // 18 = 26 bytes. These skip values must match the bytes the second pass consumes, or the
        // record count and the offsets drift apart.
        for (int pos = 0; pos < data.length; pos = next + skip) {
            count++;
            int type = data[pos] & 0xff;
            next = pos + 8;
            switch (type) {
                case 201:
                    skip = 9;
                    break;
                case 202:
                    skip = 10;
                    break;
                case 203:
                    skip = 14;
                    break;
                case 204:
                    skip = 15;
                    break;
                case 205:
                    skip = 18;
                    break;
                case 206:
                    skip = 12;
                    break;
                case 207:
                    skip = 13;
                    break;
                case 208:
                    skip = 1;
                    break;
                case 209:
                    skip = 8;
                    break;
                default:
                    skip = 0;
                    break;
            }
        }
        int pos = 0;
        // Both arrays get one slot per counted record; the mapTiles rows are filled afterwards by
        // copyFrameData.
        frameData[index] = new short[count][];
        mapTiles[index] = new short[count][];
        for (int i = 0; i < count; i++) {
            int type = data[pos] & 0xff;
            // Length is 5 header values plus frameSize(type); type 201 gets 12 slots: 0-4 from
            // readHeader, 5-6 from two shorts and 7-11 from five bytes.
            frameData[index][i] = new short[5 + frameSize(type)];
            short[] frame = frameData[index][i];
            switch (type) {
                case 201: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 11; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 202: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 12; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 203: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 16; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 204: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = readShort(data, p);
                    p += 2;
                    frame[6] = readShort(data, p);
                    p += 2;
                    for (int k = 7; k <= 11; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    frame[12] = readShort(data, p);
                    p += 2;
                    frame[13] = readShort(data, p);
                    p += 2;
                    frame[14] = readShort(data, p);
                    p += 2;
                    pos = p;
                    break;
                }
                case 205: {
                    int p = readHeader(data, pos, frame);
                    // Fields 5, 6 and 8-12 are read as unsigned bytes while field 7 keeps its
                    // sign, so a byte 0xFF becomes -1 in field 7 and 255 elsewhere.
                    frame[5] = (short) (data[p++] & 0xff);
                    frame[6] = (short) (data[p++] & 0xff);
                    frame[7] = (short) data[p++];
                    for (int k = 8; k <= 12; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    frame[13] = readShort(data, p);
                    p += 2;
                    frame[14] = readShort(data, p);
                    p += 2;
                    frame[15] = readShort(data, p);
                    p += 2;
                    frame[16] = readShort(data, p);
                    p += 2;
                    // the stored value is skipped and replaced by -1
                    frame[17] = -1;
                    // The two stored bytes are still consumed so the next record starts at the
                    // correct offset.
                    p += 2;
                    pos = p;
                    break;
                }
                case 206: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = (short) (data[p++] & 0xff);
                    frame[6] = readShort(data, p);
                    p += 2;
                    frame[7] = readShort(data, p);
                    p += 2;
                    for (int k = 8; k <= 14; k++)
                        frame[k] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 207: {
                    int p = readHeader(data, pos, frame);
                    // Type 207 and 209 bodies are signed bytes, so each value lies between -128
                    // and 127.
                    for (int k = 5; k <= 17; k++)
                        frame[k] = (short) data[p++];
                    pos = p;
                    break;
                }
                case 208: {
                    int p = readHeader(data, pos, frame);
                    frame[5] = (short) (data[p++] & 0xff);
                    pos = p;
                    break;
                }
                case 209: {
                    int p = readHeader(data, pos, frame);
                    for (int k = 5; k <= 12; k++)
                        frame[k] = (short) data[p++];
                    pos = p;
                    break;
                }
                default:
                    break;
            }
        }
        // A fresh parse is cloned as well, so mapTiles never shares arrays with frameData.
        copyFrameData(index);
        closeResource();
    }

    private static void copyFrameData(int index) {
        // Allocates new arrays on every call, so edits to mapTiles never reach frameData; the
        // length is recomputed from the type in field 0 and matches what loadLayer allocated.
        for (int frame = frameData[index].length - 1; frame >= 0; --frame) {
            int size = 5 + frameSize(frameData[index][frame][0]);
            mapTiles[index][frame] = new short[size];
            for (int k = size - 1; k >= 0; --k)
                mapTiles[index][frame][k] = frameData[index][frame][k];
        }
    }

    /**
     * Reads the 8-byte header: the unsigned type into out[0], three shorts into out[1..3] (out[2]
     * and out[3] are the drawing x and y), and an unsigned byte into out[4]; returns offset + 8,
     * the first body byte.
     */
    private static int readHeader(byte[] data, int offset, short[] out) {
        byte type = data[offset];
        offset++;
        out[0] = (short)(type & 255);
        out[1] = readShort(data, offset);
        offset += 2;
        out[2] = readShort(data, offset);
        offset += 2;
        out[3] = readShort(data, offset);
        offset += 2;
        int last = data[offset];
        offset++;
        out[4] = (short)(last & 255);
        return offset;
    }

    /**
     * Counts body values, not body bytes, so a short takes one slot: type 201 has 2 shorts + 5
     * bytes = 9 bytes but 7 values. Unknown types have no body.
     */
    private static int frameSize(int type) {
        switch (type) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 10;
            case 205:
                return 13;
            case 206:
                return 10;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Draws the records in array order, so later records paint over earlier ones; types 203, 204
     * and 207 draw nothing here.
     */
    private static void drawLayer(int layer) {
        for (int i = 0; i < mapTiles[layer].length; i++) {
            if (mapTiles[layer][i] != null) {
                short[] frame = mapTiles[layer][i];
                switch (frame[0]) {
                    case 201: {
                        short x = frame[2];
                        short y = frame[3];
                        short width = frame[5];
                        short height = frame[6];
                        // Opaque RGB packed from fields 7-9; for example 255, 128, 0 gives
                        // 0xFF8000.
                        int color = (frame[7] & 0xff) << 16 | (frame[8] & 0xff) << 8 | frame[9] & 0xff;
                        screenGraphics.setColor(color);
                        drawRectangle(screenGraphics, x, y, width, height);
                        break;
                    }
                    case 202: {
                        short x = frame[2];
                        short y = frame[3];
                        short width = frame[5];
                        short height = frame[6];
                        int red = frame[8] & 0xff;
                        int green = frame[9] & 0xff;
                        int blue = frame[10] & 0xff;
                        int alpha = frame[7] & 0xff;
                        // Field 7 is alpha and fields 8-10 are RGB; for example alpha 128 with
                        // 255, 0, 0 gives 0x80FF0000.
                        int color = alpha << 24 | red << 16 | green << 8 | blue;
                        // partially transparent fills take the translucent path
                        if (alpha != 255 && alpha != 0) {
                            setTranslucentColor(color);
                            fillTranslucentRect(screenGraphics, x, y, width, height);
                            break;
                        }
                        // Alpha 0 and alpha 255 both reach this point and use the plain fill with
                        // the packed color.
                        screenGraphics.setColor(color);
                        fillRectangle(screenGraphics, x, y, width, height);
                        break;
                    }
                    case 205:
                        drawSprite(frame, 0, 0);
                        break;
                    case 206:
                        drawOverlay();
                        break;
                    case 208:
                        drawOverlay();
                        break;
                    case 209: {
                        // Draws the items of activeLayer, not of the layer argument; item i uses
                        // record i of that layer.
                        int[] flags = cellValues;
                        int current = activeLayer;
                        int selected = cursor;
                        int count = itemCount;
                        for (int item = 0; item < count; item++) {
                            if (collisionMap[item] != null && (flags[item] & 0x20000000) != 0x20000000) {
                                short frameIndex = -1;
                                // The cursor item takes its frame index from field 10, and it
                                // switches its sprite to field 8 when field 8 is non-negative and
                                // focusIndex is negative. Items with the sign bit set take field
                                // 11, and all other items switch directly to field 6.
                                if (selected == item) {
                                    frameIndex = mapTiles[current][item][10];
                                    if (mapTiles[current][item][8] >= 0 && focusIndex < 0) {
                                        imageSets[item].setFrame(mapTiles[current][item][8], -1);
                                    }
                                } else if ((flags[item] & 0x80000000) == Integer.MIN_VALUE) {
                                    frameIndex = mapTiles[current][item][11];
                                } else {
                                    imageSets[item].setFrame(mapTiles[current][item][6], -1);
                                }
                                short[] copy = new short[collisionMap[item].length];
                                for (int k = 0; k < collisionMap[item].length; k++) {
                                    copy[k] = collisionMap[item][k];
                                }
                                if (frameIndex >= 0) {
                                    copy[8] = frameIndex;
                                }
                                Config sprite = imageSets[item];
                                // The sprite's position comes from fields 2 and 3 of the item's
                                // collisionMap entry, and refresh is called after it is set.
                                sprite.x = copy[2];
                                sprite.y = copy[3];
                                imageSets[item].refresh();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the record with zero base offsets, the record's own frame and no highlight.
     */
    private static void drawLabel(String text, int layer, int index, int offsetX, int offsetY) {
        drawLabel(text, mapTiles[layer][index], 0, 0, -1, false);
    }

    private static void drawLabel(String text, int layer, int index, int offsetX, int offsetY, boolean highlighted) {
        // Same lookup as the plain form, with the highlight on.
        drawLabel(text, mapTiles[layer][index], 0, 0, -1, true);
    }

    private static void drawLabel(String text, int layer, int index, int offsetX, int offsetY, int frameOverride) {
        // Keeps offsetY and the frame override; the horizontal base offset is zero.
        drawLabel(text, mapTiles[layer][index], 0, offsetY, frameOverride, false);
    }

    /**
     * Draws a text box at the record's x and y, shifted by a slide built from the start time in
     * field 12 and the slide distances in fields 13 and 14.
     */
    private static void drawLabel(String text, short[] frame, int offsetX, int offsetY, int frameOverride, boolean highlighted) {
        short startTime = frame[12];
        short slideX = frame[13];
        short slideY = frame[14];
        // The slide runs only when menuState is 0 or 2, or when idleTicks is 0; otherwise the box
        // stays at its base offsets.
        if (menuState == 0 || menuState == 2 || idleTicks == 0) {
            // eased slide-in offset depending on the elapsed time
            int elapsed = 400 - idleTicks;
            // delta counts ticks since the record's start time, and step = delta * 50 / 1000
            // advances once every 20 ticks; delta 200 gives step 10.
            int delta = elapsed - startTime;
            // startX is minus 5% of slideX, truncated toward zero: slideX 100 gives -5 and slideX
            // 30 gives -1.
            int startX = -(slideX * 5) / 100;
            int startY = -(slideY * 5) / 100;
            int step = delta * 50 / 1000;
            if (step >= 0) {
                int total = 0;
                int remaining = 0;
                // total is 1+...+20 = 210, and total - remaining is 1+...+(step-1), so the slide
                // accelerates. Step 10 moves 45/210 of slideX, and from step 21 the full slideX
                // applies. With slideX 100, the offset goes from -5 at step 0 to -5 + 21 = 16 at
                // step 10 and ends at 95.
                for (int k = 1; k <= 20; k++) {
                    total += k;
                    if (k >= step) {
                        remaining += k;
                    }
                }
                offsetX += startX + slideX * (total - remaining) / total;
                offsetY += startY + slideY * (total - remaining) / total;
            } else {
                // Before the start time the box winds back toward startX: total is 15, and
                // remaining sums k from -step to 5. Step -3 gives 12/15 of startX (-4 when startX
                // is -5), step -1 gives the full startX, and step -6 or lower gives none.
                int total = 0;
                int remaining = 0;
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        remaining += k;
                    }
                }
                offsetX += startX * remaining / total;
                offsetY += startY * remaining / total;
            }
        }
        // Fields 5 and 6 give the box size, fields 10, 9 and 7 are passed in that order, and field
        // 8 is the frame unless frameOverride is non-negative.
        drawTextBox(text, frame[2] + offsetX, frame[3] + offsetY, frame[5], frame[6], frame[10], frame[9], frame[7], frameOverride < 0 ? (int) frame[8] : frameOverride, highlighted);
    }
}
