/*
 * Turns music and sound off in the options, then exits through the main menu. It sets both flags
 * back to true and checks that loadSettings restores the saved off values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesAreSavedAtExitAndLoadedBack() throws Exception {
        Phone.start();
        Phone.menu(1);
        Phone.await("the options", () -> State.stage == 6);
        // 5 toggles music, 8 moves to sound, and 5 toggles it.
        Phone.press('5', '8', '5');
        assertFalse(AssetManager.musicOn);
        assertFalse(AssetManager.sfxOn);
        Phone.press('8', '5');
        Phone.await("Back to the main menu", () -> State.stage == 4);

        Phone.menu(4);
        assertEquals("destroyed", 0, State.stage);
        AssetManager.musicOn = true;
        AssetManager.sfxOn = true;
        AssetManager.loadSettings();
        assertFalse("music setting read back", AssetManager.musicOn);
        assertFalse("sound setting read back", AssetManager.sfxOn);
    }
}
