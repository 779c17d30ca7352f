/*
 * Mutable text on a StringBuffer with a fixed prefix. setText keeps the first fixed characters and
 * replaces the rest. format returns a new item with the first '%' replaced and leaves this one
 * unchanged.
 */
package unnamed;

final class MenuItem {
    private final StringBuffer chars;
    // setText replaces what follows the first `fixed` characters
    private int fixed;

    MenuItem() {
        this.chars = new StringBuffer();
    }

    MenuItem(String text) {
        this.chars = new StringBuffer(text);
    }

    MenuItem(int capacity, int fixed) {
        this.chars = new StringBuffer(capacity);
        this.fixed = fixed;
    }

    public final void copyFrom(MenuItem other) {
        this.chars.setLength(0);
        this.chars.append(other.chars.toString());
        // The whole copied text becomes the prefix, so setText then appends after it.
        this.fixed = this.chars.length();
    }

    public final void setText(String text) {
        this.chars.setLength(this.fixed);
        this.chars.append(text);
    }

    /**
     * Only the first '%' is replaced, and with none the same object is returned. For example,
     * "Lives: %" with "3" gives "Lives: 3".
     */
    public final MenuItem format(String value) {
        String text = this.chars.toString();
        int mark = text.indexOf('%');
        if (mark < 0) {
            return this;
        }
        return new MenuItem(text.substring(0, mark) + value + text.substring(mark + 1));
    }

    public final String toString() {
        return this.chars.toString();
    }
}
