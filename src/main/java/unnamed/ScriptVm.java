/*
 * Compiles a parsed syntax tree into a flat stack bytecode and interprets that bytecode. The same
 * class is also a script object with native print, println and sleep methods. emitNode and its
 * helpers write opcodes into a byte array the caller supplies, and encode names and string
 * literals as 4-byte big-endian indices into the sorted constant table that insertString builds,
 * so every constant must be inserted before compiling. run executes the code given to setCode on
 * an ExecutionState operand stack. It stops on a top-level return, on a native call that pauses
 * it, or when its step budget runs out, and resume then continues from ctx.ip. The static globals
 * table is copied into each instance's scope, where invoke and invokeInto look up the dotted path
 * of the method they call.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ScriptVm implements ScriptObject {

	/**
	 * Shared by every instance. The constructor's initGlobals copies its entries into that
	 * instance's scope, so an object registered later reaches only VMs built after that point.
	 */
	public static final Hashtable globals = new Hashtable();
	public static final TypedValue trueValue;
	public static final TypedValue falseValue;

	/**
	 * The bytecode that run executes. emitNode writes into whatever array its caller passes, so
	 * compiled code reaches run only through setCode.
	 */
	private byte[] code = null;
	/**
	 * When a called method returns null, this value is copied into the result slot on the stack.
	 */
	private static final TypedValue nanValue;

	/**
	 * Maps names to TypedValue for this VM: true, false, Array and the copied globals, plus
	 * entries from putObject and putValue, and entries added while compiling function definitions
	 * and var declarations.
	 */
	public Hashtable scope = new Hashtable();
	/**
	 * Constant strings kept in ascending compareTo order so insertString and indexOfString can
	 * binary-search them. Bytecode refers to them by index, so inserting a string after compiling
	 * shifts indices that compiled code already holds.
	 */
	private String[] strings = new String[64];
	/**
	 * Length of the strings array. insertString doubles it when the array is full, and trimStrings
	 * cuts it down to stringCount.
	 */
	private int capacity = 64;
	/**
	 * Number of used leading slots in strings; every slot from this index on is null.
	 */
	private int stringCount = 0;
	static {
		// trueValue and falseValue must exist before the ScriptVm below is built, because its
		// initGlobals puts them into a Hashtable, and Hashtable rejects null values.
		trueValue = new TypedValue(1);
		falseValue = new TypedValue(0);
		// One instance serves as both Out and Thread. Its own scope holds only true, false and
		// Array, because the registrations below happen after its constructor copied the still
		// empty globals.
		ScriptVm outObject = new ScriptVm();
		register("Out", outObject);
		register("Thread", outObject);
		register("String", new ScriptString());
		register("Hashtable", new ScriptHashtable());
		"@@@_append_array_item".hashCode();
		"length".hashCode();
		nanValue = new TypedValue("NaN");
	}

	// 注册全局对象
	public final static void register(final String name, final ScriptObject object) {
		// The object is wrapped once, and every VM built afterwards shares this same TypedValue
		// through its scope.
		globals.put(name, new TypedValue(object));
	}

	public ScriptVm() {
		// Inserted before any compile, so the table is never empty and doubling capacity after
		// trimStrings always grows it.
		this.insertString("new");
		this.initGlobals();
	}

	public final TypedValue getOrSetMember(final String name, final int value, final TypedValue obj) {
		// Ignores name and value. Whatever member is looked up, obj is pointed at this VM and
		// returned, so a path such as Out.println resolves to this object again.
		obj.setToken(this);
		return obj;
	}

	// 回调函数
	public final TypedValue invokeMethod(final String sName, final TypedValue[] args, final int argi, final int argc,
			final ExecutionState ctx) {
		// argi is the start index into args and argc the count, so args[argi] up to args[argi +
		// argc - 1] are used. rt stays null for every method, and the call opcode then pushes
		// NaN.
		TypedValue rt = null;
		// Each branch joins the arguments' string forms with no separator. A method name that
		// matches no branch does nothing.
		String output = "";
		if (sName.equals("println")) {
			output = "";
			int last = argi + argc;
			for (int i = argi; i < last; ++i) {
				output = (output + args[i]);
			}
			// This class does not override toString, so the prefix carries the class name and hash
			// code from Object.toString.
			System.out.println("[js-vm]" + this + ": " + output);
		} else if (sName.equals("print")) {
			output = "";
			int last = argi + argc;
			for (int i = argi; i < last; ++i) {
				output = (output + args[i]);
			}
			System.out.print("[js-vm]" + this + ": " + output);
		} else if (sName.equals("sleep")) {
			// sleep stores the wake time in whole seconds in ctx.wakeTime, as now plus the first
			// argument, or just now without one. It sets ctx.runState to 0 so the run loop stops after
			// this call and resume can continue later.
			int now = (int) (System.currentTimeMillis() / 1000);
			if (argc > 0)
				ctx.wakeTime = now + args[argi].intValue;
			else
				ctx.wakeTime = now;
			ctx.runState = 0;
		}
		return rt;
	}

	public final void setCode(final byte[] code) {
		this.code = code;
	}

	private int countArgs(final short argSet, final SyntaxTree tree) {
		// Types 43 and 34 act as list links here: each link adds 1 and the count continues down
		// child 1, while any other node counts as one value. A link whose child 1 is a plain value
		// gives 2; a link over another link over a plain value gives 3.
		short first = tree.child(argSet, (short) 0);
		if (43 == first || 34 == first)
			return countArgs(tree.child(argSet, (short) 1), tree) + 1;
		else
			return 1;
	}

	private int emitExpr(final short n, final SyntaxTree tree, final byte[] code, int pc)
			throws ScriptException {
		// For a list link, the left side is compiled first (recursively) and the right side after
		// it, so the right value ends on top of the stack. Any other node is compiled as one
		// expression. Returns the number of bytes written.
		int po = pc;
		int len = 0;
		short first = tree.child(n, (short) 0);
		if (43 == first || 34 == first) {
			short left = tree.child(n, (short) 1);
			short right = tree.child(n, (short) 2);
			if (-1 != left)
				po += emitExpr(left, tree, code, po);
			if (-1 != right)
				po += emitNode(right, tree, code, po);
		} else {
			po += emitNode(n, tree, code, po);
		}
		len = po - pc;
		return len;
	}

	private static String[] collectNames(final short root, final SyntaxTree tree) {
		// Names are chained through child 2. The first pass counts them so the array is sized
		// exactly. With root -1 the count is 0 and null is returned, since the second loop never
		// runs.
		String[] names = null;
		int count = 0;
		short i = root;
		while (-1 != i) {
			++count;
			i = tree.child(i, (short) 2);
		}
		if (count > 0)
			names = new String[count];
		count = 0;
		i = root;
		while (-1 != i) {
			names[count++] = tree.text(i);
			i = tree.child(i, (short) 2);
		}
		return names;
	}

	private int emitReference(final short leftValue, final SyntaxTree tree, final byte[] code,
			int pc) throws ScriptException {
		// Writes only the operand part of a reference; the caller writes the 9 or 10 opcode in
		// front. A name gives its 4-byte index. A property first writes its object's reference,
		// then -12 and the member's index, so a.b.c takes 4 + 5 + 5 = 14 bytes. Any other node
		// type writes nothing and returns 0.
		int po = pc;
		int n = -1;
		short name = -1;
		short type = tree.child(leftValue, (short) 0);
		if (33 == type) {
			po += emitReference(tree.child(leftValue, (short) 1), tree, code, po);
			code[po++] = -12;
			name = tree.child(leftValue, (short) 2);
			n = indexOfString(tree.text(name));
			if (-1 == n)
				throw new ScriptException(this, "Unknown const string " + tree.text(name));
			// Indices are stored big-endian: index 300 becomes the bytes 0, 0, 1, 44, and run
			// rebuilds it with the same shifts.
			code[po++] = (byte) (n >> 24);
			code[po++] = (byte) (n >> 16 & 255);
			code[po++] = (byte) (n >> 8 & 255);
			code[po++] = (byte) (n & 255);
		} else if (3 == type) {
			n = indexOfString(tree.text(leftValue));
			if (-1 == n)
				throw new ScriptException(this,
						"Unknown const string " + tree.text(leftValue));
			code[po++] = (byte) (n >> 24);
			code[po++] = (byte) (n >> 16 & 255);
			code[po++] = (byte) (n >> 8 & 255);
			code[po++] = (byte) (n & 255);
		}
		return po - pc;
	}

	private int emitAssign(final short node, final SyntaxTree tree, final byte[] code, int pc,
			final byte assignCode) throws ScriptException {
		// Compiles an indexed access. The key expression comes first, so it is on the stack when
		// the reference's trailing -37 makes the 9 or 10 opcode pop it as a key. Type 44 pushes
		// its key, compiles the inner access and then adds one more -37, so its key sits deeper
		// and is popped after the inner ones.
		int po = pc;
		int len = 0;
		short type = tree.child(node, (short) 0);
		switch (type) {
		case 31: {
			short expr = tree.child(node, (short) 2);
			po += emitNode(expr, tree, code, po);
			code[po++] = assignCode;
			short left = tree.child(node, (short) 1);
			po += emitReference(left, tree, code, po);
			code[po++] = -37;
		}
			break;
		case 44:
			short vars = tree.child(node, (short) 1);
			short values = tree.child(node, (short) 2);
			po += emitNode(values, tree, code, po);
			po += emitAssign(vars, tree, code, po, assignCode);
			code[po++] = -37;
			break;
		}
		len = po - pc;
		return len;
	}

	/*
	 * 关键函数 最重要的一个函数：把语法树节点编译成字节码
	 */
	public final int emitNode(final short startNode, final SyntaxTree tree, final byte[] code,
			int pc) throws ScriptException {
		// Returns the number of bytes written from pc. The array is never grown, so the caller
		// must size it. A node of -1 writes nothing.
		if (-1 == startNode)
			return 0;
		int po = pc;
		int len = 0;
		// Child 0 of every node holds its type, which picks the case below; a type with no case
		// writes nothing and returns 0.
		short type = tree.child(startNode, (short) 0);

		switch (type) {
		case 1: {
			// A leading 0x or 0X is read as hex and any other leading 0 as octal, so 0x1F gives 31
			// and 017 gives 15. Empty text gives 0. The value goes out as pushi with a 4-byte
			// big-endian operand.
			code[po++] = 7;
			String value = tree.text(startNode);
			int intValue = 0;
			if (value.length() > 0) {
				if ('0' == value.charAt(0)) {
					if (value.length() > 2 && ('x' == value.charAt(1) || 'X' == value.charAt(1)))
						intValue = Integer.parseInt(value.substring(2), 16);
					else
						intValue = Integer.parseInt(value, 8);
				} else {
					intValue = Integer.parseInt(value);
				}
			}
			code[po++] = (byte) (intValue >> 24);
			code[po++] = (byte) (intValue >> 16 & 255);
			code[po++] = (byte) (intValue >> 8 & 255);
			code[po++] = (byte) (intValue & 255);
		}
			break;
		case 2: {
			int n = indexOfString(tree.text(startNode));
			if (-1 == n)
				throw new ScriptException(this, "Unknown const string " + tree.text(startNode));
			code[po++] = 8;
			code[po++] = (byte) (n >> 24);
			code[po++] = (byte) (n >> 16 & 255);
			code[po++] = (byte) (n >> 8 & 255);
			code[po++] = (byte) (n & 255);
		}
			break;
		case 3: {
			int n = indexOfString(tree.text(startNode));
			if (-1 == n)
				throw new ScriptException(this, "Unknown const string " + tree.text(startNode));
			// A bare name compiles to a ref, which pushes a copy of the variable's current value.
			code[po++] = 9;
			code[po++] = (byte) (n >> 24);
			code[po++] = (byte) (n >> 16 & 255);
			code[po++] = (byte) (n >> 8 & 255);
			code[po++] = (byte) (n & 255);
		}
			break;
		case 4: {
			short expr = tree.child(startNode, (short) 3);
			if (-1 == expr)
				throw new ScriptException(this, "Need condtion expr for if stmt");
			// Layout: condition, a 5-byte jz filled in later at entry, pop, then-branch, a 5-byte
			// jmp at jumpOut, pop, else-branch. jz does not pop its test value, so each path
			// starts with its own pop. Offsets count from their opcode. With a 5-byte condition
			// and a 5-byte then-branch, entry is 5 and jumpOut is 16, so jz gets 16 and lands on
			// the pop at 21. With an empty else, the jmp gets 22 - 16 = 6.
			int condLength = emitNode(expr, tree, code, po);
			int entry = po + condLength;
			po = entry + 5;
			code[po++] = 11;
			int mainBranch = emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += mainBranch;
			int jumpOut = po;
			po += 5;
			int branch1Entry = po - entry;
			code[po++] = 11;
			int altBranch = emitNode(tree.child(startNode, (short) 2), tree, code, po);
			po += altBranch;
			int branch2Entry = po - jumpOut;
			code[entry] = 25;
			code[entry + 1] = (byte) (branch1Entry >> 24);
			code[entry + 2] = (byte) (branch1Entry >> 16 & 255);
			code[entry + 3] = (byte) (branch1Entry >> 8 & 255);
			code[entry + 4] = (byte) (branch1Entry & 255);
			code[jumpOut] = 24;
			code[jumpOut + 1] = (byte) (branch2Entry >> 24);
			code[jumpOut + 2] = (byte) (branch2Entry >> 16 & 255);
			code[jumpOut + 3] = (byte) (branch2Entry >> 8 & 255);
			code[jumpOut + 4] = (byte) (branch2Entry & 255);
		}
			break;
		case 5: {
			// Layout: condition, jz at exit, pop, body, jmp back to init, pop at end. A false test
			// jumps to the pop at end, which drops the test value; a true test is popped right
			// after the jz.
			int init = po;
			short cond = tree.child(startNode, (short) 3);
			if (-1 == cond)
				throw new ScriptException(this, "Need condtion expr for while stmt");
			int exit = po + emitNode(cond, tree, code, po);
			po = exit + 5;
			code[po++] = 11;
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			int jmpOff = init - po;
			code[po++] = 24;
			code[po++] = (byte) (jmpOff >> 24);
			code[po++] = (byte) (jmpOff >> 16 & 255);
			code[po++] = (byte) (jmpOff >> 8 & 255);
			code[po++] = (byte) (jmpOff & 255);
			int end = po;
			int exitOff = po - exit;
			code[po++] = 11;
			int breakTarget = po;
			// The jz is written before the scan below, so the walk finds a real 5-byte opcode at
			// exit instead of the unwritten placeholder bytes.
			code[exit] = 25;
			code[exit + 1] = (byte) (exitOff >> 24);
			code[exit + 2] = (byte) (exitOff >> 16 & 255);
			code[exit + 3] = (byte) (exitOff >> 8 & 255);
			code[exit + 4] = (byte) (exitOff & 255);
			// 把 break 占位回填为跳出循环的 jmp
			int p = init;
			// The walk steps over whole instructions with instructionLength, so operand bytes
			// equal to 30 are not taken for breaks. Breaks of inner loops have already become jmp
			// and are passed over. Breaks jump past the final pop, because on that path the test
			// value was already popped.
			while (p < end) {
				if (30 == code[p]) {
					jmpOff = breakTarget - p;
					code[p++] = 24;
					code[p++] = (byte) (jmpOff >> 24);
					code[p++] = (byte) (jmpOff >> 16 & 255);
					code[p++] = (byte) (jmpOff >> 8 & 255);
					code[p++] = (byte) (jmpOff & 255);
				} else {
					p += instructionLength(code, p);
				}
			}
		}
			break;
		case 6: {
			// Body first, then condition. A false test leaves through jz to the pop at end; a true
			// one is popped and jumps back to init, so the body always runs at least once.
			int init = po;
			short cond = tree.child(startNode, (short) 3);
			if (-1 == cond)
				throw new ScriptException(this, "Need condtion expr for do stmt");
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(cond, tree, code, po);
			int exit = po;
			po += 5;
			code[po++] = 11;
			int jmp = init - po;
			code[po++] = 24;
			code[po++] = (byte) (jmp >> 24);
			code[po++] = (byte) (jmp >> 16 & 255);
			code[po++] = (byte) (jmp >> 8 & 255);
			code[po++] = (byte) (jmp & 255);
			int end = po;
			len = po - exit;
			code[po++] = 11;
			int breakTarget = po;
			code[exit] = 25;
			code[exit + 1] = (byte) (len >> 24);
			code[exit + 2] = (byte) (len >> 16 & 255);
			code[exit + 3] = (byte) (len >> 8 & 255);
			code[exit + 4] = (byte) (len & 255);
			int p = init;
			while (p < end) {
				if (30 == code[p]) {
					jmp = breakTarget - p;
					code[p++] = 24;
					code[p++] = (byte) (jmp >> 24);
					code[p++] = (byte) (jmp >> 16 & 255);
					code[p++] = (byte) (jmp >> 8 & 255);
					code[p++] = (byte) (jmp & 255);
				} else {
					p += instructionLength(code, p);
				}
			}
		}
			break;
		case 7: {
			// Child 1 holds the init, update and condition parts as its children 1, 2 and 3. Init
			// is compiled before the init mark, so it runs only once. The update follows the body,
			// so each pass runs it before jumping back to the test.
			short inner = tree.child(startNode, (short) 1);
			short stmt = tree.child(startNode, (short) 2);
			po += emitNode(tree.child(inner, (short) 1), tree, code, po);
			int init = po;
			po += emitNode(tree.child(inner, (short) 3), tree, code, po);
			int exit = po;
			po += 5;
			code[po++] = 11;
			po += emitNode(stmt, tree, code, po);
			po += emitNode(tree.child(inner, (short) 2), tree, code, po);
			int back = init - po;
			code[po++] = 24;
			code[po++] = (byte) (back >> 24);
			code[po++] = (byte) (back >> 16 & 255);
			code[po++] = (byte) (back >> 8 & 255);
			code[po++] = (byte) (back & 255);
			int end = po;
			int s = po - exit;
			code[po++] = 11;
			int breakTarget = po;
			code[exit] = 25;
			code[exit + 1] = (byte) (s >> 24);
			code[exit + 2] = (byte) (s >> 16 & 255);
			code[exit + 3] = (byte) (s >> 8 & 255);
			code[exit + 4] = (byte) (s & 255);
			int q = init;
			while (q < end) {
				if (30 == code[q]) {
					int p = breakTarget - q;
					code[q++] = 24;
					code[q++] = (byte) (p >> 24);
					code[q++] = (byte) (p >> 16 & 255);
					code[q++] = (byte) (p >> 8 & 255);
					code[q++] = (byte) (p & 255);
				} else {
					q += instructionLength(code, q);
				}
			}
		}
			break;
		case 8: {
			short cond = tree.child(startNode, (short) 3);
			if (-1 == cond)
				throw new ScriptException(this, "Need condition expr for switch stmt");
			short cases = tree.child(startNode, (short) 1);
			if (-1 == cases)
				throw new ScriptException(this, "Need switch body");
			// Layout: for each case, a reserved pushi slot and a push of its constant; then a
			// reserved pushi slot for the default; then the switch value; then opcode 28 with the
			// case count; then the case bodies in order, with the default body last. The reserved
			// slots are filled afterwards with offsets from opcode 28 to each body, so all of them
			// are on the stack when 28 runs.
			int tableStart = po;
			int c = 0;
			for (; -1 != cases; cases = tree.child(cases, (short) 2)) {
				short p = tree.child(cases, (short) 3);
				if (-1 != p) {
					po += 5;
					switch (tree.child(p, (short) 0)) {// 分支
					case 1: {
						code[po++] = 7;
						// Parsed as decimal, unlike number literals: 017 gives 17 here, and 0x1F
						// throws NumberFormatException.
						int value = Integer.parseInt(tree.text(p));
						code[po++] = (byte) (value >> 24);
						code[po++] = (byte) (value >> 16 & 255);
						code[po++] = (byte) (value >> 8 & 255);
						code[po++] = (byte) (value & 255);
					}
						break;
					case 2: {
						int n = indexOfString(tree.text(p));
						if (-1 == n)
							throw new ScriptException(this, "Unknown const string " + tree.text(p));
						code[po++] = 8;
						code[po++] = (byte) (n >> 24);
						code[po++] = (byte) (n >> 16 & 255);
						code[po++] = (byte) (n >> 8 & 255);
						code[po++] = (byte) (n & 255);
					}
						break;
					default:
						throw new ScriptException(this,
								"Only const num or string could be used in case stmt");
					}
					++c;
				}
			}
			po += 5;
			po += emitNode(cond, tree, code, po);
			int beginning = po;
			code[po++] = 28;
			code[po++] = (byte) (c >> 24);
			code[po++] = (byte) (c >> 16 & 255);
			code[po++] = (byte) (c >> 8 & 255);
			code[po++] = (byte) (c & 255);
			short def = -1;
			int exit = po;
			int q = tableStart;
			for (cases = tree.child(startNode, (short) 1); -1 != cases; cases = tree.child(cases, (short) 2)) {
				if (-1 != tree.child(cases, (short) 3)) {
					// Each case offset is counted from the 28 opcode at beginning. With a 5-byte
					// 28, a 3-byte first body and a 2-byte second body, the offsets are 5 and 8
					// and the default offset is 10. Bodies follow one another, so without a break
					// control runs on into the next body.
					int p = po - beginning;
					code[q++] = 7;
					code[q++] = (byte) (p >> 24);
					code[q++] = (byte) (p >> 16 & 255);
					code[q++] = (byte) (p >> 8 & 255);
					code[q++] = (byte) (p & 255);
					q += 5;
					po += emitNode(tree.child(cases, (short) 1), tree, code, po);
				} else {
					def = cases;
				}
			}
			// default 分支的跳转偏移
			int defOff = po - beginning;
			code[q++] = 7;
			code[q++] = (byte) (defOff >> 24);
			code[q++] = (byte) (defOff >> 16 & 255);
			code[q++] = (byte) (defOff >> 8 & 255);
			code[q] = (byte) (defOff & 255);
			// With no default case the default offset points at the end, so an unmatched value
			// skips every body.
			if (-1 != def) {
				po += emitNode(tree.child(def, (short) 1), tree, code, po);
			}
			int end = po;
			q = exit;
			// Breaks are searched only after the 28 opcode, so the table pushes are not walked.
			// Each break becomes a jmp to end with no pop, because opcode 28 has already dropped
			// the table and the value.
			while (q < end) {
				if (30 == code[q]) {
					c = end - q;
					code[q++] = 24;
					code[q++] = (byte) (c >> 24);
					code[q++] = (byte) (c >> 16 & 255);
					code[q++] = (byte) (c >> 8 & 255);
					code[q++] = (byte) (c & 255);
				} else {
					q += instructionLength(code, q);
				}
			}
		}
			break;
		case 9:
			// Binary operators push the left operand, then the right, then one opcode byte; types
			// 9 to 13 give add, minus, mul, div and mod.
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 1;
			break;
		case 10:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 2;
			break;
		case 11:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 3;
			break;
		case 12:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 4;
			break;
		case 13:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 5;
			break;
		case 14: {
			// 自增
			short s = tree.child(startNode, (short) 3);
			// Child 3 holds the step itself as a short and is emitted as the inc operand. Child 2
			// is a prefix target and child 1 a postfix one; it must be a name or a property.
			short p = tree.child(startNode, (short) 2);
			short rtn = (-1 == p) ? tree.child(startNode, (short) 1) : p;
			type = tree.child(rtn, (short) 0);
			if (3 != type && 33 != type)
				throw new ScriptException(this,
						"Could not do self-inc on expr other than id or prop");
			// Postfix: ref pushes the old value, pushr copies it, inc adds the step to the copy,
			// deref stores the copy and pop drops it, leaving the old value. Prefix skips the
			// copy, so the stored new value remains. With x = 5 and step 1, x++ leaves 5 and ++x
			// leaves 6; both set x to 6.
			if (-1 == p) {
				code[po++] = 9;
				po += emitReference(rtn, tree, code, po);
				code[po++] = 27;
				code[po++] = 6;
				code[po++] = (byte) (s >> 24);
				code[po++] = (byte) (s >> 16 & 255);
				code[po++] = (byte) (s >> 8 & 255);
				code[po++] = (byte) s;
				code[po++] = 10;
				po += emitReference(rtn, tree, code, po);
				code[po++] = 11;
			} else {
				code[po++] = 9;
				po += emitReference(rtn, tree, code, po);
				code[po++] = 6;
				code[po++] = (byte) (s >> 24);
				code[po++] = (byte) (s >> 16 & 255);
				code[po++] = (byte) (s >> 8 & 255);
				code[po++] = (byte) s;
				code[po++] = 10;
				po += emitReference(rtn, tree, code, po);
			}
		}
			break;
		case 15: {
			short calc = tree.child(startNode, (short) 1);
			int l = emitNode(calc, tree, code, po);
			po += l;
			code[po++] = 15;
		}
			break;

		case 16:
			// Types 16 to 21 map to <, >, >=, <=, == and != (opcodes 18 to 23), and types 22 and
			// 23 map to && and || (opcodes 16 and 17). Both operands of && and || are always
			// evaluated.
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 18;
			break;
		case 17:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 19;
			break;
		case 18:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 20;
			break;
		case 19:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 21;
			break;
		case 20:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 22;
			break;
		case 21:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 23;
			break;
		case 22:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 16;
			break;
		case 23:
			po += emitNode(tree.child(startNode, (short) 1), tree, code, po);
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			code[po++] = 17;
			break;
		case 24: {
			// The value is compiled first, and deref stores the stack top without popping it, so
			// an assignment leaves its value for the enclosing code to pop. Indexed targets go
			// through emitAssign with opcode 10.
			po += emitNode(tree.child(startNode, (short) 2), tree, code, po);
			short leftValue = tree.child(startNode, (short) 1);
			short leftType = tree.child(leftValue, (short) 0);
			if (33 == leftType || 3 == leftType) {
				code[po++] = 10;
				po += emitReference(leftValue, tree, code, po);
			} else if (44 == leftType || 31 == leftType) {
				po += emitAssign(leftValue, tree, code, po, (byte) 10);
			} else
				throw new ScriptException(this, "Unacceptable left value expr");
		}
			break;
		case 25: {
			// The byte after 14 is 1 when a value was pushed and 0 otherwise; run uses it to find
			// the frame entries relative to that value.
			int p = 0;
			short param = tree.child(startNode, (short) 1);
			if (-1 != param) {
				int subLen = emitNode(param, tree, code, po);
				po += subLen;
				p = 1;
			}
			code[po++] = 14;
			code[po++] = (byte) p;
		}
			break;
		case 28: {
			// Pushes the value of the whole callee path with a ref, then the method name as a
			// string, then the arguments, then 13 with the count. This is the stack layout run's
			// call opcode expects. For a.f() the name is f, taken from the property's child 2.
			code[po++] = 9;
			short callee = tree.child(startNode, (short) 1);
			po += emitReference(callee, tree, code, po);
			short head = tree.child(callee, (short) 0);
			code[po++] = 8;
			int n;
			switch (head) {
			case 3:
				n = indexOfString(tree.text(callee));
				if (-1 == n)
					throw new ScriptException(this, "Unknown const string " + tree.text(callee));
				break;
			case 33: {
				short call = tree.child(callee, (short) 2);
				n = indexOfString(tree.text(call));
				if (-1 == n)
					throw new ScriptException(this, "Unknown const string " + tree.text(call));
			}
				break;
			default:
				throw new ScriptException(this, "Unknown function id");
			}
			code[po++] = (byte) (n >> 24);
			code[po++] = (byte) (n >> 16 & 255);
			code[po++] = (byte) (n >> 8 & 255);
			code[po++] = (byte) (n & 255);
			short actualParams = tree.child(startNode, (short) 2);
			int argc = 0;
			if (-1 != actualParams) {
				switch (tree.child(actualParams, (short) 0)) {
				case 34:
					argc = countArgs(actualParams, tree);
					po += emitExpr(actualParams, tree, code, po);
					break;
				default:
					argc = 1;
					po += emitNode(actualParams, tree, code, po);
					break;
				}
			}
			code[po++] = 13;
			// The count takes one byte, and run reads it back as a signed byte, so it must stay
			// below 128.
			code[po++] = (byte) argc;
		}
			break;

		case 29: {
			// The ScriptFunction is put into scope while compiling, with po, where its body
			// starts, as its entry address; the body is then written in place from there.
			short paramsTree = tree.child(startNode, (short) 1);
			short retTree = tree.child(startNode, (short) 2);
			String[] params = collectNames(paramsTree, tree);
			int returnIp = po;
			ScriptFunction func = new ScriptFunction(this, params, returnIp);
			putObject(tree.text(startNode), func);
			int leng = emitNode(retTree, tree, code, returnIp);
			po += leng;
			// Always appends an argument-less return, since a body's last bytes can equal 14
			// without being a return.
			code[po++] = 14;
			code[po++] = 0;// no arguments
		}
			break;
		case 30: {
			// Pops whatever the expression left: one value, or one per element of a list
			// expression as countArgs counts them. That way a statement leaves the stack as it
			// found it.
			short expr = tree.child(startNode, (short) 1);
			int translated = emitNode(expr, tree, code, po);
			int e = 1;
			po += translated;
			if (34 == tree.child(expr, (short) 0)) {
				e = countArgs(expr, tree);
			}
			for (int i = 0; i < e; ++i)
				code[po++] = 11;
		}
			break;
		case 39:
		case 32: {
			// block
			short next = startNode;
			// Statements are chained through child 2, with each statement in child 1; links with
			// no statement are skipped.
			while (-1 != next) {
				short stmt = tree.child(next, (short) 1);
				if (-1 != stmt) {
					po += emitNode(stmt, tree, code, po);
				}
				next = tree.child(next, (short) 2);
			}
		}
			break;
		case 31:/* assignments */
		case 44: {
			// Reading an indexed value uses emitAssign with the ref opcode 9.
			po += emitAssign(startNode, tree, code, po, (byte) 9);
		}
			break;
		case 37: {
			// 变量声明
			short comb = startNode;
			// Each name is put into scope with 0 at compile time, whether or not it has an
			// initializer. An initializer compiles to value, deref into the name, then pop, so the
			// declaration leaves nothing on the stack.
			while (-1 != comb) {
				scope.put(tree.text(comb), new TypedValue(0));
				short value = tree.child(comb, (short) 1);
				if (-1 != value) {
					po += emitNode(value, tree, code, po);
					int n = indexOfString(tree.text(comb));
					if (-1 == n)
						throw new ScriptException(this, "Unknown const string " + tree.text(comb));
					code[po++] = 10;
					code[po++] = (byte) (n >> 24);
					code[po++] = (byte) (n >> 16 & 255);
					code[po++] = (byte) (n >> 8 & 255);
					code[po++] = (byte) (n & 255);
					code[po++] = 11;
				}
				comb = tree.child(comb, (short) 2);
			}
		}
			break;
		case 42: {
			short stmts = tree.child(startNode, (short) 1);
			// Unary minus: the operand, then opcode 29, which negates the top in place.
			po += emitNode(stmts, tree, code, po);
			code[po++] = 29;
		}
			break;
		case 41:
			// break 占位，循环编译完成后回填为 jmp
			code[po++] = 30;
			// Four bytes are reserved so the break is as long as the jmp that replaces it, and
			// later addresses do not move.
			po += 4;
			break;
		case 40:
			// These node types are handled inside their parent's case and are never compiled on
			// their own.
			throw new ScriptException(this, "EN_ARG should not be reached in transferTree");
		case 36:
			throw new ScriptException(this, "case/default should not be reached in transferTree");
		case 35:
			throw new ScriptException(this, "EN_FOR_INIT should not be reached in transferTree");

		case 34: {
			String name;
			int idx = -1;
			short subTree = -1;
			short br, nameNode;
			// mkbli with operand 1 pushes a new ScriptArray, and 32 swaps it into refRegister so
			// the element stores below can reach it through the -31 operand. The closing 32 swaps
			// it back onto the stack top and restores the previous register object.
			code[po++] = 34;
			code[po++] = (byte) 0;
			code[po++] = (byte) 0;
			code[po++] = (byte) 0;
			code[po++] = (byte) 1;
			code[po++] = 32;
			subTree = tree.child(startNode, (short) 1);
			if (-1 != subTree) {
				br = tree.child(subTree, (short) 0);
				if (24 == br) {
					nameNode = tree.child(subTree, (short) 1);
					if (3 != tree.child(nameNode, (short) 0)) {
						throw new ScriptException(this, "not an illegal name for array");
					}
					po += emitNode(tree.child(subTree, (short) 2), tree, code, po);
					code[po++] = 10;
					// (byte) 225 is -31 and (byte) 244 is -12. This is a deref into the
					// refRegister member whose index follows, so a name = value element sets a
					// named member; the pop afterwards drops the value.
					code[po++] = (byte) 225;
					code[po++] = (byte) 244;
					name = tree.text(nameNode);
					idx = indexOfString(name);
					code[po++] = (byte) (idx >> 24);
					code[po++] = (byte) (idx >> 16 & 255);
					code[po++] = (byte) (idx >> 8 & 255);
					code[po++] = (byte) (idx & 255);
					code[po++] = 11;
				} else if (43 == br) { // 嵌套数组
					// A nested 43 node adds its elements to the same register array.
					po += emitNode(subTree, tree, code, po);
				} else {
					po += emitNode(subTree, tree, code, po);
					code[po++] = 10;
					// (byte) 220 is -36, so a plain element is appended to the register array and
					// then popped.
					code[po++] = (byte) 225;
					code[po++] = (byte) 220;
					code[po++] = 11;
				}
			}
			subTree = tree.child(startNode, (short) 2);
			if (-1 != subTree) {
				br = tree.child(subTree, (short) 0);
				if (24 == br) {
					nameNode = tree.child(subTree, (short) 1);
					if (3 != tree.child(nameNode, (short) 0)) {
						throw new ScriptException(this, "not an illegal name for array");
					}
					po += emitNode(tree.child(subTree, (short) 2), tree, code, po);
					code[po++] = 10;
					code[po++] = (byte) 225;
					code[po++] = (byte) 244;
					name = tree.text(nameNode);
					idx = indexOfString(name);
					code[po++] = (byte) (idx >> 24);
					code[po++] = (byte) (idx >> 16 & 255);
					code[po++] = (byte) (idx >> 8 & 255);
					code[po++] = (byte) (idx & 255);
					code[po++] = 11;
				} else {
					po += emitNode(subTree, tree, code, po);
					code[po++] = 10;
					code[po++] = (byte) 225;
					code[po++] = (byte) 220;
					code[po++] = 11;
				}
			}

			code[po++] = 32;
		}
			break;
		case 43: {
			String name;
			int idx = -1;
			short subTree = -1;
			short br, nameNode;
			// Adds elements to the array already in refRegister, using the same element forms as
			// an array literal but without creating or swapping an array.
			subTree = tree.child(startNode, (short) 1);
			if (-1 != subTree) {
				br = tree.child(subTree, (short) 0);
				if (24 == br) {
					nameNode = tree.child(subTree, (short) 1);
					if (3 != tree.child(nameNode, (short) 0)) {
						throw new ScriptException(this, "not an illegal name for array");
					}
					po += emitNode(tree.child(subTree, (short) 2), tree, code, po);
					code[po++] = 10;
					code[po++] = (byte) 225;
					code[po++] = (byte) 244;
					name = tree.text(nameNode);
					idx = indexOfString(name);
					code[po++] = (byte) (idx >> 24);
					code[po++] = (byte) (idx >> 16 & 255);
					code[po++] = (byte) (idx >> 8 & 255);
					code[po++] = (byte) (idx & 255);
					code[po++] = 11;
				} else if (43 == br) { // 嵌套数组
					po += emitNode(subTree, tree, code, po);
				} else {
					po += emitNode(subTree, tree, code, po);
					code[po++] = 10;
					code[po++] = (byte) 225;
					code[po++] = (byte) 220;
					code[po++] = 11;
				}
			}
			subTree = tree.child(startNode, (short) 2);
			if (-1 != subTree) {
				br = tree.child(subTree, (short) 0);
				if (24 == br) {
					nameNode = tree.child(subTree, (short) 1);
					if (3 != tree.child(nameNode, (short) 0)) {
						throw new ScriptException(this, "not an illegal name for array");
					}
					po += emitNode(tree.child(subTree, (short) 2), tree, code, po);
					code[po++] = 10;
					code[po++] = (byte) 225;
					code[po++] = (byte) 244;
					name = tree.text(nameNode);
					idx = indexOfString(name);
					code[po++] = (byte) (idx >> 24);
					code[po++] = (byte) (idx >> 16 & 255);
					code[po++] = (byte) (idx >> 8 & 255);
					code[po++] = (byte) (idx & 255);
					code[po++] = 11;
				} else {
					po += emitNode(subTree, tree, code, po);
					code[po++] = 10;
					code[po++] = (byte) 225;
					code[po++] = (byte) 220;
					code[po++] = 11;
				}
			}

		}
			break;
		case 33:
			// A property read: ref with the full member path.
			code[po++] = 9;
			po += emitReference(startNode, tree, code, po);
			break;
		}
		len = po - pc;
		return len;
	}

	/**
	 * Runs from pc until one of three things happens. A return at depth 0 sets runState to 2; a native
	 * call sets runState to 0; or the stepBudget of instructions runs out, and runState is set to 0 so
	 * resume can go on. With stepBudget 200, at most 200 instructions run. Returns the value of the
	 * last return.
	 */
	private TypedValue run(final int pc, final ExecutionState ctx)
	throws UnsupportedEncodingException, ScriptException
	{
		int idx = -1;
		ctx.ip = pc;
		TypedValue rt = null;
		ctx.runState = 1;
		// stepBudget-- runs even when the test fails, so an exhausted budget ends at -1; the check
		// after the loop allows for that with <= 0.
		while (1 == ctx.runState && ctx.stepBudget-- > 0) {
			// 主循环 loop of opcode
			if (14 == code[ctx.ip]) {// return core
				// With flag 0, the top slot holds the return address and the slot below it the
				// saved stack height; with flag 1, the return value sits on top of both. Restoring
				// the saved height drops the whole frame in one step.
				ctx.popScope();
				TypedValue retCount = null;
				TypedValue retIp = null;
				rt = null;
				if (0 == code[ctx.ip + 1]) {
					retIp = ctx.arguments[ctx.argCount - 1];
					retCount = ctx.arguments[ctx.argCount - 2];
				} else {
					retCount = ctx.arguments[ctx.argCount - 3];
					retIp = ctx.arguments[ctx.argCount - 2];
					rt = ctx.arguments[ctx.argCount - 1];
				}
				ctx.ip = retIp.intValue;
				ctx.argCount = retCount.intValue;
				// At depth 0 the value is handed back as run's result instead of being pushed.
				if (0 == ExecutionState.depthOf(ctx)) {
					ctx.runState = 2;
					break; // exit
				}
				// Otherwise the callee's value, or the string NaN when there is none, is pushed
				// for the caller, reusing the slot object where one exists.
				if (null != rt) {
					ctx.arguments[ctx.argCount++].copyFrom(rt);
				} else {
					if (null == ctx.arguments[ctx.argCount]) {
						ctx.arguments[ctx.argCount++] = new TypedValue("NaN");
					} else
						ctx.arguments[ctx.argCount++].setString("NaN");
				}
				continue;
			}

			TypedValue a = null;
			TypedValue v = null;
			int start = ctx.ip;
			ExecutionState cx = ctx;
			int ip = start;
			ScriptVm vm = this;
			int len = 1;
			byte opc = vm.code[ip];
			// Each case sets len to its instruction's size, or for a taken jump to the offset, and
			// ip moves by len after the switch. The default len of 1 fits the one-byte opcodes.
			switch (opc) {
			case 1: // add
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				// Kind 0 (the string kind that the comparisons below read through stringValue) or
				// kind 2 (an object) on either side makes + concatenate the toString forms; two
				// ints add. As in every binary opcode here, the result replaces the lower operand,
				// and the top slot is reset and dropped.
				if ( 2 == a.kind || 2 == v.kind
				||( 0 == a.kind) ||( 0 == v.kind)) {
					StringBuffer msg = new StringBuffer();
					a.setString(
					msg.append( a.toString() )
						.append( v.toString() )
						.toString()
					);
				} else
					a.setInt( a.intValue + v.intValue );
				v.reset();
				cx.argCount--;
				break;
			case 2: // minus
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ( !( 1 == a.kind && 1 == v.kind ))
					throw new ScriptException(vm, "Could not min with type other than num");
				a.setInt(a.intValue - v.intValue);
				v.reset();
				cx.argCount--;
				break;
			case 3: // mul
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ( !( 1 == a.kind && 1 == v.kind))
					throw new ScriptException(vm, "Could not mul with type other than num");
				a.setInt(a.intValue * v.intValue);
				v.reset();
				cx.argCount--;
				break;
			case 4: // div
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ( !( 1 == a.kind && 1 == v.kind))
					throw new ScriptException(vm, "Could not div with type other than num");
				// Java integer division truncates toward zero (7 / 2 is 3), and a zero divisor
				// throws ArithmeticException out of run.
				a.setInt(a.intValue / v.intValue);
				v.reset();
				cx.argCount--;
				break;
			case 5: // mod
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ( !( 1 == a.kind && 1 == v.kind ))
					throw new ScriptException(vm, "Could not mod with type other than num");
				// Java's sign rule applies: -7 % 3 is -1.
				a.setInt(a.intValue % v.intValue);
				v.reset();
				cx.argCount--;
				break;

			case 6: // inc
				a = cx.arguments[cx.argCount - 1];
				if (1 != a.kind)
					throw new ScriptException(vm, "Could not inc with type other than num");
				// Adds the 4-byte step operand to the top value in place.
				idx = ( ( 255 & vm.code[ip + 1] ) << 24) |
					( ( 255 & vm.code[ip + 2] ) << 16) |
					( ( 255 & vm.code[ip + 3] ) << 8) |
					  ( 255 & vm.code[ip + 4] );
				a.intValue += idx;
				len = 5;
				break;
			case 7: // pushi
				idx = ( ( 255 & vm.code[ip + 1] ) << 24) |
					( ( 255 & vm.code[ip + 2] ) << 16) |
					( ( 255 & vm.code[ip + 3] ) << 8) |
					  ( 255 & vm.code[ip + 4] );
				// Slots above argCount keep their TypedValue objects and are overwritten in place. A
				// new one is made only the first time a slot is reached.
				if (null != cx.arguments[cx.argCount])
					cx.arguments[cx.argCount].setInt(idx);
				else
					cx.arguments[cx.argCount] = new TypedValue(idx);
				++cx.argCount;
				len = 5;
				break;
			case 8: { // pushs
				idx = ( ( 255 & vm.code[ip + 1]) << 24) |
					( ( 255 & vm.code[ip + 2]) << 16) |
					( ( 255 & vm.code[ip + 3]) << 8) |
					  ( 255 & vm.code[ip + 4] );
				String msg = vm.strings[idx];
				if (null != cx.arguments[cx.argCount])
					cx.arguments[cx.argCount].setString(msg);
				else
					cx.arguments[cx.argCount] = new TypedValue(msg);
				++cx.argCount;
				len = 5;
			}
				break;
			case 9: {// ref
				// Resolves a reference and pushes its value. The base is refRegister when the -31
				// marker follows, otherwise a named variable; its value is copied into the slot
				// above the top.
				if (null == cx.arguments[cx.argCount])
					cx.arguments[cx.argCount] = new TypedValue(0);
				a = cx.arguments[cx.argCount];
				ip = 1 + ip;
				String msg = "$$";
				String member = null;
				if (-31 == vm.code[ip]) {
					if (null == cx.refRegister)
						throw new ScriptException(vm, "ref reg is empty");
					a.copyFrom(cx.refRegister);
					ip = 1 + ip;
				} else {
					idx = ((255 & vm.code[ip++]) << 24) |
						  ((255 & vm.code[ip++]) << 16) |
						  ((255 & vm.code[ip++]) << 8) |
						  (255 & vm.code[ip++]);
					member = vm.strings[idx];
					// A name not found is an error for reads, whereas deref declares it instead.
					TypedValue tmp = cx.lookup(member);
					if (null == tmp)// 没在scopes中找到
						throw new ScriptException(vm,
							member + " is not declared or not a ref");
					a.copyFrom(tmp);
					msg = member;
				}
				while (-12 == vm.code[ip]) {
					if (!(2 == a.kind || 0 == a.kind))
						throw new ScriptException(vm, msg + " is not a ref or string");
					ip = 1 + ip;
					idx = ((255 & vm.code[ip++]) << 24) |
						  ((255 & vm.code[ip++]) << 16) |
						  ((255 & vm.code[ip++]) << 8) |
						  (255 & vm.code[ip++]);
					member = vm.strings[idx];
					// A string has no members of its own. It is wrapped in a ScriptString of its
					// own, so string calls in the arguments do not change this receiver.
					if (2 == a.kind)
						a = a.tokenValue.getOrSetMember(member, 0, a);
					else
						a.setToken(new ScriptString(a.stringValue));

					if (null == a) {
						throw new ScriptException(vm,
								member + " is not a member of " + msg);
					}
					msg = member;
				}
				while (-37 == vm.code[ip]) {
					if (2 != a.kind) {
						throw new ScriptException(vm, msg + " is not an object");
					}
					ip = 1 + ip;
					// Clears the slot above the top before the key is popped, so the object there,
					// which may be a itself, is not reused in place by a later push. Each -37 pops
					// the key pushed for it and looks that member up on the current object.
					cx.arguments[cx.argCount] = null;
					member = cx.arguments[--cx.argCount].toString();
					a = a.tokenValue.getOrSetMember(member, 0, a);
				}
				if (null == a)
					throw new ScriptException(vm,
						msg + "." + member + " not found");
				// The value lands in the slot of the last popped key, or just above the old top
				// when there was no key.
				cx.arguments[cx.argCount++] = a;
				len = (ip - start);
			}
				break;
			case 10: { // deref
				// Stores the stack top into the target and leaves it on the stack.
				if (null == cx.arguments[cx.argCount])
					cx.arguments[cx.argCount] = new TypedValue(0);
				a = cx.arguments[cx.argCount];
				ip = 1 + ip;
				String msg = "$$";
				if (-31 == vm.code[ip]) {
					a.copyFrom(cx.refRegister);
					if (null == a)
						throw new ScriptException(vm, "ref reg is empty");
					ip = 1 + ip;
				} else {
					idx = ((255 & vm.code[ip++]) << 24) |
						  ((255 & vm.code[ip++]) << 16) |
						  ((255 & vm.code[ip++]) << 8) |
						  (255 & vm.code[ip++]);
					String name = vm.strings[idx];
					TypedValue tmp = cx.lookup(name);
					opc = vm.code[ip];

					// An unknown name becomes a local. When an index or append follows, the new
					// local starts as a ScriptArray, so storing into a fresh name such as a[0]
					// works.
					if (null == tmp) {// 该变量还没有申明
						tmp = cx.declareLocal(name);
						if ((-37 == opc) || (-36 == opc)) {
							tmp.setToken(new ScriptArray(vm));
						}
					}

					// A bare name just takes a copy of the value, and the instruction ends here.
					if ((-12 != opc) && (-37 != opc) && (-36 != opc)) { // 简单变量赋值
						tmp.copyFrom(cx.arguments[cx.argCount - 1]);
						len = ip - start;
						break;
					}
					a.copyFrom(tmp);
					msg = name;
				}

				String member = null;
				while (-12 == vm.code[ip]) { // obj.prop1.prop2
					// A string base is replaced by the context's shared stringTable object holding
					// that string, so members can be looked up on it.
					if (0 == a.kind) {      // member ref
						cx.stringTable.value = a.stringValue;
						a.setToken(cx.stringTable);
					}
					if (2 != a.kind)
						throw new ScriptException(vm, msg + " is not an object");
					ip = 1 + ip;
					idx = ((255 & vm.code[ip++]) << 24) |
						  ((255 & vm.code[ip++]) << 16) |
						  ((255 & vm.code[ip++]) << 8) |
						  (255 & vm.code[ip++]);
					String prop = vm.strings[idx];
					// The last member is kept for the store below instead of being read, so the
					// walk stops one step early.
					if (-12 != vm.code[ip] && -37 != vm.code[ip]) { // 最后一个成员，留待下面赋值
						member = prop;
						break;
					}
					if (null == a.tokenValue)
						throw new ScriptException(vm, msg + " is not an instance ");
					a = a.tokenValue.getOrSetMember(prop, 0, a);
					if (null == a)
						throw new ScriptException(vm, prop + " is not a member of " + msg);
					msg = prop;
				}

				// Index keys are popped from the top of the stack; the last one becomes the member
				// that is stored into.
				while (-37 == vm.code[ip]) { // obj[prop1][prop2]
					ip = 1 + ip;
					String prop = cx.arguments[--cx.argCount].toString();
					opc = vm.code[ip];

					if ((-37 != opc) && (-36 != opc)) {
						member = prop;
						break;
					}
					if (null == a.tokenValue)
						throw new ScriptException(vm, msg + " is not an instance ");
					a = a.tokenValue.getOrSetMember(prop, 0, a);
					if (null == a)
						throw new ScriptException(vm, prop + " is not a member of " + msg);
					msg = prop;
				}

				if (-36 == vm.code[ip]) {// 向数组末尾追加元素
					ip = 1 + ip;
					// Append uses a reserved member name. Like the named store below, it passes 1,
					// as every store here does, while reads pass 0.
					a.tokenValue.getOrSetMember("@@@_append_array_item", 1, cx.arguments[cx.argCount - 1]);
				} else {
					a.tokenValue.getOrSetMember(member, 1, cx.arguments[cx.argCount - 1]);
				}
				len = ip - start;
			}
				break;
			case 11: // pop
				cx.arguments[--cx.argCount].reset();
				break;

			case 13: { //call fun
				// Stack layout: receiver at argv1, method name at argv0 = argv1 + 1, then argc
				// arguments from argv2. For argc 2 and argCount 10, that is slots 6 and 7, then
				// arguments at 8 and 9.
				int argc = vm.code[ip + 1];
				int argv2 = cx.argCount - argc;
				int argv1 = cx.argCount - argc - 2;
				int oldIp;
				int oldCount;
				int argv0 = argv1 + 1;
				a = cx.arguments[argv1];
				ScriptObject that = null;
				if ((2 != a.kind || (null == (that = a.tokenValue)))) {
					System.out.println("obj type " + a.kind);
					throw new ScriptException(vm, " is not an object");
				}
				TypedValue methodName = cx.arguments[argv0];
				oldIp = cx.ip;
				oldCount = cx.argCount;

				TypedValue result = that.invokeMethod(methodName.stringValue,
										 cx.arguments,
										 argv2,
										 argc,
										 cx
									  );
				// A method that changed ip has set where execution goes on. len 0 keeps that ip,
				// and the stack is left for the code there.
				if (oldIp != cx.ip) {
					len = 0;
					break;
				}
				// If the method left argCount alone, its arguments are cleared and the frame is
				// dropped down to argv1, where the result then goes. If argCount moved, the result
				// is pushed above whatever the method left.
				if (oldCount == cx.argCount) {
					for (int i = 1 + argv2; i < cx.argCount; i++) {
						cx.arguments[ i ].reset();
					}
					cx.argCount = argv1;
				}
				if (null == result) {// 无返回值时压入 NaN
					result = nanValue;
				}
				cx.arguments[cx.argCount].copyFrom(result);
				++cx.argCount;
				// ip moves past this 2-byte call before the loop test sees the runState 0 that
				// sleep sets, so resume starts at the next instruction.
				len = 2;
			}
				break;

			case 15:// !
				a = cx.arguments[cx.argCount - 1];
				if (1 != a.kind)
					throw new ScriptException(vm, "Oper ! could accept num only");
				a.intValue = (0 == a.intValue) ? 1 : 0;
				break;
			case 16://&&
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if (1 == a.kind && 1 == v.kind) {
					a.intValue = 0 != a.intValue && 0 != v.intValue ? 1 : 0;
					v.reset();
					cx.argCount--;
				} else
					throw new ScriptException(vm, "Oper && could accept num only");
				break;

			case 17://||
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if (1 == a.kind && 1 == v.kind) {
					a.intValue = (0 == a.intValue && 0 == v.intValue) ? 0 : 1;
					v.reset();
					cx.argCount--;
				} else
					throw new ScriptException(vm, "Oper && could accept num only");
				break;
			case 18://<
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				// An int on either side compares intValue, so a string operand takes part through
				// its intValue. Only when neither side is an int are strings compared, so "b" <
				// "a" gives 0. Two objects throw.
				if ((1 == a.kind || 1 == v.kind)) {
					a.setInt((a.intValue < v.intValue) ? 1 : 0);
				} else if (0 == a.kind || 0 == v.kind) {
					a.setInt(( 0 > a.stringValue.compareTo(v.stringValue)) ? 1 : 0);
				} else
					throw new ScriptException(vm, "Unacceptable type for OPER <");
				v.reset();
				cx.argCount--;
				break;
			case 19://>
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ((1 == a.kind || 1 == v.kind)) {
					a.setInt((a.intValue > v.intValue) ? 1 : 0);
				} else if (0 == a.kind || 0 == v.kind) {
					a.setInt(( 0 < a.stringValue.compareTo(v.stringValue)) ? 1 : 0);
				} else
					throw new ScriptException(vm, "Unacceptable type for OPER >");
				v.reset();
				cx.argCount--;
				break;
			case 20://>=
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ((1 == a.kind || 1 == v.kind)) {
					a.setInt((a.intValue >= v.intValue) ? 1 : 0);
				} else if (0 == a.kind || 0 == v.kind) {
					a.setInt(( 0 <= a.stringValue.compareTo(v.stringValue)) ? 1 : 0);
				} else
					throw new ScriptException(vm, "Unacceptable type for OPER >=");
				v.reset();
				cx.argCount--;
				break;
			case 21://<=
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				if ((1 == a.kind || 1 == v.kind)) {
					a.setInt((a.intValue <= v.intValue) ? 1 : 0);
				} else if (0 == a.kind || 0 == v.kind) {
					a.setInt(( 0 >= a.stringValue.compareTo(v.stringValue)) ? 1 : 0);
				} else
					throw new ScriptException(vm, "Unacceptable type for OPER <=");
				v.reset();
				cx.argCount--;
				break;
			case 22://==
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				// Equality is whatever TypedValue.equals decides for the two operands.
				a.setInt(a.equals(v) ? 1 : 0);
				--cx.argCount;
				break;
			case 23://!=
				a = cx.arguments[cx.argCount - 2];
				v = cx.arguments[cx.argCount - 1];
				a.setInt(a.equals(v) ? 0 : 1);
				v.reset();
				--cx.argCount;
				break;

			// The offset is added to ctx.ip below, so it is relative to the jmp byte itself.
			case 24: //jmp
				len = idx = ((255 & vm.code[ip + 1]) << 24)
						  | ((255 & vm.code[ip + 2]) << 16)
						  | ((255 & vm.code[ip + 3]) << 8)
						  | (255 & vm.code[ip + 4]);
				break;
			case 25: //jz
				// jz and jnz test the top value without popping it; compiled code pops it on both
				// paths. When not taken, they step over their 5 bytes.
				if (0 == cx.arguments[cx.argCount - 1].intValue) {
					len = idx = ((255 & vm.code[ip + 1]) << 24)
								| ((255 & vm.code[ip + 2]) << 16)
								| ((255 & vm.code[ip + 3]) << 8)
								| (255 & vm.code[ip + 4]);
				} else
					len = 5;
				break;

			case 26: //jnz
				if (0 != cx.arguments[cx.argCount - 1].intValue) {
					len = idx = ((255 & vm.code[ip + 1]) << 24)
								| ((255 & vm.code[ip + 2]) << 16)
								| ((255 & vm.code[ip + 3]) << 8)
								| (255 & vm.code[ip + 4]);
				} else
					len = 5;
				break;
			case 27:// pushr
				// Duplicates the top by value, so changing the copy leaves the original untouched.
				if (null == cx.arguments[cx.argCount])
					cx.arguments[cx.argCount] = new TypedValue(cx.arguments[cx.argCount - 1]);
				else
					cx.arguments[cx.argCount].copyFrom(cx.arguments[cx.argCount - 1]);
				++cx.argCount;
				break;

			case 29:// neg
				a = cx.arguments[cx.argCount - 1];
				if (1 != a.kind)
					throw new ScriptException(vm, "Oper ! could accept num only");
				a.intValue = -a.intValue;
				break;
			case 28: { //switch
				// Expects, from the bottom, tableSize pairs of offset and constant, then the
				// default offset, then the value. argCount drops below all of them; the first
				// equal constant picks its offset, and with no match the default offset is used.
				// All offsets are relative to this opcode. With 2 cases, the table starts 6 slots
				// below the old top.
				int tableSize = (255 & vm.code[ip + 1]) << 24
							  | (255 & vm.code[ip + 2]) << 16
							  | (255 & vm.code[ip + 3]) << 8
							  | (255 & vm.code[ip + 4]);
				TypedValue switchValue = cx.arguments[cx.argCount - 1];
				TypedValue bottom = cx.arguments[cx.argCount - 2];
				int n = cx.argCount - 2;
				int m = cx.argCount - tableSize * 2 - 2;
				cx.argCount = m;
				boolean hasMatched = false;
				while (m < n) {
					TypedValue jmp = cx.arguments[m++];
					TypedValue cst = cx.arguments[m++];
					if ((false == hasMatched)
					&& (switchValue.equals(cst))) {
						len = jmp.intValue;
						hasMatched = true;
					}
					jmp.reset();
					cst.reset();
				}
				if (false == hasMatched)
					len = bottom.intValue;
			}
				break;

			case 30:// break 占位, 编译时已回填为 jmp
			case 35:
				break; // case stmt, ignore for this stage, because of the case const has rearranged
			case 32: { // 交换引用寄存器与栈顶的对象
				// Only the objects are swapped; refRegister must already exist.
				ScriptObject saved = cx.refRegister.tokenValue;
				cx.refRegister.setToken(cx.arguments[cx.argCount - 1].tokenValue);
				cx.arguments[cx.argCount - 1].setToken(saved);
			}
				break;
			case 34: { //mkbli
				idx =     ((255 & vm.code[ip + 1]) << 24)
						| ((255 & vm.code[ip + 2]) << 16)
						| ((255 & vm.code[ip + 3]) << 8)
						| (255 & vm.code[ip + 4]);
				ScriptArray array = null;
				// Operand 1 is the only case handled, making a ScriptArray; any other value pushes
				// null as the object.
				switch (idx) {//内嵌obj op-code
				case 1:
					array = new ScriptArray(vm);// 数组
					break;
				}
				if (null == cx.arguments[cx.argCount]) {
					cx.arguments[cx.argCount] = new TypedValue(array);
				} else
					cx.arguments[cx.argCount].setToken(array);
				++cx.argCount;

				len = 5;
			}
				break;
			case 38: { // swap
				// Swaps the two slot objects themselves, not their contents.
				TypedValue top = cx.arguments[cx.argCount - 1];
				cx.arguments[cx.argCount - 1] = cx.arguments[cx.argCount - 2];
				cx.arguments[cx.argCount - 2] = top;
			}
				break;
			default:
				throw new ScriptException(vm, "unknown byte code " + opc);
			}
			// For a taken jump len is the signed offset, so ip moves relative to the jump opcode;
			// a call that moved ip uses 0.
			ctx.ip += len;
		}
		if ( ctx.stepBudget <= 0 && 1 == ctx.runState )
			ctx.runState = 0;
		return rt;
	}

	private static int instructionLength(final byte[] code, int pc) {
		// Must give the same sizes the emitters write, because the break scans walk the code with
		// it. A ref to a.b is 1 + 4 + 5 = 10 bytes.
		int len = 1;
		int ip = pc;
		byte opc = code[ip];
		switch (opc) {
		case 7: // pushi
		case 8: // pushs
		case 24: // jmp
		case 25: // jz
		case 26: // jnz
		case 30: // break 占位
		case 34: // mkbli
		case 6: // inc
		case 28: // switch
			len = 5;
			break;
		case 13: // call
		case 14: // return
			len = 2;
			break;
		case 9: { // ref
			ip = 1 + ip;
			if (-31 == code[ip]) { // ref reg
				ip = 1 + ip;
			} else
				ip = 4 + ip;
			while (-12 == code[ip]) {
				ip = 5 + ip;
			}
			while (-37 == code[ip]) {
				ip = 1 + ip;
			}
			len = ip - pc;
		}
			break;

		case 10: { // deref
			ip = 1 + ip;
			if (-31 == code[ip]) { // ref reg
				ip = 1 + ip;
			} else
				ip = 4 + ip;
			while (-12 == code[ip]) {
				ip = 5 + ip;
			}
			// The -37 bytes that emitAssign writes after a deref are not counted here. Each is one
			// byte, so the walk steps over it as a one-byte instruction through the default case.
			if (-36 == code[ip]) {
				ip = 1 + ip;
			}
			len = ip - pc;
		}
			break;
		default:
			len = 1;
		}
		return len;
	}

	private void initGlobals() {
		// true and false are the shared static values, and Array is a new ScriptArray for each VM.
		// The globals are copied last, so a global with one of these names replaces it.
		scope.put("true", ScriptVm.trueValue);
		scope.put("false", ScriptVm.falseValue);
		scope.put("Array", new TypedValue(new ScriptArray(this)));
		Object name;
		for (Enumeration keys = ScriptVm.globals.keys(); keys.hasMoreElements();) {
			name = keys.nextElement();
			scope.put(name, ScriptVm.globals.get(name));
		}
	}

	public final ExecutionState newContext(final int depth) {
		// The argument is stored as the context's step budget, the number of instructions run may
		// execute.
		ExecutionState context = new ExecutionState(this, this);
		context.stepBudget = depth;
		return context;
	}

	public final void invokeInto(final String hierMethod, final TypedValue[] args, final ExecutionState ctx) {
		try {
			int dot;
			String method = hierMethod;
			TypedValue owner;
			// A dotted path starts from scope and goes through getOrSetMember one segment at a
			// time, the last segment included. The method is therefore called on the object the
			// full path yields, with the last segment as its name. A path without a dot is looked
			// up in scope directly.
			if (-1 != (dot = hierMethod.indexOf('.'))) {
				String prop = hierMethod.substring(0, dot);
				owner = (TypedValue) scope.get(prop);
				while (-1 != dot) {
					if (null == owner)
						throw new Exception(hierMethod + " doesn't exit");
					if (2 != owner.kind)
						throw new Exception(prop + " is not a instance");

					int from = dot + 1;
					dot = hierMethod.indexOf('.', from);
					if (-1 == dot) {
						prop = hierMethod.substring(from);
						method = prop;
					} else {
						prop = hierMethod.substring(from, dot);
					}
					owner = owner.tokenValue.getOrSetMember(prop, 0, owner);
				}
			} else {
				owner = (TypedValue) scope.get(hierMethod);
			}

			if (null == owner) {
				throw new Exception(hierMethod + " doesn't exit");
			}
			// Receiver and method name are pushed onto ctx's stack in the order the call opcode
			// lays them out; the method then runs with no arguments.
			if (null == ctx.arguments[ctx.argCount]) {
				ctx.arguments[ctx.argCount++] = new TypedValue(owner.tokenValue);
			} else
				ctx.arguments[ctx.argCount++].setToken(owner.tokenValue);
			if (null == ctx.arguments[ctx.argCount]) {
				ctx.arguments[ctx.argCount++] = new TypedValue(method);
			} else
				ctx.arguments[ctx.argCount++].setString(method);
			// The result is left in ctx.result rather than returned.
			ctx.result = owner.tokenValue.invokeMethod(method, null, 0, 0, ctx);
		} catch (Throwable t) {
			// rethrow throws t unchanged, checked or not, out of this method.
			throw ScriptVm.rethrow(t);
		}
	}

	// 继续执行
	public final void resume(final ExecutionState ctx, final int returnValue)
			throws UnsupportedEncodingException, ScriptException {
		// Only a paused context (runState 0) continues; any other is left as it is. Each resume
		// allows 200 more instructions, starting from ctx.ip.
		if (0 == ctx.runState) {
			ctx.stepBudget = 200;
			ctx.result = run(ctx.ip, ctx);
		}
	}

	public final TypedValue invoke(final String hierMethod, final TypedValue[] args) {
		try {
			// Each call gets a fresh context, so nothing on its stack carries over between calls.
			ExecutionState ctx = new ExecutionState(this, this);
			int dot;
			TypedValue owner;
			String method = hierMethod;
			if (-1 != (dot = hierMethod.indexOf('.'))) {
				String prop = hierMethod.substring(0, dot);
				owner = (TypedValue) scope.get(prop);
				while (-1 != dot) {
					if (null == owner)
						throw new Exception(hierMethod + " doesn't exit");
					if (2 != owner.kind)
						throw new Exception(prop + " is not a instance");

					int from = dot + 1;
					dot = hierMethod.indexOf('.', from);
					if (-1 == dot) {
						prop = hierMethod.substring(from);
						method = prop;
					} else {
						prop = hierMethod.substring(from, dot);
					}
					owner = owner.tokenValue.getOrSetMember(prop, 0, owner);
				}
			} else {
				owner = (TypedValue) scope.get(hierMethod);
			}

			if (null == owner) {
				throw new Exception(hierMethod + " doesn't exit");
			}
			int argc = 0;
			if (null != args)
				argc = args.length;
			if (null == ctx.arguments[ctx.argCount]) {
				ctx.arguments[ctx.argCount++] = new TypedValue(owner.tokenValue);
			} else {
				ctx.arguments[ctx.argCount++].setToken(owner.tokenValue);
			}
			if (null == ctx.arguments[ctx.argCount]) {
				ctx.arguments[ctx.argCount++] = new TypedValue(method);
			} else {
				ctx.arguments[ctx.argCount++].setString(method);
			}
			// Arguments are also placed on the stack after receiver and name. An empty slot takes
			// the caller's TypedValue object itself; a filled one gets a copy.
			for (int i = 0; i < argc; i++) {
				if (null == ctx.arguments[ctx.argCount]) {
					ctx.arguments[ctx.argCount++] = args[i];
				} else {
					ctx.arguments[ctx.argCount++].copyFrom(args[i]);
				}

			}

			// invokeMethod reads the arguments from args, starting at index 0, not from the stack
			// copies.
			ctx.result = owner.tokenValue.invokeMethod(method, args, 0, argc, ctx);
			return ctx.result;
		} catch (Throwable t) {
			throw ScriptVm.rethrow(t);
		}
	}

	public final TypedValue callMethod(final ScriptObject me, final String method,
			final TypedValue[] args) throws UnsupportedEncodingException, ScriptException {
		// Calls me with the method name and arguments, on a fresh context, as invoke does.
		ExecutionState ctx = new ExecutionState(this, this);
		int argc = (null == args) ? 0 : args.length;
		if (null == ctx.arguments[ctx.argCount]) {
			ctx.arguments[ctx.argCount++] = new TypedValue(me);
		} else {
			ctx.arguments[ctx.argCount++].setToken(me);
		}
		if (null == ctx.arguments[ctx.argCount]) {
			ctx.arguments[ctx.argCount++] = new TypedValue(method);
		} else {
			ctx.arguments[ctx.argCount++].setString(method);
		}
		for (int i = 0; i < argc; i++) {
			if (null == ctx.arguments[ctx.argCount]) {
				ctx.arguments[ctx.argCount++] = args[i];
			} else {
				ctx.arguments[ctx.argCount++].copyFrom(args[i]);
			}
		}
		ctx.result = me.invokeMethod(method, args, 0, argc, ctx);
		return ctx.result;
	}

	public final TypedValue putObject(final String name, final ScriptObject obj) {
		// Wraps the object in a new TypedValue, replaces any earlier entry of that name, and
		// returns the wrapper.
		TypedValue wrapper = new TypedValue(obj);
		scope.put(name, wrapper);
		return wrapper;
	}

	public final TypedValue putValue(final String name, final TypedValue wrapper) {
		// Stores the given TypedValue reference itself, so later changes made through it show in
		// scope.
		scope.put(name, wrapper);
		return wrapper;
	}

	// 有序插入常量字符串（已存在则忽略）
	public final void insertString(final String s) {
		// Binary search for the insertion point; an equal string returns at once, so duplicates
		// are never stored. Inserting b into [a, c]: mid 1 gives c > b so high becomes 1, mid 0
		// gives a < b so low becomes 1, and b lands at 1, moving c to 2.
		int low = 0;
		int high = stringCount;
		while (low < high) {
			int mid = (low + high) / 2;
			int cmp = strings[mid].compareTo(s);
			if (0 == cmp)
				return;
			else if (0 < cmp)
				high = mid;
			else
				low = mid + 1;
		}
		// Doubles when full (64, 128 and so on). Capacity is never 0 here, because the
		// constructor's insert keeps stringCount at least 1 through trimStrings.
		if (stringCount + 1 > capacity) {
			capacity <<= 1;
			String[] sl = new String[capacity];
			System.arraycopy(strings, 0, sl, 0, stringCount);
			strings = sl;
		}
		// Shifts the tail up one slot, so every string after the insertion point gets a new index.
		for (int i = stringCount; i > high; i--) {
			strings[i] = strings[i - 1];
		}
		strings[high] = s;
		++stringCount;
	}

	public final void trimStrings() {
		// Shrinks the array to exactly the used strings; a later insert doubles it again.
		if (capacity > stringCount) {
			String[] sl = new String[stringCount];
			System.arraycopy(strings, 0, sl, 0, stringCount);
			strings = sl;
			capacity = stringCount;
		}
	}

	private int indexOfString(final String s) {
		// Same search as insertString; returns the index that bytecode operands hold, or -1 when
		// the string is absent.
		int low = 0;
		int high = stringCount;
		while (low < high) {
			int mid = (low + high) / 2;
			int cmp = strings[mid].compareTo(s);
			if (0 == cmp)
				return mid;
			else if (0 < cmp)
				high = mid;
			else
				low = mid + 1;
		}
		return -1;
	}

	public final int estimateSize() {
		// A rough byte count: the code length plus, for each stored string, 2 bytes per char and
		// 128 more; the loop stops at the first null slot. Code of 100 bytes with the strings new
		// and x gives 100 + 134 + 130 = 364.
		int s = 0;
		if (null != code)
			s += code.length;
		if (null != strings) {
			String ps;
			int n = strings.length;
			for (int i = 0; i < n && null != (ps = strings[i]); i++) {
				s += (ps.length() << 1);
				s += 128;
			}
		}
		return s;
	}

	// 从指定位置执行字节码
	static TypedValue runWith(ScriptVm vm, final int pc, final ExecutionState ctx)
	throws UnsupportedEncodingException, ScriptException {
		return vm.run(pc, ctx);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
