/*
 * Stores byte arrays in MIDP record stores, one payload per store, kept in the record with the
 * newest ID. Payloads over 1 MiB are split across name+"chunk"+n stores, which readStoreData joins
 * back together. A static list of store names mirrors RecordStore.listRecordStores and is rebuilt
 * after writes and deletes, and the lookups check it. On top of this sit app bundles: saveBundle
 * packs files into "app_<id>_<n>" block stores with an "app_<id>_list" index, and readAppFile
 * reads a file back through that index. A separate "applist" store holds parallel arrays of app
 * names, ids, versions and sizes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Every member is static, so the name list and the app arrays are shared by all callers.
 */
public class RmsStore {
    /**
     * Null means not loaded yet; exists, deleteStore and readStoreData load it on demand, while
     * storeSize expects it to be loaded already.
     */
    public static Vector storeNames;
    /**
     * appNames, appIds, appVersions and appSizes are parallel arrays: the same index describes one
     * app in all four. They are replaced together by loadAppList, saveAppList and clearCaches.
     */
    public static String[] appNames;
    public static int[] appIds;
    public static int[] appVersions;
    public static int[] appSizes;
    public static Hashtable streamCache;
    public static boolean loading = false;

    /**
     * After this, the store name list is rebuilt on its next lazy use. The app arrays stay null
     * until loadAppList or saveAppList runs, so appName returns "" and versionCode returns 5042
     * for id 0 and -1 otherwise.
     */
    public static void clearCaches() {
        storeNames = null;
        appVersions = null;
        appSizes = null;
        appIds = null;
        appNames = null;
    }

    /**
     * Matches by exact case against the cached list and strips only a leading '/'. A chunked value
     * counts as present through its first part. The name must not be empty, because charAt(0) is
     * read first.
     */
    public static boolean exists(String name) {
        if (name.charAt(0) == '/')
            name = name.substring(1);
        if (storeNames == null)
            refreshStoreList();
        if (storeNames.contains(name) || storeNames.contains(name + "chunk0"))
            return true;
        return false;
    }

    // Fills numbered stores with blank data until the requested size is written, or a write
    // fails, then deletes the stores again.
    public static int writeChunked(String name, int remaining, boolean forceChunked) {
        int totalWritten = 0;
        if (remaining > 0) {
            int chunkSize = 50 * 1024;
            // Collects garbage before allocating the zero-filled 50 KiB buffer that every chunk
            // write reuses.
            System.gc();
            byte[] data = new byte[chunkSize];
            // Indexes that already exist are skipped rather than overwritten. Chunk names here are
            // name+index, with no "chunk" infix.
            for (int chunkIdx = 0; remaining > 0; ) {
                String chunkName = name + chunkIdx;
                if (exists(chunkName)) {
                    chunkIdx++;
                    continue;
                }
                int toWrite = remaining > chunkSize ? chunkSize : remaining;
                int result = writeStore(chunkName, data, 0, toWrite, true);
                if (result == 0) {
                    // remaining drops by the full chunkSize even when less is written, so the
                    // final chunk leaves it zero or negative. Such a value at the end means the
                    // whole size was written, and that triggers the cleanup below.
                    remaining -= chunkSize;
                    totalWritten += toWrite;
                    chunkIdx++;
                } else if (chunkSize < 10 * 1024) {
                    forceChunked = true;
                    break;
                } else {
                    chunkSize /= 2;
                }
            }
            data = null;
            System.gc();
        }
        // Deletes name+0, name+1 and so on up to the first missing index, including stores that
        // were already there and were skipped above. deleteStore is called without a refresh, so
        // the stale cached list keeps exists true for each deleted store. One refresh at the end
        // brings the list back in sync.
        if (remaining <= 0 || forceChunked) {
            for (int cleanIdx = 0; ; ) {
                String chunkName = name + cleanIdx;
                cleanIdx++;
                if (!exists(chunkName)) break;
                deleteStore(chunkName, false);
            }
            refreshStoreList();
        }
        // Counts the bytes that were written, even though the cleanup has just deleted them.
        return totalWritten;
    }

    /**
     * Waits at least ms milliseconds by sleeping ms/2 at a time. For example, 100 ms takes two or
     * three 50 ms sleeps. An interrupt ends the wait early and is swallowed.
     */
    public static void pause(int ms) {
        try {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() <= start + ms) {
                Thread.yield();
                Thread.sleep(ms / 2);
            }
        } catch (Exception ignore) {}
    }

    public static boolean deleteStore(String name, boolean doRefresh) {
        try {
            // A null or empty name counts as already deleted.
            if (name == null || name.length() == 0)
                return true;
            if (name.charAt(0) == '/')
                name = name.substring(1);
            int idx = 0;
            if (storeNames == null)
                refreshStoreList();
            // For a chunked value, removes name+"chunk"+0, 1, … up to the first index missing from
            // the cached list. It reports true whatever each removeStore returned. Names are not
            // lowercased here, so callers pass the stored form.
            if (storeNames.contains(name + "chunk0")) {
                while (true) {
                    String chunkName = name + "chunk" + idx;
                    if (!storeNames.contains(chunkName)) break;
                    removeStore(chunkName, false);
                    idx++;
                }
                if (doRefresh)
                    refreshStoreList();
                return true;
            } else {
                return removeStore(name, doRefresh);
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Makes up to three attempts, pausing 100 ms after each exception. A name missing from the
     * cached list counts as success without any delete call.
     */
    public static boolean removeStore(String name, boolean doRefresh) {
        boolean success = false;
        for (int tries = 0; tries < 3; tries++) {
            success = false;
            try {
                if (exists(name))
                    RecordStore.deleteRecordStore(name);
                success = true;
                break;
            } catch (Exception aex) {
                pause(100);
            }
        }
        // One last attempt calls the platform delete directly, without the cached-list check.
        if (!success) {
            try {
                RecordStore.deleteRecordStore(name);
                success = true;
            } catch (Exception ex) {}
        }
        if (doRefresh)
            refreshStoreList();
        return success;
    }

    /**
     * The result codes come from writeRecord: 0 success, 1 already exists without overwrite, 3
     * store full, 4 illegal argument, 5 any other failure.
     */
    public static int writeStore(String name, byte[] data, int offset, int length, boolean overwrite) {
        int result = 5;
        String nameLower = name.toLowerCase();
        if (nameLower.charAt(0) == '/')
            nameLower = nameLower.substring(1);
        // Deleting first removes both the plain and the chunked form of the name, so a value that
        // shrinks below 1 MiB leaves no stale chunks behind.
        if (overwrite) {
            deleteStore(nameLower, true);
        }
        int recordSize = 1024 * 1024;
        // Data larger than 1 MiB is split into name+"chunk"+n stores of at most 1 MiB each. If any
        // part fails, every part written so far is deleted; a first part that exists already
        // (code 1) leaves the store as it is.
        if (length > recordSize) {
            int idx = 0;
            int totalWritten = 0;
            // For a length of 2.5 MiB, this writes chunk0 and chunk1 with 1 MiB each and chunk2
            // with the last 0.5 MiB.
            while (totalWritten < length) {
                String chunkName = nameLower + "chunk" + idx;
                int toWrite = recordSize;
                if (length - totalWritten < recordSize)
                    toWrite = length - totalWritten;
                // Chunk parts are written without overwrite, so a leftover part with the same name
                // stops the write with code 1.
                result = writeRecord(chunkName, data, offset + totalWritten, toWrite, false);
                if (result != 0) {
                    if (idx > 0 || result != 1)
                        deleteStore(nameLower, true);
                    return result;
                }
                totalWritten += toWrite;
                idx++;
            }
            return result;
        } else {
            result = writeRecord(nameLower, data, offset, length, overwrite);
        }
        return result;
    }

    public static int writeRecord(String nameIn, byte[] data, int offset, int length, boolean overwrite) {
        String nameFixed = nameIn.toLowerCase();
        if (nameFixed.charAt(0) == '/')
            nameFixed = nameFixed.substring(1);
        // An existing store is either refused with code 1 or deleted, including its chunks, before
        // it is recreated.
        if (exists(nameFixed)) {
            if (!overwrite)
                return 1;
            deleteStore(nameFixed, false);
        }
        int i = 0;
        int result = 5;
        RecordStore rs = null;
        // Retries only generic failures, up to five attempts, closing the store and pausing 100 ms
        // between them. A full store (3) and an illegal argument (4) stop at once, since retrying
        // would not change them.
        while (i < 5) {
            try {
                rs = RecordStore.openRecordStore(nameFixed, true);
                // Replaces the record with the newest assigned ID instead of appending, so each
                // store keeps a single payload record that readRecord and storeSize can find the
                // same way.
                if (rs.getNumRecords() > 0)
                    rs.setRecord(rs.getNextRecordID() - 1, data, offset, length);
                else
                    rs.addRecord(data, offset, length);
                result = 0;
            } catch (RecordStoreFullException ex) {
                result = 3;
            } catch (IllegalArgumentException ex) {
                result = 4;
            } catch (Exception ex) {
                result = 5;
            }
            if (result == 0 || result == 3 || result == 4)
                break;
            try {
                if (rs != null)
                    rs.closeRecordStore();
                rs = null;
            } catch (Exception ignore) {}
            pause(100);
            i++;
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
            rs = null;
        } catch (Exception ignore) {}
        // Refreshes so that exists sees the newly created store. This also drops streamCache.
        refreshStoreList();
        return result;
    }

    public static void clearStreamCache() {
        streamCache = null;
    }

    /**
     * Loads the whole value into memory and returns null when neither a plain nor a chunked store
     * exists.
     */
    public static InputStream openStream(String name) {
        byte[] data = readStoreData(name);
        if (data == null)
            return null;
        return new ByteArrayInputStream(data);
    }

    public static void refreshStoreList() {
        clearStreamCache();
        storeNames = new Vector();
        // listRecordStores returns null when no stores exist, which leaves an empty list rather
        // than null.
        String[] names = RecordStore.listRecordStores();
        if (names != null)
            for (int i = 0; i < names.length; i++)
                storeNames.addElement(names[i]);
    }

    /**
     * Reports the byte length of the newest record of a plain store. Chunked names, unlisted names
     * and any error give 0.
     */
    public static int storeSize(String name) {
        int size = 0;
        if (name.charAt(0) == '/')
            name = name.substring(1);
        if (!storeNames.contains(name))
            return 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            int id = rs.getNextRecordID() - 1;
            byte[] data = rs.getRecord(id);
            size = data.length;
            rs.closeRecordStore();
            rs = null;
        } catch (Exception ignore) {}
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ignore) {}
        return size;
    }

    public static byte[] readStoreData(String name) {
        String nameLower = name.toLowerCase();
        if (nameLower.charAt(0) == '/')
            nameLower = nameLower.substring(1);
        int idx = 0;
        if (storeNames == null)
            refreshStoreList();
        // Joins name+"chunk"+0, 1, … in order up to the first missing index. For example, three
        // parts of 1 MiB, 1 MiB and 0.5 MiB come back as one 2.5 MiB array. An unreadable part
        // makes the whole read return null.
        if (storeNames.contains(nameLower + "chunk0")) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (true) {
                String chunkName = nameLower + "chunk" + idx;
                if (!storeNames.contains(chunkName)) break;
                byte[] part = readRecord(chunkName);
                if (part == null) return null;
                try {
                    baos.write(part);
                    idx++;
                } catch (Exception ex) {
                    System.err.println("LoadFromRMS: unknown error");
                    return null;
                }
            }
            byte[] assembled = baos.toByteArray();
            return assembled;
        } else if (storeNames.contains(nameLower)) {
            return readRecord(nameLower);
        }
        return null;
    }

    /**
     * Returns the record with the newest ID, or null on any exception, and closes the store on
     * both paths.
     */
    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            int id = rs.getNextRecordID() - 1;
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            rs = null;
            return data;
        } catch (Exception ignore) {}
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * For example, id 7 gives "app_7_". Block stores append a number, and the index store appends
     * "list".
     */
    public static String appPrefix(int id) {
        return "app_" + id + "_";
    }

    /**
     * Linear search. An empty string means "not listed", and removeApp relies on this.
     */
    public static String appName(int id) {
        if (appIds == null)
            return "";
        for (int i = 0; i < appIds.length; i++) {
            if (appIds[i] == id)
                return appNames[i];
        }
        return "";
    }

    /**
     * Splits the code into three decimal groups of three digits. For example, 5042 gives level 42,
     * smallPhase 5 and bigPhase 0, which yields "0.5.42".
     */
    public static String versionString(int id) {
        int v = versionCode(id);
        int level = v % 1000;
        int smallPhase = (v / 1000) % 1000;
        int bigPhase = ((v / 1000) / 1000) % 1000;
        return bigPhase + "." + smallPhase + "." + level;
    }

    /**
     * With no list loaded or no match, id 0 yields 5042 and every other id yields -1.
     */
    public static int versionCode(int id) {
        if (appVersions == null)
            return id == 0 ? 5042 : -1;
        for (int i = 0; i < appVersions.length; i++) {
            if (appIds[i] == id) {
                return appVersions[i];
            }
        }
        return id == 0 ? 5042 : -1;
    }

    /**
     * Returns -1 when no list is loaded or the id is not listed. The null check on appVersions
     * covers appSizes, because the arrays are always set together.
     */
    public static int appSize(int id) {
        if (appVersions == null)
            return -1;
        for (int i = 0; i < appSizes.length; i++) {
            if (appIds[i] == id)
                return appSizes[i];
        }
        return -1;
    }

    /**
     * Clearing the arrays first means that a missing "applist" store leaves the app list empty.
     */
    public static void loadAppList() {
        appNames = null;
        appIds = null;
        appVersions = null;
        appSizes = null;
        try {
            InputStream is = RmsStore.openStream("applist");
            if (is == null)
                return;
            int ver = DataUtil.readInt(is);
            // Only format version 0 is read. Any other version wipes the stores through
            // purgeStores, whose own call back into this method then finds no "applist" and
            // returns.
            if (ver != 0) {
                purgeStores();
                return;
            }
            int count = DataUtil.readInt(is);
            // Each entry needs at least the 12 bytes of its three ints, so a count above
            // available/12 is rejected. For example, 120 remaining bytes allow at most 10 entries.
            if (count < 0 || count > is.available() / 12)
                throw new IOException("Invalid app count: " + count);
            appNames = new String[count];
            appIds = new int[count];
            appVersions = new int[count];
            appSizes = new int[count];
            for (int i = 0; i < count; i++) {
                appNames[i] = DataUtil.readString(is, 2, 1);
                appIds[i] = DataUtil.readInt(is);
                appVersions[i] = DataUtil.readInt(is);
                appSizes[i] = DataUtil.readInt(is);
            }
            is.close();
            is = null;
        } catch (Exception ex) {
            Engine.reportError(20000, "App list cache is broken:\n" + ex.toString());
            purgeStores();
        }
    }

    /**
     * Writes the layout that loadAppList reads: int version 0, int count, and then per app a
     * string followed by id, version and size as ints. All four arrays need at least names.length
     * entries.
     */
    public static boolean saveAppList(String[] names, int[] ids, int[] versions, int[] sizes) {
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        int version = 0;
        DataUtil.writeInt(baout, version);
        int count = names.length;
        DataUtil.writeInt(baout, count);
        for (int i = 0; i < count; i++) {
            DataUtil.writeString(baout, names[i], 2, 1);
            DataUtil.writeInt(baout, ids[i]);
            DataUtil.writeInt(baout, versions[i]);
            DataUtil.writeInt(baout, sizes[i]);
        }
        // The in-memory arrays are replaced before the store is written, so they already hold the
        // new list even when the write fails and false is returned.
        appNames = names;
        appIds = ids;
        appVersions = versions;
        appSizes = sizes;
        byte[] data = baout.toByteArray();
        baout = null;
        int result = writeStore("applist", data, 0, data.length, true);
        if (result != 0)
            return false;
        return true;
    }

    public static boolean removeApp(int project) {
        String prefix = appPrefix(project);
        // An unlisted app only has its stores deleted, and the list is left as it is.
        if (appName(project).length() == 0) {
            removeAppStores(prefix);
            return true;
        }
        String[] oldNames = appNames;
        int[] oldIds = appIds;
        int[] oldVersions = appVersions;
        int[] oldSizes = appSizes;
        // The new arrays are one entry shorter, which requires the id to appear exactly once in
        // appIds.
        String[] newNames = new String[oldNames.length - 1];
        int[] newIds = new int[oldIds.length - 1];
        int[] newVersions = new int[oldIds.length - 1];
        int[] newSizes = new int[oldIds.length - 1];
        for (int i = 0, k = 0; i < oldIds.length; i++) {
            if (oldIds[i] != project) {
                newNames[k] = oldNames[i];
                newIds[k] = oldIds[i];
                newVersions[k] = oldVersions[i];
                newSizes[k] = oldSizes[i];
                k++;
            }
        }
        // The stores are deleted before the shortened list is saved.
        deleteStore("C4M" + project, false);
        removeAppStores(prefix);
        if (!saveAppList(newNames, newIds, newVersions, newSizes)) return false;
        return true;
    }

    /**
     * Sums storeSize over app_<id>_0, _1, … up to the first missing index. A block stored in
     * chunks adds 0, because storeSize does not follow chunks.
     */
    public static int totalSize(int project) {
        int size = 0;
        String prefix = appPrefix(project);
        int idx = 0;
        while (true) {
            String entry = prefix + idx;
            if (!exists(entry)) break;
            size += storeSize(entry);
            idx++;
        }
        return size;
    }

    public static boolean addApp(int project, String name, int version, int sz, byte[] data, int offset, int length) {
        // Removing first keeps each id listed once. The new entry is then appended to the arrays
        // as they stand after that removal.
        removeApp(project);
        String prefix = appPrefix(project);
        String[] oldNames = appNames;
        int[] oldIds = appIds;
        int[] oldVersions = appVersions;
        int[] oldSizes = appSizes;
        int oldLen = 0;
        if (oldIds != null) oldLen = oldNames.length;
        String[] newNames = new String[oldLen + 1];
        int[] newIds = new int[oldLen + 1];
        int[] newVersions = new int[oldLen + 1];
        int[] newSizes = new int[oldLen + 1];
        for (int i = 0; i < oldLen; i++) {
            newNames[i] = oldNames[i];
            newIds[i] = oldIds[i];
            newVersions[i] = oldVersions[i];
            newSizes[i] = oldSizes[i];
        }
        newNames[oldLen] = name;
        newIds[oldLen] = project;
        newVersions[oldLen] = version;
        newSizes[oldLen] = sz;
        // The bundle is stored before the list. If the list cannot be saved, the new block stores
        // are deleted again. Either way, the previous copy of the app is already gone.
        boolean ok = saveBundle(prefix, data, offset, length);
        if (ok) {
            boolean appListOK = saveAppList(newNames, newIds, newVersions, newSizes);
            if (!appListOK) {
                removeAppStores(prefix);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns the byte length of the file as readAppFile returns it, that is, after any
     * decompression, and 0 when the file is missing.
     */
    public static int getContentLength(int project, String filename) {
        int count = 0;
        byte[] bytes = getContent(project, filename);
        if (bytes == null) return 0;
        InputStream is = new ByteArrayInputStream(bytes);
        if (is == null) return 0;
        try {
            count = is.available();
            if (count != 0) return count;
            while (true) {
                long skipped = is.skip(1024L);
                if (skipped <= 0L) break;
                count = (int) (count + skipped);
            }
            is.close();
        } catch (IOException aex) {
            return 0;
        }
        return count;
    }

    public static byte[] getContent(int project, String filename) {
        return readAppFile(project, filename);
    }

    public static byte[] readAppFile(int project, String filename) {
        // Lowercases the name, drops a leading "/snd", and ensures a leading '/'. For example,
        // "/SND/Boom.wav" becomes "/boom.wav".
        String fileLower = filename.toLowerCase();
        String prefix = appPrefix(project);
        if (fileLower.startsWith("/snd"))
            fileLower = fileLower.substring(4);
        if (!fileLower.startsWith("/"))
            fileLower = "/" + fileLower;
        try {
            InputStream is = openStream(prefix + "list");
            if (is == null) return null;
            // Reads the index layout that saveBundle writes: int count, then per file a name
            // followed by block index, offset and size as ints.
            int count = DataUtil.readInt(is);
            int i = 0;
            while (i < count) {
                String name = DataUtil.readString(is, 1, 1);
                name = "/" + name.toLowerCase();
                if (name.compareTo(fileLower) == 0) {
                    int index = DataUtil.readInt(is);
                    int offset = DataUtil.readInt(is);
                    int size = DataUtil.readInt(is);
                    if (size <= 0 || offset < 0) return null;
                    String partName = prefix + index;
                    byte[] result = null;
                    is = null;
                    is = openStream(partName);
                    if (is == null) return null;
                    is.skip(offset);
                    byte[] got = new byte[size];
                    int haveSoFar = is.read(got, 0, size);
                    if (haveSoFar < 0) haveSoFar = 0;
                    try { is.close(); } catch (Exception ignore) {}
                    is = null;
                    result = got;
                    // A file longer than the rest of its block continues from the start of blocks
                    // index+1, index+2 and so on. For example, size 100 with 60 bytes left takes
                    // the remaining 40 from the next block. A missing or empty block returns null.
                    if (haveSoFar < size) {
                        // The file continues in the following block stores
                        int got2 = haveSoFar;
                        while (got2 < size) {
                            index++;
                            byte[] extra = readStoreData(prefix + index);
                            if (extra == null || extra.length == 0) return null;
                            int add = extra.length;
                            int needNow = size - got2;
                            if (add < needNow) needNow = add;
                            System.arraycopy(extra, 0, result, got2, needNow);
                            got2 += needNow;
                        }
                    }
                    int gzipPos = fileLower.indexOf(".gz");
                    int mp3Pos = fileLower.indexOf(".mp3");
                    // Names containing ".gz" or ".mp3", and data starting with the four fixed
                    // bytes checked next, are returned without decompression.
                    if (gzipPos != -1 || mp3Pos != -1) return result;
                    if (result[0] == -119 && result[1] == 80 && result[2] == 78 && result[3] == 71) return result;
                    byte[] decompressed = null;
                    // Other data goes through Decompressor. If it throws an IOException or returns
                    // null, the stored bytes are returned as they are.
                    try {
                        decompressed = Decompressor.decompress(result);
                    } catch (IOException e) {
                        decompressed = result;
                    }
                    if (decompressed == null) return result;
                    return decompressed;
                } else {
                    // Skips the three ints of a non-matching entry, because its name has already
                    // been read.
                    is.skip(12L);
                    i++;
                }
            }
            if (is != null) is.close();
            is = null;
            return null;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Deletes the index, the "reg" store and the blocks 0, 1, … up to the first gap, all against
     * the cached list. The list is then refreshed once at the end.
     */
    public static void removeAppStores(String prefix) {
        int i = 0;
        deleteStore(prefix + "list", false);
        deleteStore(prefix + "reg", false);
        while (true) {
            String name = prefix + i;
            if (!exists(name)) break;
            deleteStore(name, false);
            i++;
        }
        refreshStoreList();
    }

    /**
     * The input starts with a short count and then count header entries, each a name followed by
     * offset and size as ints. Files are copied into blocks of about 64000 bytes, and the index is
     * written last.
     */
    public static boolean saveBundle(String prefix, byte[] data, int offset, int length) {
        int maxSize = 64000;
        InputStream is = new ByteArrayInputStream(data, offset, length);
        if (is == null) return false;
        int count = DataUtil.readShort(is);
        if (count < 0) return false;
        ByteArrayInputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] fileOffsets = new int[count];
        int[] fileSizes = new int[count];
        int[] fileIndices = new int[count];
        String[] fileNames = new String[count];
        Vector toClean = new Vector();
        int blockIdx = 0;
        int totalSize = 0;
        int offsetInBlock = 0;
        boolean success = true;
        for (int i = 0; i < count; i++) {
            in = new ByteArrayInputStream(data, offset, length);
            int ver = DataUtil.readShort(in);
            int fileSize = 0;
            int fileOffset = 0;
            String fileName = "";
            int headerSize = 2;
            for (int j = 0; j < i + 1; j++) {
                fileName = DataUtil.readString(in, 1, 1);
                fileOffset = DataUtil.readInt(in);
                fileSize = DataUtil.readInt(in);
                // headerSize counts each entry read so far as its name length plus one byte plus
                // two ints. pos is therefore measured from the end of entry i. For example, at i=0
                // with name "a" and offset 30, headerSize = 2+1+1+8 = 12 and pos = 42.
                headerSize += fileName.length() + 1 + 4 + 4;
            }
            int pos = headerSize + fileOffset;
            // Size of the next entry decides whether the current block is flushed
            String hdrName = DataUtil.readString(in, 1, 1);
            hdrName = null;
            int hdrOffset = DataUtil.readInt(in);
            int hdrSize = DataUtil.readInt(in);
            try { in.close(); } catch (Exception ignore) {}
            in = null;
            // Rejects negative values and any file that would extend past the end of the input.
            if (fileOffset < 0 || fileSize < 0 || pos < 0 || pos > length - fileSize) {
                success = false;
                break;
            }
            try {
                out.write(data, offset + pos, fileSize);
            } catch (Exception ex) {
                success = false;
                break;
            }
            // Records where the file sits in the block store about to be written. This is the
            // offset that readAppFile later skips to.
            fileOffsets[i] = totalSize;
            fileIndices[i] = blockIdx;
            fileSizes[i] = fileSize;
            fileNames[i] = fileName;
            totalSize += fileSize;
            // Flushes the block when the next entry would push it past 64000 bytes, or after the
            // last file. For example, with 40000 bytes buffered and a next file of 30000 bytes,
            // 70000 > 64000, so the block is flushed. A single large file still fills its block
            // alone.
            if (totalSize + hdrSize > maxSize || i == count - 1) {
                byte[] chunk = out.toByteArray();
                String chunkName = prefix + blockIdx;
                // The name is recorded before the write, so a failed write is deleted by the
                // cleanup below.
                toClean.addElement(chunkName);
                int writeResult = writeStore(chunkName, chunk, 0, chunk.length, true);
                chunk = null;
                if (writeResult != 0) {
                    success = false;
                    break;
                }
                blockIdx++;
                totalSize = 0;
                out = new ByteArrayOutputStream();
            }
        }
        // With count 0 the loop never runs, so `in` is still null and the close throws. The catch
        // absorbs this, and the list is written with a count of 0.
        try { in.close(); } catch (Exception ignore) {}
        in = null;
        if (success) {
            String listName = prefix + "list";
            ByteArrayOutputStream listOut = new ByteArrayOutputStream();
            DataUtil.writeInt(listOut, count);
            for (int i = 0; i < count; i++) {
                DataUtil.writeString(listOut, fileNames[i], 1, 1);
                DataUtil.writeInt(listOut, fileIndices[i]);
                DataUtil.writeInt(listOut, fileOffsets[i]);
                DataUtil.writeInt(listOut, fileSizes[i]);
            }
            byte[] listBytes = listOut.toByteArray();
            int result = writeStore(listName, listBytes, 0, listBytes.length, true);
            if (result != 0) {
                success = false;
                toClean.addElement(listName);
            }
        }
        // On any failure, deletes every block written so far and, if its write failed, the index
        // store, so that no partial bundle remains.
        if (!success) {
            for (int i = 0; i < toClean.size(); i++) {
                String delName = (String) toClean.elementAt(i);
                deleteStore(delName, false);
                delName = null;
            }
            refreshStoreList();
        }
        return success;
    }

    /**
     * Deletes every store whose name does not contain "IA" or "purchaseSave", matched with case.
     * It then reloads the app list, which finds no "applist" store and leaves the arrays null.
     */
    public static void purgeStores() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) return;
        for (int i = 0; i < stores.length; i++) {
            String nm = stores[i];
            if (nm.indexOf("IA") != -1 || nm.indexOf("purchaseSave") != -1) continue;
            deleteStore(nm, false);
        }
        refreshStoreList();
        loadAppList();
    }
}
