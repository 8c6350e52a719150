/*
 * Checks that E4XInvoker passes the request to the named function as E4X, makes each context map
 * entry a script global, rejects a name that is not a function when it is constructed, and starts
 * each invocation with fresh globals.
 */
package utils;

import static org.junit.Assert.*;

import java.util.Collections;

import org.apache.xmlbeans.XmlObject;
import org.junit.Test;

public class E4XInvokerTest
{
    static Object invoke(E4XInvoker invoker, String request) throws Exception
    {
        // Every invocation here gets the global user with the value "ann".
        return invoker.invoke(XmlObject.Factory.parse(request), Collections.singletonMap("user", "ann"));
    }

    @Test
    public void callsFunctionWithRequestAndContexts() throws Exception
    {
        E4XInvoker invoker = new E4XInvoker("test.js", "function f(req) { return <r><count>{req.item.length()}</count>"
                + "<text>{req.@text}</text><user>{user}</user></r>; }", "f");
        assertEquals("<r><count>2</count><text>hi</text><user>ann</user></r>",
                invoke(invoker, "<req text='hi'><item/><item/></req>").toString().replaceAll("\\s", ""));
    }

    @Test
    public void undefinedFunctionIsConfigurationError()
    {
        try
        {
            // g is defined but holds a number, so the constructor is expected to throw before any
            // call.
            new E4XInvoker("test.js", "var g = 1;", "g");
            fail();
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().startsWith("configuration error: script function"));
        }
    }

    @Test
    public void globalsWrittenByOneInvocationAreNotSeenByTheNext() throws Exception
    {
        E4XInvoker invoker = new E4XInvoker("test.js", "function f(req) { var seen = typeof mark; mark = 1; return <r>{seen}</r>; }", "f");
        assertEquals("undefined", invoke(invoker, "<req/>").toString());
        // The second call still reports undefined, so the mark written by the first call did not
        // carry over.
        assertEquals("undefined", invoke(invoker, "<req/>").toString());
    }
}
