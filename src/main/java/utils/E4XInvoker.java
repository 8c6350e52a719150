/*
 * Compiles a script once into a shared scope holding standard objects, the script's globals and an
 * XMLHttpRequest class, then looks up one named function. Each invoke builds a fresh scope whose
 * prototype is the shared scope, adds the caller's context values to it, wraps the XmlObject
 * request as an E4X XML object and calls the function with it. The dynamic scope feature, switched
 * on through the global context factory, lets functions compiled in the shared scope resolve names
 * through the per-call scope. Setup problems surface as RuntimeExceptions with a "configuration
 * error" prefix.
 */
package utils;

import java.util.Iterator;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xmlhttp.XMLHttpRequest;

public class E4XInvoker
{
    static
    {
        ContextFactory.initGlobal(new DynamicScopeFactory());
    }
    
    // Enables dynamic scope so per-invocation scopes can share the compiled script scope
    private static class DynamicScopeFactory extends ContextFactory
    {
        @Override
        protected boolean hasFeature(Context cx, int featureIndex)
        {
            if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE)
                return true;
                
            return super.hasFeature(cx, featureIndex);
        }
    }
    
    private String scriptName;
    private Scriptable sharedScope;
    private Function function;
    
    public E4XInvoker(String scriptName, String script, String functionName)
    {
        this.scriptName = scriptName;
        sharedScope = createSharedScope(scriptName, script);
        function = getFunction(sharedScope, functionName);
    }
 
    public Object invoke(XmlObject request, Map contexts)
    {
        Context cx = Context.enter();
        
        try
        {

            Scriptable scope = createInvocationScope(sharedScope, cx, contexts);
            
            Object jsRequest = cx.getWrapFactory().wrap(cx, scope, request, XmlObject.class);

            Object functionArgs[] = { cx.newObject(scope, "XML", new Object[] {jsRequest} ) };
            // The function's return value must be a Scriptable, or the cast throws
            // ClassCastException.
            return (Scriptable)function.call(cx, scope, scope, functionArgs);
        }
        finally
        {
            Context.exit();
        }
    }
    
    protected Scriptable createInvocationScope(Scriptable sharedScope, Context cx, Map contexts)
    {
        // Names missing from this object are looked up in the shared scope through the prototype,
        // while writes land here, so context values from one call stay out of the shared scope.
        Scriptable scope = cx.newObject(sharedScope);
        scope.setPrototype(sharedScope);
        scope.setParentScope(null);
        
        addContexts(scope, contexts);
        
        return scope;
    }
    
    protected void addContexts(Scriptable scope, Map contexts)
    {
        if (contexts == null)
            return;
        
        Iterator i = contexts.keySet().iterator();
        while (i.hasNext())
        {
            // Keys must be Strings, or this cast throws ClassCastException.
            String name = (String)i.next();
            Object value = contexts.get(name);
            
            Object jsValue =  Context.javaToJS(value, scope);
            ScriptableObject.putProperty(scope, name, jsValue);
        }
    }

    protected Scriptable createSharedScope(String scriptName, String script)
    {
        Context cx = Context.enter();
        
        try
        {
            // The second argument seals the standard objects, so script code cannot change them.
            Scriptable scope = cx.initStandardObjects(null, true);
            Script compiledScript = cx.compileString(script, scriptName, 1, null);
            // Running the top-level code defines the script's functions in the scope before
            // getFunction looks one up.
            compiledScript.exec(cx, scope);
            
            try
            {
                // The class is defined only after the script has run, so XMLHttpRequest is usable
                // inside functions called later but not in the script's top-level code.
                ScriptableObject.defineClass(scope, XMLHttpRequest.class);
            }
            catch (Exception e)
            {
                configError("exception defining XMLHttpRequest.class in scope: " + e.getLocalizedMessage());
            }
            
            return scope;
        }
        finally
        {
            Context.exit();
        }
    }
    
    protected Function getFunction(Scriptable scope, String functionName)
    {
        Object handleObj = scope.get(functionName, scope);
        // A name the scope lacks comes back as a non-Function marker, so it takes this branch too;
        // configError always throws, so the cast below only runs on a Function.
        if (!(handleObj instanceof Function))
        {
            configError("script function '" + functionName + "' is undefined or not a function in script " + scriptName);
        }
        
        return (Function)handleObj;
    }
    
    protected void configError(String s)
    {
        throw new RuntimeException("configuration error: " + s);
    }
}
