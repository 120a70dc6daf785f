package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * A file kept in a record store cut into 5120-byte records, the size of buffer. Byte p lives in
 * record p / 5120 + 1 at offset p % 5120, e.g. position 12000 is record 3, offset 1760. Reads and
 * writes share one position.
 */
public final class RecordFile {

	private String name;
	private RecordStore recordStore;
	private SourceInputStream reader;
	private EncoderOutputStream writer;
	private int totalSize;
	private int position;
	private byte[] buffer;
	private int bufferStart;
	private static boolean supportsRead = true;
	private static boolean supportsWrite = false;
	private boolean readOnly;

	private RecordFile() {
		name = null;
		recordStore = null;
		reader = null;
		writer = null;
		totalSize = 0;
		position = 0;
		buffer = null;
		bufferStart = -5120; // no record loaded yet: the first read loads one
		readOnly = supportsRead;
	}

	public static RecordFile open(String fName, boolean readOnly)
			throws IOException {
		RecordStore fs = null;

		if (null == fName)
			throw new IOException("file name is null");
		// Leading or trailing whitespace is rejected rather than trimmed.
		if (fName.length() != fName.trim().length())
			throw new IOException(
					"file name is contains spaces in the start or end");

		// cut prefix, if present
		int cut = fName.indexOf("://");
		if (cut >= 0) {
			fName = fName.substring(cut + 3);
		}

		// replace slashes with underscores
		StringBuffer sb = new StringBuffer(fName);
		UrlUtils.replaceSlashesWithUnderscore(sb, '/', '_');

		String key = sb.toString();
		RecordFile rf = new RecordFile();
		rf.name = key;
		rf.readOnly = readOnly;
		rf.buffer = new byte[0x1400];

		int fSize = 0;
		try {
			// The existence check ignores case. A missing store is created only for writing;
			// opening a missing store read-only fails with "can not open store".
			if (rf.exists()) {
				fs = RecordStore.openRecordStore(rf.name,
						false);
			} else if (!readOnly) {
				fs = RecordStore.openRecordStore(rf.name,
						true);
			}
			if (fs == null) {
				throw new IOException("can not open store");
			}

			int nRecords = fs.getNumRecords();
			// The size is the sum of records 1..n, so record ids must run contiguously from 1.
			for (int i = 0; i < nRecords; i++) {
				int id = i + 1;
				int recordSize = fs.getRecordSize(id);
				fSize += recordSize;
			}
		} catch (Throwable t) {
			throw new IOException(t.toString());
		}

		rf.recordStore = fs;
		rf.totalSize = fSize;

		return rf;
	}

	public final void close() throws IOException {
		try {
			this.recordStore.closeRecordStore();
		} catch (Throwable t) {
			throw new IOException(t.toString());
		}
	}

	private boolean exists() {
		if (name == null)
			return false;

		String names[] = RecordStore.listRecordStores();
		if (names == null)
			return false;

		boolean test = false;

		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && name != null
					&& names[i].toLowerCase().equals(name.toLowerCase())) {
				test = true;
				break;
			}
		}
		return test;
	}

	public final SourceInputStream getInputStream() {
		if (this.reader == null) {
			this.reader = new SourceInputStream(this);
		}
		return this.reader;
	}

	public final EncoderOutputStream getOutputStream() {
		if (this.writer == null) {
			this.writer = new EncoderOutputStream(this);
		}
		return this.writer;
	}

	protected final void write(byte[] b, int off, int len)
			throws IOException {
		// The first write at position 0 deletes and recreates a non-empty store, so writing always
		// replaces the old content.
		if (position == 0) {
			try {
				if (this.recordStore.getNumRecords() > 0) { // remove existing records
					this.recordStore.closeRecordStore();
					RecordStore.deleteRecordStore(name);
					this.recordStore = RecordStore.openRecordStore(name, true);
					this.totalSize = 0;
				}
			} catch (Throwable t) {
				throw new IOException(t.toString());
			}
		}
		// A record is stored only once it fills up. A partial one waits in buffer until flush.
		int recordId = position / 5120 + 1;
		int recordPos = position % 5120;
		int capacityLeft = 5120 - recordPos;
		try {
			if (len < capacityLeft) { // just fill buffer
				System.arraycopy(b, off, this.buffer, recordPos, len);
			} else if (len == capacityLeft) { // just fill buffer and write
												// record
				System.arraycopy(b, off, this.buffer, recordPos, len);

				int nRecords = this.recordStore.getNumRecords();
				if (nRecords < recordId) {
					this.recordStore.addRecord(this.buffer, 0, 5120);
				} else {
					this.recordStore.setRecord(recordId, this.buffer, 0, 5120);
				}
			} else { // multiple record write
				System.arraycopy(b, off, this.buffer, recordPos, capacityLeft);

				int nRecords = this.recordStore.getNumRecords();
				if (nRecords < recordId) {
					this.recordStore.addRecord(this.buffer, 0, 5120);
				} else {
					this.recordStore.setRecord(recordId, this.buffer, 0, 5120);
				}

				// Example: at position 5000 with len 12000, 120 bytes finish the current record,
				// two whole records are added straight from b, and the last 1640 bytes are
				// buffered.
				int leftLen = len - capacityLeft;
				int recordsCount = leftLen / 5120;
				int off1 = off + capacityLeft;
				off1 += recordsCount * 5120;
				leftLen -= recordsCount * 5120;
					
				for (int i = 0; i < recordsCount; i++) {
					this.recordStore.addRecord(b, off + capacityLeft + i * 5120, 5120);
				}
				
				System.arraycopy(b, off1, this.buffer, 0, leftLen);
			}
			position += len;
			this.totalSize += len;
		} catch (Throwable t) {
			throw new IOException(t.toString());
		}
	}

	protected final void flush() throws IOException {
		int l = position % 5120;
		if (l == 0) { // last record was full - so flush not needed
			return;
		}
		// Stores only the filled part. position does not move, so a later write keeps filling the
		// same record and overwrites it via setRecord.
		int recordId = position / 5120 + 1;
		try {
			int nRecords = this.recordStore.getNumRecords();
			if (nRecords < recordId) {
				this.recordStore.addRecord(this.buffer, 0, l);
			} else {
				this.recordStore.setRecord(recordId, this.buffer, 0, l);
			}
		} catch (Throwable t) {
			throw new IOException(t.toString());
		}
	}

	protected final int read(byte[] b, int off, int len) throws IOException {
		int rc;

		if (this.position >= totalSize)
			return -1;

		rc = 0;

		try {
			// Reloads the buffer on a record boundary or when it holds an older record or none yet.
			if (this.position % 5120 == 0
					|| this.position - this.bufferStart >= 5120) {
				// read record in buffer
				int i = this.position / 5120;
				this.recordStore.getRecord(i + 1, this.buffer, 0);
				this.bufferStart = i * 5120;
			}

			int offset = this.position % 5120;
			int available = 5120 - offset;

			// When the buffer holds the last record, only bytes up to totalSize are available,
			// since that record may be short.
			if (this.totalSize - this.bufferStart <= 5120) {
				available = this.totalSize - this.position;
			}

			if (len <= available) {
				System.arraycopy(this.buffer, offset, b, off, len);
				rc = len;
				this.position += len;
			} else {
				// fill in rest of record
				System.arraycopy(this.buffer, offset, b, off, available);
				off += available;
				rc += available;
				this.position += available;

				// fill in by whole records, write data directly to stream
				while (rc + 5120 <= len
						&& this.position + 5120 <= this.totalSize) {
					int i = this.position / 5120;
					this.recordStore.getRecord(i + 1, this.buffer, 0);
					this.bufferStart = i * 5120;
					System.arraycopy(this.buffer, 0, b, off, 5120);
					off += 5120;
					rc += 5120;
					this.position += 5120;
				}

				// fill in by rest of data, write data directly to stream
				if ((this.position < this.totalSize) && (rc < len)) {
					int i = this.position / 5120;
					this.recordStore.getRecord(i + 1, this.buffer, 0);
					this.bufferStart = i * 5120;
					int needLen = len - rc;
					if (needLen > this.totalSize - this.position) {
						needLen = this.totalSize - this.position;
					}
					System.arraycopy(this.buffer, 0, b, off, needLen);
					rc += needLen;
					this.position += needLen;
				}
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
		return rc;
	}

	protected final int available() {
		int available = 0;

		try {
			// Writable files report 0.
			if (!readOnly) {
				return 0;
			}

			int recordId = this.position / 5120 + 1;
			int l = this.position % 5120;
			int nRecords = this.recordStore.getNumRecords();

			if (l == 0) {
				if (recordId > nRecords) {
					return 0;
				} else {
					try {
						available = this.recordStore.getRecord(recordId, this.buffer, 0);

					} catch (Exception e) {
					}
				}
			} else {
				available = Math.min(this.buffer.length - l, this.totalSize - this.position);
			}
		} catch (Exception e) {
			return 0;
		}
		return available;
	}

	protected final long skip(long n) throws IOException {
		// Writable files cannot skip and return -1. Skipping past the end stops at totalSize and
		// returns the number of bytes actually skipped.
		if (!readOnly) {
			return -1;
		}

		int diff;
		try {
			diff = this.totalSize - this.position;
			if (n >= diff) {
				this.position += diff;
				return diff;
			}
			this.position = ((int) (this.position + n));
			return n;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
}
