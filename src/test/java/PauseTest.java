/*
 * Pauses with soft key -6, toggles music in the pause menu and continues. It then pauses again by
 * hiding the canvas, and picks the fourth item, quit, to reach the main menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuTogglesMusicContinuesAndQuits() throws Exception {
        Phone.start();
        Phone.startGame();
        Phone.press(-6);
        assertTrue("a soft key pauses", FruitPuyo2.paused);
        Phone.press('8', '5');
        assertFalse("music toggled", AssetManager.musicOn);
        Phone.press('2', '5');
        assertFalse("Continue", FruitPuyo2.paused);

        FruitPuyo2.canvas.hideNotify();
        assertTrue("hiding the canvas pauses", FruitPuyo2.paused);
        FruitPuyo2.canvas.showNotify();
        Phone.press('8', '8', '8', '5');
        Phone.await("Quit to the main menu", () -> State.stage == 4);
    }
}
