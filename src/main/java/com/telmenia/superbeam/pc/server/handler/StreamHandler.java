/*
 * Serves all shared files as one stream under /getstream and answers 404 for any other path routed
 * here. setFiles and setListener store the file list, total size and callback that later requests
 * use. Each request builds a RequestContext holding the "ip" attribute from the HttpContext, plus
 * a StreamSource. An authorized stream request notifies the listener and gets a FileStreamEntity
 * built from this handler and that source, sent as an attachment. An unauthorized one gets 403.
 */
package com.telmenia.superbeam.pc.server.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import com.telmenia.superbeam.pc.server.RequestContext;
import com.telmenia.superbeam.pc.server.SharedItem;

import common.net.auth.RequestAuthorizer;

public class StreamHandler extends BaseHandler {

    ArrayList<SharedItem> files;
    long totalSize;
    ClientListener listener;

    public StreamHandler() {
        super();
    }

    /**
     * Stores the caller's list by reference, not a copy.
     */
    public final void setFiles(ArrayList<SharedItem> files, long totalSize) {
        this.files = files;
        this.totalSize = totalSize;
    }

    public final void setListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws UnsupportedEncodingException, MethodNotSupportedException {
        super.handle(request, response, context);

        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }
        boolean allow = RequestAuthorizer.isAuthorized(request);
        String target = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");

        RequestContext requestContext = new RequestContext();
        // getAttribute returns null when nothing stored an "ip" in this context.
        requestContext.ip = (String) context.getAttribute("ip");

        // The source is created for every request, including ones answered with 403 or 404.
        StreamSource source = new StreamSource(this, requestContext);

        // Authorization is checked first, so an unauthorized client never triggers
        // onClientConnected.
        if (!allow && target.startsWith("/getstream")) {
            StringEntity entity = new StringEntity("FORBIDDEN!", "UTF-8");
            entity.setContentType("text/plain");
            response.setEntity(entity);
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
        } else if (target.startsWith("/getstream")) {
            // The listener fires when the response is set up, before any body bytes are written.
            if (listener != null) listener.onClientConnected(requestContext);
            FileStreamEntity entity = new FileStreamEntity(this, source);
            entity.setContentType("application/octet-stream; charset=utf-8");
            // Browsers save the stream as a single file with this name.
            response.addHeader("Content-Disposition",
                    "attachment; filename=\"superbeamed_files.stream\"");
            response.setEntity(entity);
            response.setStatusCode(HttpStatus.SC_OK);
        } else {
            StringEntity entity = new StringEntity("NOT FOUND!", "UTF-8");
            entity.setContentType("text/plain");
            response.setEntity(entity);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
    }
}
