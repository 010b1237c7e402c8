package com.telmenia.superbeam.pc.server.handler;

import org.apache.http.entity.InputStreamEntity;

/**
 * The /getstream body: the handler's total size, read from the source. Writing it closes the
 * source, also when the client breaks off.
 */
final class FileStreamEntity extends InputStreamEntity {

    FileStreamEntity(StreamHandler handler, StreamSource source) {
        super(source, handler.totalSize);
    }
}
