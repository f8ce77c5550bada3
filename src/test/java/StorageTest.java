import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Installed games and large stores in MicroEmulator's memory RMS, through RmsStore, DataUtil and Decompressor. */
public class StorageTest {
    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorSupport.init();
    }

    private static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // 64 spare bytes so one deflate call holds output that does not shrink.
        byte[] buf = new byte[raw.length + 64];
        int n = deflater.deflate(buf);
        deflater.end();
        return Arrays.copyOf(buf, n);
    }

    // Bundle layout read by RmsStore.saveBundle: short count; per file a name with a 1-byte length,
    // an offset and the size; then the files. saveBundle counts a file's offset from the end of the
    // file's own entry. Written here with DataOutputStream, not DataUtil, so the test checks DataUtil's
    // layout. The bundle starts at offset 3 of the returned array.
    static byte[] bundle(String[] names, byte[]... files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Filler, so the bundle starts at offset 3, as addApp is told.
        out.write(new byte[] {9, 9, 9});
        out.writeShort(names.length);
        // Starts at the size of all entries (name length + 9 each); entry i subtracts its own,
        // giving entries after i plus files before i. Names "a" and "bb" with files of 5 and 7
        // bytes: offsets 11 and 5.
        int offset = 0;
        for (String name : names)
            offset += name.length() + 9;
        for (int i = 0; i < names.length; i++) {
            offset -= names[i].length() + 9;
            // One length byte, so a name holds at most 255 characters.
            out.writeByte(names[i].length());
            out.writeBytes(names[i]);
            out.writeInt(offset);
            out.writeInt(files[i].length);
            offset += files[i].length;
        }
        for (byte[] file : files)
            out.write(file);
        return bytes.toByteArray();
    }

    @Test(timeout = 10000)
    public void bundleIsInstalledListedReadAndRemoved() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++)
            text.append("line ").append(i).append('\n');
        byte[] script = text.toString().getBytes("ISO-8859-1");
        byte[] packed = deflate(script);
        // A PNG bigger than a 64000-byte block, so each file lands in a block store of its own
        byte[] png = new byte[70000];
        System.arraycopy(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, png, 0, 8);
        // Files the inflater rejects are read as they are: no zlib header, a zlib stream cut short
        byte[] plain = "not compressed".getBytes("ISO-8859-1");
        byte[] cut = Arrays.copyOf(packed, packed.length / 2);
        byte[] data = bundle(new String[] {"script.bin", "Pic.png", "notes.txt", "cut.bin"},
                new byte[][] {packed, png, plain, cut});

        assertTrue(RmsStore.addApp(7, "Demo", 1002003, 4321, data, 3, data.length - 3));
        // Clearing the caches makes the checks below read the stored list.
        RmsStore.clearCaches();
        RmsStore.loadAppList();
        assertEquals("Demo", RmsStore.appName(7));
        assertEquals(1002003, RmsStore.versionCode(7));
        // Version code 1002003 reads as 1.2.3.
        assertEquals("1.2.3", RmsStore.versionString(7));
        assertTrue(RmsStore.exists("app_7_2"));

        assertArrayEquals(script, RmsStore.readAppFile(7, "script.bin"));
        // Lookups ignore a leading path and letter case.
        assertArrayEquals(png, RmsStore.readAppFile(7, "/Pic.PNG"));
        assertArrayEquals(plain, RmsStore.readAppFile(7, "/snd/notes.txt"));
        assertArrayEquals(cut, RmsStore.readAppFile(7, "cut.bin"));
        assertNull(RmsStore.readAppFile(7, "missing.bin"));
        // The content length is the inflated size; totalSize sums the stored sizes.
        assertEquals(script.length, RmsStore.getContentLength(7, "script.bin"));
        assertEquals(packed.length + png.length + plain.length + cut.length, RmsStore.totalSize(7));

        assertTrue(RmsStore.removeApp(7));
        RmsStore.clearCaches();
        RmsStore.loadAppList();
        // A removed app's name is "", not null.
        assertEquals("", RmsStore.appName(7));
        assertNull(RmsStore.readAppFile(7, "script.bin"));
        assertEquals(0, RmsStore.totalSize(7));
    }

    @Test(timeout = 10000)
    public void bundleShorterThanTheEntryReadPastItsLastFileInstalls() throws IOException {
        // saveBundle reads one header entry past the last; here that read runs off the end of the data
        byte[] tiny = "tiny file".getBytes("ISO-8859-1");
        byte[] data = bundle(new String[] {"a.txt"}, new byte[][] {tiny});
        assertTrue(RmsStore.addApp(8, "Tiny", 1, 1, data, 3, data.length - 3));
        assertArrayEquals(tiny, RmsStore.readAppFile(8, "a.txt"));
        assertTrue(RmsStore.removeApp(8));
    }

    @Test(timeout = 10000)
    public void storeOverOneMegabyteIsWrittenInChunks() {
        // 1.5 MiB, which needs two chunks; the pattern makes the chunks differ, so a misplaced
        // chunk fails the compare.
        byte[] big = new byte[1536 * 1024];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i * 31 + (i >> 10));
        // The second write replaces the chunks of the first
        assertEquals(0, RmsStore.writeStore("/BigStore", new byte[1200 * 1024], 0, 1200 * 1024, true));
        assertEquals(0, RmsStore.writeStore("/BigStore", big, 0, big.length, true));
        // Store names are written lower-case and without the leading slash.
        assertTrue(RmsStore.exists("bigstorechunk1"));
        assertFalse(RmsStore.exists("bigstorechunk2"));
        assertArrayEquals(big, RmsStore.readStoreData("bigstore"));
        // without overwrite the chunks stay as they are
        assertEquals(1, RmsStore.writeStore("/BigStore", new byte[1200 * 1024], 0, 1200 * 1024, false));
        assertArrayEquals(big, RmsStore.readStoreData("bigstore"));
        assertTrue(RmsStore.deleteStore("bigstore", true));
        assertFalse(RmsStore.exists("bigstore"));
        // a blank fill of two whole chunks is deleted again
        assertEquals(100 * 1024, RmsStore.writeChunked("probe", 100 * 1024, false));
        assertFalse(RmsStore.exists("probe0"));
    }

    @Test(timeout = 10000)
    public void brokenAppListIsPurged() throws Exception {
        // Format version 0, then an app count far beyond what the remaining bytes can hold
        byte[] garbage = {0, 0, 0, 0, 0x7f, 1, 2, 3, 5, 5, 5};
        assertEquals(0, RmsStore.writeStore("applist", garbage, 0, garbage.length, true));
        assertEquals(0, RmsStore.writeStore("leftover", garbage, 0, garbage.length, true));
        // A store outside the app list that the purge must keep.
        RecordStore kept = RecordStore.openRecordStore("IAsave", true);
        kept.addRecord(garbage, 0, 1);
        kept.closeRecordStore();

        RmsStore.loadAppList();
        assertNull(RmsStore.appIds);
        assertFalse(RmsStore.exists("applist"));
        assertFalse(RmsStore.exists("leftover"));
        assertTrue(RmsStore.exists("IAsave"));
        assertTrue(Engine.showError);
        assertTrue(Engine.errorText.startsWith("App list cache is broken"));
    }
}
