import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;
import org.um.alfresco.SimpleHttpConnection;

import utils.E4XInvoker;

// Usage: Example script.js functionName request.xml
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Alfresco's part: the Spring file names the extension, and scripts see it under that name.
        SimpleHttpConnection http = new SimpleHttpConnection();
        http.setExtensionName("simplehttp");
        // Each key is the name a script uses for its object, so it must match the extension name
        // set above.
        Map contexts = new HashMap();
        contexts.put(http.getExtensionName(), http);

        // The caller's part.
        String script = new String(Files.readAllBytes(Paths.get(args[0])));
        // args[1] names the script function, and the constructor rejects a name the script does
        // not define as a function.
        E4XInvoker invoker = new E4XInvoker(args[0], script, args[1]);
        System.out.println(invoker.invoke(XmlObject.Factory.parse(new File(args[2])), contexts));
    }
}
