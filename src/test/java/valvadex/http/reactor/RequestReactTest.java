/*
 * Checks RequestReact two ways: over real HTTP against the example server, by looking for lines of
 * its text report, and directly on proxy requests that answer only uri and requestId. The server
 * is bound once for the class on a system-chosen port and disposed after all tests.
 */
package valvadex.http.reactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServerRequest;

public class RequestReactTest {
    static DisposableServer server;

    @BeforeClass
    public static void start() {
        server = RequestReactExample.start(0);
    }

    @AfterClass
    public static void stop() {
        server.disposeNow();
    }

    static String send(String method, String path, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod(method);
        // Headers come as name, value pairs; an odd count makes headers[i + 1] throw.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // The \A delimiter makes the whole body one token; an empty body would make next() throw.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    // A request whose path() throws, as the raw uri and the request id are all it answers.
    static HttpServerRequest request(String uri, String requestId) {
        return (HttpServerRequest) Proxy.newProxyInstance(HttpServerRequest.class.getClassLoader(),
                new Class<?>[] {HttpServerRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("uri")) {
                        return uri;
                    }
                    if (method.getName().equals("requestId")) {
                        return requestId;
                    }
                    // Every other method throws, so these tests pass only where RequestReact needs
                    // nothing but uri and requestId.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    public void parameters() throws IOException {
        String body = send("GET", "/api/x?a=1&b=2");
        assertTrue(body, body.contains("query=a=1&b=2\nparam a=1\nparam b=2\n"));
        // A parameter with no '=' is expected to report an empty value, as in "param b=".
        body = send("GET", "/api/x?a=1&b");
        assertTrue(body, body.contains("param a=1\nparam b=\n"));
        // A trailing '&' adds no empty-named parameter: the header lines follow "param a=1"
        // directly.
        assertTrue(send("GET", "/api/x?a=1&").contains("query=a=1&\nparam a=1\nheader"));
        body = send("GET", "/api/x");
        // Without a query string, getQueryString() is null and no parameters are listed.
        assertTrue(body, body.contains("query=null\n"));
        assertFalse(body, body.contains("param "));
    }

    @Test
    public void headers() throws IOException {
        String body = send("GET", "/api/x", "Content-Type", "text/plain", "X-Test", "yes");
        assertTrue(body, body.contains("header X-Test=yes\n"));
        assertTrue(body, body.contains("contentType=text/plain\n"));
    }

    @Test
    public void path() throws IOException {
        // The URL is expected to equal the path alone, with no scheme or host.
        assertTrue(send("GET", "/api/x").contains("uri=/api/x\nurl=/api/x\n"));
    }

    @Test
    public void methodAndRemoteAddress() throws IOException {
        String body = send("POST", "/api/x");
        assertTrue(body, body.startsWith("method=POST\n"));
        assertTrue(body, body.contains("remoteAddr=127.0.0.1\n"));
    }

    @Test
    public void attributes() throws IOException {
        assertTrue(send("GET", "/api/x").contains("attribute seen=GET /api/x\n"));
    }

    @Test
    public void pathFallsBackToRawUriWhenPathThrows() {
        RequestReact r = new RequestReact(request("api/x?a=1", null));
        // The raw uri "api/x?a=1" loses its query and gains a leading slash for both URI and URL;
        // an empty uri becomes "/".
        assertEquals("/api/x", r.getRequestURI());
        assertEquals("/api/x", r.getRequestURL().toString());
        assertEquals("/", new RequestReact(request("", null)).getRequestURI());
    }

    @Test
    public void attributesKeptForTheMostRecentRequestIds() {
        new RequestReact(request("/", "first")).setAttribute("k", "v0");
        // 500 further request ids push "first" out of the attribute store, while the newest,
        // id500, keeps its value.
        for (int i = 1; i <= 500; i++) {
            new RequestReact(request("/", "id" + i)).setAttribute("k", "v" + i);
        }
        assertNull(new RequestReact(request("/", "first")).getAttribute("k"));
        assertEquals("v500", new RequestReact(request("/", "id500")).getAttribute("k"));
        // A request with no id keeps no attributes: what it sets cannot be read back.
        RequestReact noId = new RequestReact(request("/", null));
        noId.setAttribute("k", "v");
        assertNull(noId.getAttribute("k"));
    }
}
