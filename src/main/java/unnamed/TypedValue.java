/*
 * Holds a string, an int or a ScriptObject, and kind picks which field is live. Setters change
 * kind but leave the other fields as they were, and validity, text, equality and hashing read only
 * the live field.
 */
package unnamed;

public final class TypedValue {
	// 0 = string, 1 = int, 2 = token
	public int kind = 0;
	public int intValue = -1;
	public String stringValue = null;
	public ScriptObject tokenValue = null;
	private TypedValue() {
	}

	public TypedValue(String value) {
		setString(value);
	}

	public TypedValue(int value) {
		setInt(value);
	}

	public TypedValue(ScriptObject token) {
		setToken(token);
	}

	public TypedValue(TypedValue rh) {
		copyFrom(rh);
	}

	/**
	 * Keeps kind and intValue, so a string or token value afterwards reads as null.
	 */
	public final void reset() {
		stringValue = null;
		tokenValue = null;
	}

	public final void setString(String value) {
		this.kind = 0;
		stringValue = value;
	}

	public final void setInt(int value) {
		this.kind = 1;
		intValue = value;
	}

	public final void setToken(ScriptObject token) {
		this.kind = 2;
		tokenValue = token;
	}

	/**
	 * The token reference is shared, not cloned.
	 */
	public final void copyFrom(TypedValue rh) {
		kind = rh.kind;
		intValue = rh.intValue;
		stringValue = rh.stringValue;
		tokenValue = rh.tokenValue;
	}

	/**
	 * A null or blank string, the int 0 and a null token all count as invalid.
	 */
	public final boolean isValid() {
		switch (kind) {
		case 0:
			return stringValue != null && stringValue.trim().length() != 0;
		case 1:
			return intValue != 0;
		default:
			return tokenValue != null;
		}
	}

	public final String toString() {
		switch (kind) {
		case 0:
			return stringValue;
		case 1:
			return Integer.toString(intValue);
		default:
			if (tokenValue != null) {
				return tokenValue.toString();
			} else {
				return null;
			}
		}
	}

	public final Object getValue() {
		if (kind == 0) {
			return stringValue;
		} else if (kind == 1) {
			return new Integer(intValue);
		} else {
			return tokenValue;
		}
	}

	/**
	 * Values of different kinds never match, so int 1 differs from string "1". Two null strings of
	 * the same kind match, and so do two null tokens.
	 */
	public final boolean equals(Object rh) {
		if (!(rh instanceof TypedValue)) {
			return false;
		}
		TypedValue that = (TypedValue) rh;
		if (that == this) {
			return true;
		} else {
			if (that.kind == kind) {
				switch (that.kind) {
				case 0:
					if (null == that.stringValue) {
						if (null == stringValue) {
							return true;
						}
					} else {
						return that.stringValue.equals(stringValue);
					}
					return false;
				case 1:
					return that.intValue == intValue;
				case 2:
					if (null == that.tokenValue) {
						if (null == tokenValue) {
							return true;
						}
					} else {
						return that.tokenValue.equals(tokenValue);
					}
					return false;
				default:
					break;
				}
			}
			return false;
		}
	}

	/**
	 * Hashes only the live field, giving 0 for a null reference, so it agrees with equals.
	 */
	public final int hashCode() {
		switch (kind) {
		case 0:
			return null == stringValue ? 0 : stringValue.hashCode();
		case 1:
			return intValue;
		case 2:
			return null == tokenValue ? 0 : tokenValue.hashCode();
		default:
			return super.hashCode();
		}
	}
}
