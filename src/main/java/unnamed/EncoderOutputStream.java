/*
 * Adapts a RecordFile to the OutputStream interface by forwarding every write, flush and close
 * straight to it. Single-byte writes pass through a reused one-byte buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EncoderOutputStream extends OutputStream {

    private RecordFile helper;
    private final byte buf[];

    public final void write(int x) throws IOException {
        buf[0] = (byte) x;
        helper.write(buf, 0, 1);
    }

    /**
     * Flush is issued before close, so anything the helper still holds is pushed before it is
     * closed.
     */
    public final void close() throws IOException {
        helper.flush();
        helper.close();
    }

    public final void flush() throws IOException {
        helper.flush();
    }

    public final void write(byte x[]) throws IOException {
        helper.write(x, 0, x.length);
    }

    public final void write(byte x[], int o, int l) throws IOException {
        helper.write(x, o, l);
    }

    protected EncoderOutputStream(RecordFile helper) {
        buf = new byte[1];
        this.helper = helper;
    }
}
