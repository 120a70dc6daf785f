package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class UrlStreams {
	public final static java.io.InputStream openInput(String url) {
		java.io.InputStream rc= null;
		// Text after the marker names an entry and is cut from the URL; a marker at index 0 is not
		// recognised.
		int marker= url.indexOf("[|har|]"); String entry= null;
		if(marker>0) {
			entry= url.substring(marker+"[|har|]".length());
			url= url.substring(0,marker);
			if(entry.length()>0 && entry.charAt(0)=='/') entry=entry.substring(1);
		}
		int schemeEnd;
		if((schemeEnd=url.indexOf("://")) < 0) return null;
		String file_part= url.substring(schemeEnd+3);
		if(url.indexOf("jar://") == 0) {
			rc= new UrlStreams().getClass().getResourceAsStream(file_part);
		} else if(url.indexOf("rms://")==0) {
			RecordFile store= null;
			try {
				rc= (store= RecordFile.open(file_part, true)).getInputStream();
			} catch(Throwable t) {
				try{ store.close(); } catch(Exception e) {}
			}
		} else if(url.indexOf("file://") == 0) {
			try {
				// The whole URL, scheme included, goes to Connector.
				rc= Connector.openInputStream(url);
			} catch(Throwable t) {
			}
		}
		if(rc==null) return null;
		if(entry!=null) {
			try{ 
				// If wrapping fails, the opened stream is closed and null returned.
				return new NamedEntryInputStream(rc, entry); 
			} catch(Throwable t) {
				try{ rc.close(); } catch(Exception e) {}
				return null;
			}
		}
		return rc;
	}

	public final static java.io.OutputStream openOutput(final String url)
	{
		int schemeEnd;
		if((schemeEnd=url.indexOf("://")) < 0) return null;
		String file_part= url.substring(schemeEnd + 3);
		if(url.indexOf("jar://") == 0) {
			return null;
		}
		if(url.indexOf("rms://")==0) {
			RecordFile store= null;
			try {
				return (store= RecordFile.open(file_part, false)).getOutputStream();
			} catch(Throwable t) {
				try{ store.close(); } catch(Exception e) {}
				return null;
			}
		}
		if(url.indexOf("file://") == 0) {
			Connection connection= null;
			OutputStream fo;
			try {
				FileConnection fc;
				// Creates the file if it is absent and opens the stream at the current size, so
				// writes append to existing content; a negative size counts as 0.
				if(!(fc= (FileConnection) (connection= Connector.open(url))).exists()) fc.create();
				long size= fc.fileSize();
				if(size<0) size=0;
				fo= fc.openOutputStream(size);
			} catch(Throwable t) {
				try{ connection.close(); } catch(Exception e) {}
				return null;
			}
			try{ connection.close(); } catch(Exception e) {}
			return fo;
		}
		return null;
	}

	public final static OutputStream openOutputTruncated(String url, boolean bg)
	{
		final int schemeEnd;
		if((schemeEnd=url.indexOf("://")) < 0) return null;
		String file_part= url.substring(schemeEnd + 3);
		if(url.indexOf("jar://") == 0) {
			return null;
		}
		if(url.indexOf("rms://")==0) {
			RecordFile store= null;
			try {
				return (store= RecordFile.open(file_part, false)).getOutputStream();
			} catch(Throwable t) {
				try{ store.close(); } catch(Exception e) {}
				return null;
			}
		}
		if(url.indexOf("file://") == 0) {
			Connection connection= null;
			OutputStream fo;
			try {
				FileConnection fc;
				if(!(fc= (FileConnection) (connection= Connector.open(url))).exists()) fc.create();
				// Unlike openOutput, the file is emptied first, so writing starts at offset 0.
				fc.truncate(0);
				long size= fc.fileSize();
				if(size<0) size=0;
				fo= fc.openOutputStream(size);
			} catch(Throwable t) {
				try{ connection.close(); } catch(Exception e) {}
				return null;
			}
			try{ connection.close(); } catch(Exception e) {}
			return fo;
		}
		return null;
	}

	public final static byte[] readAllBytes(String url) {
		java.io.InputStream src;
		if((src= openInput(url)) == null) return null;
		ByteArrayOutputStream bos= null;
		try {
			bos= new ByteArrayOutputStream(1000);
			byte[] buf= new byte[512]; int read= 0;
			// read starts at 0 so the first write is empty; the loop ends when read returns -1.
			while(read >= 0) {
				bos.write(buf,0,read);
				read= src.read(buf);
			}
			bos.flush();
			return bos.toByteArray();
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			try{ src.close(); } catch(Exception e) {}
			try{ bos.close(); } catch(Exception e) {}
		}
	}

	public final static char[] readChars(String url, String encoding) { //rc:==null if the file or the encoding could not be read
		byte[] buf;
		if((buf=readAllBytes(url)) == null) return null; 
		InputStreamReader isr= null; java.lang.StringBuffer sb; char[] cb= new char[50]; int read= 0;
		try {
			sb= new java.lang.StringBuffer(buf.length);
			isr= new InputStreamReader(new ByteArrayInputStream(buf), encoding);
			// Decodes the whole buffer with the given encoding; an unsupported encoding throws and
			// the method returns null.
			while(read >= 0) {
				if((read= isr.read(cb)) > 0) sb.append(cb, 0, read);
			}
			return sb.toString().toCharArray();
		} catch(Throwable t) {
			return null;
		} finally {
			try{ isr.close(); } catch(Exception e) {}
		}
	}

	public final static java.lang.String readText(String url, String encoding) {
		char[] cb;
		// A null from readChars passes straight through.
		if((cb= readChars(url, encoding))!=null) return new String(cb);
		else return null;
	}
}
