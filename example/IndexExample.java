/*
 * Indexes a folder of application classes and a folder of jars into INDEX_FOLDER, then reopens
 * that folder as a CachedKvIndex and prints what it found. The DirectoryIndexer runs first and is
 * closed before the index is opened, so the report reads the finished index. A listener prints
 * each class scanned or removed, and each indexer event, while the scan runs.
 */
import com.zalviren.cover.config.IndexConfig;
import com.zalviren.index.CachedKvIndex;
import com.zalviren.index.DirectoryIndexer;
import com.zalviren.index.Reporter;
import com.zalviren.index.scan.IndexEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

/**
 * Indexes a class folder (the application's own classes) and a folder of jars, then prints the
 * getters, setters and factory methods of every indexed class.
 *
 * Usage: IndexExample CLASS_FOLDER JAR_FOLDER INDEX_FOLDER
 */
public class IndexExample {
    /**
     * Needs three arguments; with fewer, the args lookups throw ArrayIndexOutOfBoundsException
     * before anything is indexed.
     */
    public static void main(String[] args) throws Exception {
        Path classes = Path.of(args[0]);
        Path jars = Path.of(args[1]);
        Path db = Path.of(args[2]);
        // The classes folder is both a TreeRoot and the only application path, so hasClassRules
        // holds for it; the jar DirectoryRoot counts as application code only if it lies under
        // that folder.
        IndexConfig config = new IndexConfig(
                List.of(new IndexConfig.TreeRoot(classes), new IndexConfig.DirectoryRoot(jars)), List.of(classes));

        // Closing the indexer at the end of this block, before the next one opens, means queries
        // only start after indexing has finished and the indexer is shut down.
        try (DirectoryIndexer indexer = new DirectoryIndexer(config, db.toFile())) {
            indexer.addListener(new Reporter() {
                @Override
                public void reportLocation(int classId, int line, String location) {
                    // The listener reads a negative class id as a removal and any other value as a
                    // scan.
                    System.out.println((classId < 0 ? "removed " : "scanned ") + location);
                }

                @Override
                public void reportValueType(IndexEvent event) {
                    System.out.println("event " + event);
                }
            });
            // awaitScan blocks until the scan that start began is done; without it the indexer
            // could be closed mid-scan.
            indexer.start();
            indexer.awaitScan();
        }

        try (CachedKvIndex index = new CachedKvIndex(db.toFile())) {
            // Copying into a TreeSet sorts the names and drops duplicates, so classes print in
            // alphabetical order.
            for (String name : new TreeSet<>(index.listNames())) {
                System.out.println(name);
                // findFieldNames maps each getter's method key to the field it returns.
                index.findFieldNames(name).forEach((method, field) -> System.out.println("  getter " + method + " -> " + field));
                // findFields maps each setter or adder to the field it writes.
                index.findFields(name).forEach((method, field) -> System.out.println("  setter " + method + " -> " + field));
                // findTypes gives the static factory methods, printed as owner, name and
                // descriptor, for example "app.Person.create(Ljava/lang/String;)Lapp/Person;".
                index.findTypes(name).forEach(factory -> System.out.println("  factory " + factory.asString()));
            }
        }
    }
}
