/*
 * Wraps another stream, passes every call through, and adds to the public count the bytes each
 * read or skip actually delivers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Can be used to monitor input progress - by counting. */
public final class CountingInputStream extends InputStream
{
    private InputStream wrapped;
    public int count;

    public CountingInputStream(InputStream stream)
    {
        this.wrapped= stream;
    }

    public final int read() throws IOException
    {
        int c;
        // End of stream (-1) is not counted.
        if((c= wrapped.read()) >= 0) count++;
        return c;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        int l;
        if((l= wrapped.read(b, off, len)) >= 0) count+= l;
        return l;
    }

    public final int read(byte[] b) throws IOException
    {
        // Delegates to the ranged read so bytes are counted only once.
        return read(b, 0, b.length);
    }

    public final long skip(long n) throws IOException
    {
        long l= wrapped.skip(n);
        // Counts bytes actually skipped, which may be fewer than n.
        count+= l;
        return l;
    }

    public final int available() throws IOException
    {
        return wrapped.available();
    }

    public final void close() throws IOException
    {
        wrapped.close();
    }
}
