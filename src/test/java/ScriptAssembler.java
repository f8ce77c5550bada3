import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds allscripts1.bin bytes in the layout ScriptManager.loadScript reads, with code in
 * CommandInterpreter's byte code (opcodes and natives by name, see its class comment). Class,
 * type and method tables are one-based; a class's type (vtable) has the class's index. The field
 * table starts with ScriptManager's fixed fields: 16/17 handler and result of a request object,
 * 30..40 the engine state in the base block, 41 the spawned flag; see the defaults below.
 */
class ScriptAssembler {
	/**
	 * An opcode is its index in this list, so the order must match the interpreter; inserting a
	 * name shifts every opcode after it.
	 */
	static final List<String> OPS = Arrays.asList("PUSH8", "PUSH16", "PUSH32", "STR", "POP", "DUP", "SWAP",
			"LOAD", "STORE", "THIS", "BASE", "GETF", "PUTF", "ADD", "SUB", "MUL", "DIV", "REM", "NEG", "AND", "OR",
			"XOR", "SHL", "SHR", "NOT", "EQ", "NE", "LT", "LE", "GT", "GE", "JMP", "JZ", "JNZ", "CALL", "RET", "RETV",
			"YIELD", "NEW", "DESTROY", "NEWARR", "LOADARR", "ALOAD", "ASTORE", "ALEN", "ACOPY", "DEPTH", "SETSTR",
			"STR2ARR", "ARR2STR", "SPAWN", "REMOVE", "SORTKEY", "SETCUR", "CURVE", "REQFAIL", "NATIVE");
	/**
	 * NATIVE's operand is the index in this list, with the same ordering rule.
	 */
	static final List<String> NATIVES = Arrays.asList("COLOR", "FILLRECT", "DRAWRECT", "TEXT", "SPRITE", "OBJSET",
			"SOUND", "STOPSOUND", "MUSIC", "STOPMUSIC", "SFXVOLUME", "MUSICVOLUME", "TEXTINPUT", "PHONEINPUT",
			"PHONENUMBER", "HTTPGET", "HTTPPOST", "HTTPHEADER", "HTTPPOLL", "HTTPRESULT", "HTTPHEADERS",
			"HTTPHEADERNAME", "HTTPHEADERVALUE", "HTTPCANCEL", "MEMREAD", "MEMWRITE", "SMSCOUNT", "SMSTAKE", "FINISH",
			"KEY", "DRAWSPRITE", "DIRECTSPRITE", "CLIP", "MASK", "VIEW", "ALPHA", "KEEP", "PERSIST", "KEYWAIT", "IGNORE",
			"BLOCK", "INTERRUPT", "NONET", "SOUNDFLAGS", "MUSICPAIR", "SLOT");
	/** Operand bytes by opcode name; a negative size is signed. */
	static final Map<String, int[]> OPERANDS = new HashMap<>();
	static {
		OPERANDS.put("PUSH8", new int[] {-1});
		OPERANDS.put("PUSH16", new int[] {-2});
		OPERANDS.put("PUSH32", new int[] {-4});
		OPERANDS.put("STR", new int[] {2});
		OPERANDS.put("LOAD", new int[] {-1});
		OPERANDS.put("STORE", new int[] {-1});
		OPERANDS.put("GETF", new int[] {2});
		OPERANDS.put("PUTF", new int[] {2});
		// The call-target index as two bytes, then the argument count as one byte.
		OPERANDS.put("CALL", new int[] {2, 1});
		OPERANDS.put("NATIVE", new int[] {1});
	}

	/** Base block size in words: word 0, then the engine state at offsets 1..11 (fields 30..40). */
	static final int BASE_WORDS = 12;
	/** Default offsets: fields 16, 17 and 41 at words 2, 3 and 1 of an object; the first free field is 42 at word 4. */
	static final int FIRST_FIELD = 42, FIRST_WORD = 4;

	boolean oldFormat;
	/**
	 * By default, script memory starts right after the base block.
	 */
	int memoryBase = BASE_WORDS;
	final ByteArrayOutputStream strings = new ByteArrayOutputStream();
	final List<int[]> classes = new ArrayList<>(); // parent, size, attributes
	final Map<Integer, int[][]> methodTables = new HashMap<>(); // class -> {tableBase}, {interfaces}, tables...
	final Map<Integer, int[]> vtables = new HashMap<>();
	final List<Integer> callTargets = new ArrayList<>();
	final List<Integer> fieldOffsets = new ArrayList<>();
	final List<Code> methods = new ArrayList<>();
	Code startup;

	ScriptAssembler(boolean oldFormat) {
		this.oldFormat = oldFormat;
		strings.write(0); // string 0: the empty string
		field(16, 2);
		field(17, 3);
		for (int i = 30; i <= 40; i++)
			field(i, i - 29);
		field(41, 1);
	}

	/** Adds a string constant (at most 255 chars); returns its ref. */
	int string(String s) {
		// The ref is the byte offset in the pool. write keeps only the low 8 bits, so each char
		// must also be below 256.
		int ref = strings.size();
		strings.write(s.length());
		for (char ch : s.toCharArray())
			strings.write(ch);
		return ref;
	}

	/** The ref of pooled string slot. */
	static int pooled(int slot) {
		// Slot 0 gives -1 and slot 20 gives -21, so these refs never clash with pool offsets,
		// which are 0 or more.
		return -1 - slot;
	}

	/** Adds a class of size words (word 0 included); returns its index, which is also its type's. */
	int addClass(int parent, int size) {
		classes.add(new int[] {parent, size, 0});
		// One-based: the first class is 1, and 0 stays free to mean no parent.
		return classes.size();
	}

	void vtable(int type, int... methodIndexes) {
		vtables.put(type, methodIndexes);
	}

	/** Old format: method tables (entries are vtable slots) numbered from tableBase, and interfaces. */
	void methodTables(int cls, int tableBase, int[] interfaces, int[]... tables) {
		int[][] all = new int[tables.length + 2][];
		all[0] = new int[] {tableBase};
		all[1] = interfaces;
		System.arraycopy(tables, 0, all, 2, tables.length);
		methodTables.put(cls, all);
	}

	void callTarget(int index, int value) {
		// Pads with zeros, so indexes may be set in any order; an entry never set stays 0.
		while (callTargets.size() <= index)
			callTargets.add(0);
		callTargets.set(index, value);
	}

	void field(int index, int offset) {
		while (fieldOffsets.size() <= index)
			fieldOffsets.add(0);
		fieldOffsets.set(index, offset);
	}

	/** Adds a method with its locals; its index is code.index. */
	Code method(int locals) {
		Code code = new Code(locals);
		methods.add(code);
		code.index = methods.size();
		return code;
	}

	/** The startup code run by the scratch object; it must leave the default object in stack[0]. */
	Code startup() {
		return startup = new Code(0);
	}

	/** Offset of argument i (0 = receiver) of an n-argument method, for LOAD and STORE. */
	static int arg(int i, int n) {
		// The receiver sits at -4 - n and the last argument always at -4: arg(1, 2) = -5, arg(2,
		// 2) = -4.
		return -4 - n + i;
	}

	static class Code {
		int index, locals, offset;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final Map<String, Integer> labels = new HashMap<>();
		final Map<Integer, String> jumps = new HashMap<>();

		Code(int locals) {
			this.locals = locals;
		}

		Code op(String name, int... operands) {
			int code = OPS.indexOf(name);
			if (code < 0)
				throw new IllegalArgumentException(name);
			bytes.write(code);
			int[] sizes = OPERANDS.getOrDefault(name, new int[0]);
			for (int i = 0; i < sizes.length; i++)
				for (int b = Math.abs(sizes[i]) - 1; b >= 0; b--)
					bytes.write(operands[i] >> (8 * b));
			return this;
		}

		Code push(int value) {
			// Picks the smallest push that fits: 100 uses PUSH8, 255 PUSH16 (as a byte it would
			// read -1), 60000 PUSH32.
			return value == (byte) value ? op("PUSH8", value) : value == (short) value ? op("PUSH16", value) : op("PUSH32", value);
		}

		Code nat(String name) {
			int id = NATIVES.indexOf(name);
			if (id < 0)
				throw new IllegalArgumentException(name);
			return op("NATIVE", id);
		}

		Code label(String name) {
			labels.put(name, bytes.size());
			return this;
		}

		/** JMP, JZ or JNZ to a label of this code. */
		Code jump(String op, String label) {
			op(op);
			// Two placeholder bytes, patched in assemble once the labels are known.
			jumps.put(bytes.size(), label);
			bytes.write(0);
			bytes.write(0);
			return this;
		}

		byte[] assemble() {
			byte[] b = bytes.toByteArray();
			for (Map.Entry<Integer, String> j : jumps.entrySet()) {
				// Relative to the byte after the operand: an operand at 10 jumping to a label at 4
				// stores -8. A label that is never defined makes get return null, and unboxing
				// throws.
				int rel = labels.get(j.getValue()) - (j.getKey() + 2);
				b[j.getKey()] = (byte) (rel >> 8);
				b[j.getKey() + 1] = (byte) rel;
			}
			return b;
		}
	}

	byte[] build() throws IOException {
		ByteArrayOutputStream codeBytes = new ByteArrayOutputStream();
		for (Code m : methods) {
			m.offset = codeBytes.size();
			codeBytes.write(m.assemble());
		}
		// The startup code follows all methods; startPc is its offset in the code section.
		int startPc = codeBytes.size();
		codeBytes.write(startup.assemble());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1313423954);
		out.write(oldFormat ? 0 : 1);
		out.write(oldFormat ? 3 : 2);
		out.writeInt(memoryBase);
		out.writeInt(startPc);
		out.writeInt(strings.size());
		out.write(strings.toByteArray());
		out.writeShort(classes.size());
		for (int c = 1; c <= classes.size(); c++) {
			int[] cls = classes.get(c - 1);
			out.writeShort(cls[0]);
			out.writeShort(cls[1]);
			out.writeInt(cls[2]);
			if (oldFormat) {
				int[][] t = methodTables.get(c);
				// The count leaves out the base and interface entries; the tables are written
				// before the interfaces, the reverse of how all stores them.
				out.writeShort(t == null ? 0 : t.length - 2);
				if (t != null) {
					out.writeShort(t[0][0]);
					for (int i = 2; i < t.length; i++)
						shorts(out, t[i]);
					shorts(out, t[1]);
				}
			}
		}
		out.writeShort(classes.size());
		for (int c = 1; c <= classes.size(); c++)
			shorts(out, vtables.getOrDefault(c, new int[0]));
		out.writeShort(callTargets.size());
		for (int target : callTargets)
			if (oldFormat)
				out.writeInt(target);
			else
				out.writeShort(target);
		out.writeShort(fieldOffsets.size());
		for (int offset : fieldOffsets)
			out.writeShort(offset);
		out.writeShort(methods.size());
		for (Code m : methods) {
			out.writeInt(m.offset);
			out.writeShort(m.locals);
			out.write(0);
			out.write(0);
		}
		out.writeInt(codeBytes.size());
		out.write(codeBytes.toByteArray());
		return bytes.toByteArray();
	}

	private static void shorts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int v : values)
			out.writeShort(v);
	}

	/** Writes allscripts1.bin into the game folder on the test resource path. */
	void install() throws IOException {
		EmulatorSupport.gameFile("allscripts1.bin", build());
	}
}
