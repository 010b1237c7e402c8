/*
 * Handles one HTTP connection on its own thread. The service answers requests one after another on
 * the same connection, sharing one context that holds the client's address under "ip". The loop
 * stops when the thread is interrupted, the connection closes, or a read or protocol error occurs.
 * In every case the connection is then shut down. A closed connection or socket timeout ends the
 * loop quietly; other errors are printed.
 */
package com.telmenia.superbeam.pc.server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

/**
 * Serves the requests of one accepted connection until it closes, times out or fails.
 */
@SuppressWarnings("deprecation")
final class ConnectionWorker extends Thread {

    private final HttpService service;
    final DefaultHttpServerConnection connection;
    private final Socket socket;

    ConnectionWorker(HttpService service, DefaultHttpServerConnection connection, Socket socket) {
        this.service = service;
        this.connection = connection;
        this.socket = socket;
    }

    @Override
    public final void run() {
        HttpContext context = new BasicHttpContext();
        context.setAttribute("ip", socket.getInetAddress().getHostAddress());
        try {
            // Interruption is seen only between requests, and Thread.interrupted() clears the flag
            // as it reads it.
            while (!Thread.interrupted() && connection.isOpen()) {
                service.handleRequest(connection, context);
            }
        } catch (ConnectionClosedException | SocketTimeoutException ignore) {
        } catch (IOException | HttpException e) {
            e.printStackTrace();
        } finally {
            try {
                connection.shutdown();
            } catch (IOException ignore) {
            }
        }
    }
}
