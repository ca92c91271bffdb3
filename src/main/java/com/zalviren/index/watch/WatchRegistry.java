package com.zalviren.index.watch;

import com.zalviren.cover.framework.annotations.FrameworkAnnotation;
import com.zalviren.index.scan.PathTarget;
import com.zalviren.index.scan.WatchedTarget;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * A class to keep track of directories being watched, and allow navigation by
 * path or WatchKey, which is stored in the WatchedTarget.
 */
public class WatchRegistry {
    /**
     * Return true if the method carries the framework helper annotation.
     *
     * @param method the method to inspect
     * @return true if a visible annotation of that type is present
     */
    public static boolean hasAnnotation(final MethodNode method) {
        // The annotation's class name is compared with HELPER's class name. Only runtime-visible
        // annotations are checked, and a method with no annotations yields false.
        if (method.visibleAnnotations != null) {
            if (method.visibleAnnotations.stream().anyMatch(annotation -> Type
                    .getType(annotation.desc).getClassName()
                    .equals(FrameworkAnnotation.HELPER.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both maps always hold the same targets. add and remove update them together.
     */
    private Map<Path, WatchedTarget> watchedByPath;
    private Map<WatchKey, WatchedTarget> watchedByKey;

    public WatchRegistry() {
        watchedByPath = new HashMap<>();
        watchedByKey = new HashMap<>();
    }

    /**
     * Clear the registry.
     */
    public void clear() {
        watchedByPath.clear();
        watchedByKey.clear();
    }

    /**
     * Return the WatchedTarget associated with this path.
     *
     * @param path any valid path
     * @return the corresponding WatchedTarget
     */
    public WatchedTarget getByPath(final Path path) {
        // Lookups make the path absolute, while add stores getPath() as given. Targets therefore
        // need absolute paths to be found.
        return watchedByPath.get(path.toAbsolutePath());
    }

    /**
     * Return the WatchedTarget associated with this watchKey.
     *
     * @param watchKey a watch key
     * @return the corresponding WatchedTarget
     */
    public WatchedTarget getByKey(final WatchKey watchKey) {
        return watchedByKey.get(watchKey);
    }

    /**
     * Return true if the registry contains a WatchedTarget with this path.
     *
     * @param path any valid path
     * @return true if there is a WatchedTarget with this path
     */
    public boolean containsPath(final Path path) {
        return watchedByPath.containsKey(path.toAbsolutePath());
    }

    /**
     * Add a WatchedTarget to the registry.
     * Ignored if a WatchedTarget with the same path is already registered.
     *
     * @param watched the WatchedTarget to add
     */
    public void add(final WatchedTarget watched) {
        // A second target with an already registered path is dropped, and its watch key is not
        // added to the key map.
        if (containsPath(watched.getPath())) {
            return;
        }
        watchedByPath.put(watched.getPath(), watched);
        watchedByKey.put(watched.getWatchKey(), watched);
    }

    /**
     * Remove a WatchedTarget from the registry and cancel its watch key.
     *
     * @param watched the WatchedTarget to remove
     */
    private void remove(final WatchedTarget watched) {
        if (!containsPath(watched.getPath())) {
            return;
        }
        // The key is cancelled before the map entries are dropped. The key map entry is removed by
        // the same getWatchKey() value that add stored.
        watched.getWatchKey().cancel();
        watchedByPath.remove(watched.getPath());
        watchedByKey.remove(watched.getWatchKey());
    }

    /**
     * Find and remove all WatchedTargets pointing to a directory under a
     * given WatchedTarget.
     *
     * Also return a set of PathTarget: one for each removed WatchedTarget
     * that needs a rescan, plus the directories of every removed
     * WatchedTarget.
     *
     * @param root the WatchedTarget pointing to the directory.
     * @return the PathTargets collected from the removed WatchedTargets
     */
    public Set<PathTarget> removeUnder(final WatchedTarget root) {
        final Set<WatchedTarget> matches = new HashSet<>();
        // Path.startsWith compares whole name elements, so "/a/bc" is not under "/a/b", but
        // "/a/b/c" and "/a/b" itself are.
        for (final WatchedTarget watched : watchedByPath.values()) {
            // This also matches watched == root!
            if (watched.getPath().startsWith(root.getPath())) {
                // Do not remove here to avoid mutating set being
                // iterated on.
                matches.add(watched);
            }
        }

        // Because this is a set, directories shared by several removed targets are returned once.
        final Set<PathTarget> directories = new HashSet<>();
        for (final WatchedTarget watched : matches) {
            if (watched.needsRescan()) {
                final PathTarget rescan = new PathTarget(watched.getPath());
                rescan.copyFrom(watched);
                directories.add(rescan);
            }
            // A target's directories are read before remove cancels it.
            directories.addAll(watched.getDirectories());
            // Remove after collecting its directories.
            remove(watched);
        }

        return directories;
    }

    /**
     * Remove a WatchedTarget unless it is dirty.
     *
     * @param watchedTarget the WatchedTarget to remove.
     */
    public void removeIfInactive(final WatchedTarget watchedTarget) {
        // Dirty targets stay registered and keep their watch key.
        if (!watchedTarget.isDirty()) {
            remove(watchedTarget);
        }
    }
}
