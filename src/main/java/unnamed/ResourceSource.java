package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ResourceSource {

    public final InputStream openStream(int id) {
        return "".getClass().getResourceAsStream(SoundResourceTable.FILE_PATHS[id]);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    static String readText(String path) {
        try {
            InputStream in = "".getClass().getResourceAsStream(path);
            if (in != null) {
                return new String(readAll(in), "UTF-8");
            }
        } catch (IOException e) {
        }
        return null;
    }
}
