package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Big-endian reader over one numbered data entry, the classpath resource "/d/<id>".
public final class PackReader extends DataInputStream {

    // Throws IOException when the entry does not exist; available() counts the entry's bytes left.
    public PackReader(int id) throws IOException {
        // The whole entry is read into memory first, so available() is the exact count of bytes
        // left.
        super(new ByteArrayInputStream(entry(id)));
    }

    private static byte[] entry(int id) throws IOException {
        byte[] b = loadResourceBytes("/d/" + id);
        if (b == null) {
            throw new IOException("no entry " + id);
        }
        return b;
    }

    // The whole entry, or null if it is missing.
    public static byte[] readEntry(int id) {
        return loadResourceBytes("/d/" + id);
    }

    // The entry's leading big-endian int as an Integer (a font's colour for entry 5), or null.
    public static Object readLeadingInt(int id) {
        byte[] b = readEntry(id);
        if (b == null || b.length < 4) {
            return null;
        }
        // Masking stops sign extension. Bytes 00 FF 80 00 give 0x00FF8000.
        return Integer.valueOf((b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF);
    }

    // Reads a classpath resource fully; null if it is missing or unreadable.
    public static byte[] loadResourceBytes(String path) {
        InputStream in = PackReader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[1024];
            int n = 0;
            // The buffer doubles as soon as it fills, so read is never asked for 0 bytes. The loop
            // ends at end of stream.
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0; ) {
                n += r;
                if (n == buf.length) {
                    // Capacity grows 1024, 2048, 4096, and so on.
                    byte[] g = new byte[n << 1];
                    System.arraycopy(buf, 0, g, 0, n);
                    buf = g;
                }
            }
            // The data is copied to its exact length, so the array length equals the resource
            // size.
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (IOException e) {
            // A read error discards any partial data.
            return null;
        } finally {
            try {
                // The stream is closed on every path. A failing close is ignored.
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
