package com.zalviren.index.scan;

import org.slf4j.LoggerFactory;
import com.zalviren.index.ClassIndex2.IndexSession;
import com.zalviren.index.util.IndexUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

public class RetryingFileScanTask implements ScanTask {

    private static Logger logger = LoggerFactory.getLogger(RetryingFileScanTask.class);

    private File file;

    private boolean inAppClasspath;

    public RetryingFileScanTask(File file, boolean inAppClasspath) {
        this.file = file;
        this.inAppClasspath = inAppClasspath;
    }

    public File getFile() {
        return file;
    }

    /**
     * An IOException means the file can't be read, so the file is skipped without a log entry.
     */
    @Override
    public final void scan(IndexSession ctx) {
        try {
            scanWithRetry(ctx, 0);
        } catch (IOException e) {
            // the file can't be read, so it is skipped
        }
    }

    /**
     * One first try plus up to 50 retries, each after 20 ms, so about one second of waiting at
     * most. Only RuntimeException and AssertionError are retried.
     */
    private void scanWithRetry(IndexSession ctx, int cnt) throws IOException {
        try {
            ctx.indexFile(file, inAppClasspath);
        } catch (RuntimeException | AssertionError e) {
            // Deal with errors that occur while analyzing the class, usually
            // due to the "partial write" problem.
            // Retry up to 50 times, 20 ms apart.
            if (cnt < 50) {
                // An interrupt during the sleep ends the retries. Catching InterruptedException
                // clears the thread's interrupted status, so it is set again for the group's checks.
                try {
                    Thread.sleep(20L);
                    scanWithRetry(ctx, cnt + 1);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            } else {
                logger.warn("Repeatedly tried scanning {} and failed. "
                        + "Is the file only partially written?", file);
            }
        }
    }

    @Override
    public final int fileCount() {
        return IndexUtils.numberOfFiles(file);
    }
}
