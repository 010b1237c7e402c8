/*
 * Compares only the last name segment, case ignored, so "b.txt" in one folder sorts after "A.txt"
 * in another.
 */
package com.telmenia.superbeam.pc;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case.
 */
final class FileComparator implements Comparator<File> {

    FileComparator(SendDialog dialog) {
    }

    @Override
    public int compare(File a, File b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
