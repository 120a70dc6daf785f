/*
 * Edits a tree kept in one byte array in document order: each record lies after its parent, and
 * its whole subtree follows it as one block. getPreviousOffset reads parent links and
 * getSubtreeSize measures subtrees, and the other methods build on these two. removeNode,
 * insertNode and replaceNode first write counts and links into the input arrays, using
 * adjustOffsets for links past the edit. They then copy the pieces into a new array. swapNodes
 * works in place, and copyNode detaches a subtree so that insertNode can place it.
 */
package unnamed;

/**
 * Operations on a tree serialised into a byte array. Each node starts with
 * its size, followed by its child count at +4 and the distance back to its
 * parent at +8.
 */
public final class BinaryTreeUtil {

	/**
	 * Subtracts the stored back distance from offset. Gives -1 when offset is at or past the last
	 * four bytes, when the size is not positive, or when the link is zero or negative, which is
	 * how a root (link 0) shows. Example: a record at 40 with link 28 has its parent at 12.
	 */
	public static final int getPreviousOffset(byte[] buffer, int offset,
			int preOffsetOffset) {
		if (offset >= buffer.length - 4) {
			return -1;
		} else {
			int size = BinaryCodec.readInt(buffer, offset);
			if (size <= 0) {
				return -1;
			} else {
				int preOffset = BinaryCodec
						.readInt(buffer, offset + preOffsetOffset);
				if (preOffset <= 0) {
					return -1;
				} else {
					return offset - preOffset;
				}
			}
		}
	}

	/**
	 * Returns the offset just past this record's own bytes, which is its first child if it has
	 * one. Gives -1 for a root or a bad record. insertNode passes 4, so there the test reads the
	 * child count instead of the link.
	 */
	public static final int getNextOffset(byte[] buffer, int offset,
			int preOffsetOffset) {
		if (offset >= buffer.length - 4) {
			return -1;
		} else {
			int size = BinaryCodec.readInt(buffer, offset);
			if (size <= 0) {
				return -1;
			} else {
				int preOffset = BinaryCodec
						.readInt(buffer, offset + preOffsetOffset);
				return preOffset > 0 ? offset + size : -1;
			}
		}
	}

	/**
	 * Walks forward while a counter of children still to visit stays positive; each record visited
	 * costs one and adds its own child count. Example: a 12-byte root with two 12-byte leaf
	 * children runs the counter 2, then 1 at 12, then 0 at 24, so the result is 24 + 12 - 0 = 36.
	 */
	public static final int getSubtreeSize(byte[] buffer, int subOffset,
			int weightOffset) {
		if (buffer == null) {
			return -1;
		} else {
			int offset = subOffset;
			// The child count at weightOffset must fit inside the array, so the last weightOffset
			// + 4 bytes are out of range.
			int limit = buffer.length - weightOffset - 4;
			if (subOffset >= 0 && subOffset < limit) {
				int addend = BinaryCodec.readInt(buffer, subOffset);
				int weight = BinaryCodec.readInt(buffer, subOffset
						+ weightOffset);
				if (weight <= 0) {
					return addend;
				} else {
					// walk forward until all pending children have been visited
					while (weight > 0) {
						int next = subOffset + addend;
						// Running off the readable range cuts the subtree at the last record
						// reached.
						if (next >= limit) {
							addend = 0;
							break;
						}
						subOffset = next;
						--weight;
						try {
							addend = BinaryCodec.readInt(buffer, subOffset);
							if (addend > 0) {
								weight += BinaryCodec.readInt(buffer, subOffset
										+ weightOffset);
								continue;
							}
						} catch (Exception e) {
							// A failed read keeps the previous addend and moves on without adding
							// any children.
							continue;
						}
						// A zero or negative size stops the walk at this record.
						break;
					}
					return subOffset + addend - offset;
				}
			} else {
				return -1;
			}
		}
	}

	/**
	 * depth counts records still owed to subRoot's subtree, so when it returns to zero the next
	 * record is the first one outside that subtree. That record is the sibling if it has the same
	 * parent. A parent earlier than subRoot's means the walk has left the parent's children, so
	 * the result is -1.
	 */
	public static final int findSibling(byte[] buffer, int subRoot,
			int preOffsetOffset, int weightOffset) {
		int limit = buffer.length - 4;
		int ptr = subRoot;
		int depth = 0;
		int tailOffset = getPreviousOffset(buffer, subRoot, preOffsetOffset);
		if (tailOffset < 0) {
			return -1;
		} else {
			while (ptr < limit) {
				int sz = BinaryCodec.readInt(buffer, ptr);
				if (sz <= 0) {
					return -1;
				}
				int wgt = BinaryCodec.readInt(buffer, ptr + weightOffset);
				if (wgt < 0) {
					return -1;
				}
				depth += wgt;
				if (depth == 0) {
					int headOffset = getPreviousOffset(buffer, ptr + sz,
							preOffsetOffset);
					if (headOffset == tailOffset) {
						return ptr + sz;
					}
					if (headOffset < tailOffset) {
						return -1;
					}
				}
				ptr += sz;
				--depth;
			}
			return -1;
		}
	}

	/**
	 * Steps backward, reading the four bytes before each record as the distance back to the record
	 * before it, until a record with node's parent appears. Reaching the parent itself means there
	 * is no earlier sibling.
	 */
	public static final int findPreviousSibling(byte[] buffer, int node,
			int preOffsetOffset) {
		int headOffset = getPreviousOffset(buffer, node, 8);
		if (headOffset < 0) {
			return -1;
		} else {
			int ptr = node - BinaryCodec.readInt(buffer, node - 4);
			while (ptr > headOffset) {
				int head = getPreviousOffset(buffer, ptr, 8);
				if (head == headOffset) {
					return ptr;
				}
				ptr -= BinaryCodec.readInt(buffer, ptr - 4);
			}
			return -1;
		}
	}

	/**
	 * Goes to the end of node's subtree and steps back by the int held in its last four bytes.
	 */
	public static final int getLastDescendantOffset(byte[] buffer, int node,
			int weightOffset) {
		int nextOffset = getSubtreeSize(buffer, node, 4);
		if (nextOffset <= 0) {
			return -1;
		} else {
			nextOffset += node;
			int lastLink = BinaryCodec.readInt(buffer, nextOffset - 4);
			return nextOffset - lastLink;
		}
	}

	/**
	 * Climbs parent links from nodeA. Since every parent lies before its child, the climb stops
	 * once it is at or before nodeB, or when a root's -1 link is reached.
	 */
	public static final boolean hasAncestor(byte[] buffer, int nodeB,
			int nodeA, int preOffsetOffset) {
		int pre;
		for (; nodeA > nodeB; nodeA = pre) {
			pre = getPreviousOffset(buffer, nodeA, 8);
			if (pre == nodeB) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shifts parent links by offsetAdj for records that span the gap, that is, records whose
	 * parent is at or before the lowest parent seen so far. topPreOffset then drops to that
	 * parent. Other subtrees move as blocks together with their parents, so they are skipped
	 * whole. Example: removing 24 bytes changes a later sibling's link from 60 to 36.
	 */
	public static final void adjustOffsets(byte[] buffer, int offset,
			int offsetAdj, int preOffsetOffset, int weightOffset) {
		int limit = buffer.length - 4;
		int ptr = offset;
		int topPreOffset = getPreviousOffset(buffer, offset, preOffsetOffset);
		while (ptr <= limit) {
			int sz = BinaryCodec.readInt(buffer, ptr);
			if (sz <= 0) {
				return;
			}
			int preOffset = BinaryCodec
					.readInt(buffer, ptr + preOffsetOffset);
			int absPreOffset = ptr - preOffset;
			// only nodes whose parent lies before the shifted area need a new link
			if (absPreOffset <= topPreOffset) {
				topPreOffset = absPreOffset;
				BinaryCodec.putInt(buffer, ptr + preOffsetOffset,
						preOffset + offsetAdj);
				// Go into this record's children; their parent is past topPreOffset, so each child
				// is skipped as a whole subtree.
				ptr += sz;
				continue;
			} else {
				int step = getSubtreeSize(buffer, ptr, weightOffset);
				// a broken record gives no size: stop rather than step in place
				if (step <= 0) {
					return;
				}
				ptr += step;
			}
		}
	}

	/**
	 * Returns a new array without the subtree at nodeOffset. Gives null for offset 0 or for a
	 * record with no parent. Example: in a 100-byte tree, removing 24 bytes at 40 copies bytes
	 * 0..39 and 64..99 into 76 bytes.
	 */
	public static final byte[] removeNode(byte[] buffer, int nodeOffset,
			int preOffsetOffset, int weightOffset) {
		if (nodeOffset == 0) {
			return null;
		} else {
			int treeSize = getSubtreeSize(buffer, 0, 4);
			int nodeSize = getSubtreeSize(buffer, nodeOffset, 4);
			int newSize = treeSize - nodeSize;
			int pre = getPreviousOffset(buffer, nodeOffset, 8);
			if (pre < 0) {
				return null;
			} else {
				int preWeight = BinaryCodec.readInt(buffer, pre + 4);
				--preWeight;
				BinaryCodec.putInt(buffer, pre + 4, preWeight);
				byte[] buf = new byte[newSize];
				// Starting at nodeOffset makes topPreOffset the removed node's parent; the removed
				// record's own link is dropped by the copy.
				adjustOffsets(buffer, nodeOffset, -nodeSize, 8, 4);
				System.arraycopy(buffer, 0, buf, 0, nodeOffset);
				System.arraycopy(buffer, nodeOffset + nodeSize, buf, nodeOffset,
						newSize - nodeOffset);
				return buf;
			}
		}
	}

	/**
	 * Inserts subtree as child number index. An index that is negative or not below the child
	 * count appends after the last child. Example: index 2 starts at the first child and calls
	 * findSibling twice, so the insert lands before the third child.
	 */
	public static final byte[] insertNode(byte[] buffer, int nodeOffset,
			byte[] subtree, int index, int preOffsetOffset, int weightOffset) {
		if (nodeOffset >= 0 && nodeOffset < buffer.length - 4) {
			int bufferSize = getSubtreeSize(buffer, 0, 4);
			int subtreeSize = getSubtreeSize(subtree, 0, 4);
			int newSize = bufferSize + subtreeSize;
			byte[] buf = new byte[newSize];
			int offset = nodeOffset + getSubtreeSize(buffer, nodeOffset, 4);
			int oldWeight = BinaryCodec.readInt(buffer, nodeOffset + 4);
			int shift = index;
			if (index >= 0 && index < oldWeight) {
				offset = getNextOffset(buffer, nodeOffset, 4);
				while (--shift >= 0) {
					offset = findSibling(buffer, offset, 8, 4);
				}
			}
			BinaryCodec.putInt(buffer, nodeOffset + 4, oldWeight + 1);
			// The link is measured from the insertion point, where subtree's root will sit.
			BinaryCodec.putInt(subtree, 8, offset - nodeOffset);
			// The record at the insertion point, and later records hanging from nodeOffset or its
			// ancestors, gain subtreeSize.
			adjustOffsets(buffer, offset, subtreeSize, 8, 4);
			System.arraycopy(buffer, 0, buf, 0, offset);
			System.arraycopy(subtree, 0, buf, offset, subtreeSize);
			System.arraycopy(buffer, offset, buf, offset + subtreeSize,
					newSize - offset - subtreeSize);
			return buf;
		} else {
			throw new RuntimeException("illegal operation");
		}
	}

	/**
	 * Replaces only nodeOffset's own record; it keeps the old parent link and child count, so the
	 * children stay attached. Equal sizes overwrite buffer in place. Otherwise later links shift
	 * by the difference, for example by 8 when a 12-byte record becomes 20 bytes.
	 */
	public static byte[] replaceNode(byte[] buffer, int nodeOffset,
			byte[] newSubTree, int preOffsetOffset, int weightOffset) {
		if (nodeOffset >= 0 && nodeOffset < buffer.length - 4) {
			byte[] replacement = newSubTree;
			int newSize = BinaryCodec.readInt(newSubTree, 0);
			if (newSize > newSubTree.length) {
				replacement = new byte[newSize];
				System.arraycopy(newSubTree, 0, replacement, 0, newSize);
			}
			int oldSize = BinaryCodec.readInt(buffer, nodeOffset);
			int preOffset = BinaryCodec.readInt(buffer, nodeOffset + 8);
			int weight = BinaryCodec.readInt(buffer, nodeOffset + 4);
			BinaryCodec.putInt(replacement, 8, preOffset);
			BinaryCodec.putInt(replacement, 4, weight);
			int sizeAdj = newSize - oldSize;
			if (sizeAdj == 0) {
				System.arraycopy(replacement, 0, buffer, nodeOffset, newSize);
				return buffer;
			} else {
				int bufferSize = getSubtreeSize(buffer, 0, 4);
				byte[] buf = new byte[bufferSize + sizeAdj];
				adjustOffsets(buffer, nodeOffset + oldSize, sizeAdj, 8, 4);
				System.arraycopy(buffer, 0, buf, 0, nodeOffset);
				System.arraycopy(replacement, 0, buf, nodeOffset, newSize);
				System.arraycopy(buffer, nodeOffset + oldSize, buf, nodeOffset
						+ newSize, bufferSize + sizeAdj - nodeOffset - newSize);
				return buf;
			}
		} else {
			throw new RuntimeException("illegal operation");
		}
	}

	/**
	 * Swaps two siblings, working on a copy with offsets relative to the parent and then copying
	 * back y, the bytes between, then x. Example: x at 12 sized 12 and y at 36 sized 24 give y at
	 * 12 and x at 48, and a middle sibling's link of 24 becomes 36.
	 */
	public static final void swapNodes(byte[] buffer, int nodeA, int nodeB,
			int preOffsetOffset, int weightOffset) {
		int x;
		int y;
		if (nodeA == nodeB) {
			throw new RuntimeException("illegal operation");
		} else {
			x = nodeA;
			y = nodeB;
			if (nodeA > nodeB) {
				x = nodeB;
				y = nodeA;
			}
			int pre = getPreviousOffset(buffer, x, 8);
			if (pre >= 0 && pre == getPreviousOffset(buffer, y, 8)) {
				int bufferSize = getSubtreeSize(buffer, pre, 4);
				byte[] buf = new byte[bufferSize];
				System.arraycopy(buffer, pre, buf, 0, bufferSize);
				x -= pre;
				y -= pre;
				int sx = getSubtreeSize(buf, x, 4);
				int sy = getSubtreeSize(buf, y, 4);
				int tailY = y + sy;
				int offset = x + pre;
				int ptr = findSibling(buffer, offset, 8, 4);
				// siblings between the two nodes keep their parent but move by sy - sx
				while (ptr > 0 && ptr < y + pre) {
					int tmpPre = ptr - pre;
					BinaryCodec.putInt(buf, tmpPre + 8, tmpPre - sx + sy);
					ptr = findSibling(buffer, ptr, 8, 4);
				}
				// Relative offsets equal links, so y's link becomes x and x's link becomes its new
				// start.
				BinaryCodec.putInt(buf, y + 8, x);
				BinaryCodec.putInt(buf, x + 8, tailY - sx);
				System.arraycopy(buf, y, buffer, x + pre, sy);
				System.arraycopy(buf, x + sx, buffer, x + pre + sy, y - x - sx);
				System.arraycopy(buf, x, buffer, y - sx + pre + sy, sx);
			} else {
				throw new RuntimeException("illegal operation");
			}
		}
	}

	/**
	 * Zeroing the link makes getPreviousOffset treat the copy as a root until insertNode sets a
	 * new one.
	 */
	public static final byte[] copyNode(byte[] buffer, int nodeOffset,
			int preOffsetOffset, int weightOffset) {
		int size = getSubtreeSize(buffer, nodeOffset, 4);
		byte[] subTree = new byte[size];
		System.arraycopy(buffer, nodeOffset, subTree, 0, size);
		BinaryCodec.putInt(subTree, 8, 0);
		return subTree;
	}
}
