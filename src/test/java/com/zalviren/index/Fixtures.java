/*
 * Builds on-disk fixtures for the index tests. compile writes the given sources to a temporary
 * folder and runs the system Java compiler into an output folder, jar packs a compiled folder, and
 * jarOf chains the two through a fresh classes folder. indexApp uses these to compile the shared
 * APP sources and a one-class library jar, then runs a DirectoryIndexer over both to produce a
 * database folder that other tests open. await is a separate polling helper that fails the calling
 * test once a fixed time has passed.
 */
package com.zalviren.index;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.zalviren.cover.config.IndexConfig;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Compiles test classes, packs them into jars and polls for conditions. */
public final class Fixtures {
    private Fixtures() {
    }

    /**
     * Compiles the sources, keyed by qualified class name, into the output folder, with the
     * output folder itself on the class path.
     */
    static Path compile(Path out, Map<String, String> sources) throws IOException {
        // The sources go into a new temporary folder beside the output folder, so out must have a
        // parent folder; nothing here deletes that folder afterwards.
        Path src = Files.createTempDirectory(out.getParent(), "src");
        // Putting out on the class path lets sources in a later call refer to classes an earlier
        // call already compiled there; the sources in one map are compiled together in a single
        // run.
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp", out.toString()));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            // A qualified name such as app.Person maps to app/Person.java under the source folder,
            // giving each public top-level class the file name javac requires.
            Path file = src.resolve(e.getKey().replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, e.getValue());
            args.add(file.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The null streams make javac use the standard input, output and error, so diagnostics
        // appear in the test output; a non-zero result fails the test instead of returning a
        // half-filled folder.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])), "compilation failed");
        return out;
    }

    /** Packs every file under the folder into a jar. */
    static Path jar(Path jar, Path classes) throws IOException {
        Files.createDirectories(jar.getParent());
        try (OutputStream os = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(os);
             Stream<Path> files = Files.walk(classes)) {
            // Only regular files become entries, so the jar holds no directory entries; the walk
            // is collected into a list before any entry is written.
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the classes folder, with backslashes turned into
                // slashes, so on any platform classes/lib/Util.class becomes the jar name
                // lib/Util.class.
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        return jar;
    }

    /** Compiles the sources into a fresh folder and packs them into a jar. */
    static Path jarOf(Path jar, Map<String, String> sources) throws IOException {
        // The classes folder is a new temporary folder inside the jar's parent folder, which is
        // created first if absent; the compiled classes stay there after packing.
        return jar(jar, compile(Files.createTempDirectory(Files.createDirectories(jar.getParent()), "classes"), sources));
    }

    /** Polls the condition until it holds, failing after a generous deadline. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is sixty seconds from the call and is checked only after a failed poll, so
        // a condition that already holds returns at once without sleeping.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                // fail throws, which ends the loop; the message names what was awaited.
                fail("timed out waiting for " + what);
            }
            // Between polls the thread sleeps 50 ms, so the condition is checked roughly twenty
            // times a second; an interrupt reaches the caller as InterruptedException.
            Thread.sleep(50);
        }
    }

    /** The application classes that the query tests index. */
    static final Map<String, String> APP = Map.of(
            "app.Person", String.join("\n",
                    "package app;",
                    "import java.util.*; import java.util.concurrent.atomic.AtomicLong;",
                    "public class Person extends Base implements Named {",
                    "  private String name; private int age; private boolean autoCommit;",
                    "  private final AtomicLong total = new AtomicLong(); private final List<String> tags = new ArrayList<>();",
                    "  public Person() {}",
                    "  public Person(String name) { this.name = name; }",
                    "  public String getName() { return name; }",
                    "  public String getName(Locale l) { return name; }",
                    "  public void setName(String name) { this.name = name; }",
                    "  public int getAge() { return age; }",
                    "  public void setAge(int age) { if (age < 0) throw new IllegalStateException(\"negative\"); this.age = age; }",
                    "  public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }",
                    "  public void addTag(String t) { tags.add(t); }",
                    "  public void addBytes(long n) { total.addAndGet(n); }",
                    "  public static Person create(String n) { return new Person(n); }",
                    "  public static void main(String[] args) {}",
                    "  public void act() {}",
                    "  private void hidden() {}",
                    "  public int size() { return tags.size(); }",
                    "  public int clear() { tags.clear(); return 0; }",
                    "  int code(char c) { if (c == 'A' || age > 300 || name.equals(\"bob\")) return 1; return 0; }",
                    "  public Runnable anon() { return new Runnable() { public void run() { System.out.println(); } }; }",
                    "  private static class Secret extends Base { public void act() {} }",
                    "}"),
            "app.Base", "package app; public abstract class Base { protected Object v; public Object getV() { return v; } public abstract void act(); }",
            "app.Named", "package app; public interface Named { String getName(); }",
            "app.Impl", "package app; public class Impl extends Base { private String s; public void act() {} public String getV() { return s; } }",
            "app.AbstractImpl", "package app; public abstract class AbstractImpl extends Base {}",
            "app.Hidden", "package app; class Hidden extends Base { Hidden() {} public void act() {} void pkg() {} }",
            "app.Locked", "package app; public class Locked { private Locked() {} public static void util() {} public void inst() {} }",
            "app.Point", "package app; public class Point { private long x; private int y; public Point(long x, int y) { this.x = x; this.y = y; } }",
            "app.Web", "package app; public class Web { @org.springframework.web.bind.annotation.InitBinder public void bind() {} }",
            "org.springframework.web.bind.annotation.InitBinder", "package org.springframework.web.bind.annotation; "
                    + "@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) public @interface InitBinder {}");

    /**
     * Compiles {@link #APP} into dir/app and a library class into dir/lib/util.jar, indexes both
     * into dir/db (app as the application's path) and returns dir/db.
     */
    public static Path indexApp(Path dir) throws Exception {
        // The app classes compile into dir/app, which then serves both as a tree root to index and
        // as the application class path.
        Path app = compile(Files.createDirectories(dir.resolve("app")), APP);
        Path lib = dir.resolve("lib");
        // The library jar goes into dir/lib, which is indexed as a directory root; its single
        // class uses nothing from APP, so it compiles on its own.
        jarOf(lib.resolve("util.jar"), Map.of("lib.Util",
                "package lib; public class Util { public static boolean check(String s) { return s.equals(\"libconst\"); } }"));
        Path db = dir.resolve("db");
        // The first list names the roots to index and the second the application class path, which
        // holds only app, so lib.Util is indexed but lies outside it.
        try (DirectoryIndexer indexer = new DirectoryIndexer(new IndexConfig(
                List.of(new IndexConfig.TreeRoot(app), new IndexConfig.DirectoryRoot(lib)), List.of(app)), db.toFile())) {
            indexer.fullScan();
            // awaitScan follows fullScan so that the indexer is not closed while the scan is still
            // running, and the returned folder holds the finished index.
            indexer.awaitScan();
        }
        return db;
    }
}
