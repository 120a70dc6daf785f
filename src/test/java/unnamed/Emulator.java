package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import midlet.Main;
import org.microemu.app.Headless;

/**
 * Test helper: starts MicroEmulator headless in this JVM with midlet.Main, once, with a local
 * server on 127.0.0.1 as update server and web site. The update archive it serves holds the home
 * page and one cached page ("cached.html", which the server itself does not have). Requests to
 * any other address are sent to a closed local port.
 */
public final class Emulator {
	public static String base;
	public static volatile int updateRequests;
	private static HttpServer server;

	interface Cond {
		boolean ok() throws Exception;
	}

	public static synchronized ActinScreen browser() throws Exception {
		if (base == null) {
			start();
		}
		return Main.canvas.controller;
	}

	private static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		ProxySelector.setDefault(new ProxySelector() {
			public List select(URI uri) {
				return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		final byte[] home = UrlStreams.readAllBytes("jar:///home.html");
		final byte[] archive = har(new String[] { "home.html", "cached.html", "index.txt" }, new byte[][] { home,
			"<html><head><title>Cached</title></head><body>from the archive</body></html>".getBytes(),
			("cached.html " + (base + "cached.html").hashCode()).getBytes() });
		server.createContext("/update", ex -> {
			updateRequests++;
			boolean download = ex.getRequestURI().toString().indexOf("action=download") >= 0;
			reply(ex, download ? "application/hanghai-archive" : "text/plain", download ? archive : "ok".getBytes());
		});
		server.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().substring(1);
			if (name.equals("cached.html")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			if (name.startsWith("slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			reply(ex, "text/html", ("<html><head><title>" + name + "</title></head><body><p>page " + name
				+ "</p><a href=\"next.html\">next</a></body></html>").getBytes());
		});
		server.start();
		if (Main.canvas != null) {
			// Another helper started the MIDlet: Main's start-up steps run again against this server
			Main.updateUrl = base + "update";
			Main.downloadUpdate(true);
			restart(true);
			return;
		}
		File jad = File.createTempFile("browser", ".jad");
		jad.deleteOnExit();
		OutputStream o = new FileOutputStream(jad);
		o.write(("MIDlet-1: Browser, , midlet.Main\nMIDlet-Name: Browser\nMIDlet-Vendor: Browser\n"
			+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
			+ "update-url: " + base + "update\n").getBytes());
		o.close();
		Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
			"--propertiesjad", jad.getPath(), "midlet.Main" });
		waitFor(() -> Main.canvas != null && Main.canvas.controller != null && loaded(Main.canvas.controller.getCurrentPage()));
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** HAR archive of stored entries: kind, two sizes, name length, name, data. */
	static byte[] har(String[] names, byte[][] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int i = 0; i < names.length; i++) {
			o.writeByte(0);
			o.writeInt(data[i].length);
			o.writeInt(data[i].length);
			o.writeInt(names[i].length());
			o.writeBytes(names[i]);
			o.write(data[i]);
		}
		return b.toByteArray();
	}

	/** DOM offset of the first link to href, or -1. */
	static int link(PageDocument d, String href) {
		byte[] x = d.dom.data;
		for (int i = 0, len; i < x.length - 4 && (len = BinaryCodec.readInt(x, i)) > 0; i += len) {
			if (ByteXmlDocument.nameEquals(x, i, "a") && href.equals(ByteXmlDocument.getChildValue(x, i, "href", false))) {
				return i;
			}
		}
		return -1;
	}

	static boolean loaded(PageDocument d) {
		return d != null && d.getAttribute("doc.loading.msg") == null && d.nodes != null;
	}

	static void waitFor(Cond c) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (c.ok()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Opens a URL in the current window and waits until it has loaded. */
	static PageDocument open(ActinScreen b, String url) throws Exception {
		b.openUrl(url, false, false);
		final ActinScreen s = b;
		waitFor(() -> loaded(s.getCurrentPage()));
		return b.getCurrentPage();
	}

	/**
	 * Exit and next start: Main.destroyApp runs as on exit (the emulator's MIDlet context is kept
	 * for the other tests), and a new browser starts on the same screen the way Main starts one.
	 */
	static ActinScreen restart(boolean archives) throws Exception {
		ActinScreen old = Main.canvas.controller;
		Method exit = Main.class.getDeclaredMethod("destroyApp", new Class[] { boolean.class });
		exit.setAccessible(true);
		exit.invoke(Main.instance, new Object[] { Boolean.FALSE });
		old.running = false;
		ActinScreen b = new ActinScreen(Main.canvas);
		Field browser = Main.class.getDeclaredField("browser");
		browser.setAccessible(true);
		browser.set(null, b);
		b.lookups = old.lookups;
		if (archives) {
			Method load = Main.class.getDeclaredMethod("loadArchiveDefinitions", new Class[0]);
			load.setAccessible(true);
			b.lookups = (ByteLookup[]) load.invoke(null, new Object[0]);
		}
		Main.canvas.controller = b;
		final PageDocument root = b.loadDocument(b.rootNode, null, -1, 0x08000001, null);
		waitFor(() -> root.getAttribute("doc.loading.msg") == null);
		open(b, b.rootNode);
		return b;
	}
}
