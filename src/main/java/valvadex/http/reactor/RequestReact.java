/*
 * Adapts a Reactor Netty server request to the agent's Request interface. The constructor cuts the
 * query string from the URI once and parses it into a name-to-value map, which the parameter
 * getters then read. Headers, method, path and remote address are read from the wrapped request on
 * every call. Attributes live in a shared static map keyed by request id, so any wrapper for the
 * same id sees the same attributes.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {
    HttpServerRequest req;
    String queryString;
    Map<String, String> parameters;

    /**
     * Shared by all instances; each parse failure decrements it, so logging stops after ten
     * failures.
     */
    static int errorCount = 10;

    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        int idx = uri.indexOf("?");
        queryString = null;
        // A '?' at index 0 leaves queryString null; "/p?a=1" gives "a=1", while "/p?" gives an
        // empty string that parses to an empty map.
        if (idx > 0) {
            queryString = uri.substring(idx + 1);
        }
        try {
            if (queryString != null) {
                if (parameters == null || parameters.size() == 0) {
                    // This local shadows the field, which is only assigned after parsing ends, so
                    // a throw leaves the field null.
                    Map<String, String> parameters = new HashMap<>();

                    // '&' and '=' alternately end a name and a value
                    char[] arr = queryString.toCharArray();
                    StringBuilder sb = new StringBuilder();
                    boolean isName = true;
                    String name = null;
                    String value = null;
                    for (int i = 0; i < arr.length; i++) {
                        switch (arr[i]) {
                            case '&':
                            case '=':
                                // Trace of "a=1&b=2": '=' ends name "a", '&' ends value "1" and
                                // stores it, '=' ends name "b", and "2" is stored after the loop.
                                // Since either delimiter toggles the state, "a&b" reads as a=b. A
                                // repeated name overwrites the earlier value, and no
                                // percent-decoding is done.
                                if (isName) {
                                    name = sb.toString();
                                    sb = new StringBuilder();
                                } else {
                                    value = sb.toString();
                                    sb = new StringBuilder();
                                    parameters.put(name, value);
                                }
                                isName = !isName;
                                break;
                            default:
                                sb.append(arr[i]);
                        }
                    }
                    // The text after the last delimiter is the value of the last name, unless a
                    // name is due: then it is a bare name, such as "b" in "a=1&b" or "x", with an
                    // empty value, and an empty one, as after "a=1&", stores nothing.
                    value = sb.toString();
                    if (isName) {
                        name = value.isEmpty() ? null : value;
                        value = "";
                    }
                    if (value != null && name != null) {
                        parameters.put(name, value);
                    }
                    this.parameters = parameters;
                }
            }
        } catch (Throwable e) {
            // Post-decrement: logs while the counter was still positive before this failure.
            if (errorCount-- > 0) {
                Logger.println("Spring Boot 2", "queryString parsing error", e);
            }
        }
    }

    @Override
    public Enumeration getHeaderNames() {
        Set<String> headerNames = req.requestHeaders().names();
        return new IteratorEnumeration<String>(headerNames.iterator());
    }


    @Override
    public Enumeration getParameterNames() {
        // Null when there was no query string or parsing threw.
        if (parameters == null) {
            return new EmptyEnumeration();
        }
        return new IteratorEnumeration<String>(parameters.keySet().iterator());
    }

    @Override
    public String getHeader(String name) {
        return req.requestHeaders().get(name);
    }

    @Override
    public String getParameter(String name) {
        if (parameters != null) {
            return parameters.get(name);
        }
        return null;
    }

    @Override
    public String getRequestURI() {
        try {
            // If path() throws, the path is taken from the raw URI instead.
            return "/" + req.path();
        } catch (Throwable t) {
            return safePath();
        }
    }

    @Override
    public StringBuffer getRequestURL() {
        try {
            // Holds the same slash-prefixed path as getRequestURI, not scheme or host.
            return new StringBuffer("/"+req.path());
        } catch (Throwable t) {
            return new StringBuffer(safePath());
        }
    }

    /**
     * Strips the query and ensures a leading slash, e.g. "a/b?x=1" gives "/a/b", while "?x" and a
     * null URI give "/".
     */
    private String safePath() {
        String uri = req.uri();
        if (uri == null) {
            return "/";
        }
        int q = uri.indexOf('?');
        if (q >= 0) {
            uri = uri.substring(0, q);
        }
        if (uri.isEmpty()) {
            return "/";
        }
        return uri.charAt(0) == '/' ? uri : "/" + uri;
    }

    @Override
    public String getMethod() {
        return req.method().name();
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }


    @Override
    public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        return (addr == null) ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }


    @Override
    public void setCharacterEncoding(String enc) {
    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    @Override
    public Object getAttribute(String key) {
        String requestId = req.requestId();
        if (requestId != null) {
            // Without a request id, null is returned and no map is looked up.
            return attributeMaps.intern(requestId).get(key);
        }
        return null;
    }

    @Override
    public void setAttribute(String key, Object value) {
        String requestId = req.requestId();
        if (requestId != null) {
            // Without a request id the value is silently dropped.
            attributeMaps.intern(requestId).put(key, value);
        }
    }

    // attributes per request id, bounded to the most recent 500 requests
    static StringKeyLinkedMap<Map<String, Object>> attributeMaps = new StringKeyLinkedMap<Map<String, Object>>() {
        @Override
        protected Map<String, Object> create(String key) {
            // Supplies the empty, unsynchronized map that an id gets on first lookup.
            return new HashMap<>();
        }
    }.setMax(500);

}
