/*
 * Holds an ordered list of values, parsed from JSON array text through JsonTokener or added with
 * put, and prints them back as a bracketed, comma-joined string.
 */
import java.util.Vector;

public class ScriptFunction {
	private Vector items = new Vector();

	public ScriptFunction() {
	}

	/**
	 * Accepts ',' or ';' between items and a separator right before ']'; an empty slot stores
	 * null, so "[1,,2]" yields 1, null, 2.
	 */
	public ScriptFunction(JsonTokener jsontokener)
			throws WrappedException {
		this();
		int c = jsontokener.nextClean();
		if (c != '[') {
			throw jsontokener.syntaxError("A JSONArray text must start with '['");
		}
		if (jsontokener.nextClean() == ']')
			return;
		jsontokener.back();
		do {
			if (jsontokener.nextClean() == ',') {
				jsontokener.back();
				items.addElement(null);
			} else {
				jsontokener.back();
				items.addElement(jsontokener.nextValue());
			}
			switch (jsontokener.nextClean()) {
			case ',':
			case ';':
				if (jsontokener.nextClean() == ']')
					return;
				jsontokener.back();
				break;
			case ']':
				return;
			default:
				throw jsontokener.syntaxError("Expected a ',' or ']'");
			}
		} while (true);
	}

	public ScriptFunction(String s)
			throws WrappedException {
		this(new JsonTokener(s));
	}

	/**
	 * Throws for an out-of-range index or a stored null, where opt returns null.
	 */
	public Object get(int index)
			throws WrappedException {
		Object obj = opt(index);
		if (obj == null) {
			throw new WrappedException("JSONArray[" + index + "] not found.");
		}
		return obj;
	}

	public String join(String s)
			throws WrappedException {
		int len = length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(s);
			}
			sb.append(FrameData.valueToString(items.elementAt(i)));
		}
		return sb.toString();
	}

	public int length() {
		return items.size();
	}

	public Object opt(int index) {
		return (index < 0) || (index >= length()) ? null : items
				.elementAt(index);
	}

	public ScriptFunction put(Object obj) {
		items.addElement(obj);
		return this;
	}

	/**
	 * Returns null if converting any item fails.
	 */
	public String toString() {
		try {
			return '[' + join(",") + ']';
		} catch (Exception e) {
		}
		return null;
	}
}
