/*
 * Tests the board alone, with no game running. Each test starts from an empty grid with a pair at
 * the top of column 3 and passes fallPos values in ROW units. Cells are set straight into the
 * array that cells() returns, the board's own grid. init clears that grid in place, so an earlier
 * reference still sees later changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ScoreTableTest {
    private static final int ROW = 180000;
    private final ScoreTable board = new ScoreTable();

    // an empty board with a pair in column 3, its second piece above the pivot
    private int[][] pairAtTop() {
        board.init();
        assertFalse(board.checkGameOver());
        return board.cells();
    }

    @Test
    public void movesStopAtTheWallsAndAtPieces() {
        int[][] cells = pairAtTop();
        for (int i = 0; i < 4; i++) {
            board.moveLeft(0);
        }
        assertEquals("left wall", 1, board.activeCols()[0]);
        for (int i = 0; i < 6; i++) {
            board.moveRight(0);
        }
        assertEquals("right wall", 6, board.activeCols()[0]);
        cells[5][2] = 0;
        board.moveLeft(0);
        assertEquals("a piece below the pair's row does not block", 5, board.activeCols()[0]);
        board.moveRight(0);
        // At ROW / 2 the pair spans rows 1 and 2: top = 90000 / 180000 + 1 = 1 and bottom = 269999
        // / 180000 + 1 = 2. So the piece at column 5, row 2 blocks the move.
        board.moveLeft(ROW / 2);
        assertEquals("between rows the lower row blocks too", 6, board.activeCols()[0]);
    }

    @Test
    public void turnsWhereItFitsAndLiftsADownwardTurn() {
        int[][] cells = pairAtTop();
        assertEquals(0, board.rotate(0));
        assertArrayEquals("second piece right", new int[]{3, 4}, board.activeCols());
        assertEquals(0, board.activeOffsets()[1]);
        // At 9 * ROW the pivot is in row 10, and a turn down would put the second piece in row 11,
        // off the board. One row up, the pivot in row 9 and the second piece in row 10 fit, so 8 *
        // ROW comes back.
        assertEquals("a turn down onto the floor lifts the pair", 8 * ROW, board.rotate(9 * ROW));
        assertEquals(1, board.activeOffsets()[1]);
        board.rotate(8 * ROW);
        assertArrayEquals("second piece left", new int[]{3, 2}, board.activeCols());

        pairAtTop();
        for (int i = 0; i < 3; i++) {
            board.moveRight(0);
        }
        board.rotate(0);
        assertArrayEquals("no turn into the wall", new int[]{6, 6}, board.activeCols());
        cells[3][2] = 0;
        board.moveLeft(0);
        board.moveLeft(0);
        board.moveLeft(0);
        board.rotate(0);
        // The previous rotate turned the second piece right. This turn down meets the piece in row
        // 2, and a lift would need fallPos -ROW, which fits refuses. So the turn stays right, with
        // offset 0.
        assertEquals(0, board.rotate(0));
        assertEquals("no lift above the top", 0, board.activeOffsets()[1]);
    }

    @Test
    public void landingHeightFollowsTheColumn() {
        int[][] cells = pairAtTop();
        assertEquals("pivot rests in row 10", 9 * ROW, board.bottomPos());
        cells[3][10] = 0;
        assertEquals(8 * ROW, board.drop(0));
        // canFall(8 * ROW - 1) rounds down to 7 * ROW, finds the rest position at 8 * ROW, and 8 *
        // ROW - 1 lies below that.
        assertTrue("room below", board.canFall(8 * ROW - 1));
        assertFalse(board.canFall(8 * ROW));
        assertFalse(board.canFall());
        board.moveLeft(8 * ROW);
        assertTrue("moved over a free column: room below again", board.canFall());
    }

    @Test
    public void settlePlacesThePairAndDropsFloatingPieces() {
        int[][] cells = pairAtTop();
        int[] colours = board.activeColors().clone();
        board.rotate(0);
        cells[3][10] = 5;
        board.canFall(board.bottomPos());
        // The pivot lands in row 9, on the piece at column 3, row 10. The second piece, at column
        // 4, row 9, has a hole under it, so it moves to row 10 with its flag set.
        assertTrue(board.settle());
        assertArrayEquals("no pair falls any more", new int[2], board.activeCols());
        assertEquals(colours[0], cells[3][9]);
        assertEquals("the second piece fell a row", colours[1], cells[4][10]);
        assertTrue(board.cellFlags()[4][10]);
        assertFalse(board.settle());
        assertFalse(board.cellFlags()[4][10]);
    }

    @Test
    public void groupsOfFourClearWithTheGreyPiecesBesideThem() {
        int[][] cells = pairAtTop();
        for (int row = 6; row <= 10; row++) {
            cells[1][row] = 0;
        }
        for (int row = 8; row <= 10; row++) {
            cells[2][row] = 1;
        }
        cells[4][10] = 2;
        cells[5][10] = 2;
        cells[5][9] = 2;
        cells[5][8] = 2;
        cells[1][5] = 6;
        cells[3][10] = 6;
        cells[6][5] = 6;
        for (int row = 0; row <= 3; row++) {
            cells[6][row] = 3;
        }
        Vector cleared = board.findGroups();
        // Column 1, rows 6 to 10, gives five and the kind 2 cells give four. The grey pieces at
        // column 1 row 5 and column 3 row 10 touch those groups. Three kind 1 pieces, and kind 3
        // counted only in rows 1 to 3, make no group.
        assertEquals("five, four and two grey", 11, cleared.size());
        assertEquals("groups", 2, board.groupCount());
        assertEquals("largest", 5, board.largestGroup());
        board.removeCells(cleared);
        assertEquals(-1, cells[1][6]);
        assertEquals(-1, cells[5][8]);
        assertEquals("grey beside a cleared group", -1, cells[3][10]);
        assertEquals("three alike stay", 1, cells[2][10]);
        assertEquals("a grey piece apart stays", 6, cells[6][5]);
        assertEquals("row 0 is not counted", 3, cells[6][1]);
    }

    @Test
    public void blockedSpawnIsGameOverElseTheNextPairEnters() {
        int[][] cells = pairAtTop();
        int[] next = board.nextColors().clone();
        assertFalse(board.checkGameOver());
        assertArrayEquals(next, board.activeColors());
        cells[3][1] = 0;
        assertTrue(board.checkGameOver());
        cells[3][1] = -1;
        cells[3][0] = 0;
        assertTrue(board.checkGameOver());
    }

    @Test
    public void spawnRowAddsGreyPiecesInTheTopCells() {
        int[][] cells = pairAtTop();
        board.spawnRow(0);
        assertEquals(0, greyPieces(cells));
        board.spawnRow(8);
        assertEquals(8, greyPieces(cells));
        board.spawnRow(8);
        // Only rows 0 and 1 of the six columns take grey pieces, 12 cells in all, so the last four
        // of these eight find no free column.
        assertEquals("rows 0 and 1 are full", 12, greyPieces(cells));
    }

    private static int greyPieces(int[][] cells) {
        int count = 0;
        for (int col = 1; col <= 6; col++) {
            for (int row = 0; row <= 10; row++) {
                count += cells[col][row] == 6 ? 1 : 0;
            }
        }
        return count;
    }
}
