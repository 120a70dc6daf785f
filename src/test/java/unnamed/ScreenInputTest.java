package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import midlet.Main;

import org.junit.Test;

/**
 * The browser screen driven as the emulator drives it: GameCanvas keys and pointer events, and
 * paint into an image whose pixels are read back.
 */
public class ScreenInputTest {
	private static final String FILLER = "<p>Some words to fill the page so that it is longer than the screen.</p>";

	/** Writes a page (or other data) into the record store and returns its rms:/// URL. */
	private static String put(String name, byte[] data) throws Exception {
		OutputStream o = UrlStreams.openOutput("rms:///" + name);
		o.write(data);
		o.close();
		return "rms:///" + name;
	}

	private static String page(String name, String body) throws Exception {
		StringBuffer b = new StringBuffer("<html><head><title>").append(name)
			.append("</title><style>table { border-style: solid }</style></head><body>").append(body);
		for (int i = 0; i < 12; i++) {
			b.append(FILLER);
		}
		return put(name, b.append("</body></html>").toString().getBytes("UTF-8"));
	}

	/** A one-colour RGB PNG. */
	private static byte[] png(int w, int h, int rgb) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw.toByteArray());
		z.finish();
		byte[] buf = new byte[4096];
		byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).write(new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		String[] types = { "IHDR", "IDAT", "IEND" };
		byte[][] chunks = { ihdr.toByteArray(), idat, new byte[0] };
		for (int i = 0; i < 3; i++) {
			CRC32 crc = new CRC32();
			crc.update(types[i].getBytes());
			crc.update(chunks[i]);
			o.writeInt(chunks[i].length);
			o.writeBytes(types[i]);
			o.write(chunks[i]);
			o.writeInt((int) crc.getValue());
		}
		return b.toByteArray();
	}

	/**
	 * A GIF with a 4-colour global table (white, red, green, blue) on a logical screen of w x h; each
	 * frame is {x, y, width, height, transparent index or -1, pixel indexes...}. Its LZW data sends
	 * a clear code before every second pixel, so all codes stay 3 bits long.
	 */
	private static byte[] gif(int w, int h, int[][] frames) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a', (byte) w, 0, (byte) h, 0, (byte) 0x81, 0, 0,
			-1, -1, -1, -1, 0, 0, 0, -1, 0, 0, 0, -1 }, 0, 25);
		for (int i = 0; i < frames.length; i++) {
			int[] f = frames[i];
			b.write(new byte[] { 0x21, (byte) 0xf9, 4, (byte) (f[4] < 0 ? 0 : 1), 0, 0, (byte) Math.max(f[4], 0), 0,
				0x2c, (byte) f[0], 0, (byte) f[1], 0, (byte) f[2], 0, (byte) f[3], 0, 0, 2 }, 0, 19);
			long bits = 0;
			int n = 0;
			ByteArrayOutputStream lzw = new ByteArrayOutputStream();
			for (int p = 5; p <= f.length; p++) {
				int code = p == f.length ? 5 : f[p];
				if (p < f.length && (p - 5) % 2 == 0) {
					code = 4 | f[p] << 3;
					bits |= (long) code << n;
					n += 6;
				} else {
					bits |= (long) code << n;
					n += 3;
				}
				for (; n >= 8; n -= 8, bits >>= 8) {
					lzw.write((int) bits);
				}
			}
			lzw.write((int) bits);
			b.write(lzw.size());
			b.write(lzw.toByteArray(), 0, lzw.size());
			b.write(0);
		}
		b.write(0x3b);
		return b.toByteArray();
	}

	private static int rgb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xffffff;
	}

	@Test
	public void imagesDecodeWholeFramesAndRowsAndGradientsSpanTheirHeight() throws Exception {
		Emulator.browser();
		// a GIF's first frame, smaller and placed at an offset, is drawn on its whole logical screen
		GifDecoder gd = new GifDecoder(gif(4, 2, new int[][] { { 2, 1, 2, 1, 1, 2, 2 }, { 0, 0, 4, 2, -1, 1, 1, 1, 1, 1, 1, 1, 1 } }));
		Image f = gd.decodeFrame();
		assertEquals(4, f.getWidth());
		assertEquals(2, f.getHeight());
		assertEquals(0x00ff00, rgb(f, 3, 1));
		// the first frame's transparent index is red in the global table, which the next frame paints
		f = gd.decodeFrame();
		assertEquals(0xff0000, rgb(f, 0, 0));
		assertEquals(0xff0000, rgb(f, 3, 1));
		// a frame one pixel wide is drawn too
		assertEquals(0x0000ff, rgb(new GifDecoder(gif(1, 2, new int[][] { { 0, 0, 1, 2, -1, 3, 3 } })).decodeFrame(), 0, 1));

		// a one-bit image's rows each start on their own byte: 1111 0000, then 0000 1111
		Image bits = ImageLoader.decodeImage(new byte[] { 0, 0, 8, 6, (byte) 0xf0, 0x0f, (byte) 0xf0, 0x0f, (byte) 0xf0, 0x0f });
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 8; x++) {
				assertEquals(x + "," + y, (x < 4) == (y % 2 == 0) ? 0xffffff : 0, rgb(bits, x, y));
			}
		}

		// round corners spread the colours over the height: the bottom rows take the last one
		int[] colors = new int[16];
		for (int i = 0; i < 16; i++) {
			colors[i] = i * 0x110000;
		}
		Image g = Image.createImage(8, 256);
		UiPainter.drawGradientRect(g.getGraphics(), 0, 0, 8, 32, colors, true, true);
		assertEquals(colors[1], rgb(g, 4, 2));
		assertEquals(colors[15], rgb(g, 4, 30));
		UiPainter.drawGradientRect(g.getGraphics(), 0, 0, 8, 256, colors, true, true);
		assertEquals(colors[15], rgb(g, 4, 254));
	}

	/** The screen as paint draws it, as RGB pixels. */
	private static int[] shot(ActinScreen b) {
		int w = b.canvas.getWidth(), h = b.canvas.getHeight();
		Image img = Image.createImage(w, h);
		b.paint(img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			px[i] &= 0xffffff;
		}
		return px;
	}

	/** Layout record of the first element the xpath selects. */
	private static int rec(PageDocument d, String xpath) {
		return LayoutEngine.findElementByOffset(d.nodes, 0, ByteXmlDocument.xpathSelectFirst(d.dom.data, 0, xpath));
	}

	private static void key(int gameAction) {
		press(Main.canvas.getKeyCode(gameAction));
	}

	private static void press(int keyCode) {
		Main.canvas.keyPressed(keyCode);
		Main.canvas.keyReleased(keyCode);
	}

	private static void tap(int x, int y) {
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerReleased(x, y);
	}

	private static int bar() {
		return LayoutEngine.fontHeight(LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle) + 2;
	}

	/** Selected item of the deepest open menu level (flag 1024), as its title. */
	private static String menuSelection(ActinScreen b) throws Exception {
		PageDocument m = b.getCurrentPage();
		if (m.chromeNodes == null) {
			Field root = ActinScreen.class.getDeclaredField("chrome");
			root.setAccessible(true);
			m = (PageDocument) root.get(b);
		}
		byte[] x = m.dom.data;
		String title = null;
		int end = m.chromeNodes[0] + BinaryTreeUtil.getSubtreeSize(x, m.chromeNodes[0], 4);
		for (int i = m.chromeNodes[0], len; i < end && (len = BinaryCodec.readInt(x, i)) > 0; i += len) {
			if ((BinaryCodec.readInt(x, i + 12) & 1024) != 0 && ByteXmlDocument.nameEquals(x, i, "item")) {
				title = ByteXmlDocument.getChildValue(x, i, "title", false);
			}
		}
		return title;
	}

	/** Walks the open menu level down to the item with this title. */
	private static void menuTo(ActinScreen b, String title) throws Exception {
		for (int i = 0; i < 20 && !title.equals(menuSelection(b)); i++) {
			key(Canvas.DOWN);
		}
		assertEquals(title, menuSelection(b));
	}

	@Test
	public void homeAndPageWithTextTableImageAndLinksArePaintedWithScrollbar() throws Exception {
		ActinScreen b = Emulator.browser();
		int w = b.canvas.getWidth(), bar = bar();
		PageDocument home = Emulator.open(b, b.rootNode);
		Emulator.waitFor(() -> home.focusedNode == Emulator.link(home, "actin://bookmarker"));
		int[] px = shot(b);
		int bg = Palette.colors[LayoutEngine.bgColor];
		assertNotEquals(bg, px[w * (bar / 2) + w / 2]);
		// the first link's text sits in the focus highlight
		int link = rec(home, "//a/txt");
		int lx = BinaryCodec.readInt(home.nodes, link + 22), ly = BinaryCodec.readInt(home.nodes, link + 26);
		assertEquals(Palette.colors[170], px[w * (bar + ly + 1) + lx + 1]);

		put("red.png", png(20, 10, 0xff0000));
		PageDocument d = Emulator.open(b, page("paint.html", "<h1>Heading</h1><p><font color=\"#ff0000\">Red words</font></p>"
			+ "<table columns=\"2\"><tr><td>A</td><td>B</td></tr></table><img src=\"red.png\" alt=\"pic\"/>"
			+ "<p><a href=\"next.html\">next</a></p>"));
		int img = ByteXmlDocument.xpathSelectFirst(d.dom.data, 0, "//img");
		Emulator.waitFor(() -> (BinaryCodec.readInt(d.dom.data, img + 12) & 3) == 2);
		px = shot(b);
		int r = LayoutEngine.findElementByOffset(d.nodes, 0, img);
		assertEquals(0xff0000, px[w * (bar + BinaryCodec.readInt(d.nodes, r + 26) + 5) + BinaryCodec.readInt(d.nodes, r + 22) + 5]);
		int t = rec(d, "//table");
		assertEquals(0, px[w * (bar + BinaryCodec.readInt(d.nodes, t + 26)) + BinaryCodec.readInt(d.nodes, t + 22) + 3]);
		int red = 0, text = rec(d, "//font/txt");
		for (int y = 0; y < BinaryCodec.readInt(d.nodes, text + 34); y++) {
			for (int x = 0; x < BinaryCodec.readInt(d.nodes, text + 30); x++) {
				red += px[w * (bar + BinaryCodec.readInt(d.nodes, text + 26) + y) + BinaryCodec.readInt(d.nodes, text + 22) + x] == 0xff0000 ? 1 : 0;
			}
		}
		assertTrue(red > 5);
		// the scrollbar thumb is at the top, and at the bottom once the page is scrolled down
		int sx = w - b.sideMargin + 4, thumb = 5143760;
		assertEquals(thumb, px[w * (bar + 2) + sx]);
		for (int i = 0; i < 10; i++) {
			key(Canvas.RIGHT);
		}
		px = shot(b);
		assertNotEquals(thumb, px[w * (bar + 2) + sx]);
		assertEquals(thumb, px[w * (b.canvas.getHeight() - bar - 3) + sx]);
	}

	@Test
	public void keysMoveFocusThroughLinksFollowOneAndJumpToAnchor() throws Exception {
		ActinScreen b = Emulator.browser();
		String next = page("next.html", "<p>the next page</p>");
		PageDocument d = Emulator.open(b, put("links.html", ("<html><body><p><a href=\"#end\">jump</a></p><p><a href=\"next.html\">next</a></p>"
			+ FILLER + FILLER + FILLER + FILLER + FILLER + FILLER + "<p><a href=\"one.html\">one</a></p><p><a name=\"end\" href=\"links.html\">end</a></p>"
			+ "</body></html>").getBytes()));
		int jump = Emulator.link(d, "#end"), second = Emulator.link(d, "next.html");
		Emulator.waitFor(() -> d.focusedNode == jump);
		key(Canvas.DOWN);
		assertEquals(second, d.focusedNode);
		key(Canvas.UP);
		assertEquals(jump, d.focusedNode);
		key(Canvas.FIRE);
		assertTrue(d.url.endsWith("#end"));
		// the view stops at the page's end, and Up and Down go on from what is in view
		assertEquals(d.getTimerValue() - b.canvas.getHeight() + 2 * bar(), d.pageOffsetX);
		key(Canvas.UP);
		assertEquals(Emulator.link(d, "links.html"), d.focusedNode);
		d.focusedNode = jump;
		key(Canvas.DOWN);
		assertEquals(Emulator.link(d, "one.html"), d.focusedNode);
		d.focusedNode = second;
		key(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.loaded(b.getCurrentPage()) && b.getCurrentPage() != d);
		assertEquals(next, b.getCurrentPage().url);

		// Down walks link by link to the page's end, each link wholly scrolled into view, and Up back
		StringBuffer many = new StringBuffer("<html><body>");
		for (int i = 0; i < 30; i++) {
			many.append("<p><a href=\"p").append(i).append(".html\">link ").append(i).append("</a></p>");
		}
		PageDocument m = Emulator.open(b, put("many.html", many.append("</body></html>").toString().getBytes()));
		Emulator.waitFor(() -> m.focusedNode == Emulator.link(m, "p0.html"));
		int viewH = b.canvas.getHeight() - 2 * bar();
		for (int i = 1; i <= 58; i++) {
			int at = i < 30 ? i : 58 - i;
			key(i < 30 ? Canvas.DOWN : Canvas.UP);
			assertEquals(Emulator.link(m, "p" + at + ".html"), m.focusedNode);
			int t = rec(m, "//a[@href='p" + at + ".html']/txt"), y = BinaryCodec.readInt(m.nodes, t + 26);
			assertTrue(y >= m.pageOffsetX && y + BinaryCodec.readInt(m.nodes, t + 34) <= m.pageOffsetX + viewH);
		}
		// with the focus out of view and a sliver of link 10 at the view's top, Down takes the first link that starts in view
		int t = rec(m, "//a[@href='p10.html']/txt");
		m.pageOffsetX = m.pageOffsetY = BinaryCodec.readInt(m.nodes, t + 26) + BinaryCodec.readInt(m.nodes, t + 34) - 3;
		key(Canvas.DOWN);
		assertEquals(Emulator.link(m, "p11.html"), m.focusedNode);
	}

	@Test
	public void menuOpensWalksIntoSubmenuAndRunsItemsByKeyAndKeybind() throws Exception {
		ActinScreen b = Emulator.browser();
		Emulator.open(b, Emulator.base + "first.html");
		b.openUrl(Emulator.base + "other.html", true, true);
		PageDocument other = b.getCurrentPage();
		press(Main.softKeyLeft);
		assertEquals("Адрес", menuSelection(b));
		menuTo(b, "Окна");
		key(Canvas.RIGHT);
		assertEquals("Следующее окно", menuSelection(b));
		key(Canvas.FIRE);
		Emulator.waitFor(() -> b.getCurrentPage().loadId != other.loadId);
		int window = b.getCurrentPage().loadId;
		// '0' names "home"
		press(Canvas.KEY_NUM0);
		Emulator.waitFor(() -> b.rootNode.equals(b.getCurrentPage().url));
		assertEquals(window, b.getCurrentPage().loadId);
		b.closePage(other.loadId);
	}

	@Test
	public void longPageScrollsByKeysAndDragAndTapFollowsLink() throws Exception {
		ActinScreen b = Emulator.browser();
		int bar = bar(), viewH = b.canvas.getHeight() - 2 * bar;
		PageDocument d = Emulator.open(b, page("long.html", "<p>top</p>" + FILLER + FILLER + FILLER + FILLER + FILLER + FILLER));
		assertEquals(-1, d.focusedNode);
		key(Canvas.RIGHT);
		assertEquals(viewH, d.pageOffsetX);
		key(Canvas.LEFT);
		assertEquals(0, d.pageOffsetX);
		key(Canvas.DOWN);
		assertEquals(viewH / 2, d.pageOffsetX);
		b.handleKey(Main.canvas.getKeyCode(Canvas.UP), 2);
		assertEquals(0, d.pageOffsetX);
		Main.canvas.pointerPressed(20, bar + 100);
		Main.canvas.pointerDragged(20, bar + 70);
		Main.canvas.pointerDragged(20, bar + 40);
		Main.canvas.pointerReleased(20, bar + 40);
		assertEquals(60, d.pageOffsetX);
		// a tap in the scrollbar strip pages down
		tap(b.canvas.getWidth() - 2, b.canvas.getHeight() - bar - 5);
		assertEquals(60 + viewH, d.pageOffsetX);
		// full screen turned on in another window leaves no blank strip below this page's end when it comes back
		for (int i = 0; i < 20; i++) {
			key(Canvas.RIGHT);
		}
		b.openUrl(Emulator.base + "other.html", true, true);
		PageDocument other = b.getCurrentPage();
		press(Canvas.KEY_NUM9);
		Emulator.waitFor(() -> b.fullScreen);
		b.activateTab(d.loadId);
		shot(b);
		assertEquals(d.getTimerValue() - b.canvas.getHeight(), d.pageOffsetX);
		press(Canvas.KEY_NUM9);
		Emulator.waitFor(() -> !b.fullScreen);
		b.closePage(other.loadId);

		PageDocument links = Emulator.open(b, Emulator.base + "tap.html");
		int r = rec(links, "//a/txt");
		tap(BinaryCodec.readInt(links.nodes, r + 22) + 2, bar + BinaryCodec.readInt(links.nodes, r + 26) + 2);
		Emulator.waitFor(() -> Emulator.loaded(b.getCurrentPage()) && b.getCurrentPage().url.endsWith("/next.html"));
	}

	@Test
	public void urlBoxLoadsTheTypedUrlAndIgnoresAnEmptyOne() throws Exception {
		ActinScreen b = Emulator.browser();
		PageDocument start = Emulator.open(b, Emulator.base + "start.html");
		// an empty address and those with no host load nothing
		String[] typed = { "", "http://", "http:///typed.html", "http://:8080/typed.html", "http://?e=q", Emulator.base + "typed.html" };
		for (int i = 0; i < 6; i++) {
			press(Canvas.KEY_STAR);
			Emulator.waitFor(() -> Main.display.getCurrent() instanceof TextBox);
			TextBox box = (TextBox) Main.display.getCurrent();
			box.setString(typed[i]);
			b.commandAction(new Command("OK", Command.OK, 1), box);
			Emulator.waitFor(() -> Main.display.getCurrent() == Main.canvas);
			if (i < 5) {
				Thread.sleep(300);
				assertSame(start, b.getCurrentPage());
			}
		}
		Emulator.waitFor(() -> Emulator.loaded(b.getCurrentPage()));
		assertEquals(Emulator.base + "typed.html", b.getCurrentPage().url);
		assertEquals(start.loadId, b.getCurrentPage().loadId);
	}

	@Test
	public void fullScreenTogglesAndExitSavesHistory() throws Exception {
		ActinScreen b = Emulator.browser();
		String url = Emulator.base + "before-exit.html";
		Emulator.open(b, url);
		int at = b.canvas.getWidth() * 2 + b.canvas.getWidth() - b.sideMargin - 2;
		int barColor = shot(b)[at];
		press(Canvas.KEY_NUM9);
		Emulator.waitFor(() -> b.fullScreen);
		assertEquals(Palette.colors[LayoutEngine.bgColor], shot(b)[at]);
		press(Main.softKeyLeft);
		menuTo(b, "Весь экран");
		key(Canvas.FIRE);
		Emulator.waitFor(() -> !b.fullScreen);
		assertEquals(barColor, shot(b)[at]);
		// exit: the last menu item calls browser.exit, i.e. Main.exit; its effect is simulated
		press(Main.softKeyLeft);
		menuTo(b, "Выход");
		key(Canvas.LEFT);
		ActinScreen again = Emulator.restart(false);
		assertTrue(Emulator.link(Emulator.open(again, "actin://histkeeper"), url) > 0);
	}
}
