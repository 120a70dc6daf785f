/*
 * Drives a browser started through Emulator and checks what it shows: the start-up archive and
 * home page, opening, switching and closing windows by loadId, back, forward, reload, stop and
 * home, the app links on the home page, and the history list across a restart. Each test gets its
 * own browser from Emulator.browser() and reads state through getCurrentPage(). Pages are compared
 * by identity, which tells a reused PageDocument from a newly loaded one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bookmark.BookmarkMgr;
import midlet.Main;

import org.junit.Test;

/**
 * The browser as Main starts it in MicroEmulator: start-up, windows, window history, the apps'
 * pages and the history list.
 */
public class ActinScreenTest {

	@Test
	public void startStoresUpdateLoadsArchiveAndShowsHome() throws Exception {
		ActinScreen b = Emulator.browser();
		assertNotNull(UrlStreams.readAllBytes("rms:///update.har"));
		// Exactly one lookup source is expected after start, and the root node points inside the
		// stored update archive, so home.html is read from that archive.
		assertEquals(1, b.lookups.length);
		assertEquals("rms:///update.har[|har|]/home.html", b.rootNode);
		PageDocument home = b.getCurrentPage();
		assertEquals(b.rootNode, home.url);
		assertEquals("Начало", home.getTitle());
		// the archive answers a URL the server does not have
		assertEquals("Cached", Emulator.open(b, Emulator.base + "cached.html").getTitle());
		// the next start skips the update check
		int requests = Emulator.updateRequests;
		// downloadUpdate(true) must return false and leave the server's request counter unchanged,
		// which is how the test sees that no update request was made.
		assertFalse(Main.downloadUpdate(true));
		assertEquals(requests, Emulator.updateRequests);
	}

	@Test
	public void windowsOpenSwitchAndClose() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument a = Emulator.open(b, Emulator.base + "a.html");
		// Judged by the asserts, openUrl with (true, true) opens w in a new window and brings it
		// to the front with a loadId of its own, while (true, false) below opens bg but leaves w
		// current.
		b.openUrl(Emulator.base + "w.html", true, true);
		PageDocument w = b.getCurrentPage();
		assertTrue(w.url.endsWith("w.html"));
		assertTrue(w.loadId != a.loadId);
		b.openUrl(Emulator.base + "bg.html", true, false);
		assertSame(w, b.getCurrentPage());
		// Cycles with nextWindow until the background page is current, capped at 8 steps so a
		// missing window ends the loop instead of hanging; the loadId assert then fails.
		for (int i = 0; i < 8 && !b.getCurrentPage().url.endsWith("bg.html"); i++) {
			b.invokeMethod("nextWindow", null, 0, 0, null);
		}
		PageDocument bg = b.getCurrentPage();
		assertTrue(bg.loadId != a.loadId && bg.loadId != w.loadId);
		b.activateTab(a.loadId);
		assertSame(a, b.getCurrentPage());
		b.activateTab(bg.loadId);
		// Once a loadId is closed it no longer activates anything, so a second activateTab for it
		// leaves another page current.
		b.closePage(bg.loadId);
		assertNotSame(bg, b.getCurrentPage());
		b.activateTab(bg.loadId);
		assertNotSame(bg, b.getCurrentPage());
		b.closePage(w.loadId);
	}

	@Test
	public void backForwardReloadStopHome() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument first = Emulator.open(b, Emulator.base + "first.html");
		PageDocument second = Emulator.open(b, Emulator.base + "second.html");
		b.invokeMethod("back", null, 0, 0, null);
		assertSame(first, b.getCurrentPage());
		b.invokeMethod("forward", null, 0, 0, null);
		assertSame(second, b.getCurrentPage());
		// reload builds a new PageDocument for the same URL instead of refreshing the old one; the
		// test waits for it to load before going back.
		b.reload();
		PageDocument again = b.getCurrentPage();
		assertNotSame(second, again);
		assertEquals(second.url, again.url);
		Emulator.waitFor(() -> Emulator.loaded(again));
		b.invokeMethod("back", null, 0, 0, null);
		assertSame(first, b.getCurrentPage());
		b.openUrl(Emulator.base + "slow.html", false, false);
		PageDocument slow = b.getCurrentPage();
		// Stopping a slow load marks the document finished with no nodes, and once the loading
		// message is cleared its title falls back to the URL.
		b.invokeMethod("stop", null, 0, 0, null);
		assertTrue(slow.isFinished());
		Emulator.waitFor(() -> slow.getAttribute("doc.loading.msg") == null);
		assertTrue(slow.nodes == null);
		assertEquals(slow.url, slow.getAttribute("doc.title"));
		b.invokeMethod("home", null, 0, 0, null);
		assertEquals(b.rootNode, b.getCurrentPage().url);
	}

	@Test
	public void appsOpenFromTheirLinksThroughTheirProviders() throws Exception {
		ActinScreen b = Emulator.browser();
		String[] names = { "bookmarker", "histkeeper", "clipkeeper", "vfsexplorer", "downloader" };
		for (int i = 0; i < names.length; i++) {
			PageDocument home = Emulator.open(b, b.rootNode);
			int link = Emulator.link(home, "actin://" + names[i]);
			assertTrue(names[i], link > 0);
			// Focusing the link by node index and sending the FIRE key code follows it as a user
			// would, instead of calling openUrl directly.
			home.focusedNode = link;
			b.handleKey(b.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE), 0);
			PageDocument page = b.getCurrentPage();
			Emulator.waitFor(() -> page.getAttribute("doc.loading.msg") == null);
			ScriptElement p = b.getProvider(names[i]);
			assertSame(names[i], page, p.window);
			// The provider's window must be the new page and its flags must hold the calling
			// page's loadId; closing the app page then makes home current again.
			assertEquals(home.loadId, p.flags);
			assertTrue(page.loadId != home.loadId);
			b.closePage(page.loadId);
			assertSame(home, b.getCurrentPage());
		}
	}

	@Test
	public void withEveryWindowInUseAnAppSharesThePageWindowAndOpensEntriesThere() throws Exception {
		ActinScreen b = Emulator.browser();
		String url = Emulator.base + "full.html";
		Emulator.open(b, url);
		// the home page fills the windows without adding to the history
		for (int i = 0; i < 8; i++) {
			// Eight openings of the root node in new background windows leave no window free for
			// the app below.
			b.openUrl(b.rootNode, true, false);
		}
		PageDocument list = Emulator.open(b, "actin://histkeeper");
		list.focusedNode = Emulator.link(list, url);
		b.handleKey(b.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE), 0);
		Emulator.waitFor(() -> Emulator.loaded(b.getCurrentPage()) && url.equals(b.getCurrentPage().url));
		// With no free window, the history entry opens in the list's own window, so the current
		// page keeps the list's loadId.
		assertEquals(list.loadId, b.getCurrentPage().loadId);
		// back from a folder of Закладки climbs one step a time, back to the page
		PageDocument page = b.getCurrentPage();
		((BookmarkMgr) b.getProvider("bookmarker")).bookmarkDb.data = HeadlessBrowser.data("<folder><folder title=\"F\"/></folder>");
		// Just above, the bookmark tree is replaced in memory by one empty folder F, so the root
		// list has exactly one folder link to follow.
		PageDocument root = Emulator.open(b, "actin://bookmarker");
		root.focusedNode = Emulator.link(root, "actin://bookmarker/");
		b.handleKey(b.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE), 0);
		PageDocument folder = HeadlessBrowser.next(b, root);
		// The right soft key steps back: the first press returns from folder F to the root list,
		// and the second returns from the root list to the page.
		b.handleKey(Main.softKeyRight, 0);
		HeadlessBrowser.next(b, folder);
		b.handleKey(Main.softKeyRight, 0);
		assertSame(page, b.getCurrentPage());
		// Closes window ids 0 to 7, so the windows this test filled do not carry into the next
		// test.
		for (int i = 0; i < 8; i++) {
			b.closePage(i);
		}
		Emulator.waitFor(() -> Emulator.loaded(b.getCurrentPage()));
	}

	@Test
	public void historyListsLoadedPagesAcrossRestart() throws Exception {
		ActinScreen b = Emulator.browser();
		String url = Emulator.base + "remembered.html";
		Emulator.open(b, url);
		PageDocument list = Emulator.open(b, "actin://histkeeper");
		assertTrue(Emulator.link(list, url) > 0);
		// restart(false) starts a new browser; the URL still being listed afterwards shows that
		// the history was stored and not only kept in memory.
		b = Emulator.restart(false);
		list = Emulator.open(b, "actin://histkeeper");
		assertTrue(Emulator.link(list, url) > 0);
	}
}
