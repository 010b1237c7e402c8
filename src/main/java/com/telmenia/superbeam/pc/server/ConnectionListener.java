/*
 * Accepts TCP connections on the port given at construction and hands each one, bound as an HTTP
 * server connection with the owner's parameters, to a new daemon ConnectionWorker thread. All
 * workers share one HttpService built from the owner's processor, handler registry and parameters.
 * run loops on accept until an error or interrupt. shutdown closes the server socket so the
 * blocked accept throws and run ends, then joins this thread.
 */
package com.telmenia.superbeam.pc.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.HttpService;

final class ConnectionListener extends Thread {
    private ServerSocket serverSocket;
    private HttpFileServer owner;
    private final HttpService service;

    protected ConnectionListener(HttpFileServer owner, int port) throws IOException {
        super();

        // The socket is bound here, so a port already in use surfaces as an IOException to the
        // constructor's caller, before the thread ever starts.
        this.serverSocket = new ServerSocket(port);

        this.owner = owner;

        // Reads the owner's processor, handlers and params now, so the owner must set them before
        // creating this listener.
        service = new HttpService(
                owner.processor,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory(),
                owner.handlers,
                owner.params);
    }

    protected final void shutdown() {
        try {
            // Closing the socket is what unblocks accept; without it the join below would wait
            // forever.
            serverSocket.close();
        } catch (IOException ignore) {
        }
        try {
            // An interrupt is swallowed here, so shutdown can return while run is still active.
            join();
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public final void run() {
        // The flag is only checked between accepts; an interrupt alone does not unblock a waiting
        // accept.
        while (!Thread.interrupted()) {
            try {
                Socket socket = this.serverSocket.accept();

                System.out.println("CONNECTION FROM " + socket.getInetAddress().getHostAddress());

                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(socket, owner.params);

                Thread connectionWorker = new ConnectionWorker(service, conn, socket);
                // Daemon workers do not keep the JVM alive on exit.
                connectionWorker.setDaemon(true);
                connectionWorker.start();
            } catch (SocketException e) {
                e.printStackTrace();
                // Normally, just shutdown request.
                break;
            } catch (InterruptedIOException ex) {
                ex.printStackTrace();
                // Normally, just shutdown request.
                break;
            } catch (IOException e) {
                // Any other I/O failure also ends the loop, and it is not restarted.
                e.printStackTrace();
                break;
            }
        }
    }
}
