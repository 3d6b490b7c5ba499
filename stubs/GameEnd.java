/*
 * Stand-in for the outside add-on's game-completion notice, sent once level 8 is finished; it
 * only records that the game was completed.
 */
public final class GameEnd {
    static boolean completed;

    public static void onComplete() {
        completed = true;
    }
}
