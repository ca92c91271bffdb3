package com.zalviren.index.scan;

import com.zalviren.index.ClassIndex2.IndexSession;

/**
 * This task simply removes all files that have the given prefix.
 * 
 */
public final class NamedScanTask implements ScanTask {

    private String name;

    public NamedScanTask(String name) {
        this.name = name;
    }

    /**
     * Removes every indexed file whose name starts with the given prefix.
     */
    @Override
    public final void scan(IndexSession ctx) {
        ctx.removeFile(name);
    }

    /**
     * Counts as one unit of work, however many files the prefix removes.
     */
    @Override
    public final int fileCount() {
        return 1;
    }
}
