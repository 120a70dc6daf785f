/*
 * Holds the state of one script run: instruction pointer, a 512-slot argument array, a reference
 * register, step budget, result and wake time. It also keeps a stack of up to 128 local-variable
 * scopes. pushScope and popScope must be paired. declareLocal and lookup act on the innermost
 * scope, and lookup falls back to the owner VM's scope table.
 */
package unnamed;

import java.util.Hashtable;

public final class ExecutionState {

	public ScriptVm root;
	public int ip;
	public TypedValue[] arguments;
	public int argCount;
	public TypedValue refRegister;
	public int stepBudget;
	public TypedValue result;
	public int wakeTime;
	public int runState;
	public ScriptString stringTable;
	private Hashtable[] scopes;
	private int n;
	private final ScriptVm owner;

	ExecutionState(ScriptVm owner, ScriptVm program) {
		this.owner = owner;
		root = null;
		ip = 0;
		arguments = new TypedValue[512];
		argCount = 0;
		refRegister = new TypedValue((ScriptObject) null);
		stepBudget = -1;
		result = null;
		wakeTime = 0;
		runState = 0;
		stringTable = new ScriptString();
		scopes = new Hashtable[128];
		n = 0;
		root = program;
		// The budget ends at Integer.MAX_VALUE; the -1 set above does not survive construction.
		stepBudget = Integer.MAX_VALUE;
	}

	public final TypedValue declareLocal(String name) {
		// Requires a pushed scope; with n at 0 this indexes -1 and throws.
		Hashtable currentScope = scopes[n - 1];
		TypedValue v = new TypedValue(0);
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

	final TypedValue lookup(String name) {
		Hashtable currentScope = scopes[n - 1];
		TypedValue value = (TypedValue) currentScope.get(name);
		if (null == value)
			value = (TypedValue) owner.scope.get(name);
		return value;
	}

	static int depthOf(ExecutionState state) {
		return state.n;
	}
}
