package com.zalviren.index.scan;

import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Something the class index can index.
 * 
 * This might be a file or a directory; either way, we're watching for any
 * changes.
 * 
 */
public final class WatchedTarget extends IndexTarget {

    private WatchKey watchKey;

    private Set<PathTarget> watchedDirs;

    public WatchedTarget(Path path, WatchService watcher) throws IOException {
        super(path);
        watchedDirs = new HashSet<>();

        // The HIGH sensitivity modifier shortens the polling interval of watch services that poll
        // instead of getting native events.
        watchKey = this.path.register(watcher,
                new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY},
                SensitivityWatchEventModifier.HIGH);
    }

    public final void attach(PathTarget target) {
        watchedDirs.add(target);
    }

    public final boolean isAttached(PathTarget target) {
        return watchedDirs.contains(target);
    }

    public final Set<PathTarget> getDirectories() {
        return Collections.unmodifiableSet(watchedDirs);
    }

    /**
     * Path.startsWith compares whole name elements: /a/b matches dir /a, but /ab does not. dir is
     * made absolute because stored paths are absolute.
     */
    public final Set<PathTarget> getEntriesUnder(Path dir) {
        return watchedDirs.stream()
                .filter(p -> p.getPath().startsWith(dir.toAbsolutePath()))
                .collect(Collectors.toSet());
    }

    public final void detach(PathTarget target) {
        watchedDirs.remove(target);
    }

    public final WatchKey getWatchKey() {
        return watchKey;
    }

    /**
     * Dirty if any root was added or any directory is still registered.
     */
    public final boolean isDirty() {
        return recursive || archiveDirectory || !archiveNames.isEmpty() || !watchedDirs.isEmpty();
    }

    /**
     * Records nothing; it only tests relevance. A .class name counts in a class tree. A .jar or
     * .jmod counts in an archive directory or if already named.
     */
    public final boolean accepts(String name) {
        return (name.endsWith(".class") && recursive)
                || ((name.endsWith(".jar") || name.endsWith(".jmod"))
                        && (archiveDirectory || archiveNames.contains(name)));
    }

    /**
     * treeRoot is non-null whenever recursive is true, so the short-circuit keeps the dereference
     * from seeing null.
     */
    public final boolean needsRescan() {
        return archiveDirectory || !archiveNames.isEmpty()
                || (recursive && treeRoot.getPath().equals(path));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final WatchedTarget that = (WatchedTarget) obj;
        return Objects.equals(watchKey, that.watchKey)
                && Objects.equals(watchedDirs, that.watchedDirs);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(super.hashCode(), watchKey, watchedDirs);
    }

}
