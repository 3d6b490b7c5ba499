/**
 * A shared array holding the two fixed values 20 and 21.
 */
interface IndexTable {
    public static final int[] indices = new int[]{20, 21};
}
