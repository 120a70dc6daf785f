/*
 * Static drawing helpers for MIDP Graphics that paint pop-up menus, flex-box layouts and option
 * lists from a tree of nodes packed in a byte array, plus the gradient, arrow, bevel and scrollbar
 * primitives those painters use. The three tree painters share one protocol: with a null
 * returnOffset they draw, and otherwise they draw nothing and hit-test the point in
 * returnOffset[0..1], writing the offset of the matching node into returnOffset[2]. Font choice
 * comes from the static style fields of LayoutEngine, and colors come from its palettes and from
 * Palette. drawMenu also writes selection-scroll flags back into the byte array, so the state it
 * leaves there is read by the next call.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Declares no fields; all state lives in the byte arrays passed in or in static fields of
 * LayoutEngine and Palette.
 */
public final class UiPainter {
    /**
     * Fills the box with the given color, then draws edge lines in fixed shades; raised selects
     * one set of lines and the other branch a different set.
     */
    public static final void drawBevelBox(Graphics g, int x, int y, int w, int h, int color, boolean raised) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (raised) {
            // Raised style: a top edge, a full outline moved down one pixel, a left and bottom
            // inner line one pixel in, then top and left inner lines two pixels in.
            g.setColor(7368816);
            g.drawLine(x, y, x + w, y);
            g.setColor(12500670);
            g.drawRect(x, y + 1, w, h - 1);
            g.setColor(14606046);
            g.drawLine(x + 1, y + 2, x + 1, (y + h) - 1);
            g.drawLine(x + 1, y + h, (x + w) - 1, y + h);
            g.setColor(15658734);
            g.drawLine(x + 2, y + 2, (x + w) - 1, y + 2);
            g.drawLine(x + 2, y + 2, x + 2, (y + h) - 1);
            return;
        }
        // Sunken style: a top edge, left and right lines that stop one pixel short at each end,
        // and a bottom line one pixel above the lower edge.
        g.setColor(16119030);
        g.drawLine(x, y, x + w, y);
        g.setColor(11776947);
        g.drawLine(x, y + 1, x, (y + h) - 2);
        g.drawLine((x + w) - 1, y + 1, (x + w) - 1, (y + h) - 2);
        g.setColor(9539988);
        g.drawLine(x + 1, (y + h) - 1, (x + w) - 1, (y + h) - 1);
    }

    /**
     * Centers a square of side 2 * halfSize on (cx, cy); for example, center (10,10) with halfSize
     * 3 fills the rectangle at (7,7) of size 6x6.
     */
    public static final void fillSquare(Graphics g, int cx, int cy, int halfSize, int color) {
        int x = cx - halfSize;
        int y = cy - halfSize;
        int w = halfSize * 2;
        int h = halfSize * 2;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Fills a full 360-degree arc in the square bounding box of side 2 * radius centered on (cx,
     * cy).
     */
    public static final void fillCircle(Graphics g, int cx, int cy, int radius, int color) {
        int topLeftX = cx - radius;
        int topLeftY = cy - radius;
        int diameter = radius * 2;
        g.setColor(color);
        g.fillArc(topLeftX, topLeftY, diameter, diameter, 0, 360);
    }

    /**
     * Draws a solid triangle one line per step, with direction 0 pointing up, 1 down, 2 left and 3
     * right; any other value draws nothing.
     */
    public static final void drawArrow(Graphics g, int x, int y, int width, int height, int color, int direction) {
        g.setColor(color);
        int centerX = (x + x + width) / 2;
        int centerY = (y + y + height) / 2;
        // The step count is the smaller side, and step i draws a line of half-length i, so the
        // widest line spans 2 * size - 1 pixels; a 4x4 box gives a last line from centerX-3 to
        // centerX+3.
        int size = width > height ? height : width;
        switch (direction) {
            // The apex sits on the top edge y and each later row widens by one pixel on each side.
            case 0:
                for (int i = 0; i < size; i++) {
                    g.drawLine(centerX - i, y + i, centerX + i, y + i);
                }
                break;
            // The mirror image of case 0: the apex sits at y + height and the rows widen upward.
            case 1:
                for (int i = 0; i < size; i++) {
                    g.drawLine(centerX - i, (y + height) - i, centerX + i, (y + height) - i);
                }
                break;
            // The apex sits on the left edge and the vertical lines grow taller moving right.
            case 2:
                for (int i = 0; i < size; i++) {
                    g.drawLine(x + i, centerY - i, x + i, centerY + i);
                }
                break;
            // The apex sits at x + width and the lines grow taller moving left; drawMenu uses this
            // direction for its submenu markers.
            case 3:
                for (int i = 0; i < size; i++) {
                    g.drawLine((x + width) - i, centerY - i, (x + width) - i, centerY + i);
                }
                break;
        }
    }

    /**
     * Looks the style name up in the given document first and falls back to LayoutEngine.data only
     * when that returns null, then converts the text with LayoutEngine.parseColor.
     */
    public static final int readColor(byte[] data, String name, String cascadingId) {
        String colorValue = Palette.lookupStyle(data, name, null, null, cascadingId);
        if (colorValue == null) {
            colorValue = Palette.lookupStyle(LayoutEngine.data, name, null, null, cascadingId);
        }
        return LayoutEngine.parseColor(colorValue);
    }

    /**
     * Fills colors with a linear ramp from startColor to endColor, computing each channel
     * separately through Palette.toRgb and Palette.fromRgb.
     */
    public static void makeGradient(int startColor, int endColor, int[] colors) {
        int[] startRgb = Palette.toRgb(startColor);
        int[] endRgb = Palette.toRgb(endColor);
        int order = colors.length;
        colors[0] = startColor;
        colors[colors.length - 1] = endColor;
        // Inner entries use step / (length - 2) of the difference, so with 16 entries step 14
        // already reaches the end color and entries 14 and 15 both equal endColor. With two
        // entries the loop never runs, so the divisor of zero is never used.
        int divisor = order - 2;
        int dR = endRgb[0] - startRgb[0];
        int dG = endRgb[1] - startRgb[1];
        int dB = endRgb[2] - startRgb[2];
        int[] c = new int[3];
        int limit = colors.length - 1;
        for (int step = 1; step < limit; step++) {
            c[0] = startRgb[0] + ((dR * step) / divisor);
            c[1] = startRgb[1] + ((dG * step) / divisor);
            c[2] = startRgb[2] + ((dB * step) / divisor);
            colors[step] = Palette.fromRgb(c);
        }
    }

    /**
     * Writes every entry as the low 24 bits of color with alpha 136 in the top byte; the array
     * length sets the count, not the length argument.
     */
    public static void fillTranslucent(int color, int length, int[] colors) {
        int shiftedAlpha = 136 << 24;
        int mask = 16777215;
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (color & mask) | shiftedAlpha;
        }
    }

    /**
     * Draws the color array as horizontal stripes from top to bottom, either one line per row in
     * round mode or equal bands otherwise.
     */
    public static final void drawGradientRect(Graphics g, int x, int y, int width, int height, int[] gradientColors, boolean horizontal, boolean hasRoundCorners) {
        int numSegments = gradientColors.length;
        if (hasRoundCorners) {
            for (int row = 0; row < height; row++) {
                int currentX = x;
                int currentWidth = width;
                // The first and last rows start one pixel in and lose two pixels of width, which
                // cuts the corners.
                if (row == 0 || row == height - 1) {
                    currentX++;
                    currentWidth -= 2;
                }
                // In round mode the colors spread over the height: row takes index
                // row * numSegments / height. With 16 colors and 32 rows, rows 2 and 3 use index 1.
                g.setColor(gradientColors[row * numSegments / height]);
                g.drawLine(currentX, y + row, currentX + currentWidth, y + row);
            }
            return;
        }
        // Bands use integer division, so height 20 with 16 colors gives 1-pixel bands covering
        // rows 0 to 15, and the final fill paints the remaining 4 rows in the last color.
        int bandHeight = height / numSegments;
        int fillY = y;
        for (int band = 0; band < numSegments; band++) {
            g.setColor(gradientColors[band]);
            int offset = bandHeight * band;
            g.fillRect(x, y + offset, width, bandHeight);
            fillY = y + offset + bandHeight;
        }
        // the last color fills whatever the integer division left over
        g.setColor(gradientColors[numSegments - 1]);
        g.fillRect(x, fillY, width, (y + height) - fillY);
    }

    /**
     * Draws one menu level and recurses into an open submenu. menuRect carries the parent's width,
     * selected visible row and accumulated x/y offsets, and is null for the top level. Every level
     * translates the Graphics relative to its parent, and the original translation is restored at
     * the end.
     */
    public static final void drawMenu(Graphics g, int screenWidth, int screenHeight, boolean isRightAligned, byte[] data, int menuOffset, int[] menuRect, int[] returnOffset) {
        int fontStyle = LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle;
        Font menuFont = LayoutEngine.fontFor(fontStyle);
        int fontHeight = LayoutEngine.fontHeight(fontStyle);
        int textHeight = fontHeight + 1;
        // Item titles start after the width of a shortcut prefix plus two pixels, so the prefix
        // column lines up across rows.
        int textXOffset = menuFont.stringWidth("0. ") + 2;
        // The int at menuOffset + 4 sizes the offset array, so the sibling chain must not hold
        // more items than this header count.
        int totalItems = BinaryCodec.readInt(data, menuOffset + 4);
        int[] itemOffsets = new int[totalItems];
        int maxTextWidth = 0;
        int firstChildOffset = BinaryTreeUtil.getNextOffset(data, menuOffset, 4);
        int selectedIndex = 0;
        int scrollIndex = 0;
        int iterItem = 0;
        int itemOffset = firstChildOffset;
        boolean hasSubMenus = false;
        // First pass: collects item offsets, the widest title, whether any item has a child node,
        // and the flag positions for the selected and first visible item.
        while (itemOffset > 0) {
            itemOffsets[iterItem] = itemOffset;
            String text = ByteXmlDocument.getChildValue(data, itemOffset, "title", false);
            if (text != null) {
                int w = menuFont.stringWidth(text) + textXOffset;
                if (w > maxTextWidth) {
                    maxTextWidth = w;
                }
            }
            if (BinaryTreeUtil.getNextOffset(data, itemOffset, 4) > 0) {
                hasSubMenus = true;
            }
            int flags = BinaryCodec.readInt(data, itemOffset + 12);
            // Flag 1024 marks the selected item; when several items carry it, the last one wins.
            if ((flags & 1024) == 1024) {
                selectedIndex = iterItem;
            }
            // 2048 marks the first visible item; it is cleared here and set again below
            if ((flags & 2048) == 2048) {
                scrollIndex = iterItem;
                BinaryCodec.putInt(data, itemOffset + 12, flags & -2049);
            }
            itemOffset = BinaryTreeUtil.findSibling(data, itemOffset, 8, 4);
            iterItem++;
        }
        // Menus with submenus reserve three quarters of a row height on the right for the arrow,
        // and others reserve a quarter.
        int totalMenuWidth = hasSubMenus ? maxTextWidth + ((textHeight * 3) / 4) : maxTextWidth + (textHeight / 4);
        int arrowSize = textHeight / 4;
        // For example, screenHeight 100 and textHeight 12 give 8 visible rows; with 12 items,
        // scrollIndex 0 and selection 10, the selection is at or past row 8, so scrollIndex
        // becomes 10 - 8 + 1 = 3 and rows 3 to 10 show.
        int maxVisibleItems = screenHeight / textHeight;
        int numItems = totalItems;
        int totalMenuHeight = textHeight * totalItems;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        if (maxVisibleItems < totalItems) {
            numItems = maxVisibleItems;
            totalMenuHeight = textHeight * maxVisibleItems;
            int firstVisible = scrollIndex;
            int pastLastVisible = scrollIndex + maxVisibleItems;
            if (selectedIndex < firstVisible) {
                scrollIndex = selectedIndex;
            }
            if (selectedIndex >= pastLastVisible) {
                scrollIndex = (selectedIndex - maxVisibleItems) + 1;
            }
            int scrollItemOffset = itemOffsets[scrollIndex];
            // The chosen first visible item gets flag 2048 again, so the next call keeps the same
            // scroll position unless the selection moves out of view.
            BinaryCodec.putInt(data, scrollItemOffset + 12, BinaryCodec.readInt(data, scrollItemOffset + 12) | 2048);
            if (scrollIndex > 0) {
                canScrollUp = true;
            }
            if (scrollIndex + maxVisibleItems < totalItems) {
                canScrollDown = true;
            }
        }
        // The entry translation is saved because this level and any nested levels add their own
        // translations.
        int prevTranslateX = g.getTranslateX();
        int prevTranslateY = g.getTranslateY();
        int targetX = 0;
        // With isRightAligned, a nested menu starts three quarters of the way across its parent,
        // or at the parent's left edge (0) when that would run off screen. A top-level menu then
        // starts at x 0.
        if (isRightAligned) {
            if (menuRect != null) {
                targetX = (menuRect[0] * 3) / 4;
                if (totalMenuWidth + targetX + menuRect[2] > screenWidth) {
                    targetX = 0;
                }
            }
        } else if (menuRect == null) {
            // Without isRightAligned, the top-level menu hugs the right screen edge. A nested menu
            // stays at its parent's x unless it would come within two row heights of the right
            // edge; it is then moved so its absolute x is screenWidth - width - 2 * textHeight.
            targetX = screenWidth - totalMenuWidth;
        } else {
            int parentX = menuRect[2];
            if (parentX + totalMenuWidth > screenWidth - (textHeight * 2)) {
                int maxLeft = (screenWidth - totalMenuWidth) - (textHeight * 2);
                targetX = maxLeft - parentX;
            }
        }
        int targetY;
        // A top-level menu sits at the bottom of the screen. A nested menu starts half a row above
        // its parent's selected row, and is lifted so its bottom meets the screen bottom if it
        // would overflow.
        if (menuRect == null) {
            targetY = screenHeight - totalMenuHeight;
        } else {
            targetY = (textHeight * menuRect[1]) - (textHeight / 2);
            if (targetY + totalMenuHeight + menuRect[3] > screenHeight) {
                targetY = (screenHeight - totalMenuHeight) - menuRect[3];
            }
        }
        // The translation is relative to the current origin, which inside a recursive call is the
        // parent menu's origin.
        g.translate(targetX, targetY);
        // The clip is one pixel larger than the menu because the outer border rectangle draws on x
        // = width and y = height.
        g.setClip(0, 0, totalMenuWidth + 1, totalMenuHeight + 1);
        int nestedMenuOffset = 0;
        if (returnOffset == null) {
            int[] menuGradient = new int[16];
            // The background is a 16-step ramp drawn in bands down the menu.
            makeGradient(14805247, 16777215, menuGradient);
            drawGradientRect(g, 0, 0, totalMenuWidth, totalMenuHeight, menuGradient, true, false);
            g.setFont(menuFont);
            for (int row = 0; row < numItems; row++) {
                int itemIndex = scrollIndex + row;
                int rowOffset = itemOffsets[itemIndex];
                boolean isSelected = itemIndex == selectedIndex;
                String title = ByteXmlDocument.getChildValue(data, rowOffset, "title", false);
                if (title != null && title.length() > 0) {
                    int yPos = textHeight * row;
                    if (isSelected) {
                        // The selected row gets a band in LayoutEngine.shadePalette with white
                        // text; other rows use black text.
                        drawGradientRect(g, 0, yPos, totalMenuWidth, textHeight, LayoutEngine.shadePalette, true, false);
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    // The shortcut comes from the last character of keybind: digits show as
                    // themselves, 'D' as '#' and 'R' as '*', and anything else leaves a blank
                    // prefix.
                    char shortcutChar = ' ';
                    String keybind = ByteXmlDocument.getChildValue(data, rowOffset, "keybind", false);
                    if (keybind != null && keybind.length() > 0) {
                        switch (keybind.charAt(keybind.length() - 1)) {
                            case '0':
                                shortcutChar = '0';
                                break;
                            case '1':
                                shortcutChar = '1';
                                break;
                            case '2':
                                shortcutChar = '2';
                                break;
                            case '3':
                                shortcutChar = '3';
                                break;
                            case '4':
                                shortcutChar = '4';
                                break;
                            case '5':
                                shortcutChar = '5';
                                break;
                            case '6':
                                shortcutChar = '6';
                                break;
                            case '7':
                                shortcutChar = '7';
                                break;
                            case '8':
                                shortcutChar = '8';
                                break;
                            case '9':
                                shortcutChar = '9';
                                break;
                            case 'D':
                                shortcutChar = '#';
                                break;
                            case 'R':
                                shortcutChar = '*';
                                break;
                        }
                    }
                    // Anchor 36 is BOTTOM|LEFT in Graphics, so textY is the text baseline area two
                    // pixels above the row's bottom.
                    int textY = yPos + textHeight + -2;
                    if (shortcutChar == ' ') {
                        g.drawString(new StringBuffer().append(shortcutChar).append("  ").toString(), 3, textY, 36);
                    } else {
                        g.drawString(new StringBuffer().append(shortcutChar).append(". ").toString(), 3, textY, 36);
                    }
                    g.drawString(title, textXOffset, textY, 36);
                    // An item whose first child node exists has a submenu, which is marked by a
                    // right-pointing arrow in the current text color.
                    int subMenuOffset = BinaryTreeUtil.getNextOffset(data, rowOffset, 4);
                    if (subMenuOffset > 0) {
                        int centerY = yPos + (textHeight / 2) + 1;
                        drawArrow(g, (totalMenuWidth - 3) - arrowSize, centerY - (arrowSize / 2), arrowSize, arrowSize, g.getColor(), 3);
                        // The level descends only into the selected item's child node, and only
                        // when that node's own flags have bit 1024 set.
                        if (isSelected && (BinaryCodec.readInt(data, subMenuOffset + 12) & 1024) == 1024) {
                            nestedMenuOffset = subMenuOffset;
                        }
                    }
                }
            }
            // Up and down arrows appear centered at the top and bottom only when the scroll step
            // left items hidden in that direction.
            if (canScrollUp) {
                drawArrow(g, (totalMenuWidth / 2) - (arrowSize / 2), 2, arrowSize, arrowSize, 0, 0);
            }
            if (canScrollDown) {
                drawArrow(g, (totalMenuWidth / 2) - (arrowSize / 2), (totalMenuHeight - 3) - arrowSize, arrowSize, arrowSize, 0, 1);
            }
            // Three nested rectangles form the frame, and the outermost one needs the extra clip
            // pixel.
            g.setColor(12632004);
            g.drawRect(0, 0, totalMenuWidth, totalMenuHeight);
            g.setColor(0);
            g.drawRect(0, 0, totalMenuWidth - 1, totalMenuHeight - 1);
            g.setColor(16777215);
            g.drawRect(1, 1, totalMenuWidth - 3, totalMenuHeight - 3);
        } else {
            // Hit-test mode converts the absolute point into this menu's local coordinates. A hit
            // in a nested level is written later and so overrides a hit in its parent.
            int itemTx = returnOffset[0] - g.getTranslateX();
            int itemTy = returnOffset[1] - g.getTranslateY();
            for (int row = 0; row < numItems; row++) {
                int itemIndex = scrollIndex + row;
                int rowOffset = itemOffsets[itemIndex];
                int yPos = textHeight * row;
                if (itemTx >= 0 && itemTx < totalMenuWidth && itemTy >= yPos && itemTy < yPos + textHeight) {
                    returnOffset[2] = rowOffset;
                }
                boolean isSelected = itemIndex == selectedIndex;
                int subMenuOffset = BinaryTreeUtil.getNextOffset(data, rowOffset, 4);
                if (subMenuOffset > 0 && isSelected && (BinaryCodec.readInt(data, subMenuOffset + 12) & 1024) == 1024) {
                    nestedMenuOffset = subMenuOffset;
                }
            }
        }
        // menuRect is updated before recursing so the child sees this menu's width, the selected
        // row within the visible window and the accumulated absolute origin.
        if (menuRect == null) {
            menuRect = new int[]{totalMenuWidth, selectedIndex - scrollIndex, targetX, targetY};
        } else {
            menuRect[0] = totalMenuWidth;
            menuRect[1] = selectedIndex - scrollIndex;
            menuRect[2] = menuRect[2] + targetX;
            menuRect[3] = menuRect[3] + targetY;
        }
        if (nestedMenuOffset > 0) {
            drawMenu(g, screenWidth, screenHeight, isRightAligned, data, nestedMenuOffset, menuRect, returnOffset);
        }
        // Moves the origin back by the difference, which undoes this level's and all nested
        // levels' translations in one step.
        g.translate(prevTranslateX - g.getTranslateX(), prevTranslateY - g.getTranslateY());
    }

    /**
     * Lays out and draws a tree of box, label, button and progressmeter nodes, splitting each
     * container's space among its children in proportion to their flex values (default 1). In
     * hit-test mode it records the last element, in storage order, whose box contains the point.
     */
    public static final void drawLayout(Graphics g, int layoutWidth, int layoutHeight, byte[] layoutData, int layoutStart, Hashtable variableMap, int[] returnOffset) {
        // A non-positive subtree size means there is nothing to draw, including no background.
        int subtreeSize = BinaryTreeUtil.getSubtreeSize(layoutData, layoutStart, 4);
        if (subtreeSize <= 0) {
            return;
        }
        int rootEnd = layoutStart + subtreeSize;
        int fontStyle = LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle;
        Font defaultFont = LayoutEngine.fontFor(fontStyle);
        // four ints per open container: orientation flag and remaining children,
        // total and used flex, packed position, packed size
        int[] stack = new int[32];
        int stackTop = 0;
        // The first clip is one pixel larger for the background gradient; it is narrowed to the
        // exact size before elements are drawn.
        g.setClip(0, 0, layoutWidth + 1, layoutHeight + 1);
        boolean roundCorners = false;
        // A root corner value of "round" selects the row-by-row background with cut corners.
        if ("round".equals(ByteXmlDocument.getChildValue(layoutData, layoutStart, "corner", false))) {
            roundCorners = true;
        }
        if (returnOffset == null) {
            drawGradientRect(g, 0, 0, layoutWidth, layoutHeight, LayoutEngine.shadePalette, true, roundCorners);
        }
        g.setFont(defaultFont);
        int currentIndex = layoutStart;
        g.setClip(0, 0, layoutWidth, layoutHeight);
        int elementSize;
        // Walks node records in storage order, advancing by the size stored in each record's first
        // int, until it leaves the root's subtree or meets a non-positive size. The container
        // stack relies on each container's children following it in this order.
        for (; currentIndex > 0 && currentIndex < rootEnd && (elementSize = BinaryCodec.readInt(layoutData, currentIndex)) > 0; currentIndex += elementSize) {
            String elementType = ByteXmlDocument.readNode(layoutData, currentIndex, (String[][]) null);
            int flexValue = ByteXmlDocument.getChildInt(layoutData, currentIndex, "flex", false, 1);
            String textAlignValue = ByteXmlDocument.getChildValue(layoutData, currentIndex, "align", false);
            int textAlign = LayoutEngine.parseTextAlign(textAlignValue);
            int currentX;
            int currentY;
            int currentWidth;
            int currentHeight;
            // A child's box is taken from the top container's packed position and size, and the
            // running used-flex total decides its offset along the container's axis.
            if (stackTop > 0) {
                int parent = stackTop - 4;
                int parentPosition = stack[parent + 2];
                int parentSize = stack[parent + 3];
                int parentX = parentPosition >> 16;
                int parentY = parentPosition & 65535;
                int parentWidth = parentSize >> 16;
                int parentHeight = parentSize & 65535;
                // Bits 16 to 23 of the container word hold the orientation; the low 16 bits count
                // the children still expected.
                boolean parentVertical = (16711680 & stack[parent]) > 0;
                int flexInfo = stack[parent + 1];
                int totalFlex = flexInfo >> 16;
                int usedFlex = flexInfo & 65535;
                if (parentVertical) {
                    currentX = parentX;
                    currentWidth = parentWidth;
                    // For example, a vertical parent 90 high with children of flex 1 and 2 (total
                    // 3) gives the first child y + 0 and height 30, and the second y + 30 and
                    // height 60.
                    currentY = parentY + ((parentHeight * usedFlex) / totalFlex);
                    currentHeight = (parentHeight * flexValue) / totalFlex;
                } else {
                    currentX = parentX + ((parentWidth * usedFlex) / totalFlex);
                    currentWidth = (parentWidth * flexValue) / totalFlex;
                    currentY = parentY;
                    currentHeight = parentHeight;
                }
                // Adds this child's flex to the used total so the next sibling starts after it;
                // the total flex in the high half is kept.
                stack[parent + 1] = (flexInfo & ~65535) | (usedFlex + flexValue);
            } else {
                // The root element takes the full layout area.
                currentX = 0;
                currentY = 0;
                currentWidth = layoutWidth;
                currentHeight = layoutHeight;
            }
            if (returnOffset == null) {
                g.setClip(currentX, currentY, currentWidth, currentHeight);
                String textToDraw = null;
                if ("label".equals(elementType)) {
                    textToDraw = ByteXmlDocument.getChildValue(layoutData, currentIndex, "value", false);
                    String variableName = ByteXmlDocument.getChildValue(layoutData, currentIndex, "varbind", false);
                    // A varbind name found in variableMap replaces the literal text, and a missing
                    // entry keeps the literal.
                    if (variableName != null && variableMap != null) {
                        String variableValue = (String) variableMap.get(variableName);
                        if (variableValue != null) {
                            textToDraw = variableValue;
                        }
                    }
                } else if ("button".equals(elementType)) {
                    textToDraw = ByteXmlDocument.getChildValue(layoutData, currentIndex, "label", false);
                    String variableName = ByteXmlDocument.getChildValue(layoutData, currentIndex, "varbind", false);
                    if (variableName != null && variableMap != null) {
                        String variableValue = (String) variableMap.get(variableName);
                        if (variableValue != null) {
                            textToDraw = variableValue;
                        }
                    }
                    // Buttons center their text unless an align attribute is present.
                    if (textAlignValue == null) {
                        textAlign = 64;
                    }
                } else if ("progressmeter".equals(elementType)) {
                    g.setColor(16777215);
                    g.fillRect(currentX, currentY, currentWidth, currentHeight);
                    g.setColor(0);
                    g.drawRect(currentX, currentY, currentWidth, currentHeight);
                    g.setColor(9672348);
                    g.drawLine(currentX + 1, currentY + 1, (currentX + currentWidth) - 2, currentY + 1);
                    // Starts from the value attribute (default 0). A varbind value replaces it
                    // only when Integer.parseInt succeeds; a missing or non-numeric entry throws
                    // and keeps the attribute value.
                    int progressValue = ByteXmlDocument.getChildInt(layoutData, currentIndex, "value", false, 0);
                    String variableName = ByteXmlDocument.getChildValue(layoutData, currentIndex, "varbind", false);
                    if (variableName != null && variableMap != null) {
                        try {
                            progressValue = Integer.parseInt((String) variableMap.get(variableName));
                        } catch (Exception e) {
                        }
                    }
                    // Only values 1 to 100 draw a fill, (width - 2) * value / 100 wide, so width
                    // 102 at 25 gives a 25-pixel bar.
                    if (progressValue > 0 && progressValue <= 100) {
                        drawGradientRect(g, currentX + 1, currentY + 2, ((currentWidth - 2) * progressValue) / 100, currentHeight - 2, LayoutEngine.darkPalette, true, false);
                    }
                } else if ("image".equals(elementType)) {
                    // images are not drawn
                }
                if (textToDraw != null) {
                    int textColor = 16777215;
                    // Text longer than two characters is cut to what fits in the element width,
                    // with a trailing '.' replacing the part that does not fit.
                    if (textToDraw.length() > 2) {
                        StringBuffer truncatedText = new StringBuffer(10);
                        int remainingWidth = currentWidth;
                        int textLength = textToDraw.length();
                        for (int i = 0; i < textLength; i++) {
                            char charToDraw = textToDraw.charAt(i);
                            int charWidth = defaultFont.charWidth(charToDraw);
                            // A character that would leave zero or less width stops the copy; at
                            // width 30 with 7-pixel characters, four fit (2 pixels left), the
                            // fifth fails, and the result is four characters plus '.'.
                            if (remainingWidth - charWidth <= 0) {
                                truncatedText.append('.');
                                break;
                            } else {
                                remainingWidth -= charWidth;
                                truncatedText.append(charToDraw);
                            }
                        }
                        textToDraw = truncatedText.toString();
                    }
                    // Text is white unless the element has a color attribute, which
                    // LayoutEngine.parseColor converts.
                    String textColorValue = ByteXmlDocument.getChildValue(layoutData, currentIndex, "color", false);
                    if (textColorValue != null) {
                        textColor = LayoutEngine.parseColor(textColorValue);
                    }
                    g.setColor(textColor);
                    // Align code 64 centers with TOP|HCENTER (17), 128 right-aligns two pixels in
                    // with TOP|RIGHT (24), and anything else left-aligns two pixels in with
                    // TOP|LEFT (20).
                    switch (textAlign) {
                        case 64:
                            g.drawString(textToDraw, currentX + (currentWidth / 2), currentY, 17);
                            break;
                        case 128:
                            g.drawString(textToDraw, (currentX + currentWidth) - 2, currentY, 24);
                            break;
                        default:
                            g.drawString(textToDraw, currentX + 2, currentY, 20);
                            break;
                    }
                }
                // The clip goes back to the full area so the next element starts from a known
                // state.
                g.setClip(0, 0, layoutWidth, layoutHeight);
            } else {
                // The point is made local by subtracting the translation; a later element that
                // also contains it overwrites returnOffset[2], so nested elements win over their
                // containers.
                int touchX = returnOffset[0] - g.getTranslateX();
                int touchY = returnOffset[1] - g.getTranslateY();
                if (touchX >= currentX && touchX < currentX + currentWidth && touchY >= currentY && touchY < currentY + currentHeight) {
                    returnOffset[2] = currentIndex;
                }
            }
            // A node without a child closes containers instead of opening one.
            int firstChild = BinaryTreeUtil.getNextOffset(layoutData, currentIndex, 4);
            if (firstChild <= 0) {
                if (stackTop > 0) {
                    // close finished containers until one still has children left
                    for (; stackTop > 0; stackTop -= 4) {
                        int top = stackTop - 4;
                        int parentFlags = stack[top];
                        int remainingChildren = parentFlags & 65535;
                        if (--remainingChildren > 0) {
                            stack[top] = (parentFlags & ~65535) | remainingChildren;
                            break;
                        }
                    }
                    // The loop goes on to the next stored record, which belongs to whichever
                    // container is now on top.
                    continue;
                }
                // A root with no children ends the walk after drawing itself.
                return;
            }
            // Containers are vertical by default, and an hbox type or an orient of "horizontal"
            // switches them to horizontal.
            boolean vertical = true;
            if ("hbox".equals(elementType)) {
                vertical = false;
            }
            String orientationValue = ByteXmlDocument.getChildValue(layoutData, currentIndex, "orient", false);
            if (orientationValue != null && "horizontal".equals(orientationValue)) {
                vertical = false;
            }
            // The int at offset + 4 is the node's child count, which becomes the
            // remaining-children counter.
            int childCount = BinaryCodec.readInt(layoutData, currentIndex + 4);
            int containerFlags;
            if (vertical) {
                containerFlags = childCount | 65536;
            } else {
                containerFlags = childCount & 65535;
            }
            stack[stackTop] = containerFlags;
            // Position and size are packed as 16-bit halves, so coordinates and sizes must stay
            // within 0 to 65535; a negative y or height would corrupt the high half.
            stack[stackTop + 2] = (currentX << 16) | currentY;
            stack[stackTop + 3] = (currentWidth << 16) | currentHeight;
            int flexSum = 0;
            // Sums the children's flex values up front, because each child's share is divided by
            // this total.
            for (int child = firstChild; child > 0; child = BinaryTreeUtil.findSibling(layoutData, child, 8, 4)) {
                flexSum += ByteXmlDocument.getChildInt(layoutData, child, "flex", false, 1);
            }
            // Only the low 8 bits of the flex sum are kept, so totals above 255 wrap.
            stack[stackTop + 1] = (flexSum & 255) << 16;
            // Each container uses four ints of the 32-int stack, which allows eight open
            // containers at once.
            stackTop += 4;
        }
    }

    /**
     * Draws a scrollable list of option child nodes with a 6-pixel scrollbar on the right, or
     * hit-tests it when returnOffset is given.
     */
    public static final void drawOptionList(Graphics g, int width, int height, byte[] layoutData, int layoutStart, int[] returnOffset) {
        int fontStyle = LayoutEngine.fontSize | LayoutEngine.fontWeight | LayoutEngine.fontStyle;
        // Bit 8 is ORed into the current style to pick the font for option rows flagged 512.
        int boldFontStyle = 8 | fontStyle;
        Font plainFont = LayoutEngine.fontFor(fontStyle);
        Font boldFont = LayoutEngine.fontFor(boldFontStyle);
        int itemHeight = LayoutEngine.fontHeight(fontStyle);
        int backgroundColor = Palette.colors[LayoutEngine.bgColor];
        int foregroundColor = Palette.colors[LayoutEngine.textColor];
        if (returnOffset == null) {
            g.setClip(0, 0, width, height);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
            g.setColor(foregroundColor);
            g.drawRect(0, 0, width, height);
        }
        // The header count at layoutStart + 4 sizes the offset array, so the option nodes found
        // must not outnumber it.
        int totalItems = BinaryCodec.readInt(layoutData, layoutStart + 4);
        int selectedIndex = 0;
        int startItem = 0;
        if (totalItems > 0) {
            int rootEnd = layoutStart + BinaryTreeUtil.getSubtreeSize(layoutData, layoutStart, 4);
            // Starts at the offset ByteXmlDocument.findSibling returns for "option", follows the
            // sibling chain within the root's subtree, and keeps only nodes named "option".
            int firstChild = ByteXmlDocument.findSibling(layoutData, layoutStart, "option", false, 0);
            int[] optionOffsets = new int[totalItems];
            int numOptions = 0;
            int currentOffset = firstChild;
            while (true) {
                int childOffset = currentOffset;
                if (childOffset <= 0 || childOffset >= rootEnd) {
                    break;
                }
                if ("option".equals(ByteXmlDocument.readNode(layoutData, childOffset, (String[][]) null))) {
                    optionOffsets[numOptions] = childOffset;
                    numOptions++;
                }
                currentOffset = BinaryTreeUtil.findSibling(layoutData, childOffset, 8, 4);
            }
            if (numOptions > 0) {
                // When fewer options than the header count are found, the array and totalItems
                // shrink, so the scrollbar measures only real options.
                if (numOptions < totalItems) {
                    totalItems = numOptions;
                    int[] newArray = new int[numOptions];
                    System.arraycopy(optionOffsets, 0, newArray, 0, numOptions);
                    optionOffsets = newArray;
                }
                // The first option with flag 256 is the selection; without one, the selection is
                // row 0.
                int i = 0;
                while (true) {
                    if (i >= numOptions) {
                        break;
                    }
                    int flags = BinaryCodec.readInt(layoutData, optionOffsets[i] + 12);
                    if ((flags & 256) == 256) {
                        selectedIndex = i;
                        break;
                    }
                    i++;
                }
                // Scrolls only when the selected row's bottom passes the list height; height 50
                // with 12-pixel rows fits 4 rows, so selection 6 (bottom 84) gives start row 6 - 4
                // + 1 = 3.
                if ((itemHeight * (selectedIndex + 1)) > height) {
                    startItem = (selectedIndex - (height / itemHeight)) + 1;
                    if (startItem < 0) {
                        startItem = 0;
                    }
                }
                // Rows stop 6 pixels short of the right edge, leaving room for the scrollbar.
                int itemWidth = width - 6;
                int itemIndex = startItem;
                while (true) {
                    int index = itemIndex;
                    if (index >= numOptions) {
                        break;
                    }
                    int itemOffset = optionOffsets[index];
                    int yPos = itemHeight * (index - startItem);
                    // Rows continue while their top is inside the list, so the last one may be
                    // partly clipped.
                    if (yPos >= height) {
                        break;
                    }
                    if (returnOffset == null) {
                        g.setClip(0, yPos, itemWidth, itemHeight);
                        String text = null;
                        // Row text comes from a first child node named "txt", then from the
                        // option's value attribute, and is empty when neither exists.
                        int firstItemChild = BinaryTreeUtil.getNextOffset(layoutData, itemOffset, 4);
                        int itemFlags = BinaryCodec.readInt(layoutData, itemOffset + 12);
                        if (firstItemChild > 0) {
                            String nodeName = ByteXmlDocument.readNode(layoutData, firstItemChild, (String[][]) null);
                            if ("txt".equals(nodeName)) {
                                text = ByteXmlDocument.getChildValue(layoutData, firstItemChild, "", false);
                            }
                        }
                        if (text == null) {
                            text = ByteXmlDocument.getChildValue(layoutData, itemOffset, "value", false);
                        }
                        if (text == null) {
                            text = "";
                        }
                        if ((itemFlags & 512) == 512) {
                            g.setFont(boldFont);
                        } else {
                            g.setFont(plainFont);
                        }
                        g.setColor(foregroundColor);
                        g.drawString(text, 2, yPos, 20);
                        // The selected row is outlined with a rounded rectangle inside its clip.
                        if (selectedIndex == index) {
                            g.drawRoundRect(1, yPos + 1, itemWidth - 2, itemHeight - 2, 6, 6);
                        }
                    } else {
                        // The point is compared directly with list-local row boxes; no translation
                        // is subtracted here.
                        int lx = returnOffset[0];
                        int ly = returnOffset[1];
                        if (lx >= 0 && lx < itemWidth && ly >= yPos && ly < yPos + itemHeight) {
                            returnOffset[2] = itemOffset;
                        }
                    }
                    itemIndex = index + 1;
                }
            }
        }
        // The scrollbar is drawn in a 6-pixel strip at the right, with the translation restored
        // afterwards by the difference.
        if (returnOffset == null) {
            g.setClip(0, 0, width, height);
            int totalHeight = itemHeight * totalItems;
            int scrollY = itemHeight * startItem;
            int oldTx = g.getTranslateX();
            int oldTy = g.getTranslateY();
            g.translate(width - 6, 0);
            drawScrollbar(g, 6, height, totalHeight, scrollY);
            g.translate(oldTx - g.getTranslateX(), oldTy - g.getTranslateY());
        }
    }

    /**
     * Draws a vertical track with three shading lines and a thumb sized by the ratio of visible to
     * total height.
     */
    public static final void drawScrollbar(Graphics g, int scrollbarWidth, int componentHeight, int totalHeight, int scrollPosition) {
        int thumbHeight = 0;
        int thumbTop = 0;
        if (totalHeight > componentHeight) {
            // For example, componentHeight 50, totalHeight 100 and scrollPosition 36 give a thumb
            // 50 * 50 / 100 = 25 high at top 50 * 36 / 100 = 18.
            thumbHeight = (componentHeight * componentHeight) / totalHeight;
        }
        if (thumbHeight > 0) {
            thumbTop = (componentHeight * scrollPosition) / totalHeight;
        }
        int scrollbarColor = 15066597;
        int borderColor = 0;
        int shadowLight = 5000268;
        int shadowDark = 9211020;
        int highlightGrey = 13421772;
        int thumbColor = 5143760;
        int thumbBorderColor = 2441607;
        int thumbHighlight = 6395634;
        g.setColor(scrollbarColor);
        g.fillRect(0, 0, scrollbarWidth, componentHeight);
        g.setColor(borderColor);
        g.drawRect(0, 0, scrollbarWidth, componentHeight);
        g.setColor(shadowLight);
        g.drawLine(1, 0, 1, componentHeight);
        g.setColor(shadowDark);
        g.drawLine(2, 0, 2, componentHeight);
        g.setColor(highlightGrey);
        g.drawLine(3, 0, 3, componentHeight);
        // The thumb is filled and outlined one pixel inside its span, with black lines marking its
        // top and bottom.
        if (thumbHeight > 0) {
            g.setColor(thumbColor);
            g.fillRect(1, thumbTop + 1, scrollbarWidth - 1, thumbHeight - 2);
            g.setColor(thumbBorderColor);
            g.drawRect(1, thumbTop + 1, scrollbarWidth - 1, thumbHeight - 2);
            g.setColor(thumbHighlight);
            g.drawLine(1, thumbTop + 1, 1, (thumbTop + thumbHeight) - 1);
            g.setColor(0);
            g.drawLine(0, thumbTop, scrollbarWidth, thumbTop);
            g.drawLine(0, thumbTop + thumbHeight, scrollbarWidth, thumbTop + thumbHeight);
            return;
        }
        // When content fits, or the ratio rounds to zero, the thumb fills the whole track.
        g.setColor(thumbColor);
        g.fillRect(1, 1, scrollbarWidth - 1, componentHeight - 2);
        g.setColor(thumbBorderColor);
        g.drawRect(1, 1, scrollbarWidth - 1, componentHeight - 2);
        g.setColor(thumbHighlight);
        g.drawLine(1, 1, 1, componentHeight - 1);
        g.setColor(0);
        g.drawLine(0, 0, scrollbarWidth, 0);
        g.drawLine(0, componentHeight, scrollbarWidth, componentHeight);
    }
}
