/*
 * Starts the game and checks that every font strip image loaded and that the loading bar ended
 * full. It then opens help from the main menu and leaves it with key 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenuAndHelpReturnsToIt() throws Exception {
        Phone.start();
        for (int strip = 0; strip < AssetManager.images.length; strip++) {
            assertNotNull("font strip " + strip, AssetManager.images[strip]);
        }
        Object menu = FruitPuyo2.currentState;
        assertEquals("the loading bar is full", Phone.field(menu, "loadSteps"), Phone.field(menu, "loadProgress"));

        Phone.menu(3);
        Phone.await("the help screen", () -> State.stage == 5);
        Phone.press('9');
        Phone.await("the main menu", () -> State.stage == 4);
    }
}
