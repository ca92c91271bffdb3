/*
 * Runs DirectoryIndexer end to end on folders built in a temporary directory. It covers the first
 * scan over tree, directory and single-archive roots, the listener's events, live watching after
 * start, and rescans by fullScan and setConfig. Checks read class names from the store. Changes
 * picked up by watching arrive asynchronously, so those tests poll with Fixtures.await instead of
 * asserting at once.
 */
package com.zalviren.index;

import com.zalviren.cover.config.IndexConfig;
import com.zalviren.index.scan.IndexEvent;
import com.zalviren.index.store.StoreReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DirectoryIndexerTest {
    @TempDir
    Path tmp;

    DirectoryIndexer indexer;

    @AfterEach
    void close() throws IOException {
        // A test that closes the indexer itself sets the field to null, so it is not closed twice.
        if (indexer != null) {
            indexer.close();
        }
    }

    private Collection<String> names() {
        return indexer.getStore().apply(StoreReader::listNames);
    }

    @Test
    void startIndexesEveryRoot() throws Exception {
        Path app = Fixtures.compile(Files.createDirectories(tmp.resolve("app")),
                Map.of("p.A", "package p; public class A {}", "p.sub.B", "package p.sub; public class B {}"));
        Path libs = tmp.resolve("libs");
        Fixtures.jarOf(libs.resolve("c.jar"), Map.of("q.C", "package q; public class C {}"));
        Path single = Fixtures.jarOf(tmp.resolve("single/one.jar"), Map.of("r.D", "package r; public class D {}"));
        // One root of each kind; the ArchiveRoot splits single/one.jar into its folder and file
        // name. Only the app tree counts as application code.
        IndexConfig config = new IndexConfig(List.of(new IndexConfig.TreeRoot(app), new IndexConfig.DirectoryRoot(libs),
                new IndexConfig.ArchiveRoot(single)), List.of(app));

        indexer = new DirectoryIndexer(config, tmp.resolve("db").toFile());
        indexer.start();
        // The assertion below holds only once the scan started by start has finished.
        indexer.awaitScan();

        assertTrue(names().containsAll(List.of("p.A", "p.sub.B", "q.C", "r.D")), names().toString());
        indexer.close();
        indexer = null;
    }

    @Test
    void listenerHearsEventsAndEachClassScannedAndRemoved() throws Exception {
        Path app = Fixtures.compile(Files.createDirectories(tmp.resolve("app")),
                Map.of("p.A", "package p; public class A {}", "p.B", "package p; public class B {}"));
        indexer = new DirectoryIndexer(new IndexConfig(List.of(new IndexConfig.TreeRoot(app)), List.of(app)), tmp.resolve("db").toFile());
        // A thread-safe list, since the indexer may call the listener from a thread other than the
        // test's.
        List<String> heard = new CopyOnWriteArrayList<>();
        indexer.addListener(new Reporter() {
            @Override
            public void reportLocation(int classId, int line, String location) {
                // Zero counts as a removal here, as only a positive id means scanned.
                heard.add((classId > 0 ? "scanned " : "removed ") + location);
            }

            @Override
            public void reportValueType(IndexEvent indexEvent) {
                heard.add(indexEvent.name());
            }
        });
        // fullScan works without start; the second round, after B.class is deleted, is what
        // reports the removal.
        indexer.fullScan();
        indexer.awaitScan();
        Files.delete(app.resolve("p/B.class"));
        indexer.fullScan();
        indexer.awaitScan();

        // containsAll, so neither the order of the entries nor any extra events matter.
        assertTrue(heard.containsAll(List.of("scanned p.A", "scanned p.B", "removed p.B", "UPDATER_AFTER_CREATING_FULL_SCAN_JOB",
                "SCANNER_BEFORE_PROCESSING_TRANSACTION_INSTRUCTION", "SCANNER_AFTER_PROCESSING_SCANNER_JOB")), heard.toString());
    }
    private void awaitClass(String name, boolean present) throws InterruptedException {
        // Polls until the name's presence matches the wanted state.
        Fixtures.await(name + (present ? " indexed" : " removed"), () -> names().contains(name) == present);
    }

    private Path classes(Map<String, String> sources) throws IOException {
        // Compiles into a new uniquely named folder under tmp, from which files are moved or
        // copied into watched folders.
        return Fixtures.compile(Files.createTempDirectory(tmp, "classes"), sources);
    }

    @Test
    void watchingKeepsTheIndexCurrent() throws Exception {
        Path app = Fixtures.compile(Files.createDirectories(tmp.resolve("app")), Map.of("p.A", "package p; public class A {}"));
        Path libs = Files.createDirectories(tmp.resolve("libs"));
        // This root does not exist yet when the indexer starts.
        Path late = tmp.resolve("late/classes");
        indexer = new DirectoryIndexer(new IndexConfig(List.of(new IndexConfig.TreeRoot(app),
                new IndexConfig.DirectoryRoot(libs), new IndexConfig.TreeRoot(late)), List.of(app)), tmp.resolve("db").toFile());
        indexer.start();
        indexer.awaitScan();
        assertTrue(names().contains("p.A"));

        // a new, a changed and a deleted class file
        Path n = classes(Map.of("p.N", "package p; public class N {}")).resolve("p/N.class");
        // The class is compiled elsewhere and moved in, so the watched folder receives a finished
        // file.
        Files.move(n, app.resolve("p/N.class"));
        awaitClass("p.N", true);
        Path a2 = classes(Map.of("p.A", "package p; public class A { public void added() {} }")).resolve("p/A.class");
        Files.copy(a2, app.resolve("p/A.class"), StandardCopyOption.REPLACE_EXISTING);
        // the copy may delete the old file first, so p.A can be missing for a moment
        Fixtures.await("changed p.A", () -> indexer.getStore().apply(r -> r.getClassInfo("p.A") != null
                && r.getClassInfo("p.A").methods.containsKey(new MethodKey("added", "()V"))));
        Files.delete(app.resolve("p/N.class"));
        awaitClass("p.N", false);

        // a new, a changed and a deleted jar
        Path jar = Fixtures.jarOf(tmp.resolve("staging/b.jar"), Map.of("q.B", "package q; public class B {}"));
        Files.move(jar, libs.resolve("b.jar"));
        awaitClass("q.B", true);
        Path changed = Fixtures.jarOf(tmp.resolve("staging/b2.jar"), Map.of("q.B2", "package q; public class B2 {}"));
        // Overwriting the jar must index the new contents and drop the old ones: q.B2 appears and
        // q.B goes.
        Files.copy(changed, libs.resolve("b.jar"), StandardCopyOption.REPLACE_EXISTING);
        awaitClass("q.B2", true);
        awaitClass("q.B", false);
        Files.delete(libs.resolve("b.jar"));
        awaitClass("q.B2", false);

        // a new subfolder, and a root folder that appears after start
        Files.move(classes(Map.of("p.deep.D", "package p.deep; public class D {}")).resolve("p/deep"), app.resolve("p/deep"));
        // The subfolder arrived after start, so this passes only if the new directory is itself
        // watched and its file scanned.
        awaitClass("p.deep.D", true);
        // The file goes first, because Files.delete fails on a folder that is not empty.
        Files.delete(app.resolve("p/deep/D.class"));
        Files.delete(app.resolve("p/deep"));
        awaitClass("p.deep.D", false);
        Path lateClasses = classes(Map.of("s.L", "package s; public class L {}"));
        // Only the parent is created; the root appears whole when the compiled folder is moved
        // into place.
        Files.createDirectories(late.getParent());
        Files.move(lateClasses, late);
        awaitClass("s.L", true);
        // q.B was removed earlier and must not come back.
        assertFalse(names().contains("q.B"));
    }

    @Test
    void fullScanAndSetConfigRescan() throws Exception {
        Path app = Fixtures.compile(Files.createDirectories(tmp.resolve("app")),
                Map.of("p.A", "package p; public class A {}", "p.B", "package p; public class B {}"));
        IndexConfig config = new IndexConfig(List.of(new IndexConfig.TreeRoot(app)), List.of(app));
        indexer = new DirectoryIndexer(config, tmp.resolve("db").toFile());
        // No start here, so the folders are not watched.
        indexer.fullScan();
        indexer.awaitScan();
        assertTrue(names().containsAll(List.of("p.A", "p.B")));

        // not watched: only the next full scan sees that B is gone
        Files.delete(app.resolve("p/B.class"));
        indexer.fullScan();
        indexer.awaitScan();
        assertTrue(names().contains("p.A"));
        assertFalse(names().contains("p.B"));

        Path other = Fixtures.compile(Files.createDirectories(tmp.resolve("other")), Map.of("o.O", "package o; public class O {}"));
        indexer.start();
        indexer.awaitScan();
        // Replaces the roots with other, with no application paths; the resulting scan must index
        // o.O and drop p.A, whose root is gone.
        indexer.setConfig(new IndexConfig(List.of(new IndexConfig.TreeRoot(other)), List.of()));
        indexer.awaitScan();
        assertTrue(names().contains("o.O"));
        assertFalse(names().contains("p.A"));
    }
}
