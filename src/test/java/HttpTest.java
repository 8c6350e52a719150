/*
 * Starts one local HTTP server before all tests and sends requests to it in two ways: directly
 * through the shared SimpleHttpConnection, and from scripts that E4XInvoker runs and that build
 * XMLHttpRequest objects. Every handler answers through reply, and the tests use base, which start
 * sets once the port is known.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.xmlbeans.XmlObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.um.alfresco.SimpleHttpConnection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import utils.E4XInvoker;

// SimpleHttpConnection, and XMLHttpRequest as invoked scripts use it, against one local server.
public class HttpTest
{
    static HttpServer server;
    static String base;
    static byte[] large = new byte[20000];
    static SimpleHttpConnection http = new SimpleHttpConnection();

    @BeforeClass
    public static void start() throws Exception
    {
        Arrays.fill(large, (byte)'x');
        // Port 0 makes the system pick a free port, so base must be read from the bound address
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The reply is the request's Content-Type followed by its body, so one string checks both
        // the header and the body; a request without that header yields the prefix "null".
        server.createContext("/echo", ex -> reply(ex, 200,
                (ex.getRequestHeaders().getFirst("Content-Type") + new String(ex.getRequestBody().readAllBytes())).getBytes(), false));
        server.createContext("/missing", ex -> reply(ex, 404, "missing".getBytes(), false));
        server.createContext("/fixed", ex -> reply(ex, 200, "fixed body".getBytes(), false));
        // Sends the 20000 bytes with chunked encoding, so the client has no Content-Length to rely
        // on.
        server.createContext("/chunked", ex -> reply(ex, 200, large, true));
        // Fetches /fixed with the shared instance while /relay's caller waits.
        server.createContext("/relay", ex -> {
            try { reply(ex, 200, http.getContent(base + "/fixed"), false); }
            catch (Exception e) { throw new java.io.IOException(e); }
        });
        // The /relay handler blocks on its own request to /fixed, so /fixed must be served on
        // another thread while /relay waits.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange ex, int status, byte[] body, boolean chunked) throws java.io.IOException
    {
        // For this server a length of 0 selects chunked transfer, and any other length becomes the
        // Content-Length.
        ex.sendResponseHeaders(status, chunked ? 0 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static String invoke(String calls) throws Exception
    {
        String script = "function f(req) { var x = new XMLHttpRequest(); " + calls
                + " return <r><status>{x.status}</status><text>{x.responseText}</text></r>; }";
        // No contexts are passed, so the script sees only the request, and whitespace is stripped
        // so that pretty-printed output compares as one line.
        return new E4XInvoker("test.js", script, "f").invoke(XmlObject.Factory.parse("<req><a>1</a></req>"), null).toString().replaceAll("\\s", "");
    }

    @Test
    public void xmlHttpRequestPostsRequestXml() throws Exception
    {
        // The echoed XML comes back as plain text in responseText, so E4X escapes its '<'
        // characters when it places the text inside <text>.
        assertEquals("<r><status>200</status><text>text/xml&lt;req>&lt;a>1&lt;/a>&lt;/req></text></r>",
                invoke("x.open('POST', '" + base + "/echo', false); x.setRequestHeader('Content-Type', 'text/xml'); x.send(req);"));
    }

    @Test
    public void xmlHttpRequestErrorStatusIsAResult() throws Exception
    {
        assertEquals("<r><status>404</status><text>missing</text></r>", invoke("x.open('GET', '" + base + "/missing'); x.send();"));
    }

    @Test
    public void simpleHttpConnectionReadsDeclaredLengthAndChunkedBodies() throws Exception
    {
        assertEquals("fixed body", http.getContentAsString(base + "/fixed"));
        assertArrayEquals(large, http.getContent(base + "/chunked"));
    }

    @Test
    public void simpleHttpConnectionCallsKeepTheirOwnConnection() throws Exception
    {
        // While this call waits, the server's /relay handler uses the same instance for /fixed,
        // and the expected body shows that each call read from its own connection.
        assertEquals("fixed body", http.getContentAsString(base + "/relay"));
    }
}
