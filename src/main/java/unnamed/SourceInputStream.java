/*
 * Exposes a RecordFile as an InputStream, passing reads, skips, available and close straight
 * through to it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a RecordFile as an InputStream.
 */
public final class SourceInputStream extends InputStream {
    private RecordFile source = null;
    private final byte[] singleByte = new byte[1];

    protected SourceInputStream(RecordFile source) {
	this.source = source;
    }

    public final int available() {
	return source.available();
    }

    public final void close() throws IOException {
	source.close();
    }

    public final boolean markSupported() {
	return false;
    }

    /**
     * Retries while the source returns zero bytes, so the call waits for one byte or end of
     * stream.
     */
    public final int read() throws IOException {
	// Read one byte
	int bytesRead = 0;
	while (bytesRead == 0) bytesRead = source.read(singleByte, 0, 1);
	if (bytesRead < 0) return -1;
	// Masking maps the signed byte into 0 to 255, so byte -1 returns 255, not end of stream.
	return singleByte[0] & 0xff;
    }

    public final int read(byte[] b) throws IOException {		// pass-through
	return source.read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {        // pass-through
	return source.read(b, off, len);
    }

    /**
     * Does nothing, since no mark is kept.
     */
    public final void reset() {
    }

    public final long skip(long n) throws IOException {        // pass-through
	return source.skip(n);
    }
}
