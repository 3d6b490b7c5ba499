/**
 * Tables per level-record type (the type byte of a record in entry 1 of a level pack). Record types:
 * 0 hero start, 1 checkpoint, 2 pickup, 3 hazard, 4 exit; a level may only use types below the length.
 */
interface Updatable {
    /** Sprite slot of pack "/7" that each record type draws with, -1 for none. */
    int[] spriteSlots = {-1, 21, 22, 23, 24};
    /**
     * Checkpoint save bits per record type, written by saveEntity and read back by loadLevelState in
     * this order: 2 position, 0x10 flag words, 4 fixed-point motion, 8 extra values, 0x40 animation
     * and action, 0x20 circular motion, 0x80 active byte. Hazards keep their position and motion.
     */
    short[] saveFlags = {0, 0, 0, 6, 0};
}
