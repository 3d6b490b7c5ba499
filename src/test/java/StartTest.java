import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet boots through splash and loading to "press a key", and a key opens the main menu. */
public class StartTest {
    @Test
    public void bootsToMainMenu() {
        Phone.start();
        assertTrue("press-a-key screen", Phone.waitFor(() -> GameCanvas.currentState == 5, 30000));
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor(() -> GameCanvas.currentState == 6, 5000));
    }
}
