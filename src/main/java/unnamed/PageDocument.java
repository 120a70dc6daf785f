/*
 * Holds one loaded page: a binary DOM built by XmlParser from streamed HTTP data, a binary layout
 * in nodes, document variables in attributes, and an optional compiled script. handleStatus and
 * handleData receive transaction callbacks for the page itself, its external style sheet and its
 * images. They feed the parser under lock, then queue layout events into a small ring buffer that
 * drainEvents hands to LayoutEngine one at a time. A second ring buffer of dispatch records
 * (script events, card timers, meta refresh, link and login helpers) is filled mainly by
 * collectForms and handed out by pollDispatch in the int[3] form that handleEvent takes;
 * handleEvent re-queues entries whose due time has not come. Moves within a document keep an
 * eight-entry history of url, focus and scroll strings, and static helpers search the layout for
 * focus neighbours, text and variables.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageDocument implements DownloadListener, ScriptObject
{
	/**
	 * Bit set for the page: 0x8000 once a base url or a body or card element is known, 0x800000
	 * when the url was handed to callback.loadUrl instead of being parsed (see isFinished),
	 * 0x8000000 suppresses loading messages for images, 0x10000000 is set by invalidateCache, and
	 * 0x20000000, 0x40000000 and 0x80000000, when set, keep the load steps from running
	 * compileScripts, loadImages and loadStyleSheets.
	 */
	public int flags = 0;
	/**
	 * Monitor held while the DOM bytes or layout are parsed, read or changed; drainEvents takes it
	 * around each layout call, so parsing in handleData and layout never run at the same time.
	 */
	final Object lock = new Object();
	/**
	 * Passed back to callback.loadDocument when a meta refresh fires.
	 */
	public int loadId;
	public String url;
	/**
	 * Href of the first base element, found by findBaseHref; when set it replaces url as the base
	 * for resolving links, style sheets and images.
	 */
	public String baseUrl;
	/**
	 * Taken from the response headers at status 16; charset is upper-cased there, and when absent
	 * handleData detects it from the bytes (outside XML mode) or falls back to UTF-8.
	 */
	private String contentType, charset;	
	/**
	 * Replaced by a fresh document at status 16, and may be swapped by a script through the
	 * document member in getOrSetMember.
	 */
	public ByteXmlDocument dom;
	/**
	 * Null when the page has no script text; handleEvent checks this before invoking anything.
	 */
	public ScriptVm script; 
	private ActinScreen callback;
	/**
	 * Up to eight saved states, each "url\nfocusedNode\npageOffsetX\npageOffsetY"; historyPos is
	 * the next free slot while moving forward and the index of the restored entry after going
	 * back.
	 */
	private int historyPos = 0;
	private String[] history;
	
	/* Ring buffer of 32 entries, 5 bytes each: event id (byte) and node offset (int) */
	private byte[] eventQueue = new byte[160]; 
	/**
	 * eventHead is the oldest unread slot and eventTail the next slot to write; equal indexes mean
	 * empty, so at most 31 of the 32 slots hold events at once.
	 */
	private int eventHead,eventTail;
	/**
	 * Reused record that carries one event into LayoutEngine.layoutElements; created lazily by
	 * drainEvents and dropped when the main page transaction ends.
	 */
	private NodeRecord eventPump;
	/**
	 * Visual layout of the page.
	 */
	public byte[] nodes;
	/**
	 * Target width used when the image proxy size is chosen and imagewidth is auto.
	 */
	public int viewWidth;
	/**
	 * Currently focused element.
	 */
	public int focusedNode = -1;
	/**
	 * Scroll position saved into and restored from history; extractText mode 2 compares
	 * pageOffsetX with record tops.
	 */
	public int pageOffsetX, pageOffsetY;
	
	/**
	 * Handler attributes that compileScripts turns into script functions; eventName(int) knows
	 * more names, and a handler absent from this list gets no compiled function.
	 */
	private static String[] eventNames = {
		"onchange","onclick","onfocus","onload","onkeydown","onkeypress",
		"onkeyup","onselect","onunload"    	
	};
	
	/** 
	 * [0] = &lt;menu>,
	 * [1] = hbox@id=top, 
	 * [2] = hbox@id=bottom_idle, 
	 * [3] = hbox@id=bottom_busy
	 * [4] = box@id=popup
	 */
	public int[] chromeNodes;
	/* Ring buffer of 32 entries, 12 bytes each: event, node offset, data */
	private byte[] dispatchQueue = new byte[384];
	/**
	 * Same index rule as eventHead and eventTail: equal means empty, and a full queue drops its
	 * oldest record before writing.
	 */
	private volatile int dispatchHead, dispatchTail;
	/**
	 * Checked in order by usernameFieldIndex, so an earlier hint wins; one-character entries must
	 * equal the whole field name, longer ones may appear anywhere in it.
	 */
	private static String[] usernameHints = {
		"appellation","mobile","name","user","usr","num","acc","qq","id","u"};
	/**
	 * Same matching rule as usernameHints, used by passwordFieldIndex.
	 */
	private static String[] passwordHints = {"pass","pwd","ps","p"};
	
	/**
	 * Document variables and loading state.
	 */
	public final Hashtable attributes = new Hashtable();
	/**
	 * Character rows used by isNextPageText for text with characters at or above U+0100: the text
	 * needs a character of row 0 followed directly by one of row 1.
	 */
	private static final char[][] nextPageWords = {
		{0x4e0b,0x540e,'>'},
		{0x4e00,0x9875,0x7ae0,0x6761,0x8282,'>'}};
	
	/**
	 * Texts that reject a wide-character match in isNextPageText even when the row test passes.
	 */
	private static final String[] excludedWords = {
		"m1Следующий",
		"m2Следующий шаг"};
	
	/**
	 * Substrings that make a plain text of at most 15 characters count as a next-page link.
	 */
	private static final String[] nextWords = {"next","Next","NEXT"};
	
	/**
	 * The callback receives redraw requests, loads, cache access and settings; most methods
	 * dereference it.
	 */
	public PageDocument(ActinScreen callback) {
		this.callback = callback;
	}
	
	public PageDocument() {}
	
	/**
	 * Parses a complete document held in memory, unlike the streamed path through handleStatus and
	 * handleData. Bindings come first, then compileScripts sets the scripted bit 8 that
	 * findEventNode relies on, styles are set up, and layout event 1 is queued and drained on the
	 * calling thread.
	 */
	public final void loadDocument( char[] f) {
		dom = new ByteXmlDocument();
		XmlParser parse = new XmlParser( dom, true );
		parse.parse( f, 0, f.length );
		parse.finish();
		loadVarBindings();
		compileScripts();			
		loadStyleSheets();
		queueEvent( 1 , 0 );			
		drainEvents();
	}
	
	/**
	 * Moves to an anchor or card in the same document and pushes the state from before the move
	 * onto the history. A negative domOffset does nothing; any other node name still pushes
	 * history but leaves url unchanged.
	 */
	public final void navigateToAnchor( String id, int domOffset) {
		if( domOffset < 0)
			return;
		// Snapshot taken before url or focus change, in the four-line form navigateHistory splits.
		StringBuffer temp = new StringBuffer( url );
		temp.append( '\n' ).append( focusedNode );
		temp.append( '\n' ).append( pageOffsetX );
		temp.append( '\n' ).append( pageOffsetY );		
		String hst = temp.toString();
		String nodeName = ByteXmlDocument.readNode(dom.data,domOffset,null),u2;
		if((u2 = extractFragment( url )) != null ) {
			StringBuffer buf = new StringBuffer( url );
			String oldId = new StringBuffer().append('#').append(u2).toString();
			int offset = url.indexOf( oldId );
			int oldLength = u2.length();
			buf.delete( offset + 1, offset + 1 + oldLength );
			buf.insert( offset + 1, id );
			u2 = buf.toString();
		}
		else {
			int iq = url.indexOf('?');
			int isl = url.lastIndexOf('/');
			if( iq < 0) {
				u2 = new StringBuffer(url).append( '#').append(id).toString();
			}
			else if( isl < iq ) {
				// The fragment goes before the query
				StringBuffer buf = new StringBuffer( url );
				String fr = new StringBuffer().append('#').append(id).toString();
				buf.insert( iq,fr);
				u2 = buf.toString(); 
			}
			else {
				u2 = new StringBuffer(url).append( '#').append(id).toString();
			}
		}
		if("a".equals(nodeName)) {
			// For an a element the new url is kept only when its layout record exists. The
			// progress code carries the record top as a percentage of getTimerValue in the high 16
			// bits and 9 in the low bits: top 300 with value 1200 gives (25 << 16) | 9; a value of
			// 0 gives percent 0.
			int node = LayoutEngine.findElementByOffset(nodes,getCurrentNode(),domOffset);			
			if( node < 0)
				return;
			url = u2;
			int timer = getTimerValue();
			int yOffset = BinaryCodec.readInt(nodes,node+26);
			int percent = timer == 0 ? 0 : (yOffset*100)/timer;
			int progress = (percent << 16) | 9;
			callback.dirty = false;
			callback.update(this,progress);			
		}
		else if("card".equals( nodeName ) ) {
			this.url = u2;
			// The new card takes its own first focus when ready
			focusedNode = -1;
			// Only form values are re-read here; the false path of collectForms would also queue
			// next-page discovery.
			collectForms( true );
			callback.dirty = false;
			callback.update(this,9);
		}		
		// History is allocated on first use. When all eight slots are used the oldest entry is
		// shifted out, and every slot after the new entry is cleared, so a new move drops the
		// forward history.
		if( history == null ) {
			history = new String[8];
		}
		if( historyPos >= 8 ) {
			for( int i=0; i < 7; i++ ) {
				history[i] = history[i+1];
			}
			historyPos = 7;
		}
		history[historyPos++] = hst;
		for( int i=historyPos; i < 8; i++ ) {
			history[i] = null;
		}		
	}
	
	/**
	 * Selects the first a element with that name for HTML or the card with that id for WML,
	 * searching from the DOM root; -1 for other roots, an empty or null id, or no document.
	 */
	public final int findAnchor( String id )
	{
		if( dom == null || dom.data == null ) {
			return -1;
		}
		if( id == null || id.length() == 0 ) {
			return -1;			
		}
		String root = ByteXmlDocument.readNode(dom.data,0,null);
		if( "html".equals(root) ) {
			StringBuffer p = new StringBuffer("//a[@name='");
			p.append( id ).append( "']" );
			return ByteXmlDocument.xpathSelectFirst(dom.data,0,p.toString());
		}
		if( "wml".equals(root) ) {
			StringBuffer p = new StringBuffer("//card[@id='");
			p.append( id ).append( "']" );
			return ByteXmlDocument.xpathSelectFirst(dom.data,0,p.toString());
		}
		return -1;
	}	
	
	/**
	 * @param direction 1 = back, 2 = forward
	 */
	public final boolean canNavigate( int direction )
	{
		if( history == null ) {
			return false;
		} 
		// Back needs historyPos of at least 1; forward needs a saved entry in the slot after
		// historyPos, which navigateHistory writes the first time it goes back from the newest
		// entry. Any other direction gives false.
		switch( direction ) {
			case 1 : {
				if( historyPos - 1 < 0 ) {
					return false;
				}
				return true;
			}
			case 2 : {
				if( historyPos + 1 < 0 || historyPos + 1  >= 8) {
					return false;
				} else if( history[ historyPos + 1 ] != null ) {						
					return true;
				}
				return false;					
			}
		}
		return false;
	}
	
	/**
	 * Moves through the history.
	 * 
	 * @param direction 1 = back, 2 = forward
	 */
	public final void navigateHistory( int direction )
	{
		// Restores url, focus and page offsets from the chosen entry; nothing changes when
		// canNavigate refuses the direction.
		if( !canNavigate( direction )) {
			return;
		}
		String s = null;
		if( direction == 1 ) {
			// historyPos reaches 8 after eight pushes; shifting drops slot 0, moves the rest down
			// and frees slot 7 for the current state.
			if( historyPos >= 8 ) {
				for( int i=0; i < 7 ; i++ ) {
					history[i] = history[i+1];
				}
				historyPos = 7;
				history[historyPos] = null;
			}
			// At the newest entry the current state is stored first, so forward can return to it.
			if( history[historyPos] == null ) {	
				StringBuffer temp = new StringBuffer( url );
				temp.append( '\n' ).append( focusedNode );
				temp.append( '\n' ).append( pageOffsetX );
				temp.append( '\n' ).append( pageOffsetY );				
				history[historyPos] = temp.toString();
			}
			s = history[--historyPos];
		}
		if( direction == 2 ) {
			s = history[++historyPos];
		}		
		// The entry must split into exactly four fields with three integers; otherwise url, focus
		// and offsets stay as they were.
		String[] d = UrlUtils.split( s, 0, s.length(), '\n' );
		if( d.length != 4 ) {
			return;
		}
		boolean failure = false;
		int fdx = -1, rx = -1, ry = -1;
		try {
			fdx = Integer.parseInt( d[1] );
		} catch( Throwable e ) {
			failure = true;
		}
		try {
			rx = Integer.parseInt( d[2] );
		} catch( Throwable e ) {
			failure = true;
		}
		try {
			ry = Integer.parseInt( d[3] );
		} catch( Throwable e ) {
			failure = true;
		}	
		if( !failure ) {
			url = d[0];
			focusedNode = fdx;
			pageOffsetX = rx;
			pageOffsetY = ry;			
			// The bar names the card (or page) moved to
			setAttribute("doc.title", getTitle());
		}
	}	
	
	/**
	 * Appends an (event id, offset) record, dropping the oldest one when the ring is full. With
	 * head 0 and tail 31 the head moves to 1, the record goes into slot 31 and the tail wraps to
	 * 0. The id is stored in one byte and read back by drainEvents as 0 to 255.
	 */
	public final void queueEvent( int eventId, int offset )
	{
		synchronized( eventQueue ) {
			boolean full = false;
			if( eventHead == eventTail+1 || eventHead == 0 && eventTail == (32-1) ) {
				full = true;
			}
			if( full ) {
				if( eventHead + 1 > (32-1) ) {
					eventHead = 0;
				} else {
					eventHead++;
				}
			}
			int slot = eventTail*5;
			BinaryCodec.putByte(eventQueue,slot,eventId); 
			BinaryCodec.putInt(eventQueue,slot+1,offset);
			if( eventTail + 1 > (32-1) ) {
				eventTail = 0;
			} else {
				eventTail++;
			}
		}
	}	
	
	/**
	 * Hands queued events to LayoutEngine.layoutElements one at a time on the calling thread,
	 * reusing eventPump with the event id in its offset field and the DOM offset in its length
	 * field. The queue monitor is held only while a record is taken and lock only while layout
	 * runs, so other threads can queue events meanwhile; a layout failure is printed and the loop
	 * goes on.
	 */
	public final void drainEvents()
	{
		if( eventHead == eventTail ) {
			return;
		}
		if( eventPump == null) {
			eventPump = new NodeRecord( this );
		}
		while( eventHead != eventTail ) {
			NodeRecord r = eventPump;
			synchronized( eventQueue ) {
				// Reset to -1 so a stale record is not passed on when another thread emptied the
				// queue after the outer check.
				r.length = -1;
				r.offset = -1;
				if( eventHead != eventTail ) {
					int ofs = eventHead*5;
					r.offset = eventQueue[ofs] & 255;
					r.length = BinaryCodec.readInt(eventQueue,ofs+1);
					if( eventHead + 1 > (32-1)) {
						eventHead = 0;
					} else {
						eventHead++;
					}
				}
			}
			synchronized( lock ) {
				try {
					LayoutEngine.layoutElements( eventPump );
				} catch( Throwable t ) {
					t.printStackTrace();
				}
			}
			// Gives other threads a turn between events.
			Thread.yield();
		}
	}
	
	/**
	 * Names the generated script function of a node's event handler.
	 * 
	 * @return [nodeName]_[eventName]$[hex(scriptString.hash)]
	 */
	public static final String makeHandlerName(
		String nodeName, String eventName, String scriptString)
	{
		// compileScripts and handleEvent both build the function name here from the same handler
		// text, so the names match; a body onload handler becomes "body_onload$" followed by the
		// hex hash of its text.
		StringBuffer temp = new StringBuffer();
		temp.append( nodeName ).append( '_' ).append( eventName );
		temp.append( '$' ).append( Integer.toHexString( scriptString.hashCode()));
		return temp.toString();		
	}	
	
	/**
	 * Builds one script source from the first script element's text plus a generated function per
	 * handler attribute listed in eventNames, then compiles it. Each node with such a handler gets
	 * bit 8 in its flag word at +12, which findEventNode requires. An empty source leaves script
	 * null, and a compile failure is swallowed.
	 */
	public final void compileScripts()
	{
		StringBuffer s = new StringBuffer();
		synchronized( lock ) {
			byte[] d = dom.data;
			int x, node;
			String content;
			if( (node = ByteXmlDocument.findSibling( d, 0, "script", true, 0 )) > 0
				&& (content = ByteXmlDocument.getText( d, node )) != null ) {
				s.append( content );
			}
			int length = d.length-4;
			// Walks every DOM record in order by its leading length, stopping at a non-positive
			// length or the last four bytes.
			for( x=0; x < length && (node = BinaryCodec.readInt(d,x)) > 0; x+=node ) {
				for( int j=0, width = eventNames.length; j < width; j++ ) {
					String eventName = eventNames[j];
					int handler;
					if( (handler = ByteXmlDocument.findChild(d, x, eventName, false )) > 0 ) {
						// This local flags is the node's own flag word, not this.flags.
						int flags = BinaryCodec.readInt(d,x+12);
						BinaryCodec.putInt(d,x+12,flags|8); // scripted
						String nodeName = ByteXmlDocument.readNode(d,x,null);
						String script = BinaryCodec.readString(d,handler);
						String scriptName = makeHandlerName(nodeName,eventName,script);
						s.append( "function " ).append( scriptName ).append( "() {");
						s.append( script ).append( "} ");
					}
				}
			}
		}
		String script = s.toString().trim();
		if( script.length() == 0 ) {
			this.script = null;
			return;
		}
		try {
			this.script = ScriptEnvironment.compile( script );
			// The page is exposed to scripts as window and its DOM as document, plus every object
			// the transaction supplied under doc.js.dispatchers.
			this.script.putObject( "window", this );
			this.script.putObject( "document", dom );
			Hashtable dispatchers;
			if(( dispatchers = (Hashtable) getAttribute("doc.js.dispatchers")) != null ) {
				Enumeration keys = dispatchers.keys();
				while( keys.hasMoreElements()) {
					String key = (String) keys.nextElement();					
					ScriptObject so = (ScriptObject) dispatchers.get(key);
					this.script.putObject(key,so);
				}
			}
		} catch( Throwable t ) {
			return;
		}
	}
	
	/**
	 * Reads the variable bindings and chrome nodes of a xul document.
	 */
	public final void loadVarBindings() {
		// Only a document with a xul element sets chromeNodes; any other clears it. Each element
		// in the xul subtree with a varbind attribute becomes a document variable holding its
		// value attribute, or an empty string. chromeNodes is allocated before the size check, so
		// an empty subtree leaves five zeros.
		synchronized( lock ) {
			if(dom == null || dom.data == null ) {
				return;
			}
			byte[] d = dom.data;
			int x, size;
			if((x = ByteXmlDocument.findSibling( d, 0, "xul", false, 0 )) <= 0 ) {
				this.chromeNodes = null;
				return;
			}			
			chromeNodes = new int[5];
			if((size = BinaryTreeUtil.getSubtreeSize( d, x, 4 )) <= 0 ) {
				return;
			}				
			int end = x + size;
			int len;
			for( int i = x ; i < end && (len=BinaryCodec.readInt(d,i)) > 0; i += len ) {
				String bind = ByteXmlDocument.getChildValue(d, i, "varbind", false );
				if( bind != null ) {
					String value = ByteXmlDocument.getChildValue(d, i, "value", false );
					if( value != null ) {
						this.setAttribute(bind,value);
					} else {
						this.setAttribute(bind,"");
					}
				}
			}
			chromeNodes[0] = ByteXmlDocument.xpathSelectFirst(d,x, "//menu");
			chromeNodes[1] = ByteXmlDocument.xpathSelectFirst(d,x, "//hbox[@id=top]");
			chromeNodes[2] = ByteXmlDocument.xpathSelectFirst(d,x, "//hbox[@id=bottom_idle]");
			chromeNodes[3] = ByteXmlDocument.xpathSelectFirst(d,x, "//hbox[@id=bottom_busy]");
			chromeNodes[4] = ByteXmlDocument.xpathSelectFirst(d,x, "//box[@id=popup]");		
		}
	}

	/**
	 * Appends a 12-byte (event, node offset, data) record, dropping the oldest one when full, as
	 * queueEvent does. Time-based entries carry a due time in whole seconds in data, and
	 * handleEvent re-queues them until it is reached.
	 */
	final void queueDispatch(int event, int nodeOffset, int data )
	{
		synchronized( dispatchQueue ) {
			boolean full = false;
			if( dispatchHead == dispatchTail+1 || dispatchHead == 0 && dispatchTail == (32-1)) {
				full = true;
			}
			if( full ) {
				if( dispatchHead + 1 > (32-1) ) {
					dispatchHead = 0;
				} else {
					dispatchHead++;
				}
			}
			int q;
			q = dispatchTail * 12;
			BinaryCodec.putInt(dispatchQueue, q+0, event);
			BinaryCodec.putInt(dispatchQueue, q+4, nodeOffset);
			BinaryCodec.putIntMasked(dispatchQueue, q+8, data );
			if( dispatchTail + 1 > (32-1) ) {
				dispatchTail = 0;
			} else {
				dispatchTail++;
			}
		}
	}
	
	final boolean hasDispatch()
	{
		synchronized( dispatchQueue ) {
			return dispatchHead != dispatchTail;
		}
	}
	
	/**
	 * Discards all pending dispatch records at once.
	 */
	final void syncDispatchHead()
	{
		synchronized( dispatchQueue ) {
			dispatchHead = dispatchTail;
		}
	}
	
	/**
	 * Removes the oldest dispatch record into out as {event, node offset, data}, the shape
	 * handleEvent reads; all three are -1 when the queue is empty.
	 */
	final void pollDispatch(int[] out) {
		out[0] = out[1] = out[2] = -1;
		synchronized( dispatchQueue ) {
			if( dispatchHead == dispatchTail ) {
				return;
			}
			int q = dispatchHead*12;
			out[0] = BinaryCodec.readInt(dispatchQueue, q+0);
			out[1] = BinaryCodec.readInt(dispatchQueue, q+4);
			out[2] = BinaryCodec.readIntBigEndian(dispatchQueue, q+8);
			if( dispatchHead + 1 > (32-1) ) {
				dispatchHead = 0;
			} else {
				dispatchHead++;
			}
		}
	}
	
	/**
	 * Maps dispatch ids 10 to 26 to handler attribute names; any other id gives null, which makes
	 * findEventNode find nothing.
	 */
	public static final String eventName(int id) {
		switch(id) {
			case 10 : return "onload";
			case 11 : return "onunload";
			case 12 : return "onclick";
			case 13 : return "ondbclick";
			case 14 : return "onmousedown";
			case 15 : return "onmouseup";
			case 16 : return "onmouseover";
			case 17 : return "onmouseout";
			case 18 : return "onfocus";
			case 19 : return "onblur";
			case 20 : return "onkeypress";
			case 21 : return "onkeydown";
			case 22 : return "onkeyup";
			case 23 : return "onsubmit";
			case 24 : return "onreset";
			case 25 : return "onselect";
			case 26 : return "onchange";
			default: return null;
		}		
	}
	
	/**
	 * Walks up from the given node to the first scripted node that has a
	 * handler for the event.
	 */
	final int findEventNode(int sourceNode,int eventId)
	{
		// Starts at sourceNode itself, so the source wins over its ancestors; a node needs both
		// bit 8 from compileScripts and a child named after the event. Returns -1 for a
		// non-positive source or no document.
		synchronized( lock ) {
			if( dom == null || dom.data == null || sourceNode <= 0) {
				return -1;
			}
			byte[] d = dom.data;
			for( int n = sourceNode; n > 0; n = BinaryTreeUtil.getPreviousOffset(d,n,8) ) {
				String eventName;
				if((BinaryCodec.readInt(d,n+12) & 8) == 8
					&& (eventName = eventName( eventId )) != null
					&& ByteXmlDocument.findChild(d, n, eventName, false ) > 0) {
					return n;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Runs one record from pollDispatch. For script events the result is the completed script's
	 * result validity, true when the script threw or a handler was found but no script is
	 * compiled, and false otherwise, including a suspended run; every other id acts on the page
	 * and returns false.
	 */
	public final boolean handleEvent(int[] out) {
		int msg = out[0];
		int arg0 = out[1];
		int arg1 = out[2];
		// Due times in dispatch records are compared in whole seconds since the epoch.
		int utime = (int) (System.currentTimeMillis() / 1000L);
		byte[] d = dom.data;
		events: switch( msg ) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 2002:
			{
				String scriptCode = null;
				synchronized( lock ) {
					// For 2002 the node search result is unused and the script function named run
					// is called instead.
					int s = findEventNode( arg0, msg );
					if( msg == 2002 ) {
						scriptCode = "run";
					} else if( s > 0 ) {
						String nodeName = ByteXmlDocument.readNode(d,s,null);
						String eventName = eventName( msg );
						String scriptData;
						if((scriptData = ByteXmlDocument.getChildValue(d,s,eventName,false)) != null ) {
							// The event object is published under js.event before invocation,
							// where the event member of getOrSetMember reads it.
							setAttribute("js.event",
								new EventObject(this,arg0,s,msg,arg1,arg1, null));							
							scriptCode = makeHandlerName(nodeName,eventName,scriptData);
						}						
					}
				}
				if( scriptCode != null ) {
					if( this.script != null ) {
						try {
							ExecutionState state = this.script.newContext(Integer.MAX_VALUE);
							// Off the UI thread the script runs without suspension handling: only
							// a completed run (state 2) gives a result.
							if( Thread.currentThread() != callback.uiThread ) {								
								this.script.invokeInto( scriptCode, null, state );
								if( state.runState == 2 && state.result != null ) {
									return state.result.isValid();
								}
								return false;								 
							}
							this.script.invokeInto( scriptCode, null, state );								
							switch( state.runState ) {
								case 0 :{
									// Suspended: resumed later by event 2001
									Vector v;
									// Parked states live in one Vector stored in attributes with
									// the ScriptVm as key, created on first use.
									if((v=(Vector) attributes.get(this.script)) == null) {
										v = new Vector();
										attributes.put( this.script, v );
									}
									v.addElement( state );
									queueDispatch(2001,0,0);									
									break;
								}
								case 2 :{
									TypedValue result;
									if((result = state.result) == null) {
										return false;
									}
									return result.isValid();
								}
								// Any other run state leaves the switch and returns false.
								default: break events;
							}
							return false;
						} catch( Throwable t) {
							return true;
						}
					}
					return true;
				}				
				break;
			}
			case 27: 
			case 28: {
				synchronized( lock ) {
					int q, x;
					// The event is dropped unless there is no layout, or the current layout root's
					// DOM node is arg0, or hasAncestor(d, x, arg0) holds.
					if((q = getCurrentNode()) > 0 &&
						(x=BinaryCodec.readInt(nodes,q+12)) != arg0 && 
						!BinaryTreeUtil.hasAncestor(d, x, arg0, 8 )) {
						break;
					}
					int n = -1;
					if(msg == 27) {
						n = ByteXmlDocument.findChild(d,arg0,"onenterforward",false);
					} else if(msg == 28) {						
						// A timer not yet past its due second is re-queued unchanged and polled
						// again on a later pass; 28 needs utime greater than arg1, while 30 below
						// fires when equal.
						if( utime > arg1 ) {
							n = ByteXmlDocument.findChild(d,arg0,"ontimer",false);			
						} else {
							queueDispatch(msg,arg0,arg1);						
						}
					}
					if( n > 0 ) {
						callback.runEvent(this,arg0);
					}							
					break;
				}
			}
			case 29:
			case 30: {
				synchronized( lock ) {
					int q, x;
					if((q = getCurrentNode()) > 0 &&
						(x=BinaryCodec.readInt(nodes,q+12)) != arg0 && 
						!BinaryTreeUtil.hasAncestor(d, x, arg0, 8 )) {
						break;
					} 
					boolean fire = false;
					if(msg == 29) {
						fire = true;
					} else if(msg == 30) {						
						if( utime >= arg1 ) {
							fire = true;
						} else {
							queueDispatch(msg,arg0,arg1);
						}
					}
					if( fire ) {
						// Handles each node of this walk from arg0 that is a go or refresh
						// element: go through callback.executeGo, refresh by storing the name and
						// value of its setvar nodes and redrawing once if any was set.
						for( int go = BinaryTreeUtil.getNextOffset(d,arg0,4); go > 0; go = BinaryTreeUtil.findSibling(d,go,8,4) ) {
							String goTag = ByteXmlDocument.readNode(d,go,null);
							if( "go".equals(goTag)) {
								callback.executeGo(this,go);
							} else if( "refresh".equals(goTag)) {
								int child = BinaryTreeUtil.getNextOffset(d,go,4);
								boolean doRedraw = false;
								for( ; child > 0; child = BinaryTreeUtil.findSibling(d, child, 8, 4) ) {
									if("setvar".equals(ByteXmlDocument.readNode(d,child,null))) {
										String varName = ByteXmlDocument.getChildValue(d,child,"name",false);
										String set = ByteXmlDocument.getChildValue(d,child,"value",false); 
										if( varName != null && set != null) {
											this.setAttribute(varName,set);
											doRedraw = true;
										}
									}
								}
								if( doRedraw ) {
									callback.update(this,5);
								}
							}
						}
					}							
					break;
				}
			}
			case 31: {
				synchronized( lock ) {
					callback.runEvent(this,arg0);
					break;
				}
			}
			case 32: {
				if(utime < arg1) {
					queueDispatch(msg,arg0,arg1);
					break;
				}
				// Meta refresh: content "5;URL=/next" loads "/next", the text after URL= or url=
				// found past index 0; without it the current url is reloaded. A due time still in
				// the future re-queues the record.
				String note = this.url;
				synchronized( lock ) {					
					String content = ByteXmlDocument.getChildValue(d,arg0,"content",false); 
					if( content != null ) {
						int offset = content.indexOf("URL=");						
						if( offset < 0 ) {
							offset = content.indexOf("url=");
						}
						if( offset > 0 ) {
							note = content.substring(offset+4);
						}
					}
				}
				if( note != null ) {
					callback.loadDocument(note,this.url,loadId,0,null);
				}				
				break;
			}
			case 1002:
			{
				// Next-page discovery runs only with a positive screen width and a DOM under 16384
				// bytes. The found link goes to callback.onLinkFound with its resolved href, and
				// every a element with the same href gets link state 16, followed by layout and a
				// redraw when any changed.
				if( callback.width > 0 && d.length < 16384 )
				{
					int[] referrers = collectLinkNodes(d,1);
					boolean changed = false;
					for( int i=0; i < referrers.length; i++) {
						int domoffset = referrers[i];
						String href = ByteXmlDocument.getChildValue(d,domoffset,"href",false);
						if( href != null && href.length() > 0 ) {
							String resolved = UrlUtils.resolveUrl(href, this.baseUrl != null 
								? this.baseUrl : this.url);							
							callback.onLinkFound( this, d, domoffset, resolved, 1);
							if( markLinks(href,16)) {
								changed = true;
							}
						}
					}
					if( changed) {
						drainEvents();
						callback.update(this,4);
					}
				}
				break;
			}
			case 1003: {
				// Re-runs the post-parse steps: the base url search until bit 0x8000 is set, then
				// styles, images and scripts unless their suppress bits are set.
				if((flags & 0x8000) != 32768) {
					synchronized( lock ) {
						this.baseUrl = findBaseHref(d);
						if( this.baseUrl != null ) {
							flags |= 0x8000;
						} else if( ByteXmlDocument.xpathSelectIndices(d,0,"//body|//card").length > 0 ) {
							flags |= 0x8000;
						}
					}
				}
				if((flags & 0x80000000) != Integer.MIN_VALUE) {
					loadStyleSheets();
				}
				if((flags & 0x40000000) != 1073741824) {
					loadImages();
				}
				if((flags & 0x20000000) != 536870912 ) {
					compileScripts();
				}
				break;				
			}
			case 1004: {
				// Pairs the first submittable field whose name looks like a user name with the
				// first that looks like a password, both already holding values, and asks the
				// callback for stored credentials for this host; entries 2 and 4 of its answer
				// fill the two fields.
				Vector submitInputs = (Vector) getAttribute("doc.submit.input.data");
				if( submitInputs != null && submitInputs.size() > 0) {
					String username = null, password = null;
					int c = -1, p = -1;
					for( int i=0, width=submitInputs.size(); i < width; i++) {						
						String name;
						if((name = (String) submitInputs.elementAt(i)) != null && getAttribute(name) != null ) {
							// A name matching both hint lists is taken as the user field; once
							// both are found the loop stops at the next valued name.
							if( c < 0 && (c = usernameFieldIndex(name)) > -1 ) {
								username = name;
							}
							else if( p < 0 && (p = passwordFieldIndex(name)) > -1 ) {
								password = name;
							} else if( c >=0 && p >= 0 ) {
								break;
							}
						}
					}
					if( c >= 0 && p >= 0) {
						String site = UrlUtils.getHost(url);
						String[] login;
						if((login = callback.buildSubmitData(site,username,password)) != null ) {
							setAttribute(username,login[2]);
							setAttribute(password,login[4]);
							callback.update(this,5);
						}
					}
				}
				break;
			}
			case 1005: {
				// Same pairing as 1004, but the host, both field names and their current values go
				// to callback.submitForm in that order.
				Vector submitInputs = (Vector) getAttribute("doc.submit.input.data");
				if( submitInputs != null && submitInputs.size() > 0) {
					String username = null, password = null;
					int c = -1, p = -1;
					for( int i=0, width=submitInputs.size(); i < width; i++) {						
						String name = (String) submitInputs.elementAt(i);
						if(getAttribute(name) != null ) {							
							if( c < 0 && (c = usernameFieldIndex(name)) > -1 ) {
								username = name;
							}
							else if( p < 0 && (p = passwordFieldIndex(name)) > -1 ) {
								password = name;
							} else if( c >=0 && p >= 0 ) {
								break;
							}
						}
					}
					if( c >= 0 && p >= 0) {
						String[] login = new String[] { UrlUtils.getHost(url),username,
							(String) getAttribute(username),password,
							(String) getAttribute(password)};
						callback.submitForm(login);
					}
				}
				break;
			}
			case 2001: {
				// Resume suspended scripts whose time has come
				Vector v = (Vector) attributes.get(this.script);
				if( v == null ) {
					break;
				}
				// Finished (state 2) or failed states are removed without advancing i, since
				// removal shifts the next state into slot i; 200 is the resume budget handed to
				// the script.
				int i = 0;
				while( i < v.size() ) {
					ExecutionState state;
					if((state = (ExecutionState) v.elementAt(i)).wakeTime <= utime) {
						try {
							this.script.resume(state, 200);
							switch( state.runState ) {
								case 2: {
									v.removeElement(state);
									continue;
								}
								default:
									break;
							}
						} catch( Exception e ) {
							v.removeElement(state);
							continue;
						}
					}
					i++;
				}
				// While any state stays parked, 2001 is queued again so it is checked on a later
				// pass.
				if( v.size() > 0 ) {
					queueDispatch(2001,0,0);
				}
				break;
			}
			case 3001:
				callback.onDocumentReady(this);
				break;
			default:
				break;
		}
		return false;
	}	
	
	/**
	 * Returns the index of the first hint found, so a lower index is an earlier hint: "login_user"
	 * gives 3 ("user"), "U" gives 9, and "su" gives -1 because one-letter hints need an exact
	 * match; null gives -1.
	 */
	public static int usernameFieldIndex(String name) {
		if( name == null ) {
			return -1;
		}
		for( int i=0; i < usernameHints.length; i++) {
			if( usernameHints[i].length() > 1 ) {
				if( name.toLowerCase().indexOf(usernameHints[i]) != -1 ) {
					return i;
				}
			} else if( name.toLowerCase().equals(usernameHints[i])) {
				return i;
			}
		}
		return -1;
	}	
	
	/**
	 * Same scheme over passwordHints: "user_pwd" gives 1 and "p" gives 3.
	 */
	public static int passwordFieldIndex(String name) {
		if( name == null ) {
			return -1;
		}
		for( int i=0; i < passwordHints.length; i++) {
			if( passwordHints[i].length() > 1 ) {
				if( name.toLowerCase().indexOf(passwordHints[i]) != -1 ) {
					return i;
				}
			} else if( name.toLowerCase().equals(passwordHints[i])) {
				return i;
			}
		}
		return -1;
	}	
	
	/**
	 * Mode 0 reads a property for a script, writing into and returning the given value; an unknown
	 * name returns this page as a token. Mode 1 accepts only document: a non-null DOM replaces
	 * dom, then bindings, layout and scripts are redone and the page redrawn. Every other case
	 * returns null.
	 */
	public final TypedValue getOrSetMember(String name, int mode, TypedValue value) {
		switch( mode ) {
			case 0:
				if( "focusedFrameNode".equals(name) ) {
					if( focusedNode <= 0 ) {
						value.setInt(-1);
						return value;
					}
					// focusedNode is a DOM offset; the frame node is its layout record, or -1 with
					// no focus.
					value.setInt(LayoutEngine.findElementByOffset(nodes,0,focusedNode));
					return value;
				}
				if( "focusedDomNode".equals(name) ) {
					value.setInt(focusedNode);
					return value;
				}
				if( "document".equals(name) ) {
					value.setToken(dom);
					return value;
				}
				if( "url".equals(name) ) {
					value.setString(this.url);
					return value;
				}
				if( "title".equals(name) ) {
					value.setString(getTitle());
					return value;
				}
				if( "contentType".equals(name) ) {
					if( contentType != null && contentType.trim().length() != 0 ) {
						value.setString(contentType);
						return value;
					}
					value.setString("Неизвестный формат файла");
					return value;
				}
				if( "event".equals(name) ) {
					value.setToken((EventObject) getAttribute("js.event"));
					return value;
				}
				if( "baiduScreenSize".equals(name) ) {
					value.setString(Integer.toString(callback.getScreenSize()));
					return value;
				}
				value.setToken(this);
				return value;
			case 1:
				if( "document".equals(name) ) {
					ByteXmlDocument doc;
					if((doc = (ByteXmlDocument) value.tokenValue) == null ) {
						return value;
					}
					dom = doc;
					loadVarBindings();
					queueEvent(1,0);
					drainEvents();
					compileScripts();
					callback.update(this,4);
					return value;
				}
				break;
			default:
				break;
		}
		return null;
	}
	
	/**
	 * Script-callable methods chosen by name; arguments start at args[offset], and count is only
	 * used by fire. Unknown names and methods without a value return null.
	 */
	public final TypedValue invokeMethod(String name, TypedValue[] args, int offset, int count, ExecutionState state) {
		if( "new".equals(name) ) {
			return new TypedValue(new PageDocument(callback));
		}
		if( name.equals("reflow") ) {
			// reflow redoes layout, scripts and bindings in this order, then calls update with 4.
			queueEvent(1,0);
			drainEvents();
			compileScripts();
			loadVarBindings();
			callback.update(this,4);
			return null;
		}
		if( name.equals("putVariable") ) {
			String key = args[offset].stringValue;
			// Only unset or String variables can be replaced from script, so the Vector values of
			// checkboxes and selects are left alone.
			if( getAttribute(key) == null || getAttribute(key) instanceof String ) {
				setAttribute(key, args[offset+1].stringValue);
				if( callback != null ) {
					callback.update(this,5);
				}
			}
			return null;
		}
		if( name.equals("getVariable") ) {
			String text = variableToString(args[offset].stringValue, attributes);
			return new TypedValue(text);
		}
		if( name.equals("getVariableNames") ) {
			ScriptVm vm = state.root;
			ScriptArray array = new ScriptArray(vm);
			Vector names = new Vector();
			Enumeration keys = attributes.keys();
			while( keys.hasMoreElements() ) {
				Object key;
				if((key = keys.nextElement()) instanceof String ) {
					names.addElement(key);
				}
			}
			TypedValue[] values = new TypedValue[names.size()];
			for( int i=0; i < values.length; i++ ) {
				values[i] = new TypedValue((String) names.elementAt(i));
			}
			array.setItems(values);
			return new TypedValue(array);
		}
		if( name.equals("getAbsoluteUrl") ) {
			String resolved = UrlUtils.resolveUrl(args[offset].stringValue,
				this.baseUrl != null ? this.baseUrl : this.url);
			return new TypedValue(resolved);
		}
		if( name.equals("invalidateCache") ) {
			flags |= 0x10000000;
			return null;
		}
		if( name.equals("notifyElementChanged") ) {
			// Queued as an onchange dispatch (26) for the given DOM offset.
			queueDispatch(26, args[offset].intValue, 0);
			return null;
		}
		if( name.equals("setFocus") ) {
			String id = args[offset].stringValue;
			boolean changed = false;
			if( id != null ) {
				synchronized( lock ) {
					byte[] d = dom.data;
					int root;
					// Searches the current card or body for the first element whose id attribute
					// equals the argument; focus moves, and a redraw follows, only when its layout
					// record carries 0x2000.
					int end = (root = getRootNode()) + BinaryTreeUtil.getSubtreeSize(d, root, 4);
					int target = -1;
					int len;
					for( int x = root; x < end && (len = BinaryCodec.readInt(d,x)) > 0; x += len ) {
						if( id.equals(ByteXmlDocument.getChildValue(d,x,"id",false)) ) {
							target = x;
							break;
						}
					}
					int layoutNode;
					if( target > 0 && (layoutNode = LayoutEngine.findElementByOffset(nodes,0,target)) > 0
						&& (BinaryCodec.readIntBigEndian(nodes,layoutNode+16) & 0x2000) == 8192 ) {
						changed = true;
						focusedNode = target;
					}
				}
				if( changed ) {
					callback.dirty = false;
					callback.update(this,4);
				}
				return null;
			}
			return null;
		}
		if( name.equals("setFocusOffset") ) {
			int target;
			int layoutNode;
			// Same check as setFocus, but the DOM offset is given directly and no redraw is
			// requested.
			if((target = args[offset].intValue) > 0 && (layoutNode = LayoutEngine.findElementByOffset(nodes,0,target)) > 0
				&& (BinaryCodec.readIntBigEndian(nodes,layoutNode+16) & 0x2000) == 8192 ) {
				focusedNode = target;
			}
			return null;
		}
		if( name.equals("fire") ) {
			// No argument fires the focused node, one argument fires that DOM offset; more
			// arguments do nothing.
			switch( count ) {
				case 0: {
					callback.fireEvent(this, focusedNode);
					break;
				}
				case 1: {
					callback.fireEvent(this, args[offset].intValue);
					break;
				}
				default:
					break;
			}
			return null;
		}
		if( name.equals("searchText") ) {
			String text;
			if((text = args[offset].stringValue) == null || text.trim().length() < 1 ) {
				return null;
			}
			String trimmed = text.trim();
			// Blank or null text is ignored; otherwise the trimmed text is marked in the layout
			// and update is called with 6.
			LayoutEngine.applyTextMarker(dom.data, nodes, 0, trimmed);
			callback.update(this,6);
		}
		if( name.equals("setSelectOnValue") ) {
			String selectName = args[offset].stringValue;
			String wanted = args[offset+1].stringValue;
			byte[] d;
			// The name goes into the XPath without quotes, and the int at +4 of the select must be
			// positive. Every option up to the end of the select's subtree whose value (empty when
			// absent) equals the wanted one gets bit 0x200; the others lose it.
			int select = ByteXmlDocument.xpathSelectFirst(d = dom.data, getRootNode(),
				new StringBuffer().append("//select[@name=").append(selectName).append("]").toString());
			int optionCount;
			if((optionCount = BinaryCodec.readInt(d, select+4)) > 0 ) {
				new Vector(optionCount);
				new Vector(optionCount);
				int first = ByteXmlDocument.findSibling(d, select, "option", false, 0);
				int end = select + BinaryTreeUtil.getSubtreeSize(d, select, 4);
				if( first > 0 && first < end ) {
					int option = first;
					while( option > 0 ) {
						String value;
						if((value = ByteXmlDocument.getChildValue(d, option, "value", false)) == null ) {
							value = "";
						}
						int optionFlags = BinaryCodec.readInt(d, option+12);
						if( value != null && value.equals(wanted) ) {
							BinaryCodec.putInt(d, option+12, optionFlags | 0x200);
						} else {
							BinaryCodec.putInt(d, option+12, optionFlags & ~0x200);
						}
						if((option = ByteXmlDocument.findSibling(d, option, "option", false, 0)) >= end ) {
							return null;
						}
					}
				}
			}
			return null;
		}
		if( name.equals("getSelectOnValue") ) {
			String selectName = args[offset].stringValue;
			byte[] d;
			// Returns the value of the first option with bit 0x200, else the first option's value,
			// or "NaN" when the select has no options; a missing value attribute reads as an empty
			// string.
			int select = ByteXmlDocument.xpathSelectFirst(d = dom.data, getRootNode(),
				new StringBuffer().append("//select[@name=").append(selectName).append("]").toString());
			int optionCount = BinaryCodec.readInt(d, select+4);
			String result = "NaN";
			if( optionCount > 0 ) {
				new Vector(optionCount);
				new Vector(optionCount);
				int first = ByteXmlDocument.findSibling(d, select, "option", false, 0);
				int end = select + BinaryTreeUtil.getSubtreeSize(d, select, 4);
				if( first > 0 && first < end ) {
					int option = first;
					while( option > 0 ) {
						String value;
						if((value = ByteXmlDocument.getChildValue(d, option, "value", false)) == null ) {
							value = "";
						}
						if( first == option ) {
							result = value;
						}
						if((BinaryCodec.readInt(d, option+12) & 0x200) == 512 ) {
							return new TypedValue(value);
						}
						if((option = ByteXmlDocument.findSibling(d, option, "option", false, 0)) >= end ) {
							break;
						}
					}
				}
			}
			return new TypedValue(result);
		}
		return null;
	}
	
	/**
	 * True once bit 0x800000 is set, which happens when the url is handed to callback.loadUrl
	 * instead of being parsed here.
	 */
	public final boolean isFinished() {
		if(( flags & 0x800000 ) == 8388608 ) {			
			return true;
		}
		return false;
	}

	/**
	 * Receives one chunk of a transaction. Style and image transactions only append to their
	 * buffers. For the page, bytes are buffered and the complete part is decoded and fed to the
	 * parser, followed by the base url search, styles and a layout event; without a parser the
	 * chunk itself becomes the DOM bytes.
	 */
	public final void handleData(HttpTransaction tx, byte[] data) {
		if(tx.attributes.get("doc.external.style") != null ){
			ByteArrayOutputStream os;
			if((os=(ByteArrayOutputStream)tx.responseData.get("doc.external.style.buffer")) == null) {
				return;
			}
			try { 
				os.write(data);
				return;
			} 
			catch(OutOfMemoryError e) {
				try { os.close(); } catch(Exception ee) {}
				tx.responseData.remove("doc.external.style.buffer");
				throw e;				
			}
			catch(Throwable th) {
				return;
			}
		}
		if( tx.attributes.get("doc.external.image") != null ) {
			ByteArrayOutputStream os;
			if((os=(ByteArrayOutputStream)tx.responseData.get("doc.external.image.buffer")) == null) {
				return;
			}
			try { 
				os.write(data);
				return;
			} 
			catch(OutOfMemoryError e) {
				try { os.close(); } catch(Exception ee) {}
				tx.responseData.remove("doc.external.image.buffer");
				throw e;
			}			
			catch(Throwable th) {
				return;
			}
		}		
		XmlParser xp;
		if((xp = (XmlParser) tx.responseData.get("doc.xmlparser")) != null) {
			ByteArrayOutputStream os = null;
			try {
				if((os = (ByteArrayOutputStream) tx.responseData.get("doc.buffer"))==null) {
					return;
				}	
				os.write(data);
				// The buffer is emptied after copying so it can hold just the unparsed tail.
				byte[] d = os.toByteArray();
				os.reset();			
				if( this.charset == null ) {
					// Detection looks at the bytes only outside XML mode and is done once per
					// page.
					if( !xp.xmlMode ) this.charset = XmlParser.detectCharset(d);
					if( this.charset == null ) {
						this.charset = "UTF-8";
					}
				}				
				// Only the part up to the last '>' is parsed, the rest waits for more data
				int x = 0;
				// Buffered bytes "<p>ab</p><di" give x = 9: the first nine bytes are parsed and
				// "<di" goes back into the buffer; with no '>' at all everything is kept.
				for( int len = d.length-1; len >= 0; len-- ) {
					if( d[len] == '>' ) {
						x = len+1;
						break;
					}
				}
				if( x == 0 ) {
					os.write(d);
					return;
				}
				if( x < d.length ) {
					os.write( d, x, d.length - x );
				}
				// For UTF-8, cutting after a '>' byte never splits a character, since bytes of
				// multi-byte sequences are all at or above 0x80.
				String text = new String(d,0,x,charset); 
				synchronized(lock) {
					xp.parse(text.toCharArray(),0,text.length());
				}
			} 
			catch(OutOfMemoryError e) {
				try { os.close(); } catch(Exception ee) {}
				tx.responseData.remove("doc.buffer");
				throw e;
			}
			catch(Throwable th) {
				return;
			}
		} 
		else {
			// No parser was set up at status 16 because doc.binary.dom was present, so the bytes
			// are used as they are.
			this.dom.data = data;
		}
		// The base url search repeats on each chunk until a base href or a body or card element
		// has appeared; bit 0x8000 then stops it.
		if((this.flags & 0x8000) != 32768) {
			synchronized( lock ) {
				byte[] d = dom.data;
				this.baseUrl = findBaseHref(d);
				if( this.baseUrl != null ) {
					flags |= 0x8000;
				} else if( ByteXmlDocument.xpathSelectIndices(d,0,"//body|//card").length > 0 ) {
					flags |= 0x8000;
				}
			}
		}
		if( (flags & 0x80000000) != Integer.MIN_VALUE) {
			loadStyleSheets();
		}		
		// Event 1 is queued once the parser has a root and no layout exists yet; later chunks
		// queue event 2 against the existing layout.
		if( nodes == null ) {
			if( xp != null && xp.rootOffset >= 0) {
				queueEvent(1,0);
			}
		} else {
			queueEvent(2,0);
		}
		drainEvents();
	}
	
	/**
	 * Reacts to transaction status codes. Style transactions use 16 to open a buffer and 19 to
	 * finish, image transactions go to onImageEvent under lock, and the page's own transaction
	 * handles 11, 12, 15, 16, 17 and 19, updating the loading message and ending with the
	 * post-parse steps.
	 */
	public final void handleStatus( HttpTransaction tx,int status ) {
		if( tx.attributes.get("doc.external.style") != null ) {
			switch( status ) {
				case 16: {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					tx.responseData.put( "doc.external.style.buffer",os);
					return;
				}
				case 19: {
					ByteArrayOutputStream os;
					if((os = (ByteArrayOutputStream)tx.responseData.get("doc.external.style.buffer")) != null ) {
						try { os.close(); } catch( Throwable t ) {}
						// On success with data the sheet is cached by url when absent and parsed
						// only if the document has no style sheet yet, in which case layout is
						// redone with event 1; an empty body returns without a state change, and
						// resultCode -1 sets callback state 2.
						if( tx.resultCode == 0 )
						{
							if( os != null && os.size() != 0 ) {
								byte[] d = os.toByteArray();
								if(this.callback.styleCache.indexOf(tx.url) < 0) 
								{
									callback.styleCache.put(tx.url,d);
								}							
								try {
									byte[] palette;
									if(this.dom.styleSheet == null
										&& (palette = Palette.parse(new String(d,"ISO-8859-1"))) != null) {
										dom.styleSheet = palette;
										queueEvent(1,0);
										drainEvents();
										callback.update( this, 1 );
									}
								} catch( Throwable t) {}
								callback.setState( 0 );
								break;
							}
							return;
						}
						if( tx.resultCode == -1 ) {
							callback.setState( 2 );
						}
					}
					break;
				}
				default:
					break;
			}			
			return;			
		}
		if( tx.attributes.get("doc.external.image") != null ) {
			synchronized( this.lock ) {
				onImageEvent(tx, status);
			}
			return;			
		}
		switch( status ) {
			case 11: {
				this.attributes.put("doc.loading.msg","Запрос ...");
				callback.beginLoad( tx );
				return;
			}
			case 12: {
				String location = (String) tx.responseData.get("http.location");
				// The url becomes the callback's resolved form of the redirect, recorded on the
				// transaction when it differs from the raw location; urls accepted by
				// HttpTransaction.hasBlockedExtension are marked finished and passed to
				// callback.loadUrl.
				if( location != null ) {
					this.url = callback.resolveRedirect(location);
					if( !location.equals( url )) {
						tx.attributes.put("http.location", url);
					}
				}
				this.attributes.put("doc.loading.msg","Обработка ...");
				if( HttpTransaction.hasBlockedExtension(url)) {
					flags |= 0x800000;
					callback.loadUrl(url,false);
				}
				return;
			}
			case 15: {
				this.attributes.put("doc.loading.msg","Соединение ...");
				callback.beginLoad( tx );
				return;
			}
			case 16: {
				this.attributes.put("doc.loading.msg","Загрузка...");
				callback.beginLoad( tx );
				// A fresh DOM is created for each page body; with doc.binary.dom present the
				// parser setup is skipped and handleData takes the raw bytes.
				this.dom = new ByteXmlDocument();
				if( tx.responseData.get("doc.binary.dom") != null) {
					return;
				}
				this.charset = (String)tx.responseData.get("http.content.charset");
				this.contentType = (String)tx.responseData.get("http.content.type");
				// A declared type containing none of xml, wml or html that is not compressed is
				// not parsed here: the page is marked finished and handed to callback.loadUrl.
				if( this.contentType != null
					&& this.contentType.indexOf("xml") < 0
					&& this.contentType.indexOf("wml") < 0
					&& this.contentType.indexOf("html") < 0
					&& !tx.isCompressed() ) 
				{
					this.flags |= 0x800000;
					callback.loadUrl(url,false);
					return;
				}
				if( this.charset != null ) {
					this.charset = this.charset.toUpperCase();
				}
				boolean normal = true;
				if( this.contentType != null && this.contentType.indexOf("wml") >= 0) {
					normal = false;
				}
				XmlParser parser = new XmlParser( dom, normal );				
				int sz = -1;
				try {
					sz = ((Integer)tx.responseData.get("http.content.length")).intValue();
				} catch(Exception e) {}				
				// The first DOM buffer has the declared length when it lies between 1 and 19999
				// bytes, else 2048; a missing or non-Integer length also gives 2048.
				if( sz > 0 && sz < 20000 ) {
					dom.data = new byte[sz];
				} else {
					dom.data = new byte[2048];
				}
				tx.responseData.put("doc.xmlparser",parser);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				tx.responseData.put("doc.buffer",os);
				return;
			}
			case 17: {
				boolean gzip = tx.isCompressed();
				// 30720 of 61440 bytes gives progress "50" and a message with 30 kilobytes; an
				// unknown length shows progress 100.
				if( tx.responseLength > 0 && tx.bytesReceived >= 0 ) {
					this.attributes.put("doc.loading.progress", 
						Integer.toString( (tx.bytesReceived*100)/tx.responseLength));
					this.attributes.put("doc.loading.msg", new StringBuffer(
						gzip ? "Перезагруж. [Fast]" : "Загрузка ...").append(
						tx.bytesReceived/1024).append("кб...").toString());
				} else {
					this.attributes.put("doc.loading.progress", Integer.toString(100));
					this.attributes.put("doc.loading.msg", gzip ? "Загрузка  ..." :
						"Загрузка...");					
				}
				callback.beginLoad( tx );		
				return;
			}
			case 19: {
				this.attributes.remove("doc.loading.msg");
				this.attributes.remove("doc.loading.progress");
				ByteArrayOutputStream os = (ByteArrayOutputStream) tx.responseData.get("doc.buffer");
				try { os.close(); } catch( Throwable t ) {}
				// On success the parser is finished under lock, then final layout, images,
				// scripts, bindings and form values follow and the callback gets the title and
				// url; resultCode -1 sets state 1. eventPump is released and endLoad called either
				// way.
				if( tx.resultCode == 0 )
				{
					Object scriptObjects;
					if((scriptObjects = tx.responseData.get("doc.js.dispatchers"))!=null) {
						// Stored before compileScripts runs, since it registers these objects from
						// doc.js.dispatchers.
						setAttribute("doc.js.dispatchers",scriptObjects);
					}
					XmlParser xp = (XmlParser)tx.responseData.get("doc.xmlparser");
					synchronized( this.lock ) {
						if( xp != null ) {						
							xp.finish();
						}						
					}
					byte[] d = dom != null 
						? this.dom.data : null;
					if( d != null && d.length > 0 ) {						
						if( xp != null && xp.rootOffset >= 0) {
							queueEvent(2,0);
							drainEvents();							
						}
						if(( flags & 0x40000000 ) != 1073741824 ) {
							loadImages();							
						}
						if(( flags & 0x20000000) != 536870912) {
							compileScripts();
						}	
						// Bindings are set before form defaults, and text, select and textarea
						// defaults leave existing variables alone.
						loadVarBindings();
						collectForms(false);
					}					
					callback.setState(0);
					callback.pageLoadedWithUrl(getTitle(),this.url);					
				} else if( tx.resultCode == -1 ) {
					callback.setState(1);					
				}		
				eventPump = null;
				callback.endLoad(tx);				
				return;
			}
			default:
				return;
		}
	}	
	
	/**
	 * Registers form controls from the root node onward as document variables and queues the
	 * dispatch records that make the page active: body onload, meta refresh, and WML card enter
	 * and timer events. It then queues the login fill (1004) and ready (3001) steps, plus
	 * next-page discovery (1002) unless valuesOnly; a missing root name or a WML document without
	 * cards returns before these.
	 */
	final void collectForms(boolean valuesOnly)
	{
		synchronized( lock ) {
			String root;
			ByteXmlDocument dom;
			if((root = (dom=this.dom).data != null
				? ByteXmlDocument.readNode(dom.data,0,null) : null)==null) 
			{
				return;
			}
			byte[] d = this.dom.data;
			int x = getRootNode(), n;			
			for( int length = d.length-4; x < length && (n = BinaryCodec.readInt(d,x)) > 0; x+=n) {
				if( ByteXmlDocument.nameEquals(d,x,"input")) {
					collectInput(x);
				} else if( ByteXmlDocument.nameEquals(d,x,"select")) {
					collectSelect(x);
				} else if( ByteXmlDocument.nameEquals(d,x,"textarea")) {
					byte[] data = this.dom.data;
					String s = ByteXmlDocument.getChildValue(data,x,"name",false);
					String value;
					if((value = ByteXmlDocument.getText(data,x)) == null ) {
						value = "";
					}
					// Textarea text is the initial value and never overwrites an existing
					// variable.
					if( s != null && this.getAttribute(s) == null ) {
						this.setAttribute(s,value);
					}
				}
			}
			boolean dynamic = false;
			if("html".equals(root)) {
				int body;
				if(( body = ByteXmlDocument.findSibling(d,0, "body", false, 0)) > 0
					&& ByteXmlDocument.findChild(d,body,"onload",false) > 0) {
					queueDispatch( 10, body, 0);
				}
				int head;
				if(( head = ByteXmlDocument.findSibling(d,0, "head", false, 0)) > 0) {
					int[] u = ByteXmlDocument.xpathSelectIndices(d,head,"//meta");
					for( int i=0; i < u.length; i++) {
						String equiv;
						if((equiv = ByteXmlDocument.getChildValue(d,u[i],"http-equiv",false)) != null
							&& "refresh".equals(equiv.toLowerCase())) {
							dynamic = true;
							String content = ByteXmlDocument.getChildValue(d,u[i],"content",false);
							if( content == null ) {
								continue;
							}
							// The delay is the integer before ';', or the whole content when there
							// is none: "5;url=x" gives 5 and unparsable text gives 0. The record's
							// data is the due time in seconds.
							int semi = content.indexOf(';');
							int delay = 0;
							if( semi > 0) {
								String seconds = content.substring(0,semi);
								try {
									delay = Integer.parseInt(seconds);
								} catch(Throwable e) {}
							} else {
								try {
									delay = Integer.parseInt(content);
								} catch(Throwable e) {}
							}
							queueDispatch( 32,u[i],delay + (int)(System.currentTimeMillis()/1000L));
						}
					}					
				}
			}
			else if("wml".equals(root)) {
				int first;
				if((first = ByteXmlDocument.findSibling( d, 0, "card", false, 0 )) < 0 ) {
					return;
				}
				int cardNode = first;
				String marker;
				// The card named by the url fragment is used, falling back to the first card when
				// none has that id; getRootNode applies the same rule.
				if(( marker = extractFragment( this.url )) != null ) {
					while( cardNode > 0 && !marker.equals(
						ByteXmlDocument.getChildValue(d,cardNode,"id",false)))
					{
						cardNode = ByteXmlDocument.findSibling(d,cardNode,"card",false,0);
					}
					if( cardNode < 0 ) {
						cardNode = first;
					}
				}
				if(ByteXmlDocument.findChild(d,cardNode,"onenterforward",false) > 0) {
					dynamic = true;
					queueDispatch(27,cardNode,0);
				}
				int timer = ByteXmlDocument.findSibling(d,cardNode,"timer",true,0);
				int now;
				int time = (now = (int) (System.currentTimeMillis()/1000L)) + 1;
				if( timer > 0 ) {
					// The timer value is in tenths of a second, rounded down to whole seconds with
					// at least one: 25 gives 2, 5 gives 1; without a timer element the due time is
					// one second ahead.
					int tenths = ByteXmlDocument.getChildInt(d,timer,"value",false,10);
					time = now + (tenths/10 == 0 ? 1 : tenths/10);
				}
				if(ByteXmlDocument.findChild(d,cardNode,"ontimer",false) > 0) {
					dynamic = true;
					queueDispatch(28,cardNode,time);
				}				
				int[] ns = ByteXmlDocument.xpathSelectIndices(
					d,cardNode,"//onevent[@type='onenterforward']|//onevent[@type='ontimer']");
				for( int i=0; i < ns.length; i++) {
					int onevent = ns[i];
					String type = ByteXmlDocument.getChildValue(d,onevent,"type",false);
					if("onenterforward".equals(type)) {
						dynamic = true;
						queueDispatch(29,onevent,0);								
					}
					else if("ontimer".equals(type)) {
						dynamic = true;
						queueDispatch(30,onevent,time);
					}
				}				
			}
			// A page with such events gets 100 written into the root layout record's field at +34
			// when getTimerValue is not positive.
			if( dynamic && getTimerValue() <= 0 ) {
				int q = getCurrentNode();
				BinaryCodec.putInt(this.nodes,q+34,100);				
			}
		}
		queueDispatch(1004,0,0);
		queueDispatch(3001,0,0);
		if( !valuesOnly) {
			queueDispatch(1002,0,0);			
		}
	}
	
	/**
	 * Href of the first base element in document order, or null.
	 */
	private static String findBaseHref( byte[] dom ) {
		int[] base = ByteXmlDocument.xpathSelectIndices(
			dom,0,"//base");
		if( base.length > 0) {
			return ByteXmlDocument.getChildValue(dom,base[0],"href",false);
		}
		return null;
	}
	
	/**
	 * Parses an inline &lt;style> of the head, or starts loading the first
	 * text/css &lt;link>.
	 */
	private void loadStyleSheets() {
		// An inline style element inside head wins; only without one is the first link in head
		// whose type contains text/css loaded. The low two bits of the link's flag word go from 0
		// to 1 so it is requested once, and the response returns through handleStatus. Nothing
		// happens when the document already has a style sheet.
		synchronized( lock ) {
			int link;
			found: {
				ByteXmlDocument doc;
				if((doc = dom).data != null && doc.styleSheet == null) {
					noLink: {
						int head;
						if((head=ByteXmlDocument.findSibling(doc.data, 0, "head",false, 0 )) >= 0){
							int headEnd = head + BinaryTreeUtil.getSubtreeSize(doc.data, head, 4);
							int styleNode;
							if((styleNode=ByteXmlDocument.findSibling(doc.data, head, "style", false, 0)) <= 0
								|| styleNode >= headEnd ) 
							{
								int node = ByteXmlDocument.findSibling(doc.data,head,"link",false,0);
								while( true ) {
									if( node <= 0 || node >= headEnd ) {
										break noLink;
									}
									String type;
									if((type=ByteXmlDocument.getChildValue(doc.data,node,"type",false))!=null 
										&& type.indexOf("text/css") >= 0)
									{
										link = node;
										break found;
									}
									node = ByteXmlDocument.findSibling( doc.data, node, "link", false, 0 );
								}
							}
							String style = null;
							int text;
							// The style text is taken from the node getNextOffset reaches from the
							// style element, only when that node is a txt record.
							if((text=BinaryTreeUtil.getNextOffset(doc.data,styleNode,4))>0
								&& "txt".equals(ByteXmlDocument.readNode(doc.data,text,null))) {
								style = ByteXmlDocument.getChildValue(doc.data,text,"",false);
							}
							if( style != null ) {
								doc.styleSheet = Palette.parse(style);					
							}					
						}
					}
					link = -1;
				} else {
					link = -1;
				}
			}
			if( link > 0 ) {
				byte[] d = dom.data;
				int pos = link + 12;
				int flags;
				if(((flags = BinaryCodec.readInt(d,pos)) & 3) == 0 )
				{								
					String location = ByteXmlDocument.getChildValue(d,link,"href",false);								
					BinaryCodec.putInt(d,pos, flags & ~3 | 1);
					if( callback != null && location != null ) {
						HttpTransaction tx = new HttpTransaction( this, 
							new ByteLookup[] { callback.styleCache });
						tx.url = UrlUtils.resolveUrl(location,
							this.baseUrl!=null?this.baseUrl:this.url);									
						tx.attributes.put("doc.external.style", this );
						tx.attributes.put("doc.external.style.domoffset", new Integer(link));									
						callback.beginLoad(tx, (TaskSlot) null);										
					}
				}
			}
		}
	}
	
	/**
	 * Groups the &lt;img> nodes by resolved source and starts one load per
	 * source.
	 */
	private final void loadImages()
	{
		// Marks every img element as requested (low flag bits 1), groups them by resolved source
		// so each distinct url is fetched once, sets the image counters and starts one transaction
		// per url, possibly rewritten for the image proxy. A failure while collecting returns
		// before any load starts.
		byte[] d = this.dom.data;
		int x;
		if(( x = ByteXmlDocument.findSibling( d, 0, "img", false, 0 )) < 0 ) {
			return;
		}		
		Hashtable nodesBySource = new Hashtable();
		try {
			for( int img = x; img > 0; img = ByteXmlDocument.findSibling(d,img,"img", false, 0 )) 
			{
				String location = ByteXmlDocument.getChildValue(d,img,"src",false);
				String resolved = UrlUtils.resolveUrl(location,
					this.baseUrl!=null?this.baseUrl:this.url);
				int pos = img + 12;
				int flags = BinaryCodec.readInt(d,pos);
				if( resolved != null ) {
					ByteArrayOutputStream os;
					if((os = (ByteArrayOutputStream)nodesBySource.get(resolved))==null) {
						os = new ByteArrayOutputStream();
						nodesBySource.put( resolved, os );
					}
					// Offsets of all img nodes sharing this url are written as ints and read back
					// below into referredNodes for onImageEvent.
					BinaryCodec.writeInt(os,img);
				}
				BinaryCodec.putInt(d,pos,flags&~3|1);
			}
		} catch( Throwable t ) {
			return;
		}
		int size;
		if(( size = nodesBySource.size() ) > 0) {
			// doc.images.total counts distinct urls, not img nodes; onImageEvent counts
			// transactions up to it.
			this.attributes.put("doc.images.total", new Integer(size));
			attributes.put("doc.images.loaded", new Integer(0));
			if((this.flags & 0x8000000) != 134217728)
			{
				this.attributes.put("doc.loading.msg","Загрузить изображение ...");
				this.attributes.put("doc.loading.progress","0");
			}
			Enumeration en = nodesBySource.keys();
			while( en.hasMoreElements() ) {
				String u = (String) en.nextElement();
				ByteArrayOutputStream os = (ByteArrayOutputStream) nodesBySource.get(u);
				try { os.close(); } catch( Throwable th) {}
				byte[] array = os.toByteArray();
				int count;
				int[] referredNodes = new int[ count = os.size() / 4 ];
				for( int i=0; i < count; i++ ) {
					referredNodes[i] = BinaryCodec.readInt(array,(i<<2));
				}
				ByteLookup[] lookup;
				// The image cache is consulted first, then any further lookups the callback
				// provides.
				if( callback.lookups == null) {
					lookup = new ByteLookup[] { callback.imageCache };					
				} else {
					int len = callback.lookups.length;
					lookup = new ByteLookup[ len + 1 ];
					lookup[0] = callback.imageCache;					
					System.arraycopy(callback.lookups,0,lookup,1,len);
				}				
				HttpTransaction tx = new HttpTransaction( this, lookup );				
				tx.url = u;
				if(u.indexOf(UrlUtils.getHost(midlet.Main.imageProxyUrl)) < 0) {					
					// Route through the image proxy unless the source is excluded
					String[] domains = new String[] { 
						midlet.Main.imageProxyExempt }; 
					boolean validUrl = false;
					if( u.indexOf("http://") != 0)
						validUrl = true;
					for( int i=0; !validUrl && i < domains.length; i++) {
						if( u.indexOf( domains[i] ) >= 0) {
							validUrl = true;
							break;
						}
					}
					XmlDocument settings = callback.settings;
					Hashtable t = ByteXmlDocument.readAttributes(settings.data,0,"//network/proxyimage");
					String enabled = (String) t.get("enabled");						
					if( !validUrl && enabled != null && "true".equals(enabled) ) {
						String quality, imageWidth;
						if((quality = (String) t.get("imagequality"))==null) {
							quality="30";
						}
						if((imageWidth = (String) t.get("imagewidth"))==null) {
							imageWidth = "auto";
						}
						// Size code from the target width: at least 320 gives 7, 240 gives 6, 176
						// gives 5, smaller 4. With viewWidth 240, imagewidth auto and no quality
						// set, the url becomes the proxy url + "6&quality=30&src=" + the image
						// url.
						int sz = 4;
						int toFit = viewWidth;
						if(!"auto".equals(imageWidth)) {
							try {
								toFit = Integer.parseInt(imageWidth);
							} catch(Exception e) {}
						}
						if( toFit >= 320) {
							sz=7;
						}
						else if(toFit >= 240) {
							sz=6;
						}
						else if( toFit >= 176 ) {
							sz=5;
						}
						StringBuffer obuf = new StringBuffer(midlet.Main.imageProxyUrl);
						obuf.append(sz).append("&quality=").append(quality);
						obuf.append("&src=").append(u);								
						tx.url = obuf.toString();
					} 
				} else {					
					// Urls already on the proxy get their size, quality and fsize parameters
					// aligned with the callback's settings document: sizes 128, 176, 240 and 320
					// map to codes 4 to 7 and anything else to 4; quality is replaced only when
					// the url had one that differs.
					Hashtable t = UrlUtils.parseQueryParams(u);
					t.get("src");
					String srcSize = (String) t.get("size");
					String srcQuality = (String) t.get("quality");
					XmlDocument baiduSettings = callback.getBaiduSettings();
					String baiduSize = ByteXmlDocument.xpathSelectText(
						baiduSettings.data,0,"//baidu_setting","size");
					String baiduQuality = ByteXmlDocument.xpathSelectText(
						baiduSettings.data,0,"//baidu_setting","quality");
					String baiduFsize = ByteXmlDocument.xpathSelectText(
						baiduSettings.data,0,"//baidu_setting","fsize");					
					String target = u;
					if( baiduSize != null && !baiduSize.equals(srcSize)) {
						int q = 4;
						try {
							int parsed;
							if((parsed = Integer.parseInt(baiduSize)) == 128 ) {
								q = 4;
							} else if( parsed == 176 ) {
								q = 5;
							} else if( parsed == 240 ) {
								q = 6;
							} else if( parsed == 320 ) {
								q = 7;
							}
						} catch( Exception e ) {}
						target = UrlUtils.setQueryParam(target, "size", Integer.toString(q));
					}
					if( baiduQuality != null && !baiduQuality.equals(srcQuality) && srcQuality != null ) {
						target = UrlUtils.setQueryParam(target, "quality", baiduQuality);						
					}
					tx.url = UrlUtils.setQueryParam(target,"fsize",baiduFsize);
				}
				tx.attributes.put("doc.external.image.url", u);
				tx.attributes.put("doc.external.image", this);
				tx.attributes.put("doc.external.image.referrednodes", referredNodes);
				// Each transaction carries the original url for the cache, the page, and the
				// referring node offsets for onImageEvent.
				callback.beginLoad(tx, (TaskSlot) null);												
			}
			callback.update(this,3);
		}
	}
	
	/**
	 * Null names or values are ignored, so a variable cannot be cleared by setting null;
	 * removeAttribute does that.
	 */
	public final void setAttribute( Object name, Object value )
	{
		if( name == null || value == null ) {
			return;
		}
		attributes.put(name,value);
	}
	
	public final Object getAttribute( Object name )
	{
		if( name == null) {
			return null;
		}
		return attributes.get(name);
	}	
	
	public final void removeAttribute( Object name )
	{
		if( name == null) {
			return;
		}
		attributes.remove(name);		
	}
	
	/**
	 * Runs under lock for image transactions. Status 16 opens the buffer; status 19 counts the
	 * image as done, marks its img nodes loaded (low bits 2), caches the data and, when a size is
	 * known, queues layout event 5 for each node. Afterwards the loading message and percentage
	 * are refreshed from the counters or removed, and the page is redrawn unless it is finished.
	 */
	private final void onImageEvent(HttpTransaction tx, int status)
	{
		switch(status) {
			case 16: {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				tx.responseData.put("doc.external.image.buffer",os);
				break;
			}
			case 19: {
				ByteArrayOutputStream os = (ByteArrayOutputStream)tx.responseData.get("doc.external.image.buffer");
				try { os.close(); } catch( Throwable e) {}
				// A finished page or a missing DOM only clears the counters.
				if((flags & 0x800000) == 8388608) 
				{
					this.removeAttribute("doc.images.total");
					this.removeAttribute("doc.images.loaded");					
					return;
				}
				byte[] d;
				if((d = this.dom != null ? this.dom.data : null) == null ) {
					this.removeAttribute("doc.images.total");
					this.removeAttribute("doc.images.loaded");
					return;
				}
				Integer total = (Integer) getAttribute("doc.images.total");
				Integer loaded =(Integer) getAttribute("doc.images.loaded");
				if( total != null && loaded != null) {
					int total2 = total.intValue();
					int loaded2 = loaded.intValue();
					loaded2++;
					int[] referrers;
					if((referrers = (int[]) tx.attributes.get("doc.external.image.referrednodes")) != null ) {
						for( int i=0; i < referrers.length; i++) {
							int pos = referrers[i] + 12;
							BinaryCodec.putInt(d,pos,(BinaryCodec.readInt(d,pos)&~3)|2);							
						}
					}
					// The counters vanish with the last image, which also clears the loading
					// message below; the third of four images gives progress "75".
					if( loaded2 >= total2 ) {
						this.removeAttribute("doc.images.total");
						this.removeAttribute("doc.images.loaded");
					} else {
						this.setAttribute("doc.images.loaded", new Integer(loaded2));
					}
					if( tx.resultCode == 0 ) {
						if( os != null && os.size() != 0 ) {
							String u = (String) tx.attributes.get("doc.external.image.url");
							byte[] data = os.toByteArray();
							if( callback.imageCache.indexOf(u) < 0  ) {
								callback.imageCache.put(u, data);
							}
							int[] out = new int[4];
							LayoutEngine.readImageSize(data,out);
							int kind = out[0], width = out[1], height = out[2];
							for( int i=0; i < referrers.length; i++) {
								int pos = referrers[i] + 12;
								int flags = BinaryCodec.readInt(d,pos);
								// Kind 3 from readImageSize adds flag 4 to every referring node;
								// this local flags is the node's flag word.
								if( out[0] == 3 ) {
									flags |= 4;
								}
								BinaryCodec.putInt(d,pos,flags);							
							}						
							String lrSrc;
							if((lrSrc = ByteXmlDocument.getChildValue( d, referrers[0],"src", false)) != null
								&& kind > 0 && width > 0 && height > 0) {
								this.setAttribute(lrSrc, out );
							}						
							if( kind > 0 && width > 0 && height > 0) {
								for( int i=0; i < referrers.length; i++) {
									this.queueEvent(5,referrers[i]);
								}
								this.drainEvents();
							}						
							callback.setState( 0 );
						}
						break;
					}
					if( tx.resultCode == -1 ) {
						callback.setState( 2 );
					}
					break;
				}
				this.removeAttribute("doc.images.total");
				this.removeAttribute("doc.images.loaded");
				return;
			}
			default:
				break;
		}
		if( this.getAttribute("doc.images.total") != null 
			&& this.getAttribute("doc.images.loaded") != null ) 
		{
			Integer total = (Integer) getAttribute("doc.images.total");
			Integer loaded =(Integer) getAttribute("doc.images.loaded");
			int total2 = total.intValue();
			int loaded2 = loaded.intValue();
			if((flags & 0x8000000) != 134217728) {
				this.setAttribute("doc.loading.msg", 
					new StringBuffer("Изображения[")
						.append(loaded2).append('/').append(total2).append("]...")
						.toString() 
				);
				this.setAttribute("doc.loading.progress", 
					Integer.toString((loaded2*100) / total2)); 
			}					
		} else {
			this.removeAttribute("doc.loading.msg");
			this.removeAttribute("doc.loading.progress");			
		}
		if((this.flags & 0x800000) == 0 ) {
			if( status == 11 ) {
				callback.update(this,3);				
				return;
			}
			if( status == 19 ) {
				callback.update(this,2);				
			}	
		}
	}

	/**
	 * Turns one input element into document state. Its checked attribute is copied into bit 0x200
	 * only the first time, marked by bit 0x400, so later changes to that bit survive repeated
	 * calls. Checkboxes keep a Vector of checked values per name, radio and submit inputs hold
	 * their value only while checked, and other types keep any value already stored. Text,
	 * password and untyped inputs are listed in doc.submit.input.data for the login steps.
	 */
	final void collectInput( int x) {
		byte[] d = dom.data;
		String name;
		if((name = ByteXmlDocument.getChildValue(d,x,"name",false)) == null) {			
			return;
		}
		String value = ByteXmlDocument.getChildValue(d,x,"value",false);
		String type;
		if((type = ByteXmlDocument.getChildValue(d,x,"type",false)) != null ) {
			type = type.toLowerCase();
		}
		if( value == null ) {
			value = "";
		}
		int flags;
		if(((flags = BinaryCodec.readInt(d,x+12)) & 0x400) != 1024)
		{
			if( ByteXmlDocument.getChildValue(d,x,"checked",false) != null )
			{
				flags |= 0x200; // checked
			}
			flags |= 0x400; // initialised
			BinaryCodec.putInt(d,x+12,flags);
		}				
		if("checkbox".equals(type)) {
			Vector nv = (Vector) getAttribute(name);
			if((flags & 0x200) == 512) 
			{
				if( nv == null ) {
					Vector created = new Vector();
					created.addElement(value);
					this.setAttribute(name, created );
				} else if( !nv.contains(value)) {
					nv.addElement(value);
				}
			} else if( nv != null && nv.contains(value)) {
				nv.removeElement(value);
			}
		} else if( !"radio".equals(type) && !"submit".equals(type)) {
			if( name != null && getAttribute(name) == null) {
				this.setAttribute(name, value);
			}
		} else if((flags & 0x200) == 512) {
			this.setAttribute(name,value);
		} else {
			this.removeAttribute(name);
		}
		boolean submittable = false;
		if( type == null 
			|| "text".equals(type)
			|| "password".equals(type)) 
		{
			submittable = true;
		}
		if( submittable ) {
			Vector v;
			if((v = (Vector) getAttribute("doc.submit.input.data")) == null ) {
				v = new Vector();
				this.setAttribute("doc.submit.input.data",v);
			}		
			if( !v.contains(name)) {
				v.addElement(name);
			}
		}				
	}	
	
	/**
	 * Registers a select element as a Vector of values. The first time, the select's own value
	 * attribute or else the first option's value is used; later calls replace it with the values
	 * of options carrying bit 0x200, which may be none. Nothing happens without a name, a positive
	 * int at +4, or options.
	 */
	final void collectSelect(int x) {
		byte[] d;
		String name;
		int n;
		if((name = ByteXmlDocument.getChildValue(d = dom.data,x,"name",false))!=null
			&& (n = BinaryCodec.readInt(d,x+4)) > 0) 
		{			
			Vector optionValues = new Vector(n);
			Vector optionFlags = new Vector(n);		
			int option = ByteXmlDocument.findSibling(d,x,"option",false,0);
			int end = x + BinaryTreeUtil.getSubtreeSize(d,x,4);
			if( option > 0 && option < end ) {
				while( option > 0 ) 
				{					
					String value;
					if((value = ByteXmlDocument.getChildValue(d,option,"value",false)) == null  ) {
						value = ""; 
					}
					int flags = BinaryCodec.readInt(d,option+12);					
					optionValues.addElement(value);
					optionFlags.addElement(new Integer(flags));					
					if((option = ByteXmlDocument.findSibling(d,option,"option",false,0)) >= end ) {
						break;
					}
				}
			}			
			if( optionValues.size() == 0 ) {
				return;
			}
			String first = (String) optionValues.elementAt(0);
			if( getAttribute(name) == null ) {
				Vector value = new Vector();
				String selected;
				if((selected = ByteXmlDocument.getChildValue(d,x,"value",false))==null) {
					value.addElement(first);
				} else {
					value.addElement(selected);
				}
				this.setAttribute(name, value);
				return;
			}
			int count = optionValues.size();
			Vector value = new Vector(count);				
			for( int i=0; i < count; i++) {
				Integer v = (Integer) optionFlags.elementAt(i);
				int w = v.intValue();
				if(( w & 0x200) == 512) 
				{
					value.addElement(optionValues.elementAt(i));
				}
			}
			this.setAttribute(name, value);
		}		
	}
	
	/**
	 * Layout record of getRootNode's DOM node, or -1 without a DOM or layout.
	 */
	public final int getCurrentNode() {
		int node;
		if((node = getRootNode()) >= 0 && nodes != null ) {
			return LayoutEngine.findElementByOffset(nodes,0,node);
		}
		return -1;			
	}
	
	/*
	 * The card named by the url fragment for wml, the body for html.
	 */
	private int getRootNode()
	{
		// Unknown roots and HTML without a body give 0, the DOM root itself; WML without cards
		// gives -1.
		int node;
		if( dom == null || dom.data == null ) {
			return -1;
		}
		byte[] d = dom.data; 
		String root = ByteXmlDocument.readNode(d,0,null);
		if( root == null ) {
			return -1;
		}
		if( root.equals("wml")) {
			if((node = ByteXmlDocument.findSibling( d, 0, "card", false, 0 )) < 0 ) {
				return -1;
			}
			int cardNode = node;
			String markers;
			if(( markers = extractFragment( this.url )) != null ) {
				while( cardNode > 0 
					&& !markers.equals(
					ByteXmlDocument.getChildValue( d, cardNode, "id", false )))
				{
					cardNode = ByteXmlDocument.findSibling( d, cardNode, "card", false, 0 );
				}
				if( cardNode < 0 ) {
					cardNode = node;
				}
			}
			return cardNode;
		}
		if( root.equals("html") && (node = ByteXmlDocument.findSibling( d, 0, "body", false, 0 )) >= 0 ) {
			return node;
		}
		return 0;
	}
	
	/**
	 * Returns a DOM offset. An initfocus attribute on the root's DOM element picks the a or input
	 * element with that id; otherwise the first record after rootNode in its subtree with flag
	 * 0x2000 gives its DOM node. A rootNode of 0 scans the whole layout.
	 */
	public final int findFirstFocusable(int rootNode) {
		int element;
		byte[] d;
		String initial;
		int target;
		if((element = BinaryCodec.readInt(nodes,rootNode+12)) >= 0
			&& (initial = ByteXmlDocument.getChildValue(d = dom.data,element,"initfocus",false))!=null
			&& (target = ByteXmlDocument.xpathSelectFirst(d,element,
				new StringBuffer().append("//a[@id='").append(initial).append("']|//input[@id='")
				.append(initial).append("']").toString())) > 0) {
			return target;
		}
		int end = nodes.length-4;
		if( rootNode > 0 ) {
			end = rootNode + BinaryTreeUtil.getSubtreeSize(nodes, rootNode, 4);
		}
		int recordLength;
		for( int i=rootNode; i < end; i += recordLength) 
		{			
			if((recordLength = BinaryCodec.readInt(nodes,i)) <= 0) {
				return -1;
			}
			if( i != rootNode && (BinaryCodec.readIntBigEndian(nodes,i+16) & 0x2000) == 8192 ) {				
				return BinaryCodec.readInt(nodes,i+12);
			}			
		}		
		return -1;
	}	
	
	/**
	 * Sets bit 64 on the DOM node, lays it out again with event 4 and redraws, all under lock.
	 */
	final void markFocused(int node)
	{
		synchronized( lock ) {
			byte[] d = dom.data;
			int pos = node+12;
			int y;
			y = BinaryCodec.readInt(d,pos);
			BinaryCodec.putInt(d,pos,y|64);
			this.queueEvent(4,node);
			this.drainEvents();
			callback.update(this,1);			
		}
	}	
	
	/**
	 * Marks every &lt;a> whose href equals the given value with the given state.
	 */
	final boolean markLinks(String attrVal, int state)
	{
		// Compares the href of every a element character by character with attrVal; each match
		// gets its 0x30 state bits replaced by state and a layout event 4. The events are queued
		// but not drained; handleEvent drains them when this returns true.
		boolean marked = false;
		byte[] d = dom.data;
		int recordLength;
		for( int x = 0, width = d.length-4; 
			x < width && (recordLength = BinaryCodec.readInt( d, x)) > 0; 
			x+=recordLength) 
		{
			if( ByteXmlDocument.nameEquals(d,x,"a")) {
				boolean match;
				find: {			
					int href;
					if((href=ByteXmlDocument.findChild(d,x, "href", false)) <= 0){
						match = false;
					} else {
						int count;
						if( (count = BinaryCodec.readCharCount( d, href )) == attrVal.length() ) {					
							for( int j=0; j < count; j++ ) {
								if(BinaryCodec.readCharAt(d,href,j) != attrVal.charAt(j)) 
								{
									match = false;
									break find;
								}
							}
							match = true;
						} else {
							match = false;
						}
					}
				}
				if( match ) {
					int n = BinaryCodec.readInt(d,x+12);
					BinaryCodec.putInt(d,x+12,(n&~0x30)|state);
					queueEvent(4,x);
					marked = true;
				}
			}
		}
		return marked;
	}	
	
	/**
	 * Reads the int at +34 of the root layout record, 0 without a layout; navigateToAnchor divides
	 * by it and collectForms writes 100 into it.
	 */
	public final int getTimerValue() {
		int q;
		if((q = getCurrentNode()) < 0) {
			return 0;
		}
		return BinaryCodec.readInt(nodes,q+34);
	}
	
	/**
	 * WML uses the title attribute of the current card, HTML the text of a title element under
	 * head or anywhere; otherwise the doc.title variable, then a fixed default text.
	 */
	public final String getTitle() {
		if( dom != null && dom.data != null ) {
			synchronized( lock ) {
				byte[] d = dom.data;
				String root = ByteXmlDocument.readNode(d,0,null);
				if( "wml".equals(root) ) {
					int node = getRootNode();
					String title = null;
					if( node >= 0 ) {
						title = ByteXmlDocument.xpathSelectText(d,node,"//card","title");
					}
					if( title != null ) {
						return title;
					}
				} else if( "html".equals(root) ) {
					int head = ByteXmlDocument.findSibling(d,0,"head",false,0);
					String title;
					if( head > 0 ) {
						title = ByteXmlDocument.xpathSelectText(d,head,"//title/txt","");
					} else {
						title = ByteXmlDocument.xpathSelectText(d,0,"//title/txt","");
					}
					if( title != null ) {
						return title;
					}
				}
			}
			if( getAttribute("doc.title") != null ) {
				return getAttribute("doc.title").toString();
			}
			return "Без названия";
		}
		return "Без названия";
	}
	
	/**
	 * Picks a layout record carrying 0x2000 in the subtree at y for a viewport. A grouped record
	 * (0x4000) counts as tall as its last positioned record. With constrain the first record whose
	 * bottom minus windowX reaches windowHeight is taken; otherwise overlapKind classifies each
	 * record and the last candidate before the first other kind is kept. A second pass returns a
	 * grouped record whose DOM state bits 0x30 are 16 or 32 when one comes before a group with
	 * overlap kind 0 or 65535.
	 */
	public static final int findNodeInRect(PageDocument c,int y,int windowX, int windowY,int windowHeight,boolean constrain) {
		if( y < 0 ) {
			return -1;
		}
		byte[] n = c.nodes;
		int end = n.length-4;
		byte[] d = c.dom.data;
		if( y > 0) {
			end = y+BinaryTreeUtil.getSubtreeSize( n, y, 4 );
		}
		int candidate = -1, best = -1;
		int recordLength;
		scan: for( int i = y; i < end && ( recordLength = BinaryCodec.readInt(n,i) ) > 0; i+=recordLength ) {
			int nodeFlags;
			if(((nodeFlags = BinaryCodec.readIntBigEndian(n,i+16)) & 0x2000) == 8192 ) {
				int top = BinaryCodec.readInt(n,i+26);
				int height = BinaryCodec.readInt(n,i+34);
				int group;
				if((nodeFlags & 0x4000) == 16384 && (group = LayoutEngine.findLastPositioned(n,i)) > 0) {
					height = BinaryCodec.readInt(n,group+26) + BinaryCodec.readInt(n,group+34) - top;
				}
				int bottom = top + height;
				if( constrain ) {				
					if( bottom - windowX >= windowHeight ) {
						best = i;
						break;
					}
				} else {
					switch( LayoutEngine.overlapKind( top, height, windowX, windowY) ) {
						case 1:
						case 3:
						case 4:
							candidate = i;
							break;
						case 2:
							if( top + windowHeight <= windowY ) {
								candidate = i;
							}
							break;
						default:
							if( candidate >= 0 ) {
								best = candidate;
								break scan;
							} 
							break;
					}
				}
			}
		}
		// best must be positive, so a hit at offset 0 counts as none.
		if( best > 0 ) {
			if( constrain ) {
				int i = best;
				int len;
				while( i < end && ( len = BinaryCodec.readInt(n,i)) > 0 ) {
					int nodeFlags;
					int group;
					if(((nodeFlags = BinaryCodec.readIntBigEndian(n,i+16)) & 0x2000) == 8192
						&& (nodeFlags & 0x4000) == 16384
						&& (group = LayoutEngine.findLastPositioned(n,i)) > 0) {
						switch( LayoutEngine.overlapKind(BinaryCodec.readInt(n,group+26),
							BinaryCodec.readInt(n,group+34), windowX, windowY) ) {
							case 0:
							case 65535:
								return best;
							default:
								switch( BinaryCodec.readInt(d, BinaryCodec.readInt(n,i+12)+12) & 0x30 ) {
									case 16:
									case 32:
										return i;
									default:
										i = group;
										continue;
								}
						}
					}
					i += len;
				}
				return best;
			}
			int len;
			// The backward pass steps to the previous record with the length stored in the four
			// bytes before i, stopping at y.
			for( int i = best; i > 4 && i > y && ( len = BinaryCodec.readInt(n,i-4)) > 0; i-=len) { 
				int nodeFlags;
				int group;
				if(((nodeFlags = BinaryCodec.readIntBigEndian(n,i+16)) & 0x2000) == 8192
					&& (nodeFlags & 0x4000) == 16384
					&& (group = LayoutEngine.findLastPositioned(n,i)) > 0) {
					switch( LayoutEngine.overlapKind(BinaryCodec.readInt(n,group+26),
						BinaryCodec.readInt(n,group+34), windowX, windowY) ) {
						case 0:
						case 65535:
							return best;
						default:
							switch( BinaryCodec.readInt(d, BinaryCodec.readInt(n,i+12)+12) & 0x30 ) {
								case 16:
								case 32:
									return i;
								default:
									continue;
							}
					}
				}
			}
		}
		return best;		
	}

	/**
	 * Finds the next focusable layout node after or before the given one.
	 * 
	 * @param direction true to search forward
	 * @param crossMarket true to search by position below or above the node
	 */
	public static final int findNeighbor(PageDocument m,
		int offset, boolean direction, boolean crossMarket )
	{
		// Returns a layout offset inside the current root subtree, or -1 when offset lies outside
		// it. Without crossMarket it is the next or previous record with flag 0x2000 in layout
		// order. With crossMarket it is the first record lying below (or starting above) the
		// current record or its group and spanning its horizontal centre; a hit without 0x2000 but
		// with 0x1000 yields the nearest 0x2000 record on its getPreviousOffset chain, which
		// findEventNode uses to walk upward.
		if( offset <= 0) {
			return -1;
		}
		byte[] d = m.dom.data;
		byte[] n = m.nodes;
		int left = BinaryCodec.readInt(n,offset+22);
		int top = BinaryCodec.readInt(n,offset+26);
		int chunk;
		if((chunk = m.getCurrentNode()) < 0) {
			return -1;
		}
		int end = n.length-4;
		if( chunk > 0 ) {
			end = chunk + BinaryTreeUtil.getSubtreeSize( n, chunk, 4 );
		}
		if( offset <= chunk || offset >= end ) {
			return -1;
		}
		if( crossMarket ) {
			int nodeFlags = BinaryCodec.readIntBigEndian(n,offset+16);
			int width = BinaryCodec.readInt(n,offset+30);
			int height = BinaryCodec.readInt(n,offset+34);
			int group;
			if((nodeFlags & 0x4000) == 16384 && (group = LayoutEngine.findLastPositioned(n,offset)) > 0) {
				int groupLeft = BinaryCodec.readInt(n,group+22);
				int groupTop = BinaryCodec.readInt(n,group+26);
				int groupWidth = BinaryCodec.readInt(n,group+30);
				int groupHeight = BinaryCodec.readInt(n,group+34);
				width = groupLeft + groupWidth - left;
				height = groupTop + groupHeight - top;
			}
			// Left 10, width 100, top 40 and height 20 give centre 60 and bottom 60: forward needs
			// a record with top at least 60 whose span covers x 60.
			int centreX = left + width/2;
			int bottom = top + height;
			int i = offset;
			if( direction ) {
				int len;
				for( ; i < end && (len = BinaryCodec.readInt(n,i)) > 0; i += len ) {
					if( BinaryCodec.readInt(n,i+26) >= bottom ) {
						int nodeLeft = BinaryCodec.readInt(n,i+22);
						int nodeWidth = BinaryCodec.readInt(n,i+30);
						int nodeRight = nodeLeft + nodeWidth;
						int nodeHeight = BinaryCodec.readInt(n,i+34);
						if( nodeWidth > 0 && nodeHeight > 0 && centreX >= nodeLeft && centreX <= nodeRight ) {
							int found;
							if(((found = BinaryCodec.readIntBigEndian(n,i+16)) & 0x2000) == 8192 ) {
								return i;
							}
							if((found & 0x1000) == 4096 ) {
								for( int child = BinaryTreeUtil.getPreviousOffset(n,i,8); child > 0; child = BinaryTreeUtil.getPreviousOffset(n,child,8) ) {
									if((BinaryCodec.readIntBigEndian(n,child+16) & 0x2000) == 8192 ) {
										return child;
									}
								}
							}
						}
					}
				}
			} else {
				int len;
				for( ; i > 4 && i > chunk && (len = BinaryCodec.readInt(n,i-4)) > 0; i -= len ) {
					if( BinaryCodec.readInt(n,i+26) < top ) {
						int nodeLeft = BinaryCodec.readInt(n,i+22);
						int nodeWidth = BinaryCodec.readInt(n,i+30);
						int nodeRight = nodeLeft + nodeWidth;
						int nodeHeight = BinaryCodec.readInt(n,i+34);
						if( nodeWidth > 0 && nodeHeight > 0 && centreX >= nodeLeft && centreX <= nodeRight ) {
							int found;
							if(((found = BinaryCodec.readIntBigEndian(n,i+16)) & 0x2000) == 8192 ) {
								return i;
							}
							if((found & 0x1000) == 4096 ) {
								for( int child = BinaryTreeUtil.getPreviousOffset(n,i,8); child > 0; child = BinaryTreeUtil.getPreviousOffset(n,child,8) ) {
									if((BinaryCodec.readIntBigEndian(n,child+16) & 0x2000) == 8192 ) {
										return child;
									}
								}
							}
						}
					}
				}
			}
			return -1;
		}
		int result = -1;
		if( direction ) {
			int len;
			for( int i = offset; i < end && (len = BinaryCodec.readInt(n,i)) > 0; i += len ) {
				int nodeFlags = BinaryCodec.readIntBigEndian(n,i+16);
				if( i > offset && (nodeFlags & 0x2000) == 8192 ) {
					result = i;
					break;
				}
			}
		} else {
			int len;
			int previous;
			for( int i = offset; i > chunk && i > 4 && (len = BinaryCodec.readInt(n,i-4)) > 0 && (previous = i - len) >= 0; i -= len ) {
				if((BinaryCodec.readIntBigEndian(n,previous+16) & 0x2000) == 8192 ) {
					result = previous;
					break;
				}
			}
		}
		if( result > 0 ) {
			String tag = ByteXmlDocument.readNode(d, BinaryCodec.readInt(n,result+12), null);
			// Skip links without laid out content
			if(("a".equals(tag) || "anchor".equals(tag)) && BinaryTreeUtil.getNextOffset(n,result,4) <= 0 ) {
				// The search continues from the skipped link in the same direction.
				return findNeighbor(m, result, direction, crossMarket);
			}
		}
		return result;
	}
	
	/**
	 * @return the fragment of the url, or null
	 */
	public static final String extractFragment(String s) {
		// "/p.wml#c2" gives "c2"; "/p#c2?x=1" gives "c2"; "/p?x=1#top" gives "top", but
		// "/p?a=1#x&y=2" gives null because '&' and '=' follow the '#'; "/p#a/b" gives null since
		// a '/' comes after the '#'.
		int hash = s.indexOf('#');
		int query = s.indexOf('?');
		int slash = s.lastIndexOf('/');
		if( hash < 0 ) {
			return null;
		}
		if( slash > 0 && slash > hash ) {
			return null;
		}
		if( query > 0 && query < hash ) {
			if( s.indexOf('&', hash) > 0 && s.indexOf('=', hash) > 0 ) {
				return null;
			}
			return s.substring(hash + 1);
		}
		if( query > 0 ) {
			return s.substring(hash + 1, query);
		}
		return s.substring(hash + 1);
	}
	
	/**
	 * Replaces $name and $(name) references with the document variables.
	 */
	public final String expandVariables(String s, boolean encode) {
		// Replaces references from the last one backwards. A reference ending in :u, as "$name:u"
		// or "$(name:u)", inserts the value as it is; others are URL-encoded when encode is set.
		// Other suffixes after ':' are cut from the name, so "$(id:escape)" reads id. Missing
		// variables become empty strings.
		if( s == null ) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(s);
		int[] range = new int[2];
		String name;
		// Only the text before the reference just replaced is searched again, so an inserted value
		// is never expanded itself.
		for( ; (name = findVariable(s, range)) != null; s = buffer.toString().substring(0, range[0]) ) {
			// "a=$x&b=$(y)" first replaces "$(y)" at 7..10, then only "a=$x&b=" is searched again,
			// finding "$x" at 2..3.
			int start = range[0];
			int end = range[1];
			if( name.indexOf(':') > 0 ) {
				name = name.substring(0, name.indexOf(':'));
			}
			String value = variableToString(name, attributes);
			if( end - start > name.length() && buffer.charAt(end) == 'u'
				|| buffer.charAt(end) == ')' && buffer.charAt(end - 1) == 'u' && buffer.charAt(end - 2) == ':' ) {
				buffer.delete(start, end + 1);
				buffer.insert(start, value);
			} else {
				buffer.delete(start, end + 1);
				if( encode ) {
					buffer.insert(start, UrlUtils.urlEncode(value, true));
				} else {
					buffer.insert(start, value);
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Strings are returned as they are, Vectors as their non-null items joined with ';' ("a" and
	 * "b" give "a;b"), and any other type, a missing name or null input gives "".
	 */
	public static final String variableToString(String name, Hashtable table) {
		if( name != null && table != null ) {
			Object value;
			if((value = table.get(name)) == null ) {
				return "";
			}
			if( value instanceof String ) {
				return (String) value;
			}
			if( value instanceof Vector ) {
				Vector vector = (Vector) value;
				StringBuffer buffer = new StringBuffer();
				int size = vector.size();
				for( int i = 0; i < size; i++ ) {
					String item;
					if((item = (String) vector.elementAt(i)) != null ) {
						buffer.append(item).append(';');
					}
				}
				if( buffer.length() > 0 ) {
					buffer.deleteCharAt(buffer.length() - 1);
				}
				return buffer.toString();
			}
			return "";
		}
		return "";
	}
	
	/**
	 * Finds the last variable reference in the text.
	 * 
	 * @param range receives the start and end index of the reference
	 * @return the variable name, or null
	 */
	static final String findVariable(String s, int[] range) {
		// Two forms: "$(name)" up to the first ')' after the '$', with a trailing ':' plus one
		// character cut from the name, and "$name" made of letters, '_' and later digits. range[1]
		// is the closing ')', the last name character, or for "$name:u" the character after the
		// ':'. A '$' at the end, before a digit, or opening an empty or unclosed parenthesis gives
		// null; before any other non-name character it gives an empty name.
		int dollar;
		if((dollar = s.lastIndexOf('$')) >= 0 ) {
			if( dollar == s.length() - 1 ) {
				return null;
			}
			if( s.charAt(dollar + 1) == '(' ) {
				int close;
				if((close = s.indexOf(')', dollar)) < 0 ) {
					return null;
				}
				if( close <= dollar + 2 ) {
					return null;
				}
				String name;
				if((name = s.substring(dollar + 2, close)).length() >= 2 && name.charAt(name.length() - 2) == ':' ) {
					name = name.substring(0, name.length() - 2);
				}
				if( range != null && range.length >= 2 ) {
					range[0] = dollar;
					range[1] = close;
				}
				return name;
			}
			if( Character.isDigit(s.charAt(dollar + 1)) ) {
				return null;
			}
			StringBuffer buffer = new StringBuffer();
			int i = dollar + 1;
			int length = s.length();
			while( i < length ) {
				char ch;
				if((ch = s.charAt(i)) >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '_'
					|| i > dollar + 1 && ch >= '0' && ch <= '9' ) {
					buffer.append(ch);
					i++;
					continue;
				}
				if( range != null && range.length >= 2 ) {
					range[0] = dollar;
					if( ch == ':' ) {
						if( i + 1 < length ) {
							range[1] = i + 1;
						} else {
							range[1] = i - 1;
						}
					} else {
						range[1] = i - 1;
					}
				}
				return buffer.toString();
			}
			if( range != null && range.length >= 2 ) {
				range[0] = dollar;
				range[1] = s.length() - 1;
			}
			return buffer.toString();
		}
		return null;
	}
	
	/**
	 * Tells whether a link text reads like a "next page" link.
	 */
	private static boolean isNextPageText(String s) {
		// Counts characters at or above U+0100. More than three reject the text; one to three
		// require at most seven characters, the row pattern of nextPageWords and no excluded word.
		// Plain text must have at most 15 characters and contain a word of nextWords: "Next >"
		// matches, while "See the next chapter" (20 characters) does not.
		if( s == null ) {
			return false;
		}
		int wide = 0;
		int length = s.length();
		for( int i = 0; i < length; i++ ) {
			char ch;
			if((ch = s.charAt(i)) < '\0' || ch >= '\u0100' ) {
				wide++;
			}
		}
		if( wide > 3 ) {
			return false;
		}
		if( wide > 0 ) {
			if( length > 7 ) {
				return false;
			}
			char[] first = nextPageWords[0];
			int pos = -1;
			for( int i = 0; i < first.length && -1 == (pos = s.indexOf(first[i])); i++ ) {}
			if( -1 == pos ) {
				return false;
			}
			// A single character from the first row is enough on its own.
			if( s.length() == 1 ) {
				return true;
			}
			pos++;
			for( int i = 1; i < nextPageWords.length; i++ ) {
				if( pos >= s.length() ) {
					return false;
				}
				char[] options = nextPageWords[i];
				char ch = s.charAt(pos++);
				boolean matched = false;
				for( int k = 0; k < options.length; k++ ) {
					if( ch == options[k] ) {
						matched = true;
						break;
					}
				}
				if( !matched ) {
					return false;
				}
			}
			for( int i = 0; i < excludedWords.length; i++ ) {
				if( s.indexOf(excludedWords[i]) >= 0 ) {
					return false;
				}
			}
			return true;
		}
		if( length > 15 ) {
			return false;
		}
		for( int i = 0; i < nextWords.length; i++ ) {
			if( s.indexOf(nextWords[i]) >= 0 ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the "next page" link of the document and marks it.
	 */
	private static int[] collectLinkNodes(byte[] d, int limit) {
		// Walks the DOM for txt records with at most 15 characters and non-blank text whose parent
		// is an a element. A link matches when isNextPageText accepts its text or when it is one
		// above the last plain number seen outside links, as plain "3" followed by a link "4". The
		// first match whose href is non-empty and does not start with '#' is returned alone and
		// gets link state 0x10 when its state bits are clear; otherwise the array is empty.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(20);
		int x = 0;
		int end = d.length - 4;
		int found = 0;
		boolean sawNumber = false;
		String lastNumber = null;
		try {
			int len;
			while( x < end && (len = BinaryCodec.readInt(d, x)) > 0 ) {
				boolean matched = false;
				if( !ByteXmlDocument.nameEquals(d, x, "txt") ) {
					x += len;
					continue;
				}
				int text;
				if((text = ByteXmlDocument.findChild(d, x, "", false)) < 0 ) {
					x += len;
					continue;
				}
				if( BinaryCodec.readCharCount(d, text) > 15 ) {
					x += len;
					continue;
				}
				String label;
				if((label = ByteXmlDocument.getChildValue(d, x, "", false).trim()).length() == 0 ) {
					x += len;
					continue;
				}
				int parent;
				if((parent = BinaryTreeUtil.getPreviousOffset(d, x, 8)) < 0 ) {
					break;
				}
				if( ByteXmlDocument.nameEquals(d, parent, "a") ) {
					if( isNextPageText(label) ) {
						matched = true;
					} else if( sawNumber & lastNumber != null ) {
						// A link numbered one above the plain page number before it
						try {
							int previous = Integer.parseInt(lastNumber);
							int current = Integer.parseInt(label);
							lastNumber = label;
							if( current == previous + 1 ) {
								matched = true;
							}
						} catch( Exception e ) {
							lastNumber = null;
						}
					}
					String href;
					if( matched && (href = ByteXmlDocument.getChildValue(d, parent, "href", false)) != null
						&& href.length() > 0 && href.charAt(0) != '#' ) {
						found++;
						BinaryCodec.writeInt(stream, parent);
						int linkFlags;
						if(((linkFlags = BinaryCodec.readInt(d, parent + 12)) & 0x30) == 0 ) {
							BinaryCodec.putInt(d, parent + 12, linkFlags | 0x10);
						}
					}
				} else {
					try {
						Integer.parseInt(label);
						lastNumber = label;
						sawNumber = true;
					} catch( Exception e ) {}
				}
				if( found >= 1 ) {
					break;
				}
				x += len;
			}
		} catch( Throwable t ) {
		} finally {
			try {
				stream.close();
			} catch( Exception e ) {}
		}
		int[] result = new int[stream.size() / 4];
		byte[] bytes = stream.toByteArray();
		for( int i = 0; i < result.length; i++ ) {
			result[i] = BinaryCodec.readInt(bytes, i << 2);
		}
		return result;
	}
	
	/**
	 * Returns focusedNode when it is a select element and the DOM root's flag word has bit 0x8000;
	 * -1 otherwise.
	 */
	public final int getFocusedSelect()
	{
		if( focusedNode <= 0 ) {
			return -1;
		}
		byte[] d;
		if((BinaryCodec.readInt(d = dom.data,12) & 0x8000) == 32768 ) {
			int node = focusedNode;
			if( "select".equals(ByteXmlDocument.readNode(d,node,null)) ) {
				return node;
			}
		}
		return -1;				
	}
	
	/**
	 * Roughly estimates the memory held by the document.
	 */
	public final int estimateMemory()
	{
		// Adds the DOM, style sheet and layout byte counts, the script's own estimate and a fixed
		// 512.
		int x2 = 0;
		synchronized( lock ) {
			if( dom != null ) {
				x2 += dom.data.length;
				if( dom.styleSheet != null ) {
					x2 += dom.styleSheet.length;
				}
			}
			if( nodes != null) {
				x2 += nodes.length;
			}
			if( script != null ) {
				x2 += script.estimateSize();
			}
			x2 += 512;
		}
		return x2;
	}

	/**
	 * @param mode 1 = all page text, 2 = text of the visible part, 3 = longest
	 *             text, else the focused element's text or image url
	 */
	public static String extractText( PageDocument model, int mode, int p1 ) {
		// Text comes from 50-byte layout records, which point at a DOM node (+12) and a character
		// range of its text child (start +38, count +42). Mode 2 starts at the first record whose
		// top is at least pageOffsetX and stops after the first one whose top passes pageOffsetX
		// plus p1. Mode 3 keeps the longest text child, a later one winning ties. The default
		// returns a focused image's resolved src or the focused element's text; a null model gives
		// an empty string.
		StringBuffer out = new StringBuffer();
		if( model != null ) {
			byte[] n = model.nodes;
			byte[] d = model.dom.data;			
			switch( mode ) {
				case 1: {
					int x;
					if((x = model.getCurrentNode()) >= 0 ) {
						int x2 = x + BinaryTreeUtil.getSubtreeSize(n, x, 4 );
						int w;
						for( int i = x; i < x2 && (w = BinaryCodec.readInt(n,i)) > 0; i += w ) {
							if( w == 50 ) {
								int domNode = BinaryCodec.readInt(n,i+12);
								int start = BinaryCodec.readInt(n,i+38);
								int count = BinaryCodec.readInt(n,i+42);
								out.append(BinaryCodec.readSubstring(d,ByteXmlDocument.findChild(d,domNode,"",false),start,count));
							}
						}
					}
					break;
				}
				case 2: {
					int x;
					if((x = model.getCurrentNode()) >= 0 ) {
						int x2 = x + BinaryTreeUtil.getSubtreeSize(n,x,4);
						int offset = model.pageOffsetX;
						int lp = offset + p1;
						boolean in = false;
						int w;
						for( int i = x; i < x2 && (w = BinaryCodec.readInt(n,i)) > 0; i += w ) {
							int l2;
							if((l2 = BinaryCodec.readInt(n,i+26)) >= offset && !in ) {
								in = true;
							}
							if( in ) {
								if( w == 50 ) {
									int domNode = BinaryCodec.readInt(n,i+12);
									int start = BinaryCodec.readInt(n,i+38);
									int count = BinaryCodec.readInt(n,i+42);
									out.append(BinaryCodec.readSubstring(d,ByteXmlDocument.findChild(d,domNode,"",false),start,count));
								}
								if( l2 > lp ) {
									break;
								}
							}
						}
					}
					break;
				}		
				case 3: {
					int longest = -1;
					int bestText = -1;
					int x;
					if((x = model.getCurrentNode()) >= 0 ) {
						int x2 = x + BinaryTreeUtil.getSubtreeSize(n,x,4);
						int w;
						for( int i = x; i < x2 && (w = BinaryCodec.readInt(n,i)) > 0; i += w ) {
							if( w == 50 ) {
								int text = ByteXmlDocument.findChild(d,BinaryCodec.readInt(n,i+12),"",false);
								int count;
								if((count = BinaryCodec.readCharCount(d,text)) >= longest ) {
									longest = count;
									bestText = text;
								}
							}
						}
					}
					if( bestText > 0 ) {
						out.append( BinaryCodec.readString(d,bestText));
					}
					break;
				}
				default: {
					if( model.focusedNode > 0 ) {
						int focused = model.focusedNode;					
						if( ByteXmlDocument.nameEquals(d,focused,"img") ) {
							out.append(UrlUtils.resolveUrl(
								ByteXmlDocument.getChildValue(d,focused,"src",false),
								model.baseUrl != null ? model.baseUrl : model.url));
							break;
						}
						String text;
						if((text = ByteXmlDocument.getText(d,focused)) != null) {
							out.append(text);
						}
					}
					break;
				}
			}
		}
		return out.toString();		
	}
}
