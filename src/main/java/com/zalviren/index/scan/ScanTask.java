package com.zalviren.index.scan;

import com.zalviren.index.ClassIndex2.IndexSession;

/**
 * A task that represents a scanning job.
 * 
 */
public interface ScanTask {

    /**
     * Performs the job that needs to be done.
     * 
     * @param session the session the job is done in
     */
    void scan(IndexSession session);

    /**
     * @return How much work this task is.
     */
    int fileCount();

}
