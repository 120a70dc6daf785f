package vfs;

import static org.junit.Assert.*;
import static unnamed.HeadlessBrowser.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import midlet.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bookmark.BookmarkMgr;
import unnamed.ActinScreen;
import unnamed.ByteXmlDocument;
import unnamed.PageDocument;
import unnamed.ScriptObject;
import unnamed.TypedValue;
import unnamed.UiBuilder;
import unnamed.XmlDocument;

/** The file explorer as the browser drives it, on MicroEmulator's file system (root c/). */
public class FileExplorerTest {

	/**
	 * This folder and URL are the same place: the emulator's filesystem/c directory is the root
	 * c/.
	 */
	static final File DIR = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/vfs-test");
	static final String URL = "file:///c/vfs-test/";

	private ActinScreen b;
	private FileSystemExplorer fse;
	private PageDocument home;

	static void write(String name, byte[] data) throws Exception {
		File f = new File(DIR, name);
		// Creates missing parent folders, so names such as "sub/x.txt" work.
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
	}

	static void remove(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted before their folder, because a folder must be empty to delete.
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			remove(in[i]);
		}
		f.delete();
	}

	/** The texts of the page's links, in order, joined by '|'. */
	static String links(PageDocument d) {
		int[] a = ByteXmlDocument.xpathSelectIndices(d.dom.data, 0, "//a");
		String s = "";
		for (int i = 0; i < a.length; i++) {
			s += (i > 0 ? "|" : "") + ByteXmlDocument.getText(d.dom.data, a[i]);
		}
		return s;
	}

	PageDocument list(String url) throws Exception {
		return open(b, "actin://vfsexplorer/?file=" + url);
	}

	/** Presses the command of the screen shown, as the user does. */
	static void press(Displayable s) throws Exception {
		// The listener and commands are reached by reflection, and only the first command is
		// pressed.
		Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
		m.setAccessible(true);
		Method c = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		c.setAccessible(true);
		((CommandListener) m.invoke(s, new Object[0])).commandAction((Command) ((Vector) c.invoke(s, new Object[0])).elementAt(0), s);
	}

	@Before
	public void setUp() throws Exception {
		b = start();
		fse = (FileSystemExplorer) b.getProvider("vfsexplorer");
		home = open(b, b.rootNode);
		// The tree is deleted and written again, so each test starts from the same files.
		remove(DIR);
		// 2500 zero bytes, which the details dialog shows as "2K".
		write("a.txt", new byte[2500]);
		write("sub/x.txt", "x".getBytes());
		write("sub/y.txt", "y".getBytes());
		// Stored as UTF-8, and the text viewer must show the same Cyrillic word.
		write("b.txt", "Привет".getBytes("UTF-8"));
	}

	@After
	public void tearDown() throws Exception {
		UiBuilder.returnToMain();
		closed();
		for (int i = 0; i < 8; i++) {
			b.closePage(i);
		}
		remove(DIR);
	}

	@Test
	public void browseRootsIntoAFolderUpAndClose() throws Exception {
		PageDocument roots = open(b, "actin://vfsexplorer");
		// The roots page lists exactly two roots, c/ and e/, each followed by two numbers and "M".
		assertTrue(links(roots), links(roots).matches("\\[c/\\] \\d+/\\d+M\\|\\[e/\\] \\d+/\\d+M"));
		// Focuses the first root by its link text, which is everything before the first '|'.
		assertTrue(fse.attach(focus(roots, links(roots).substring(0, links(roots).indexOf('|'))), 20));
		b.runEvent(roots, roots.focusedNode);
		PageDocument c = next(b, roots);
		assertEquals("actin://vfsexplorer/?file=file:///c/", c.url);
		PageDocument dir = list(URL);
		// The parent link comes first, then folders, then the two files in either order.
		assertTrue(links(dir), links(dir).matches("\\[\\.\\./\\]\\|\\[sub/\\]\\|(a.txt\\|b.txt|b.txt\\|a.txt)"));
		// After this call returns false, the browser's next page is the listing of c/, one level
		// up.
		assertFalse(fse.attach(dir, 30));
		assertEquals(c.url, next(b, dir).url);
		menu(c = b.getCurrentPage(), fse, "updir");
		roots = next(b, c);
		// Going up from c/ leads to the roots page, whose URL has an empty file parameter.
		assertEquals("actin://vfsexplorer/?file=", roots.url);
		menu(roots, fse, "close");
		assertSame(home, b.getCurrentPage());
	}

	@Test
	public void openFilesByType() throws Exception {
		write("p.html", "<html><head><title>P</title></head><body>page</body></html>".getBytes());
		BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", new File(DIR, "i.png"));
		write("s.wav", Files.readAllBytes(new File("samples/vfs/tone.wav").toPath()));
		write("m.mid", Files.readAllBytes(new File("samples/vfs/tune.mid").toPath()));
		write("x.dat", new byte[1]);
		PageDocument dir = list(URL);
		assertEquals("P", open(b, "actin://vfsexplorer/?file=" + URL + "p.html").getTitle());
		// back from the page shows the listing it was opened from
		b.goBack();
		// The listing object itself is current again, not a reloaded copy.
		assertSame(dir, b.getCurrentPage());
		b.openUrl("actin://vfsexplorer/?file=" + URL + "i.png", false, false);
		Displayable s = shown();
		assertTrue(s instanceof Canvas);
		// The canvas answers script calls, and the image width is read back as 7 pixels.
		assertEquals(7, ((ScriptObject) s).invokeMethod("getImageWidth", new TypedValue[] { new TypedValue(URL + "i.png") }, 0, 1, null).intValue);
		UiBuilder.returnToMain();
		closed();
		dir = list(URL);
		b.openUrl("actin://vfsexplorer/?file=" + URL + "b.txt", false, false);
		UiBuilder u = dialog();
		assertEquals("Привет", ((TextBox) Main.display.getCurrent()).getString());
		command(u, "back");
		closed();
		// Back on the listing after a file was shown goes up one level
		assertSame(dir, b.getCurrentPage());
		assertFalse(fse.attach(dir, 30));
		assertEquals("actin://vfsexplorer/?file=file:///c/", next(b, dir).url);
		list(URL);
		// The .wav needs an audio line of the host; the .mid plays without one
		boolean line = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, null));
		// Without a Clip line the loop starts at 1 and tests only the .mid file.
		for (int i = line ? 0 : 1; i < 2; i++) {
			b.openUrl("actin://vfsexplorer/?file=" + URL + (i == 0 ? "s.wav" : "m.mid"), false, false);
			s = shown();
			assertEquals("Аудио", s.getTitle());
			Player p = FileSystemExplorer.getPlayer(fse);
			assertEquals(Player.STARTED, p.getState());
			// Pressing the screen's only command stops playback, and the explorer then holds no
			// player.
			press(s);
			closed();
			assertNull(FileSystemExplorer.getPlayer(fse));
		}
		// A new playback closes the one still playing
		b.openUrl("actin://vfsexplorer/?file=" + URL + "m.mid", false, false);
		shown();
		Player first = FileSystemExplorer.getPlayer(fse);
		b.openUrl("actin://vfsexplorer/?file=" + URL + "m.mid", false, false);
		press(shown());
		assertEquals(Player.CLOSED, first.getState());
		b.openUrl("actin://vfsexplorer/?file=" + URL + "x.dat", false, false);
		// A file with an unknown extension shows a message instead of opening.
		assertEquals("Неизвестный тип файлов.", shownText());
	}

	@Test
	public void newFolderRenameDeleteAndRefusals() throws Exception {
		PageDocument dir = list(URL);
		menu(dir, fse, "mkdir");
		UiBuilder u = dialog();
		update(u, "f", "string", "new");
		command(u, "ok");
		closed();
		dir = next(b, dir);
		// The folder created from the dialog exists on disk.
		assertTrue(new File(DIR, "new").isDirectory());
		menu(focus(dir, "a.txt"), fse, "rename");
		u = dialog();
		// The rename dialog starts filled with the current name.
		assertEquals("a.txt", query(u, "f", "string"));
		update(u, "f", "string", "c.txt");
		command(u, "ok");
		closed();
		dir = next(b, dir);
		menu(focus(dir, "c.txt"), fse, "delete");
		u = dialog();
		// The delete dialog shows the file's full URL.
		assertEquals(URL + "c.txt", text(0));
		command(u, "ok");
		closed();
		dir = next(b, dir);
		// sub still holds x.txt and y.txt, so a folder is deleted together with its contents.
		menu(focus(dir, "[sub/]"), fse, "delete");
		command(dialog(), "ok");
		closed();
		dir = next(b, dir);
		assertEquals("[../]|[new/]|b.txt", links(dir));
		assertFalse(new File(DIR, "sub").exists());
		menu(focus(dir, "[../]"), fse, "delete");
		assertEquals("Не удается удалить", shownText());
		// Focus is still on the parent link, so the rename is refused too.
		menu(dir, fse, "rename");
		assertEquals("Не удается переименовать файл.", shownText());
		// With no node focused, there is nothing to delete.
		dir.focusedNode = -1;
		menu(dir, fse, "delete");
		assertEquals("Не удается удалить", shownText());
		// On the roots page, delete gives its own root-folder message.
		menu(open(b, "actin://vfsexplorer"), fse, "delete");
		assertEquals("Не удается удалить корневой каталог", shownText());
	}

	@Test
	public void detailsOfAFileAndOfARoot() throws Exception {
		menu(focus(list(URL), "a.txt"), fse, "detail");
		dialog();
		Calendar c = Calendar.getInstance();
		assertEquals(URL + "a.txt", text(0));
		assertEquals("2K", text(1));
		// The date is year.month.day without leading zeros, and is today's because setUp wrote the
		// file.
		assertEquals(c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH), text(2));
		UiBuilder.returnToMain();
		closed();
		PageDocument roots = open(b, "actin://vfsexplorer");
		roots.focusedNode = find(roots, "//a");
		menu(roots, fse, "detail");
		dialog();
		// A root's URL is shown without the trailing slash.
		assertEquals("file:///c", text(0));
		assertTrue(text(2).matches("\\d+\\.\\d+\\.\\d+"));
	}

	@Test
	public void setAndOpenTheDownloadFolder() throws Exception {
		XmlDocument settings = new XmlDocument("rms:///DOWNLOADER_SETTING");
		settings.load();
		byte[] saved = settings.data;
		// With no saved settings, a default record is stored first, so there is a download_setting
		// node to update.
		if (saved == null) {
			settings.data = data("<download_setting folder=\"null\" block=\"300\" concurrency=\"2\" alert=\"false\""
				+ " auto_start_new=\"true\" retry=\"3\" auto_type=\"null\" download_now=\"0\"/>");
			settings.save();
		}
		try {
			PageDocument dir = list(URL);
			menu(dir, fse, "set_d_flder");
			// The success message is followed directly by the folder URL.
			assertEquals("Успешно." + URL, shownText());
			settings.load();
			assertEquals(URL, ByteXmlDocument.xpathSelectText(settings.data, 0, "//download_setting", "folder"));
			PageDocument roots = open(b, "actin://vfsexplorer");
			menu(roots, fse, "set_d_flder");
			assertEquals("Не может быть установлена в корневой каталог.", shownText());
			UiBuilder.returnToMain();
			closed();
			menu(roots, fse, "open_d_flder");
			// Opening the download folder from the roots page shows the same listing as the folder
			// set above.
			assertEquals(links(dir), links(next(b, roots)));
		} finally {
			if (saved != null) {
				settings.data = saved;
				settings.save();
			} else {
				// No settings existed before the test, so the record store made for them is
				// deleted.
				RecordStore.deleteRecordStore("_DOWNLOADER_SETTING");
			}
		}
	}

	@Test
	public void importBinaryBookmarksIntoTheManagerAndRefuseABrokenFile() throws Exception {
		BookmarkMgr bm = (BookmarkMgr) b.getProvider("bookmarker");
		byte[] saved = bm.bookmarkDb.data;
		// The two files differ only in the second int, 1 or 2, so the format check depends on that
		// value.
		for (int n = 1; n <= 2; n++) {
			DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(DIR, "bk" + n + ".dat")));
			o.writeInt(0);
			o.writeInt(n);
			o.writeUTF("Bin");
			o.writeUTF("jar:///bin.html");
			o.writeUTF("");
			o.close();
		}
		try {
			PageDocument dir = list(URL);
			// bk2 is refused first, and the refusal must not stop bk1 from being imported next.
			menu(focus(dir, "bk2.dat"), fse, "import_as_bookmark_hanghai2");
			assertEquals("Неправильный формат файла.", shownText());
			UiBuilder.returnToMain();
			closed();
			menu(focus(dir, "bk1.dat"), fse, "import_as_bookmark_hanghai2");
			assertEquals("Успешно.", shownText());
			PageDocument bk = next(b, dir);
			// A successful import goes on to the bookmark manager, where the imported title links
			// to the stored URL.
			assertEquals("actin://bookmarker", bk.url);
			assertEquals("jar:///bin.html", ByteXmlDocument.getChildValue(bk.dom.data, focus(bk, "Bin").focusedNode, "href", false));
		} finally {
			// Puts back the bookmark data read before the imports and saves it.
			bm.bookmarkDb.data = saved;
			bm.bookmarkDb.save();
		}
	}
}
