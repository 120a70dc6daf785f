package unnamed;

// Keeps byte values by name hash: the cookies of one domain, or cached images and styles.
public final class CookieBucket implements ByteLookup {
    /**
     * entries[i] is a 16-byte header: name hash at 0 (the sort key), time stamp in seconds at 4,
     * value length at 8 and per-entry use count at 12. values[i] holds the encoded cookie for the
     * same index. Headers stay in ascending hash order for the binary searches, and a name is
     * known only by its hashCode.
     */
    private byte[][] entries;
    private byte[][] values;
    /**
     * A bucket-wide read counter, raised by get, indexOf and valueAt but not by put. CookieStore
     * evicts the bucket with the lowest value.
     */
    public int useCount;

    public CookieBucket() {
        this.entries = new byte[0][];
        this.values = new byte[0][];
        useCount = 0;
    }

    // Adds a new name-value pair to the group. This will replace any value whose name previously existed.
    public final synchronized void put(String entryName, byte[] entryValue) {
        // A null name or value is ignored. A known name keeps its header position and use count;
        // only the time, length and value change.
        if (entryName == null || entryValue == null) return;
        
        int hash = entryName.hashCode();
        int timeStamp = (int)(System.currentTimeMillis() / 1000);
        int entriesLen = entries.length;
        int oldEntryLoc = -1;
        byte[] oldEntry = null;

        for (int i = 0; i < entriesLen; i++) {
            byte[] entryArray = entries[i];
            int entryHash = BinaryCodec.readIntBigEndian(entryArray, 0);
            if (entryHash == hash) {
                oldEntryLoc = i;
                oldEntry = entryArray;
                break;
            }
        }

        if (oldEntryLoc >= 0) {
            // Replace value and update time and size; the sort position is unchanged
            BinaryCodec.putIntMasked(oldEntry, 4, timeStamp);
            BinaryCodec.putIntMasked(oldEntry, 8, entryValue.length);
            values[oldEntryLoc] = entryValue;
            return;
        }

        // Create new cookie header
        final int HEADER_SIZE = 16;
        // A fresh array is zero-filled, so the use count at 12 starts at 0.
        byte[] headerArray = new byte[HEADER_SIZE];

        // Fill in hash header of 'entryArray'
        BinaryCodec.putIntMasked(headerArray, 0, hash);

        // Fill in header of 'entryArray'
        BinaryCodec.putIntMasked(headerArray, 4, timeStamp);
        BinaryCodec.putIntMasked(headerArray, 8, entryValue.length);

        // Expand 'entries' and 'values' by 1
        byte[][] entries2 = new byte[entriesLen + 1][];
        System.arraycopy(this.entries, 0, entries2, 0, entriesLen);
        byte[][] values2 = new byte[entriesLen + 1][];
        System.arraycopy(this.values, 0, values2, 0, entriesLen);

        this.entries = entries2;
        this.values = values2;

        // Insert onto list, maintaining sort order
        for (int i = 0; i < entriesLen; i++) {
            byte[] entryArray = entries[i];
            int entryHash = BinaryCodec.readIntBigEndian(entryArray, 0);
            if (entryHash >= hash) {
                // Shift items down to allow for new entry in between
                for (int ii = entriesLen; ii > i; ii--) {
                    entries[ii] = entries[ii - 1];
                    values[ii] = values[ii - 1];
                }
                // Add new entry to location
                entries[i] = headerArray;
                values[i] = entryValue;
                return;
            }
        }

        // (If this point reached, then did not find a location in between)
        entries[entriesLen] = headerArray;
        values[entriesLen] = entryValue;
    }

    // Remove a cookie or item from this bucket by name or index.
    public final synchronized int remove(String entryName) {
        int hash = entryName.hashCode();

        return removeHash(hash);
    }

    public final synchronized int removeHash(int hash) {
        // Find cookie by binary search
        int lo = 0;
        int hi = entries.length - 1;
        int loc = -1;

        while (lo <= hi) {
            // Key is in a[lo..hi] or not present.
            int mid = (lo + hi) / 2;
            byte[] entryArray = entries[mid];
            int entryHash = BinaryCodec.readIntBigEndian(entryArray, 0);     // (the sort index)
            if (entryHash == hash) {
                // EXIT POINT: found the key
                loc = mid;
                int entryUses = BinaryCodec.readInt(entryArray, 12);
                entryUses++;
                BinaryCodec.putInt(entryArray, 12, entryUses);
                break;
            }
            else if (entryHash < hash) lo = mid + 1;
            else hi = mid - 1;
        }
        if (loc < 0) return -1;     // cookie not found

        // Remove cookie
        int payloadSize = entries[loc].length + values[loc].length;

        int entriesLen = entries.length;
        byte[][] entries2 = new byte[entriesLen - 1][];        // shrunken size
        byte[][] values2 = new byte[entriesLen - 1][];         // shrunken size
        System.arraycopy(this.entries, 0, entries2, 0, loc);
        System.arraycopy(this.values, 0, values2, 0, loc);
        // Entries after loc move up one only when loc was not the last.
        if (loc < entriesLen - 1) {
            System.arraycopy(this.entries, loc + 1, entries2, loc, entriesLen - (loc + 1));
            System.arraycopy(this.values, loc + 1, values2, loc, entriesLen - (loc + 1));
        }
        
        this.entries = entries2;
        this.values = values2;

        // Return amount of space (in bytes) freed by removing this cookie
        return payloadSize;
    }

    /**
     * A miss still raises the bucket's useCount; a hit also raises the entry's count at 12.
     */
    public final synchronized byte[] get(String key) {
        useCount++;
        int hash = key.hashCode();
        int lo = 0;
        int hi = entries.length - 1;
        while (lo <= hi) {
            // Key is in a[lo..hi] or not present.
            int mid = (lo + hi) / 2;
            byte[] entryArray = entries[mid];
            int entryHash = BinaryCodec.readIntBigEndian(entryArray, 0);
            if (entryHash == hash) {
                // EXIT POINT: found the key
                int entryUses = BinaryCodec.readInt(entryArray, 12);
                entryUses++;
                BinaryCodec.putInt(entryArray, 12, entryUses);
                return values[mid];
            }
            else if (entryHash < hash) lo = mid + 1;
            else hi = mid - 1;
        }

        // Given key was not in list
        return null;        // not found
    }

    /**
     * The index is in hash order and is what valueAt expects. The entry's own count is not raised.
     */
    public final synchronized int indexOf(String key) {
        useCount++;
        int hash = key.hashCode();
        int lo = 0;
        int hi = entries.length - 1;
        while (lo <= hi) {
            // Key is in a[lo..hi] or not present.
            int mid = (lo + hi) / 2;
            byte[] entryArray = entries[mid];
            int entryHash = BinaryCodec.readIntBigEndian(entryArray, 0);
            if (entryHash == hash) return mid;      // (the sort index)
            else if (entryHash < hash) lo = mid + 1;
            else hi = mid - 1;
        }
        return -1;        // not found
    }
    
    /**
     * Out-of-range indexes give null, yet still count as a use.
     */
    public final synchronized byte[] valueAt(int index) {
        useCount++;
        if (index >= 0 && index < values.length)
            return values[index];
        return null;
    }
    public final int size() {
        return entries.length;
    }

    /**
     * Each entry counts 16 header bytes plus its value, so values of 40 and 60 bytes give 132.
     */
    public final synchronized int totalBytes() {
        int payloadSize = 0;
        int entriesLen = entries.length;
        for (int i = 0; i < entriesLen; i++) {
            payloadSize += entries[i].length + values[i].length;
        }
        return payloadSize;
    }
    
    public final synchronized int oldestHash() {
        int lastHit = -1;
        long lastTime = -1;
        int entriesLen = entries.length;

        if (entriesLen <= 0) return -1;

        // Because of the <=, ties go to the later index, so equal time stamps pick the last entry.
        for (int i = 0; i < entriesLen; i++) {
            byte[] entryArray = entries[i];
            long entryDate = BinaryCodec.readIntBigEndian(entryArray, 4);
            if (i == 0) {
                lastHit = i;
                lastTime = entryDate;
            } else if (entryDate <= lastTime) {
                // Oldest so far, or no dates are set
                lastHit = i;
                lastTime = entryDate;
            }
        }

        if (lastHit >= 0) {
            byte[] entryArray = entries[lastHit];
            int entryHash = BinaryCodec.readIntBigEndian(entryArray, 0);
            return entryHash;
        }
        return -1;
    }

    // Removes one entry, chosen by mode: 1 the oldest, 3 the least used, otherwise the largest.
    // Returns the number of bytes freed.
    public final synchronized int evict(int mode) {
        int lastHit = -1;
        long lastTime = -1;
        int entriesLen = entries.length;
        
        // An empty bucket returns 0 unchanged. In every mode ties go to the later index. Mode 3
        // reads the per-entry count at 12, not the bucket's useCount, and the default compares the
        // stored value length at 8.
        if (entriesLen <= 0) return 0;

        switch (mode) {
            case 1: {
                for (int i = 0; i < entriesLen; i++) {
                    byte[] entryArray = entries[i];
                    long entryDate = BinaryCodec.readIntBigEndian(entryArray, 4);
                    if (i == 0) {
                        lastHit = i;
                        lastTime = entryDate;
                    } else if (entryDate <= lastTime) {
                        // Oldest so far, or no dates are set
                        lastHit = i;
                        lastTime = entryDate;
                    }
                }
            } break;
            

            case 3: {
                int lastCount = -1;
                for (int i = 0; i < entriesLen; i++) {
                    byte[] entryArray = entries[i];
                    int entryCount = BinaryCodec.readInt(entryArray, 12);
                    if (i == 0) {
                        lastHit = i;
                        lastCount = entryCount;
                    } else if (entryCount <= lastCount) {
                        // Least used so far
                        lastHit = i;
                        lastCount = entryCount;
                    }
                }
            } break;
                
            default: {
                long lastCount = -1;
                for (int i = 0; i < entriesLen; i++) {
                    byte[] entryArray = entries[i];
                    long entryCount = BinaryCodec.readIntBigEndian(entryArray, 8);
                    if (i == 0) {
                        lastHit = i;
                        lastCount = entryCount;
                    } else if (entryCount >= lastCount) {
                        // Biggest so far
                        lastHit = i;
                        lastCount = entryCount;
                    }
                }
            } break;
        }
        if (lastHit < 0) lastHit = 0;

        int payloadSize = entries[lastHit].length + values[lastHit].length;

        // Erase request found, so destroy and shift-fill the array.
        byte[][] entries2 = new byte[entriesLen - 1][];
        System.arraycopy(entries, 0, entries2, 0, lastHit);
        System.arraycopy(entries, lastHit + 1, entries2, lastHit, entriesLen - lastHit - 1);
        entries = entries2;

        byte[][] values2 = new byte[entriesLen - 1][];
        System.arraycopy(values, 0, values2, 0, lastHit);
        System.arraycopy(values, lastHit + 1, values2, lastHit, entriesLen - lastHit - 1);
        values = values2;
        
        return payloadSize;
    }

    /**
     * useCount is not reset.
     */
    public final synchronized void clear() {
        entries = new byte[0][];
        values = new byte[0][];
    }

}
