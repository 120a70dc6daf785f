/*
 * Lays out a byte-encoded document tree as a flat sheet of box records in page.nodes and answers
 * position queries over that sheet. layoutElements picks a step from the NodeRecord. Steps 1 and 2
 * run flowElements, which walks the document in order with an element stack and passes each
 * element to processTag, stopping after 32 of them so that step 2 can resume later. Step 4
 * recolors a subtree and step 5 re-flows the boxes around a resized image. processTag resolves
 * fonts and colors through Palette lookups and a per-tag cache, then places each box with
 * findFloatAncestor and findElementAt; initStyles must fill the static defaults before step 1.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Style resolution, box layout and hit testing over the node sheet of a page.
 */
public final class LayoutEngine {
  /**
   * Default stylesheet bytes in the form Palette.lookupStyle reads. initStyles queries only this
   * sheet for the "sys" class, and processTag, resolveBackground and resolveColor fall back to it
   * when the page's own styleSheet gives no value.
   */
  public static byte[] data;
  
  /**
   * Font flags of the "sys" style, already in the bit positions that records use: size 16 or 32 in
   * the 0x30 field, bold 8, italic 4, or 0 when unset. processTag ORs them into the root record's
   * flags, so initStyles must set them before layout starts.
   */
  public static int fontSize;
  public static int fontWeight;
  public static int fontStyle;
  /** The sys style's text-align and text-decoration flags, for the root record. */
  private static int textFlags;
	/**
	 * Palette values of the "sys" background and text colors. The root record stores them in its
	 * color bytes, and step 4 of layoutElements falls back to them when a record has no parent or
	 * no resolved color.
	 */
	public static int bgColor;
	public static int textColor;
	
	/**
	 * One-entry placeholders, kept until initStyles replaces both with ten-entry arrays filled by
	 * UiPainter.makeGradient.
	 */
	public static int[] shadePalette = { 0 };
	public static int[] darkPalette = { 0xFF };
  
  /**
   * An array of XHTML tags that shouldn't be rendered or laid out.
   */
  private static String[] skippedTags = { "base", "cdata", "go", "head", "meta", "onevent", "option", "script", "style", "timer", "title", "xul" };
  
  /**
   * Vertical gap between lines.
   */
  public static int cellSpacing = 2;
  /**
   * Horizontal gap between neighbouring boxes.
   */
  private static int cellPadding = 2;
  /**
   * A cache for font heights.
   */
  private static byte[] heightCache = new byte[16];


	/**
	 * Loads the default style defined for the 'sys' class.
	 */
	public static final void initStyles() {
		// Every property below is read only from the default sheet in data, for class "sys" with
		// no id or class. A missing property parses to 0 or -1, so the defaults written in the
		// code apply.
		String style;

		// Obtain font-size property and interpret corresponding flag.
		style = Palette.lookupStyle(data, "sys", null, null, "font-size");
		// parseFontSize maps the keyword to the 0x30 size field: "large" gives 32, "small" gives
		// 16, and anything else gives 0, which fontFor treats as medium.
		fontSize = parseFontSize(style);

		// Obtain font-weight property and interpret corresponding flag.
		style = Palette.lookupStyle(data, "sys", null, null, "font-weight");
		fontWeight = parseFontWeight(style);

		// Obtain font-style property and interpret corresponding flag.
		style = Palette.lookupStyle(data, "sys", null, null, "font-style");
		fontStyle = parseFontStyle(style);

		// Obtain text-align property and interpret corresponding flag.
		style = Palette.lookupStyle(data, "sys", null, null, "text-align");
		textFlags = parseTextAlign(style);

		// Obtain text-decoration property and interpret corresponding flag.
		style = Palette.lookupStyle(data, "sys", null, null, "text-decoration");
		// Decoration values 1 to 3 use only the low two bits and alignment uses 0xC0, so OR-ing
		// both into textFlags keeps them apart; processTag later copies the whole word into the
		// root record.
		textFlags |= parseTextDecoration(style);

		// Obtain background-color property and interpret corresponding color.
		// Default to white if not specified.
		int back = parseColor(Palette.lookupStyle(data, "sys", null, null, "background-color"));
		// parseColor yields -1 for a missing or unreadable value, which selects the white default
		// here.
		if (back < 0) {
			back = 0xffffff;
		}
		// Only the palette value is kept, because records hold each color in a single byte at
		// offsets 20 and 21.
		bgColor = Palette.paletteColor(back);

		// Obtain color property and interpret corresponding color.
		// Default to black if not specified.
		int fore = parseColor(Palette.lookupStyle(data, "sys", null, null, "color"));
		if (fore < 0) {
			fore = 0;
		}
		textColor = Palette.paletteColor(fore);

		// Obtain xul-bgcolor-light property.
		// Default to 0x428bda if not specified.
		int lighter = 0x428bda;
		// Both gradient endpoints stay raw RGB values and are not passed through
		// Palette.paletteColor; a missing or unreadable value keeps the hard-coded default.
		int light = parseColor(Palette.lookupStyle(data, "sys", null, null, "xul-bgcolor-light"));
		if (light >= 0) {
			lighter = light;
		}

		// Obtain xul-bgcolor-darker property.
		// Default to 0x184376 if not specified.
		int darker = 0x184376;
		int dark = parseColor(Palette.lookupStyle(data, "sys", null, null, "xul-bgcolor-darker"));
		if (dark >= 0) {
			darker = dark;
		}

		// Fill gradation table.
		shadePalette = new int[10];
		// shadePalette is sized to ten before the call, and makeGradient receives the darker
		// endpoint first and fills the array passed to it.
		UiPainter.makeGradient(darker, lighter, shadePalette);

		darkPalette = new int[10];
		// darkPalette always gets these fixed endpoints; no style property changes them.
		UiPainter.makeGradient(0xdbe7f9, 0x92b6e8, darkPalette);
	}
	
  /**
   * Runs the layout step selected by the record of the page.
   */
  public static final void layoutElements(NodeRecord nr) {
    // nr.offset selects the step and nr.owner supplies the page whose dom and nodes arrays are
    // read and rewritten; the other NodeRecord fields serve as resume state for flowElements.
    PageDocument page = nr.owner;
    ByteXmlDocument xmlDoc = page.dom;
    byte[] doc = xmlDoc.data;
    switch (nr.offset) {
      case 1: {
        // Build the style parameters in a new stylesheet.
        page.nodes = new byte[doc.length];

        // The sheet starts as large as the document and is grown by processTag. The stack has room
        // for 32 open elements, scaled by document size above 10240 bytes and capped at 256.
        // Example: a 40960-byte document gives 32 * 40960 / 10240 = 128 elements, so 256 ints.
        int totalSize = 32;
        if (doc.length > 10240 && (totalSize = 32 * doc.length / 10240) > 256) {
          totalSize = 256;
        }
        nr.childOffsets = new int[totalSize * 2];
        // Resets the resume state: childCount is the saved stack depth, depth is the sheet offset
        // where the next record is written, and parentIndex is the status of the last processed
        // element (-1 for none).
        nr.childCount = 0;
        nr.depth = 0;
        nr.parentIndex = -1;
        // flowElements returns false when it stopped at its batch limit, so an event with code 2
        // is queued; step 2 below continues the flow.
        if (!flowElements(nr)) {
          page.queueEvent(2, 0);
        }
        return;
      }
      case 2:
        // A negative length tells flowElements to resume after the last record written instead of
        // starting at the root.
        nr.length = -1;
        if (!flowElements(nr)) {
          page.queueEvent(2, 0);
        }
        return;
      // Step 3 and any unknown step leave the sheet unchanged.
      case 3:
        return;
      case 4: {
        // Resolve actual elements.
        byte[] map = xmlDoc.data;
        // Step 4 rewrites only the two color bytes of each record in the subtree of the element
        // whose document offset is in nr.length; positions and sizes stay as they are.
        byte[] encing = xmlDoc.styleSheet;
        byte[] nodes = page.nodes;

        // findElementByOffset returns the first matching record, so for text split over several
        // lines this is the first line record; a missing record leaves the sheet untouched.
        int offset = findElementByOffset(nodes, 0, nr.length);
        if (offset >= 0) {
          // Iterate over children and add styling information.
          int childBoundary = offset + BinaryTreeUtil.getSubtreeSize(nodes, offset, 4);

          // The loop starts at the element's own record and steps by each record's size; a zero
          // size or the end of the subtree ends it.
          int cOffset = 0;
          for (int i = offset; i < childBoundary
              && (cOffset = BinaryCodec.readInt(nodes, i)) > 0; i += cOffset) {
            // Offset 12 of a record holds the document offset of its element, so the name, flags
            // and attributes below are read from the document, not from the sheet.
            int propertyOffset = BinaryCodec.readInt(nodes, i + 12);

            // Lookup tag name.
            String name = ByteXmlDocument.readNode(map, propertyOffset, (String[][]) null);

            // The element's own flags word in the document; only flagColor interprets it, further
            // down.
            int flags = BinaryCodec.readInt(map, propertyOffset + 12);

            // Determine the document-author defined id and class of the element, if any.
            String id = ByteXmlDocument.getChildValue(map, propertyOffset, "id", false);
            String clz = ByteXmlDocument.getChildValue(map, propertyOffset, "class", false);

            // Lookup style properties specified inline.
            int inlineBack = -1;
            int inlineFore = -1;
            // Inline colors are tried in order: background-color, then bgcolor inside the style
            // attribute, then a plain bgcolor attribute; likewise color, font-color, then a color
            // attribute. Each stays -1 when absent or unparseable.
            String inlineStyle = ByteXmlDocument.getChildValue(map, propertyOffset, "style", false);
            if (null != inlineStyle) {
              String inlineBgColor = Palette.styleValue(inlineStyle, "background-color");
              if (null == inlineBgColor) {
                inlineBgColor = Palette.styleValue(inlineStyle, "bgcolor");
              }
              if (null != inlineBgColor){
                inlineBack = LayoutEngine.parseColor(inlineBgColor);
              }
              String inlineFgColor = Palette.styleValue(inlineStyle, "color");
              if (null == inlineFgColor) {
                inlineFgColor = Palette.styleValue(inlineStyle, "font-color");
              }
              if (null != inlineFgColor) {
                inlineFore = LayoutEngine.parseColor(inlineFgColor);
              }
            }
            if (inlineBack < 0) {
              inlineBack = LayoutEngine.parseColor(ByteXmlDocument.getChildValue(map, propertyOffset, "bgcolor", false));
            }
            if (inlineFore < 0) {
              inlineFore = LayoutEngine.parseColor(ByteXmlDocument.getChildValue(map, propertyOffset, "color", false));
            }

            int back = -1;
            int fore = -1;

            // Inherit from the parent record.
            int lookup = BinaryTreeUtil.getPreviousOffset(nodes, i, 8);
            // Without a parent (the root record) both colors stay -1 and end up as the sys
            // defaults below.
            if (lookup >= 0) {
              // The parent's stored palette bytes are the fallback when neither inline values nor
              // the stylesheet give a color. A null cache is passed, so step 4 never reads or
              // fills the style cache.
              int parentBack = nodes[lookup + 20] & 0xff;
              int parentColor = nodes[lookup + 21] & 0xff;
              if (inlineBack >= 0) {
                back = Palette.paletteColor(inlineBack);
              } else {
                back = resolveBackground(parentBack, encing, null, name, id, clz);
              }
              if (inlineFore >= 0) {
                fore = Palette.paletteColor(inlineFore);
              } else {
                fore = resolveColor(parentColor, encing, null, name, id, clz);
              }
            }

            // Element flags may imply a fixed color.
            lookup = flagColor(flags);
            // A color implied by the element's flags overrides any inline or stylesheet
            // foreground, but never the background.
            if (lookup >= 0) {
              fore = lookup;
            }
            // Apply.
            if (back < 0) {
              back = bgColor;
            }
            if (fore < 0) {
              fore = textColor;
            }
            // Only offsets 20 and 21 change, so a pure color update leaves every box where it was.
            BinaryCodec.putByte(nodes, i + 20, back);
            BinaryCodec.putByte(nodes, i + 21, fore);
          }
        }
        return;
      }
      case 5: {
        // Re-flow the boxes around an image whose size is known now.
        int offset = nr.length;
        // Step 5 takes the document offset of an image element from nr.length, stores its real
        // size and re-flows the boxes that follow it.
        byte[] nodes = page.nodes;

        String pName = ByteXmlDocument.readNode(doc, offset, (String[][]) null);
        int pOffset = findElementByOffset(nodes, 0, offset);
        if (pOffset >= 0) {
          // Lookup rectangle of the element.
          int pX = BinaryCodec.readInt(nodes, pOffset + 22);
          int pY = BinaryCodec.readInt(nodes, pOffset + 26);
          int pWidth = BinaryCodec.readInt(nodes, pOffset + 30);
          int pHeight = BinaryCodec.readInt(nodes, pOffset + 34);

          // The box is read before the name check, but only img elements are handled; anything
          // else returns without change.
          if (!"img".equals(pName)) {
            return;
          }
          // The font comes from the record's flags, so the alt-text fallback in imageSize measures
          // with the same font as the first layout.
          Font pFont = LayoutEngine.fontFor(BinaryCodec.readIntBigEndian(nodes, pOffset + 16));
          int sz = LayoutEngine.imageSize(doc, offset, pFont, page.attributes);
          // imageSize packs the width into the upper and the height into the lower 16 bits.
          // Example: 0x00780050 unpacks to width 120 and height 80.
          int minWidth = sz >> 16 & 0xFFFF;
          int minHeight = sz & 0xFFFF;

          // Only re-flow if width or height is affected.
          if (pWidth != minWidth || pHeight != minHeight) {
            // Only a changed size triggers work: the new size is written first, then the image is
            // moved and everything after it re-flowed.
            pWidth = minWidth;
            pHeight = minHeight;
            BinaryCodec.putInt(nodes, pOffset + 30, minWidth);
            BinaryCodec.putInt(nodes, pOffset + 34, minHeight);

            // Parent of the item.
            int dOffset = BinaryTreeUtil.getPreviousOffset(nodes, pOffset, 8);

            // Bounds of the enclosing table or block.
            int fOffset = findFloatAncestor(nodes, pOffset);
            // fX is the left edge and dWidth the right edge (x plus width) of the nearest table or
            // 0x400 ancestor found by findFloatAncestor; dWidth holds an absolute coordinate.
            int fX = BinaryCodec.readInt(nodes, fOffset + 22);
            int dWidth = fX + BinaryCodec.readInt(nodes, fOffset + 30);

            // Move the image below the boxes beside it while it does not fit into the line.
            boolean inflate = false;
            int mOffset;
            // Each pass moves the image to the x of the box found left of it and just below that
            // box. It stops once the image fits inside dWidth, reaches fX, or no box is found;
            // findElementAt does not climb above fOffset. Example: image at x 150 with width 100,
            // dWidth 200, box beside at x 10, y 0, height 30: the image moves to x 10, y 30.
            while (pX + pWidth > dWidth && pX > fX
                && (mOffset = findElementAt(nodes, pOffset, pX, pY, fOffset)) > 0) {
              inflate = true;
              int mX = BinaryCodec.readInt(nodes, mOffset + 22);
              int mY = BinaryCodec.readInt(nodes, mOffset + 26);
              int mHeight = BinaryCodec.readInt(nodes, mOffset + 34);
              pX = mX;
              pY = mY + mHeight;
            }
            // Save new position.
            if (inflate) {
              // The position is written only if it moved; the size was already stored above.
              BinaryCodec.putInt(nodes, pOffset + 22, pX);
              BinaryCodec.putInt(nodes, pOffset + 26, pY);
            }

            // Continue up the chain adjusting the following siblings and the parents.
            while (pOffset > 0) {
              // Each round re-flows the siblings that follow pOffset inside its parent and then
              // continues with that parent, up to but not including the root record at offset 0.
              fOffset = findFloatAncestor(nodes, pOffset);
              fX = BinaryCodec.readInt(nodes, fOffset + 22);
              dWidth = fX + BinaryCodec.readInt(nodes, fOffset + 30);

              // Current row.
              int rowY = pY;
              // Row state starts from the changed box: rowY and rowHeight describe the current
              // line, cursorX is its right end and rowBottom its bottom.
              int rowHeight = pHeight;
              int cursorX = pX + pWidth;
              int rowBottom = pY + pHeight;

              // Iterate over following siblings.
              boolean setmin = false;
              // first is the next sibling of pOffset, and later siblings are reached the same way,
              // so only boxes after the changed one are touched.
              int first = BinaryTreeUtil.findSibling(nodes, pOffset, 8, 4);
              int moveX = 0;
              int moveY = 0;
              for (int sibling = first; sibling > 0; sibling = BinaryTreeUtil.findSibling(nodes, sibling, 8, 4)) {
                // Obtain x, y, width, and height of sibling.
                int sX = BinaryCodec.readInt(nodes, sibling + 22);
                int sWidth = BinaryCodec.readInt(nodes, sibling + 30);
                int sRight = sX + sWidth;
                int sY = BinaryCodec.readInt(nodes, sibling + 26);
                int sHeight = BinaryCodec.readInt(nodes, sibling + 34);
                int sBottom = sY + sHeight;

                // Obtain flags of sibling and determine if it is an inline container.
                int sStyle = BinaryCodec.readIntBigEndian(nodes, sibling + 16);
                // Bit 0x4000 is set by processTag on b, strong, big, small, i, font, span and
                // anchor records; such siblings are measured through their descendants below.
                boolean sFloat = (sStyle & 0x4000) == 0x4000;

                // Inline containers take the bounds of their descendants.
                int origX = sX;
                // leftSpace is how far the descendants reach left of the container's own x, and
                // firstHeight is the height of its first descendant; together they decide whether
                // its first line may stay on the current row.
                int leftSpace = 0;
                int firstHeight = 0;
                if (sFloat) {
                  // extent is the end of the sibling's subtree; descendants are visited in sheet
                  // order by stepping over their record sizes.
                  int extent = sibling + BinaryTreeUtil.getSubtreeSize(nodes, sibling, 4);
                  int len;
                  for (int tOffset = BinaryTreeUtil.getNextOffset(nodes, sibling, 4); tOffset > 0
                      && tOffset < extent; tOffset += len) {
                    len = BinaryCodec.readInt(nodes, tOffset);
                    int Left = BinaryCodec.readInt(nodes, tOffset + 22);
                    int Right = Left + BinaryCodec.readInt(nodes, tOffset + 30);
                    if (Left < sX) {
                      sX = Left;
                      sWidth = sRight - sX;
                    }
                    if (Right > sRight) {
                      sRight = Right;
                      sWidth = Right - sX;
                    }
                    int Top = BinaryCodec.readInt(nodes, tOffset + 26);
                    int Height = BinaryCodec.readInt(nodes, tOffset + 34);
                    int Bottom = Top + Height;
                    if (firstHeight == 0) {
                      firstHeight = Height;
                    }
                    if (Bottom > sBottom) {
                      sBottom = Bottom;
                      sHeight = Bottom - sY;
                    }
                  }
                  // Example: a container at x 50 whose first descendant starts at x 20 gives sX 20
                  // and leftSpace 30.
                  if (sX < origX) {
                    leftSpace = origX - sX;
                  }
                }

                // A sibling starting a new line moves everything after it down.
                if (!setmin && sX == fX && sibling != first) {
                  // Once a sibling other than the first already starts at fX, the layout from
                  // there on is kept: that sibling and all later ones only shift down by one
                  // shared moveY, so that they clear rowBottom plus cellSpacing.
                  setmin = true;
                  moveX = 0;
                  // Example: rowBottom 80, cellSpacing 2 and a sibling at y 60 give moveY 22.
                  moveY = rowBottom + cellSpacing - sY;
                }

                if (setmin) {
                  sY += moveY;
                } else {
                  // Before any sibling starts at fX, each sibling is placed afresh; the move
                  // amounts are reset so that a box left in place is not shifted.
                  moveY = 0;
                  moveX = 0;
                  boolean placed = false;
                  // A line-break record (flag 0x10000, set for br) that does not start the line is
                  // stretched from the cursor to the right edge and given at least the row height.
                  // It is written directly, so its subtree is not moved.
                  if ((sStyle & 0x10000) == 0x10000 && sX > fX) {
                    // Line break fills the rest of the row.
                    sX = cursorX + cellPadding;
                    // A cursor already past dWidth clamps the width to 0.
                    if ((sWidth = dWidth - sX) < 0) {
                      sWidth = 0;
                    }
                    BinaryCodec.putInt(nodes, sibling + 22, sX);
                    BinaryCodec.putInt(nodes, sibling + 30, sWidth);
                    sY = rowY;
                    BinaryCodec.putInt(nodes, sibling + 26, sY);
                    if (sHeight < rowHeight) {
                      sHeight = rowHeight;
                      BinaryCodec.putInt(nodes, sibling + 34, sHeight);
                    }
                    placed = true;
                  }
                  if (!placed) {
                    // Can the first line of an inline container stay left of the previous box?
                    boolean left = false;
                    // The first line of an inline container may keep its x when the cursor ends
                    // within the container's leftward reach and that line is at least as tall as
                    // the row; the container then only aligns vertically with rowY.
                    if (leftSpace > 0 && firstHeight > 0 && cursorX <= sX + leftSpace
                        && firstHeight >= rowHeight) {
                      left = true;
                    }
                    if (!left) {
                      // Example: cursorX 100, cellPadding 2, width 50 and dWidth 140 give 152,
                      // more than 140, so the sibling starts a new line at fX just below rowBottom
                      // plus cellSpacing; with width 30 it would continue at x 102 on rowY.
                      if (cursorX + cellPadding + sWidth > dWidth) {
                        // Start a new line.
                        moveX = fX - sX;
                        moveY = rowBottom + cellSpacing - sY;
                        sX = fX;
                        sY = rowBottom + cellSpacing;
                      } else {
                        // Continue the row.
                        moveX = cursorX + cellPadding - sX;
                        moveY = rowY - sY;
                        sX = cursorX + cellPadding;
                        sY = rowY;
                      }
                    } else {
                      moveY = rowY - sY;
                      sY = rowY;
                    }
                    // sRight follows the new x, so the cursor set below advances past this
                    // sibling.
                    sRight = sX + sWidth;
                  }
                }

                // Move the sibling and its descendants.
                if (moveX != 0 || moveY != 0) {
                  // The whole subtree, the sibling's own record included, is shifted so that
                  // descendants keep their positions relative to it.
                  int cLength = sibling + BinaryTreeUtil.getSubtreeSize(nodes, sibling, 4);
                  int len;
                  for (int cOffset = sibling; cOffset < cLength; cOffset += len) {
                    len = BinaryCodec.readInt(nodes, cOffset);
                    if (moveX != 0) {
                      BinaryCodec.putInt(nodes, cOffset + 22,
                          BinaryCodec.readInt(nodes, cOffset + 22) + moveX);
                    }
                    if (moveY != 0) {
                      BinaryCodec.putInt(nodes, cOffset + 26,
                          BinaryCodec.readInt(nodes, cOffset + 26) + moveY);
                    }
                  }
                }

                // Correct remaining parameters.
                cursorX = sRight;
                // A shorter box on the same row takes the row's height, so each next line starts
                // below the tallest box on the row so far.
                if (rowY == sY && rowHeight > sHeight) {
                  sHeight = rowHeight;
                }
                rowY = sY;
                rowHeight = sHeight;
                rowBottom = sY + sHeight;
              }

              // Grow the parent to enclose its children.
              int dX = BinaryCodec.readInt(nodes, dOffset + 22);
              int dY = BinaryCodec.readInt(nodes, dOffset + 26);
              int dStyle = BinaryCodec.readIntBigEndian(nodes, dOffset + 16);
              // Inline parents (0x4000) are not resized here; their bounds are taken from their
              // descendants once the loop climbs to them.
              if ((dStyle & 0x4000) != 0x4000) {
                // The scan covers every descendant, not only direct children, from the first child
                // to the end of the parent's subtree.
                int cOffset = BinaryTreeUtil.getNextOffset(nodes, dOffset, 4);
                int cLimit = dOffset + BinaryTreeUtil.getSubtreeSize(nodes, dOffset, 4);

                // Obtain outer right and bottom edge of parent.
                int oRight = dX + BinaryCodec.readInt(nodes, dOffset + 30);
                int oBottom = dY + BinaryCodec.readInt(nodes, dOffset + 34);

                // Obtain actual right and bottom edges of the children.
                int aRight = dX;
                int aBottom = dY;
                int len;
                for (; cOffset < cLimit; cOffset += len) {
                  len = BinaryCodec.readInt(nodes, cOffset);
                  int cRight;
                  if ((cRight = BinaryCodec.readInt(nodes, cOffset + 22)
                      + BinaryCodec.readInt(nodes, cOffset + 30)) > aRight) {
                    aRight = cRight;
                  }
                  int cBottom;
                  if ((cBottom = BinaryCodec.readInt(nodes, cOffset + 26)
                      + BinaryCodec.readInt(nodes, cOffset + 34)) > aBottom) {
                    aBottom = cBottom;
                  }
                }

                // Width only grows, and only while the new right edge stays left of dWidth. Height
                // is set to the children's bottom in either direction, so it can also shrink.
                // Example: dY 100, old height 50 and children ending at 130 give height 30.
                if (aRight != oRight && aRight < dWidth && aRight > oRight) {
                  BinaryCodec.putInt(nodes, dOffset + 30, aRight - dX);
                }
                if (aBottom != oBottom) {
                  BinaryCodec.putInt(nodes, dOffset + 34, aBottom - dY);
                }
              }

              // Continue with the parent.
              pOffset = dOffset;
              // The parent becomes the box whose following siblings are re-flowed in the next
              // round.
              pX = BinaryCodec.readInt(nodes, pOffset + 22);
              pY = BinaryCodec.readInt(nodes, pOffset + 26);
              pWidth = BinaryCodec.readInt(nodes, pOffset + 30);
              pHeight = BinaryCodec.readInt(nodes, pOffset + 34);
              int pRight = pX + pWidth;
              int pBottom = pY + pHeight;
              int pStyle = BinaryCodec.readIntBigEndian(nodes, pOffset + 16);
              // For an inline parent the next round starts from the union of its descendants
              // rather than from its stored box; these values are not written back.
              if ((pStyle & 0x4000) == 0x4000) {
                // Inline containers take the bounds of their descendants.
                int cLimit = pOffset + BinaryTreeUtil.getSubtreeSize(nodes, pOffset, 4);
                int len;
                for (int cOffset = BinaryTreeUtil.getNextOffset(nodes, pOffset, 4); cOffset > 0
                    && cOffset < cLimit; cOffset += len) {
                  len = BinaryCodec.readInt(nodes, cOffset);
                  int cX = BinaryCodec.readInt(nodes, cOffset + 22);
                  int cRight = cX + BinaryCodec.readInt(nodes, cOffset + 30);
                  if (cX < pX) {
                    pX = cX;
                  }
                  if (cRight > pRight) {
                    pRight = cRight;
                    pWidth = cRight - pX;
                  }
                  int cBottom;
                  if ((cBottom = BinaryCodec.readInt(nodes, cOffset + 26)
                      + BinaryCodec.readInt(nodes, cOffset + 34)) > pBottom) {
                    pBottom = cBottom;
                    pHeight = cBottom - pY;
                  }
                }
              }
              // dOffset moves to the grandparent; the loop ends once pOffset reaches the root at
              // offset 0.
              dOffset = BinaryTreeUtil.getPreviousOffset(nodes, dOffset, 8);
            }
          }
        }
        return;
      }
      default:
        return;
    }
  }

  /**
   * Looks up a value stored by storeCachedStyle. The cache is a flat array of triples (tag name
   * hash, property hash, value) filled from the start, and the first triple with a zero name hash
   * ends the search. Entries are matched by hash codes alone, and a null cache always misses with
   * -1.
   */
  private static final int findCachedStyle(int[] cache, String name, String property) {
    if (cache == null) {
      return -1;
    }
    int h1 = name.hashCode();
    int h2 = property.hashCode();
    int len = cache.length;
    for (int i = 0; i < len; i += 3) {
      if (cache[i] == 0) {
        break;
      }
      if (cache[i] == h1 && cache[i + 1] == h2) {
        return cache[i + 2];
      }
    }
    return -1;
  }

  /**
   * Stores the value in the first free triple, or overwrites the triple with the same pair of
   * hashes. When every triple is taken, as with 16 entries in the 48-int cache from flowElements,
   * the value is dropped and later lookups go to the stylesheet again.
   */
  private static final void storeCachedStyle(int[] cache, String name, String property, int value) {
    if (null == cache) {
      return;
    }
    int h1 = name.hashCode();
    int h2 = property.hashCode();
    int len = cache.length;
    for (int i = 0; i < len; i += 3) {
      if (cache[i] == 0) {
        // Add new mapping for the property of the tag.
        cache[i] = h1;
        cache[i + 1] = h2;
        cache[i + 2] = value;
        break;
      } else if (cache[i] == h1 && cache[i + 1] == h2) {
        // Otherwise replace the value for property of specified tag.
        cache[i + 2] = value;
        break;
      }
    }
  }

  /**
   * Lays out the next batch of document elements into the node sheet, resuming after the
   * last written record if the record's length is negative.
   *
   * @return false if the batch limit was hit before the end of the document.
   */
  private static final boolean flowElements(NodeRecord nr) {
    // The resume state lives in nr: childOffsets is the element stack and childCount its saved
    // depth, depth is the sheet offset of the next record, and attributeOffsets is the style
    // cache. parentIndex is the status processTag left for the last element: 0 laid out, 1 laid
    // out without children, 2 dropped or skipped, -1 no parent.
    PageDocument page = nr.owner;
    ByteXmlDocument xmlDoc = page.dom;
    byte[] doc = xmlDoc.data;
    byte[] encing = xmlDoc.styleSheet;
    byte[] nodes = page.nodes;

    // Stack of element offsets paired with their sheet records.
    int[] stack = nr.childOffsets;
    // depth counts ints, two per open element: stack[depth - 2] is the element offset and
    // stack[depth - 1] is its record offset.
    int depth = 0;
    // The cache is created only when the page has its own stylesheet and is then kept for later
    // batches; without a stylesheet it stays null and every cache call does nothing.
    if (null != encing && nr.attributeOffsets == null) {
      // Allocate one shared cache for style attributes of tags.
      nr.attributeOffsets = new int[48];
    }

    int i = 0;
    // The walk stops four bytes before the end, so the length read at i never runs past the
    // document.
    int limit = doc.length - 4;
    int record = 0;

    // Obtain the amount of bytes spanned by the root record.
    int sheetEnd = BinaryTreeUtil.getSubtreeSize(nodes, 0, 4);
    // sheetEnd is the end of the root record's subtree, that is the end of everything written so
    // far. Resuming happens only for a negative length with a non-empty sheet; otherwise the walk
    // starts at offset 0 with an empty stack.
    if (nr.length < 0 && sheetEnd > 0) {
      // Resume after the element of the last record.
      int block = sheetEnd - BinaryCodec.readInt(nodes, sheetEnd - 4);
      // block is the start of the last record, found through the size stored in its last four
      // bytes, and map is the document offset of that record's element.
      int map = BinaryCodec.readInt(nodes, block + 12);
      int top = nr.childCount;
      int size = BinaryCodec.readInt(doc, map);
      int checkNext = BinaryTreeUtil.getPreviousOffset(doc, map, 8);
      int firstChild = BinaryTreeUtil.getNextOffset(doc, map, 4);
      boolean onStack = false;
      // If the last record was the root's, the walk restarts right after the root element's own
      // record, whose length is stored at offset 0.
      if (map == 0) {
        // Handle document root.
        i = BinaryCodec.readInt(doc, 0);
      } else {
        // With fewer than two stack ints there is no open element to continue in, so the flow
        // reports that it is finished.
        if (top < 2) {
          return true;
        }
        int parentStart = stack[top - 2];
        // onStack marks that the last element is already the top stack entry, so that it is not
        // pushed twice.
        if (checkNext != parentStart && map == parentStart) {
          onStack = true;
        }
        // An element laid out with children (status 0) that has a first child is pushed, and the
        // walk continues with that child.
        if (firstChild > 0 && nr.parentIndex == 0) {
          if (!onStack && map > 0) {
            stack[top + 1] = block;
            stack[top] = map;
            top += 2;
          }
          i = firstChild;
        } else {
          // Otherwise the walk continues after that element: status 0 skips only the element's own
          // record, any other status skips its whole subtree.
          if (nr.parentIndex == 0) {
            i = map + size;
          } else {
            i = map + BinaryTreeUtil.getSubtreeSize(doc, map, 4);
          }
          int oOffset = stack[top - 2];
          int pOffset = BinaryTreeUtil.getPreviousOffset(doc, i, 8);
          // Stack entries are popped while their element offset lies beyond the parent of the next
          // element, since such entries cannot be its ancestors in document order. Popping down to
          // an empty stack means the document is finished.
          for (; oOffset > pOffset; oOffset = stack[top - 2]) {
            // Remove element.
            top -= 2;
            if (top <= 0) {
              return true;
            }
          }
        }
      }
      // depth and record carry the resumed position into nr below; processTag then writes the next
      // record at sheetEnd.
      depth = top;
      record = sheetEnd;
    }
    nr.childCount = depth;
    nr.depth = record;

    // count counts the elements handed to processTag in this batch, including those it drops.
    int count = 0;
    int len;
    // Each document element begins with its own length, so i += len steps to the next element in
    // document order, entering children; a zero length ends the walk.
    for (; i < limit && (len = BinaryCodec.readInt(doc, i)) > 0; i += len) {
      // Halt processing if the batch limit is hit and inform the caller accordingly. The flow
      // halts only after an element that was not dropped, as the resume starts from the last
      // record written.
      if (count >= 32 && nr.parentIndex != 2) {
        return false;
      }

      // Lookup tag name.
      String name = BinaryCodec.readLengthPrefixedString(doc, i + 17);

      // The status is cleared before each element, so a value left by the previous element never
      // decides how this one's children are handled.
      nr.parentIndex = -1;

      // Skip ignored tags.
      if (UrlUtils.findIndexOfString(skippedTags, name) < 0) {
        // record remembers where this element's record starts; processTag advances nr.depth past
        // it and past any extra text line records.
        record = nr.depth;
        // The parent record is the sheet offset in the second slot of the top stack entry, or -1
        // with an empty stack, which makes processTag drop the element unless it is the root.
        int parent = depth >= 2 ? stack[depth - 2 + 1] : -1;

        processTag(name, i, parent, nr);
        count++;
        // processTag may have replaced page.nodes with a larger array, so the local reference is
        // refreshed.
        nodes = page.nodes;
      } else {
        // Status 2 makes the code below skip the whole subtree of the tag.
        nr.parentIndex = 2;
      }

      // After a laid-out element the ancestors grow to enclose it: Bottom comes from the last
      // record written (the last line for split text) and right from the element's first record.
      if (nr.parentIndex == 0 || nr.parentIndex == 1) {
        // Stretch the ancestors so they enclose the new boxes.
        int index = nr.depth - BinaryCodec.readInt(nodes, nr.depth - 4);
        int Bottom = BinaryCodec.readInt(nodes, index + 26) + BinaryCodec.readInt(nodes, index + 34);
        int right = BinaryCodec.readInt(nodes, record + 22) + BinaryCodec.readInt(nodes, record + 30);
        boolean resize = true;
        for (int pOffset = BinaryTreeUtil.getPreviousOffset(nodes, record, 8); pOffset >= 0; pOffset = BinaryTreeUtil
            .getPreviousOffset(nodes, pOffset, 8)) {
          int aX = BinaryCodec.readInt(nodes, pOffset + 22);
          int aWidth = BinaryCodec.readInt(nodes, pOffset + 30);
          int aY = BinaryCodec.readInt(nodes, pOffset + 26);
          int aHeight = BinaryCodec.readInt(nodes, pOffset + 34);
          int aStyle = BinaryCodec.readIntBigEndian(nodes, pOffset + 16);
          if ((aStyle & 0x4000) != 0x4000) {
            if (aY + aHeight < Bottom) {
              BinaryCodec.putInt(nodes, pOffset + 34, Bottom - aY);
            }
            // Widening stops for good at the first table (0x8000) ancestor or at any 0x400
            // ancestor; that ancestor is checked before widening, so it is not widened itself.
            // Heights keep growing all the way to the root.
            if (resize && (aStyle & 0x8000) == 0x8000 || (aStyle & 0x400) == 0x400) {
              resize = false;
            }
            int fOffset;
            // The new width is capped at the right edge of the element's table or 0x400 ancestor.
            // Example: ancestor at x 0 with width 100, new right edge 150 and that edge at 120:
            // the width becomes 120.
            if (resize && (fOffset = findFloatAncestor(nodes, record)) >= 0) {
              int fRight = BinaryCodec.readInt(nodes, fOffset + 22) + BinaryCodec.readInt(nodes, fOffset + 30);
              if (aX + aWidth < right) {
                int newWidth;
                if (right > fRight) {
                  newWidth = fRight - aX;
                } else {
                  newWidth = right - aX;
                }
                BinaryCodec.putInt(nodes, pOffset + 30, newWidth);
              }
            }
          }
        }
      }

      // The first element of a fresh walk is the root and is always pushed, whatever processTag
      // decided.
      if (depth == 0) {
        stack[depth] = i;
        stack[depth + 1] = record;
        depth += 2;
      } else {
        int firstChild = BinaryTreeUtil.getNextOffset(doc, i, 4);

        // Children of elements that were not laid out are skipped.
        if (nr.parentIndex != 0) {
          // dim is the span of the element with all its descendants, so i jumps past the subtree;
          // a negative span ends the walk as finished.
          int dim = BinaryTreeUtil.getSubtreeSize(doc, i, 4);
          if (dim < 0) {
            return true;
          }
          len = dim;
          firstChild = -1;
        }

        // Remember the element on the stack if it has children.
        if (firstChild > 0) {
          // The pair (element offset, record offset) is pushed and the saved depth updated, so a
          // batch that stops next can resume inside this element.
          stack[depth] = i;
          stack[depth + 1] = record;
          depth += 2;
          nr.childCount = depth;
        } else {
          // Otherwise pop ancestors until one has a next sibling.
          if (BinaryTreeUtil.findSibling(doc, i, 8, 4) < 0) {
            // The saved depth is taken before popping; on resume, the pop loop above removes the
            // finished entries again.
            nr.childCount = depth;
            // Example: a last child at depth 6 whose parent has no next sibling but whose
            // grandparent has one pops two entries, leaving depth 2.
            while (depth > 0) {
              int mOffset = stack[depth - 2];
              depth -= 2;
              if (BinaryTreeUtil.findSibling(doc, mOffset, 8, 4) > 0) {
                break;
              }
            }
          }
        }
      }
    }
    // Reaching the end of the document returns true, so no further event is queued.
    return true;
  }

  /**
   * Appends the sheet record of one element below the given parent record and places its box.
   */
  private static final void processTag(String name, int elementOffset, int parent, NodeRecord nr) {
    // Status starts at 0 (laid out, children follow); branches below set 1 when the children must
    // be skipped, 2 when the element is dropped and -1 when there is no parent.
    nr.parentIndex = 0;
    PageDocument page = nr.owner;
    int viewWidth = page.viewWidth;
    ByteXmlDocument xmlDoc = page.dom;
    byte[] doc = xmlDoc.data;
    byte[] encing = xmlDoc.styleSheet;
    int[] styleCache = nr.attributeOffsets;
    byte[] nodes = page.nodes;
    // Record layout: size at 0, child count at 4, backward distance to the parent at 8, document
    // element offset at 12, flags at 16, background and foreground palette bytes at 20 and 21, and
    // x, y, width and height at 22, 26, 30 and 34. The size is repeated in the last four bytes for
    // backward walks. Text records add the first character index at 38 and the character count at
    // 42.
    int record = nr.depth;
    int recordSize = 0;
    if ("txt".equals(name)) {
      recordSize += 50;
    } else {
      recordSize += 42;
    }
    nr.depth += recordSize;
    // Growth step for a full sheet: a quarter of the document size, but at least 1024 bytes.
    // Example: a 20000-byte document grows the sheet by 5000 bytes at a time.
    int growBy = 1024 > doc.length / 4 ? 1024 : doc.length / 4;
    // On growth page.nodes is replaced, which is why callers re-read it after this method returns.
    if (record + recordSize >= nodes.length) {
      if ((nodes = BinaryCodec.resizeBytes(nodes, record, recordSize, growBy)) == null) {
        return;
      }
      page.nodes = nodes;
    }
    // inherited starts from the flag bytes already present at the new slot, read before the record
    // is written.
    int inherited = BinaryCodec.readIntBigEndian(nodes, record + 16);
    // The first record written is the root: it spans the view width with height 0 and carries the
    // sys font and text flags plus 0x400, which lets findFloatAncestor stop at it.
    if (record == 0) {
      // The root record spans the view.
      int flags = 0x400 | fontSize | fontWeight | fontStyle | textFlags;
      BinaryCodec.putInt(nodes, 0, recordSize);
      BinaryCodec.putInt(nodes, 8, 0);
      BinaryCodec.putInt(nodes, recordSize - 4, recordSize);
      writeBox(nodes, 0, 0, flags, 0, 0, viewWidth, 0);
      BinaryCodec.putByte(nodes, 20, bgColor);
      BinaryCodec.putByte(nodes, 21, textColor);
    } else if (parent < 0) {
      // A non-root element without an open parent record is not laid out, and the reserved space
      // is given back.
      nr.parentIndex = -1;
      nr.depth -= recordSize;
    } else {
      int parentStyle = BinaryCodec.readIntBigEndian(nodes, parent + 16);
      boolean parentTable = (parentStyle & 0x8000) == 0x8000;
      int parentX = BinaryCodec.readInt(nodes, parent + 22);
      int parentY = BinaryCodec.readInt(nodes, parent + 26);
      int parentWidth = BinaryCodec.readInt(nodes, parent + 30);
      BinaryCodec.putInt(nodes, record, recordSize);
      BinaryCodec.putInt(nodes, record + 8, record - parent);
      BinaryCodec.putInt(nodes, record + recordSize - 4, recordSize);
      // The child count at offset 4 of the parent grows with each record, every extra text line
      // included; the paths that drop the element decrement it again.
      int childCount = BinaryCodec.readInt(nodes, parent + 4);
      childCount++;
      BinaryCodec.putInt(nodes, parent + 4, childCount);
      String clz = ByteXmlDocument.getChildValue(doc, elementOffset, "class", false);
      String id = ByteXmlDocument.getChildValue(doc, elementOffset, "id", false);
      String alignAttr = ByteXmlDocument.getChildValue(doc, elementOffset, "align", false);
      // A parent with 0x2000 (set on anchors with href) gives the element 0x1000; img then skips
      // its own 0x3000 marking below.
      if ((parentStyle & 0x2000) == 0x2000) {
        inherited |= 0x1000;
      }

      // Inherit text flags from the parent and apply the stylesheet on top.
      int flags = 0 | parentStyle & 0x13ff;
      // The parent's style masked with 0x13FF keeps decoration, italic, bold, size, alignment,
      // 0x100, 0x200 and 0x1000, and drops layout bits such as 0x400, 0x4000 and 0x8000.
      int cachedSize = -1;
      int cachedStyle = -1;
      int cachedWeight = -1;
      int cachedAlign = -1;
      int cachedDecoration = -1;
      // The per-tag cache is used only for elements without id and class, because those attributes
      // can select different rules for the same tag.
      boolean useCache = id == null && clz == null;
      if (useCache) {
        cachedSize = findCachedStyle(styleCache, name, "font-size");
        cachedStyle = findCachedStyle(styleCache, name, "font-style");
        cachedWeight = findCachedStyle(styleCache, name, "font-weight");
        cachedAlign = findCachedStyle(styleCache, name, "text-align");
        cachedDecoration = findCachedStyle(styleCache, name, "text-decoration");
      }
      String sizeValue = null;
      // Each property is looked up in the page stylesheet and then in the default sheet, but only
      // when the cache had no value; a cache hit leaves the string null and the cached number is
      // used below.
      if ((!useCache || cachedSize < 0)
          && (sizeValue = Palette.lookupStyle(encing, name, id, clz, "font-size")) == null) {
        sizeValue = Palette.lookupStyle(data, name, id, clz, "font-size");
      }
      String italicValue = null;
      if ((!useCache || cachedStyle < 0)
          && (italicValue = Palette.lookupStyle(encing, name, id, clz, "font-style")) == null) {
        italicValue = Palette.lookupStyle(data, name, id, clz, "font-style");
      }
      String weightValue = null;
      if ((!useCache || cachedWeight < 0)
          && (weightValue = Palette.lookupStyle(encing, name, id, clz, "font-weight")) == null) {
        weightValue = Palette.lookupStyle(data, name, id, clz, "font-weight");
      }
      String alignValue = null;
      if (!useCache || cachedAlign < 0) {
        // Alignment also accepts an "align" property in the page stylesheet before falling back to
        // the default sheet's text-align.
        if ((alignValue = Palette.lookupStyle(encing, name, id, clz, "text-align")) == null) {
          alignValue = Palette.lookupStyle(encing, name, id, clz, "align");
        }
        if (alignValue == null) {
          alignValue = Palette.lookupStyle(data, name, id, clz, "text-align");
        }
      }
      String decorValue = null;
      if ((!useCache || cachedDecoration < 0)
          && (decorValue = Palette.lookupStyle(encing, name, id, clz, "text-decoration")) == null) {
        decorValue = Palette.lookupStyle(data, name, id, clz, "text-decoration");
      }
      // A found value replaces the inherited field even when it parses to 0, so font-size medium
      // or font-weight normal clears an inherited size or bold. Example: parent flags 0x28 (large,
      // bold) with font-weight normal give 0x20.
      if (sizeValue != null) {
        int value = parseFontSize(sizeValue);
        if (useCache) {
          storeCachedStyle(styleCache, name, "font-size", value);
        }
        flags = flags & ~0x30 | value;
      } else if (cachedSize >= 0) {
        flags = flags & ~0x30 | cachedSize;
      }
      if (italicValue != null) {
        int value = parseFontStyle(italicValue);
        if (useCache) {
          storeCachedStyle(styleCache, name, "font-style", value);
        }
        flags = flags & ~4 | value;
      } else if (cachedStyle >= 0) {
        flags = flags & ~4 | cachedStyle;
      }
      if (weightValue != null) {
        int value = parseFontWeight(weightValue);
        if (useCache) {
          storeCachedStyle(styleCache, name, "font-weight", value);
        }
        flags = flags & ~8 | value;
      } else if (cachedWeight >= 0) {
        flags = flags & ~8 | cachedWeight;
      }
      if (alignValue != null) {
        int value = parseTextAlign(alignValue);
        if (useCache) {
          storeCachedStyle(styleCache, name, "text-align", value);
        }
        flags = flags & ~0xc0 | value;
      } else if (cachedAlign >= 0) {
        flags = flags & ~0xc0 | cachedAlign;
      }
      if (decorValue != null) {
        int value = parseTextDecoration(decorValue);
        if (useCache) {
          storeCachedStyle(styleCache, name, "text-decoration", value);
        }
        flags = flags & ~3 | value;
      } else if (cachedDecoration >= 0) {
        flags = flags & ~3 | cachedDecoration;
      }
      // Bits carried in inherited, such as 0x1000, are kept and the stylesheet flags are OR-ed on
      // top; an align attribute on the element wins over both.
      int style = inherited | flags;
      if (alignAttr != null) {
        style = style & ~0xc0 | parseTextAlign(alignAttr);
      }

      // Previous box; for inline containers their last child.
      int width = 0;
      int prev;
      int last;
      // prev is the previous sibling record; for an inline container the search continues to its
      // last descendant, whose box shows where the inline content ended.
      if ((prev = BinaryTreeUtil.findPreviousSibling(nodes, record, 8)) > 0
          && (BinaryCodec.readIntBigEndian(nodes, prev + 16) & 0x4000) == 0x4000
          && (last = BinaryTreeUtil.getLastDescendantOffset(nodes, prev, 4)) > 0) {
        prev = last;
      }
      int prevX = 0;
      int prevWidth = 0;
      int prevY = 0;
      int prevHeight = 0;
      if (prev > 0) {
        prevX = BinaryCodec.readInt(nodes, prev + 22);
        prevY = BinaryCodec.readInt(nodes, prev + 26);
        prevWidth = BinaryCodec.readInt(nodes, prev + 30);
        prevHeight = BinaryCodec.readInt(nodes, prev + 34);
      }
      int x;
      // Inside a table (0x8000) each child starts at the table's x, one below the other. Elsewhere
      // a box follows the previous one on the same line, or starts at the parent's corner when it
      // is the first child.
      if (parentTable) {
        x = parentX;
      } else if (prev <= 0) {
        x = parentX;
      } else {
        x = prevX + prevWidth;
      }
      // Children of li and dd records (0x100) are indented by 16 pixels; the bit is cleared from
      // this record so its own children are not indented again.
      if ((parentStyle & 0x100) == 0x100) {
        // Indent list items.
        x += 16;
        style &= ~0x100;
      }
      int y;
      if (prev <= 0) {
        y = parentY;
      } else if (parentTable) {
        y = prevY + prevHeight;
      } else {
        y = prevY;
      }
      // Children of a table take its full width; the others start at width 0 and are sized by
      // their branch below.
      if (parentTable) {
        width = parentWidth;
      }
      writeBox(nodes, record, elementOffset, style, x, y, width, 0);

      // Horizontal extent available to the line.
      int lineStart = parentX;
      // Lines span the parent when the parent is a table or has 0x400; otherwise the nearest such
      // ancestor above the parent sets the line edges. Without one, container is -1 and the
      // element is dropped in the final else branch.
      int lineEnd = parentX + parentWidth;
      int container = parent;
      int containerWidth = parentWidth;
      if (!parentTable && (parentStyle & 0x400) != 0x400) {
        container = findFloatAncestor(nodes, parent);
        containerWidth = BinaryCodec.readInt(nodes, container + 30);
        lineEnd = (lineStart = BinaryCodec.readInt(nodes, container + 22)) + containerWidth;
      }
      if (container >= 0) {
        // Lines inside a table cell start at the cell.
        int indent = lineStart;
        // Walking from the parent up to the container, the nearest td record (0x800) moves the
        // line start right to its x, so wrapped lines stay inside the cell.
        for (int anc = parent; anc >= container; anc = BinaryTreeUtil.getPreviousOffset(nodes, anc, 8)) {
          if ((BinaryCodec.readIntBigEndian(nodes, anc + 16) & 0x800) == 0x800) {
            indent = BinaryCodec.readInt(nodes, anc + 22);
            break;
          }
        }
        if (indent > lineStart) {
          lineStart = indent;
        }

        // Wrap to a new line if the previous box filled the line.
        boolean wrapped = false;
        // Wrapping applies once x has reached the line end: the box moves below the previous box,
        // to the line start or right of a box still beside that row. Example: prevY 20, prevHeight
        // 14 and spacing 2 give y 36.
        if (!parentTable && x >= lineEnd && prev >= 0) {
          wrapped = true;
          y = prevY + prevHeight + cellSpacing;
          int beside;
          if ((beside = findElementAt(nodes, record, x, y, 0)) < 0) {
            x = lineStart;
          } else {
            int bX = BinaryCodec.readInt(nodes, beside + 22);
            int bY = BinaryCodec.readInt(nodes, beside + 26);
            int bWidth = BinaryCodec.readInt(nodes, beside + 30);
            if (bY + BinaryCodec.readInt(nodes, beside + 34) <= y + prevHeight) {
              x = lineStart;
            } else {
              x = bX + bWidth + cellPadding;
            }
          }
          BinaryCodec.putInt(nodes, record + 22, x);
          BinaryCodec.putInt(nodes, record + 26, y);
        }
        boolean shifted = false;
        // A box directly right of another gets cellPadding of extra space, but not the record
        // written directly after its 42-byte parent record; td undoes this shift below.
        if (findElementAt(nodes, record, x, y, 0) >= 0 && record > parent + 42) {
          shifted = true;
          x += cellPadding;
          BinaryCodec.putInt(nodes, record + 22, x);
        }
        Font font = fontFor(style);
        int fontH;
        // fontHeight returns the tallest height seen for this style combination, and adding
        // cellSpacing gives the line height. Example: height 13 gives lineHeight 15.
        int lineHeight = (fontH = fontHeight(style)) + cellSpacing;

        // Lookup colors specified inline.
        int inlineBack = -1;
        int inlineFore = -1;
        String inlineStyle;
        // Same precedence of inline colors as in step 4 of layoutElements.
        if ((inlineStyle = ByteXmlDocument.getChildValue(doc, elementOffset, "style", false)) != null) {
          String inlineBgColor;
          if ((inlineBgColor = Palette.styleValue(inlineStyle, "background-color")) == null) {
            inlineBgColor = Palette.styleValue(inlineStyle, "bgcolor");
          }
          if (inlineBgColor != null) {
            inlineBack = parseColor(inlineBgColor);
          }
          String inlineFgColor;
          if ((inlineFgColor = Palette.styleValue(inlineStyle, "color")) == null) {
            inlineFgColor = Palette.styleValue(inlineStyle, "font-color");
          }
          if (inlineFgColor != null) {
            inlineFore = parseColor(inlineFgColor);
          }
        }
        if (inlineBack < 0) {
          inlineBack = parseColor(ByteXmlDocument.getChildValue(doc, elementOffset, "bgcolor", false));
        }
        if (inlineFore < 0) {
          inlineFore = parseColor(ByteXmlDocument.getChildValue(doc, elementOffset, "color", false));
        }
        // The parent's colors are the fallback when neither inline values nor the stylesheet give
        // one, so colors pass down the tree.
        int parentBack = nodes[parent + 20] & 0xff;
        int parentFore = nodes[parent + 21] & 0xff;
        int back;
        if (inlineBack >= 0) {
          back = Palette.paletteColor(inlineBack);
        } else {
          // Passing styleCache lets later elements of the same tag without id and class skip the
          // stylesheet lookups.
          back = resolveBackground(parentBack, encing, styleCache, name, id, clz);
        }
        int fore;
        if (inlineFore >= 0) {
          fore = Palette.paletteColor(inlineFore);
        } else {
          fore = resolveColor(parentFore, encing, styleCache, name, id, clz);
        }
        BinaryCodec.putByte(nodes, record + 20, back);
        BinaryCodec.putByte(nodes, record + 21, fore);

        // sized marks the boxes whose width the final check below compares with the room left on
        // the line.
        boolean sized = false;
        if ("txt".equals(name)) {
          // Break the text into line records.
          int text = ByteXmlDocument.findChild(doc, elementOffset, "", false);
          // The text is the child found under the empty name; its characters are read by index
          // through BinaryCodec.
          int textLength = BinaryCodec.readCharCount(doc, text);
          int index = 0;
          int cursor = x;
          int space = -1;
          // First line: characters are added from x until the next one would pass lineEnd, and
          // space remembers the last blank seen. Example: x 100, lineEnd 200 and characters 6
          // wide: 16 fit (cursor 196) and the 17th would end at 202.
          for (; index < textLength; index++) {
            char c;
            if ((c = BinaryCodec.readCharAt(doc, text, index)) == ' ') {
              space = index;
            }
            int charWidth = font.charWidth(c);
            if (cursor + charWidth > lineEnd) {
              break;
            }
            cursor += charWidth;
          }
          // Move a short word cut at the line end to the next line.
          char ch;
          int tail;
          // A word cut at the line end moves whole to the next line when its cut part is 2 to 7
          // characters long and the next character is not a blank and is at most 'z'. Example: a
          // break at index 20 with the last blank at 16 gives tail 4, so the line ends after the
          // blank and the next one starts at 17.
          if (index < textLength && (ch = BinaryCodec.readCharAt(doc, text, index)) != ' ' && ch <= 'z' && space >= 0
              && (tail = index - space) > 1 && tail < 8) {
            index = space + 1;
          }
          // The first record covers characters 0 up to index and is one line high.
          BinaryCodec.putIntMasked(nodes, record + 16, style);
          BinaryCodec.putInt(nodes, record + 30, cursor - x);
          BinaryCodec.putInt(nodes, record + 34, lineHeight);
          BinaryCodec.putInt(nodes, record + 38, 0);
          BinaryCodec.putInt(nodes, record + 42, index);
          lines: {
            if (index < textLength) {
              // When text remains, a box left of the start position decides where the following
              // lines go.
              int beside = findElementAt(nodes, record, x, y, 0);
              int bX = 0;
              int bY = 0;
              int bHeight = 0;
              if (beside > 0) {
                bX = BinaryCodec.readInt(nodes, beside + 22);
                bY = BinaryCodec.readInt(nodes, beside + 26);
                bHeight = BinaryCodec.readInt(nodes, beside + 34);
              }
              int lineX;
              if (index == 0) {
                // With nothing on the first line and no box beside, the whole element is dropped
                // and the parent's child count undone.
                if (beside <= 0) {
                  nr.parentIndex = 2;
                  nr.depth -= recordSize;
                  childCount--;
                  BinaryCodec.putInt(nodes, parent + 4, childCount);
                  return;
                }
                // Nothing fits beside the box: skip below it.
                BinaryCodec.putInt(nodes, record + 30, lineEnd - x);
                // Example: y 100, a box beside from y 90 with height 50 and lineHeight 15 give
                // skip 40, so this empty record is 40 high and the text continues at y 140 from
                // the box's x.
                int skip;
                if ((skip = bY + bHeight - y) < lineHeight) {
                  skip = lineHeight;
                }
                BinaryCodec.putInt(nodes, record + 34, skip);
                x = bX;
                lineX = bX;
                y += skip;
                if ((beside = findElementAt(nodes, record, x, y, 0)) > 0) {
                  bX = BinaryCodec.readInt(nodes, beside + 22);
                  bY = BinaryCodec.readInt(nodes, beside + 26);
                  bHeight = BinaryCodec.readInt(nodes, beside + 34);
                } else {
                  x = lineStart;
                  lineX = lineStart;
                }
              } else {
                // After a full first line the next line is one lineHeight lower: it stays at x
                // while still beside the box, moves right of a lower box beside, or returns to
                // lineStart.
                y += lineHeight;
                if (beside <= 0) {
                  x = lineStart;
                  lineX = lineStart;
                } else if (y >= bY + bHeight) {
                  if ((beside = findElementAt(nodes, record, x, y, 0)) > 0) {
                    bX = BinaryCodec.readInt(nodes, beside + 22);
                    bY = BinaryCodec.readInt(nodes, beside + 26);
                    int bWidth = BinaryCodec.readInt(nodes, beside + 30);
                    bHeight = BinaryCodec.readInt(nodes, beside + 34);
                    lineX = x = bX + bWidth;
                  } else {
                    x = lineStart;
                    lineX = lineStart;
                  }
                } else {
                  lineX = x;
                }
              }
              // Lines beside other boxes.
              int line = record;
              // While a box stands beside, each line starts at x. Once a line's middle reaches the
              // box's bottom, the line moves to that bottom at the box's x and the search repeats
              // from that box. Example: lineHeight 14, box bottom 120 and y 124: 124 + 7 >= 120,
              // so y becomes 120.
              while (beside > 0) {
                if (y + lineHeight / 2 >= bY + bHeight) {
                  x = bX;
                  lineX = bX;
                  y = bY + bHeight;
                  if ((beside = findElementAt(nodes, beside, x, y, 0)) > 0) {
                    bX = BinaryCodec.readInt(nodes, beside + 22);
                    bY = BinaryCodec.readInt(nodes, beside + 26);
                    bHeight = BinaryCodec.readInt(nodes, beside + 34);
                    continue;
                  }
                  x = lineStart;
                  lineX = lineStart;
                  continue;
                }
                // Each further line gets its own 50-byte record right after the previous one, with
                // the same element offset, parent and colors, and increments the parent's child
                // count.
                if ((line += recordSize) + recordSize >= nodes.length) {
                  if ((nodes = BinaryCodec.resizeBytes(nodes, line, recordSize, growBy)) == null) {
                    return;
                  }
                  page.nodes = nodes;
                }
                BinaryCodec.putInt(nodes, line, recordSize);
                BinaryCodec.putInt(nodes, line + 8, line - parent);
                BinaryCodec.putInt(nodes, line + recordSize - 4, recordSize);
                nr.depth += recordSize;
                childCount++;
                BinaryCodec.putInt(nodes, parent + 4, childCount);
                writeBox(nodes, line, elementOffset, style, x, y, 0, lineHeight);
                BinaryCodec.putByte(nodes, line + 20, back);
                BinaryCodec.putByte(nodes, line + 21, fore);
                // start at 38 and the count at 42 let applyTextMarker map each line record to its
                // slice of the text.
                int start = index;
                BinaryCodec.putInt(nodes, line + 38, start);
                space = -1;
                for (; index < textLength; index++) {
                  char c;
                  if ((c = BinaryCodec.readCharAt(doc, text, index)) == ' ') {
                    space = index;
                  }
                  int charWidth = font.charWidth(c);
                  if (lineX + charWidth > lineEnd) {
                    break;
                  }
                  lineX += charWidth;
                }
                char next;
                int nextTail;
                if (index < textLength && (next = BinaryCodec.readCharAt(doc, text, index)) != ' ' && next <= 'z'
                    && space >= 0 && (nextTail = index - space) > 1 && nextTail < 8) {
                  index = space + 1;
                }
                BinaryCodec.putInt(nodes, line + 30, lineX - x);
                BinaryCodec.putInt(nodes, line + 42, index - start);
                // break lines leaves both line loops once the text is used up.
                if (index >= textLength) {
                  break lines;
                }
                lineX = x;
                y += lineHeight;
              }
              // Remaining lines.
              while (true) {
                // Same step as above, without the checks for boxes beside; every line starts at x.
                if ((line += recordSize) + recordSize >= nodes.length) {
                  if ((nodes = BinaryCodec.resizeBytes(nodes, line, recordSize, growBy)) == null) {
                    return;
                  }
                  page.nodes = nodes;
                }
                BinaryCodec.putInt(nodes, line, recordSize);
                BinaryCodec.putInt(nodes, line + 8, line - parent);
                BinaryCodec.putInt(nodes, line + recordSize - 4, recordSize);
                nr.depth += recordSize;
                childCount++;
                BinaryCodec.putInt(nodes, parent + 4, childCount);
                writeBox(nodes, line, elementOffset, style, x, y, 0, lineHeight);
                BinaryCodec.putByte(nodes, line + 20, back);
                BinaryCodec.putByte(nodes, line + 21, fore);
                int start = index;
                BinaryCodec.putInt(nodes, line + 38, start);
                space = -1;
                for (; index < textLength; index++) {
                  char c;
                  if ((c = BinaryCodec.readCharAt(doc, text, index)) == ' ') {
                    space = index;
                  }
                  int charWidth = font.charWidth(c);
                  if (lineX + charWidth > lineEnd) {
                    break;
                  }
                  lineX += charWidth;
                }
                char next;
                int nextTail;
                if (index < textLength && (next = BinaryCodec.readCharAt(doc, text, index)) != ' ' && next <= 'z'
                    && space >= 0 && (nextTail = index - space) > 1 && nextTail < 8) {
                  index = space + 1;
                }
                BinaryCodec.putInt(nodes, line + 30, lineX - x);
                BinaryCodec.putInt(nodes, line + 42, index - start);
                // A line that took no characters, because a single one is wider than the line,
                // ends the loop so it cannot run forever.
                if (index == start || index >= textLength) {
                  break;
                }
                lineX = x;
                y += lineHeight;
              }
            }
          }
        } else if (!"a".equals(name) && !"anchor".equals(name)) {
          if ("br".equals(name)) {
            // 0x10000 marks the line break for the re-flow in step 5 of layoutElements.
            BinaryCodec.putIntMasked(nodes, record + 16, style | 0x10000);
            // A br inside a line fills the rest of it and is as tall as the taller of a line and
            // the previous box, so the next box starts at lineEnd and wraps. At the line start
            // outside tables the br moves below all boxes beside instead.
            if (x > lineStart) {
              // Fill the rest of the line.
              width = lineEnd - x;
              int h;
              if (lineHeight > prevHeight) {
                h = lineHeight;
              } else {
                h = prevHeight;
              }
              BinaryCodec.putInt(nodes, record + 30, width);
              BinaryCodec.putInt(nodes, record + 34, h);
            } else if (!parentTable) {
              // Move below the boxes beside.
              int below = findElementAt(nodes, record, x, y, 0);
              // Each findElementAt call resumes from the box just found, so all boxes left of x at
              // that height are visited and bottom becomes the lowest of their bottoms.
              int bottom = y;
              for (; below > 0; below = findElementAt(nodes, below, x, y, 0)) {
                int b;
                if ((b = BinaryCodec.readInt(nodes, below + 26) + BinaryCodec.readInt(nodes, below + 34)) > bottom) {
                  bottom = b;
                }
              }
              x = lineStart;
              y = bottom;
              BinaryCodec.putInt(nodes, record + 22, x);
              BinaryCodec.putInt(nodes, record + 26, y);
            }
          } else if (!"div".equals(name) && !"p".equals(name) && !"ol".equals(name) && !"ul".equals(name)
              && !"dl".equals(name) && !"li".equals(name) && !"dt".equals(name) && !"dd".equals(name)
              && (name.length() != 2 || name.charAt(0) != 'h' || !Character.isDigit(name.charAt(1)))) {
            if ("img".equals(name)) {
              String focus = ByteXmlDocument.getChildValue(doc, elementOffset, "focus", false);
              // Images get 0x3000 unless their focus attribute is "false" or "no" or the style
              // already carries 0x1000 from an enclosing link.
              if (!"false".equals(focus) && !"no".equals(focus) && (style & 0x1000) != 0x1000) {
                BinaryCodec.putIntMasked(nodes, record + 16, 0x3000 | style);
              }
              sized = true;
              int sz;
              // imageSize gives the known image size, else the width and height attributes, else
              // the extent of the alt text.
              width = (sz = imageSize(doc, elementOffset, font, page.attributes)) >> 16 & 0xffff;
              int h = sz & 0xffff;
              BinaryCodec.putInt(nodes, record + 30, width);
              BinaryCodec.putInt(nodes, record + 34, h);
            } else if ("hr".equals(name)) {
              // hr takes the whole container width and one line height; outside tables and unless
              // it just wrapped, it first moves below the boxes beside.
              if (!wrapped && !parentTable) {
                // Move below the boxes beside.
                int below = findElementAt(nodes, record, x, y, 0);
                int bottom = y;
                for (; below > 0; below = findElementAt(nodes, below, x, y, 0)) {
                  int b;
                  if ((b = BinaryCodec.readInt(nodes, below + 26) + BinaryCodec.readInt(nodes, below + 34)) > bottom) {
                    bottom = b;
                  }
                }
                x = lineStart;
                y = bottom;
                BinaryCodec.putInt(nodes, record + 22, x);
                BinaryCodec.putInt(nodes, record + 26, y);
              }
              width = containerWidth;
              int h = lineHeight;
              BinaryCodec.putInt(nodes, record + 30, width);
              BinaryCodec.putInt(nodes, record + 34, h);
            } else if (!"card".equals(name) && !"body".equals(name)) {
              if ("table".equals(name)) {
                // Tables get 0x8000 and, with a border-style other than none, 0x200, which
                // children also inherit through the 0x13FF mask.
                int tableStyle = 0x8000 | style;
                String border;
                if ((border = Palette.lookupStyle(encing, name, id, clz, "border-style")) != null
                    && !border.equals("none")) {
                  tableStyle = 0x200 | tableStyle;
                }
                BinaryCodec.putIntMasked(nodes, record + 16, tableStyle);
                String attrWidth = ByteXmlDocument.getChildValue(doc, elementOffset, "width", false);
                String cssWidth = Palette.lookupStyle(encing, name, id, clz, "width");
                // The width comes from CSS width, then from the width attribute, with percentages
                // taken of the line, else from the room right of x. Example: "50%" on a line from
                // 0 to 240 gives 120.
                int avail = lineEnd - lineStart;
                int w;
                if ((w = parseLength(cssWidth, avail)) <= 0) {
                  w = parseLength(attrWidth, avail);
                }
                if (w <= 0) {
                  w = lineEnd - x;
                }
                width = w;
                BinaryCodec.putInt(nodes, record + 30, width);
                sized = true;
              } else if ("tr".equals(name)) {
                // Rows get 0x400 and the container width, so children of a row take the row's
                // edges as their line edges.
                BinaryCodec.putIntMasked(nodes, record + 16, style | 0x400);
                width = containerWidth;
                BinaryCodec.putInt(nodes, record + 30, width);
                String rowHeight;
                if ((rowHeight = Palette.lookupStyle(encing, name, id, clz, "height")) == null) {
                  rowHeight = ByteXmlDocument.getChildValue(doc, elementOffset, "height", false);
                }
                int h;
                // A percentage height is taken of lineHeight; a missing or unusable height leaves
                // the height at 0, to be grown by the children.
                if (rowHeight != null && (h = parseLength(rowHeight, lineHeight)) > 0) {
                  BinaryCodec.putInt(nodes, record + 34, h);
                }
                sized = true;
              } else if ("td".equals(name)) {
                int cellStyle = style | 0x800;
                String border;
                if ((border = Palette.lookupStyle(encing, name, id, clz, "border-style")) != null
                    && !border.equals("none")) {
                  cellStyle = 0x200 | cellStyle;
                }
                BinaryCodec.putIntMasked(nodes, record + 16, cellStyle);
                // A cell does not keep the padding shift added above for boxes right of another
                // box.
                if (shifted) {
                  x -= cellPadding;
                  BinaryCodec.putInt(nodes, record + 22, x);
                }
                String attrWidth = ByteXmlDocument.getChildValue(doc, elementOffset, "width", false);
                String cssWidth = Palette.lookupStyle(encing, name, id, clz, "width");
                int avail = containerWidth;
                int w;
                if ((w = parseLength(cssWidth, avail)) <= 0) {
                  w = parseLength(attrWidth, avail);
                }
                // Without a width the cell shares the container evenly by the columns attribute of
                // the nearest table element in the document. Example: container 240 and columns 3
                // give 80.
                if (w <= 0) {
                  // Split the row evenly by the column count of the table.
                  int table = -1;
                  for (int anc = BinaryTreeUtil.getPreviousOffset(doc, elementOffset, 8); anc >= 0; anc = BinaryTreeUtil
                      .getPreviousOffset(doc, anc, 8)) {
                    if ("table".equals(ByteXmlDocument.readNode(doc, anc, (String[][]) null))) {
                      table = anc;
                      break;
                    }
                  }
                  int columns;
                  if (table > 0 && (columns = ByteXmlDocument.getChildInt(doc, table, "columns", false, -1)) > 0) {
                    w = avail / columns;
                  }
                }
                // Only a cell with a width gets 0x400, and its children then take its edges as
                // line edges.
                if (w > 0) {
                  BinaryCodec.putIntMasked(nodes, record + 16, cellStyle | 0x400);
                  BinaryCodec.putInt(nodes, record + 30, w);
                }
                sized = true;
              } else if ("input".equals(name)) {
                String type = ByteXmlDocument.getChildValue(doc, elementOffset, "type", false);
                // Hidden inputs are dropped: the space is returned and the parent's child count
                // undone.
                if ("hidden".equals(type)) {
                  nr.parentIndex = 2;
                  nr.depth -= recordSize;
                  childCount--;
                  BinaryCodec.putInt(nodes, parent + 4, childCount);
                  return;
                }
                BinaryCodec.putIntMasked(nodes, record + 16, 0x3000 | style);
                // charWidth is the width of one fixed reference character of the font, the unit
                // for size and for checkbox and radio boxes.
                int charWidth = font.charWidth('\u56fd');
                int w = 0;
                int h = lineHeight;
                // Text-like inputs take size times charWidth, overridden by the width attribute
                // and then by CSS width even if those fail to parse; a value of 3 or more
                // characters sets the width when none is left. A missing width takes a third of
                // the container, and any width is capped at it. Example: size 10, charWidth 12,
                // container 100: 120 is capped to 100.
                if (!"checkbox".equals(type) && !"radio".equals(type)) {
                  String sizeAttr = ByteXmlDocument.getChildValue(doc, elementOffset, "size", false);
                  try {
                    w = Integer.parseInt(sizeAttr) * charWidth;
                  } catch (Exception ex) {}
                  String cssWidth = Palette.lookupStyle(encing, name, id, clz, "width");
                  String attrWidth = ByteXmlDocument.getChildValue(doc, elementOffset, "width", false);
                  int avail = containerWidth;
                  if (attrWidth != null) {
                    w = parseLength(attrWidth, avail);
                  }
                  if (cssWidth != null) {
                    w = parseLength(cssWidth, avail);
                  }
                  String value = ByteXmlDocument.getChildValue(doc, elementOffset, "value", false);
                  if (w <= 0 && value != null && value.length() >= 3) {
                    w = font.stringWidth(value) + 4;
                  }
                  if (w <= 0) {
                    w = avail / 3;
                  } else if (w > avail) {
                    w = avail;
                  }
                } else {
                  w = charWidth;
                }
                width = w;
                BinaryCodec.putInt(nodes, record + 30, width);
                BinaryCodec.putInt(nodes, record + 34, h);
                sized = true;
              } else if ("textarea".equals(name)) {
                // Textareas and selects get 0x80003000, and status 1 keeps their children out of
                // the layout.
                BinaryCodec.putIntMasked(nodes, record + 16, 0x80003000 | style);
                int charWidth = font.charWidth('\u56fd');
                // Rows default to 2 and are capped at 10. A missing cols gives a negative width,
                // which, like a too wide one, falls back to the container width less half a
                // character. Example: fontH 13 and rows 4 give height 52.
                int cols = ByteXmlDocument.getChildInt(doc, elementOffset, "cols", false, -1);
                int rows;
                if ((rows = ByteXmlDocument.getChildInt(doc, elementOffset, "rows", false, -1)) <= 0) {
                  rows = 2;
                }
                if (rows > 10) {
                  rows = 10;
                }
                int w = charWidth * cols;
                int h = fontH * rows;
                if (w < charWidth || w > containerWidth) {
                  w = containerWidth - charWidth / 2;
                }
                BinaryCodec.putInt(nodes, record + 30, w);
                BinaryCodec.putInt(nodes, record + 34, h);
                width = w;
                sized = true;
                nr.parentIndex = 1;
              } else if ("select".equals(name)) {
                // Selects default to five line heights wide; a width attribute and then CSS width
                // override that when they parse to 0 or more.
                width = lineHeight * 5;
                String cssWidth = Palette.lookupStyle(encing, name, id, clz, "width");
                String attrWidth = ByteXmlDocument.getChildValue(doc, elementOffset, "width", false);
                int avail = containerWidth;
                int w;
                // A width that cannot be parsed keeps the one before it.
                if (attrWidth != null && (w = parseLength(attrWidth, avail)) >= 0) {
                  width = w;
                }
                if (cssWidth != null && (w = parseLength(cssWidth, avail)) >= 0) {
                  width = w;
                }
                BinaryCodec.putInt(nodes, record + 30, width);
                BinaryCodec.putInt(nodes, record + 34, lineHeight);
                BinaryCodec.putIntMasked(nodes, record + 16, 0x80003000 | style);
                sized = true;
                nr.parentIndex = 1;
              } else if (!"b".equals(name) && !"strong".equals(name)) {
                // Inline tags only change flags: big and small set the size field to 32 and 16, i
                // adds italic, b and strong add bold, and all of them get 0x4000; other unknown
                // tags keep the flags from writeBox.
                if ("big".equals(name)) {
                  BinaryCodec.putIntMasked(nodes, record + 16, style & ~0x30 | 0x20 | 0x4000);
                } else if ("small".equals(name)) {
                  BinaryCodec.putIntMasked(nodes, record + 16, style & ~0x30 | 0x10 | 0x4000);
                } else if ("i".equals(name)) {
                  BinaryCodec.putIntMasked(nodes, record + 16, style | 4 | 0x4000);
                } else if ("font".equals(name) || "span".equals(name)) {
                  BinaryCodec.putIntMasked(nodes, record + 16, style | 0x4000);
                }
              } else {
                BinaryCodec.putIntMasked(nodes, record + 16, style | 8 | 0x4000);
              }
            } else {
              // Card and body span the view.
              BinaryCodec.putIntMasked(nodes, record + 16, 0x400 | style);
              // card and body restart at the page origin with the full view width, whatever
              // position was computed before.
              BinaryCodec.putInt(nodes, record + 22, 0);
              BinaryCodec.putInt(nodes, record + 26, 0);
              BinaryCodec.putInt(nodes, record + 30, viewWidth);
            }
          } else {
            // Block elements start below the boxes beside.
            if (!parentTable) {
              // Block elements outside tables start at the line start, below the lowest box beside
              // their position.
              int below = findElementAt(nodes, record, x, y, 0);
              int bottom = y;
              for (; below > 0; below = findElementAt(nodes, below, x, y, 0)) {
                int b;
                if ((b = BinaryCodec.readInt(nodes, below + 26) + BinaryCodec.readInt(nodes, below + 34)) > bottom) {
                  bottom = b;
                }
              }
              x = lineStart;
              y = bottom;
              BinaryCodec.putInt(nodes, record + 22, x);
              BinaryCodec.putInt(nodes, record + 26, y);
            }
            // li and dd get 0x100, so their children are indented; an h followed by a digit
            // becomes bold; ol, ul and dl get 0x8000, so their children stack vertically like
            // table children.
            if (!"li".equals(name) && !"dd".equals(name)) {
              if (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
                style |= 8;
              } else if ("ol".equals(name) || "ul".equals(name) || "dl".equals(name)) {
                style |= 0x8000;
              }
            } else {
              style = 0x100 | style;
            }
            BinaryCodec.putIntMasked(nodes, record + 16, style | 0x400);
            // Blocks get 0x400 and run from x to the line end.
            BinaryCodec.putInt(nodes, record + 30, lineEnd - x);
          }
        } else {
          // Anchors; an "a" without href is plain text in the parent's color.
          int anchorStyle = style | 0x4000;
          boolean plain = false;
          // An "a" without href gets no 0x2000 and keeps the parent's text color; links and
          // "anchor" elements get 0x2000, which their children inherit as 0x1000.
          if ("a".equals(name) && ByteXmlDocument.findChild(doc, elementOffset, "href", false) < 0) {
            plain = true;
          }
          if (!plain) {
            anchorStyle |= 0x2000;
          }
          BinaryCodec.putIntMasked(nodes, record + 16, anchorStyle);
          int color;
          // A color implied by the element's document flags is written first, but the plain case
          // then overwrites it with the parent's color.
          if ((color = flagColor(BinaryCodec.readInt(doc, elementOffset + 12))) >= 0) {
            BinaryCodec.putByte(nodes, record + 21, color);
          }
          if (plain) {
            BinaryCodec.putByte(nodes, record + 21, parentFore);
          }
        }

        // Sized boxes that do not fit beside other boxes move below them.
        int below;
        // Sized boxes that start right of the line start and need more room than is left move to
        // the line start below the lowest box beside. Example: x 150, lineEnd 240, width 120 and a
        // box beside ending at y 60: the box moves to lineStart, y 60.
        if (sized && x > lineStart && lineEnd - x < width && (below = findElementAt(nodes, record, x, y, 0)) > 0) {
          int bottom = y;
          int next;
          for (; below > 0; below = next) {
            int b;
            if ((b = BinaryCodec.readInt(nodes, below + 26) + BinaryCodec.readInt(nodes, below + 34)) > bottom) {
              bottom = b;
            }
            if ((next = findElementAt(nodes, below, x, y, 0)) <= 0) {
              break;
            }
          }
          BinaryCodec.putInt(nodes, record + 22, lineStart);
          BinaryCodec.putInt(nodes, record + 26, bottom);
        }
      } else {
        // No line container was found, so the element is dropped and the parent's child count
        // undone.
        nr.parentIndex = 2;
        nr.depth -= recordSize;
        childCount--;
        BinaryCodec.putInt(nodes, parent + 4, childCount);
      }
    }
  }

  /**
   * Returns the nearest ancestor, never the start record itself, flagged 0x8000 or 0x400, whose
   * edges bound the lines of its descendants; -1 when no ancestor has either flag.
   */
  private static final int findFloatAncestor(byte[] nodes, int startIndex) {
    for (int aOffset = BinaryTreeUtil.getPreviousOffset(nodes, startIndex, 8); aOffset >= 0; aOffset = BinaryTreeUtil
        .getPreviousOffset(nodes, aOffset, 8)) {
      int aStruct = BinaryCodec.readIntBigEndian(nodes, aOffset + 16);
      if ((aStruct & 0x8000) == 0x8000 || (aStruct & 0x400) == 0x400) {
        return aOffset;
      }
    }
    return -1;
  }

  /**
   * Returns the palette color implied by the given flags, or -1.
   */
  private static final int flagColor(int flags) {
    // Maps bit 0x40 and the 0x30 field of a document element's flags to fixed palette values,
    // checking 0x40 first; -1 means the flags imply no color.
    int color = -1;
    if ((flags & 0x40) == 0x40) {
      color = 153;
    } else {
      switch (flags & 0x30) {
        case 16:
          color = 156;
          break;
        case 32:
          color = 61;
          break;
        default:
          break;
      }
    }
    return color;
  }

  /**
   * Returns width << 16 | height, each masked to 16 bits. The size comes from attrs under the src
   * value (indexes 1 and 2, the same layout readImageSize fills), else from the width and height
   * attributes, else from the alt text, with "." for a missing or empty alt. A source counts only
   * when both values are positive.
   */
  private static final int imageSize(byte[] doc, int aOffset, Font f, Hashtable attrs) {
    int minWidth = 0;
    int minHeight = 0;
    if (attrs != null) {
      String href = ByteXmlDocument.getChildValue(doc, aOffset, "src", false);
      if (href != null) {
        int[] data =  (int[])attrs.get(href);
        if (null != data) {
          minWidth = data[1];
          minHeight = data[2];
        }
      }
    }
    // Fall back to the width and height attributes.
    if (minWidth <= 0 || minHeight <= 0) {
      minWidth = ByteXmlDocument.getChildInt(doc, aOffset, "width", false, 0);
      minHeight = ByteXmlDocument.getChildInt(doc, aOffset, "height", false, 0);
    }
    if (minWidth <= 0 || minHeight <= 0) {
      // Determine the dimensions of the image based on the alternative text exposed by
      // the alt attribute.
      String alt = ByteXmlDocument.getChildValue(doc, aOffset, "alt", false);
      if (alt == null || alt.length() == 0) {
        alt = ".";
      }
      // Example: an alt text 40 pixels wide in a 13-pixel font gives 0x0028000D.
      minWidth = f.stringWidth(alt);
      minHeight = f.getHeight();
    }
    return (minWidth & 0xFFFF) << 16 | minHeight & 0xFFFF;
  }

  /**
   * Tries a cached tag value, then background-color, background and bgcolor in the page
   * stylesheet, then background-color in the default sheet. A missing or unparseable value returns
   * backIndex, the inherited color, which is never cached.
   */
  private static final int resolveBackground(int backIndex, byte[] encing, int[] cache, String tag, String id, String clz) {
    int backStyle = backIndex;
    int offset;
    int subIdx;
    String style;
    boolean useCache = id == null && clz == null;

    // Reuse cached value determined for this style and element if any.
    if (useCache && (offset = findCachedStyle(cache, tag, "background-color")) >= 0) {
      return offset;
    }
    if ((style = Palette.lookupStyle(encing, tag, id, clz, "background-color")) == null) {
      style = Palette.lookupStyle(encing, tag, id, clz, "background");
    }
    if (style == null) {
      style = Palette.lookupStyle(encing, tag, id, clz, "bgcolor");
    }
    if (style == null) {
      style = Palette.lookupStyle(data, tag, id, clz, "background-color");
    }
    if (style != null && (subIdx = parseColor(style)) >= 0) {
      backStyle = Palette.paletteColor(subIdx);
      if (useCache) {
        // Add value for property of specified tag.
        storeCachedStyle(cache, tag, "background-color", backStyle);
      }
    }
    return backStyle;
  }

  /**
   * Same order for the text color: a cached value, then color and font-color in the page
   * stylesheet, then color in the default sheet, with forceIndex as the inherited fallback; only
   * values found in a sheet are cached per tag.
   */
  private static final int resolveColor(int forceIndex, byte[] encing, int[] cache, String tag, String id, String clz) {
    int forceStyle = forceIndex;
    int offset;
    int subIdx;
    String style;
    boolean useCache = id == null && clz == null;

    // Reuse cached value determined for this style and element if any.
    if (useCache && (offset = findCachedStyle(cache, tag, "color")) >= 0) {
      return offset;
    }
    if (null == (style = Palette.lookupStyle(encing, tag, id, clz, "color"))) {
      style = Palette.lookupStyle(encing, tag, id, clz, "font-color");
    }
    if (style == null) {
      style = Palette.lookupStyle(data, tag, id, clz, "color");
    }
    if (style != null && (subIdx = parseColor(style)) >= 0) {
      forceStyle = Palette.paletteColor(subIdx);
      if (useCache) {
        storeCachedStyle(cache, tag, "color", forceStyle);
      }
    }
    return forceStyle;
  }

  /**
   * Keywords match as substrings with "large" tested first, so "x-large" and "larger" give 32,
   * "smaller" gives 16, and "medium" or a pixel size give 0.
   */
  private static final int parseFontSize(String style) {
    if (style != null) {
      if (style.indexOf("large") >= 0) {
        return 32;
      } else if (style.indexOf("small") >= 0) {
        return 16;
      }
    }
    return 0;
  }

  /**
   * Substring match, so "bold" and "bolder" set bit 8 while numeric weights such as 700 do not.
   */
  private static final int parseFontWeight(String style) {
    return style != null && style.indexOf("bold") >= 0 ? 8 : 0;
  }

  private static final int parseFontStyle(String style) {
    return style != null && style.indexOf("italic") >= 0 ? 4 : 0;
  }

  /**
   * Decoration values share the low two bits, and only 1 changes the font in fontFor. When several
   * keywords are listed, underline wins over line-through and line-through over overline.
   */
  private static final int parseTextDecoration(String style) {
    if (style != null) {
      if (style.indexOf("underline") >= 0) {
        return 1;
      }
      if (style.indexOf("line-through") >= 0) {
        return 2;
      }
      if (style.indexOf("overline") >= 0) {
        return 3;
      }
    }
    return 0;
  }

  /**
   * Returns the value for the 0xC0 field: 64 for center, 128 for right and 0 for left or anything
   * else.
   */
  public static final int parseTextAlign(String style) {
    if (style != null) {
      if (style.indexOf("center") >= 0) {
        return 64;
      }
      if (style.indexOf("right") >= 0) {
        return 128;
      }
    }
    return 0;
  }

  /**
   * Vertical alignment uses the bits above 0xFFFF: middle gives 0x20000, bottom 0x10000, and
   * neither keyword gives both bits, 0x30000.
   */
  public static final int parseVerticalAlign(String style) {
    if (style != null) {
      if (style.indexOf("middle") >= 0) {
        return 131072;
      }
      if (style.indexOf("bottom") >= 0) {
        return 65536;
      }
    }
    return 196608;
  }

  /**
   * Writes the flags, element offset and box of a record; size, parent distance and colors are
   * written by the callers.
   */
  private static final void writeBox(byte[] nodes, int record, int offset, int flags, int x, int y, int width, int height) {
    // Save the new parameters into the sheet.
    BinaryCodec.putIntMasked(nodes, record + 16, flags);
    BinaryCodec.putInt(nodes, record + 12, offset);

    // Top left corner.
    BinaryCodec.putInt(nodes, record + 22, x);
    BinaryCodec.putInt(nodes, record + 26, y);

    // Size of element.
    BinaryCodec.putInt(nodes, record + 30, width);
    BinaryCodec.putInt(nodes, record + 34, height);
  }

  /**
   * Maps record flags to a system font: a 0x30 field of 16 is small, 32 is large and anything else
   * medium; bit 8 is bold, bit 4 italic, and decoration value 1 underlined.
   */
  public static final Font fontFor(int styleFlags) {
    int size = Font.SIZE_MEDIUM;
    switch (styleFlags & 0x30) {
      case 16:
        size = Font.SIZE_SMALL;
        break;
      case 32:
        size = Font.SIZE_LARGE;
        break;
      default:
        break;
    }
    int i = 0;
    if ((styleFlags & 8) == 8) {
      i = Font.STYLE_BOLD;
    }
    if ((styleFlags & 4) == 4) {
      i |= Font.STYLE_ITALIC;
    }
    if ((styleFlags & 3) == 1) {
      i |= Font.STYLE_UNDERLINED;
    }
    return Font.getFont(Font.FACE_SYSTEM, i, size);
  }

  /**
   * Returns the largest height seen so far for the font of these flags, cached per combination of
   * size, bold and italic in heightCache. Example: flags 0x28 (large, bold) select slot 1. Values
   * with both 0x30 bits set fall to the default slot 4, shared with plain medium text.
   */
  public static final int fontHeight(int styleFlags) {
    Font f = fontFor(styleFlags);

    int ind;
    switch (styleFlags & 0x3C) {
      case 0:
        ind = 4;
        break;
      case 4:
        ind = 6;
        break;
      case 8:
        ind = 5;
        break;
      case 12:
        ind = 7;
        break;
      case 16:
        ind = 8;
        break;
      case 20:
        ind = 10;
        break;
      case 24:
        ind = 9;
        break;
      case 28:
        ind = 11;
        break;
      case 32:
        ind = 0;
        break;
      case 36:
        ind = 2;
        break;
      case 40:
        ind = 1;
        break;
      case 44:
        ind = 3;
        break;
      default:
        ind = 4;
        break;
    }

    // Check if detected height is larger than cached height and store.
    int h = f.getHeight();
    // Heights only grow in the cache, so later lines of a style are never shorter than earlier
    // ones.
    if (h > heightCache[ind]) {
      heightCache[ind] = (byte) h;
    }
    return heightCache[ind];
  }

  /**
   * Walks back over previous siblings, climbing to ancestors until a table, row or cell,
   * to find a box ending left of x that spans the given y.
   * 
   * @param startIndex Record to start from.
   * @param x          Horizontal position.
   * @param y          Vertical position.
   * @param maxY       Lowest record offset the search may climb to.
   * @return           The record found, the last positioned child of an inline container, or -1.
   */
  private static final int findElementAt(byte[] nodes, int startIndex, int x, int y, int maxY) {
    // Iterate over previous sibling, if any.
    int pOffset = BinaryTreeUtil.findPreviousSibling(nodes, startIndex, 8);
    // Previous siblings are checked first; when they run out, the walk climbs to the parent and
    // continues with the parent's previous siblings. It stops with -1 at a table, 0x400 or td
    // ancestor, or at an ancestor below maxY.
    while (true) {
      if (pOffset <= 0) {
        // Fetch parent element.
        int aOffset = BinaryTreeUtil.getPreviousOffset(nodes, startIndex, 8);
        if (aOffset < 0) {
          return -1;
        }
        if (aOffset < maxY) {
          return -1;
        }

        // Stop at tables, table rows, blocks and cells.
        int aStyle = BinaryCodec.readIntBigEndian(nodes, aOffset + 16);
        if ((aStyle & 0x8000) == 0x8000) {
          return -1;
        }
        if ((aStyle & 0x400) == 0x400) {
          return -1;
        }
        if ((aStyle & 0x800) == 0x800) {
          return -1;
        }

        // Otherwise continue from the parent.
        startIndex = aOffset;
        pOffset = BinaryTreeUtil.findPreviousSibling(nodes, aOffset, 8);
        continue;
      }

      int mX = BinaryCodec.readInt(nodes, pOffset + 22);
      int mY = BinaryCodec.readInt(nodes, pOffset + 26);
      int mWidth = BinaryCodec.readInt(nodes, pOffset + 30);
      int mBottom = mY + BinaryCodec.readInt(nodes, pOffset + 34);
      int mStyle = BinaryCodec.readIntBigEndian(nodes, pOffset + 16);

      // Inline containers use the bounds of their last positioned child.
      int inner = -1;
      if ((mStyle & 0x4000) == 0x4000 && (inner = findLastPositioned(nodes, pOffset)) > 0) {
        mX = BinaryCodec.readInt(nodes, inner + 22);
        mWidth = BinaryCodec.readInt(nodes, inner + 30);
        int iHeight = BinaryCodec.readInt(nodes, inner + 34);
        int iY;
        mBottom = (iY = BinaryCodec.readInt(nodes, inner + 26)) + iHeight;
      }

      // A match ends at or left of x and spans y, top inclusive and bottom exclusive. Example: a
      // box at x 0, width 80, y 10, height 20 matches x 100, y 25 but not y 30.
      if (mX + mWidth <= x && y >= mY && y < mBottom) {
        if (inner > 0) {
          return inner;
        }
        return pOffset;
      }
      pOffset = BinaryTreeUtil.findPreviousSibling(nodes, pOffset, 8);
    }
  }

  /**
   * Parse style definitions such as "100%" or "30px" or "20".
   * 
   * @param style String to be parsed.
   * @param ref Reference value for percentage values.
   * @return Returns an integer value obtained from the specified style definition or -1 if the definition could not be interpreted correctly.
   */
  public static final int parseLength(String style, int ref) {
    // Examples: "50%" with ref 240 gives 120, "30px" gives 30 and "20" gives 20, while "auto", ""
    // and null give -1. Negative numbers parse as given, so several callers test the result for a
    // positive value.
    if (style == null) {
      return -1;
    }

    // Parse percentages.
    int length = style.length();
    if (length == 0) {
      return -1;
    }
    if (style.charAt(length - 1) == '%') {
      try {
        return Integer.parseInt(style.substring(0, length - 1)) * ref / 100;
      } catch (Exception ex) {
        return -1;

      }
    }
    // Parse number and px suffix.
    else if (style.length() > 2 && style.charAt(length - 1) == 'x'
        && style.charAt(length - 2) == 'p') {
      try {
        return Integer.parseInt(style.substring(0, length - 2));

      } catch (Exception ex) {
        return -1;
      }
    }
    // No suffix, just number.
    else {
      try {
        return Integer.parseInt(style);

      } catch (Exception ex) {
        return -1;
      }
    }
  }

  /**
   * Interpret the specified string as a color in CSS hexadecimal #RRGGBB or #RGB notation
   * or as a color name.
   * 
   * @param src String to be interpreted.
   * @return Returns the integer obtained from interpreting the specified string or -1.
   */
  public static final int parseColor(String src) {
    // Examples: "#abc" expands to "aabbcc" and gives 0xAABBCC, "#12" parses as 0x12, and a bad hex
    // digit gives -1. Strings without "#" go to Palette.namedColor.
    if (src == null || src.length() == 0) {
      return -1;
    }

    int color = -1;
    if (src.charAt(0) == '#') {
      try {
        // Parse hexadecimal color value while expanding values of style #XYZ to #XXYYZZ.
        src = src.substring(1);
        if (src.length() == 3) {
          StringBuffer sb = new StringBuffer(6);
          for (int i = 0; i < 3; i++) {
            char c = src.charAt(i);
            sb.append(c);
            sb.append(c);
          }
          src = sb.toString();
        }

        // Try to parse hexadecimal notation.
        color = Integer.parseInt(src, 16);
      } catch (Exception ex) {
        // Keep -1 on conversion problem.
      }
    } else {
      // Resolve named color.
      color = Palette.namedColor(src);
    }
    return color;
  }

  /**
   * Finds the sheet record that belongs to the document element at the given offset.
   * 
   * @param keyOffset   Offset of the document element.
   * @param startIndex  Record to start from. Usually 0 to start from the root.
   * @return            Returns the offset of the matching record or -1.
   */
  public static final int findElementByOffset(byte[] nodes, int startIndex, int keyOffset) {
    // Iterate over all records.
    int limit = nodes.length - 4;
    // Records are scanned in sheet order by their sizes, so the first record of an element wins; a
    // zero size ends the scan.
    int i = startIndex;
    int offset = 0;
    while (i < limit && (offset = BinaryCodec.readInt(nodes, i)) > 0) {
      // Check if element offset is matching.
      int aOffset = BinaryCodec.readInt(nodes, i + 12);
      if (aOffset == keyOffset) {
        return i;
      }
      i += offset;
    }
    return -1;
  }

  /**
   * Returns the first text record (size 50) at or after index whose vertical span holds yOffset,
   * top inclusive and bottom exclusive; x is not checked, and -1 means none.
   */
  public static final int findRowAt(byte[] nodes, int index, int yOffset) {
    // Iterate over all records.
    int limit = nodes.length - 4;
    int i = index;
    int offset = 0;
    while (i < limit && (offset = BinaryCodec.readInt(nodes, i)) > 0) {
      // Only text line records are checked.
      if (offset == 50) {
        int oTop = BinaryCodec.readInt(nodes, i + 26);
        int oBottom = oTop + BinaryCodec.readInt(nodes, i + 34);
        if (yOffset >= oTop && yOffset < oBottom) {
          return i;
        }
      }
      i += offset;
    }
    return -1;
  }

  /**
   * Fills ret from image bytes: ret[0] the detected kind (1 for PNG, 2 for JPEG, 3 and 4 for two
   * other signatures), ret[1] the width, ret[2] the height and ret[3] the size in units of 1000
   * bytes, e.g. 25 for 25600 bytes. Unrecognized data leaves ret[0] to ret[2] as they were; some
   * malformed JPEG data sets width and height to -1.
   */
  public static void readImageSize(byte[] nodes, int[] ret) {
    if (null == nodes || null == ret || nodes.length < 10 || ret.length < 4) {
      return;
    }
    // Size in kBytes.
    ret[3] = nodes.length / 1000;
    
    int len = nodes.length;
    int pos;
    int offset;
    if (nodes[0] == (byte) 0x89 && nodes[1] == 0x50 && nodes[2] == 0x4e && nodes[3] == 0x47) {
      // Examine chunks.
      pos = 8;
      // Each chunk starts with a 4-byte big-endian length; a length beyond the remaining data
      // stops the search without a result.
      while (pos + 16 <= len) {
        // Obtain size of next chunk.
        offset = (nodes[pos] & 0xff) << 24 | (nodes[pos + 1] & 0xff) << 16
            | (nodes[pos + 2] & 0xff) << 8 | nodes[pos + 3] & 0xff;
        if (offset < 0 || offset > len - pos) {
          return;
        }

        // Check if the IHDR chunk is next.
        pos = pos + 4;
        // Width and height follow the type as big-endian 32-bit ints. Example: bytes 00 00 01 40
        // give width 320.
        if (nodes[pos] == 0x49 && nodes[pos + 1] == 0x48 && nodes[pos + 2] == 0x44
            && nodes[pos + 3] == 0x52) {
          // Read width and height from the header.
          pos = pos + 4;
          ret[0] = 1;
          ret[1] = (nodes[pos] & 0xff) << 24 | (nodes[pos + 1] & 0xff) << 16
              | (nodes[pos + 2] & 0xff) << 8 | nodes[pos + 3] & 0xff;
          pos = pos + 4;
          ret[2] = (nodes[pos] & 0xff) << 24 | (nodes[pos + 1] & 0xff) << 16
              | (nodes[pos + 2] & 0xff) << 8 | nodes[pos + 3] & 0xff;
          return;
        } else {
          // Next chunk.
          pos += offset;
        }
      }
    }
    else if (nodes[0] == (byte) 0xff && nodes[1] == (byte) 0xd8) {
      // Skip start-of-image marker.
      pos = 2;

      // Obtain next marker.
      offset = (nodes[pos++] & 0xff) << 8 | nodes[pos++] & 0xff;

      // Examine all markers up to the SOF0 (baseline) or SOF2 (progressive) marker holding the
      // image dimensions.
      while (pos < len && offset != 0xFFC0 && offset != 0xFFC2) {
        // Markers other than SOF0 and SOF2 are skipped by their length field, and the loop also
        // stops at the end of the data.
        switch (offset) {
          case 0xFFCC:
            // Unsupported marker.
            ret[2] = ret[1] = -1;
            return;
          case 0xFFDD:
            if (pos + 2 > len) {
              return;
            }
            // This marker has a fixed length of 4.
            offset = (nodes[pos++] & 0xff) << 8 | nodes[pos++] & 0xff;
            if (offset != 4) {
              ret[2] = ret[1] = -1;
              return;
            }
            pos = pos + 2;
            break;
          default:
            // A value whose high byte is not 0xFF is not a marker, so the data is rejected with -1
            // sizes.
            if (offset >> 8 != 0xff) {
              ret[2] = ret[1] = -1;
              return;
            }

            if (pos + 2 > len) {
              return;
            }

            // Read 16-bit length and skip corresponding number of bytes.
            offset = (nodes[pos++] & 0xff) << 8 | nodes[pos++] & 0xff;
            if (offset < 2) {
              ret[2] = ret[1] = -1;
              return;
            }
            offset = offset - 2;
            pos = pos + offset;
            break;
        }

        // Read next marker.
        if (pos + 2 > len) {
          return;
        }
        offset = (nodes[pos++] & 0xff) << 8 | nodes[pos++] & 0xff;
      }

      // Without a reached SOF0 or SOF2 marker, or with fewer than 7 bytes left, ret is not changed
      // further.
      if (offset != 0xFFC0 && offset != 0xFFC2 || pos + 7 > len) {
        return;
      }

      // Skip length and precision.
      pos = pos + 3;

      // Obtain 16-bit height and width.
      ret[2] = (nodes[pos++] & 0xff) << 8 | nodes[pos++] & 0xff;
      ret[1] = (nodes[pos++] & 0xff) << 8 | nodes[pos] & 0xff;
      // SOF0 and SOF2 store height before width.
      ret[0] = 2;
    } else if ((nodes[0] == 0x47 || nodes[0] == 0x67) && (nodes[1] == 0x49 || nodes[1] == 0x69)
        && (nodes[2] == 0x46 || nodes[2] == 0x66)) {
      // Read width and height.
      ret[1] = (nodes[7] & 0xff) << 8 | nodes[6] & 0xff;
      // Kind 3 stores both sizes as little-endian 16-bit values, width at bytes 6 and 7 and height
      // at 8 and 9. Example: bytes 8 and 9 of 0xF0 0x00 give height 240.
      ret[2] = (nodes[9] & 0xff) << 8 | nodes[8] & 0xff;
      ret[0] = 3;
    } else if (nodes[0] == 0) {
      // Read width and height.
      ret[1] = nodes[2];
      // Kind 4 takes width and height from the single bytes at offsets 2 and 3, read without
      // masking.
      ret[2] = nodes[3];
      ret[0] = 4;
    }
  }

  /**
   * Classifies how the span from top to top + height meets the span from oTop to oBottom: 0 no
   * overlap, 1 inside, 3 starts above and ends inside, 2 starts inside and ends below, 4 covers
   * the whole range. Example for 15 to 40: top 10 height 20 gives 3, top 20 height 30 gives 2, top
   * 0 height 100 gives 4.
   */
  public final static int overlapKind(int top, int height, int oTop, int oBottom) {
    int y2 = top + height;
    if (top >= oBottom || y2 <= oTop) {
      return 0;
    }
    if (top >= oTop && y2 <= oBottom) {
      return 1;
    }
    if (y2 > oTop && y2 <= oBottom) {
      return 3;
    }
    if (top >= oTop && top < oBottom) {
      return 2;
    }
    return 4;
  }

  /**
   * Returns overlapKind of a record against the band from oTop with height oHeight, 0xFFFF for a
   * record of size 0 or less, and 0 for an empty box. An inline container (0x4000) reaches from
   * its own top to the bottom of its last positioned descendant, or scores 0 without one.
   */
  public final static int overlapScore(byte[] nodes, int nOffset, int oTop, int oHeight) {
    // Get bounds of the element.
    int len, top, height;
    if ((len = BinaryCodec.readInt(nodes, nOffset)) <= 0) {
      return 0xFFFF;
    }
    top = BinaryCodec.readInt(nodes, nOffset + 26);
    height = BinaryCodec.readInt(nodes, nOffset + 34);
    int style = BinaryCodec.readIntBigEndian(nodes, nOffset + 16);
    if ((style & 0x4000) == 0x4000) {
      // Inline containers reach down to their last positioned child.
      nOffset = findLastPositioned(nodes, nOffset);
      if (nOffset <= 0) {
        return 0;
      }
      height = BinaryCodec.readInt(nodes, nOffset + 26)
          + BinaryCodec.readInt(nodes, nOffset + 34) - top;
    }

    int bottom = oTop + oHeight;
    return height <= 0 ? 0 : overlapKind(top, height, oTop, bottom);
    
  }

  /**
   * Returns the deepest record in the subtree of rootOffset whose box holds the point, or -1. A
   * containing box becomes the result and narrows the scan to its subtree, a non-containing box is
   * skipped with its subtree, and records with zero width or height are passed through into their
   * children.
   */
  public static final int findHitElement(byte[] nodes, int rootOffset, int x, int y, int minY) {
    // Locate the innermost element at the specified coordinates.
    if (nodes == null || rootOffset < 0)
      return -1;
    int len = BinaryTreeUtil.getSubtreeSize(nodes, rootOffset, 4);
    int result = -1;
    int limit = rootOffset + len;
    int i = rootOffset;
    int offset = 0;
    while (i < limit && (offset = BinaryCodec.readInt(nodes, i)) > 0) {
      // Retrieve basic parameters of next sibling or child.
      int aX = BinaryCodec.readInt(nodes, i + 22);
      int aY = BinaryCodec.readInt(nodes, i + 26);

      // Stop iteration early once below the given bound.
      if (aY > minY) {
        break;
      }
      int aWidth = BinaryCodec.readInt(nodes, i + 30);
      int aHeight = BinaryCodec.readInt(nodes, i + 34);

      // Example: a body box from 0 to 240 by 0 to 400 holding a link box at x 10, y 50, 60 by 14:
      // the point (20, 55) ends at the link's record, or at a deeper one that also holds it.
      if (aWidth > 0 && aHeight > 0) {
        if (x < aX || x >= aX + aWidth || y < aY || y >= aY + aHeight) {
          // Skip the subtree of an element not containing the point.
          i += BinaryTreeUtil.getSubtreeSize(nodes, i, 4);
          continue;
        }
        // Store index of item and reduce the range to its subtree.
        result = i;
        limit = i + BinaryTreeUtil.getSubtreeSize(nodes, i, 4);
      }
      // Move forward to next child or sibling.
      i += offset;
    }
    return result;
  }

  /**
   * Walks the subtree of rootOffset backwards through the size stored at the end of each record
   * and returns the last record in sheet order with positive width and height; this can be
   * rootOffset itself, and -1 means none has a size.
   */
  public static final int findLastPositioned(byte[] nodes, int rootOffset) {
    int len = BinaryTreeUtil.getSubtreeSize(nodes, rootOffset, 4);
    if (len <= 0) {
      return -1;
    }
    // Walk the records of the subtree backwards.
    for (int end = rootOffset + len, i = 0; end > rootOffset
        && (i = BinaryCodec.readInt(nodes, end - 4)) > 0; end = end - i) {
      // len is reused here as the start of the record that ends at end.
      len = end - i;

      int width = BinaryCodec.readInt(nodes, len + 30);
      int height = BinaryCodec.readInt(nodes, len + 34);

      // Return the first record with a size.
      if (width > 0 && height > 0) {
        return len;
      }
    }
    return -1;
  }

  /**
   * Recurses into every record with children and marks only leaf records; the search string is
   * trimmed, and a null or blank one changes nothing.
   */
  public static final void applyTextMarker(byte[] docs, byte[] nodes, int rootOffset, String matches) {
    // Highlight text records containing the specified string.
    if (matches == null || matches.trim().length() < 1) {
      return;
    }
    matches = matches.trim();
    int matchesLen = matches.length();

    int child = BinaryTreeUtil.getNextOffset(nodes, rootOffset, 4);
    if (child > 0) {
      // For container elements, recursively check the children.
      while (child > 0) {
        applyTextMarker(docs, nodes, child, matches);
        child = BinaryTreeUtil.findSibling(nodes, child, 8, 4);
      }
      return;
    }

    // Retrieve offset of the document element.
    int offset = BinaryCodec.readInt(nodes, rootOffset + 12);

    // Lookup the text content of the element accordingly.
    String value;
    // Only leaf records of txt elements with a text value are touched; each line record holds its
    // slice of the text through the start at 38 and the count at 42.
    if (ByteXmlDocument.nameEquals(docs, offset, "txt")
        && (value = ByteXmlDocument.getChildValue(docs, offset, "", false)) != null) {
      // A line marked by an earlier search gets its parent's background back.
      BinaryCodec.putByte(nodes, rootOffset + 20, nodes[BinaryTreeUtil.getPreviousOffset(nodes, rootOffset, 8) + 20]);
      // Mark the line on partial occurrence of the specified string.
      int found = value.indexOf(matches);
      // Every occurrence is tested against the line's character range from start up to start +
      // count. Example: start 40, count 30 and a 3-character match at 68: 68 < 70 and 40 < 71, so
      // the line gets palette value 170.
      while (found >= 0) {
        int cStart = BinaryCodec.readInt(nodes, rootOffset + 38);
        int cLimit = BinaryCodec.readInt(nodes, rootOffset + 42);
        if (cStart + cLimit <= found || cStart >= found + matchesLen) {
          // No overlap.
        } else {
          // Apply style.
          BinaryCodec.putByte(nodes, rootOffset + 20, 170);
        }
        // And next.
        found = value.indexOf(matches, found + matchesLen);
      }
    }
  }
}
