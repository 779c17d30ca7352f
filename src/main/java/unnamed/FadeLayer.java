package unnamed;

import javax.microedition.lcdui.Graphics;

final class FadeLayer {
    public int alpha;
    private int color;
    private int width;
    private int height;
    private int[] row = new int[0];

    public final void setColor(int color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
        if (this.row.length != width) {
            this.row = new int[width];
        }
    }

    public final void paint(Graphics g) {
        int opacity = this.alpha & 0xFF;
        if (opacity == 0) {
            return;
        }
        if (opacity == 0xFF) {
            g.setColor(this.color);
            g.fillRect(0, 0, this.width, this.height);
            return;
        }
        int argb = opacity << 24 | this.color & 0xFFFFFF;
        for (int x = 0; x < this.width; x++) {
            this.row[x] = argb;
        }
        for (int y = 0; y < this.height; y++) {
            g.drawRGB(this.row, 0, this.width, 0, y, this.width, 1, true);
        }
    }
}
