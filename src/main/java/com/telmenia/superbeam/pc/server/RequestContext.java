package com.telmenia.superbeam.pc.server;

/**
 * What a handler knows of one request.
 */
public final class RequestContext {

    public String ip;
}
