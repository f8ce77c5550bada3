/**
 * Reads JSON values from a string, one character at a time. nextClean() consumes the next
 * non-whitespace character; back() steps back over the character just read, so callers look with
 * nextClean() and then put the character back with back() before nextValue(). Reading past the end
 * yields 0 and still moves the position, so a step back after the end stays past the end.
 */
public class JsonTokener {
	private String source;

	/** Characters read so far; may pass the end of source. */
	private int pos;

	public JsonTokener(String s) {
		source = s;
	}

	private char read() {
		// Past the end this yields 0 but pos still grows, so back() stays past the end.
		char c = pos < source.length() ? source.charAt(pos) : 0;
		pos++;
		return c;
	}

	/**
	 * Steps back one character and returns the character that is now next to read, 0 past the end.
	 */
	public char back() {
		pos--;
		return pos < source.length() ? source.charAt(pos) : 0;
	}

	/** Skips whitespace and reads the next character, 0 at the end. */
	public char nextClean() {
		char c;
		do {
			c = read();
		} while (c != 0 && c <= ' ');
		return c;
	}

	/**
	 * Reads a string, number (Integer, Long or Double as it fits), true, false, null (FrameData.NULL),
	 * array (ScriptFunction) or object (FrameData).
	 */
	public Object nextValue() throws WrappedException {
		char c = nextClean();
		if (c == '"') {
			return nextString();
		}
		if (c == '[' || c == '{') {
			// The bracket is put back because the ScriptFunction and FrameData constructors read
			// it with nextClean().
			back();
			return c == '[' ? (Object) new ScriptFunction(this) : new FrameData(this);
		}
		StringBuffer sb = new StringBuffer();
		// An unquoted token ends at whitespace, the end (0), or any of these structure characters.
		while (c > ' ' && ",:]};\"[{".indexOf(c) < 0) {
			sb.append(c);
			c = read();
		}
		// Puts the terminator back so the caller's nextClean() sees the ',', ':' or closing
		// bracket.
		back();
		String s = sb.toString();
		if (s.equals("true")) {
			return Boolean.TRUE;
		}
		if (s.equals("false")) {
			return Boolean.FALSE;
		}
		if (s.equals("null")) {
			return FrameData.NULL;
		}
		// Tried narrowest first: "12" is an Integer, "3000000000" a Long, "1.5" a Double. A lone
		// "-" fails all three and becomes Bad value.
		if (s.length() > 0 && (s.charAt(0) == '-' || (s.charAt(0) >= '0' && s.charAt(0) <= '9'))) {
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
			try {
				return new Long(Long.parseLong(s));
			} catch (NumberFormatException e) {
			}
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		throw syntaxError(s.length() == 0 ? "Missing value" : "Bad value " + s);
	}

	/** Reads the rest of a string whose opening quote has been read. */
	private String nextString() throws WrappedException {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			char c = read();
			switch (c) {
			// 0 is the end of source; a raw line break also counts as unterminated.
			case 0:
			case '\n':
			case '\r':
				throw syntaxError("Unterminated string");
			case '"':
				return sb.toString();
			case '\\':
				c = read();
				switch (c) {
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					try {
						// substring throws when fewer than four characters remain, which is caught
						// as an illegal escape.
						sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
					} catch (RuntimeException e) {
						throw syntaxError("Illegal escape.");
					}
					pos += 4;
					break;
				case '"':
				case '\\':
				case '/':
					sb.append(c);
					break;
				default:
					throw syntaxError("Illegal escape.");
				}
				break;
			default:
				sb.append(c);
			}
		}
	}

	/** An error naming the 1-based position of the character last read. */
	public WrappedException syntaxError(String message) {
		// pos counts characters read, so it is the 1-based position of the last one.
		return new WrappedException(message + " at character " + pos);
	}
}
