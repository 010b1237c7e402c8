package com.telmenia.superbeam.pc.server;

/**
 * The owner of an HttpFileServer, told when the number of connected clients changes.
 */
public interface ServerHost {

    void onClientCountChanged(int count);
}
