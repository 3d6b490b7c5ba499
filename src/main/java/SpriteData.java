interface SpriteData {
    /**
     * Per level: levelSkillMasks has eight entries (levels 0 to 7); frameDurations and levelGoals
     * have a ninth, level 8's results, which repeats level 7's goals as checkLevelDone grades them.
     */
    public static final int[] frameDurations = new int[]{11, 1, 1, 11, 15, 1, 15, 15, 15};
    public static final int[] levelSkillMasks = new int[]{82, 83, 84, 72, 29, 36, 63, 90};
    public static final int[][] levelGoals = new int[][]{{0, 85, 1, 240, 2, 3}, {0, 85, 8, 70, 2, 4}, {0, 90, 3, 15, 4, 15}, {0, 90, 1, 420, 5, 10}, {0, 95, 1, 300, 6, 10}, {0, 90, 8, 70, 2, 6}, {0, 95, 1, 370, 6, 10}, {0, 95, 1, 180, 2, 8}, {0, 95, 1, 180, 2, 8}};
    /**
     * The first group is empty, so callers must accept a zero-length group.
     */
    public static final int[][] frameGroups = new int[][]{new int[0], {0}, {1, 3, 8}, {2, 4, 5, 6}};
}
