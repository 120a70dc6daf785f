package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 256-colour palette that layout records refer to by index, colour conversions, and the
 * compiled style sheets (from &lt;style> text, linked CSS and inline style attributes).
 */
public final class Palette {
	/**
	 * Palette index to RGB. Indexes 0-215 are the 6x6x6 cube r*36+g*6+b with the channel steps
	 * 0x00, 0x33, ... 0xFF; 216-255 are greys lying between the grey steps of the cube.
	 */
	public static int[] colors = new int[256];

	private static final String[] colorNames = {
		"black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
		"green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };

	private static final int[] colorValues = {
		0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
		0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff, 0xffa500 };

	static {
		for (int i = 0; i < 216; i++) {
			colors[i] = (i / 36) * 0x33 << 16 | (i / 6 % 6) * 0x33 << 8 | (i % 6) * 0x33;
		}
		// Greys 6, 12, ... 248.
		for (int i = 0; i < 40; i++) {
			colors[216 + i] = (i + 1) * 255 / 41 * 0x010101;
		}
	}

	/**
	 * Returns the palette index nearest to the given RGB colour.
	 */
	public static int paletteColor(int rgb) {
		int[] c = toRgb(rgb);
		// The nearest cube entry is found channel by channel; only the greys are searched.
		int best = (c[0] + 25) / 51 * 36 + (c[1] + 25) / 51 * 6 + (c[2] + 25) / 51;
		int bestDistance = distance(colors[best], c);
		for (int i = 216; i < 256; i++) {
			int d = distance(colors[i], c);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	private static int distance(int rgb, int[] c) {
		int r = (rgb >> 16 & 0xff) - c[0];
		int g = (rgb >> 8 & 0xff) - c[1];
		int b = (rgb & 0xff) - c[2];
		return r * r + g * g + b * b;
	}

	/**
	 * Returns the RGB value of a CSS colour name, or -1.
	 */
	public static int namedColor(String name) {
		name = name.toLowerCase();
		for (int i = 0; i < colorNames.length; i++) {
			if (colorNames[i].equals(name)) {
				return colorValues[i];
			}
		}
		return -1;
	}

	public static int[] toRgb(int rgb) {
		return new int[] { rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff };
	}

	public static int fromRgb(int[] c) {
		return c[0] << 16 | c[1] << 8 | c[2];
	}

	/**
	 * Compiles a style sheet. The result is a run of entries, each made of three strings in the
	 * BinaryCodec encoding: selector, property and value, in the order of the text. Selectors
	 * other than tag, .class, #id, tag.class and tag#id are dropped, as are at-rules.
	 * 
	 * @return the compiled sheet, or null if it holds no rule.
	 */
	public static byte[] parse(String css) {
		// Drop comments, and the HTML comment marks old pages wrap style text in.
		StringBuffer sb = new StringBuffer(css.length());
		int len = css.length();
		for (int i = 0; i < len; i++) {
			if (css.startsWith("/*", i)) {
				int end = css.indexOf("*/", i + 2);
				i = end < 0 ? len : end + 1;
			} else if (css.startsWith("<!--", i)) {
				i += 3;
			} else if (css.startsWith("-->", i)) {
				i += 2;
			} else {
				sb.append(css.charAt(i));
			}
		}
		String text = sb.toString();
		len = text.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] pair = new String[2];
		try {
			for (int pos = 0; pos < len;) {
				int open = text.indexOf('{', pos);
				if (open < 0) {
					break;
				}
				String selectors = text.substring(pos, open);
				// Statements such as @import end with ';' and are left out.
				selectors = selectors.substring(selectors.lastIndexOf(';') + 1).trim();
				int close = open;
				if (selectors.startsWith("@")) {
					// Skip the whole at-rule block, nested rules included.
					for (int depth = 0; close < len; close++) {
						char c = text.charAt(close);
						if (c == '{') {
							depth++;
						} else if (c == '}' && --depth == 0) {
							break;
						}
					}
					pos = close + 1;
					continue;
				}
				if ((close = text.indexOf('}', open)) < 0) {
					close = len;
				}
				for (int s = 0; s < selectors.length();) {
					int comma = selectors.indexOf(',', s);
					if (comma < 0) {
						comma = selectors.length();
					}
					String selector = selectors.substring(s, comma).trim();
					s = comma + 1;
					if (!isSimple(selector)) {
						continue;
					}
					for (int d = open + 1; d < close;) {
						d = nextDeclaration(text, d, close, pair);
						if (pair[1] != null) {
							BinaryCodec.writeEncodedString(out, selector, false);
							BinaryCodec.writeEncodedString(out, pair[0], false);
							BinaryCodec.writeEncodedString(out, pair[1], false);
						}
					}
				}
				pos = close + 1;
			}
		} catch (IOException e) {
			// A ByteArrayOutputStream does not throw.
		}
		return out.size() == 0 ? null : out.toByteArray();
	}

	/**
	 * True for a selector made only of name characters, '.' and '#'.
	 */
	private static boolean isSimple(String selector) {
		int n = selector.length();
		for (int i = 0; i < n; i++) {
			char c = selector.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
					|| c == '-' || c == '_' || c == '.' || c == '#')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the declaration "name: value" that starts at start and ends at the next ';' or at
	 * end. pair gets the trimmed name and value; the value is null when there is no ':'.
	 * 
	 * @return the position after the declaration.
	 */
	private static int nextDeclaration(String text, int start, int end, String[] pair) {
		int semi = text.indexOf(';', start);
		if (semi < 0 || semi > end) {
			semi = end;
		}
		int colon = text.indexOf(':', start);
		pair[1] = null;
		if (colon >= 0 && colon < semi) {
			pair[0] = text.substring(start, colon).trim();
			pair[1] = text.substring(colon + 1, semi).trim();
		}
		return semi + 1;
	}

	/**
	 * Looks up a property for an element in a compiled sheet. A tag#id rule wins over #id, then
	 * tag.class, .class and tag; among rules of the same kind the last one wins.
	 * 
	 * @param sheet compiled sheet or null
	 * @param id    id attribute of the element or null
	 * @param clazz class attribute of the element or null
	 * @return the value, or null
	 */
	public static String lookupStyle(byte[] sheet, String tag, String id, String clazz, String prop) {
		if (sheet == null) {
			return null;
		}
		int best = 0;
		int value = -1;
		for (int off = 0; off < sheet.length;) {
			int selector = off;
			int name = selector + 4 + BinaryCodec.readLength(sheet, selector);
			off = name + 4 + BinaryCodec.readLength(sheet, name);
			if (matches(sheet, name, 0, BinaryCodec.readCharCount(sheet, name), prop)) {
				int rank = rank(sheet, selector, tag, id, clazz);
				if (rank > 0 && rank >= best) {
					best = rank;
					value = off;
				}
			}
			off += 4 + BinaryCodec.readLength(sheet, off);
		}
		return value < 0 ? null : BinaryCodec.readString(sheet, value);
	}

	/**
	 * Ranks how the selector at off applies to the element: 5 tag#id, 4 #id, 3 tag.class,
	 * 2 .class, 1 tag, 0 not at all.
	 */
	private static int rank(byte[] sheet, int off, String tag, String id, String clazz) {
		int n = BinaryCodec.readCharCount(sheet, off);
		int k = 0;
		char c = 0;
		while (k < n && (c = BinaryCodec.readCharAt(sheet, off, k)) != '.' && c != '#') {
			k++;
		}
		if (k == n) {
			return matches(sheet, off, 0, n, tag) ? 1 : 0;
		}
		String name = c == '#' ? id : clazz;
		if (name == null || !matches(sheet, off, k + 1, n, name)) {
			return 0;
		}
		int rank = c == '#' ? 4 : 2;
		if (k == 0) {
			return rank;
		}
		return matches(sheet, off, 0, k, tag) ? rank + 1 : 0;
	}

	/**
	 * True if chars from..to of the string at off equal s.
	 */
	private static boolean matches(byte[] sheet, int off, int from, int to, String s) {
		if (s.length() != to - from) {
			return false;
		}
		for (int i = from; i < to; i++) {
			if (BinaryCodec.readCharAt(sheet, off, i) != s.charAt(i - from)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the value of a property in an inline style such as "a: b; c: d" (the last one if it
	 * is given twice), or null.
	 */
	public static String styleValue(String inlineStyle, String prop) {
		String value = null;
		String[] pair = new String[2];
		int len = inlineStyle.length();
		for (int d = 0; d < len;) {
			d = nextDeclaration(inlineStyle, d, len, pair);
			if (pair[1] != null && pair[0].equals(prop)) {
				value = pair[1];
			}
		}
		return value;
	}
}
