/**
 * Turns pointer events into the key presses GameCanvas already understands, so a touch screen can
 * drive each of its screens. The pointer callbacks only record a position and an action code.
 * update, called once per frame, compares the game state with the previous frame and rebuilds two
 * hit tables when it changed, then tests the stored pointer against them. The slots table holds
 * fifteen buttons, each with a fixed key code, and itemBounds holds up to twenty list rows that
 * move the game's selection and send one key. A tap presses its key in one update and releases it
 * in the next through pendingReleases, and a slot can also be given a delay in frames. One
 * instance is shared through getInstance, and the canvas it was first built with is kept in a
 * static field that every method uses.
 */
public final class SoftKeyMenu implements InputHandler {

   /**
    * Game state, queryState mode and stateStep seen on the previous update; a difference in any of
    * the three counts as a screen change.
    */
   private int lastState;
   private int lastMode;
   private int lastPhase;
   private boolean stateChanged;
   /**
    * One flag per slot, set by queueRelease and consumed at the start of the next update, which
    * then sends the key release for that slot.
    */
   private boolean[] pendingReleases;
   private boolean hasPendingRelease;
   /**
    * While delayActive is set, update only counts delayCounter down and does nothing else; when it
    * drops below zero it performs delayAction, where 1 fires activeSlot and 2 taps pendingKey.
    */
   private boolean delayActive;
   private int delayCounter;
   private int delayAction;
   /**
    * Pointer handling in update runs only while this is negative; resetPointer sets it to -1, and
    * a non-negative value is lowered by one on each update without a screen change.
    */
   private int cooldown;
   private boolean actionDone;
   /**
    * Set by dispatchPointer when a slot took the pointer and cleared at the end of every update;
    * while it is set, the direction map block at the end of update is skipped.
    */
   private static boolean pressHandled;
   /**
    * Fifteen rows of eight ints: x, y, width, height, key code, state (0 off, 1 armed, 2 held),
    * type (0 hold, 1 fire on release, 2 fire on press) and a delay in frames.
    */
   private int[][] slots;
   /**
    * Per slot: frame, x, y and a zero, filled by loadSlotImage next to the sprite stored in
    * slotImages.
    */
   private int[][] slotInfo;
   private FontRenderer[] slotImages;
   /**
    * Used only in state 19, where hold-type slots scroll game.animFrame by the distance dragged
    * since the press; a dragStart of -1 means no press is recorded.
    */
   private int dragStart;
   private int dragOffset;
   /**
    * Slot, new state value and flag bits for a delayed fire: bit 1 resets the pointer, bit 2
    * writes activeValue into the slot's state and bit 4 queues the key release.
    */
   private int activeSlot;
   private int activeValue;
   private int activeFlags;
   /**
    * Slot touched most recently and the number of dispatches its highlight has left; isSlotActive
    * reads both.
    */
   private int pressedSlot;
   private int pressTimer;
   /**
    * Number of list rows held in itemBounds, which stores five ints per row (x, y, width, height,
    * key) for at most twenty rows.
    */
   private int itemCount;
   private int[] itemBounds;
   /**
    * List row under the pointer since the last press or drag, or -1 for none; a release fires only
    * on this row.
    */
   private int hoverIndex;
   private int hoverState;
   private int pendingKey;
   private int[] keyFlags;
   private int frameCount;
   private int lastMenuX;
   private int refX;
   private int refY;
   private int prevPointerX;
   private int prevPointerY;
   private int menuX;
   private int menuY;
   /**
    * Modes compared after each pointer pass: when requestedMode differs from activeMode,
    * releaseKey is called for the old mode if it was non-negative and activeMode takes the new
    * value; a non-negative queuedMode also triggers releaseKey once and is then reset to -1.
    */
   private int requestedMode;
   private int activeMode;
   private int queuedMode;
   private int cycleIndex;
   private Cell[] cells;
   private int anchorKeyA;
   private int anchorKeyB;
   private int anchorKeyC;
   private int anchorKeyD;
   private int anchorKeyE;
   private boolean layoutDirty;
   private int[] boundsA;
   private int[] boundsB;
   /**
    * Which soft key slots updateSoftkeys sets up: slot 12 for the left key and slot 13 for the
    * right.
    */
   private boolean leftSoftEnabled;
   private boolean rightSoftEnabled;
   // Key codes picked by direction quadrant and slope
   private static int[] codeTable;
   /**
    * Direction mapping: mapActive turns on the block at the end of update, heldKey is the
    * directional key currently pressed, and mapMode decides whether releaseKey sends a directional
    * tap.
    */
   private static boolean mapActive;
   private static int pendingKeyA;
   private static int heldKey;
   private static int mapMode;
   private static boolean ready;
   private static GameCanvas game;
   /**
    * Last pointer action: 2 press, 1 release, 0 drag, -1 none. It is kept until the next event or
    * resetPointer, so update sees the same action on every frame in between.
    */
   private int pointerAction;
   private static SoftKeyMenu instance;
   private int pointerX;
   private int pointerY;

   /**
    * In state 24 the pointer goes to MiniGameInput instead. Otherwise a press is recorded and also
    * hit-tested against the list rows at once, so the row highlight and selection change during
    * the event rather than on the next update.
    */
   final void pointerPressed(int x, int y) {
      if(game.currentState == 24) {
         MiniGameInput.pointerPressed(x, y);
      } else {
         int[] point = makePoint(x, y);
         this.pointerX = point[0];
         this.pointerY = point[1];
         this.pointerAction = 2;
         this.handleHit(this.pointerX, this.pointerY, this.pointerAction);
      }
   }

   /**
    * Records a release only; update acts on it through dispatchPointer and hitTest on the next
    * frame. State 24 again routes the pointer to MiniGameInput.
    */
   final void pointerReleased(int x, int y) {
      if(game.currentState == 24) {
         MiniGameInput.pointerReleased(x, y);
      } else {
         int[] point = makePoint(x, y);
         this.pointerX = point[0];
         this.pointerY = point[1];
         this.pointerAction = 1;
      }
   }

   /**
    * Records a drag as action 0; the stored position is tested again on every frame until another
    * event or resetPointer replaces it.
    */
   final void pointerDragged(int x, int y) {
      if(game.currentState == 24) {
         MiniGameInput.pointerDragged(x, y);
      } else {
         int[] point = makePoint(x, y);
         this.pointerX = point[0];
         this.pointerY = point[1];
         this.pointerAction = 0;
      }
   }

   /**
    * Moves the pointer far off screen and clears its action so that no slot or row can match it
    * again. It also sets cooldown to -1, which keeps pointer handling in update enabled.
    */
   private void resetPointer() {
      this.pointerX = -9999;
      this.pointerY = -9999;
      this.pointerAction = -1;
      this.cooldown = -1;
   }

   /**
    * Runs once per frame, and the order matters. A pending delayed fire blocks everything else.
    * Releases queued on the previous frame go out before any new press. The screen-change reset
    * runs before the per-state setup that rebuilds slots and rows.
    */
   public final void update() {
      if(this.delayActive) {
         --this.delayCounter;
         if(this.delayCounter < 0) {
            this.delayActive = false;
            // Fires the slot saved by dispatchPointer and applies its flag bits; with flags 7, the
            // only value this class stores, the pointer is reset, the slot returns to armed and
            // its key is released on the next update.
            if(this.delayAction == 1) {
               int slot = this.activeSlot;
               pressKey(this.slots[slot][4]);
               if((this.activeFlags & 1) != 0) {
                  this.resetPointer();
               }

               if((this.activeFlags & 2) != 0) {
                  this.slots[slot][5] = this.activeValue;
               }

               if((this.activeFlags & 4) != 0) {
                  this.queueRelease(this.slots[slot][4]);
               }

               // Returns so that this frame does no other pointer work; the queued release goes
               // out on the following update.
               return;
            }

            if(this.delayAction == 2) {
               // Action 2 taps pendingKey: it is pressed now and its release is queued for the
               // next update.
               pressKey(this.pendingKey);
               this.queueRelease(this.pendingKey);
            }
         }

         return;
      }

      // Sends the releases queued last frame, so each tap keeps its key down for exactly one
      // update. The pointer action is cleared as well, so the same release event cannot fire a
      // second time.
      if(this.hasPendingRelease) {
         this.hasPendingRelease = false;

         for(int i = 0; i < 15; ++i) {
            if(this.pendingReleases[i]) {
               releaseKey(this.slots[i][4]);
               this.pointerAction = -1;
               this.pendingReleases[i] = false;
            }
         }
      }

      int state = game.currentState;
      int mode = this.queryState();
      int step = game.stateStep;
      boolean changed;
      // A change in any of the three values forces the full reset below, including a change of
      // queryState mode inside state 17.
      if(state == this.lastState && step == this.lastPhase && mode == this.lastMode) {
         changed = false;
      } else {
         this.lastState = state;
         this.lastMode = mode;
         this.lastPhase = step;
         changed = true;
      }

      this.stateChanged = changed;
      if(this.stateChanged) {
         this.resetPointer();
         this.resetItems();

         // Zeroes every slot column except column 4, the key code, which stays fixed for the life
         // of the object. This leaves every slot off with type 0 and no delay until the per-state
         // code calls setSlot.
         for(int i = 0; i < this.slots.length; ++i) {
            this.slotImages[i] = null;

            for(int j = 0; j < this.slots[i].length; ++j) {
               if(j != 4) {
                  this.slots[i][j] = 0;
               }
            }
         }

         this.frameCount = 0;
         this.cycleIndex = 0;
         game.clearInputState();
         // Both soft keys start disabled; each state case below enables the ones its screen uses
         // before it calls updateSoftkeys.
         this.setSoftkeys(false, false);

         for(int i = 0; i < this.slots.length; ++i) {
            this.deactivateSlot(i);
         }

         this.layoutDirty = false;
         this.anchorKeyA = this.anchorKeyB = this.anchorKeyC = this.anchorKeyD = this.anchorKeyE = -1;
         mapActive = false;
      } else if(this.cooldown >= 0) {
         --this.cooldown;
      }

      // Every case has the same shape. On the first frame of a screen it sets up soft keys, slots
      // and list rows. On every frame with cooldown below zero it runs dispatchPointer, runs
      // hitTest where the screen has a list, and then does the mode release check.
      switch(this.lastState) {
      case 3:
         if(this.stateChanged) {
            this.actionDone = false;
            if(game.promptOpen) {
               this.setSoftkeys(true, true);
            }

            // Each updateSoftkeys call rebuilds slots 12 and 13 from the current flags and game
            // state, so calling it twice gives the same result as calling it once.
            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 4:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(true, false);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 5:
         if(this.stateChanged) {
            this.actionDone = false;
            // A full-screen slot 5, so a tap anywhere sends that slot's key.
            this.setSlot(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 0);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 6:
         if(this.stateChanged) {
            this.actionDone = false;
            if(!game.promptOpen) {
               game.cursor = -1;

               // Walks only the visible rows, the smaller of itemTotal and visibleRows, reading
               // flags from scrollOffset onward and wrapping with % itemTotal. One row is placed
               // at the matching layout element for each known flag value, and an unknown flag
               // adds no row.
               for(int i = 0; i < (game.itemCount < game.visibleCount?game.itemCount:game.visibleCount); ++i) {
                  switch(game.cellValues[(game.scrollStart + i) % game.itemCount]) {
                  case 77:
                     // Every row is 142 wide and sends key 53; its height is 65 or 40 depending on
                     // the flag.
                     this.addItem(game.elementX(2, 4), game.elementY(2, 4), 142, 65, 53);
                     break;
                  case 80:
                     this.addItem(game.elementX(2, 5), game.elementY(2, 5), 142, 65, 53);
                     break;
                  case 83:
                     this.addItem(game.elementX(2, 2), game.elementY(2, 2), 142, 40, 53);
                     break;
                  case 84:
                     this.addItem(game.elementX(2, 3), game.elementY(2, 3), 142, 40, 53);
                     break;
                  case 111:
                  case 232:
                     this.addItem(game.elementX(2, 0), game.elementY(2, 0), 142, 40, 53);
                     break;
                  case 284:
                     this.addItem(game.elementX(2, 1), game.elementY(2, 1), 142, 40, 53);
                  }
               }

               // Without a dialog only the right soft key is enabled; with a dialog open both are.
               this.setSoftkeys(false, true);
            } else {
               this.setSoftkeys(true, true);
            }

            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 7:
         if(this.stateChanged) {
            this.actionDone = false;
            if(!game.promptOpen) {
               this.updateSoftkeys();
               game.cursor = -1;

               for(int i = 0; i < (game.itemCount < game.visibleCount?game.itemCount:game.visibleCount); ++i) {
                  switch(game.cellValues[(game.scrollStart + i) % game.itemCount]) {
                  case 63:
                     this.addItem(game.elementX(13, 1), game.elementY(13, 1), 142, 30, 53);
                     break;
                  case 64:
                     this.addItem(game.elementX(13, 2), game.elementY(13, 2), 142, 30, 53);
                     break;
                  case 76:
                     this.addItem(game.elementX(13, 0), game.elementY(13, 0), 142, 30, 53);
                  }
               }

               this.setSoftkeys(false, true);
            } else {
               this.setSoftkeys(true, true);
            }

            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.hitTest();
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 8:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(false, true);
            this.updateSoftkeys();
            game.cursor = -1;
            short[] layout;
            if(game.isSlotMarked(0)) {
               layout = game.layerRecords[19][0];
            } else {
               layout = game.layerRecords[19][4];
            }

            short rowHeight = layout[9];
            short rowGap = layout[10];
            // Centres a 142-pixel column on the layout box, where layout[2] is the left edge and
            // layout[6] the width: with 10 and 200 the column starts at 10 + 100 - 71 = 39 and
            // ends at 181.
            int listX = layout[2] + (layout[6] >> 1) - 71;
            int offset = 0;
            // With fewer items than visible rows, the rows are centred vertically in layout[7]; a
            // box 300 high holding 3 rows of 40 with 10-pixel gaps gets (300 - 150) / 2 = 75
            // pixels of top margin.
            if(game.itemCount < game.visibleCount) {
               offset = (layout[7] - game.itemCount * (rowHeight + rowGap)) / 2;
            }

            int listY = layout[3] + offset;
            // The row count is capped by visibleRows, so a menu longer than the screen gets rows
            // only for its visible part.
            int count = game.levelSelectItems.length < game.visibleCount?game.levelSelectItems.length:game.visibleCount;
            this.resetItems();
            int itemY = listY;

            for(int i = 0; i < count; ++i) {
               // Rows are stacked top to bottom, each rowHeight + rowGap below the one before.
               this.addItem(listX, itemY, 142, rowHeight, 53);
               itemY += rowHeight + rowGap;
            }

            // Adds the up and down buttons above and below the list as slots 2 and 8.
            this.layoutSideButtons();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.hitTest();
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 10:
         if(this.stateChanged) {
            this.actionDone = false;
            game.cursor = -1;
            if(game.promptOpen) {
               this.setSlot(5, 0, 0, 0, 0, 0);
               // With a dialog open, slot 5 is armed with an empty box; dialog 105 also gets both
               // soft keys.
               if(game.currentCommand == 105) {
                  this.setSoftkeys(true, true);
                  this.updateSoftkeys();
               }
            } else {
               short[] layout = game.layerRecords[4][0];
               short rowHeight = layout[9];
               short rowGap = layout[10];
               int listX = layout[2] + (layout[6] >> 1) - 71;
               int offset = 0;
               if(game.itemCount < game.visibleCount) {
                  offset = (layout[7] - game.itemCount * (rowHeight + rowGap)) / 2;
               }

               int listY = layout[3] + offset;
               int count = game.settingsMenuItems.length < game.visibleCount?game.settingsMenuItems.length:game.visibleCount;
               // The eight-argument setSlot fills list rows, not a slot: count rows starting at
               // listY, each rowHeight + rowGap below the previous one.
               this.setRows(count, listX, listY, 142, rowHeight, 0, rowHeight + rowGap, 53);
               this.layoutSideButtons();
               this.setSoftkeys(false, true);
               this.updateSoftkeys();
            }

            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            // Dialog 106 is checked again on every frame because it can open without a state
            // change; while it is shown, slot 5 takes the whole screen and the soft keys are
            // dropped.
            if(game.promptOpen && game.currentCommand == 106) {
               this.setSoftkeys(false, false);
               this.setSlotBounds(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
               this.updateSoftkeys();
            }

            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 11:
         if(this.stateChanged) {
            this.actionDone = false;
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            // This screen sets up no slots or rows, so only the mode release check runs.
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 13:
         if(this.stateChanged) {
            this.actionDone = false;
            if(game.promptOpen) {
               this.setSoftkeys(true, true);
               this.updateSoftkeys();
            } else {
               game.cursor = -1;
               short[] layout = game.layerRecords[4][0];
               short rowHeight = layout[9];
               short rowGap = layout[10];
               int listX = layout[2] + (layout[6] >> 1) - 71;
               int offset = 0;
               if(game.itemCount < game.visibleCount) {
                  offset = (layout[7] - game.itemCount * (rowHeight + rowGap)) / 2;
               }

               int listY = layout[3] + offset;
               int count = game.pauseMenuItems.length < game.visibleCount?game.pauseMenuItems.length:game.visibleCount;
               this.setRows(count, listX, listY, 142, rowHeight, 0, rowHeight + rowGap, 53);
               this.layoutSideButtons();
            }

            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 14:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(false, true);
            this.updateSoftkeys();
            game.cursor = -1;
            short[] layout = game.layerRecords[4][0];
            short rowHeight = layout[9];
            short rowGap = layout[10];
            int listX = layout[2] + (layout[6] >> 1) - 71;
            int offset = 0;
            if(game.itemCount < game.visibleCount) {
               offset = (layout[7] - game.itemCount * (rowHeight + rowGap)) / 2;
            }

            // Here every item gets a row, not only the visible ones; rows past twenty are dropped
            // by addItem.
            this.setRows(game.itemCount, listX, layout[3] + offset, 142, rowHeight, 0, rowHeight + rowGap, 53);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 15:
         if(this.stateChanged) {
            this.actionDone = false;
            if(game.promptOpen) {
               this.setSoftkeys(true, true);
            } else {
               this.setSoftkeys(false, true);
               this.updateSoftkeys();
               game.cursor = -1;
               short[] layout = game.layerRecords[4][0];
               short rowHeight = layout[9];
               short rowGap = layout[10];
               int listX = layout[2] + (layout[6] >> 1) - 71;
               int offset = 0;
               if(game.itemCount < game.visibleCount) {
                  offset = (layout[7] - game.itemCount * (rowHeight + rowGap)) / 2;
               }

               this.setRows(game.itemCount, listX, layout[3] + offset, 142, rowHeight, 0, rowHeight + rowGap, 53);
            }

            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 17:
         if(this.stateChanged) {
            this.actionDone = false;
            // The menu position starts off screen each time this state is set up.
            this.menuX = -9999;
            this.menuY = -9999;
            // Each sub-mode reported by queryState gets its own layout. A sub-mode change also
            // counts as a screen change, so this setup runs again when the sub-mode changes.
            switch(this.queryState()) {
            case 2:
               int x = 0;
               int y = 0;
               int width = 0;
               int height = 0;
               int slot = 5;
               // The menu variant picks which layout element the tap area covers and which slot,
               // and therefore which key, it would use.
               switch(game.menuVariant) {
               case 0:
                  x = game.elementX(24, 1);
                  y = game.elementY(24, 1);
                  width = game.elementWidth(24, 1);
                  height = game.elementHeight(24, 1);
                  slot = 4;
                  break;
               case 1:
                  x = game.elementX(24, 3);
                  y = game.elementY(24, 3);
                  width = game.elementWidth(24, 3);
                  height = game.elementHeight(24, 3);
                  slot = 5;
                  break;
               case 2:
                  x = game.elementX(24, 5);
                  y = game.elementY(24, 5);
                  width = game.elementWidth(24, 5);
                  height = game.elementHeight(24, 5);
                  slot = 6;
               }

               // The variant's slot is used only when GameObject.slotPickPending is set, otherwise slot
               // 5. The flag is cleared here, so the next setup uses slot 5 again unless it is set
               // anew.
               if(GameObject.slotPickPending) {
                  this.setSlot(slot, x, y, width, height, 0);
               } else {
                  this.setSlot(5, x, y, width, height, 0);
               }

               GameObject.slotPickPending = false;
               break;
            case 3:
               int padY = 104;
               int key = 1;

               // 3x3 directional pad laid out row by row
               for(int row = 0; row < 3; ++row) {
                  // Row 0 trace: padX starts at -34, so slot 1 is 60x60 at (-19, 104), slot 2 is a
                  // 30x100 strip at (41, 64) and slot 3 is 60x60 at (71, 104). Row 1 puts the
                  // 30-pixel-high slots 4 to 6 at y 164, and row 2 repeats row 0's shapes at y 194
                  // for slots 7 to 9.
                  int padX = -34;

                  for(int col = 0; col < 3; ++col) {
                     if(row != 0 && row != 2) {
                        if(row == 1) {
                           if(col == 0) {
                              this.setSlot(key, padX + 15, padY, 60, 30, 0);
                              padX += 75;
                           } else if(col == 1) {
                              this.setSlot(key, padX, padY, 30, 30, 0);
                              padX += 30;
                           } else if(col == 2) {
                              this.setSlot(key, padX, padY, 80, 30, 0);
                           }
                        }
                     } else if(col == 0) {
                        this.setSlot(key, padX + 15, padY, 60, 60, 0);
                        padX += 75;
                     } else if(col == 1) {
                        if(row == 0) {
                           this.setSlot(key, padX, padY - 40, 30, 100, 0);
                        } else {
                           this.setSlot(key, padX, padY, 30, 100, 0);
                        }

                        padX += 30;
                     } else if(col == 2) {
                        this.setSlot(key, padX, padY, 60, 60, 0);
                     }

                     ++key;
                  }

                  // The middle row is only 30 high, so padY advances by 30 instead of 60.
                  if(row == 1) {
                     padY += 60 - 30;
                  } else {
                     padY += 60;
                  }
               }

               // Slot 5 from the pad is then overwritten by a HUD element, and slots 0, 10, 11 and
               // 13 are given HUD boxes; slots 10 and 13 start as empty boxes and are resized on
               // each frame below.
               this.setSlot(5, game.hudX(2), game.hudY(2), game.hudWidth(2), game.hudHeight(2), 0);
               this.setSlot(11, game.hudX(4), game.hudY(4), game.hudWidth(4), game.hudHeight(4), 0);
               this.setSlot(10, 0, 0, 0, 0, 0);
               this.setSlot(0, game.hudX(6), game.hudY(6), game.hudWidth(6), game.hudHeight(6), 1);
               this.setSlot(13, 0, 0, 0, 0, 1);
               break;
            case 4:
               // Moving: slot 5 sits on HUD element 2, and slots 2 and 8 sit on elements of layout
               // group 25.
               this.setSlot(5, game.hudX(2), game.hudY(2), game.hudWidth(2), game.hudHeight(2), 0);
               this.setSlot(2, game.elementX(25, 0), game.elementY(25, 0), game.elementWidth(25, 0), game.elementHeight(25, 0), 0);
               this.setSlot(8, game.elementX(25, 1), game.elementY(25, 1), game.elementWidth(25, 1), game.elementHeight(25, 1), 0);
               this.setSlot(13, 0, 0, 0, 0, 1);
               break;
            case 5:
               // Selecting: slot 5 is emptied, and slots 4 and 6 cover elements of layout group
               // 25.
               this.setSlot(5, 0, 0, 0, 0, 0);
               this.setSlot(4, game.elementX(25, 2), game.elementY(25, 2), game.elementWidth(25, 2), game.elementHeight(25, 2), 0);
               this.setSlot(6, game.elementX(25, 3), game.elementY(25, 3), game.elementWidth(25, 3), game.elementHeight(25, 3), 0);
               this.setSlot(13, 0, 0, 0, 0, 1);
            }

            this.setSoftkeys(true, true);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            // These boxes are refreshed on every frame with setSlotBounds, which moves a slot
            // without touching its state, so a held slot stays held while its box changes; an
            // all-zero call collapses the box to the origin.
            if(game.isSelecting()) {
               if(GameObject.player.targetLocked) {
                  if(!game.overlayShown) {
                     this.setSlotBounds(5, game.hudX(2), game.hudY(2), game.hudWidth(2), game.hudHeight(2));
                  }
               } else if(!game.overlayShown) {
                  this.setSlotBounds(5, 0, 0, 0, 0);
               }
            } else {
               this.setSlotBounds(11, game.hudX(4), game.hudY(4), game.hudWidth(4), game.hudHeight(4));
               // The action button gets a box only when an action is unlocked or available and no
               // action is pending.
               if((GameObject.actionUnlocked || game.actionAvailable) && game.musicTrack == -1) {
                  this.setSlotBounds(0, game.hudX(6), game.hudY(6), game.hudWidth(6), game.hudHeight(6));
               } else {
                  this.setSlotBounds(0, 0, 0, 0, 0);
               }

               // GameObject.actionFlash gives slot 10 its box for one frame and is cleared here, so it
               // must be set again to keep the button shown.
               if(GameObject.actionFlash) {
                  this.setSlotBounds(10, game.hudX(8), game.hudY(8), game.hudWidth(8), game.hudHeight(8));
                  GameObject.actionFlash = false;
               } else {
                  this.setSlotBounds(10, 0, 0, 0, 0);
               }
            }

            // The right soft key box follows game.rightSoftShown() on every frame.
            if(game.rightSoftShown()) {
               this.setSlotBounds(13, game.hudX(12), game.hudY(12), game.hudWidth(12), game.hudHeight(12));
            } else {
               this.setSlotBounds(13, 0, 0, 0, 0);
            }

            this.dispatchPointer();
            if(!game.overlayShown) {
               this.resetAnchors();
            }

            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 18:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(true, true);
            this.updateSoftkeys();
            // Slot 5 covers the whole screen as a fire-on-release button, while soft key slots 12
            // and 13 sit on top of it. dispatchPointer tests higher slot numbers first, so the
            // soft keys win wherever they overlap slot 5.
            this.setSlot(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 1);
            this.setSlot(12, game.hudX(10), game.hudY(10), game.hudWidth(10), game.hudHeight(10), 1);
            this.setSlot(13, game.hudX(12), game.hudY(12), game.hudWidth(12), game.hudHeight(12), 1);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.resetAnchors();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 19:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSlot(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 0);
            // Sub-mode 4 enables only the left soft key; every other sub-mode enables only the
            // right.
            if(game.previousState == 4) {
               this.setSoftkeys(true, false);
            } else {
               this.setSoftkeys(false, true);
            }

            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.hitTest();
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 20:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(true, true);
            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 21:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSlot(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 0);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 25:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(true, false);
            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 26:
         if(this.stateChanged) {
            this.actionDone = false;
            // Leaves a 77-pixel strip on each side for slots 4 and 6, whose tops are 40 pixels
            // above centreY.
            this.setSlot(5, 77, 0, LayoutConstants.screenWidth - 77 - 77, LayoutConstants.screenHeight, 0);
            this.setSlot(4, 0, LayoutConstants.halfScreenHeight - 40, 77, 67, 1);
            this.setSlot(6, LayoutConstants.screenWidth - 65, LayoutConstants.halfScreenHeight - 40, 77, 67, 1);
            this.setSoftkeys(false, true);
            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.hitTest();
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 27:
         if(this.stateChanged) {
            this.actionDone = false;
            if(game.promptOpen) {
               this.setSoftkeys(true, false);
            } else {
               game.cursor = -1;
               short[] layout = game.layerRecords[14][3];
               short rowHeight = layout[9];
               short rowGap = layout[10];
               int listX = layout[2] + (layout[6] >> 1) - 71;
               // These rows start at the layout top without any vertical centring.
               this.setRows(game.itemCount, listX, layout[3], 142, rowHeight, 0, rowHeight + rowGap, 53);
               this.setSoftkeys(false, true);
               this.updateSoftkeys();
            }

            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 28:
         if(this.stateChanged) {
            this.actionDone = false;
            if(game.promptOpen) {
               this.setSoftkeys(false, true);
               this.updateSoftkeys();
            } else {
               this.setSoftkeys(true, true);
               this.updateSoftkeys();
            }

            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            this.hitTest();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 29:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSlot(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 0);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 30:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSlot(4, 0, LayoutConstants.halfScreenHeight - 40, 77, 67, 1);
            this.setSlot(6, LayoutConstants.screenWidth - 65, LayoutConstants.halfScreenHeight - 40, 77, 67, 1);
            // Up and down buttons as slots 2 and 8, near the top and bottom edges.
            this.setSlot(2, LayoutConstants.halfScreenWidth - 30, 30, 40, 40, 1);
            this.setSlot(8, LayoutConstants.halfScreenWidth - 30, LayoutConstants.screenHeight - 70, 40, 40, 1);
            this.setSoftkeys(false, true);
            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.hitTest();
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 31:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(true, false);
            // The whole screen is a fire-on-release slot 5, with only the left soft key enabled.
            this.setSlot(5, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 1);
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
         break;
      case 32:
         if(this.stateChanged) {
            this.actionDone = false;
            this.setSoftkeys(false, true);
            this.updateSoftkeys();
            this.updateSoftkeys();
         }

         if(this.cooldown < 0) {
            this.dispatchPointer();
            if(this.activeMode != this.requestedMode) {
               if(this.activeMode >= 0) {
                  releaseKey();
               }

               this.activeMode = this.requestedMode;
            }

            if(this.queuedMode >= 0) {
               releaseKey();
               this.queuedMode = -1;
            }
         }
      }

      // Runs only while mapping is on, no slot took the pointer this frame and mapMode is 0. When
      // touchedKey's flags have bit 4 set, the direction from the HUD origin becomes a key, and a
      // change of direction releases the old key before pressing the new one.
      if(mapActive && !pressHandled && mapMode == 0) {
         int touchedKey = -1;
         if(touchedKey >= 0 && (this.keyFlags[touchedKey * 6 + 5] & 4) != 0) {
            pendingKeyA = this.directionalKey();
            if(heldKey != pendingKeyA) {
               if(heldKey >= 0) {
                  releaseKey(heldKey);
               }

               if(pendingKeyA >= 0) {
                  heldKey = pendingKeyA;
                  pressKey(pendingKeyA);
               }
            }
         } else {
            // Otherwise any directional key still down is released and both trackers are cleared.
            if(pendingKeyA >= 0) {
               releaseKey(pendingKeyA);
            }

            if(heldKey >= 0) {
               releaseKey(heldKey);
            }

            pendingKeyA = heldKey = -1;
         }
      }

      // Cleared on every frame, so a slot press blocks the direction map only in the frame where
      // it happened.
      pressHandled = false;
   }

   /**
    * Marks the first slot whose key code equals key for release on the next update. List rows send
    * 53, which is slot 5's code, so their releases go through slot 5's flag; a key that no slot
    * carries is not queued.
    */
   private void queueRelease(int key) {
      for(int i = 0; i < 15; ++i) {
         if(this.slots[i][4] == key) {
            this.hasPendingRelease = true;
            this.pendingReleases[i] = true;
            return;
         }
      }

   }

   /**
    * Turns a slot off; its box, type and key stay as they were.
    */
   private void deactivateSlot(int slot) {
      this.slots[slot][5] = 0;
   }

   /**
    * Arms a slot (state 1) with a new box and type; its key code and delay are kept.
    */
   private void setSlot(int slot, int x, int y, int width, int height, int type) {
      this.slots[slot][0] = x;
      this.slots[slot][1] = y;
      this.slots[slot][2] = width;
      this.slots[slot][3] = height;
      this.slots[slot][5] = 1;
      this.slots[slot][6] = type;
   }

   /**
    * Tests the stored pointer against every armed slot and presses or releases keys according to
    * each slot's type, keeping slot states and the highlight timer up to date.
    */
   private void dispatchPointer() {
      int x = this.pointerX;
      int y = this.pointerY;
      int action = this.pointerAction;
      // The tap highlight set by startPress lasts until this countdown reaches zero, which with
      // the value 1 it uses is the next dispatch.
      if(this.pressTimer > 0) {
         --this.pressTimer;
         if(this.pressTimer == 0) {
            this.pressedSlot = -1;
         }
      }

      // With no action nothing is tested; the highlight countdown above still runs.
      if(action != -1) {
         boolean handled = false;

         // Slots are tested from 14 down to 0, and handled stops later matches, so the higher slot
         // number wins where boxes overlap.
         for(int i = this.slots.length - 1; i >= 0; --i) {
            int type = this.slots[i][6];
            if(this.slots[i][5] > 0) {
               switch(type) {
               case 0:
                  if(game.currentState != 19) {
                     // Hold type, with bounds inclusive on every side: a press or drag inside
                     // presses the key once, only if it is not already held, and marks the slot
                     // held; a release inside sends the key release and clears the pointer.
                     if(!handled && x >= this.slots[i][0] && x <= this.slots[i][0] + this.slots[i][2] && y >= this.slots[i][1] && y <= this.slots[i][1] + this.slots[i][3]) {
                        handled = true;
                        if(action == 1) {
                           releaseKey(this.slots[i][4]);
                           action = -1;
                           this.slots[i][5] = 1;
                           this.resetPointer();
                        } else if(action == 2 || action == 0) {
                           if(this.slots[i][5] != 2) {
                              pressKey(this.slots[i][4]);
                           }

                           this.startPress(i);
                           this.slots[i][5] = 2;
                        }
                     } else {
                        // The pointer is elsewhere, or another slot already took it: a held key is
                        // released, so sliding off a button lets go of it.
                        if(this.slots[i][5] == 2) {
                           releaseKey(this.slots[i][4]);
                        }

                        this.slots[i][5] = 1;
                     }
                  } else if(!handled && x >= this.slots[i][0] && x <= this.slots[i][0] + this.slots[i][2] && y >= this.slots[i][1] && y <= this.slots[i][1] + this.slots[i][3]) {
                     handled = true;
                     if(action == 1) {
                        action = -1;
                        this.dragOffset = 0;
                        this.dragStart = -1;
                        this.resetPointer();
                     } else if(action == 2) {
                        this.dragStart = this.pointerY;
                     } else if(action == 0) {
                        if(this.dragStart != -1) {
                           this.dragOffset = this.pointerY - this.dragStart;
                        }

                        game.animFrame += this.dragOffset;
                     }
                  }
                  break;
               case 1:
                  if(!handled && x >= this.slots[i][0] && x <= this.slots[i][0] + this.slots[i][2] && y >= this.slots[i][1] && y <= this.slots[i][1] + this.slots[i][3]) {
                     handled = true;
                     if(action == 1) {
                        // With a delay set, the fire moves to update: the slot, new state 1 and
                        // flags 7 are stored, and delayCounter counts down from slot[7]. The break
                        // leaves the switch, so the slot's state is not changed until then.
                        if(this.slots[i][7] > 0) {
                           this.delayActive = true;
                           this.delayAction = 1;
                           this.delayCounter = this.slots[i][7];
                           this.activeSlot = i;
                           this.activeValue = 1;
                           this.activeFlags = 7;
                           break;
                        }

                        // Fires on release: the key is pressed now, its release is queued for the
                        // next update, and the slot gets a one-dispatch highlight.
                        pressKey(this.slots[i][4]);
                        this.resetPointer();
                        this.slots[i][5] = 1;
                        this.queueRelease(this.slots[i][4]);
                        this.startPress(i);
                     } else if(action == 2 || action == 0) {
                        // A press or drag only highlights and holds the slot; nothing is sent
                        // until the release.
                        this.startPress(i);
                        this.slots[i][5] = 2;
                     }
                     break;
                  }

                  this.slots[i][5] = 1;
                  break;
               case 2:
                  if(!handled && x >= this.slots[i][0] && x <= this.slots[i][0] + this.slots[i][2] && y >= this.slots[i][1] && y <= this.slots[i][1] + this.slots[i][3]) {
                     handled = true;
                     // Fire-on-press type: the key goes out on the press itself, directly or after
                     // the delay, and the block below then marks the slot held.
                     if(action == 2) {
                        if(this.slots[i][7] > 0) {
                           this.delayActive = true;
                           this.delayAction = 1;
                           this.delayCounter = this.slots[i][7];
                           this.activeSlot = i;
                           this.activeValue = 1;
                           this.activeFlags = 7;
                        } else {
                           pressKey(this.slots[i][4]);
                           this.resetPointer();
                           this.queueRelease(this.slots[i][4]);
                           this.slots[i][5] = 1;
                        }
                     }

                     // This also runs after an immediate fire, so a slot that has just fired shows
                     // as held until the pointer is released or leaves it.
                     if(action == 2 || action == 0) {
                        this.startPress(i);
                        this.slots[i][5] = 2;
                     }
                  } else {
                     this.slots[i][5] = 1;
                  }
                  break;
               default:
                  break;
               }
            }
         }

         // Tells the direction map block at the end of update whether a slot took this pointer.
         pressHandled = handled;
      }

   }

   /**
    * True while the slot is held, or during the tap highlight: the slot is pressedSlot, it is
    * armed, and pressTimer is still positive.
    */
   public final boolean isSlotActive(int slot) {
      boolean active;
      if(this.slots[slot][5] != 2 && (slot != this.pressedSlot || this.slots[slot][5] != 1 || this.pressTimer <= 0)) {
         active = false;
      } else {
         active = true;
      }

      return active;
   }

   /**
    * Moves a slot without changing its state, type or key, so a held slot stays held.
    */
   private void setSlotBounds(int slot, int x, int y, int width, int height) {
      this.slots[slot][0] = x;
      this.slots[slot][1] = y;
      this.slots[slot][2] = width;
      this.slots[slot][3] = height;
   }

   /**
    * A pressTimer of 1 means the highlight ends at the next dispatchPointer.
    */
   private void startPress(int slot) {
      this.pressedSlot = slot;
      this.pressTimer = 1;
   }

   /**
    * Empties the list and clears the hover; old coordinates stay in itemBounds until later addItem
    * calls overwrite them.
    */
   private void resetItems() {
      this.itemCount = 0;
      this.hoverIndex = -1;
      this.hoverState = 0;
   }

   /**
    * Fills count list rows starting at (x, y) and moving down step pixels per row; every row is
    * 142 wide and sends key 53.
    */
   private void setRows(int count, int x, int y, int width, int rowHeight, int type, int step, int key) {
      this.resetItems();
      int itemX = x;
      int itemY = y;

      for(int i = 0; i < count; itemY += step) {
         // The sixth row, when its item flag has the high bit clear, is placed at the fixed point
         // (1, 136) instead of in the column; the y step is still applied, so later rows keep
         // their places.
         if((game.cellValues[i] & Integer.MIN_VALUE) != Integer.MIN_VALUE && i == 5) {
            this.addItem(1, 136, 142, rowHeight, 53);
         } else {
            this.addItem(itemX, itemY, 142, rowHeight, 53);
         }

         ++i;
      }

      this.hoverIndex = -1;
   }

   private void addItem(int x, int y, int width, int height, int key) {
      // Rows beyond twenty are dropped without notice, matching the 100 ints of itemBounds.
      if(this.itemCount < 20) {
         int offset = this.itemCount * 5;
         this.itemBounds[offset] = x;
         this.itemBounds[offset + 1] = y;
         this.itemBounds[offset + 2] = width;
         this.itemBounds[offset + 3] = height;
         this.itemBounds[offset + 4] = key;
         ++this.itemCount;
      }

   }

   /**
    * Tests the stored pointer against the list rows; pointerPressed calls handleHit directly with
    * the new point instead.
    */
   private int hitTest() {
      return this.handleHit(this.pointerX, this.pointerY, this.pointerAction);
   }

   /**
    * Returns the index of the row under (x, y), or -1, and updates the hover, the game's selection
    * or the dialog choice from that row.
    */
   private int handleHit(int x, int y, int action) {
      if(action == -1) {
         return -1;
      }

      int hit = -1;
      int offset = 0;
      int index = 0;

      while(index < this.itemCount) {
         int left = this.itemBounds[offset];
         int top = this.itemBounds[offset + 1];
         int width = this.itemBounds[offset + 2];
         int height = this.itemBounds[offset + 3];
         offset += 5;
         // Row boxes are half-open, so a point at left + width is outside; the first row that
         // contains the point ends the search.
         if(x < left || y < top || x >= left + width || y >= top + height) {
            ++index;
            continue;
         }

         // Items with the high bit set are disabled
         if((game.cellValues[(index + game.scrollStart) % game.itemCount] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            hit = index;
         }
         break;
      }

      if(hit >= 0) {
         switch(action) {
         case 0:
         case 2:
            this.hoverIndex = hit;
            if(game.promptOpen) {
               // In a dialog the first row sets choice 1 and any other row sets choice 0.
               game.dialogChoice = hit == 0?1:0;
            } else {
               switch(game.currentState) {
               case 8:
                  // State 8 reads the flag with wraparound over itemTotal; a disabled entry there
                  // clears the selection and hover instead of selecting it.
                  if((game.cellValues[(game.scrollStart + hit) % game.itemCount] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                     game.cursor = -1;
                     this.hoverIndex = -1;
                  } else {
                     // The selection is the row index plus the scroll offset, so row 2 with
                     // scrollOffset 5 selects item 7, wrapping as the rows do.
                     game.cursor = (hit + game.scrollStart) % game.itemCount;
                  }
                  break;
               default:
                  game.cursor = (hit + game.scrollStart) % game.itemCount;
               }
            }

            game.needsRedraw = true;
            break;
         case 1:
            // A release fires only on the row the press or last drag hovered, and only if the
            // stored pointer is strictly inside it; the key is pressed now and released on the
            // next update.
            if(this.hoverIndex == hit) {
               int left = this.itemBounds[hit * 5];
               int top = this.itemBounds[hit * 5 + 1];
               int width = this.itemBounds[hit * 5 + 2];
               int height = this.itemBounds[hit * 5 + 3];
               if(this.pointerX > left && this.pointerY > top && this.pointerX < left + width && this.pointerY < top + height) {
                  if(game.promptOpen) {
                     game.dialogChoice = hit == 0?1:0;
                  }

                  pressKey(this.itemBounds[hit * 5 + 4]);
                  this.queueRelease(this.itemBounds[hit * 5 + 4]);
               }
            } else {
               // A release over a different row cancels the press by clearing the pointer.
               this.resetPointer();
            }

            game.needsRedraw = true;
         }
      } else if(this.hoverIndex >= 0) {
         this.hoverIndex = hit;
         if(!game.promptOpen) {
            int state = game.currentState;
            if(state == 6 || state == 10 || state == 13 || state == 14 || state == 15 || state == 27 || state == 16 || state == 7 || state == 8) {
               game.cursor = -1;
            }
         }
      }

      return hit;
   }

   /**
    * Places the list's up and down buttons as 40x40 slots 2 and 8, centred across the screen. The
    * down button sits rowHeight times visibleRows plus 54 below the list top, so with a top of 60,
    * rows of 40 and 5 visible rows it is at y 314.
    */
   private void layoutSideButtons() {
      short rowHeight = game.layerRecords[4][0][9];
      int x = LayoutConstants.halfScreenWidth - 20;
      int upY = game.layerRecords[4][0][3] - 40;
      int downY = game.layerRecords[4][0][3] + rowHeight * game.visibleCount + 54;
      this.setSlot(2, x, upY, 40, 40, 1);
      this.setSlot(8, x, downY, 40, 40, 1);
   }

   private void resetAnchors() {
   }

   /**
    * Sets up slot 12 (left) and slot 13 (right) from the game state. Most states take the box from
    * a sprite layout through loadSlotImage, a few use the full screen or a HUD element, and a
    * disabled side is turned off.
    */
   private void updateSoftkeys() {
      if(this.leftSoftEnabled) {
         switch(game.currentState) {
         case 4:
         case 29:
            // In states 4 and 29 the left soft key is the whole screen.
            this.setSlot(12, 0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight, 1);
            break;
         case 6:
            if(game.promptOpen) {
               this.loadSlotImage(12, 11, 2, 1);
               break;
            }

            this.loadSlotImage(12, 10, 1, 1);
            break;
         case 13:
            if(game.promptOpen) {
               this.loadSlotImage(12, 11, 2, 1);
            }
            break;
         case 17:
            this.setSlot(12, game.hudX(10), game.hudY(10), game.hudWidth(10), game.hudHeight(10), 1);
            break;
         case 18:
            break;
         default:
            this.loadSlotImage(12, 9, 2, 1);
         }
      } else {
         this.deactivateSlot(12);
      }

      if(this.rightSoftEnabled) {
         switch(game.currentState) {
         case 6:
            if(game.promptOpen) {
               this.loadSlotImage(13, 11, 0, 1);
               // The right branch returns in each handled case; nothing follows it, so the returns
               // only skip the default.
               return;
            }

            this.loadSlotImage(13, 10, 0, 1);
            return;
         case 13:
            if(game.promptOpen) {
               this.loadSlotImage(13, 11, 0, 1);
            }
            return;
         case 17:
         case 18:
            return;
         default:
            this.loadSlotImage(13, 9, 1, 1);
         }
      } else {
         this.deactivateSlot(13);
      }

   }

   /**
    * Only stores the flags; they take effect at the next updateSoftkeys call.
    */
   private void setSoftkeys(boolean left, boolean right) {
      this.leftSoftEnabled = left;
      this.rightSoftEnabled = right;
   }

   /**
    * Called when the mode changes. With mapping on and a non-zero mapMode, it sends one tap of the
    * current directional key, released on the next update; with mapping on it also clears
    * pendingKeyA.
    */
   private void releaseKey() {
      if(!mapActive) {
         return;
      }

      int key = mapMode;
      if(key != 0) {
         key = this.directionalKey();
         if(key >= 0) {
            pressKey(key);
            this.queueRelease(key);
         }
      }

      pendingKeyA = -1;
   }

   /**
    * Picks a key from the vector between refX, refY and the position of HUD element 0. Each
    * quadrant is rotated into the one where both parts are non-negative, giving a base of 0, 3, 6
    * or 9 into codeTable, and the slope then chooses among that group's three entries.
    */
   private int directionalKey() {
      int dy = this.refY - game.hudY(0);
      int dx = this.refX - game.hudX(0);
      int base = 0;
      // Both parts negative: mirror through the origin. Only dx negative: (dx, dy) becomes (dy,
      // -dx). Only dy negative: (dx, dy) becomes (-dy, dx).
      if(dx < 0 && dy < 0) {
         base = 6;
         dx = -dx;
         dy = -dy;
      } else if(dx < 0) {
         base = 3;
         int swap = -dx;
         dx = dy;
         dy = swap;
      } else if(dy < 0) {
         base = 9;
         int swap = -dy;
         dy = dx;
         dx = swap;
      }

      // Dead zone: within 20 pixels on both axes no key is chosen.
      if(dx < 20 && dy < 20) {
         return -1;
      }

      if(dx != 0) {
         // slope is dy/dx in 8.8 fixed point and slopeSquared is its square on the same scale, so
         // 54 and 1200 match slopes of about 0.46 and 2.17. With dx 100 and dy 30 the slope is 76
         // and its square 22, giving the first entry; with dx = dy = 40 the square is 256, giving
         // the second.
         int slope = (dy << 8) / dx;
         int slopeSquared = slope * slope >> 8;
         if(slopeSquared <= 54) {
            return codeTable[base];
         }

         if(slopeSquared <= 1200) {
            return codeTable[base + 1];
         }

         return codeTable[base + 2];
      }

      // A dx of zero means the vector lies along the dy axis, so the third entry is used.
      return codeTable[base + 2];
   }

   private static int[] makePoint(int x, int y) {
      return new int[]{x, y};
   }

   /**
    * Mode used for change detection: in state 17 it is 2 with the overlay shown, 5 while
    * selecting, 4 while moving and 3 otherwise; in other states it is 99 with a dialog and 0
    * without.
    */
   private int queryState() {
      int mode;
      if(game.currentState == 17) {
         mode = 3;
         if(game.overlayShown) {
            mode = 2;
         } else if(game.isSelecting()) {
            mode = 5;
         } else if(game.isMoving()) {
            mode = 4;
         } else {
            game.isSelecting();
         }
      } else if(game.promptOpen) {
         mode = 99;
      } else {
         mode = 0;
      }

      return mode;
   }

   /**
    * Sends a key press and records it as lastKey; the code -9998, carried by slot 14, becomes 49
    * when the player faces left and 51 otherwise.
    */
   private static void pressKey(int key) {
      game.pendingKey = key;
      if(key != -9998) {
         game.keyPressed(key);
      } else if(GameObject.player.isFacingLeft()) {
         game.keyPressed(49);
      } else {
         game.keyPressed(51);
      }

   }

   /**
    * Mirrors pressKey and also clears lastKey; for -9998 the facing is read again here, at release
    * time.
    */
   private static void releaseKey(int key) {
      game.pendingKey = -1;
      if(key != -9998) {
         game.keyReleased(key);
      } else if(GameObject.player.isFacingLeft()) {
         game.keyReleased(49);
      } else {
         game.keyReleased(51);
      }

   }

   public static void init() {
   }

   /**
    * Arms a slot as a fire-on-release button whose box comes from a sprite frame given by layout
    * entry [group][index]: [5] is the sprite, [6] the frame, [7] an animation, and [2] and [3] the
    * position.
    */
   private void loadSlotImage(int slot, int group, int index, int type) {
      short[] layout = game.layerRecords[group][index];
      short spriteIndex = layout[5];
      int frame = layout[6];
      short animation = layout[7];
      // Frame 255 means the first frame of animation layout[7], found through resolveFrame.
      if(frame == 255) {
         frame = game.uiSprites[spriteIndex].resolveFrame(animation, 0);
      }

      short x = layout[2];
      short y = layout[3];
      FontRenderer sprite = game.uiSprites[spriteIndex];
      int[] bounds = new int[4];
      sprite.getFrameBounds(bounds, frame, x, y, 0, false);
      // When the frame has a box, its first box offset by the layout position is the touch area.
      // Otherwise the frame bounds, read as left, top, right and bottom, grow by 40 on every side,
      // so bounds 10, 20, 50, 60 give a 120x120 area at (-30, -20).
      if(sprite.boxCount(frame) > 0) {
         int[] box = new int[4];
         sprite.getBox(frame, 0, box, 0);
         bounds[0] = x + box[0];
         bounds[1] = y + box[1];
         bounds[2] = box[2];
         bounds[3] = box[3];
      } else {
         int[] frameBounds = new int[4];
         sprite.getFrameBounds(frameBounds, frame, x, y, 0, false);
         bounds[0] = frameBounds[0] - 40;
         bounds[1] = frameBounds[1] - 40;
         bounds[2] = frameBounds[2] - frameBounds[0] + 80;
         bounds[3] = frameBounds[3] - frameBounds[1] + 80;
      }

      // The sprite, frame and position are stored next to the slot in slotImages and slotInfo.
      this.setSlot(slot, bounds[0], bounds[1], bounds[2], bounds[3], 1);
      this.slotImages[slot] = sprite;
      this.slotInfo[slot][0] = frame;
      this.slotInfo[slot][1] = x;
      this.slotInfo[slot][2] = y;
      this.slotInfo[slot][3] = 0;
   }

   /**
    * Sets every field's starting value and assigns the static game field, so the canvas given to
    * the first instance is the one every static method uses.
    */
   private SoftKeyMenu(GameCanvas canvas) {
      // Column 4 key codes are fixed here and never cleared; the other columns start at -1 or 0
      // until a screen arms the slot.
      this.slots = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0}, {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0}, {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0}, {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, -9998, 0, 0, 0}};
      this.slotInfo = new int[][]{{-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}};
      this.slotImages = new FontRenderer[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
      this.dragStart = -1;
      this.activeSlot = -1;
      this.activeValue = -1;
      this.pressedSlot = -1;
      // Twenty list rows of five ints each.
      this.itemBounds = new int[100];
      this.pendingKey = this.frameCount = 0;
      this.keyFlags = new int[120];
      this.lastMenuX = this.refX = this.refY = this.prevPointerX = this.prevPointerY = -9999;
      this.requestedMode = -1;
      this.activeMode = -1;
      this.queuedMode = -1;
      this.cells = new Cell[20];
      this.anchorKeyD = -9999;
      this.anchorKeyE = -9999;
      this.layoutDirty = false;
      this.boundsA = new int[]{0, 0, 0, 0};
      this.boundsB = new int[]{0, 0, 0, 0};
      this.lastState = this.lastMode = this.lastPhase = -1;
      // Forces a full setup on the first update.
      this.stateChanged = true;
      this.hasPendingRelease = false;
      this.delayActive = false;
      this.delayCounter = -1;
      this.cooldown = 0;
      this.actionDone = false;
      this.pendingReleases = new boolean[15];

      for(int i = 0; i < 15; ++i) {
         this.pendingReleases[i] = false;
      }

      this.menuX = this.anchorKeyA = this.anchorKeyB = this.anchorKeyC = -9999;
      this.menuY = -9999;
      this.anchorKeyC = -1;
      this.leftSoftEnabled = false;
      this.rightSoftEnabled = false;
      this.pointerX = this.pointerY = -9999;
      this.pointerAction = -1;
      game = canvas;
   }

   /**
    * Creates the single instance on the first call; later calls ignore canvas and return the same
    * object.
    */
   public static SoftKeyMenu getInstance(GameCanvas canvas) {
      if(instance == null) {
         instance = new SoftKeyMenu(canvas);
      }

      return instance;
   }

   static {
      // Four groups of three entries, one group for each base used by directionalKey; within a
      // group the first entry is for shallow slopes, the second for diagonal ones and the third
      // for steep ones.
      int[] table = new int[12];
      table[0] = '6';
      table[1] = '9';
      table[2] = '8';
      table[3] = '8';
      table[4] = '7';
      table[5] = '4';
      table[6] = '4';
      table[7] = '1';
      table[8] = '2';
      table[9] = '2';
      table[10] = '3';
      table[11] = '6';
      codeTable = table;
      mapActive = false;
      pendingKeyA = -1;
      heldKey = -1;
      mapMode = -1;
      ready = false;
   }
}
