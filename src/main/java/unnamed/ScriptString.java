/*
 * Wraps one Java string for scripts and runs string operations by name in invokeMethod. Each
 * result comes back as a new TypedValue, and boolean tests come back as 1 or 0. keyName maps a
 * platform key code to a script key name and is used by the canvas and event objects.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import midlet.Main;

/**
 * Script string object. invokeMethod reads arguments from avariant[from] on, with argc as the
 * argument count.
 */
public final class ScriptString implements ScriptObject {

	/**
	 * The wrapped string, which most operations read and so need set.
	 */
	public String value;

	ScriptString() {
	}

	ScriptString(String s) {
		value = s;
	}

	public final TypedValue invokeMethod(String method, TypedValue avariant[], int from,
			int argc, ExecutionState xs) throws UnsupportedEncodingException {
		if (method.equals("new")) {
			// new overwrites this object's value and also returns a fresh wrapper holding it.
			value = avariant[from].stringValue;
			return new TypedValue(new ScriptString(value));
		} else if (method.equals("charAt")) {
			int j = avariant[from].intValue;
			// The character comes back as a one-character string, not as a code.
			return new TypedValue(value.charAt(j) + "");
		} else if (method.equals("hashCode")) {
			return new TypedValue(value.hashCode());
		} else if (method.equals("compareTo")) {
			String s1 = avariant[from].stringValue;
			return new TypedValue(value.compareTo(s1));
		} else if (method.equals("concat")) {
			String s2 = avariant[from].stringValue;
			return new TypedValue(value.concat(s2));
		} else if (method.equals("endsWith")) {
			String s3 = avariant[from].stringValue;
			boolean flag = value.endsWith(s3);
			if (flag)
				return new TypedValue(1);
			else
				return new TypedValue(0);
		} else if (method.equals("equals")) {
			String s4 = avariant[from].stringValue;
			boolean flag1 = value.equals(s4);
			if (flag1)
				return new TypedValue(1);
			else
				return new TypedValue(0);
		} else if (method.equals("indexOf")) {
			// With an argument count other than 1 or 2, indexOf, lastIndexOf and substring fall
			// through to return null.
			if (argc == 1) {
				String s5 = avariant[from].stringValue;
				return new TypedValue(value.indexOf(s5));
			}
			if (argc == 2) {
				String s6 = avariant[from].stringValue;
				int l = avariant[from + 1].intValue;
				return new TypedValue(value.indexOf(s6, l));
			}
		} else if (method.equals("lastIndexOf")) {
			if (argc == 1) {
				// Only the first character of the argument is searched, so lastIndexOf("ab") looks
				// for 'a'.
				char c = avariant[from].stringValue.charAt(0);
				return new TypedValue(value.lastIndexOf(c));
			}
			if (argc == 2) {
				char c1 = avariant[from].stringValue.charAt(0);
				int i1 = avariant[from + 1].intValue;
				return new TypedValue(value.lastIndexOf(c1, i1));
			}
		} else if (method.equals("length")) {
			return new TypedValue(value.length());
		} else if (method.equals("startsWith")) {
			String s7 = avariant[from].stringValue;
			boolean flag2 = value.startsWith(s7);
			if (flag2)
				return new TypedValue(1);
			else
				return new TypedValue(0);
		} else if (method.equals("substring")) {
			if (argc == 1) {
				int j1 = avariant[from].intValue;
				return new TypedValue(value.substring(j1));
			}
			if (argc == 2) {
				int k1 = avariant[from].intValue;
				int l1 = avariant[from + 1].intValue;
				return new TypedValue(value.substring(k1, l1));
			}
		} else if (method.equals("toLowerCase")) {
			return new TypedValue(value.toLowerCase());
		} else if (method.equals("toUpperCase")) {
			return new TypedValue(value.toUpperCase());
		} else if (method.equals("trim")) {
			return new TypedValue(value.trim());
		} else if (method.equals("parseInt")) {
			String s8 = avariant[from].stringValue;
			// Parses the argument, not value; non-numeric text throws NumberFormatException out of
			// invokeMethod.
			int i2 = Integer.parseInt(s8);
			return new TypedValue(i2);
		} else if (method.equals("toString")) {
			return new TypedValue(value);
		} else if (method.equals("fromCharCode")) {
			// Only the codes of the ten digits, '#' and '*' produce a character, the same keys
			// keyName names; for example, 51 gives "3" and any other code gives "".
			int charCode = avariant[from].intValue;
			String result = "";
			switch (charCode) {
			case 48:
				result = "0";
				break;

			case 49:
				result = "1";
				break;

			case 50:
				result = "2";
				break;

			case 51:
				result = "3";
				break;

			case 52:
				result = "4";
				break;

			case 53:
				result = "5";
				break;

			case 54:
				result = "6";
				break;

			case 55:
				result = "7";
				break;

			case 56:
				result = "8";
				break;

			case 57:
				result = "9";
				break;

			case 35:
				result = "#";
				break;

			case 42:
				result = "*";
				break;

			default:
				result = "";
				break;
			}
			return new TypedValue(result);
		} else if (method.equals("xmlUnescape")) {
			String unescapedValue = XmlParser.unescape(value, null);
			return new TypedValue(unescapedValue);
		} else if (method.equals("xmlEscape")) {
			String escapedValue = XmlParser.escape(value);
			return new TypedValue(escapedValue);
		} else if (method.equals("buildAbsoluteUrl")) {
			String baseUrl = avariant[from].stringValue;
			String resolvedUrl = UrlUtils.resolveUrl(value, baseUrl);
			return new TypedValue(resolvedUrl);
		} else if (method.equals("base64decode")) {
			// value is encoded as UTF-8 bytes and Base64-decoded, and the result string is built
			// with the platform default charset.
			return new TypedValue(new String(Base64Util.decode(value.getBytes("UTF-8"))));
		} else if (method.equals("isDigit")) {
			String testString = null;
			// With one argument the argument is tested; otherwise value itself is tested.
			if (argc == 1)
				testString = avariant[from].stringValue;
			else
				testString = value;
			// An empty string fails. Otherwise every character must be '0' through '9', so "123"
			// gives 1 and "12a" gives 0.
			if (testString.length() < 1)
				return new TypedValue(0);
			int k2 = 0;
			for (int i3 = testString.length(); k2 < i3; k2++) {
				char c2 = testString.charAt(k2);
				if (c2 < '0' || c2 > '9')
					return new TypedValue(0);
			}

			return new TypedValue(1);
		}
		return null;
	}

	/**
	 * No properties are exposed: every name yields this object as a token, and i is ignored.
	 */
	public final TypedValue getOrSetMember(String s, int i, TypedValue variant) {
		variant.setToken(this);
		return variant;
	}

	/**
	 * Keypad codes map to fixed names. Other codes are compared with the key codes held in Main,
	 * and unmatched codes give an empty string.
	 */
	public static final String keyName(int keyCode) {
		String name = "";
		switch (keyCode) {
		case 48: // '0'
			name = "KEY_NUM0";
			break;

		case 49: // '1'
			name = "KEY_NUM1";
			break;

		case 50: // '2'
			name = "KEY_NUM2";
			break;

		case 51: // '3'
			name = "KEY_NUM3";
			break;

		case 52: // '4'
			name = "KEY_NUM4";
			break;

		case 53: // '5'
			name = "KEY_NUM5";
			break;

		case 54: // '6'
			name = "KEY_NUM6";
			break;

		case 55: // '7'
			name = "KEY_NUM7";
			break;

		case 56: // '8'
			name = "KEY_NUM8";
			break;

		case 57: // '9'
			name = "KEY_NUM9";
			break;

		case 35: // '#'
			name = "KEY_POUND";
			break;

		case 42: // '*'
			name = "KEY_STAR";
			break;

		default:
			name = "";
			// The codes are checked in this order, so if two of Main's codes are equal the earlier
			// name wins.
			if (keyCode == Main.keyCodeBack)
				name = "PHONE_BACK";
			else if (keyCode == Main.keyCodeClear)
				name = "PHONE_CLEAR";
			else if (keyCode == Main.softKeyLeft)
				name = "PHONE_LSOFT";
			else if (keyCode == Main.softKeyMiddle)
				name = "PHONE_MSOFT";
			else if (keyCode == Main.softKeyRight)
				name = "PHONE_RSOFT";
			break;
		}
		return name;
	}
}
