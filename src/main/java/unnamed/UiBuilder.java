package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import midlet.Main;

/**
 * Builds one MIDP screen from midpui markup and connects it to script. Widgets with an id are kept
 * in components for query, update, insert and delete. Commands and item changes call script
 * functions named "cmd_<id>_action".
 */
public final class UiBuilder implements ScriptObject, CommandListener, ItemStateListener
{
    ScriptVm engine;
    private byte[] source;
    private int position;
    private Displayable screen;
    private Hashtable components = new Hashtable();
    CookieBucket imageCache;
    private boolean onloadFired = false;
        
    /**
     * Reads the URL as UTF-8 text, then builds exactly as buildFromXml does.
     */
    public final Displayable buildFromUrl(String string, PageDocument pageDocument, Hashtable parameters)
    {
        return buildFromXml(new String(UrlStreams.readChars(string, "UTF-8")), pageDocument, parameters);
    }

    
    
    public final Displayable buildFromXml(String string, PageDocument pageDocument, Hashtable parameters)
    {
        ByteXmlDocument doc = new ByteXmlDocument();
        XmlParser parser;
        (parser = new XmlParser(doc, false)).parse(string.toCharArray(), 0, string.length());
        parser.finish();
        
        // The markup is compiled through a throwaway PageDocument to obtain the binary node tree
        // in doc.data and a script VM for any embedded script.
        PageDocument dummyDocument = new PageDocument();
        dummyDocument.dom = doc;
        dummyDocument.compileScripts();
        this.source = doc.data;
            
        this.engine = dummyDocument.script;
        
        // engine stays null when compiling yields no VM. Handlers and exports then have no effect.
        if(engine != null)
        {
            engine.putObject("midpui", this);
            
            if(pageDocument != null) engine.putObject("srcWindow", pageDocument);
            
            // Only String and ScriptObject values are passed to the script; other value types are
            // dropped silently.
            if(parameters != null)
            {
                Enumeration e = parameters.keys();
                
                while(e.hasMoreElements())
                {
                    String s = (String)e.nextElement();
                    Object value;
                    
                    if((value = parameters.get(s)) instanceof String)
                    {
                        engine.putValue(s, new TypedValue((String)value));
                    }
                    else if(value instanceof ScriptObject)
                    {
                        engine.putValue(s, new TypedValue((ScriptObject)value));
                    }
                }
            }
            
            // When the script scope holds a "browser" object, its image cache is shared, so images
            // the page already fetched are reused here.
            if(engine.scope.get("browser") != null) imageCache = ((ActinScreen)((TypedValue)engine.scope.get("browser")).tokenValue).imageCache;
        }
        
        // Otherwise the cache from an earlier build of this builder is kept; a new one is made
        // only when none exists.
        if(imageCache == null) imageCache = new CookieBucket();
        
        // Fills screen and components as a side effect. The returned screen may be null when the
        // markup is not a usable midpui document.
        buildFromXmlDocument();
        
        return screen;
    }
    
    
    
    private void buildFromXmlDocument()
    {
        // position is kept in a field after the build; show() reads the screen element's onload
        // from it. With empty source this returns silently, and screen keeps whatever it held
        // before.
        if(source == null || source.length == 0) return;
        
        // check rootnode
        if("midpui".equals(ByteXmlDocument.readNode(source, 0, null)))
        {
            // Moves to the first child of the root. An optional leading script element is skipped,
            // so the element after it must be the screen.
            if((position = BinaryTreeUtil.getNextOffset(source, 0, 4)) < 0) return;
            
            if("script".equals(ByteXmlDocument.readNode(source, position, null)))
            {
                if((position = BinaryTreeUtil.findSibling(source, position, 8, 4)) < 0) return;
            }
            
            // type selects the screen class. An unrecognised type builds no screen.
            final String type = ByteXmlDocument.readNode(source, position, null);
            String title = ByteXmlDocument.getChildValue(source, position, "title", false);
            if(title == null) title = "";
            
            if("form".equals(type))
            {
                Form form = new Form(title);
                        
                int i = BinaryTreeUtil.getNextOffset(source, position, 4);
                
                // A form with no child elements returns here. In that case screen is not set, and
                // commands and imgres are never read.
                if(i <= 0) return;
                
                while(i > 0)
                {
                    String type2 = ByteXmlDocument.readNode(source, i, null);
                    
                    Item item = null;
                    
                    // label and text default to "" for every item type. text is the body of a
                    // string item or text field, and the alt text of an image item.
                    String s2 = ByteXmlDocument.getChildValue(source, i, "label", false);
                    if(s2 == null) s2 = "";
                    
                    String s3 = ByteXmlDocument.getChildValue(source, i, "text", false);
                    if(s3 == null) s3 = "";
                    
                    if("stringitem".equals(type2))
                    {
                        String s4 = ByteXmlDocument.getChildValue(source, i, "appearance", false);
                        // 0 is Item.PLAIN. Unknown appearance values also give plain.
                        int j = 0;
                        
                        if(s4 != null)
                        {
                            if("button".equals(s4))
                            {
                                j = StringItem.BUTTON;
                            }
                            else if("hyperlink".equals(s4))
                            {
                                j = StringItem.HYPERLINK;
                            }
                        }
                        
                        item = new StringItem(s2, s3, j);
                    }
                    else if("choicegroup".equals(type2))
                    {
                        int j = ChoiceGroup.EXCLUSIVE;
                        String s4 = ByteXmlDocument.getChildValue(source, i, "choicetype", false);
                        
                        if("multiple".equals(s4))
                        {
                            j = ChoiceGroup.MULTIPLE;
                        }
                        else if("popup".equals(s4))
                        {
                            j = ChoiceGroup.POPUP;
                        }
                        
                        Vector v = new Vector();
                        Vector v2 = new Vector();
                        Boolean bin_true = new Boolean(true);
                        Boolean bin_false = new Boolean(false);
                        
                        // Choices are the child elements named choice. A choice without a string
                        // child is skipped. A missing selected child counts as selected; only "no"
                        // or "false" clear it.
                        int k = BinaryTreeUtil.getNextOffset(source, i, 4);
                        
                        while(k > 0)
                        {
                            String s5 = ByteXmlDocument.readNode(source, k, null);
                            
                            if("choice".equals(s5))
                            {
                                s5 = ByteXmlDocument.getChildValue(source, k, "string", false);
                                String s6 = ByteXmlDocument.getChildValue(source, k, "selected", false);
                                
                                if(s5 != null)
                                {
                                    v.addElement(s5);
                                    
                                    if("no".equals(s6) || "false".equals(s6))
                                    {
                                        v2.addElement(bin_false);
                                    }
                                    else
                                    {
                                        v2.addElement(bin_true);
                                    }
                                }
                            }
                            
                            k = BinaryTreeUtil.findSibling(source, k, 8, 4);
                        }
                        
                        ChoiceGroup els = new ChoiceGroup(s2, j);
                        
                        ByteXmlDocument.getChildValue(source, i, "itemstatelistener", false);
                        
                        if(v.size() > 0)
                        {
                            final int els_max = v.size();
                            boolean[] selectedFlags = new boolean[els_max];
                            
                            for(k=0; k<els_max; k+=1)
                            {
                                els.append((String)v.elementAt(k), null);
                                
                                // v2 holds only the two Boolean instances created above, so the
                                // identity test is enough.
                                if(v2.elementAt(k) == bin_true)
                                {
                                    selectedFlags[k] = true;
                                }
                                else
                                {
                                    selectedFlags[k] = false;
                                }
                            }
                            
                            els.setSelectedFlags(selectedFlags);
                        }
                        
                        item = els;
                    }
                    else if("gauge".equals(type2))
                    {
                        
                    }
                    else if("imageitem".equals(type2))
                    {
                    	String src = ByteXmlDocument.getChildValue(source, i, "src", false);
                    	if(src != null && src.length() >= 1)
                    	{
                    		Image imageLoaded = null;
                    		// Images come only from the cache here. A missing src, a missing cache
                    		// entry or a decode failure leaves the item without an image.
                    		byte[] imageBuf = imageCache.get(src);
                    		
                    		if(imageBuf != null)
                    		{
                    			try
                    			{
                    				imageLoaded = ImageLoader.decodeImage(imageBuf);
                    			}
                    			catch(OutOfMemoryError ex) { }
                    			catch(Throwable ex) { }
                    		}
                    		
                    		item = new ImageItem(s2, imageLoaded, 3, s3);
                    	}
                    	else
                    	{
                    		item = new ImageItem(s2, null, 3, s3);
                    	}
                    }
                    else if("spacer".equals(type2))
                    {
                    	// Defaults are 300 wide and 1 high when minwidth or minheight are absent.
                    	int minw = ByteXmlDocument.getChildInt(source, i, "minwidth", false, 300);
                    	int minh = ByteXmlDocument.getChildInt(source, i, "minheight", false, 1);
                    	
                    	item = new Spacer(minw, minh);
                    }
                    else if("textfield".equals(type2))
                    {
                    	// maxsize defaults to 10000 characters. The TextField constructor rejects
                    	// initial text longer than maxsize.
                    	int j = ByteXmlDocument.getChildInt(source, i, "maxsize", false, 10000);
                    	int k = TextField.ANY;
                    	String s4 = ByteXmlDocument.getChildValue(source, i, "constraints", false);
                    	
                    	if("numeric".equals(s4))
                    	{
                    		// "numeric" maps to PHONENUMBER except on the listed Main.platform
                    		// values, where it maps to NUMERIC. The textbox and the update path
                    		// always use PHONENUMBER.
                    		k = TextField.PHONENUMBER;
                    		if(Main.platform == 1
                    				|| Main.platform == 8
                    				|| Main.platform == 9
                    				|| Main.platform == 10
                    				|| Main.platform == 11)
                    		{
                    			k = TextField.NUMERIC;
                    		}
                    	}
                    	else if("password".equals(s4))
                    	{
                    		k = TextField.PASSWORD;
                    	}
                    	else if("phonenumber".equals(s4))
                    	{
                    		k = TextField.PHONENUMBER;
                    	}
                    	else if("url".equals(s4))
                    	{
                    		k = TextField.URL;
                    	}
                    	else if("decimal".equals(s4))
                    	{
                    		k = TextField.DECIMAL;
                    	}
                    	
                    	item = new TextField(s2, s3, j, k);
                    }
                    
                    // Unhandled element types produce no item and are not appended. An item is
                    // registered only after it is appended, and a repeated id replaces the earlier
                    // entry.
                    if(item != null)
                    {
                        form.append(item);
                        
                        s3 = ByteXmlDocument.getChildValue(source, i, "id", false);
                        if(s3 != null) components.put(s3, item);
                    }
                    
                    i = BinaryTreeUtil.findSibling(source, i, 8, 4);
                }
                
                screen = form;
            }
            else if("list".equals(type))
            {
                // listtype defaults to exclusive. The select command below needs an implicit list.
                int i = List.EXCLUSIVE;
                String s2 = ByteXmlDocument.getChildValue(source, position, "listtype", false);
                
                if("multiple".equals(s2))
                {
                    i = List.MULTIPLE;
                }
                else if("implicit".equals(s2))
                {
                    i = List.IMPLICIT;
                }
                
                List list = new List(title, i);
                                    
                Vector v = new Vector();
                Vector v2 = new Vector();
                Boolean bin_true = new Boolean(true);
                Boolean bin_false = new Boolean(false);
                
                i = BinaryTreeUtil.getNextOffset(source, position, 4);

                while(i > 0)
                {
                    String type2 = ByteXmlDocument.readNode(source, i, null);
                    
                    if("choice".equals(type2))
                    {
                        s2 = ByteXmlDocument.getChildValue(source, i, "string", false);
                        String s3 = ByteXmlDocument.getChildValue(source, i, "selected", false);
                        
                        if(s2 != null)
                        {
                            v.addElement(s2);
                            
                            if("no".equals(s3) || "false".equals(s3))
                            {
                                v2.addElement(bin_false);
                            }
                            else
                            {
                                v2.addElement(bin_true);
                            }
                        }
                    }
                    
                    i = BinaryTreeUtil.findSibling(source, i, 8, 4);
                }
                
                if(v.size() > 0)
                {
                    final int els_max = v.size();
                    boolean[] selectedFlags = new boolean[els_max];
                    
                    for(i=0; i<els_max; i+=1)
                    {
                        list.append((String)v.elementAt(i), null);
                        
                        if(v2.elementAt(i) == bin_true)
                        {
                            selectedFlags[i] = true;
                        }
                        else
                        {
                            selectedFlags[i] = false;
                        }
                    }
                    
                    list.setSelectedFlags(selectedFlags);
                }
                
                screen = list;
            }
            else if("alert".equals(type))
            {
                AlertType atype = AlertType.INFO;
                // alerttype defaults to INFO for absent or unknown values, and alerttext defaults
                // to "".
                String s2 = ByteXmlDocument.getChildValue(source, position, "alerttype", false);
                
                if("error".equals(s2))
                {
                    atype = AlertType.ERROR;
                }
                else if("alarm".equals(s2))
                {
                    atype = AlertType.ALARM;
                }
                else if("warning".equals(s2))
                {
                    atype = AlertType.WARNING;
                }
                
                s2 = ByteXmlDocument.getChildValue(source, position, "alerttext", false);
                if(s2 == null) s2 = "";
                
                screen = new Alert(title, s2, null, atype);
            }
            else if("textbox".equals(type))
            {
                int j = ByteXmlDocument.getChildInt(source, position, "maxsize", false, 10000);
                String s2 = ByteXmlDocument.getChildValue(source, position, "text", false);
                if(s2 == null) s2 = "";
                
                int k = TextField.ANY;
                String s3 = ByteXmlDocument.getChildValue(source, position, "constraints", false);
                
                if("numeric".equals(s3))
                {
                    k = TextField.PHONENUMBER;
                }
                else if("password".equals(s3))
                {
                    k = TextField.PASSWORD;
                }
                else if("phonenumber".equals(s3))
                {
                    k = TextField.PHONENUMBER;
                }
                else if("url".equals(s3))
                {
                    k = TextField.URL;
                }
                else if("decimal".equals(s3))
                {
                    k = TextField.DECIMAL;
                }
                
                screen = new TextBox(title, s2, j, k);
            }
            else if("canvas".equals(type))
            {
                // The canvas receives this builder and is also exported to script as "canvas".
                ScriptCanvas canvas = new ScriptCanvas(this);
                
                screen = canvas;
                
                if(engine != null) engine.putObject("canvas", canvas);
            }
            
            // Command elements are searched for from the root node, independently of where the
            // screen element is.
            int command = ByteXmlDocument.findSibling(source, 0, "command", false, 0);
            
            
            // Only screens with at least one command get this builder as command listener. A
            // canvas without commands is switched to full screen mode instead.
            if(screen != null && command > 0)
            {
                screen.setCommandListener(this);
                
                while(command > 0)
                {
                    String command_id = ByteXmlDocument.getChildValue(source, command, "id", false);
                    String command_label = ByteXmlDocument.getChildValue(source, command, "label", false);
                    // An absent or unknown commandtype gives Command.OK. "select" and "itemstate"
                    // also fall through to OK here and are handled below.
                    int command_type = Command.OK;
                    String s2 = ByteXmlDocument.getChildValue(source, command, "commandtype", false);
                    
                    if("back".equals(s2))
                    {
                        command_type = Command.BACK;
                    }
                    else if("cancel".equals(s2))
                    {
                        command_type = Command.CANCEL;
                    }
                    else if("exit".equals(s2))
                    {
                        command_type = Command.EXIT;
                    }
                    else if("help".equals(s2))
                    {
                        command_type = Command.HELP;
                    }
                    else if("stop".equals(s2))
                    {
                        command_type = Command.STOP;
                    }
                    
                    int command_priority = ByteXmlDocument.getChildInt(source, command, "priority", false, 0);
                    
                    // A command needs both an id and a label; otherwise it is skipped without
                    // error.
                    if(command_id != null && command_label != null)
                    {
                        Command cmd = new Command(command_label, command_type, command_priority);
                        
                        if("select".equals(s2))
                        {
                            List list = (List)screen;
                            // The list's built-in select command is stored under this id, so a
                            // selection resolves through findId to "cmd_<id>_action". The cast
                            // requires the root screen to be a List. The label, type and priority
                            // read above are not used for it.
                            components.put(command_id, List.SELECT_COMMAND);
                            list.setSelectCommand(List.SELECT_COMMAND);
                        }
                        else if("itemstate".equals(s2))
                        {
                            // This command is kept under its id but never added to the screen; it
                            // only turns on item state events for the form. The cast requires the
                            // root screen to be a Form.
                            components.put(command_id, cmd);
                            ((Form)screen).setItemStateListener(this);
                        }
                        else
                        {
                            components.put(command_id, cmd);
                            screen.addCommand(cmd);
                        }
                    }
                    
                    command = ByteXmlDocument.findSibling(source, command, "command", false, 0);
                }
                
                // The screen is registered under its id only inside this branch, so a screen
                // without any command cannot be reached by query or update.
                String screenId = ByteXmlDocument.getChildValue(source, position, "id", false);
                
                if(screenId != null) components.put(screenId, screen);
            }
            else if(screen instanceof Canvas)
            {
                ((Canvas)screen).setFullScreenMode(true);
            }
            
            {
            	// imgres is a comma-separated list of image URLs. They are fetched only after all
            	// items are built, so image items in this same build see only images that were
            	// already cached. A later build or an "src" update picks the new ones up.
            	int i = ByteXmlDocument.findChild(source, position, "imgres", false);
            	if(i > 0)
            	{
            		String s = ByteXmlDocument.getChildValue(source, position, "imgres", false);
            		String[] uris = UrlUtils.split(s, 0, s.length(), ',');
            		
            		for(i=0; i<uris.length; i+=1)
            		{
            			s = uris[i];
            			
            			// it's image cookie cache so we can use it's url as key
            			if(imageCache.get(s) == null)
            			{
            				// URLs already in the cache are not fetched again. The read blocks the
            				// building thread, and a null result is not cached, so the next build
            				// tries again.
            				byte[] data = UrlStreams.readAllBytes(s);
            				if(data != null)
            				{
            					imageCache.put(s, data);
            				}
            			}
            		}
            	}
            }
        }
    }
    
    
    
    public final void commandAction(Command command, Displayable displayable)
    {
        String id;
        
        if((id = findId(command)) != null && engine != null)
        {
            // Script handlers are found by name, so a command with id "save" calls
            // "cmd_save_action". Renaming an id in the markup means renaming the script function
            // too.
            String funcId = new StringBuffer("cmd").append('_').append(id).append('_').append("action").toString();
            
            try
            {
                engine.invoke(funcId, null);
            }
            catch(Throwable ex)
            {
                // Any exception or error thrown by the handler leaves this screen and shows the
                // main canvas.
                returnToMain();
            }
        }
    }
    
    
    
    public final void itemStateChanged(Item item)
    {
        String id;
        
        if((id = findId(item)) != null && engine != null)
        {
            // Item changes use the same naming as commands, so an item with id "city" calls
            // "cmd_city_action". Failures are ignored and the current screen stays.
            String funcId = new StringBuffer("cmd").append('_').append(id).append('_').append("action").toString();
            
            try
            {
                engine.invoke(funcId, null);
            }
            catch(Throwable ex) { }
        }
    }
    
    
    
    /**
     * Looks up the id a widget or command was registered under, comparing by identity. The scan is
     * linear over all ids. If one object is stored under two ids, the id returned depends on
     * Hashtable enumeration order. Returns null when the object was never registered.
     */
    private String findId(Object object)
    {
        Enumeration e = components.keys();
        String id = null;
        
        while(e.hasMoreElements())
        {
            Object obj = components.get(id = (String)e.nextElement());
            
            if(object == obj)
            {
                return id;
            }
        }
        
        return null;
    }
    
    
    
    /**
     * onload runs at most once per builder, even across rebuilds and repeated show calls. It runs
     * before the screen is made current, so the handler can fill the screen first. Failures,
     * including a null engine, are ignored.
     */
    public final void show()
    {
        String type = ByteXmlDocument.readNode(source, position, null);
        
        String onload = ByteXmlDocument.getChildValue(source, position, "onload", false);
            
        if(onload != null && onloadFired == false)
        {
            onloadFired = true;

            String onloadHandlerName = PageDocument.makeHandlerName(type, "onload", onload);

            try
            {
                engine.invoke(onloadHandlerName, null);
            }
            catch(Throwable ex) { }
        }
        
        Display display = Main.display;
        
        display.setCurrent(screen);
    }
    
    
    
    /**
     * Used for "destroy" and after a failed command handler. It shows the main canvas whatever is
     * current.
     */
    public static void returnToMain()
	{
		Displayable d = Main.canvas;
		
		Display display = Main.display;
		
		display.setCurrent(d);
	}

	
	
	/**
	 * Script entry point. This call's arguments are args[argm] through args[argm+argc-1]. Unknown
	 * names, unknown ids and unsupported properties return null.
	 */
	public final TypedValue invokeMethod(String funcName, TypedValue[] args, int argm, int argc, ExecutionState caller)
	{
		if(funcName.equals("show"))
		{
			show();
			return null;
		}
		else if(funcName.equals("destroy"))
		{
			returnToMain();
			return null;
		}
		else if(funcName.equals("new"))
		{
			// A fresh builder with its own components, and no engine until it builds.
			return new TypedValue(new UiBuilder());
		}
		else if(funcName.equals("buildFromXml"))
		{
			// Only one to three arguments build anything; any other count does nothing. The built
			// screen is not returned to the script; "show" displays it.
			switch(argc)
			{
				case 1:	{ buildFromXml(args[argm].stringValue, null, null); break; }
				case 2: { buildFromXml(args[argm].stringValue, (PageDocument)args[argm+1].tokenValue, null); break; }
				case 3: { buildFromXml(args[argm].stringValue, (PageDocument)args[argm+1].tokenValue, (ScriptHashtable)args[argm+2].tokenValue); break; }
			}
		}
		else if(funcName.equals("buildFromUrl"))
		{
			switch(argc)
			{
				case 1: { buildFromUrl(args[argm].stringValue, null, null); break; }
				case 2: { buildFromUrl(args[argm].stringValue, (PageDocument)args[argm+1].tokenValue, null); break; }
				case 3: { buildFromUrl(args[argm].stringValue, (PageDocument)args[argm+1].tokenValue, (ScriptHashtable)args[argm+2].tokenValue); break; }
			}
		}
		else if(funcName.equals("addImageCache"))
		{
			// The response is cached under the request URL, the same key that image item src and
			// imgres use. An empty body is not cached.
			XhrRequest request = (XhrRequest)args[argm].tokenValue;
			byte[] data;
			
			if(imageCache != null && request.responseBody.size() > 0)
			{
				data = request.responseBody.toByteArray();
				String key = request.context.url;
				imageCache.put(key, data);
			}
		}
		else if(funcName.equals("isImageAvailable"))
		{
			String imgUri = args[argm].stringValue;
			
			if(imageCache != null && imageCache.get(imgUri) != null)
			{
				// Returns 1 or 0 rather than a boolean.
				return new TypedValue(1);
			}
			
			return new TypedValue(0);
		}
		
		if(funcName.equals("query"))
		{
			String id = args[argm].stringValue;
			String property = args[argm+1].stringValue;
			
			Object component;
			
			if((component = components.get(id)) instanceof ChoiceGroup)
			{
				ChoiceGroup object = (ChoiceGroup)component;
				
				if("size".equals(property))
				{
					return new TypedValue(object.size());
				}
				else if("selectedFlags".equals(property))
				{
					// The flags are encoded one character per element; for example "101" means the
					// first and third are selected.
					boolean[] flags = new boolean[object.size()];
					object.getSelectedFlags(flags);
					StringBuffer buffer = new StringBuffer(flags.length);
					
					for(int i=0, max=flags.length; i<max; i+=1)
					{
						if(flags[i])
						{
							buffer.append('1');
						}
						else
						{
							buffer.append('0');
						}
					}
					
					return new TypedValue(buffer.toString());
				}
				else if("selectedIndex".equals(property))
				{
					return new TypedValue(object.getSelectedIndex());
				}
			}
			else if(component instanceof TextField)
			{
				TextField object = (TextField)component;
				
				if("size".equals(property))
				{
					return new TypedValue(object.size());
				}
				else if("maxSize".equals(property))
				{
					return new TypedValue(object.getMaxSize());
				}
				else if("string".equals(property))
				{
					return new TypedValue(object.getString());
				}
			}
			else if(component instanceof TextBox)
			{
				TextBox object = (TextBox)component;
				
				if("size".equals(property))
				{
					return new TypedValue(object.size());
				}
				else if("maxSize".equals(property))
				{
					return new TypedValue(object.getMaxSize());
				}
				else if("string".equals(property))
				{
					return new TypedValue(object.getString());
				}
			}
			else if(component instanceof List)
			{
				List object = (List)component;
                
				if("size".equals(property))
				{
					return new TypedValue(object.size());
				}
				else if("selectedFlags".equals(property))
				{
					boolean[] flags = new boolean[object.size()];
					object.getSelectedFlags(flags);
					StringBuffer buffer = new StringBuffer(flags.length);
					
					for(int i=0, max=flags.length; i<max; i+=1)
					{
						if(flags[i])
						{
							buffer.append('1');
						}
						else
						{
							buffer.append('0');
						}
					}
					
					return new TypedValue(buffer.toString());
				}
				else if("selectedIndex".equals(property))
				{
					return new TypedValue(object.getSelectedIndex());
				}
			}
			else if(component instanceof Command)
			{
				Command object = (Command)component;
                
				if("label".equals(property))
				{
					return new TypedValue(object.getLabel());
				}
			}
		}
		else if(funcName.equals("update"))
		{
			String id = args[argm].stringValue;
			String property = args[argm+1].stringValue;
			String value = args[argm+2].stringValue;
			
			Object component;
			
			if((component = components.get(id)) instanceof ChoiceGroup)
			{
				ChoiceGroup object = (ChoiceGroup)component;
				
				if("selectedFlags".equals(property))
				{
					// Any character other than '0' selects, so "1x0" gives true, true, false.
					// Number parse failures in the index branches propagate to the script caller.
					boolean[] flags = new boolean[value.length()];
					
					for(int i=0, max=flags.length; i<max; i+=1)
					{
						if(value.charAt(i) == '0')
						{
							flags[i] = false;
						}
						else
						{
							flags[i] = true;
						}
					}
					
					object.setSelectedFlags(flags);
				}
				else if("selectedIndex".equals(property))
				{
					object.setSelectedIndex(Integer.parseInt(value), true);
				}
				else if("deselectedIndex".equals(property))
				{
					object.setSelectedIndex(Integer.parseInt(value), false);
				}
				else if("label".equals(property))
				{
					((Item)object).setLabel(value);
				}
			}
			else if(component instanceof TextField)
			{
				TextField object = (TextField)component;
				
				if("maxSize".equals(property))
				{
					object.setMaxSize(Integer.parseInt(value));
				}
				else if("string".equals(property))
				{
					object.setString(value);
				}
				else if("constraints".equals(property))
				{
					// "numeric" gives PHONENUMBER on every platform here. Unknown values give ANY.
					int k = TextField.ANY;
					String s3 = value;
	                
					if("numeric".equals(s3))
					{
						k = TextField.PHONENUMBER;
					}
					else if("password".equals(s3))
					{
						k = TextField.PASSWORD;
					}
					else if("phonenumber".equals(s3))
					{
						k = TextField.PHONENUMBER;
					}
					else if("url".equals(s3))
					{
						k = TextField.URL;
					}
					else if("decimal".equals(s3))
					{
						k = TextField.DECIMAL;
					}
					
					object.setConstraints(k);
				}
				else if("label".equals(property))
				{
					((Item)object).setLabel(value);
				}
			}
			else if(component instanceof TextBox)
			{
				TextBox object = (TextBox)component;
				
				if("maxSize".equals(property))
				{
					object.setMaxSize(Integer.parseInt(value));
				}
				else if("string".equals(property))
				{
					object.setString(value);
				}
				else if("constraints".equals(property))
				{
					int k = TextField.ANY;
					String s3 = value;
				
					if("numeric".equals(s3))
					{
						k = TextField.PHONENUMBER;
					}
					else if("password".equals(s3))
					{
						k = TextField.PASSWORD;
					}
					else if("phonenumber".equals(s3))
					{
						k = TextField.PHONENUMBER;
					}
					else if("url".equals(s3))
					{
						k = TextField.URL;
					}
					else if("decimal".equals(s3))
					{
						k = TextField.DECIMAL;
					}
					
					object.setConstraints(k);
				}
			}
			else if(component instanceof List)
			{
				List object = (List)component;
				
				if("selectedFlags".equals(property))
				{
					boolean[] flags = new boolean[value.length()];
					
					for(int i=0, max=flags.length; i<max; i+=1)
					{
						if(value.charAt(i) == '0')
						{
							flags[i] = false;
						}
						else
						{
							flags[i] = true;
						}
					}
					
					object.setSelectedFlags(flags);
				}
				else if("selectedIndex".equals(property))
				{
					object.setSelectedIndex(Integer.parseInt(value), true);
				}
				else if("deselectedIndex".equals(property))
				{
					object.setSelectedIndex(Integer.parseInt(value), false);
				}
				else if("command".equals(property))
				{
					// Command labels cannot be changed in place. The command is replaced by one
					// with the new label and the old type and priority, and the id is pointed at
					// the replacement so handlers still resolve. value is the command id and
					// args[argm+3] is the new label.
					String cmdText = args[argm+3].stringValue;
					Command command = (Command)components.get(value), command2;
					command2 = new Command(cmdText, command.getCommandType(), command.getPriority());
					components.remove(command);
					components.put(value, command2);
					object.removeCommand(command);
					object.addCommand(command2);
				}
				else if("label".equals(property))
				{
					((Displayable)object).setTitle(value);
				}
			}
			else if(component instanceof StringItem)
			{
				StringItem object = (StringItem)component;
				
				if("text".equals(property))
				{
					object.setText(value);
				}
				else if("label".equals(property))
				{
					((Item)object).setLabel(value);
				}
			}
			else if(component instanceof ImageItem)
			{
				ImageItem object = (ImageItem)component;
				
				if("src".equals(property))
				{
					// As with image items at build time, only cached data is used. With no entry
					// the image is cleared.
					Image imageLoaded = null;
		    		byte[] imageBuf = imageCache.get(value);
		    		
		    		if(imageBuf != null)
		    		{
		    			try
		    			{
		    				imageLoaded = ImageLoader.decodeImage(imageBuf);
		    			}
		    			catch(OutOfMemoryError ex) { }
		    			catch(Throwable ex) { }
		    		}
					
					object.setImage(imageLoaded);
				}
			}
			else if(component instanceof Alert)
			{
				Alert object = (Alert)component;
				
				if("alerttext".equals(property))
				{
					object.setString(value);
				}
			}
			else if(component instanceof Form)
			{
				Form object = (Form)component;
				
				if("command".equals(property))
				{
					String cmdText = args[argm+3].stringValue;
					Command command = (Command)components.get(value), command2;
					command2 = new Command(cmdText, command.getCommandType(), command.getPriority());
					components.remove(command);
					components.put(value, command2);
					object.removeCommand(command);
					object.addCommand(command2);
				}
				else if("label".equals(property))
				{
					((Form)object).setTitle(value);
				}
			}
		}
		else if(funcName.equals("insert"))
		{
			String id = args[argm].stringValue;
			String property = args[argm+1].stringValue;
			String value = args[argm+2].stringValue;
			
			Object component;
			
			if((component = components.get(id)) instanceof List)
			{
				List object = (List)component;
				
				if("append".equals(property))
				{
					object.append(value, null);
					return null;
				}
			}
			else if(component instanceof Form)
			{
				Form object = (Form)component;
				
				if("append".equals(property))
				{
					String id2 = args[argm+3].stringValue;
					Item item = null;
					
					if(value.equals("choicegroup"))
					{
						int j = ChoiceGroup.EXCLUSIVE;
						String s4 = args[argm+4].stringValue;
						
						if("multiple".equals(s4))
						{
							j = ChoiceGroup.MULTIPLE;
						}
						else if("popup".equals(s4))
						{
							j = ChoiceGroup.POPUP;
						}
						
						// Items appended from script get fixed labels and defaults. A text field
						// holds up to 256 characters with constraints 0, which is TextField.ANY.
						item = new ChoiceGroup("choice", j);
						
						object.append(item);
					}
					else if(value.equals("textfield"))
					{
						item = new TextField("text", "", 256, 0);
						
						object.append(item);
					}
					else if(value.equals("stringitem"))
					{
						item = new StringItem("", "");
						
						object.append(item);
					}
					
					if(id2 != null && item != null) components.put(id2, item);
					
					return null;
				}
				else if("insert".equals(property))
				{
					String id2 = args[argm+3].stringValue;
					// Only string items can be inserted at a position. index follows Form.insert
					// bounds.
					int index = args[argm+4].intValue;
					Item item = null;
					
					if(value.equals("stringitem"))
					{
						item = new StringItem("", "");
						
						object.insert(index, item);
					}
					
					if(id2 != null && item != null) components.put(id2, item);
					
					return null;
				}
			}
			else if(component instanceof ChoiceGroup)
			{
				ChoiceGroup object = (ChoiceGroup)component;
				
				if("append".equals(property))
				{
					object.append(value, null);
					return null;
				}
			}
		}
		else if(funcName.equals("delete"))
		{
			String id = args[argm].stringValue;
			String property = args[argm+1].stringValue;
			
			Object component;
			
			if((component = components.get(id)) instanceof List)
			{
				List
				object = (List)component;
                
				// Only a List supports delete, and only with "deleteAll".
				if(property.equals("deleteAll"))
				{
					object.deleteAll();
					return null;
				}
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Only writes (accessType 1) are handled, and only "jsExport" has an effect: its String and
	 * ScriptObject entries are exported into the script scope. The passed value is returned
	 * unchanged.
	 */
	public final TypedValue getOrSetMember(String memberName, int accessType, TypedValue memberValue)
	{
		if(accessType == 1)
		{
			if("jsExport".equals(memberName))
			{
				ScriptHashtable exObject = (ScriptHashtable)memberValue.tokenValue;
				
				if(engine != null && exObject != null)
				{
					Enumeration e = exObject.keys();
					
					while(e.hasMoreElements())
					{
						String s = (String)e.nextElement();
						Object value;
						
						if((value = exObject.get(s)) instanceof String)
						{
							engine.putValue(s, new TypedValue((String)value));
						}
						else if(value instanceof ScriptObject)
						{
							engine.putValue(s, new TypedValue((ScriptObject)value));
						}
					}
				}
			}
			
			return memberValue;
		}
		
		return memberValue;
	}
}
