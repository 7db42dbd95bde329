/*
 * Runs three steps in name order on one started game, and each step leaves state the next one
 * relies on. The first stores a high score with a name, the second plays a score too low for a
 * full table, and the third browses the scores screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_scoreThatMakesTheTableTakesANameAndIsStored() throws Exception {
        Phone.endGame(Phone.startGame());
        // 6 selects glyph 1, and each of the three 5s enters it.
        Phone.press('6', '5', '5', '5');
        Phone.await("the scores table, with no photo prompt on a phone without a camera", () -> State.stage == 7);
        assertArrayEquals("name: the second glyph three times", new int[]{1, 1, 1}, State.input.names[0]);
        AssetManager stored = new AssetManager();
        stored.loadScores();
        // A fresh AssetManager reads the stored scores back, so its names and scores must match
        // what the game holds.
        assertArrayEquals(State.input.names, stored.names);
        assertArrayEquals(State.input.scoreTable, stored.scoreTable);
        Phone.press('5');
    }

    @Test
    public void b_scoreBelowTheTableLeavesItAndReturnsToTheMenu() throws Exception {
        // Five rows at 1000 fill the table, so the game's score ranks below every row.
        for (int row = 0; row < 5; row++) {
            State.input.scoreTable[row][0] = 1000;
        }
        Phone.endGame(Phone.startGame());
        Phone.await("the main menu", () -> State.stage == 4);
        for (int row = 0; row < 5; row++) {
            assertEquals(1000, State.input.scoreTable[row][0]);
        }
        assertArrayEquals(new int[]{1, 1, 1}, State.input.names[0]);
    }

    @Test
    public void c_scoresScreenBrowsesTheRows() throws Exception {
        Phone.menu(2);
        Object menu = FruitPuyo2.currentState;
        Phone.await("the scores screen", () -> State.stage == 7 && (Integer) Phone.field(menu, "introTimer") == 72);
        Phone.press('8');
        assertEquals(1, Phone.field(menu, "cursorRow"));
        // From row 1, two steps up pass row 0 and wrap to row 4.
        Phone.press('2', '2');
        assertEquals("wraps to the last row", 4, Phone.field(menu, "cursorRow"));
        Phone.press('5');
        Phone.await("the main menu", () -> State.stage == 4);
    }
}
