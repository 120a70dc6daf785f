package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class ScriptFunction implements ScriptObject {

    // names of the parameters
    private String paramv[];
    private int bodyAddr;
    private final ScriptVm interpreter;

    /**
     * Functions expose no members, so every get or set yields null.
     */
    public final TypedValue getOrSetMember(String n, int s, TypedValue v) {
        return null;
    }

    /**
     * Binds parameters by position into a new scope. Extra arguments are ignored and missing ones
     * stay unbound.
     */
    public final TypedValue invokeMethod(String fn, TypedValue argv[], int argi, int argc,
            ExecutionState cx) throws UnsupportedEncodingException, ScriptException {


        // enter new frame
        Hashtable frame = cx.pushScope();

        // now assign params to values
        if(null!=paramv) {
            for(int i=0;i<paramv.length && i<argc;i++) {
                frame.put(paramv[i],argv[argi+i]);
            }
        }
        
        // Pushes two ints onto cx.arguments, reusing existing slots. For example, argCount 10 and
        // argc 3 push 5, then ip+2.
        if(null==cx.arguments[cx.argCount])
            cx.arguments[cx.argCount] = new TypedValue(cx.argCount-argc-2);
        else cx.arguments[cx.argCount].setInt(cx.argCount-argc-2);
        cx.argCount++;
        if(null==cx.arguments[cx.argCount]) {
            cx.arguments[cx.argCount] = new TypedValue(cx.ip+2);
        } else cx.arguments[cx.argCount].setInt(cx.ip+2);
        cx.argCount++;

        // run, then return to previous
        if(0==cx.ip) {
            return ScriptVm.runWith(interpreter, bodyAddr, cx);
        } else {
            cx.ip = bodyAddr;
            return null;
        }
    }

    public final String toString() {
        return new StringBuffer().append("JsFunction at ").append(bodyAddr).toString();
    }

    // c'tor
    public ScriptFunction(ScriptVm vm, String paramv[], int index) {
        this.paramv = null;
        bodyAddr = -1;

        // save interpreter
        this.interpreter = vm;

        // assign params and body address of function
        this.paramv = paramv;
        this.bodyAddr = index;
    }
}
