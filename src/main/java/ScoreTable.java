import java.util.Random;
import java.util.Vector;

// the board: grid[col][row], columns 1..6 and rows 1..10 shown, row 0 hidden above; -1 is empty, else the kind 0..6 (6 grey)
public class ScoreTable {
    // a fallPos is 10000 a pixel; one row is 18 pixels
    private static final int ROW = 180000;
    // where the second piece stands from the pivot, for each quarter turn: above, right, below, left
    private static final int[] turnCols = {0, 1, 0, -1};
    private static final int[] turnRows = {-1, 0, 1, 0};
    private int[][] grid = new int[7][11];
    private boolean[][] sliding = new boolean[7][11];
    private int[] next = new int[2];
    private int[] colours = new int[2];
    private int pivotCol;
    private int turn;
    private int lastPos;
    private int groupCount;
    private int largestGroup;
    private Random random = new Random();

    public void init() {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 11; row++) {
                grid[col][row] = -1;
            }
        }
        clear();
        pivotCol = 0;
        drawNext();
    }

    public void clear() {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 11; row++) {
                sliding[col][row] = false;
            }
        }
    }

    private void drawNext() {
        next[0] = Math.abs(random.nextInt()) % 4;
        next[1] = Math.abs(random.nextInt()) % 4;
    }

    // a blocked spawn ends the game; else the next pair enters column 3, its second piece above the pivot
    public boolean checkGameOver() {
        if (grid[3][0] >= 0 || grid[3][1] >= 0) {
            return true;
        }
        pivotCol = 3;
        turn = 0;
        lastPos = 0;
        colours[0] = next[0];
        colours[1] = next[1];
        drawNext();
        return false;
    }

    // true when every cell the pair covers at fallPos (two rows each while between rows) is free and on the board
    private boolean fits(int col, int turnIndex, int fallPos) {
        if (pivotCol == 0 || fallPos < 0) {
            return false;
        }
        int top = fallPos / ROW + 1;
        int bottom = (fallPos + ROW - 1) / ROW + 1;
        return isFree(col, top, bottom) && isFree(col + turnCols[turnIndex], top + turnRows[turnIndex], bottom + turnRows[turnIndex]);
    }

    private boolean isFree(int col, int top, int bottom) {
        for (int row = top; row <= bottom; row++) {
            if (col < 1 || col > 6 || row < 0 || row > 10 || grid[col][row] >= 0) {
                return false;
            }
        }
        return true;
    }

    public void moveLeft(int fallPos) {
        lastPos = fallPos;
        if (fits(pivotCol - 1, turn, fallPos)) {
            pivotCol--;
        }
    }

    public void moveRight(int fallPos) {
        lastPos = fallPos;
        if (fits(pivotCol + 1, turn, fallPos)) {
            pivotCol++;
        }
    }

    // a quarter turn where it fits; a turn downward that meets a piece or the floor lifts the pair one row if that fits
    public int rotate(int fallPos) {
        lastPos = fallPos;
        int turned = (turn + 1) % 4;
        if (fits(pivotCol, turned, fallPos)) {
            turn = turned;
        } else if (turnRows[turned] == 1 && fits(pivotCol, turned, fallPos - ROW)) {
            turn = turned;
            lastPos = fallPos - ROW;
        }
        return lastPos;
    }

    public int drop(int fallPos) {
        lastPos = fallPos;
        return bottomPos();
    }

    // the fallPos at which the pair comes to rest
    public int bottomPos() {
        int pos = lastPos - lastPos % ROW;
        while (fits(pivotCol, turn, pos + ROW)) {
            pos += ROW;
        }
        return pos;
    }

    // true while the pair still has room below
    public boolean canFall(int fallPos) {
        lastPos = fallPos;
        return canFall();
    }

    // true while the pair, at the last given fallPos, still has room below
    public boolean canFall() {
        return lastPos < bottomPos();
    }

    // puts a falling pair into the grid, then moves every piece with a hole under it down one row; true while anything moved
    public boolean settle() {
        clear();
        if (pivotCol > 0) {
            int row = lastPos / ROW + 1;
            grid[pivotCol][row] = colours[0];
            grid[pivotCol + turnCols[turn]][row + turnRows[turn]] = colours[1];
            pivotCol = 0;
        }
        boolean moved = false;
        for (int row = 9; row >= 0; row--) {
            for (int col = 1; col < 7; col++) {
                if (grid[col][row] >= 0 && grid[col][row + 1] < 0) {
                    grid[col][row + 1] = grid[col][row];
                    grid[col][row] = -1;
                    sliding[col][row + 1] = true;
                    moved = true;
                }
            }
        }
        return moved;
    }

    // every piece in a group of four or more touching pieces of one kind, and the grey pieces touching those
    public Vector findGroups() {
        Vector found = new Vector();
        boolean[][] seen = new boolean[7][11];
        groupCount = 0;
        largestGroup = 0;
        for (int col = 1; col < 7; col++) {
            for (int row = 1; row < 11; row++) {
                if (seen[col][row] || grid[col][row] < 0 || grid[col][row] == 6) {
                    continue;
                }
                Vector group = new Vector();
                collect(col, row, grid[col][row], seen, group);
                if (group.size() >= 4) {
                    groupCount++;
                    largestGroup = Math.max(largestGroup, group.size());
                    for (int i = 0; i < group.size(); i++) {
                        found.addElement(group.elementAt(i));
                    }
                }
            }
        }
        int cleared = found.size();
        for (int i = 0; i < cleared; i++) {
            Cell cell = (Cell) found.elementAt(i);
            collect(cell.column - 1, cell.row, 6, seen, found);
            collect(cell.column + 1, cell.row, 6, seen, found);
            collect(cell.column, cell.row - 1, 6, seen, found);
            collect(cell.column, cell.row + 1, 6, seen, found);
        }
        return found;
    }

    // adds the cell and, unless it is grey, every piece of its kind touching it
    private void collect(int col, int row, int kind, boolean[][] seen, Vector group) {
        if (col < 1 || col > 6 || row < 1 || row > 10 || seen[col][row] || grid[col][row] != kind) {
            return;
        }
        seen[col][row] = true;
        group.addElement(new Cell(col, row, kind));
        if (kind != 6) {
            collect(col - 1, row, kind, seen, group);
            collect(col + 1, row, kind, seen, group);
            collect(col, row - 1, kind, seen, group);
            collect(col, row + 1, kind, seen, group);
        }
    }

    public int groupCount() {
        return groupCount;
    }

    public int largestGroup() {
        return largestGroup;
    }

    public void removeCells(Vector cells) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell) cells.elementAt(i);
            grid[cell.column][cell.row] = -1;
        }
    }

    // n grey pieces in random free top cells: row 1 of a column first, then the hidden row above it
    public void spawnRow(int n) {
        for (int i = 0; i < n; i++) {
            int free = 0;
            for (int col = 1; col < 7; col++) {
                if (grid[col][0] < 0) {
                    free++;
                }
            }
            if (free == 0) {
                return;
            }
            int pick = Math.abs(random.nextInt()) % free;
            for (int col = 1; col < 7; col++) {
                if (grid[col][0] < 0 && pick-- == 0) {
                    grid[col][grid[col][1] < 0 ? 1 : 0] = 6;
                }
            }
        }
    }

    public int[] nextColors() {
        return next;
    }

    public int[] activeCols() {
        if (pivotCol == 0) {
            return new int[2];
        }
        return new int[]{pivotCol, pivotCol + turnCols[turn]};
    }

    public int[] activeRows() {
        if (pivotCol == 0) {
            return new int[2];
        }
        int row = lastPos / ROW + 1;
        return new int[]{row, row + turnRows[turn]};
    }

    public int[] activeColors() {
        return colours;
    }

    public int[] activeOffsets() {
        return new int[]{0, turnRows[turn]};
    }

    public int[][] cells() {
        return grid;
    }

    public int[][] cellsWithPiece() {
        return grid;
    }

    public boolean[][] cellFlags() {
        return sliding;
    }
}
