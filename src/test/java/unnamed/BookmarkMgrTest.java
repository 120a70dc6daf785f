package unnamed;

import static org.junit.Assert.*;
import static unnamed.HeadlessBrowser.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bookmark.BookmarkMgr;
import history.HistoryKeeper;

public class BookmarkMgrTest {

	private ActinScreen b;
	private BookmarkMgr bm;
	private PageDocument home;

	/**
	 * Serializes the in-memory bookmark tree without pretty-printing, so asserts can compare exact
	 * XML text.
	 */
	String db() {
		return XmlParser.toXmlString(bm.bookmarkDb.data, false);
	}

	@Before
	public void setUp() throws Exception {
		b = start();
		bm = (BookmarkMgr)b.getProvider("bookmarker");
		// Setting the data in memory before opening the home page gives every test the same
		// starting tree, whatever an earlier run saved.
		bm.bookmarkDb.data = data("<folder><folder title=\"F\"><item title=\"In\" url=\"jar:///in.html\"/></folder>"
			+ "<item title=\"A\" url=\"jar:///a.html\"/></folder>");
		home = open(b, b.rootNode);
	}

	@After
	public void closeWindows() throws Exception {
		// The display is put back to the main screen first, so a dialog a test left open is
		// dismissed before its windows are closed.
		UiBuilder.returnToMain();
		closed();
		for (int i = 0; i < 8; i++) {
			b.closePage(i);
		}
	}

	@Test
	public void browseFoldersAndBackToTheCallingPage() throws Exception {
		PageDocument root = open(b, "actin://bookmarker");
		assertEquals("[F]", ByteXmlDocument.getText(root.dom.data, find(root, "//a[@class=fld]")));
		assertEquals("jar:///a.html", ByteXmlDocument.getChildValue(root.dom.data, find(root, "//a[@class=bk]"), "href", false));
		// With the value 20 on a focused folder link, attach returns false and the following next
		// yields that folder's page; with 30, a folder page climbs one level and the root list
		// leaves the app, so home becomes current again.
		assertFalse(bm.attach(focus(root, "[F]"), 20));
		PageDocument f = next(b, root);
		assertEquals("jar:///in.html", ByteXmlDocument.getChildValue(f.dom.data, find(f, "//a[@class=bk]"), "href", false));
		assertFalse(bm.attach(f, 30));
		PageDocument up = next(b, f);
		// The parent of folder F is the root list, which is addressed with id 0 in its URL.
		assertEquals("actin://bookmarker/?id=0", up.url);
		assertFalse(bm.attach(up, 30));
		assertSame(home, b.getCurrentPage());
	}

	@Test
	public void openHereInNewWindowInBackgroundAndExternally() throws Exception {
		PageDocument page = focus(open(b, "actin://bookmarker"), "A");
		menu(page, bm, "open_bg");
		assertSame(page, b.getCurrentPage());
		b.invokeMethod("nextWindow", null, 0, 0, null);
		assertEquals("jar:///a.html", b.getCurrentPage().url);
		b.activateTab(page.loadId);
		menu(page, bm, "open_ext");
		assertSame(page, b.getCurrentPage());
		menu(page, bm, "open_new");
		assertEquals("jar:///a.html", b.getCurrentPage().url);
		assertTrue(b.getCurrentPage().loadId != page.loadId);
		b.activateTab(page.loadId);
		menu(page, bm, "open");
		assertEquals("jar:///a.html", b.getCurrentPage().url);
		assertEquals(home.loadId, b.getCurrentPage().loadId);
	}

	@Test
	public void addBookmarkAndFolderThatSurviveRestart() throws Exception {
		PageDocument root = open(b, "actin://bookmarker");
		bm.attach(focus(root, "[F]"), 20);
		PageDocument f = next(b, root);
		// new_bk on a folder page adds into that folder; t and u are the title and URL fields, as
		// the edit test's queries show.
		menu(f, bm, "new_bk");
		UiBuilder u = dialog();
		update(u, "t", "string", "New");
		update(u, "u", "string", "jar:///new.html");
		command(u, "ok");
		closed();
		// next returns the list the action reloaded, so f is replaced before its new entry is
		// focused.
		f = next(b, f);
		assertEquals("jar:///new.html", ByteXmlDocument.getChildValue(f.dom.data, focus(f, "New").focusedNode, "href", false));
		// a new folder named as the one on screen goes into it, and the page stays on the outer one
		menu(f, bm, "new_fld");
		u = dialog();
		update(u, "t", "string", "F");
		command(u, "ok");
		focus(f = next(b, f), "[F]");
		assertEquals("<folder><folder title=\"F\"><item title=\"In\" url=\"jar:///in.html\"/><item title=\"New\" url=\"jar:///new.html\"/>"
			+ "<folder title=\"F\"/></folder><item title=\"A\" url=\"jar:///a.html\"/></folder>", db());
		// A new BookmarkMgr after reset reads only what was saved, so equal XML shows that every
		// change reached storage.
		BookmarkMgr restarted = new BookmarkMgr();
		restarted.reset();
		assertEquals(db(), XmlParser.toXmlString(restarted.bookmarkDb.data, false));
		// renamed on another list, the folder keeps its page, though the inner one has its old title
		menu(focus(open(b, "actin://bookmarker"), "[F]"), bm, "edit");
		u = dialog();
		update(u, "t", "string", "G");
		command(u, "ok");
		// f is the inner folder's page from before the rename; its new entry InG goes after the
		// inner F, inside the outer folder that was renamed to G.
		menu(f, bm, "new_bk");
		u = dialog();
		update(u, "t", "string", "InG");
		update(u, "u", "string", "g");
		command(u, "ok");
		assertTrue(db().endsWith("<folder title=\"F\"/><item title=\"InG\" url=\"g\"/></folder><item title=\"A\" url=\"jar:///a.html\"/></folder>"));
	}

	@Test
	public void editBookmarkAndFolder() throws Exception {
		PageDocument page = open(b, "actin://bookmarker");
		menu(focus(page, "A"), bm, "edit");
		UiBuilder u = dialog();
		// The edit dialog opens filled with the entry's current title and URL.
		assertEquals("A", query(u, "t", "string"));
		assertEquals("jar:///a.html", query(u, "u", "string"));
		update(u, "t", "string", "A2");
		command(u, "ok");
		page = next(b, page);
		menu(focus(page, "[F]"), bm, "edit");
		u = dialog();
		assertEquals("F", query(u, "t", "string"));
		update(u, "t", "string", "Folder");
		command(u, "ok");
		// a title of another length moves the entries, which stay the folder's own for a delete and an insert
		bm.attach(focus(page = next(b, page), "[Folder]"), 20);
		menu(focus(page = next(b, page), "In"), bm, "del");
		// Deleting asks for confirmation, which ok answers; the list is then reloaded with next
		// before the insert.
		command(dialog(), "ok");
		menu(page = next(b, page), bm, "new_bk");
		u = dialog();
		update(u, "t", "string", "New");
		update(u, "u", "string", "n");
		command(u, "ok");
		focus(next(b, page), "New");
		assertEquals("<folder><folder title=\"Folder\"><item title=\"New\" url=\"n\"/></folder>"
			+ "<item title=\"A2\" url=\"jar:///a.html\"/></folder>", db());
		BookmarkMgr restarted = new BookmarkMgr();
		restarted.reset();
		assertEquals(db(), XmlParser.toXmlString(restarted.bookmarkDb.data, false));
	}

	@Test
	public void deleteOneEntryThenAll() throws Exception {
		PageDocument page = open(b, "actin://bookmarker");
		menu(focus(page, "A"), bm, "del");
		UiBuilder u = dialog();
		// The confirmation dialog shows the entry's title as its first text item.
		assertEquals("A", text(0));
		command(u, "ok");
		page = next(b, page);
		assertEquals("<folder><folder title=\"F\"><item title=\"In\" url=\"jar:///in.html\"/></folder></folder>", db());
		// del_all leaves a bare root folder, and the reloaded page has no links at all, so find
		// returns a negative index.
		menu(page, bm, "del_all");
		command(dialog(), "ok");
		page = next(b, page);
		assertEquals("<folder/>", db());
		assertTrue(find(page, "//a") < 0);
	}

	@Test
	public void deleteFromAListLeftOpenWhileHistoryAddsABookmark() throws Exception {
		HistoryKeeper hk = (HistoryKeeper)b.getProvider("histkeeper");
		// pageLoadedWithUrl records a visit, so the history list has an entry H to bookmark.
		b.pageLoadedWithUrl("H", "jar:///h.html");
		PageDocument page = open(b, "actin://bookmarker");
		// save_bk from the history app adds H while the bookmark list stays open; deleting F from
		// that older list must still remove the folder and leave H placed before A.
		menu(focus(open(b, "actin://histkeeper"), "H"), hk, "save_bk");
		b.activateTab(page.loadId);
		menu(focus(page, "[F]"), bm, "del");
		command(dialog(), "ok");
		next(b, page);
		assertEquals("<folder><item title=\"H\" url=\"jar:///h.html\"/><item title=\"A\" url=\"jar:///a.html\"/></folder>", db());
	}

	/**
	 * Joins the title of every item in document order into one short string, such as 132, so a
	 * reordering can be checked in one assert.
	 */
	String titles() {
		String t = "";
		int[] a = ByteXmlDocument.xpathSelectIndices(bm.bookmarkDb.data, 0, "//item");
		for (int i = 0; i < a.length; i++) {
			t += ByteXmlDocument.getChildValue(bm.bookmarkDb.data, a[i], "title", false);
		}
		return t;
	}

	@Test
	public void moveUpDownTopBottom() throws Exception {
		// Worked through the moves: item_up on 3 gives 132, item_down on 1 gives 312, item_top on
		// 2 gives 231, and item_bottom on 2 gives 312 again.
		bm.bookmarkDb.data = data("<folder><item title=\"1\" url=\"u\"/><item title=\"2\" url=\"u\"/><item title=\"3\" url=\"u\"/></folder>");
		PageDocument page = open(b, "actin://bookmarker");
		menu(focus(page, "3"), bm, "item_up");
		page = next(b, page);
		assertEquals("132", titles());
		menu(focus(page, "1"), bm, "item_down");
		page = next(b, page);
		assertEquals("312", titles());
		menu(focus(page, "2"), bm, "item_top");
		page = next(b, page);
		assertEquals("231", titles());
		menu(focus(page, "2"), bm, "item_bottom");
		next(b, page);
		assertEquals("312", titles());
	}

	@Test
	public void copyEntryIntoAnotherFolder() throws Exception {
		PageDocument page = open(b, "actin://bookmarker");
		menu(focus(page, "A"), bm, "cp");
		UiBuilder u = dialog();
		// The target list has two choices; index 1 puts the copy at the front of folder F, while A
		// stays in the root.
		assertEquals("2", query(u, "f", "size"));
		update(u, "f", "selectedIndex", "1");
		command(u, "ok");
		next(b, page);
		assertEquals("<folder><folder title=\"F\"><item title=\"A\" url=\"jar:///a.html\"/><item title=\"In\" url=\"jar:///in.html\"/></folder>"
			+ "<item title=\"A\" url=\"jar:///a.html\"/></folder>", db());
	}

	@Test
	public void aFolderPageKeepsItsFolderAndEntriesWhenACopyIntoAnEarlierFolderMovesIt() throws Exception {
		// Both folders hold an item dup, so the stale work page must act on its own entry rather
		// than on the first match in news.
		bm.bookmarkDb.data = data("<folder><folder title=\"news\"><item title=\"dup\" url=\"u\"/></folder>"
			+ "<folder title=\"work\"><item title=\"dup\" url=\"u\"/><item title=\"only\" url=\"o\"/></folder></folder>");
		PageDocument root = open(b, "actin://bookmarker");
		bm.attach(focus(root, "[work]"), 20);
		PageDocument work = next(b, root);
		menu(focus(work, "only"), bm, "cp");
		UiBuilder u = dialog();
		// Index 1 copies into news, which comes before work in the tree, so the bytes of work's
		// records move.
		update(u, "f", "selectedIndex", "1");
		command(u, "ok");
		PageDocument shown = next(b, work);
		focus(shown, "only");
		// the list from before the copy reaches its own entry, not its twin in the earlier folder
		menu(focus(work, "dup"), bm, "del");
		command(dialog(), "ok");
		shown = next(b, shown);
		menu(shown, bm, "new_bk");
		u = dialog();
		update(u, "t", "string", "in2");
		update(u, "u", "string", "n");
		command(u, "ok");
		focus(next(b, shown), "in2");
		String stored = "<folder><folder title=\"news\"><item title=\"only\" url=\"o\"/><item title=\"dup\" url=\"u\"/></folder>"
			+ "<folder title=\"work\"><item title=\"only\" url=\"o\"/><item title=\"in2\" url=\"n\"/></folder></folder>";
		assertEquals(stored, db());
		// an offset inside a record does not become a parent
		int item = ByteXmlDocument.xpathSelectFirst(bm.bookmarkDb.data, 0, "//item");
		assertFalse(bm.bookmarkDb.insertNode("item", null, item + 4, -1));
		assertEquals(stored, db());
	}

	@Test
	public void exportToFileAndImportXmlAndBinary() throws Exception {
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		File xml = new File(dir, "apps1-bookmark.xml");
		File bin = new File(dir, "apps1-bookmark.bin");
		try {
			PageDocument page = open(b, "actin://bookmarker");
			menu(page, bm, "export_to_file");
			UiBuilder u = dialog();
			update(u, "f", "string", "file:///c/apps1-bookmark.xml");
			command(u, "ok");
			assertEquals("Сохранено", text(1));
			assertTrue(xml.length() > 0);
			// Writes a binary bookmark file: two ints, 0 and 1, then the title Bin, its URL and an
			// empty string; import_as_bookmark_hanghai2 reads it back as one entry.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(bin));
			out.writeInt(0);
			out.writeInt(1);
			out.writeUTF("Bin");
			out.writeUTF("jar:///bin.html");
			out.writeUTF("");
			out.close();
			UiBuilder.returnToMain();
			closed();
			// The tree is cleared and saved first, so the final XML holds only what the two
			// imports added: the exported tree, then Bin.
			bm.bookmarkDb.data = data("<folder/>");
			bm.bookmarkDb.save();
			ScriptElement fse = b.getProvider("vfsexplorer");
			page = open(b, "actin://vfsexplorer/?file=file:///c/");
			// files is a page built in memory with two file links and both import items, so focus
			// and menu can address them directly.
			PageDocument files = new PageDocument();
			files.dom = new ByteXmlDocument();
			files.dom.data = data("<html><a href=\"actin://vfsexplorer/?file=file:///c/apps1-bookmark.xml\">x</a>"
				+ "<a href=\"actin://vfsexplorer/?file=file:///c/apps1-bookmark.bin\">b</a>"
				+ "<xul><menu><item do=\"import_as_bookmark\"/><item do=\"import_as_bookmark_hanghai2\"/></menu></xul></html>");
			menu(focus(files, "x"), fse, "import_as_bookmark");
			assertEquals("Успешно.", shownText());
			menu(focus(files, "b"), fse, "import_as_bookmark_hanghai2");
			assertEquals("Успешно.", shownText());
			assertEquals("<folder><folder title=\"F\"><item title=\"In\" url=\"jar:///in.html\"/></folder>"
				+ "<item title=\"A\" url=\"jar:///a.html\"/><item title=\"Bin\" url=\"jar:///bin.html\" type=\"bookmark\"/></folder>", db());
		} finally {
			xml.delete();
			bin.delete();
		}
	}

	@Test
	public void watchBookmarkThenOpenWatchListAndSetting() throws Exception {
		// Seeds the watch list with entry B at duration 10 and time 5, giving the setting dialog
		// and the later save an existing entry.
		XmlDocument watch = new XmlDocument("rms:///ADDONS/BOOKMARK_REFRESH");
		watch.data = data("<folder><item name=\"B\" url=\"b\" duration=\"10\" time=\"5\"/></folder>");
		watch.save();
		bm.bookmarkDb.data = data("<folder><item title=\"A\" url=\"jar:///a.html\"/><item title=\"C\" url=\"c\"/></folder>");
		PageDocument page = open(b, "actin://bookmarker");
		menu(focus(page, "A"), bm, "add_to_bkr");
		assertEquals("Успешно!", shownText());
		menu(page, bm, "add_to_bkr");
		// Adding the same focused bookmark a second time is refused with a message instead of
		// making a duplicate.
		assertEquals("Уже есть эта закладка.", shownText());
		menu(page, bm, "bkr_control");
		assertEquals("A", ((javax.microedition.lcdui.List)shown()).getString(0));
		menu(page, bm, "bkr_setting");
		UiBuilder u = dialog();
		assertEquals("10", query(u, "d", "string"));
		update(u, "d", "string", "30");
		command(u, "ok");
		// one more watched bookmark keeps the interval saved for the others
		menu(focus(page, "C"), bm, "add_to_bkr");
		watch.load();
		// New entries go to the front: C has duration 10, A and B keep the 30 set in the dialog,
		// and B keeps its time of 5.
		assertEquals("<folder><item name=\"C\" url=\"c\" duration=\"10\" time=\"0\"/>"
			+ "<item name=\"A\" url=\"jar:///a.html\" duration=\"30\" time=\"0\"/>"
			+ "<item name=\"B\" url=\"b\" duration=\"30\" time=\"5\"/></folder>",
			XmlParser.toXmlString(watch.data, false));
	}

	@Test
	public void entriesWithoutHrefTitleOrUrlAreHandled() throws Exception {
		bm.bookmarkDb.data = data("<folder><folder title=\"F\"/><item url=\"jar:///u.html\"/></folder>");
		PageDocument page = open(b, "actin://bookmarker");
		// A focusedNode of -1 means nothing is focused: attach returns false, and open leaves the
		// same page current.
		page.focusedNode = -1;
		assertFalse(bm.attach(page, 20));
		menu(page, bm, "open");
		assertSame(page, b.getCurrentPage());
		page.focusedNode = find(page, "//a[@class=bk]");
		menu(page, bm, "edit");
		UiBuilder u = dialog();
		// An item without a title opens the edit dialog with an empty title field.
		assertEquals("", query(u, "t", "string"));
		UiBuilder.returnToMain();
		menu(page, bm, "del");
		assertEquals("", shownText());
		UiBuilder.returnToMain();
		closed();
		menu(focus(page, "[F]"), bm, "add_to_bkr");
		// After a 200 ms pause, the browser canvas must be the current display again.
		Thread.sleep(200);
		assertSame(midlet.Main.canvas, midlet.Main.display.getCurrent());
	}
}
