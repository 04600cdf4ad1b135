/*
 * Runs a local HTTP server for trying RequestReact by hand and for the tests: start binds it, and
 * each request is answered with the plain-text report that report builds.
 */
package valvadex.http.reactor;

import java.util.Enumeration;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * The caller's part: a reactor-netty server that wraps every request in RequestReact and answers
 * in plain text what it reports. The only argument is the port (8080 when none).
 */
public class RequestReactExample {
    public static void main(String[] args) {
        // A port argument that is not an integer makes parseInt throw before the server starts;
        // port 0 lets the system pick one, which server.port() then shows.
        DisposableServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listening on http://127.0.0.1:" + server.port());
        // Blocks the main thread until the server is disposed, keeping the process alive.
        server.onDispose().block();
    }

    public static DisposableServer start(int port) {
        return HttpServer.create().host("127.0.0.1").port(port)
                .handle((req, res) -> res.sendString(Mono.just(report(new RequestReact(req)))))
                .bindNow();
    }

    static String report(RequestReact r) {
        // Stores an attribute before anything is read, so the report's last line shows whether
        // setAttribute and getAttribute round-trip within one request, e.g. "GET /api/x".
        r.setAttribute("seen", r.getMethod() + " " + r.getRequestURI());
        StringBuilder sb = new StringBuilder();
        sb.append("method=").append(r.getMethod()).append('\n');
        sb.append("uri=").append(r.getRequestURI()).append('\n');
        sb.append("url=").append(r.getRequestURL()).append('\n');
        sb.append("query=").append(r.getQueryString()).append('\n');
        for (Enumeration e = r.getParameterNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            sb.append("param ").append(name).append('=').append(r.getParameter(name)).append('\n');
        }
        for (Enumeration e = r.getHeaderNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            sb.append("header ").append(name).append('=').append(r.getHeader(name)).append('\n');
        }
        sb.append("contentType=").append(r.getContentType()).append('\n');
        sb.append("remoteAddr=").append(r.getRemoteAddr()).append('\n');
        sb.append("attribute seen=").append(r.getAttribute("seen")).append('\n');
        return sb.toString();
    }
}
