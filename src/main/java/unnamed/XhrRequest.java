/*
 * Exposes an XMLHttpRequest-style object to the script VM. Scripts call methods through
 * invokeMethod and read or write properties through getOrSetMember, while the download side
 * reports progress through handleData and handleStatus. A usable request comes from calling new on
 * an existing instance, which ties the new object to the caller's root VM. open stores the URL,
 * setRequestHeader fills header arrays in the transaction's attributes, and send hands the
 * HttpTransaction to the browser screen found in the VM globals. Each readyState change calls the
 * onreadystatechange handler, and received bytes collect in responseBody, which responseText and
 * responseXML decode with the response charset or UTF-8.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 脚本扩展库: XMLHttpRequest<br>
 * 该类实现XMLHttpRequest功能
 */
public final class XhrRequest implements DownloadListener, ScriptObject
{
    /**
     * Holds the URL, the request attributes and the responseData map that the response getters
     * read.
     */
    public final HttpTransaction context;
    /**
     * 0 at construction, 1 when send starts, 2 and 3 from download callbacks, and 4 when the
     * download finishes or send fails.
     */
    private int readyState;
    private TypedValue readyStateHandler; // 状态回调
    private ScriptVm vm; // 脚本虚拟机运行层
    private boolean aborted;
    public final ByteArrayOutputStream responseBody;
    
    /**
     * The handler starts as an empty TypedValue, so reading onreadystatechange before it is set
     * copies that empty value.
     */
    public XhrRequest()
    {
        this.context = new HttpTransaction(this);
        this.readyState = 0;
        this.readyStateHandler = new TypedValue((ScriptObject) null);
        this.aborted = false;
        this.responseBody = new ByteArrayOutputStream(); 
    }
    
    @Override
    public final TypedValue invokeMethod(String name, TypedValue[] argv, int argi,
            int argc, ExecutionState cx) 
        throws UnsupportedEncodingException
    {
        String str;
        // new acts as a factory: the instance it is called on stays untouched, and the new one
        // gets the caller's root VM, which dispatchReadyState needs.
        if("new".equals(name))
        {
            XhrRequest request = new XhrRequest();
            request.vm = cx.root;
            return new TypedValue(request);
        }
        if("open".equals(name))
        {
            // The URL is the second argument; the argument at argi is not read here.
            str = argv[argi + 1].stringValue;
            context.url = str;
            // Only argument counts 3 to 5 are accepted; the isValid result for the async argument
            // is discarded, so every request takes the same send path.
            switch(argc)
            {
                case 3:
                {
                    argv[argi + 2].isValid();   // 是否异步
                    break;
                }
                case 4:
                {
                    break;
                }
                case 5:
                {
                    break;
                }
                default:
                {
                    // 错误: open 调用时参数个数不正确
                    return null;
                }
            }  
        }
        else if("send".equals(name)) // 发送请求
        {
            // 发送当前请求
            switch(argc)
            {
            // The body is UTF-8 encoded and handed over with its byte length, and control falls
            // through to default.
            case 1:
                {
                    // 附带内容
                    String content = argv[argi].stringValue;
                    byte[] bytes = content.getBytes("UTF-8");
                    ByteArrayInputStream data = new ByteArrayInputStream(bytes);
                    context.setContent(data, bytes.length);
                }
            default:
                break;
            }
            try
            {
                // The browser screen is looked up in the VM globals on each send; a missing or
                // differently typed entry throws and lands in the catch below.
                ActinScreen ui = (ActinScreen) ((TypedValue) ScriptVm.globals.get("browser")).tokenValue;
                // State 1 is dispatched before beginLoad is called, so the handler sees it before
                // any state the load itself sets.
                readyState = 1;  
                dispatchReadyState();
                ui.beginLoad(context, null);
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
                // The request never runs: it ends at once, with no status, as a failed load does.
                readyState = 4;
                dispatchReadyState();
            }
        }
        else if("abort".equals(name)) // 取消当前请求
        {
            // Only sets the flag that isFinished reports; readyState and responseBody are left as
            // they are.
            aborted = true;    
        }
        else if("getResponseHeader".equals(name))
        {
            if((str = argv[argi].stringValue) == null)
            {
                // 错误:参数为空
                return new TypedValue(""); 
            }
            // Lookup ignores case: four header names map to the transaction's http.content keys,
            // any other name is looked up lowercased as is, and a missing entry gives an empty
            // string.
            str = str.toLowerCase();
            if(str.equals("content-encoding"))
            {
                str = "http.content.encoding";
            }
            else if(str.equals("content-type"))
            {
                str = "http.content.type";
            }
            else if(str.equals("content-disposition"))
            {
                str = "http.content.disposition";
            }
            else if(str.equals("charset"))
            {
                str = "http.content.charset";
            }
            Object tmp = context.responseData.get(str);
            if(tmp != null)
            {
                return new TypedValue(tmp.toString());
            }
            return new TypedValue(""); 
        }
        else if("setRequestHeader".equals(name))
        {   
            String reqKey = argv[argi].stringValue;
            String reqValue = argv[argi + 1].stringValue;
            if(reqKey == null || reqValue == null)
            {
                return null; // 参数错误
            }
            // Headers are kept as two parallel arrays that grow by one on each call; a repeated
            // name is appended again, not replaced.
            String[] tempNames = (String[]) context.attributes.get("http.header.names");
            String[] tempValues = (String[]) context.attributes.get("http.header.values");
            if(tempNames != null)
            {
                String[] newNames = new String[tempNames.length + 1];
                String[] newValues = new String[tempNames.length + 1];
                System.arraycopy(tempNames, 0, newNames, 0, tempNames.length);
                System.arraycopy(tempValues, 0, newValues, 0, tempNames.length);
                
                newNames[tempNames.length] = reqKey;
                newValues[tempNames.length] = reqValue;
    
                context.attributes.put("http.header.names", newNames);
                context.attributes.put("http.header.values", newValues); 
            }
            else
            {
                context.attributes.put("http.header.names", new String[] { reqKey });
                context.attributes.put("http.header.values", new String[] { reqValue });
            }
        }
        // Every branch except new and the early error returns ends here and gives null to the
        // script.
        return null;
    }
    @Override
    public final TypedValue getOrSetMember(String localname, int operation, 
            TypedValue value)
    {
        // operation 0 copies the handler into value and 1 stores value as the handler; any other
        // operation changes nothing.
        if("onreadystatechange".equals(localname))
        {
            if(operation == 0) // 获取变量
            {
                value.copyFrom(this.readyStateHandler);
            }
            else if(operation == 1) // 设置变量
            {
                this.readyStateHandler.copyFrom(value);
            }
            return value;
        } 
        else if("readyState".equals(localname))
        {
            // readyState is read-only: it is written into value whatever the operation.
            value.setInt(this.readyState);
            return value;
        }
        else if("responseText".equals(localname))
        {
            // Decodes everything received so far, so during state 3 it returns partial text; an
            // unsupported charset name makes the getter return null.
            byte[] content = responseBody.toByteArray();
            try
            {
                String coding = "UTF-8";
                if(context.responseData.get("http.content.charset") != null)
                {
                    coding = (String) context.responseData.get("http.content.charset");
                }
                value.setString(new String(content, coding));
                return value;
            }
            catch(Throwable ex)
            {
                return null;
            }
        }
        else if("responseXML".equals(localname))
        {
            byte[] content = responseBody.toByteArray();
            try
            {
                String coding = "UTF-8";         
                if(context.responseData.get("http.content.charset") != null)
                {
                    coding = (String) context.responseData.get("http.content.charset");
                }            
                String str = new String(content, coding);
    
                // Parses the decoded text into a new document on every read; any decoding or parse
                // failure returns null.
                ByteXmlDocument dom = new ByteXmlDocument();
                XmlParser parser = new XmlParser(dom, false);
                parser.parse(str.toCharArray(), 0, str.length());
                parser.finish();
                value.setToken(dom);
                return value;
            }
            catch(Throwable ex)
            {
                return null;
            }
        }
        else if("status".equals(localname))
        {
            int status = -1;
            try
            {
                // A missing or non-Integer status code throws and is swallowed, which leaves -1.
                status = ((Integer) context.responseData.get("http.statuscode")).intValue();
            }
            catch(Throwable ex)
            {
            }
            value.setInt(status);
            return value;
        }
        else if("statusText".equals(localname))
        {
            String msg = "UNKNOWN";
            try
            {
                if(context.responseData.get("http.statusmsg") != null)
                {
                    msg = (String) context.responseData.get("http.statusmsg");
                }
            }
            catch(Throwable ex)
            {
            }
            value.setString(msg);
            return value;
        }
        else if("contentLength".equals(localname))
        {
            try
            {
                // When no length is stored, value comes back unchanged; only a non-Integer entry
                // sets -1.
                if(context.responseData.get("http.content.length") != null)
                {
                    value.setInt(((Integer) context.responseData.get("http.content.length")).intValue());
                }
            }
            catch(Throwable ex)
            {
                value.setInt(-1);
            }            
            return value;
        }
        else if("receivedBytes".equals(localname))
        {
            // Counts the bytes buffered so far, unlike the announced length in contentLength.
            value.setInt(this.responseBody.size());
            return value;
        }
        else if("url".equals(localname))
        {
            value.setString(context.url);
            return value;
        }
        // 返回自身引用
        value.setToken(this);
        return value;
    }
    
    @Override
    public final boolean isFinished()
    {
        return this.aborted;
    }
    
    private void dispatchReadyState()
    {
        try
        {
            // The handler is called with no arguments. vm is set only in the new branch, so on an
            // instance made directly by the constructor the call throws and is swallowed, just as
            // any error raised by the handler is.
            this.vm.callMethod(readyStateHandler.tokenValue, null, null);
        }
        catch(Throwable ex)
        {
        }
    }
    
    @Override
    public final void handleData(HttpTransaction context, byte[] data)
    {
        // Each chunk moves the request to state 3, is appended to responseBody and fires the
        // handler, so the handler runs once per chunk.
        this.readyState = 3;
        try
        {
            responseBody.write(data);
        }
        catch(Throwable ex)
        {
        }
        dispatchReadyState();
    }
    
    @Override
    public final void handleStatus(HttpTransaction context, int status)
    {
        // Only status 0x10 (to state 2) and 0x13 (to state 4) change the state; every other status
        // is ignored.
        switch(status)
        {
            case 0x10: 
                this.readyState = 2;
                dispatchReadyState();
                break;
            case 0x13: 
                this.readyState = 4;
                try
                {
                    // Closing a ByteArrayOutputStream has no effect, so responseBody stays
                    // readable after state 4.
                    responseBody.close();
                }
                catch(Throwable ex)
                {
                }
                dispatchReadyState();
                break;
            default:
                break;
        }
    }
}
