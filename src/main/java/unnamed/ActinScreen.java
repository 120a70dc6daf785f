package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import midlet.Main;
import bookmark.BookmarkMgr;
import clip.ClipKeeper;
import downloader.DownloadMgr;
import history.HistoryKeeper;
import vfs.FileSystemExplorer;

/**
 * The browser manager. It keeps the windows and their page histories, loads pages through one
 * request queue, registers the built-in apps and the script globals, pumps the event queues of
 * the live pages on its own thread, and paints the screen and takes the keys and taps.
 */
public final class ActinScreen implements ScriptObject, Runnable, CommandListener {
	public GameCanvas canvas;
	/** Archives listed in arcache.def, asked before the network. */
	public ByteLookup[] lookups;
	/** Bit 2: the update check ran this start. */
	public int flags;
	public String rootNode = "jar:///home.html";
	public volatile boolean running = true;
	public Thread uiThread;
	public CookieBucket imageCache = new CookieBucket();
	public CookieBucket styleCache = new CookieBucket();
	public XmlDocument settings;
	public int width, height;
	public int sideMargin = 6;
	public boolean fullScreen;
	/** Cleared before a focus or anchor change is applied. */
	public boolean dirty;
	public String clipboard = "";

	private final EventQueue queue = new EventQueue();
	private final CookieStore cookies = new CookieStore();
	private final Hashtable providers = new Hashtable();
	/** Windows by number; a closed window leaves null. */
	private final TaskSlot[] slots = new TaskSlot[8];
	private volatile int current = -1;
	/** The root document: system styles, chrome bars and main menu. */
	private PageDocument chrome;
	private PageDocument popup;
	/** Document whose menu is open, or null. */
	private PageDocument menuDoc;
	/** What the open TextBox edits: a field (node > 0) or the find text (node 0) of boxDoc; the URL without boxDoc. */
	private PageDocument boxDoc;
	private int boxNode;
	private XmlDocument logins;
	private volatile boolean needPaint;
	private int lastY;
	/** Decoded images by URL: an Image, or {GifDecoder, frame, seen a second frame} for a GIF. */
	private final Hashtable images = new Hashtable();
	private boolean gifShown;
	/** The picture of an app that paints its page itself. */
	private Image offscreen;
	private Graphics probe;

	public ActinScreen(GameCanvas c) {
		canvas = c;
		width = c.getWidth();
		height = c.getHeight();
		settings = openStore("rms:///SETTINGS", "jar:///settings.xml");
		logins = openStore("rms:///LOGINS", null);
		LayoutEngine.initStyles();
		byte[] home = UrlStreams.readAllBytes("rms:///update.har[|har|]/home.html");
		if (home != null && home.length > 0) {
			rootNode = "rms:///update.har[|har|]/home.html";
		}
		ScriptVm.register("browser", this);
		ScriptVm.register("XMLHttpRequest", new XhrRequest());
		ScriptVm.register("midpui", new UiBuilder());
		ScriptVm.register("XmlDocument", new XmlDocument(null));
		ScriptElement[] apps = { new HistoryKeeper(), new BookmarkMgr(), new DownloadMgr(),
			new ClipKeeper(), new FileSystemExplorer() };
		for (int i = 0; i < apps.length; i++) {
			ScriptElement p = apps[i];
			p.document = this;
			p.flags = -1;
			p.reset();
			providers.put(p.getClassName(), p);
			ScriptVm.register(p.getClassName(), p);
		}
		uiThread = new Thread(this);
		uiThread.start();
	}

	/** Opens a store, seeded from a jar resource (or an empty folder) when it holds nothing. */
	private static XmlDocument openStore(String url, String seed) {
		XmlDocument x = new XmlDocument(url);
		x.load();
		if (!x.hasData() && seed != null) {
			XmlDocument s = new XmlDocument(seed);
			s.load();
			x.data = s.data;
		}
		if (!x.hasData()) {
			x.createFolder();
		}
		return x;
	}

	public ScriptElement getProvider(String name) {
		return (ScriptElement) providers.get(name);
	}

	public XmlDocument getBaiduSettings() {
		return settings;
	}

	public int getScreenSize() {
		return width;
	}

	/* ---------------- windows and loading ---------------- */

	/** Host part of an actin:// URL, or null. */
	private static String providerName(String url) {
		if (url == null || !url.startsWith("actin://")) {
			return null;
		}
		int end = 8;
		while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?') {
			end++;
		}
		return url.substring(8, end);
	}

	/** DOM offset of the shown body or card, or -1. */
	private static int rootOf(PageDocument d) {
		int r = d.nodes == null ? -1 : d.getCurrentNode();
		return r < 0 ? -1 : BinaryCodec.readInt(d.nodes, r + 12);
	}

	/** The focused link's absolute URL, or null. */
	private static String linkUrl(PageDocument d) {
		String href = d.focusedNode > 0 ? ByteXmlDocument.getChildValue(d.dom.data, d.focusedNode, "href", false) : null;
		return href == null ? null : UrlUtils.resolveUrl(href, d.baseUrl != null ? d.baseUrl : d.url);
	}

	private ScriptElement providerOf(PageDocument d) {
		String name = providerName(d.url);
		return name == null ? null : getProvider(name);
	}

	private TaskSlot slot(int w) {
		return w >= 0 && w < slots.length ? slots[w] : null;
	}

	private PageDocument top(int w) {
		TaskSlot s = slot(w);
		return s != null && s.index >= 0 ? s.pages[s.index] : null;
	}

	private int newWindow() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = new TaskSlot();
				slots[i].index = -1;
				return i;
			}
		}
		return current;
	}

	public PageDocument getCurrentPage() {
		return top(current);
	}

	public PageDocument loadDocument(String url, String referer, int window, int flags, TaskSlot slot) {
		return load(url, referer, window, flags, null, false);
	}

	/**
	 * Starts a load. Flag 0x8000000 loads the root document for its chrome and styles, outside any
	 * window; flag 1 leaves the window in the background. An actin:// page of another app gets a
	 * window of its own and remembers the window it came from.
	 */
	private PageDocument load(String url, String referer, int window, int flags, byte[] post, boolean replace) {
		if (url == null) {
			return null;
		}
		if (referer != null) {
			url = UrlUtils.resolveUrl(url, referer);
		}
		PageDocument doc = new PageDocument(this);
		doc.url = url;
		doc.flags = flags;
		doc.viewWidth = width - sideMargin;
		HttpTransaction tx = new HttpTransaction(doc, (flags & 0x10000000) != 0 ? null : lookups);
		tx.url = url;
		TaskSlot slot = null;
		if ((flags & 0x8000000) != 0) {
			doc.loadId = -1;
			chrome = doc;
		} else {
			if (slot(window) == null) {
				window = window < 0 && current >= 0 ? current : newWindow();
			}
			String name = providerName(url);
			ScriptElement p = name == null ? null : getProvider(name);
			if (p != null) {
				PageDocument shown = top(window);
				if (shown == null || !name.equals(providerName(shown.url))) {
					p.flags = shown == null ? -1 : window;
					// With every window in use newWindow gives an open one: the app shares the page's window (flags -2) and goes back in it
					if (shown != null && slots[window = newWindow()].index >= 0) {
						window = p.flags;
						p.flags = -2;
					}
					doc.setAttribute("actin.source.tab", new Integer(p.flags));
				} else {
					// a page of the app over one of its own keeps that page's source
					doc.setAttribute("actin.source.tab", new Integer(ScriptElement.sourceTab(shown)));
				}
				tx.attributes.put("actin.provider", p);
			}
			slot = slots[window];
			doc.loadId = window;
			PageDocument old = top(window);
			if (old != null && old.script != null) {
				old.handleEvent(new int[] { 11, rootOf(old), 0 });
			}
			if (slot.task != null) {
				((PageDocument) slot.task.listener).flags |= 0x800000;
			}
			if (replace && slot.index >= 0) {
				slot.pages[slot.index] = doc;
			} else {
				if (slot.index >= 29) {
					System.arraycopy(slot.pages, 1, slot.pages, 0, 29);
					slot.index = 28;
				}
				slot.pages[++slot.index] = doc;
				for (int i = slot.index + 1; i < 30; i++) {
					slot.pages[i] = null;
				}
			}
			if ((flags & 1) == 0 || current < 0) {
				current = window;
			}
		}
		if (post != null) {
			tx.attributes.put("http.header.names", new String[] { "Content-Type" });
			tx.attributes.put("http.header.values", new String[] { "application/x-www-form-urlencoded" });
			tx.setContent(new ByteArrayInputStream(post), post.length);
		} else if (referer != null) {
			tx.attributes.put("http.header.names", new String[] { "Referer" });
			tx.attributes.put("http.header.values", new String[] { referer });
		}
		doc.setAttribute("doc.loading.msg", "...");
		// The bar names the page by its URL until its title is known
		doc.setAttribute("doc.title", url);
		beginLoad(tx, slot);
		needPaint = true;
		return doc;
	}

	public void openUrl(String url, boolean newWindow, boolean foreground) {
		int w = current;
		if (newWindow || w < 0) {
			w = newWindow();
		}
		load(url, null, w, newWindow && !foreground ? 1 : 0, null, false);
	}

	public void activateTab(int window) {
		if (slot(window) != null) {
			current = window;
			needPaint = true;
		}
	}

	/** Closes a window; the window it was opened from, or another one, comes to the front. */
	public void closePage(int loadId) {
		TaskSlot s = slot(loadId);
		if (s == null) {
			return;
		}
		PageDocument d = top(loadId);
		if (s.task != null) {
			((PageDocument) s.task.listener).flags |= 0x800000;
		}
		slots[loadId] = null;
		if (current == loadId) {
			current = -1;
			Integer src = d == null ? null : (Integer) d.getAttribute("actin.source.tab");
			if (src != null && slot(src.intValue()) != null) {
				current = src.intValue();
			}
			for (int i = 0; current < 0 && i < slots.length; i++) {
				if (slots[i] != null) {
					current = i;
				}
			}
			if (current < 0) {
				showHome();
			}
		}
		needPaint = true;
	}

	/** Back in the current window: in-page history, then window history, then the window it came from. */
	public void goBack() {
		PageDocument d = getCurrentPage();
		if (d == null) {
			showHome();
			return;
		}
		if (d.canNavigate(1)) {
			d.navigateHistory(1);
			update(d, 1);
			return;
		}
		TaskSlot s = slots[current];
		if (s.index > 0) {
			stop();
			s.index--;
			needPaint = true;
			return;
		}
		int others = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && i != current) {
				others++;
			}
		}
		if (others > 0) {
			closePage(current);
		} else if (!rootNode.equals(d.url)) {
			showHome();
		}
	}

	/** The user's back: the app of the page first, then goBack. */
	private void back() {
		PageDocument d = getCurrentPage();
		ScriptElement p = d == null ? null : providerOf(d);
		if (p == null || p.attach(d, 30)) {
			goBack();
		}
	}

	private void forward() {
		PageDocument d = getCurrentPage();
		if (d == null) {
			return;
		}
		TaskSlot s = slots[current];
		if (d.canNavigate(2)) {
			d.navigateHistory(2);
			update(d, 1);
		} else if (s.index < 29 && s.pages[s.index + 1] != null) {
			s.index++;
			needPaint = true;
		}
	}

	private void stop() {
		PageDocument d = getCurrentPage();
		if (d != null && slots[current].task != null) {
			d.flags |= 0x800000;
		}
	}

	public void showHome() {
		loadDocument(rootNode, null, current, 0, null);
	}

	/** Loads the current page again into a new document in the same history place. */
	public void reload() {
		PageDocument d = getCurrentPage();
		if (d != null) {
			load(d.url, null, current, d.flags & 0xf0000000, null, true);
		}
	}

	public void beginLoad(HttpTransaction tx, TaskSlot slot) {
		if (tx.attributes.get("http.cookie.manager") == null) {
			tx.attributes.put("http.cookie.manager", cookies);
		}
		if (slot != null) {
			slot.task = tx;
		}
		queue.enqueue(tx);
	}

	/** Progress of a page load: the busy bar shows doc.loading.msg and doc.loading.progress. */
	public void beginLoad(HttpTransaction tx) {
		if (isShown((PageDocument) tx.listener)) {
			needPaint = true;
		}
	}

	/** A load that laid out no page (an app's answer or content handed on) leaves its window's history. */
	public void endLoad(HttpTransaction tx) {
		PageDocument d = (PageDocument) tx.listener;
		boolean none = d.nodes == null && (tx.resultCode == 0 || d.isFinished());
		for (int i = 0; i < slots.length; i++) {
			TaskSlot s = slots[i];
			if (s != null && s.task == tx) {
				s.task = null;
				s.errorCode = tx.resultCode;
			}
			// wherever it stands: an app's entry may have handed a page on to a load above it
			for (int j = none && s != null ? s.index : -1; j >= 0; j--) {
				if (s.pages[j] == d) {
					System.arraycopy(s.pages, j + 1, s.pages, j, 29 - j);
					s.pages[29] = null;
					if (--s.index < 0) {
						closePage(i);
					}
				}
			}
		}
		// The chrome's varbind seeds must not read as a load still running (Main waits on it)
		d.attributes.remove("doc.loading.msg");
		d.attributes.remove("doc.loading.progress");
		if (d.dom != null) {
			d.setAttribute("doc.title", d.getTitle());
			if (tx.resultCode == 0 && rootNode.equals(d.url)) {
				LayoutEngine.data = d.dom.styleSheet;
				LayoutEngine.initStyles();
			}
		}
		needPaint = true;
	}

	/** 1 or 2: a page or an image ran out of memory; the caches are dropped. */
	public void setState(int s) {
		if (s != 0) {
			images.clear();
			imageCache.clear();
			styleCache.clear();
			System.gc();
		}
	}

	/** HttpLoader has already made the Location absolute. */
	public String resolveRedirect(String location) {
		return location;
	}

	/** Adds a history entry for every page loaded, except the apps' pages and the home page. */
	public void pageLoadedWithUrl(String title, String url) {
		HistoryKeeper hk = (HistoryKeeper) getProvider("histkeeper");
		if (hk.historyDb != null && url != null && !url.startsWith("actin://") && !rootNode.equals(url)) {
			hk.historyDb.insertNode("item", new String[][] { { "title", "url" }, { title, url } }, 0, 0);
		}
	}

	public void onDocumentReady(PageDocument doc) {
		int r;
		if (doc.focusedNode < 0 && doc.nodes != null && (r = doc.getCurrentNode()) >= 0) {
			doc.focusedNode = doc.findFirstFocusable(r);
		}
		update(doc, 1);
	}

	/** Keeps the page's "next page" link. */
	public void onLinkFound(PageDocument d, byte[] dom, int domOffset, String absUrl, int kind) {
		if (kind == 1) {
			d.setAttribute("doc.next.url", absUrl);
		}
	}

	/** Saved login for a site: {site, userField, user, passField, password}, or null. */
	public String[] buildSubmitData(String site, String userField, String passField) {
		int n = ByteXmlDocument.xpathSelectFirst(logins.data, 0, "//login[@site='" + site + "']");
		if (n <= 0) {
			return null;
		}
		return new String[] { site, userField, ByteXmlDocument.getChildValue(logins.data, n, "user", false),
			passField, ByteXmlDocument.getChildValue(logins.data, n, "pass", false) };
	}

	/** Saves the login {site, userField, user, passField, password} of a submitted form. */
	public void submitForm(String[] d) {
		synchronized (logins) {
			int n = ByteXmlDocument.xpathSelectFirst(logins.data, 0, "//login[@site='" + d[0] + "']");
			if (n > 0) {
				logins.deleteNode(n);
			}
			logins.insertNode("login", new String[][] { { "site", "user", "pass" }, { d[0], d[2], d[4] } }, 0, 0);
			logins.save();
		}
	}

	/** Default action of a node: the card's enter/timer URL, the link's href, or the anchor's WML go or refresh. */
	public void runEvent(PageDocument d, int node) {
		byte[] x = d.dom.data;
		String tag = ByteXmlDocument.readNode(x, node, null);
		String href;
		if ("card".equals(tag)) {
			if ((href = ByteXmlDocument.getChildValue(x, node, "onenterforward", false)) == null) {
				href = ByteXmlDocument.getChildValue(x, node, "ontimer", false);
			}
		} else {
			href = ByteXmlDocument.getChildValue(x, node, "href", false);
		}
		if (href != null) {
			href = d.expandVariables(href, true);
			if (href.startsWith("#")) {
				d.navigateToAnchor(href.substring(1), d.findAnchor(href.substring(1)));
			} else {
				load(UrlUtils.resolveUrl(href, d.baseUrl != null ? d.baseUrl : d.url), null, d.loadId, 0, null, false);
			}
		} else {
			for (int c = BinaryTreeUtil.getNextOffset(x, node, 4); c > 0; c = BinaryTreeUtil.findSibling(x, c, 8, 4)) {
				if (ByteXmlDocument.nameEquals(x, c, "go") || ByteXmlDocument.nameEquals(x, c, "refresh")) {
					executeGo(d, c);
					break;
				}
			}
		}
	}

	public void fireEvent(PageDocument d, int domNode) {
		d.queueDispatch(31, domNode, 0);
	}

	/** WML go: postfields make the query or body, setvars set page variables; a refresh only sets them. */
	public void executeGo(PageDocument d, int go) {
		byte[] x = d.dom.data;
		String href = ByteXmlDocument.getChildValue(x, go, "href", false);
		StringBuffer body = new StringBuffer();
		for (int c = BinaryTreeUtil.getNextOffset(x, go, 4); c > 0; c = BinaryTreeUtil.findSibling(x, c, 8, 4)) {
			String name = ByteXmlDocument.getChildValue(x, c, "name", false);
			String value = ByteXmlDocument.getChildValue(x, c, "value", false);
			if (name == null || value == null) {
				continue;
			}
			value = d.expandVariables(value, false);
			if (ByteXmlDocument.nameEquals(x, c, "postfield")) {
				body.append(body.length() > 0 ? "&" : "").append(UrlUtils.urlEncode(name, true)).append('=')
					.append(UrlUtils.urlEncode(value, true));
			} else if (ByteXmlDocument.nameEquals(x, c, "setvar")) {
				d.setAttribute(name, value);
			}
		}
		if (href == null) {
			update(d, 5);
			return;
		}
		send(d, d.expandVariables(href, true), body.toString(),
			"post".equalsIgnoreCase(ByteXmlDocument.getChildValue(x, go, "method", false)));
	}

	/** Loads href in the page's window, the body as its query or, for a post, as its content. */
	private void send(PageDocument d, String href, String body, boolean post) {
		String url = UrlUtils.resolveUrl(href, d.baseUrl != null ? d.baseUrl : d.url);
		if (!post && body.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + body;
		}
		load(url, null, d.loadId, 0, post ? body.getBytes() : null, false);
	}

	/** Content that is not a page goes to the downloader. */
	public void loadUrl(String url, boolean b) {
		Hashtable t = new Hashtable();
		t.put("file_url", url);
		String name = UrlUtils.getFileName(url, '/');
		if (name != null) {
			t.put("file_name", name);
		}
		getProvider("downloader").expand("actin://downloader/?service=add_download_task", t);
	}

	public void openExternal(String url) {
		try {
			Main.instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/* ---------------- UI thread and painting ---------------- */

	private boolean isShown(PageDocument d) {
		return d != null && (d == getCurrentPage() || d == chrome || d == popup);
	}

	/** The document changed (codes in the gap map); 6: text was found, the view goes to the first hit (index 170). */
	public void update(PageDocument doc, int what) {
		if ((what & 0xffff) == 9) {
			scroll(doc, (what >>> 16) * doc.getTimerValue() / 100 - doc.pageOffsetX, height - 2 * barHeight());
			doc.setAttribute("doc.title", doc.getTitle());
		}
		int r;
		if (what == 6 && doc.nodes != null && (r = doc.getCurrentNode()) >= 0) {
			byte[] n = doc.nodes;
			int end = r + BinaryTreeUtil.getSubtreeSize(n, r, 4);
			for (int i = r, len; i < end && (len = BinaryCodec.readInt(n, i)) > 0; i += len) {
				if (len == 50 && (n[i + 20] & 255) == 170) {
					scroll(doc, BinaryCodec.readInt(n, i + 26) - doc.pageOffsetX, height - 2 * barHeight());
					break;
				}
			}
		}
		if (isShown(doc)) {
			needPaint = true;
		}
	}

	public void repaint() {
		canvas.repaint();
	}

	/** Pumps the event queues of the live documents (timers, script resumes, onload, ready). */
	public void run() {
		int[] ev = new int[3];
		PageDocument[] live = new PageDocument[slots.length + 2];
		for (int pass = 0; running; pass++) {
			live[0] = chrome;
			live[1] = popup;
			for (int i = 0; i < slots.length; i++) {
				live[i + 2] = top(i);
			}
			for (int i = 0; i < live.length; i++) {
				PageDocument d = live[i];
				// Timers put themselves back until due, so one pass takes at most a full queue
				for (int j = 0; d != null && d.dom != null && j < 32 && d.hasDispatch(); j++) {
					d.pollDispatch(ev);
					if (ev[0] >= 0) {
						try {
							d.handleEvent(ev);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
			if (gifShown && pass % 3 == 0) {
				gifShown = false;
				animate();
			}
			if (needPaint) {
				needPaint = false;
				canvas.repaint();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Advances the animated GIFs by a frame; a GIF that shows no second frame drops its decoder. */
	private void animate() {
		for (Enumeration e = images.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof Object[] && ((Object[]) o)[0] != null) {
				Object[] a = (Object[]) o;
				Image f = ((GifDecoder) a[0]).decodeFrame();
				if (f != null) {
					a[1] = f;
					a[2] = a;
					needPaint = true;
				} else if (a[2] == null) {
					a[0] = null;
				}
			}
		}
	}

	/** The decoded image of a URL in the image cache, or null; a GIF decodes through GifDecoder. */
	private Image image(String url, boolean gif) {
		Object o = images.get(url);
		if (o == null) {
			byte[] b = imageCache.get(url);
			if (b == null) {
				return null;
			}
			if (images.size() > 32) {
				images.clear();
			}
			try {
				GifDecoder gd = gif ? new GifDecoder(b) : null;
				Image first = gd != null ? gd.decodeFrame() : null;
				o = first != null ? new Object[] { gd, first, null } : (Object) ImageLoader.decodeImage(b);
			} catch (Throwable t) {
			}
			// An image that does not decode is remembered as such
			images.put(url, o != null ? o : url);
		}
		if (o instanceof Object[]) {
			gifShown |= ((Object[]) o)[0] != null;
			return (Image) ((Object[]) o)[1];
		}
		return o instanceof Image ? (Image) o : null;
	}

	private int barHeight() {
		return fullScreen || chrome == null || chrome.chromeNodes == null ? 0
			: LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle) + 2;
	}

	/** The chrome element i of the page's own xul, else of the root document's. */
	private PageDocument chromeOf(PageDocument d, int i) {
		if (d != null && d.chromeNodes != null && d.chromeNodes[i] > 0) {
			return d;
		}
		return chrome != null && chrome.chromeNodes != null && chrome.chromeNodes[i] > 0 ? chrome : null;
	}

	/** Graphics of a small image, for the hit tests of drawMenu and drawLayout. */
	private Graphics probe() {
		if (probe == null) {
			probe = Image.createImage(1, 1).getGraphics();
		}
		probe.translate(-probe.getTranslateX(), -probe.getTranslateY());
		return probe;
	}

	/** Chrome bars, page body or the app's own picture, popup page, option list and menu. */
	public void paint(Graphics g) {
		width = canvas.getWidth();
		height = canvas.getHeight();
		int bar = barHeight();
		int viewH = height - 2 * bar;
		g.setClip(0, 0, width, height);
		g.setColor(Palette.colors[LayoutEngine.bgColor & 255]);
		g.fillRect(0, 0, width, height);
		PageDocument d = getCurrentPage();
		ScriptElement p = d == null ? null : providerOf(d);
		if (p != null && (p.version & 256) != 0) {
			if (offscreen == null || offscreen.getWidth() != width - sideMargin || offscreen.getHeight() != viewH) {
				offscreen = Image.createImage(width - sideMargin, viewH);
			}
			p.setImage(offscreen);
			g.drawImage(offscreen, 0, bar, Graphics.TOP | Graphics.LEFT);
		} else if (d != null) {
			// A page brought to the front after the view grew (full screen) has no blank strip under its end
			if (d.nodes != null && d.getAttribute("doc.loading.msg") == null && d.pageOffsetX > pageHeight(d) - viewH) {
				scroll(d, 0, viewH);
			}
			paintPage(g, d, 0, bar, width - sideMargin, viewH);
		}
		if (d != null && d.nodes != null) {
			g.setClip(width - sideMargin, bar, sideMargin, viewH);
			g.translate(width - sideMargin, bar);
			UiPainter.drawScrollbar(g, sideMargin, viewH, pageHeight(d), d.pageOffsetX);
			g.translate(sideMargin - width, -bar);
		}
		int select;
		if (d != null && d.dom != null && (select = d.getFocusedSelect()) > 0) {
			g.translate(4, bar + viewH / 4);
			UiPainter.drawOptionList(g, width - 8, viewH / 2, d.dom.data, select, null);
			g.translate(-4, -bar - viewH / 4);
		}
		if (popup != null) {
			paintPopup(g, height / 2, height / 2 - bar);
		}
		if (bar > 0) {
			PageDocument c = chromeOf(d, 1);
			Hashtable vars = d != null ? d.attributes : chrome.attributes;
			if (c != null) {
				UiPainter.drawLayout(g, width, bar, c.dom.data, c.chromeNodes[1], vars, null);
			}
			int i = d != null && d.getAttribute("doc.loading.msg") != null ? 3 : 2;
			if ((c = chromeOf(d, i)) != null) {
				g.translate(0, height - bar);
				UiPainter.drawLayout(g, width, bar, c.dom.data, c.chromeNodes[i], vars, null);
				g.translate(0, bar - height);
			}
		}
		if (menuDoc != null) {
			g.setClip(0, 0, width, height);
			UiPainter.drawMenu(g, width, height - bar, true, menuDoc.dom.data, menuDoc.chromeNodes[0], null, null);
		}
	}

	/** Height of the page body; an app that paints itself writes it into the first record. */
	private static int pageHeight(PageDocument d) {
		int r = d.getCurrentNode();
		return Math.max(BinaryCodec.readInt(d.nodes, 34), r < 0 ? 0 : BinaryCodec.readInt(d.nodes, r + 34));
	}

	/** The popup page over the lower part of the screen, on a translucent layer where alpha works. */
	private void paintPopup(Graphics g, int top, int h) {
		int color = Palette.colors[LayoutEngine.bgColor & 255];
		g.setClip(0, top, width, h);
		if (canvas.alphaLevels > 2) {
			int[] row = new int[width];
			UiPainter.fillTranslucent(color, width, row);
			for (int y = top; y < top + h; y++) {
				g.drawRGB(row, 0, width, 0, y, width, 1, true);
			}
		} else {
			g.setColor(color);
			g.fillRect(0, top, width, h);
		}
		PageDocument f = chromeOf(popup, 4);
		g.setColor(Palette.colors[LayoutEngine.textColor & 255]);
		if (f != null && "round".equals(ByteXmlDocument.getChildValue(f.dom.data, f.chromeNodes[4], "corner", false))) {
			g.drawRoundRect(0, top, width - 1, h - 1, 8, 8);
		} else {
			g.drawRect(0, top, width - 1, h - 1);
		}
		paintPage(g, popup, 2, top + 2, width - 4, h - 4);
	}

	/**
	 * Draws the layout records of the page body that lie in the view: backgrounds that differ from
	 * the parent's, borders and rules, text lines, images and form controls, and the focus.
	 */
	private void paintPage(Graphics g, PageDocument d, int left, int top, int w, int viewH) {
		synchronized (d.lock) {
			byte[] n = d.nodes;
			int r;
			if (n == null || d.dom == null || (r = d.getCurrentNode()) < 0) {
				return;
			}
			byte[] x = d.dom.data;
			boolean wml = ByteXmlDocument.nameEquals(x, 0, "wml");
			int scroll = d.pageOffsetX;
			int end = r + BinaryTreeUtil.getSubtreeSize(n, r, 4);
			int focus = d.focusedNode > 0 ? LayoutEngine.findElementByOffset(n, r, d.focusedNode) : -1;
			int focusEnd = focus > 0 ? focus + BinaryTreeUtil.getSubtreeSize(n, focus, 4) : -1;
			g.setClip(left, top, w, viewH);
			g.translate(left, top - scroll);
			if ((n[r + 20] & 255) != (LayoutEngine.bgColor & 255)) {
				g.setColor(Palette.colors[n[r + 20] & 255]);
				g.fillRect(0, scroll, w, viewH);
			}
			for (int i = r, len; i < end && (len = BinaryCodec.readInt(n, i)) > 0; i += len) {
				int rx = BinaryCodec.readInt(n, i + 22);
				int y = BinaryCodec.readInt(n, i + 26);
				int rw = BinaryCodec.readInt(n, i + 30);
				int h = BinaryCodec.readInt(n, i + 34);
				if (y + h < scroll || y > scroll + viewH || rw <= 0 || h <= 0) {
					continue;
				}
				int node = BinaryCodec.readInt(n, i + 12);
				int style = BinaryCodec.readIntBigEndian(n, i + 16);
				int bg = i > focus && i < focusEnd && len == 50 ? 170 : n[i + 20] & 255;
				int fg = Palette.colors[n[i + 21] & 255];
				if (i != r && bg != (n[BinaryTreeUtil.getPreviousOffset(n, i, 8) + 20] & 255)) {
					g.setColor(Palette.colors[bg]);
					g.fillRect(rx, y, rw, h);
				}
				g.setColor(fg);
				if ((style & 0x200) != 0) {
					g.drawRect(rx, y, rw - 1, h - 1);
				}
				String tag = ByteXmlDocument.readNode(x, node, null);
				int v;
				if (len == 50 && (v = ByteXmlDocument.findChild(x, node, "", false)) > 0) {
					String s = BinaryCodec.readSubstring(x, v, BinaryCodec.readInt(n, i + 38), BinaryCodec.readInt(n, i + 42));
					g.setFont(LayoutEngine.fontFor(style));
					// WML text shows the page variables it names as $(name)
					g.drawString(wml && s.indexOf('$') >= 0 ? d.expandVariables(s, false) : s, rx, y, Graphics.TOP | Graphics.LEFT);
				} else if ("hr".equals(tag)) {
					g.drawLine(rx, y + h / 2, rx + rw - 1, y + h / 2);
				} else if ("img".equals(tag)) {
					String src = ByteXmlDocument.getChildValue(x, node, "src", false);
					int f = BinaryCodec.readInt(x, node + 12);
					Image img = src == null || (f & 3) != 2 ? null
						: image(UrlUtils.resolveUrl(src, d.baseUrl != null ? d.baseUrl : d.url), (f & 4) != 0);
					if (img != null) {
						g.drawImage(img, rx, y, Graphics.TOP | Graphics.LEFT);
					} else {
						String alt = ByteXmlDocument.getChildValue(x, node, "alt", false);
						g.drawRect(rx, y, rw - 1, h - 1);
						g.setFont(LayoutEngine.fontFor(style));
						g.drawString(alt != null ? alt : "", rx + 1, y, Graphics.TOP | Graphics.LEFT);
					}
				} else if ((style & 0x3000) == 0x3000) {
					paintControl(g, d, x, node, tag, rx, y, rw, h);
				}
				if (i == focus && (style & 0x4000) == 0) {
					g.setColor(Palette.colors[170]);
					g.drawRect(rx - 1, y - 1, rw + 1, h + 1);
				}
			}
			g.translate(-left, scroll - top);
			g.setClip(0, 0, width, height);
		}
	}

	/**
	 * A form control in its state: check box and radio button from the checked flag, text fields
	 * from the page variable of their name, a select with its chosen option, buttons raised.
	 */
	private void paintControl(Graphics g, PageDocument d, byte[] x, int node, String tag, int rx, int y, int rw, int h) {
		String type = ByteXmlDocument.getChildValue(x, node, "type", false);
		boolean checked = (BinaryCodec.readInt(x, node + 12) & 0x200) != 0;
		int fg = Palette.colors[LayoutEngine.textColor & 255];
		int s = Math.min(rw, h) / 2 - 1;
		if ("checkbox".equals(type)) {
			g.drawRect(rx + rw / 2 - s, y + h / 2 - s, 2 * s, 2 * s);
			if (checked) {
				UiPainter.fillSquare(g, rx + rw / 2 + 1, y + h / 2 + 1, s - 2, fg);
			}
			return;
		}
		if ("radio".equals(type)) {
			g.drawArc(rx + rw / 2 - s, y + h / 2 - s, 2 * s, 2 * s, 0, 360);
			if (checked) {
				UiPainter.fillCircle(g, rx + rw / 2, y + h / 2, s - 2, fg);
			}
			return;
		}
		boolean button = "submit".equals(type) || "button".equals(type) || "reset".equals(type);
		UiPainter.drawBevelBox(g, rx, y, rw - 1, h - 1, button ? 0xdddddd : 0xffffff, button);
		String name = ByteXmlDocument.getChildValue(x, node, "name", false);
		Object value = button || name == null ? null : d.getAttribute(name);
		String text = ByteXmlDocument.getChildValue(x, node, "value", false);
		if (value instanceof String) {
			text = (String) value;
		} else if (value instanceof Vector && ((Vector) value).size() > 0) {
			text = (String) ((Vector) value).elementAt(0);
		}
		if ("select".equals(tag)) {
			// The chosen option shows its text where it has one
			int end = node + BinaryTreeUtil.getSubtreeSize(x, node, 4);
			for (int o = ByteXmlDocument.findSibling(x, node, "option", false, 0); o > 0 && o < end;
				o = ByteXmlDocument.findSibling(x, o, "option", false, 0)) {
				String t = ByteXmlDocument.getText(x, o);
				if (t != null && text != null && text.equals(ByteXmlDocument.getChildValue(x, o, "value", false))) {
					text = t;
				}
			}
			UiPainter.drawArrow(g, rx + rw - h + 2, y + 3, h - 6, h - 6, fg, 1);
		}
		if (text != null) {
			if ("password".equals(type)) {
				char[] stars = new char[text.length()];
				for (int j = 0; j < stars.length; j++) {
					stars[j] = '*';
				}
				text = new String(stars);
			}
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(rx + 1, y, rw - 3, h);
			g.setColor(fg);
			g.setFont(LayoutEngine.fontFor(LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle));
			g.drawString(text, button ? rx + rw / 2 : rx + 2, y + 1, Graphics.TOP | (button ? Graphics.HCENTER : Graphics.LEFT));
			g.setClip(cx, cy, cw, ch);
		}
	}

	/* ---------------- keys, pointer, menu ---------------- */

	public void showMenu() {
		PageDocument d = getCurrentPage();
		PageDocument m = chromeOf(d, 0);
		if (m == null) {
			return;
		}
		byte[] x = m.dom.data;
		int root = m.chromeNodes[0];
		int end = root + BinaryTreeUtil.getSubtreeSize(x, root, 4);
		for (int i = root, len; i < end && (len = BinaryCodec.readInt(x, i)) > 0; i += len) {
			mark(x, i, false);
		}
		int first = BinaryTreeUtil.getNextOffset(x, root, 4);
		if (first > 0) {
			mark(x, first, true);
			menuDoc = m;
		}
		needPaint = true;
	}

	/** Shows a small page over the lower half of the screen; it takes the keys until closed. */
	public void showPopup(PageDocument popup) {
		int r;
		if (popup.viewWidth == 0 && popup.dom != null) {
			// A popup built outside the loader is laid out here, to the popup's width
			popup.viewWidth = width - 4;
			popup.queueEvent(1, 0);
			popup.drainEvents();
			if ((r = popup.getCurrentNode()) >= 0) {
				popup.focusedNode = popup.findFirstFocusable(r);
			}
		}
		this.popup = popup;
		needPaint = true;
	}

	/** The selected item at the deepest open level; a submenu is the container child of an item. */
	private int menuItem(byte[] x, int menu) {
		for (int c = BinaryTreeUtil.getNextOffset(x, menu, 4); c > 0; c = BinaryTreeUtil.findSibling(x, c, 8, 4)) {
			if ((BinaryCodec.readInt(x, c + 12) & 1024) != 0) {
				int sub = BinaryTreeUtil.getNextOffset(x, c, 4);
				int deeper = sub > 0 && (BinaryCodec.readInt(x, sub + 12) & 1024) != 0 ? menuItem(x, sub) : -1;
				return deeper > 0 ? deeper : c;
			}
		}
		return -1;
	}

	private static void mark(byte[] x, int node, boolean on) {
		int f = BinaryCodec.readInt(x, node + 12);
		BinaryCodec.putInt(x, node + 12, on ? f | 1024 : f & ~1024);
	}

	/** Up and down move, right or FIRE opens a submenu or runs the item, left closes a level. */
	private void menuKey(int action) {
		byte[] x = menuDoc.dom.data;
		int item = menuItem(x, menuDoc.chromeNodes[0]);
		int sub = BinaryTreeUtil.getNextOffset(x, item, 4);
		int menu = BinaryTreeUtil.getPreviousOffset(x, item, 8);
		int next = -1;
		if (action == Canvas.UP) {
			next = BinaryTreeUtil.findPreviousSibling(x, item, 8);
		} else if (action == Canvas.DOWN) {
			next = BinaryTreeUtil.findSibling(x, item, 8, 4);
		} else if (action == Canvas.LEFT && menu != menuDoc.chromeNodes[0]) {
			mark(x, item, false);
			mark(x, menu, false);
		} else if (action == Canvas.LEFT) {
			menuDoc = null;
		} else if ((action == Canvas.FIRE || action == Canvas.RIGHT) && sub > 0) {
			mark(x, sub, true);
			mark(x, BinaryTreeUtil.getNextOffset(x, sub, 4), true);
		} else if (action == Canvas.FIRE) {
			PageDocument owner = menuDoc;
			menuDoc = null;
			runItem(owner, item);
		}
		if (next > 0) {
			mark(x, item, false);
			mark(x, next, true);
		}
	}

	/** A tap on a menu item selects and runs it as FIRE does; a tap beside the menu closes it. */
	private void menuTap(int px, int py) {
		byte[] x = menuDoc.dom.data;
		int[] hit = { px, py, -1 };
		UiPainter.drawMenu(probe(), width, height - barHeight(), true, x, menuDoc.chromeNodes[0], null, hit);
		if (hit[2] <= 0) {
			menuDoc = null;
			return;
		}
		int menu = BinaryTreeUtil.getPreviousOffset(x, hit[2], 8);
		for (int c = BinaryTreeUtil.getNextOffset(x, menu, 4); c > 0; c = BinaryTreeUtil.findSibling(x, c, 8, 4)) {
			int sub = BinaryTreeUtil.getNextOffset(x, c, 4);
			mark(x, c, false);
			if (sub > 0) {
				mark(x, sub, false);
			}
		}
		mark(x, hit[2], true);
		menuKey(Canvas.FIRE);
	}

	/** A menu item runs its onclick, opens its href or passes its do to the page's app. */
	private void runItem(PageDocument owner, int item) {
		byte[] x = owner.dom.data;
		String href = ByteXmlDocument.getChildValue(x, item, "href", false);
		PageDocument d = getCurrentPage();
		ScriptElement p;
		if (ByteXmlDocument.findChild(x, item, "onclick", false) > 0) {
			owner.queueDispatch(12, item, 0);
		} else if (href != null) {
			openUrl(UrlUtils.resolveUrl(href, owner.url), false, false);
		} else if (d != null && (p = providerOf(d)) != null) {
			p.detach(d, item);
		}
	}

	/** Digits, # and * run the menu item whose keybind ends in the digit, D (#) or R (*). */
	private boolean runKeybind(PageDocument d, int keyCode) {
		char k = keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? (char) keyCode
			: keyCode == Canvas.KEY_POUND ? 'D' : keyCode == Canvas.KEY_STAR ? 'R' : 0;
		PageDocument m = chromeOf(d, 0);
		if (k == 0 || m == null) {
			return false;
		}
		byte[] x = m.dom.data;
		int root = m.chromeNodes[0];
		int end = root + BinaryTreeUtil.getSubtreeSize(x, root, 4);
		for (int i = root, len; i < end && (len = BinaryCodec.readInt(x, i)) > 0; i += len) {
			String bind = ByteXmlDocument.getChildValue(x, i, "keybind", false);
			if (bind != null && bind.length() > 0 && bind.charAt(bind.length() - 1) == k) {
				runItem(m, i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Key events go to the page's scripts (keydown and keypress, keyup on release). Soft keys open
	 * the menu and go back; the menu, then a popup page, an open option list and an app that paints
	 * its page itself take the other keys first; then keybinds, focus, paging and FIRE.
	 */
	public void handleKey(int keyCode, int mode) {
		PageDocument d = getCurrentPage();
		if (d != null && d.script != null && menuDoc == null && popup == null) {
			int src = d.focusedNode > 0 ? d.focusedNode : rootOf(d);
			d.queueDispatch(mode == 1 ? 22 : 21, src, keyCode);
			if (mode != 1) {
				d.queueDispatch(20, src, keyCode);
			}
		}
		if (mode == 1) {
			return;
		}
		if (mode == 2) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		int action = canvas.getGameAction(keyCode);
		ScriptElement p = d == null ? null : providerOf(d);
		int select = d != null && d.dom != null ? d.getFocusedSelect() : -1;
		if (keyCode == Main.softKeyLeft) {
			if (menuDoc == null) {
				showMenu();
			} else {
				menuDoc = null;
			}
		} else if (keyCode == Main.softKeyRight || keyCode == Main.keyCodeBack) {
			if (menuDoc != null) {
				menuDoc = null;
			} else if (popup != null) {
				popup = null;
			} else if (select > 0) {
				pick(d, select, -1);
			} else {
				back();
			}
		} else if (menuDoc != null) {
			menuKey(action);
		} else if (popup != null) {
			pageKey(popup, action, height / 2 - barHeight());
		} else if (select > 0) {
			optionKey(d, select, action);
		} else if (p != null && (p.version & 256) != 0 && !p.isEnabled(keyCode)) {
			// the app that paints its page itself took the key
		} else if (!runKeybind(d, keyCode) && d != null) {
			pageKey(d, action, height - 2 * barHeight());
		}
		canvas.repaint();
	}

	private void pageKey(PageDocument d, int action, int viewH) {
		if (d.nodes == null) {
			return;
		}
		if (action == Canvas.UP || action == Canvas.DOWN) {
			moveFocus(d, action == Canvas.DOWN, viewH);
		} else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			scroll(d, action == Canvas.RIGHT ? viewH : -viewH, viewH);
		} else if (action == Canvas.FIRE) {
			fire(d);
		}
	}

	private void scroll(PageDocument d, int delta, int viewH) {
		int max = pageHeight(d) - viewH;
		int y = Math.max(0, Math.min(max, d.pageOffsetX + delta));
		d.pageOffsetX = d.pageOffsetY = y;
	}

	/** Focus goes to the next focusable element; far away or missing, the page scrolls instead. */
	private void moveFocus(PageDocument d, boolean down, int viewH) {
		byte[] n = d.nodes;
		int r = d.getCurrentNode();
		if (r < 0) {
			return;
		}
		int rec = d.focusedNode > 0 ? LayoutEngine.findElementByOffset(n, r, d.focusedNode) : -1;
		int top = d.pageOffsetX;
		// A focus that paging or an anchor jump left out of the view: the move goes on from the view
		boolean off = rec > 0 && (bottom(n, rec) <= top || BinaryCodec.readInt(n, rec + 26) >= top + viewH);
		int next = rec > 0 && !off ? PageDocument.findNeighbor(d, rec, down, false) : -1;
		if ((rec <= 0 && down || off) && (next = d.findFirstFocusable(r)) > 0) {
			int k = LayoutEngine.findElementByOffset(n, r, next);
			// down takes the first element that starts in the view or below it, up the last that starts above its end
			for (next = -1; k > 0 && BinaryCodec.readInt(n, k + 26) < top + (down ? 0 : viewH);
				k = PageDocument.findNeighbor(d, k, true, false)) {
				next = k;
			}
			next = down ? k : next;
		}
		int y = next > 0 ? BinaryCodec.readInt(n, next + 26) : 0;
		int h = next > 0 ? bottom(n, next) - y : 0;
		if (next <= 0 || (down ? y > top + viewH + viewH / 2 : y + h < top - viewH / 2)) {
			scroll(d, down ? viewH / 2 : -viewH / 2, viewH);
			return;
		}
		dirty = false;
		d.focusedNode = BinaryCodec.readInt(n, next + 12);
		if (y < top) {
			scroll(d, y - top, viewH);
		} else if (y + h > top + viewH) {
			scroll(d, y + h - top - viewH, viewH);
		}
		d.queueDispatch(18, d.focusedNode, 0);
	}

	/** Lower edge of an element's laid-out content: a link's own record has height 0, its text lies in its subtree. */
	private static int bottom(byte[] n, int rec) {
		int b = 0;
		for (int i = rec, end = rec + BinaryTreeUtil.getSubtreeSize(n, rec, 4), len; i < end && (len = BinaryCodec.readInt(n, i)) > 0; i += len) {
			b = Math.max(b, BinaryCodec.readInt(n, i + 26) + BinaryCodec.readInt(n, i + 34));
		}
		return b;
	}

	/** FIRE: the app of the page gets "do" elements and select, or else the element is activated. */
	private void fire(PageDocument d) {
		int f = d.focusedNode;
		ScriptElement p = providerOf(d);
		if (p != null) {
			if (f > 0 && ByteXmlDocument.findChild(d.dom.data, f, "do", false) > 0) {
				p.detach(d, f);
				return;
			}
			if (!p.attach(d, 20)) {
				return;
			}
		}
		if (f > 0) {
			byte[] x = d.dom.data;
			String tag = ByteXmlDocument.readNode(x, f, null);
			if ((BinaryCodec.readInt(x, f + 12) & 8) != 0) {
				d.queueDispatch(12, f, 0);
			}
			if ("a".equals(tag)) {
				d.markFocused(f);
			}
			if ("input".equals(tag) || "select".equals(tag) || "textarea".equals(tag)) {
				control(d, x, f, tag);
			} else {
				runEvent(d, f);
			}
		}
	}

	/**
	 * FIRE on a form control: a text, password or textarea field opens a TextBox, a check box
	 * toggles, a radio button is chosen in its group, a select opens its option list (root DOM flag
	 * 0x8000, cursor flag 256 on the chosen option) and a submit button sends its form.
	 */
	private void control(PageDocument d, byte[] x, int f, String tag) {
		String type = ByteXmlDocument.getChildValue(x, f, "type", false);
		type = type == null ? "text" : type.toLowerCase();
		String name = ByteXmlDocument.getChildValue(x, f, "name", false);
		int flags = BinaryCodec.readInt(x, f + 12);
		if ("select".equals(tag)) {
			Object v = d.getAttribute(name);
			String value = v instanceof Vector && ((Vector) v).size() > 0 ? (String) ((Vector) v).elementAt(0) : null;
			int end = f + BinaryTreeUtil.getSubtreeSize(x, f, 4);
			int cur = ByteXmlDocument.findSibling(x, f, "option", false, 0);
			for (int o = cur; o > 0 && o < end; o = ByteXmlDocument.findSibling(x, o, "option", false, 0)) {
				BinaryCodec.putInt(x, o + 12, BinaryCodec.readInt(x, o + 12) & ~256);
				if (value != null && value.equals(ByteXmlDocument.getChildValue(x, o, "value", false))) {
					cur = o;
				}
			}
			if (cur > 0 && cur < end) {
				BinaryCodec.putInt(x, cur + 12, BinaryCodec.readInt(x, cur + 12) | 256);
				BinaryCodec.putInt(x, 12, BinaryCodec.readInt(x, 12) | 0x8000);
			}
		} else if ("checkbox".equals(type) || "radio".equals(type)) {
			for (int i = 0, len; "radio".equals(type) && i < x.length - 4 && (len = BinaryCodec.readInt(x, i)) > 0; i += len) {
				if (name != null && ByteXmlDocument.nameEquals(x, i, "input") && name.equals(ByteXmlDocument.getChildValue(x, i, "name", false))) {
					BinaryCodec.putInt(x, i + 12, BinaryCodec.readInt(x, i + 12) & ~0x200);
				}
			}
			BinaryCodec.putInt(x, f + 12, "radio".equals(type) ? flags | 0x200 : flags ^ 0x200);
			d.collectInput(f);
			d.queueDispatch(26, f, 0);
		} else if ("submit".equals(type) || "image".equals(type)) {
			submit(d, x, f);
		} else if ("textarea".equals(tag) || "text".equals(type) || "password".equals(type)) {
			Object v = d.getAttribute(name);
			textBox(name, v instanceof String ? (String) v : "", "password".equals(type) ? TextField.PASSWORD : TextField.ANY, d, f);
		}
	}

	/** The open option list: UP and DOWN move the cursor, FIRE picks the option under it. */
	private void optionKey(PageDocument d, int select, int action) {
		byte[] x = d.dom.data;
		int end = select + BinaryTreeUtil.getSubtreeSize(x, select, 4);
		int prev = -1, cur = -1, next = -1;
		for (int o = ByteXmlDocument.findSibling(x, select, "option", false, 0); o > 0 && o < end;
			o = ByteXmlDocument.findSibling(x, o, "option", false, 0)) {
			if (cur < 0 && (BinaryCodec.readInt(x, o + 12) & 256) != 0) {
				cur = o;
			} else if (cur < 0) {
				prev = o;
			} else if (next < 0) {
				next = o;
			}
		}
		int to = action == Canvas.UP ? prev : action == Canvas.DOWN ? next : -1;
		if (to > 0) {
			BinaryCodec.putInt(x, cur + 12, BinaryCodec.readInt(x, cur + 12) & ~256);
			BinaryCodec.putInt(x, to + 12, BinaryCodec.readInt(x, to + 12) | 256);
		} else if (action == Canvas.FIRE) {
			pick(d, select, cur);
		}
	}

	/** Closes the option list; a picked option (flag 512) becomes the select's value and fires onchange. */
	private void pick(PageDocument d, int select, int option) {
		byte[] x = d.dom.data;
		BinaryCodec.putInt(x, 12, BinaryCodec.readInt(x, 12) & ~0x8000);
		if (option <= 0) {
			return;
		}
		int end = select + BinaryTreeUtil.getSubtreeSize(x, select, 4);
		for (int o = ByteXmlDocument.findSibling(x, select, "option", false, 0); o > 0 && o < end;
			o = ByteXmlDocument.findSibling(x, o, "option", false, 0)) {
			int f = BinaryCodec.readInt(x, o + 12);
			BinaryCodec.putInt(x, o + 12, o == option ? f | 768 : f & ~768);
		}
		String v = ByteXmlDocument.getChildValue(x, option, "value", false);
		Vector value = new Vector();
		value.addElement(v != null ? v : "");
		d.setAttribute(ByteXmlDocument.getChildValue(x, select, "name", false), value);
		d.queueDispatch(26, select, 0);
	}

	/**
	 * Sends the form of a submit button by its method: the named fields with their page variables,
	 * checked boxes and radio buttons, and the button itself. A user and a password are saved first
	 * (event 1005).
	 */
	private void submit(PageDocument d, byte[] x, int button) {
		int form = button;
		while (form > 0 && !ByteXmlDocument.nameEquals(x, form, "form")) {
			form = BinaryTreeUtil.getPreviousOffset(x, form, 8);
		}
		if (form <= 0) {
			return;
		}
		StringBuffer q = new StringBuffer();
		int end = form + BinaryTreeUtil.getSubtreeSize(x, form, 4);
		for (int i = form, len; i < end && (len = BinaryCodec.readInt(x, i)) > 0; i += len) {
			String tag = ByteXmlDocument.readNode(x, i, null);
			String name = ByteXmlDocument.getChildValue(x, i, "name", false);
			String type = ByteXmlDocument.getChildValue(x, i, "type", false);
			String value = ByteXmlDocument.getChildValue(x, i, "value", false);
			if (name == null || !"input".equals(tag) && !"select".equals(tag) && !"textarea".equals(tag)) {
				continue;
			}
			Object v = null;
			if ("checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type)) {
				v = (BinaryCodec.readInt(x, i + 12) & 0x200) == 0 ? null : value != null ? value : "on";
			} else if ("submit".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type)) {
				v = i == button ? value : null;
			} else if (!"button".equalsIgnoreCase(type) && !"reset".equalsIgnoreCase(type)) {
				v = d.getAttribute(name);
			}
			for (int k = 0; v != null && k < (v instanceof Vector ? ((Vector) v).size() : 1); k++) {
				q.append(q.length() > 0 ? "&" : "").append(UrlUtils.urlEncode(name, true)).append('=')
					.append(UrlUtils.urlEncode((String) (v instanceof Vector ? ((Vector) v).elementAt(k) : v), true));
			}
		}
		d.handleEvent(new int[] { 1005, 0, 0 });
		boolean post = "post".equalsIgnoreCase(ByteXmlDocument.getChildValue(x, form, "method", false));
		String action = ByteXmlDocument.getChildValue(x, form, "action", false);
		action = action != null ? action : d.url;
		send(d, post || action.indexOf('?') < 0 ? action : action.substring(0, action.indexOf('?')), q.toString(), post);
	}

	/**
	 * Pointer: a drag scrolls the page; a tap hits the menu, the option list, the app's own page,
	 * the chrome bars (an element with onclick, else the bottom bar's halves act as the soft keys),
	 * the scrollbar strip (pages up or down) or a page element, which is focused and fired.
	 */
	public void handlePointer(int x, int y, int type) {
		PageDocument d = getCurrentPage();
		ScriptElement p = d == null ? null : providerOf(d);
		int bar = barHeight();
		int viewH = height - 2 * bar;
		int select = d != null && d.dom != null ? d.getFocusedSelect() : -1;
		if (type == 10) {
			lastY = y;
		} else if (type == 12) {
			if (menuDoc == null && d != null && d.nodes != null) {
				scroll(d, lastY - y, viewH);
			}
			lastY = y;
		} else if (menuDoc != null) {
			menuTap(x, y);
		} else if (select > 0) {
			// A tap on an option picks it, a tap beside the list closes it
			int[] hit = { x - 4, y - bar - viewH / 4, -1 };
			UiPainter.drawOptionList(probe(), width - 8, viewH / 2, d.dom.data, select, hit);
			pick(d, select, hit[2]);
		} else if (y < bar || y >= height - bar) {
			int i = y < bar ? 1 : d != null && d.getAttribute("doc.loading.msg") != null ? 3 : 2;
			PageDocument c = chromeOf(d, i);
			int[] hit = { x, y < bar ? y : y - height + bar, -1 };
			if (c != null) {
				UiPainter.drawLayout(probe(), width, bar, c.dom.data, c.chromeNodes[i], null, hit);
			}
			if (hit[2] > 0 && ByteXmlDocument.findChild(c.dom.data, hit[2], "onclick", false) > 0) {
				c.queueDispatch(12, hit[2], 0);
			} else if (y >= bar) {
				handleKey(x < width / 2 ? Main.softKeyLeft : Main.softKeyRight, 0);
			}
		} else if (p != null && (p.version & 256) != 0) {
			p.isHit(x, y);
		} else if (d != null && d.nodes != null && x >= width - sideMargin) {
			scroll(d, y < bar + viewH / 2 ? -viewH : viewH, viewH);
		} else if (d != null && d.nodes != null) {
			int r = d.getCurrentNode();
			int rec = LayoutEngine.findHitElement(d.nodes, r, x, y - bar + d.pageOffsetX, d.pageOffsetX + viewH);
			while (rec > r && (BinaryCodec.readIntBigEndian(d.nodes, rec + 16) & 0x2000) == 0) {
				rec = BinaryTreeUtil.getPreviousOffset(d.nodes, rec, 8);
			}
			if (rec > r) {
				d.focusedNode = BinaryCodec.readInt(d.nodes, rec + 12);
				fire(d);
			}
		}
		canvas.repaint();
	}

	/* ---------------- script API ---------------- */

	/** Every member name is a method of this object (the VM looks the name up, then calls it). */
	public TypedValue getOrSetMember(String name, int op, TypedValue value) {
		value.setToken(this);
		return value;
	}

	/**
	 * browser.back(), forward, reload, stop, home, nextWindow, closeWindow, enterUrl, find (text in
	 * the page), copy(mode) (page text to the clipboard: 1 all, 2 visible, 0 the focused element's,
	 * 4 the focused link's URL), nextPage, openExternal (the focused link or the page in the
	 * platform's browser), closePopup, fullScreen and exit.
	 */
	public TypedValue invokeMethod(String name, TypedValue[] args, int offset, int count, ExecutionState state) {
		PageDocument d = getCurrentPage();
		String url = d == null || d.dom == null ? null : linkUrl(d);
		if ("back".equals(name)) {
			back();
		} else if ("forward".equals(name)) {
			forward();
		} else if ("reload".equals(name)) {
			reload();
		} else if ("stop".equals(name)) {
			stop();
		} else if ("home".equals(name)) {
			showHome();
		} else if ("nextWindow".equals(name)) {
			for (int i = 1; i <= slots.length; i++) {
				if (slots[(current + i) % slots.length] != null) {
					activateTab((current + i) % slots.length);
					break;
				}
			}
		} else if ("closeWindow".equals(name)) {
			closePage(current);
		} else if ("enterUrl".equals(name)) {
			textBox("Адрес", d != null && d.url.startsWith("http") ? d.url : "http://", TextField.URL, null, 0);
		} else if ("find".equals(name) && d != null && d.nodes != null) {
			textBox("Найти", "", TextField.ANY, d, 0);
		} else if ("copy".equals(name) && d != null && d.nodes != null) {
			int mode = args[offset].intValue;
			clipboard = mode == 4 && url != null ? url : PageDocument.extractText(d, mode, height - 2 * barHeight());
		} else if ("nextPage".equals(name) && d != null && d.getAttribute("doc.next.url") != null) {
			load((String) d.getAttribute("doc.next.url"), null, current, 0, null, false);
		} else if ("openExternal".equals(name) && d != null) {
			openExternal(url != null ? url : d.url);
		} else if ("closePopup".equals(name)) {
			popup = null;
		} else if ("fullScreen".equals(name)) {
			fullScreen = !fullScreen;
		} else if ("exit".equals(name)) {
			Main.instance.exit();
		}
		needPaint = true;
		return null;
	}

	/** Shows a TextBox for a field (node > 0) or the find text (node 0) of d, or for the URL (d null). */
	private void textBox(String title, String text, int constraints, PageDocument d, int node) {
		TextBox box = new TextBox(title, text, Math.max(1024, text.length()), constraints);
		box.addCommand(new Command("OK", Command.OK, 1));
		box.addCommand(new Command("Отмена", Command.CANCEL, 2));
		box.setCommandListener(this);
		boxDoc = d;
		boxNode = node;
		Main.display.setCurrent(box);
	}

	/**
	 * OK of the TextBox: a field takes the text as its page variable and fires onchange, the find
	 * text is searched (window.searchText), a typed URL loads in the current window (an empty one
	 * does nothing).
	 */
	public void commandAction(Command c, Displayable s) {
		String text = ((TextBox) s).getString();
		PageDocument d = boxDoc;
		boxDoc = null;
		Main.display.setCurrent(canvas);
		if (c.getCommandType() != Command.OK) {
			return;
		}
		if (d != null && boxNode > 0) {
			d.setAttribute(ByteXmlDocument.getChildValue(d.dom.data, boxNode, "name", false), text);
			d.queueDispatch(26, boxNode, 0);
		} else if (d != null) {
			d.invokeMethod("searchText", new TypedValue[] { new TypedValue(text) }, 0, 1, null);
		} else if ((text = text.trim()).length() > 0) {
			text = text.indexOf("://") < 0 ? "http://" + text : text;
			String host = UrlUtils.getHost(text);
			// http and https need a host; file:/// and the like have none
			if (host != null && !(text.startsWith("http") && (host.length() == 0 || "/:?#".indexOf(host.charAt(0)) >= 0))) {
				openUrl(text, false, false);
			}
		}
		needPaint = true;
	}
}
