package valvadex.agent.api.trace;

import java.util.Enumeration;

/**
 * An HTTP request as the agent's tracing code sees it, whatever server it came from.
 */
public interface Request {
    Enumeration getHeaderNames();

    Enumeration getParameterNames();

    String getHeader(String name);

    String getParameter(String name);

    String getRequestURI();

    StringBuffer getRequestURL();

    String getMethod();

    String getQueryString();

    String getContentType();

    String getRemoteAddr();

    void setCharacterEncoding(String enc);

    boolean isSupportAttr();

    Object getAttribute(String key);

    void setAttribute(String key, Object value);
}
