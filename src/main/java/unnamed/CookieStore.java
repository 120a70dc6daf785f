package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Stores cookies sent by the server in the "Set-Cookie" header for reference in the
// "Cookie" header. 
public final class CookieStore {

    // A dictionary of CookieBucket objects keyed by each cookie's domain name.
    private final Hashtable cookies = new Hashtable();

    public CookieStore() {
    }


    
    // Sets a new cookie from a URL request/response.
    public final synchronized void setCookie(String url, String setCookieHeader) {
        // A null or empty header, or a URL yielding no host or path directory, returns before
        // anything changes, including eviction.
        if (setCookieHeader == null || setCookieHeader.length() == 0) return;
        String hostName = UrlUtils.getHost(url);
        String urlPath = UrlUtils.getPathDirectory(url);
        if (hostName == null || hostName.length() == 0 || urlPath == null || urlPath.length() == 0) return;
        
        // Evict the least-used bucket once the stored cookies exceed 16384 bytes
        {
            // The size check counts what is already stored, before this header is added. It
            // removes at most one whole bucket per call, so the store can stay above 16384 bytes.
            Enumeration e = cookies.elements();
            int cookieSize = 0;
            while (e.hasMoreElements()) {
                CookieBucket cb = (CookieBucket)e.nextElement();
                cookieSize += cb.totalBytes();
            }
            if (cookieSize > 16384) {
                e = cookies.keys();
                int cookieMin = 0;
                String key = null;
                // The first bucket seeds the minimum. Because of the <=, a later bucket with an
                // equal useCount wins, and Hashtable key order decides which one that is. useCount
                // grows with every get, indexOf and valueAt on the bucket.
                while (e.hasMoreElements()) {
                    String cKey = (String)e.nextElement();
                    CookieBucket cb = (CookieBucket)cookies.get(cKey);
                    if (key == null || cb.useCount <= cookieMin) {
                        key = cKey;
                        cookieMin = cb.useCount;
                    }
                }
                if (key != null) {
                    cookies.remove(key);
                }
            }
        }

        // Strip "expires" attributes; only Max-Age is used for expiry.
        int index = 0;
        // An Expires value in HTTP date form contains a comma, which the comma splitting below
        // would take as a cookie separator. The earlier of the two spellings is taken first, and
        // the loop ends once neither is left.
        String cookieBody = setCookieHeader;
        int cookieBodyLen = cookieBody.length();
        int from = 0;
        while (true) {
            int lower = cookieBody.indexOf("expires=", from);
            int upper = cookieBody.indexOf("Expires=", from);
            index = lower < 0 || (upper >= 0 && upper < lower) ? upper : lower;
            if (index < 0) break;
            // Only an attribute, after a semicolon, is stripped: a cookie named "a_expires" stays.
            if (!cookieBody.substring(0, index).trim().endsWith(";")) {
                from = index + 1;
                continue;
            }
            int expiresEndIndex = cookieBody.indexOf(';', index);
            // A comma ends the attribute, and its cookie, too, unless it is the date's own comma
            // right after the weekday: "expires=Wed, 09 Jun 2100 10:18:14 GMT, b=2".
            int commaIndex = cookieBody.indexOf(',', index);
            if (commaIndex > 0 && cookieBody.substring(index + 8, commaIndex).trim().indexOf(' ') < 0)
                commaIndex = cookieBody.indexOf(',', commaIndex + 1);
            if (commaIndex > 0 && (expiresEndIndex < 0 || commaIndex < expiresEndIndex))
                expiresEndIndex = commaIndex - 1;

            if (expiresEndIndex > 0) {
                StringBuffer stripped = new StringBuffer(cookieBody);
                // Removes from the attribute name through its semicolon: "a=1; expires=X; path=/"
                // becomes "a=1;  path=/". Before a comma it stops there: "a=1; , b=2".
                stripped.delete(index, expiresEndIndex + 1);
                cookieBody = stripped.toString();
            } else {
                // With no semicolon or comma after it, everything from the attribute to the end is
                // dropped.
                cookieBody = cookieBody.substring(0, index);
            }
        }
        
        // Add cookies
        cookieBodyLen = cookieBody.length();
        for (int i = 0; i < cookieBodyLen; i++) {
            char c = cookieBody.charAt(i);
            // Spaces are skipped so a cookie name never starts with one.
            if (c == ' ') continue;
            int commaLoc = cookieBody.indexOf(',', i);
            // No comma from here on means the rest is one cookie. This path returns, even when the
            // cookie is rejected.
            if (commaLoc < 0) {
                // (Maybe only one cookie was specified)
                byte[] entryArray = buildEntry(hostName, urlPath, cookieBody.substring(i));
                if (entryArray == null || entryArray.length <= 0)
                    return;
                String entryDomain = getField(entryArray, 3);
                String entryName = getField(entryArray, 1);
                // The cookie joins the bucket keyed by its exact domain, so a parent domain's
                // cookie of the same name stays. put replaces a cookie of the same name.
                CookieBucket bucket = (CookieBucket)cookies.get(entryDomain);
                if (bucket == null) {
                    bucket = new CookieBucket();
                    cookies.put(entryDomain, bucket);
                }
                bucket.put(entryName, entryArray);
                return;
            } else if (commaLoc == 0) {
                // Ignore this one and continue
                continue;
            }
            else {
                // (Multiple cookies have been specified)
                String entryString;

                // A comma whose next semicolon comes before the next equals sign is part of an
                // attribute value, so move on to the comma after that semicolon.
                int equalsLoc = cookieBody.indexOf('=', commaLoc);
                // In "a=1; Comment=x, y; Path=/, b=2" the comma after x is passed over, and the
                // split falls at the comma before b. A comma with no semicolon after it always
                // splits.
                int semicolonLoc = cookieBody.indexOf(';', commaLoc);
                while (semicolonLoc > 0 && equalsLoc > semicolonLoc) {
                    commaLoc = cookieBody.indexOf(',', semicolonLoc);
                    if (commaLoc < 0) break;
                    equalsLoc = cookieBody.indexOf('=', commaLoc);
                    semicolonLoc = cookieBody.indexOf(';', commaLoc);
                }
                
                // Read the cookie
                if (commaLoc < 0) {
                    // (Trailing cookie)
                    entryString = cookieBody.substring(i);
                    i = cookieBodyLen;
                } else {
                    // (Cookie in middle)
                    entryString = cookieBody.substring(i, commaLoc);
                    // With the loop's own increment, scanning resumes right after the comma.
                    i = commaLoc;
                }
                byte[] entryArray = buildEntry(hostName, urlPath, entryString);
                // Unlike the single-cookie path, a rejected cookie here does not stop the rest of
                // the header.
                if (entryArray == null || entryArray.length <= 0)
                    continue;
                String entryDomain = getField(entryArray, 3);
                String entryName = getField(entryArray, 1);
                CookieBucket bucket = (CookieBucket)cookies.get(entryDomain);
                if (bucket == null) {
                    bucket = new CookieBucket();
                    cookies.put(entryDomain, bucket);
                }
                bucket.put(entryName, entryArray);
            }
            
        }
        
    }

    /**
     * Looks up the domain and each parent, with and without a leading dot: "a.example.com" tries
     * "a.example.com", ".example.com", "example.com", ".com". A name with no dot yields its own
     * bucket. With includeWildcard false it stops at the first hit; otherwise hits come most
     * specific first.
     */
    private Vector findBuckets(String domain, boolean includeWildcard) {
        String key = domain;
        Vector out = new Vector();
        int dotLoc;
        // A host name with no dot (localhost) has its own bucket only.
        if (key.indexOf('.') < 0 && cookies.get(key) != null)
            out.addElement(cookies.get(key));

        while ((dotLoc = key.indexOf('.')) >= 0) {
            CookieBucket cb = (CookieBucket)cookies.get(key);
            if (cb == null) {
                // Nope, keep searching
            } else {
                out.addElement(cb);
                if (!includeWildcard) {
                    return out;
                }
            }
            // A trailing dot ends the walk, so "." alone is never a key.
            if (dotLoc == key.length() - 1) {
                break;
            } else if (dotLoc == 0) {
                key = key.substring(1);
            } else {
                key = key.substring(dotLoc);
            }
        }

        return out;
    }

    // Gets all cookies to be sent with the request at the specified URL.
    public final synchronized String getCookies(String url) {
        // Returns null rather than an empty string when nothing is to be sent. Expired cookies in
        // the host's buckets are deleted as a side effect.
        if (url == null) return null;
        String hostName = UrlUtils.getHost(url);
        String urlPath = UrlUtils.getPathDirectory(url);
        if (hostName == null || urlPath == null)
            return null;
        
        // Get all buckets for the host and its parent domains.
        Vector buckets = findBuckets(hostName, true);
        if (buckets.size() == 0)
            return null;
        
        // Check all buckets for expired cookies.
        for (int i = 0, iLen = buckets.size(); i < iLen; i++) {
            CookieBucket bucket = (CookieBucket)buckets.elementAt(i);

            int entryCount = bucket.size();
            // Creation time and Max-Age are both in seconds, so a cookie made at 1000 with Max-Age
            // 60 is dropped from 1061 on. An empty Max-Age never expires here, and an unparsable
            // one is kept.
            int nowTime = (int)(System.currentTimeMillis() / 1000L);
            int expiryTime;
            // Names are collected first because remove shrinks the arrays that valueAt indexes.
            Vector expired = new Vector(2);

            for (int ii = 0; ii < entryCount; ii++) {
                byte[] entryArray = bucket.valueAt(ii);
                String creationTimeStr = getField(entryArray, 0);
                String maxAgeStr = getField(entryArray, 4);
                if (maxAgeStr.length() > 0) {
                    try {
                        expiryTime = Integer.parseInt(creationTimeStr) + Integer.parseInt(maxAgeStr);
                        if (expiryTime < nowTime) {
                            // Add to deletion queue
                            expired.addElement(getField(entryArray, 1));
                        }
                    } catch (Throwable t2) {
                    }
                }
            }

            // Delete expired cookies
            for (int ii = 0, iiLen = expired.size(); ii < iiLen; ii++) {
                bucket.remove((String)expired.elementAt(ii));
            }
        }
        // Empty buckets are dropped from the whole store, not only from this host's buckets.
        Enumeration eb = cookies.keys();
        while (eb.hasMoreElements()) {
            Object bKey = eb.nextElement();
            CookieBucket bucket = (CookieBucket)cookies.get(bKey);
            if (bucket.size() <= 0) {
                cookies.remove(bKey);
            }
        }

        
        // Then, write cookie into string.
        StringBuffer sBuf = new StringBuffer();
        boolean needsSeparator = false;

        // Cookies come out bucket by bucket, most specific domain first, and within a bucket in
        // name-hash order.
        for (int i = 0, iLen = buckets.size(); i < iLen; i++) {
            CookieBucket bucket = (CookieBucket)buckets.elementAt(i);

            int entryCount = bucket.size();
            for (int ii = 0; ii < entryCount; ii++) {
                // The separator is written when the next entry is examined, before its filters.
                // The flag is then cleared, so a skipped entry adds no second separator.
                if (needsSeparator)
                    sBuf.append("; ");
                needsSeparator = false;

                // valueAt counts as a use, so sending cookies raises the bucket's useCount.
                byte[] entryArray = bucket.valueAt(ii);
                String pathConstraint = getField(entryArray, 5);
                String domainConstraint = getField(entryArray, 3);
                // The path must be a prefix of the request directory, so "/a" also matches "/ab/".
                // The domain test is a case-sensitive suffix match on the stored value.
                if (urlPath.indexOf(pathConstraint) != 0)
                    continue;
                if (!hostName.endsWith(domainConstraint))
                    continue;
                String name = getField(entryArray, 1);
                String data = getField(entryArray, 2);

                sBuf.append(name).append('=').append(data);
                needsSeparator = true;
            }
        }
        if (sBuf.length() > 0) {
            return sBuf.toString();
        }

        return null;
    }

    // Remove all cookies from this store
    public final synchronized void clear() {
        cookies.clear();
    }


    // Creates a new byte-encoded structure denoting a cookie's properties.
    // Fields: 0 creation time, 1 name, 2 value, 3 domain, 4 max-age, 5 path.
    private static final byte[] buildEntry(String defaultDomain, String defaultPath, String entryBody) {
        String[] entries = new String[6];
        long unixTime = System.currentTimeMillis() / 1000L;
        // Creation time is in whole seconds, matching the clock read in getCookies.
        entries[0] = Integer.toString((int)unixTime);
        int entryBodyLen = entryBody.length();
        int equalsLocation = entryBody.indexOf('=');
        int semicolonLocation = entryBody.indexOf(';');
        
        // Covers both a missing '=' and an empty name.
        if (equalsLocation <= 0) {
            // A cookie with no name
            return null;
        } else if (semicolonLocation > 0 && equalsLocation > semicolonLocation) {
            // Some cookie flag occurred before the equals sign
            return null;
        } else {
            // The name is trimmed; the value is kept exactly as written up to the first semicolon.
            entries[1] = entryBody.substring(0, equalsLocation).trim();
            if (semicolonLocation < 0) {
                // EOF following equals sign, indicating valid blank value
                if (equalsLocation == entryBodyLen - 1)
                    entries[2] = "";
                else
                    entries[2] = entryBody.substring(equalsLocation + 1);
            }
            else entries[2] = entryBody.substring(equalsLocation + 1, semicolonLocation);
            
            String maxAge = findAttribute(entryBody, "Max-Age");
            if (maxAge != null) {
                entries[4] = maxAge;
            } else {
                entries[4] = "";
            }
            
            // The Domain value is stored in lower case, leading dot included.
            String domain = findAttribute(entryBody, "Domain");
            if (domain == null || domain.length() == 0)
                domain = defaultDomain;
            else if (!domainMatches(defaultDomain, domain))
                // A cookie may only be set for the request host or one of its parent domains
                return null;
            else
                domain = domain.toLowerCase();
            entries[3] = domain;
            
            String path = findAttribute(entryBody, "Path");
            if (path == null || path.length() == 0)
                path = defaultPath;
            entries[5] = path;

            // 256 is only the starting capacity.
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(256);
            try {
                for (int i = 0; i < 6; i++)
                    BinaryCodec.writeEncodedString(outBuffer, entries[i], true);
            } catch (Throwable t) {
                return null;
            } finally {
                try { outBuffer.close(); } catch (Throwable t2) { }
            }
            return outBuffer.toByteArray();
        }
    }

    // Gets a specific field from a value stored in a specific index offset from a byte array.
    private static final String getField(byte[] array, int fieldIndex) {
        // Skips fieldIndex earlier fields, each a 4-byte length plus its bytes: field 2 starts at
        // 8 plus the lengths of fields 0 and 1.
        int offset = 0;
        for (int i = 0; i < fieldIndex && i < 6; i++) {
            offset += BinaryCodec.readLength(array, offset) + 4;     // (+4 for the length integer)
        }
        return BinaryCodec.readString(array, offset);
    }

    // Checks whether the host equals the given domain or lies beneath it.
    private static boolean domainMatches(String host, String domain) {
        // The match is case-insensitive and ignores one leading dot. "example.com" matches host
        // "a.example.com" but not "notexample.com", and a domain of only "." never matches. A
        // domain with no inner dot, a top-level one such as "com", matches only that very host.
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        if (d.startsWith("."))
            d = d.substring(1);
        if (d.length() == 0 || (d.indexOf('.') < 0 && !h.equals(d)))
            return false;
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * Takes the first part after a semicolon whose name, in any case, is the attribute, so the
     * word inside the cookie's name or value, or inside another attribute's value, is passed
     * over. The value is trimmed. Null means no such part with an '='.
     */
    private static String findAttribute(String data, String attr) {
        int attrIndex = data.indexOf(';');
        while (attrIndex >= 0) {
            int end = data.indexOf(';', attrIndex + 1);
            int eq = data.indexOf('=', attrIndex);
            if (eq > 0 && (eq < end || end < 0) && data.substring(attrIndex + 1, eq).trim().equalsIgnoreCase(attr))
                break;
            attrIndex = end;
        }
        if (attrIndex < 0)
            return null;
        attrIndex++;
        int dataLen = data.length();
        int equalsLocation = data.indexOf('=', attrIndex);
        int semicolonLocation = data.indexOf(';', attrIndex);
        
        if (equalsLocation < 0) {
            return null;
        } else if (semicolonLocation > 0 && equalsLocation > semicolonLocation) {
            // Some cookie flag occurred before the equals sign
            return null;
        } else {
            if (semicolonLocation < 0) {
                // EOF following equals sign, indicating valid blank value
                if (equalsLocation == dataLen - 1)
                    return "";
                else
                    return data.substring(equalsLocation + 1).trim();
            }
            else return data.substring(equalsLocation + 1, semicolonLocation).trim();
        }
    }
}
