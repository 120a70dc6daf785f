/*
 * Wraps an Enumeration of TypedValue items so script code can call hashCode, hasMoreElements and
 * nextElement by name, while Java callers of nextElement get each item's unwrapped value.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration to ScriptObject adapter.
 */
final class EnumerationAdapter implements ScriptObject, Enumeration {
    private Enumeration source;

    public EnumerationAdapter(Enumeration source) {
	this.source = source;
    }

    /**
     * Unknown method names return null; nextElement here hands back the TypedValue itself, unlike
     * the Java nextElement.
     */
    public final TypedValue invokeMethod(String methodName, TypedValue[] arg,
					 int argi, int argc,
					 ExecutionState state) {
	if (methodName.equals("hashCode"))
	    return new TypedValue(hashCode());
	else if (methodName.equals("hasMoreElements")) {
	    if (hasMoreElements()) return ScriptVm.trueValue;
	    else return ScriptVm.falseValue;
	}
	else if (methodName.equals("nextElement"))
	    return (TypedValue) source.nextElement();
	else return null;
    }

    public final TypedValue getOrSetMember(String name, int op,
					   TypedValue newValue) {
	newValue.setToken(this);
	return newValue;
    }

    public final boolean hasMoreElements() {
	return source.hasMoreElements();
    }

    public final Object nextElement() {
	TypedValue v = (TypedValue) source.nextElement();
	// A null item ends with NoSuchElementException instead of being returned.
	if (v != null) return v.getValue();
	else throw new NoSuchElementException();
    }
}
