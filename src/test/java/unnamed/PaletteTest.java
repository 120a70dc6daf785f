/*
 * Checks how styles reach layout and colours: page style sheets styling laid-out elements, layout
 * of narrow table cells, selects and long runs of forms, a sys rule that sets page and chrome
 * colours, and Palette's selector precedence and parser. Layout tests first call fixedFonts, which
 * installs a proxy Device whose FontManager gives fixed metrics when no device is set, and their
 * finally blocks null DeviceFactory's private device field again. Each test resets
 * LayoutEngine.data and calls initStyles so that styles from an earlier test do not carry over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class PaletteTest {

	/**
	 * Gives lcdui fonts fixed metrics (6 px per char, 12 px high) so layout runs without a device;
	 * the emulator's device, when it runs, is kept. Returns whether the stand-in was set.
	 */
	private static boolean fixedFonts() {
		// A device that is already set, such as the running emulator's, is left in place and
		// nothing is undone later.
		if (DeviceFactory.getDevice() != null) {
			return false;
		}
		final Object fonts = Proxy.newProxyInstance(PaletteTest.class.getClassLoader(),
				new Class[] { FontManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// args[1] is the string being measured, so "four" measures 24 px.
						if (m.getName().equals("stringWidth")) {
							return Integer.valueOf(6 * ((String) args[1]).length());
						}
						return Integer.valueOf(m.getName().equals("getHeight") ? 12 : 6);
					}
				});
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(PaletteTest.class.getClassLoader(),
				new Class[] { Device.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// The device answers only getFontManager; every other method returns null.
						return m.getName().equals("getFontManager") ? fonts : null;
					}
				}));
		return true;
	}

	/** Returns the flag word and the bg/fg palette bytes of the first layout record of a tag. */
	private static int[] record(PageDocument page, String tag) {
		byte[] n = page.nodes;
		// Each record's leading int length steps to the next record, a zero length ends the walk,
		// and the DOM offset at +12 gives the record's tag.
		for (int i = 0; BinaryCodec.readInt(n, i) > 0; i += BinaryCodec.readInt(n, i)) {
			if (tag.equals(ByteXmlDocument.readNode(page.dom.data, BinaryCodec.readInt(n, i + 12), null))) {
				// The flag word at offset 16 is read big-endian, and bytes 20 and 21 are masked to
				// 0..255.
				return new int[] { BinaryCodec.readIntBigEndian(n, i + 16), n[i + 20] & 0xff, n[i + 21] & 0xff };
			}
		}
		return null;
	}

	@Test
	public void pageStyleSheetStylesItsElements() throws Exception {
		boolean standIn = fixedFonts();
		try {
			LayoutEngine.data = null;
			LayoutEngine.initStyles();
			PageDocument page = new PageDocument();
			page.viewWidth = 240;
			// The comment inside the style element and the unmatched h9 selector in the group must
			// not stop the rules around them from applying.
			page.loadDocument(("<html><head><style>/* page rules */ p { text-align: center }"
					+ " .big, h9 { font-size: large } #warn { color: red; }</style></head><body>"
					+ "<p>one</p><div class=\"big\">two</div><span id=\"warn\">three</span>"
					+ "<b style=\"color: #00f\">four</b></body></html>").toCharArray());

			assertEquals(0x40, record(page, "p")[0] & 0xc0); // centred
			assertEquals(0x20, record(page, "div")[0] & 0x30); // large font
			assertEquals(180, record(page, "span")[2]); // red = cube 5,0,0
			assertEquals(5, record(page, "b")[2]); // blue = cube 0,0,5
			assertEquals(215, record(page, "b")[1]); // white page background
		} finally {
			if (standIn) {
				// Leaves no device behind for the emulator to keep
				Field device = DeviceFactory.class.getDeclaredField("device");
				device.setAccessible(true);
				device.set(null, null);
			}
		}
	}

	/** The layout record of the first element the xpath selects, or 0 when it has none. */
	private static int box(PageDocument page, String xpath) {
		return LayoutEngine.findElementByOffset(page.nodes, 0, ByteXmlDocument.xpathSelectFirst(page.dom.data, 0, xpath));
	}

	@Test
	public void narrowCellsSelectsAndDroppedElementsKeepTheRestLaidOut() throws Exception {
		boolean standIn = fixedFonts();
		try {
			LayoutEngine.data = null;
			LayoutEngine.initStyles();
			String text = "aaa bbbbbbbbbbbbbbbbbbbbbbbb cccccccc dd";
			PageDocument page = new PageDocument();
			page.viewWidth = 240;
			page.loadDocument(("<html><body><table><tr><td width=\"30\">" + text + "</td><td>right</td></tr></table>"
				+ "<p><select width=\"wide\"><option>a</option></select> <select><option>b</option></select></p>"
				+ "</body></html>").toCharArray());
			// the narrow cell's lines hold the whole text
			int txt = ByteXmlDocument.xpathSelectFirst(page.dom.data, 0, "//td/txt"), laid = 0;
			byte[] n = page.nodes;
			// Sums the offset-42 counts of every 50-byte text-line record laid out for the cell's
			// text. At 6 px per character a 30 px cell holds about five characters per line, so
			// the long run of b is wider than the cell, and the sum has to equal the whole text
			// length.
			for (int i = 0, len; i < n.length - 4 && (len = BinaryCodec.readInt(n, i)) > 0; i += len) {
				if (len == 50 && BinaryCodec.readInt(n, i + 12) == txt) {
					laid += BinaryCodec.readInt(n, i + 42);
				}
			}
			assertEquals(text.length(), laid);
			// a width that does not parse leaves a select its default width
			int[] sel = ByteXmlDocument.xpathSelectIndices(page.dom.data, 0, "//select");
			// Compares the int at offset 30 of each select's record: the unparsable "wide" has to
			// yield the same value as the plain select.
			int plain = BinaryCodec.readInt(page.nodes, LayoutEngine.findElementByOffset(page.nodes, 0, sel[1]) + 30);
			assertTrue(plain > 0);
			assertEquals(plain, BinaryCodec.readInt(page.nodes, LayoutEngine.findElementByOffset(page.nodes, 0, sel[0]) + 30));

			// a hidden input dropped at the end of a layout batch leaves its form's later fields laid out
			StringBuffer forms = new StringBuffer();
			// Builds fourteen forms, each holding a hidden input followed by a text input named t0
			// to t13.
			for (int i = 0; i < 14; i++) {
				forms.append("<form action=\"a\"><input type=\"hidden\" name=\"h\" value=\"1\"/><input name=\"t").append(i)
					.append("\"/></form>");
			}
			for (int lead = 0; lead < 3; lead++) {
				page = new PageDocument();
				page.viewWidth = 240;
				// lead puts zero, one or two <br/> elements (5 characters each) in front, which
				// moves where layout batches end relative to the hidden inputs.
				page.loadDocument(("<html><body>" + "<br/><br/>".substring(0, 5 * lead) + forms + "</body></html>").toCharArray());
				for (int i = 0; i < 14; i++) {
					assertTrue(lead + " t" + i, box(page, "//input[@name='t" + i + "']") > 0);
				}
			}
		} finally {
			if (standIn) {
				Field device = DeviceFactory.class.getDeclaredField("device");
				device.setAccessible(true);
				device.set(null, null);
			}
		}
	}

	@Test
	public void sysRuleSetsPageAndChromeColours() {
		// #C39 is short for #CC3399; the one rule sets the page colours, the light and darker
		// chrome shades and the font weight.
		LayoutEngine.data = Palette.parse("sys { background-color: #C39; color: gray;"
				+ " xul-bgcolor-light: #ffffff; xul-bgcolor-darker: #000; font-weight: bold }");
		LayoutEngine.initStyles();

		assertEquals(153, LayoutEngine.bgColor);
		assertEquals(0x828282, Palette.colors[LayoutEngine.textColor]); // nearest to #808080 is a grey
		assertEquals(8, LayoutEngine.fontWeight);
		assertEquals(0, LayoutEngine.shadePalette[0]);
		assertEquals(0xffffff, LayoutEngine.shadePalette[9]);
		// readColor returns the CSS colour itself, 0x808080 for gray, not the nearest palette
		// colour.
		assertEquals(0x808080, UiPainter.readColor(null, "sys", "color"));
		// Resetting to the built-in styles keeps this sys rule out of later tests.
		LayoutEngine.data = null;
		LayoutEngine.initStyles();
	}

	@Test
	public void idBeatsClassBeatsTagAndLaterRuleWins() {
		byte[] s = Palette.parse("p{color:#100} .c{color:#200} #i{color:#300} p.c{color:#400}"
				+ " p#i{color:#500} p{color:#600}");
		// The later p rule wins over the earlier one: #600, not #100.
		assertEquals("#600", Palette.lookupStyle(s, "p", null, null, "color"));
		// For a p with class c, p.c beats .c and p; for a p with id i as well, p#i beats #i and
		// p.c.
		assertEquals("#400", Palette.lookupStyle(s, "p", null, "c", "color"));
		assertEquals("#200", Palette.lookupStyle(s, "div", null, "c", "color"));
		assertEquals("#500", Palette.lookupStyle(s, "p", "i", "c", "color"));
		assertEquals("#300", Palette.lookupStyle(s, "div", "i", "c", "color"));
		// A div with neither an id nor a class matches only tag rules, and there are none for div.
		assertNull(Palette.lookupStyle(s, "div", null, null, "color"));
		assertNull(Palette.lookupStyle(s, "p", null, null, "width"));
		assertNull(Palette.lookupStyle(null, "p", null, null, "color"));
	}

	@Test
	public void atRulesCommentsAndComplexSelectorsAreSkipped() {
		byte[] s = Palette.parse("<!-- a { width: 50% } @import url(x.css); b { color: green }"
				+ " @media print { a { color: red } } a, a:hover, ul li { color : /* not red */ blue ; } -->");
		// @import ends at its semicolon and the @media block is skipped whole, so b stays green
		// and the nested a rule never applies.
		assertEquals("green", Palette.lookupStyle(s, "b", null, null, "color"));
		// From the group "a, a:hover, ul li" only the plain a selector takes effect, the comment
		// inside the value is dropped and the spaces are trimmed, while the width from the first
		// rule still applies.
		assertEquals("blue", Palette.lookupStyle(s, "a", null, null, "color"));
		assertEquals("50%", Palette.lookupStyle(s, "a", null, null, "width"));
		assertNull(Palette.lookupStyle(s, "li", null, null, "color"));
		// A sheet holding only a comment and an at-rule parses to null.
		assertNull(Palette.parse("/* none */ @media print { p { color: red } }"));

		// styleValue reads an inline declaration list with the spaces trimmed; when a property
		// repeats, the later value wins, as blue shows.
		assertEquals("#fff", Palette.styleValue("color: red; background-color:#fff ;color:blue", "background-color"));
		assertEquals("blue", Palette.styleValue("color: red; background-color:#fff ;color:blue", "color"));
		assertNull(Palette.styleValue("background-color: red", "color"));
	}
}
