/*
 * As a file visitor, calls owner.registerSource for each directory before its entries are visited,
 * passing the same TreeRoot each time, so every subdirectory is registered under the root it
 * belongs to. An IOException from registration propagates out of preVisitDirectory and ends the
 * walk.
 */
package com.zalviren.index;

import com.zalviren.cover.config.IndexConfig;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Registers a watch for each directory of a tree.
 */
final class TreeRegistrar extends SimpleFileVisitor<Path> {
    private final DirectoryIndexer owner;
    private final IndexConfig.TreeRoot root;

    TreeRegistrar(DirectoryIndexer owner, IndexConfig.TreeRoot root) {
        this.owner = owner;
        this.root = root;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Registering in preVisitDirectory covers the root folder itself as well as every
        // subfolder.
        owner.registerSource(dir, root);
        return FileVisitResult.CONTINUE;
    }
}
