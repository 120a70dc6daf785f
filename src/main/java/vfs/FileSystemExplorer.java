/*
 * Serves a file browser for the "vfsexplorer" actin URL and acts as a script object for file
 * operations. setEventListener reads the "file" query value. A file URL ending in '/' becomes the
 * current directory, any other file URL is opened by type, and a missing or non-file value shows
 * the filesystem roots. The roots and the directory listing are cached in two vectors.
 * createHTMLPage splices them as a table of links into the HTML template that reset() loads, so
 * reset() must run before a listing is rendered. detach handles menu commands from the rendered
 * page, and invokeMethod performs delete, rename and mkdir for scripts. openFile picks an image
 * view, the page loader, a text view or playMedia, which keeps one Player and stream that the
 * package-level accessors expose to the playback listeners.
 */
package vfs;

import bookmark.BookmarkMgr;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import midlet.Main;

import unnamed.ExecutionState;
import unnamed.ScriptElement;
import unnamed.ActinScreen;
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

/**
 * Its script class name is "vfsexplorer" and it exposes no properties, so scripts reach it through
 * invokeMethod and getOrSetMember.
 */
public class FileSystemExplorer extends ScriptElement implements ScriptObject {
  private String currentPath;                    //// current path. null mean root. always end with '/'
  /**
   * Opened on the listed directory in setEventListener and closed at the start of the next
   * request, so at most one listing connection is held.
   */
  private FileConnection connection;
  /**
   * Filled from FileSystemRegistry only when the root is shown while the vector is empty, and
   * never cleared, so later root pages reuse the first enumeration.
   */
  private final Vector rootEntries = new Vector();
  /**
   * Rebuilt per listing: index 0 is "../", then directories in the order listed, then files in the
   * order listed.
   */
  private final Vector entries = new Vector();
  /**
   * Template characters from reset(); while null, createHTMLPage returns an error page instead of
   * a listing.
   */
  private char[] pageData = null;
  /**
   * Current playback; playMedia closes and replaces it, and the listeners read or clear it through
   * the static accessors at the end of the class.
   */
  private Player player = null;
  /**
   * Set only by the stream fallback in playMedia; closed and nulled at the start of the next
   * playMedia call.
   */
  private InputStream stream = null;

public final String[] getPropertyNames() { return null; }
public final String getClassName() { return "vfsexplorer"; }

public final void reset() {
	// Read from the application jar as UTF-8; if the read fails, pageData stays null and listings
	// show the load-failure page.
	pageData = UrlStreams.readChars("jar:///actin/vfsexplorer.html", "UTF-8");
}  
  
private void restoreView() {
  // A non-negative flags value is used as a tab index to reactivate, after which this window's
  // page is closed by its loadId; a negative value falls back to history navigation.
  if (this.flags >= 0) {
    this.document.activateTab(this.flags);
    this.document.closePage(this.window.loadId);
  }
  else this.document.goBack();
}  
  
public final boolean attach(PageDocument target, int attachEvent) {
  // Only event 30 is acted on; it returns false once it has acted, true otherwise.
  switch (attachEvent) {
  case 30:
    // Without a window or parsed DOM there is nothing to inspect, so the event is passed on by
    // returning true.
    if (this.window == null || this.window.dom == null) return true;
    byte[] pageXml = this.window.dom.data;
    if (pageXml == null) return true;

    // A directory listing's first link has the text "[../]", because createHTMLPage brackets the
    // "../" entry. Such a page goes one level up through that link's href. Any other first link
    // belongs to the root listing, so the view before the explorer is restored.
    int firstLink = ByteXmlDocument.findSibling(pageXml, 0, "a", false, 0);
    if (firstLink > 0) {
      if ("[../]".equals(ByteXmlDocument.getText(pageXml, firstLink))) {
        String upLevel = ByteXmlDocument.getChildValue(pageXml, firstLink, "href", false);
        if (upLevel != null) {
          this.document.openUrl(upLevel, false, false);
        }
      }
      else {       
        this.restoreView();
      }
      return false;
    }
    return true;
    
  default:
    return true;
  }
}

public final void setEventListener(String record, HttpTransaction callback) {
  // Requests are served only when the transaction's "actin.provider" attribute is this very
  // instance.
  if (callback.attributes.get("actin.provider") != this) return;

  String newPath = UrlUtils.getQueryParamValue(record, "file");
  if (newPath != null && newPath.indexOf("file://") == 0) {
    newPath = UrlUtils.urlDecode(newPath);
    if (newPath.charAt(newPath.length() - 1) != '/') {
      openFile(newPath);
      return;
    }
    else this.currentPath = newPath;
  }
  else this.currentPath = null;
  // A file shown in a viewer is not a listing, so back still acts on the last listing.
  this.window = ((PageDocument)callback.listener);

  // Any failure while closing the previous listing connection is ignored so a new listing can
  // still start.
  try { connection.close(); } catch (Throwable t) {}

  // When the root is shown again with rootEntries filled, the else branch runs with a null path.
  // The open throws, the exception is swallowed, and the page is still rendered from rootEntries.
  if (this.currentPath == null && this.rootEntries.size() == 0) {
    Enumeration en = FileSystemRegistry.listRoots();
    while (en.hasMoreElements()) {
      String root = (String)en.nextElement();
      rootEntries.addElement(root);
    }
  }
  else {
    try {
      this.connection = (FileConnection)Connector.open(this.currentPath);
      // posDir is the insertion point just after "../" and grows with each directory, so
      // directories keep their listed order ahead of files. Example: a listing of "a.txt", "b/",
      // "c/" gives ["../", "b/", "c/", "a.txt"].
      entries.removeAllElements();
      entries.addElement("../");
      int posDir = 1;
      
      ////list the directorys
      Enumeration en = connection.list("*", true);
      while (en.hasMoreElements()) {
        String fname = (String)en.nextElement();
        if (fname.charAt(fname.length() - 1) == '/') {
          entries.insertElementAt(fname, posDir++);
        }
        else {
          entries.addElement(fname);
        }
      }      
    }
    catch (Throwable t) {}
  }

  try {
    // The page is handed back as UTF-8 bytes; an encoding or delivery failure leaves the request
    // without data.
    callback.deliverData(this.createHTMLPage(this).getBytes("UTF-8"));
  }
  catch (Throwable t) {}
}

private String createHTMLPage(final FileSystemExplorer explorer) {
  if (explorer.pageData == null)
    return "<html><body color='red'>载入失败,资源加载失败!</body></html>";
  
  // pos is where "</body>" starts. Everything before it is copied, the table is appended, and the
  // template from pos onward is added at the end.
  String htmlPageStr = new String(explorer.pageData);
  int pos;
  if ((pos = htmlPageStr.indexOf("</body>")) < 0)
    return "<html><body color='red'>载入失败,资源无效!</body></html>";
  
  StringBuffer buf = new StringBuffer(1024);
  buf.append(explorer.pageData, 0, pos);

  int headPos;
  // The buffer holds the template unchanged up to pos, so an index of "</head>" found in the
  // string is also valid in the buffer, as long as "</head>" comes before "</body>".
  if ((headPos = htmlPageStr.indexOf("</head>")) > 0) {
    if (explorer.currentPath == null) buf.insert(headPos, "<title>Дис. файлов</title>");
    else buf.insert(headPos, "<title>" + escapeHtml(explorer.currentPath) + "</title>");
  }  

  //// create table
  buf.append("<table width='100%'>");
  
  ////list root
  if (explorer.currentPath == null) {
    int size = explorer.rootEntries.size();
    for (int i = 0; i < size; i++) {
      String rootName = (String)explorer.rootEntries.elementAt(i);
      buf.append("<tr");
      // Rows alternate classes 'e' and 'o'. With a single row, only id 'first' is set, because the
      // 'last' test is in the else branch.
      if (i == 0) buf.append(" id='first'"); else if (i == size - 1) buf.append(" id='last'"); 
      buf.append(" class='");
      if (i % 2 == 0) buf.append('e'); else buf.append('o');
      buf.append("'>");
      
      buf.append("<td>");
      buf.append("<a href='actin://vfsexplorer/?file=file:///").append(escapeHtml(rootName)).append("'>");
      int usedsize = 0, totalsize = 0;
      FileConnection fc = null;
      try {
        fc = (FileConnection) Connector.open(new StringBuffer("file:///").append(rootName).toString());
        // Sizes are in decimal megabytes, truncated to int; for example, 2,500,000,000 bytes shows
        // as 2500. If the open fails, the row shows 0/0M.
        usedsize = (int)(fc.usedSize() / 1000000);
        totalsize = (int)(fc.totalSize() / 1000000);
      }
      catch (Exception ex) {}
      finally {
        // The connection is closed in finally, and any error from closing is ignored.
        try { fc.close(); } catch (Exception ex) {}
      }
      buf.append("[" + escapeHtml(rootName) + "]");
      buf.append(" ").append(Integer.toString(usedsize)).append("/").append(Integer.toString(totalsize)).append('M');
      buf.append("</a>");
      buf.append("</td></tr>");
    }
  }
  else {
    ////list children
    int size = explorer.entries.size();
    for (int i = 0; i < size; i++) {
      String entryName = (String) explorer.entries.elementAt(i);
      buf.append("<tr");
      if (i == 0) buf.append(" id='first'"); else if (i == size - 1) buf.append(" id='last'");
      buf.append(" class='");
      if (i % 2 == 0) buf.append('e');
      else buf.append('o');
      buf.append("'>");
      buf.append("<td>");
      
      boolean dir = false;
      if (entryName.charAt(entryName.length() - 1) == '/') {
        dir = true;
      }
      
      buf.append("<a href='actin://vfsexplorer/?file=");
      
      ////构造 URL，../ 和 ./ 特殊处理
      if (entryName.equals("../")) {
        String upperLevel = "";
        int posDir2;
        if ((posDir2 = explorer.currentPath.lastIndexOf('/', explorer.currentPath.length() - 2)) > 0) {  
          if (posDir2 >= "file:///".length()) {
            upperLevel = explorer.currentPath.substring(0, posDir2 + 1);
          }
        }
        buf.append(escapeHtml(upperLevel));
      }
      else if (entryName.equals("./")) {
        // "./" is handled only if the listing returns it, and it links to the current directory
        // itself.
        buf.append(escapeHtml(explorer.currentPath));          
      }
      else {
        // A child URL is currentPath plus the entry name. Directory names keep their '/', so
        // following them lists a directory; other names are sent to openFile.
        buf.append(escapeHtml(explorer.currentPath)).append(escapeHtml(entryName));
      }
      buf.append("'>"); 

      ////whether or not to use brackets 
      if (dir) buf.append('[');
      buf.append(escapeHtml(entryName));
      if (dir) buf.append(']');
      
      buf.append("</a>");
      buf.append("</td></tr>");
    }
  }
  buf.append("</table>");
  // Appends the template from "</body>" to its end, closing the page around the table.
  buf.append(explorer.pageData, pos, explorer.pageData.length - pos);
  return buf.toString();  
}

private static String escapeHtml(final String text) {
  // Null becomes an empty string. Escaping the quote characters keeps a file name from ending the
  // single-quoted href; for example, "a'b&c" becomes "a&#39;b&amp;c".
  if (text == null) return "";
  StringBuffer out = new StringBuffer(text.length() + 16);
  for (int i = 0; i < text.length(); i++) {
    char c = text.charAt(i);
    switch (c) {
      case '&': out.append("&amp;"); break;
      case '<': out.append("&lt;"); break;
      case '>': out.append("&gt;"); break;
      case '"': out.append("&quot;"); break;
      case '\'': out.append("&#39;"); break;
      default: out.append(c);
    }
  }
  return out.toString();
}

public final String expand(String record, Hashtable parameters) {
	// Only service=open_file with a parameter table holding "file_url" has an effect, and the
	// method returns null on every path.
	String service = UrlUtils.getQueryParamValue(record, "service");
  if ("open_file".equals(service) && parameters != null) {
    String urlString = (String)parameters.get("file_url");
    if (urlString != null) {
      openFile(urlString);
    }
  }
	return null;
}

public final void setImage(Image icon) {}
public final boolean isEnabled(int posX) { return false; }
public final void detach(PageDocument target, int atNode) {
  if (target == null) return;
  // The command comes from the "do" attribute of the triggering node, while the focused node (the
  // selected row link) supplies href and text for item commands.
  String cmd = ByteXmlDocument.getChildValue(target.dom.data, atNode, "do", false);

  if ("close".equals(cmd)) {
    this.restoreView();
    return;
  }
  else if ("open".equals(cmd)) {
    try {
      // Follows the focused link as a normal page load; a failure is only printed.
      String url = ByteXmlDocument.getChildValue(target.dom.data, target.focusedNode, "href", false);
      this.document.openUrl(url, false, false);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  else if ("delete".equals(cmd)) {
    if (this.currentPath == null) {
      showAlert("Не удается удалить корневой каталог");
      return;
    }
    // An item command is refused when no text can be read from the focused node.
    final String txt = ByteXmlDocument.xpathSelectText(target.dom.data, target.focusedNode, "//txt", "");
    if (txt == null || txt.indexOf("../") > 0) {
      showAlert("Не удается удалить");
      return;
    }
    else {
      final String href = ByteXmlDocument.getChildValue(target.dom.data, target.focusedNode, "href", false);
      final String fileUrl = UrlUtils.getQueryParamValue(href, "file");
      final ScriptHashtable parameters = new ScriptHashtable();
      parameters.put("uri", fileUrl);
      String parentName;
      parentName = fileUrl.lastIndexOf('/') == fileUrl.length() - 1? fileUrl.substring(0, fileUrl.length() - 1) : fileUrl;
      parameters.put("name", parentName);
      
    	final UiBuilder builder = new UiBuilder();
    	builder.buildFromUrl("jar:///midpui/file_delete_dialog.xml", this.document.getCurrentPage(), parameters);
    	builder.show();
    }
  }
  else if ("detail".equals(cmd)) {
    final String href = ByteXmlDocument.getChildValue(target.dom.data, target.focusedNode, "href", false);
    final String filePath = UrlUtils.getQueryParamValue(href, "file");
    
    String fileUrl = filePath;
    
    if (fileUrl == null) {
      showAlert("Не удалось запросить свойства");
      return;
    }
    final String txt = ByteXmlDocument.xpathSelectText(target.dom.data, target.focusedNode, "//txt", "");
    if (txt == null || txt.indexOf("../") > 0) {
      showAlert("Не удалось запросить свойства");
      return;
    }
    else {
      FileConnection conn = null;
      long fileSize = 0;
      long fileLastModified = 0L;

      try {
        // directorySize(true) includes subdirectories. Any failure leaves size 0 and time 0, which
        // display as "0K" and the unknown-time text.
        conn = (FileConnection) Connector.open(fileUrl);
        
        if (conn.isDirectory()) {
          fileSize = conn.directorySize(true);
        }
        else {
          fileSize = conn.fileSize();
        }
        
        fileLastModified = conn.lastModified();
      }
      catch (Exception ex) {}
      finally {
        try {
          conn.close();
        }
        catch (Exception ex) {}
      }
      
      final ScriptHashtable parameters = new ScriptHashtable();
      
      String fileName = filePath;
      if (filePath.lastIndexOf('/') == filePath.length() - 1) {
        fileName = filePath.substring(0, filePath.length() - 1);
      }
      
      parameters.put("name", fileName);
      
      // Integer division by 1000 makes decimal kilobytes: 2,500 bytes shows "2K", and anything
      // under 1,000 shows "0K".
      long fileSize_ = fileSize / 1000;
      parameters.put("size", new StringBuffer().append(fileSize_).append("K").toString());
      
      if (fileLastModified == 0L) {
        parameters.put("time", "Неизвестно.");
      }
      else {
        // Shown as year.month.day without zero padding; the month is incremented because Calendar
        // months count from zero, so index 2 prints as 3.
        Date date = new Date(fileLastModified);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer dateStr = new StringBuffer()
                                  .append(calendar.get(Calendar.YEAR))
                                  .append(".")
                                  .append(calendar.get(Calendar.MONTH) + 1)
                                  .append(".")
                                  .append(calendar.get(Calendar.DAY_OF_MONTH));
        parameters.put("time", dateStr.toString());
      }
      
      final UiBuilder builder = new UiBuilder();
      builder.buildFromUrl("jar:///midpui/file_detail_dialog.xml", this.document.getCurrentPage(), parameters);
      builder.show();
    }    
  }
  else if ("rename".equals(cmd)) {
    if (this.currentPath == null) {
      showAlert("Не удается переименовать корневой каталог.");
      return;
    }
    final String txt = ByteXmlDocument.xpathSelectText(target.dom.data, target.focusedNode, "//txt", "");
    if (txt == null || txt.indexOf("../") > 0) {
      showAlert("Не удается переименовать файл.");
      return;
    }
    else {
      final String href = ByteXmlDocument.getChildValue(target.dom.data, target.focusedNode, "href", false);
      final String fileUrl = UrlUtils.getQueryParamValue(href, "file");
      final ScriptHashtable parameters = new ScriptHashtable();
      parameters.put("uri", fileUrl);
      String fileName;
      int posDir;
      if (fileUrl.lastIndexOf('/') == fileUrl.length() - 1) { ////dir
        int lastSlash = fileUrl.lastIndexOf('/');
        if ((posDir = fileUrl.substring(0, lastSlash).lastIndexOf('/')) < 0) fileName = fileUrl.substring(0, lastSlash);
        else fileName = fileUrl.substring(posDir + 1, lastSlash);
      	
        if (fileName.indexOf(':') > 0) {
          showAlert("Не удается переименовать каталог.");
          return;
        }
      }
      else {
        // For a file, the name is the text after the last '/'.
        fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
      }
      parameters.put("name", fileName);
      
    	final UiBuilder builder = new UiBuilder();
    	builder.buildFromUrl("jar:///midpui/file_rename_dialog.xml", this.document.getCurrentPage(), parameters);
    	builder.show();
    }
  }
  else if ("mkdir".equals(cmd)) {
    if (this.currentPath == null) {
      showAlert("Не удается создать папку в корневом каталоге");
      return;
    }    
    final ScriptHashtable parameters = new ScriptHashtable();
    // The dialog receives the current directory, which ends in '/' as createDirectory expects for
    // its parent argument.
    parameters.put("uri", this.currentPath);
    
  	final UiBuilder builder = new UiBuilder();
  	builder.buildFromUrl("jar:///midpui/file_newfld_dialog.xml", this.document.getCurrentPage(), parameters);
  	builder.show();
  }
  else if ("set_d_flder".equals(cmd)) {
    if (this.currentPath == null) {
      showAlert("Не может быть установлена в корневой каталог.");
      return;
    }
    
    // Settings are loaded from the record store. An empty store is first seeded from the jar
    // template and saved, so a download_setting node normally exists afterwards.
    XmlDocument settings = new XmlDocument("rms:///DOWNLOADER_SETTING");
    settings.load();
    if (!settings.hasData()) {
      XmlDocument template = new XmlDocument("jar:///xmldb/downloader_setting.xml");
      template.load();
      settings.data = template.data;
      settings.save();
    }
    int node;
    // If the node is still missing, the command ends without any message.
    if ((node = ByteXmlDocument.xpathSelectFirst(settings.data, 0, "//download_setting")) < 0) return;
    // Each missing child gets a default so the node rewritten below keeps every field, with only
    // the folder changed.
    String maxBlock = ByteXmlDocument.getChildValue(settings.data, node, "block", false);
    if (maxBlock == null) maxBlock = "300";
    String maxFile = ByteXmlDocument.getChildValue(settings.data, node, "concurrency", false);
    if (maxFile == null) maxFile = "2";
    String isAlert = ByteXmlDocument.getChildValue(settings.data, node, "alert", false);
    if (isAlert == null) isAlert = "false";
    String isAutoStart = ByteXmlDocument.getChildValue(settings.data, node, "auto_start_new", false);
    if (isAutoStart == null) isAutoStart = "true";
    String retry = ByteXmlDocument.getChildValue(settings.data, node, "retry", false);
    if (retry == null) retry = "3";
    String autoType = ByteXmlDocument.getChildValue(settings.data, node, "auto_type", false);
    if (autoType == null) autoType = "null";
    String downloadNow = ByteXmlDocument.getChildValue(settings.data, node, "download_now", false);
    if (downloadNow == null) downloadNow = "0";

    String[][] nodeContent = 
    new String[][]{
        new String[]{"folder", "block", "concurrency", "alert", "auto_start_new", "retry", "auto_type",     "download_now"},
        new String[]{currentPath,      maxBlock,      maxFile,       isAlert,       isAutoStart,   retry,   autoType,       downloadNow}};
    // The first row holds the child names and the second their values, matched by position, so
    // both rows must keep the same order.
    settings.updateNode(node, "download_setting", nodeContent);
    settings.save();
    
    showAlert(new StringBuffer().append("Успешно.").append(currentPath).toString());
  }
  else if ("open_d_flder".equals(cmd)) {
    XmlDocument settings = new XmlDocument("rms:///DOWNLOADER_SETTING");
    settings.load();
    if (!settings.hasData()) {
      XmlDocument template = new XmlDocument("jar:///xmldb/downloader_setting.xml");
      template.load();
      settings.data = template.data;
      settings.save();
    }
    // A missing folder or the literal text "null" falls back to the downloader provider's
    // auto-save path; if that also gives nothing, the command stops silently.
    String folder = ByteXmlDocument.xpathSelectText(settings.data, 0, "//download_setting", "folder");
    if (folder == null || folder.equals("null")) {
      ScriptElement downloader = this.document.getProvider("downloader");
      if (downloader != null) {
        folder = downloader.expand("actin://downloader/?service=get_auto_save_path", null);
      }
      if (folder == null) return;
    }
    
    // The folder becomes the "file" parameter of an explorer URL, so opening it goes back through
    // setEventListener and lists that folder.
    String fileUrl = new StringBuffer().append("actin://vfsexplorer/?file=").append(folder).toString();
    this.document.openUrl(fileUrl, false, false);
  }
  else if ("refresh".equals(cmd)) {
    // The reload runs setEventListener again with the same URL, which re-reads the directory.
    this.document.reload();
  }
  else if ("updir".equals(cmd)) {
    if (this.currentPath == null) {
      this.restoreView();
    }
    else {
      int up = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
      this.document.openUrl("actin://vfsexplorer/?file=" + (up >= "file:///".length() ? this.currentPath.substring(0, up + 1) : ""), false, false);
    }
  }
  else if ("import_as_bookmark".equals(cmd)) {
    XmlDocument bookmarkDb = new XmlDocument("rms:///BOOKMARK");
    bookmarkDb.load();
    // An empty bookmark store gets a root folder and is saved before anything is inserted into it.
    if (!bookmarkDb.hasData()) {
      bookmarkDb.createFolder();
      bookmarkDb.save();
    }
    final String href = ByteXmlDocument.getChildValue(target.dom.data, target.focusedNode, "href", false);
    final String filePath = UrlUtils.getQueryParamValue(href, "file");
    String fileUrl = filePath;
    if (fileUrl == null) {
      showAlert("Не может служить для импорта закладок");
      return;
    }
    
    final String txt = ByteXmlDocument.xpathSelectText(target.dom.data, target.focusedNode, "//txt", "");
    if (txt == null || txt.indexOf("../") > 0) {
      showAlert("Не может служить для импорта закладок");
      return;
    }
    else {
      // The selected file is read as UTF-8 text; a null result stops with the empty-file alert.
      String content = UrlStreams.readText(fileUrl, "UTF-8");
      if (content == null) {
        showAlert("Пусто");
        return;
      }

      ByteXmlDocument xmlDoc = new ByteXmlDocument();
      try {
        XmlParser parser = new XmlParser(xmlDoc, false);
        char[] chars = content.toCharArray();
        // Parse errors are swallowed, and an absent document afterwards ends the command without a
        // message.
        parser.parse(chars, 0, chars.length);
        parser.finish();
      }
      catch (Exception ex) {
      }
      
      if (xmlDoc.data == null) return;
      try {
        // Walks the root's children as siblings, copying each subtree and inserting it under the
        // bookmark root. Any exception during the walk reports a bad file format and leaves the
        // store unsaved.
        int ptrBookMark = BinaryTreeUtil.getNextOffset(xmlDoc.data, 0, 4);
        while (ptrBookMark > 0) {
          byte[] markContent = BinaryTreeUtil.copyNode(xmlDoc.data, ptrBookMark, 8, 4);
          bookmarkDb.data = BinaryTreeUtil.insertNode(bookmarkDb.data, 0, markContent, -1, 8, 4);
          ptrBookMark = BinaryTreeUtil.findSibling(xmlDoc.data, ptrBookMark, 8, 4);
        }
        bookmarkDb.save();
        final BookmarkMgr bookmarker = (BookmarkMgr)this.document.getProvider("bookmarker");
        // If the bookmark manager already holds a loaded store, its data is replaced with the
        // merged data, saved, and the bookmark page is opened so the imported items show.
        if (bookmarker != null && bookmarker.bookmarkDb != null && bookmarker.bookmarkDb.hasData()) {
          bookmarker.bookmarkDb.data = bookmarkDb.data;
          bookmarker.bookmarkDb.save();
          this.document.openUrl("actin://bookmarker", false, false);
        }
        showAlert("Успешно.");
      }
      catch (Exception ex) {
        showAlert("Неправильный формат файла.");
      }
    }    
  }
  else if ("import_as_bookmark_hanghai2".equals(cmd)) {
    XmlDocument bookmarkDb = new XmlDocument("rms:///BOOKMARK");
    bookmarkDb.load();
    if (!bookmarkDb.hasData()) {
      bookmarkDb.createFolder();
      bookmarkDb.save();
    }
    final String href = ByteXmlDocument.getChildValue(target.dom.data, target.focusedNode, "href", false);
    final String filePath = UrlUtils.getQueryParamValue(href, "file");
    String fileUrl = filePath;
    if (fileUrl == null) {
      showAlert("Не может служить для импорта закладок");
      return;
    }
    
    final String txt = ByteXmlDocument.xpathSelectText(target.dom.data, target.focusedNode, "//txt", "");
    if (txt == null || txt.indexOf("../") > 0) {
      showAlert("Не может служить для импорта закладок");
      return;
    }
    else {
      FileConnection conn = null;
      DataInputStream in = null;
      boolean ok = false;
      Vector bks = new Vector(10, 10);
      int count = 0;
      
      try {
        conn = (FileConnection)Connector.open(fileUrl);
        in = new DataInputStream(conn.openInputStream());

        // The binary layout is one skipped int, a record count, then per record three UTF strings.
        // Reading stops with the bad-format alert if the file ends early or cannot be opened.
        in.readInt();
        count = in.readInt();
        
        //// each record: title, url and one more string that is skipped
        for (int i = 0; i < count; i++) {
          bks.addElement(in.readUTF());
          bks.addElement(in.readUTF());
          in.readUTF();
        }
        
        ok = true;
      }   
      catch (Exception ex) {
      }
      finally {
        try {
          conn.close();
        }
        catch (Exception ex) {}
        try {
          in.close();
        }
        catch (Exception ex) {}
      }
      
      if (ok == false) {
        showAlert("Неправильный формат файла.");
        return;
      }
      
      try {
        // bks holds title and url pairs, so entry 2i is a title and 2i+1 its url; each pair
        // becomes an "item" of type "bookmark" inserted under the bookmark root.
        for (int i = 0; i < bks.size() / 2; i++) {
          String[][] content = 
          new String[][]{
              new String[]{"title"  , "url"  ,"type"},
              new String[]{(String)bks.elementAt(i << 1), (String)bks.elementAt(((i << 1) + 1)), "bookmark"}};

          byte[] markContent = ByteXmlDocument.encode("item", content);
          bookmarkDb.data = BinaryTreeUtil.insertNode(bookmarkDb.data, 0, markContent, -1, 8, 4);  
        }
        
        bookmarkDb.save();
        final BookmarkMgr bookmarker = (BookmarkMgr)this.document.getProvider("bookmarker");
        if (bookmarker != null && bookmarker.bookmarkDb != null && bookmarker.bookmarkDb.hasData()) {
          bookmarker.bookmarkDb.data = bookmarkDb.data;
          bookmarker.bookmarkDb.save();
          this.document.openUrl("actin://bookmarker", false, false);
        }
        showAlert("Успешно.");
      }
      catch (Exception ex) {
        showAlert("Неправильный формат файла.");
      } 
    }    
  }
}
public final boolean isHit(int x, int y) { return false; }  
  
////删除文件；若是目录，先删除其中的文件（不含子目录），再删除目录本身。
private boolean deleteWithFiles(String fileName) {
  // Returns true only when the final delete of the target completes without an exception.
  FileConnection conn = null;
  try {
    conn = (FileConnection) Connector.open(fileName);
    // For a directory, the first connection is closed and a second one lists the children. Each
    // non-directory child is deleted on its own, and failures on single children are ignored.
    if (conn.isDirectory())  {
      conn.close();
      String uri_dir = fileName;
      FileConnection conn_dir = null;
      try {
        conn_dir = (FileConnection) Connector.open(uri_dir);
        if (conn_dir.isDirectory()) {
          Enumeration en = conn_dir.list("*", true);
          while (en != null && en.hasMoreElements()) {
            String fileName1 = (String)en.nextElement();
            String url1 = new StringBuffer(uri_dir).append(fileName1).toString();
            FileConnection conn1 = null;
            try {
              conn1 = (FileConnection) Connector.open(url1);
              if (!conn1.isDirectory()) {
                conn1.delete();                
              }
            }
            catch (Exception ex1) {}
            finally {
              try {
                conn1.close();
              }
              catch (Exception ex1) {}
            }
          }
        }
      }
      catch (Exception ex) {}
      finally {
        try {
          conn_dir.close();
        }
        catch (Exception ex) {}
      }
      
      // A fresh connection is opened on the directory so the delete below acts on it after its
      // files are gone.
      conn = (FileConnection) Connector.open(fileName);
    }
    // A directory that still holds subdirectories cannot be deleted, and that failure returns
    // false.
    conn.delete();
  }
  catch (Exception e) {
    return false;
  }
  finally {
    try { conn.close(); } catch (Exception ex) {}
  }
  
  return true;
}

private static boolean renameFile(String fileName, String newName) {
  FileConnection conn = null;
  try {
    conn = (FileConnection) Connector.open(fileName);
    // Under JSR-75, rename takes a bare new name within the same directory, not a path; any
    // exception makes the method return false.
    conn.rename(newName);
  }
  catch (Exception ex) {
    return false;
  }
  finally {
    try {
      conn.close();
    }
    catch (Exception ex) {}
  }
  return true;
}

private static boolean createDirectory(String parentPath, String dirName) {
  FileConnection conn = null;
  try {
    conn = (FileConnection)Connector.open(new StringBuffer().append(parentPath).append(dirName).append('/').toString());
    conn.mkdir();
  }
  catch (Exception ex) {
    return false;
  }
  finally {
    try {
      conn.close();
    }
    catch (Exception ex) {}
  }
  
  return true;
}

/**
 * Arguments are read from args[start] onward. delete, rename and mkdir report 1 or 0.
 * Unknown names return null.
 */
public final TypedValue invokeMethod(final String methodName, final TypedValue[] args, final int start, final int count, final ExecutionState state) {
  if (methodName.equals("delete")) {
    // args[start] is a full file URL. For rename, args[start + 1] is the new name; for mkdir,
    // args[start] is the parent directory URL and args[start + 1] the folder name.
    return new TypedValue(deleteWithFiles(args[start].stringValue) ? 1 : 0);
  }
  else if (methodName.equals("rename")) {
    if (FileSystemExplorer.renameFile(args[start].stringValue, args[start + 1].stringValue)) {
      return new TypedValue(1);
    }
    else {
      return new TypedValue(0);
    }
  }
  else if (methodName.equals("mkdir")) {
    if (FileSystemExplorer.createDirectory(args[start].stringValue, args[start + 1].stringValue)) {
      return new TypedValue(1);
    }
    else {
      return new TypedValue(0);
    }    
  }
  else {
    return null;
  }
}

public final TypedValue getOrSetMember(String memberName, int operation, TypedValue newValue) {
  // Ignores the member name and operation: the given value is tagged with this object and
  // returned.
  newValue.setToken(this);
  return newValue;
}
  
private void openFile(final String fileUrl) {
  //// checked format
	int pos = fileUrl.lastIndexOf('.');
	if (pos < 0) {
	  showAlert("Неизвестный тип файлов, не может быть открыт.");
		return;
	}
	
	String ext = fileUrl.substring(pos);
	if (ext == null || ext.length() < 1) {
    showAlert("Неизвестный тип файлов, не может быть открыт.");
	  return;
	}
	ext = ext.toLowerCase();
	
  //// open as image
  if (ext.indexOf("jpeg") >= 0 || ext.indexOf("gif") >= 0 || ext.indexOf("png") >= 0 || ext.indexOf("jpg") >= 0) {
    try {
      ScriptHashtable parameters = new ScriptHashtable();
      parameters.put("imageSrc", fileUrl);
      
      UiBuilder builder = new UiBuilder();
      // Shows the image in the image canvas dialog. Any Throwable, such as running out of memory
      // while decoding, becomes the memory alert.
      builder.buildFromUrl("jar:///midpui/image_canvas.xml", this.document.getCurrentPage(), parameters);
      builder.show();
    } catch (Throwable e) {
      try {
        showAlert("Память");
      }catch (Throwable ex) {}
    }
    return;
  }

  //// open as web page
  if (ext.indexOf("wml") >= 0 || ext.indexOf("xhtml") >= 0 || ext.indexOf("html") >= 0 || ext.indexOf("htm") >= 0 ||
      ext.indexOf("aspx") >= 0 || ext.indexOf("asp") >= 0 || ext.indexOf("jsp") >= 0|| ext.indexOf("php") >= 0) {
    // Page types go to the normal page loader, which reads the file URL directly.
    this.document.openUrl(fileUrl, false, false);
    return;
  }
  
  //// open as audio  
  if (ext.indexOf("amr") >= 0 || ext.indexOf("mid") >= 0 || ext.indexOf("midi") >= 0 || ext.indexOf("mmf") >= 0 ||
      ext.indexOf("m3u") >= 0 || ext.indexOf("mp3") >= 0 || ext.indexOf("wav") >= 0) {
    this.playMedia(this.document, fileUrl);
    return;
  }
  
  //// open as video
  if (ext.indexOf("3gp") >= 0 || ext.indexOf("3gpp") >= 0|| ext.indexOf("avi") >= 0) {
    // Video types share playMedia with audio; playMedia tells them apart with guessMimeType.
    this.playMedia(this.document, fileUrl);
    return;
  }
  
  //// open as txt
  if (ext.indexOf("txt") >= 0) {
    try {
      final byte[] buffer = UrlStreams.readAllBytes(fileUrl);
      // Decodes with the platform default first and replaces that with UTF-8 when UTF-8 decoding
      // succeeds; running out of memory while reading or decoding gets its own alert.
      String contentText = new String(buffer);
      try {
        contentText = new String(buffer, "UTF-8");
      }
      catch (Exception ex) {
      }
      final ScriptHashtable parameters = new ScriptHashtable();
      parameters.put("content", contentText);
      parameters.put("name", fileUrl);
      
      final UiBuilder builder2 = new UiBuilder();
      builder2.buildFromUrl("jar:///midpui/file_txt_view.xml", null, parameters);
      builder2.show();      
    } catch (java.lang.OutOfMemoryError ex) {
      showAlert("Память");
    }
    catch (Throwable t) {
      showAlert("Неизвестная ошибка.");
    }
  }
  else { //// unknown format
    showAlert("Неизвестный тип файлов.");
  }
}

private static void showAlert(final String alertTxt) {
  // Shows a message dialog built from the jar template with no parent page, passing the text as
  // "alertText".
  final ScriptHashtable parameters = new ScriptHashtable();
  parameters.put("alertText", alertTxt);
  final UiBuilder builder = new UiBuilder();
  builder.buildFromUrl("jar:///midpui/message_dialog.xml", null, parameters);
  builder.show();
}  

///MIME 类型及其对应的文件扩展名
private static final String[][] mimeTable = {
    {"audio/x-wav", ".wav"},
    {"audio/basic", ".au"},
    {"audio/mpeg", ".mp3.rm.m4a"},
    {"audio/midi", ".mid.midi"},
    {"audio/x-tone-seq", ""},
    {"video/mpeg", ".3gp"},
};
/**
 * The extension with its dot is looked for inside each row's extension list, and the first row
 * containing it wins: ".m4a" gives "audio/mpeg" and ".3gp" gives "video/mpeg". A name without '.'
 * throws inside the try, and that case and any unmatched extension return "audio/mpeg".
 */
private static String guessMimeType(final String uri) {
  try {
    final String fileExt = uri.substring(uri.lastIndexOf('.'));
    for(int i = 0; i < mimeTable.length; i++) {
      if(mimeTable[i][1].indexOf(fileExt) > -1 ) {
        return mimeTable[i][0];
      }
    }
  }
  catch(Exception e) {
  }
  return "audio/mpeg";
}

private void playMedia(ActinScreen document, String fileUrl) { 
  // Closes the player and the stream left over from a previous playback.
  try { player.close(); } catch (Exception ex) {}
  player = null;
  try {
    stream.close();
  }
  catch (Exception ex) {}
  finally {
    stream = null;
  }
  
  if (fileUrl != null) {    
    try {
      // First tries a player on the file URL itself, polling up to 50 times at 100 ms (about five
      // seconds) for REALIZED before prefetch and start; any exception clears the player.
      player = Manager.createPlayer(fileUrl);
      player.realize();
      int loopCount = 0;
      while(player.getState() != Player.REALIZED) {
        if(loopCount++ < 50) {
          Thread.sleep(100);
        }
        else {
          break;
        }
      }
      player.prefetch();
      player.start();      
    }
    catch (Exception ex) {
      player = null;
    }

    String mime = guessMimeType(fileUrl);

    if (player == null) {
      // The stream fallback is tried only on the listed platforms; elsewhere a failed URL player
      // ends the call silently.
      if (Main.platform != Main.PP_NK && Main.platform != Main.PP_SE_SMI && Main.platform != Main.PP_SE_JP5 &&
          Main.platform != Main.PP_SE_JP6 && Main.platform != Main.PP_SE_JP7 &&
          Main.platform != Main.PP_SE_JP8) return;

      if (null == player) {
        //// 采用文件流的模式尝试
        FileConnection conn = null;
        try {
          // The input stream is kept in the field so the next playMedia call or a listener can
          // close it; the file connection is closed in finally, and a failure here returns without
          // showing any form.
          conn = (FileConnection) Connector.open(fileUrl);
          stream = conn.openInputStream();
          player = Manager.createPlayer(stream, guessMimeType(fileUrl)); //// mimetype
          player.realize();
          player.prefetch();
          player.start();
        }
        catch (Exception ex) {
          return;
        }
        finally {
          try {
            conn.close();
          }
          catch (Exception ex) {}            
        }        
      }      
    }
    
    //// as video
    if (mime != null && mime.indexOf("video") >= 0) {
      try {
        VideoControl vc = (VideoControl)((Controllable)player).getControl("VideoControl");
        if (vc != null) {
          Item view = (Item)vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
          Form form = new Form("Видео");
          form.setCommandListener(new PlaybackStopListener(this, document));
          form.addCommand(new Command("Назад", Command.OK, 0));
          form.append(view);
          Main.display.setCurrent(form);
        }
      }
      catch (Exception ex) {}
      return;
    }
    
    //// as audio
    try {
      // Audio, and any type guessed as non-video, gets a plain form with a back command handled by
      // PlaybackCloseListener, while playback continues.
      Form form = new Form("Аудио");
      form.append("Тексты песен");
      form.setCommandListener(new PlaybackCloseListener(this, document));
      form.addCommand(new Command("Назад", Command.OK, 0));
      Main.display.setCurrent(form);
    }
    catch (Exception ex) {}
  }
}

static Player getPlayer(FileSystemExplorer instance) {
  // Package-level access for the playback listeners, which receive this instance when playMedia
  // creates them.
  return instance.player;
}

static InputStream getStream(FileSystemExplorer instance) {
  return instance.stream;
}

static InputStream clearStream(FileSystemExplorer instance, InputStream stream) {
  // Sets the field to null and returns null, so a caller can assign the result to its own
  // reference in one step.
  instance.stream = null;
  return null;
}

static Player clearPlayer(FileSystemExplorer instance, Player player) {
  // Sets the player field to null and returns null, mirroring clearStream.
  instance.player = null;
  return null;
}


}
