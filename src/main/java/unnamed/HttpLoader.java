/*
 * Performs a single HTTP request over the MIDP connection framework and hands the response to an
 * optional HttpTransaction. The constructor chosen fixes the request type: GET, a POST that copies
 * one input stream, or a multipart form POST whose exact byte length is worked out up front.
 * execute opens the connection, either directly or through a gateway with the real host in
 * X-Online-Host, then sets headers and cookies, streams any body, and calls handleResponse. For
 * 2xx codes, handleResponse calls readBody, which buffers the body, optionally gunzips it, and
 * passes it on in chunks; for redirects it stores cookies, resolves Location and calls execute
 * again. Static flags shared by every loader control the proxy, headers and an optional background
 * keep-alive thread run by run().
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class HttpLoader
implements Runnable
{
    /**
     * Time of the last execute call, in whole seconds since the epoch cut to int. It is shared by
     * all loaders so that the periodic ping in execute happens at most once every 300 seconds,
     * unless it is forced.
     */
    public static int lastCheckTime = 0;
	
	////////////////////////////////////////////////////////////////////////////////
	//These can be set for the loader
	public static boolean useProxy = false;
	public static boolean omitUserAgent = true;
	public static boolean antiPushEnabled = false;
	public static boolean keepAliveEnabled = false;
	/**
	 * Set by execute the first time keepAliveEnabled and antiPushEnabled are both true, so later
	 * calls do not start another background thread.
	 */
	private static boolean keepAliveStarted = false;
	public static boolean acceptGzip = true;
	public static int retryDelay = 0;
	public static int relayProxyMode = 0;
	public static boolean sendReferer = true;
	

	
	////////////////////////////////////////////////////////////////////////////////
    
    private String boundary;
    private String url;
    private String[] requestHeaderNames;
    private String[] requestHeaderValues;
    private InputStream bodyStream;
    /**
     * For a raw POST this is the size the caller passes in. For a form POST the constructor
     * computes it as the exact multipart byte count. Either way it is sent as Content-Length, so
     * it must match the bytes actually written.
     */
    private int contentLength;
    private CookieStore cookieJar;
    /**
     * Parallel arrays indexed by form part. A non-null formTypes entry makes the part a file part
     * with a filename and Content-Type; a null entry makes it a plain field. Multipart sending
     * needs all five arrays to be non-null.
     */
    private String[] formNames;
    private String[] formTypes;
    private String[] formFileNames;
    private InputStream[] formStreams;
    private int[] formLengths;
    private String method;
    
    /**
     * Replaced on each execute, including the recursive call made after a redirect, so it always
     * refers to the latest request.
     */
    private HttpConnection connection;
    
    /**
     * Status of the most recent response; after a followed redirect it holds the final request's
     * code.
     */
    public int responseCode;
    public String contentType;
    private String contentEncoding;
    private String contentDisposition; // for "content-disposition: attachment; filename=..."
    /**
     * Set to -1 when Content-Length is missing or cannot be parsed.
     */
    private int responseLength;
    /**
     * Filled only by readBody. When a listener is attached, it holds only the bytes left after the
     * last 2048-byte flush, not the whole body.
     */
    public byte[] responseBody;
    
    /**
     * Counts execute calls, redirects included. The tenth call returns before any request, so at
     * most nine requests are sent per loader.
     */
    private int attemptCount;
    
    private HttpTransaction listener;

    /**
     * Last requested URL when going through the proxy; sent as Referer placeholder when Referer is not sent
     */
    private static String lastUrl = null;
    
    
    /**
     * Must be set before execute to take effect. When null, no Cookie header is sent and
     * Set-Cookie headers are ignored.
     */
    public final void setCookieJar(CookieStore newCookieJar)
    {
        this.cookieJar = newCookieJar;
    }
    
    /**
     * Used alone for the background keep-alive Runnable, which needs none of the request fields;
     * the other constructors chain to it.
     */
    private HttpLoader()
    {
        attemptCount = 0;
    }
    
    public HttpLoader(String url, String[] headerNames, String[] headerValues)
    {
        this();
        // The field already includes the leading "--" of a multipart delimiter. For example, hex
        // "1a2b" gives "-----1a2b", and the Content-Type header later advertises
        // boundary.substring(2), which is "---1a2b".
        this.boundary = "-----" + Integer.toHexString((int)System.currentTimeMillis());
        this.url = url;
        this.requestHeaderNames = headerNames;
        this.requestHeaderValues = headerValues;
        this.method = "GET";
    }
    
    public HttpLoader(String url, String[] headerNames, String[] headerValues, InputStream content, int contentSize)
    {
        this();
        this.boundary = "-----" + Integer.toHexString((int)System.currentTimeMillis());
        this.url = url;
        this.requestHeaderNames = headerNames;
        this.requestHeaderValues = headerValues;
        // The caller must give the stream's exact length, because it is sent as Content-Length
        // unchanged.
        this.bodyStream = content;
        this.contentLength = contentSize;
        this.method = "POST";
    }
    
    public HttpLoader(String url, String[] headerNames, String[] headerValues, String[] formNames, String[] formTypes, String[] formFileNames, InputStream[] formStreams, int[] formLengths)
    {
        this();
        this.boundary = "-----" + Integer.toHexString((int)System.currentTimeMillis());
        this.url = url;
        this.requestHeaderNames = headerNames;
        this.requestHeaderValues = headerValues;
        this.method = "POST";
        this.formNames = formNames;
        this.formTypes = formTypes;
        this.formFileNames = formFileNames;
        this.formStreams = formStreams;
        this.formLengths = formLengths;
        // If any array is null, contentLength stays 0 and execute sends no body, although the
        // method is still POST.
        if (this.formNames == null || this.formTypes == null || this.formFileNames == null || this.formStreams == null || this.formLengths == null)
            return;
        
        // The loop runs over formLengths.length, so every other array must be at least that long.
        for(int i = 0; i < formLengths.length; ++i)
        {
            if (this.formTypes[i] != null)
            {
                String filename = formFileNames[i];
                try
                {
                    // Mirrors, byte for byte, the file-part header execute writes. That is:
                    // boundary plus CRLF, the disposition line with name and filename in UTF-8,
                    // closing quote plus CRLF (the 3), the Content-Type line plus CRLF, a blank
                    // CRLF, and the CRLF written after the data.
                    this.contentLength += boundary.length() +
                            2 + //\r\n
                            "Content-Disposition: form-data; name=\"".length() + formNames[i].getBytes("UTF-8").length + "\"; filename=\"".length() + filename.getBytes("UTF-8").length + 3 + //"\r\n
                            "Content-Type: ".length() + formTypes[i].length() + //\r\n
                            2 + //\r\n
                            2 + //\r\n
                            2; // trailing \r\n
                }
                catch (UnsupportedEncodingException ex)
                {
                }
            }
            else
            {
                try
                {
                    // Plain-field header: boundary plus CRLF, the disposition line, closing quote
                    // (1), CRLF, a blank CRLF, and the CRLF after the data. For boundary
                    // "-----1a2b" and name "q", this is 9+2+38+1+1+2+2+2 = 57 bytes.
                    this.contentLength += boundary.length() + 2 + //\r\n
                            "Content-Disposition: form-data; name=\"".length() + formNames[i].getBytes("UTF-8").length + 1 + //"
                            2 + //\r\n
                            2 + //\r\n
                            2; // trailing \r\n
                }
                catch(UnsupportedEncodingException ex)
                {
                }
            }
            // Each formLengths entry must equal what its stream yields. Continuing the example, a
            // 3-byte value brings the part to 60.
            this.contentLength += this.formLengths[i];
        }
        // Closing delimiter, boundary plus "--" plus CRLF. In the example that adds 9+2+2 = 13, so
        // the whole body is 73 bytes.
        this.contentLength += boundary.length() + "--".length() + 2;
    }
    
    /**
     * The listener is optional; every use below checks for null first.
     */
    public final void setListener(HttpTransaction newListener)
    {
        this.listener = newListener;
    }
    
    public final void execute()
    {
        int now = (int)(System.currentTimeMillis() / 1000L);
        
        if (antiPushEnabled)
        {
            // The background thread gets a bare instance whose run() loops forever.
            if (keepAliveEnabled && !keepAliveStarted)
            {
                keepAliveStarted = true;
                (new Thread(new HttpLoader())).start();
            }
            boolean forceCheck = false;
            
            // When the listener carries the "http.antipush.force" attribute, a ping happens only
            // on the listed platforms, whatever the elapsed time. Without the attribute, a ping
            // happens once 300 seconds have passed: with lastCheckTime 1000, a call at 1299 skips
            // it and one at 1300 pings.
            if (listener != null && listener.attributes.get("http.antipush.force") != null) // forced on some platforms
            {
                switch (midlet.Main.platform)
                {
                	case midlet.Main.PP_SE_SMI:
                	case midlet.Main.PP_SE_JP5:
                	case midlet.Main.PP_SE_JP6:
                    case midlet.Main.PP_SE_JP7:
                    case midlet.Main.PP_SE_JP8:
                    	forceCheck = true;
                    	break;
                }
            }
            else if (now - lastCheckTime >= 300) forceCheck = true;
            
            // A synchronous ping that reads one byte before this request is opened.
            if (forceCheck) pingServer(false);
        }
        
        // Updated on every call, even when antiPushEnabled is false, so enabling it later does not
        // trigger an immediate ping.
        lastCheckTime = now;
        
        // Also stops when the transaction's owner reports it has finished, which the same check
        // repeats throughout the upload and download.
        if(++attemptCount >= 10 || (listener != null && listener.listener.isFinished()))
            return;
        
        // Prepare connection
        try
        {
            if (useProxy)
            {
                final String proxyHost = midlet.Main.proxyHost;
                final int proxyPort = midlet.Main.proxyPort;
                
                // The protocol part keeps the "://" so its length gives where the authority
                // starts.
                String protocol = url.substring(0, url.indexOf("://") + 3);
                
                String urlPath = "/";
                
                int slashPos = url.indexOf('/', protocol.length());
                if(slashPos < 0)
                    slashPos = url.indexOf('?');
                
                String authority;
                if(slashPos > 0)
                {
                    authority = url.substring(protocol.length(), slashPos);
                    if(slashPos < url.length() - 1)
                        urlPath = url.substring(slashPos);
                }
                else
                {
                    authority = url.substring(protocol.length());
                }
                
                // The gateway is always reached over plain http on proxyHost:proxyPort. Only the
                // path travels in the URL, and the target authority goes in X-Online-Host.
                StringBuffer sb = new StringBuffer();
                sb.append("http://");
                sb.append(proxyHost + ":" + proxyPort);
                
                // Covers the query-only case, turning "?x" into "/?x".
                if (urlPath.charAt(0) != '/')
                    sb.append('/');
                sb.append(urlPath);
                
                String proxyUrl = sb.toString();
                connection = (HttpConnection)Connector.open(proxyUrl);
                connection.setRequestProperty("X-Online-Host", authority);
                
                if (!HttpLoader.sendReferer && null != lastUrl)
                {
                    String protocolStr = "http://"; 
                    if (lastUrl.indexOf(protocolStr) > -1)
                    {
                        lastUrl = proxyHost + "/" + lastUrl.substring(protocolStr.length());
                        lastUrl = " " + protocolStr + lastUrl;
                    }
                    connection.setRequestProperty("Referer", lastUrl);
                }
                
                // Static and shared by all loaders, so the next proxied request from any loader
                // sees this URL.
                lastUrl = proxyUrl;
            }
            else
            {
                connection = (HttpConnection)Connector.open(url);
            }
            
            // Covers a null method; the constructors and the redirect path all set one.
            if(method == null)
                method = "GET";
            connection.setRequestMethod(method);
        
            boolean hasUserAgent = false;
            boolean hasConnection = false;
            boolean hasAcceptCharset = false;
            boolean hasAccept = false;
            boolean hasAcceptEncoding = false;
            
            // Set connection headers
            if(requestHeaderNames != null)
            {
                for(int i = 0, len = requestHeaderNames.length; i < len; ++i)
                {
                    // Names are compared case-sensitively, so only these exact spellings stop the
                    // matching default below from being added.
                    String name = requestHeaderNames[i];
                    // caller-supplied headers replace the preset ones
                    if (name.equals("User-Agent"))
                    {
                        // With omitUserAgent set, a caller's User-Agent is dropped entirely, not
                        // just left out of the defaults.
                        if (omitUserAgent) continue;
                        hasUserAgent = true;
                    }
                    else if (name.equals("Connection"))
                    {
                        hasConnection = true;
                    }
                    else if (name.equals("Accept-Charset"))
                    {
                        hasAcceptCharset = true;
                    }
                    else if (name.equals("Accept"))
                    {
                        hasAccept = true;
                    }
                    else if (name.equals("Accept-Encoding"))
                    {
                        hasAcceptEncoding = true;
                    }
                    connection.setRequestProperty(name, requestHeaderValues[i]);
                }
            }
            if ((!hasUserAgent) && (!omitUserAgent))
            {
                // Falls back to a fixed name when the microedition.platform property is absent.
                connection.setRequestProperty("User-Agent", (System.getProperty("microedition.platform") == null) ? "jTwoMe" : System.getProperty("microedition.platform"));
            }
            if (!hasConnection)
            {
                // Asks the server to close after the response unless the caller chose otherwise.
                connection.setRequestProperty("Connection", "Close");
            }
            if (!hasAcceptCharset)
            {
                connection.setRequestProperty("Accept-Charset", "utf-8;q=0.7,gb2312;q=0.3,*;q=0.3");
            }
            if (!hasAccept)
            {
                connection.setRequestProperty("Accept",
                    "text/vnd.wap.wml;q=0.9,application/vnd.wap.xhtml+xml;q=0.6,application/xhtml+xml;q=0.6,text/html;q=0.6,image/*;q=0.6,voyager1234535796;q=0.6,*/*;q=0.1");
            }
            // Gzip is advertised only when the caller set no Accept-Encoding and acceptGzip is on.
            if (!hasAcceptEncoding && acceptGzip)
            {
                connection.setRequestProperty("Accept-Encoding", "gzip,x-gzip");
            }
            
            // Add cookies
            if(cookieJar != null)
            {
                // Cookies are looked up by the full request URL, which after a redirect is the new
                // location.
                String cookieHeader = cookieJar.getCookies(url);
                if(cookieHeader != null)
                {
                    connection.setRequestProperty("Cookie", cookieHeader);
                }
            }
            
            // Open output and perform POST
            if(listener != null)
            {
                // State 13 is sent before any body is written, then 14 for each chunk sent and 15
                // once the request is complete.
                listener.notifyState(13);
            }
            if("POST".equals(method))
            {
                if(listener != null)
                {
                    // Lets the listener show upload progress against the total, as a ratio of
                    // "http.content.sent" to this value.
                    listener.attributes.put("http.content.size", new Integer(contentLength));
                }
                
                if(bodyStream != null)
                {
                    connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
                    OutputStream outputStream = null;
                    try
                    {
                        outputStream = connection.openOutputStream();
                        int read = 0;
                        int size = 0;
                        byte[] buffer = new byte[500];
                        // The loop ends when read returns -1, and a zero-byte read just tries
                        // again. If the owner finishes mid-upload, the method returns and
                        // bodyStream is left for close().
                        while(read >= 0)
                        {
                            if(listener != null && listener.listener.isFinished())
                                return;
                                
                            read = bodyStream.read(buffer);
                            if(read <= 0)
                                continue;
                            outputStream.write(buffer, 0, read);
                            size += read;
                            if (listener != null)
                            {
                                listener.attributes.put("http.content.sent", new Integer(size));
                                listener.notifyState(14);
                            }
                        }
                        bodyStream.close();
                    }
                    finally
                    {
                        try
                        {
                            // The catch also absorbs the NullPointerException raised when
                            // openOutputStream failed before outputStream was assigned.
                            outputStream.close();
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }
                else if(formNames != null && formTypes != null && formFileNames != null && formStreams != null && formLengths != null)
                {
                    OutputStream outputStream = null;
                    try
                    {
                        connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
                        // The advertised parameter drops the first two dashes, because every
                        // delimiter line is "--" followed by this parameter.
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2));
                        outputStream = connection.openOutputStream();
                        int read = 0;
                        byte buffer[] = new byte[500];
                        int size = 0;
                        for(int i = 0; i < formLengths.length; ++i)
                        {
                            InputStream inputStream = formStreams[i];
                            StringBuffer header = new StringBuffer();
                            if(formTypes[i] != null)
                            {
                                String filename = formFileNames[i];
                                header.append(boundary).append("\r\n");
                                header.append("Content-Disposition: form-data; name=\"").append(formNames[i]).append("\"; filename=\"").append(filename).append("\"");
                                header.append("\r\n");
                                header.append("Content-Type: " + formTypes[i]);
                                header.append("\r\n");
                                header.append("\r\n");
                            }
                            else
                            {
                                header.append(boundary).append("\r\n");
                                header.append("Content-Disposition: form-data; name=\"").append(formNames[i]).append("\"");
                                header.append("\r\n");
                                header.append("\r\n");
                            }
                            byte[] headerBuffer = header.toString().getBytes("UTF-8");
                            outputStream.write(headerBuffer);
                            size += headerBuffer.length;
                            // read is -1 when the previous part ended, which is why it is set back
                            // to 0 after each part so this loop runs again.
                            while(read >= 0)
                            {
                                if (listener != null && listener.listener.isFinished())
                                {
                                    return;
                                }
                                read = inputStream.read(buffer);
                                if (read <= 0)
                                {
                                    continue;
                                }
                                outputStream.write(buffer, 0, read);
                                size += read;
                                if(listener != null)
                                {
                                    listener.attributes.put("http.content.sent", new Integer(size));
                                    listener.notifyState(14);
                                }
                            }
                            inputStream.close();
                            // This CRLF ends the part's data; the constructor counted it as the
                            // trailing 2 bytes.
                            outputStream.write("\r\n".getBytes("UTF-8"));
                            size += 2;
                            read = 0;
                        }
                        outputStream.write((boundary + "--" + "\r\n").getBytes("UTF-8"));
                    }
                    finally
                    {
                        try
                        {
                            outputStream.close();
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }
            }
            if(listener != null)
            {
                // handleResponse blocks in getResponseCode until the server answers.
                listener.notifyState(15);
            }
            handleResponse();
        }
        catch (Throwable err)
        {
            // Checked exceptions such as IOException escape execute without being declared, so
            // callers should be ready to catch Throwable.
            throw rethrow(err);
        }
    }
    
    private void handleResponse() throws IOException
    {
        if(listener != null && listener.listener.isFinished())
            return;
            
        // On an HttpConnection, this call sends the request if it has not been sent yet and reads
        // the status line.
        int resp = connection.getResponseCode();
        
        if(listener != null)
        {
            listener.responseData.put("http.statuscode", new Integer(resp));
            String msg = connection.getResponseMessage();
            if(msg != null)
                listener.responseData.put("http.statusmsg", msg);
        }
        
        responseCode = resp;
        switch(responseCode)
        {
            // Any other status, such as 4xx or 5xx, reads no body and leaves the connection open
            // until close() is called.
            default:
                break;
            
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
                if(listener != null && listener.listener.isFinished())
                    return;
                    
                readBody();
                break;
                
            case 206:
                // Header keys are scanned by index until the first null, up to 100. Any key
                // containing "content-range" passes its value to the listener.
                for(int i = 0; i < 100; ++i)
                {
                    String name = connection.getHeaderFieldKey(i);
                    if(name == null)
                        break;
                        
                    String value = connection.getHeaderField(i);
                    if(name.toLowerCase().indexOf("content-range") >= 0 && listener != null)
                        listener.responseData.put("http.content.range", value);
                }
                
                if(listener != null && listener.listener.isFinished())
                    return;
                
                readBody();
                break;
                
            // 308 is not in this list and falls under the default case.
            case 301:
            case 302:
            case 303:
            case 307:
                // Cookies from the redirect response are stored against the URL that produced it,
                // before url is replaced.
                storeCookies(url);
                
                String location = readLocation();
                // close() also closes the request body streams, so a redirected POST cannot be
                // replayed and the next request is a GET.
                close();
                
                if(location != null)
                {
                    if(listener != null)
                    {
                        listener.responseData.put("http.location", location);
                        listener.notifyState(12);
                    }
                    
                    if(listener != null && listener.listener.isFinished())
                        return;
                    
                    url = location;
                    // The listener can override the target by putting "http.location" into its
                    // attributes while handling state 12.
                    if (listener != null && listener.attributes.get("http.location") != null)
                    {
                    	url = (String)listener.attributes.get("http.location");
                    }
                    
                    method = "GET";
                    // The recursive call counts toward attemptCount, which caps redirect chains.
                    execute();
                }
                break;
        }
    }
    
    private void readBody()
    {
        try
        {
            // Read headers
            contentType = cleanHeaderValue(connection.getHeaderField("Content-Type"));
            
            contentDisposition = connection.getHeaderField("Content-disposition");
            if (contentDisposition == null)
            {
                contentDisposition = connection.getHeaderField("Contentdisposition");
            }
            
            String encoding = null;
            if(contentType != null)
            {
                // Extracts the charset parameter. For example, "text/html; charset=UTF-8; x=y"
                // gives "UTF-8; x=y" after the '=', which is cut at ';' to "UTF-8".
                int charsetPos = contentType.toLowerCase().indexOf("charset");
                if(charsetPos >= 0)
                {
                    int equalPos = contentType.toLowerCase().indexOf('=', charsetPos);
                    if(equalPos >= 0)
                    {
                        String charset = contentType.substring(equalPos + 1).trim();
                        int colPos = charset.indexOf(';');
                        if (colPos > 0)
                        {
                            charset = charset.substring(0, colPos);
                        }
                        
                        encoding = charset;
                    }
                }
                
            }
            
            String length = connection.getHeaderField("Content-Length");
            
            responseLength = -1;
            // A missing header makes parseInt throw, leaving responseLength at -1.
            try { responseLength = Integer.parseInt(length); }
            catch(Exception ex) { }
            contentEncoding = connection.getHeaderField("Content-Encoding");
            storeCookies(url);
            
            if(listener != null)
            {
                if(contentType != null)
                    listener.responseData.put("http.content.type", contentType);
                if(encoding != null)
                    listener.responseData.put("http.content.charset", encoding);
                if(responseLength >= 0)
                {
                    listener.responseData.put("http.content.length", new Integer(responseLength));
                    listener.responseLength = responseLength;
                }
                if(contentEncoding != null)
                    listener.responseData.put("http.content.encoding", contentEncoding);
                if (contentDisposition != null)
                {
                    String filename = "unknown";
                    // Everything after "filename=" is passed on as-is, including any quotes or
                    // later parameters; with no filename, "unknown" is used.
                    int filenamePos = contentDisposition.indexOf("filename=");
                    if (filenamePos >= 0)
                    {
                        try
                        {
                            filename = contentDisposition.substring(filenamePos + "filename=".length());
                        }
                        catch (Exception ex1)
                        {
                        }
                    }
                    listener.responseData.put("http.content.disposition", filename);
                }
                // State 16 tells the listener the headers are ready, before any body bytes arrive.
                listener.notifyState(16);
            }
            
            // Read body
            byte[] buffer = new byte[512];
            int read = 0;
            
            int readLen = 0;
            
            if(listener != null && listener.listener.isFinished())
                return;
                
            InputStream stream = connection.openInputStream();
            // unzip compressed content
            
            CountingInputStream cstream = null;
            // Decompression follows the listener's isCompressed() answer, not the Content-Encoding
            // header read above.
            if (listener != null && listener.isCompressed())
            {
                    cstream = new CountingInputStream(stream);
                    stream = new GunzipInputStream(cstream);
            }
            
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            try
            {
                // The loop ends when read returns -1; reads of 0 are ignored and the loop repeats.
                while(read >= 0)
                {
                    if(listener != null && listener.listener.isFinished())
                        return;
                        
                    read = stream.read(buffer);
                    if(read > 0)
                    {
                        readLen += read;
                        array.write(buffer, 0, read);
                    }
                    if (listener != null)
                    {
                        // Once 2048 bytes have collected, they are delivered and the buffer is
                        // cleared. For example, a 5000-byte body read 512 at a time is delivered
                        // as 2048, 2048 and a final 904, and responseBody then holds only those
                        // 904 bytes.
                        if (array.size() >= 2048) // flush buffer to the listener
                        {
                            if (cstream != null)
                            {
                                // ZIS, don't know the uncompressed length,
                                // just use the raw, compressed length read so far
                                listener.bytesReceived = cstream.count;                            
                            }
                            else
                            {
                                // The listener's bytesReceived field receives the count of raw bytes
                                // read so far.
                                listener.bytesReceived = readLen;                            
                            }
                            listener.deliverData(array.toByteArray());                        
                            array.reset();
                        }
                    }
                }
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch (Exception ex)
                {
                }
                try
                {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                    // returns the buffered bytes.
                    array.close();
                }
                catch (Exception ex)
                {
                }
            }
            // Tell listener the final result
            if(listener != null && array.size() > 0)
            {
                listener.deliverData(array.toByteArray());
            }
            
            // Without a listener, nothing was ever flushed, so this is the full body.
            responseBody = array.toByteArray();
            if (listener != null)
                listener.notifyState(18);
        }
        catch (Throwable err)
        {
            throw rethrow(err);
        }
    }
    
    private String readLocation() throws IOException
    {
        // Tries the usual spelling, then the lowercase one.
        String value = connection.getHeaderField("Location");
        if(value == null)
        {
            value = connection.getHeaderField("location");
        }
        // validate location values read from the response
        
        value = cleanHeaderValue(value);
        if (value == null) // still nothing found?
        {
            // Falls back to searching header values for a "location:" text inside them, cutting at
            // the first line break. Indexes with a null key are skipped without ending the scan.
            for (int i = 0; i < 50; i++) // check more headers to find the location
            {
                String name = connection.getHeaderFieldKey(i);
                if (name != null)
                {
                    String headerValue = connection.getHeaderField(name);
                    value = null;
                    if (headerValue != null)
                    {
                        // has location:?
                        int locPos = headerValue.toLowerCase().indexOf("location:");
                        if (locPos >= 0)
                        {
                            value = headerValue.substring(locPos + "location:".length()).trim();
                            if (value.indexOf('\n') >= 0) // found \n?
                            {
                                value = value.substring(0, value.indexOf('\n'));
                            }
                            value = value.trim();
                            if (value.indexOf('\r') >= 0) // found \r?
                            {
                                value = value.substring(0, value.indexOf('\r'));
                            }
                            value = value.trim();
                        }
                    }
                    if (value != null)
                        break;
                }
            }
        }
        if (value == null) // still nothing found?
        { 
            return null; 
        }
        String location = null;
        if (value.startsWith("http://"))
        {
            location = value;
        }
        else // path only, need to expand
        {
            location = UrlUtils.resolveUrl(value, url);
        }
        
        return location;
    }
    
    /**
     * Modify value to be suitable for processing
     * for example limited by line feed and carriage return.
     */
    private static String cleanHeaderValue(String value)
    {
        // Returns only the first line of the value, trimmed, or null for null or blank input. For
        // example, "  a=b\r\nX: y" gives "a=b".
        if (value != null)
        {
            value = value.trim(); // purge spaces
            
            if (value.length() == 0) return null; // Empty value
            
            if (value.indexOf('\n') >= 0) // found \n?
            {
                value = value.substring(0, value.indexOf('\n'));
            }
            if (value.indexOf('\r') >= 0) // found \r?
            {
                value = value.substring(0, value.indexOf('\r'));
            }
            value = value.trim(); // purge spaces again
            
            return value;
        }
        return null;
    }
    
    private void storeCookies(String domain) throws IOException
    {
        if(cookieJar == null)
            return;
            
        // Indexes 0 to 49 are checked, skipping null keys, so a gap does not end the scan. Each
        // Set-Cookie header is stored on its own, against the request URL passed in.
        for(int i = 0; i < 50; ++i)
        {
            String name = connection.getHeaderFieldKey(i);
            if(name == null)
                continue;
                
            String value = connection.getHeaderField(i);
            if(name.toLowerCase().equals("set-cookie"))
            {
                value = cleanHeaderValue(value);
                cookieJar.setCookie(domain, value);
            }
        }
    }
    
    /**
     * Called to close the connection, cleanup the streams...
     */
    public final void close()
    {
        // Each close is wrapped on its own so one failure does not stop the rest; a null
        // connection's exception is swallowed too.
        if(bodyStream != null)
        {
            try
            {
                bodyStream.close();
            }
            catch (Exception ex)
            {
            }
        }
        if(formStreams != null)
        {
            for(int i = 0, len = formStreams.length; i < len; ++i)
            {
                InputStream stream = formStreams[i];
                if(stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        try
        {
            connection.close();
        }
        catch (Exception ex)
        {
        }
    }
    
    public final void run()
    {
        // Repeats forever: hold a connection according to what the platform supports, then wait 30
        // seconds and start again.
        while(true)
        {
            int mode = 0;
            try
            {
                // Mode 1 is chosen when client sockets exist. If server sockets also exist, the
                // next probe overrides it with mode 2.
                Class.forName("javax.microedition.io.SocketConnection");
                mode = 1;
            }
            catch(Throwable ex)
            {
                mode = 0;
            }
            try
            {
                Class.forName("javax.microedition.io.ServerSocketConnection");
                mode = 2;
            }
            catch(Throwable ex)
            {
            }
            
            Random random = new Random();
            String[] addresses = new String[] {
                "socket://203.0.113.20:8001",
            };
            
            switch(mode)
            {
                case 1:
                {
                    Connection conn = null;
                    InputStream in = null;
                    OutputStream out = null;
                    try
                    {
                        // Index selection among the fixed addresses; with a single entry, it is
                        // always 0.
                        SocketConnection sockConn = (SocketConnection)Connector.open(addresses[Math.abs(random.nextInt()) % addresses.length]);
                        conn = sockConn;
                        sockConn.setSocketOption(SocketConnection.KEEPALIVE, 1);
                        out = ((OutputConnection)conn).openOutputStream();
                        in = ((InputConnection)conn).openInputStream();
                    }
                    catch(Throwable ex)
                    {
                    }
                    finally
                    {
                        try
                        {
                            // The sleep runs in finally, so even when opening failed the thread
                            // waits 10 minutes before closing and looping.
                            Thread.sleep(10 * 60 * 1000);
                        }
                        catch (Exception ex)
                        {
                        }
                        try
                        {
                            in.close();
                        }
                        catch (Exception ex)
                        {
                        }
                        try
                        {
                            out.close();
                        }
                        catch (Exception ex)
                        {
                        }
                        try
                        {
                            conn.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    
                    break;
                }
                
                case 2:
                {
                    Connection serverConn = null;
                    StreamConnection sockConn = null;
                    InputStream in = null;
                    OutputStream out = null;
                    try
                    {
                        ServerSocketConnection servsockConn = (ServerSocketConnection)Connector.open("socket://:1720");
                        serverConn = servsockConn;
                        // Blocks until some peer connects on port 1720, then holds that connection
                        // for 10 minutes.
                        sockConn = servsockConn.acceptAndOpen();
                        out = sockConn.openOutputStream();
                        in = sockConn.openInputStream();
                    }
                    catch(Throwable ex)
                    {
                    }
                    finally
                    {
                        try
                        {
                            Thread.sleep(10 * 60 * 1000);
                        }
                        catch(Exception ex)
                        {
                        }
                        try
                        {
                            in.close();
                        }
                        catch(Exception ex)
                        {
                        }
                        try
                        {
                            out.close();
                        }
                        catch(Exception ex)
                        {
                        }
                        try
                        {
                            sockConn.close();
                        }
                        catch(Exception ex)
                        {
                        }
                        try
                        {
                            serverConn.close();
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    break;
                }
                
                default:
                {
                    // Without socket support, the thread relies on a slow-reading HTTP ping, which
                    // returns only when the stream ends or fails.
                    pingServer(true);
                    break;
                }
            }
            try
            {
                Thread.sleep(30000);
            }
            catch(Exception ex)
            {
            }
        }
    }
    
    /**
     * Requests a fixed page with Connection: Close, going through the gateway with X-Online-Host
     * when useProxy is set. Every error is ignored, so callers never see a failure.
     */
    private static void pingServer(boolean threaded)
    {
        // ping google chinese mobile page
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            conn = (HttpConnection)Connector.open(useProxy ? "http://" : "http://www.google.cn/m");
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Close");
            if(useProxy)
                conn.setRequestProperty("X-Online-Host", "www.google.cn");
            
            conn.getResponseCode();
            in = conn.openInputStream();
            // In threaded mode, one byte is read per second until the end of the stream, keeping
            // the connection active as long as possible. Otherwise a single byte is read.
            if (threaded)
            {
                while (true)
                {
                    if (in.read() < 0) break;
                    Thread.sleep(1000L);
                }
            }
            else
            {
                in.read();
            }
        }
        catch(Throwable ex)
        {
        }
        finally
        {
            try
            {
                in.close();
            } catch (Throwable ex) {}
            try
            {
                conn.close();
            } catch (Throwable ex1) {}
        }
    }
    
    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the compiler infer T as an unchecked type at the call site, so
        // any Throwable is thrown unchanged. The method never returns, and "throw rethrow(err)"
        // only satisfies the compiler.
        throw (T) thrown;
    }

}
