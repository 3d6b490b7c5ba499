/*
 * Keeps a scrolling menu list and saves game data. loadList fills the shared item arrays and
 * cursor window, deleteItem, replaceItem and markItems change entries in place, and navigate moves
 * the cursor over them. Flag bits on entries change how the other methods treat them.
 * updateTransition runs a fade out and in, tracked by _state and _transitionProgress, and applies
 * a pending choice only after the fade out ends. handleKey applies a choice at once. Settings,
 * scores and entity data are written as byte records with fixed layouts.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements StateConstants, MenuConstants, TableData, SoundConstants, TextConstants, Runnable, ScreenConstants, KeyConstants {

    public static int _globalState;

    private static int[] _valueTable;

    private static byte[] _byteTable;

    private static int[] _commands;

    private static int _selectedKey;

    private static boolean _menuFlag;

    private static boolean _gameFlag;

    private static boolean _loadFlag;

    private static int[] _positions_items;

    private static int[] _items;

    private static int[] _items_values;

    private static int _offset_cursor1;

    private static int _offset_cursor2;

    private static int _items_length;

    private static int _visble_items;

    private static int _input_state;

    private static boolean _answerYes;

    private static int _commandMode;

    private static int _current_command;

    private static String _commandString;

    private static int _textOffset;

    private static boolean _pauseFirstRun;

    private static int _align;

    public static byte[] _saveBuffer;

    private static int _saveOffset;

    private static byte[] _entityLog;

    private static int _entityLogCount;

    public static int[] _us_map;

    public static int _savedProgress;

    private static int _stage;

    private static boolean _hasSavedGame;

    private static byte[] _map_lines;

    private static short[][] _figure_sizes;

    private static String[] _textLines;

    private static boolean _music_on;

    private static boolean _vibration_on;

    private static boolean _light_on;

    private static int _highScore;

    private static byte _unlockMask;

    private static byte _bonusMask;

    public static int[] _s_map;

    private static byte _displayMode;

    private static int _markedValue;

    private static int _volume;

    public static Sprite[] _sprites;

    private static String _displayText;

    private static int _state;

    private static int _transitionProgress;

    private static short[] _strings_offsets;

    private static boolean _needsRepaint;

    public static int _reachedLevel;

    static int _frameTime;

    /**
     * Copies the new values into _items_values, so that array must be at least as long as
     * new_items. It restores the cursor saved for this mode and scrolls the window so the cursor
     * sits on its last row. For example, a saved position of 12 with 9 visible rows gives
     * _offset_cursor2 = 12 - 8 = 4, which shows rows 4 to 12.
     */
    private static void loadList(int mode, int[] new_items, int selected_offset) {
      _items = new_items;
      
      _items_length = _items.length;

      for (int i = 0; i < _items_length; i++)
        _items_values[i] = new_items[i];
    
      // The window is nine rows tall. navigate and deleteItem use this height for scrolling.
      _visble_items = 7 + 2;
    
      // A negative mode has no saved position, so the cursor starts at the top.
      _offset_cursor1 = mode < 0 ? 0 : _positions_items[mode];
      _offset_cursor2 = 0;
    
      if (_offset_cursor1 > _items_length)
        _offset_cursor1 = 0;
    
      if (_offset_cursor1 > _visble_items - 1)
        _offset_cursor2 = _offset_cursor1 - (_visble_items - 1);
    }
    
    // Items with the top bit set are disabled and skipped by the cursor.
    private static void deleteItem(int val, boolean b) {
      // With b false, matching entries are only disabled. With b true, the first match is removed
      // and the list shrinks by one.
      boolean delNext = false;
      for (int i = 0; i < _items_length; i++) {
        if (_items_values[i] == val)
        {
          // Setting the top bit makes the value differ from val. A second call with the same val
          // therefore finds nothing.
          _items_values[i] |= 0x80000000;
          if (b)
            delNext = true;
        }
        // From the matched slot onward, each slot takes the value of the slot after it. This
        // closes the gap left by the removed entry.
        if (delNext)
          _items_values[i] = _items_values[i + 1];
      }

      // After a removal the cursor may be past the end or below the window, so it is clamped and
      // the window is scrolled again.
      if (delNext) {
        _items_length--;
        if (_offset_cursor1 > _items_length)
          _offset_cursor1 = 0;
        if (_offset_cursor1 > _visble_items - 1)
          _offset_cursor2 = _offset_cursor1 - (_visble_items - 1);
      }
    }
    
    /**
     * Only the first exact match changes. An entry already disabled or marked carries extra bits,
     * so it never equals fromVal.
     */
    private static void replaceItem(int fromVal, int toVal) {
      for (int i = 0; i < _items_length; i++) {
        if (_items_values[i] == fromVal) {
          _items_values[i] = toVal;
          break;
        }
      }
    }
    
    /**
     * Keys 1 and 8 move the cursor up, and keys 2 and 14 move it down. Disabled entries are
     * stepped over, so the loops need at least one enabled entry. The method returns true, and
     * requests a repaint, only when the cursor moved.
     */
    private static boolean navigate() {
      boolean result = false;
      int key;
      if ((key = getHighestReleasedKey()) == 1 
          || key == 8) 
      {    
         playSound(48);
         do {
           _offset_cursor1--;
           if (_offset_cursor1 < _offset_cursor2)
             _offset_cursor2--;
           // Moving up from the top wraps to the last entry and shows the last page. With 20 items
           // the cursor becomes 19 and the window starts at 20 - 9 = 11. With fewer items than
           // rows, the window starts at 0.
           if (_offset_cursor1 < 0) {
             _offset_cursor1 = _items_length - 1;
             if (0 > _items_length - _visble_items) { 
               _offset_cursor2 = 0;
             } else {
               _offset_cursor2 = _items_length - _visble_items;
             }
           }
         } while ((_items_values[_offset_cursor1] & 0x80000000) == 0x80000000);
         result = _needsRepaint = true;
      }
      else if (key == 2 ||  key == 14) {
        playSound(48);
        do {
          _offset_cursor1++;
          // The window scrolls only when the cursor moves below its last visible row.
          if (_offset_cursor1 > _offset_cursor2 + _visble_items - 1)
            _offset_cursor2++;
          // Moving down past the last entry wraps the cursor and the window back to the top.
          if (_offset_cursor1 == _items_length) {
            _offset_cursor1 = 0;
            _offset_cursor2 = 0;
          }
        } while ((_items_values[_offset_cursor1] & 0x80000000) == 0x80000000);
        result = _needsRepaint = true;
      }
      return result;
    }

    /**
     * A positive _state adds _frameTime to the progress until it reaches 300, and a negative
     * _state subtracts it until it reaches 0. With a _frameTime of 50, a full fade takes six
     * frames. The method returns true only on the frame a fade completes.
     */
    private static boolean updateTransition(boolean b) {
          // A pending choice while no fade is running starts a fade out. The choice itself is
          // applied only when that fade out ends.
          if (_input_state != 0 && _state == 0)
            _state = -1;
          if (_state > 0) {
            _transitionProgress += _frameTime;
            _needsRepaint = true;
            if (_transitionProgress > 300) {
              _transitionProgress = 300;
              _state = 0;
              return true;
            }
          } else if (_state < 0) {
            _transitionProgress -= _frameTime;
            _needsRepaint = true;
            if (_transitionProgress <= 0) {
              _transitionProgress = 0;
              _state = 0;
              // Choices 4 and 1 change state. Choices 2 and 3 record the answer and start a fade
              // back in.
              if (_input_state == 4) {
                changeState(_selectedKey);
              } else if (_input_state == 1) {
                changeState(4);
              } else if (_input_state == 2) {
                _answerYes = true;
                _state = 1;
              } else if (_input_state == 3) {
                // Answering no to command 106 disables entry 102 and puts the cursor back at the
                // first row.
                if (_current_command == 106) {
                  deleteItem(102, false);
                  _offset_cursor1 = 0;
                }
                _answerYes = false;
                _state = 1;
              }
              _input_state = 0;
              return true;
            }
          }
          return false;
    }

    
    /**
     * Applies a choice at once, without a fade. States 2 and 3 are applied whatever the key is.
     * Other non-zero states are applied only when the key is non-negative. Returns true only when
     * a state change was made.
     */
    private static boolean handleKey(int state, int key, int[] menuCommands) {
      boolean b = false;
      _commands = menuCommands;
      _selectedKey = key;
      _input_state = state;
      if ((state != 0 && 
          _selectedKey >= 0 )|| _input_state == 2  || _input_state == 3)
      {
          if (state == 4) {
            changeState(_selectedKey);
            _selectedKey = -1;
            b = true;
          } else if (state == 1)
          {
            changeState(4);
            b = true;
          } else if (_input_state == 2)
          {
            _answerYes = true;
            _state = 1;
          } else if (_input_state == 3)
          {
            _answerYes = false;
            _state = 1;
          }
      }
      // Clearing the pending state here means updateTransition will not apply this choice a second
      // time.
      _input_state = 0;
      return b;
    }

    
    /**
     * Marked entries keep their value but gain a flag bit. After that they no longer match val in
     * replaceItem or deleteItem.
     */
    private static void markItems(int val, int value) {
      for (int i = 0; i < _items_length; i++) {
        if (_items_values[i] == val) 
          _items_values[i] |= 0x10000000;
      }
      _markedValue = value;
    }
    
    /**
     * Wraps the command text to the screen width minus 20. The line count is read from
     * Sprite.lineCount right after the wrap, so these two steps must stay in this order.
     */
    private static void startCommand(int command, int unused, boolean pauseFirstRun) {
      _commandMode = 1;
      _pauseFirstRun = pauseFirstRun;
      _current_command = command;
      _commandString = getString2(command);
      _textOffset = 0;
      _displayText = _commandString;
      _strings_offsets = _sprites[67].wrapText(_displayText, ScreenConstants.SCREEN_WIDTH - 20, false);
      _align = Sprite.lineCount;
      _needsRepaint = true;
    }
    
    /**
     * Writes the settings first, then resets the score table. Its 48 bytes hold 24 shorts, each
     * set to -1.
     */
    private static void resetAll2() {
      saveSettings();
      _map_lines = null;
      _map_lines = new byte[48];
      for (int i = 0; i < _map_lines.length; i += 2)
        writeShort(_map_lines, i, (short) -1);
      saveScores();
    }
    
    /**
     * Builds the 21-byte settings record. Byte 0 is the version value 1, which saveLevel checks.
     * Bytes 1 to 4 hold volume, music, speed and light, and byte 13 holds vibration. Bytes 6 and 7
     * are each clamped to 7. Bytes 11 and 12 hold the stage and whether a saved game exists.
     */
    private static void saveSettings() {
      byte[] data = new byte[21];
      data[0] = 1;

      data[1] = (byte)_volume;
      data[13] = _vibration_on ? (byte)1 : 0;
      data[2] = _music_on ? (byte)1 : 0;
      data[3] = (byte)Animation.speedSetting;
      data[4] = _light_on ? (byte)1 : 0;
      data[8] = (byte)_savedProgress;
      data[7] = (byte)_us_map[0];
      data[8] = (byte)_us_map[1];
      data[9] = (byte)_us_map[2];
      // Byte 7 is written as 0 unless a saved game exists.
      if (!_hasSavedGame)
        data[7] = 0;
      else
        data[7] = (byte)_us_map[0];
      if (data[7] > 7) data[7] = 7;

      data[6] = (byte)_reachedLevel;
      if (data[6] > 7) data[6] = 7;

      data[11] = (byte)_stage;
      data[12] = _hasSavedGame ? (byte)1 : 0;

      // The high score is stored big-endian in bytes 15 to 18. For example, 70000 is 0x00011170,
      // which is stored as 00 01 11 70.
      data[15] = (byte)(_highScore >> 24);
      data[16] = (byte)(_highScore >> 16);
      data[17] = (byte)(_highScore >> 8);
      data[18] = (byte)_highScore;

      data[19] = _unlockMask;
      data[20] = _bonusMask;
                             
      writeRecord("TDKM_COMMON", data);
    }
    
    /**
     * Reads the stored record, changes it and writes it back. A missing record, one shorter than
     * 21 bytes or one with the wrong version is rebuilt through resetAll2 and then read again.
     * Unlike saveSettings, this method writes byte 7 whether or not a saved game exists, and it
     * clears byte 14.
     */
    private static void saveLevel(int nextLevel) {
      String key = "TDKM_COMMON";
      byte[] data;

      if ((data = readRecordData("TDKM_COMMON")) == null || data.length < 21 || data[0] != 1) { 
        resetAll2();
        data = readRecordData("TDKM_COMMON");
      }
      //save next level
      data[6] = (byte)nextLevel;
      if (data[6] > 7) data[6] = 7;

      data[8] = (byte)_savedProgress;

      data[7] = (byte)_us_map[0];
      if (data[7] > 7) data[7] = 7;
      
      data[14] = 0;

      data[11] = (byte)_stage;
      data[15] = (byte)(_highScore >> 24);
      data[16] = (byte)(_highScore >> 16);
      data[17] = (byte)(_highScore >> 8);
      data[18] = (byte)_highScore;

      data[19] = _unlockMask;
      data[20] = _bonusMask;
      
      writeRecord("TDKM_COMMON", data);
    }
    
    /**
     * Clears progress in memory first and then writes both records. saveSettings therefore stores
     * the cleared values, including byte 7 as 0. _map_lines must already exist at this point.
     */
    private static void resetAll() {
      _hasSavedGame = false;
      _us_map[0] = 0;
      _us_map[1] = 0;
      _us_map[2] = 0;

      _stage = 1;

      for (int i = 0; i < _map_lines.length; i += 2)
        writeShort(_map_lines, i, (short) -1);
      
      fillArray(_s_map, 0);
      _highScore = 0;
      _unlockMask = 0;
      _bonusMask = 0;
      saveScores();

      saveSettings();
    }
    
    public static void saveRecord() {
        writeRecord("TDKM_RECORD", Entity.recordData);
    }

    private static void saveScores() {
      writeRecord("TDKM_SCORE", _map_lines);
    }
    
    static void clearSaveBuffer() {
      for (int i = 0; i < _saveBuffer.length; i++)
        _saveBuffer[i] = 0;

      // Entity data is appended from offset 362 onward.
      _saveOffset = 362;
    }
    
    /**
     * Flagged entities, the player and entities with a negative type are skipped. For the rest,
     * SAVE_FLAGS bits choose which field groups are appended, and the order of the checks fixes
     * the byte layout. For example, flags 0x06 write spawn and position, which is 4 + 8 = 12
     * bytes.
     */
    public static void saveEntity(Entity u) {

        if (u.hasFlag(8192) 
              || u.hasFlag(2097152)
                  || u == Entity.player) { 
          return;
        } else {
            if (u.typeId < 0) return;
        }

        short ifx = TableData.SAVE_FLAGS[u.typeId];
        
        if ((ifx & 2) != 0) {
          writeShort(_saveBuffer, _saveOffset, (short)u.spawnX);
          _saveOffset += 2;
          
          writeShort(_saveBuffer, _saveOffset, (short)u.spawnY);
          _saveOffset += 2;
        }      
        if ((ifx & 0x10) != 0) {  
            writeInt(_saveBuffer, _saveOffset, u.speedX);
            _saveOffset += 4;      
          
            writeInt(_saveBuffer, _saveOffset, u.speedY);
            _saveOffset += 4;
        }
        
        if ((ifx & 4) != 0) {  
          // Each coordinate is shifted right by 8 and kept as a short, so the low 8 bits are
          // dropped.
          writeShort(_saveBuffer, _saveOffset, (short)(u.y>>8));
          _saveOffset += 2;
          writeShort(_saveBuffer, _saveOffset, (short)(u.z>>8));
          _saveOffset += 2;
          writeShort(_saveBuffer, _saveOffset, (short)(u.w>>8));
          _saveOffset += 2;
          writeShort(_saveBuffer, _saveOffset, (short)(u.x>>8));
          _saveOffset += 2;
        }
        
        if ((ifx & 8) != 0 && u.extraData != null) {

          for (int i2 = 0; i2 < u.extraData.length; i2++) {
            writeInt(_saveBuffer, _saveOffset, u.extraData[i2]);
            _saveOffset += 4;
          }        
        }

        if ((ifx & 0x40) != 0) 
        {  

            writeShort(_saveBuffer, _saveOffset, (short)u.getAction());
            _saveOffset += 2;
            
            writeShort(_saveBuffer, _saveOffset, (short)u.animation.frameIndex);
            _saveOffset += 2;

            writeInt(_saveBuffer, _saveOffset, u.actionTime);
            _saveOffset += 4;
        }     
        if ((ifx & 0x20) != 0) 
        {  
            // Only the top 16 bits of the angle are kept.
            writeShort(_saveBuffer, _saveOffset, (short)(u.angle>>16));
            _saveOffset += 2;
            writeShort(_saveBuffer, _saveOffset, (short)u.radius);
            _saveOffset += 2;

            // The origins are cut to 16 bits and sign-extended before being written as 4-byte
            // ints.
            writeInt(_saveBuffer, _saveOffset, (int)(short)u.originX);
            _saveOffset += 4;

            writeInt(_saveBuffer, _saveOffset, (int)(short)u.originY);
            _saveOffset += 4;
        }

        if ((ifx & 0x80) != 0)
        {
          // A single byte holds the active state, 1 or 0.
          _saveBuffer[_saveOffset++] = u.isActive() ? (byte)1 : 0;
        }
     }
    
    static void clearEntityLog() {
      for (int i = 0; i < _entityLog.length; i++)
        _entityLog[i] = 0;

      _entityLogCount = 0;
    }
    
    /**
     * Each log entry is 6 bytes: the id as a short, then speedX cut to 16 bits and written as a
     * sign-extended int. Entry n starts at n * 6.
     */
    public static void logEntity(Entity u) {

      byte[] data 
          = new byte[6];
      writeShort(data, 0, (short)u.id);
      writeInt(data, 2, (int)(short)u.speedX);
      System.arraycopy(data, 0, _entityLog, _entityLogCount++ * 6, 6);
    }
    
}
