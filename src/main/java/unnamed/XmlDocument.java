package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Script object holding a document as a binary tree in data; node arguments are byte offsets into
 * data. The node methods expect data to be set by load, createFolder or clone.
 */
public final class XmlDocument
  implements ScriptObject
{
  // Names of documents reported as modified; "setClean" removes a name again
  private static Vector modifiedNames = new Vector();
  private String fileName;
  public byte[] data;
  
  public static final String buildUrl(String source)
  {
    String directory = UrlUtils.getPathDirectory(source);
    String name = UrlUtils.getFileName(source, '/');
    Hashtable params = UrlUtils.parseQueryParams(source);
    String url;
    if ((url = (String)params.get("src")) == null) {
      return null;
    }
    return new StringBuffer().append(url).append("://").append(directory).append(name).toString();
  }
  
  public XmlDocument(String fileName)
  {
    this.fileName = fileName;
  }
  
  /**
   * Leaves data unchanged when nothing can be read. Any failure is swallowed, including an empty
   * result, where bytes[0] throws.
   */
  public final void load()
  {
    byte[] bytes;
    if ((bytes = UrlStreams.readAllBytes(this.fileName)) == null) {
      return;
    }
    try
    {
      // Content starting with '<' is XML text and is parsed into the binary form
      if (bytes[0] == '<')
      {
        ByteXmlDocument document = new ByteXmlDocument();
        XmlParser parser = new XmlParser(document, false);
        char[] chars = new String(bytes, "UTF-8").toCharArray();
        parser.parse(chars, 0, chars.length);
        parser.finish();
        // Assigned only after parsing finishes, so a failed parse keeps the previous data.
        this.data = document.data;
      }
      else
      {
        // Any other content is taken to be in binary form already.
        this.data = bytes;
      }
    }
    catch (Throwable e) {}finally
    {
      System.gc();
    }
  }
  
  public final boolean hasData()
  {
    if (this.data != null) {
      return true;
    }
    return false;
  }
  
  public final void createFolder()
  {
    this.data = ByteXmlDocument.encode("folder", null);
  }
  
  /**
   * Marks the name as modified before writing, so "modified" reads 1 even when the write fails.
   * Returns false on any exception.
   */
  public final boolean save()
  {
    if (!modifiedNames.contains(this.fileName)) {
      modifiedNames.addElement(this.fileName);
    }
    OutputStream output = null;
    try
    {
      // Turns the binary tree back into XML text, written as UTF-8.
      byte[] bytes = XmlParser.toXmlString(this.data, false).getBytes("UTF-8");
      (output = UrlStreams.openOutputTruncated(this.fileName, false)).write(bytes);
      output.close();
      output = null;
    }
    catch (Throwable e)
    {
      return false;
    }
    finally
    {
      try
      {
        output.close();
      }
      catch (Exception e) {}
    }
    return true;
  }
  
  public final int findNode(String path)
  {
    // Returns the offset of the first node matching path, searching from offset 0.
    return ByteXmlDocument.xpathSelectFirst(this.data, 0, path);
  }
  
  /**
   * A list row's entry among the children of parent (among the store's folders when parent is -1):
   * of those that hold this title and url, the one with rank such ones after it, or the first when
   * fewer are left; -1 when none does. A missing value counts as empty. The stores grow at the head,
   * so a rank counted from the end keeps its entry.
   */
  public final int findEntry(int parent, String title, String url, int rank)
  {
    int[] last = new int[rank + 1];
    int count = 0;
    int n = parent < 0 ? next(-1, 0) : BinaryCodec.readInt(this.data, parent + 4) > 0 ? parent + BinaryCodec.readInt(this.data, parent) : -1;
    for (; n > 0; n = next(parent, n)) {
      if (holds(n, parent, title, url)) {
        last[count++ % last.length] = n;
      }
    }
    return count == 0 ? -1 : last[count > rank ? (count - 1 - rank) % last.length : 0];
  }
  
  /** The rank by which findEntry(-1, ...) finds the folder node again. */
  public final int rankOf(int node)
  {
    int count = 0;
    String title = ByteXmlDocument.getChildValue(this.data, node, "title", false);
    for (int n = next(-1, node); n > 0; n = next(-1, n)) {
      count += holds(n, -1, title, null) ? 1 : 0;
    }
    return count;
  }
  
  /** A list page's row: how many rows after it have its title and link. */
  public static int rowRank(byte[] page, int row)
  {
    int count = 0;
    String title = ByteXmlDocument.getChildValue(page, row, "title", false);
    String href = ByteXmlDocument.getChildValue(page, row, "href", false);
    for (int n = BinaryTreeUtil.findSibling(page, row, 8, 4); n > 0; n = BinaryTreeUtil.findSibling(page, n, 8, 4)) {
      count += ByteXmlDocument.nameEquals(page, n, "a") && same(title, ByteXmlDocument.getChildValue(page, n, "title", false))
          && same(href, ByteXmlDocument.getChildValue(page, n, "href", false)) ? 1 : 0;
    }
    return count;
  }
  
  /** After n, the next child of parent, or the next record of the store when parent is -1. */
  private int next(int parent, int n)
  {
    if (parent >= 0) {
      return BinaryTreeUtil.findSibling(this.data, n, 8, 4);
    }
    int len = BinaryCodec.readInt(this.data, n);
    return len > 0 && (n += len) < this.data.length - 4 && BinaryCodec.readInt(this.data, n) > 0 ? n : -1;
  }
  
  private boolean holds(int n, int parent, String title, String url)
  {
    return (parent >= 0 || ByteXmlDocument.nameEquals(this.data, n, "folder"))
        && same(title, ByteXmlDocument.getChildValue(this.data, n, "title", false))
        && same(url, ByteXmlDocument.getChildValue(this.data, n, "url", false));
  }
  
  /** True when node starts a folder record: its length stands at both of its ends and its tag is "folder". */
  public final boolean isFolder(int node)
  {
    return XmlParser.isRecord(this.data, node) && ByteXmlDocument.nameEquals(this.data, node, "folder");
  }
  
  private static boolean same(String a, String b)
  {
    return (a == null ? "" : a).equals(b == null ? "" : b);
  }
  
  public final int getChildCount(int node)
  {
    return BinaryCodec.readInt(this.data, node + 4);
  }
  
  /**
   * Returns false when node has no parent or no previous sibling at a positive offset. Otherwise
   * swaps the two in place.
   */
  public final boolean moveUp(int node)
  {
    if (BinaryTreeUtil.getPreviousOffset(this.data, node, 8) < 0) {
      return false;
    }
    int previous;
    if ((previous = BinaryTreeUtil.findPreviousSibling(this.data, node, 8)) > 0)
    {
      BinaryTreeUtil.swapNodes(this.data, previous, node, 8, 4);
      return true;
    }
    return false;
  }
  
  /**
   * Same rules as moveUp, using the following sibling.
   */
  public final boolean moveDown(int node)
  {
    if (BinaryTreeUtil.getPreviousOffset(this.data, node, 8) < 0) {
      return false;
    }
    int next;
    if ((next = BinaryTreeUtil.findSibling(this.data, node, 8, 4)) > 0)
    {
      BinaryTreeUtil.swapNodes(this.data, next, node, 8, 4);
      return true;
    }
    return false;
  }
  
  /**
   * The first child is at parent plus the relative offset stored at parent. A node that is already
   * first returns true unchanged.
   */
  public final boolean moveUpAsHead(int node)
  {
    int parent;
    if ((parent = BinaryTreeUtil.getPreviousOffset(this.data, node, 8)) < 0) {
      return false;
    }
    int first = parent + BinaryCodec.readInt(this.data, parent);
    if (first == node) {
      return true;
    }
    // Copied before removal, because node's bytes are gone once removeNode returns the new array.
    byte[] copy = BinaryTreeUtil.copyNode(this.data, node, 8, 4);
    this.data = BinaryTreeUtil.removeNode(this.data, node, 8, 4);
    this.data = BinaryTreeUtil.insertNode(this.data, parent, copy, 0, 8, 4);
    return true;
  }
  
  public final boolean moveDownAsTail(int node)
  {
    int parent;
    if ((parent = BinaryTreeUtil.getPreviousOffset(this.data, node, 8)) < 0) {
      return false;
    }
    // Position -1 is passed to insert the node after the last child.
    int last;
    int next;
    // Walk the siblings up to the last one
    for (last = parent + BinaryCodec.readInt(this.data, parent); (last > 0) && ((next = BinaryTreeUtil.findSibling(this.data, last, 8, 4)) >= 0); last = next) {}
    if (last == node) {
      return true;
    }
    byte[] copy = BinaryTreeUtil.copyNode(this.data, node, 8, 4);
    this.data = BinaryTreeUtil.removeNode(this.data, node, 8, 4);
    this.data = BinaryTreeUtil.insertNode(this.data, parent, copy, -1, 8, 4);
    return true;
  }
  
  /**
   * Position 0 is used for the head and -1 for the tail. An offset where no node record starts
   * takes nothing and gives false.
   */
  public final boolean insertNode(String tag, String[][] attributes, int parent, int position)
  {
    if (!XmlParser.isRecord(this.data, parent)) {
      return false;
    }
    byte[] encoded = ByteXmlDocument.encode(tag, attributes);
    this.data = BinaryTreeUtil.insertNode(this.data, parent, encoded, position, 8, 4);
    return true;
  }
  
  public final boolean updateNode(int node, String tag, String[][] attributes)
  {
    byte[] encoded = ByteXmlDocument.encode(tag, attributes);
    byte[] updated;
    // On null the data is left as it was and false is returned.
    if ((updated = BinaryTreeUtil.replaceNode(this.data, node, encoded, 8, 4)) != null)
    {
      this.data = updated;
      return true;
    }
    return false;
  }
  
  public final boolean deleteNode(int node)
  {
    byte[] updated;
    if ((updated = BinaryTreeUtil.removeNode(this.data, node, 8, 4)) != null)
    {
      this.data = updated;
      return true;
    }
    // Deleting the root (offset 0) resets the whole document to an empty "folder" node; any other
    // failed removal leaves data as it was.
    if (node == 0) {
      this.data = ByteXmlDocument.encode("folder", null);
    }
    return false;
  }
  
  /**
   * Dispatches script calls by name, reading arguments from args[start] onward. Only "new",
   * "isLoaded" and "find" return a value. Unknown names return null.
   */
  public final TypedValue invokeMethod(String name, TypedValue[] args, int start, int count, ExecutionState state)
  {
    int i = start;
    if (name.equals("new"))
    {
      String path = args[i].stringValue;
      // Builds a separate document; this one is not changed.
      XmlDocument document = new XmlDocument(path);
      return new TypedValue(document);
    }
    if (name.equals("load"))
    {
      try
      {
        load();
      }
      catch (Exception e) {}
      return null;
    }
    if (name.equals("isLoaded"))
    {
      return new TypedValue(hasData() ? 1 : 0);
    }
    if (name.equals("create"))
    {
      createFolder();
      return null;
    }
    if (name.equals("moveUp"))
    {
      moveUp(args[i].intValue);
      return null;
    }
    if (name.equals("moveDown"))
    {
      moveDown(args[i].intValue);
      return null;
    }
    if (name.equals("moveUpAsHead"))
    {
      moveUpAsHead(args[i].intValue);
      return null;
    }
    if (name.equals("moveDownAsTail"))
    {
      moveDownAsTail(args[i].intValue);
      return null;
    }
    if (name.equals("delete"))
    {
      deleteNode(args[i].intValue);
      return null;
    }
    if (name.equals("insert"))
    {
      TypedValue parentArg = args[i];
      TypedValue tagArg = args[(i + 1)];
      TypedValue attributesArg = args[(i + 2)];
      TypedValue positionArg = args[(i + 3)];
      int parent = parentArg.intValue;
      int position = positionArg.intValue;
      String tag = tagArg.stringValue;
      ScriptArray array = (ScriptArray)attributesArg.tokenValue;
      String[][] attributes = null;
      TypedValue[] items = (TypedValue[])array.getItems();
      int length;
      // Items alternate between attribute names and values
      if ((length = array.getLength()) > 0)
      {
        // Pairs are name then value. An odd trailing item is dropped, so 5 items give 2 pairs. An
        // empty array leaves attributes null.
        int pairs = length / 2;
        attributes = new String[2][pairs];
        for (int k = 0; k < pairs; k++)
        {
          attributes[0][k] = items[(k << 1)].stringValue;
          attributes[1][k] = items[((k << 1) + 1)].stringValue;
        }
      }
      insertNode(tag, attributes, parent, position);
      return null;
    }
    if (name.equals("update"))
    {
      TypedValue nodeArg = args[i];
      TypedValue tagArg = args[(i + 1)];
      TypedValue attributesArg = args[(i + 2)];
      int node = nodeArg.intValue;
      ScriptArray array = (ScriptArray)attributesArg.tokenValue;
      String[][] attributes = null;
      TypedValue[] items = (TypedValue[])array.getItems();
      int length;
      if ((length = array.getLength()) > 0)
      {
        int pairs = length / 2;
        attributes = new String[2][pairs];
        for (int k = 0; k < pairs; k++)
        {
          attributes[0][k] = items[(k << 1)].stringValue;
          attributes[1][k] = items[((k << 1) + 1)].stringValue;
        }
      }
      updateNode(node, tagArg.stringValue, attributes);
      return null;
    }
    if (name.equals("find"))
    {
      return new TypedValue(findEntry(args[i].intValue, args[(i + 1)].stringValue, args[(i + 2)].stringValue, args[(i + 3)].intValue));
    }
    if (name.equals("save"))
    {
      save();
      return null;
    }
    if (name.equals("copyTo"))
    {
      TypedValue targetArg = args[i];
      TypedValue sourceArg = args[(i + 1)];
      int target = targetArg.intValue;
      int source = sourceArg.intValue;
      // Inserts a copy of source as the first child of target, a node record.
      if (!XmlParser.isRecord(this.data, target)) {
        return null;
      }
      byte[] copy = BinaryTreeUtil.copyNode(this.data, source, 8, 4);
      this.data = BinaryTreeUtil.insertNode(this.data, target, copy, 0, 8, 4);
      return null;
    }
    if (name.equals("clone"))
    {
      // Shares the other document's array reference rather than copying its bytes.
      this.data = ((XmlDocument)args[i].tokenValue).data;
      return null;
    }
    if (name.equals("setClean")) {
      // Clears the modified flag for this file name.
      modifiedNames.removeElement(this.fileName);
    }
    return null;
  }
  
  /**
   * index is not used. "dom" wraps the current array without copying it. Any other name yields
   * this document itself.
   */
  public final TypedValue getOrSetMember(String name, int index, TypedValue value)
  {
    if (name.equals("dom"))
    {
      ByteXmlDocument document = new ByteXmlDocument();
      if (this.data != null) {
        document.data = this.data;
      }
      value.setToken(document);
      return value;
    }
    if (name.equals("modified"))
    {
      if (modifiedNames.contains(this.fileName)) {
        value.setInt(1);
      } else {
        value.setInt(0);
      }
      return value;
    }
    value.setToken(this);
    return value;
  }
}
