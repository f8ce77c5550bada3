import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the zlib (deflate) form of installed bundle files with the host JVM's inflater; data that is
 * not a whole zlib stream throws IOException, so RmsStore.readAppFile keeps it as it is.
 */
public class Decompressor {
    public static byte[] decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // This is only a first size; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output and no progress: the stream is cut short or wants a preset dictionary
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IOException("Data is not compressed");
                out.write(buf, 0, n);
            }
        } catch (DataFormatException ex) {
            throw new IOException("Data is not compressed: " + ex.getMessage());
        } finally {
            // Frees the inflater's native memory on success and failure alike.
            inflater.end();
        }
        return out.toByteArray();
    }
}
