package com.zalviren.cover.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What to index: the roots, and the paths that hold the application's own classes.
 */
public final class IndexConfig {

    /**
     * A path to index. Paths are kept absolute and normalized.
     */
    public abstract static class Root {
        private final Path path;

        Root(Path path) {
            this.path = path.toAbsolutePath().normalize();
        }

        public final Path getPath() {
            return path;
        }
    }

    /**
     * A directory of class files, watched with all its subdirectories.
     */
    public static final class TreeRoot extends Root {
        public TreeRoot(Path path) {
            super(path);
        }
    }

    /**
     * A directory whose .jar and .jmod files are indexed.
     */
    public static final class DirectoryRoot extends Root {
        public DirectoryRoot(Path path) {
            super(path);
        }
    }

    /**
     * One archive; its path is the directory that holds it.
     */
    public static final class ArchiveRoot extends Root {
        private final String name;

        public ArchiveRoot(Path archive) {
            this(archive.toAbsolutePath().getParent(), archive.getFileName().toString());
        }

        public ArchiveRoot(Path directory, String name) {
            super(directory);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Path getArchivePath() {
            return getPath().resolve(name);
        }
    }

    private final List<Root> roots;
    private final List<Path> appPaths;

    /**
     * @param roots the roots to index
     * @param appPaths the paths whose classes are the application's own
     */
    public IndexConfig(Collection<? extends Root> roots, Collection<Path> appPaths) {
        this.roots = new ArrayList<>(roots);
        this.appPaths = appPaths.stream().map(p -> p.toAbsolutePath().normalize()).collect(Collectors.toList());
    }

    public List<Root> getRoots() {
        return roots;
    }

    public int size() {
        return roots.size();
    }

    /**
     * Whether the root's path, or its archive's path, lies on one of the application's paths.
     */
    public boolean hasClassRules(Root root) {
        Path path = root instanceof ArchiveRoot ? ((ArchiveRoot) root).getArchivePath() : root.getPath();
        return appPaths.stream().anyMatch(path::startsWith);
    }
}
