/*
 * Stand-in for the outside add-on's game-completion notice, sent once level 8 is finished: the
 * add-on answers by opening its screen, so the credits lead on to the info screen (25) and to it.
 */
public final class GameEnd {
    public static void onComplete() {
        Dialog.open(null, 0);
    }
}
