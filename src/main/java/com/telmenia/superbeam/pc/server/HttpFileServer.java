package com.telmenia.superbeam.pc.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import com.telmenia.superbeam.pc.server.handler.BaseHandler;
import com.telmenia.superbeam.pc.server.handler.ClientListener;
import com.telmenia.superbeam.pc.server.handler.FileListHandler;
import com.telmenia.superbeam.pc.server.handler.StreamHandler;

/**
 * Small HTTP server that serves the shared file list and the file stream.
 */
@SuppressWarnings("deprecation")
public final class HttpFileServer extends Thread {

    /**
     * Package-visible because ConnectionListener builds its HttpService from processor, handlers
     * and params.
     */
    BasicHttpProcessor processor;
    HttpParams params;
    HttpRequestHandlerRegistry handlers;

    private ConnectionListener serverThread = null;

    AtomicInteger connectionCount = new AtomicInteger();

    private FileListHandler listHandler;
    private StreamHandler streamHandler;
    private ClientListener listener;

    ServerHost owner;

    /**
     * HTTP Server constructor.
     *
     * @param owner Reference to the parent ServerHost
     * @throws IOException if the server socket cannot be opened
     */
    public HttpFileServer(ServerHost owner) throws IOException {
        super();
        // Created before the handlers so it can be passed to streamHandler below.
        this.listener = new ServerClientListener(this);

        this.owner = owner;
        handlers = new HttpRequestHandlerRegistry();

        processor = new BasicHttpProcessor();
        processor.addInterceptor(new ResponseDate());
        processor.addInterceptor(new ResponseServer());
        processor.addInterceptor(new ResponseContent());
        processor.addInterceptor(new ResponseConnControl());

        params = new BasicHttpParams();
        // The 7000 ms timeouts match FileDownloader's request settings. These params are also
        // bound to every accepted connection.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 7000)
                .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 7000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 256 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "SuperBeam Micro HTTP Server");

        listHandler = new FileListHandler();
        streamHandler = new StreamHandler();
        streamHandler.setListener(listener);

        // The patterns are prefixes, and each handler checks the decoded target again itself. Any
        // other path reaches StreamHandler, which answers 404.
        registerHandler("/superlist*", listHandler);
        registerHandler("/getstream*", streamHandler);
        registerHandler("*", streamHandler);

        // The server socket opens here, so a busy port fails construction with an IOException
        // rather than failing later in run().
        serverThread = new ConnectionListener(this, 8080);
    }

    /**
     * Main server thread's body
     */
    @Override
    public final void run() {
        // Only starts the listener thread and returns. Accepting happens on that thread.
        super.run();

        serverThread.start();
    }

    /**
     * Stops the HTTP server and closes all open connections.
     *
     * @param normal Currently unused
     */
    public final void stop(boolean normal) {

        // The listener is stopped first so no new workers start while the thread snapshot below is
        // walked.
        if (serverThread != null) {
            serverThread.shutdown();
            serverThread = null;
        }
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Thread[] array = threadSet.toArray(new Thread[threadSet.size()]);

        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof ConnectionWorker) {
                ConnectionWorker worker = (ConnectionWorker) array[i];

                // Closing the connection unblocks a worker waiting on I/O, so join can return.
                try {
                    worker.connection.close();
                } catch (IOException e) {
                }
                try {
                    worker.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns current number of connections
     *
     * @return Concurrent connection count
     */
    public final int getClientCount() {
        return connectionCount.get();
    }

    /**
     * Sets the files to be shared
     *
     * @param selectedFiles List of files to be sent
     * @param totalSize     Total size in bytes
     */
    public final void setFiles(ArrayList<SharedItem> selectedFiles, long totalSize) {
        // Both handlers receive the same list, keeping listing and stream in step.
        listHandler.updateListing(selectedFiles);
        streamHandler.setFiles(selectedFiles, totalSize);
    }

    private void registerHandler(String path, BaseHandler handler) {
        try {
            // Unregistering first lets a repeat call replace the handler. Errors from a missing
            // entry are ignored.
            handlers.unregister(path);
        } catch (Exception e) {
        }
        handlers.register(path, handler);
    }
}
