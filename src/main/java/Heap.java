/**
 * The script heap: one int array cut into blocks that scripts reach through handles. offsets[h]
 * is where block h starts in data. Blocks are kept in a list ordered by address (next[h], first)
 * and a new block takes the lowest gap that fits, so the first block lands at offset 0 and freed
 * space is used again. Handle 0 means null and is never given out; a free handle has size -1.
 */
class Heap {
	public static int[] data;

	public static int[] offsets;

	// non-null while a heap exists
	public static int[] heapStorage;

	static int[] sizes;

	static int[] next;

	static int first;

	/** words: size of the data in ints; handles: number of handles (handle 0 included). */
	public static void init(int words, int handles) {
		data = heapStorage = new int[words];
		offsets = new int[handles];
		sizes = new int[handles];
		next = new int[handles];
		for (int h = 0; h < handles; h++)
			sizes[h] = -1;
		first = 0;
	}

	/** Returns the handle of a zeroed block of the given size, or -1 when no handle or gap is left. */
	public static int alloc(int words) {
		// Starts at 1 because handle 0 is null and never given out.
		int h = 1;
		while (h < sizes.length && sizes[h] >= 0)
			h++;
		if (h >= sizes.length)
			return -1;
		int prev = 0, at = 0, b = first;
		// Stops at the first gap in address order that holds words; when b reaches 0, at is the
		// end of the last block. Example: blocks at 0..4 and 10..12, alloc(5) lands at 4.
		while (b != 0 && offsets[b] - at < words) {
			at = offsets[b] + sizes[b];
			prev = b;
			b = next[b];
		}
		// Only the space after the last block can overrun data; a gap before a block always fits.
		if (at + words > data.length)
			return -1;
		offsets[h] = at;
		sizes[h] = words;
		next[h] = b;
		if (prev == 0)
			first = h;
		else
			next[prev] = h;
		for (int i = at; i < at + words; i++)
			data[i] = 0;
		return h;
	}

	/** Frees the block of the handle; null and already free handles are ignored. */
	public static void free(int handle) {
		if (handle <= 0 || sizes[handle] < 0)
			return;
		if (first == handle)
			first = next[handle];
		else {
			int p = first;
			// Walks the address list; a handle with size >= 0 is always linked, so the walk ends.
			while (next[p] != handle)
				p = next[p];
			next[p] = next[handle];
		}
		sizes[handle] = -1;
	}

	public static void release() {
		// heapStorage null marks that no heap exists.
		data = heapStorage = null;
		offsets = sizes = next = null;
	}
}
