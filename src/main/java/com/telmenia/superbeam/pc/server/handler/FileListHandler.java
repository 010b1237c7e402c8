/*
 * Serves the shared file list as plain text under /superlist. updateListing turns SharedItems into
 * one "name||size||folder" line each and publishes the text through a volatile field, so worker
 * threads see the latest complete listing. handle accepts GET, HEAD and POST, checks
 * authorization, and answers 200 with the listing, 403 when not authorized, or 404 for any other
 * path.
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

import com.telmenia.superbeam.pc.server.SharedItem;

import common.net.auth.RequestAuthorizer;

public final class FileListHandler extends BaseHandler {

    /**
     * Empty until updateListing runs; an authorized request before that gets 200 with an empty
     * body.
     */
    private volatile String listing = "";

    public FileListHandler() {
        super();
    }

    public final void updateListing(ArrayList<SharedItem> list) {
        String text = "";
        for (int i = 0; i < list.size(); i++) {
            SharedItem it = list.get(i);
            text += it.name + "||" + it.size;
            if (it.folder != null) {
                text += "||" + it.folder;
            } else {
                // A null folder is written as "/", which the downloader maps to its target
                // directory itself.
                text += "||/";
            }
            text += "\n";
        }
        // The text is built locally and assigned in one write, so readers never see a half-built
        // listing.
        listing = text;
    }

    @Override
    public final void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws UnsupportedEncodingException, MethodNotSupportedException {
        super.handle(request, response, context);

        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            // HttpService turns this exception into an error response to the client.
            throw new MethodNotSupportedException(method + " method not supported");
        }
        boolean allow = RequestAuthorizer.isAuthorized(request);
        // Decoding first lets a percent-encoded path such as "/%73uperlist" still match the prefix
        // check.
        String target = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
        if (target.startsWith("/superlist")) {
            if (allow) {
                StringEntity entity = new StringEntity(listing, "UTF-8");
                entity.setContentType("text/plain");
                response.setEntity(entity);
                response.setStatusCode(HttpStatus.SC_OK);
            } else {
                StringEntity entity = new StringEntity("FORBIDDEN!", "UTF-8");
                entity.setContentType("text/plain");
                response.setEntity(entity);
                response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            }
        } else {
            StringEntity entity = new StringEntity("NOT FOUND!", "UTF-8");
            entity.setContentType("text/plain");
            response.setEntity(entity);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
    }
}
