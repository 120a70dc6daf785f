/*
 * Abstract base for page elements that scripts can reach. It stores the element's window,
 * document, flags and a version that starts at 1. Lifecycle, event wiring, hit testing, image
 * input and script method and member access are left to subclasses. sourceTab reads a window id
 * stored under a page attribute.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ScriptElement implements ScriptObject {

	// Fields
	public PageDocument window;
	public ActinScreen document;
	public int version;
	public int flags;

	public ScriptElement() {
		this.version = 1;
	}

	/** The window an app's page d was opened from: -1 none, -2 the page's own window, shared. */
	public static int sourceTab(PageDocument d) {
		Integer w = (Integer) d.getAttribute("actin.source.tab");
		return w == null ? -1 : w.intValue();
	}

	public abstract String getClassName();

	public abstract String[] getPropertyNames();

	public abstract void reset();

	public abstract boolean attach(PageDocument window, int i);

	public abstract void detach(PageDocument window, int i);

	public abstract void setEventListener(String evtName, HttpTransaction evtListener);

	public abstract String expand(String s, Hashtable table);

	public abstract boolean isEnabled(int i);

	public abstract boolean isHit(int x, int y);

	public abstract void setImage(Image image);

	public abstract TypedValue invokeMethod(String name, TypedValue argv[], int argi, int argc,
			ExecutionState state);

	public abstract TypedValue getOrSetMember(String name, int op, TypedValue result);

}
