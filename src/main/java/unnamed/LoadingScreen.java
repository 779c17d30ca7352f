/*
 * Supplies images and a background colour for a loading screen, drawing everything through the
 * owner canvas's renderer. loadImage maps a fixed set of string keys to sprite frames and returns
 * null for any other key. paintBackground fills the owner's whole width and height with one solid
 * colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScreen
extends BaseScreen2 {
    private final GameCanvas owner;

    LoadingScreen(GameCanvas canvas, int w, int h) {
        super(w, h);
        this.owner = canvas;
    }

    public final Image loadImage(String key) {
        Image image = null;
        if (key.equals("SMSNS2")) {
            // For this key a new mutable image is sized to sprite 114 frame 0 and the sprite is
            // drawn into it at the origin. The other keys hand back the renderer's existing frame
            // images directly.
            Image image2 = Image.createImage(this.owner.getRenderer().getSpriteWidth(114, 0), this.owner.getRenderer().getSpriteHeight(114, 0));
            Graphics graphics = image2.getGraphics();
            this.owner.getRenderer().drawSprite(graphics, 114, 0, 0, 0);
            image = image2;
        } else if (key.equals("NFSUDC")) {
            image = this.owner.getRenderer().getFrameImage(115, 0);
        } else if (key.equals("TETRIS")) {
            image = this.owner.getRenderer().getFrameImage(115, 1);
        } else if (key.equals("LOG")) {
            image = this.owner.getRenderer().getFrameImage(115, 2);
        }
        return image;
    }

    public final void paintBackground(Graphics graphics) {
        graphics.setColor(2433311);
        graphics.fillRect(0, 0, this.owner.getWidth(), this.owner.getHeight());
    }
}
