/*
 * Script-visible array that works in one of two modes, an indexed TypedValue array (items) or a
 * keyed Hashtable (map). length counts entries in either mode. getOrSetMember reads and writes
 * elements and the length property, and reading a method name returns a token for this object.
 * invokeMethod implements append, remove, clear, insert, sort and new. An empty array becomes
 * indexed on its first append and keyed on its first named set; clear and setItems reset the mode.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptArray implements ScriptObject {

    /**
     * Only slots 0 to length-1 are live; the rest is spare capacity.
     */
    private TypedValue items[];
    private Hashtable map;
    private int length;
    private final TypedValue selfValue;

    private final ScriptVm interpreter;

    public ScriptArray(ScriptVm interpreter) {

        /* set interpreter pointer */
        this.interpreter = interpreter;
        items = null;
        map = null;
        length = 0;
        /* compute our default */
        selfValue = new TypedValue(this);
    }

    public final Object getItems() {
        if (null != map)
            return map;
        else return items;
    }

    public final int getLength() {
        return length;
    }

    /**
     * Adopts the given array itself as storage, giving indexed mode with length equal to its size.
     */
    public final void setItems(TypedValue array[]) {
        items = array;
        map = null;
        length = items.length;
    }

    public final TypedValue getOrSetMember(String n, int o, TypedValue ret) {

        /* set operation (1), anything else reads */
        if (1 == o) {


            // check for special control magic
            if (n.equals("@@@_append_array_item")) { // Add item
                TypedValue tv;
                TypedValue nio[];
                int sz;

                // A keyed map takes no appended items, as an indexed array takes no keys.
                if (null != map)
                    return null;
                // compute new size
                if (null == items)
                    items = new TypedValue[8];
                // The first append allocates 8 slots, and a full array then grows by 4, e.g.
                // length 8 gives capacity 12.
                if (length >= items.length) {
                    sz = length + 4;
                    nio = new TypedValue[sz];
                    System.arraycopy(items, 0, nio, 0, length);
                    items = nio;
                }

                // save value as next item
                tv = new TypedValue(ret);
                items[length++] = tv;
                return tv;
            } else {

                // if array we need to index instead
                if (null != items) {
                    // In indexed mode the name must parse to an index in 0 to length-1. Other
                    // names and out-of-range indices return null and store nothing, so sets never
                    // extend the array.
                    try {
                        int index = Integer.parseInt(n);
                        if (index >= 0 && index < length) {
                            items[index].copyFrom(ret);
                            return ret;
                        } else return null;
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                }

                // else we need to map instead
                if (null == map) {
                    map = new Hashtable();
                    items = null;
                    length = 0;
                }
                TypedValue tv = new TypedValue(ret);
                map.put(n, tv);
                length++;
                return tv;
            }
        }

        // return "length" property
        if (n.equals("length")) {
            ret.setInt(length);
            return ret;
        }

        // we also support standard methods
        if (n.equals("append") || n.equals("insert") || n.equals("remove")
                || n.equals("clear") || n.equals("sort") || n.equals("new")) {
            // These names are checked before elements, so they shadow keyed entries of the same
            // name on reads.
            ret.setToken(this);
            return ret;
        }

        // if array we need to index instead
        if (null != items) {
            try {
                int index = Integer.parseInt(n);
                if (index >= 0 && index < length) {
                    ret.copyFrom(items[index]);
                    return ret;
                } else return null;
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        // else we need to map instead
        if (null != map) {
            TypedValue tv;
            if (null != (tv = (TypedValue) map.get(n))) {
                ret.copyFrom(tv);
                return ret;
            }
        }
        return null;
    }

    // Now this is what we will use alot
    public final TypedValue invokeMethod(String fn, TypedValue argv[], int argi, int argc,
                                         ExecutionState cx) throws ScriptException {


        // A null name returns selfValue. Every branch except "new" also ends by returning
        // selfValue, and unknown names fall through unchanged; "new" returns a fresh empty array.
        if (null == fn) {
            return selfValue;
        } else if (fn.equals("append")) {
            // Append an entry

            // check to ensure we have storage
            if (null == map) {
                // In empty or indexed mode each argument becomes one element. The first allocation
                // is twice argc with a minimum of 8, e.g. 5 arguments give 10 slots, and a short
                // array grows to length + argc + 4.
                if (null == items) {
                    int sz = argc << 1;
                    if (sz < 8)
                        sz = 8;
                    items = new TypedValue[sz];
                } else if (items.length < argc + length) {
                    int sz = length + argc + 4;
                    TypedValue nio[] = new TypedValue[sz];
                    System.arraycopy(items, 0, nio, 0, length);
                    items = nio;
                }
                // use array
                for (int i = 0; i < argc; length++, i++) {
                    items[length] = new TypedValue(argv[argi + i]);
                }
            } else {
                // use mapping instead
                for (int i = 1; i < argc; i += 2) {
                    if (null == map.get(argv[argi + i - 1].toString()))
                        length++;
                    map.put(argv[argi + i - 1].toString(),
                            new TypedValue(argv[argi + i]));
                }
            }

        } else if (fn.equals("remove")) {

            if (null != items) {
                int o = 0;
                // Arguments are indices into the array as it was before the call, and kept items
                // are compacted forward through o. Removing 1 from [a,b,c] gives [a,c] with length
                // 2. Because n captures length first, decrementing length inside the loop doesn't
                // shorten the scan.
                for (int i = 0, n = length; i < n; i++) {
                    boolean m = false;
                    for (int x = 0; x < argc; x++)
                        if (i == argv[argi + x].intValue) {
                            m = true;
                            break;
                        }
                    if (!m)
                        items[o++] = items[i];
                    else
                        length--;
                }
                // Nulls the vacated tail so removed values are no longer referenced.
                while (o < items.length)
                    items[o++] = null;
            } else if (null != map) {
                for (int x = 0; x < argc; x++)
                    if (null != map.remove(argv[argi + x].toString()))
                        length--;
            }

        } else if (fn.equals("clear")) {

            // Resets to the empty mode, so the next append or named set picks indexed or keyed
            // afresh.
            length = 0;
            items = null;
            map = null;
        } else if (fn.equals("insert")) {
            // k, this part of the code is abit tricky

            if (null == map) {
                // The first argument is the position and the rest are values placed from there.
                // Since pos must lie in 0 to length-1, an empty array always throws and nothing
                // can be inserted after the last element.
                if (argc < 2)
                    throw new ScriptException(interpreter, "insert need at least two args\narray.insert( offset, ... )");
                int pos = argv[argi].intValue;
                int len = argc - 1;

                // check valid range
                if (pos < 0 || pos >= length)
                    throw new ScriptException(interpreter, "insert out of range");

                // compute new length
                if (items.length < (length + len)) {
                    int sz = length + argc + 4;
                    TypedValue nio[] = new TypedValue[sz];
                    System.arraycopy(items, 0, nio, 0, length);
                    items = nio;
                }

                // move up by "len" positions
                int i, x;
                // Copies from the top down so no item is overwritten before it moves. Example:
                // length 3, pos 1, two values gives items[4]=items[2] and items[3]=items[1]. Slots
                // 1 and 2 then take the new values and length becomes 5.
                for (i = length + len - 1, x = length - 1; x >= pos; ) {
                    items[i--] = items[x--];
                }

                // insert in space
                for (i = 0; i < len; i++) {
                    items[pos + i] = new TypedValue(argv[argi + i + 1]);
                }
                length += len;
            } else {
                for (int i = 1; i < argc; i += 2) {
                    if (null == map.get(argv[argi + i - 1].toString()))
                        length++;
                    map.put(argv[argi + i - 1].toString(),
                            new TypedValue(argv[argi + i]));
                }
            }
        } else if (fn.equals("sort")) {
            // this is slow, use quick sort if possible (is possible?! :O)

            if (null == map) {

                boolean s;

                // Exchange sort: each position i is swapped with any later smaller element,
                // costing O(n²). A pair with a non-kind-1 side compares as text, and keyed mode is
                // left unchanged.
                for (int i = 0; i < length; i++) {
                    for (int x = i + 1; x < length; x++) {

                        // bigger than? (kind 1 compares as numbers)
                        if (1 == items[i].kind && 1 == items[x].kind)
                            s = items[i].intValue > items[x].intValue;
                        else s = items[i].toString().compareTo(items[x].toString()) > 0;

                        if (s) {
                            // swap
                            TypedValue tv = items[i];
                            items[i] = items[x];
                            items[x] = tv;
                        }
                    }
                }
            }
        } else if (fn.equals("new"))
            return new TypedValue(new ScriptArray(interpreter));

        // required to return something
        return selfValue;
    }

}
