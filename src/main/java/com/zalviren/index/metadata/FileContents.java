package com.zalviren.index.metadata;

import java.util.Set;

/**
 * The classes that one indexed file holds, with the file's checksum.
 */
public final class FileContents {
    public final long checksum;
    public final Set<String> classNames;

    public FileContents(long checksum, Set<String> classNames) {
        this.checksum = checksum;
        this.classNames = classNames;
    }
}
