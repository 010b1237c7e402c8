package com.telmenia.superbeam.pc.server.handler;

import com.telmenia.superbeam.pc.server.RequestContext;

/**
 * Hears of the clients that StreamHandler serves a stream to.
 */
public interface ClientListener {

    void onClientConnected(RequestContext context);

    /** Called once the client's stream has ended, written whole or broken off. */
    void onClientDisconnected(RequestContext context);
}
