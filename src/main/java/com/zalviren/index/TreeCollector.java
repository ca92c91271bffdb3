/*
 * As a file visitor, adds a RetryingFileScanTask to the caller's list for each visited file that
 * IndexUtils.shouldNotBeIndexed does not exclude. The list belongs to the caller and fills in
 * visit order, and every task gets the same inAppClasspath flag. A file that cannot be read does
 * not stop the walk.
 */
package com.zalviren.index;

import com.zalviren.index.scan.RetryingFileScanTask;
import com.zalviren.index.util.IndexUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * Collects a scan task for each class file of a tree.
 */
final class TreeCollector extends SimpleFileVisitor<Path> {
    /**
     * Shared with the caller, which reads the tasks after the walk.
     */
    private final List<RetryingFileScanTask> tasks;
    private final boolean inAppClasspath;

    TreeCollector(DirectoryIndexer owner, List<RetryingFileScanTask> tasks, boolean inAppClasspath) {
        this.tasks = tasks;
        this.inAppClasspath = inAppClasspath;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // The check runs on the full path string, so a file's folder can decide its exclusion as
        // well as its name.
        if (!IndexUtils.shouldNotBeIndexed(file.toString())) {
            tasks.add(new RetryingFileScanTask(file.toFile(), inAppClasspath));
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * A file that vanished during the walk is skipped.
     */
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // Returning CONTINUE instead of rethrowing means one unreadable file never aborts the walk
        // of the rest of the tree.
        return FileVisitResult.CONTINUE;
    }
}
