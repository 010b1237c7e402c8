package com.telmenia.superbeam.pc.server;

import com.telmenia.superbeam.pc.server.handler.ClientListener;

/**
 * Counts the server's connected clients and tells its owner each time the count changes.
 */
final class ServerClientListener implements ClientListener {

    private final HttpFileServer server;

    ServerClientListener(HttpFileServer server) {
        this.server = server;
    }

    @Override
    public void onClientConnected(RequestContext context) {
        server.owner.onClientCountChanged(server.connectionCount.incrementAndGet());
    }

    @Override
    public void onClientDisconnected(RequestContext context) {
        server.owner.onClientCountChanged(server.connectionCount.decrementAndGet());
    }
}
