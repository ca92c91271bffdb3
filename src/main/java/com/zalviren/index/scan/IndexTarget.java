package com.zalviren.index.scan;

import com.zalviren.cover.core.change.ArchiveChange;
import com.zalviren.cover.core.change.Change;
import com.zalviren.cover.core.change.FileChange;
import com.zalviren.cover.core.change.FullScanChange;
import com.zalviren.cover.logging.Logging;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Classes that represent paths to files to scan.
 * 
 */
public abstract class IndexTarget {

    static {
        Logging.getLogger(IndexTarget.class);
    }

    /**
     * Always absolute, because the constructor resolves it, so paths are compared on absolute
     * form.
     */
    protected Path path;

    protected boolean changed;

    protected boolean fullScan;

    protected Set<String> names;

    protected FileChange tracker;

    protected IndexTarget(Path path) {
        names = new HashSet<>();

        this.path = path.toAbsolutePath();
    }

    public final Path getPath() {
        return path;
    }

    public final boolean isChanged() {
        return changed;
    }

    public final boolean isFullScan() {
        return fullScan;
    }

    private void addName(String name) {
        names.add(name);
    }

    public final Set<String> getNames() {
        return names;
    }

    public final FileChange getTracker() {
        return tracker;
    }

    /**
     * Flags and tracker are overwritten, but names are merged into the existing set rather than
     * replacing it.
     */
    public final void copyFrom(IndexTarget target) {
        changed = target.changed;
        fullScan = target.fullScan;
        for (String name : target.names) {
            addName(name);
        }
        tracker = target.tracker;
    }

    /**
     * Full-scan and archive changes only set their own field. Any other Change must be a
     * FileChange, or the cast throws ClassCastException.
     */
    public final void update(Change update) {
        if (update instanceof FullScanChange) {
            fullScan = true;
        } else if (update instanceof ArchiveChange) {
            addName(((ArchiveChange) update).getName());
        } else {
            changed = true;
            tracker = (FileChange) update;
        }
    }

    /**
     * Equality and hash cover mutable fields, so an instance's hash changes after update or
     * copyFrom. Don't mutate it while it is a hash key.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final IndexTarget that = (IndexTarget) obj;
        return (changed == that.changed) && (fullScan == that.fullScan)
                && Objects.equals(path, that.path) && Objects.equals(names, that.names)
                && Objects.equals(tracker, that.tracker);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, changed, fullScan, names, tracker);
    }

}
