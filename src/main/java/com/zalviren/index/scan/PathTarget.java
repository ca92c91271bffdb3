package com.zalviren.index.scan;

import java.nio.file.Path;

/**
 * Something the class index can index.
 * 
 * This might be a file or a directory; either way, we're not watching (yet) for
 * any changes.
 * 
 */
public final class PathTarget extends IndexTarget {

    /**
     * Adds nothing to IndexTarget; no watch key is registered.
     */
    public PathTarget(Path path) {
        super(path);
    }
}
