/*
 * Represents a grid position as a column and row pair with value equality, so cells can act as
 * hash keys.
 */
package marimba.gui;

public
class Cell {
    public int row;
    public int column;

    public String toString() {
        return getClass().getName() + "[column=" + column + ",row=" + row + "]";
    }

    public Cell() {
    }

    public Cell(Cell cell) {
        this.column = cell.column;
        this.row = cell.row;
    }

    public Cell(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public int hashCode() {
        // Mixes the row into the hash so swapped coordinates usually differ; column 2, row 1 gives
        // 2 ^ 31 = 29.
        return column ^ (row*31);
    }

    /**
     * Equal only to another Cell with the same column and row, matching hashCode.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Cell) {
            Cell cell = (Cell)obj;
            if ((this.column == cell.column) && (this.row == cell.row)) {
                return true;
            }
            return false;
        }
        return false;
    }
}
