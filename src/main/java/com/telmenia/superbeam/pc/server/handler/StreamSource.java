package com.telmenia.superbeam.pc.server.handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.telmenia.superbeam.pc.server.RequestContext;
import com.telmenia.superbeam.pc.server.SharedItem;

/**
 * Every shared file's bytes back to back, in listing order and exactly the listed sizes. Each
 * file is opened when its first byte is read, so building a source opens nothing. Closing it
 * tells the handler's listener, once, that the client's stream has ended.
 */
final class StreamSource extends InputStream {

    private final StreamHandler handler;
    private final RequestContext context;
    private InputStream current;
    private int index = 0;
    private long remaining;
    private boolean closed = false;

    StreamSource(StreamHandler handler, RequestContext context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        while (handler.files != null && index < handler.files.size()) {
            if (current == null) {
                SharedItem item = handler.files.get(index);
                current = new FileInputStream(item.file);
                remaining = item.size;
            }
            int r = remaining > 0 ? current.read(buffer, offset, (int) Math.min(length, remaining)) : -1;
            if (r > 0) {
                remaining -= r;
                return r;
            }
            current.close();
            current = null;
            index++;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        if (current != null)
            current.close();
        if (handler.listener != null)
            handler.listener.onClientDisconnected(context);
    }
}
