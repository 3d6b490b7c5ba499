/*
 * Provides static helpers for the canvas: pixel drawing that goes through SoftRenderer when its
 * buffer exists and through Graphics otherwise, little-endian packing of bytes, a recursive reader
 * for typed arrays, string tables, "%sN" message formatting and single-record persistence in a
 * RecordStore. String tables move through three stages. loadStringTable reads a table into raw
 * bytes plus an offset list with readTable. buildStringTable then decodes every entry and frees
 * the raw arrays, and getString2 serves strings from the result. All table state lives in shared
 * static arrays of 32 slots, and tableIndex maps a caller's index to a slot. fillRectClipped
 * depends on setFillColor having filled fillBuffer first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {
  public static int frameCounter;
  private static int[] cheatCodeLevels;
  private static byte[] tileData;
  private static short[][] levelData;
  private static java.lang.String[] keyNames;
  private boolean dirty;
  private static int[] levelData2;
  public static boolean dirty2;
  private static char[][] charTable;
  public static Graphics screenGraphics = null;
  private static long lastTickTime;
  private static boolean paused;
  private static Display display;
  private static boolean active;
  private static MIDlet midlet;
  static GameCanvas instance;
  /**
   * Running count of bytes consumed by the stream readers; readUnsignedByte adds one only when a
   * byte was returned, while readFully adds the full requested length.
   */
  private static int bytesRead;

  /**
   * Charset used by getString2; anything other than "UTF-8" goes to the platform String
   * constructor, and it must be set before raw strings are read or the lookup returns null.
   */
  private static java.lang.String encoding;

  /**
   * Maps a caller's table index to the slot number that readTable took from the data; -1 means
   * nothing is loaded for that index.
   */
  private static int[] tableIndex;
  /**
   * Per slot, the raw bytes of every string laid end to end; buildStringTable sets a slot back to
   * null once its strings are decoded.
   */
  private static byte[][] dataBlocks;
  private static int[] blockCounts;
  /**
   * Per slot, count+1 offsets into dataBlocks; entry i spans offsets[i] up to offsets[i+1].
   */
  private static int[][] offsetTables;
  /**
   * Per slot, the decoded strings; once present, getString2 answers from here without touching the
   * raw arrays.
   */
  private static java.lang.String[][] decodedStrings;

  private static RecordStore recordStore;

  static final void fillRoundedRect(Graphics g, int x, int y, int width, int height,
      int arcWidth, int arcHeight) {
    g.fillRoundRect(x, y, width, height, 10, 10);
  }

  static final void fillArcShape(Graphics g, int x, int y, int width, int height,
      int startAngle, int arcAngle) {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  static final void drawArcShape(Graphics g, int x, int y, int width, int height,
      int startAngle, int arcAngle) {
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  /**
   * When SoftRenderer.buffer is set, the image is copied in horizontal strips as tall as the
   * scratch buffer allows: rows per strip = scratch length / image width. For example, a 4096-int
   * scratch and a 100-pixel-wide image give 40 rows, so a 100-row image is drawn as strips of 40,
   * 40 and 20. If the scratch is shorter than one image row, rowCount starts at 0 and nothing is
   * drawn.
   */
  static final void drawTiledImage(Graphics g, Image image, int x, int y, int unused1, boolean unused2) {
    int readOffsetY = 0;
    int[] arrayPixelReader;
    if (SoftRenderer.buffer != null) {
      int imageW = image.getWidth();
      int imageH = image.getHeight();
      int rowCount = (arrayPixelReader = SoftRenderer.getScratch((int[]) null)).length / imageW;

      // Copy the image through the scratch buffer in horizontal strips
      while (rowCount != 0) {
        int remaining = imageH - readOffsetY;
        // On the final pass remaining is 0, so rowCount becomes 0; the empty strip adds nothing to
        // readOffsetY and the loop ends.
        rowCount = rowCount < remaining ? rowCount : remaining;

        readImagePixels(image, arrayPixelReader, 0, imageW, 0, readOffsetY, imageW,
            rowCount);

        drawPixelsClipped(
            g,
            arrayPixelReader,
            0,
            imageW,
            x,
            y + readOffsetY,
            imageW,
            rowCount,
            false,
            true,
            0,
            -1,
            true);

        readOffsetY += rowCount;
      }
      return;
    }
    try {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner; any exception
      // from drawImage is ignored.
      g.drawImage(image, x, y, 20);
    } catch (Exception e) {
    }
  }

  static final void fillTriangleWithEdges(Graphics g, int x1, int y1, int x2, int y2,
      int x3, int y3) {
    drawLineSoft(g, x1, y1, x2, y2);
    drawLineSoft(g, x1, y1, x3, y3);
    drawLineSoft(g, x3, y3, x2, y2);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  static final void drawPixelsClipped(Graphics g, int[] pixels, int offset,
      int scanlength, int x, int y, int width, int height, boolean processAlpha,
      boolean twoBit, int transform, int animation, boolean updateEntities) {
    if (SoftRenderer.buffer != null) {
      // Maps the two flags to a mode for SoftRenderer.blit: 0 when alpha is off, 1 for alpha
      // alone, 2 for alpha with twoBit. The offset and scanlength arguments are not passed on in
      // this path.
      int alphaFlag = processAlpha ? (twoBit ? 2 : 1) : 0;
      SoftRenderer.blit(
          SoftRenderer.buffer,
          SoftRenderer.bufferWidth,
          SoftRenderer.bufferHeight,
          SoftRenderer.bufferScan,
          x,
          y,
          pixels,
          width,
          height,
          alphaFlag,
          transform,
          -1);
      return;
    }

    if (transform != 0) {
      int scaledW = 0;
      // A transform with bit 4 swaps the width and height
      if ((transform & 4) != 0) {
        scaledW = width;
        width = height;
        height = scanlength;
        scanlength = width;
      }

      pixels = SoftRenderer.transform(pixels, width, height, transform, null);
      if ((transform & 4) != 0) {
        height = scaledW;
      }
    }

    int offsetX = g.getTranslateX();
    int offsetY = g.getTranslateY();

    // The current translation is removed and added back into x and y, so the pixels land at the
    // same place; restoring it afterwards leaves later drawing by the caller unchanged.
    g.translate(-offsetX, -offsetY);
    g.drawRGB(pixels, offset, scanlength, x + offsetX, y + offsetY, width, height,
        processAlpha);
    g.translate(offsetX, offsetY);
  }

  public static final void readImagePixels(Image image, int[] rgbData, int offset,
      int scanlength, int x, int y, int width, int height) {
    image.getRGB(rgbData, offset, scanlength, x, y, width, height);
  }

  /**
   * The write helpers store values little-endian at pos and return the next free position; for
   * example writeShort of 0x1234 stores 0x34 then 0x12 and returns pos + 2.
   */
  static int writeByte(byte[] buffer, int pos, byte value) {
    buffer[pos++] = value;
    return pos;
  }

  static int writeShort(byte[] buffer, int pos, short value) {
    buffer[pos++] = (byte) value;
    buffer[pos++] = (byte) (value >>> 8);
    return pos;
  }

  static int writeInt(byte[] buffer, int pos, int value) {
    buffer[pos++] = (byte) value;
    buffer[pos++] = (byte) (value >>> 8);
    buffer[pos++] = (byte) (value >>> 16);
    buffer[pos++] = (byte) (value >>> 24);
    return pos;
  }

  static byte readByte(byte[] buffer, int pos) {
    return buffer[pos];
  }

  static short readShort(byte[] buffer, int pos) {
    // Assembles a little-endian value and casts it to short, so the bytes FF FF read back as -1,
    // not 65535.
    return (short) (buffer[pos++] & 0xFF | (buffer[pos] & 0xFF) << 8);
  }

  static int readInt(byte[] buffer, int pos) {
    return buffer[pos++] & 0xFF
        | (buffer[pos++] & 0xFF) << 8
        | (buffer[pos++] & 0xFF) << 16
        | (buffer[pos] & 0xFF) << 24;
  }

  /**
   * Fills the array by doubling. Element 0 is set, then each pass copies the filled prefix right
   * after itself. For length 5 this fills 1, 2, 4 and then 5 elements (the last copy is cut to 1).
   * An empty array is left alone.
   */
  static void fillArray(int[] array, int value) {
    int arrayLength;
    if ((arrayLength = array.length) > 0) {
      array[0] = value;
    }

    // Double the filled prefix on each pass
    for (int stride = 1; stride < arrayLength; stride += stride) {
      int copyLength = arrayLength - stride;
      System.arraycopy(
          array, 0, array, stride, copyLength < stride ? copyLength : stride);
    }
  }

  // Header byte: high nibble is the element width or nesting depth, bit 3 selects a 16-bit count,
  // low 3 bits select the array type
  private static Object readObject(InputStream stream) {
    // Any exception, including a negative count or a nested array of the wrong type, makes the
    // whole call return null.
    Object result = null;
    try {
      // Example: header 0x2A gives depth 2, type 2 and a 16-bit count, so the result is an int[]
      // whose elements are each read as 32-bit values. At end of stream this reader returns -1, so
      // a truncated stream gives -1 or 0xFF values, not an exception.
      int header = readUnsignedByte(stream);
      int depth = header >> 4;
      int type = header & 0x7;
      boolean isLarge = (header & 0x8) != 0;

      int count = isLarge ? readUnsignedShort(stream) : readUnsignedByte(stream);

      switch (type) {
        case 0:
          byte[] byteArray = new byte[count];
          for (int i = 0; i < count; i++) {
            byteArray[i] = (byte) readUnsignedByte(stream);
          }
          result = byteArray;
          break;

        case 1:
          short[] shortArray = new short[count];
          if (depth == 0) {
            for (int i = 0; i < count; i++) {
              // With depth 0 each byte is sign-extended, so 0xFF is stored as -1; otherwise the
              // 16-bit value is cast to short.
              shortArray[i] = (byte) readUnsignedByte(stream);
            }
          } else {
            for (int i = 0; i < count; i++) {
              shortArray[i] = (short) readUnsignedShort(stream);
            }
          }
          result = shortArray;
          break;

        case 2:
          int[] intArray = new int[count];
          if (depth == 0) {
            for (int i = 0; i < count; i++) {
              intArray[i] = (byte) readUnsignedByte(stream);
            }
          } else if (depth == 1) {
            for (int i = 0; i < count; i++) {
              intArray[i] = (short) readUnsignedShort(stream);
            }
          } else {
            for (int i = 0; i < count; i++) {
              intArray[i] = readStreamInt(stream);
            }
          }
          result = intArray;
          break;

        default:
          // Types 3 to 7 hold arrays of arrays: the low two bits choose byte, short or int
          // elements, depth 2 makes a two-level array and any other depth a three-level one, and
          // each element is read by a recursive call with its own header.
          int nestedType = type & 0x3;
          Object[] nestedArray;

          switch (nestedType) {
            case 0:
              nestedArray = (depth == 2) ? (Object[]) new byte[count][] : new byte[count][][];
              break;
            case 1:
              nestedArray = (depth == 2) ? (Object[]) new short[count][] : new short[count][][];
              break;
            default:
              nestedArray = (depth == 2) ? (Object[]) new int[count][] : new int[count][][];
              break;
          }

          for (int i = 0; i < count; i++) {
            nestedArray[i] = readObject(stream);
          }
          result = nestedArray;
          break;
      }
    } catch (Exception exception) {
      return null;
    }
    return result;
  }

  private static int readUnsignedByte(InputStream stream) throws java.io.IOException {
    int ret;
    if ((ret = stream.read()) >= 0) {
      bytesRead++;
    }
    return ret;
  }

  private static int readUnsignedShort(InputStream stream) throws java.io.IOException {
    return readUnsignedByte(stream) & 0xFF | (readUnsignedByte(stream) & 0xFF) << 8;
  }

  private static int readStreamInt(InputStream stream) throws java.io.IOException {
    return readUnsignedByte(stream) & 0xFF
        | (readUnsignedByte(stream) & 0xFF) << 8
        | (readUnsignedByte(stream) & 0xFF) << 16
        | (readUnsignedByte(stream) & 0xFF) << 24;
  }

  /**
   * Loops until length bytes have been read into buffer; an exception ends the loop quietly. It
   * returns length and adds length to bytesRead whatever was actually read.
   */
  private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
    int totalRead = length;
    int currentPos = 0;
    try {
      while (totalRead > 0) {
        int chunk = stream.read(buffer, currentPos, totalRead);
        totalRead -= chunk;
        currentPos += chunk;
      }
    } catch (Exception e) {
    }
    bytesRead += length;
    return length;
  }

  /**
   * Layout: a slot byte, a 32-bit entry count (capped at 1024, the most a 10-bit entry index can
   * reach), count offsets each 32 bits long, then the data. Offset 0 is left at 0 and the last
   * offset gives the data size. For example, offsets 0, 5, 9, 12 mean 12 data bytes, and entry 1
   * spans bytes 5 to 9. Errors are swallowed and the slot byte is still returned.
   */
  private static int readTable(InputStream stream) {
    int signature = 0;
    try {
      signature = readUnsignedByte(stream);

      blockCounts[signature] = readStreamInt(stream);
      if (blockCounts[signature] > 1024) {
        blockCounts[signature] = 1024;
      }

      offsetTables[signature] = new int[blockCounts[signature] + 1];

      for (int i = 1; i < blockCounts[signature] + 1; i++) {
        offsetTables[signature][i] = readStreamInt(stream);
      }

      dataBlocks[signature] = new byte[offsetTables[signature][blockCounts[signature]]];
      readFully(stream, dataBlocks[signature], 0, dataBlocks[signature].length);
    } catch (Exception e) {
    }
    return signature;
  }

  private static void loadStringTable(java.lang.String resource, int index) {
    // Any table already loaded under this index is dropped first; releaseTable does nothing on the
    // first call, when the arrays are not yet allocated.
    releaseTable(index);

    if (tableIndex == null) {
      tableIndex = new int[32];
      for (int i = 0; i < 32; i++) {
        tableIndex[i] = -1;
      }

      dataBlocks = new byte[32][];
      offsetTables = new int[32][];
      blockCounts = new int[32];
      decodedStrings = new java.lang.String[32][];
    }

    selectResource(resource);
    // The slot comes from the data itself, not from index, so two indices whose data name the same
    // slot will share it.
    ByteArrayInputStream stream = new ByteArrayInputStream(getEntryBytes(index));
    int archiveIndex = readTable(stream);
    tableIndex[index] = archiveIndex;
    buildStringTable(tableIndex[index]);
    closeResource();
  }

  /**
   * Decodes one-, two- and three-byte UTF-8 sequences; a malformed or truncated sequence makes the
   * whole result an empty string. The char array can be length long because each byte yields at
   * most one char. For example, C3 A9 gives ((0x03 << 6) | 0x29) = 0xE9.
   */
  private static java.lang.String decodeUtf8(
      byte[] buffer, int offset, int length) {
    char[] chars = new char[length];
    int charCount = 0;
    int i = offset;
    int end = offset + length;

    while (i < end) {
      if ((buffer[i] & 0x80) == 0) {
        chars[charCount++] = (char) buffer[i];
        i++;
      } else if ((buffer[i] & 0xE0) == 0xE0 && i + 2 < end
          && (buffer[i + 1] & 0xC0) == 0x80
          && (buffer[i + 2] & 0xC0) == 0x80) {
        chars[charCount++] = (char) (((buffer[i] & 0x0F) << 12) | ((buffer[i + 1] & 0x3F) << 6)
            | (buffer[i + 2] & 0x3F));
        i += 3;
      } else if ((buffer[i] & 0xC0) == 0xC0 && i + 1 < end
          && (buffer[i + 1] & 0xC0) == 0x80) {
        chars[charCount++] = (char) (((buffer[i] & 0x1F) << 6) | (buffer[i + 1] & 0x3F));
        i += 2;
      } else {
        return "";
      }
    }
    return new java.lang.String(chars, 0, charCount);
  }

  // The high bits of the index select the table, the low 10 bits the entry
  static java.lang.String getString2(int index2) {
    // Example: index 2053 = 2 * 1024 + 5 selects table 2, entry 5.
    int major = index2 >> 10;
    int minor = index2 & 0x3FF;

    if (decodedStrings != null && decodedStrings[major] != null) {
      return decodedStrings[major][minor];
    }

    try {
      int length = offsetTables[major][minor + 1] - offsetTables[major][minor];
      // An empty entry gives null, not an empty string; any lookup error, such as an unloaded
      // table or a null encoding, also ends in null.
      if (length == 0) {
        return null;
      }
      if (!encoding.equals("UTF-8")) {
        return new java.lang.String(
            dataBlocks[major],
            offsetTables[major][minor],
            length,
            encoding
        );
      }

      return decodeUtf8(
          dataBlocks[major],
          offsetTables[major][minor],
          length
      );
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Each entry has to be decoded before the raw arrays are freed. During the loop
   * decodedStrings[index] is still null, so getString2 reads the raw bytes; once the loop ends the
   * cache is filled and the raw data dropped. A table with no entries returns early and keeps its
   * raw arrays.
   */
  private static void buildStringTable(int index) {
    if (blockCounts[index] == 0) {
      return;
    }

    java.lang.String[] stringTable = new java.lang.String[blockCounts[index]];
    for (int j = 0; j < blockCounts[index]; j++) {
      stringTable[j] = getString2(j + (index << 10));
    }
    decodedStrings[index] = stringTable;

    offsetTables[index] = null;
    dataBlocks[index] = null;
    System.gc();
  }

  /**
   * Clears the slot mapped to index, including its cached strings, raw bytes and count, and marks
   * the index as unloaded; it does nothing if no table arrays exist or the index is already
   * unloaded.
   */
  private static void releaseTable(int index) {
    if (tableIndex == null) {
      return;
    }

    int major = tableIndex[index];
    if (major == -1) {
      return;
    }

    if (decodedStrings[major] != null) {
      for (int i = 0; i < blockCounts[major]; i++) {
        decodedStrings[major][i] = null;
      }
      decodedStrings[major] = null;
    }

    offsetTables[major] = null;
    dataBlocks[major] = null;
    blockCounts[major] = 0;
    tableIndex[index] = -1;
  }

  // Replaces each "%sN" (N a digit) with args[N]
  private static java.lang.String formatMessage(
      java.lang.String msg, java.lang.String[] args) {
    java.lang.String result = "";
    int i;
    int j;
    // Example: "Lv %s0 of %s1" with args {"3", "9"} becomes "Lv 3 of 9". Each "%sN" is replaced
    // and j moves past it. Any other '%', "%s" without a digit, and a trailing '%' are kept as
    // they are. args must have at least N+1 entries.
    if ((i = msg.indexOf('%')) < 0) {
      return msg;
    }

    j = 0;
    int k = 0;

    do {
      // When no further '%' exists, or it is the last character, the remaining text is appended,
      // and k = -1 ends the do-while.
      if ((k = msg.indexOf('%', k)) < 0 || k == msg.length() - 1) {
        result = new StringBuffer()
            .append(result)
            .append(msg.substring(j))
            .toString();
        k = -1;
        continue;
      }

      if (msg.charAt(k + 1) == 's') {
        int position = -1;
        if (k + 2 < msg.length()) {
          position = msg.charAt(k + 2) - '0';
        }

        if (position < 0 || position > 9) {
          k++;
          continue;
        }

        java.lang.String prefix = new StringBuffer()
            .append(result)
            .append(msg.substring(j, k))
            .toString();
        result = new StringBuffer()
            .append(prefix)
            .append(args[position])
            .toString();

        k += 3;
        j = k;
      } else {
        k++;
      }
    } while (k >= 0);
    return result;
  }

  private static void closeStore() {
    if (recordStore == null) {
      return;
    }

    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
    }
    recordStore = null;
  }

  private static void openStore(java.lang.String storeName) throws RecordStoreException {
    // The store is created if it does not exist yet; callers must call closeStore afterwards, and
    // both record paths always do so, even on failure.
    recordStore = RecordStore.openRecordStore(storeName, true);
  }

  private static byte[] loadRecord(java.lang.String storeName) {
    return readRecordData(storeName);
  }

  /**
   * Only record 1 is used; it is the ID the RMS gives the first record added to a new store. An
   * empty store or any RecordStoreException gives null.
   */
  private static byte[] readRecordData(java.lang.String storeName) {
    byte[] data = null;

    try {
      openStore(storeName);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }
    } catch (RecordStoreException ex) {
      data = null;
    }

    closeStore();
    return data;
  }

  /**
   * Overwrites record 1 if the store already has a record, otherwise adds it; write failures are
   * ignored.
   */
  private static void writeRecord(java.lang.String storeName, byte[] data) {
    int dataLength = data.length;

    try {
      openStore(storeName);

      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, dataLength);
      } else {
        recordStore.addRecord(data, 0, dataLength);
      }
    } catch (RecordStoreException ex) {
    }

    closeStore();
  }

  private static int currentFill;
  private static int[] fillBuffer;

  /**
   * The buffer is refilled only when the color changes or the buffer is new. The loop starts at
   * 256 and decrements before each store, so it writes indices 255 down to 0.
   */
  public static void setFillColor(int color) {
    if (color != currentFill || fillBuffer == null) {
      currentFill = color;
      if (fillBuffer == null) {
        fillBuffer = new int[256];
      }

      for (int i = 256; i > 0; fillBuffer[i] = color) {
        i--;
      }
    }
  }

  /**
   * The rectangle is intersected with the current soft clip and the clip is narrowed to that area,
   * so the 16x16 blocks below can overhang it without drawing outside. The original clip is
   * restored at the end.
   */
  public static void fillRectClipped(Graphics g, int x, int y, int width, int height) {
    int clipStartX = getSoftClipX(g);
    int clipStartY = getSoftClipY(g);
    int clipWidth = getSoftClipWidth(g);
    int clipHeight = getSoftClipHeight(g);
    int clipEnd = clipStartX + clipWidth;
    int clipY2 = clipStartY + clipHeight;

    int fillStartX = x > clipStartX ? x : clipStartX;
    int fillStartY = y > clipStartY ? y : clipStartY;
    int fillEndX = x + width < clipEnd ? x + width : clipEnd;
    int fillEndY = y + height < clipY2 ? y + height : clipY2;
    int fillWidth = fillEndX - fillStartX;
    int fillHeight = fillEndY - fillStartY;

    if (fillWidth <= 0 || fillHeight <= 0) {
      return;
    }

    setClipRect(g, fillStartX, fillStartY, fillWidth, fillHeight);

    // An area under 256 pixels fits in fillBuffer in one draw, with fillWidth as the row length;
    // for example, 10x20 = 200 pixels.
    if (fillWidth * fillHeight < 256) {
      drawPixelsClipped(
          g,
          fillBuffer,
          0,
          fillWidth,
          fillStartX,
          fillStartY,
          fillWidth,
          fillHeight,
          true,
          true,
          0,
          -1,
          true);
    } else {
      // Cover larger areas with 16x16 blocks of the 256-pixel fill buffer
      int maxX = fillWidth + fillStartX;
      int maxY = fillHeight + fillStartY;
      int blockSize = 16;

      // Despite their names, ty steps across x and tx steps down y.
      for (int ty = fillStartX; ty < maxX; ty += blockSize) {
        for (int tx = fillStartY; tx < maxY; tx += blockSize) {
          drawPixelsClipped(
              g,
              fillBuffer,
              0,
              blockSize,
              ty,
              tx,
              blockSize,
              blockSize,
              true,
              true,
              0,
              -1,
              true);
        }
      }
    }

    setClipRect(g, clipStartX, clipStartY, clipWidth, clipHeight);
  }

  static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
    // The top byte is used as the alpha passed to drawBlendedLine and the low 24 bits as the
    // color; the edges reach x + width and y + height.
    int alpha = color >>> 24;
    int clearedColor = color & 0xFFFFFF;

    drawBlendedLine(g, x + 1, y, x + width, y, clearedColor, alpha, alpha);
    drawBlendedLine(g, x, y, x, y + height, clearedColor, alpha, alpha);
    drawBlendedLine(g, x + width, y + height, x + width, y, clearedColor, alpha, alpha);
    drawBlendedLine(
        g,
        x + width + 1,
        y + height,
        x,
        y + height,
        clearedColor,
        alpha,
        alpha);
  }

  /**
   * Adds source color to dest per channel and clamps each channel. For example, red 0xC0 + 0x80 =
   * 0x140, clamped to 0xFF. Dest is written in sequence from index 0, whatever destIndex is. Rows
   * run from destIndex in steps of destRowStart until destRowEnd is hit exactly. Each row covers
   * startColumn+1 pixels, moving sourceX by endColumn per pixel and sourceIndex by columnOffset
   * per row. The low byte of step becomes the output alpha.
   */
  private static final void blendAdd(
      int[] source,
      int sourceIndex,
      int sourceRowStride,
      int columnOffset,
      int[] dest,
      int destIndex,
      int destRowStart,
      int destRowEnd,
      int startColumn,
      int endColumn,
      int step) {
    int x = 0;
    int alpha = (step & 0xFF) << 24;

    for (int y = destIndex; y != destRowEnd; y += destRowStart) {
      int sourceX = sourceIndex + sourceRowStride;

      for (int i = startColumn; i >= 0; i--) {
        int srcColor = source[sourceX];
        int destColor = dest[x];

        int srcR = srcColor & 0xFF0000;
        int srcG = srcColor & 0xFF00;
        int srcB = srcColor & 0xFF;

        int destR = destColor & 0xFF0000;
        int destG = destColor & 0xFF00;
        int destB = destColor & 0xFF;

        int resultR = srcR + destR;
        if (resultR > 16711680) {
          resultR = 16711680;
        }

        int resultG = srcG + destG;
        if (resultG > 65280) {
          resultG = 65280;
        }

        int resultB = srcB + destB;
        if (resultB > 255) {
          resultB = 255;
        }

        dest[x] = alpha | resultR | resultG | resultB;

        x++;
        sourceX += endColumn;
      }

      sourceIndex += columnOffset;
    }
  }

  /**
   * Each channel becomes d + (s * d >> 6), clamped to 255. For example, s = 32 and d = 100 give 50
   * + 100 = 150; s = 0 leaves dest as it was and s = 64 doubles it. Loop and index handling match
   * blendAdd.
   */
  private static final void blendMultiply(
      int[] source,
      int sourceIndex,
      int sourceRowStride,
      int columnOffset,
      int[] dest,
      int destIndex,
      int destRowStart,
      int destRowEnd,
      int startColumn,
      int endColumn,
      int step) {
    int x = 0;
    int alpha = (step & 0xFF) << 24;

    for (int y = destIndex; y != destRowEnd; y += destRowStart) {
      int sourceX = sourceIndex + sourceRowStride;

      for (int i = startColumn; i >= 0; i--) {
        int srcColor = source[sourceX];
        int destColor = dest[x];

        int rS = (srcColor >> 16) & 0xFF;
        int gS = (srcColor >> 8) & 0xFF;
        int bS = srcColor & 0xFF;

        int rD = (destColor >> 16) & 0xFF;
        int gD = (destColor >> 8) & 0xFF;
        int bD = destColor & 0xFF;

        int rR = ((rS * rD) >> 6) + rD;
        if (rR > 255) rR = 255;

        int gR = ((gS * gD) >> 6) + gD;
        if (gR > 255) gR = 255;

        int bR = ((bS * bD) >> 6) + bD;
        if (bR > 255) bR = 255;

        dest[x] = alpha | (rR << 16) | (gR << 8) | bR;

        x++;
        sourceX += endColumn;
      }

      sourceIndex += columnOffset;
    }
  }
}
