package unnamed;

import static org.junit.Assert.*;
import static unnamed.HeadlessBrowser.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bookmark.BookmarkMgr;
import clip.ClipKeeper;
import history.HistoryKeeper;

public class HistoryClipTest {

	private ActinScreen b;
	private HistoryKeeper hk;
	private ClipKeeper ck;
	private PageDocument home;

	@Before
	public void setUp() throws Exception {
		b = start();
		hk = (HistoryKeeper)b.getProvider("histkeeper");
		ck = (ClipKeeper)b.getProvider("clipkeeper");
		// The history is emptied and refilled on every run, so tests that compare the whole
		// history XML see only these two visits plus their own.
		hk.historyDb.createFolder();
		b.pageLoadedWithUrl("One", "jar:///1.html");
		b.pageLoadedWithUrl("Two", "jar:///2.html");
		// The clip store's binary DOM is replaced directly, bypassing any dialog, so each test
		// starts with C1 and C2 in that order.
		ck.clipDb.data = data("<folder><item title=\"C1\" content=\"first clip\"/><item title=\"C2\" content=\"second\"/></folder>");
		// home is the page later "prev" or back actions must return to, compared by identity.
		home = open(b, b.rootNode);
	}

	@After
	public void closeWindows() throws Exception {
		// A test may end with a dialog open; closed() then waits until the browser canvas is
		// current again.
		UiBuilder.returnToMain();
		closed();
		// Windows opened by open_new or open_bg would otherwise carry into the next test; eight
		// closes cover every window these tests open.
		for (int i = 0; i < 8; i++) {
			b.closePage(i);
		}
	}

	static String xml(XmlDocument db) {
		return XmlParser.toXmlString(db.data, false);
	}

	@Test
	public void historyListsPagesNewestFirstAndOpensThem() throws Exception {
		PageDocument page = open(b, "actin://histkeeper");
		int[] a = ByteXmlDocument.xpathSelectIndices(page.dom.data, 0, "//a");
		assertEquals("Two", ByteXmlDocument.getText(page.dom.data, a[0]));
		assertEquals("One", ByteXmlDocument.getText(page.dom.data, a[1]));
		// open_bg opens the entry in another window but leaves the history list current;
		// nextWindow then reaches it.
		menu(focus(page, "One"), hk, "open_bg");
		assertSame(page, b.getCurrentPage());
		b.invokeMethod("nextWindow", null, 0, 0, null);
		assertEquals("jar:///1.html", b.getCurrentPage().url);
		b.activateTab(page.loadId);
		menu(page, hk, "open_ext");
		assertSame(page, b.getCurrentPage());
		// open_new both opens a new window and switches to it, so its loadId differs from the
		// list's.
		menu(page, hk, "open_new");
		assertEquals("jar:///1.html", b.getCurrentPage().url);
		assertTrue(b.getCurrentPage().loadId != page.loadId);
		b.activateTab(page.loadId);
		menu(focus(page, "Two"), hk, "open");
		assertEquals("jar:///2.html", b.getCurrentPage().url);
		// Plain "open" replaces the list in the window it came from, which is the home window.
		assertEquals(home.loadId, b.getCurrentPage().loadId);
		page = open(b, "actin://histkeeper");
		// attach with 20 opens the focused entry like "open" and returns false.
		assertFalse(hk.attach(focus(page, "One"), 20));
		assertEquals("jar:///1.html", b.getCurrentPage().url);
		assertEquals(home.loadId, b.getCurrentPage().loadId);
	}

	@Test
	public void saveEntryAsBookmarkAndOpenBookmarks() throws Exception {
		PageDocument page = open(b, "actin://histkeeper");
		menu(focus(page, "One"), hk, "save_bk");
		assertEquals("actin://bookmarker", b.getCurrentPage().url);
		XmlDocument stored = new XmlDocument("rms:///BOOKMARK");
		stored.load();
		int first = BinaryTreeUtil.getNextOffset(stored.data, 0, 4);
		assertEquals("One", ByteXmlDocument.getChildValue(stored.data, first, "title", false));
		assertEquals("jar:///1.html", ByteXmlDocument.getChildValue(stored.data, first, "url", false));
		assertEquals(xml(((BookmarkMgr)b.getProvider("bookmarker")).bookmarkDb), xml(stored));
		b.activateTab(page.loadId);
		menu(page, hk, "bk_mgr");
		assertEquals("actin://bookmarker", b.getCurrentPage().url);
	}

	@Test
	public void deleteOneEntryEvenUntitledThenAllThenBack() throws Exception {
		// The untitled entry is inserted at index 0, so it is the first link and the dialog's
		// first string item is its empty title.
		hk.historyDb.insertNode("item", new String[][] { { "title", "url" }, { "", "jar:///3.html" } }, 0, 0);
		PageDocument page = open(b, "actin://histkeeper");
		page.focusedNode = find(page, "//a");
		menu(page, hk, "del");
		UiBuilder u = dialog();
		assertEquals("", text(0));
		command(u, "ok");
		page = next(b, page);
		assertEquals("<folder><item title=\"Two\" url=\"jar:///2.html\"/><item title=\"One\" url=\"jar:///1.html\"/></folder>", xml(hk.historyDb));
		menu(page, hk, "del_all");
		command(dialog(), "ok");
		page = next(b, page);
		assertEquals("<folder/>", xml(hk.historyDb));
		menu(page, hk, "prev");
		assertSame(home, b.getCurrentPage());
	}

	@Test
	public void deleteRemovesTheChosenEntryWhenHistoryGrowsUnderTheListAndItsDialog() throws Exception {
		b.pageLoadedWithUrl("One", "jar:///1.html");
		PageDocument page = open(b, "actin://histkeeper");
		b.pageLoadedWithUrl("Three", "jar:///3.html");
		// the older of two visits of a page
		page.focusedNode = ByteXmlDocument.xpathSelectIndices(page.dom.data, 0, "//a")[2];
		menu(page, hk, "del");
		UiBuilder u = dialog();
		// Four arrives while the dialog is open; the result still keeps Four, Three, One, Two.
		b.pageLoadedWithUrl("Four", "jar:///4.html");
		command(u, "ok");
		next(b, page);
		assertEquals("<folder><item title=\"Four\" url=\"jar:///4.html\"/><item title=\"Three\" url=\"jar:///3.html\"/>"
			+ "<item title=\"One\" url=\"jar:///1.html\"/><item title=\"Two\" url=\"jar:///2.html\"/></folder>", xml(hk.historyDb));
	}

	@Test
	public void backOnTheOlderOfTwoHistoryListsReturnsToTheWindowItCameFrom() throws Exception {
		PageDocument older = open(b, "actin://histkeeper");
		menu(focus(older, "One"), hk, "open_new");
		PageDocument newer = open(b, "actin://histkeeper");
		assertTrue(newer.loadId != older.loadId);
		b.activateTab(older.loadId);
		// attach with 30 on the older list goes back to home in that window, while the newer list
		// stays in its own window.
		hk.attach(older, 30);
		assertSame(home, b.getCurrentPage());
		b.activateTab(newer.loadId);
		assertSame(newer, b.getCurrentPage());
	}

	@Test
	public void newClipThenViewAndEditIt() throws Exception {
		PageDocument page = open(b, "actin://clipkeeper");
		menu(page, ck, "new");
		UiBuilder u = dialog();
		update(u, "t", "string", "N");
		update(u, "c", "string", "note");
		command(u, "ok");
		closed();
		page = next(b, page);
		// Activating a clip opens its edit dialog prefilled with that clip's title and content.
		assertFalse(ck.attach(focus(page, "C1"), 20));
		u = dialog();
		assertEquals("C1", query(u, "t", "string"));
		assertEquals("first clip", query(u, "c", "string"));
		update(u, "c", "string", "changed");
		command(u, "ok");
		next(b, page);
		// The new clip goes first; the edited clip keeps its place.
		assertEquals("<folder><item title=\"N\" content=\"note\"/><item title=\"C1\" content=\"changed\"/>"
			+ "<item title=\"C2\" content=\"second\"/></folder>", xml(ck.clipDb));
	}

	@Test
	public void copyClipAndPasteTheClipboard() throws Exception {
		PageDocument page = open(b, "actin://clipkeeper");
		menu(focus(page, "C2"), ck, "cp");
		assertEquals("second", b.clipboard);
		b.clipboard = "text selected on a page, longer than a title";
		menu(page, ck, "paste");
		PageDocument old = page;
		page = next(b, page);
		// A pasted clip's title is the clipboard's first 25 characters: "text selected on a page,
		// " ends at the space after the comma.
		assertEquals("text selected on a page, ", ByteXmlDocument.getText(page.dom.data, find(page, "//a")));
		// the list from before the paste still copies its own row's text
		menu(focus(old, "C2"), ck, "cp");
		assertEquals("second", b.clipboard);
		String before = xml(ck.clipDb);
		// Pasting an empty clipboard and then a null one must change neither the stored clips nor
		// the current page.
		b.clipboard = new String();
		menu(page, ck, "paste");
		b.clipboard = null;
		menu(page, ck, "paste");
		assertEquals(before, xml(ck.clipDb));
		assertSame(page, b.getCurrentPage());
	}

	@Test
	public void deleteOneClipThenAllThenBack() throws Exception {
		PageDocument page = open(b, "actin://clipkeeper");
		menu(focus(page, "C1"), ck, "del");
		UiBuilder u = dialog();
		assertEquals("C1", text(0));
		command(u, "ok");
		page = next(b, page);
		assertEquals("<folder><item title=\"C2\" content=\"second\"/></folder>", xml(ck.clipDb));
		menu(page, ck, "del_all");
		command(dialog(), "ok");
		page = next(b, page);
		assertEquals("<folder/>", xml(ck.clipDb));
		menu(page, ck, "prev");
		assertSame(home, b.getCurrentPage());
	}

	@Test
	public void historyAndClipsSurviveRestart() throws Exception {
		hk.historyDb.save();
		b.clipboard = "kept";
		menu(open(b, "actin://clipkeeper"), ck, "paste");
		// A new HistoryKeeper and ClipKeeper load from storage on reset, so equal XML shows that
		// the saved history and the pasted clip persisted.
		HistoryKeeper history = new HistoryKeeper();
		history.reset();
		assertEquals(xml(hk.historyDb), xml(history.historyDb));
		ClipKeeper clips = new ClipKeeper();
		clips.reset();
		assertEquals(xml(ck.clipDb), xml(clips.clipDb));
		assertEquals("kept", ByteXmlDocument.getChildValue(clips.clipDb.data, BinaryTreeUtil.getNextOffset(clips.clipDb.data, 0, 4), "content", false));
	}
}
