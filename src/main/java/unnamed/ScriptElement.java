package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Base of script-visible elements. Subclasses supply all behaviour, and the base only holds the
 * window, document, version and flags.
 */
public abstract class ScriptElement implements ScriptObject {

	// Fields
	public Window window;
	public Document document;
	public int version;
	public int flags;

	public ScriptElement() {
		// Every new element starts at version 1.
		this.version = 1;
	}

	public abstract String getClassName();

	public abstract String[] getPropertyNames();

	public abstract void reset();

	public abstract boolean attach(Window window, int i);

	public abstract void detach(Window window, int i);

	public abstract void setEventListener(String evtName, ScriptEventListener evtListener);

	public abstract String expand(String s, Hashtable table);

	public abstract boolean isEnabled(int i);

	public abstract boolean isHit(int x, int y);

	public abstract void setImage(Image image);

	public abstract Variant invokeMethod(String s, Variant avariant[], int i, int j,
			ExecutionState xs);

	public abstract Variant getOrSetMember(String s, int i, Variant variant);

}
