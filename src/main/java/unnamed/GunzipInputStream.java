package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one gzip member (RFC 1952): the header is parsed here and the body is inflated through
 * EncodedEntryInputStream; the trailer is left unread. Data that does not start with the gzip
 * magic bytes is passed through unchanged, those two bytes included.
 */
public class GunzipInputStream extends InputStream {
	private final InputStream body;
	private final byte[] head = new byte[2];
	// Bytes of head to pass on, and how many are passed on
	private int headLength, headPos;

	public GunzipInputStream(InputStream in) throws IOException {
		int b0 = in.read();
		int b1 = b0 < 0 ? -1 : in.read();
		if (b0 != 0x1f || b1 != 0x8b) {
			headLength = b0 < 0 ? 0 : b1 < 0 ? 1 : 2;
			head[0] = (byte) b0;
			head[1] = (byte) b1;
			body = in;
			return;
		}
		in.read(); // CM, always 8 (deflate)
		int flags = in.read();
		skip(in, 6); // MTIME, XFL, OS
		if ((flags & 4) != 0) skip(in, in.read() | (in.read() << 8)); // FEXTRA
		if ((flags & 8) != 0) while (in.read() > 0) ; // FNAME
		if ((flags & 16) != 0) while (in.read() > 0) ; // FCOMMENT
		if ((flags & 2) != 0) skip(in, 2); // FHCRC
		body = new EncodedEntryInputStream(in);
	}

	private static void skip(InputStream in, int n) throws IOException {
		while (n-- > 0 && in.read() >= 0) ;
	}

	public int read() throws IOException {
		if (headPos < headLength) return head[headPos++] & 0xff;
		return body.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (headPos < headLength && len > 0) {
			b[off] = head[headPos++];
			return 1;
		}
		return body.read(b, off, len);
	}

	public void close() throws IOException {
		body.close();
	}
}
