package bookmark;

import java.io.OutputStream;
import java.util.Hashtable;

import unnamed.ExecutionState;
import unnamed.ScriptElement;
import unnamed.XmlDocument;
import unnamed.XmlParser;
import unnamed.UiBuilder;
import unnamed.ScriptObject;
import unnamed.ScriptHashtable;
import unnamed.ByteXmlDocument;
import unnamed.UrlStreams;
import unnamed.PageDocument;
import unnamed.HttpTransaction;
import unnamed.TypedValue;
import unnamed.BinaryTreeUtil;
import unnamed.UrlUtils;

public class BookmarkMgr extends ScriptElement implements ScriptObject {
	public XmlDocument bookmarkDb = null;
	/** This is a special cache for update bookmarks. */
	private XmlDocument refreshDb = null;
	
	private String[][] xmlTags = null;
	
	public final String getClassName() {
		return "bookmarker";
	}

	public final String[] getPropertyNames() {return null;}

	public final void reset() {
		version |= 1;
		version |= 2;
		
		bookmarkDb = new XmlDocument("rms:///BOOKMARK");
		bookmarkDb.load();
		// A fresh store gets a root folder and is saved at once, so later hasData checks pass on
		// first use.
		if (!bookmarkDb.hasData()) {
			bookmarkDb.createFolder();
			bookmarkDb.save();
		}
		
		String xmlPath = "jar:///xmldb/bookmark2_xtr.xml"; // set the default xml tags file
		String xml = UrlStreams.readText(xmlPath, "UTF-8");
		if (xml != null) {
			xmlTags = XmlParser.parseRules(xml);
		}
	}

	public final void setEventListener(String eventId, HttpTransaction http) {
		// Only transactions whose "actin.provider" attribute is this very instance are served; any
		// other is left untouched.
		if (http.attributes.get("actin.provider") != this) return;
		
		window = (PageDocument)http.listener;
		String xml = null;
		if (bookmarkDb == null || !bookmarkDb.hasData()) return;
		
		byte[] data = bookmarkDb.data;
		// The folder the url names; a missing, non-numeric or stale id shows the root.
		int dbOffset = folderOf(eventId);
		// The page names its folder by title and rank as well, so that it is found again once the
		// store has moved it.
		String title = ByteXmlDocument.getChildValue(data, dbOffset, "title", false);
		if (dbOffset > 0) window.url = "actin://bookmarker/?id=" + dbOffset + "&n=" + bookmarkDb.rankOf(dbOffset)
			+ "&t=" + (title == null ? "" : UrlUtils.urlEncode(title, true));
		
		// xmlTags stays null when the tags file could not be read in reset.
		xml = XmlParser.extract(data, dbOffset, xmlTags);
		
		if (xml == null) return;
		
		try {
			http.deliverData(xml.getBytes("UTF-8"));
		} catch (Throwable t) {
			// ignore
		}		
	}

	public final String expand(String url, Hashtable attributes) {return null;}

	/**
	 * The folder that a page url names: the node at id while it starts a folder of the url's title;
	 * else the folder that still has that title and rank, found again after the store moved it;
	 * else the node at id, renamed since. The root when that is no folder.
	 */
	private int folderOf(String url) {
		int id = 0, rank = 0, t = url.indexOf("&t=");
		try {
			id = Integer.parseInt(UrlUtils.getQueryParamValue(url, "id"));
			rank = Integer.parseInt(UrlUtils.getQueryParamValue(url, "n"));
		} catch (Exception e) {
			// ignore
		}
		if (t > 0) {
			String title = UrlUtils.urlDecode(url.substring(t + 3));
			if (!(bookmarkDb.isFolder(id) && title.equals(ByteXmlDocument.getChildValue(bookmarkDb.data, id, "title", false)))) {
				int found = bookmarkDb.findEntry(-1, title, "", rank);
				if (found > 0 && bookmarkDb.rankOf(found) == rank) id = found;
			}
		}
		return bookmarkDb.isFolder(id) ? id : 0;
	}

	/**
	 * Offset 30 goes back and offset 20 opens the focused entry; both return false, and every
	 * other offset returns true.
	 */
	public final boolean attach(PageDocument form, int offset) {
		if (offset == 30) {
			goBack(form);
			return false;
		}
		
		if (offset == 20) {
			if (form != null && form.dom != null && form.dom.data != null && bookmarkDb.hasData()) {
				int cursor = form.focusedNode;
				byte[] data = form.dom.data;
				
				String href = null;
				if (cursor >= 0) {
					href = ByteXmlDocument.getChildValue(data, cursor, "href", false);
				}
				if (href == null) return false;
				
				// A folder opens in place of this page, so that Back climbs one step. Other links
				// reuse the current page when the page came from no window; otherwise they open in
				// the window it came from and this page is closed.
				if (href.indexOf("actin://bookmarker") == 0) {
					form.url = "actin://bookmarker/?id=" + bookmarkDb.findEntry(folderOf(form.url),
						ByteXmlDocument.getChildValue(data, cursor, "title", false), "", XmlDocument.rowRank(data, cursor));
					document.reload();
				} else {
					if (sourceTab(form) < 0) {
						document.openUrl(href, false, false); 
					} else {
						document.loadDocument(href, null, sourceTab(form), 1, null);
						document.closePage(form.loadId);						
					}
				}
			}	
			return false;
		}
		return true;
	}

	public final boolean isEnabled(int type) {return true;}

	public final void detach(PageDocument form, int offset) {
		if (form == null || form.dom == null || form.dom.data == null || !bookmarkDb.hasData()) 
			return;
		
		int cursor = form.focusedNode;
		byte[] data = form.dom.data;
		
		String href = null;
		String title = null;
		String kind = null;
		// The row's stored title and url (a folder has none), by which its entry is found again
		String storedTitle = null;
		String storedUrl = null;
		int offsetInDb = -1;
		// The folder on screen, and how many rows like the focused one follow it
		int shownFolder = folderOf(form.url);
		int rank = 0;
		if (cursor >= 0) {
			href = ByteXmlDocument.getChildValue(data, cursor, "href", false);
			title = ByteXmlDocument.getText(data, cursor);
			kind = ByteXmlDocument.getChildValue(data, cursor, "class", false);		
			offsetInDb = ByteXmlDocument.getChildInt(data, cursor, "id", false, -1);
			storedTitle = ByteXmlDocument.getChildValue(data, cursor, "title", false);
			storedUrl = "fld".equals(kind) ? "" : href;
			// if the store changed since the page was built
			rank = XmlDocument.rowRank(data, cursor);
			if (offsetInDb > 0) offsetInDb = bookmarkDb.findEntry(shownFolder, storedTitle, storedUrl, rank);
			if ("fld".equals(kind)) href = "actin://bookmarker/?id=" + offsetInDb;
		}
		
		// The chosen action is the "do" child of the node at offset, not of the focused entry.
		String action = ByteXmlDocument.getChildValue(form.dom.data, offset, "do", false);
		
		if ("open".equals(action) && href != null) {
			attach(form, 20);
		} else if ("open_new".equals(action)) {
			document.openUrl(href, true, true);
		} else if ("open_bg".equals(action)) {
			document.openUrl(href, true, false);
		} else if ("open_ext".equals(action)) {
			document.openExternal(href);
		} else if ("new_bk".equals(action)) {
			ScriptHashtable attrs = new ScriptHashtable();
			attrs.put("dbm", bookmarkDb);
			attrs.put("dbOffset", Integer.toString(shownFolder));		
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/new_bookmark_dialog.xml", null, attrs);
			dlg.show();					
		} else if ("new_fld".equals(action)) {
			ScriptHashtable attrs = new ScriptHashtable();
			attrs.put("dbm", bookmarkDb);
			attrs.put("dbOffset", Integer.toString(shownFolder));		
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/new_bookmark_folder_dialog.xml", null, attrs);
			dlg.show();		
		} else if ("edit".equals(action)) {
			// Offset 0 is the root, so it can never be edited, deleted or copied.
			if (offsetInDb > 0) {
				ScriptHashtable attrs = new ScriptHashtable();
				attrs.put("url", href == null ? "" : href);
				attrs.put("name", title == null ? "" : title);
				attrs.put("dbm", bookmarkDb);
				attrs.put("dbOffset", Integer.toString(offsetInDb));

				UiBuilder dlg = new UiBuilder();
				if ("fld".equals(kind)) {
					// Folder titles lose their first and last character; a 6-character title keeps
					// characters 1 to 4. Titles of 2 characters or fewer keep the full text.
					if (title.length() > 2) attrs.put("name", title.substring(1, title.length() - 1));					
					dlg.buildFromUrl("jar:///midpui/update_bookmark_folder_dialog.xml", null, attrs);
				} else {
					dlg.buildFromUrl("jar:///midpui/update_bookmark_dialog.xml", null, attrs);
				}
					
				dlg.show();				
			}
		} else if ("del".equals(action)) {
			if (offsetInDb > 0) {
				ScriptHashtable attrs = new ScriptHashtable();
				attrs.put("dbm", bookmarkDb);
				attrs.put("title", title == null ? "" : title);
				attrs.put("parent", Integer.toString(shownFolder));
				attrs.put("name", storedTitle);
				attrs.put("url", storedUrl);
				attrs.put("rank", Integer.toString(rank));
				
				UiBuilder dlg = new UiBuilder();
				dlg.buildFromUrl("jar:///midpui/delete_item_dialog.xml", null, attrs);
				dlg.show();		
			}			
		} else if ("del_all".equals(action)) {
			ScriptHashtable attrs = new ScriptHashtable();
			attrs.put("dbm", bookmarkDb);
			
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/delete_bookmark_root_dialog.xml", null, attrs);
			dlg.show();						
		} else if ("item_up".equals(action)) {
			moveItem(form, offsetInDb, 0);
		} else if ("item_down".equals(action)) {
			moveItem(form, offsetInDb, 1);
		} else if ("item_top".equals(action)) {
			moveItem(form, offsetInDb, 2);			
		} else if ("item_bottom".equals(action)) {
			moveItem(form, offsetInDb, 3);
		} else if ("cp".equals(action)) {
			if (offsetInDb > 0) {
				ScriptHashtable attrs = new ScriptHashtable();
				attrs.put("dbm", bookmarkDb);
				attrs.put("dbOffset", Integer.toString(offsetInDb));
				
				UiBuilder dlg = new UiBuilder();
				dlg.buildFromUrl("jar:///midpui/copy_to_folder_dialog.xml", null, attrs);
				dlg.show();			
			}
		} else if ("rf_ctr".equals(action)) {
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/bk_refresh_list_dialog.xml", null, null);
			dlg.show();
		} else if ("rf_new".equals(action)) {
			
		} else if ("rf_setting".equals(action)) {
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/bk_refresh_setting_ui.xml", null, null);
			dlg.show();			
		} else if ("prev".equals(action)) {
			goBack(form);
		} else if ("import_from_file".equals(action)) {
			String folder = null;
			XmlDocument db = new XmlDocument("rms:///DOWNLOADER_SETTING");
			db.load();
			if (db.hasData()) {
				folder = ByteXmlDocument.xpathSelectText(db.data, 0, "//download_setting", "folder");
			}
			
			if (folder == null || folder.length() < 1 || "null".equals(folder)) {
				showMessage("Пожалуйста, установите каталог загрузки!");
				return;
			}			
			
			String url = "actin://vfsexplorer/?file=" + folder;
			document.openUrl(url, false, false);
		} else if ("export_to_file".equals(action)) {
			ScriptHashtable attrs = new ScriptHashtable();
			attrs.put("bkMgr", this);
			
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/export_bookmark_to_file.xml", null, attrs);
			dlg.show();
		} else if ("bkr_control".equals(action)) {
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/bk_refresh_list_dialog.xml", null, null);
			dlg.show();
		} else if ("bkr_setting".equals(action)) {
			UiBuilder dlg = new UiBuilder();
			dlg.buildFromUrl("jar:///midpui/bk_refresh_setting_ui.xml", null, null);
			dlg.show();
		}  else if ("add_to_bkr".equals(action)) {
			// Cursor 0 or below means no entry is focused; an entry gone from the store is not watched.
			if (cursor <= 0 || offsetInDb <= 0) return;
			
			String name = ByteXmlDocument.getChildValue(bookmarkDb.data, offsetInDb, "title", false);
			String url = ByteXmlDocument.getChildValue(bookmarkDb.data, offsetInDb, "url", false);
			if (name == null || url == null) return;
			
			// The refresh list is loaded on first use and read again on later ones, so what the
			// dialogs saved is kept. An empty store is seeded from the bundled sample and saved.
			if (refreshDb == null) {
				refreshDb = new XmlDocument("rms:///ADDONS/BOOKMARK_REFRESH");
				refreshDb.load();
				if (!refreshDb.hasData()) {
					XmlDocument sample = new XmlDocument("jar:///addons/bookmark_refresh_db.xml");
					sample.load();
					if (sample.hasData()) {
						refreshDb.data = sample.data;
						refreshDb.save();
					}
				}
			} else {
				refreshDb.load();
			}
			
			if (refreshDb != null && refreshDb.hasData()) {
				// stop if an item with the same name and url is already in the refresh list
				int records = BinaryTreeUtil.getNextOffset(refreshDb.data, 0, 4);
				while (records > 0) {
					if (ByteXmlDocument.readNode(refreshDb.data, records, null).equals("item")) {
						String nameInDb = ByteXmlDocument.getChildValue(refreshDb.data, records, "name", false);
						String urlInDb = ByteXmlDocument.getChildValue(refreshDb.data, records, "url", false);
						if (name != null && name.equals(nameInDb)) {
							if (url != null && url.equals(urlInDb)) {
								showMessage("Уже есть эта закладка.");
								return;
							}
						}
					}
					
					records = BinaryTreeUtil.findSibling(refreshDb.data, records, 8, 4);
				}
				
				// New entries start with duration "10" and time "0".
				refreshDb.insertNode("item", new String[][] {{"name", "url", "duration", "time"}, {name, url, "10", "0"}, null, null}, 0, 0);	
				refreshDb.save();
				
				showMessage("Успешно!");
			}
		}
	}
	
	/**
	 * Climbs from the folder on screen to its parent, in place of the page. At the root it returns to
	 * the window the page came from and closes this page, goes back in a window shared with the page
	 * it came from (-2), or else shows the home page.
	 */
	private void goBack(PageDocument form) {
		int folder = folderOf(form.url);
		if (folder > 0) {
			form.url = "actin://bookmarker/?id=" + Math.max(0, BinaryTreeUtil.getPreviousOffset(bookmarkDb.data, folder, 8));
			document.reload();
		} else if (sourceTab(form) >= 0) {
			document.activateTab(sourceTab(form));
			document.closePage(form.loadId);
		} else if (sourceTab(form) == -2) {
			document.goBack();
		} else {
			document.showHome();
		}
	}
	
	public final TypedValue invokeMethod(String method, TypedValue[] args, int start, int count, ExecutionState pc) {
		if ("doExportToFile".equals(method)) {
			String filename = args[start].stringValue;
			OutputStream out = null;
			try {
				// Returns 1 only after the whole document was written, and 0 on any failure; close
				// errors are ignored.
				out = UrlStreams.openOutputTruncated(filename, true);
				out.write(XmlParser.toXmlString(bookmarkDb.data, true).getBytes("UTF-8"));
				return new TypedValue(1);
			} catch (Throwable t) {
				// ignore
			} finally {
				try {
					out.close();	
				} catch (Exception e) {
					// ignore
				}
			}
			
			return new TypedValue(0);
		} else if ("doImportFromFile".equals(method)) {
			return null;
		}
		
		return null;
	}	

	/**
	 * Only operation 0 with name "dbm" reads anything; it exposes bookmarkDb. Every other call
	 * returns value unchanged.
	 */
	public final TypedValue getOrSetMember(String name, int operation, TypedValue value) {
		if (operation == 0) {
			if ("dbm".equals(name)) value.setToken(bookmarkDb);
			return value;
		} 
		
		return value;		
	}

	private void moveItem(PageDocument form, int offset, int dir) {
		if (!bookmarkDb.hasData() || offset < 0) return;
		
		// The dirty mark blocks further moves until the reload below replaces this page.
		if (form.getAttribute("actin.bookmarker.dirty") != null)
			return;
		
		if (dir == 0) {
			bookmarkDb.moveUp(offset);
		} else if (dir == 1) {
			bookmarkDb.moveDown(offset);
		} else if (dir == 2) {
			bookmarkDb.moveUpAsHead(offset);
		} else if (dir == 3) {
			bookmarkDb.moveDownAsTail(offset);
		}
		// The save and the dirty mark happen even when dir is outside 0 to 3.
		bookmarkDb.save();
		form.setAttribute("actin.bookmarker.dirty", form);
		
		// reload
		document.reload();
	}	
	
	public final boolean isHit(int x, int y) {return false;}
	public final void setImage(javax.microedition.lcdui.Image image) {}

	private void showMessage(String message) {
		ScriptHashtable attrs = new ScriptHashtable();
		attrs.put("alertText", message);
		
		UiBuilder dlg = new UiBuilder();
		dlg.buildFromUrl("jar:///midpui/message_dialog.xml", document.getCurrentPage(), attrs);
		dlg.show();			
	}	
}
