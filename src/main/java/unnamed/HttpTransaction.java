/*
 * Runs one fetch of url and reports to a DownloadListener through handleStatus codes and
 * handleData chunks. execute tries each ByteLookup in order and stops at the first hit. Otherwise
 * it may wrap an http(s) request for a relay proxy, then calls loadContent, which branches by
 * scheme: local read or write, HTTP via HttpLoader, an XmlDocument query, or provider
 * registration. resultCode ends as 0 on success, -1 after OutOfMemoryError, -2 for an unknown
 * scheme, -3 on failure, or -4 once the listener is finished.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class HttpTransaction {
	private ByteLookup[] sources;
	public DownloadListener listener;
	public int responseLength = -1, bytesReceived = -1;
	public String url;
	public Hashtable attributes = new Hashtable();
	public Hashtable responseData = new Hashtable();
	/**
	 * resultCode starts at -5, meaning no result has been set yet.
	 */
	public int resultCode = -5, queueOrder;
	/**
	 * Suffixes that keep a request off the relay proxy. execute matches them anywhere in the
	 * filename, while hasBlockedExtension needs an exact match.
	 */
	private static String[] blockedExtensions = { ".3gp", ".aac", ".amr", ".app",
			".asf", ".avi", ".bmp", ".cab", ".doc", ".exe", ".fm", ".hme",
			".imy", ".jad", ".jar", ".jpeg", ".jpe", ".jpg", ".mid", ".midi",
			".mmf", ".m3u", ".m4a", ".mbk", ".mfm", ".mov", ".mp3", ".mp4",
			".mpn", ".mpga", ".mpega", ".mpg", ".mpkg", ".mtf", ".nth", ".ogg",
			".pmd", ".pdf", ".png", ".ppt", ".pps", ".qt", ".rar", ".ra",
			".ram", ".rm", ".rmf", ".rmvb", ".rtt", ".sdt", ".sis", ".sisx",
			".svg", ".svgz", ".swf", ".thm", ".tsk", ".txt", ".umd", ".vgf",
			".vseed", ".wav", ".wbmp", ".wm", ".wma", ".wmv", ".wmx", ".wvx",
			".zip", ".qmv", ".vgp", ".vseed" };

	public HttpTransaction(DownloadListener listener) {
		this.listener = listener;
	}

	public HttpTransaction(DownloadListener listener, ByteLookup[] sources) {
		this.listener = listener;
		this.sources = sources;
	}

	/**
	 * url must already be set. For local schemes the stream becomes data to write to url; for
	 * http(s) it becomes a POST body with the given size. The antipush marker is set in every
	 * case.
	 */
	public final void setContent(InputStream stream, int size) {
		if (url.indexOf("jar://") == 0 || url.indexOf("file://") == 0
				|| url.indexOf("rms://") == 0) {
			attributes.put("local.content.stream", stream);
		} else if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
			attributes.put("http.content.stream", stream);
			attributes.put("http.content.size", new Integer(size));
		}
		attributes.put("http.antipush.force", this);
	}

	/**
	 * Reports state 11 at the start, 16 before data from a source, 17 after each chunk and 19 at
	 * the end.
	 */
	public final void execute() {
		notifyState(11);
		boolean received = false;
		if (sources != null && sources.length > 0) {
			int length = sources.length;
			int i = 0;
			while (i < length) {
				ByteLookup source = sources[i];
				byte[] data = source.get(url);
				if (data == null) {
					i++;
					continue;
				}
				notifyState(16);
				deliverData(data);
				resultCode = 0;
				received = true;
				break;
			}
		}
		// Wrap the request for the relay proxy unless the target looks like a binary file
		if (attributes.get("http.relayproxy.proxyable") != null
				&& (HttpLoader.relayProxyMode != 0 || attributes
						.get("http.relayproxy.force") != null)
				&& (url.indexOf("http://") == 0 || url.indexOf("https://") == 0)
				&& attributes.get("http.multipart.names") == null) {
			String filename = UrlUtils.getFileName(url, '/');
			int size = blockedExtensions.length;
			boolean block = false;
			int i = 0;
			while (filename != null && i < size) {
				// This is a substring test, so a suffix followed by a query string still blocks
				// the relay.
				if (filename.indexOf(blockedExtensions[i]) >= 0) {
					block = true;
					break;
				}
				i++;
			}
			if (!block) {
				// Any failure while building the request is swallowed before either relay
				// attribute is set, so the request then goes direct; but once the POST body has
				// been read from, it cannot be sent whole, so the transaction fails.
				InputStream postStream = null;
				try {
					StringBuffer buffer = new StringBuffer(
							"<relayproxy>");
					buffer.append("<req>");
					if (attributes.get("app.id") != null) {
						buffer.append("<appid>").append(
								attributes.get("app.id")).append("</appid>");
					}
					buffer.append("<url>");
					buffer.append(Base64Util.encode(url
							.getBytes("ISO-8859-1")));
					buffer.append("</url><method>");
					if (attributes.get("http.content.stream") != null) {
						buffer.append("POST</method><poststream>");
						postStream = (InputStream) attributes
								.get("http.content.stream");
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						byte[] buff = new byte[50];
						// len starts at 0, so the first pass writes nothing. The whole body is
						// held in memory before it is encoded.
						for (int len = 0; len >= 0; len = postStream.read(buff)) {
							outputStream.write(buff, 0, len);
						}
						postStream.close();
						outputStream.close();
						buffer.append(Base64Util
								.encode(outputStream.toByteArray()));
						buffer.append("</poststream></req></relayproxy>");
					} else {
						buffer.append("GET</method></req></relayproxy>");
					}
					attributes.put("http.relayproxy", this);
					attributes.put("http.relayproxy.request",
							buffer.toString());
				} catch (Throwable th) {
					if (postStream != null && !received) {
						resultCode = -3;
						received = true;
					}
				}
			}
		}
		// A finished listener sets -4, both before loading and after it, overriding any earlier
		// code.
		if (listener.isFinished()) {
			resultCode = -4;
		} else {
			if (!received) {
				// Repeats for as long as responseData holds the push-confirmation key; errors
				// become result codes instead of being thrown.
				do {
					try {
						loadContent();
					} catch (OutOfMemoryError oom) {
						resultCode = -1;
					} catch (Throwable th) {
						resultCode = -3;
					}
				} while (responseData.get("http.cmwappush.confirmed") != null);
			}
			if (listener.isFinished()) {
				resultCode = -4;
			}
		}
		notifyState(19);
	}

	private void loadContent() throws Exception {
		if (url.indexOf("jar://") == 0 || url.indexOf("file://") == 0
				|| url.indexOf("rms://") == 0) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				// A stored stream means writing to the local url and recording the running byte
				// count; otherwise the url is read.
				if (attributes.get("local.content.stream") != null) {
					notifyState(13);
					inputStream = (InputStream) attributes
							.get("local.content.stream");
					outputStream = UrlStreams.openOutput(url);
					byte[] buffer = new byte[2048];
					int len = 0;
					for (int total = 0; len >= 0;) {
						// Cancelling returns without setting 0, and finally still closes the
						// streams.
						if (listener.isFinished()) {
							return;
						}
						len = inputStream.read(buffer);
						// Zero-byte reads are skipped, and a negative count ends the loop.
						if (len <= 0) {
							continue;
						}
						outputStream.write(buffer, 0, len);
						total += len;
						attributes.put("local.stream.written", new Integer(
								total));
					}
					notifyState(15);
				} else {
					notifyState(16);
					inputStream = UrlStreams.openInput(url);
					outputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int len = 0;
					for (; len >= 0;) {
						if (listener.isFinished()) {
							return;
						}
						len = inputStream.read(buffer);
						if (len >= 0) {
							outputStream.write(buffer, 0, len);
							// Each chunk goes out as its own array and the buffer is cleared, so
							// memory does not grow with the file.
							byte[] slice = ((ByteArrayOutputStream) outputStream)
									.toByteArray();
							((ByteArrayOutputStream) outputStream).reset();
							deliverData(slice);
						}
					}
					notifyState(18);
				}
				resultCode = 0;
			} finally {
				// A stream may still be null here; that exception is ignored like any other close
				// failure.
				try {
					inputStream.close();
				} catch (Exception x1) {
				}
				try {
					outputStream.close();
				} catch (Exception x3) {
				}
			}
			return;
		}
		if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
			String[] headerNames = (String[]) attributes
					.get("http.header.names");
			String[] headerValues = (String[]) attributes
					.get("http.header.values");
			int attempt = 0;
			// A second request is sent only when a relay request succeeded with a content type
			// that lacks the relay's gzip type.
			while (attempt < 2) {
				HttpLoader loader;
				// The body comes from the relay envelope first, then the raw stream, then the
				// multipart parts; with none of these the request has no body.
				if (attributes.get("http.relayproxy") != null) {
					String requestString = (String) attributes
							.get("http.relayproxy.request");
					byte[] payload = requestString.getBytes();
					ByteArrayInputStream inputStream = new ByteArrayInputStream(
							payload);
					// Replacing an existing entry writes into the array held in attributes; a
					// missing entry is appended to new copies.
					if (headerNames != null) {
						boolean update = false;
						int size = headerNames.length;
						int i = 0;
						for (; i < size; i++) {
							if ("Accept-Encoding".equals(headerNames[i])) {
								headerValues[i] = " ";
								update = true;
								break;
							}
						}
						if (!update) {
							int length = headerNames.length;
							String[] names = new String[length + 1];
							System.arraycopy(headerNames, 0, names, 0, length);
							headerNames = names;
							headerNames[length] = "Accept-Encoding";
							String[] values = new String[length + 1];
							System.arraycopy(headerValues, 0, values, 0, length);
							headerValues = values;
							headerValues[length] = " ";
						}
					} else {
						headerNames = new String[] { "Accept-Encoding" };
						headerValues = new String[] { " " };
					}
					loader = new HttpLoader("http://relay.example:13128/v3",
							headerNames, headerValues, inputStream,
							payload.length);
				} else if (attributes.get("http.content.stream") != null) {
					InputStream inputStream = (InputStream) attributes
							.get("http.content.stream");
					int size = ((Integer) attributes.get("http.content.size"))
							.intValue();
					loader = new HttpLoader(url, headerNames, headerValues,
							inputStream, size);
				} else if (attributes.get("http.multipart.names") != null) {
					String[] names = (String[]) attributes
							.get("http.multipart.names");
					String[] contentTypes = (String[]) attributes
							.get("http.multipart.ctypes");
					InputStream[] streams = (InputStream[]) attributes
							.get("http.multipart.streams");
					String[] filenames = (String[]) attributes
							.get("http.multipart.filenames");
					int[] sizes = (int[]) attributes.get("http.multipart.sizes");
					loader = new HttpLoader(url, headerNames, headerValues,
							names, contentTypes, filenames, streams, sizes);
				} else {
					loader = new HttpLoader(url, headerNames, headerValues);
				}
				loader.setListener(this);
				loader.setCookieJar((CookieStore) attributes
						.get("http.cookie.manager"));
				try {
					if (!listener.isFinished()) {
						loader.execute();
					}
					if (!listener.isFinished()) {
						// Only 2xx counts as success; a finished listener leaves resultCode
						// unchanged.
						int code = ((Integer) responseData
								.get("http.statuscode")).intValue();
						if (code < 200 || code >= 300) {
							resultCode = -3;
						} else {
							resultCode = 0;
						}
					}
				} finally {
					loader.close();
				}
				if (resultCode != 0
						|| attributes.get("http.relayproxy") == null) {
					break;
				}
				String contentType = (String) responseData
						.get("http.content.type");
				if (contentType == null
						|| contentType.toLowerCase().indexOf(
								"application/voyager-gzip") >= 0) {
					break;
				}
				attempt++;
			}
		} else if (url.indexOf("xmldb://") == 0) {
			// Needs a location and an xtr resource read as UTF-8. id picks the start offset and
			// defaults to 0; a non-numeric id throws, which execute records as -3.
			String location = XmlDocument.buildUrl(url);
			if (location == null) {
				throw new Exception("db location not found!");
			}
			Hashtable qp = UrlUtils.parseQueryParams(url);
			String xtr = (String) qp.get("xtr");
			if (xtr == null) {
				throw new Exception(
						"db src schema or db xtrans resource unset, must be set!");
			}
			String sIdStr = (String) qp.get("id");

			String[][] schema = XmlParser.parseRules(new String(
					UrlStreams.readChars(xtr, "UTF-8")));
			XmlDocument db = new XmlDocument(location);
			db.load();
			// An empty database gets a folder created before extraction.
			if (!db.hasData()) {
				db.createFolder();
			}
			Hashtable dispatchers = new Hashtable();
			dispatchers.put("dbm", db);
			int nodeOffset = 0;
			if (sIdStr != null) {
				nodeOffset = Integer.parseInt(sIdStr);
			}
			String sResponse = XmlParser.extract(db.data, nodeOffset, schema);
			notifyState(16);
			// The database is exposed under dbm before the response bytes are delivered.
			responseData.put("doc.js.dispatchers", dispatchers);
			deliverData(sResponse.getBytes("UTF-8"));
			notifyState(18);
			resultCode = 0;
		} else if (url.indexOf("actin://") == 0) {
			ScriptElement provider = (ScriptElement) attributes
					.get("actin.provider");
			notifyState(16);
			// Delivers no data; it passes url and this transaction to the provider and reports
			// success.
			provider.setEventListener(url, this);
			notifyState(18);
			resultCode = 0;
		} else {
			resultCode = -2;
		}
	}

	/**
	 * Gzip encoding, a voyager.wml type or relay use each mark the response compressed, but
	 * downloader.task overrides all three with false.
	 */
	public final boolean isCompressed() {
		String contentType = (String) responseData.get("http.content.type");
		String contentEncoding = (String) responseData.get("http.content.encoding");
		boolean compressed = false;
		if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") >= 0) {
			compressed = true;
		}
		if (contentType != null && contentType.toLowerCase().indexOf("voyager.wml") >= 0) {
			compressed = true;
		}
		if (attributes.get("http.relayproxy") != null) {
			compressed = true;
		}
		if (attributes.get("downloader.task") != null) {
			compressed = false;
		}
		return compressed;
	}

	public final void notifyState(int state) {
		listener.handleStatus(this, state);
	}

	/**
	 * State 17 follows every chunk.
	 */
	public final void deliverData(byte[] data) {
		listener.handleData(this, data);
		notifyState(17);
	}

	/**
	 * Compares the lowercased extension exactly; a name with no extension gives false.
	 */
	public static boolean hasBlockedExtension(String name) {
		String postfix = UrlUtils.getFileExtension(name);
		boolean found = false;
		if (postfix != null) {
			int i;
			for (i = 0; i < blockedExtensions.length; i++) {
				if (postfix.toLowerCase().equals(blockedExtensions[i])) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
}
