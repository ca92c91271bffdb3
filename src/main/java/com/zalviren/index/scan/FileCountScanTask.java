/*
 * Removes a single file from the index session when scanned, and reports that file's weight toward
 * the group's file total.
 */
package com.zalviren.index.scan;

import com.zalviren.index.ClassIndex2.IndexSession;
import com.zalviren.index.util.IndexUtils;

import java.io.File;

/**
 * This task removes one file from the index.
 * 
 */
public final class FileCountScanTask implements ScanTask {

    private File file;

    public FileCountScanTask(File file) {
        this.file = file;
    }

    @Override
    public final void scan(IndexSession ctx) {
        ctx.removeIndexedFile(file);
    }

    @Override
    public final int fileCount() {
        // A jar or jmod counts as its number of entries; any other file counts as one.
        return IndexUtils.numberOfFiles(file);
    }
}
