/*
 * Mutable holder of one PageDocument node's offset, length, child and attribute offsets, depth and
 * parent index.
 */
package unnamed;

public final class NodeRecord {
    final PageDocument owner;
    int offset;
    int length;
    int[] childOffsets;
    int childCount;
    int depth;
    int parentIndex= -1;
    int[] attributeOffsets;

    NodeRecord(final PageDocument d) {
		this.owner= d;
	}
}
