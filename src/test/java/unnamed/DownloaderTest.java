/*
 * Runs the download manager in a restarted browser against an in-process HttpServer on a free
 * local port. The server serves generated bytes for any path and answers a Range header with 206
 * and Content-Range. Every request is logged in ranges, and the volatile flags down and delay let
 * a test make the server fail or slow down. begin writes the settings and an empty task list to
 * record stores before restarting, so each test starts from known state. end removes the tasks and
 * files and deletes the folder, and reflection reads the private fields tasks and selectedIndex to
 * check list order and selection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.HeadlessBrowser.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import midlet.Main;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import downloader.DownloadMgr;

/**
 * The downloader as the browser drives it: its page actin://downloader, its menu, keys and taps,
 * its dialogs, against a local server that answers Range requests, into a folder of
 * MicroEmulator's file system.
 */
public class DownloaderTest {

	/**
	 * Local path of the folder that FOLDER names as a file URL, used to read and delete the
	 * downloads directly.
	 */
	static final File DIR = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/dl-test");
	static final String FOLDER = "file:///c/dl-test/";
	static HttpServer server;
	static String site;
	/** Every block request as "name bytes=a-b". */
	static final Vector ranges = new Vector();
	/**
	 * When set, every request gets 503, which makes the task fail.
	 */
	static volatile boolean down;
	/**
	 * Milliseconds the handler sleeps before answering, which keeps a download running long enough
	 * to pause it or measure its speed.
	 */
	static volatile int delay;

	private ActinScreen b;
	private DownloadMgr dm;
	private PageDocument page;

	/** The bytes the server sends for a name like "a3000.bin": 3000 bytes of a pattern. */
	static byte[] content(String name) {
		// The length is the digits in the name, so a3000.bin gives 3000 bytes; byte i is i*31 plus
		// the first character, so byte 0 of a3000.bin is 97.
		byte[] d = new byte[Integer.parseInt(name.replaceAll("\\D", ""))];
		for (int i = 0; i < d.length; i++) {
			d[i] = (byte) (i * 31 + name.charAt(0));
		}
		return d;
	}

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, and site is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().substring(1);
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.addElement(name + " " + range);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			byte[] d = content(name);
			// "bad" files fail after their first block
			if (down || name.startsWith("bad") && range != null && !range.startsWith("bytes=0-")) {
				ex.sendResponseHeaders(503, -1);
				ex.close();
				return;
			}
			int from = 0, to = d.length - 1;
			if (range != null) {
				// substring(6) skips the bytes= prefix, and the end is capped at the last byte, so
				// bytes=7000-7999 on 7500 bytes sends 7000-7499.
				from = Integer.parseInt(range.substring(6, range.indexOf('-')));
				to = Math.min(to, Integer.parseInt(range.substring(range.indexOf('-') + 1)));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// Without a Range header the whole file goes with 200; the length given is the exact
			// body size.
			ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
			ex.getResponseBody().write(d, from, to - from + 1);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop(0);
		// Puts the default settings back, so the stored record no longer names the test folder.
		settings(null);
	}

	/**
	 * With null, the default XML is copied from the jar; otherwise one download_setting element is
	 * written, with FOLDER plus the given attributes.
	 */
	static void settings(String attributes) {
		XmlDocument x = new XmlDocument("rms:///DOWNLOADER_SETTING");
		x.data = data(attributes == null ? new String(UrlStreams.readChars("jar:///xmldb/downloader_setting.xml", "UTF-8"))
			: "<download_setting folder=\"" + FOLDER + "\" " + attributes + "/>");
		x.save();
	}

	/** A browser started anew with these settings and an empty task list, on the downloader page. */
	void begin(String attributes) throws Exception {
		// start() comes before any record store is written; the browser restart comes last, so
		// that it loads the new settings and the empty task list.
		start();
		remove(DIR);
		DIR.mkdirs();
		settings(attributes);
		XmlDocument tasks = new XmlDocument("rms:///TASK_VDL");
		tasks.createFolder();
		tasks.save();
		b = Emulator.restart(false);
		dm = (DownloadMgr) b.getProvider("downloader");
		page = open(b, "actin://downloader");
		// The request log and both server flags are reset for this test.
		ranges.removeAllElements();
		down = false;
		delay = 0;
	}

	@After
	public void end() throws Exception {
		// Soft key codes that a test set are zeroed, so they do not carry into the next test.
		Main.softKeyLeft = Main.softKeyRight = 0;
		UiBuilder.returnToMain();
		closed();
		if (dm != null) {
			dm.invokeMethod("removeAllTasksAndFiles", null, 0, 0, null);
		}
		for (int i = 0; i < 8; i++) {
			b.closePage(i);
		}
		remove(DIR);
	}

	/**
	 * Children are deleted first, because File.delete fails on a non-empty folder; for a missing
	 * folder, listFiles gives null and only the final delete runs.
	 */
	static void remove(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			remove(in[i]);
		}
		f.delete();
	}

	/** A private field of the program. */
	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so the field must be declared
		// there and not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	Vector tasks() throws Exception {
		return (Vector) get(dm, "tasks");
	}

	DownloadTask task(int i) throws Exception {
		return (DownloadTask) tasks().elementAt(i);
	}

	/** The task names in list order, joined by spaces. */
	String names() throws Exception {
		String s = "";
		for (int i = 0; i < tasks().size(); i++) {
			s += (i > 0 ? " " : "") + task(i).getFileName();
		}
		return s;
	}

	int selected() throws Exception {
		return ((Integer) get(dm, "selectedIndex")).intValue();
	}

	/** Runs the downloader menu item with this do value, as the browser's menu does. */
	void menu(String action) {
		int item = find(page, "//item[@do=" + action + "]");
		assertTrue(action, item > 0);
		dm.detach(page, item);
	}

	/** The browser hands a link to content that is not a page to the downloader. */
	DownloadTask add(String name) throws Exception {
		// Loading a URL that is not a page must add exactly one task, which is returned as the new
		// last element.
		int n = tasks().size();
		b.loadUrl(site + name, false);
		assertEquals(n + 1, tasks().size());
		return task(n);
	}

	static void waitState(final DownloadTask t, final int state) throws Exception {
		Emulator.waitFor(() -> t.state == state);
	}

	/** The file is complete and equal to the server's bytes. */
	static void assertDownloaded(DownloadTask t) throws Exception {
		// Waits for state 2, then checks the path, the name and every byte against the server's
		// content.
		waitState(t, 2);
		assertEquals(FOLDER + t.getFileName(), t.filePath);
		String name = t.getFileName();
		assertTrue(name, Arrays.equals(content(name), Files.readAllBytes(new File(DIR, name).toPath())));
	}

	String stored() {
		// Reads the saved task list straight from the record store, which is what a restart would
		// load.
		XmlDocument x = new XmlDocument("rms:///TASK_VDL");
		x.load();
		return XmlParser.toXmlString(x.data, false);
	}

	@Test
	public void addFromLinkAndUrlBoxStartNowOrLaterRefuseDuplicate() throws Exception {
		// With download_now 0, following a link opens a popup and the new task waits in state -1
		// until a choice is made.
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"0\"");
		// a device whose soft keys the jad names
		Main.softKeyLeft = -6;
		Main.softKeyRight = -7;
		open(b, b.rootNode);
		b.openUrl(site + "link3000.bin", false, false);
		Emulator.waitFor(() -> get(b, "popup") != null && ((PageDocument) get(b, "popup")).nodes != null);
		PageDocument popup = (PageDocument) get(b, "popup");
		assertEquals(-1, task(0).state);
		// DOWN then FIRE picks the popup's second entry, and the download that follows shows that
		// this entry starts it.
		b.handleKey(b.canvas.getKeyCode(Canvas.DOWN), 0);
		b.handleKey(b.canvas.getKeyCode(Canvas.FIRE), 0);
		assertDownloaded(task(0));
		// "start now" closes the popup
		Emulator.waitFor(() -> get(b, "popup") == null);

		page = open(b, "actin://downloader");
		menu("new_task");
		UiBuilder u = dialog();
		update(u, "u", "string", site + "later2000.bin");
		command(u, "ok");
		closed();
		assertEquals("link3000.bin later2000.bin", names());
		// The new task brings back the same popup object, and the right soft key, set to -7 above,
		// closes it and returns to the downloader page.
		assertSame(popup, get(b, "popup"));
		b.handleKey(Main.softKeyRight, 0);
		assertNull(get(b, "popup"));
		assertSame(page, b.getCurrentPage());
		Thread.sleep(300);
		// Chosen for later: after 300 ms the task is still in state -1 and no file exists.
		assertEquals(-1, task(1).state);
		assertFalse(new File(DIR, "later2000.bin").exists());

		menu("new_task");
		u = dialog();
		update(u, "u", "string", site + "later2000.bin");
		command(u, "ok");
		// A URL already in the list is refused with a message in the third text item, and a name
		// containing a slash is refused with another; loadUrl of the same URL adds nothing either.
		assertEquals("Этот адрес уже есть в списке.", text(2));
		update(u, "n", "string", "a/b");
		command(u, "ok");
		assertEquals("Неверное имя файла или не задана папка загрузок.", text(2));
		b.loadUrl(site + "later2000.bin", false);
		assertEquals(2, tasks().size());
	}

	@Test
	public void downloadsInRangeBlocksShowingSpeedAndProgress() throws Exception {
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"1\"");
		// An 800 ms delay per block keeps the download running long enough for speed and running
		// time to become positive.
		delay = 800;
		final DownloadTask t = add("speed7500.bin");
		Emulator.waitFor(() -> t.speed > 0 && t.runningTenths > 0);
		assertEquals(7500, t.totalSize);
		// Paints the list into a 200x200 image just below the first text line: with the download
		// only part done, the sample at x 8 must differ from 11909340 and the one at x 192 must
		// equal it.
		Image img = Image.createImage(200, 200);
		dm.setImage(img);
		int[] px = new int[1];
		int font = LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle);
		img.getRGB(px, 0, 1, 8, font + 3, 1, 1);
		assertTrue(Integer.toHexString(px[0]), (px[0] & 0xffffff) != 11909340);
		img.getRGB(px, 0, 1, 192, font + 3, 1, 1);
		assertEquals(11909340, px[0] & 0xffffff);
		// The int at offset 34 of page.nodes must equal 2*font+2, the same row height that the tap
		// test computes.
		assertEquals(2 * font + 2, BinaryCodec.readInt(page.nodes, 34));
		assertDownloaded(t);
		// With block 1, each request covers 1000 bytes: 7500 bytes make seven full blocks and a
		// last one of 500.
		assertEquals("[speed7500.bin bytes=0-999, speed7500.bin bytes=1000-1999, speed7500.bin bytes=2000-2999, "
			+ "speed7500.bin bytes=3000-3999, speed7500.bin bytes=4000-4999, speed7500.bin bytes=5000-5999, "
			+ "speed7500.bin bytes=6000-6999, speed7500.bin bytes=7000-7499]", ranges.toString());
		// A completed task is not written to the stored list.
		assertEquals("<folder/>", stored());
	}

	@Test
	public void pauseResumeStartAllPauseAllCancelAndRedo() throws Exception {
		// With download_now 2, added tasks wait, so each one starts only through the menu actions
		// below.
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"2\"");
		delay = 150;
		final DownloadTask a = add("a5000.bin"), c = add("c4000.bin"), d = add("d4000.bin");
		menu("start");
		Emulator.waitFor(() -> a.downloaded >= 2000);
		// Pause sets state 3 at once; the file length, sampled twice 400 ms apart, stays the same,
		// so no block is written after the pause.
		menu("pause");
		assertEquals(3, a.state);
		Thread.sleep(400);
		int paused = (int) new File(DIR, "a5000.bin").length();
		Thread.sleep(400);
		assertEquals(paused, new File(DIR, "a5000.bin").length());
		menu("start");
		assertDownloaded(a);
		// Splitting on the first-block request counts how often bytes=0- was asked for a5000.bin;
		// a count of one means that resuming continued from the paused offset.
		assertEquals(1, ranges.toString().split("a5000.bin bytes=0-").length - 1);

		menu("start_all");
		Emulator.waitFor(() -> c.downloaded >= 1000 && d.downloaded >= 1000);
		menu("pause_all");
		assertEquals(3, c.state);
		assertEquals(3, d.state);
		menu("start_all");
		assertDownloaded(c);
		assertDownloaded(d);

		final DownloadTask e = add("e4000.bin");
		// from the first task, 2 goes round to the last one
		dm.isEnabled('2');
		menu("start");
		Emulator.waitFor(() -> e.downloaded >= 1000 && e.state == 1);
		// Cancel gives state 4, and redo runs the task again to completion.
		menu("cancel");
		assertEquals(4, e.state);
		menu("redo");
		assertDownloaded(e);

		// With the server answering 503 and retry 0, the task ends in state 5 with error.msg in
		// its headers; redo after clearing the flag completes it.
		down = true;
		final DownloadTask f = add("f3000.bin");
		dm.isEnabled('2');
		menu("start");
		waitState(f, 5);
		assertNotNull(f.headers.get("error.msg"));
		down = false;
		menu("redo");
		assertDownloaded(f);
	}

	@Test
	public void detailsRenameAndMoves() throws Exception {
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"1\"");
		assertDownloaded(add("d2500.txt"));
		// The details dialog lists the name, a size of 2K for 2500 bytes, the progress, folder,
		// URL, a type label and a date matching year.month.day hour:minute.
		menu("property");
		dialog();
		assertEquals("d2500.txt", text(0));
		assertEquals("2K", text(1));
		assertEquals("100%", text(2));
		assertEquals(FOLDER, text(3));
		assertEquals(site + "d2500.txt", text(4));
		assertEquals("Документ", text(5));
		assertTrue(text(7), text(7).matches("\\d{4}\\.\\d+\\.\\d+ \\d+:\\d+"));
		UiBuilder.returnToMain();
		closed();
		menu("rename");
		UiBuilder u = dialog();
		assertEquals("d2500.txt", query(u, "f", "string"));
		// Rename moves the file on disk: the old name is gone and the new one holds all 2500
		// bytes.
		update(u, "f", "string", "e2500.txt");
		command(u, "ok");
		closed();
		assertEquals(FOLDER + "e2500.txt", task(0).filePath);
		assertFalse(new File(DIR, "d2500.txt").exists());
		assertEquals(2500, new File(DIR, "e2500.txt").length());

		// New settings written without a restart still apply to the next adds, which stay
		// unstarted.
		settings("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"2\"");
		add("p1.bin");
		add("q1.bin");
		// Worked through: e2500 is selected at 0; down gives p1 e2500 q1 at 1, bottom moves it to
		// 2, top brings it back to 0, and up at the top changes nothing.
		assertEquals(0, selected());
		menu("task_down");
		assertEquals("p1.bin e2500.txt q1.bin", names());
		assertEquals(1, selected());
		menu("task_bottom");
		assertEquals("p1.bin q1.bin e2500.txt", names());
		assertEquals(2, selected());
		menu("task_top");
		assertEquals("e2500.txt p1.bin q1.bin", names());
		assertEquals(0, selected());
		menu("task_up");
		assertEquals("e2500.txt p1.bin q1.bin", names());
		// Two presses of 8 move the selection to q1 at index 2, and task_up swaps it with p1,
		// leaving the selection at 1.
		dm.isEnabled('8');
		dm.isEnabled('8');
		menu("task_up");
		assertEquals("e2500.txt q1.bin p1.bin", names());
		assertEquals(1, selected());
		// Only the two unfinished tasks are stored, in list order, each with size -1.
		assertEquals("<folder><item url=\"" + site + "q1.bin\" storage=\"q1.bin\" size=\"-1\"/><item url=\"" + site
			+ "p1.bin\" storage=\"p1.bin\" size=\"-1\"/></folder>", stored());
	}

	@Test
	public void deleteTasksAndFilesAndRemoveByKind() throws Exception {
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"1\"");
		// Two good downloads and two failing ones; a bad file keeps its first 1000 bytes, since
		// only its later blocks get 503.
		assertDownloaded(add("c1500.bin"));
		assertDownloaded(add("g1500.bin"));
		waitState(add("badA1500.bin"), 5);
		waitState(add("badB1500.bin"), 5);
		assertEquals(1000, new File(DIR, "badB1500.bin").length());
		// remove_complete drops finished tasks but keeps their files; remove_failure_file drops
		// failed tasks and deletes their partial files, while remove_failure below keeps the file.
		menu("remove_complete");
		assertEquals("badA1500.bin badB1500.bin", names());
		assertTrue(new File(DIR, "c1500.bin").exists());
		menu("remove_failure_file");
		assertEquals("", names());
		assertFalse(new File(DIR, "badB1500.bin").exists());
		assertEquals("<folder/>", stored());
		waitState(add("badC1500.bin"), 5);
		menu("remove_failure");
		assertEquals("", names());
		assertTrue(new File(DIR, "badC1500.bin").exists());

		assertDownloaded(add("j1500.bin"));
		settings("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"2\"");
		add("h1500.bin");
		add("i1500.bin");
		// One press of 8 selects h1500 at index 1, so delete_task removes only that task.
		dm.isEnabled('8');
		menu("delete_task");
		command(dialog(), "ok");
		assertEquals("j1500.bin i1500.bin", names());
		assertEquals("<folder><item url=\"" + site + "i1500.bin\" storage=\"i1500.bin\" size=\"-1\"/></folder>", stored());
		// 2 moves back to j, the finished task, and delete_file_redownload fetches it again from
		// byte 0 in two blocks.
		dm.isEnabled('2');
		ranges.removeAllElements();
		menu("delete_file_redownload");
		command(dialog(), "ok");
		assertDownloaded(task(0));
		assertEquals("[j1500.bin bytes=0-999, j1500.bin bytes=1000-1499]", ranges.toString());
		menu("delete_task_file");
		command(dialog(), "ok");
		assertEquals("i1500.bin", names());
		assertFalse(new File(DIR, "j1500.bin").exists());
		// k is added after i, and one press of 8 selects it as the second task before start.
		add("k1500.bin");
		dm.isEnabled('8');
		menu("start");
		assertDownloaded(task(1));
		menu("remove_all_task_file");
		command(dialog(), "ok");
		assertEquals("", names());
		assertFalse(new File(DIR, "k1500.bin").exists());
		// remove_all_task empties both the list and the stored record.
		add("l1500.bin");
		menu("remove_all_task");
		command(dialog(), "ok");
		assertEquals("", names());
		assertEquals("<folder/>", stored());
	}

	@Test
	public void settingsPersistAndApplyAfterRestart() throws Exception {
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"2\"");
		// Going by the saved XML, the fields are f for the folder, b block, c concurrency, r
		// retry, and the choices a alert, s auto_start_new and n download_now.
		menu("downloader_setting");
		UiBuilder u = dialog();
		assertEquals(FOLDER, query(u, "f", "string"));
		assertEquals("1", query(u, "b", "string"));
		assertEquals("0", query(u, "a", "selectedIndex"));
		assertEquals("2", query(u, "n", "selectedIndex"));
		// An empty block value is refused: the form's ninth item shows a message and the dialog
		// stays open for the updates that follow.
		update(u, "b", "string", "");
		command(u, "ok");
		assertTrue(((StringItem) ((Form) Main.display.getCurrent()).get(8)).getText().length() > 0);
		new File(DIR, "sub").mkdirs();
		update(u, "f", "string", FOLDER + "sub");
		update(u, "b", "string", "2");
		update(u, "c", "string", "1");
		update(u, "r", "string", "4");
		update(u, "a", "selectedIndex", "1");
		update(u, "s", "selectedIndex", "1");
		update(u, "n", "selectedIndex", "1");
		command(u, "ok");
		closed();
		XmlDocument x = new XmlDocument("rms:///DOWNLOADER_SETTING");
		x.load();
		// The saved folder gains a trailing slash, and each choice index 1 is stored as true, or
		// as download_now 1.
		assertEquals("<download_setting folder=\"" + FOLDER + "sub/\" block=\"2\" concurrency=\"1\" alert=\"true\" auto_start_new=\"true\" "
			+ "retry=\"4\" auto_type=\"false\" download_now=\"1\"/>", XmlParser.toXmlString(x.data, false));
		// The running app still reports alert as false; the saved true shows only after the
		// restart below.
		assertEquals("false", dm.expand("actin://downloader/?service=get_alert", null));

		b = Emulator.restart(false);
		dm = (DownloadMgr) b.getProvider("downloader");
		page = open(b, "actin://downloader");
		assertEquals("true", dm.expand("actin://downloader/?service=get_alert", null));
		// blockSize and retryCount are static and hold the saved values after the restart.
		assertEquals(2, DownloadMgr.blockSize);
		assertEquals(4, DownloadMgr.retryCount);
		delay = 200;
		DownloadTask one = add("s3000.bin"), two = add("t1000.bin");
		// With concurrency 1, the second task waits in state -1 while the first one runs.
		assertEquals(-1, two.state);
		waitState(one, 2);
		assertEquals(FOLDER + "sub/s3000.bin", one.filePath);
		assertTrue(Arrays.equals(content("s3000.bin"), Files.readAllBytes(new File(DIR, "sub/s3000.bin").toPath())));
		// With block 2, the first request covers 2000 bytes, 0-1999.
		assertTrue(ranges.toString(), ranges.toString().startsWith("[s3000.bin bytes=0-1999, s3000.bin bytes=2000-2999"));
		// the worker starts the waiting task once the only slot is free (auto start)
		waitState(two, 2);
	}

	@Test
	public void keysTapsOpenFileAndFolderHelpAndBack() throws Exception {
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"false\" retry=\"0\" auto_type=\"false\" download_now=\"2\"");
		add("a1000.bin");
		add("b1000.bin");
		add("c1000.bin");
		add("k1200.txt");
		// Key walk over the four tasks a b c k, worked: 8 twice gives 2, 2 gives 1, 6 gives 3, 4
		// gives 0, and 2 wraps round to 3.
		dm.isEnabled('8');
		dm.isEnabled('8');
		assertEquals(2, selected());
		dm.isEnabled('2');
		assertEquals(1, selected());
		dm.isEnabled('6');
		assertEquals(3, selected());
		// a page down on a list shorter than a page still paints
		dm.setImage(Image.createImage(200, 200));
		dm.isEnabled('4');
		assertEquals(0, selected());
		dm.isEnabled('2');
		assertEquals(3, selected());
		// With k selected at 3: 1 moves it up one, 3 to the top, 7 down one and 9 to the bottom; 5
		// then starts it.
		dm.isEnabled('1');
		assertEquals("a1000.bin b1000.bin k1200.txt c1000.bin", names());
		dm.isEnabled('3');
		assertEquals("k1200.txt a1000.bin b1000.bin c1000.bin", names());
		dm.isEnabled('7');
		assertEquals("a1000.bin k1200.txt b1000.bin c1000.bin", names());
		dm.isEnabled('9');
		assertEquals("a1000.bin b1000.bin c1000.bin k1200.txt", names());
		assertEquals(3, selected());
		dm.isEnabled('5');
		assertDownloaded(task(3));

		int font = LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle);
		int row = 2 * font + 2;
		// With rows 2*font+2 tall below a top offset of font, this y is the middle of the second
		// row; the first tap selects it and a second tap starts it.
		dm.isHit(10, font + row + row / 2);
		assertEquals(1, selected());
		dm.isHit(10, font + row + row / 2);
		assertDownloaded(task(1));
		// A tap at the bottom right corner selects the last task, index 3.
		dm.isHit(b.width - 1, b.height - 5);
		assertEquals(3, selected());

		// 5 on a finished text file opens it in a TextBox holding its bytes as UTF-8, just as
		// open_file does.
		dm.isEnabled('5');
		assertEquals(new String(content("k1200.txt"), "UTF-8"), ((TextBox) shown()).getString());
		UiBuilder.returnToMain();
		closed();
		menu("open_file");
		assertEquals(new String(content("k1200.txt"), "UTF-8"), ((TextBox) shown()).getString());
		UiBuilder.returnToMain();
		closed();

		// # opens the browser's menu on this page, held in menuDoc, and LEFT closes it.
		dm.isEnabled('#');
		assertSame(page, get(b, "menuDoc"));
		b.handleKey(b.canvas.getKeyCode(Canvas.LEFT), 0);
		assertNull(get(b, "menuDoc"));
		menu("open_download_folder");
		PageDocument folder = next(b, page);
		assertEquals("actin://vfsexplorer/?file=" + FOLDER, folder.url);
		focus(folder, "k1200.txt");
		b.goBack();
		menu("file_explore");
		assertEquals("actin://vfsexplorer", next(b, page).url);
		b.goBack();
		menu("help");
		assertEquals("jar:///actin/downloader_help.html", next(b, page).url);
		b.goBack();
		assertSame(page, b.getCurrentPage());
		// 0 goes to the root page, and attach with 30 on a fresh downloader page returns false and
		// moves away from it.
		dm.isEnabled('0');
		assertEquals(b.rootNode, next(b, page).url);
		page = open(b, "actin://downloader");
		assertFalse(dm.attach(page, 30));
		assertNotSame(page, b.getCurrentPage());
	}

	@Test
	public void tasksSurviveRestartAndAutoStartResumesThem() throws Exception {
		begin("block=\"1\" concurrency=\"2\" alert=\"false\" auto_start_new=\"true\" retry=\"0\" auto_type=\"false\" download_now=\"2\"");
		DownloadTask r = add("r5000.bin");
		add("s3000.bin");
		// With auto_start_new true and download_now 2, the first task shows state 3 right after it
		// is added.
		assertEquals(3, r.state);
		// 2000 bytes written by hand form a partial file, so after the restart the task resumes
		// from byte 2000.
		FileOutputStream o = new FileOutputStream(new File(DIR, "r5000.bin"));
		o.write(content("r5000.bin"), 0, 2000);
		o.close();
		b = Emulator.restart(false);
		dm = (DownloadMgr) b.getProvider("downloader");
		page = open(b, "actin://downloader");
		assertEquals("r5000.bin s3000.bin", names());
		// After the restart the task is back in state -1, and 5 starts it; the second task then
		// completes as well.
		assertEquals(-1, task(0).state);
		dm.isEnabled('5');
		assertDownloaded(task(0));
		assertDownloaded(task(1));
		// Both run at once, so only each file's own first request is fixed: r5000 goes on from its 2000 bytes.
		String seen = ranges.toString();
		assertTrue(seen, seen.indexOf("r5000.bin") == seen.indexOf("r5000.bin bytes=2000-2999")
			&& seen.indexOf("s3000.bin") == seen.indexOf("s3000.bin bytes=0-999"));
		assertEquals("<folder/>", stored());
	}
}
