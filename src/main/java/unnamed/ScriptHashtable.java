/*
 * Hashtable whose entries are TypedValue keys and values, exposed to scripts through invokeMethod.
 * The Java-facing get, put, contains and containsKey accept only String or ScriptObject arguments
 * and wrap them in TypedValue before using the inherited table. get unwraps its result with
 * getValue, and keys and elements wrap their enumerations in EnumerationAdapter. Script calls in
 * invokeMethod pass their TypedValue arguments straight to the inherited methods.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ScriptHashtable extends Hashtable implements ScriptObject {

    public final TypedValue invokeMethod(String n, TypedValue argv[], int argi, int argc,
            ExecutionState cx) {
        // Query methods return a result, while clear, put, remove and unrecognised names return
        // null.
        if (n.equals("new")) {
            return new TypedValue(new ScriptHashtable());
        } else if (n.equals("hashCode")) {
            return new TypedValue(hashCode());
        } else if (n.equals("clear")) {
            clear();
        } else if (n.equals("contains")) {
            // contains checks stored values and containsKey checks keys, both against the raw
            // argument.
            if (super.contains(argv[argi]))
                return ScriptVm.trueValue;
            return ScriptVm.falseValue;
        } else if (n.equals("containsKey")) {
            if (super.containsKey(argv[argi]))
                return ScriptVm.trueValue;
            return ScriptVm.falseValue;
        } else if (n.equals("get")) {
            return (TypedValue) super.get(argv[argi]);
        } else if (n.equals("isEmpty")) {
            if (isEmpty())
                return ScriptVm.trueValue;
            return ScriptVm.falseValue;
        } else if (n.equals("put")) {
            // Stores new TypedValue objects built from the key and value arguments, not the
            // argument objects themselves.
            super.put(new TypedValue(argv[argi]),
                    new TypedValue(argv[argi + 1]));
        } else if (n.equals("remove")) {
            super.remove(argv[argi]);
        } else if (n.equals("size")) {
            return new TypedValue(size());
        } else if (n.equals("elements")) {
            // The cast holds because the overridden elements and keys below return
            // EnumerationAdapter.
            return new TypedValue(
                    (EnumerationAdapter) elements());
        } else if (n.equals("keys")) {
            return new TypedValue(
                    (EnumerationAdapter) keys());
        }
        return null;
    }

    public final TypedValue getOrSetMember(String n, int s, TypedValue v) {
        // Ignores the name and op: any member access sets v to a token for this table, so member
        // reads never yield stored entries.
        v.setToken(this);
        return v;
    }

    public final Enumeration keys() {
        return new EnumerationAdapter(super.keys());
    }

    public final Enumeration elements() {
        return new EnumerationAdapter(super.elements());
    }

    public final Object get(Object key) {

        TypedValue rv, key_ = null;
        // Any other key type throws, since only String and ScriptObject can be wrapped.
        if (key instanceof String) {
            key_ = new TypedValue((String) key);
        } else if (key instanceof ScriptObject) {
            key_ = new TypedValue((ScriptObject) key);
        } else
            throw new RuntimeException("use normal hashtable pls!");
        if (null != (rv = (TypedValue) super.get(key_)))
            return rv.getValue();
        else return null;
    }

    public final Object put(Object key, Object value) {

        // check object
        if ((!(key instanceof String) && !(key instanceof ScriptObject)) ||
                (!(value instanceof String) && !(value instanceof ScriptObject)))
            throw new RuntimeException("use normal hashtable pls!");

        // assign
        TypedValue key_ = null, value_ = null;
        if (key instanceof String) {
            key_ = new TypedValue((String) key);
        } else {
            key_ = new TypedValue((ScriptObject) key);
        }
        if (value instanceof String) {
            value_ = new TypedValue((String) value);
        } else {
            value_ = new TypedValue((ScriptObject) value);
        }
        super.put(key_, value_);
        // Always returns null rather than the previous value.
        return null;
    }

    public final boolean contains(Object key) {
        // assign
        TypedValue key_ = null;
        if (key instanceof String) {
            key_ = new TypedValue((String) key);
        } else if (key instanceof ScriptObject) {
            key_ = new TypedValue((ScriptObject) key);
        } else throw new RuntimeException("use normal hashtable pls!");
        // Hashtable.contains matches values, so this reports whether the wrapped argument is a
        // stored value, not a key.
        return super.contains(key_);
    }

    public final boolean containsKey(Object key) {

        // assign
        TypedValue key_ = null;
        if (key instanceof String) {
            key_ = new TypedValue((String) key);
        } else if (key instanceof ScriptObject) {
            key_ = new TypedValue((ScriptObject) key);
        } else throw new RuntimeException("use normal hashtable pls!");
        return super.containsKey(key_);
    }
}
