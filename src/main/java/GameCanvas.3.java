/*
 * Runs a staged loader and keeps sprite and sound resources in step with the current level. Each
 * call to runStateStep runs the step code at currentMenu[animFrame] and then moves to the next
 * code. Steps 140 and 141 hold the loader on the same code until their queue is drained. Sprite
 * loads and releases are queued per slot in keyMap and itemIds by requestSprite, then applied by
 * executeSprite, executeSprites or executeSpriteRequests. loadSpriteTable works out which slots a
 * level needs, and unloadSprites then queues loads for them. Sound loads are queued in itemFlags
 * and drained by executeSoundRequests.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {
  public static int frameCounter;
  private static boolean flagQ;
  private static boolean flagR;
  public static int pendingAction2;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static boolean inMenuMode;
  private static int[] spriteRequests;
  private static int[] levelData2;
  private static String[] labels;
  private static int[] itemFlags2;
  private static byte[] byteBuffer;
  private static byte[] tileData;
  private static int[] currentMenu;
  private static int keyCode;
  /**
   * Index into currentMenu of the step code that runStateStep runs next.
   */
  private static int animFrame;
  /**
   * Number of step codes in the sequence; once animFrame reaches it, animDone is set and
   * runStateStep stops advancing.
   */
  private static int animFrameCount;
  private static boolean loaderFlag;
  private static boolean animDone;
  /**
   * Set while a multi-call step (140 or 141) still has queued work, which keeps runStateStep on
   * the same step code.
   */
  private static boolean vibrateEnabled;
  /**
   * Counts the calls spent on the current multi-call step; reset to 0 whenever the step advances.
   */
  private static int pendingTicks;
  /**
   * Total queued loads counted when a multi-call step begins.
   */
  private static int pendingTotal;
  /**
   * Key of the sprite built by step 53: the slot plus the palette shifted left by 8, or -1 when no
   * such sprite is kept.
   */
  private static int cachedSlot;
  static int currentSlot;
  /**
   * Per-slot sprite request flags, using the bit meanings given above executeSprite; the bits from
   * 8 upwards are kept as creation options after a load is done.
   */
  private static byte[] keyMap;
  /**
   * Per-slot palette mask for a queued request; the value 0xffff on a release means the whole
   * sprite is released.
   */
  private static short[] itemIds;
  /**
   * Per-slot need flags for sprite slots 0 to 62, filled by loadSpriteTable and read by
   * unloadSprites.
   */
  private static int[] itemCounts;
  /**
   * Per-sound request flags for sound ids 0 to 52, using the bit meanings given above
   * executeSound.
   */
  private static byte[] itemFlags;
  private static byte[] scoreBuffer;
  public static int[] itemSlots;
  public static int level;
  private static int difficulty;
  private static boolean busy2;
  private static FontRenderer[] images2;
  private static short[][] collisionMap;
  private static Config[] imageSets;
  private static String[] keyNames;
  private static boolean musicOn;
  private static boolean configured;
  private static boolean fxFlag;
  private static int colorMask;
  private static byte configByteA;
  private static byte activeSlots;
  private static int[] cheatCodeRewind;
  private static int[] cheatCodeSkip;
  public static boolean dialogOpen;
  public static int progressValue;
  private static byte[] byteTable;
  private static byte[] fontData;
  private static int loadCounter;
  private static Image[] images;
  public static FontRenderer[] fonts;
  private static short[] glyphWidths;
  public static int currentLevel;
  private static char[][] charTable;
  private static GameObject activeScene;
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
  public static Graphics screenGraphics = null;
  private static boolean resetPending;
  static int screenWidth2 = 240;
  static int screenHeight2 = 320;
  static GameCanvas instance;
  private static int[] loadedData;
  private static boolean hasOverlay;
  static int activeFlags;
  /**
   * Per-effect parameter arrays indexed by effect id; step 52 allocates only ids 0, 1, 5, 6 and 9
   * to 14, so the other ids stay null.
   */
  static int[][] effectParams;
  private static Image backImage;
  private static Graphics bufferGraphics;
  private static int dirtyMask;
  private static int cursorX;
  private static int cursorY;
  private static int offscreenH;
  private static int offscreenClipX;
  private static int elapsedTime;

  /**
   * Stores the scroll targets and leaves menu mode; the first parameter is the Y target and the
   * second the X target.
   */
  private static void setScroll(int targetY, int targetX, boolean immediate) {
    scrollTargetX = targetX;
    scrollTargetY = targetY;
    inMenuMode = false;
  }

  /**
   * Any exception thrown by a step is swallowed, so a failing step still lets the sequence advance
   * unless a multi-call step is in progress.
   */
  private static void runStateStep() {
    try {
      switch (currentMenu[animFrame]) {
        case 0:
          refreshScene();
          break;

        case 1:
          selectResource("/2");
          break;

        case 2:
          selectResource(labels[currentLevel]);
          break;

        case 6:
          selectResource("/7");
          break;

        case 7:
          selectResource("/8");
          break;

        case 8:
          selectResource("/20");
          break;

        case 20:
          // Queues a full release for every slot among 0 to 62 whose flags have neither bit 4 nor
          // bit 64 set, then applies the queue at once.
          for (int slot = 0; slot < 63; ++slot) {
            if ((keyMap[slot] & 0x44) == 0) {
              requestSprite(slot, '\uffff', 1, 0);
            }
          }

          executeSprites();
          break;

        case 21:
          // Frees the shared config slots and the level sprites 70 to 74 that step 50 creates,
          // then asks for a collection.
          Config.freeSlot(0);
          Config.freeSlot(1);
          Config.freeSlot(2);
          Config.freeSlot(3);
          Config.freeSlot(4);
          fonts[70] = null;
          fonts[71] = null;
          fonts[72] = null;
          fonts[73] = null;
          fonts[74] = null;
          System.gc();
          byteTable = null;
          break;

        case 22:
          GameObject.clearAll();
          GameObject.resetAll();
          resetSlots();
          break;

        case 23:
          layerA = null;
          layerB = null;
          layerC = null;
          layerD = null;
          // Dropping the level's main sprite also clears cachedSlot, so the next step 53 rebuilds
          // it instead of reusing it.
          if (currentSlot != -1) {
            fonts[currentSlot] = null;
            cachedSlot = -1;
            System.gc();
          }
          break;

        case 30:
          loadText("/EN", 1);
          loadText("/EN", 0);
          break;

        case 31:
          fonts[66] = createSpriteDefault(1, 7, false, false);
          fonts[67] = createSpriteDefault(0, 63, false, false);
          break;

        case 32: {
          short[] palette = (short[]) readObject(2);
          fonts[66].setPalette(palette);
          fonts[67].setPalette(palette);
          break;
        }

        case 33:
          refreshScene();
          break;

        case 34: {
          selectResource("/4");
          byte[] imageBytes = getEntryBytes(0);
          images[0] = Image.createImage(imageBytes, 0, imageBytes.length);
          refreshScene();
          Dialog.init(GloftTDKM.instance, instance, screenWidth2, screenHeight2);
          break;
        }

        case 36:
          keyCode = 5;
          break;

        case 37:
          selectResource("/1");
          // The object read at index 1 is kept in loadedData, while the object at index 0 is read
          // and its result discarded.
          loadedData = (int[]) readObject(1);
          readObject(0);
          refreshScene();
          GameObject.loadTemplates();
          GameObject.initTemplates();
          break;

        case 38: {
          byte[] record = readRecordData("TDKM_COMMON");
          // A record is accepted only if it has at least 21 bytes and byte 0 equals 1; anything
          // else resets the scores.
          if (record != null && record.length >= 21 && record[0] == 1) {
            loadCounter = record[1];
            musicOn = true;
            configured = true;
            fxFlag = record[4] == 1;
            busy2 = record[12] > 0;
            loadCounter = 0;
            level = record[8];
            itemSlots[0] = record[7];
            itemSlots[1] = record[8];
            itemSlots[2] = record[9];
            difficulty = record[11];
            // Bytes 15 to 18 are packed big-endian; for example, bytes 0x12, 0x34, 0x56 and 0x78
            // give 0x12345678.
            colorMask = (record[15] & 255) << 24 | (record[16] & 255) << 16 | (record[17] & 255) << 8 | record[18] & 255;
            configByteA = record[19];
            activeSlots = record[20];

            try {
              Config.setVolume(record[3]);
            } catch (Exception ignored) {
            }
          } else {
            resetScores();
          }
          break;
        }

        case 39:
          loadStringTable("/0");
          Config.allocateSounds(53);
          Config.setVolume(100);

          // Every third entry of the action table is a sound id; each id not yet loaded is flagged
          // for loading, and step 141 later drains those flags.
          for (int entry = 0; entry < ActionTable.actionEntries.length / 3; ++entry) {
            int soundId = ActionTable.actionEntries[entry * 3];
            if (!Config.isSoundLoaded(soundId)) {
              itemFlags[soundId] = 1;
            }
          }
          break;

        case 40:
          loadFrames(0, true);
          loadFrames(1, true);
          loadFrames(2, true);
          loadFrames(3, true);
          loadFrames(4, true);
          loadFrames(6, true);
          loadFrames(5, true);
          loadFrames(7, true);
          loadFrames(8, true);
          loadFrames(9, true);
          loadFrames(10, true);
          loadFrames(11, true);
          loadFrames(12, true);
          loadFrames(13, true);
          loadFrames(14, true);
          loadFrames(15, true);
          loadFrames(16, true);
          loadFrames(17, true);
          loadFrames(18, true);
          loadFrames(19, true);
          loadFrames(20, true);
          loadFrames(21, true);
          loadFrames(22, true);
          break;

        case 41:
          images2[0] = createSpriteDefault(0, 1, true, true);
          images2[1] = createSpriteDefault(1, 15, false, false);
          if (images2[2] == null) {
            images2[2] = createSpriteDefault(2, 15, false, false);
          }

          if (images2[3] == null) {
            images2[3] = createSpriteDefault(3, 3, true, true);
          }
          break;

        case 42: {
          int levelIndex = currentLevel;
          byte[] levelBytes = getEntryBytes(1);
          byte[] scriptBytes = getEntryBytes(0);
          // The level bytes stay in fontData, where loadSpriteTable reads them now and
          // parseLevelData reads them in step 47, so this step must run before that one.
          fontData = levelBytes;
          loadSpriteTable();
          loadScripts(scriptBytes);
          loadText("/EN", levelIndex + 2);
          GameObject.scriptsStarted = false;
          break;
        }

        case 45:
          unloadSprites();
          break;

        case 46:
          loadLevelTiles();
          break;

        case 47: {
          // The same parameter array is passed to every create call; the objects for ids 505 and
          // 504 are created only when the level's tileData entries 4 and 3 are defined.
          int[] spawnParams = {-10, 0, 0, -1, 768, 0};
          GameObject.create(506, spawnParams);
          GameObject.create(501, spawnParams);
          GameObject.create(502, spawnParams);
          if (tileData[currentLevel * 5 + 4] != -1) {
            GameObject.create(505, spawnParams);
          }

          if (tileData[currentLevel * 5 + 3] != -1) {
            GameObject.create(504, spawnParams);
          }

          GameObject.create(500, spawnParams);
          GameObject.autoSpawn = false;
          parseLevelData(fontData);
          break;
        }

        case 49:
          selectResource("/10");
          break;

        case 50:
          if (tileData[currentLevel * 5 + 1] != -1) {
            // The palette mask is 2 (palette 1 only) for level 5, 3 (palettes 0 and 1) for level
            // 2, and 1 for every other level.
            fonts[70] = createSpriteDefault(tileData[currentLevel * 5 + 1], currentLevel != 5 && currentLevel != 2 ? 1 : (currentLevel == 5 ? 2 : 3), true, true);
          }

          if (tileData[currentLevel * 5 + 2] != -1) {
            fonts[71] = createSpriteDefault(tileData[currentLevel * 5 + 2], currentLevel != 5 && currentLevel != 2 ? 1 : (currentLevel == 5 ? 2 : 3), true, true);
          }

          if (tileData[currentLevel * 5 + 3] != -1) {
            fonts[72] = createSpriteDefault(tileData[currentLevel * 5 + 3], 1, true, currentLevel != 2);
          }

          if (tileData[currentLevel * 5 + 4] != -1) {
            fonts[73] = createSpriteDefault(tileData[currentLevel * 5 + 4], 1, true, true);
          }

          if (currentLevel == 5) {
            fonts[70].selectPalette(1);
            fonts[71].selectPalette(1);
          }
          break;

        case 51:
          // In step mode the camera range is set to -40 to 40; otherwise only the maximum is set,
          // to -48.
          if (isStepActive()) {
            cameraMinX = -40;
            cameraMaxX = 40;
          } else {
            cameraMaxX = -48;
          }

          cameraLocked = false;
          layerA = new Config(fonts[54], 0, 0);
          layerA.setAnimation(7, -1);
          layerB = new Config(fonts[54], 0, 0);
          layerB.setAnimation(7, -1);
          layerC = new Config(fonts[54], 0, 0);
          layerC.setAnimation(11, -1);
          layerD = new Config(fonts[54], 0, 0);
          layerD.setAnimation(1, -1);
          initialized = false;
          menuClosed = false;
          animPhase = -1;
          extraRows = 0;
          break;

        case 52:
          // Runs only while hasOverlay is false, so repeating the step keeps the existing buffers;
          // step 91 frees them and clears the flag.
          if (!hasOverlay) {
            activeFlags = 0;
            elapsedTime = 0;
            cursorX = 0;
            cursorY = 0;
            offscreenH = screenWidth2;
            offscreenClipX = screenHeight2;
            effectParams = new int[17][];
            effectParams[0] = new int[5];
            resetEffectSettings(0);
            effectParams[1] = new int[6];
            resetEffectSettings(1);
            effectParams[9] = new int[3];
            resetEffectSettings(9);
            effectParams[10] = new int[6];
            resetEffectSettings(10);
            effectParams[11] = new int[20];
            resetEffectSettings(11);
            effectParams[12] = new int[2];
            resetEffectSettings(12);
            effectParams[13] = new int[5];
            resetEffectSettings(13);
            effectParams[14] = new int[1];
            resetEffectSettings(14);
            effectParams[5] = new int[1];
            resetEffectSettings(5);
            effectParams[6] = new int[1];
            resetEffectSettings(6);
            // The back buffer is screenWidth2 wide and screenHeight2 tall, because offscreenH
            // holds the width and offscreenClipX the height.
            backImage = Image.createImage(offscreenH, offscreenClipX);
            bufferGraphics = backImage.getGraphics();
            dirtyMask = 0;
            hasOverlay = true;
            FontRenderer.applyPreset(FontRenderer.basePreset);
          }
          break;

        case 53: {
          byte palette = byteBuffer[currentLevel * 5];
          currentSlot = tileData[currentLevel * 5];
          if (currentSlot != -1) {
            // the cache key packs the slot with its palette in the high byte
            boolean cached = cachedSlot != -1 && fonts[currentSlot] != null && cachedSlot == currentSlot + (palette << 8);
            if (!cached) {
              // The mask 1 << palette builds a cache for that one palette only; for example, slot
              // 12 with palette 2 uses mask 4 and stores the key 12 + 512 = 524.
              fonts[currentSlot] = createSpriteDefault(currentSlot, 1 << palette, true, true);
              fonts[currentSlot].selectPalette(palette);
              cachedSlot = currentSlot + (palette << 8);
            }

            int[] rect = new int[4];
            // Width of frame 0 of the level's main sprite becomes progressValue.
            fonts[currentSlot].getFrameRect(rect, 0, 0, 0, 0, 0);
            progressValue = rect[2];
          }
          break;
        }

        case 54:
          // Only outside step mode and for levels below 7, the six image entries of sprite 6 are
          // replaced with entries 0 to 5 of the selected resource.
          if (!isStepActive() && currentLevel < 7) {
            byte[] image0 = getEntryBytes(0);
            fonts[6].setImageData(0, image0);
            byte[] image1 = getEntryBytes(1);
            fonts[6].setImageData(1, image1);
            byte[] image2 = getEntryBytes(2);
            fonts[6].setImageData(2, image2);
            byte[] image3 = getEntryBytes(3);
            fonts[6].setImageData(3, image3);
            byte[] image4 = getEntryBytes(4);
            fonts[6].setImageData(4, image4);
            byte[] image5 = getEntryBytes(5);
            fonts[6].setImageData(5, image5);
          }
          break;

        case 90:
          imageSets = null;

          for (int index = 0; index < 5; ++index) {
            if (index < 2) {
              images2[index] = null;
            }
          }
          break;

        case 91:
          backImage = null;
          bufferGraphics = null;

          for (int index = 0; index < 17; ++index) {
            effectParams[index] = null;
          }

          effectParams = null;
          hasOverlay = false;
          break;

        case 140:
          if (!vibrateEnabled) {
            vibrateEnabled = true;
            int requested = 0;

            // Counts the slots with a queued load (bit 1) only when the step begins; later calls
            // skip this and just keep draining.
            for (int slot = 0; slot < 75; ++slot) {
              if ((keyMap[slot] & 1) != 0) {
                ++requested;
              }
            }

            pendingTotal = requested;
            (new StringBuffer("[0/")).append(pendingTotal).append("] - EXECUTE SPRITE REQUESTS");
          }

          // Stays true while requests remain, which holds runStateStep on this step for further
          // calls.
          vibrateEnabled = executeSpriteRequests();
          break;

        case 141:
          if (!vibrateEnabled) {
            vibrateEnabled = true;
            pendingTotal = countSoundRequests();
            (new StringBuffer("[0/")).append(pendingTotal).append("] - EXECUTE SOUND REQUESTS");
          }

          vibrateEnabled = executeSoundRequests();
          break;

        default:
          break;
      }
    } catch (Exception ignored) {
    }

    // After a multi-call step, only pendingTicks grows; the index advances on the first call after
    // its queue is drained.
    if (!animDone) {
      if (vibrateEnabled) {
        ++pendingTicks;
      } else {
        ++animFrame;
        pendingTicks = 0;
        if (animFrame >= animFrameCount) {
          animDone = true;
        }
      }
    }
  }

  private static FontRenderer createSpriteDefault(int entry, int paletteMask, boolean buildCaches, boolean cachedOnly) {
    return createSprite(entry, paletteMask, 0, 0, buildCaches, cachedOnly, false);
  }

  /**
   * Builds a sprite from the selected entry, then builds a cache for each palette bit set in
   * paletteMask; for example, mask 5 gives palettes 0 and 2. The loop ends once the shifted mask
   * reaches zero, and cachedOnly takes effect only together with buildCaches.
   */
  private static FontRenderer createSprite(int entry, int paletteMask, int unusedX, int unusedY, boolean buildCaches, boolean cachedOnly, boolean keepRawData) {
    FontRenderer sprite = new FontRenderer();
    sprite.load(getEntryBytes(entry), 0);
    if (keepRawData) {
      sprite.setKeepRawData(true);
    }

    for (int palette = 0; paletteMask >> palette != 0; ++palette) {
      if ((1 & paletteMask >> palette) != 0 && buildCaches) {
        sprite.buildCache(palette, 0, -1, -1);
      }
    }

    if (buildCaches && cachedOnly) {
      sprite.setCached(true);
    }

    return sprite;
  }

  /**
   * Loads stop a pass while releases chain on. For example, with slot 3 queued to load and slot 7
   * to release, the first call loads 3 and returns true, and the next call releases 7 and returns
   * false.
   */
  private static boolean executeSpriteRequests() {
    int slot = findSpriteRequest(0);
    boolean done = slot == -1;

    while (!done) {
      boolean handled = executeSprite(slot);
      slot = findSpriteRequest(slot + 1);
      // A load returns false from executeSprite, so each call applies at most one load, which
      // spreads sprite creation over several calls.
      done = !handled || slot == -1;
    }

    return slot >= 0;
  }

  /**
   * Applies the whole queue in one call, both loads and releases.
   */
  private static void executeSprites() {
    for (int slot = findSpriteRequest(0); slot != -1; slot = findSpriteRequest(slot)) {
      executeSprite(slot);
    }
  }

  // Request flags: 1 = load, 2 = release, 4 = pending; 8, 16 and 32 are creation options.
  private static boolean executeSprite(int slot) {
    boolean handled = false;
    if ((keyMap[slot] & 1) != 0) {
      if (fonts[slot] == null) {
        fonts[slot] = createSprite(slot, itemIds[slot], 0, 0, (keyMap[slot] & 8) != 0, (keyMap[slot] & 16) != 0, (keyMap[slot] & 32) != 0);
        keyMap[slot] &= -8;
      }
    } else if ((keyMap[slot] & 2) != 0) {
      if ((itemIds[slot] & '\uffff') == '\uffff') {
        fonts[slot].release();
        fonts[slot] = null;
        keyMap[slot] = 0;
      } else {
        for (int loaded = getSpriteFlags(slot), palette = 0; palette < 16; ++palette) {
          if ((loaded & itemIds[slot] & 1 << palette) != 0) {
            fonts[slot].freeCache(palette, -1);
          }
        }

        keyMap[slot] &= -3;
      }

      itemIds[slot] = 0;
      handled = true;
    } else if ((keyMap[slot] & 4) != 0) {
      handled = true;
    }

    return handled;
  }

  /**
   * Actions 0, 1 and 2 set request bits 1, 2 and 4. The new request replaces any earlier flags for
   * the slot, and the palette mask is stored in itemIds.
   */
  private static void requestSprite(int slot, int paletteMask, int action, int options) {
    if (action == 0) {
      // A load is skipped when the sprite already exists with every requested palette cached and
      // every requested option bit already set.
      boolean missingPalettes = (~getSpriteFlags(slot) & paletteMask) != 0;
      boolean missingOptions = (~(keyMap[slot] & -8) & options) != 0;
      if (fonts[slot] != null && !missingPalettes && !missingOptions) {
        return;
      }
    } else if (action == 1) {
      // A release first cancels any queued load, and then does nothing more if no sprite is
      // loaded.
      if ((keyMap[slot] & 1) != 0) {
        keyMap[slot] = 0;
      }

      if (fonts[slot] == null) {
        return;
      }
    }

    keyMap[slot] = (byte) (1 << action | options);
    itemIds[slot] = (short) paletteMask;
  }

  /**
   * Looks only for load or release bits in slots from start up to 74; the pending bit 4 alone is
   * not returned.
   */
  private static int findSpriteRequest(int start) {
    for (int slot = start; slot < 75; ++slot) {
      if ((keyMap[slot] & 3) != 0) {
        return slot;
      }
    }

    return -1;
  }

  /**
   * Bit p is set when palette p is cached, or, for sprites created with keepRawData, when raw data
   * for palette p is present.
   */
  private static int getSpriteFlags(int slot) {
    if (fonts[slot] == null) {
      return 0;
    } else {
      int flags = 0;

      for (int palette = 0; palette < 16; ++palette) {
        if (fonts[slot].isCached(palette) || (keyMap[slot] & 32) != 0 && fonts[slot].hasRawPalette(palette)) {
          flags |= 1 << palette;
        }
      }

      return flags;
    }
  }

  private static void loadSpriteTable() {
    for (int slot = 0; slot < 63; ++slot) {
      itemCounts[slot] = 0;
    }

    // each record: type byte, three shorts, parameter count byte, then the parameters as shorts
    int offset = 0;
    // Each record takes 8 + 2 × count bytes; for example, a record with 4 parameters takes 16
    // bytes.
    while (offset < fontData.length) {
      int type = fontData[offset] & 255;
      offset++;
      offset += 2;
      offset += 2;
      offset += 2;
      int paramCount = fontData[offset] & 255;
      offset++;
      short objectId = -1;

      // Parameters are numbered from 3, so the value at number 6 is the fourth parameter short;
      // type 30 records take their object id from it.
      for (int param = 3; param < paramCount + 3; ++param) {
        if (type == 30 && param == 6) {
          objectId = readShort(fontData, offset);
        }

        offset += 2;
      }

      if (type == 30) {
        itemCounts[GameObject.typeSprites[objectId]] = 1;
        continue;
      }

      if (type == 49) {
        if (currentLevel == 7) {
          itemCounts[44] = 1;
          continue;
        }

        itemCounts[43] = 1;
        continue;
      }

      if (type < Updatable.spriteSlots.length && Updatable.spriteSlots[type] != -1) {
        itemCounts[Updatable.spriteSlots[type]] = 1;
        continue;
      }

      if (type == 44) {
        if (currentLevel == 7) {
          itemCounts[44] = 1;
          continue;
        }

        itemCounts[17] = 1;
      }
    }

    // Every loaded slot not needed by the level's records is queued for a full release before the
    // fixed and level-specific needs are added.
    for (int slot = 0; slot < 63; ++slot) {
      if (itemCounts[slot] == 0 && fonts[slot] != null) {
        requestSprite(slot, '\uffff', 1, 0);
      }
    }

    if (isCurrentWaiting()) {
      itemCounts[38] = 1;
    }

    itemCounts[9] = 1;
    itemCounts[1] = 1;
    itemCounts[13] = 1;
    itemCounts[34] = 1;
    itemCounts[54] = 1;
    if (currentLevel != 1 && currentLevel != 5) {
      itemCounts[60] = 1;
    }

    if (currentLevel == 3) {
      itemCounts[27] = 1;
      itemCounts[62] = 1;
      itemCounts[47] = 1;
    }

    if (currentLevel == 4 || currentLevel == 6 || currentLevel == 7) {
      itemCounts[40] = 1;
    }

    itemCounts[19] = 1;
    if (isStepActive()) {
      itemCounts[45] = 1;
      itemCounts[14] = 1;
    }

    if (currentLevel == 4 || currentLevel == 3) {
      itemCounts[37] = 1;
    }

    if (currentLevel == 5 || currentLevel == 1) {
      itemCounts[28] = 1;
      itemCounts[30] = 1;
    }

    if (currentLevel == 6) {
      itemCounts[44] = 1;
    }

    if (currentLevel == 7) {
      itemCounts[37] = 1;
      itemCounts[27] = 1;
      itemCounts[47] = 1;
    }

    // Applies the queued releases; afterwards, slots that are needed and already loaded are
    // cleared, so itemCounts keeps only the needed slots that are still missing.
    executeSprites();

    for (int slot = 0; slot < 63; ++slot) {
      if (itemCounts[slot] == 1 && fonts[slot] != null) {
        itemCounts[slot] = 0;
      }
    }
  }

  /**
   * Queues loads, not releases, for each needed slot that is still missing. Option 136 sets bit 8
   * (build caches) plus bit 128, option 32 keeps raw data, option 24 builds caches and marks the
   * sprite cached-only, and mask 3 asks for palettes 0 and 1.
   */
  private static void unloadSprites() {
    for (int slot = 0; slot < 63; ++slot) {
      if (itemCounts[slot] != 0) {
        switch (slot) {
          case 0:
          case 3:
          case 6:
          case 20:
          case 27:
          case 57:
            requestSprite(slot, 1, 0, 136);
            break;

          case 18:
          case 19:
          case 46:
          case 48:
          case 56:
            requestSprite(slot, 1, 0, 32);
            break;

          case 26:
          case 54:
            requestSprite(slot, 3, 0, 136);
            break;

          default:
            requestSprite(slot, 1, 0, 24);
            break;
        }
      }
    }
  }

  /**
   * Follows the same pattern as executeSpriteRequests. It returns true when another flagged sound
   * id follows the point where the pass stopped.
   */
  private static boolean executeSoundRequests() {
    int soundId = findSoundRequest(0);
    boolean done = soundId == -1;

    while (!done) {
      boolean handled = executeSound(soundId);
      soundId = findSoundRequest(soundId + 1);
      done = !handled || soundId == -1;
    }

    return soundId >= 0;
  }

  // Sound flags: 1 or 4 = load, 2 or 8 = unload.
  private static boolean executeSound(int soundId) {
    boolean handled = false;
    if (itemFlags[soundId] == 0) {
      return true;
    } else {
      if ((itemFlags[soundId] & 5) != 0) {
        if (Config.isSoundLoaded(soundId)) {
          return true;
        }

        try {
          Config.loadSound("/3", soundId, true);
          itemFlags[soundId] &= -2;
        } catch (Exception ignored) {
        }

        handled = false;
      } else if ((itemFlags[soundId] & 10) != 0) {
        if (!Config.isSoundLoaded(soundId)) {
          return true;
        }

        try {
          Config.unloadSound(soundId);
        } catch (Exception ignored) {
        }

        handled = true;
      }

      return handled;
    }
  }

  private static int findSoundRequest(int start) {
    for (int soundId = start; soundId < 53; ++soundId) {
      if (itemFlags[soundId] != 0) {
        return soundId;
      }
    }

    return -1;
  }

  /**
   * Counts only bit 1, which is the bit step 39 sets, to give step 141 its total.
   */
  private static int countSoundRequests() {
    int count = 0;

    for (int soundId = 0; soundId < 53; ++soundId) {
      if ((itemFlags[soundId] & 1) != 0) {
        ++count;
      }
    }

    return count;
  }
}
