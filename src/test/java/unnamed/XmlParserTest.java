package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class XmlParserTest {

	/**
	 * Feeds the text in two calls split at cut, then finishes. A cut of 0 or text.length() makes
	 * one of the calls empty. The result is doc.data, which stays null when the text holds no
	 * element.
	 */
	private static byte[] parse(String text, boolean html, int cut) {
		ByteXmlDocument doc = new ByteXmlDocument();
		XmlParser parser = new XmlParser(doc, html);
		char[] c = text.toCharArray();
		parser.parse(c, 0, cut);
		parser.parse(c, cut, c.length - cut);
		parser.finish();
		return doc.data;
	}

	private static String text(byte[] d, String xpath) {
		return ByteXmlDocument.getText(d, ByteXmlDocument.xpathSelectFirst(d, 0, xpath));
	}

	private static String attr(byte[] d, String xpath, String key) {
		return ByteXmlDocument.xpathSelectText(d, 0, xpath, key);
	}

	@Test
	public void pageAndDeckParseInChunksLikeInOnePiece() {
		String page = "<!DOCTYPE html><HTML><head><title>T &amp; t</title>"
			+ "<script>if (a <b && c> d) x = '</p>';</script></head>\n<body>\n"
			+ "<p class=intro>One\n  two&nbsp;&laquo;<br>three<p>Next <ul><li>A<li><a href='/x?a=1&amp;b=2'>B</a></ul>"
			+ "<input type=checkbox checked></body></html>";
		byte[] whole = parse(page, true, page.length());
		// Every cut from 1 to length - 1 is tried, so chunk edges fall inside tags, entities,
		// attribute values and the script. Each result must match the one-piece bytes byte for
		// byte.
		for(int cut = 1; cut < page.length(); cut++) {
			assertTrue("cut " + cut, Arrays.equals(whole, parse(page, true, cut)));
		}
		// The root name is lower-cased from "HTML", and the DOCTYPE does not become a node.
		assertEquals("html", ByteXmlDocument.readNode(whole, 0, null));
		assertEquals("T & t", text(whole, "//title"));
		// Inside script, "<b", "d>" and "'</p>'" neither open nor close tags.
		assertEquals("if (a <b && c> d) x = '</p>';", text(whole, "//script"));
		// Two p elements, because the second <p> closes the first.
		assertEquals(2, ByteXmlDocument.xpathSelectIndices(whole, 0, "//body/p").length);
		assertEquals("intro", attr(whole, "//p", "class"));
		// The newline and indent collapse to one space, and &nbsp; and &laquo; become U+00A0 and
		// U+00AB. The text returned ends at the <br>.
		assertEquals("One two\u00a0\u00ab", text(whole, "//p"));
		assertEquals(2, ByteXmlDocument.xpathSelectIndices(whole, 0, "//ul/li").length);
		assertEquals("/x?a=1&b=2", attr(whole, "//li/a", "href"));
		// An attribute with no value gets its own name as its value.
		assertEquals("checked", attr(whole, "//input", "checked"));

		String deck = "<?xml version=\"1.0\"?>\n<!DOCTYPE wml><wml><card id=\"Main\" title=\"M\">"
			+ "<p>Hi &amp; <B>bye</B><br/></p><p><![CDATA[x>y]]></p></card></wml>";
		byte[] wml = parse(deck, false, deck.length());
		for(int cut = 1; cut < deck.length(); cut++) {
			assertTrue("cut " + cut, Arrays.equals(wml, parse(deck, false, cut)));
		}
		assertEquals("wml", ByteXmlDocument.readNode(wml, 0, null));
		assertEquals("Main", attr(wml, "//card", "id"));
		// The text of p is only the part before <B>, and in XML mode the upper-case name is
		// matched as written.
		assertEquals("Hi & ", text(wml, "//p"));
		assertEquals("bye", text(wml, "//B"));
	}

	@Test
	public void databaseSurvivesSaveAndLoadThroughRms() throws Exception {
		Rms.init();
		OutputStream out = UrlStreams.openOutput("rms:///XMLTEST");
		out.write("<folder><item title=\"a&lt;b\" content=\"line 1\nline 2\"/></folder>".getBytes("UTF-8"));
		out.close();
		XmlDocument db = new XmlDocument("rms:///XMLTEST");
		db.load();
		// The expected output shows the new folder stored as the first child of the root, ahead of
		// the existing item.
		db.insertNode("folder", new String[][] { { "title" }, { "Папка" } }, 0, 0);
		assertTrue(db.save());
		XmlDocument again = new XmlDocument("rms:///XMLTEST");
		again.load();
		// After the reload, the Cyrillic title comes back intact, "<" is escaped again as &lt; and
		// the newline inside the attribute is kept as is.
		assertEquals("<folder><folder title=\"Папка\"/><item title=\"a&lt;b\" content=\"line 1\nline 2\"/></folder>",
			XmlParser.toXmlString(again.data, false));
	}

	@Test
	public void ruleFilesTurnDatabasesIntoAppPages() {
		XmlDocument db = new XmlDocument("x");
		db.createFolder();
		db.insertNode("item", new String[][] { { "title", "url", "content" }, { "Б & c", "http://b/", "text" } }, 0, -1);
		db.insertNode("folder", new String[][] { { "title" }, { "Sub" } }, 0, 0);
		// The folder, inserted last, is the root's first child, and the item is reached from it as
		// a sibling.
		int folder = BinaryTreeUtil.getNextOffset(db.data, 0, 4);
		int item = BinaryTreeUtil.findSibling(db.data, folder, 8, 4);
		String[] files = { "bookmark2", "history2", "clipbox2" };
		String[][] actions = { { "open", "new_fld", "item_up", "export_to_file", "prev" },
			{ "open", "save_bk", "bk_mgr", "del_all", "prev" }, { "open", "new", "paste", "del", "prev" } };
		for(int f = 0; f < files.length; f++) {
			// Each rule file is read from the jar as UTF-8 text, parsed into rules and applied to
			// the database. The HTML text it produces is parsed in HTML mode.
			String[][] rules = XmlParser.parseRules(UrlStreams.readText("jar:///xmldb/" + files[f] + "_xtr.xml", "UTF-8"));
			byte[] page = parse(XmlParser.extract(db.data, 0, rules), true, 0);
			// Links carry the database offset of their node in their id attribute, so the item's
			// offset finds its link.
			int a = ByteXmlDocument.xpathSelectFirst(page, 0, "//a[@id=" + item + "]");
			assertEquals("Б & c", ByteXmlDocument.getText(page, a));
			// The clipbox rules give the item link the href "#", while the other two keep the
			// stored URL.
			assertEquals(f == 2 ? "#" : "http://b/", ByteXmlDocument.getChildValue(page, a, "href", false));
			for(int i = 0; i < actions[f].length; i++) {
				// Every listed action must appear as a menu item in the page produced by that rule
				// file.
				assertTrue(files[f] + " " + actions[f][i],
					ByteXmlDocument.xpathSelectFirst(page, 0, "//xul/menu/item[@do=" + actions[f][i] + "]") > 0);
			}
			if(f == 0) {
				assertEquals("bk", ByteXmlDocument.getChildValue(page, a, "class", false));
				int fld = ByteXmlDocument.xpathSelectFirst(page, 0, "//a[@class=fld]");
				assertEquals("actin://bookmarker/", ByteXmlDocument.getChildValue(page, fld, "href", false));
				// The folder link's id equals the folder's offset, and its text is the title in
				// brackets.
				assertEquals(folder, ByteXmlDocument.getChildInt(page, fld, "id", false, -1));
				assertEquals("[Sub]", ByteXmlDocument.getText(page, fld));
			}
		}
	}

	@Test
	public void treeRulesForHtmlAndXml() {
		// HTML repair: unclosed td and tr are closed, the inner table ends at </table> and the
		// stray </tr></td> leave the outer row intact. The li elements nest correctly. Names are
		// lower-cased, the unquoted src is quoted and "selected" gets itself as its value.
		assertEquals("<html><table><tr><td>a</td><td>b</td></tr><tr><td><table><tr><td>c</td></tr></table>d</td></tr></table>"
			+ "<ul><li>x<ul><li>y</li></ul></li><li>z</li></ul><img src=\"i.png\"/>e"
			+ "<select><option selected=\"selected\">1</option><option>2</option></select></html>",
			XmlParser.toXmlString(parse("<TABLE><tr><td>a<td>b<tr><td><table><tr><td>c</table>d</tr></td></table>"
				+ "<ul><li>x<ul><li>y</ul><li>z</ul><IMG SRC=i.png>e<select><option selected>1<option>2</select>", true, 0), false));
		// XML mode drops the text before the root and whitespace-only text between elements, and
		// turns &#10; into a newline. It keeps CDATA spaces, folds "p \n q" to one space and moves
		// <z/>, written after the root, inside it.
		assertEquals("<r><x A=\"1\n2\"/><![CDATA[ a<b ]]><y>p q</y><z/></r>", XmlParser.toXmlString(
			parse("lead<r>\n  <x A=\"1&#10;2\"/> <![CDATA[ a<b ]]>\t<y>p \n q</y></r><z/>", false, 0), false));
		// Input holding only a comment produces no document.
		assertNull(parse(" <!-- none --> ", false, 0));
		assertEquals("<r><z/></r>", XmlParser.toXmlString(parse("<r/><z/>", false, 0), false));
		// Unknown entities and bare ampersands are left as they are, while hex and decimal
		// character references are decoded.
		assertEquals("a &bogus; & & b AB", XmlParser.unescape("a &bogus; &amp; & b &#x41;&#66;", null));
		// Empty rules give null rather than an empty page.
		assertNull(XmlParser.extract(ByteXmlDocument.encode("folder", null), 5, new String[][] { {}, {} }));
	}

	@Test
	public void charsetComesFromMetaTagXmlDeclarationOrBom() throws Exception {
		// The charset from a meta tag comes back in upper case, as does the one from the XML
		// declaration below.
		assertEquals("WINDOWS-1251", XmlParser.detectCharset(
			"<html><META http-equiv=Content-Type content=\"text/html; charset=windows-1251\">".getBytes("ISO-8859-1")));
		assertEquals("KOI8-R", XmlParser.detectCharset("<?xml version='1.0' encoding='koi8-r'?><wml/>".getBytes("ISO-8859-1")));
		assertEquals("UTF-8", XmlParser.detectCharset(new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF, '<', 'a', '>' }));
		// With no meta tag, declaration or BOM, the result is null.
		assertNull(XmlParser.detectCharset("<html><body>".getBytes("ISO-8859-1")));
	}

	@Test
	public void documentCountsChildrenAndKeepsItsDataWhenADeleteFails() {
		XmlDocument db = new XmlDocument("x");
		db.createFolder();
		db.insertNode("item", new String[][] { { "title" }, { "A" } }, 0, -1);
		db.insertNode("folder", new String[][] { { "title" }, { "Sub" } }, 0, 0);
		int folder = BinaryTreeUtil.getNextOffset(db.data, 0, 4);
		db.insertNode("item", new String[][] { { "title" }, { "In" } }, folder, -1);
		// Only direct children count: the root has the item and the folder, and the item inside
		// the folder is not included.
		assertEquals(2, db.getChildCount(0));
		assertEquals(1, db.getChildCount(folder));
		// From the folder, the next offset is its own item, which has no children.
		assertEquals(0, db.getChildCount(BinaryTreeUtil.getNextOffset(db.data, folder, 4)));
		String before = XmlParser.toXmlString(db.data, false);
		// An offset past the end of the data makes the delete fail and leaves the data unchanged.
		assertFalse(db.deleteNode(db.data.length));
		assertEquals(before, XmlParser.toXmlString(db.data, false));
	}

	@Test
	public void latin1NamesReadBackAsWritten() {
		// Non-ASCII Latin-1 characters in element and attribute names survive the parse and the
		// writing back.
		assertEquals("<caf\u00e9 n\u00e9e=\"x\"/>", XmlParser.toXmlString(parse("<caf\u00e9 n\u00e9e=\"x\"/>", false, 0), false));
	}
}
