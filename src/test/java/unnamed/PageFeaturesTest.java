/*
 * Exercises the browser's page features against a JDK HttpServer started once per class on
 * 127.0.0.1. Its single context serves files of /forms from the classpath, records requests to
 * /echo, and answers any other name with the name itself. The helpers drive the browser the way a
 * user would: open loads a page and waits until it has a focused node or a title, fire focuses the
 * node an xpath selects and presses FIRE on Main.canvas, type fills the next TextBox shown and
 * confirms it, and echoed waits for the last /echo request and checks it. Most tests open a page,
 * act through these helpers and then poll page attributes or echo with Emulator.waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import midlet.Main;
import clip.ClipKeeper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The page features of the browser in MicroEmulator, on the pages of src/test/resources/forms
 * served from 127.0.0.1: forms, saved logins, find, copy, next-page links, refresh and WML decks,
 * content for the downloader, the platform's browser and script events.
 */
public class PageFeaturesTest {
	static HttpServer server;
	static String site;
	/** The last request to /echo as "METHOD query body". */
	static volatile String echo;

	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", ex -> {
			// The path without its leading slash, for example "form.html".
			String name = ex.getRequestURI().getPath().substring(1);
			byte[] body = name.getBytes();
			// The type is chosen by extension: .wml and .html get page types, and anything else,
			// such as pack.zip, is sent as application/octet-stream.
			String type = name.endsWith(".wml") ? "text/vnd.wap.wml" : name.endsWith(".html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
			if (name.equals("echo")) {
				type = "text/html";
				InputStream in = ex.getRequestBody();
				// getRawQuery is null when the URL has no query, so a POST of q=posted is recorded
				// as "POST null q=posted".
				echo = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + new String(in.readAllBytes());
				body = "<html><head><title>Echo</title></head><body><p>ok</p></body></html>".getBytes();
			} else if (PageFeaturesTest.class.getResource("/forms/" + name) != null) {
				body = PageFeaturesTest.class.getResourceAsStream("/forms/" + name).readAllBytes();
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static PageDocument open(ActinScreen b, String name) throws Exception {
		// Clears echo first, so echoed only sees a request made after this page opens.
		echo = null;
		PageDocument d = Emulator.open(b, site + name);
		// Either a focused node or a doc.title attribute counts as a loaded page.
		Emulator.waitFor(() -> d.focusedNode > 0 || d.getAttribute("doc.title") != null);
		return d;
	}

	/** Focuses the i-th node the xpath selects and presses FIRE. */
	static void fire(PageDocument d, String xpath, int i) {
		int[] n = ByteXmlDocument.xpathSelectIndices(d.dom.data, 0, xpath);
		// Fails with the xpath as its message when fewer than i + 1 nodes match.
		assertTrue(xpath, n.length > i);
		d.focusedNode = n[i];
		key(Canvas.FIRE);
	}

	static void fire(PageDocument d, String xpath) {
		fire(d, xpath, 0);
	}

	static void key(int action) {
		// getKeyCode maps the game action to the device key code, and a press followed by a
		// release makes one key stroke.
		Main.canvas.keyPressed(Main.canvas.getKeyCode(action));
		Main.canvas.keyReleased(Main.canvas.getKeyCode(action));
	}

	/** The last TextBox typed into. */
	static TextBox last;

	/** Types text into the next TextBox the browser shows, presses its OK and returns the text it showed. */
	static String type(ActinScreen b, String text) throws Exception {
		// Waiting for a TextBox other than the last one keeps a box left from the previous type
		// call from being filled a second time.
		Emulator.waitFor(() -> Main.display.getCurrent() instanceof TextBox && Main.display.getCurrent() != last);
		last = (TextBox) Main.display.getCurrent();
		String shown = last.getString();
		last.setString(text);
		b.commandAction(new Command("OK", Command.OK, 1), last);
		return shown;
	}

	static void echoed(String request) throws Exception {
		Emulator.waitFor(() -> echo != null);
		assertEquals(request, echo);
	}

	@Test
	public void formFieldsAreEditedToggledPickedAndSentByGetAndPost() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument d = open(b, "form.html");
		fire(d, "//input[@name='name']");
		type(b, "Ann Lee");
		assertEquals("Ann Lee", d.getAttribute("name"));
		Emulator.waitFor(() -> "onchange".equals(d.getAttribute("changed")));
		fire(d, "//input[@name='secret']");
		type(b, "pw");
		assertEquals(TextField.PASSWORD, last.getConstraints());
		fire(d, "//input[@name='opt']");
		assertTrue(((Vector) d.getAttribute("opt")).contains("a"));
		int small = ByteXmlDocument.xpathSelectFirst(d.dom.data, 0, "//input[@value='s']");
		fire(d, "//input[@value='l']");
		assertEquals("l", d.getAttribute("size"));
		assertEquals(0, BinaryCodec.readInt(d.dom.data, small + 12) & 0x200);
		fire(d, "//select");
		assertTrue(d.getFocusedSelect() > 0);
		// DOWN moves within the open list and FIRE picks blue and closes it, so no select stays
		// focused.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals(-1, d.getFocusedSelect());
		assertEquals("blue", ((Vector) d.getAttribute("color")).elementAt(0));
		fire(d, "//textarea");
		// type returns the text the TextBox showed, here the textarea's initial "hi".
		assertEquals("hi", type(b, "two words"));
		fire(d, "//input[@name='go']");
		// The trailing space stands for the empty body of the GET.
		echoed("GET name=Ann+Lee&secret=pw&opt=a&size=l&color=blue&note=two+words&h=hid&go=Send ");
		PageDocument again = open(b, "form.html");
		fire(again, "//input[@value='Post']");
		echoed("POST null q=posted");
	}

	@Test(timeout = 20000)
	public void aVariableValueIsInsertedAsItIs() {
		PageDocument d = new PageDocument();
		d.setAttribute("menu", "a b");
		// $self expands to "$self+$(menu)", which is kept literally, and $menu expands to "a b".
		d.setAttribute("self", "$self+$(menu)");
		// an inserted value is not expanded again, though it names variables
		assertEquals("<$self+$(menu)> a b", d.expandVariables("<$self> $menu", false));
	}

	@Test
	public void submittedLoginFillsTheNextVisit() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument d = open(b, "login.html");
		// A name unique to this run keeps a login saved by an earlier run from satisfying the
		// check.
		String user = "u" + System.currentTimeMillis();
		fire(d, "//input[@name='user']");
		type(b, user);
		fire(d, "//input[@name='pass']");
		type(b, "secret");
		fire(d, "//input[@type='submit']");
		echoed("POST null user=" + user + "&pass=secret");
		PageDocument next = open(b, "login.html");
		Emulator.waitFor(() -> user.equals(next.getAttribute("user")));
		assertEquals("secret", next.getAttribute("pass"));
	}

	@Test
	public void findMarksHitsAndScrollsToTheFirst() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument d = open(b, "find.html");
		// the page's onload searches "needle", far down the page
		Emulator.waitFor(() -> d.pageOffsetX > 0);
		int needle = mark(d, "needle");
		// A hit's text line reads 170 at byte 20, and its int at offset 26 lies before pageOffsetX
		// + b.height.
		assertEquals(170, d.nodes[needle + 20] & 255);
		assertTrue(d.pageOffsetX + b.height > BinaryCodec.readInt(d.nodes, needle + 26));
		// the menu's find (key 2) searches the typed text
		Main.canvas.keyPressed(Canvas.KEY_NUM2);
		Main.canvas.keyReleased(Canvas.KEY_NUM2);
		type(b, "haystack");
		// The new search scrolls the page back to offset 0 for the haystack hit.
		Emulator.waitFor(() -> d.pageOffsetX == 0);
		assertEquals(170, d.nodes[mark(d, "haystack") + 20] & 255);
		// the earlier search's mark is gone
		assertTrue((d.nodes[mark(d, "needle") + 20] & 255) != 170);
	}

	/** The text line record that holds the word. */
	static int mark(PageDocument d, String word) {
		// Walks the layout records, each of which starts with its own int length, until it reaches
		// a zero length or the last 4 bytes. Records 50 bytes long are text lines, and their int
		// at offset 12 points at their DOM node. Returns -1 when no line holds the word.
		byte[] n = d.nodes, x = d.dom.data;
		for (int i = 0, len; i < n.length - 4 && (len = BinaryCodec.readInt(n, i)) > 0; i += len) {
			if (len == 50 && ByteXmlDocument.getChildValue(x, BinaryCodec.readInt(n, i + 12), "", false).indexOf(word) >= 0) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void copiedPageTextIsPastedIntoTheClipBox() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument d = open(b, "copy.html");
		// A one-element argument array is reused with modes 1, 0 and 4, which copy the page text,
		// the focused link's text and the focused link's URL.
		TypedValue[] mode = { new TypedValue(1) };
		b.invokeMethod("copy", mode, 0, 1, null);
		assertEquals("Words to copy.The link", b.clipboard);
		d.focusedNode = Emulator.link(d, "target.html");
		mode[0] = new TypedValue(0);
		b.invokeMethod("copy", mode, 0, 1, null);
		assertEquals("The link", b.clipboard);
		mode[0] = new TypedValue(4);
		b.invokeMethod("copy", mode, 0, 1, null);
		assertEquals(site + "target.html", b.clipboard);
		PageDocument page = Emulator.open(b, "actin://clipkeeper");
		ClipKeeper ck = (ClipKeeper) b.getProvider("clipkeeper");
		// The clip page's paste item stores the clipboard, here the link URL, in clipDb.
		ck.detach(page, ByteXmlDocument.xpathSelectFirst(page.dom.data, 0, "//item[@do='paste']"));
		assertTrue(XmlParser.toXmlString(ck.clipDb.data, false).indexOf("content=\"" + site + "target.html\"") > 0);
	}

	@Test
	public void nextPageLinkIsMarkedAndFollowedByKey6() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument d = open(b, "list.html");
		// doc.next.url is set after the page loads, so the test waits for it.
		Emulator.waitFor(() -> d.getAttribute("doc.next.url") != null);
		assertEquals(site + "page2.html", d.getAttribute("doc.next.url"));
		int txt = LayoutEngine.findElementByOffset(d.nodes, 0, ByteXmlDocument.xpathSelectFirst(d.dom.data, 0, "//a/txt"));
		assertEquals(156, d.nodes[txt + 21] & 255);
		Main.canvas.keyPressed(Canvas.KEY_NUM6);
		Main.canvas.keyReleased(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> b.getCurrentPage().url.equals(site + "page2.html"));
	}

	@Test
	public void metaRefreshAndWmlTimerEnterEventsVariablesAndGo() throws Exception {
		ActinScreen b = Emulator.browser();
		open(b, "refresh.html");
		// The meta refresh in refresh.html leads to target.html without any key press.
		Emulator.waitFor(() -> b.getCurrentPage().url.equals(site + "target.html"));
		PageDocument d = open(b, "deck.wml");
		// the first card's timer goes to the second card, whose onenterforward sets the variable
		Emulator.waitFor(() -> "Ann".equals(d.getAttribute("who")));
		assertTrue(d.url.endsWith("#second"));
		// the second card takes its own first focus; back and forward name the card shown
		Emulator.waitFor(() -> d.focusedNode == ByteXmlDocument.xpathSelectFirst(d.dom.data, 0, "//anchor"));
		// Back and forward move between the cards of one deck, so d stays the page and only its
		// doc.title changes.
		b.invokeMethod("back", null, 0, 0, null);
		assertEquals("First", d.getAttribute("doc.title"));
		b.invokeMethod("forward", null, 0, 0, null);
		assertEquals("Second", d.getAttribute("doc.title"));
		// The first anchor sets who to Bob, and the second posts it to /echo.
		fire(d, "//anchor", 0);
		assertEquals("Bob", d.getAttribute("who"));
		fire(d, "//anchor", 1);
		echoed("POST null who=Bob");
		open(b, "enter.wml");
		// Opening enter.wml alone produces this GET, which has an empty body.
		echoed("GET via=enter ");
	}

	@Test
	public void linksToFilesGoToTheDownloaderAndLeaveNoBlankPage() throws Exception {
		ActinScreen b = Emulator.browser();
		// Seeds the downloader settings and an empty task list before the page opens, so that each
		// click adds a task to TASK_VDL, which the loop reads back.
		XmlDocument x = new XmlDocument("rms:///DOWNLOADER_SETTING");
		x.data = HeadlessBrowser.data("<download_setting folder=\"file:///c/\" block=\"1\" concurrency=\"1\" alert=\"false\" "
			+ "auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"0\"/>");
		x.save();
		XmlDocument tasks = new XmlDocument("rms:///TASK_VDL");
		tasks.createFolder();
		tasks.save();
		PageDocument d = open(b, "files.html");
		// popup is private in ActinScreen, so it is read through reflection.
		Field popup = ActinScreen.class.getDeclaredField("popup");
		popup.setAccessible(true);
		String[] files = { "pack.zip", "photo.jpg", "tune.mid" };
		for (int i = 0; i < files.length; i++) {
			fire(d, "//a[@href='" + files[i] + "']");
			// the downloader's new-task popup shows over the page the link was on
			Emulator.waitFor(() -> popup.get(b) != null && b.getCurrentPage() == d);
			tasks.load();
			assertTrue(files[i], XmlParser.toXmlString(tasks.data, false).indexOf(site + files[i]) > 0);
			// Closing the popup has to clear the field before the next link is tried.
			b.invokeMethod("closePopup", null, 0, 0, null);
			assertNull(popup.get(b));
		}
		// the next starts of the shared store find no tasks and the seeded settings
		tasks.createFolder();
		tasks.save();
		// Puts the settings back to the copy shipped in the jar.
		x.data = HeadlessBrowser.data(new String(UrlStreams.readChars("jar:///xmldb/downloader_setting.xml", "UTF-8")));
		x.save();
	}

	@Test
	public void openExternalHandsTheFocusedLinkToThePlatform() throws Exception {
		ActinScreen b = Emulator.browser();
		Vector shown = new Vector();
		// Collects the text of each message shown; the first one has to end with the link's
		// absolute URL.
		Message.addListener((level, title, text, t) -> shown.addElement(text));
		PageDocument d = open(b, "copy.html");
		d.focusedNode = Emulator.link(d, "target.html");
		b.invokeMethod("openExternal", null, 0, 0, null);
		Emulator.waitFor(() -> shown.size() > 0);
		assertTrue((String) shown.elementAt(0), ((String) shown.elementAt(0)).endsWith(site + "target.html"));
	}

	@Test
	public void scriptHandlersRunWithTheEvent() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument d = open(b, "events.html");
		Emulator.waitFor(() -> "onload ".equals(d.getAttribute("log")));
		// 52 in the expected log is the key code of KEY_NUM4, the character '4'.
		d.focusedNode = -1;
		b.handleKey(Canvas.KEY_NUM4, 0);
		b.handleKey(Canvas.KEY_NUM4, 1);
		Emulator.waitFor(() -> "onload onkeydown52 onkeypress onkeyup ".equals(d.getAttribute("log")));
		// Clears the log so the next check sees only the focus event.
		d.setAttribute("log", "");
		b.handleKey(b.canvas.getKeyCode(Canvas.DOWN), 0);
		Emulator.waitFor(() -> ((String) d.getAttribute("log")).endsWith("onfocus "));
		fire(d, "//a");
		Emulator.waitFor(() -> ((String) d.getAttribute("log")).indexOf("onclick") > 0);
		fire(d, "//input");
		type(b, "x");
		Emulator.waitFor(() -> ((String) d.getAttribute("log")).endsWith("onchange "));
		open(b, "target.html");
		// Opening another page fires onunload on the old one, whose attributes still hold the log.
		assertTrue(((String) d.getAttribute("log")).endsWith("onunload "));
	}
}
