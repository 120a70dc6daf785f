package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import midlet.Main;

/**
 * Test helper for the built-in apps: the browser of Emulator, the apps' pages and menus, and the
 * midpui dialog on screen.
 */
public final class HeadlessBrowser {

	public static ActinScreen start() throws Exception {
		return Emulator.browser();
	}

	/** Waits until the current page is a page other than old, with its DOM built. */
	public static PageDocument next(ActinScreen b, PageDocument old) throws Exception {
		for (int i = 0; i < 200; i++) {
			PageDocument d = b.getCurrentPage();
			if (d != null && d != old && d.dom != null && d.dom.data != null && d.getAttribute("doc.loading.msg") == null) {
				return d;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no new page after " + (old == null ? null : old.url));
	}

	public static PageDocument open(ActinScreen b, String url) throws Exception {
		PageDocument old = b.getCurrentPage();
		b.openUrl(url, false, false);
		return next(b, old);
	}

	/** Binary DOM of an XML text. */
	public static byte[] data(String xml) {
		ByteXmlDocument doc = new ByteXmlDocument();
		XmlParser p = new XmlParser(doc, false);
		p.parse(xml.toCharArray(), 0, xml.length());
		p.finish();
		return doc.data;
	}

	/** Focuses the page entry with this text. */
	public static PageDocument focus(PageDocument d, String text) {
		int[] a = ByteXmlDocument.xpathSelectIndices(d.dom.data, 0, "//a");
		for (int i = 0; i < a.length; i++) {
			if (text.equals(ByteXmlDocument.getText(d.dom.data, a[i]))) {
				d.focusedNode = a[i];
				return d;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** Offset of the first node matching xpath in the page. */
	public static int find(PageDocument d, String xpath) {
		return ByteXmlDocument.xpathSelectFirst(d.dom.data, 0, xpath);
	}

	/** Runs the page's menu item with this do value, as the browser's menu does. */
	public static void menu(PageDocument d, ScriptElement app, String action) {
		int item = find(d, "//xul/menu/item[@do=" + action + "]");
		if (item <= 0) {
			throw new AssertionError("no menu item " + action);
		}
		app.detach(d, item);
	}

	private static Displayable seen;

	/** Waits until the display shows another screen than the one seen last (setCurrent is asynchronous). */
	public static Displayable shown() throws Exception {
		for (int i = 0; i < 100 && (Main.display.getCurrent() == seen || Main.display.getCurrent() == Main.canvas); i++) {
			Thread.sleep(20);
		}
		if (Main.display.getCurrent() == seen || Main.display.getCurrent() == Main.canvas) {
			throw new AssertionError("no dialog shown");
		}
		return seen = Main.display.getCurrent();
	}

	/** The builder of the midpui dialog just shown. */
	public static UiBuilder dialog() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
		m.setAccessible(true);
		return (UiBuilder)m.invoke(shown(), new Object[0]);
	}

	/** Text of string item i of the form seen last. */
	public static String text(int i) {
		return ((StringItem)((Form)seen).get(i)).getText();
	}

	/** Text of the message of the dialog shown next. */
	public static String shownText() throws Exception {
		shown();
		return text(0);
	}

	/** Waits until the browser canvas is back on screen. */
	public static void closed() throws Exception {
		for (int i = 0; i < 100 && Main.display.getCurrent() != Main.canvas; i++) {
			Thread.sleep(20);
		}
		seen = Main.canvas;
		if (Main.display.getCurrent() != Main.canvas) {
			throw new AssertionError("dialog still shown");
		}
	}

	public static String query(UiBuilder u, String id, String prop) {
		return u.invokeMethod("query", new TypedValue[] { new TypedValue(id), new TypedValue(prop) }, 0, 2, null).toString();
	}

	public static void update(UiBuilder u, String id, String prop, String value) {
		u.invokeMethod("update", new TypedValue[] { new TypedValue(id), new TypedValue(prop), new TypedValue(value) }, 0, 3, null);
	}

	/** Presses the dialog command with this id. */
	public static void command(UiBuilder u, String id) throws Exception {
		u.engine.invoke("cmd_" + id + "_action", null);
	}
}
