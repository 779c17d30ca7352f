/*
 * Holds a level's tile grid as one flag byte per cell, parsed from text rows, and answers
 * collision queries by turning pixel rectangles into 16-pixel cells and testing flag bits. In
 * collides(x, y, w, h), bit 1 blocks the body and bit 4 supports it from below.
 */
package unnamed;

final class TileMap {
    public short[] bounds;
    public int columns;
    public int rows;
    private byte[] tiles;

    public TileMap(int levelCount) {
        this.bounds = new short[levelCount * 10];
    }

    /**
     * The map runs from lines[first] to the end and takes its width from the first map row, so
     * shorter rows leave an empty (0) tail and longer rows are cut.
     */
    public final void load(String[] lines, int first) {
        this.rows = lines.length - first;
        this.columns = lines[first].length();
        this.tiles = new byte[this.rows * this.columns];
        for (int row = 0; row < this.rows; row++) {
            String line = lines[first + row];
            for (int column = 0; column < this.columns && column < line.length(); column++) {
                this.tiles[row * this.columns + column] = (byte) flagsOf(line.charAt(column));
            }
        }
    }

    /**
     * '#' (5) and 'H' (7) set bits 1 and 4, '-' (20) sets bit 4 without bit 1, '=' (8) sets
     * neither, and any other character is empty.
     */
    private static int flagsOf(char c) {
        switch (c) {
            case '#':
                return 5;
            case 'H':
                return 7;
            case '-':
                return 20;
            case '=':
                return 8;
            default:
                return 0;
        }
    }

    public final int getFlags(int column, int row) {
        if (column < 0 || column >= this.columns || row < 0 || row >= this.rows) {
            // Cells above the map are empty, while cells to the left, to the right or below it
            // count as 5, like '#'.
            return row < 0 ? 0 : 5;
        }
        return this.tiles[row * this.columns + column];
    }

    public final boolean collides(int x, int y, int w, int h, int mask) {
        // The shift binds after the addition, so cells run from x>>4 to (x+w)>>4 inclusive: x 20
        // with w 12 tests columns 1 and 2.
        for (int row = y >> 4; row <= y + h >> 4; row++) {
            for (int column = x >> 4; column <= x + w >> 4; column++) {
                if ((this.getFlags(column, row) & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean collides(int x, int y, int w, int h) {
        if (this.collides(x, y, w, h - 1, 1)) {
            return true;
        }
        // Only the pixel row just under the box is tested for bit 4, so a '-' cell holds the box
        // up but never blocks its body.
        return this.collides(x, y + h, w, 0, 4);
    }

    public final boolean hitsCeiling(int x, int y, int w, int h) {
        return this.collides(x, y, w, h, 1);
    }
}
