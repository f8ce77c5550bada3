import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

/**
 * Runs the byte code of one script object (ScriptManager.code) on its own int stack, from pc
 * pc until the code yields for the frame or returns out of its base frame.
 *
 * Frames. stack[0] is the object. A caller leaves the receiver and the arguments on the stack,
 * then the header [return pc, saved frame base, slot count] follows, slot count being arguments
 * + 1. The frame base (frameBase) is just past the header and the method's locals start there,
 * so local j is stack[frameBase + j] and argument i (0 = the receiver) of an n-argument method is
 * stack[frameBase - 4 - n + i]. A return drops the receiver, arguments, header and everything
 * above; RETV then pushes its value. Return pc -1 ends an object's main code for good (it stays in
 * the table but does not run again), -2 ends a queued callback; in both cases execute() returns.
 * ScriptManager.spawnObject and executeCommand build these base frames; CALL builds the same.
 * The startup code (scratch object, no frame) leaves the default object in stack[0] and YIELDs.
 * callTargets[0] names the main code (spawnObject), callTargets[k] the handler of queued callback
 * k (e.g. 3 key pressed and 4 released with the key slot, 13 HTTP request done, 42 failed).
 *
 * Values are ints: numbers, handles (0 = null), booleans (0/1). A text argument is a string ref:
 * r >= 0 is a string constant (index into ScriptManager.strings), r < 0 the pooled string slot
 * -1 - r (ScriptManager.stringPool).
 *
 * Byte code: one opcode byte, then operands big-endian (s = signed, u = unsigned). Ops without
 * operands pop their inputs (pushed first to last) and push their result, if any. Jumps are
 * relative to the end of the jump instruction.
 *   0 PUSH8 s8    1 PUSH16 s16   2 PUSH32 s32   3 STR u16 (push string ref)
 *   4 POP         5 DUP          6 SWAP
 *   7 LOAD s8     8 STORE s8     stack[frameBase + s8]: locals (>= 0), receiver and args (< 0)
 *   9 THIS        push the receiver of the current frame
 *  10 BASE        push ScriptManager.baseHandle (the engine block)
 *  11 GETF u16    obj -> obj's field fieldOffsets[u16]
 *  12 PUTF u16    obj, value ->
 *  13 ADD 14 SUB 15 MUL 16 DIV 17 REM 19 AND 20 OR 21 XOR 22 SHL 23 SHR   a, b -> a op b
 *  18 NEG 24 NOT  a -> -a, a == 0 ? 1 : 0
 *  25 EQ 26 NE 27 LT 28 LE 29 GT 30 GE          a, b -> 1 or 0
 *  31 JMP s16    32 JZ s16 (pop, jump if 0)    33 JNZ s16 (pop, jump if not 0)
 *  34 CALL u16 u8  call target u16 with u8 args: receiver, args -> (see RETV). The target is
 *                callTargets[u16]: high half 0 = vtable slot of the receiver's type, else method
 *                table (high) and entry (low) through ScriptManager.resolveBlock. Locals start 0.
 *  35 RET        36 RETV (value ->, pushed for the caller)    37 YIELD (continue next frame)
 *  38 NEW        class -> object (createObject)       39 DESTROY   object ->
 *  40 NEWARR     count, elementSize (1, 2, 4) -> array   41 LOADARR  offset, elementSize -> array
 *  42 ALOAD      array, index -> value   43 ASTORE array, index, value ->   44 ALEN array -> length
 *  45 ACOPY      src, srcOffset, dst, dstOffset, length ->
 *  46 DEPTH      object, class -> depth of class in object's ancestry or -1 (getDepthOf)
 *  47 SETSTR     slot, ref -> (pooled string slot = text of ref)
 *  48 STR2ARR    ref, array, offset -> length (chars stored as bytes)
 *  49 ARR2STR    array, offset, length, slot -> (bytes as chars into pooled slot)
 *  50 SPAWN      object, priority, stackSize -> object table index or -1
 *  51 REMOVE     object -> 1 or 0   52 SORTKEY object, key ->   53 SETCUR id ->
 *  54 CURVE      curve, x -> value (evaluateCurve)   55 REQFAIL object -> (queueRequestFailed)
 *  56 NATIVE u8  engine service u8: pops its args, always pushes a result (0 unless listed):
 *     0 COLOR r, g, b       1 FILLRECT x, y, w, h      2 DRAWRECT x, y, w, h
 *     3 TEXT ref, x, y, anchor -> height (GameView.drawMultilineText; '|' breaks lines)
 *     4 SPRITE set, sprite, x, y     5 OBJSET set, nameRef, groupMask -> 1 loaded, 0 failed
 *     6 SOUND index  7 STOPSOUND index  8 MUSIC pathRef, loop  9 STOPMUSIC
 *     10 SFXVOLUME v  11 MUSICVOLUME v (both kept for the next start)
 *     12 TEXTINPUT slot, maxLength, mode   13 PHONEINPUT
 *     14 PHONENUMBER slot -> length (Engine.phoneNumber into the pooled slot)
 *     15 HTTPGET h, request, urlRef, destOffset, destLength -> 1 started, 0 busy
 *     16 HTTPPOST h, request, urlRef, bodyOffset, bodyLength, destOffset, destLength -> 1 or 0
 *     17 HTTPHEADER h, nameRef, valueRef   18 HTTPPOLL h, request -> state   19 HTTPRESULT h -> code
 *     20 HTTPHEADERS h -> count   21 HTTPHEADERNAME h, i, slot   22 HTTPHEADERVALUE h, i, slot
 *     23 HTTPCANCEL h
 *     24 MEMREAD memOffset, array, offset, length (memoryBytes -> byte array)
 *     25 MEMWRITE array, offset, memOffset, length (byte array -> memoryBytes)
 *     26 SMSCOUNT -> received messages   27 SMSTAKE slot -> 1 if the oldest text was taken
 *     28 FINISH (ends the game)   29 KEY kind (0 pressed, 1 active, 2 released), slot -> flag
 *     30 DRAWSPRITE set, sprite, x, y, anchor, transform, alpha, dx, dy (SpriteSet.drawSprite; dx,
 *        dy move the hot spot)   31 DIRECTSPRITE set, sprite, x, y, anchor (drawSpriteDirect)
 *     32 CLIP left, top, right, bottom (Engine.clip*: sprites are trimmed to it; all 0 = none)
 *     33 MASK left, top, right, bottom, disabled (Engine.mask*: sprites leave it out)
 *     34 VIEW viewX, viewY, layerX, layerY, scrollX, scrollY, useOffsets (SpriteSet.useOffsets)
 *     35 ALPHA percent (SpriteSet.alphaPercent: below 100 sprites draw translucent, cached;
 *        over 100 is 100)
 *     36 KEEP keep (Engine.keepInstances)   37 PERSIST instance, persistent (Slot2.persistent)
 *     38 KEYWAIT flags (Engine.keyFlags: frames wait for a press (1) or release (2))
 *     39 IGNORE ms, busy (hide and show are ignored for ms from now, or while busy)
 *     40 BLOCK blocked (Engine.queueBlocked)   41 INTERRUPT on (Engine.interrupted)
 *     42 NONET on (Engine.noNetwork)   43 SOUNDFLAGS flags (GameState.setFlags)
 *     44 MUSICPAIR firstRef, secondRef, loop (GameState.playBgPair)
 *     45 SLOT slot (Engine.currentSlot, reloadPending: GameView then runs that slot's game)
 * h is an Engine.handlers index; the request object is the request id, so the finished request
 * comes back through ScriptManager.queueLikeResult as callback 13 on that object (the object's
 * field 16 names the handler, field 17 gets the result code). Drawing goes into
 * Engine.bufferTable[Engine.backBuffer]; sprite sets live in a table of 8 slots.
 */
class CommandInterpreter {
	public static byte[] memoryBytes;

	/**
	 * One digit per native id, in id order: how many arguments that native pops. Native 0 pops 3
	 * and native 1 pops 4. A new native needs its digit appended here.
	 */
	static final String NATIVE_ARGS = "3444431120113015732113314401029545711212111131";

	/**
	 * Indexed by the set argument of natives 4, 5, 30 and 31; an index outside 0..7 throws, and
	 * execute turns that into a script fault.
	 */
	static SpriteSet[] spriteSets = new SpriteSet[8];

	public int[] stack;

	public int sp;

	public int frameBase;

	public int priority;

	public int pc;

	public int objectId;

	public boolean active = true;

	public CommandInterpreter(int objectId, int pc, int priority, int stackSize) {
		this.objectId = objectId;
		this.pc = pc;
		this.priority = priority;
		stack = new int[stackSize];
	}

	public void execute() {
		// The local pc goes back into this.pc only on YIELD, on a return out of the base frame, or
		// on a fault.
		byte[] c = ScriptManager.code;
		int[] s = stack;
		int pc = this.pc;
		// A finished or faulted interpreter (pc -1) does nothing.
		if (pc < 0)
			return;
		try {
			for (;;) {
				// The opcode byte is signed, so bytes 128..255 come out negative and fall to the
				// default throw.
				int op = c[pc++];
				switch (op) {
				case 0:
					s[sp++] = c[pc++];
					break;
				case 1:
					// The high byte stays signed and the low byte is masked, so the bytes FF FE
					// give -2.
					s[sp++] = c[pc] << 8 | c[pc + 1] & 255;
					pc += 2;
					break;
				case 2:
					// Both halves are unsigned, and the shift puts the first into the top 16 bits.
					s[sp++] = u16(c, pc) << 16 | u16(c, pc + 2);
					pc += 4;
					break;
				case 3:
					// Unsigned, so STR can only push refs 0..65535, which are string constants.
					s[sp++] = u16(c, pc);
					pc += 2;
					break;
				case 4:
					sp--;
					break;
				case 5:
					s[sp] = s[sp - 1];
					sp++;
					break;
				case 6: {
					int t = s[sp - 1];
					s[sp - 1] = s[sp - 2];
					s[sp - 2] = t;
					break;
				}
				case 7:
					// The offset is signed, so negative values reach the receiver and the
					// arguments below the header.
					s[sp++] = s[frameBase + c[pc++]];
					break;
				case 8:
					s[frameBase + c[pc++]] = s[--sp];
					break;
				case 9:
					// stack[frameBase - 1] is the argument count + 1, which places the receiver at
					// frameBase - 4 - n. With 2 arguments that is frameBase - 6.
					s[sp++] = s[frameBase - 3 - s[frameBase - 1]];
					break;
				case 10:
					s[sp++] = ScriptManager.baseHandle;
					break;
				case 11:
					// Word 0 of an object holds its type index; fields are reached through
					// fieldOffsets, not by raw word number.
					s[sp - 1] = Heap.data[Heap.offsets[s[sp - 1]] + ScriptManager.fieldOffsets[u16(c, pc)]];
					pc += 2;
					break;
				case 12:
					sp -= 2;
					// The value is on top and the object is under it.
					Heap.data[Heap.offsets[s[sp]] + ScriptManager.fieldOffsets[u16(c, pc)]] = s[sp + 1];
					pc += 2;
					break;
				case 18:
					s[sp - 1] = -s[sp - 1];
					break;
				case 24:
					s[sp - 1] = s[sp - 1] == 0 ? 1 : 0;
					break;
				case 31:
					// The offset counts from the end of the 3-byte instruction, hence the 2.
					pc += 2 + (c[pc] << 8 | c[pc + 1] & 255);
					break;
				case 32:
				case 33:
					// JZ jumps when the popped value is 0, JNZ when it is not; the pc += 2 below
					// skips the operand either way.
					if ((s[--sp] == 0) == (op == 32))
						pc += c[pc] << 8 | c[pc + 1] & 255;
					pc += 2;
					break;
				case 34: {
					int target = ScriptManager.callTargets[u16(c, pc)];
					int n = c[pc + 2] & 255;
					pc += 3;
					// The receiver sits just below the n arguments.
					int owner = s[sp - 1 - n];
					CodeBlock m;
					// The receiver's word 0 selects its type, whose vtable maps the slot to a
					// method.
					if (target >> 16 == 0)
						m = ScriptManager.methods[ScriptManager.typeInfos[Heap.data[Heap.offsets[owner]]].vtable[target]];
					else
						m = ScriptManager.resolveBlock(owner, target >> 16, target & 0xFFFF);
					// This header order is what THIS, RET and RETV read back, at base - 3, base -
					// 2 and base - 1.
					s[sp++] = pc;
					s[sp++] = frameBase;
					s[sp++] = n + 1;
					frameBase = sp;
					sp += m.localCount;
					// Locals must start at 0; the stack words may still hold values from earlier
					// calls.
					for (int i = frameBase; i < sp; i++)
						s[i] = 0;
					pc = m.codeOffset;
					break;
				}
				case 35:
				case 36: {
					// Read before sp moves. RET reads it too but does not use it.
					int value = s[sp - 1];
					int base = frameBase;
					pc = s[base - 3];
					// This drops the receiver, the arguments, the header, the locals and anything
					// pushed since. With 2 arguments the count is 3, so sp becomes base - 6.
					sp = base - 3 - s[base - 1];
					frameBase = s[base - 2];
					if (op == 36)
						s[sp++] = value;
					// A negative return pc (-1 main code, -2 callback) ends the run; pc -1 makes
					// later execute calls return at once.
					if (pc < 0) {
						this.pc = -1;
						return;
					}
					break;
				}
				case 37:
					// The next execute resumes just after the YIELD.
					this.pc = pc;
					return;
				case 38:
					s[sp - 1] = ScriptManager.createObject(s[sp - 1]);
					break;
				case 39:
					ScriptManager.destroyObject(s[--sp]);
					break;
				case 40:
					sp--;
					s[sp - 1] = ScriptManager.allocArray(s[sp - 1], s[sp]);
					break;
				case 41:
					sp--;
					s[sp - 1] = ScriptManager.loadArray(s[sp - 1], s[sp]);
					break;
				case 42:
					sp--;
					// An array's word 0 holds the element size in its top byte and the length in
					// its low 24 bits (see ALEN).
					s[sp - 1] = ScriptManager.readValue(s[sp - 1], s[sp], Heap.data[Heap.offsets[s[sp - 1]]] >> 24);
					break;
				case 43:
					sp -= 3;
					ScriptManager.writeValue(s[sp], s[sp + 1], Heap.data[Heap.offsets[s[sp]]] >> 24, s[sp + 2]);
					break;
				case 44:
					s[sp - 1] = Heap.data[Heap.offsets[s[sp - 1]]] & 0xFFFFFF;
					break;
				case 45:
					sp -= 5;
					ScriptManager.copyArray(s[sp], s[sp + 1], s[sp + 2], s[sp + 3], s[sp + 4]);
					break;
				case 46:
					sp--;
					s[sp - 1] = ScriptManager.getDepthOf(s[sp - 1], s[sp]);
					break;
				case 47:
					sp -= 2;
					ScriptManager.setPooledString(s[sp], text(s[sp + 1]));
					break;
				case 48: {
					sp -= 2;
					// After sp -= 2, the ref is at sp - 1, the array at sp and the offset at sp +
					// 1. The length replaces the ref.
					String t = text(s[sp - 1]);
					for (int i = 0; i < t.length(); i++)
						ScriptManager.writeByte(s[sp], s[sp + 1] + i, t.charAt(i));
					s[sp - 1] = t.length();
					break;
				}
				case 49: {
					sp -= 4;
					// A negative length throws, which faults the script.
					char[] chars = new char[s[sp + 2]];
					ScriptManager.readChars(s[sp], s[sp + 1], chars, chars.length);
					ScriptManager.setPooledString(s[sp + 3], new String(chars));
					break;
				}
				case 50:
					sp -= 2;
					s[sp - 1] = ScriptManager.spawnObject(s[sp - 1], s[sp], s[sp + 1]);
					break;
				case 51:
					s[sp - 1] = ScriptManager.removeObject(s[sp - 1]) ? 1 : 0;
					break;
				case 52:
					sp -= 2;
					ScriptManager.setObjectSortKey(s[sp], s[sp + 1]);
					break;
				case 53:
					ScriptManager.setCurrentId(s[--sp]);
					break;
				case 54:
					sp--;
					s[sp - 1] = ScriptManager.evaluateCurve(s[sp - 1], s[sp]);
					break;
				case 55:
					ScriptManager.queueRequestFailed(s[--sp]);
					break;
				case 56: {
					int id = c[pc++] & 255;
					// The result overwrites the first argument's word, so the arguments are
					// replaced by exactly one value.
					sp -= NATIVE_ARGS.charAt(id) - '0';
					s[sp] = callNative(id, s, sp);
					sp++;
					break;
				}
				default:
					// Ops 13 to 30 not handled above take two operands; any other op faults.
					if (op < 13 || op > 30)
						throw new IllegalStateException("bad opcode " + op);
					sp--;
					s[sp - 1] = binary(op, s[sp - 1], s[sp]);
				}
			}
		} catch (RuntimeException e) {
			// Any runtime error (division by zero, a bad index or handle) stops this interpreter
			// for good and stops the script through Engine.fatalError.
			this.pc = -1;
			Engine.fatalError("script fault at " + (pc - 1) + ": " + e.toString());
		}
	}

	static int u16(byte[] c, int pc) {
		// Unsigned big-endian: bytes 01 02 give 258.
		return (c[pc] & 255) << 8 | c[pc + 1] & 255;
	}

	static int binary(int op, int a, int b) {
		switch (op) {
		case 13:
			return a + b;
		case 14:
			return a - b;
		case 15:
			return a * b;
		case 16:
			// b == 0 throws ArithmeticException, which faults the script.
			return a / b;
		case 17:
			return a % b;
		case 19:
			return a & b;
		case 20:
			return a | b;
		case 21:
			return a ^ b;
		case 22:
			// Java uses only the low 5 bits of b, so a shift by 33 shifts by 1.
			return a << b;
		case 23:
			return a >> b;
		case 25:
			return a == b ? 1 : 0;
		case 26:
			return a != b ? 1 : 0;
		case 27:
			return a < b ? 1 : 0;
		case 28:
			return a <= b ? 1 : 0;
		case 29:
			return a > b ? 1 : 0;
		default:
			// Reached only by op 30 (GE); execute passes nothing else here.
			return a >= b ? 1 : 0;
		}
	}

	static String text(int ref) {
		// Ref -1 is pooled slot 0, and ref -2 is slot 1.
		return ref < 0 ? ScriptManager.getPooledString(-1 - ref) : ScriptManager.readString(ref);
	}

	/** Runs native id with its arguments in a[i...]; returns the value the script gets. */
	static int callNative(int id, int[] a, int i) {
		// Only the drawing natives take the back buffer; for all others g stays null.
		Painter g = id <= 4 || id == 30 || id == 31 ? Engine.bufferTable[Engine.backBuffer] : null;
		// a sprite leaves the clip on its own rectangle
		if (g != null)
			g.setClip(0, 0, Engine.logicalWidth, Engine.logicalHeight);
		// Only the HTTP natives read a[i] as a handler index; an index out of range faults.
		Handler h = id >= 15 && id <= 23 ? Engine.handlers[a[i]] : null;
		switch (id) {
		case 0:
			g.setColor(a[i], a[i + 1], a[i + 2]);
			break;
		case 1:
			g.fillRect(a[i], a[i + 1], a[i + 2], a[i + 3]);
			break;
		case 2:
			g.drawRect(a[i], a[i + 1], a[i + 2], a[i + 3]);
			break;
		case 3:
			return GameView.drawMultilineText(g, text(a[i]), a[i + 1], a[i + 2], a[i + 3], false);
		case 4:
			spriteSets[a[i]].paintSprite(g, a[i + 1], a[i + 2], a[i + 3], false);
			break;
		case 5:
			// The mask stays set after this load and is not restored.
			Engine.sheetGroupMask = a[i + 2];
			spriteSets[a[i]] = new SpriteSet(text(a[i + 1]), false);
			// The slot keeps the new set even when loading failed.
			return spriteSets[a[i]].loaded ? 1 : 0;
		case 6:
			CGame.gameState.playSound(a[i]);
			break;
		case 7:
			CGame.gameState.stopSound(a[i]);
			break;
		case 8:
			GameState.playBg(text(a[i]), 0, a[i + 1] != 0);
			break;
		case 9:
			GameState.stopBg(0);
			break;
		case 10:
			GameState.setSfxVolume(a[i]);
			// Engine.saveAll writes the volumes to RMS only when they differ from the values
			// loaded at start.
			GameView.saveRequested = true;
			break;
		case 11:
			GameState.setBgVolume(a[i]);
			GameView.saveRequested = true;
			break;
		case 12:
			CGame.showTextInput(a[i], a[i + 1], a[i + 2]);
			break;
		case 13:
			CGame.showPhoneNumberInput();
			break;
		case 14:
			ScriptManager.setPooledString(a[i], Engine.toText(Engine.phoneNumber));
			// This is the length of the same text just stored in the slot.
			return Engine.toText(Engine.phoneNumber).length();
		case 15:
			return h.startGet(a[i + 1], text(a[i + 2]), a[i + 3], a[i + 4]);
		case 16:
			return h.startPost(a[i + 1], text(a[i + 2]), a[i + 3], a[i + 4], a[i + 5], a[i + 6]);
		case 17:
			h.addHeader(text(a[i + 1]), text(a[i + 2]));
			break;
		case 18:
			return h.poll(a[i + 1]);
		case 19:
			return h.getResultCode();
		case 20:
			return h.getHeaderCount();
		case 21:
			ScriptManager.setPooledString(a[i + 2], Engine.toText(h.getHeaderName(a[i + 1])));
			break;
		case 22:
			ScriptManager.setPooledString(a[i + 2], Engine.toText(h.getHeaderValue(a[i + 1])));
			break;
		case 23:
			h.cancel();
			break;
		case 24: {
			byte[] b = new byte[a[i + 3]];
			// Ranges outside memoryBytes or a negative length throw, which faults the script.
			System.arraycopy(memoryBytes, a[i], b, 0, b.length);
			ScriptManager.writeBytes(a[i + 1], a[i + 2], b, b.length);
			break;
		}
		case 25: {
			byte[] b = new byte[a[i + 3]];
			ScriptManager.readBytes(a[i], a[i + 1], b, b.length);
			System.arraycopy(b, 0, memoryBytes, a[i + 2], b.length);
			break;
		}
		case 26:
			return Engine.receivedMessages.size();
		case 27: {
			Message m;
			// Vector's own methods lock the same object, so no other Vector call can change it
			// between the empty check and the removal.
			synchronized (Engine.receivedMessages) {
				if (Engine.receivedMessages.isEmpty())
					return 0;
				m = (Message) Engine.receivedMessages.elementAt(0);
				Engine.receivedMessages.removeElementAt(0);
			}
			// A message that is not text is still taken; it stores an empty string and returns 1.
			ScriptManager.setPooledString(a[i], m instanceof TextMessage ? Engine.toText(((TextMessage) m).getPayloadText()) : "");
			return 1;
		}
		case 28:
			CGame.gameCanvas.gameFinished = true;
			break;
		case 29:
			// Any kind other than 0 or 1 reads releasedFlags.
			return (a[i] == 0 ? GameView.pressedFlags : a[i] == 1 ? GameView.activeFlags : GameView.releasedFlags)[a[i + 1]];
		case 30:
			spriteSets[a[i]].drawSprite(g, a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5], a[i + 6], a[i + 7], a[i + 8], false);
			break;
		case 31:
			// Engine.updateLayout builds every bufferTable entry as a Sequencer, so this cast
			// holds for the back buffer.
			Sequencer.current = (Sequencer) g;
			spriteSets[a[i]].drawSpriteDirect(a[i + 1], a[i + 2], a[i + 3], a[i + 4]);
			break;
		case 32:
			Engine.clipLeft = a[i];
			Engine.clipTop = a[i + 1];
			Engine.clipRight = a[i + 2];
			Engine.clipBottom = a[i + 3];
			break;
		case 33:
			Engine.maskLeft = a[i];
			Engine.maskTop = a[i + 1];
			Engine.maskRight = a[i + 2];
			Engine.maskBottom = a[i + 3];
			Engine.maskDisabled = a[i + 4];
			break;
		case 34:
			Engine.viewX = a[i];
			Engine.viewY = a[i + 1];
			Engine.layerX = a[i + 2];
			Engine.layerY = a[i + 3];
			Engine.scrollX = a[i + 4];
			Engine.scrollY = a[i + 5];
			SpriteSet.useOffsets = a[i + 6] != 0;
			break;
		case 35:
			// Values over 100 become 100.
			SpriteSet.alphaPercent = (byte) Math.min(a[i], 100);
			break;
		case 36:
			Engine.keepInstances = a[i] != 0;
			break;
		case 37:
			Engine.spriteInstances[a[i]].persistent = a[i + 1] != 0;
			break;
		case 38:
			Engine.keyFlags = a[i];
			break;
		case 39:
			// This is an absolute deadline in System.currentTimeMillis time.
			Engine.ignoreEventsUntil = System.currentTimeMillis() + a[i];
			Engine.engineBusy = a[i + 1] != 0;
			break;
		case 40:
			Engine.queueBlocked = a[i] != 0;
			break;
		case 41:
			Engine.interrupted = a[i] != 0;
			break;
		case 42:
			Engine.noNetwork = a[i] != 0;
			break;
		case 43:
			GameState.setFlags(a[i]);
			break;
		case 44:
			GameState.playBgPair(text(a[i]), text(a[i + 1]), a[i + 2] != 0);
			break;
		case 45:
			Engine.currentSlot = a[i];
			// GameView acts on reloadPending; the current frame runs on until it yields.
			Engine.reloadPending = true;
			break;
		default:
			throw new IllegalStateException("bad native " + id);
		}
		return 0;
	}
}
