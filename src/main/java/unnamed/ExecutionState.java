package unnamed;

import java.util.Hashtable;

/**
 * Holds a call's scope stack, arguments and return value. At most 128 scopes may be pushed, and
 * the next push throws ScriptException.
 */
public final class ExecutionState {

	public ScriptProgram root;
	public int argIndex;
	public Variant[] arguments;
	public int argCount;
	public Variant returnValue;
	public int maxDepth;
	public Variant thisValue;
	public int flags;
	public int line;
	public ScriptString stringTable;
	private Hashtable[] scopes;
	private int n;
	private final ScriptProgram owner;

	ExecutionState(ScriptProgram owner, ScriptProgram program) {
		this.owner = owner;
		root = null;
		argIndex = 0;
		arguments = new Variant[512];
		argCount = 0;
		returnValue = new Variant((ScriptObject) null);
		maxDepth = -1;
		thisValue = null;
		flags = 0;
		line = 0;
		stringTable = new ScriptString();
		scopes = new Hashtable[128];
		n = 0;
		root = program;
		maxDepth = 0x7fffffff;
	}

	/**
	 * Replaces any earlier local of the same name with a new 0, and needs at least one pushed
	 * scope.
	 */
	public final Variant declareLocal(String name) {
		Hashtable currentScope = scopes[n - 1];
		Variant v = new Variant(0);
		currentScope.put(name, v);
		return v;
	}

	final Hashtable pushScope() throws ScriptException {
		try {
			Hashtable newScope = new Hashtable();
			scopes[n++] = newScope;
			return newScope;
		} catch (ArrayIndexOutOfBoundsException exception) {
			throw new ScriptException(owner, "Func nesting is too deep");
		}
	}

	final void popScope() {
		n--;
		scopes[n].clear();
		scopes[n] = null;
	}

	/**
	 * Searches only the innermost scope, then the owner's global scope, so outer local scopes are
	 * not seen.
	 */
	final Variant lookup(String name) {
		Hashtable currentScope = scopes[n - 1];
		Variant value = (Variant) currentScope.get(name);
		if (null == value)
			value = (Variant) owner.scope.get(name);
		return value;
	}

	static int depthOf(ExecutionState state) {
		return state.n;
	}
}
