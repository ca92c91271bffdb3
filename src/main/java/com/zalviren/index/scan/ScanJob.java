package com.zalviren.index.scan;

import com.zalviren.index.ClassIndex2.IndexSession;

import java.util.HashSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * A scanning job responsible for handling, not neccessarily incremental, a bulk
 * of updated files.
 * 
 */
public class ScanJob extends ScanTaskGroup<RetryingFileScanTask> {

    /**
     * There is at least one directory being scanned. So scanning is always
     * recursive.
     */
    @Override
    public final boolean isRecursive() {
        return true;
    }

    /**
     * The group scans every task first. Only then can the set of files seen be used to drop index
     * entries that no longer exist.
     */
    @Override
    @SneakyThrows
    protected void scanAll(IndexSession ctx) {
        super.scanAll(ctx);
        // All scan tasks for directories are done
        // See which files have been deleted since the last time
        // and remove them from the index
        ctx.removeFilesExcept(getTasks().stream().map(RetryingFileScanTask::getFile)
                .collect(Collectors.toCollection(HashSet::new)));
        // Checked after the removal, so an interrupted job still leaves the index pruned.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

}
