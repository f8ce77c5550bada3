import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An unordered set of name/value pairs parsed from JSON object text. A JSON null is stored as NULL.
 */
public class FrameData {
	public static final Object NULL = new NullSentinel(new AccessMarker());

	private Hashtable values = new Hashtable();

	public FrameData(JsonTokener jsontokener) throws WrappedException {
		if (jsontokener.nextClean() != '{') {
			throw jsontokener.syntaxError("A JSONObject text must start with '{'");
		}
		if (jsontokener.nextClean() == '}')
			return;
		jsontokener.back();
		char c;
		do {
			String key = jsontokener.nextValue().toString();
			if (jsontokener.nextClean() != ':') {
				throw jsontokener.syntaxError("Expected a ':' after a key");
			}
			values.put(key, jsontokener.nextValue());
			c = jsontokener.nextClean();
		} while (c == ',');
		if (c != '}') {
			throw jsontokener.syntaxError("Expected a ',' or '}'");
		}
	}

	/** The value for the key, or null when there is none. */
	public Object opt(String key) {
		return values.get(key);
	}

	/**
	 * Returns null if any value fails to convert.
	 */
	public String toString() {
		try {
			StringBuffer sb = new StringBuffer("{");
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				Object key = e.nextElement();
				sb.append(valueToString(key)).append(':').append(valueToString(values.get(key)));
			}
			return sb.append('}').toString();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * JSON text for a value: null and NULL as null, strings quoted, arrays and objects through
	 * toString. Throws for non-finite numbers and for arrays or objects holding them.
	 */
	public static String valueToString(Object value) throws WrappedException {
		if (value == null || value.equals(null)) {
			return "null";
		}
		if (value instanceof Double
				&& (((Double) value).isNaN() || ((Double) value).isInfinite())) {
			throw new WrappedException("JSON does not allow non-finite numbers.");
		}
		if (value instanceof String) {
			return quote((String) value);
		}
		String s = value.toString();
		if (s == null) {
			throw new WrappedException("Value holds a non-finite number.");
		}
		return s;
	}

	private static String quote(String s) {
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < ' ') {
					String hex = Integer.toHexString(c);
					sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
