/*
 * List of links, each with an optional icon, read from a text resource. load parses the entries,
 * reset loads their images once and selects the first row, and select moves the highlight or opens
 * the chosen address through platformRequest. paint draws the rows as a block centred on the
 * screen, over a background that the subclass supplies.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseScreen2 {
    private final int width;
    private final int height;
    // one String[] {image key, address, title} per entry
    private final Vector entries = new Vector();
    /**
     * Parallel to entries, index for index; it is null until the first reset.
     */
    private Image[] images;
    private int selected;
    private boolean active;

    BaseScreen2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract Image loadImage(String key);

    public abstract void paintBackground(Graphics graphics);

    /**
     * Each line must read "key address title". The title is the rest of the line, so it may
     * contain spaces: for example "ic addr Two words" gives {"ic", "addr", "Two words"}. Null data
     * is ignored.
     */
    public void load(byte[] data) {
        if (data == null) {
            return;
        }
        String[] lines = ResourceSource.lines(new String(data));
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int keyEnd = line.indexOf(' ');
            int addressEnd = line.indexOf(' ', keyEnd + 1);
            // Lines with an empty key or without a second space are skipped. Two spaces in a row
            // after the key give an empty address.
            if (keyEnd > 0 && addressEnd > keyEnd) {
                this.entries.addElement(new String[]{line.substring(0, keyEnd), line.substring(keyEnd + 1, addressEnd), line.substring(addressEnd + 1)});
            }
        }
    }

    public void setItems(Object[] fonts) {
    }

    public boolean hasOption() {
        return this.entries.size() > 0;
    }

    /**
     * Images are loaded only on the first call. The array is sized to the entries present at that
     * moment, and later calls reuse it.
     */
    public void reset() {
        if (this.images == null) {
            this.images = new Image[this.entries.size()];
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = this.loadImage(((String[]) this.entries.elementAt(i))[0]);
            }
        }
        this.selected = 0;
        this.active = true;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Key code -7 closes the list. KEY_NUM5 counts as FIRE whatever the device maps it to. UP and
     * DOWN stop at the first and last rows.
     */
    public void select(int keyCode) {
        if (keyCode == -7) {
            this.active = false;
            return;
        }
        int action = keyCode == Canvas.KEY_NUM5 ? Canvas.FIRE : GameCanvas.getInstance().getGameAction(keyCode);
        if (action == Canvas.UP && this.selected > 0) {
            this.selected--;
        } else if (action == Canvas.DOWN && this.selected < this.entries.size() - 1) {
            this.selected++;
        } else if (action == Canvas.FIRE) {
            // Opens the address field of the selected entry. If the platform cannot handle it, the
            // ConnectionNotFoundException is swallowed and the list stays open.
            try {
                GameCanvas.appOf(GameCanvas.getInstance()).platformRequest(((String[]) this.entries.elementAt(this.selected))[1]);
            } catch (ConnectionNotFoundException e) {
            }
        }
    }

    public void advance() {
    }

    /**
     * Needs reset to have run first, because images must not be null.
     */
    public void paint(Graphics graphics) {
        this.paintBackground(graphics);
        int textHeight = graphics.getFont().getHeight();
        // Row height is the taller of the font and the tallest image, plus 8. For example, with a
        // 12 px font, images 20 and 16 px tall, 3 rows and a 320 px screen: rowHeight is 28 and
        // the first row starts at y = (320 - 84) >> 1 = 118.
        int rowHeight = textHeight;
        for (int i = 0; i < this.images.length; i++) {
            if (this.images[i] != null && this.images[i].getHeight() > rowHeight) {
                rowHeight = this.images[i].getHeight();
            }
        }
        rowHeight += 8;
        int y = (this.height - rowHeight * this.images.length) >> 1;
        for (int i = 0; i < this.images.length; i++) {
            int x = 8;
            // The selected row gets a rectangle inset 2 px from the row edges.
            if (i == this.selected) {
                graphics.setColor(16763904);
                graphics.drawRect(2, y + 2, this.width - 5, rowHeight - 5);
            }
            if (this.images[i] != null) {
                graphics.drawImage(this.images[i], x, y + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                // The text starts 8 px after the icon. Without an icon it starts at x = 8.
                x += this.images[i].getWidth() + 8;
            }
            graphics.setColor(16777215);
            graphics.drawString(((String[]) this.entries.elementAt(i))[2], x, y + ((rowHeight - textHeight) >> 1), Graphics.LEFT | Graphics.TOP);
            y += rowHeight;
        }
    }
}
