/*
 * Serves the browsing history kept in the record store HISTORY as a script element, in the same
 * shape as the clip box keeper. reset opens or creates the store and loads extraction rules,
 * setEventListener streams extracted page data to channels this element owns, and attach and
 * detach act on the focused list row. Each row carries an href, a title and an id. The actions use
 * them to open the address in the source tab, a new or background window or an external browser,
 * to copy it into the bookmark store, or to start deletion dialogs. Main saves historyDb when the
 * application is destroyed.
 */
package history;

import bookmark.BookmarkMgr;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.ByteXmlDocument;
import unnamed.ExecutionState;
import unnamed.PageDocument;
import unnamed.ScriptElement;
import unnamed.ScriptHashtable;
import unnamed.ScriptObject;
import unnamed.TypedValue;
import unnamed.UiBuilder;
import unnamed.UrlStreams;
import unnamed.UrlUtils;
import unnamed.XmlDocument;
import unnamed.XmlParser;
import unnamed.HttpTransaction;

/**
 * 历史缓冲区管理器
 */
public class HistoryKeeper extends ScriptElement implements ScriptObject {
    public HistoryKeeper() {
        // historyDb stays null until reset; setEventListener returns early while it is null.
        historyDb = null;
    }

    /** 获取脚本对象类名。
     */
    public final String getClassName() { return "histkeeper"; }

    /** 获取属性列表。
     */
    public final String[] getPropertyNames() { return null; }

    /** 获取或设置属性值。
     */
    public final TypedValue getOrSetMember(String name, int what, TypedValue value) {
        return null;
    }

    /** 重置历史数据。
     */
    public final void reset() {
        // Loads the persisted history; when no data is found, an empty root is created and saved
        // at once.
        historyDb = new XmlDocument("rms:///HISTORY");
        historyDb.load();
        if (!historyDb.hasData()) {
            historyDb.createFolder();
            historyDb.save();
        }

        /* 加载到内存中的历史数据库提取规则 */
        String xtrXml = UrlStreams.readText("jar:///xmldb/history2_xtr.xml", "UTF-8");
        // A missing rules file leaves xmlRows unchanged, null on the first run.
        if (xtrXml != null) xmlRows = XmlParser.parseRules(xtrXml);
    }

    /** 展开文本片段中的文档级标签。
     */
    public final String expand(String content, Hashtable funcParams) {
        return null;
    }

    /** 从历史缓冲区中读取预览文本内容。
     */
    public final void setEventListener(String url, HttpTransaction hc) {
/* 判断脚本元素是否拥有该通道 */
if (hc.attributes.get("actin.provider") != this) return;

/* 获取事件侦听器 */
window = (PageDocument)hc.listener;

/* 获取要读取的内容的偏移位置 */
String offsetStr = UrlUtils.getQueryParamValue(url, "id");
// id is a byte offset into historyDb.data; e.g. id=12 extracts from offset 12, and a missing or
// unparsable id keeps the 0 set here.
itemIndex = 0;
try {
    itemIndex = Integer.parseInt(offsetStr);
} catch (Exception e) { }

String ret = null;

// No store or no data means the channel receives nothing from this call.
if (historyDb == null || !historyDb.hasData()) return;

/* 读取数据 */
byte[] byteXml = historyDb.data;

/* 校正偏移位置，越界则返回 */
if (itemIndex < 0) itemIndex = 0;
// Negative offsets become 0; offsets at or beyond the data length end the call with no delivery.
if (itemIndex >= byteXml.length) return;

/* 执行解析提取操作 */
ret = XmlParser.extract(byteXml, itemIndex, xmlRows);

/* 传递数据 */
if (ret != null) {
    try {
        // Delivery failures, including encoding errors, are swallowed.
        hc.deliverData(ret.getBytes("UTF-8"));
    } catch (Throwable e) { }
}
}

    /** 导航至上一页面。
     */
    private void navigateBack(PageDocument doc) {
        /* 切换回该页面的来源窗口并关闭其窗口，否则后退 */
        if (sourceTab(doc) >= 0) {
            // sourceTab is asked again rather than cached; the source tab is activated before this
            // page is closed by its loadId, and without one the browser goes back.
            document.activateTab(sourceTab(doc));
            document.closePage(doc.loadId);
        }
        else document.goBack();
    }

    /** 处理文档级事件，未处理的事件返回 true。
     */
    public final boolean attach(PageDocument doc, int eventType) {
        // Events 20 and 30 always report false, even when the guard in case 20 fails; other codes
        // return true for the caller to handle.
        switch (eventType) {
        /* 选择 */
        case 20:
            if (doc != null && doc.dom != null && doc.dom.data != null &&
                historyDb.hasData()) {
                /* 获取来源选项卡 */
                int opened = sourceTab(doc);

                /* 取得当前的选择数据并进行处理 */
                int nodeOffset = doc.focusedNode;
                byte[] xml = doc.dom.data;

                /* 获取 URL 地址 */
                String url = null;
                // With no focused row url stays null and is still passed on to the open calls.
                if (nodeOffset >= 0) {
                    url = ByteXmlDocument.getChildValue(xml, nodeOffset, "href", false);
                }

                /* 没有来源选项卡时直接打开 */
                if (opened < 0) {
                    // Without a source tab the address opens through openUrl with both flags
                    // false, the same call detach uses for open.
                    document.openUrl(url, false, false);
                }
                else {
                    /* 首先在来源选项卡中打开 */
                    document.loadDocument(url, null, opened, 1, null);
                    /* 然后在这里切回原来的通道 */
                    document.closePage(doc.loadId);
                }
            }
            // After loading into the source tab, this history page is closed so the user is left
            // in that tab.
            break;

        /* 后退 */
        case 30:
            navigateBack(doc);
            break;

        default:
            return true;
        }

        return false;
    }

    /* 外部通知所所在的 DOM 元素图像对象。
     */
    public final void setImage(Image image) { /* 这里不使用 */ }

    /** 侦测指定位置的元素。
     */
    public final boolean isHit(int x, int y) { return false; }

    /** 侦测元素在给定坐标轴上滚动偏移距离。
     */
    public final boolean isEnabled(int delta) { return false; }

    /** 元素操作的默认响应。
     */
    public final void detach(PageDocument doc, int elementOffset) {
        // Unlike the clip keeper, history rows are used as they are: href, text and id come
        // straight from the focused row, with no lookup in the store.
        if (doc != null && doc.dom != null && doc.dom.data != null &&
            historyDb.hasData()) {
            /* 取得当前的选择数据并进行处理 */
            int nodeOffset = doc.focusedNode;
            byte[] xml = doc.dom.data;

            /* 获取 URL 地址和标题 */
            String url = null;
            String title = null;
            int historyId = -1;
            if (nodeOffset >= 0) {
                url = ByteXmlDocument.getChildValue(xml, nodeOffset, "href", false);
                title = ByteXmlDocument.getText(xml, nodeOffset);
                // id defaults to -1 when absent; only a positive id enables deletion below.
                historyId = ByteXmlDocument.getChildInt(xml, nodeOffset, "id", false, -1);
            }

            /* 根据 do 属性进行下一步操作 */
            String tag = ByteXmlDocument.getChildValue(xml, elementOffset, "do", false);

            /* 打开 URL 链接：没有目标选项卡时直接打开，否则在目标选项卡中打开后切回当前文档 */
            if ("open".equals(tag)) {
                // sourceTab is evaluated twice here, once to choose the branch and once as the
                // target tab.
                if (sourceTab(doc) < 0) {
                    document.openUrl(url, false, false);
                }
                else {
                    /* 首先在目标选项卡中打开 */
                    document.loadDocument(url, null, sourceTab(doc), 1, null);
                    /* 然后在这里切回原来的通道 */
                    document.closePage(doc.loadId);
                }
            }
            /* 在新窗口中打开 URL 链接 */
            else if ("open_new".equals(tag)) {
                // open_new and open_bg differ only in the last openUrl flag, true here and false
                // for the background case.
                document.openUrl(url, true, true);
            }
            /* 后台打开 URL 链接 */
            else if ("open_bg".equals(tag)) {
                document.openUrl(url, true, false);
            }
            /* 使用外置浏览器打开指定 URL */
            else if ("open_ext".equals(tag)) {
                // The external browser receives the address as is, null included when no row is
                // focused.
                document.openExternal(url);
            }
            /* 保存历史项的 URL 地址到收藏夹 */
            else if ("save_bk".equals(tag)) {
                // Bookmarking needs both address and title and a bookmark provider whose store
                // already has data; otherwise the action does nothing.
                if (url != null && title != null) {
                    // The provider registered as bookmarker is cast to BookmarkMgr, so it has to
                    // be an instance of that class.
                    BookmarkMgr bookmarker = (BookmarkMgr)document.getProvider("bookmarker");
                    if (bookmarker != null && bookmarker.bookmarkDb != null &&
                        bookmarker.bookmarkDb.hasData()) {
                        XmlDocument xmlDoc = bookmarker.bookmarkDb;
                        // Adds an item with title and url at position 0,0 of the bookmark store,
                        // the same insert shape the clip keeper uses for pasting, then saves and
                        // shows the bookmark page.
                        xmlDoc.insertNode("item", new String[][] {
                            { "title", "url" },
                            { title, url }
                        }, 0, 0);
                        xmlDoc.save();
                        document.openUrl("actin://bookmarker", false, false);
                    }
                }
            }
            /* 启动书签管理器 */
            else if ("bk_mgr".equals(tag)) {
                document.openUrl("actin://bookmarker", false, false);
            }
            /* 删除 ID */
            else if ("del".equals(tag)) {
                // The row's id only gates the action; the dialog identifies the entry by title,
                // url and rank under root 0.
                if (historyId > 0) {
                    ScriptHashtable shm = new ScriptHashtable();
                    shm.put("dbm", historyDb);
                    shm.put("title", title == null ? "" : title);
                    /* 条目的标题、地址及其后同样条目的数目：数据库在此后变化时据此在根下重新找到该条目 */
                    shm.put("parent", "0");
                    shm.put("name", ByteXmlDocument.getChildValue(xml, nodeOffset, "title", false));
                    shm.put("url", url);
                    shm.put("rank", Integer.toString(XmlDocument.rowRank(xml, nodeOffset)));

                    UiBuilder delDlg = new UiBuilder();
                    delDlg.buildFromUrl("jar:///midpui/delete_item_dialog.xml", null, shm);
                    delDlg.show();
                }
            }
            /* 删除所有历史数据项 */
            else if ("del_all".equals(tag)) {
                // Clearing all history passes only the store to its dialog.
                ScriptHashtable shm = new ScriptHashtable();
                shm.put("dbm", historyDb);

                UiBuilder delDlg = new UiBuilder();
                delDlg.buildFromUrl("jar:///midpui/delete_history_root_dialog.xml", null, shm);
                delDlg.show();
            }
            /* 返回至上一页 */
            else if ("prev".equals(tag)) {
                navigateBack(doc);
            }
        }
    }

    /* 执行元素上配置的脚本文本片段。
     */
    public final TypedValue invokeMethod(String method, TypedValue[] params, int start, int paramCount, ExecutionState es) {
        return null;
    }

    /** 历史缓冲区数据库。
     */
    public XmlDocument historyDb;

    /** 当前要显示的数据项目的索引。
     */
    private int itemIndex;

    /** XML 数据库提取规则。
     */
    private String[][] xmlRows;
}
