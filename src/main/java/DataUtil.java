import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian numbers and length-prefixed strings of RmsStore's stores. A string is a count of chars in
 * lengthBytes bytes, then each char in bytesPerChar bytes, so a 1-byte length and 1-byte chars take the
 * name's length + 1 bytes. Reads past the end of the stream see 0xFF bytes instead of throwing:
 * saveBundle reads one header entry beyond the last.
 */
public class DataUtil {
    private static int readNumber(InputStream in, int bytes) {
        int value = 0;
        try {
            for (int i = 0; i < bytes; i++)
                value = (value << 8) | (in.read() & 0xFF);
        } catch (IOException ignore) {}
        return value;
    }

    private static void writeNumber(ByteArrayOutputStream out, int value, int bytes) {
        // write keeps only the low 8 bits, so a value wider than the field is cut: 300 in 1 byte
        // writes 44.
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
            out.write(value >>> shift);
    }

    public static int readInt(InputStream in) {
        return readNumber(in, 4);
    }

    public static int readShort(InputStream in) {
        // The cast sign-extends, so FF FE reads as -2.
        return (short) readNumber(in, 2);
    }

    public static String readString(InputStream in, int lengthBytes, int bytesPerChar) {
        // Past the end the length reads as all ones, for example 255 with a 1-byte length.
        int length = readNumber(in, lengthBytes);
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            sb.append((char) readNumber(in, bytesPerChar));
        return sb.toString();
    }

    public static void writeInt(ByteArrayOutputStream out, int value) {
        writeNumber(out, value, 4);
    }

    public static void writeString(ByteArrayOutputStream out, String s, int lengthBytes, int bytesPerChar) {
        writeNumber(out, s.length(), lengthBytes);
        for (int i = 0; i < s.length(); i++)
            writeNumber(out, s.charAt(i), bytesPerChar);
    }
}
