/**
 * One entry of the script's class, type or method table, as ScriptManager.loadScript reads it.
 * Classes use parent, size (words, including word 0 that holds the class index), attributes and,
 * in the old format, methodTables (first table id tableBase, -1 for none) and interfaces. Types
 * use vtable (method indexes by slot). Methods use codeOffset, localCount, kind and mode.
 */
class CodeBlock {
	/**
	 * Indexes ScriptManager.methods.
	 */
	public int parent;

	public int size;

	public int attributes;

	public int tableBase;

	public int[][] methodTables;

	public int[] interfaces;

	/**
	 * Indexed by a CALL target's slot; each entry indexes ScriptManager.methods.
	 */
	public int[] vtable;

	public int codeOffset;

	/**
	 * CALL zeroes this many stack words just past the frame header.
	 */
	public int localCount;

	public int kind;

	public int mode;
}
