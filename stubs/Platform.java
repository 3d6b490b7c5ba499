/*
 * Stand-in for the outside add-on's platform check: it reports the add-on ready and supported, so
 * main-menu items 77 and 80 stay and state 24 opens with the Dialog stand-in.
 */
public final class Platform {
    public static boolean isReady() {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }
}
