package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * Reads raw DEFLATE data (no zlib or gzip wrapper) from the given stream, as archive entries of
 * kind 1 hold it. GunzipInputStream reads the body of a gzip member through it.
 */
public class EncodedEntryInputStream extends InputStream {
	private final InputStream source;
	private final ZStream inflater = new ZStream();
	private final byte[] input = new byte[512];
	private final byte[] singleByte = new byte[1];
	private boolean finished;

	public EncodedEntryInputStream(InputStream in) {
		source = in;
		inflater.inflateInit(true);
		inflater.next_in = input;
	}

	public int read() throws IOException {
		int n;
		while ((n = read(singleByte, 0, 1)) == 0) ;
		return n < 0 ? -1 : singleByte[0] & 0xff;
	}

	/**
	 * Inflates until at least one byte comes out, the data ends or the source runs dry.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (finished || len <= 0) return finished ? -1 : 0;
		inflater.next_out = b;
		inflater.next_out_index = off;
		inflater.avail_out = len;
		while (inflater.avail_out == len) {
			if (inflater.avail_in == 0) {
				int n = source.read(input, 0, input.length);
				if (n < 0) {
					finished = true;
					break;
				}
				inflater.next_in_index = 0;
				inflater.avail_in = n;
			}
			int rc = inflater.inflate(JZlib.Z_NO_FLUSH);
			if (rc == JZlib.Z_STREAM_END) {
				finished = true;
				break;
			}
			if (rc != JZlib.Z_OK && rc != JZlib.Z_BUF_ERROR) throw new IOException(inflater.msg);
		}
		int n = len - inflater.avail_out;
		return n == 0 && finished ? -1 : n;
	}

	public void close() throws IOException {
		inflater.inflateEnd();
		source.close();
	}
}
