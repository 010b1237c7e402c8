/*
 * Base handler whose handle only adds a header with value 1; subclasses call it first, so every
 * reply, including 403 and 404, carries the header FileDownloader requires before it reads a list.
 */
package com.telmenia.superbeam.pc.server.handler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class BaseHandler implements HttpRequestHandler {

    public BaseHandler() {
        super();
    }

    @Override
    public void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws UnsupportedEncodingException, MethodNotSupportedException {

        response.addHeader("cpmaebs", "1");
    }
}
