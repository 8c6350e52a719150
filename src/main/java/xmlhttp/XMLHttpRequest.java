package xmlhttp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.xml.XMLObject;

/**
 * Rhino's naming exposes jsFunction_ members to scripts as methods and jsGet_ members as read-only
 * properties.
 */
public class XMLHttpRequest extends ScriptableObject
{
    private HttpURLConnection con;
    private int status;
    private String statusText;
    private String responseText;

    @Override
    public String getClassName()
    {
        return "XMLHttpRequest";
    }

    // Requests are synchronous since the invoker waits for the function's result, so an async
    // argument is not taken.
    public void jsFunction_open(String method, String url) throws Exception
    {
        con = (HttpURLConnection)new URL(url).openConnection();
        con.setRequestMethod(method);
    }

    /**
     * Must come after open, which creates con; before open, con is null. After send,
     * HttpURLConnection rejects header changes.
     */
    public void jsFunction_setRequestHeader(String name, String value)
    {
        con.setRequestProperty(name, value);
    }

    public void jsFunction_send(Object body) throws Exception
    {
        // A call to send() with no argument passes Undefined, so nothing is written and the
        // request goes without a body.
        if (body != null && body != Undefined.instance)
        {
            // toString of an E4X element with simple content would drop its markup.
            if (body instanceof XMLObject)
                body = ScriptableObject.callMethod((XMLObject)body, "toXMLString", new Object[0]);
            
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            // Always UTF-8, whatever Content-Type the script set.
            out.write(Context.toString(body).getBytes("UTF-8"));
            out.close();
        }
        
        // This sends the request if no body was written, so status must be read before either
        // stream.
        status = con.getResponseCode();
        statusText = con.getResponseMessage();
        
        // An error status is a result for the script, and its body comes from the error stream,
        // which is null when there is no body.
        try (InputStream is = status < 400 ? con.getInputStream() : con.getErrorStream())
        {
            responseText = is == null ? "" : new String(is.readAllBytes(), "UTF-8");
        }
    }

    public int jsGet_status()
    {
        return status;
    }

    public String jsGet_statusText()
    {
        return statusText;
    }

    public String jsGet_responseText()
    {
        return responseText;
    }

    /**
     * Gives null for a header the response lacks.
     */
    public String jsFunction_getResponseHeader(String name)
    {
        return con.getHeaderField(name);
    }
}
