/*
 * Stand-in for outside code that no registry serves: the check that a request comes from the
 * receiving client. Written from its callers, the file handlers.
 */
package common.net.auth;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public final class RequestAuthorizer {

    private RequestAuthorizer() {
    }

    /** A request is authorized when its User-Agent is "sbeam", the one FileDownloader sends. */
    public static boolean isAuthorized(HttpRequest request) {
        Header agent = request.getFirstHeader("User-Agent");
        return agent != null && "sbeam".equals(agent.getValue());
    }
}
