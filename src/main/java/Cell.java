/**
 * Holds a column, row and colour value together as one mutable record.
 */
public class Cell {
    public int column;
    public int row;
    public int colour;

    public Cell(int col, int r, int colorValue) {
        column = col;
        row = r;
        colour = colorValue;
    }
}
