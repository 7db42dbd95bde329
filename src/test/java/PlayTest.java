/*
 * Plays one game on the real board: it moves and turns the pair, then holds left to reach the
 * wall. Dropping onto three pieces set up under the pivot clears a column of four. It then drops
 * pairs until column 3 fills and phase 7, the result, comes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void pairsMoveTurnAndClearUntilColumnThreeIsFull() throws Exception {
        Phone.start();
        ScoreTable board = Phone.startGame();
        Phone.press('6', '2');
        assertEquals("moved right", 4, board.activeCols()[0]);
        assertEquals("turned: the second piece right of the pivot", 5, board.activeCols()[1]);
        FruitPuyo2.canvas.keyPressed('4');
        Phone.await("LEFT held moves on to the wall", () -> board.activeCols()[0] == 1);
        FruitPuyo2.canvas.keyReleased('4');

        // three of the pivot's kind under it: the drop makes four alike
        for (int row = 8; row <= 10; row++) {
            // The second piece is turned right, into column 2, so the pivot lands in row 7 on top
            // of rows 8 to 10.
            board.cells()[1][row] = board.activeColors()[0];
        }
        Phone.press('5');
        Phone.await("the score of the cleared group", () -> Scene.score > 0);
        assertEquals(-1, board.cells()[1][10]);

        while ((Integer) Phone.field(FruitPuyo2.scene, "phase") != 7) {
            assertEquals("still playing", 3, State.stage);
            Phone.press('5');
            Thread.sleep(100);
        }
        assertTrue("the result shows once column 3 is full", board.cells()[3][1] >= 0);
        Phone.await("the name entry", () -> State.stage == 8);
    }
}
