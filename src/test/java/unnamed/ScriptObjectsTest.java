/*
 * Checks the script objects end to end: a page served by a local HTTP server runs onclick
 * handlers, and the tests read what those handlers store in script globals or show on the display.
 * serve starts the server once for the class; each test calls click, which opens page.html,
 * focuses a link and sends FIRE, then polls res or another global, and back returns the display to
 * the main screen after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static unnamed.HeadlessBrowser.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import midlet.Main;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The script objects as a page served over HTTP uses them in the running browser: XMLHttpRequest,
 * midpui dialogs (form, list, alert, textbox, canvas) and XmlDocument. The page and dialogs are
 * test resources under sobj/.
 */
public class ScriptObjectsTest {

	private static String base;
	private ActinScreen b;
	private PageDocument page;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port; base is then built from the port actually
		// bound.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String type = "text/html";
			// Every path is first looked up in the sobj resources; the branches below replace that
			// body for data.xml, echo, dot.png and slow.
			byte[] body = UrlStreams.readAllBytes("jar:///sobj" + path);
			if (path.equals("/data.xml")) {
				type = "text/xml";
				// data.xml echoes the request's X-Token header in attribute n, which is where the
				// abc in the get result comes from.
				body = ("<r n=\"" + ex.getRequestHeaders().getFirst("X-Token") + "\"/>").getBytes();
			} else if (path.equals("/echo")) {
				body = (ex.getRequestMethod() + " " + new String(read(ex.getRequestBody()))).getBytes();
			} else if (path.equals("/dot.png")) {
				type = "image/png";
				body = png(0x0000ff);
			} else if (path.equals("/slow")) {
				// slow answers only after one second, which leaves time to abort the request.
				sleep(1000);
				body = "late".getBytes();
			}
			ex.getResponseHeaders().set("Content-Type", type);
			// A null body answers 404, and a length of -1 tells the server that no body follows.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		s.start();
		base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	@After
	public void back() throws Exception {
		UiBuilder.returnToMain();
		closed();
	}

	/** Opens the test page and runs the onclick of its link with this text, as FIRE does. */
	private void click(String link) throws Exception {
		b = start();
		page = focus(open(b, base + "page.html"), link);
		// FIRE is held back until page.script exists, polling up to 2 s (100 × 20 ms), because the
		// onclick handler needs the compiled script.
		for (int i = 0; i < 100 && page.script == null; i++) {
			sleep(20);
		}
		b.handleKey(b.canvas.getKeyCode(Canvas.FIRE), 0);
	}

	/** Waits for the entry key of the page's Hashtable res. */
	private String res(String key) throws Exception {
		for (int i = 0; i < 200; i++) {
			// res may not yet be a Hashtable, or may lack the key while the script is still
			// running, so polling goes on for up to 5 s (200 × 25 ms).
			TypedValue v = (TypedValue)page.script.scope.get("res");
			Object o = v.tokenValue instanceof ScriptHashtable ? ((ScriptHashtable)v.tokenValue).get(key) : null;
			if (o != null) {
				return o.toString();
			}
			sleep(25);
		}
		throw new AssertionError("no " + key);
	}

	@Test
	public void xmlHttpRequestGetPostNotFoundAndAbort() throws Exception {
		click("xhr");
		// The abc appears twice because the page's X-Token value is echoed back by the server.
		assertEquals("200 text/xml <r n=\"abc\"/> abc", res("get"));
		assertEquals("1234", page.script.scope.get("states").toString());
		assertEquals("200 POST name=Bob", res("post"));
		assertEquals("404 ", res("missing"));
		assertEquals("aborted 0", res("stop"));
	}

	@Test
	public void formDialogRunsOnloadOnceAndCommandsReadTheFields() throws Exception {
		click("form");
		UiBuilder u = dialog();
		Form f = (Form)Main.display.getCurrent();
		TextField name = (TextField)f.get(0);
		assertEquals("Hello", name.getString());
		// Showing the form a second time must not rerun onload, which loads proves by staying at
		// 1.
		u.show();
		name.setString("Bob");
		((ChoiceGroup)f.get(1)).setSelectedIndex(1, true);
		command(u, "ok");
		closed();
		assertEquals("Bob", res("name"));
		assertEquals("1", res("color"));
		assertEquals("1", res("loads"));
	}

	@Test
	public void listAlertAndTextboxScreens() throws Exception {
		click("list");
		UiBuilder u = dialog();
		List l = (List)Main.display.getCurrent();
		l.setSelectedIndex(1, true);
		u.commandAction(List.SELECT_COMMAND, l);
		assertEquals("picked 1", res("done"));
		closed();
		click("alert");
		u = dialog();
		Alert a = (Alert)Main.display.getCurrent();
		assertEquals("Hello", a.getString());
		assertEquals(AlertType.WARNING, a.getType());
		command(u, "ok");
		assertEquals("alert", res("done"));
		closed();
		click("textbox");
		u = dialog();
		((TextBox)Main.display.getCurrent()).setString("xyz");
		command(u, "ok");
		assertEquals("xyz 20", res("done"));
	}

	@Test
	public void canvasPaintsCachedImagesAndTakesInput() throws Exception {
		// The green image is stored before the click; the checks below then expect cached to read
		// 1 and green at 22,62.
		OutputStream o = UrlStreams.openOutput("rms:///sobj.png");
		o.write(png(0x00ff00));
		o.close();
		click("canvas");
		dialog();
		ScriptCanvas c = (ScriptCanvas)Main.display.getCurrent();
		assertEquals("1", res("cached"));
		Image im = Image.createImage(c.getWidth(), c.getHeight());
		onUi(() -> c.paint(im.getGraphics()));
		assertEquals(0xff0000, pixel(im, 5, 100));
		assertEquals(0x0000ff, pixel(im, 22, 42));
		assertEquals(0x00ff00, pixel(im, 22, 62));
		String painted = res("painted");
		int fire = c.getKeyCode(Canvas.FIRE);
		onUi(() -> c.keyPressed(fire));
		onUi(() -> c.keyReleased(fire));
		assertEquals(ScriptString.keyName(fire) + " ACTION_FIRE", res("seen"));
		onUi(() -> c.pointerPressed(5, 5));
		assertEquals("POINTER_PRESS", res("seen"));
		// painted changing after the key and pointer events shows that the canvas repainted; the
		// loop waits up to 2 s for that.
		for (int i = 0; i < 100 && painted.equals(res("painted")); i++) {
			sleep(20);
		}
		assertNotEquals(painted, res("painted"));
	}

	@Test
	public void xmlDocumentLoadsChangesAndSaves() throws Exception {
		OutputStream o = UrlStreams.openOutputTruncated("file:///c/sobjdb.xml", false);
		o.write("<shelf><item id=\"1\" title=\"First\"/><item id=\"2\" title=\"Second\"/></shelf>".getBytes());
		o.close();
		click("db");
		// Waits up to 2 s until dbLog holds four space-separated words.
		for (int i = 0; i < 100 && page.script.scope.get("dbLog").toString().split(" ").length < 4; i++) {
			sleep(20);
		}
		assertEquals("1 2 Second 1", page.script.scope.get("dbLog").toString());
		XmlDocument saved = new XmlDocument("file:///c/sobjdb.xml");
		saved.load();
		// The saved file lost item 1, has item 2 retitled and item 3 added, so the script's
		// changes were written back to the file.
		assertEquals("<shelf><item id=\"2\" title=\"Second!\"/><item id=\"3\" title=\"Third\"/></shelf>",
			XmlParser.toXmlString(saved.data, false));
	}

	/** Runs r on the display's event thread, where the device paints and delivers input. */
	private static void onUi(Runnable r) throws Exception {
		java.util.concurrent.FutureTask<Object> t = new java.util.concurrent.FutureTask<Object>(r, null);
		// callSerially queues the task on the event thread, and get blocks until it has run,
		// rethrowing any failure wrapped in an ExecutionException.
		Main.display.callSerially(t);
		t.get();
	}

	private static int pixel(Image im, int x, int y) {
		int[] rgb = new int[1];
		im.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static byte[] png(int rgb) {
		BufferedImage im = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			im.setRGB(i % 8, i / 8, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ImageIO's checked exception is rethrown as a RuntimeException, so png declares no
			// exceptions.
			ImageIO.write(im, "png", out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until read returns -1 at the end of the request body.
		for (int c; (c = in.read()) >= 0;) {
			out.write(c);
		}
		return out.toByteArray();
	}

	private static void sleep(int ms) {
		try {
			// An interrupt ends the sleep early and is otherwise ignored.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void canvasSkipsImagesThatDoNotDecode() throws Exception {
		b = start();
		UiBuilder u = new UiBuilder();
		// The cache holds bytes that are not an image, so each drawing or size call below must
		// return null instead of throwing.
		u.imageCache = new CookieBucket();
		u.imageCache.put("bad.png", "no image".getBytes());
		ScriptCanvas c = new ScriptCanvas(u);
		TypedValue[] a = { new TypedValue("bad.png") };
		assertNull(c.invokeMethod("drawImage", a, 0, 1, null));
		assertNull(c.invokeMethod("drawRegion", a, 0, 1, null));
		assertNull(c.invokeMethod("getImageWidth", a, 0, 1, null));
		assertNull(c.invokeMethod("getImageHeight", a, 0, 1, null));
	}
}
