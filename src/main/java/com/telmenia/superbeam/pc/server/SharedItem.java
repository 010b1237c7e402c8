package com.telmenia.superbeam.pc.server;

import java.io.File;

/**
 * One shared file. The folder is the '/'-separated path below the dropped folder, or null for a
 * file dropped by itself.
 */
public final class SharedItem {

    public final File file;
    public final String name;
    public final long size;
    public final String folder;

    public SharedItem(File file, String folder) {
        this.file = file;
        this.name = file.getName();
        this.size = file.length();
        this.folder = folder;
    }
}
