package unnamed;

// A package object looks up the offset index of each compiled binary resource. The object requires a toplevel
// configuration index named "index.txt".
public final class ResourceStore implements ByteLookup {
    // Reference to the url base of this package
    private final String baseUrl;

    // A sorted-sequential hash map of values that correspond to the package contents. Used for
    // rapidly seeking a named string file. Both stay null until load() has run.
    // (These two lists correspond to each other.)
    private int[] urlHashes;
    private String[] names;

    public ResourceStore(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    // Loads the package index from its "index.txt" file; each line holds a file name and its URL's hash.
    public final void load() {
        // NOTE: 'urlHashes' and 'names' is a single list

	try {
	    // Each line is "name hash", split at the first space. A missing field, a non-integer
	    // hash (a trailing carriage return counts) or hashes out of ascending order fail the
	    // whole load.
	    String fileDesc = UrlStreams.readText(baseUrl + "[|har|]/index.txt", "ISO-8859-1");
	    if (fileDesc == null)
		throw new Exception("res invalid");
	    String[] lines = UrlUtils.split(fileDesc, 0, fileDesc.length(), '\n');
	    int linesLen = lines.length;
	    // (Make new array)
	    this.urlHashes = new int[linesLen];
	    this.names = new String[linesLen];

	    // Parse words
	    for (int i = 0; i < linesLen; i++) {
		String line = lines[i];
		int spaceLoc = line.indexOf(' ');
		String name = null;
		int hash = 0;

		boolean success = true;
		if (spaceLoc < 0 || spaceLoc == line.length() - 1) {
		    // (No field following the space)
		    success = false;
		} else {
		    name = line.substring(0, spaceLoc);
		    String tmp = line.substring(spaceLoc + 1);
                    try {
                        hash = Integer.parseInt(tmp);
                    } catch (Throwable t) {
                        success = false;
                    }
		}
		
		if (!success)
		    throw new Exception("desc invalid");
		
                this.urlHashes[i] = hash;
                this.names[i] = name;
	    }

	    // Makes sure the descriptor file's hashes are in an ascending
	    // index.
	    for (int i = 0; i < linesLen - 1; i++) {
                if (urlHashes[i] > urlHashes[i + 1])
		    throw new Exception("desc index unsort");
	    }

	} catch (Throwable t) {
	    // Failures, checked ones included, leave load as the original throwable without wrapping.
	    throw ResourceStore.<RuntimeException>sneakyThrow(t);
	}
    }

    /**
     * Returns null before load, for a null name, for a name not in the index, and when reading
     * fails.
     */
    public final byte[] get(String res) {
	// Get a resource value, looking for it by hash index.
	if (res == null || urlHashes == null)
	    return null;

	// Find this item in the index
	int index = UrlUtils.findIndexOfStringHash(urlHashes, res);

	// Record was not found in index
	if (index < 0) return null;
        
	final String arcLocation = baseUrl + "[|har|]/" + names[index];
	try {
	    // Read the desired archive into memory
	    return UrlStreams.readAllBytes(arcLocation);
	} catch (Throwable t) {
            return null;
	}
    }

    // Rethrows the given throwable unchanged, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// T is inferred as RuntimeException at the call site, so no throws clause is needed. The
	// erased cast leaves the throwable unchanged.
	throw (T) thrown;
    }

}
