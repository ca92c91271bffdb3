/*
 * Checks the index store's round trip and its version handling. One test writes a class, a file,
 * child names and factory names through a read-write store, then reads them back through a
 * read-only store on the same folder. The other rewrites the stored version number directly
 * through Exodus and reopens the store to see whether it keeps or drops the entries.
 */
package com.zalviren.index.store;

import com.zalviren.index.ConstantDictionary;
import com.zalviren.index.MethodKey;
import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.FileContents;
import com.zalviren.index.metadata.MethodInfo;
import com.zalviren.index.testability.Testability;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.StoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndexStoreTest {
    @TempDir
    File dir;

    /**
     * Builds a ClassInfo with one getter-style and one factory-style method and constants of three
     * value types. Equality after a round trip therefore covers Optional values both present and
     * absent, a non-ASCII string and a char at the top of its range.
     */
    private static ClassInfo classInfo() {
        MethodInfo getter = new MethodInfo.Builder().setPermissions(1).setTestability(Testability.Code.TRIVIAL_GETTER)
                .setObserver(true).setFactory(Optional.empty()).setGetter(Optional.of("name")).setSetter(Optional.empty()).build();
        MethodInfo factory = new MethodInfo.Builder().setPermissions(9).setTestability(Testability.Code.SHOULD_BE_TESTED)
                .setFactory(Optional.of("a.B")).setGetter(Optional.empty()).setSetter(Optional.of("é")).build();
        ConstantDictionary dictionary = new ConstantDictionary(Map.of(
                ConstantDictionary.ValueType.INT, List.of(3, 1),
                ConstantDictionary.ValueType.CHAR, List.of('\uffff'),
                ConstantDictionary.ValueType.STRING, List.of("x")));
        return new ClassInfo.Builder().setChecksum(42).setRefcount(2).setModifiers(0x11).setPublicConstructors(true)
                .setInAppClasspath(true).setOuterClass("a.Outer").setParents(List.of("a.Base", "a.I"))
                .setMethods(Map.of(new MethodKey("getName", "()Ljava/lang/String;"), getter,
                        new MethodKey("make", "()La/B;"), factory))
                .setDictionary(dictionary).build();
    }

    @Test
    void writtenEntriesReadBackReadOnly() throws Exception {
        ClassInfo info = classInfo();
        try (IndexStore store = IndexStore.openReadWrite(dir)) {
            // A newly created store reports version 6, and the later isCurrent check confirms that
            // this is the current version.
            assertEquals(6, (int) store.apply(StoreReader::getVersion));
            store.execute(t -> {
                t.putClassInfo("a.A", info);
                t.putFileContents("/lib/a.jar", new FileContents(7, Set.of("a.A")));
                t.putChildNames("a.Base", List.of("a.A"));
                t.putFactoryNames("a.B", Set.of("a.A.make()La/B;"));
            });
            // The count is one more than the four puts above, so the store counts one entry that
            // was not put here.
            assertEquals(5, store.count());
        }
        // The read-write store is closed before the folder is reopened read-only, which checks
        // that the entries were persisted and not just held by the writer.
        try (IndexStore store = IndexStore.openReadOnly(dir)) {
            assertEquals(info, store.apply(r -> r.getClassInfo("a.A")));
            FileContents contents = store.apply(r -> r.getFileContents("/lib/a.jar"));
            assertEquals(7, contents.checksum);
            assertEquals(Set.of("a.A"), contents.classNames);
            // Child names are compared as a set, so the test does not depend on the order in which
            // the store returns them.
            assertEquals(Set.of("a.A"), Set.copyOf(store.apply(r -> r.getChildNames("a.Base"))));
            assertEquals(Set.of("a.A.make()La/B;"), store.apply(r -> r.getFactoryNames("a.B")));
            assertEquals(List.of("/lib/a.jar"), store.apply(StoreReader::listFiles));
            assertTrue(store.apply(StoreReader::isCurrent));
            assertTrue(store.apply(StoreReader::checkEntries));
        }
    }

    /**
     * Writes the version under the administrative key straight into the "index" store as a
     * four-byte big-endian int, bypassing IndexStore, then closes the environment so the next open
     * of the folder sees the change.
     */
    private void writeVersion(int version) {
        Environment env = Environments.newInstance(dir);
        env.executeInTransaction(txn -> env.openStore("index", StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, txn)
                .put(txn, ExodusIndexStore.makeKey(StoreKey.KEY_ADMINISTRATIVE, "version"),
                        new ArrayByteIterable(ByteBuffer.allocate(4).putInt(version).array())));
        env.close();
    }

    @Test
    void openingUpgradesASupportedVersionAndClearsAnUnsupportedOne() throws Exception {
        try (IndexStore store = IndexStore.openReadWrite(dir)) {
            store.execute(t -> t.putClassInfo("a.A", classInfo()));
        }
        // From version 5 the store is upgraded in place: both entries counted before remain, and
        // the store is current again.
        writeVersion(5);
        try (IndexStore store = IndexStore.openReadWrite(dir)) {
            assertEquals(2, store.count());
            assertTrue(store.apply(StoreReader::isCurrent));
        }
        // From version 4 the entries are dropped, leaving a count of one, yet the store is still
        // current afterwards.
        writeVersion(4);
        try (IndexStore store = IndexStore.openReadWrite(dir)) {
            assertEquals(1, store.count());
            assertTrue(store.apply(StoreReader::isCurrent));
        }
    }
}
