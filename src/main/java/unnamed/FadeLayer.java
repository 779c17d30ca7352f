/*
 * Full-width translucent colour overlay. setColor sets the colour and the area, and paint draws
 * the area as 16 px strips from one cached ARGB image. The image is rebuilt only when the alpha
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FadeLayer {
    private static final int TILE = 16;
    public int alpha;
    private int color;
    private int width;
    private int height;
    private int[] rgb = new int[0];
    private Image tile;
    private int tileOpacity = -1;

    public final void setColor(int color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
        // The pixel buffer is reallocated only when the width changes. tileOpacity = -1 forces the
        // next paint to rebuild the strip.
        if (this.rgb.length != width * TILE) {
            this.rgb = new int[width * TILE];
        }
        this.tileOpacity = -1;
    }

    public final void paint(Graphics g) {
        // Only the low 8 bits of alpha count, and 0 draws nothing.
        int opacity = this.alpha & 0xFF;
        if (opacity == 0) {
            return;
        }
        if (opacity != this.tileOpacity) {
            int argb = opacity << 24 | this.color & 0xFFFFFF;
            for (int i = 0; i < this.rgb.length; i++) {
                this.rgb[i] = argb;
            }
            this.tile = Image.createRGBImage(this.rgb, this.width, TILE, true);
            this.tileOpacity = opacity;
        }
        // The last strip may run past the height. For example, height 100 draws strips at 0 to 96,
        // and the last one covers rows 96 to 111.
        for (int y = 0; y < this.height; y += TILE) {
            g.drawImage(this.tile, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
