package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class LocalStreamsTest {

	/**
	 * Byte i is character i % 22 of the phrase, which is itself 22 characters long, so the output
	 * repeats the phrase: bytes 0 and 22 are both 's'.
	 */
	static byte[] sample(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) ("some text to compress " + (i / 40)).charAt(i % 22);
		}
		return b;
	}

	/**
	 * Reads 700-byte chunks until read returns a negative count, then closes the stream, so the
	 * stream passed in is finished with after the call.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[700];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static byte[] rawDeflate(byte[] data) {
		// With nowrap set to true the output is bare deflate data with no zlib header or checksum,
		// the form the kind 1 entries below carry.
		Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[data.length + 64];
		int n = d.deflate(buf);
		byte[] out = new byte[n];
		System.arraycopy(buf, 0, out, 0, n);
		return out;
	}

	/**
	 * Entry layout: a kind byte, the stored size (the deflated length for kind 1, otherwise the
	 * readable length), the readable length, the name length, the name bytes, then the data, with
	 * ints big-endian. For "first.txt" with 300 bytes the header is 1 + 4 + 4 + 4 + 9 = 22 bytes.
	 */
	static void entry(DataOutputStream out, int kind, String name, byte[] data, int readable) throws Exception {
		out.write(kind);
		out.writeInt(kind == 1 ? data.length : readable);
		out.writeInt(readable);
		out.writeInt(name.length());
		out.writeBytes(name);
		out.write(data);
	}

	@Test
	public void gzipBodyIsInflatedAndOtherBytesPassThrough() throws Exception {
		byte[] body = sample(20000);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream zout = new GZIPOutputStream(gz);
		zout.write(body);
		zout.close();
		byte[] zipped = gz.toByteArray();
		zipped[3] |= 8; // FNAME: a file name follows the fixed header
		// The gzip fixed header is 10 bytes, so the name "a.x" with its zero terminator is spliced
		// in at offset 10 and the rest of the stream moves 4 bytes along.
		byte[] named = new byte[zipped.length + 4];
		System.arraycopy(zipped, 0, named, 0, 10);
		System.arraycopy("a.x\0".getBytes("ISO-8859-1"), 0, named, 10, 4);
		System.arraycopy(zipped, 10, named, 14, zipped.length - 10);
		assertArrayEquals(body, readAll(new GunzipInputStream(new ByteArrayInputStream(named))));

		byte[] plain = "<html>not gzip</html>".getBytes("ISO-8859-1");
		assertArrayEquals(plain, readAll(new GunzipInputStream(new ByteArrayInputStream(plain))));
		// A lone 0x1f, the first gzip magic byte without its partner, still comes back unchanged.
		assertArrayEquals(new byte[] { 0x1f }, readAll(new GunzipInputStream(new ByteArrayInputStream(new byte[] { 0x1f }))));
	}

	@Test
	public void archiveEntriesOfBothKindsReadFromRecordStore() throws Exception {
		Rms.init();
		byte[] raw = sample(300);
		byte[] big = sample(12000);
		ByteArrayOutputStream har = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(har);
		entry(out, 0, "first.txt", raw, raw.length);
		entry(out, 1, "big.html", rawDeflate(big), big.length);
		entry(out, 0, "last.txt", raw, raw.length);
		OutputStream store = UrlStreams.openOutput("rms:///test.har");
		store.write(har.toByteArray());
		store.close();

		assertArrayEquals(har.toByteArray(), UrlStreams.readAllBytes("rms:///test.har"));
		assertArrayEquals(big, UrlStreams.readAllBytes("rms:///test.har[|har|]/big.html"));
		assertArrayEquals(raw, UrlStreams.readAllBytes("rms:///test.har[|har|]/last.txt"));
		// The entry name matches with or without a slash after the selector.
		assertArrayEquals(raw, UrlStreams.readAllBytes("rms:///test.har[|har|]first.txt"));
		assertNull(UrlStreams.readAllBytes("rms:///missing.har[|har|]/first.txt"));
		assertNull(UrlStreams.openInput("rms:///test.har[|har|]/none.txt"));
		// A truncated archive ends the search instead of hanging.
		store = UrlStreams.openOutput("rms:///cut.har");
		// The first entry ends at byte 322, and the whole archive is 322 + 21 + the deflated
		// length + 322 bytes, so a 400-byte copy cannot hold last.txt whole.
		store.write(har.toByteArray(), 0, 400);
		store.close();
		assertNull(UrlStreams.openInput("rms:///cut.har[|har|]/last.txt"));
		// The sample is all ASCII, so decoding it as UTF-8 or as ISO-8859-1 gives the same text.
		assertEquals(new String(raw, "ISO-8859-1"), UrlStreams.readText("rms:///test.har[|har|]/first.txt", "UTF-8"));

		byte[] bytes = har.toByteArray();
		// a buffered stream skips only what it holds
		assertEquals("first.txt300big.html12000last.txt300".hashCode(),
			NamedEntryInputStream.computeChecksum(new BufferedInputStream(new ByteArrayInputStream(bytes), 16)));

		// the source fails after 100 bytes of the first entry's data
		final InputStream cut = new ByteArrayInputStream(bytes, 0, 1 + 12 + "first.txt".length() + 100);
		// Serves bytes until the 122-byte slice (a 22-byte header plus 100 data bytes) runs out,
		// then throws instead of signalling end of stream.
		InputStream failing = new InputStream() {
			public int read() throws IOException {
				int c = cut.read();
				if (c < 0) {
					throw new IOException("connection lost");
				}
				return c;
			}
		};
		try {
			readAll(new NamedEntryInputStream(failing, "first.txt"));
			fail("a failed read is no end of the entry");
		} catch (IOException e) {
		}
	}

	@Test
	public void recordStoreReadsFromWhereASkipLeftIt() throws Exception {
		Rms.init();
		byte[] raw = sample(300);
		OutputStream store = UrlStreams.openOutput("rms:///skip.dat");
		store.write(raw);
		store.close();
		InputStream in = UrlStreams.openInput("rms:///skip.dat");
		assertEquals(100, in.skip(100));
		byte[] rest = new byte[200];
		System.arraycopy(raw, 100, rest, 0, 200);
		// After 100 of the 300 bytes are skipped, the stream yields exactly bytes 100 to 299.
		assertArrayEquals(rest, readAll(in));
	}
}
