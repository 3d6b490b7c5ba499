import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 23: SoftKeyMenu turns pointer events into each screen's keys. Coordinates come from layout
 * pack "/9": main menu rows 40 high from y 40 (layer 2), the soft keys in the bottom corners, and
 * the play screen's direction pad (right arrow 71..151 x 164..194). The game starts once, so the
 * second test goes on from where the first one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        assertTrue("press-a-key screen", Phone.waitFor(() -> GameCanvas.currentState == 5, 30000));
        // The first touch turns SoftKeyMenu on; the whole screen is the '5' key here.
        assertTrue("main menu", tapUntil(120, 160, 6));
    }

    /**
     * Taps (x, y) until the game is in state. SoftKeyMenu sets a screen up on its first update
     * there, and takes a tap it started with over again, so a tap may need repeating.
     */
    private static boolean tapUntil(int x, int y, int state) {
        for (int i = 0; i < 10 && GameCanvas.currentState != state; i++) {
            Phone.waitFor(() -> false, 300);
            Phone.pointer(Phone.PRESS, x, y);
            Phone.pointer(Phone.RELEASE, x, y);
            Phone.waitFor(() -> GameCanvas.currentState == state, 1000);
        }
        return GameCanvas.currentState == state;
    }

    @Test
    public void a_tapOnMainMenuRowOpensIt() {
        // Options (83) is the third row: y 120..160.
        assertTrue("options", tapUntil(120, 140, 10));
    }

    @Test
    public void b_padMovesHeroInPlay() {
        // Back from the options with the right soft key, then New game (232), the first row.
        if (GameCanvas.currentState == 10) {
            assertTrue("main menu", tapUntil(218, 296, 6));
        }
        assertTrue("new game", tapUntil(120, 60, 4));
        assertTrue("level", Phone.waitFor(() -> GameCanvas.currentState != 4, 10000));
        // A level intro (29) gives way to fire; then the level's script opens its dialog (18),
        // which the right soft key skips.
        assertTrue("dialog", Phone.waitFor(() -> {
            if (GameCanvas.currentState == 29) {
                Phone.press(-5);
            }
            return GameCanvas.currentState == 18;
        }, 10000));
        assertTrue("play", tapUntil(216, 296, 17));

        int x = GameObject.player.posX;
        Phone.waitFor(() -> false, 300);
        Phone.pointer(Phone.PRESS, 110, 179);
        boolean moved = Phone.waitFor(() -> GameObject.player.posX > x, 2000);
        Phone.pointer(Phone.RELEASE, 110, 179);
        assertTrue("hero moves right", moved);
    }
}
