/*
 * Drives ClassIndex2 directly on a fresh store in a new temporary folder for each test. It covers
 * indexing class, jar and jmod files in a session, reference counts for a class held by two jars,
 * and the calls that remove files or folders. Jars come from one-class sources built by Fixtures,
 * and the store's names are read back through getStore().apply.
 */
package com.zalviren.index;

import com.zalviren.index.store.StoreReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassIndex2Test {
    @TempDir
    Path tmp;

    ClassIndex2 index;

    @BeforeEach
    void open() {
        index = new ClassIndex2(tmp.resolve("db").toFile());
    }

    @AfterEach
    void close() throws IOException {
        index.close();
    }

    private Collection<String> names() {
        return index.getStore().apply(StoreReader::listNames);
    }

    private File jar(String name, String className) throws IOException {
        // Needs a dotted name: for "q.B" the package is "q" and the class is "B".
        String pkg = className.substring(0, className.lastIndexOf('.'));
        return Fixtures.jarOf(tmp.resolve(name), Map.of(className,
                "package " + pkg + "; public class " + className.substring(pkg.length() + 1) + " {}")).toFile();
    }

    private void indexLibraries(File... files) throws IOException {
        index.withThrowingSession(s -> {
            for (File file : files) {
                // Every library goes into one session with the flag false; only the loose class
                // file below passes true.
                s.indexFile(file, false);
            }
        });
    }

    @Test
    void indexesClassJarAndJmodFiles() throws Exception {
        Path classes = Fixtures.compile(Files.createDirectories(tmp.resolve("classes")), Map.of("p.A", "package p; public class A {}"));
        File jar = jar("b.jar", "q.B");
        File jmod = tmp.resolve("c.jmod").toFile();
        // A jmod is built as the four header bytes 'J', 'M', 1, 0 followed by the bytes of a
        // normal jar.
        try (OutputStream out = Files.newOutputStream(jmod.toPath())) {
            out.write(new byte[] {'J', 'M', 1, 0});
            out.write(Files.readAllBytes(jar("c.jar", "r.C").toPath()));
        }
        index.withThrowingSession(s -> {
            s.indexFile(classes.resolve("p/A.class").toFile(), true);
            s.indexFile(jar, false);
            s.indexFile(jmod, false);
        });
        assertTrue(names().containsAll(List.of("p.A", "q.B", "r.C")), names().toString());

        File bad = tmp.resolve("bad.jmod").toFile();
        // Changing the second header byte to 'X' must be rejected.
        Files.write(bad.toPath(), new byte[] {'J', 'X', 1, 0});
        // The session's IOException comes out of withThrowingSession as itself, with its exact
        // message.
        IOException e = assertThrows(IOException.class, () -> index.withThrowingSession(s -> s.indexFile(bad, false)));
        assertEquals("Unexpected version of JMOD file", e.getMessage());
    }

    @Test
    void classHeldByTwoJarsSurvivesTheRemovalOfOne() throws Exception {
        File one = jar("one.jar", "q.C");
        File two = jar("two.jar", "q.C");
        indexLibraries(one, two);
        // Each jar holding q.C adds one to its count.
        assertEquals(2, index.getStore().apply(r -> r.getClassInfo("q.C")).refcount);

        index.forEachSession(s -> s.removeIndexedFile(one));
        // Removing one jar lowers the count to 1 and keeps the class.
        assertEquals(1, index.getStore().apply(r -> r.getClassInfo("q.C")).refcount);
        index.forEachSession(s -> s.removeIndexedFile(two));
        // At a count of zero, the class leaves the name list.
        assertFalse(names().contains("q.C"));
    }

    @Test
    void removeFilesExceptDropsTheOthers() throws Exception {
        File kept = jar("kept.jar", "k.K");
        File dropped = jar("dropped.jar", "d.D");
        indexLibraries(kept, dropped);
        // Only the files in the list survive; every other indexed file's classes are dropped.
        index.forEachSession(s -> s.removeFilesExcept(List.of(kept)));
        assertTrue(names().contains("k.K"));
        assertFalse(names().contains("d.D"));
    }

    @Test
    void removingAFolderKeepsFilesThatOnlyShareItsPrefix() throws Exception {
        File inside = jar("lib/a/x.jar", "x.X");
        File beside = jar("lib/ab.jar", "y.Y");
        indexLibraries(inside, beside);
        // Removing "lib/a" must match whole path segments: lib/a/x.jar goes, while lib/ab.jar,
        // which only shares the text prefix, stays.
        index.forEachSession(s -> s.removeFile(tmp.resolve("lib/a").toString()));
        assertFalse(names().contains("x.X"));
        assertTrue(names().contains("y.Y"));
    }
}
