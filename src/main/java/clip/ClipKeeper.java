/*
 * Serves the clip box, a list of saved text snippets kept in the record store CLIPBOX, as a script
 * element. reset opens or creates that store and loads the extraction rules. setEventListener
 * turns the store's bytes into page data for a channel this element owns. attach and detach react
 * to list selection and to the do attribute of action elements, either by opening dialogs or by
 * editing the store directly. The dialogs receive the store itself under the key dbm, so their
 * changes reach the same clipDb instance. rowEntry maps a row of the rendered list back to an
 * entry in the store.
 */
package clip;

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
 * 剪贴盒管理器
 */
public class ClipKeeper extends ScriptElement implements ScriptObject {
    public ClipKeeper() {
        // clipDb stays null until reset runs; setEventListener checks for that, so a channel
        // served before reset gets no data.
        clipDb = null;
    }

    /** 获取脚本对象类名。
     */
    public final String getClassName() { return "clipkeeper"; }

    /** 获取属性列表。
     */
    public final String[] getPropertyNames() { return null; }

    /** 获取或设置属性值。
     */
    public final TypedValue getOrSetMember(String name, int what, TypedValue value) {
        // Exposes no members: every lookup or assignment yields null.
        return null;
    }

    /** 重置剪贴盒数据。
     */
    public final void reset() {
        // Loads the persisted store; when load finds no data, an empty root is created and written
        // back straight away.
        clipDb = new XmlDocument("rms:///CLIPBOX");
        clipDb.load();
        if (!clipDb.hasData()) {
            clipDb.createFolder();
            clipDb.save();
        }

        /* 加载到内存中的剪贴盒数据库提取规则 */
        String xtrXml = UrlStreams.readText("jar:///xmldb/clipbox2_xtr.xml", "UTF-8");
        // Without the rules file xmlRows keeps its previous value, null on the first run, and that
        // value is passed as is to XmlParser.extract.
        if (xtrXml != null) xmlRows = XmlParser.parseRules(xtrXml);
    }

    /** 展开文本片段中的文档级标签。
     */
    public final String expand(String content, Hashtable funcParams) {
        // No tags are expanded here; callers always get null.
        return null;
    }

    /** 从剪贴盒中读取预览文本内容。
     */
    public final void setEventListener(String url, HttpTransaction hc) {
/* 判断脚本元素是否拥有该通道 */
if (hc.attributes.get("actin.provider") != this) return;

/* 获取事件侦听器 */
window = (PageDocument)hc.listener;

/* 获取要读取的复制内容的偏移位置 */
String offsetStr = UrlUtils.getQueryParamValue(url, "id");
// itemIndex is a byte offset into clipDb.data, not an item count, since it is bounded by the array
// length below. A missing or non-numeric id leaves it at 0 because this assignment survives a
// failed parse; e.g. id=abc reads from offset 0.
itemIndex = 0;
try {
    itemIndex = Integer.parseInt(offsetStr);
} catch (Exception e) { }

String ret = null;

// Nothing is delivered while the store is missing or empty; the channel simply gets no data from
// this call.
if (clipDb == null || !clipDb.hasData()) return;

/* 读取数据 */
byte[] byteXml = clipDb.data;

/* 校正偏移位置，越界则返回 */
if (itemIndex < 0) itemIndex = 0;
// A negative id is clamped to 0, e.g. id=-5 reads from offset 0, while an id equal to or past the
// data length ends the call without delivering anything.
if (itemIndex >= byteXml.length) return;

/* 执行解析提取操作 */
ret = XmlParser.extract(byteXml, itemIndex, xmlRows);

/* 传递数据 */
if (ret != null) {
    try {
        // The extracted text reaches the channel as UTF-8 bytes; an encoding or delivery failure
        // is swallowed, so the caller sees the same outcome as an empty extraction.
        hc.deliverData(ret.getBytes("UTF-8"));
    } catch (Throwable e) { }
}
}

    /** <blockquote>处理文档级事件。</blockquote>
     <table width='100%' border=1><caption>该脚本元素可侦听的事件及后续动作</caption>
     <tr><th width='20%'>事件</th><th>目的</th><th width='15%'>返回值</th><th>后续动作</th></tr>
     <tr><td>30</td><td>DOC 后退动作。</td><td>false</td><td>返回前一页。</td></tr>
     <tr><td>20</td><td>DOC 选择动作。</td><td>false</td><td>打开编辑对话框。</td></tr>
     </table>
     @param doc 事件所在的文档。
     @param eventType 文档级事件类型。
     @return 未处理的事件返回 true。
     */
    public final boolean attach(PageDocument doc, int eventType) {
        // Both handled events report false even when the guard in case 20 bails out; any other
        // code returns true so the caller can handle it.
        switch (eventType) {
            /* 选择 */
            case 20:
                if (doc == null || doc.dom == null || doc.dom.data == null ||
                    !clipDb.hasData()) return false;

                /* 取得当前的选择数据并进行处理 */
                int nodeOffset = doc.focusedNode;
                byte[] clipXml = doc.dom.data;

                String text = null;
                String content = null;
                int dbOffset = -1;

                // With no focused row (negative offset) text stays null and dbOffset stays -1, so
                // the dialog opens with an empty title and content.
                if (nodeOffset >= 0) {
                    /* 取得数据项标题节点文本 */
                    text = ByteXmlDocument.getText(clipXml, nodeOffset);

                    /* 取得数据项偏移位置 */
                    dbOffset = rowEntry(clipXml, nodeOffset);
                }

                // Offset 0 is excluded along with -1, so content is read only for a row resolved
                // to a positive position in the store.
                if (dbOffset > 0) {
                    content = ByteXmlDocument.getChildValue(clipDb.data, dbOffset, "content", false);
                }

                // The dialog gets the store itself plus the offset as a decimal string, -1
                // included when the row was not found, and empty strings in place of a null title
                // or content.
                ScriptHashtable shm = new ScriptHashtable();
                shm.put("dbm", clipDb);
                shm.put("dbOffset", Integer.toString(dbOffset));

                if (text != null) shm.put("title", text); else shm.put("title", "");
                if (content != null) shm.put("content", content); else shm.put("content", "");

                UiBuilder itemDlg = new UiBuilder();
                itemDlg.buildFromUrl("jar:///midpui/edit_clip_box_item_dialog.xml", null, shm);
                itemDlg.show();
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
        // Same preparation as the select event in attach: the focused row is resolved first so
        // every action below can use its title, content and dbOffset.
        if (doc == null || doc.dom == null || doc.dom.data == null ||
            !clipDb.hasData()) return;

        /* 取得当前的选择数据并进行处理 */
        int nodeOffset = doc.focusedNode;
        byte[] clipXml = doc.dom.data;

        String text = null;
        String content = null;
        int dbOffset = -1;

        if (nodeOffset >= 0) {
            /* 取得数据项标题节点文本 */
            text = ByteXmlDocument.getText(clipXml, nodeOffset);

            /* 取得数据项偏移位置 */
            dbOffset = rowEntry(clipXml, nodeOffset);
        }

        if (dbOffset > 0) {
            content = ByteXmlDocument.getChildValue(clipDb.data, dbOffset, "content", false);
        }

        /* 根据 do 属性进行下一步操作 */
        String tag = ByteXmlDocument.getChildValue(clipXml, elementOffset, "do", false);

        /* 查看或编辑 */
        if ("open".equals(tag) || "edit".equals(tag)) {
            // The action comes from the do attribute of the activated element at elementOffset,
            // while the data comes from the focused row; an unknown or missing do value does
            // nothing.
            ScriptHashtable shm = new ScriptHashtable();
            shm.put("dbm", clipDb);
            shm.put("dbOffset", Integer.toString(dbOffset));

            if (text != null) shm.put("title", text); else shm.put("title", "");
            if (content != null) shm.put("content", content); else shm.put("content", "");

            UiBuilder itemDlg = new UiBuilder();
            itemDlg.buildFromUrl("jar:///midpui/edit_clip_box_item_dialog.xml", null, shm);
            itemDlg.show();
        }
        /* 新建 */
        else if ("new".equals(tag)) {
            // A new item needs no row data, only the store.
            ScriptHashtable shm = new ScriptHashtable();
            shm.put("dbm", clipDb);

            UiBuilder itemDlg = new UiBuilder();
            itemDlg.buildFromUrl("jar:///midpui/new_clip_box_item_dialog.xml", null, shm);
            itemDlg.show();
        }
        /* 复制内容 */
        else if ("cp".equals(tag)) {
            // Copies the stored content, not the list title, to the shared clipboard; with no
            // resolved entry the clipboard keeps its old value.
            if (content != null) document.clipboard = content;
        }
        /* 粘贴内容 */
        else if ("paste".equals(tag)) {
            String sel = document.clipboard;

            if (sel != null && sel.length() > 0) {
                int selLen = sel.length();
                // Titles are cut to the first 25 characters while content keeps the whole text;
                // e.g. a 40-character selection gives a 25-character title and a 40-character
                // content.
                String title = (selLen < 25) ? sel : sel.substring(0, 25);

                /* 插入并保存 */
                clipDb.insertNode("item", new String[][] {
                    { "title", "content" },
                    { title, sel }
                }, 0, 0);

                // The store is persisted right away, then the list page is opened again so it is
                // rebuilt from the changed store.
                clipDb.save();
                document.openUrl("actin://clipkeeper", false, false);
            }
        }
        /* 删除 ID */
        else if ("del".equals(tag)) {
            // Deletion is offered only for a row that resolves to an entry; the dialog gets title
            // and rank instead of the offset, and an empty url because clip entries are matched
            // without one.
            if (dbOffset > 0) {
                ScriptHashtable shm = new ScriptHashtable();
                shm.put("dbm", clipDb);
                shm.put("title", text == null ? "" : text);
                /* 对话框据条目的标题及其后同样条目的数目在根下确认其偏移位置 */
                shm.put("parent", "0");
                shm.put("name", ByteXmlDocument.getChildValue(clipXml, nodeOffset, "title", false));
                shm.put("url", "");
                shm.put("rank", Integer.toString(XmlDocument.rowRank(clipXml, nodeOffset)));

                UiBuilder delDlg = new UiBuilder();
                delDlg.buildFromUrl("jar:///midpui/delete_item_dialog.xml", null, shm);
                delDlg.show();
            }
        }
        /* 删除所有剪贴盒数据项 */
        else if ("del_all".equals(tag)) {
            // Clearing the whole box needs only the store; the dialog handles the rest.
            ScriptHashtable shm = new ScriptHashtable();
            shm.put("dbm", clipDb);

            UiBuilder delDlg = new UiBuilder();
            delDlg.buildFromUrl("jar:///midpui/delete_clipbox_root_dialog.xml", null, shm);
            delDlg.show();
        }
        /* 返回至上一页 */
        else if ("prev".equals(tag)) {
            navigateBack(doc);
        }
    }

    /* 列表行的数据项偏移位置：列表之后数据库有变化时，按标题及其后同样条目的数目重新找到；没有时为 -1。
     */
    private int rowEntry(byte[] list, int row) {
        // A missing id attribute defaults to -1, so rows without one, and rows with id 0, never
        // map to an entry.
        if (ByteXmlDocument.getChildInt(list, row, "id", false, -1) <= 0) return -1;
        // The lookup searches under parent 0 with the row's title, an empty url and the row's
        // rank, the same key the delete dialog receives.
        return clipDb.findEntry(0, ByteXmlDocument.getChildValue(list, row, "title", false), "", XmlDocument.rowRank(list, row));
    }

    /* 导航至上一页面。
     */
    private void navigateBack(PageDocument doc) {
        /* 切换回该页面的来源窗口并关闭其窗口，否则后退 */
        if (sourceTab(doc) >= 0) {
            // The source tab is activated first and this page is then closed by its loadId;
            // without a source tab the browser's own back navigation runs instead.
            document.activateTab(sourceTab(doc));
            document.closePage(doc.loadId);
        }
        else document.goBack();
    }

    /* 执行元素上配置的脚本文本片段。
     */
    public final TypedValue invokeMethod(String method, TypedValue[] params, int start, int paramCount, ExecutionState es) {
        // No script methods are offered; every call yields null.
        return null;
    }

    /** 剪贴盒数据库。
     */
    public XmlDocument clipDb;

    /** 当前要显示的数据项目的索引。
     */
    private int itemIndex;

    /** XML 数据库提取规则。
     */
    private String[][] xmlRows;
}
