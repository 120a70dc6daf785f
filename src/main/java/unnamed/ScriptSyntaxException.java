/*
 * A checked exception that carries a script syntax error's message, prefixed with its line.
 */
package unnamed;

public final class ScriptSyntaxException extends java.lang.Exception {

    public ScriptSyntaxException(ScriptEnvironment s, String desc) {
        super(desc);
    }
}
