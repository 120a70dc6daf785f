/*
 * Gives scripts a drawing surface. Platform paint, key and pointer callbacks are forwarded to the
 * host builder's script engine as calls to the script functions paint, key_event and
 * pointer_event. The script draws back through invokeMethod, which maps method names onto Graphics
 * calls on the Graphics kept from the latest paint, so drawing needs a paint to have happened
 * first. Images are read as bytes through the builder's cache and decoded once per source into a
 * local Image cache. A held key is repeated on a background thread that resends key_event every
 * 100 ms until the key is released.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ScriptCanvas extends Canvas implements ScriptObject, Runnable {

	private final UiBuilder host;
	/**
	 * Graphics from the most recent paint; invokeMethod draws on it and reads its font.
	 */
	private Graphics graphics;
	/**
	 * Decoded images keyed by source string, filled lazily by the draw and image-size methods.
	 */
	private Hashtable imageCache = new Hashtable();
	/**
	 * Key code being auto-repeated by run, or 0 when no repeat is active; the repeat thread stops
	 * when it sees 0.
	 */
	private int repeatKey = 0;

	public ScriptCanvas(UiBuilder host1) {
		host = host1;
	}

	protected final void paint(Graphics g1) {
		try {
			graphics = g1;
			// Failures in the script's paint are swallowed, leaving whatever was drawn before the
			// failure.
			host.engine.invoke("paint", (TypedValue[]) null);
		} catch (Throwable localThrowable) {
			;
		}
		return;
	}

	protected final void keyPressed(int keyCode) {
		// A press while a repeat is active only cancels the repeat and is not delivered to the
		// script.
		if (repeatKey != 0) {
			repeatKey = 0;
			return;
		}
		try {
			String keyName = ScriptString.keyName(keyCode);
			String actionName = gameActionName(keyCode);
			// The script receives the key name and the game-action name, and either may be an
			// empty string.
			host.engine.invoke("key_event", new TypedValue[] { new TypedValue(keyName),
					new TypedValue(actionName) });
		} catch (Throwable localThrowable) {
			// A failing key handler sends the user back to the main screen.
			UiBuilder.returnToMain();
		}
		return;
	}

	protected final void keyReleased(int keyCode) {
		repeatKey = 0;
	}

	protected final void pointerPressed(int x, int y) {
		try {
			// Only the press is reported; the x and y coordinates are not passed to the script.
			host.engine.invoke("pointer_event", new TypedValue[] { new TypedValue(
					"POINTER_PRESS") });
		} catch (Throwable localThrowable) {
			UiBuilder.returnToMain();
		}
		return;
	}

	protected final void keyRepeated(int keyCode) {
		// Only the first repeat event starts a thread; later ones are ignored while repeatKey is
		// set.
		if (repeatKey != 0)
			return;
		repeatKey = keyCode;
		new Thread(this).start();
	}

	public final void run() {
		// Names are computed once from the key held when the thread starts. The loop ends after
		// keyReleased or keyPressed sets repeatKey to 0, possibly after one more key_event.
		String keyName = ScriptString.keyName(repeatKey);
		String actionName = gameActionName(repeatKey);
		TypedValue args[] = { new TypedValue(keyName), new TypedValue(actionName) };
		while (repeatKey != 0) {
			try {
				host.engine.invoke("key_event", args);
			} catch (Throwable _ex) {
			}
			try {
				Thread.sleep(100L);
			} catch (Exception _ex) {
			}
		}
	}

	private String gameActionName(int keyCode) {
		int action = 0;
		try {
			// Any failure in the mapping leaves action 0, which matches no case and yields an
			// empty name.
			action = super.getGameAction(keyCode);
		} catch (Throwable _ex) {
		}
		switch (action) {
		case UP:
			return "ACTION_UP";

		case DOWN:
			return "ACTION_DOWN";

		case LEFT:
			return "ACTION_LEFT";

		case RIGHT:
			return "ACTION_RIGHT";

		case FIRE:
			return "ACTION_FIRE";
		}
		return "";
	}

	/**
	 * Each method reads a fixed number of slots starting at avariant[from], and the count i is not
	 * consulted. Drawing methods return null, while the size and measurement methods return a
	 * value. The image sizes fall through to null when the image cannot be loaded.
	 */
	public final TypedValue invokeMethod(String method, TypedValue avariant[], int from, int i,
			ExecutionState xs) {
		if ("setColor".equals(method)) {
			graphics.setColor(avariant[from].intValue);
			return null;
		} else if ("drawLine".equals(method)) {
			// Java evaluates arguments left to right, so each from++ takes the next slot: x1, y1,
			// x2, y2.
			graphics.drawLine(avariant[from++].intValue,
					avariant[from++].intValue, avariant[from++].intValue,
					avariant[from].intValue);
			return null;
		} else if ("drawRect".equals(method)) {
			graphics.drawRect(avariant[from++].intValue,
					avariant[from++].intValue, avariant[from++].intValue,
					avariant[from].intValue);
			return null;
		} else if ("fillRect".equals(method)) {
			graphics.fillRect(avariant[from++].intValue,
					avariant[from++].intValue, avariant[from++].intValue,
					avariant[from].intValue);
			return null;
		} else if ("drawRoundRect".equals(method)) {
			// Six slots are read: x, y, width, height, arc width and arc height.
			graphics.drawRoundRect(avariant[from++].intValue,
					avariant[from++].intValue, avariant[from++].intValue,
					avariant[from++].intValue, avariant[from++].intValue,
					avariant[from].intValue);
			return null;
		} else if ("drawString".equals(method)) {
			String text = avariant[from].stringValue;
			int x = avariant[from + 1].intValue;
			int y = avariant[from + 2].intValue;
			String anchorName1 = avariant[from + 3].stringValue;
			String anchorName2 = avariant[from + 4].stringValue;
			// Two anchor names are ORed together; for example, "top" and "left" give Graphics.TOP
			// | Graphics.LEFT. An unrecognized name gives -1, and ORing it makes anchor -1.
			int anchor = 0;
			anchor |= parseAnchor(anchorName1);
			anchor |= parseAnchor(anchorName2);
			graphics.drawString(text, x, y, anchor);
			return null;
		} else if ("drawImage".equals(method)) {
			String src = avariant[from].stringValue;
			// The lookup tries this canvas's decoded cache first, then the builder's byte cache,
			// then reads the source. A decode failure leaves image null and nothing is drawn, and
			// only successful decodes are cached.
			Image image = (Image) imageCache.get(src);
			if (null == image) {
				byte[] imageData = cachedBytes(src);
				if (null != imageData) {
					try {
						image = ImageLoader.decodeImage(imageData);
					} catch (Throwable localThrowable) {
						;
					}
					if (null != image)
						imageCache.put(src, image);
				}
			}
			if (null == image)
				return null;
			// Skips the source slot; x, y and two anchor names follow.
			from++;
			int x = avariant[from++].intValue;
			int y = avariant[from++].intValue;
			String anchorName1 = avariant[from++].stringValue;
			String anchorName2 = avariant[from++].stringValue;
			int anchor = 0;
			anchor |= parseAnchor(anchorName1);
			anchor |= parseAnchor(anchorName2);
			graphics.drawImage(image, x, y, anchor);
			return null;
		} else if ("drawRegion".equals(method)) {
			String src = avariant[from].stringValue;
			Image image = (Image) imageCache.get(src);
			if (null == image) {
				byte[] imageData = cachedBytes(src);
				if (null != imageData) {
					try {
						image = ImageLoader.decodeImage(imageData);
					} catch (Throwable localThrowable1) {
						;
					}
					if (null != image)
						imageCache.put(src, image);
				}
			}
			if (null == image)
				return null;
			// After the source come srcX, srcY, width, height, a transform name, x, y and two
			// anchor names, ten slots counting the source.
			from++;
			int srcX = avariant[from++].intValue;
			int srcY = avariant[from++].intValue;
			int width = avariant[from++].intValue;
			int height = avariant[from++].intValue;
			String transformName = avariant[from++].stringValue;
			int x = avariant[from++].intValue;
			int y = avariant[from++].intValue;
			String anchorName1 = avariant[from++].stringValue;
			String anchorName2 = avariant[from++].stringValue;

			// Each transform name maps to its Sprite constant, and any other name gives -1.
			int transform = "mirror".equals(transformName) ? Sprite.TRANS_MIRROR : "mirror_rot180".equals(transformName) ? Sprite.TRANS_MIRROR_ROT180
					: "mirror_rot270".equals(transformName) ? Sprite.TRANS_MIRROR_ROT270
							: "mirror_rot90".equals(transformName) ? Sprite.TRANS_MIRROR_ROT90
									: "none".equals(transformName) ? Sprite.TRANS_NONE
											: "rot180".equals(transformName) ? Sprite.TRANS_ROT180
													: "rot270".equals(transformName) ? Sprite.TRANS_ROT270
															: "rot90"
																	.equals(transformName) ? Sprite.TRANS_ROT90
																	: -1;
			int anchor = 0;
			anchor |= parseAnchor(anchorName1);
			anchor |= parseAnchor(anchorName2);
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
			return null;
		} else if ("repaint".equals(method)) {
			repaint();
			return null;
		} else if ("getImageWidth".equals(method)) {
			String src = avariant[from].stringValue;
			Image image = (Image) imageCache.get(src);
			if (null == image) {
				byte[] imageData = cachedBytes(src);
				if (null != imageData) {
					try {
						image = ImageLoader.decodeImage(imageData);
					} catch (Throwable localThrowable2) {
						;
					}
					if (null != image)
						imageCache.put(src, image);
				}
			}
			// When the image cannot be loaded, control falls through to the final return null.
			if (null != image)
				return new TypedValue(image.getWidth());
		} else if ("getImageHeight".equals(method)) {
			String src = avariant[from].stringValue;
			Image image = (Image) imageCache.get(src);
			if (null == image) {
				byte[] imageData = cachedBytes(src);
				if (null != imageData) {
					try {
						image = ImageLoader.decodeImage(imageData);
					} catch (Throwable localThrowable3) {
						;
					}
					if (null != image)
						imageCache.put(src, image);
				}
			}
			if (null != image)
				return new TypedValue(image.getHeight());
		} else if ("getStringWidth".equals(method)) {
			// Measures with the font currently set on the latest Graphics, so a setFont call
			// changes later results.
			Font font = graphics.getFont();
			int j = font.stringWidth(avariant[from].stringValue);
			return new TypedValue(j);
		} else if ("getFontHeight".equals(method)) {
			Font font = graphics.getFont();
			int j = font.getHeight();
			return new TypedValue(j);
		} else if ("setFont".equals(method)) {
			String face = avariant[from].stringValue;
			String style = avariant[from + 1].stringValue;
			String size = avariant[from + 2].stringValue;
			// Each slot goes through the same lookup; for example, "face_mono", "style_bold" and
			// "size_small" give FACE_MONOSPACE, STYLE_BOLD and SIZE_SMALL.
			Font font = Font.getFont(parseFontStyle(face),
					parseFontStyle(style), parseFontStyle(size));
			graphics.setFont(font);
			return null;
		}
		return null;
	}

	/**
	 * Only width and height are read, and op is ignored. Any other name yields the canvas
	 * itself.
	 */
	public final TypedValue getOrSetMember(String s, int op, TypedValue variant) {
		if ("width".equals(s)) {
			variant.setInt(super.getWidth());
			return variant;
		} else if ("height".equals(s)) {
			variant.setInt(super.getHeight());
			return variant;
		} else {
			variant.setToken(this);
			return variant;
		}
	}

	/** Bytes of src from the builder's image cache; on a miss they are read from src and cached. */
	private byte[] cachedBytes(String src) {
		byte[] data = host.imageCache.get(src);
		if (null == data && null != (data = UrlStreams.readAllBytes(src)))
			host.imageCache.put(src, data);
		return data;
	}

	/**
	 * Maps one anchor name to its Graphics constant; anything else, null included, gives -1.
	 */
	private static final int parseAnchor(String s) {
		if ("top".equals(s))
			return Graphics.TOP;
		if ("vcenter".equals(s))
			return Graphics.VCENTER;
		if ("bottom".equals(s))
			return Graphics.BOTTOM;
		if ("left".equals(s))
			return Graphics.LEFT;
		if ("hcenter".equals(s))
			return Graphics.HCENTER;
		if ("right".equals(s))
			return Graphics.RIGHT;
		if ("baseline".equals(s))
			return Graphics.BASELINE;
		else
			return -1;
	}

	/**
	 * One lookup covers sizes, styles and faces, so a name is not checked against the slot it is
	 * used in; unknown names give -1.
	 */
	private static final int parseFontStyle(String s) {
		if ("size_large".equals(s))
			return Font.SIZE_LARGE;
		if ("size_medium".equals(s))
			return Font.SIZE_MEDIUM;
		if ("size_small".equals(s))
			return Font.SIZE_SMALL;
		if ("style_plain".equals(s))
			return Font.STYLE_PLAIN;
		if ("style_bold".equals(s))
			return Font.STYLE_BOLD;
		if ("style_italic".equals(s))
			return Font.STYLE_ITALIC;
		if ("style_underline".equals(s))
			return Font.STYLE_UNDERLINED;
		if ("face_system".equals(s))
			return Font.FACE_SYSTEM;
		if ("face_mono".equals(s))
			return Font.FACE_MONOSPACE;
		if ("face_propo".equals(s))
			return Font.FACE_PROPORTIONAL;
		else
			return -1;
	}
}
