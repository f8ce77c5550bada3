/**
 * Holds public cursor and matching fields with matchIndex -1, step 1 and atEnd false to start;
 * every method returns 0, returns its argument unchanged or does nothing, and getIndex forwards to
 * index().
 */
class Slot2 {
	public boolean finished;
	public boolean persistent;
	public int count;
	public int matchIndex = -1;

	public int getIndex() {
		return index();
	}

	int start;

	public int index() {
		return 0;
	}

	public int end;
	public int position;
	public int limit;
	public int step = 1;

	public boolean atEnd = false;

	public int match(Painter painter, char[] chars, int start, int length,
			int position, int limit, boolean forward) {
		return 0;
	}

	public int feed(char[] chars, int offset, int length) {
		return 0;
	}

	public int peek(int index) {
		return 0;
	}

	public int transform(int value) {
		return value;
	}

	public void setCount(int element) {
	}

	public void setRange(int start, int end) {
	}

	public static void reset() {
	}
}
