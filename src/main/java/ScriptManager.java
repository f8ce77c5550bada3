/*
 * Loads a compiled script image into static tables, keeps script objects and packed arrays in a
 * word-addressed Heap, and runs interpreter instances each frame. loadScript parses the image and
 * then calls initMemory, which sizes the Heap, the object table and the command queue. initEngine
 * then runs a scratch interpreter to obtain the default owner id. Each runFrame calls
 * updatePending, which writes engine state into script fields, flushes queued commands through the
 * scratch interpreter, and compacts and re-sorts the object list; it then executes every active
 * interpreter in ascending priority. Every Heap block starts with a header word: a class index for
 * objects, or count and element size for arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

class ScriptManager {

    // number of frames run so far; incremented at the end of every runFrame
    public static int frameCount = 0;

    /**
     * Handle of the block of memoryBase words allocated first by initMemory.
     */
    public static int baseHandle;

    /**
     * Heap.data position of the base block, cached from Heap.offsets when it is allocated.
     */
    public static int baseOffset;

    /**
     * Raw bytecode read from the end of the script image; method code offsets point into it.
     */
    public static byte[] code;

    /**
     * Flat list of queued commands, each laid out as argCount, the arguments, callIndex, owner, so
     * one entry takes argCount + 3 ints.
     */
    public static int[] commandQueue;

    /**
     * Number of ints used in commandQueue, not the number of entries.
     */
    public static int queueSize;

    /**
     * Set whenever slot order may no longer be ascending by priority; updatePending clears it
     * after sorting.
     */
    public static boolean sortNeeded;

    /**
     * Set when a slot other than the last was nulled by removeObject; updatePending then fills the
     * holes.
     */
    public static boolean removalNeeded;

    /**
     * Set by spawnObject so that updatePending activates the newly added, still inactive
     * interpreters.
     */
    public static boolean refreshNeeded;

    /**
     * Slots in use in objects; until updatePending compacts them, some of them may be null.
     */
    public static int objectCount;

    /**
     * Interpreters run by runFrame, in ascending priority once sorted.
     */
    public static CommandInterpreter[] objects;

    /**
     * Id left on the scratch interpreter's stack by the run in initEngine; used for owner -1 and
     * when setCurrentId gets 0.
     */
    public static int defaultId;

    /**
     * Owner id written into each queued start, stop, callback and pointer entry.
     */
    public static int currentId;

    /**
     * Stack size of scratchObject; flushQueue rebuilds the scratch interpreter when its stack
     * length no longer matches.
     */
    public static int scratchCapacity;

    /**
     * True for script version 1.2, false for 0.3; it selects how class records and call targets
     * are read.
     */
    public static boolean newFormat;

    /**
     * Shared interpreter that runs the initial script and every queued command; each command
     * overwrites its stack from index 0.
     */
    public static CommandInterpreter scratchObject;

    /**
     * Cached contents of the array file, read on first use by loadArray and dropped again by
     * initMemory, initEngine and release.
     */
    public static byte[] arrayData;

    public static int versionMinor;

    public static int versionMajor;

    /**
     * Size in words of the base block; initMemory also adds it to the Heap size.
     */
    public static int memoryBase;

    /**
     * Passed by initEngine as the second constructor argument of the scratch interpreter, the
     * position where spawnObject passes a method's code offset.
     */
    public static int initialBufferSize;

    /**
     * Class records indexed from 1; slot 0 stays null and index 0 ends the parent chain walked by
     * findClassDepth.
     */
    public static CodeBlock[] classInfos;

    // contains all strings used inside game *stripped*, meaning they aren't
    // null-terminated. if you want to get a string, use
    // readString(idx) with idx beeing the index in the array
    // the first character of such a "string" is the length of it
    // (characters), the next the actual string
    public static char[] strings;

    /**
     * Indexed from 1 by the same class index stored in an object's header word; each entry's
     * vtable maps slots to method indices.
     */
    public static CodeBlock[] typeInfos;

    /**
     * Method records indexed from 1, holding code offset, local count and two single-byte
     * attributes.
     */
    public static CodeBlock[] methods;

    /**
     * Per call index: either a vtable slot (upper 16 bits zero) or a table index in the upper half
     * and a 1-based entry index in the lower half, as decoded by executeCommand.
     */
    public static int[] callTargets;

    /**
     * Word offsets of script fields, looked up by fixed positions such as 16, 17, 30 to 41.
     */
    public static int[] fieldOffsets;

    /**
     * Each entry is a char array ending with one '|' that getPooledString strips.
     */
    public static char[][] stringPool;

    /**
     * setPooledString sets a slot's entry to -1 whenever it stores a new string.
     */
    public static short[] stringSlots;

    public static short[] shortPool;

    public static byte[] bytePool;

    public static byte[][] byteArrays;

    /**
     * Reused by readString so the one special case does not allocate a new buffer each call.
     */
    private static final StringBuffer sharedBuffer;

    /**
     * Clears counters and flags only; the tables, heap and queue stay allocated.
     */
    public static void reset() {
        System.err.println("RMCManager.create()");

        frameCount = 0;

        sortNeeded = false;

        removalNeeded = false;

        refreshNeeded = false;

        objectCount = 0;
    }

    public static void release() { // destroy

        System.err.println("RMCManager.destroy()");

        code = null;

        objects = null;

        classInfos = null;

        strings = null;

        typeInfos = null;

        methods = null;

        callTargets = null;

        fieldOffsets = null;

        commandQueue = null;

        byteArrays = null;

        arrayData = null;

        // Heap blocks go with Heap.release, so every handle held anywhere stops being usable after
        // this.
        Heap.release();
        clearBuffers();

    }

    public static void clearBuffers() {
        Engine.buffers = null;
        Engine.bufferTable = null;

    }

    /**
     * sets up the script heap and the object table, allocates the base block
     * and writes the engine state into it
     */
    public static boolean initMemory() {

        System.err.println("RMCManager.initMemory()");
        arrayData = null;
        // The Heap holds the base block plus Engine.heapWords words of script data.
        Heap.init(memoryBase + Engine.heapWords, Engine.heapHandles);
        objects = new CommandInterpreter[Engine.maxObjects];
        // Fixed room of 100 ints; reserveQueue refuses entries that would not fit.
        commandQueue = new int[100];
        queueSize = 0;
        baseHandle = Heap.alloc(memoryBase);
        baseOffset = Heap.offsets[baseHandle];

        // Needs fieldOffsets, so this must run after loadScript has read the field table, as it
        // does when loadScript calls it.
        writeStateToMemory();

        return true;
    }

    public static boolean initEngine() {
        System.err.println("RMCManager.init()");
        frameCount = 0;

        arrayData = null;
        // loadScript ends by calling initMemory, so the heap and object table exist before the
        // scratch run below.
        if (!loadScript("allscripts1.bin")) {
            Engine.fatalError("unable to load class file");
            return false;
        }

        Engine.onScriptLoaded();
        scratchCapacity = 100;
        currentId = 0;
        scratchObject = new CommandInterpreter(0, initialBufferSize, 0,
                scratchCapacity);
        // Runs the initial script to completion; its result is left in stack slot 0.
        scratchObject.execute();
        defaultId = scratchObject.stack[0];
        // The run may already have chosen an owner through setCurrentId; only when it did not does
        // the returned id become current.
        if (currentId == 0)
            currentId = scratchObject.stack[0];

        Engine.bufferHandles = new int[10];
        // -1 marks every buffer slot as holding no handle yet.
        for (int i = 0; i < 10; i++)
            Engine.bufferHandles[i] = -1;
        Engine.frontBuffer = 0;
        Engine.backBuffer = 1;
        Engine.spareBuffer = 2;

        GameView.saveRequested = true;
        System.err.println("RMCManager initialized");
        return true;
    }

    /**
     * The positions in fieldOffsets index Heap.data directly, without adding an object's offset,
     * and are refreshed from Engine every frame.
     */
    public static void writeStateToMemory() {
        Heap.data[fieldOffsets[30]] = Engine.stateX1;
        Heap.data[fieldOffsets[31]] = Engine.stateY1;
        Heap.data[fieldOffsets[34]] = Engine.stateX2;
        Heap.data[fieldOffsets[35]] = Engine.stateY2;
        Heap.data[fieldOffsets[36]] = Engine.stateX3;
        Heap.data[fieldOffsets[37]] = Engine.stateY3;
        Heap.data[fieldOffsets[38]] = Engine.stateValue;
        Heap.data[fieldOffsets[39]] = Engine.stateX4;
        Heap.data[fieldOffsets[40]] = Engine.stateY4;
    }

    public static void updatePending() {
        // Finished tasks are dropped so their slots can be reused.
        if (Engine.tasks != null)
            for (int i = 0; i < Engine.tasks.length; i++)
                if ((Engine.tasks[i] != null)
                        && (Engine.tasks[i].done))
                    Engine.tasks[i] = null;
        writeStateToMemory();

        // The queue is not drained during the first four frames (frameCount 0 to 3); entries
        // collect until frame 4.
        if (frameCount > 3)
            flushQueue();

        if (ScriptManager.removalNeeded) {
            // Fills each null slot with the last slot and shrinks the count; when the moved slot
            // was also null, i is stepped back so the same index is checked again. Example: [A,
            // null, C, null] becomes [A, C] after two moves into index 1.
            for (int i = 0; i < objectCount; i++) {
                if (objects[i] == null) {
                    objects[i] = objects[objectCount - 1];
                    objects[objectCount - 1] = null;
                    --objectCount;
                    // Moving the last element breaks priority order, so a sort is requested.
                    sortNeeded = true;
                    if (objects[i] == null)
                        --i;
                }
            }

            removalNeeded = false;
        }
        if (refreshNeeded) {
            // New interpreters start inactive; activating them here means they first run in the
            // next runFrame, not in the frame that created them.
            for (int i = 0; i < objectCount; i++)
                objects[i].active = true;
            refreshNeeded = false;
        }

        if (sortNeeded) {
            // Sorted by priority, lowest first, so objects run in priority order in
            // runFrame.
            if (objectCount > 1)
                sortObjects(0, objectCount - 1);
            sortNeeded = false;
        }
    }

    /**
     * Returns before the buffer swap and frameCount increment when the game is not ready or
     * already interrupted, so such frames are not counted.
     */
    public static void runFrame() {

        Engine.frameUpdated = false;
        Engine.frameStep = 0;

        updatePending();

        if (!CGame.ready)
            return;

        if (Engine.interrupted) {
            return;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                // Interpreters spawned during this loop are appended inactive and are skipped;
                // ones removed during it leave null slots, which are skipped.
                if (objects[i].active)
                    objects[i].execute();
            }
            if (!CGame.ready)
                return;

            if (Engine.interrupted) {
                // An interrupt stops further interpreters but, unlike a not-ready state, still
                // completes the frame below.
                break;
            }
        }

        Engine.frameComplete = true;

        // Swaps front and back buffer indices; the spare buffer index is untouched.
        final int front = Engine.frontBuffer;
        Engine.frontBuffer = Engine.backBuffer;
        Engine.backBuffer = front;

        Engine.refresh(0, 31);
        Engine.refresh(0, 31);
        frameCount++;
    }

    /**
     * Sorts objects[lowerBound..upperBound] in place by ascending priority; order among equal
     * priorities is not preserved.
     */
    public static void sortObjects(int lowerBound, int upperBound) {
        int left = lowerBound;
        int right = upperBound;

        // Hoare-style quicksort on priority. Slots must be non-null here; updatePending compacts
        // them before sorting.
        int pivot = objects[((lowerBound + upperBound) / 2)].priority;

        while (left <= right) {
            while (objects[left].priority < pivot)
                ++left;

            while (objects[right].priority > pivot)
                --right;

            if (left <= right) {

                // Equal priorities are not swapped, but both indices still move past them so the
                // partition keeps shrinking.
                if (objects[left].priority != objects[right].priority) {
                    final CommandInterpreter swap = objects[left];

                    objects[left] = objects[right];
                    objects[right] = swap;
                }
                ++left;
                --right;
            }
        }

        if (lowerBound < right)
            sortObjects(lowerBound, right);

        if (left < upperBound)
            sortObjects(left, upperBound);
    }

    /**
     * Returns a Heap handle whose block has classInfos[classIndex].size words, with the class
     * index in word 0, the word getDepthOf, resolveBlock and executeCommand read; -1 after a fatal
     * error when the Heap is full.
     */
    public static int createObject(int classIndex) {

        final int object = Heap.alloc(classInfos[classIndex].size);
        if (object == -1) {
            Engine.fatalError("too many objects created");
            return object;
        } else {
            Heap.data[Heap.offsets[object] + 0] = classIndex;
            return object;
        }
    }

    public static void destroyObject(int handle) {
        // Unregistering first keeps the object table from holding an interpreter for a freed
        // handle.
        removeObject(handle);
        Heap.free(handle);
    }

    /**
     * Packs elements into words after one header word. Size 1 takes (count + 3) >> 2 words, so 10
     * bytes need 3 words; size 2 takes (count + 3) >> 1, so 10 shorts get 6 words; any other size
     * takes count words.
     */
    public static int allocArray(int count, int elementSize) {
        int size = count;
        if (elementSize == 1)
            size = count + 3 >> 2;
        else if (elementSize == 2)
            size = count + 3 >> 1;

        final int array = Heap.alloc(size + 1);
        if (array == -1) {
            Engine.fatalError("Allocation of memory failed.");
            return -1;
        } else {
            // header word: element count in the low 24 bits, element size above
            Heap.data[Heap.offsets[array] + 0] = count | (elementSize << 24);
            return array;
        }
    }

    /**
     * Reads count then elements for depth 1; for greater depth builds an array of 4-byte handles,
     * each pointing to a sub-array read recursively with depth - 1. Example: depth 2 with two rows
     * of bytes yields one int array of two handles to byte arrays. Any exception reports error
     * 50000 and returns 0.
     */
    public static int readArray(InputStream in, int depth,
                                int elementSize) {
        int array = 0;
        try {
            if (depth == 1) {
                final int count = Engine.readInt(in);
                array = allocArray(count, elementSize);
                for (int index = 0; index < count; index++) {
                    int val = 0;
                    switch (elementSize) {
                        case 1:
                            // A single unsigned byte; writeByte keeps only its low 8 bits.
                            val = in.read();
                            break;

                        case 2:
                            val = Engine.readShort(in);
                            break;

                        case 4:
                            val = Engine.readInt(in);
                            break;
                    }
                    writeValue(array, index, elementSize, val);
                }

                return array;
            } else {
                final int count = Engine.readInt(in);
                array = allocArray(count, 4);
                for (int index = 0; index < count; index++)
                    writeValue(array, index, 4, readArray(in,
                            depth - 1, elementSize));
            }

            return array;
        } catch (Exception es) {
            Engine.reportError(50000, "Crash in loading array \n" + es.toString());
            return 0;
        }
    }

    /**
     * Returns the handle of the array stored at a byte offset of the array file, or 0 when the
     * file cannot be read or parsing fails.
     */
    public static int loadArray(int offset, int elementSize) {
        int result = 0;
        try {
            if (ScriptManager.arrayData == null) {
                ScriptManager.arrayData = Engine.loadBytes("allscripts1.arr", false);
                if (ScriptManager.arrayData == null) {
                    Engine.reportError(50000, "Crash in loading array \n es.toString()");
                    return 0;
                }
            }

            final ByteArrayInputStream in = new ByteArrayInputStream(
                    arrayData);

            // offset is a byte offset into the .arr file. The first int at that offset is the
            // nesting depth, followed by the array data.
            in.skip(offset);
            result = readArray(in, Engine.readInt(in),
                    elementSize);
            in.close();
        } catch (Exception es) {
            Engine.reportError(50000, "Crash in loading array \n" + es.toString());
        }

        return result;
    }

    /**
     * Returns how many parent steps separate the object's class from classIndex, or -1 when
     * unrelated; handle 0 counts as no object and gives -1.
     */
    public static int getDepthOf(int handle, int classIndex) {
        if (handle == 0)
            return -1;

        return findClassDepth(Heap.data[Heap.offsets[handle] + 0], classIndex);
    }

    /**
     * Walks the parent chain from classIndex, counting steps until it meets the target as the
     * class itself or as one of its listed interfaces. Example: class 3 with parent 2, parent 1,
     * parent 0 gives depth 2 for target 1 and -1 for any class off the chain.
     */
    public static int findClassDepth(int classIndex, int targetClassIndex) {
        int depth = 0;
        for (int currentClassIndex = classIndex; currentClassIndex != 0; currentClassIndex = classInfos[currentClassIndex].parent) {
            final CodeBlock currentClassInfo = classInfos[currentClassIndex];
            if (currentClassIndex == targetClassIndex)
                return depth;
            if (currentClassInfo.interfaces != null) {
                for (int i = 0; i < currentClassInfo.interfaces.length; i++)
                    if (currentClassInfo.interfaces[i] == targetClassIndex)
                        return depth;
            }
            depth++;
        }
        return -1;
    }

    /**
     * Byte offsets map to word (offset >> 2) + 1, skipping the header, and to bit shift (offset &
     * 3) * 8, so byte 0 is the lowest 8 bits of its word. Example: offset 5 reads bits 8 to 15 of
     * word 2. The last word read is reused until the offset crosses into the next one. Chars come
     * out as 0 to 255.
     */
    public static void readChars(int handle, int offset, char[] buffer,
                                 int length) {
        int loadedWord = -1;
        int word = -1;
        int off = Heap.offsets[handle];
        for (int i = 0; i < length; i++) {
            final int wordIndex = (offset >> 2) + 1;
            final int shift = (offset & 3) << 3;
            if (wordIndex != loadedWord) {
                loadedWord = wordIndex;
                word = Heap.data[off + wordIndex];
            }
            buffer[i] = (char) (word >> shift & 255);
            ++offset;
        }
    }

    public static void readBytes(int handle, int offset, byte[] buffer,
                                 int length) {
        int loadedWord = -1;
        int word = -1;
        int off = Heap.offsets[handle];
        for (int i = 0; i < length; i++) {
            final int wordIndex = (offset >> 2) + 1;
            final int shift = (offset & 3) << 3;
            if (wordIndex != loadedWord) {
                loadedWord = wordIndex;
                word = Heap.data[off + wordIndex];
            }
            // Same unpacking as readChars, but the cast makes values above 127 negative.
            buffer[i] = (byte) (word >> shift & 255);
            offset++;
        }

    }

    /**
     * Returns the byte at a byte offset, sign-extended; 0xFF yields -1.
     */
    public static int readByte(int handle, int offset) {
        int i = offset >> 2;
        int byteIndex = offset & 3;
        int value = Heap.data[Heap.offsets[handle] + (i + 1)] >> (byteIndex << 3) & 0xFF;
        if ((value & 0x80) != 0) {
            value |= 0xFFFFFF00;
        }
        return value;
    }

    /**
     * Read-modify-write per word: each word is loaded once, its bytes replaced, and written back
     * when the offset moves to the next word and once more after the loop, so neighbouring bytes
     * outside the range keep their values.
     */
    public static void writeBytes(int handle, int offset, byte[] buffer,
                                  int length) {
        int loadedWord = -1;
        int word = -1;
        final int off = Heap.offsets[handle];
        for (int i = 0; i < length; ++i) {
            final int wordIndex = (offset >> 2) + 1;
            final int shift = (offset & 3) << 3;
            final int value = buffer[i] & 255;
            if (wordIndex != loadedWord) {
                if (loadedWord != -1)
                    Heap.data[off + loadedWord] = word;
                loadedWord = wordIndex;
                word = Heap.data[off + wordIndex];
            }

            word = word & ~(0xFF << shift) | value << shift;

            ++offset;
        }

        if (loadedWord != -1)
            Heap.data[off + loadedWord] = word;

    }

    public static void writeByte(int handle, int offset, int data) {
        int i = (offset >> 2) + 1;
        int shift = (offset & 3) << 3;
        // Clears the 8 target bits and puts in the low 8 bits of data; the other three bytes of
        // the word are kept.
        int word = Heap.data[Heap.offsets[handle] + i] & ~(0xFF << shift) | ((data & 0xFF) << shift);
        Heap.data[Heap.offsets[handle] + i] = word;
    }

    /**
     * Offset counts halves: word (offset >> 1) + 1, low half for even offsets, high half for odd
     * ones; the result is sign-extended, so 0x8000 yields -32768.
     */
    public static int readShort(int handle, int offset) {
        int i = offset >> 1;
        int halfIndex = offset & 1;
        int value = Heap.data[Heap.offsets[handle] + (i + 1)] >> (halfIndex << 4) & 0xFFFF;
        if ((value & 0x8000) != 0) {
            value |= 0xFFFF0000;
        }
        return value;
    }

    public static void writeShort(int handle, int offset, int data) {
        int i = (offset >> 1) + 1;
        int shift = (offset & 1) << 4;
        int word = Heap.data[Heap.offsets[handle] + i] & ~(0xFFFF << shift) | ((data & 0xFFFF) << shift);
        Heap.data[Heap.offsets[handle] + i] = word;
    }

    /**
     * Offset counts words; + 1 skips the header.
     */
    public static int readInt(int handle, int offset) {
        return Heap.data[Heap.offsets[handle] + offset + 1];

    }

    public static void writeInt(int handle, int offset, int data) {
        Heap.data[Heap.offsets[handle] + offset + 1] = data;
    }

    /**
     * Returns 0 for any size other than 1, 2 or 4.
     */
    public static int readValue(int handle, int offset, int size) {
        if (size == 1)
            return readByte(handle, offset);
        else if (size == 2)
            return readShort(handle, offset);
        else if (size == 4)
            return readInt(handle, offset);
        return 0;
    }

    public static void writeValue(int handle, int offset, int size, int value) {
        if (size == 1)
            writeByte(handle, offset, value);
        else if (size == 2)
            writeShort(handle, offset, value);
        else if (size == 4)
            writeInt(handle, offset, value);
    }

    /**
     * Copies length elements between two arrays of equal element size, offsets counting elements.
     * It stops with a fatal error when sizes differ or either range ends past its array's count.
     */
    public static void copyArray(int srcArrayHandle, int srcArrayOffset,
                                 int dstArrayHandle, int dstArrayOffset, int length) {
        int srcHeader = Heap.data[Heap.offsets[srcArrayHandle] + 0];
        int dstHeader = Heap.data[Heap.offsets[dstArrayHandle] + 0];
        int srcElementSize = srcHeader >> 24;
        int dstElementSize = dstHeader >> 24;
        final int srcArrayLen = srcHeader & 0xFFFFFF;
        final int dstArrayLen = dstHeader & 0xFFFFFF;
        if (srcElementSize != dstElementSize) {
            Engine.fatalError("type of arrays differs");
            return;
        }
        if (srcArrayOffset + length > srcArrayLen) {
            Engine.fatalError("length exceeds array src array length");
            return;
        }
        if (dstArrayOffset + length > dstArrayLen) {
            Engine.fatalError("length exceeds array dest array length");
            return;
        }

        if (srcElementSize == 4) {
            // Word arrays copy in one call; System.arraycopy also behaves correctly when both
            // ranges lie in the same array and overlap.
            System.arraycopy(
                    Heap.data,
                    Heap.offsets[srcArrayHandle] + 1 + srcArrayOffset,
                    Heap.data,
                    Heap.offsets[dstArrayHandle]
                            + 1 + dstArrayOffset, length);
        } else {
            // Packed sizes go element by element through the byte or short accessors.
            for (int i = 0; i < length; i++)
                writeValue(dstArrayHandle, dstArrayOffset + i,
                        dstElementSize, readValue(srcArrayHandle, srcArrayOffset + i,
                        srcElementSize));
        }
    }

    /**
     * Looks up the method slot in the object's class tables, with tableIndex made relative to
     * tableBase and entryIndex 1-based, then maps the slot through the type vtable. Example:
     * tableBase 5, table 6, entry 1 reads methodTables[1][0].
     */
    public static CodeBlock resolveBlock(int objectHandle, int tableIndex, int entryIndex) {
        int classIndex = Heap.data[Heap.offsets[objectHandle] + 0];
        CodeBlock classInfo = classInfos[classIndex];
        int slot = classInfo.methodTables[tableIndex - classInfo.tableBase][entryIndex - 1];
        int methodIndex = typeInfos[classIndex].vtable[slot];
        return methods[methodIndex];
    }

    /**
     * Reads strings[index] as the length and the next that many chars as the text; for strings
     * holding 3, 'a', 'b', 'c' from index 0 it returns "abc".
     */
    public static String readString(int index) {
        char length = strings[index];
        // A string of just '|' is returned as "||": the buffer receives the stored '|' and then
        // one more.
        if (length == 0x1 && strings[index + 1] == '|') {
            sharedBuffer.setLength(length);
            sharedBuffer.delete(0, sharedBuffer.length());
            sharedBuffer.append(strings, index + 1, length);
            sharedBuffer.append('|');
            return sharedBuffer.toString();
        }
        return new String(strings, index + 1, length);
    }

    /**
     * Returns the slot's text without its final '|'; an entry of length 0 or 1, or any exception
     * such as a null slot, gives "". Example: 'h', 'i', '|' returns "hi".
     */
    public static String getPooledString(int slot) {
        try {
            int stringLength = stringPool[slot].length;
            stringLength--; // "|" is used to delimit the strings, but not
            // included in the actual string
            if (stringLength < 1)
                return "";
            return new String(stringPool[slot], 0, stringLength);
        } catch (Exception e) {
        }
        return "";
    }

    public static void setPooledString(int slot, String value) {
        int strLength = value.length();
        int arrLength = strLength;
        boolean isDelimited = true;
        // A value that already ends in '|' is stored as it is, so "ok|" later reads back as "ok";
        // otherwise a '|' is appended, and "" is stored as a single '|'.
        if ((strLength > 0) && (value.charAt(strLength - 1) == '|')) {
            isDelimited = false;
        }
        if (isDelimited)
            arrLength++;
        char[] arr = new char[arrLength];
        stringPool[slot] = arr;
        value.getChars(0, strLength, arr, 0);
        if (isDelimited)
            arr[strLength] = '|';

        stringSlots[slot] = -1;
    }

    // removes queued commands whose call index matches one of the groups
    // selected by the mask bits
    static void compactQueue(int mask) {
        // Walks whole entries using their argCount; mask bit 0x4 selects calls 1 and 2, bit 0x1
        // calls 3 to 6, bit 0x2 calls 7 to 9, and other call indices such as 13 and 42 are always
        // kept.
        int pos = 0;
        while (pos < queueSize) {
            int remove = 0;
            int start = pos;

            int argCount = commandQueue[pos++];

            pos += argCount;

            int callIndex = commandQueue[pos++];

            // Skips the owner word; pos now points at the next entry.
            pos++;

            switch (callIndex) {
                case 1:
                case 2:
                    if ((mask & 0x4) != 0)
                        remove = 1;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    if ((mask & 0x1) != 0)
                        remove = 1;
                    break;
                case 7:
                case 8:
                case 9:
                    if ((mask & 0x2) != 0)
                        remove = 1;
            }

            if (remove != 0) {
                int entrySize = argCount + 3;
                // Shifts everything after the entry down over it and sets pos back to start, so
                // the entry that moved into place is examined next. Example: removing a 3-int
                // start entry at 0 moves the rest down by 3.
                int remaining = queueSize - entrySize - start;
                for (int i = 0; i < remaining; i++) {
                    commandQueue[(start + i)] = commandQueue[(pos + i)];
                }
                pos = start;
                queueSize -= entrySize;
            }
        }
    }

    /**
     * Runs every queued entry in order on the scratch interpreter, then empties the queue. Entries
     * added while it runs are picked up in the same pass, since the loop rereads queueSize; after
     * an interrupt the rest are dropped with the others.
     */
    static void flushQueue() {
        if (scratchObject.stack.length != scratchCapacity) {
            scratchObject = new CommandInterpreter(0, 0, 0, scratchCapacity);
        }
        int offs = 0;
        int owner = 0;
        int argCount = 0;
        int callIndex = 0;
        if (queueSize > 0)
            do {
                if (offs >= queueSize) {
                    break;
                }
                argCount = commandQueue[offs++];
                for (int i = 0; i < argCount; i++) {
                    int val = commandQueue[offs++];
                    // Arguments go to stack slots 1 to argCount and the owner to slot 0, so the
                    // called method sees the owner first.
                    scratchObject.stack[(i + 1)] = val;
                }
                callIndex = commandQueue[offs++];
                owner = commandQueue[offs++];
                scratchObject.stack[0] = owner;
                scratchObject.sp = (argCount + 1);
                try {
                    executeCommand(callIndex, owner, argCount);
                } catch (Exception e) {
                }
            } while (!Engine.interrupted);
        queueSize = 0;
    }

    /**
     * Appends an entry header and returns the index where its arguments go, or -1 when there is no
     * queue or when argCount + 3 more ints would reach the end of the array; the caller must fill
     * all argCount + 2 following ints.
     */
    static int reserveQueue(int argCount) {
        if (commandQueue == null) {
            return -1;
        }
        if (queueSize + argCount + 3 >= commandQueue.length) {
            return -1;
        }
        int offs = queueSize;
        queueSize += argCount + 3;
        commandQueue[(offs++)] = argCount;
        return offs;
    }

    /**
     * Expects flushQueue to have placed owner and arguments on the scratch stack with sp =
     * argCount + 1. Call targets with a zero upper half index the vtable of the owner's type
     * directly; others go through resolveBlock. Example: 0x00020003 selects table 2, entry 3. An
     * owner of -1 means defaultId.
     */
    public static void executeCommand(int callIndex, int owner, int argCount) {
        try {
            if (owner == -1) {
                owner = defaultId;

            }

            CodeBlock method = null;
            int target = callTargets[callIndex];
            if (target >> 16 == 0) {
                CodeBlock typeInfo = typeInfos[Heap.data[Heap.offsets[owner] + 0]];
                method = methods[typeInfo.vtable[target]];
            } else {
                method = resolveBlock(owner, target >> 16,
                        target & 0xFFFF);
            }
            if (method == null) {
                return;
            }
            // Pushes the frame header (-2, 0, args+1) after the arguments; frameBase marks where
            // locals start, and sp skips over the method's locals.
            scratchObject.stack[(scratchObject.sp++)] = -2;
            scratchObject.stack[(scratchObject.sp++)] = 0;
            scratchObject.stack[(scratchObject.sp++)] = (argCount + 1);
            scratchObject.frameBase = scratchObject.sp;
            scratchObject.sp = (scratchObject.frameBase + method.localCount);
            scratchObject.pc = method.codeOffset;
            // Runs until the called method finishes; any exception is logged, so one failing
            // command does not stop the rest of the queue.
            scratchObject.execute();
        } catch (Exception e) {
            Engine.logError("Crash in queued command \n" + e.toString());
        }
    }

    /**
     * Queues call 1 with no arguments for the current owner; unlike the callback and pointer
     * producers it does not check Engine.queueBlocked.
     */
    public static void queueStart() {
        int offs = reserveQueue(0);
        if (offs < 0) {
            return;
        }
        commandQueue[(offs++)] = 1;
        commandQueue[(offs++)] = currentId;
    }

    /**
     * Queues call 2, the partner of queueStart; compactQueue drops both under mask bit 0x4.
     */
    public static void queueStop() {
        int offs = reserveQueue(0);
        if (offs < 0) {
            return;
        }
        commandQueue[(offs++)] = 2;
        commandQueue[(offs++)] = currentId;
    }


    /**
     * Queues callIndex with one argument, skipped while Engine.queueBlocked is set.
     */
    public static void queueCallback(int callIndex, int argument) {
        if (Engine.queueBlocked) {
            return;
        }
        int offs = reserveQueue(1);
        if (offs < 0) {
            return;
        }
        commandQueue[(offs++)] = argument;
        commandQueue[(offs++)] = callIndex;
        commandQueue[(offs++)] = currentId;
    }

    /**
     * Pointer entries carry id, x and y as three arguments; presses, releases and drags use calls
     * 7, 8 and 9, all removed together under mask bit 0x2.
     */
    public static void queuePointerPressed(int pointerId, int x, int y) {
        if (Engine.queueBlocked) {
            return;
        }
        int offs = reserveQueue(3);
        if (offs < 0) {
            return;
        }
        commandQueue[(offs++)] = pointerId;
        commandQueue[(offs++)] = x;
        commandQueue[(offs++)] = y;
        commandQueue[(offs++)] = 7;
        commandQueue[(offs++)] = currentId;
    }

    public static void queuePointerReleased(int pointerId, int x, int y) {
        if (Engine.queueBlocked) {
            return;
        }
        int offs = reserveQueue(3);
        if (offs < 0) {
            return;
        }
        commandQueue[(offs++)] = pointerId;
        commandQueue[(offs++)] = x;
        commandQueue[(offs++)] = y;
        commandQueue[(offs++)] = 8;
        commandQueue[(offs++)] = currentId;
    }

    public static void queuePointerDragged(int pointerId, int x, int y) {
        if (Engine.queueBlocked) {
            return;
        }
        int offs = reserveQueue(3);
        if (offs < 0) {
            return;
        }
        commandQueue[(offs++)] = pointerId;
        commandQueue[(offs++)] = x;
        commandQueue[(offs++)] = y;
        commandQueue[(offs++)] = 9;
        commandQueue[(offs++)] = currentId;
    }

    // runs the handler selected by the request object, stores its result in
    // the object and queues the script callback
    public static void queueLikeResult(int request) {
        int handlerIndex = 0;

        // When the field table has 16 entries or fewer, handler 0 is used.
        if (16 < fieldOffsets.length) {
            handlerIndex = Heap.data[Heap.offsets[request] + fieldOffsets[16]];
        }

        // Any exception here, such as a missing handler, leaves field 17 unchanged but the
        // callback below is still queued.
        try {
            Engine.activeHandler = handlerIndex;
            Handler likeHandler = Engine.handlers[handlerIndex];

            Heap.data[Heap.offsets[request] + fieldOffsets[17]] = likeHandler.getResultCode();
        } catch (Exception e) {
        }

        int offs = reserveQueue(0);

        if (offs < 0) {
            return;
        }
        // add codes for calling back the script with the results
        commandQueue[(offs++)] = 13;
        commandQueue[(offs++)] = request;
    }

    /**
     * Queues call 42 for the request; request 0 is ignored. It does not check Engine.queueBlocked.
     */
    public static void queueRequestFailed(int request) {
        if (request == 0) {
            return;
        }
        System.err.println("onLikeRequestFailed");
        int offs = reserveQueue(0);
        if (offs < 0) {
            return;
        }

        commandQueue[(offs++)] = 42;
        commandQueue[(offs++)] = request;
    }

    /**
     * Registers an interpreter for an object handle and returns its slot, or the existing slot
     * when the handle is already registered, or -1 when the table is full. The entry method is
     * vtable slot callTargets[0] of the object's type.
     */
    public static int spawnObject(int handle, int priority,
                                  int stackSize) {
        int mapping = findObjectSlot(handle);
        if (mapping != -1) {
            return mapping;
        }
        CodeBlock scriptObject;

        int callIndex = callTargets[0];

        scriptObject = methods[typeInfos[Heap.data[Heap.offsets[handle] + 0]].vtable[callIndex]];

        CommandInterpreter object = new CommandInterpreter(handle, scriptObject.codeOffset,
                priority, stackSize);
        // Frame header: the handle as the one argument, then -1, 0 and 1 (argument count including
        // slot 0), with locals starting at index 4.
        object.stack[0] = handle;
        object.stack[1] = -1;
        object.stack[2] = 0;
        object.stack[3] = 1;
        object.frameBase = 4;
        object.sp = (object.frameBase + scriptObject.localCount);
        object.pc = scriptObject.codeOffset;
        // Stays inactive until the next updatePending handles refreshNeeded.
        object.active = false;
        if (objectCount < objects.length) {
            // Field 41 is set to 1 only when the object is actually added, and removeObject clears
            // it to 0.
            Heap.data[Heap.offsets[handle] + fieldOffsets[41]] = 1;
            // Appending a priority not below the last slot keeps a sorted list sorted, so only a
            // lower priority triggers a sort.
            if ((objectCount > 0)
                    && (objects[(objectCount - 1)].priority > priority)) {
                sortNeeded = true;
            }
            refreshNeeded = true;
            objects[(objectCount++)] = object;
            return objectCount - 1;
        }
        return -1;
    }

    /**
     * Returns false when the handle has no interpreter. Removing the current owner resets it to
     * defaultId and discards the whole queue, including calls 13 and 42.
     */
    public static boolean removeObject(int handle) {
        int mapping = findObjectSlot(handle);

        if (mapping == -1)
            return false;

        if (currentId == handle) {
            setCurrentId(0);
            queueSize = 0;
        }

        objects[mapping] = null;
        Heap.data[Heap.offsets[handle] + fieldOffsets[41]] = 0;
        // Removing the last slot trims all trailing nulls at once. Example: [A, null, C] minus C
        // leaves count 1, so no compaction pass is needed; any other slot leaves a hole for
        // updatePending.
        if (mapping == objectCount - 1) {
            while (objectCount > 0) {
                --objectCount;
                if (objects[objectCount] != null) {
                    objectCount += 1;
                    break;
                }
            }
            return true;
        }
        removalNeeded = true;
        return true;
    }

    /**
     * Linear scan of the used slots, skipping nulls; returns the first slot whose interpreter's
     * objectId equals the handle, or -1.
     */
    public static int findObjectSlot(int handle) {
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i] != null)
                    && (objects[i].objectId == handle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Id 0 selects defaultId. Mask 255 has all three group bits set, so every queued call 1 to 9
     * tagged with the previous owner is dropped.
     */
    public static void setCurrentId(int id) {
        currentId = defaultId;
        if (id != 0)
            currentId = id;
        compactQueue(255);
    }

    /**
     * Unregistered handles are ignored, and an unchanged key does not trigger a sort.
     */
    public static void setObjectSortKey(int handle, int key) {
        int mapping = findObjectSlot(handle);
        if (mapping == -1)
            return;
        if (objects[mapping].priority != key) {
            objects[mapping].priority = key;
            sortNeeded = true;
        }
    }

    /**
     * Reads the image in a fixed order: signature, version, base and buffer sizes, string bytes,
     * classes, types, call targets, field offsets, methods and code, then calls initMemory.
     * Returns false after a fatal error on a missing file, bad signature, unknown version or any
     * exception.
     */
    public static boolean loadScript(String fileName) {
        try {
            InputStream stream = Engine.openStream(fileName);
            if (stream == null) {
                Engine.fatalError("Unable to init engine.\n" + fileName + " not found");
                return false;
            }

            int signature = Engine.readInt(stream);
            if (signature != 1313423954) {
                Engine.fatalError("Signature of script is wrong: " + signature);
                return false;
            }
            // parse script version
            versionMajor = stream.read() & 255;
            versionMinor = stream.read() & 255;
            if ((versionMinor == 2) && (versionMajor == 1))
                newFormat = true;
            else if ((versionMinor == 3) && (versionMajor == 0))
                newFormat = false;
            else {
                Engine.fatalError("Bad engine script version.");
                return false;
            }
            memoryBase = Engine.readInt(stream);
            initialBufferSize = Engine.readInt(stream);
            final int stringSize = Engine.readInt(stream);
            byte[] bytes;
            bytes = new byte[stringSize];
            Engine.readFully(stream, bytes, 0, stringSize);
            strings = new char[stringSize];
            for (int i = 0; i < stringSize; i++) {
                // Each byte becomes a char of 0 to 255, with no character decoding.
                strings[i] = (char) (bytes[i] & 255);
            }

            bytes = null;

            final int classCount = Engine.readUnsignedShort(stream);
            classInfos = new CodeBlock[classCount + 1];
            for (int c = 0; c < classCount; c++) {

                CodeBlock classInfo = new CodeBlock();
                classInfos[c + 1] = classInfo;
                classInfo.parent = Engine.readUnsignedShort(stream);
                classInfo.size = Engine.readUnsignedShort(stream);
                classInfo.attributes = Engine.readInt(stream);

                // Only the old format carries method tables and interfaces; in the new format
                // these stay null and tableBase stays at its default.
                if (!newFormat) {
                    int tableCount = Engine.readUnsignedShort(stream);
                    // A class with no tables also reads no interface list; tableBase -1 marks it.
                    if (tableCount == 0) {
                        classInfo.tableBase = -1;
                    } else {
                        classInfo.tableBase = Engine.readUnsignedShort(stream);
                        classInfo.methodTables = new int[tableCount][];
                        for (int i = 0; i < tableCount; i++) {
                            int entryCount = Engine.readUnsignedShort(stream);
                            classInfo.methodTables[i] = new int[entryCount];
                            for (int j = 0; j < entryCount; j++) {
                                classInfo.methodTables[i][j] = Engine.readUnsignedShort(stream);
                            }
                        }
                        int interfaceCount = Engine.readUnsignedShort(stream);
                        classInfo.interfaces = new int[interfaceCount];
                        for (int j = 0; j < interfaceCount; j++) {
                            classInfo.interfaces[j] = Engine.readUnsignedShort(stream);
                        }
                    }
                }
            }

            int typeCount = Engine.readUnsignedShort(stream);
            typeInfos = new CodeBlock[typeCount + 1];
            for (int i = 0; i < typeCount; i++) {
                CodeBlock typeInfo = new CodeBlock();

                typeInfos[i + 1] = typeInfo;
                int entryCount = Engine.readUnsignedShort(stream);
                typeInfo.vtable = new int[entryCount];
                for (int j = 0; j < entryCount; j++)
                    typeInfo.vtable[j] = Engine.readUnsignedShort(stream);
            }

            final int callTargetCount = Engine.readUnsignedShort(stream);
            callTargets = new int[callTargetCount];
            // In the old format call targets are full ints, whose upper half can select the
            // resolveBlock path in executeCommand.
            if (newFormat)
                for (int i = 0; i < callTargetCount; i++)
                    callTargets[i] = Engine.readUnsignedShort(stream);
            else
                for (int i = 0; i < callTargetCount; i++)
                    callTargets[i] = Engine.readInt(stream);

            int fieldCount = Engine.readUnsignedShort(stream);
            fieldOffsets = new int[fieldCount];
            for (int i = 0; i < fieldCount; i++)
                fieldOffsets[i] = Engine.readUnsignedShort(stream);

            final int methodCount = Engine.readUnsignedShort(stream);
            methods = new CodeBlock[methodCount + 1];
            for (int i = 0; i < methodCount; i++) {
                final CodeBlock method = new CodeBlock();

                methods[i + 1] = method;
                method.codeOffset = Engine.readInt(stream);
                method.localCount = Engine.readUnsignedShort(stream);
                method.kind = stream.read();
                method.mode = stream.read();
            }

            final int codeSize = Engine.readInt(stream);
            code = new byte[codeSize];
            Engine.readFully(stream, code, 0, codeSize);
            stream.close();

            initMemory();
            return true;
        } catch (Exception e) {
            Engine.fatalError(
                    "Crash on loading script: \n" + e.toString());
        }

        return false;
    }

    // evaluates a cubic Hermite curve stored as (x, tangent, value) triples,
    // x in 16.16 fixed point clamped to [0, 1]
    public static int evaluateCurve(int curveHandle, int x) {

        if (curveHandle != 0) {

            if (x > 65536)
                x = 65536;
            if (x < 0)
                x = 0;

            int i;
            // Stops at the first i whose next point's x is not below x, so x lies in segment i.
            for (i = 0; x > readInt(curveHandle, (i + 1) * 3); i++);

            int p0 = readInt(curveHandle, i * 3 + 2); // value at segment start
            int p1 = readInt(curveHandle, (i + 1) * 3 + 2); // value at segment end
            int m0 = readInt(curveHandle, i * 3 + 1); // tangent at segment start
            int m1 = readInt(curveHandle, (i + 1) * 3 + 1); // tangent at segment end
            int t0 = readInt(curveHandle, i * 3); // segment start x
            int t1 = readInt(curveHandle, (i + 1) * 3); // segment end x

            // t is the position within the segment in 16.16, with 65536 meaning the segment end; a
            // and b are t squared and t cubed.
            int t = (int) (((long) (x - t0) << 16) / (t1 - t0));
            int a = (int) ((long) t * t >> 16);
            int b = (int) ((long) a * t >> 16);
            // Hermite basis in 16.16: h1 = 2t^3 - 3t^2 + 1, h2 = t^3 - 2t^2 + t, h3 = -2t^3 +
            // 3t^2, h4 = t^3 - t^2. At t = 32768 they are 32768, 8192, 32768 and -8192.
            long h1 = (2 * b - 3 * a + 65536);
            long h2 = (b - 2 * a + t);
            long h3 = (-2 * b + 3 * a);
            long h4 = (b - a);

            // Each product is shifted back by 16 bits separately, so the result is in the same
            // fixed-point scale as the stored values.
            return (int) ((h1 * p0) >> 16) + (int) ((h2 * m0) >> 16) + (int) ((h3 * p1) >> 16) + (int) ((h4 * m1) >> 16);

        } else
            return 0;

    }

    static {
        newFormat = false;
        sharedBuffer = new StringBuffer(100);
    }
}
