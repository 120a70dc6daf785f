package unnamed;

public final class ScriptException2 extends java.lang.Exception {

    /**
     * s is not used; only desc becomes the message.
     */
    public ScriptException2(ScriptEnvironment s, String desc) {
        super(desc);
    }
}
