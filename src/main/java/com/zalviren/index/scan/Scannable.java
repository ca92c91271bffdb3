package com.zalviren.index.scan;

import com.zalviren.index.ClassIndex2;

/**
 * Helper that represents a scannable job, for the general purposes of
 * {@link com.zalviren.index.ClassIndex2.IndexSession}.
 * 
 */
public interface Scannable {

    /**
     * ScanTaskGroup's implementation returns isRecursive() once the scan is done.
     */
    boolean runOn(ClassIndex2 index);

    int getFileCount();

}
