package com.zalviren.index.scan;

import com.zalviren.cover.config.IndexConfig.ArchiveRoot;
import com.zalviren.cover.config.IndexConfig.DirectoryRoot;
import com.zalviren.cover.config.IndexConfig.Root;
import com.zalviren.cover.config.IndexConfig.TreeRoot;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Classes that represent paths to files to scan.
 * 
 */
public abstract class IndexTarget {

    /**
     * Always absolute, because the constructor resolves it, so paths are compared on absolute
     * form.
     */
    protected Path path;

    protected boolean changed;

    protected boolean fullScan;

    protected Set<String> names;

    protected TreeRoot tracker;

    protected IndexTarget(Path path) {
        names = new HashSet<>();

        this.path = path.toAbsolutePath();
    }

    public final Path getPath() {
        return path;
    }

    public final boolean isRecursive() {
        return changed;
    }

    public final boolean isArchiveDirectory() {
        return fullScan;
    }

    private void addName(String name) {
        names.add(name);
    }

    public final Set<String> getArchiveNames() {
        return names;
    }

    public final TreeRoot getTreeRoot() {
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
     * Directory and archive roots only set their own field. Any other Root must be a
     * TreeRoot, or the cast throws ClassCastException.
     */
    public final void addSource(Root update) {
        if (update instanceof DirectoryRoot) {
            fullScan = true;
        } else if (update instanceof ArchiveRoot) {
            addName(((ArchiveRoot) update).getName());
        } else {
            changed = true;
            tracker = (TreeRoot) update;
        }
    }

    /**
     * Equality and hash cover mutable fields, so an instance's hash changes after addSource or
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
