package unnamed;

import java.io.UnsupportedEncodingException;

// your regular interface
public interface ScriptObject {

    // set or get a property (op 1 sets)
    public TypedValue getOrSetMember(String name, int op, TypedValue result);

    // call a method
    public TypedValue invokeMethod(String name, TypedValue argv[],
            int argi, int argc, ExecutionState state)
            throws UnsupportedEncodingException, ScriptException;
}
