/*
 * Static text and drawing helpers. The header lists one folder per language. selectLanguage picks
 * a folder and empties the text table. loadTextBank reads lines of the form "id text" from that
 * folder and records which banks are loaded, so setCursor can reload them after a language change.
 * Drawing uses the font from bindFont, the Graphics from setTarget and the colour chosen by
 * setMode.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Gfx {
    private static final int[] MODE_COLORS = new int[]{0x000000, 0xFFD040, 0xFFFFFF};

    private static String[] folders = new String[0];
    private static int language;
    private static int cursor;
    private static int loadedBanks;
    /**
     * Text ids index this table directly, so an id of 256 or more makes loadTextBank throw.
     */
    private static String[] texts = new String[256];
    private static Font font;
    private static Graphics target;
    private static int textColor;
    private static char breakChar = '|';

    public static int loadHeaderVersion(byte[] header) {
        // Returns the number of folder lines, whatever the header holds.
        folders = ResourceSource.lines(new String(header));
        return folders.length;
    }

    /**
     * Returns the index if it names a folder and -1 otherwise.
     */
    public static int resolveSkin(byte stored) {
        return stored >= 0 && stored < folders.length ? stored : -1;
    }

    public static String folderName(int index) {
        return folders[index] + "/";
    }

    public static void selectLanguage(int index) {
        // An unknown index falls back to language 0. The table is replaced and the bank bits
        // cleared, so the texts must be loaded again.
        language = resolveSkin((byte) index) < 0 ? 0 : index;
        cursor = language;
        texts = new String[texts.length];
        loadedBanks = 0;
    }

    public static void loadTextBank(int bank) {
        // The bit is set before reading, so a bank with no resource still counts as loaded and
        // setCursor will try it again.
        loadedBanks |= 1 << bank;
        String bankText = ResourceSource.readText("/" + folderName(language) + "text" + bank);
        if (bankText == null) {
            return;
        }
        String[] lines = ResourceSource.lines(bankText);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int space = line.indexOf(' ');
            // Lines without a space, or starting with one, are skipped. A repeated id keeps the
            // last text read.
            if (space > 0) {
                texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
        }
    }

    public static void setCursor(int index) {
        // Saves the loaded-bank bits before selectLanguage clears them, then reloads the same
        // banks, up to bank 31, in the new language.
        int banks = loadedBanks;
        selectLanguage(index);
        for (int bank = 0; bank < 32; bank++) {
            if ((banks & 1 << bank) != 0) {
                loadTextBank(bank);
            }
        }
    }

    public static int getStartIndex() {
        return cursor;
    }

    public static MenuItem loadText(int id, MenuItem into) {
        // A missing id gives empty text. When into is given, copyFrom makes the whole text its
        // fixed prefix, so a later setText appends after it.
        MenuItem text = new MenuItem(texts[id] == null ? "" : texts[id]);
        if (into == null) {
            return text;
        }
        into.copyFrom(text);
        return into;
    }

    public static Object createFont(Image image, byte[] metrics) {
        // Ignores the image and metrics and always returns the small plain proportional system
        // font.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static void bindFont(Object handle) {
        font = (Font) handle;
    }

    public static void resetState() {
        textColor = MODE_COLORS[0];
    }

    public static void setMode(int mode) {
        textColor = MODE_COLORS[mode];
    }

    public static void setLayer(int value) {
    }

    public static void setTarget(Graphics g) {
        target = g;
    }

    public static int getTextHeight() {
        return font.getHeight();
    }

    public static int getRowHeight() {
        return font.getHeight();
    }

    public static int getLineSpacing() {
        return 0;
    }

    public static int measureItem(MenuItem text) {
        return font.stringWidth(text.toString());
    }

    private static int anchorOf(int anchor) {
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // drawString rejects VCENTER, so everything other than BOTTOM becomes TOP. drawLines
        // handles centring itself by moving y. With no horizontal bit the anchor defaults to LEFT.
        int vertical = (anchor & Graphics.BOTTOM) != 0 ? Graphics.BOTTOM : Graphics.TOP;
        return (horizontal == 0 ? Graphics.LEFT : horizontal) | vertical;
    }

    private static void drawString(String text, int x, int y, int anchor) {
        // setTarget and bindFont must have been called first.
        target.setFont(font);
        target.setColor(textColor);
        target.drawString(text, x, y, anchorOf(anchor));
    }

    public static void drawText(MenuItem text, int x, int y, int anchor) {
        drawString(text.toString(), x, y, anchor);
    }

    // lines[0] = line count, lines[i] = start of line i, lines[count + 1] = end of the text
    public static void wrapText(MenuItem text, short[] lines, int width, short lineBreak) {
        String s = text.toString();
        breakChar = (char) lineBreak;
        int count = 0;
        int start = 0;
        // Stops when the text is used up or the table is full. It reserves slot 0 for the count
        // and one slot after the last line for the end.
        while (start < s.length() && count < lines.length - 2) {
            int end = start;
            int lastSpace = -1;
            // Scans until a break char or until one more character would exceed width, and
            // remembers the last space it passed.
            while (end < s.length() && s.charAt(end) != breakChar) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                if (font.substringWidth(s, start, end - start + 1) > width) {
                    break;
                }
                end++;
            }
            int next;
            // For example, "ab cde" with room for 4 characters stops at 'd' with lastSpace 2, so
            // the next line starts at 3 ("cde"). When a single character is wider than width, the
            // scan advances by one so the loop always moves forward.
            if (end >= s.length()) {
                next = s.length();
            } else if (s.charAt(end) == breakChar) {
                next = end + 1;
            } else if (lastSpace > start) {
                next = lastSpace + 1;
            } else {
                next = end > start ? end : end + 1;
            }
            lines[++count] = (short) start;
            start = next;
        }
        // Line i ends where line i + 1 starts, so drawLines reads the end of line i from lines[i +
        // 1], and the last end is the text length.
        lines[0] = (short) count;
        lines[count + 1] = (short) s.length();
    }

    public static void drawLines(MenuItem text, short[] lines, int first, int count, int x, int y, int anchor) {
        String s = text.toString();
        // first is 1-based, matching the table that wrapText built.
        int pitch = getRowHeight() + getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * pitch >> 1;
        }
        for (int line = first; line < first + count; line++) {
            int end = lines[line + 1];
            // Trims trailing spaces and break chars from each line. The break char comes from the
            // last wrapText call.
            while (end > lines[line] && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == breakChar)) {
                end--;
            }
            drawString(s.substring(lines[line], end), x, y, anchor);
            y += pitch;
        }
    }
}
