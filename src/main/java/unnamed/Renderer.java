/*
 * Keeps per-sprite metrics read from the text table "/sprites" (frame count, size, frame time,
 * anchor and optional per-frame attack boxes), caches each sprite's raw bytes on demand, and draws
 * a sprite as a one-pixel rectangle outline placed by its anchor. beginLoad has to run before the
 * size, timing and box queries, which otherwise see zeros, null lists or false. ScrollBar reads
 * frame counts and times from here to animate, and asks drawSprite and getAttackBox about its
 * current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Renderer {
    /**
     * TRANS_LEFT mirrors a sprite's horizontal anchor in drawSprite and a box's x in
     * ScrollBar.getHitPoint; any other value, TRANS_RIGHT included, leaves both unmirrored.
     */
    public static final int TRANS_LEFT = 2;
    public static final int TRANS_RIGHT = 0;

    private static final int[] PALETTE = new int[]{0x101828, 0x808080, 0xFFFFFF, 0x000000, 0x40C040, 0xE0C020,
            0x6080C0, 0xC0C0C0, 0xFFD040, 0x283858, 0x806020, 0xE0A030, 0x206080, 0x000000, 0x000000, 0x000000,
            0x404040, 0x30A0E0, 0x000000};

    private static final int MAX_SPRITES = 256;

    /**
     * Indexed by sprite id, so every id in the table must be below MAX_SPRITES; an id the table
     * never lists keeps width 0 and is not drawn.
     */
    private final int[] frames = new int[MAX_SPRITES];
    private final int[] widths = new int[MAX_SPRITES];
    private final int[] heights = new int[MAX_SPRITES];
    private final int[] frameTimes = new int[MAX_SPRITES];
    private final int[] anchorsX = new int[MAX_SPRITES];
    private final int[] anchorsY = new int[MAX_SPRITES];
    // attack boxes of a sprite: frame, x, y, w, h per box
    private final int[][] boxes = new int[MAX_SPRITES][];
    /**
     * One cached byte array per resource, at the same index openStream uses into
     * SoundResourceTable.FILE_PATHS; null until loadSprite succeeds, and again after unloadSprite.
     */
    private final byte[][] data = new byte[SoundResourceTable.FILE_PATHS.length][];
    private int outlineColor;

    public final void setup(ResourceSource source, int color) {
        this.outlineColor = color;
    }

    public final void beginLoad(ResourceSource source) {
        String table = ResourceSource.readText("/sprites");
        String[] lines = ResourceSource.lines(table);
        for (int i = 0; i < lines.length; i++) {
            // lines() yields only trimmed, non-empty lines, so charAt(0) exists here; lines
            // starting with '#' are skipped.
            if (lines[i].charAt(0) != '#') {
                this.readSprite(lines[i]);
            }
        }
    }

    /**
     * Plain numbers fill, in order, id, frame count, width, height, frame time, anchor x and
     * anchor y, and a word "frame:x,y,w,h" appends five ints to the box list. For "3 4 16 24 100 8
     * 24 2:1,0,6,5", sprite 3 gets 4 frames of 16x24, frame time 100, anchor (8,24) and one box
     * for frame 2. Missing plain numbers stay 0; an eighth plain number or a thirteenth box runs
     * past the fixed arrays and throws.
     */
    private void readSprite(String line) {
        int[] values = new int[7];
        int[] box = new int[64];
        int boxCount = 0;
        int count = 0;
        int pos = 0;
        while (pos < line.length()) {
            int end = line.indexOf(' ', pos);
            if (end < 0) {
                end = line.length();
            }
            String word = line.substring(pos, end);
            pos = end + 1;
            if (word.length() == 0) {
                continue;
            }
            int colon = word.indexOf(':');
            if (colon < 0) {
                values[count++] = Integer.parseInt(word);
                continue;
            }
            box[boxCount++] = Integer.parseInt(word.substring(0, colon));
            int from = colon + 1;
            for (int i = 0; i < 4; i++) {
                int comma = word.indexOf(',', from);
                if (comma < 0) {
                    comma = word.length();
                }
                box[boxCount++] = Integer.parseInt(word.substring(from, comma));
                from = comma + 1;
            }
        }
        int id = values[0];
        this.frames[id] = values[1];
        this.widths[id] = values[2];
        this.heights[id] = values[3];
        this.frameTimes[id] = values[4];
        this.anchorsX[id] = values[5];
        this.anchorsY[id] = values[6];
        // A sprite without boxes keeps a null list, which getAttackBox reports as no match.
        if (boxCount > 0) {
            this.boxes[id] = new int[boxCount];
            System.arraycopy(box, 0, this.boxes[id], 0, boxCount);
        }
    }

    public final void endLoad(ResourceSource source) {
    }

    public final boolean loadSprite(ResourceSource source, int id) {
        // Reads each resource at most once; a failed read leaves the slot null, so a later call
        // tries again. A missing resource gives a null stream whose read fails inside the try, so
        // this returns false rather than throwing.
        if (this.data[id] == null) {
            try {
                this.data[id] = ResourceSource.readAll(source.openStream(id));
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    public final void unloadSprite(int id) {
        this.data[id] = null;
    }

    public final void setFillColor(Graphics g, int paletteIndex) {
        g.setColor(PALETTE[paletteIndex]);
    }

    public final int getSpriteWidth(int id, int frame) {
        return this.widths[id];
    }

    public final int getSpriteHeight(int id, int frame) {
        return this.heights[id];
    }

    final int getFrameCount(int id) {
        return this.frames[id];
    }

    final int getFrameTime(int id) {
        return this.frameTimes[id];
    }

    /**
     * Scans the list in records of five ints and copies x, y, w, h of the first record for this
     * frame into box[0..3]; when none matches, box is left untouched and false is returned.
     */
    final boolean getAttackBox(int id, int frame, int[] box) {
        int[] list = this.boxes[id];
        if (list != null) {
            for (int i = 0; i < list.length; i += 5) {
                if (list[i] == frame) {
                    System.arraycopy(list, i + 1, box, 0, 4);
                    return true;
                }
            }
        }
        return false;
    }

    public final void drawSprite(Graphics g, int id, int frame, int x, int y) {
        this.drawSprite(g, id, frame, x, y, TRANS_RIGHT);
    }

    final void drawSprite(Graphics g, int id, int frame, int x, int y, int transform) {
        int width = this.widths[id];
        // Mirrored, the anchor counts from the right edge: width 16 and anchor x 4 give 12, so the
        // outline starts 12 px left of x instead of 4.
        int anchorX = transform == TRANS_LEFT ? width - this.anchorsX[id] : this.anchorsX[id];
        if (width > 0) {
            g.setColor(this.outlineColor);
            g.drawRect(x - anchorX, y - this.anchorsY[id], width - 1, this.heights[id] - 1);
        }
    }

    public final Image getFrameImage(int id, int frame) {
        // Draws at the anchor itself, so an unmirrored outline lands at (0,0) over a background of
        // palette entry 0.
        Image image = Image.createImage(this.widths[id], this.heights[id]);
        Graphics g = image.getGraphics();
        this.setFillColor(g, 0);
        g.fillRect(0, 0, this.widths[id], this.heights[id]);
        this.drawSprite(g, id, frame, this.anchorsX[id], this.anchorsY[id]);
        return image;
    }
}
