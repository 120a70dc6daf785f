package downloader;

import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.Main;

import unnamed.BinaryCodec;
import unnamed.BinaryTreeUtil;
import unnamed.ByteXmlDocument;
import unnamed.DownloadTask;
import unnamed.EventQueue;
import unnamed.ExecutionState;
import unnamed.HttpTransaction;
import unnamed.LayoutEngine;
import unnamed.Palette;
import unnamed.PageDocument;
import unnamed.ScriptElement;
import unnamed.ScriptHashtable;
import unnamed.ScriptObject;
import unnamed.TypedValue;
import unnamed.UiBuilder;
import unnamed.UiPainter;
import unnamed.UrlStreams;
import unnamed.UrlUtils;
import unnamed.XmlDocument;

/**
 * Download manager element. It keeps the task list, stores it in the TASK_VDL record store, draws
 * the list into the page image and handles keys, taps and page actions. A background thread
 * started in reset() polls every three seconds.
 */
public class DownloadMgr extends ScriptElement implements ScriptObject, Runnable {
    public EventQueue scheduler;
    /**
     * Upper limit on tasks in state 0 or 1 at the same time. It is 2 from the static block until
     * reset() reads the "concurrency" setting.
     */
    private static int maxConcurrent;
    private Vector tasks = new Vector();
    private Thread workerThread = null;
    private boolean running;
    private int state;
    private static String savePath = null;
    private boolean paused;
    public static int retryCount = 3;
    public static int blockSize = 300;
    private boolean alertEnabled;
    private boolean autoStartNew;
    /**
     * Starts true, so the worker thread does not auto-start pending tasks until a start action
     * clears it.
     */
    private boolean manualStop = true;
    private int scrollOffset;
    private XmlDocument taskStore;
    private char[] pageContent;
    private int selectedIndex;
    /**
     * Starts at 10, so the first idle check in run() pulses the backlight at once.
     */
    private int idleCounter = 10;
    private PageDocument popupPage;

    public final String getClassName() {
	return "downloader";
    }

    public final String[] getPropertyNames() {
	return (new String[] { "vfsexplorer" });
    }

    /**
     * Writes s as the "folder" setting. The other seven children are read first and passed back
     * with it, so the update carries all eight fields. Settings live in the DOWNLOADER_SETTING
     * record, which is seeded from the jar default and saved on first use. Returns without writing
     * if there is no download_setting node.
     */
    private static void storeSettings(String s) {
	XmlDocument xmldocument = null;
	int ai[] = null;
	xmldocument = new XmlDocument("rms:///DOWNLOADER_SETTING");
	xmldocument.load();
	if (!xmldocument.hasData()) {
	    XmlDocument xmldocument1 = new XmlDocument("jar:///xmldb/downloader_setting.xml");
	    xmldocument1.load();
	    xmldocument.data = xmldocument1.data;
	    xmldocument.save();
	}
	ai = ByteXmlDocument.xpathSelectIndices(xmldocument.data, 0,
						"//download_setting");
	if (ai.length < 1)
	    return;
	String s1 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "block", false);
	String s2 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "concurrency", false);
	String s3 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "alert", false);
	String s4 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "auto_start_new", false);
	String s5 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "retry", false);
	String s6 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "auto_type", false);
	String s7 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "download_now", false);
	String as[][] = new String[2][];
	as[0] = (new String[] {
	    "folder", "block", "concurrency", "alert", "auto_start_new",
		"retry", "auto_type", "download_now"
	});
	// Position k of as[1] is the value for as[0][k], so both rows must keep the same order.
	as[1] = (new String[] { s, s1, s2, s3, s4, s5, s6, s7 });
	xmldocument.updateNode(ai[0], "download_setting", as);
	xmldocument.save();
    }

    /**
     * True when "auto_type" is "true". A missing value or the literal "null" gives true on
     * platforms 1 and 8–11 and false elsewhere.
     */
    private static boolean isAutoDownload() {
	XmlDocument xmldocument = null;
	int ai[] = null;
	boolean flag = false;
	xmldocument = new XmlDocument("rms:///DOWNLOADER_SETTING");
	xmldocument.load();
	if (!xmldocument.hasData()) {
	    XmlDocument xmldocument1 = new XmlDocument("jar:///xmldb/downloader_setting.xml");
	    xmldocument1.load();
	    xmldocument.data = xmldocument1.data;
	    xmldocument.save();
	}
	ai = ByteXmlDocument.xpathSelectIndices(xmldocument.data, 0,
						"//download_setting");
	if (ai.length < 1)
	    return false;
	String s = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						 "auto_type", false);
	if (("null".equals(s)) || (s == null)) {
	    if ((Main.platform == 1) || (Main.platform == 8)
		|| (Main.platform == 9)
		|| (Main.platform == 10)
		|| (Main.platform == 11))
		s = "true";
	    else
		s = "false";
	}
	if ("true".equals(s))
	    flag = true;
	return flag;
    }

    /**
     * Picks a default download folder and records it in the settings. Returns null if none is
     * found. With several roots, the last listed root is used: on platform 8 an existing subfolder
     * whose name contains "other" wins, otherwise HangHai/ under that root. With one root, the
     * music folder property is used, then the tones one.
     */
    private String findSaveRoot() {
	Enumeration obj1 = FileSystemRegistry.listRoots();
	FileConnection fileconnection = null;
	Vector vector = new Vector(0, 2);
	for (; (obj1 != null) && (obj1.hasMoreElements());
	     vector.addElement(obj1.nextElement())) {
	    ;
	}
	if (vector.size() > 1) {
	    if (Main.platform == 8) {
		try {
		    String root = "file:///"
			+ (String) vector.elementAt(vector.size() - 1);
		    fileconnection = (FileConnection) Connector.open(root);
		    for (Enumeration obj2 = fileconnection.list();
			 (obj2 != null) && (obj2.hasMoreElements());) {
			String s = (String) obj2.nextElement();
			if ((s != null)
			    && (s.toLowerCase().indexOf("other") >= 0)
			    && (s.charAt(s.length() - 1) == '/')) {
			    // Returned without storeSettings. Only the HangHai/ path and the property path are
			    // written to the settings.
			    return root + s;
			}
		    }

		} catch (Exception e) {
		} finally {
		    // fileconnection is still null when open fails. The NullPointerException that follows
		    // is caught here.
		    try {
			fileconnection.close();
		    } catch (Exception e) {
		    }
		}
		fileconnection = null;
	    }
	    String path = "file:///"
		+ (String) vector.elementAt(vector.size() - 1);
	    // Errors from open or mkdir are swallowed, so this path is returned and stored whether or
	    // not the folder exists.
	    path += "HangHai/";
	    try {
		fileconnection = (FileConnection) Connector.open(path);
		if (!fileconnection.exists())
		    fileconnection.mkdir();
	    } catch (Exception e) {
	    } finally {
		try {
		    fileconnection.close();
		} catch (Exception e) {
		}
	    }
	    storeSettings(path);
	    return path;
	}
	String path = System.getProperty("fileconn.dir.music");
	if (path == null)
	    path = System.getProperty("fileconn.dir.tones");
	// Platform 8 with neither property set scans the first root for an "other" folder.
	if ((path == null) && (Main.platform == 8)) {
	    fileconnection = null;
	    try {
		String root = "file:///" + (String) vector.elementAt(0);
		fileconnection = (FileConnection) Connector.open(root);
		for (Enumeration obj2 = fileconnection.list();
		     (obj2 != null) && (obj2.hasMoreElements());) {
		    String s = (String) obj2.nextElement();
		    if ((s != null) && (s.toLowerCase().indexOf("other") >= 0)
			&& (s.charAt(s.length() - 1) == '/')) {
			return root + s;
		    }
		}

	    } catch (Exception e) {
	    } finally {
		try {
		    fileconnection.close();
		} catch (Exception e) {
		}
	    }
	}
	if (path != null)
	    storeSettings(path);
	return path;
    }

    /**
     * Chooses a folder from the extension of s. Category 0 is amr, mid, midi, mmf, m3u, mp3 and
     * wav. Category 1 is 3gp, avi, rmvb and rm. Category 2 is jpeg, jpg, gif and png. Category -1
     * is anything else or no dot. The fallbacks run through fixed card and phone folders, the
     * system properties, savePath and findSaveRoot(), in that order.
     */
    private String resolveSavePath(String s) {
	String s2 = s;
	String s3 = null;
	String s4 = null;
	int i = -1;
	if (s2.lastIndexOf('.') >= 0) {
	    try {
		// The extension is compared in lower case, so "Song.MP3" counts as category 0.
		s2 = s2.substring(s2.lastIndexOf('.') + 1);
		s2 = s2.toLowerCase();
	    } catch (Exception e) {
	    }
	    if (("amr".equals(s2)) || ("mid".equals(s2)) ||
		("midi".equals(s2)) || ("mmf".equals(s2)) ||
		("m3u".equals(s2)) || ("mp3".equals(s2)) ||
		("wav".equals(s2))) {
		i = 0;
	    } else if (("3gp".equals(s2)) || ("avi".equals(s2)) ||
		       ("rmvb".equals(s2)) || ("rm".equals(s2))) {
		i = 1;
	    } else if (("jpeg".equals(s2)) || ("jpg".equals(s2)) ||
		       ("gif".equals(s2)) || ("png".equals(s2))) {
		i = 2;
	    }
	}
	Enumeration obj;
	obj = FileSystemRegistry.listRoots();
	Vector vector = new Vector(0, 2);
	for (; (obj != null) && (obj.hasMoreElements());
	     vector.addElement(obj.nextElement())) {
	    ;
	}
	boolean flag = false;
	if (vector.size() > 1)
	    flag = true;
	// More than one root is taken to mean a second storage card is present.
	if (flag) {
	    if ((Main.platform != 1) && (Main.platform != 8)
		&& (Main.platform != 9) && (Main.platform != 10)
		&& (Main.platform != 11)) {
		String s5 = null;
		String s6 = null;
		String s7 = null;
		// Each card folder is memorycard plus the last part of a *.name property; "/Music" becomes
		// memorycard + "Music". A missing property throws here and leaves the remaining folders
		// null.
		try {
		    s5 = System.getProperty("fileconn.dir.memorycard");
		    String s9 = System.getProperty("fileconn.dir.photos.name").
			substring(1);
		    s5 = s5 +
			s9.substring(s9.indexOf('/') + 1);
		    s6 = System.getProperty("fileconn.dir.memorycard");
		    s9 = System.getProperty("fileconn.dir.videos.name").
			substring(1);
		    s6 = s6 +
			s9.substring(s9.indexOf('/') + 1);
		    s7 = System.getProperty("fileconn.dir.memorycard");
		    s9 = System.getProperty("fileconn.dir.music.name").
			substring(1);
		    s7 = s7 +
			s9.substring(s9.indexOf('/') + 1);
		} catch (Exception e) {
		}
		// Category -1 leaves s4 null, so this branch falls through to the property lookup below.
		switch (i) {
		    case 0: // '\0'
			s4 = s7;
			break;

		    case 1: // '\001'
			s4 = s6;
			break;

		    case 2: // '\002'
			s4 = s5;
			break;
		}
	    } else if (i != -1) {
		switch (i) {
		    case 0: // '\0'
			s4 = "file:///e:/MSSEMC/Media files/audio/";
			break;

		    case 1: // '\001'
			s4 = "file:///e:/MSSEMC/Media files/video/";
			break;

		    case 2: // '\002'
			s4 = "file:///e:/MSSEMC/Media files/image/";
			break;
		}
		if (isWritableDir(s4)) {
		    return s4;
		}
		s4 = null;
		switch (i) {
		    case 0: // '\0'
			s4 = "file:///e:/mssemc/mediafiles/audio/";
			break;

		    case 1: // '\001'
			s4 = "file:///e:/mssemc/mediafiles/video/";
			break;

		    case 2: // '\002'
			s4 = "file:///e:/mssemc/mediafiles/image/";
			break;
		}
		if (isWritableDir(s4)) {
		    return s4;
		}
		s4 = null;
		switch (i) {
		    case 0: // '\0'
			s4 = "file:///e:/music/";
			break;

		    case 1: // '\001'
			s4 = "file:///e:/video/";
			break;

		    case 2: // '\002'
			s4 = "file:///e:/picture/";
			break;
		}
		if (isWritableDir(s4)) {
		    return s4;
		}
		s4 = null;
	    } else {
		String s11 = "file:///e:/mssemc/mediafiles/other/";
		if (isWritableDir(s11)) {
		    return s11;
		}
		s11 = "file:///e:/MSSEMC/Media files/other/";
		if (isWritableDir(s11)) {
		    return s11;
		}
		s11 = "file:///e:/Other/";
		if (isWritableDir(s11)) {
		    return s11;
		}
		s11 = "file:///e:/other/";
		if (isWritableDir(s11)) {
		    return s11;
		}
		s4 = null;
	    }
	    if (isWritableDir(s4)) {
		return s4;
	    }
	}
	// System folder for the category. It stays null for category -1.
	switch (i) {
	    case 0: // '\0'
		s3 = System.getProperty("fileconn.dir.music");
		break;

	    case 1: // '\001'
		s3 = System.getProperty("fileconn.dir.videos");
		break;

	    case 2: // '\002'
		s3 = System.getProperty("fileconn.dir.graphics");
		break;
	}
	// These platforms try the c: folders instead. If none exists, the property value is dropped,
	// so savePath or findSaveRoot() decides.
	if ((Main.platform == 1) || (Main.platform == 8)
	    || (Main.platform == 9) || (Main.platform == 10)
	    || (Main.platform == 11)) {
	    String s12 = null;
	    switch (i) {
		case 0: // '\0'
		    s12 = "file:///c:/sounds/";
		    break;

		case 1: // '\001'
		    s12 = "file:///c:/videos/";
		    break;

		case 2: // '\002'
		    s12 = "file:///c:/pictures/";
		    break;

		default:
		    s12 = "file:///c:/other/";
		    break;
	    }
	    if (isWritableDir(s12)) {
		return s12;
	    }
	    switch (i) {
		case 0: // '\0'
		    s12 = "file:///c:/music/";
		    break;

		case 1: // '\001'
		    s12 = "file:///c:/videos/";
		    break;

		case 2: // '\002'
		    s12 = "file:///c:/pictures/";
		    break;

		default:
		    s12 = "file:///c:/other/";
		    break;
	    }
	    if (isWritableDir(s12)) {
		return s12;
	    }
	    s3 = null;
	}
	if (s3 == null)
	    s3 = savePath;
	if (s3 == null)
	    s3 = findSaveRoot();
	return s3;
    }

    /**
     * True only when s opens and is an existing directory. Null, a malformed URL or an I/O error
     * gives false.
     */
    private static boolean isWritableDir(String s) {
	if (s == null)
	    return false;
	FileConnection fileconnection = null;
	try {
	    fileconnection = (FileConnection) Connector.open(s);
	    if ((fileconnection.exists()) && (fileconnection.isDirectory()))
		return true;
	} catch (Exception e) {
	} finally {
	    try {
		fileconnection.close();
	    } catch (Exception e) {
	    }
	}
	return false;
    }

    /**
     * Loads savePath from the settings. It is replaced through findSaveRoot() when it is missing,
     * "null" or not an existing directory. Returns false when no folder can be found or the
     * settings fail. An exception while checking the stored folder is swallowed, and the stored
     * value is kept.
     */
    private boolean loadSavedFolder() {
	try {
	    XmlDocument xmldocument = new XmlDocument("rms:///DOWNLOADER_SETTING");
	    xmldocument.load();
	    if (!xmldocument.hasData()) {
		XmlDocument xmldocument1 = new XmlDocument("jar:///xmldb/downloader_setting.xml");
		xmldocument1.load();
		xmldocument.data = xmldocument1.data;
		xmldocument.save();
	    }
	    savePath = ByteXmlDocument.xpathSelectText(xmldocument.data, 0,
						       "//download_setting",
						       "folder");
	    if ((savePath == null) || (savePath.equals("null"))) {
		savePath = findSaveRoot();
		if (savePath == null) {
		    return false;
		}
	    } else {
		FileConnection fileconnection = null;
		try {
		    fileconnection = (FileConnection) Connector.
			open(savePath);
		    if ((!fileconnection.exists())
			|| (!fileconnection.isDirectory())) {
			savePath = findSaveRoot();
			if (savePath == null) {
			    return false;
			}
		    }
		} catch (Exception e) {
		} finally {
		    try {
			fileconnection.close();
		    } catch (Exception e) {
		    }
		}
	    }
	} catch (Exception e1) {
	    return false;
	}
	return true;
    }

    /**
     * Initialises the element: applies the stored settings, starts the worker thread, then
     * rebuilds the task list from TASK_VDL. state ends as 1 when there is neither a folder nor
     * auto_type, 2 when the store is empty, and 3 once a task is loaded.
     */
    public final void reset() {
	version |= 256;
	version |= 2;
	XmlDocument xmldocument = null;
	int ai[] = null;
	xmldocument = new XmlDocument("rms:///DOWNLOADER_SETTING");
	xmldocument.load();
	if (!xmldocument.hasData()) {
	    XmlDocument xmldocument1 = new XmlDocument("jar:///xmldb/downloader_setting.xml");
	    xmldocument1.load();
	    xmldocument.data = xmldocument1.data;
	    xmldocument.save();
	}
	ai = ByteXmlDocument.xpathSelectIndices(xmldocument.data, 0,
						"//download_setting");
	if (ai.length < 1)
	    return;
	String folder = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						      "folder", false);
	String s = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						 "block", false);
	String s1 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "concurrency", false);
	String s2 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "alert", false);
	String s3 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "auto_start_new", false);
	String s4 = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						  "retry", false);
	if (folder != null)
	    savePath = folder;
	// A non-numeric block, concurrency or retry value throws NumberFormatException out of reset()
	// before the thread is started.
	if (s != null)
	    blockSize = Integer.parseInt(s);
	if (s1 != null)
	    maxConcurrent = Integer.parseInt(s1);
	// Only the exact string "true" turns these on. Nothing here turns them off.
	if ("true".equals(s2)) {
	    alertEnabled = true;
	}
	if ("true".equals(s3))
	    autoStartNew = true;
	if (s4 != null)
	    retryCount = Integer.parseInt(s4);
	// Created after maxConcurrent is read, so the queue gets the stored concurrency.
	scheduler = new EventQueue(maxConcurrent);
	pageContent =
	    UrlStreams.readChars("jar:///actin/downloader.html", "UTF-8");
	running = true;
	// The thread starts before tasks are loaded; run() copes with an empty list.
	workerThread = new Thread(this);
	workerThread.start();
	boolean flag = false;
	if ((loadSavedFolder()) || (isAutoDownload())) {
	    flag = true;
	    taskStore = new XmlDocument("rms:///TASK_VDL");
	    taskStore.load();
	    if (!taskStore.hasData()) {
		taskStore.createFolder();
		taskStore.save();
		state = 2;
		return;
	    }
	    int i = -1;
	    i = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
	    if (i < 0) {
		state = 2;
		return;
	    }

	    int j = -1;
	    while (i > 0) {
		String s5 = ByteXmlDocument.getChildValue(taskStore.data, i,
							  "url", false);
		String s6 = ByteXmlDocument.getChildValue(taskStore.data, i,
							  "storage", false);
		// The store keeps only the file name. The folder is resolved again on every load, so
		// changing folder settings changes where restored tasks write.
		String stf = resolveFolderFor(s6);
		s6 = stf + s6;
		j = -1;
		// A missing or non-numeric size leaves -1.
		try {
		    j = Integer.parseInt(ByteXmlDocument.getChildValue(taskStore.
			    data, i, "size", false));
		} catch (Exception e) {
		}
		DownloadTask downloadtask = new DownloadTask(this, s5, s6, j);
		tasks.addElement(downloadtask);
		state = 3;
		// Item nodes are walked sibling by sibling; a non-positive offset ends the list.
		i = BinaryTreeUtil.findSibling(taskStore.data, i, 8, 4);
	    }
	}
	if (!flag) {
	    state = 1;
	}
    }

    public final void repaint() {
	document.update(window, 4);
    }

    /**
     * Script service entry. "get_auto_save_path" returns findSaveRoot(). "add_download_task" needs
     * file_url and file_name and returns "ok" only when addTask added a task; a duplicate or
     * refused name gives null. "get_alert" returns the alert setting as text. Other services give
     * null.
     */
    public final String expand(String s, Hashtable hashtable) {
	String s1 = UrlUtils.getQueryParamValue(s, "service");
	if ("get_auto_save_path".equals(s1)) {
	    return findSaveRoot();
	}
	if ("add_download_task".equals(s1)) {
	    if (hashtable != null) {
		String s2 = (String) hashtable.get("file_url");
		String s3 = (String) hashtable.get("file_name");
		if ((s2 != null) && (s3 != null)) {
		    byte byte0 = addTask(s2, s3);
		    if (1 == byte0) {
			return "ok";
		    }
		    return null;
		}
	    }
	    return null;
	}
	if ("get_alert".equals(s1)) {
	    if (alertEnabled) {
		return "true";
	    } else {
		return "false";
	    }
	}
	return null;
    }

    private void showMessageCloseCheck() {
	if (flags >= 0) {
	    document.activateTab(flags);
	    document.closePage(window.loadId);
	} else {
	    document.goBack();
	}
    }

    /**
     * Event 30 closes the view the same way as the "close" action.
     */
    public final boolean attach(PageDocument pagedocument, int i) {
	switch (i) {
	    case 30: // '\036'
		showMessageCloseCheck();
		return false;
	}
	return false;
    }

    /**
     * Redraws the element image. It fills the background, then draws a centred status text for
     * states 0–2 or the task list for state 3. Any other state leaves only the background.
     */
    public final void setImage(Image image) {
	int i = image.getWidth(), j = image.getHeight(), k = 0;
	Graphics g = image.getGraphics();
	Font font = null;
	int ai[] = Palette.colors;
	g.setColor(ai[LayoutEngine.bgColor]);
	g.fillRect(0, 0, i, j);
	g.setColor(ai[LayoutEngine.textColor]);
	switch (state) {
	    case 0: // '\0'
		g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", i / 2, j / 2, 33);
		break;

	    case 1: // '\001'
		g.drawString("\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d \u043a\u0430\u0442\u0430\u043b\u043e\u0433", i / 2, j / 2, 33);
		break;

	    case 2: // '\002'
		g.drawString("\u0421\u043f\u0438\u0441\u043e\u043a \u043f\u0443\u0441\u0442", i / 2, j / 2, 33);
		break;

	    case 3: // '\003'
		font = LayoutEngine.fontFor(LayoutEngine.fontSize | LayoutEngine.
					    fontWeight | LayoutEngine.
					    fontStyle);
		k = LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.
					    fontWeight | LayoutEngine.
					    fontStyle);
		g.setFont(font);
		StringBuffer stringbuffer = null;
		int l = i;
		int i2 = rowHeight();
		int j2 = visibleRowCount();
		int l1 = 0;
		int i3 = 0;
		int j3 = 0;
		int k3 = 0;
		int l3 = 0;
		int i4 = 0;
		int j4 = 0;
		int k4 = tasks.size();
		int l4 = 0;
		int i5 = 0;
		int j5 = 0;
		int rowPixels[] = null;
		if (k4 >= 1) {
		    i5 = Palette.colors[LayoutEngine.textColor];
		    // Index of the first row drawn. The loop draws up to two rows more than fit, so
		    // part-scrolled rows are covered.
		    l1 = scrollOffset / i2;
		    j5 = 0;
		    for (int j1 = l1; (j1 < k4) && (j5 <= j2 + 1);
			 j1++) {
			DownloadTask downloadtask = (DownloadTask) tasks.
			    elementAt(j1);
			i4 = j5 * i2;
			if (j1 == selectedIndex) {
			    rowPixels = fillRowBackground(g, 0, i4, l, i2, 1927222, rowPixels);
			    g.setColor(1927222);
			    g.drawRoundRect(1, i4 + 1, l - 2, i2 - 2, 1, 1);
			} else {
			    rowPixels = fillRowBackground(g, 0, i4, l, i2, 9342606, rowPixels);
			    g.setColor(9342606);
			    g.drawRoundRect(1, i4 + 1, l - 2, i2 - 2, 1, 1);
			}
			// Shows only the name after the last '/'. Falls back to the full path when the cut
			// leaves nothing.
			String s = UrlUtils.getParentPath(downloadtask.
							  filePath, '/');
			j3 = s.length();
			s = downloadtask.filePath.substring(j3);
			if ((s == null) || (s.length() < 1))
			    s = downloadtask.filePath;
			g.setColor(i5);
			s = (j1 + 1) + ": " + s;
			String s1 = null;
			if (downloadtask.state == 1) {
			    if (downloadtask.flags > 0) {
				// First decimal of the speed in thousands. 12345 gives k3 = 3 and " 12.3K" plus
				// the unit suffix. A zero decimal is dropped, so 12045 shows " 12K".
				k3 = downloadtask.speed % 1000 / 100;
				if (k3 == 0) {
				    s1 = " " + (downloadtask.speed / 1000) +
					"K/f6\u79d2";
				} else {
				    s1 = " " + (downloadtask.speed / 1000) +
					"." + k3 + "K/f6\u79d2";
				}
			    }
			}
			Font font1 = g.getFont();
			if (s1 != null) {
			    int k5 = font1.stringWidth(s1);
			    // cut the name so that the speed still fits on the row
			    if (font1.stringWidth(s) + k5 > i) {
				// j3 is the width left for the name. The name is cut before the first character
				// that reaches it; with row width 100 and speed text 30, about 70 px remain.
				j3 = i - k5;
				k3 = 0;
				for (l3 = 0; l3 < s.length(); l3++) {
				    k3 += font1.charWidth(s.charAt(l3));
				    if (k3 >= j3) {
					break;
				    }
				}

				s = s.substring(0, l3);
			    }
			    s += s1;
			}
			g.drawString(s, 5, i4 + 2, 20);
			// States 2–5 draw a coloured label right-aligned on the second line. Every other state
			// draws the progress bar.
			if (downloadtask.state == 5 || downloadtask.state == 4 ||
			    downloadtask.state == 3 || downloadtask.state == 2) {
			    i3 = i4 + k * 2;
			    if (downloadtask.state == 5) {
				g.setColor(13893632);
				// A failed task shows its "error.msg" header when one is set.
				s = (String) downloadtask.headers.get("error.msg");
				if (s == null)
				    s = "[f4\u672a\u77e5\u9519\u8bef]";
				g.drawString(s, l - 5, i3, 40);
			    } else if (downloadtask.state == 3) {
				g.setColor(2122608);
				s = "[f3\u6682\u505c]";
				g.drawString(s, l - 5, i3, 40);
			    } else if (downloadtask.state == 4) {
				g.setColor(7697442);
				s = "[f2\u53d6\u6d88]";
				g.drawString(s, l - 5, i3, 40);
			    } else if (downloadtask.state == 2) {
				g.setColor(3566625);
				s = "[f1\u4e0b\u8f7d\u5b8c\u6210]";
				g.drawString(s, l - 5, i3, 40);
			    }
			} else {
			    k3 = l - 10;
			    l3 = i4 + k;
			    l4 = k;
			    // Percent done. Any value outside 0–100 is drawn as full, including the negative
			    // result of an unknown total of -1. 150000 of 600000 bytes gives 25.
			    j4 = downloadtask.totalSize == 0 ? 100 : (int) ((long) downloadtask.downloaded * 100 /
				downloadtask.totalSize);
			    if (j4 < 0 || j4 > 100) {
				j4 = 100;
			    }
			    g.setColor(11909340);
			    g.fillRect(5, l3, k3, l4);
			    g.setColor(0);
			    g.drawRect(5, l3, k3, l4);
			    g.setColor(9672348);
			    g.drawLine(5 + 1, l3 + 1, (k3 + 5) - 2, l3 + 1);
			    if (j4 > 0 && j4 <= 100) {
				// The fill scales the inner bar width. A 200 px bar at 25% fills 198 * 25 / 100 =
				// 49 px.
				UiPainter.drawGradientRect(g, 6, l3 + 2, (k3 - 2) *
							   j4 / 100, l4 - 2,
							   LayoutEngine.
							   darkPalette, true,
							   false);
			    }
			    g.setColor(0);
			    stringbuffer = new StringBuffer();
			    // Sizes are shown in thousands of bytes. An unknown total prints "??KB".
			    if (downloadtask.downloaded < 0) {
				stringbuffer.append("0");
			    } else {
				stringbuffer.append(Integer.
						    toString(downloadtask.
					downloaded /
					1000));
			    }
			    stringbuffer.append('/');
			    if (downloadtask.totalSize < 0) {
				stringbuffer.append("??KB");
			    } else {
				stringbuffer.append(Integer.
						    toString(downloadtask.
					totalSize /
					1000)).
				    append("KB");
			    }
			    g.drawString(stringbuffer.toString(), l / 2,
					 l3 + 1, 17);
			}
			j5++;
		    }

		    if (window != null) {
			byte nodes[] = window.nodes;
			if (nodes != null) {
			    // total list height, stored at offset 34 of the page data
			    BinaryCodec.putInt(nodes, 34, tasks.
					       size() * rowHeight());
			    // Both page offsets follow scrollOffset.
			    window.pageOffsetX = window.pageOffsetY =
				scrollOffset;
			}
		    }
		}
		break;
	}
    }

    /**
     * Height of one list row: two text lines plus 2 px. A font height of 16 gives 34.
     */
    private static int rowHeight() {
	int i = LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.
					fontWeight | LayoutEngine.
					fontStyle);
	return (i << 1) + 2;
    }

    /**
     * Paints a k by l block at (i, j) in colour i1 with alpha 0x88, using drawRGB with alpha
     * processing. The top and bottom lines leave out the first and last pixel to round the
     * corners. The buffer is reused when it is already k wide and is returned for the next call.
     * Lines below the clip (the image) are left out: MicroEmulator's drawRGB refuses them.
     */
    private static int[] fillRowBackground(Graphics g, int i, int j,
					   int k, int l, int i1,
					   int ai[]) {
	if (ai == null || ai.length != k) {
	    ai = new int[k];
	}
	// half-transparent row colour
	int j1 = 0xffffff & i1 | 0x88000000;
	for (int k1 = 0; k1 < k; k1++) {
	    ai[k1] = j1;
	}

	for (int l1 = 0; l1 < l && j + l1 < g.getClipY() + g.getClipHeight(); l1++) {
	    int i2 = j + l1;
	    if (l1 == 0 || l1 == l - 1) {
		g.drawRGB(ai, 1, k - 2, 1, i2, k - 2, 1, true);
	    } else {
		g.drawRGB(ai, 0, k, 0, i2, k, 1, true);
	    }
	}

	return ai;
    }

    /**
     * Number of rows that fit on the canvas. Outside full screen two font heights are taken off.
     * Each row counts 2*font+4, two more than rowHeight(); font 16 on a 320 px canvas gives
     * (320-32)/36 = 8.
     */
    private int visibleRowCount() {
	int i = 0;
	int j = 0;
	i = LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.
				    fontWeight | LayoutEngine.
				    fontStyle);
	j = ((Canvas) document.canvas).getHeight();
	if (!document.fullScreen) {
	    j -= i << 1;
	}
	return j / ((i << 1) + 4);
    }

    /**
     * Moves up one row and scrolls so the new row sits at the top when it reaches the top. From
     * the first row it wraps to the last and scrolls so that row sits at the bottom, never above
     * offset 0.
     */
    private synchronized void selectPrevious() {
	int i = 0;
	i = visibleRowCount();
	if (selectedIndex > 0) {
	    selectedIndex--;
	    if (selectedIndex <= scrollOffset / rowHeight()) {
		scrollOffset = selectedIndex * rowHeight();
	    }
	} else {
	    selectedIndex = tasks.size() - 1;
	    scrollOffset = (selectedIndex - i + 1) * rowHeight();
	    if (scrollOffset < 0) {
		scrollOffset = 0;
	    }
	}
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Moves down one row and scrolls one row when the selection passes the visible page. From the
     * last row it wraps to the first and back to the top.
     */
    private synchronized void selectNext() {
	int i = 0;
	i = visibleRowCount();
	if (selectedIndex < tasks.size() - 1) {
	    selectedIndex++;
	    if (selectedIndex - i >= scrollOffset / rowHeight()) {
		scrollOffset += rowHeight();
	    }
	} else {
	    selectedIndex = 0;
	    scrollOffset = 0;
	}
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Scrolls one page up, stopping at 0, and selects the top visible row.
     */
    private synchronized void pageUp() {
	int i = visibleRowCount();
	scrollOffset -= i * rowHeight();
	if (scrollOffset < 0) {
	    scrollOffset = 0;
	}
	selectedIndex = scrollOffset / rowHeight();
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Scrolls one page down, stopping so the last page is full. Selects the row one page below the
     * new top, but no further than the last task.
     */
    private synchronized void pageDown() {
	int i = 0;
	i = visibleRowCount();
	scrollOffset += i * rowHeight();
	if (scrollOffset > (tasks.size() - i) * rowHeight()) {
	    scrollOffset = (tasks.size() - i) * rowHeight();
	}
	if (scrollOffset < 0) {
	    scrollOffset = 0;
	}
	selectedIndex = scrollOffset / rowHeight();
	selectedIndex += i;
	if (selectedIndex >= tasks.size() - 1) {
	    selectedIndex = tasks.size() - 1;
	}
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Rebuilds the stored item list in the current order, so a move survives a restart. Finished
     * tasks with result 0 are left out, and size is written as -1.
     */
    private synchronized void saveTaskQueue() {
	if (taskStore != null) {
	    taskStore.deleteNode(0);
	    for (int i = 0; i < tasks.size(); i++) {
		DownloadTask downloadtask = (DownloadTask) tasks.elementAt(i);
		if (downloadtask.state != 2 || downloadtask.result != 0) {
		    String as[][] = new String[2][];
		    as[0] = (new String[] { "url", "storage", "size" });
		    String s = downloadtask.getFileName();
		    as[1] = (new String[] { downloadtask.url, s, "-1" });
		    taskStore.insertNode("item", as, 0, -1);
		}
	    }
	    taskStore.save();
	}
    }

    /**
     * Moves the selected task: 0 up one, 1 down one, 2 to the top, 3 to the bottom. Needs at least
     * two tasks, and the stored order is rewritten each time.
     */
    private synchronized void moveTask(int i) {
	if (tasks.size() < 2)
	    return;
	synchronized (tasks) {
	    int j = selectedIndex;
	    switch (i) {
		default:
		    break;

		case 0: // '\0'
		    if (j > 0) {
			Object obj1 = tasks.elementAt(j);
			Object obj2 = tasks.elementAt(j - 1);
			tasks.setElementAt(obj1, j - 1);
			tasks.setElementAt(obj2, j);
			saveTaskQueue();
			selectPrevious();
		    }
		    break;

		case 1: // '\001'
		    if (j < tasks.size() - 1) {
			Object obj1 = tasks.elementAt(j);
			Object obj2 = tasks.elementAt(j + 1);
			tasks.setElementAt(obj1, j + 1);
			tasks.setElementAt(obj2, j);
			saveTaskQueue();
			selectNext();
		    }
		    break;

		case 2: // '\002'
		    // Shifts every task before j down one place, then puts the selected one first. The
		    // list length stays the same.
		    if (j != 0) {
			Object obj3 = tasks.elementAt(j);
			int k = 0;
			for (k = j; k > 0; k--) {
			    Object obj5 = tasks.elementAt(k - 1);
			    tasks.setElementAt(obj5, k);
			}

			tasks.setElementAt(obj3, 0);
			saveTaskQueue();
			selectedIndex = 0;
			if (window != null) {
			    document.update(window, 4);
			}
		    }
		    break;

		case 3: // '\003'
		    if (j != tasks.size() - 1) {
			Object obj4 = tasks.elementAt(j);
			int l = 0;
			for (l = j; l < tasks.size() - 1; l++) {
			    Object obj6 = tasks.elementAt(l + 1);
			    tasks.setElementAt(obj6, l);
			}

			tasks.setElementAt(obj4, tasks.size() - 1);
			saveTaskQueue();
			selectedIndex = tasks.size() - 1;
			if (window != null) {
			    document.update(window, 4);
			}
		    }
		    break;
	    }
	}
    }

    /**
     * Action for key 5, for FIRE and for a tap on the selected row. It opens a finished file,
     * pauses a running task, or otherwise starts the task when a slot is free. With no free slot
     * it shows a busy dialog.
     */
    private synchronized void startSelected() {
	if (!hasSelection()) {
	    return;
	}
	if (paused) {
	    paused = false;
	}
	// Clearing manualStop lets the worker thread start pending tasks again when autoStartNew is
	// on.
	manualStop = false;
	int i = 0;
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(selectedIndex);
	if (downloadtask.state == 2 && downloadtask.result == 0) {
	    openFile();
	} else if (downloadtask.state == 1) {
	    downloadtask.pause();
	} else {
	    i = countFreeSlots();
	    if (i > 0) {
		if (downloadtask.state == 3) {
		    downloadtask.state = 0;
		    downloadtask.startDownload();
		} else if (downloadtask.state == 5 ||
			   downloadtask.state == 4) {
		    downloadtask.state = -1;
		    downloadtask.startDownload();
		} else if (downloadtask.state == -1 && !autoStartNew) {
		    downloadtask.startDownload();
		}
		if (window != null) {
		    document.update(window, 4);
		}
	    } else {
		ScriptHashtable scripthashtable = new ScriptHashtable();
		scripthashtable.put("alertText",
				    "\u041d\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b, \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u044e\u0442\u0441\u044f \u043f\u0430\u0440\u0430\u043b\u043b\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u0434\u0430\u0447\u0438.");
		UiBuilder uibuilder = new UiBuilder();
		uibuilder.buildFromUrl("jar:///midpui/message_dialog.xml",
				       document.getCurrentPage(),
				       scripthashtable);
		uibuilder.show();
	    }
	}
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Key handler. 1 and 7 move the task up or down, 3 and 9 move it to the top or bottom, 2 and 8
     * change the selection, 4 and 6 page, and 5 starts. 0 returns to the main page, # opens the
     * menu and * repaints. Other keys go through game actions. Always returns false.
     */
    public final boolean isEnabled(int i) {
	boolean flag = false;
	switch (i) {
	    case 35: // '#'
		flag = true;
		document.showMenu();
		break;

	    case 42: // '*'
		flag = true;
		document.repaint();
		break;

	    case 48: // '0'
		flag = true;
		document.showHome();
		break;

	    case 49: // '1'
		flag = true;
		moveTask(0);
		break;

	    case 50: // '2'
		flag = true;
		selectPrevious();
		break;

	    case 51: // '3'
		flag = true;
		moveTask(2);
		break;

	    case 52: // '4'
		flag = true;
		pageUp();
		break;

	    case 53: // '5'
		flag = true;
		startSelected();
		break;

	    case 54: // '6'
		flag = true;
		pageDown();
		break;

	    case 55: // '7'
		flag = true;
		moveTask(1);
		break;

	    case 56: // '8'
		flag = true;
		selectNext();
		break;

	    case 57: // '9'
		flag = true;
		moveTask(3);
		break;
	}
	if (flag == true) {
	    if (window != null) {
		document.update(window, 4);
	    }
	    return false;
	}
	int j = -1;
	try {
	    // MIDP game actions: UP (1) and DOWN (6) select, LEFT (2) pages up, RIGHT (5) pages down,
	    // FIRE (8) starts. getGameAction throws on a key with no mapping, and that is swallowed.
	    j = document.canvas.getGameAction(i);
	    switch (j) {
		case 1: // '\001'
		    selectPrevious();
		    break;

		case 6: // '\006'
		    selectNext();
		    break;

		case 2: // '\002'
		case 5: // '\005'
		case 8: // '\b'
		    if (j == 5) {
			pageDown();
		    } else if (j == 2) {
			pageUp();
		    } else if (j == 8) {
			startSelected();
		    }
		    break;
	    }
	} catch (Exception e) {
	}
	return false;
    }

    /**
     * Serves the downloader page only when the transaction's "actin.provider" is this element.
     * Also keeps that page as window.
     */
    public final void setEventListener(String s, HttpTransaction httptransaction) {
	if (httptransaction.attributes.get("actin.provider") == this) {
	    window = (PageDocument) httptransaction.listener;
	    try {
		httptransaction.deliverData((new String(pageContent)).
					   getBytes("UTF-8"));
	    } catch (Throwable throwable) {
	    }
	}
    }

    /**
     * Runs the action named by the "do" attribute of node i in the page source. Unknown names do
     * nothing.
     */
    public final void detach(PageDocument pagedocument, int i) {
	if (pagedocument != null) {
	    String s = null;
	    s = ByteXmlDocument.getChildValue(pagedocument.dom.data, i, "do",
					      false);
	    if ("close".equals(s))
		showMessageCloseCheck();
	    else if ("start".equals(s))
		startSelectedTask();
	    else if ("start_all".equals(s)) {
		// Paused tasks (state 3) go back to -1, so startPendingTasks can start them up to the free
		// slot count; a pause-all is cleared as every start action does.
		paused = false;
		manualStop = false;
		synchronized (tasks) {
		    for (int j = 0; j < tasks.size(); j++) {
			DownloadTask downloadtask = null;
			downloadtask = (DownloadTask) tasks.elementAt(j);
			if (downloadtask.state == 3) {
			    downloadtask.state = -1;
			}
		    }
		}

		startPendingTasks();
	    } else if ("pause".equals(s)) {
		DownloadTask downloadtask = null;
		if (hasSelection()) {
		    downloadtask = (DownloadTask) tasks.
			elementAt(selectedIndex);
		    if (downloadtask.state == 1) {
			downloadtask.pause();
		    }
		}
	    } else if ("pause_all".equals(s))
		pauseAll();
	    else if ("property".equals(s)) {
		Hashtable prop = null;
		String s1 = null;
		if (hasSelection()) {
		    DownloadTask downloadtask1 = (DownloadTask) tasks.
			elementAt(selectedIndex);
		    prop = new Hashtable();
		    prop.put("name", downloadtask1.getFileName());
		    // The dialog shows sizes in thousands of bytes. An unknown or zero total shows a fixed
		    // text.
		    if (downloadtask1.totalSize <= 0)
			s1 = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		    else
			s1 = (downloadtask1.totalSize / 1000) + "K";
		    prop.put("fullSize", s1);
		    s1 = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		    if (downloadtask1.totalSize > 0)
			s1 = ((long) downloadtask1.downloaded * 100 /
			      downloadtask1.totalSize) + "%";
		    prop.put("percent", s1);
		    prop.put("folder",
			     resolveFolderFor(downloadtask1.getFileName()));
		    prop.put("url", downloadtask1.url);
		    String s2 = downloadtask1.getFileName();
		    if (s2.lastIndexOf('.') >= 0) {
			try {
			    s2 = s2.substring(s2.lastIndexOf('.') + 1);
			    s2 = s2.toLowerCase();
			} catch (Exception e) {
			}
			if ("amr".equals(s2) || "mid".equals(s2) ||
			    "midi".equals(s2) || "mmf".equals(s2) ||
			    "m3u".equals(s2) || "mp3".equals(s2) ||
			    "wav".equals(s2)) {
			    s2 = "\u041c\u0443\u0437\u044b\u043a\u0430";
			}
			if ("3gp".equals(s2) || "avi".equals(s2) ||
			    "rmvb".equals(s2) || "rm".equals(s2)) {
			    s2 = "\u0412\u0438\u0434\u0435\u043e";
			}
			if ("txt".equals(s2) || "pdf".equals(s2)) {
			    s2 = "\u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442";
			}
			if ("jpeg".equals(s2) || "jpg".equals(s2) ||
			    "gif".equals(s2) || "png".equals(s2)) {
			    s2 = "\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435";
			}
		    } else {
			s2 = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		    }
		    prop.put("sub", s2);
		    s2 = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		    if (downloadtask1.startTime > 0L) {
			Date date = new Date(downloadtask1.startTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar months count from 0, so 1 is added. Minutes are not padded, so 9:05 shows
			// as 9:5.
			s2 = calendar.get(1) + "." +
			    (calendar.get(2) + 1) + "." +
			    calendar.get(5) +
			    " " + calendar.get(11) +
			    ":" + calendar.get(12);
		    }
		    prop.put("start", s2);
		    s2 = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		    if (downloadtask1.endTime > 0L) {
			Date date = new Date(downloadtask1.endTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			s2 = calendar.get(1) + "." +
			    (calendar.get(2) + 1) + "." +
			    calendar.get(5) +
			    " " + calendar.get(11) +
			    ":" + calendar.get(12);
		    }
		    prop.put("complete", s2);
		    s2 = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		    // flags grows by 30 every 3 s tick, so flags/10 is seconds spent running. Speed is the
		    // bytes since initialSize per second, in thousands; 600000 bytes at flags 300 gives
		    // 600000/30/1000 = 20K.
		    if (downloadtask1.flags > 0 &&
			downloadtask1.initialSize >= 0) {
			int k = downloadtask1.downloaded -
			    downloadtask1.initialSize;
			int l = downloadtask1.flags / 10;
			s2 = (k / l / 1000) + "K/f6\u79d2";
		    }
		    prop.put("speed", s2);
		    UiBuilder uibuilder = null;
		    uibuilder = new UiBuilder();
		    uibuilder.buildFromUrl("jar:///midpui/dt_detail_dialog.xml",
					   document.getCurrentPage(), prop);
		    uibuilder.show();
		}
	    } else if ("remove_complete".equals(s))
		removeCompleted();
	    else if ("remove_failure".equals(s))
		removeFailed();
	    else if ("open_file".equals(s))
		openFile();
	    else if ("redo".equals(s))
		redoTask();
	    else if ("cancel".equals(s))
		cancelTask();
	    else if ("delete_task".equals(s))
		showDeleteTask();
	    else if ("delete_file_redownload".equals(s))
		showDeleteFileRedo();
	    else if ("delete_task_file".equals(s))
		showDeleteTaskFile();
	    else if ("remove_failure_file".equals(s))
		removeFailedFiles();
	    else if ("task_up".equals(s))
		moveTask(0);
	    else if ("task_down".equals(s))
		moveTask(1);
	    else if ("task_top".equals(s))
		moveTask(2);
	    else if ("task_bottom".equals(s))
		moveTask(3);
	    else if ("file_explore".equals(s))
		document.openUrl("actin://vfsexplorer", false, false);
	    else if ("open_download_folder".equals(s)) {
		XmlDocument xmldocument = null;
		xmldocument = new XmlDocument("rms:///DOWNLOADER_SETTING");
		xmldocument.load();
		if (!xmldocument.hasData()) {
		    XmlDocument xmldocument1 = new XmlDocument("jar:///xmldb/downloader_setting.xml");
		    xmldocument1.load();
		    xmldocument.data = xmldocument1.data;
		    xmldocument.save();
		}
		String s3 = null;
		s3 = ByteXmlDocument.xpathSelectText(xmldocument.data, 0,
						     "//download_setting",
						     "folder");
		if ((s3 == null) || (s3.equals("null"))) {
		    showMessage("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u0443\u044e \u043f\u0430\u043f\u043a\u0443!");
		} else {
		    // Opens the file explorer at the stored folder. A missing or "null" folder shows a
		    // message instead.
		    s3 = "actin://vfsexplorer/?file=" + s3;
		    document.openUrl(s3, false, false);
		}
	    } else if ("downloader_setting".equals(s)) {
		UiBuilder uibuilder = new UiBuilder();
		uibuilder.buildFromUrl("jar:///midpui/downloader_setting.xml",
				       document.getCurrentPage(), null);
		uibuilder.show();
	    } else if ("help".equals(s))
		document.openUrl("jar:///actin/downloader_help.html", false,
				  false);
	    else if ("new_task".equals(s)) {
		UiBuilder uibuilder = new UiBuilder();
		uibuilder.buildFromUrl("jar:///midpui/urlinputbox.xml",
				       document.getCurrentPage(), null);
		uibuilder.show();
	    } else if ("remove_all_task".equals(s)) {
		UiBuilder uibuilder = new UiBuilder();
		uibuilder.buildFromUrl("jar:///midpui/d_remove_all_tasks.xml",
				       document.getCurrentPage(), null);
		uibuilder.show();
	    } else if ("remove_all_task_file".equals(s)) {
		UiBuilder uibuilder = new UiBuilder();
		uibuilder.buildFromUrl("jar:///midpui/d_remove_all_t_a_f.xml",
				       document.getCurrentPage(), null);
		uibuilder.show();
	    } else if ("rename".equals(s)) {
		DownloadTask downloadtask2 = null;
		if (hasSelection()) {
		    downloadtask2 = (DownloadTask) tasks.
			elementAt(selectedIndex);
		    // A running (1) or paused (3) task is not renamed.
		    if (downloadtask2.state == 1) {
			showMessage("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c, \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0444\u0430\u0439\u043b\u0430.");
		    } else if (downloadtask2.state == 3) {
			showMessage("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c, \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443!");
		    } else {
			ScriptHashtable scripthashtable = new ScriptHashtable();
			scripthashtable.put("name", downloadtask2.getFileName());
			scripthashtable.put("task_id",
					    Integer.toString(selectedIndex));
			UiBuilder uibuilder1 = new UiBuilder();
			uibuilder1.buildFromUrl("jar:///midpui/d_rename_dialog.xml",
						document.getCurrentPage(),
						scripthashtable);
			uibuilder1.show();
		    }
		}
	    }
	}
    }

    /**
     * Worker loop. Every 3 s it starts pending tasks when autoStartNew is on and no manual stop is
     * active, adds 30 to the flags of running tasks, and sets state 2 when the list is empty.
     * Every throwable is swallowed, so the loop runs until running is false.
     */
    public void run() {
	for (; running;) {
	    try {
		Thread.sleep(3000L);
		if (autoStartNew && !manualStop) {
		    startPendingTasks();
		}
		for (int j = 0; j < tasks.size(); j++) {
		    DownloadTask downloadtask = null;
		    downloadtask = (DownloadTask) tasks.elementAt(j);
		    if (downloadtask.state == 1) {
			// flags counts tenths of a second spent running; the speed in the property dialog
			// divides by it.
			downloadtask.flags += 30;
		    }
		}

		if (tasks.size() == 0) {
		    state = 2;
		}
		// On platform 8, while a task runs, the user has been idle over 30 s and no manual stop is
		// active, the backlight is pulsed through the Nokia UI API. It fires on every eleventh tick,
		// about every 33 s.
		if (Main.platform == 8) {
		    if (hasActiveTask() && !manualStop) {
			try {
			    int l = document.canvas.lastInputTime;
			    int i1 = (int) (System.currentTimeMillis() / 1000L);
			    int k1 = i1 - l;
			    if (k1 > 30) {
				if (idleCounter++ >= 10) {
				    idleCounter = 0;
				    // briefly switch the backlight on and off again
				    DeviceControl.setLights(0, 100);
				    DeviceControl.setLights(0, 0);
				}
			    }
			} catch (Throwable throwable1) {
			}
		    }
		}
	    } catch (Throwable throwable2) {
	    }
	}

    }

    /**
     * Start-only variant used by the "start" action. Finished (2) and starting (0) tasks are left
     * alone; it never pauses or opens a file.
     */
    private void startSelectedTask() {
	if (!hasSelection()) {
	    return;
	}
	if (paused) {
	    paused = false;
	}
	manualStop = false;
	int i = 0;
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(selectedIndex);
	if (downloadtask.state == 2 || downloadtask.state == 0) {
	    return;
	}
	i = countFreeSlots();
	if (i > 0) {
	    if (downloadtask.state == 3) {
		downloadtask.state = 0;
		downloadtask.startDownload();
	    } else if (downloadtask.state == 5 || downloadtask.state == 4) {
		downloadtask.state = -1;
		downloadtask.startDownload();
	    } else if (downloadtask.state == -1 && !autoStartNew) {
		downloadtask.startDownload();
	    }
	    if (window != null) {
		document.update(window, 4);
	    }
	} else {
	    ScriptHashtable scripthashtable = new ScriptHashtable();
	    scripthashtable.put("alertText",
				"\u041d\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b, \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u044e\u0442\u0441\u044f \u043f\u0430\u0440\u0430\u043b\u043b\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u0434\u0430\u0447\u0438.");
	    UiBuilder uibuilder = new UiBuilder();
	    uibuilder.buildFromUrl("jar:///midpui/message_dialog.xml",
				   document.getCurrentPage(), scripthashtable);
	    uibuilder.show();
	}
    }

    /**
     * Removes every finished task with result 0, and its stored record. Needs a non-empty list. i
     * steps back after a removal so the next task is not skipped.
     */
    private void removeCompleted() {
	if (!hasSelection())
	    return;
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    for (int i = 0; i < tasks.size(); i++) {
		downloadtask = (DownloadTask) tasks.elementAt(i);
		if (downloadtask.state == 2 && downloadtask.result == 0) {
		    tasks.removeElementAt(i);
		    i--;
		    if (taskStore != null) {
			int j = -1;
			j = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
			while (j > 0) {
			    String s = ByteXmlDocument.getChildValue(taskStore.data, j, "url", false);
			    if (s != null && s.equals(downloadtask.url)) {
				taskStore.deleteNode(j);
				break;
			    }
			    int k = -1;
			    k = BinaryTreeUtil.findSibling(taskStore.data, j, 8, 4);
			    j = k;
			}
		    }
		}
	    }
	}

	if (taskStore != null) {
	    taskStore.save();
	}
	clampSelection();
    }

    /**
     * Removes failed tasks (state 5) and their stored records, as removeCompleted does.
     */
    private void removeFailed() {
	if (!hasSelection())
	    return;
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    for (int i = 0; i < tasks.size(); i++) {
		downloadtask = (DownloadTask) tasks.elementAt(i);
		if (downloadtask.state != 5) {
		    continue;
		}
		tasks.removeElementAt(i);
		i--;
		if (taskStore == null)
		    continue;
		int j = -1;
		j = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
		if (j < 0) {
		    continue;
		}
		for (; j > 0; j = BinaryTreeUtil.findSibling(taskStore.data, j, 8, 4)) {
		    String s = ByteXmlDocument.getChildValue(taskStore.data, j, "url", false);
		    if (s != null && s.equals(downloadtask.url)) {
			taskStore.deleteNode(j);
			break;
		    }
		}

	    }
	}

	clampSelection();
	if (taskStore != null) {
	    taskStore.save();
	}
    }

    /**
     * Hands a finished file to the vfsexplorer element's open_file service. Any other task shows a
     * message.
     */
    private synchronized void openFile() {
	if (!hasSelection()) {
	    return;
	}
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(selectedIndex);
	if (downloadtask.state == 2 && downloadtask.result == 0) {
	    ScriptElement scriptelement = null;
	    scriptelement = document.getProvider("vfsexplorer");
	    if (scriptelement != null) {
		Hashtable hashtable = new Hashtable();
		hashtable.put("file_url", downloadtask.filePath);
		scriptelement.expand("actin://vfsexplorer/?service=open_file",
				     hashtable);
	    }
	} else {
	    showMessage("\u041d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043e\u0442\u043a\u0440\u044b\u0442 \u0438\u043b\u0438 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d \u0431\u0435\u0437 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438.");
	}
    }

    /**
     * When paused is set, this call only clears it and returns. Otherwise a failed or cancelled
     * task is reset to -1 and started if a slot is free.
     */
    private synchronized void redoTask() {
	if (!hasSelection())
	    return;
	if (paused) {
	    paused = false;
	    return;
	}
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(selectedIndex);
	if (downloadtask.state == 5 || downloadtask.state == 4) {
	    int i = 0;
	    i = countFreeSlots();
	    if (i > 0) {
		downloadtask.state = -1;
		startSelectedTask();
	    } else {
		ScriptHashtable scripthashtable = new ScriptHashtable();
		scripthashtable.put("alertText",
				    "\u041d\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b, \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u044e\u0442\u0441\u044f \u043f\u0430\u0440\u0430\u043b\u043b\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u0434\u0430\u0447\u0438");
		UiBuilder uibuilder = new UiBuilder();
		uibuilder.buildFromUrl("jar:///midpui/message_dialog.xml",
				       document.getCurrentPage(),
				       scripthashtable);
		uibuilder.show();
	    }
	}
    }

    /**
     * Aborts a running or paused task. Other states are ignored.
     */
    private synchronized void cancelTask() {
	if (!hasSelection()) {
	    return;
	}
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(selectedIndex);
	if (downloadtask.state == 1 || downloadtask.state == 3) {
	    downloadtask.abort();
	}
    }

    /**
     * Opens a confirmation dialog and passes the selected index as task_id.
     */
    private synchronized void showDeleteTask() {
	if (!hasSelection()) {
	    return;
	} else {
	    ScriptHashtable scripthashtable = new ScriptHashtable();
	    scripthashtable.put("task_id", Integer.toString(selectedIndex));
	    UiBuilder uibuilder = new UiBuilder();
	    uibuilder.buildFromUrl("jar:///midpui/d_delete_task_id.xml",
				   document.getCurrentPage(), scripthashtable);
	    uibuilder.show();
	    return;
	}
    }

    private synchronized void showDeleteFileRedo() {
	if (!hasSelection())
	    return;
	ScriptHashtable scripthashtable = new ScriptHashtable();
	scripthashtable.put("task_id", Integer.toString(selectedIndex));
	UiBuilder uibuilder = new UiBuilder();
	uibuilder.buildFromUrl("jar:///midpui/d_delete_file_id_redo.xml",
			       document.getCurrentPage(), scripthashtable);
	uibuilder.show();
    }

    private synchronized void showDeleteTaskFile() {
	if (!hasSelection()) {
	    return;
	} else {
	    ScriptHashtable scripthashtable = new ScriptHashtable();
	    scripthashtable.put("task_id", Integer.toString(selectedIndex));
	    UiBuilder uibuilder = new UiBuilder();
	    uibuilder.buildFromUrl("jar:///midpui/d_delete_task_file_id.xml",
				   document.getCurrentPage(), scripthashtable);
	    uibuilder.show();
	    return;
	}
    }

    /**
     * Clears the list and deletes the whole store content from offset 0.
     */
    private synchronized void removeAllTasks() {
	if (!hasSelection())
	    return;
	tasks.removeAllElements();
	if (taskStore != null) {
	    taskStore.deleteNode(0);
	    taskStore.save();
	}
	clampSelection();
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Aborts every task and deletes its file if it exists, then clears the list and the store.
     * Delete errors are swallowed.
     */
    private synchronized void removeAllTasksAndFiles() {
	if (!hasSelection()) {
	    return;
	}
	for (int i = 0; i < tasks.size(); i++) {
	    DownloadTask downloadtask = null;
	    downloadtask = (DownloadTask) tasks.elementAt(i);
	    downloadtask.abort();
	    FileConnection fileconnection = null;
	    try {
		fileconnection = (FileConnection) Connector.
		    open(downloadtask.filePath);
		if (fileconnection.exists()) {
		    fileconnection.delete();
		}
	    } catch (Exception e) {
	    } finally {
		try {
		    fileconnection.close();
		} catch (Exception e) {
		}
	    }
	}

	tasks.removeAllElements();
	if (taskStore != null) {
	    taskStore.deleteNode(0);
	    taskStore.save();
	}
	clampSelection();
	if (window != null) {
	    document.update(window, 4);
	}
    }

    /**
     * Removes task i and every stored record with its URL. The task is aborted unless it is
     * finished.
     */
    private synchronized void deleteTask(int i) {
	if (!hasSelection())
	    return;
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(i);
	if (downloadtask.state != 2) {
	    downloadtask.abort();
	}
	tasks.removeElementAt(i);
	if (taskStore != null) {
	    int j = -1;
	    j = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
	    if (j >= 0) {
		for (; j > 0; j = BinaryTreeUtil.findSibling(taskStore.data, j, 8, 4)) {
		    String s = ByteXmlDocument.getChildValue(taskStore.data, j, "url", false);
		    if (s != null && s.equals(downloadtask.url)) {
			taskStore.deleteNode(j);
			break;
		    }
		}

		taskStore.save();
	    }
	}
	clampSelection();
    }

    /**
     * Deletes the file and puts a fresh task with the same URL and path at index i. The new task
     * starts at once, without a free-slot check. The stored record is kept.
     */
    private synchronized void deleteFileRedownload(int i) {
	if (!hasSelection()) {
	    return;
	}
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(i);
	downloadtask.abort();
	tasks.removeElementAt(i);
	FileConnection fileconnection = null;
	try {
	    fileconnection = (FileConnection) Connector.
		open(downloadtask.filePath);
	    fileconnection.delete();
	} catch (Exception e) {
	} finally {
	    try {
		fileconnection.close();
	    } catch (Exception e1) {
	    }
	}
	DownloadTask downloadtask1 = new DownloadTask(this, downloadtask.url,
						      downloadtask.filePath,
						      -1);
	tasks.insertElementAt(downloadtask1, i);
	downloadtask1.startDownload();
	clampSelection();
    }

    /**
     * Does what deleteTask does and also deletes the file. Delete errors are swallowed.
     */
    private synchronized void deleteTaskAndFile(int i) {
	if (!hasSelection())
	    return;
	DownloadTask downloadtask = null;
	downloadtask = (DownloadTask) tasks.elementAt(i);
	if (downloadtask.state != 2) {
	    downloadtask.abort();
	}
	tasks.removeElementAt(i);
	FileConnection fileconnection = null;
	try {
	    fileconnection = (FileConnection) Connector.
		open(downloadtask.filePath);
	    fileconnection.delete();
	} catch (Exception e) {
	} finally {
	    try {
		fileconnection.close();
	    } catch (Exception e) {
	    }
	}
	if (taskStore != null) {
	    int j = -1;
	    j = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
	    if (j >= 0) {
		for (; j > 0; j = BinaryTreeUtil.findSibling(taskStore.data, j, 8, 4)) {
		    String s = ByteXmlDocument.getChildValue(taskStore.data, j, "url", false);
		    if (s != null && s.equals(downloadtask.url)) {
			taskStore.deleteNode(j);
			break;
		    }
		}

		taskStore.save();
	    }
	}
	clampSelection();
    }

    /**
     * Pauses every running task and sets paused. This blocks startPendingTasks and
     * retryFailedTasks until a start action clears it.
     */
    private synchronized void pauseAll() {
	if (!hasSelection())
	    return;
	if (paused) {
	    return;
	}
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    for (int i = 0; i < tasks.size(); i++) {
		downloadtask = (DownloadTask) tasks.elementAt(i);
		if (downloadtask.state == 1) {
		    downloadtask.pause();
		}
	    }
	}

	paused = true;
    }

    /**
     * True when the list is non-empty and selectedIndex points into it. Most actions return early
     * otherwise.
     */
    private boolean hasSelection() {
	if (tasks.size() > 0 && selectedIndex < tasks.size())
	    return true;
	else
	    return false;
    }

    private boolean hasActiveTask() {
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    if (tasks.size() < 1)
		return false;
	    for (int i = 0; i < tasks.size(); i++) {
		downloadtask = (DownloadTask) tasks.elementAt(i);
		if (downloadtask.state == 1)
		    return true;
	    }

	    return false;
	}
    }

    /**
     * A selection past the end moves to the last task, a negative one to 0.
     */
    private synchronized void clampSelection() {
	if (selectedIndex > tasks.size() - 1 && selectedIndex > 0)
	    selectedIndex = tasks.size() - 1;
	else if (selectedIndex < 0)
	    selectedIndex = 0;
	if (window != null)
	    document.update(window, 4);
    }

    /**
     * Writes size i into every stored item whose URL is s, then saves.
     */
    public final void updateTaskSize(String s, int i) {
	if (taskStore == null) {
	    return;
	}
	int j = -1;
	j = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
	if (j < 0) {
	    return;
	}
	for (; j > 0; j = BinaryTreeUtil.findSibling(taskStore.data, j, 8, 4)) {
	    String s1 = ByteXmlDocument.getChildValue(taskStore.data, j, "url", false);
	    if (s1 != null && s1.equals(s)) {
		String s2 = ByteXmlDocument.getChildValue(taskStore.data, j, "storage", false);
		int k = i;
		String as[][] = new String[2][];
		as[0] = (new String[] { "storage", "url", "size" });
		as[1] = (new String[] { s2, s1, Integer.toString(k) });
		taskStore.updateNode(j, "item", as);
	    }
	}

	taskStore.save();
    }

    /**
     * Handles finished tasks with result 0 that are not yet stopped. Each one is marked stopped,
     * so it is handled only once, and its stored records are removed. Skipped while paused.
     */
    public final synchronized void retryFailedTasks() {
	if (!hasSelection())
	    return;
	if (paused) {
	    return;
	}
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    for (int i = 0; i < tasks.size(); i++) {
		downloadtask = (DownloadTask) tasks.elementAt(i);
		if (downloadtask.state == 2 && downloadtask.result == 0 &&
		    !downloadtask.isStopped()) {
		    downloadtask.setStopped(true);
		    if (taskStore != null) {
			int j = -1;
			boolean flag = false;
			j = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
			while (j > 0) {
			    String s = ByteXmlDocument.getChildValue(taskStore.data, j, "url", false);
			    if (s != null && s.equals(downloadtask.url)) {
				taskStore.deleteNode(j);
				flag = true;
				break;
			    }
			    int l = -1;
			    l = BinaryTreeUtil.findSibling(taskStore.data, j, 8, 4);
			    j = l;
			}
			if (flag) {
			    taskStore.save();
			}
		    }
		}
	    }
	}
    }

    /**
     * Starts tasks in state -1, in list order, until the free slots run out. Does nothing while
     * paused or when there is no selection.
     */
    private synchronized void startPendingTasks() {
	if (!hasSelection())
	    return;
	if (paused) {
	    return;
	}
	int i = 0;
	i = countFreeSlots();
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    for (int j = 0; i > 0 && j < tasks.size(); j++) {
		downloadtask = (DownloadTask) tasks.elementAt(j);
		if (downloadtask.state == -1) {
		    downloadtask.startDownload();
		    i--;
		}
	    }
	}
    }

    /**
     * Free slots are maxConcurrent minus the tasks in state 0 or 1, never negative. With
     * maxConcurrent 2 and one task running, the result is 1.
     */
    private synchronized int countFreeSlots() {
	int i = 0;
	synchronized (tasks) {
	    DownloadTask downloadtask = null;
	    for (int j = 0; j < tasks.size(); j++) {
		downloadtask = (DownloadTask) tasks.elementAt(j);
		if (downloadtask.state == 1 || downloadtask.state == 0) {
		    i++;
		}
	    }
	}

	if (i < maxConcurrent) {
	    return maxConcurrent - i;
	} else {
	    return 0;
	}
    }

    /**
     * Adds a task for URL s, saved under name s1. Returns -1 when s1 is not a plain name or no
     * folder is available, 0 when the store already has this URL, and 1 when the task was added.
     * The store is reloaded from the record store first.
     */
    private synchronized byte addTask(String s, String s1) {
	if (!isPlainFileName(s1)) {
	    return -1;
	}
	taskStore = new XmlDocument("rms:///TASK_VDL");
	taskStore.load();
	if (!taskStore.hasData()) {
	    taskStore.createFolder();
	    taskStore.save();
	}
	boolean flag = false;
	if (loadSavedFolder() || isAutoDownload()) {
	    flag = true;
	}
	if (!flag) {
	    return -1;
	}
	int i = -1;
	i = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
	// An empty store takes the first task without a duplicate check.
	if (i < 0) {
	    saveTaskRecord(s, s1);
	    synchronized (tasks) {
		String s2 = resolveFolderFor(s1);
		DownloadTask downloadtask = new DownloadTask(this, s, s2 + s1, -1);
		downloadtask.notifyStart();
		tasks.addElement(downloadtask);
		dispatchNewTask(downloadtask);
	    }
	    selectedIndex = 0;
	    state = 3;
	    return 1;
	}
	for (; i > 0; i = BinaryTreeUtil.findSibling(taskStore.data, i, 8, 4)) {
	    String s3 = ByteXmlDocument.getChildValue(taskStore.data, i, "url", false);
	    if (s3 != null && s3.equals(s)) {
		return 0;
	    }
	}

	saveTaskRecord(s, s1);
	synchronized (tasks) {
	    String s4 = resolveFolderFor(s1);
	    DownloadTask downloadtask1 = new DownloadTask(this, s, s4 + s1, -1);
	    tasks.addElement(downloadtask1);
	    downloadtask1.notifyStart();
	    selectedIndex = 0;
	    state = 3;
	    dispatchNewTask(downloadtask1);
	}
	return 1;
    }

    /**
     * Reacts to the download_now setting. 1 starts the task if a slot is free. 2 pauses it when
     * autoStartNew is on. Any other value shows the new-task popup with taskId set to the task's
     * hashCode, which activateTask matches later.
     */
    private void dispatchNewTask(DownloadTask downloadtask) {
	int i = readDownloadNowMode();
	switch (i) {
	    case 1: // '\001'
		if (paused) {
		    paused = false;
		}
		manualStop = false;
		int j = countFreeSlots();
		if (j > 0) {
		    downloadtask.startDownload();
		}
		break;

	    case 2: // '\002'
		if (autoStartNew) {
		    downloadtask.pause();
		}
		break;

	    default:
		if (popupPage == null) {
		    try {
			char ac[] = UrlStreams.readChars("jar:///actin/dl_newtask_popup.html", "UTF-8");
			if (ac != null) {
			    PageDocument pagedocument = new PageDocument(document);
			    pagedocument.loadDocument(ac);
			    popupPage = pagedocument;
			}
		    } catch (Throwable throwable) {
		    }
		}
		if (popupPage != null) {
		    if (popupPage.script != null) {
			popupPage.script.putValue("taskId",
						     new TypedValue(downloadtask.
				hashCode()));
		    }
		    document.showPopup(popupPage);
		}
		break;
	}
    }

    /**
     * Accepts one path segment only, so the name stays inside the chosen folder. Empty, containing
     * '/' or '\\', "." and ".." are refused.
     */
    private static boolean isPlainFileName(String s) {
	if (s == null || s.length() == 0)
	    return false;
	if (s.indexOf('/') >= 0 || s.indexOf('\\') >= 0)
	    return false;
	return !".".equals(s) && !"..".equals(s);
    }

    /**
     * The record keeps the bare name, with size -1 until updateTaskSize writes it.
     */
    private void saveTaskRecord(String s, String s1) {
	String as[][] = null;
	as = new String[2][];
	as[0] = (new String[] { "url", "storage", "size" });
	as[1] = (new String[] { s, s1, "-1" });
	taskStore.insertNode("item", as, 0, -1);
	taskStore.save();
    }

    /**
     * For each failed task, removes its stored records, deletes its file and drops it from the
     * list. i steps back after each removal.
     */
    private synchronized void removeFailedFiles() {
	if (tasks.size() < 1) {
	    return;
	}
	for (int i = 0; i < tasks.size(); i++) {
	    DownloadTask downloadtask = null;
	    downloadtask = (DownloadTask) tasks.elementAt(i);
	    if (downloadtask.state == 5) {
		int j = -1;
		XmlDocument xmldocument = taskStore;
		String s = downloadtask.url;
		XmlDocument xmldocument1 = xmldocument;
		if (xmldocument != null) {
		    j = BinaryTreeUtil.getNextOffset(xmldocument1.data, 0, 4);
		    if (j >= 0) {
			for (; j > 0; j = BinaryTreeUtil.
			     findSibling(xmldocument1.data, j, 8, 4)) {
			    String s1 = ByteXmlDocument.
				getChildValue(xmldocument1.data, j, "url", false);
			    if (s1 != null && s1.equals(s)) {
				xmldocument1.deleteNode(j);
				break;
			    }
			}

			xmldocument1.save();
		    }
		}
		String s2 = downloadtask.filePath;
		FileConnection fileconnection = null;
		try {
		    fileconnection = (FileConnection) Connector.open(s2);
		    fileconnection.delete();
		} catch (Exception e) {
		} finally {
		    try {
			fileconnection.close();
		    } catch (Exception e1) {
		    }
		}
		tasks.removeElementAt(i);
		i--;
	    }
	}

	if (window != null)
	    document.update(window, 4);
    }

    private void showMessage(String s) {
	ScriptHashtable scripthashtable = new ScriptHashtable();
	scripthashtable.put("alertText", s);
	UiBuilder uibuilder = new UiBuilder();
	uibuilder.buildFromUrl("jar:///midpui/message_dialog.xml",
			       document.getCurrentPage(), scripthashtable);
	uibuilder.show();
    }

    /**
     * Script method calls; the first argument is at index i. activateTask finds the task by
     * hashCode. doRename takes a task index and a new name. addTask takes a URL and a file name
     * and returns the result of addTask.
     */
    public final TypedValue invokeMethod(String s, TypedValue atypedvalue[],
					 int i, int j,
					 ExecutionState executionstate) {
	if ("activateTask".equals(s)) {
	    int k = atypedvalue[i].intValue;
	    int l = tasks.size();
	    for (int l2 = 0; l2 < l; l2++) {
		DownloadTask downloadtask1 = (DownloadTask) tasks.elementAt(l2);
		if (downloadtask1.hashCode() == k) {
		    downloadtask1.startDownload();
		    break;
		}
	    }

	} else if ("deleteTask".equals(s)) {
	    int l = atypedvalue[i].intValue;
	    deleteTask(l);
	} else if ("deleteTaskAndFile".equals(s)) {
	    int i1 = atypedvalue[i].intValue;
	    deleteTaskAndFile(i1);
	} else if ("deleteFileRedownload".equals(s)) {
	    int j1 = atypedvalue[i].intValue;
	    deleteFileRedownload(j1);
	} else if ("addTask".equals(s)) {
	    return new TypedValue(addTask(atypedvalue[i].stringValue, atypedvalue[i + 1].stringValue));
	} else if ("removeAllTask".equals(s)) {
	    removeAllTasks();
	} else if ("removeAllTasksAndFiles".equals(s)) {
	    removeAllTasksAndFiles();
	} else if ("doRename".equals(s)) {
	    int k1 = atypedvalue[i].intValue;
	    String s1 = atypedvalue[i + 1].stringValue;
	    // The new name must be a plain name, so the file stays in its folder.
	    if (!isPlainFileName(s1)) {
		return null;
	    }
	    DownloadTask downloadtask = null;
	    if (hasSelection()) {
		downloadtask = (DownloadTask) tasks.elementAt(k1);
		if (downloadtask.state == 3 || downloadtask.state == 1) {
		    return null;
		}
		FileConnection fileconnection = null;
		boolean flag = false;
		try {
		    fileconnection = (FileConnection) Connector.
			open(downloadtask.filePath);
		    if (fileconnection.exists()) {
			fileconnection.rename(s1);
		    }
		    // Set even when the file did not exist, so the record and the path still change.
		    flag = true;
		} catch (Exception e) {
		} finally {
		    try {
			fileconnection.close();
		    } catch (Exception e2) {
		    }
		}
		String s2 = downloadtask.getFileName();
		if (flag) {
		    if (taskStore != null) {
			int l1 = -1;
			l1 = BinaryTreeUtil.getNextOffset(taskStore.data, 0, 4);
			while (l1 > 0) {
			    String s3 = ByteXmlDocument.getChildValue(taskStore.data, l1, "url", false);
			    String s4 = ByteXmlDocument.getChildValue(taskStore.data, l1, "storage", false);
			    String s5 = ByteXmlDocument.getChildValue(taskStore.data, l1, "size", false);
			    // Only the record whose storage equals the old name is updated.
			    if (s3 != null && s3.equals(downloadtask.url) && s4 != null && s4.equals(s2)) {
				String as[][] = new String[2][];
				as[0] = (new String[] { "url", "storage", "size" });
				as[1] = (new String[] { s3, s1, s5 });
				taskStore.updateNode(l1, "item", as);
				taskStore.save();
				break;
			    }
			    int i2 = -1;
			    i2 = BinaryTreeUtil.findSibling(taskStore.data, l1, 8, 4);
			    l1 = i2;
			}
		    }
		    // Keeps the folder and replaces only the name.
		    downloadtask.filePath = downloadtask.filePath.substring(0, downloadtask.filePath.lastIndexOf('/') + 1) + s1;
		    if (window != null) {
			document.update(window, 4);
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Any member access returns this element as the token.
     */
    public final TypedValue getOrSetMember(String s, int i,
					   TypedValue typedvalue) {
	typedvalue.setToken(this);
	return typedvalue;
    }

    /**
     * Folder for file s. With auto_type on it depends on the extension; otherwise it is savePath.
     * A null s gives savePath.
     */
    private String resolveFolderFor(String s) {
	if (s == null) {
	    return savePath;
	}
	if (isAutoDownload()) {
	    String s1 = resolveSavePath(s);
	    return s1;
	} else {
	    return savePath;
	}
    }

    /**
     * download_now setting as an int. A missing or non-numeric value gives 0.
     */
    private static int readDownloadNowMode() {
	XmlDocument xmldocument = new XmlDocument("rms:///DOWNLOADER_SETTING");
	xmldocument.load();
	if (!xmldocument.hasData()) {
	    XmlDocument xmldocument1 = new XmlDocument("jar:///xmldb/downloader_setting.xml");
	    xmldocument1.load();
	    xmldocument.data = xmldocument1.data;
	    xmldocument.save();
	}
	int ai[] = ByteXmlDocument.xpathSelectIndices(xmldocument.data, 0,
						      "//download_setting");
	if (ai.length < 1)
	    return 0;
	String s = ByteXmlDocument.getChildValue(xmldocument.data, ai[0],
						 "download_now", false);
	try {
	    return Integer.parseInt(s);
	} catch (Exception e) {
	    return 0;
	}
    }

    /**
     * Tap handler. Taps right of width minus sideMargin page up in the upper half and down in the
     * lower half. Other taps select a row, and taps within 2 px of a row edge are ignored. Tapping
     * the selected row starts it. Always returns false.
     */
    public final boolean isHit(int i, int j) {
	if (tasks.size() < 1) {
	    return false;
	}
	if (i > document.width - document.sideMargin) {
	    if (j < document.height / 2) {
		pageUp();
	    } else {
		pageDown();
	    }
	    return false;
	}
	int k = LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.
					fontWeight | LayoutEngine.
					fontStyle);
	int l = (k << 1) + 2;
	int i1 = scrollOffset / rowHeight();
	int j1 = j;
	if (!document.fullScreen) {
	    // Outside full screen the list starts one font height lower.
	    j1 -= k;
	}
	int k1 = j1 / l;
	int l1 = k1 * l + 2;
	int i2 = (k1 + 1) * l - 2;
	if (!document.fullScreen) {
	    l1 += k;
	    i2 += k;
	}
	if (j > l1 && j < i2) {
	    int j2 = i1 + k1;
	    int k2 = document.height;
	    if (!document.fullScreen) {
		k2 -= k << 1;
	    }
	    int l2 = k2 / l;
	    if (j2 >= tasks.size()) {
		return false;
	    }
	    if (selectedIndex == j2) {
		startSelected();
		return false;
	    }
	    selectedIndex = j2;
	    if ((selectedIndex - l2 + 1) * rowHeight() > scrollOffset) {
		scrollOffset += rowHeight();
	    }
	    if (window != null) {
		document.update(window, 4);
	    }
	}
	return false;
    }

    static {
	// Default used until reset() reads the concurrency setting.
	maxConcurrent = 2;
    }
}
