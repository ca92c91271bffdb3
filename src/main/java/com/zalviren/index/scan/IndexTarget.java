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

    protected boolean recursive;

    protected boolean archiveDirectory;

    protected Set<String> archiveNames;

    protected TreeRoot treeRoot;

    protected IndexTarget(Path path) {
        archiveNames = new HashSet<>();

        this.path = path.toAbsolutePath();
    }

    public final Path getPath() {
        return path;
    }

    public final boolean isRecursive() {
        return recursive;
    }

    public final boolean isArchiveDirectory() {
        return archiveDirectory;
    }

    private void addName(String name) {
        archiveNames.add(name);
    }

    public final Set<String> getArchiveNames() {
        return archiveNames;
    }

    public final TreeRoot getTreeRoot() {
        return treeRoot;
    }

    /**
     * Flags and treeRoot are overwritten, but names are merged into the existing set rather than
     * replacing it.
     */
    public final void copyFrom(IndexTarget target) {
        recursive = target.recursive;
        archiveDirectory = target.archiveDirectory;
        for (String name : target.archiveNames) {
            addName(name);
        }
        treeRoot = target.treeRoot;
    }

    /**
     * Directory and archive roots only set their own field. Any other Root must be a
     * TreeRoot, or the cast throws ClassCastException.
     */
    public final void addSource(Root root) {
        if (root instanceof DirectoryRoot) {
            archiveDirectory = true;
        } else if (root instanceof ArchiveRoot) {
            addName(((ArchiveRoot) root).getName());
        } else {
            recursive = true;
            treeRoot = (TreeRoot) root;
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
        return (recursive == that.recursive) && (archiveDirectory == that.archiveDirectory)
                && Objects.equals(path, that.path)
                && Objects.equals(archiveNames, that.archiveNames)
                && Objects.equals(treeRoot, that.treeRoot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, recursive, archiveDirectory, archiveNames, treeRoot);
    }

}
