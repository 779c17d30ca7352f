/*
 * Loads class-path resources, either by index into SoundResourceTable.FILE_PATHS for binary data
 * or by path for UTF-8 text, which lines() splits into trimmed lines.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class ResourceSource {

    public final InputStream openStream(int id) {
        return "".getClass().getResourceAsStream(SoundResourceTable.FILE_PATHS[id]);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;
        // Stops when read returns 0 or -1, then closes the stream; an IOException from read
        // propagates to the caller.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /** The non-empty lines of a text, trimmed. */
    static String[] lines(String text) {
        Vector found = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim() also drops a trailing '\r', so CRLF text gives the same lines.
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                found.addElement(line);
            }
            start = end + 1;
        }
        String[] lines = new String[found.size()];
        found.copyInto(lines);
        return lines;
    }

    static String readText(String path) {
        try {
            InputStream in = "".getClass().getResourceAsStream(path);
            if (in != null) {
                return new String(readAll(in), "UTF-8");
            }
        } catch (IOException e) {
        }
        // Null stands for a missing resource or a failed read.
        return null;
    }
}
