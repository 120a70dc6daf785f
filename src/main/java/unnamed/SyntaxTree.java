package unnamed;

/**
 * The syntax tree the script parser builds and ScriptVm compiles. Each node has four short slots
 * (type, then three children, -1 for none) and an optional text. A node index is a short, so a
 * tree holds at most 32767 nodes.
 */
public class SyntaxTree {

	private short[] nodes = new short[1024];
	private String[] texts = new String[256];
	short count = 0;

	/**
	 * Slot 0 is the node type, slots 1 to 3 its children. Node -1 answers -1 in every slot.
	 */
	public final short child(short node, short slot) {
		if (-1 == node)
			return -1;
		return nodes[(node << 2) + slot];
	}

	public final String text(short node) {
		return texts[node];
	}

	/**
	 * Appends a node and returns its index. The caller keeps count below 32767.
	 */
	final short add(int type, int c1, int c2, int c3, String text) {
		if (count == texts.length) {
			short[] n = new short[nodes.length << 1];
			System.arraycopy(nodes, 0, n, 0, nodes.length);
			nodes = n;
			String[] t = new String[texts.length << 1];
			System.arraycopy(texts, 0, t, 0, texts.length);
			texts = t;
		}
		int p = count << 2;
		nodes[p] = (short) type;
		nodes[p + 1] = (short) c1;
		nodes[p + 2] = (short) c2;
		nodes[p + 3] = (short) c3;
		texts[count] = text;
		return count++;
	}

	final void set(short node, int slot, short value) {
		nodes[(node << 2) + slot] = value;
	}
}
