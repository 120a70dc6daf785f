package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one named entry from a stream of length-prefixed entries.
 */
public final class NamedEntryInputStream extends InputStream {
    private int length;
    private String name;
    private InputStream source;
    private int position;
    private InputStream data;
    private int bytesRead;
    private final byte[] singleByte = new byte[1];


    /**
     * Hashes each entry's name followed by its compSize in decimal, in stream order, so entries
     * "a" with 10 and "b" with 5 hash "a10b5". Consumes the stream; a null stream gives 0.
     */
    public static final int computeChecksum(InputStream sourceInput) throws IOException {
        if (sourceInput == null) return 0;
        
        // Cache all names and sizes of all files in the stream, and store in a
        // StringBuffer.
        final StringBuffer fileIndex = new StringBuffer();
        int kind;
        while ((kind = sourceInput.read()) >= 0) {
            int uncompSize = readInt(sourceInput);
            int compSize = readInt(sourceInput);
            int nameLen = readInt(sourceInput);
            StringBuffer nameBuffer = new StringBuffer(nameLen);
            for (int i = 0; i < nameLen; i++) {
                int c = sourceInput.read();
                nameBuffer.append((char)c);
            }
            final String fName = nameBuffer.toString();
            int skipSize = 0;
            if (kind == 1) {
                skipSize = uncompSize;
            } else {
                skipSize = compSize;
            }
            // skip may move fewer bytes than asked, so it repeats as parseEntries does
            for (long output; skipSize > 0 && (output = sourceInput.skip(skipSize)) > 0; ) {
                skipSize -= output;
            }

            // Add this information to the index
            fileIndex.append(fName).append(compSize);
        }

        // Hashcode the filename listing, then return that value.
        return fileIndex.toString().hashCode();
    }


    /**
     * Creates a stream over the entry with the given name, skipping the
     * entries before it.
     */
    public NamedEntryInputStream(InputStream in, String name) throws IOException {
	this.source = in;
	this.name = name;
        parseEntries();
    }
    
    /**
     * Each entry is a kind byte, three 4-byte big-endian ints (uncompSize, compSize, name length),
     * the name with one byte per char, then the data. Kind 1 is read through
     * EncodedEntryInputStream and skipped by uncompSize. Any other kind is read raw and skipped by
     * compSize.
     */
    private void parseEntries() throws IOException {
	int kind;
	while ((kind = source.read()) >= 0) {
	    position++;
	    // Get the uncompressed size
            int uncompSize = readInt(source);
            position += 4;

	    // Get the compressed size
            int compSize = readInt(source);
            position += 4;

	    // Read the name length
            int nameLen = readInt(source);
            position += 4;
	    
	    // Read the filename
            StringBuffer nameBuffer = new StringBuffer(nameLen);
            for (int i = 0; i < nameLen; i++) {
                int c = source.read();
                nameBuffer.append((char)c);
                position++;
            }
            final String fName = nameBuffer.toString();

	    // The stream is left at the start of the matching entry's data, and the readable length is
	    // compSize either way. If no name matches, the constructor throws.
	    if (fName.equals(this.name)) {
		this.length = compSize;

		// Assign the 'data' to the new location
                if (kind == 1) data = new EncodedEntryInputStream(source);
                else data = source;
                break;
	    }
	    else {
		// Skip the size we desire
		int skipSize = 0;
                if (kind == 1) {
                    skipSize = uncompSize;
		} else {
                    skipSize = compSize;
		}

                // skip may move fewer bytes than asked, so it repeats until the full size is
                // passed or it fails.
                long skipped = 0;
		while (skipped < skipSize) {
		    long output = source.skip(skipSize - skipped);
		    if (output <= 0) {
			break;
		    }
		    skipped += output;
		}
		position += skipped;
	    }
	}
	if (data == null) throw new IOException("No entry " + name);
    }

    private static final int readInt(InputStream in) throws IOException {
	return ((in.read() & 0xff) << 24) |
	       ((in.read() & 0xff) << 16) |
	       ((in.read() & 0xff) << 8) |
               (in.read() & 0xff);
    }
    
    public final int read() throws IOException {
	// Read one byte
	int count = 0;
	while (count == 0) count = read(singleByte, 0, 1);
	if (count < 0) return -1;
	return singleByte[0] & 0xff;
    }

    public final int read(byte[] b) throws IOException {		// pass-through
        return read(b, 0, b.length);
    }
    
    /**
     * Reads never go past the entry's length, so a raw entry does not spill into the next one. A
     * failure in data is printed and thrown as an IOException.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        int available = length - bytesRead;
        if (available <= 0) {
            return -1;
        }
        if (len > available) {
            len = available;
        }
        int bytesOut = -1;
        try {
            bytesOut = data.read(b, off, len);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException(t.toString());
        }

        if (bytesOut >= 0) {
            bytesRead += bytesOut;
        }
        return bytesOut;
    }

    public final void close() throws IOException {
        source.close();
    }

    /**
     * Like read, a skip stops at the entry's end, and only positive counts advance the position.
     */
    public final long skip(long n) throws IOException {
        if (n < 0) throw new IOException("negative skip length");
        if (bytesRead >= length) return 0;
        if (bytesRead + n > length) {
            n = length - bytesRead;
        }

        long bytesSkipped = data.skip(n);
        if (bytesSkipped > 0) {
            bytesRead += bytesSkipped;
        }
        return bytesSkipped;
    }

    public final boolean markSupported() {
        return false;
    }
}
