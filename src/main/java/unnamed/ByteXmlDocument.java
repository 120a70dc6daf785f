/*
 * Stores an XML tree as one flat byte array of node records and answers navigation, attribute and
 * xpath-like queries against it by byte offset. Each record begins with its total size as an int,
 * keeps its attribute count at byte 16 and a length-prefixed name at byte 17, then key/value
 * attribute pairs; encode also repeats the size in the last four bytes. The static helpers work on
 * any such array. invokeMethod exposes them to scripts against this document's data field and
 * resolves tree links through BinaryTreeUtil. Results are record offsets, with -1 or an empty
 * array meaning no match.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public final class ByteXmlDocument implements ScriptObject {
	/**
	 * Record buffer that every navigation and query branch of invokeMethod reads; the parsing
	 * constructor passes this object to XmlParser.
	 */
	public byte[] data;
	public byte[] styleSheet;

	/**
	 * Private, so a document built from a string comes only from the script method new called with
	 * one argument.
	 */
	private ByteXmlDocument(String source) {
		XmlParser parser= new XmlParser(this, false);
		parser.parse(source.toCharArray(), 0, source.length());
		parser.finish();
	}

	public ByteXmlDocument() {}

	/**
	 * Walks records in storage order, stepping by each record's size, and returns the first record
	 * after pos whose name matches; the record at pos is never returned because nc is still 0
	 * there. A size of zero or less, or reaching the last four bytes, ends the walk with -1.
	 * Example: records of sizes 23 and 30 at offsets 0 and 23, searched from 0 for the second
	 * one's name, check offset 23 and return 23.
	 */
	public final static int findSibling(byte[] data, int pos, final String name, final boolean caseInsensitive, final int nodeCount) {
		String name_str= caseInsensitive? name.toLowerCase(): name;
		int name_length= name_str.length();
		int dataLength = data.length - 4;
		int nc=0, cc= 0;
		while(pos < dataLength && (cc= BinaryCodec.readInt(data, pos))>0) {
			// Comparing the stored length byte first avoids building a string for names that
			// cannot match.
			if((data[17+pos]&0xFF)==name_length && nc>0) {
				String kname= BinaryCodec.readLengthPrefixedString(data, 17+pos);
				if(caseInsensitive) kname= kname.toLowerCase();
				if(name_str.equals(kname)) return pos;
			}
			nc++; pos+= cc;
		}
		return -1;
	}

	/**
	 * Searches the attributes of the record at pos, not later records, and returns the offset just
	 * past the matching key, where that attribute's value length int starts, or -1. Example: a key
	 * "id" whose length byte sits at 30 gives 33.
	 */
	public final static int findChild(byte[] data, int pos, String name, boolean caseInsensitive) {
		int nameLength= name.length();
		if(caseInsensitive) name= name.toLowerCase();
		int len= data.length;
		// A size of zero or less marks no record, so there is nothing to search.
		if(BinaryCodec.readInt(data, pos)<=0) return -1;
		pos+= 16;
		int attrs= data[pos]&0xFF;
		pos++;
		pos+= (data[pos]&0xFF)+1; //skip name
		for(int attr= 0; pos<len && attr<attrs; attr++) {
			int keyLength= data[pos]&0xFF;
			if(nameLength==keyLength) {
				String key= BinaryCodec.readLengthPrefixedString(data, pos);
				if(caseInsensitive) key=key.toLowerCase();
				if(key.equals(name)) return pos+(keyLength+1);
			}
			// Each value is a four-byte length followed by its bytes, so the next key starts at
			// valuePos+4 plus that length.
			int valuePos= pos+(keyLength+1);
			pos= valuePos+4+BinaryCodec.readLength(data, valuePos);
		}
		return -1;
	}

	/**
	 * Null when the key is absent; otherwise readString reads the value starting at its length
	 * int.
	 */
	public final static String getChildValue(final byte[] data, final int offset, final String key, boolean caseInsensitive) {
		int ref;
		if ((ref= findChild(data, offset, key, caseInsensitive)) >= 0) {
			return BinaryCodec.readString(data, ref);
		}
		return null;
	}

	/**
	 * Follows the link BinaryTreeUtil reads through field offset 4 and returns that record's
	 * attribute with the empty key, or null when the link is not positive.
	 */
	public final static String getText(byte[] data, int ref) {
		if((ref= BinaryTreeUtil.getNextOffset(data, ref, 4))>0) return getChildValue(data, ref, "", false);
		else return null;
	}

	public final static int getChildInt(byte[] data, int ref, String location, boolean caseInsensitive, int defaultValue) {
		int rc;
		try {
			String val;
			// A missing key, or a value such as "12a" that makes parseInt throw, both yield
			// defaultValue.
			if (null != (val= getChildValue(data, ref, location, caseInsensitive))) rc= Integer.parseInt(val);
			else rc= defaultValue;
		} catch(Exception e) { rc= defaultValue; }
		return rc;
	}

	/**
	 * Compares each stored name byte with a character, so a character above 255 can never match; a
	 * differing length byte fails at once.
	 */
	public final static boolean nameEquals(byte[] data, int offset, String name) {
		int length= name.length(), ofs= 17+offset;
		if(length != (data[ofs]&0xFF)) return false;
		for(int i= 0; i<length; i++) {
			ofs++;
			if(name.charAt(i)!=(data[ofs]&0xFF)) return false;
		}
		return true;
	}

	/**
	 * Returns the node name, or null for an offset outside the array or a record of size 0; with
	 * attrStore given it also fills attrStore[0] with keys and attrStore[1] with values in stored
	 * order.
	 */
	public final static String readNode(final byte[] data, int offset, final String[][] attrStore) {
		if(offset<0 || offset>=data.length-4) return null;
		int ch= BinaryCodec.readInt(data, offset);
		if(ch == 0) return null;
		offset+=16;
		int attrs= data[offset]&0xFF;
		offset++;
		String root= BinaryCodec.readLengthPrefixedString(data, offset);
		if(attrStore==null) return root;
		// The name takes one length byte plus one byte per character.
		offset+= root.length()+1;

		String[] keys= new String[attrs];
		String[] values= new String[attrs];
		for(int i= 0; i<attrs; i++) {
			keys[i]= BinaryCodec.readLengthPrefixedString(data,offset);
			offset+= 1+keys[i].length();
			values[i]= BinaryCodec.readString(data,offset);
			offset+= 4+BinaryCodec.readLength(data, offset);
		}
		attrStore[0]= keys;
		attrStore[1]= values;
		return root;
	}

	/**
	 * Size is 17 header bytes, 4 trailing size bytes, the name's length byte and characters, and
	 * per attribute the key's length byte and characters, a four-byte length and two bytes per
	 * value character. Example: name "a" with "id"="7" gives 21+2+3+4+2 = 32.
	 */
	private static final int computeSize(final String root_name, final String[][] attrMap) {
		int rc= 21+(root_name.length()+1);
		if(attrMap!=null) {
			final String[] attrKey= attrMap[0];
			final String[] attrVal= attrMap[1];
			final int n= attrKey.length;
			for(int i=0; i<n; i++) rc+= ((attrKey[i].length()+1)+4+(attrVal[i].length()<<1));
		}
		return rc;
	}

	/**
	 * Builds a standalone record laid out as computeSize counts; bytes 4 to 15 stay zero, and with
	 * a null attrStore the attribute count at byte 16 stays zero too.
	 */
	public final static byte[] encode(String root_name, String[][] attrStore) {
		int size= computeSize(root_name, attrStore);
		byte[] rc= new byte[size];
		if(size <= rc.length) {
			int offset= 0;
			BinaryCodec.putInt(rc, offset, size);
			BinaryCodec.putInt(rc, offset+size-4, size);
			BinaryCodec.putLengthPrefixedString(rc, 17+offset, root_name);
			if(null != attrStore) {
				String[] attrKeys= attrStore[0];
				String[] attrValues= attrStore[1];
				final int n= attrKeys.length;
				BinaryCodec.putByte(rc, 16+offset, n);
				// Attributes begin right after the 17 header bytes, the name's length byte and its
				// characters.
				offset+= 17+root_name.length()+1;
				for(int i=0; i<n; i++) {
					String key= attrKeys[i];
					String value= attrValues[i];
					BinaryCodec.putLengthPrefixedString(rc, offset, key);
					int ofs= offset + (key.length() + 1);
					int len0= value.length();
					// value: byte length with the high bit set, then two bytes per char, high byte first
					BinaryCodec.putInt(rc, ofs, len0<<1 | 0x80000000);
					int pos= ofs+4;
					for(int jpos=0; jpos<len0; jpos++) {
						char tc= value.charAt(jpos);
						rc[pos++]= (byte)(0xFF & tc>>8);
						rc[pos++]= (byte)(0xFF & tc);
					}
					// Advances past the key, the four-byte length and two bytes per value
					// character.
					offset= ofs + ((len0<<1)+4);
				}
			}
		}
		return rc;
	}

	/**
	 * Dispatches a script call by method name, reading arguments from args starting at target; an
	 * unknown name returns null. The navigation branches pass 4 or 8 as the field offset
	 * BinaryTreeUtil follows.
	 */
	public final TypedValue invokeMethod(final String method, final TypedValue[] args, int target, int nArgs, final ExecutionState state)
	{
		if(method.equals("new")) {
			ByteXmlDocument document;
			// One argument parses that string into a new document; any other count gives an empty
			// document with no data.
			if(nArgs==1)
				document= new ByteXmlDocument(args[target].stringValue);
			else
				document= new ByteXmlDocument();
			return new TypedValue(document);
		}
		else if(method.equals("hashCode")) {
			return new TypedValue(hashCode());
		} else if(method.equals("right")) {
			return new TypedValue(BinaryTreeUtil.findSibling(this.data, args[target].intValue, 8, 4));
		} else if(method.equals("father")) {
			return new TypedValue(BinaryTreeUtil.getPreviousOffset(this.data, args[target].intValue, 8));
		} else if(method.equals("child")) {
			return new TypedValue(BinaryTreeUtil.getNextOffset(this.data, args[target].intValue, 4));
		} else if(method.equals("left")) {
			return new TypedValue(BinaryTreeUtil.findPreviousSibling(this.data, args[target].intValue, 8));
		} else if(method.equals("nodeAttribute")) {
			TypedValue rc;
			// A nonzero third argument selects case-insensitive key matching; a missing attribute
			// yields an empty string, not null.
			boolean caseInsensitive= (args[target+2].intValue!=0);
			String value;
			if(null == (value= getChildValue(this.data, args[target].intValue, args[target+1].stringValue, caseInsensitive))) {
				rc= new TypedValue("");
			} else {
				rc= new TypedValue(value);
			}
			return rc;
		} else if(method.equals("nodeName")) {
			return new TypedValue(readNode(this.data, args[target].intValue, null));
		} else if(method.equals("xpathSelect")) { //xpathSelect([offset,] xpath)
			TypedValue args0= args[target];
			int offset_r;
			String xpath;
			// One argument is the xpath searched from offset 0, two are offset then xpath, and any
			// other count returns -1.
			switch(nArgs) {
				case 1:
					xpath= args0.stringValue;
					return new TypedValue(xpathSelectFirst(this.data, 0, xpath));
				case 2:
					offset_r= args0.intValue;
					TypedValue args1= args[target+1];
					xpath= args1.stringValue;
					break;
				default:
					return new TypedValue(-1);
			}
			return new TypedValue(xpathSelectFirst(this.data, offset_r, xpath));
		} else if(method.equals("xpathSelectAll")) {
			ScriptArray array= new ScriptArray(state.root);
			int offset_r= (args[target]).intValue;
			String xpath=(args[target+1]).stringValue;
			int[] r;
			// With no matches the array is returned without items.
			if((r= xpathSelectIndices(this.data, offset_r, xpath)).length!=0) {
				TypedValue[] additions= new TypedValue[r.length];
				for(int i1=0; i1<r.length; i1++) additions[i1]= new TypedValue(r[i1]);
				array.setItems(additions);
			}
			return new TypedValue(array);
		} else if(method.equals("xpathQueryString")) {
			return new TypedValue(xpathSelectText(this.data, args[target].intValue, args[target+1].stringValue, args[target+2].stringValue));
		} else if(method.equals("xpathQueryInt")) {
			return new TypedValue(xpathSelectInt(this.data, args[target].intValue, args[target+1].stringValue, args[target+2].stringValue, args[target+3].intValue));
		} else {
			return null;
		}
	}

	/**
	 * Ignores member and e; it only tags value with this object and returns it.
	 */
	public final TypedValue getOrSetMember(final String member, final int e, final TypedValue value)
	{
		value.setToken(this);
		return value;
	}

	static final public int[] xpathSelectIndices(byte[] data, int offset_r0, String xpath) {
		int size= BinaryTreeUtil.getSubtreeSize(data, offset_r0, 4);
		if(offset_r0<0 || size <= 0) return new int[0];
		// OR
		if(0<xpath.indexOf('|')) {
			String[] xpath0= UrlUtils.split(xpath, 0, xpath.length(),'|');
			int[][] rss= new int[xpath0.length][];
			for(int k=0; k<rss.length; k++) rss[k]= xpathSelectIndices(data, offset_r0, xpath0[k]);
			int rfl=0; for(int k=0; k<rss.length; k++) rfl+= rss[k].length;
			int[] modrs= new int[rfl]; 
			for(int k=0, i=0; k<rss.length; k++ ) {
				int[] rs= rss[k];
				System.arraycopy(rs,0,modrs,i,rs.length); i+= rs.length;
			}
			return modrs;
		}
		boolean parent;
		String[] parts; final int n;

		// Both forms only set where splitting starts; later matching is identical, and any other
		// start yields no result.
		if(xpath.length()>2 && xpath.charAt(0)=='/' && xpath.charAt(1)=='/') {
			parent=true;
		} else if(xpath.length()>1 && xpath.charAt(0)=='/') {
			parent=false;
		} else return new int[0];
		if(parent) parts= UrlUtils.split(xpath,2,xpath.length()-2,'/');
		else parts= UrlUtils.split(xpath,1,xpath.length()-1,'/');
		n= parts.length;
		if(n==0) return new int[0];
		String leaf; leaf= parts[n-1];
		String filter= null;
		int i0= leaf.indexOf('[');
		// The leaf's predicate is stripped so the scan compares plain names; the loop below checks
		// it again.
		if (i0 > 0) {
			filter= leaf.substring(i0+1,leaf.indexOf(']'));
			leaf=leaf.substring(0,i0);
		}
		int rtop= offset_r0 + size;
		ByteArrayOutputStream baos= new ByteArrayOutputStream(30);
		try {
			// Each candidate is buffered as a four-byte int; the start record counts only if its
			// own name equals the leaf, and the scan stops past rtop or on any exception, keeping
			// what it found.
			int candidate_r0= offset_r0;
			if(leaf.equals(readNode(data, candidate_r0, null))) BinaryCodec.writeInt(baos, candidate_r0);
			while((candidate_r0= findSibling(data, candidate_r0, leaf, false, 0))>=0 && candidate_r0 < rtop) BinaryCodec.writeInt(baos, candidate_r0);
		} catch(Throwable t) {
			// keep the candidates collected so far
		} finally { try{ baos.close(); } catch(Exception e) {} }
		final byte[] rc= baos.toByteArray();
		final int cl;
		// k0 counts survivors; each rejection decrements it, so it sizes the result array.
		int k0= cl= rc.length/4;
		for(int k=0; k< cl; k++ ) {
			int candidate_r= BinaryCodec.readInt(rc, k<<2);
			int ch0;
			// Steps run from last to first; step i is checked on the ancestor n-1-i levels above
			// the candidate.
			for(int i=n-1; i>=0; i--) {
				String key= parts[i];
				String filter1= null;
				i0= key.indexOf('[');
				if(i0 > 0) {
					filter1= key.substring(i0+1, key.indexOf(']'));
					key= key.substring(0,i0);
				}
				ch0= candidate_r;
				for(int i1= 0, i2= n-1-i; i1<i2; i1++) {
					if((ch0= BinaryTreeUtil.getPreviousOffset(data, ch0, 8))<0) break;
				}
				// The last step needs no name check because the scan already matched it.
				if(n-1-i>0) {
					if(ch0<0 || !key.equals(BinaryCodec.readLengthPrefixedString(data, ch0+17))) {
						// 65535 marks a rejected candidate in place, and the copy loop below skips
						// it.
						BinaryCodec.putInt(rc,k<<2,65535);
						k0--;
						break;
					}
				}
				if(filter1!=null) {
					int im= filter1.indexOf('=');
					//e.g. "[@a]": key="a", value==null
					String filterKey= (im>0)?filter1.substring(1, im):filter1.substring(1), filterValue= null;
					// A value starting with a quote loses its first and last characters, so
					// [@id='2'] and [@id=2] both compare with 2.
					if(im>0 && (filterValue= filter1.substring(im+1)).charAt(0)=='\'') filterValue=filterValue.substring(1,filterValue.length()-1);
					int attrValueO= findChild(data, ch0, filterKey, false);
					// Rejects when the attribute is absent, or when a value is given and differs.
					if(0>attrValueO || (null!=filterValue && !filterValue.equals(BinaryCodec.readString(data, attrValueO)))) {
						BinaryCodec.putInt(rc,k<<2,65535);
						k0--;
						break;
					}
				}
			}
		}
		int[] rs= new int[k0]; int j=0;
		for(int k=0; k<cl; k++) {
			int candidate_r= BinaryCodec.readInt(rc,k<<2);
			if(0xFFFF==candidate_r) continue;
			rs[j++]= candidate_r;
		}
		return rs;
	}

	/**
	 * -1 when nothing matches, else the first offset in storage order.
	 */
	final static public int xpathSelectFirst(byte[] data, int offset_r, String xpath) {
		final int[] rs;
		if((rs= xpathSelectIndices(data, offset_r, xpath)).length==0) return -1;
		return rs[0];
	}

	/**
	 * Value of attribute children_name on the first match; null when nothing matches or that
	 * attribute is absent.
	 */
	final static public String xpathSelectText(byte[] data, int offset_r, String xpath, String children_name) {
		final int[] rs;
		if((rs= xpathSelectIndices(data, offset_r, xpath)).length==0) return null;
		return getChildValue(data,rs[0],children_name,false);
	}

	/**
	 * defaultValue when nothing matches, the attribute is absent or it does not parse.
	 */
	final static public int xpathSelectInt(byte[] data, int offset_r, String xpath, String children_name, int defaultValue) {
		final int[] rs;
		if((rs= xpathSelectIndices(data, offset_r, xpath)).length==0) return defaultValue;
		return getChildInt(data,rs[0],children_name,false,defaultValue);
	}

	/**
	 * offset is not used; xpath is always searched from offset 0. Attributes of the first
	 * match are returned; a repeated key keeps its last value.
	 */
	final static public Hashtable readAttributes(final byte[] data,final int offset, final String xpath) {
		Hashtable attributes= new Hashtable();
		int[] r;
		// readNode fills kvs from the first match; no match leaves the table empty.
		if((r= xpathSelectIndices(data, 0, xpath)).length>0) {
			String[][] kvs=new String[2][];
			readNode(data, r[0], kvs);
			String[] keys= kvs[0];
			String[] values= kvs[1];
			for(int i=0; i<keys.length; i++) attributes.put(keys[i],values[i]);
		}
		return attributes;
	}
}
