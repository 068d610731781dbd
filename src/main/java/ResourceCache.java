import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A pack of named entries. The pack is a folder of the jar: the pack "/co" holds the entry
 * "/var.s" as the resource "/co/var.s". Entries are read when asked for, so there is nothing to
 * load ahead.
 */
public final class ResourceCache {
    private final String pack;

    public ResourceCache(String pack) {
        this.pack = pack;
    }

    /** 0 when the pack holds the entry, -1 when it does not. */
    public int findEntry(String name) {
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        close(in);
        return 0;
    }

    /** The entry's bytes, or null when the pack does not hold it. */
    public byte[] readBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** The entry as UTF-8 text, or null when the pack does not hold it. */
    public String readText(String name) {
        byte[] data = readBytes(name);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Entries are read on demand from the jar, so loading has nothing left to do. */
    public void load() {
    }

    private InputStream open(String name) {
        return getClass().getResourceAsStream(pack + name);
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
