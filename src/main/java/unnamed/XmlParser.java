package unnamed;

import java.util.Hashtable;

/**
 * Parses XML, WML or lenient HTML text, fed in consecutive chunks, into the binary record tree of
 * a ByteXmlDocument (records appended in preorder; text as "txt" records whose one attribute has
 * the empty key, CDATA as "cdata" records). Also holds the static helpers that serialise a record
 * tree back to XML text and render a database node through an xtr rule file.
 */
public final class XmlParser {
	public boolean xmlMode;
	public int rootOffset = -1;

	private ByteXmlDocument doc;
	private int used;
	// Offsets and names of the open elements; index 0 is the root, which is never closed.
	private int[] openOffsets = new int[32];
	private String[] openNames = new String[32];
	private int depth;
	// Input left over from the previous chunk: an unfinished construct or trailing text.
	private char[] carry;
	// Name of the open script, style or textarea element whose raw body is being read (HTML mode).
	private String rawName;

	private static final String VOID_TAGS = " br img input hr meta link base area col param wbr embed frame basefont isindex ";
	private static final String CLOSE_SAME = " p li option dt dd td th tr ";
	private static final String SCOPE_TAGS = " table ul ol dl select div ";
	private static final String[] ENTITY_NAMES = { "copy", "reg", "trade", "laquo", "raquo", "mdash", "ndash",
		"hellip", "middot", "bull", "deg", "times", "divide", "euro", "pound", "yen", "sect", "para",
		"lsquo", "rsquo", "ldquo", "rdquo", "bdquo", "shy", "plusmn", "iexcl", "iquest" };
	private static final String ENTITY_CHARS = "\u00a9\u00ae\u2122\u00ab\u00bb\u2014\u2013\u2026\u00b7\u2022"
		+ "\u00b0\u00d7\u00f7\u20ac\u00a3\u00a5\u00a7\u00b6\u2018\u2019\u201c\u201d\u201e\u00ad\u00b1\u00a1\u00bf";
	private static Hashtable htmlEntities;

	public XmlParser(ByteXmlDocument doc, boolean html) {
		this.doc = doc;
		this.xmlMode = !html;
	}

	/**
	 * Parses the next chunk. A construct cut at the chunk's end is kept (copied) and completed by
	 * the next call.
	 */
	public final void parse(char[] buf, int off, int len) {
		char[] s;
		int n;
		if(carry != null) {
			n = carry.length + len;
			s = new char[n];
			System.arraycopy(carry, 0, s, 0, carry.length);
			System.arraycopy(buf, off, s, carry.length, len);
		} else {
			s = buf;
			n = off + len;
		}
		int p = carry != null ? 0 : off;
		carry = null;
		while(p < n) {
			int q;
			if(rawName != null) {
				// Raw body: everything up to "</name" is one text child.
				int e = findEndTag(s, p, n, rawName);
				if(e < 0 || (q = indexOf(s, e, n, ">")) < 0) break;
				addText(new String(s, p, e - p), false);
				rawName = null;
				depth--;
				p = q + 1;
			} else if(s[p] == '<' && p + 1 >= n) {
				break;
			} else if(s[p] != '<' || !isTagStart(s[p + 1])) {
				// Text ends only where a tag surely starts; otherwise it waits for the next chunk.
				for(q = p + 1; q < n - 1 && !(s[q] == '<' && isTagStart(s[q + 1])); q++);
				if(q >= n - 1) break;
				addText(new String(s, p, q - p), true);
				p = q;
			} else if(startsWith(s, p, n, "<!--")) {
				if((q = indexOf(s, p + 4, n, "-->")) < 0) break;
				p = q + 3;
			} else if(startsWith(s, p, n, "<![CDATA[")) {
				if((q = indexOf(s, p + 9, n, "]]>")) < 0) break;
				if(depth > 0) writeText("cdata", new String(s, p + 9, q - p - 9));
				p = q + 3;
			} else if(s[p + 1] == '!' || s[p + 1] == '?') {
				if((q = indexOf(s, p, n, ">")) < 0) break;
				p = q + 1;
			} else if(s[p + 1] == '/') {
				if((q = indexOf(s, p, n, ">")) < 0) break;
				closeTag(name(new String(s, p + 2, q - p - 2).trim()));
				p = q + 1;
			} else if((q = parseTag(s, p, n)) < 0) {
				break;
			} else {
				p = q;
			}
		}
		if(p < n) {
			carry = new char[n - p];
			System.arraycopy(s, p, carry, 0, n - p);
		}
	}

	/**
	 * Flushes kept text or a raw body as a node; a half tag is dropped.
	 */
	public final void finish() {
		char[] c = carry;
		carry = null;
		if(c == null) return;
		if(rawName != null) {
			addText(new String(c), false);
		} else if(c[0] != '<') {
			addText(new String(c), true);
		}
	}

	/** Parses a start tag at p; returns the position after it, or -1 when it is not complete. */
	private int parseTag(char[] s, int p, int n) {
		int q = p + 1;
		while(q < n && isNameChar(s[q])) q++;
		if(q >= n) return -1;
		String tag = name(new String(s, p + 1, q - p - 1));
		String[] keys = new String[8];
		String[] values = new String[8];
		int count = 0;
		boolean empty = false;
		while(true) {
			while(q < n && s[q] <= ' ') q++;
			if(q >= n) return -1;
			char c = s[q];
			if(c == '>') { q++; break; }
			if(c == '/') {
				if(q + 1 >= n) return -1;
				if(s[q + 1] == '>') { empty = true; q += 2; break; }
				q++;
				continue;
			}
			int k = q;
			while(q < n && s[q] > ' ' && s[q] != '=' && s[q] != '>' && s[q] != '/') q++;
			if(q >= n) return -1;
			String key = name(new String(s, k, q - k));
			String value = key;
			int v = q;
			while(v < n && s[v] <= ' ') v++;
			if(v >= n) return -1;
			if(s[v] == '=') {
				v++;
				while(v < n && s[v] <= ' ') v++;
				if(v >= n) return -1;
				char quote = s[v];
				if(quote == '"' || quote == '\'') {
					int e = v + 1;
					while(e < n && s[e] != quote) e++;
					if(e >= n) return -1;
					value = new String(s, v + 1, e - v - 1);
					q = e + 1;
				} else {
					int e = v;
					while(e < n && s[e] > ' ' && s[e] != '>') e++;
					if(e >= n) return -1;
					value = new String(s, v, e - v);
					q = e;
				}
				value = unescape(value, xmlMode ? null : entities());
			}
			if(count < 255 && key.length() > 0) {
				if(count == keys.length) {
					String[] t = new String[count * 2];
					System.arraycopy(keys, 0, t, 0, count);
					keys = t;
					t = new String[count * 2];
					System.arraycopy(values, 0, t, 0, count);
					values = t;
				}
				keys[count] = key;
				values[count++] = value;
			}
		}
		openTag(tag, keys, values, count, empty);
		return q;
	}

	private void openTag(String tag, String[] keys, String[] values, int count, boolean empty) {
		if(!xmlMode) {
			if(depth == 0 && !tag.equals("html")) push(writeRecord("html", keys, values, 0), "html");
			if(CLOSE_SAME.indexOf(" " + tag + " ") >= 0) closeOpen(tag);
			if(VOID_TAGS.indexOf(" " + tag + " ") >= 0) empty = true;
		}
		int at = writeRecord(tag, keys, values, count);
		// The root is pushed even when empty, so later elements still land inside it.
		if(empty && depth > 0) return;
		push(at, tag);
		if(!xmlMode && (tag.equals("script") || tag.equals("style") || tag.equals("textarea"))) rawName = tag;
	}

	/** Closes the nearest open element named tag unless a scope element lies in between. */
	private void closeOpen(String tag) {
		for(int i = depth - 1; i > 0; i--) {
			String open = openNames[i];
			if(open.equals(tag)) {
				depth = i;
				return;
			}
			if(SCOPE_TAGS.indexOf(" " + open + " ") >= 0) return;
		}
	}

	/** Pops back to the matching open element; the root stays open. */
	private void closeTag(String tag) {
		for(int i = depth - 1; i > 0; i--) {
			if(openNames[i].equals(tag)) {
				depth = i;
				return;
			}
		}
	}

	private void push(int offset, String tag) {
		if(depth == openOffsets.length) {
			int[] o = new int[depth * 2];
			System.arraycopy(openOffsets, 0, o, 0, depth);
			openOffsets = o;
			String[] t = new String[depth * 2];
			System.arraycopy(openNames, 0, t, 0, depth);
			openNames = t;
		}
		openOffsets[depth] = offset;
		openNames[depth++] = tag;
	}

	/** Adds a text child; normal text has whitespace runs collapsed and entities decoded. */
	private void addText(String text, boolean normal) {
		if(depth == 0) return;
		int len = text.length();
		StringBuffer sb = new StringBuffer(len);
		boolean blank = true;
		for(int i = 0; i < len; i++) {
			char c = text.charAt(i);
			boolean ws = c == ' ' || c == '\n' || c == '\r' || c == '\t';
			if(!ws) blank = false;
			if(normal && ws) {
				if(sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') continue;
				c = ' ';
			}
			sb.append(c);
		}
		if(blank) return;
		text = sb.toString();
		writeText("txt", normal ? unescape(text, xmlMode ? null : entities()) : text);
	}

	private void writeText(String tag, String text) {
		writeRecord(tag, new String[] { "" }, new String[] { text }, 1);
	}

	/**
	 * Appends one record under the innermost open element (or as the root) and returns its offset.
	 */
	private int writeRecord(String tag, String[] keys, String[] values, int count) {
		if(tag.length() > 255) tag = tag.substring(0, 255);
		int size = 22 + tag.length();
		boolean[] wide = new boolean[count];
		for(int i = 0; i < count; i++) {
			if(keys[i].length() > 255) keys[i] = keys[i].substring(0, 255);
			String v = values[i];
			for(int j = v.length() - 1; j >= 0; j--) {
				if(v.charAt(j) >= 0x80) {
					wide[i] = true;
					break;
				}
			}
			size += keys[i].length() + 5 + (wide[i] ? v.length() * 2 : v.length());
		}
		byte[] d = doc.data;
		if(d == null) {
			d = new byte[Math.max(1024, size)];
		} else if(used + size > d.length) {
			d = BinaryCodec.resizeBytes(d, used, size, Math.max(1024, d.length / 4));
		}
		doc.data = d;
		int at = used;
		used += size;
		BinaryCodec.putInt(d, at, size);
		BinaryCodec.putInt(d, at + size - 4, size);
		if(depth > 0) {
			int parent = openOffsets[depth - 1];
			BinaryCodec.putInt(d, at + 8, at - parent);
			BinaryCodec.putInt(d, parent + 4, BinaryCodec.readInt(d, parent + 4) + 1);
		} else {
			rootOffset = at;
		}
		d[at + 16] = (byte)count;
		BinaryCodec.putLengthPrefixedString(d, at + 17, tag);
		int p = at + 18 + tag.length();
		for(int i = 0; i < count; i++) {
			BinaryCodec.putLengthPrefixedString(d, p, keys[i]);
			p += keys[i].length() + 1;
			String v = values[i];
			int len = v.length();
			BinaryCodec.putInt(d, p, wide[i] ? (len << 1) | 0x80000000 : len);
			p += 4;
			for(int j = 0; j < len; j++) {
				char c = v.charAt(j);
				if(wide[i]) d[p++] = (byte)(c >> 8);
				d[p++] = (byte)c;
			}
		}
		return at;
	}

	private String name(String s) {
		return xmlMode ? s : s.toLowerCase();
	}

	private static boolean isTagStart(char c) {
		return isNameChar(c) && (c < '0' || c > '9') && c != '-' && c != '.' || c == '/' || c == '!' || c == '?';
	}

	private static boolean isNameChar(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == ':'
			|| c == '-' || c == '.' || c >= 0x80;
	}

	private static boolean startsWith(char[] s, int p, int n, String what) {
		int len = what.length();
		if(p + len > n) return false;
		for(int i = 0; i < len; i++) {
			if(s[p + i] != what.charAt(i)) return false;
		}
		return true;
	}

	private static int indexOf(char[] s, int p, int n, String what) {
		for(; p < n; p++) {
			if(startsWith(s, p, n, what)) return p;
		}
		return -1;
	}

	/** Finds "</name" (any case) followed by a space or '>'. */
	private static int findEndTag(char[] s, int p, int n, String name) {
		int len = name.length();
		for(; p + len + 2 < n; p++) {
			if(s[p] == '<' && s[p + 1] == '/' && (s[p + len + 2] == '>' || s[p + len + 2] <= ' ')
				&& new String(s, p + 2, len).toLowerCase().equals(name)) return p;
		}
		return -1;
	}

	private static Hashtable entities() {
		if(htmlEntities == null) {
			Hashtable t = new Hashtable();
			for(int i = 0; i < ENTITY_NAMES.length; i++) t.put(ENTITY_NAMES[i], ENTITY_CHARS.substring(i, i + 1));
			htmlEntities = t;
		}
		return htmlEntities;
	}

	/**
	 * Finds the charset named in the first 1 KB: a UTF-8 byte order mark, then "charset=" (meta
	 * tag), then "encoding=" (XML declaration). Returns it upper-cased, or null.
	 */
	public static final String detectCharset(byte[] head) {
		if(head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		int n = Math.min(head.length, 1024);
		char[] c = new char[n];
		for(int i = 0; i < n; i++) c[i] = (char)(head[i] & 0xFF);
		String s = new String(c).toLowerCase();
		int p = s.indexOf("charset=");
		if(p >= 0) {
			p += 8;
		} else if((p = s.indexOf("encoding=")) >= 0) {
			p += 9;
		} else {
			return null;
		}
		while(p < n && (s.charAt(p) == '"' || s.charAt(p) == '\'' || s.charAt(p) == ' ')) p++;
		int e = p;
		while(e < n && "\"';>/? \t\r\n".indexOf(s.charAt(e)) < 0) e++;
		return e > p ? s.substring(p, e).toUpperCase() : null;
	}

	public static final String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes the XML entities, nbsp, numeric references and the named entities of extra (name to
	 * one-char string). Unknown references are kept as they are.
	 */
	public static final String unescape(String s, Hashtable extra) {
		int amp = s.indexOf('&');
		if(amp < 0) return s;
		StringBuffer sb = new StringBuffer(s.length());
		sb.append(s.substring(0, amp));
		int len = s.length();
		for(int i = amp; i < len; i++) {
			char c = s.charAt(i);
			int semi;
			if(c != '&' || (semi = s.indexOf(';', i)) < 0 || semi - i > 10) {
				sb.append(c);
				continue;
			}
			String ref = s.substring(i + 1, semi);
			String value = null;
			if(ref.startsWith("#")) {
				try {
					value = String.valueOf((char)(ref.startsWith("#x") || ref.startsWith("#X")
						? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1))));
				} catch(Exception e) {}
			} else if(ref.equals("lt")) value = "<";
			else if(ref.equals("gt")) value = ">";
			else if(ref.equals("amp")) value = "&";
			else if(ref.equals("quot")) value = "\"";
			else if(ref.equals("apos")) value = "'";
			else if(ref.equals("nbsp")) value = "\u00a0";
			else if(extra != null) value = (String)extra.get(ref);
			if(value == null) {
				sb.append(c);
			} else {
				sb.append(value);
				i = semi;
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the record tree at offset 0 as XML text, optionally after an XML declaration.
	 */
	public static final String toXmlString(byte[] data, boolean withHeader) {
		StringBuffer sb = new StringBuffer();
		if(withHeader) sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		int[] left = new int[32];
		String[] names = new String[32];
		int depth = 0, pos = 0, len;
		String[][] attrs = new String[2][];
		do {
			if(pos >= data.length - 4 || (len = BinaryCodec.readInt(data, pos)) <= 0) break;
			String name = ByteXmlDocument.readNode(data, pos, attrs);
			int kids = BinaryCodec.readInt(data, pos + 4);
			if(depth > 0) left[depth - 1]--;
			String[] keys = attrs[0];
			if(keys.length == 1 && keys[0].length() == 0 && name.equals("txt")) {
				sb.append(escape(attrs[1][0]));
			} else if(keys.length == 1 && keys[0].length() == 0 && name.equals("cdata")) {
				sb.append("<![CDATA[").append(attrs[1][0]).append("]]>");
			} else {
				sb.append('<').append(name);
				for(int i = 0; i < keys.length; i++) {
					sb.append(' ').append(keys[i]).append("=\"").append(escape(attrs[1][i])).append('"');
				}
				if(kids > 0) {
					sb.append('>');
					if(depth == left.length) {
						int[] l = new int[depth * 2];
						System.arraycopy(left, 0, l, 0, depth);
						left = l;
						String[] t = new String[depth * 2];
						System.arraycopy(names, 0, t, 0, depth);
						names = t;
					}
					left[depth] = kids;
					names[depth++] = name;
				} else {
					sb.append("/>");
				}
			}
			pos += len;
			while(depth > 0 && left[depth - 1] <= 0) sb.append("</").append(names[--depth]).append('>');
		} while(depth > 0);
		return sb.toString();
	}

	/**
	 * Reads an xtr rule file: root children "head", "foot" and "row node=NAME" (NAME may be "*"),
	 * each holding its template as text or CDATA. Returns the names in [0] and the templates in [1].
	 */
	public static final String[][] parseRules(String xtrXml) {
		ByteXmlDocument rules = new ByteXmlDocument();
		XmlParser parser = new XmlParser(rules, false);
		parser.parse(xtrXml.toCharArray(), 0, xtrXml.length());
		parser.finish();
		byte[] d = rules.data;
		if(d == null) return null;
		int n = BinaryCodec.readInt(d, 4);
		String[][] rc = new String[2][n];
		int c = BinaryTreeUtil.getNextOffset(d, 0, 4);
		for(int i = 0; i < n && c > 0; i++, c = BinaryTreeUtil.findSibling(d, c, 8, 4)) {
			String name = ByteXmlDocument.readNode(d, c, null);
			rc[0][i] = name.equals("row") ? ByteXmlDocument.getChildValue(d, c, "node", false) : name;
			rc[1][i] = ByteXmlDocument.getText(d, c);
		}
		return rc;
	}

	/**
	 * Renders the database node at offset as a page: the "head" template on the node, each child
	 * through the template named after it (or "*"), then "foot". Placeholders: {#} the node's offset,
	 * {..} its parent's offset, {@name} its escaped attribute. Returns null for no rules or a bad
	 * offset.
	 */
	public static final String extract(byte[] data, int offset, String[][] rules) {
		if(rules == null || data == null || !isRecord(data, offset)) return null;
		int len = BinaryCodec.readInt(data, offset);
		StringBuffer sb = new StringBuffer();
		expand(sb, rule(rules, "head"), data, offset);
		int c = offset + len;
		for(int i = BinaryCodec.readInt(data, offset + 4); i > 0 && c > 0; i--, c = BinaryTreeUtil.findSibling(data, c, 8, 4)) {
			String t = rule(rules, ByteXmlDocument.readNode(data, c, null));
			expand(sb, t != null ? t : rule(rules, "*"), data, c);
		}
		expand(sb, rule(rules, "foot"), data, offset);
		return sb.toString();
	}

	/** True when a node record starts at offset: its length stands at both of its ends. */
	public static final boolean isRecord(byte[] data, int offset) {
		int len;
		return offset >= 0 && offset <= data.length - 21 && (len = BinaryCodec.readInt(data, offset)) >= 21
			&& offset + len <= data.length && BinaryCodec.readInt(data, offset + len - 4) == len;
	}

	private static String rule(String[][] rules, String name) {
		for(int i = 0; i < rules[0].length; i++) {
			if(name.equals(rules[0][i])) return rules[1][i];
		}
		return null;
	}

	private static void expand(StringBuffer sb, String t, byte[] data, int node) {
		if(t == null) return;
		int p = 0, b;
		while((b = t.indexOf('{', p)) >= 0) {
			int e = t.indexOf('}', b);
			if(e < 0) break;
			sb.append(t.substring(p, b));
			String key = t.substring(b + 1, e);
			if(key.equals("#")) {
				sb.append(node);
			} else if(key.equals("..")) {
				sb.append(Math.max(0, BinaryTreeUtil.getPreviousOffset(data, node, 8)));
			} else if(key.startsWith("@")) {
				String v = ByteXmlDocument.getChildValue(data, node, key.substring(1), false);
				if(v != null) sb.append(escape(v));
			} else {
				sb.append(t.substring(b, e + 1));
			}
			p = e + 1;
		}
		sb.append(t.substring(p));
	}
}
