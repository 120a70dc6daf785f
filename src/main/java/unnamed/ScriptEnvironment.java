package unnamed;

/**
 * The script compiler front end: a lexer and a recursive-descent parser that build the
 * SyntaxTree ScriptVm compiles, and the compile driver. A syntax error throws ScriptSyntaxException
 * with the line number in its message.
 */
public final class ScriptEnvironment extends SyntaxTree {

	// Token kinds.
	private static final int ID = 1;
	private static final int NUM = 2;
	private static final int STR = 3;
	private static final int OP = 4;
	private static final int END = 5;

	private static final String KEYWORDS =
			" var function if else while do for switch case default break return new ";
	private static final String OPS2 = " && || <= >= == != ++ -- += -= ";
	private static final String OPS1 = "+-*/%!<>=,;.(){}[]:";

	// Binary operators by rising precedence, each with its node type.
	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" },
			{ "<", ">", ">=", "<=" }, { "+", "-" }, { "*", "/", "%" } };
	private static final int[][] TYPES = { { 23 }, { 22 }, { 20, 21 }, { 16, 17, 18, 19 },
			{ 9, 10 }, { 11, 12, 13 } };

	private final String src;
	private int at = 0;
	private int line = 1;
	// The current token, its line, and the line where the token before it ended.
	private int kind;
	private String tok;
	private int tokLine;
	private int lastLine;
	// Open loops and switches, so that break has a target.
	private int loops = 0;
	private boolean inFunction = false;

	private ScriptEnvironment(String src) {
		this.src = src;
	}

	/**
	 * Parses src and compiles it into a new ScriptVm. Only functions are run later, by name.
	 */
	public static ScriptVm compile(String src) throws ScriptSyntaxException, ScriptException {
		ScriptEnvironment env = new ScriptEnvironment(src);
		env.next();
		short root = env.list(39, false);
		if (END != env.kind)
			env.error("unexpected '" + env.tok + "'");
		ScriptVm vm = new ScriptVm();
		// Every string goes into the sorted table before any code refers to its position.
		for (short i = 0; i < env.count; i++) {
			if (null != env.text(i) && 1 != env.child(i, (short) 0))
				vm.insertString(env.text(i));
		}
		byte[] code = new byte[src.length() * 8 + 64];
		int len;
		while (true) {
			try {
				len = vm.emitNode(root, env, code, 0);
				break;
			} catch (ArrayIndexOutOfBoundsException e) {
				code = new byte[code.length << 1];
			}
		}
		byte[] c = new byte[len];
		System.arraycopy(code, 0, c, 0, len);
		vm.setCode(c);
		vm.trimStrings();
		return vm;
	}

	private void error(String msg) throws ScriptSyntaxException {
		throw new ScriptSyntaxException(this, "line " + tokLine + ": " + msg);
	}

	private static boolean isIdChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$'
				|| (c >= '0' && c <= '9');
	}

	/**
	 * Reads the next token into kind and tok.
	 */
	private void next() throws ScriptSyntaxException {
		int n = src.length();
		lastLine = line;
		while (at < n) {
			char c = src.charAt(at);
			if (c == '\n') {
				line++;
				at++;
			} else if (c <= ' ') {
				at++;
			} else if (src.startsWith("//", at)) {
				while (at < n && src.charAt(at) != '\n')
					at++;
			} else if (src.startsWith("/*", at)) {
				int e = src.indexOf("*/", at + 2);
				if (e < 0)
					error("unterminated comment");
				for (; at < e; at++) {
					if (src.charAt(at) == '\n')
						line++;
				}
				at = e + 2;
			} else
				break;
		}
		tokLine = line;
		if (at >= n) {
			kind = END;
			tok = "end of script";
			return;
		}
		int start = at;
		char c = src.charAt(at);
		if (c == '"' || c == '\'') {
			StringBuffer b = new StringBuffer();
			at++;
			while (true) {
				if (at >= n || src.charAt(at) == '\n')
					error("unterminated string");
				char d = src.charAt(at++);
				if (d == c)
					break;
				if (d == '\\' && at < n) {
					d = src.charAt(at++);
					if (d == 'n')
						d = '\n';
					else if (d == 't')
						d = '\t';
					else if (d == 'r')
						d = '\r';
					else if (d == 'b')
						d = '\b';
					else if (d == 'f')
						d = '\f';
					else if (d == 'u') {
						try {
							d = (char) Integer.parseInt(src.substring(at, at + 4), 16);
						} catch (RuntimeException e) {
							error("bad escape");
						}
						at += 4;
					}
				}
				b.append(d);
			}
			kind = STR;
			tok = b.toString();
		} else if (isIdChar(c)) {
			while (at < n && isIdChar(src.charAt(at)))
				at++;
			tok = src.substring(start, at);
			kind = (c >= '0' && c <= '9') ? NUM : ID;
			if (NUM == kind) {
				// The same bases ScriptVm reads: 0x hex, a leading 0 octal, else decimal.
				try {
					if (c == '0' && tok.length() > 2 && (tok.charAt(1) == 'x' || tok.charAt(1) == 'X'))
						Integer.parseInt(tok.substring(2), 16);
					else
						Integer.parseInt(tok, c == '0' ? 8 : 10);
				} catch (NumberFormatException e) {
					error("bad number " + tok);
				}
			}
		} else {
			kind = OP;
			if (at + 1 < n && OPS2.indexOf(" " + src.substring(at, at + 2) + " ") >= 0)
				at += 2;
			else if (OPS1.indexOf(c) >= 0)
				at++;
			else
				error("unexpected character '" + c + "'");
			tok = src.substring(start, at);
		}
	}

	private boolean is(String s) {
		return (OP == kind || ID == kind) && tok.equals(s);
	}

	private void expect(String s) throws ScriptSyntaxException {
		if (!is(s))
			error("'" + s + "' expected before '" + tok + "'");
		next();
	}

	/**
	 * Ends a statement: a ';', or nothing before '}', the end or a new line.
	 */
	private void semicolon() throws ScriptSyntaxException {
		if (is(";"))
			next();
		else if (!is("}") && END != kind && tokLine == lastLine)
			error("';' expected before '" + tok + "'");
	}

	private String name() throws ScriptSyntaxException {
		if (ID != kind || KEYWORDS.indexOf(" " + tok + " ") >= 0)
			error("name expected before '" + tok + "'");
		String s = tok;
		next();
		return s;
	}

	private short node(int type, int c1, int c2, int c3, String text) throws ScriptSyntaxException {
		if (count == 32767)
			error("script too large");
		return add(type, c1, c2, c3, text);
	}

	/**
	 * An array literal as a call argument or a statement is wrapped in a one-cell list, so that it
	 * is not read as an argument list.
	 */
	private short wrap(short e) throws ScriptSyntaxException {
		return (34 == child(e, (short) 0)) ? node(32, e, -1, -1, null) : e;
	}

	private static boolean isPath(short type) {
		return 3 == type || 33 == type;
	}

	/**
	 * Parses statements into a chain of list cells of the given type, up to '}' or the end, and
	 * for a case body also up to the next case or default.
	 */
	private short list(int type, boolean caseBody) throws ScriptSyntaxException {
		short first = -1;
		short last = -1;
		while (END != kind && !is("}") && !(caseBody && (is("case") || is("default")))) {
			short s = statement();
			if (-1 == s)
				continue;
			short cell = node(type, s, -1, -1, null);
			if (-1 == last)
				first = cell;
			else
				set(last, 2, cell);
			last = cell;
		}
		return first;
	}

	private short block() throws ScriptSyntaxException {
		expect("{");
		short b = list(32, false);
		expect("}");
		return b;
	}

	private short condition() throws ScriptSyntaxException {
		expect("(");
		short c = expression();
		expect(")");
		return c;
	}

	private short loopBody() throws ScriptSyntaxException {
		loops++;
		short s = statement();
		loops--;
		return s;
	}

	/**
	 * Returns the statement's node, or -1 for one that emits nothing.
	 */
	private short statement() throws ScriptSyntaxException {
		if (is("{")) {
			return block();
		} else if (is(";")) {
			next();
			return -1;
		} else if (is("var")) {
			next();
			short d = declarators();
			semicolon();
			return d;
		} else if (is("function")) {
			if (inFunction)
				error("nested function");
			next();
			String fn = name();
			expect("(");
			short first = -1;
			short last = -1;
			while (!is(")")) {
				if (-1 != last)
					expect(",");
				short p = node(40, -1, -1, -1, name());
				if (-1 == last)
					first = p;
				else
					set(last, 2, p);
				last = p;
			}
			next();
			int outer = loops;
			loops = 0;
			inFunction = true;
			short body = block();
			inFunction = false;
			loops = outer;
			return node(29, first, body, -1, fn);
		} else if (is("if")) {
			next();
			short c = condition();
			short t = statement();
			short e = -1;
			if (is("else")) {
				next();
				e = statement();
			}
			return node(4, t, e, c, null);
		} else if (is("while")) {
			next();
			short c = condition();
			return node(5, loopBody(), -1, c, null);
		} else if (is("do")) {
			next();
			short b = loopBody();
			expect("while");
			short c = condition();
			semicolon();
			return node(6, b, -1, c, null);
		} else if (is("for")) {
			next();
			expect("(");
			short init = -1;
			if (is("var")) {
				next();
				init = declarators();
			} else if (!is(";"))
				init = node(30, wrap(expression()), -1, -1, null);
			expect(";");
			// for(;;) tests the literal 1.
			short cond = is(";") ? node(1, -1, -1, -1, "1") : expression();
			expect(";");
			short step = is(")") ? -1 : node(30, wrap(expression()), -1, -1, null);
			expect(")");
			short header = node(35, init, step, cond, null);
			return node(7, header, loopBody(), -1, null);
		} else if (is("switch")) {
			next();
			short subject = condition();
			expect("{");
			short first = -1;
			short last = -1;
			loops++;
			while (!is("}")) {
				short label = -1;
				if (is("case")) {
					next();
					// Case labels are read as decimal only.
					if (STR == kind)
						label = node(2, -1, -1, -1, tok);
					else if (NUM == kind && (tok.length() == 1 || tok.charAt(0) != '0'))
						label = node(1, -1, -1, -1, tok);
					else
						error("case needs a decimal number or a string");
					next();
				} else if (is("default")) {
					next();
				} else
					error("case expected before '" + tok + "'");
				expect(":");
				short clause = node(36, list(32, true), -1, label, null);
				if (-1 == last)
					first = clause;
				else
					set(last, 2, clause);
				last = clause;
			}
			loops--;
			next();
			if (-1 == first)
				error("empty switch");
			return node(8, first, -1, subject, null);
		} else if (is("break")) {
			if (0 == loops)
				error("break outside a loop or switch");
			next();
			semicolon();
			return node(41, -1, -1, -1, null);
		} else if (is("return")) {
			next();
			short v = -1;
			if (!is(";") && !is("}") && END != kind && tokLine == lastLine)
				v = expression();
			semicolon();
			return node(25, v, -1, -1, null);
		}
		short e = expression();
		semicolon();
		return node(30, wrap(e), -1, -1, null);
	}

	private short declarators() throws ScriptSyntaxException {
		short first = -1;
		short last = -1;
		do {
			if (-1 != last)
				next();
			String n = name();
			short init = -1;
			if (is("=")) {
				next();
				init = expression();
			}
			short d = node(37, init, -1, -1, n);
			if (-1 == last)
				first = d;
			else
				set(last, 2, d);
			last = d;
		} while (is(","));
		return first;
	}

	private short expression() throws ScriptSyntaxException {
		short left = binary(0);
		if (is("=") || is("+=") || is("-=")) {
			String op = tok;
			short t = child(left, (short) 0);
			if (!isPath(t) && 31 != t && 44 != t)
				error("cannot assign to this expression");
			next();
			short right = expression();
			// a += e is built as a = a + e.
			if (!"=".equals(op))
				right = node("+=".equals(op) ? 9 : 10, left, right, -1, null);
			return node(24, left, right, -1, null);
		}
		return left;
	}

	private short binary(int level) throws ScriptSyntaxException {
		if (LEVELS.length == level)
			return unary();
		short left = binary(level + 1);
		while (true) {
			int type = -1;
			for (int i = 0; i < LEVELS[level].length; i++) {
				if (is(LEVELS[level][i]))
					type = TYPES[level][i];
			}
			if (-1 == type)
				return left;
			next();
			left = node(type, left, binary(level + 1), -1, null);
		}
	}

	private short unary() throws ScriptSyntaxException {
		if (is("!")) {
			next();
			return node(15, unary(), -1, -1, null);
		} else if (is("-")) {
			next();
			return node(42, unary(), -1, -1, null);
		} else if (is("++") || is("--")) {
			// A prefix target goes in child 2, a postfix one in child 1.
			int step = is("++") ? 1 : -1;
			next();
			short t = unary();
			if (!isPath(child(t, (short) 0)))
				error("++ and -- need a name or member");
			return node(14, -1, t, step, null);
		}
		return postfix();
	}

	/**
	 * Member, index, call and postfix ++/--. Their base must be a name or member path, as the
	 * compiler reads only those.
	 */
	private short postfix() throws ScriptSyntaxException {
		short e = primary();
		while (true) {
			short t = child(e, (short) 0);
			if (is(".")) {
				if (!isPath(t))
					error("member of this expression is not supported");
				next();
				if (ID != kind)
					error("name expected before '" + tok + "'");
				e = node(33, e, node(3, -1, -1, -1, tok), -1, null);
				next();
			} else if (is("[")) {
				if (!isPath(t) && 31 != t && 44 != t)
					error("index of this expression is not supported");
				next();
				short k = expression();
				expect("]");
				e = node((31 == t || 44 == t) ? 44 : 31, e, k, -1, null);
			} else if (is("(")) {
				if (!isPath(t))
					error("only a name or member can be called");
				next();
				e = node(28, e, items(")"), -1, null);
			} else if (is("++") || is("--")) {
				if (!isPath(t))
					error("++ and -- need a name or member");
				e = node(14, e, -1, is("++") ? 1 : -1, null);
				next();
			} else
				return e;
		}
	}

	/**
	 * Reads comma-separated items up to close and consumes it. None gives -1, one gives the item
	 * itself, more give a 34 over a left-recursive chain of 43 cells.
	 */
	private short items(String close) throws ScriptSyntaxException {
		short earlier = -1;
		short last = -1;
		while (!is(close)) {
			if (-1 != last) {
				expect(",");
				earlier = (-1 == earlier) ? last : node(43, earlier, last, -1, null);
			}
			last = wrap(expression());
		}
		next();
		return (-1 == earlier) ? last : node(34, earlier, last, -1, null);
	}

	private short primary() throws ScriptSyntaxException {
		short e;
		if (NUM == kind) {
			e = node(1, -1, -1, -1, tok);
		} else if (STR == kind) {
			e = node(2, -1, -1, -1, tok);
		} else if (is("(")) {
			next();
			e = expression();
			if (!is(")"))
				error("')' expected before '" + tok + "'");
		} else if (is("[")) {
			next();
			short list = items("]");
			// A single item or none still makes an array literal.
			return (34 == child(list, (short) 0)) ? list : node(34, -1, list, -1, null);
		} else if (is("new")) {
			// new X(args) calls method "new" on X.
			next();
			e = node(3, -1, -1, -1, name());
			while (is(".")) {
				next();
				e = node(33, e, node(3, -1, -1, -1, name()), -1, null);
			}
			expect("(");
			short args = items(")");
			return node(28, node(33, e, node(3, -1, -1, -1, "new"), -1, null), args, -1, null);
		} else {
			e = node(3, -1, -1, -1, name());
			return e;
		}
		next();
		return e;
	}
}
