/**
 * A shared table of fifteen fixed ints, with no logic attached.
 */
interface TableData {
    public static final int[] values = new int[]{6, 2, 4, 0, 5, 6, 8, 22, 26, 12, 9, 2, 5, 0, 4};
}
