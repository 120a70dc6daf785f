/*
 * String helpers for URLs: extracting host, authority, path, file name and query parameters;
 * resolving a relative URL against a base; adding or replacing query parameters; and UTF-8 percent
 * encoding and decoding, plus byte conversions, clock text and binary searches. resolveUrl builds
 * its result from getAuthority, parsePort, getHost, getPathDirectory (getPath then getParentPath)
 * and getFileName. setQueryParam and parseQueryParams reach the query through getPath and split.
 * urlDecode runs urlEncode first so every character is ASCII before bytes are collected. The only
 * field is the constant HEX_DIGITS table.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class UrlUtils {

   /**
    * Uppercase hex digits indexed by nibble value; read by percentEncodeChar and toHexChar.
    */
   private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
                                             '7', '8', '9', 'A', 'B', 'C', 'D',
                                             'E', 'F'};

   /**
    * Replace slashes in a string with underscores. The character parameters are not used.
    */
   public final static void replaceSlashesWithUnderscore(StringBuffer sBuffer, 
                                                         char        source,
                                                         char        dest) {
      // Edits the buffer in place; its length does not change, since one character replaces one.
      for (int i = 0; i < sBuffer.length(); i++) {
         char c = sBuffer.charAt(i);
         if ( c == '/' ) {
            sBuffer.setCharAt(i, '_');
         }
      }
   }

   /**
    * Replaces the first occurrence of the find string with the replace
    * string.
    *
    * @return the string with the first find replaced by replace
    */
   public final static String replaceFirstOccurrence(String inString,
                                                     String find,
                                                     String replace) {
      // Only the first match changes: ("a/b/c", "/", "-") gives "a-b/c"; no match returns the
      // input itself.
      if ( inString == null || replace == null ) {
         return null;
      }

      int pos = inString.indexOf(find);
      if ( pos < 0 ) {
         return inString;
      }

      StringBuffer sb = new StringBuffer(inString.length() + replace.length());
      sb.append(inString);
      // Delete then insert at the same position swaps the matched text for the replacement.
      sb.delete(pos, pos + find.length());
      sb.insert(pos, replace);
      return sb.toString();
   }
   
   /**
    * Get the last segment of the path for the given path name, ignoring any
    * query string.
    * @param pathName
    * @return the last path segment
    */
   public static String getFileName(String pathName, char separator) {
      if (pathName == null)
         return null;

      // With a query, the name ends at the first '?': "/a/b.html?x=1" finds '?' at 9 and the last
      // '/' before it at 2, giving "b.html".
      int end = pathName.indexOf('?');
      if (end >= 0) {
         // Searching backward from the '?' ignores any '/' inside the query string.
         int start = pathName.lastIndexOf('/',end);
         if(start >= 0)
           return pathName.substring(start + 1, end);
         else
           return pathName.substring(0, end);
      } else {
         int start = pathName.lastIndexOf('/');
         if(start >= 0) {
            // A trailing slash means no file segment, so "/a/b/" gives "".
            if(start < pathName.length() - 1)
              return pathName.substring(start + 1);
            else
              return "";
         } else {
            return pathName;
         }
      }
   }

   /**
    * Return the whole path, minus the file segment in resource name.
    *
    * @param pathName - the resource name
    * @return the parent path
    */
   public static String getParentPath(String pathName, char separator) {
      if (pathName == null)
         return null;

      // Strip out any query string if any. 
      int iQuery = pathName.indexOf('?');
      if (iQuery >= 0) {
         pathName = pathName.substring(0,iQuery);
      }

      int end = pathName.lastIndexOf('?');
      int last = -1;
      if (end < 0)
         last = pathName.lastIndexOf('/');
      else
         last = pathName.lastIndexOf('/', end);

      // No slash at all: the whole (query-stripped) name is returned, e.g. "index.html".
      if (last < 0)
         return pathName;

      // A name ending in '/' is already a directory and is returned as is.
      if (last == pathName.length() - 1)
         return pathName;

      // Keeps the trailing slash: "/a/b.html" gives "/a/".
      return pathName.substring(0, last + 1);
   }

   /**
    * Split the string into parts based on the delimiter.
    * @param pathName
    * @param len
    * @param delim
    * @return an array of substring
    */
   public static String[] split(String pathName, int offset, int len, char delim) {
      char[] chars = pathName.toCharArray();

      // One leading delimiter is skipped, so "/a/b" gives {"a","b"}. An empty part gives {""}.
      if(len > 0 && chars[offset] == delim) {
         offset++;
         len--;
      }

      // Start of the token currently being collected; advanced past each delimiter.
      int beginIndex = offset;

      Vector tokenVector = new Vector();
      // iterate through string and split on delim char
      for (int i=offset; i < offset + len; i++) {
         char c = chars[i];
         if (c == delim) {
            // Each delimiter closes the current token, so consecutive delimiters give empty
            // tokens: "a//b" gives {"a","","b"}.
            tokenVector.addElement(new String(chars, beginIndex, i - beginIndex));
            beginIndex = i + 1;
         }
      }

      // return just the whole string
      if (tokenVector.size() == 0) {
         // No delimiter inside the range, so the range itself (after any skipped leading
         // delimiter) is the only part.
         return new String[] {pathName.substring(offset, offset + len)};
      } else {
         // A trailing delimiter adds no empty last token: "a/b/" gives {"a","b"}.
         if (beginIndex < offset + len)
            tokenVector.addElement(new String(chars, beginIndex, offset + len - beginIndex));
         String[] ret = new String[tokenVector.size()];
         tokenVector.copyInto(ret);
         return ret;
      }
   }

   public static String getHost(String url) {
      if (url == null)
         return null;

      // The scheme is removed if present; a URL that ends right after "://" has no host and gives
      // null.
      int index = url.indexOf("://");
      if (index >= 0) {
         if (url.length() <= index + "://".length())
            return null;
         url = url.substring(index + "://".length());
      }

      String host = url;
      int end = url.indexOf('/');
      if (end > 0) {
         host = host.substring(0, end);
      }
      end = host.indexOf('?');
      if (end > 0) {
         host = host.substring(0, end);
      }
      end = host.indexOf(':');
      if (end > 0) {
         host = host.substring(0, end);
      }
      end = host.indexOf('#');
      if (end > 0) {
         host = host.substring(0, end);
      }
      return host;
   }

   public static String getAuthority(String url) {
      if (url == null)
         return null;

      int index = url.indexOf("://");
      if (index >= 0) {
         if (url.length() <= index + "://".length())
            return null;
         url = url.substring(index + "://".length());
      }

      int end = url.indexOf('/');
      if (end > 0) {
         return url.substring(0, end);
      } else {
         end = url.indexOf('?');
         if (end > 0) {
            return url.substring(0, end);
         } else {
            return url;
         }
      }
   }

   public static boolean isValidIpv4Address(String host) {
      if (host == null)
         return false;
      String[] ipOctets = split(host, 0, host.length(), '.');
      if (ipOctets.length != 4)
         return false;
      else {
         for (int i = 0; i < 4; i++) {
            int val = -1;
            try {
               // A part that does not parse leaves val at -1, which the range test rejects.
               val = Integer.parseInt(ipOctets[i]);
            } catch (Exception e) {
               // handled by processing below
            }
            if ((val < 0) || (val > 255)) {
               return false;
            }
         }
      }
      return true;
   }

   private static int parsePort(String authority, int defaultPort) {
      if (authority == null) {
         // The result is the number after the first ':' of the authority, or 80 when the authority
         // is null, has no colon, or the number fails to parse: "h:8080" gives 8080.
         return 80;
      } else {
         int port = 80;
         int colonIndex = authority.indexOf(':');
         if (colonIndex >= 0) {
            try {
               String portStr = authority.substring(colonIndex+1);
               port = Integer.parseInt(portStr);
            } catch (Exception e) {
               // keep port 80
            }
         }
         return port;
      }
   }
   
   /**
    * Get the path for this url.
    *
    * @param url
    * @return the path string or null if not valid url
    */
   private static String getPath(String url) {
      if (url == null)
         return null;

      // Same scheme handling as getHost, including null when nothing follows "://".
      int schemeIndex = url.indexOf("://");
      if (schemeIndex >= 0) {
         if (url.length() <= schemeIndex + "://".length())
            return null;
         url = url.substring(schemeIndex + "://".length());
      }

      int pathIndex = url.indexOf('/');
      if (pathIndex == -1) {
         return "/";
      } else if (url.length() - 1 == pathIndex) {
         return "/";
      } else {
         return url.substring(pathIndex);
      }
   }

   /**
    * Get the path directory for this url.
    *
    * @param url
    * @return the path string or null if not valid url
    */
   public static String getPathDirectory(String url) {
      String path = getPath(url);

      if (path == null) {
         return null;
      } else {
         return getParentPath(path, '/');
      }
   }

   /**
    * Get the current system time as a String formatted as HH:mm.
    * @return the current system time formatted.
    */
   public static String getCurrentTime() {
      // Uses the default time zone; each field is padded to two digits, so 9:05 becomes "09:05".
      Calendar calender = Calendar.getInstance();
      calender.setTime(new Date());
      String hours = Integer.toString(calender.get(Calendar.HOUR_OF_DAY));
      String mins = Integer.toString(calender.get(Calendar.MINUTE));
      StringBuffer sb = new StringBuffer(8);
      if (hours.length()==1)
         sb.append('0');
      sb.append(hours);
      sb.append(':');
      if (mins.length()==1)
         sb.append('0');
      sb.append(mins);
      return sb.toString();
   }

   public static char toHexChar(int value){
      // Values outside 0..15 map to 'F' rather than failing.
      if ((value < 0) || (value > 15))
 	return 'F';
      else
 	return HEX_DIGITS[value];
   }


   /**
    * Resolve the URL based on the base URL.
    *
    * @param targetUrl
    * @param baseUrl
    * @return the resolved URL
    */
   public static String resolveUrl(String targetUrl, String baseUrl) {
      // An empty target resolves to the base, and a null base leaves the target unchanged.
      if ( targetUrl == null || targetUrl.length() == 0 )
         return baseUrl;
      if(baseUrl == null)
         return targetUrl;

      int pos = targetUrl.indexOf("://");
      if ( pos > 0 ) {
         boolean isFull = true;
         if ( targetUrl.indexOf('/') < pos )
            isFull = false;

         if ( targetUrl.indexOf('.') > 0 )
            if ( targetUrl.indexOf('.') < pos )
               isFull = false;

         if ( targetUrl.indexOf('?') > 0 )
            if ( targetUrl.indexOf('?') < pos )
               isFull = false;

         if ( isFull == true )
            return targetUrl;
      }

      // remove . in url
      if (targetUrl.indexOf("./") == 0) {
         targetUrl = targetUrl.substring(2);
      }

      // When the base has no "://", indexOf gives -1 and this takes the base's first two
      // characters, which match neither scheme, so the path branch is used.
      String baseRoot = baseUrl.substring(0, baseUrl.indexOf("://") + 3);

      // Only http and https bases are resolved by host and port; any other base just has the
      // target appended to its parent path.
      if (baseRoot.equals("http://") || baseRoot.equals("https://")) {
         if (targetUrl.indexOf(baseRoot) == 0) {
            return targetUrl;
         }
         // "//host/x" names its own host, under the base's scheme.
         if (targetUrl.indexOf("//") == 0) {
            return baseRoot + targetUrl.substring(2);
         }
      } else { // baseRoot is just a path
         String path = getParentPath(baseUrl,'/');
         targetUrl = path + targetUrl;
         return targetUrl;
      }

      StringBuffer sb = new StringBuffer(baseRoot);

      int port = parsePort(getAuthority(baseUrl), 80);

      if (targetUrl.indexOf('/') == 0) {

         // Absolute path: append it to the base scheme, host and port.

         sb.append(getHost(baseUrl));
         if (port != 80) {
            sb.append(':').append(port);
         }
         sb.append(targetUrl);
      } else {

         sb.append(getHost(baseUrl));
         if (port != 80) {
            sb.append(':').append(port);
         }
         String basePath = getPathDirectory(baseUrl);

         // Resolve leading "../" segments against the base path.

         while (targetUrl.indexOf("../") == 0) {
            if (basePath != null && !basePath.equals("/")) {
               // Each "../" drops the last directory: "/a/b/" has its last slash at 4 and the one
               // before at 2, giving "/a/"; "/a/" gives "/", and at "/" it stays.
               int lastSlash = basePath.lastIndexOf('/');
               if (lastSlash < 0 || basePath.lastIndexOf('/', lastSlash - 1) < 0) {
                  basePath = "/";
               } else {
                  basePath = basePath.substring(0, basePath.lastIndexOf('/', lastSlash - 1) + 1);
               }
            }

            // Removes the three characters of "../"; a target that is exactly "../" becomes empty.
            if (targetUrl.length() > 3) {
               targetUrl = targetUrl.substring(3);
            } else {
               targetUrl = "";
            }
         }

         sb.append(basePath);

         if(targetUrl.length() > 0 && targetUrl.charAt(0) == '?') {
            String page = getFileName(baseUrl, '/');
            sb.append(page);
         }
         sb.append(targetUrl);
      }

      targetUrl = sb.toString();

      return targetUrl;
   }

   /**
    * Append with ? or & based on the URL.
    *
    * @param url
    * @param additionalParam
    */
   public static String appendQueryParam(String url, String additionalParam) {
      // '&' is used when an '=' follows the last '?': "p?a=1" plus "b=2" gives "p?a=1&b=2", "p"
      // gives "p?b=2", and "p?" gives "p?b=2".
      int lastEqual = url.lastIndexOf('=');
      int lastQuestion = url.lastIndexOf('?');

      if (lastEqual > 0 && lastQuestion > 0 && lastEqual > lastQuestion) {
         url = new StringBuffer(url).append('&').append(additionalParam).toString();
      } else {
         // last char of URL
         char lastchar = url.charAt(url.length()-1);
         if (lastchar == '?' || lastchar == '&') {
            // don't append anything. there is separator in URL already
            url = url + additionalParam;
         } else {
            if (lastEqual < 0) {
               //there is no equals sign in the URL,
               //so appended params get a question mark as the separator
               url = new StringBuffer(url).append('?').append(additionalParam).toString();
            } else {
               url = new StringBuffer(url).append('&').append(additionalParam).toString();
            }
         }
      }
      return url;
   }

   public static String urlEncode(String s, boolean hexEscape) {
      if ( s == null )
         return null;

      // With hexEscape, only ASCII letters, digits and "-_.*" stay, a space becomes '+', and
      // everything else becomes UTF-8 %XX. Without it, only spaces and characters above 0x7F
      // change, so '&', '%' and '/' pass through.
      StringBuffer b = new StringBuffer(s.length());

      if ( hexEscape ) {
         int len = s.length();
         for ( int i = 0; i < len; i++ ) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || "-_.*".indexOf(c) >= 0 ) {
               b.append(c);
            } else if ( c == ' ' ) {
               b.append('+');
            } else if ( c >= 0xd800 && c < 0xdc00 && i + 1 < len && (s.charAt(i + 1) & 0xfc00) == 0xdc00 ) {
               // A surrogate pair is one character, of four UTF-8 bytes.
               b.append(percentEncodeChar(0x10000 + ((c - 0xd800) << 10) + (s.charAt(++i) - 0xdc00)));
            } else {
               b.append(percentEncodeChar(c));
            }
         }
      } else {
         int len = s.length();
         for ( int i = 0; i < len; i++ ) {
            char c = s.charAt(i);
            if ( c == ' ' ) {
               b.append('+');
            } else {
               if ( c >= 0xd800 && c < 0xdc00 && i + 1 < len && (s.charAt(i + 1) & 0xfc00) == 0xdc00 ) {
                  b.append(percentEncodeChar(0x10000 + ((c - 0xd800) << 10) + (s.charAt(++i) - 0xdc00)));
               } else if ( c > 0x7f ) {
                  b.append(percentEncodeChar(c));
               } else {
                  b.append(c);
               }
            }
         }
      }
      return b.toString();
   }

   private static String percentEncodeChar(int c) {

      // UTF-8 encode the character, then escape every byte as %XX.

      int    ch = c;
      byte[] b;
      if (ch < 0x80) {
         b = new byte[] { (byte)ch };
      } else {
         // The thresholds are tested from largest to smallest, so the last match sets the shortest
         // length: 0xE9 is below 0x800, giving n = 2 and lead 0xC0.
         int n = 6;
         int lead = 0xfc;
         if (ch < 0x4000000) {
            n = 5;
            lead = 0xf8;
         }
         if (ch < 0x200000) {
            n = 4;
            lead = 0xf0;
         }
         if (ch < 0x10000) {
            n = 3;
            lead = 0xe0;
         }
         if (ch < 0x800) {
            n = 2;
            lead = 0xc0;
         }
         b = new byte[n];
         // Continuation bytes are filled from the end, six bits each; for 0xE9, b[1] = 0x29 | 0x80
         // = 0xA9 and ch becomes 3, so b[0] = 0xC3 and the result is "%C3%A9".
         for (int i = n - 1; i > 0; i--) {
            b[i] = (byte)((ch & 0x3f) | 0x80);
            ch >>= 6;
         }
         b[0] = (byte)(lead | ch);
      }


      StringBuffer s = new StringBuffer(10);
      for (int i = 0; i < b.length; i++) {
         byte n = b[i];
         // The byte is signed, but masking with 0xf0 after int promotion keeps the index in 0..15
         // for negative bytes too.
         char l = HEX_DIGITS[(n & 0xf0) >> 4];
         char r = HEX_DIGITS[n  & 0x0f];
         s.append('%');
         s.append(l).append(r);
      }
      return s.toString();
   }

   public final static byte[] toLatin1Bytes(String s) {
      int l = s.length();

      byte[] a = new byte[l];

      for ( int i = 0; i < l; i++ ) {
         char c = s.charAt(i);
         a[i] = (byte)(c & 0xFF);
      }

      return a;
   }

   public final static byte[] toUtf16Bytes(String s) {
      int l = s.length();

      byte[] b = new byte[l << 1];

      for ( int i = 0; i < l; i++ ) {
         char c = s.charAt(i);
         // Two bytes per char, high byte first, with no byte-order mark: 'A' gives 0x00, 0x41.
         b[i << 1] = (byte)((c >> 8) & 0xFF);
         b[(i << 1) + 1] = (byte)c;
      }

      return b;
   }

   public static String setQueryParam(String url, String field, String newValue) {
      if (url == null || url.length() < 1)
         return url;

      StringBuffer sb = new StringBuffer();
      Hashtable params = parseQueryParams(url);
      // When parseQueryParams finds no parameters, the url is returned unchanged.
      if (params.size() < 1)
         return url;

      int start = url.indexOf("?") + 1;
      if (start < 0) {
         sb.append(url).append('?').append(field).append('=').append(newValue);
         return sb.toString();
      }

      int found = -1;
      // A match counts only if preceded by '&', ';' or '?', so field "id" skips "xid="; each retry
      // searches further along from the last match.
      found = url.indexOf(new StringBuffer(field).append('=').toString(),
                          start);
      while (found >= 0 &&
             (url.charAt(found - 1) != '&' && url.charAt(found - 1) != ';' &&
              url.charAt(found - 1) != '?')) {
         found = url.indexOf(new StringBuffer(field).append('=').toString(),
                             found + field.length());
      }

      // A missing field is inserted as the first parameter: "p?a=1" with b=2 gives "p?b=2&a=1".
      if (found < 0) {
         int pos = url.indexOf("?");
         sb.append(url.substring(0,pos + 1));
         sb.append(new StringBuffer().append(field).append('=').append(newValue).append('&').toString());
         if (pos + 1 < url.length())
            sb.append(url.substring(pos + 1));
         return sb.toString();
      }

      // The old value at the match, up to the next '&' or the end, is what is replaced.
      int valueEnd = url.indexOf('&', found);

      // Length of the old value: for "p?a=1&b=2" and field a, found is 2 and valueEnd 5, so 5 - 4
      // = 1.
      int diffLength = (valueEnd < 0 ? url.length() : valueEnd) - (found + field.length() + 1);

      sb.append(url.substring(0, found + field.length())).append('=');

      // The prefix is copied unchanged, so idx equals the old value's start in url, and idx +
      // diffLength is where its tail begins; new value 9 gives "p?9&b=2" as "p?a=9&b=2".
      int idx = sb.length();
      if (idx + diffLength >= url.length()) {
         sb.append(newValue);
      } else {
         sb.append(newValue);
         sb.append(url.substring(idx + diffLength));
      }

      url = sb.toString();

      return url;
   }

   public static Hashtable parseQueryParams(String url) {
      Hashtable params = new Hashtable();
      // The query comes from getPath, so a '?' right after the host with no '/' (getPath gives
      // "/") yields no parameters.
      String path = getPath(url);
      if(path == null)
         return params;

      int index = path.indexOf('?');
      if (index >= 0 && index != path.length()-1) {
         String qstring = path.substring(index + 1);
         String[] parts = split(qstring, 0, qstring.length(), '&');

         for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int eqindex = part.indexOf('=');
            if (eqindex < 0) {
               // A part with no '=' maps to an empty value; a repeated key keeps the last value,
               // as Hashtable.put replaces it. Values are not decoded.
               params.put(part, "");
            } else {
               String key = part.substring(0, eqindex);
               String val = "";
               if (eqindex<part.length()-1) {
                  val = part.substring(eqindex+1);
               }
               params.put(key, val);
            }
         }
      }
      return params;
   }

   public static String getQueryParamValue(String url, String field) {
      if(url == null || field == null || field.length() == 0)
         return null;

      int index = url.indexOf('?');
      if(index < 0)
         return null;

      // Searches the raw URL from the first '?' and returns the value undecoded.
      int start = url.indexOf(field, index);
      // The name must start a parameter and be followed by '=': "?xid=1&id=2" gives "2" for id.
      while(start > 0 && ((url.charAt(start - 1) != '?' && url.charAt(start - 1) != '&')
            || url.indexOf('=', start) != start + field.length()))
         start = url.indexOf(field, start + 1);
      if(start >= 0) {
         int equal = url.indexOf('=', start);
         // A field not followed by '=', or with '=' as the URL's last character, gives null;
         // "?a=&b=1" gives "" for a.
         if( equal != start + field.length() || equal == url.length() - 1)
            return null;

         int amp = url.indexOf('&', equal + 1);
         if( amp < 0) {
            return url.substring(equal + 1);
         } else {
            return url.substring(equal + 1, amp);
         }
      }
      return null;
   }

   public final static int findIndexOfString(String[] keys, String key) {
      
      int first = 0;
      // Binary search: keys must be sorted ascending by String.compareTo; with duplicates any
      // matching index may be returned, and -1 means absent.
      int last = keys.length - 1;
      while (first <= last) {
         int mid = (first + last)/2;
         int val = keys[mid].compareTo(key);
         if (val == 0) {
            return mid;
         } else if (val < 0) {
            first = mid + 1;
         } else {
            last = mid - 1;
         }
      }
      return -1;
   }

   public final static int findIndexOfStringHash(int[] keys, String key) {
      
      int first = 0;
      int last = keys.length - 1;
      // keys must be sorted ascending hash codes; a hit only means an equal hashCode, so a
      // different string with the same hash also matches.
      int hash = key.hashCode();
      while (first <= last) {
         int mid = (first + last)/2;
         int midHash = keys[mid];

         if (midHash == hash) {
            return mid;
         }
         else if (midHash < hash) {
            first = mid + 1;
         }
         else {
            last = mid - 1;
         }
      }
      return -1;
   }

   public static String getFileExtension(String url) {
      if (url == null) return null;
      String enc_uri = null;
      if ( url.startsWith("http://") ||
           url.startsWith("HTTP://") )   // strip off "http://"
         enc_uri = url.substring(7);
      else enc_uri = url;

      // Strip out query string if any first.
      int q = enc_uri.lastIndexOf('?');
      if ( q != -1 )
         enc_uri = enc_uri.substring(0, q);

      int i = enc_uri.lastIndexOf('.');
      int j = enc_uri.lastIndexOf('/');

      if ( i == -1 || j == -1 ) return null;

      if ( i > j ) {

         // The extension includes the dot and drops any fragment.
         String suffix = enc_uri.substring(i);
         // The '#' test uses k > 0, since the suffix always starts with '.'.
         int k = suffix.lastIndexOf('#');
         if(k > 0)
            suffix = suffix.substring(0, k);
         return suffix;
      } else   
         return null;
   }

   /** UTF-8 Only. */
   public static String urlDecode(String s) {
    
      // if no encoded characters in string then return
    
      if (s.indexOf('%') < 0 && s.indexOf('+') < 0) return s;

      // Literal non-ASCII text is escaped first, as its UTF-8 bytes.
      s = urlEncode(s, false);
      // After urlEncode every char is ASCII (spaces now '+'), so one byte per char fits and (byte)
      // ci loses nothing.
      int length = s.length();
      byte[] utf8 = new byte[length];
      int bpos = 0;
    
      for (int i=0; i < length; ) {
         char ci = s.charAt(i);
         // A '%' with fewer than two characters after it is copied as a literal byte.
         if ( ci == '%' && i < length - 2 ) {
            String bStr = s.substring(i+1, i+3);
            try {
               int bi = Integer.parseInt(bStr, 16);
               utf8[bpos++] = (byte)bi;
               i = i + 3;
            } catch (Throwable t) {
               utf8[bpos++] = '?';// invalid escape, emit '?' and skip the '%'
               i++;
            }
         } else if ( ci == '+' ) {
            utf8[bpos++] = ' ';
            i++;
         } else {
            utf8[bpos++] = (byte)ci;
            i++;
         }
      }

      try {
         // Malformed UTF-8 sequences are replaced by the decoder's replacement character rather
         // than throwing.
         return new String(utf8, 0, bpos, "UTF-8");
      } catch (Throwable th) {
         return "";
      }
   }
}
