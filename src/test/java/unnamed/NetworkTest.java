package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

import midlet.Main;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages over HTTP from a local server, local URLs, the offline cache and proxy mode, in the browser
 * as Main starts it.
 */
public class NetworkTest {
	/**
	 * The base URL with a trailing slash; it stays null until the first browser() call starts the
	 * server, and later calls reuse the running server.
	 */
	static String site;
	/**
	 * These are written on the server's handler threads and read on the test thread.
	 */
	static volatile String cookie, posted, onlineHost;

	static ActinScreen browser() throws Exception {
		ActinScreen b = Emulator.browser();
		if (site == null) {
			// Port 0 lets the system pick a free port, which is then read back into site.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// The relative Location "home" has to resolve against /login, and a length of -1 sends
			// no body.
			server.createContext("/login", ex -> {
				ex.getResponseHeaders().set("Set-Cookie", "sid=7; path=/");
				ex.getResponseHeaders().set("Location", "home");
				ex.sendResponseHeaders(302, -1);
				ex.close();
			});
			server.createContext("/home", ex -> {
				cookie = ex.getRequestHeaders().getFirst("Cookie");
				ByteArrayOutputStream gz = new ByteArrayOutputStream();
				OutputStream z = new GZIPOutputStream(gz);
				// The title and body are encoded in windows-1251 and then gzipped, so the browser
				// has to inflate the body first and then decode it with the charset named in
				// Content-Type.
				z.write("<html><head><title>Домой</title></head><body>Привет</body></html>".getBytes("windows-1251"));
				z.close();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				reply(ex, "text/html; charset=windows-1251", gz.toByteArray());
			});
			server.createContext("/go.html", ex -> reply(ex, "text/html", ("<html><body><go href=\"form\" method=\"post\">"
				+ "<postfield name=\"q\" value=\"a b\"/><postfield name=\"n\" value=\"1\"/></go></body></html>").getBytes()));
			server.createContext("/form", ex -> {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream b2 = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0;) {
					b2.write(c);
				}
				// Records the method and the body, for example "POST q=a+b&n=1".
				posted = ex.getRequestMethod() + " " + b2;
				reply(ex, "text/html", "<html><head><title>sent</title></head></html>".getBytes());
			});
			server.createContext("/img.html", ex -> reply(ex, "text/html",
				"<html><body><img src=\"pic.gif\" alt=\"pic\"/></body></html>".getBytes()));
			server.createContext("/proxied", ex -> {
				// Records the target host that proxy mode sends in this header.
				onlineHost = ex.getRequestHeaders().getFirst("X-Online-Host");
				reply(ex, "text/html", "<html><head><title>via proxy</title></head></html>".getBytes());
			});
			server.start();
		}
		return b;
	}

	static void reply(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@Test
	public void pagesOverHttp() throws Exception {
		ActinScreen b = browser();
		// a redirect that sets a cookie, then a gzip body in the charset of its Content-Type
		PageDocument home = Emulator.open(b, site + "login");
		assertEquals(site + "home", home.url);
		assertEquals("sid=7", cookie);
		assertEquals("Домой", home.getTitle());

		// a form's POST body
		PageDocument go = Emulator.open(b, site + "go.html");
		b.executeGo(go, ByteXmlDocument.xpathSelectFirst(go.dom.data, 0, "//go"));
		Emulator.waitFor(() -> "sent".equals(b.getCurrentPage().getTitle()));
		// Mapping %20 to + accepts either encoding of the space in "a b".
		assertEquals("POST q=a+b&n=1", posted.replace("%20", "+"));

		// a missing page ends as an error with its status
		HttpTransaction tx = new HttpTransaction(new PageDocument(b));
		tx.url = site + "none.html";
		b.beginLoad(tx, null);
		Emulator.waitFor(() -> tx.resultCode != -5);
		assertEquals(-3, tx.resultCode);
		assertEquals("404", String.valueOf(tx.responseData.get("http.statuscode")));
	}

	@Test
	public void aPostBodyThatFailsForTheRelayIsNotSentCut() throws Exception {
		ActinScreen b = browser();
		posted = null;
		HttpTransaction tx = new HttpTransaction(new PageDocument(b));
		tx.url = site + "form";
		// "q=1&n=2", whose read fails once after "q=1&"
		tx.setContent(new InputStream() {
			// The stream serves "q=1&" in its first read, fails once at offset 4, and would then
			// serve "n=2"; setContent is given the full length of 7.
			byte[] body = "q=1&n=2".getBytes();
			int pos;
			boolean failed;

			public int read() throws IOException {
				byte[] one = new byte[1];
				// Single-byte reads go through the array read, so the one-time failure applies to
				// them as well.
				return read(one, 0, 1) < 0 ? -1 : one[0];
			}

			public int read(byte[] to, int off, int len) throws IOException {
				if (pos == 4 && !failed) {
					failed = true;
					throw new IOException("read failed");
				}
				if (pos == body.length) {
					return -1;
				}
				// The first chunk is capped at 4 bytes, so the failure falls right after "q=1&";
				// for example, a read with len 100 at pos 0 copies only 4 bytes.
				int n = Math.min(len, (pos < 4 ? 4 : body.length) - pos);
				System.arraycopy(body, pos, to, off, n);
				pos += n;
				return n;
			}
		}, 7);
		// With these two attributes set, the failed body read has to end the load as -3 and no
		// request may reach /form, so posted stays null.
		tx.attributes.put("http.relayproxy.proxyable", "");
		tx.attributes.put("http.relayproxy.force", "");
		b.beginLoad(tx, null);
		Emulator.waitFor(() -> tx.resultCode != -5);
		assertEquals(-3, tx.resultCode);
		assertNull(posted);
	}

	@Test
	public void localPagesAndFilesOpenByUrl() throws Exception {
		ActinScreen b = browser();
		assertEquals("Начало", Emulator.open(b, "jar:///home.html").getTitle());
		OutputStream out = UrlStreams.openOutput("rms:///page.html");
		out.write("<html><head><title>stored</title></head></html>".getBytes());
		out.close();
		assertEquals("stored", Emulator.open(b, "rms:///page.html").getTitle());
		out = UrlStreams.openOutputTruncated("file:///c/net-test.html", false);
		out.write("<html><head><title>file</title></head></html>".getBytes());
		out.close();
		assertEquals("file", Emulator.open(b, "file:///c/net-test.html").getTitle());
		// Deletes the file so a later run starts without it.
		FileConnection f = (FileConnection) Connector.open("file:///c/net-test.html");
		f.delete();
		f.close();
	}

	@Test
	public void archiveAnswersPageAndImageWithoutNetwork() throws Exception {
		ActinScreen b = browser();
		// No server context answers offline.html or pic.gif, so their bytes can only come from the
		// archive.
		byte[] gif = "GIF89a-not-on-the-server".getBytes();
		byte[] page = "<html><head><title>offline</title></head></html>".getBytes();
		String[] names = { "offline.html", "pic.gif" };
		String[] urls = { site + "offline.html", site + "pic.gif" };
		// Picks the URL with the smaller hash to go first, so the two index lines, each "name
		// hash", run in ascending hash order.
		int first = urls[0].hashCode() < urls[1].hashCode() ? 0 : 1;
		String index = names[first] + " " + urls[first].hashCode() + "\n" + names[1 - first] + " " + urls[1 - first].hashCode();
		out("rms:///net.har", Emulator.har(new String[] { "offline.html", "pic.gif", "index.txt" },
			new byte[][] { page, gif, index.getBytes() }));
		ResourceStore store = new ResourceStore("rms:///net.har");
		store.load();
		ByteLookup[] old = b.lookups;
		// Only the archive is consulted as a lookup during the test; the finally block restores
		// the browser's own list.
		b.lookups = new ByteLookup[] { store };
		try {
			assertEquals("offline", Emulator.open(b, site + "offline.html").getTitle());
			Emulator.open(b, site + "img.html");
			// The image arrives after the page is shown, so the test waits for its cache entry.
			Emulator.waitFor(() -> b.imageCache.get(site + "pic.gif") != null);
			assertEquals(new String(gif), new String(b.imageCache.get(site + "pic.gif")));
		} finally {
			b.lookups = old;
		}
	}

	@Test
	public void proxyModeAndTheStartUpProbe() throws Exception {
		ActinScreen b = browser();
		String host = Main.proxyHost;
		int port = Main.proxyPort;
		Main.proxyHost = "127.0.0.1";
		Main.proxyPort = Integer.parseInt(site.substring(17, site.length() - 1));
		HttpLoader.useProxy = true;
		try {
			// The proxy is the local server, which answers /proxied whatever host the URL names.
			assertEquals("via proxy", Emulator.open(b, "http://www.example.test/proxied").getTitle());
			assertEquals("www.example.test", onlineHost);
			// an https URL keeps its host out of the path too
			assertEquals("via proxy", Emulator.open(b, "https://www.example.test/proxied").getTitle());
			// and a POST from an https page keeps its body
			PageDocument go = Emulator.open(b, "https://www.example.test/go.html");
			posted = null;
			b.executeGo(go, ByteXmlDocument.xpathSelectFirst(go.dom.data, 0, "//go"));
			Emulator.waitFor(() -> posted != null);
			assertEquals("POST q=a+b&n=1", posted.replace("%20", "+"));

			// With no update stored, start-up probes through the proxy, which does not answer here,
			// and turns proxy mode off; the update is then fetched directly.
			Main.proxyPort = 1;
			// Keeps the stored update so its length can be compared after the refetch.
			byte[] update = UrlStreams.readAllBytes("rms:///update.har");
			RecordStore.deleteRecordStore("_update.har");
			assertTrue(Main.downloadUpdate(true));
			assertFalse(HttpLoader.useProxy);
			assertNotNull(UrlStreams.readAllBytes("rms:///update.har[|har|]/home.html"));
			assertEquals(update.length, UrlStreams.readAllBytes("rms:///update.har").length);
		} finally {
			// Restores the proxy settings so that other tests run direct.
			Main.proxyHost = host;
			Main.proxyPort = port;
			HttpLoader.useProxy = false;
		}
	}

	static void out(String url, byte[] data) throws Exception {
		OutputStream o = UrlStreams.openOutput(url);
		o.write(data);
		o.close();
	}
}
