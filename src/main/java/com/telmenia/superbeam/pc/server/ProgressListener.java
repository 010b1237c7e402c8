package com.telmenia.superbeam.pc.server;

/**
 * Hears how a FileDownloader is doing.
 */
public interface ProgressListener {

    /** percent is -1 while the size is not known yet. */
    void onProgress(int percent, long startTime, long bytesDone);

    /** The pair 10, 10 means every file was saved. */
    void onFinished(int saved, int listed);

    /** Nothing was saved; allowed is false when the sender refused the list. */
    void onDone(boolean allowed);
}
