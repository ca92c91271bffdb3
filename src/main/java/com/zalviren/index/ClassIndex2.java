/*
 * Keeps a persistent index of classes read from .class files, jars and jmod archives, held in an
 * IndexStore. All writes go through an IndexSession, which wraps one store transaction handed out
 * by forEachSession or withThrowingSession. A session stores, per file key, the file's checksum
 * and class names. Per class it stores a ClassInfo built by createClassInfo with a reference
 * count, reverse edges from each parent type to its dependents, and a pending set of classes
 * flagged springConfiguration. It also keeps a stale set. Indexing a class already stored bumps
 * its count or rebuilds it when its checksum changed. Removal lowers the count and deletes the
 * class and its edges once the last reference goes. Registered error handlers are told of each
 * scanned and removed class.
 */
package com.zalviren.index;

import com.zalviren.common.ClassNames;
import org.slf4j.LoggerFactory;
import com.zalviren.cover.util.ClassNameFilter;
import com.zalviren.cover.util.collect.Multimap;
import com.zalviren.cover.util.collect.Pair;
import com.zalviren.fuzztest.errors.ErrorHandler;
import com.zalviren.index.metadata.ClassAnalyzer;
import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.FileContents;
import com.zalviren.index.scan.IndexEvent;
import com.zalviren.index.store.IndexStore;
import com.zalviren.index.store.StoreReader;
import com.zalviren.index.store.StoreTransaction;
import com.zalviren.index.testability.MethodClassifier;
import com.zalviren.index.util.Checksums;
import com.zalviren.index.util.IndexUtils;
import com.zalviren.index.util.WrappedIndexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.slf4j.Logger;

/** The class index, backed by an {@link IndexStore}. */
public class ClassIndex2 implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(ClassIndex2.class);

  /**
   * Access flags and outer class name of a class, taken from the class's own InnerClassNode entry
   * when it has one, else from the ClassNode itself with no outer name.
   */
  static final class InnerClassInfo {
    final String outerName;
    final int access;

    private InnerClassInfo(String outerName, int access) {
      this.outerName = outerName;
      // Keeps only the 16 bits of the class-file access field, dropping any higher pseudo flags
      // ASM may add to access values.
      this.access = access & 0xFFFF;
    }

    public static InnerClassInfo fromInnerClass(InnerClassNode node) {
      // The class file gives no outer class for local and anonymous classes; these get the marker
      // "<unreachable>" so they stay distinct from top-level classes, whose outer name is null.
      if (node.outerName == null) {
        return new InnerClassInfo("<unreachable>", node.access);
      }
      return new InnerClassInfo(node.outerName, node.access);
    }

    public static InnerClassInfo fromClassNode(ClassNode node) {
      return new InnerClassInfo(null, node.access);
    }
  }

  /**
   * Exposes write access within a transacted session.
   *
   * <p>This is a lightweight wrapper around {@link StoreTransaction StoreTransaction} with some
   * added state and logic.
   */
  public final class IndexSession {
    private ClassIndex2 owner;
    private final StoreTransaction store;
    private final Set<String> scannedClasses = new HashSet<>();
    /**
     * When true, changed or dereferenced classes are not added to the stale set; nothing else is
     * affected.
     */
    private boolean readOnly;

    public final void setReadOnly(boolean value) {
      readOnly = value;
    }

    public final ClassIndex2 getOwner() {
      return owner;
    }

    private IndexSession(StoreTransaction store) {
      this.owner = ClassIndex2.this;
      this.store = store;
    }

    /**
     * Records dependent in the child list of dependency; the list is written back only when the
     * name was not already there, so duplicates never appear.
     */
    private void addDependent(String dependent, String dependency) {
      Collection<String> dependents = store.getChildNames(dependency);
      if (!dependents.contains(dependent)) {
        dependents.add(dependent);
        store.putChildNames(dependency, dependents);
      }
    }

    private void addPending(String className) {
      Collection<String> pending = store.getSpringConfigurations();
      // Set.add returns false for a class already pending, which skips the write.
      if (pending.add(className)) {
        store.putSpringConfigurations(pending);
      }
    }

    private void removePending(String className) {
      Collection<String> pending = store.getSpringConfigurations();
      if (pending.remove(className)) {
        store.putSpringConfigurations(pending);
      }
    }

    /**
     * Drops one reference to a class; unknown names do nothing. Handlers are notified even when
     * only the count goes down. Example: a class found in two jars has refcount 2; removing one
     * jar leaves refcount 1 and marks it stale, and removing the second deletes it, unlinks it
     * from each parent's child list and removes it from the pending set.
     */
    private void removeClass(String className) {
      ClassInfo classInfo = store.getClassInfo(className);
      if (classInfo == null) {
        return;
      }

      ClassIndex2.this.errorHandlers.forEach(handler -> handler.classRemoved(className));

      if (classInfo.refcount > 1) {
        classInfo.refcount--;
        store.putClassInfo(className, classInfo);

        if (!readOnly) {
          markStale(className);
        }

        return;
      }

      store.removeClass(className);

      for (String dependency : classInfo.parents) {
        if (Thread.currentThread().isInterrupted()) {
          return;
        }

        Collection<String> dependents = store.getChildNames(dependency);

        if (dependents.remove(className)) {
          store.putChildNames(dependency, dependents);
        }
      }

      removePending(className);
    }

    /**
     * Writes the stale set back on every call, even when the name was already present.
     */
    private void markStale(String className) {
      Collection<String> stale = store.getDubiousNames();
      stale.add(className);
      store.putDubiousNames(stale);
    }

    /**
     * The key is file.toString(), the same key indexFile and indexJar store under, so a file must
     * be given in the same path form it was indexed with. The file record goes first, then one
     * reference of each class it held.
     */
    public final void removeIndexedFile(final File file) {
      final String key = file.toString();
      FileContents lastContents = store.getFileContents(key);
      if (lastContents == null) {
        return;
      }

      store.removeFile(key);
      lastContents.classNames.forEach(this::removeClass);
    }

    public final void removeFile(String path) {
      // A file matches when it is the path itself or lies under it, so "lib/a" does not match
      // "lib/ab.jar".
      for (String name : store.listFiles()) {
        // Paths are compared as stored strings, so path must be written in the same form used when
        // indexing.
        if (name.equals(path) || name.startsWith(path + File.separator)) {
          removeIndexedFile(new File(name));
        }
      }
    }

    /**
     * Drops every recorded file whose path, rebuilt as a File, is not in expectedFiles;
     * File.equals compares paths, not the files on disk. An interrupt stops the sweep, leaving
     * later files in place.
     */
    public final void removeFilesExcept(Collection<File> expectedFiles) {
      for (String name : store.listFiles()) {
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        File recorded = new File(name);

        if (!expectedFiles.contains(recorded)) {
          removeIndexedFile(recorded);
        }
      }
    }

    public final void commit() {
      store.commit();
    }

    /** Empties the store, so that the next full scan rebuilds it. */
    public final void reset() {
      store.clear();
    }

    /**
     * Chooses by lower-cased extension; files that are not .class, .jar or .jmod are checksummed
     * but nothing is stored for them. A .class file is recorded with checksum -1 and no file-level
     * skip, so change detection rests on the per-class checksum. Its earlier class names are
     * passed on, so re-indexing the same file does not raise the refcount again.
     */
    public final void indexFile(final File file, final boolean inAppClasspath) throws IOException {
      if (file.getName().toLowerCase().endsWith(".class")) {
        try (InputStream fs = new FileInputStream(file)) {
          FileContents last = this.store.getFileContents(file.toString());
          Set<String> previous = last != null ? last.classNames : new HashSet<>();
          String className = indexClass(fs, inAppClasspath, previous);
          this.store.putFileContents(
              file.toString(), new FileContents(-1, Collections.singleton(className)));
        }
      } else {
        long checksum = Checksums.computeChecksum(file);

        if (file.getName().toLowerCase().endsWith(".jar")) {
          try (InputStream fs = new FileInputStream(file)) {
            indexJar(file.toString(), fs, inAppClasspath, checksum);
          }
        } else if (file.getName().toLowerCase().endsWith(".jmod")) {
          try (InputStream fs = new FileInputStream(file)) {
            // A JMOD begins with 'J', 'M', 1, 0 before the zip data read below. A short or empty
            // file fails this check, because read returns -1, which the char cast turns into
            // 0xFFFF for the first two bytes.
            int magic1 = (char) fs.read();
            int magic2 = (char) fs.read();
            int version1 = fs.read();
            int version2 = fs.read();
            if (magic1 != 'J' || magic2 != 'M' || version1 != 1 || version2 != 0) {
              throw new IOException("Unexpected version of JMOD file");
            }
            indexJar(file.toString(), fs, inAppClasspath, checksum);
          }
        }
      }
    }

    /**
     * Parses one class from the stream and updates the store in one of three ways. A new class
     * gets refcount 1. A known class from a file not yet listing it gets one more reference. A
     * known class whose checksum changed is rebuilt once per session, keeping its count. Returns
     * the Java form of the class name.
     */
    private String indexClass(
        InputStream stream, boolean inAppClasspath, Set<String> previousClasses)
        throws IOException {
      Pair<ClassReader, Long> readClassResult = Checksums.readClass(stream);
      ClassReader reader = readClassResult.first;
      final long checksum = readClassResult.second;
      final String className = ClassNames.toJavaName(reader.getClassName());

      ClassIndex2.this.errorHandlers.forEach(handler -> handler.classScanned(className));

      final ClassInfo previous = this.store.getClassInfo(className);
      if (previous == null) {
        this.scannedClasses.add(className);
        ClassInfo info = createClassInfo(reader, inAppClasspath, checksum);
        // initial refcount is 1
        info.refcount = 1;

        // Each factory method found is added under the name of the class it returns, merged with
        // names already stored for that key.
        collectPairs(className, info)
            .asMap()
            .forEach(
                (key, methods) -> {
                  Set<String> values = this.store.getFactoryNames(key);
                  values.addAll(methods);
                  this.store.putFactoryNames(key, values);
                });

        this.store.putClassInfo(className, info);

        // Only classes accepted by ClassNameFilter are linked to their parents; removal unlinks
        // without this check.
        if (ClassNameFilter.accepts(className)) {
          for (String parent : info.parents) {
            addDependent(className, parent);
          }
        }

        if (info.springConfiguration) {
          addPending(className);
        }
      } else {
        boolean dirty = false;

        boolean hashesMatch = checksum == previous.checksum;

        if (!previousClasses.contains(className)) {
          previous.refcount++;
          dirty = true;
        }

        // A class is promoted to the app classpath only when the bytes match the stored ones; a
        // changed class takes the flag from the rebuild instead.
        if (!previous.inAppClasspath && inAppClasspath && hashesMatch) {
          previous.inAppClasspath = true;
          dirty = true;
        }

        // Set.add both records the class as scanned and reports, through false, that it was
        // already seen this session.
        boolean alreadyScanned = !this.scannedClasses.add(className);

        // first time in this session and the class changed since it was indexed
        if (!alreadyScanned && (!hashesMatch)) {
          if (!this.readOnly) {
            markStale(className);
          }

          ClassInfo replacement = createClassInfo(reader, inAppClasspath, checksum);
          // Carries over the count, including any increment made just above, since the rebuilt
          // info starts without one.
          replacement.refcount = previous.refcount;

          this.store.putClassInfo(className, replacement);

          Set<String> added = new HashSet<>();
          Set<String> removed = new HashSet<>();

          // @Dependency indices
          // support the case where deps change
          added.addAll(replacement.parents);
          // Example: old parents {A, B} and new parents {B, C} give added {C} here and removed {A}
          // below, so only the changed edges are rewritten.
          added.removeAll(previous.parents);

          if (ClassNameFilter.accepts(className)) {
            for (String parent : added) {
              addDependent(className, parent);
            }
          }

          removed.addAll(previous.parents);
          removed.removeAll(replacement.parents);

          for (String parent : removed) {
            Collection<String> dependents = this.store.getChildNames(parent);
            if (dependents.remove(className)) {
              this.store.putChildNames(parent, dependents);
            }
          }

          if (previous.springConfiguration != replacement.springConfiguration) {
            if (replacement.springConfiguration) {
              addPending(className);
            } else {
              removePending(className);
            }
          }

          return className;
        }

        // The stored info is rewritten only when the count or classpath flag changed.
        if (dirty) {
          this.store.putClassInfo(className, previous);
        }
      }

      return className;
    }

    /**
     * Reads each jar entry as a class, then records the file's checksum and class names. Classes
     * the file held before but no longer holds lose one reference. A file whose checksum matches
     * its record is skipped whole.
     */
    private void indexJar(
        final String jarFile, final InputStream stream, boolean inAppClasspath, long checksum)
        throws IOException {
      FileContents last = store.getFileContents(jarFile);
      Set<String> previous = last != null ? last.classNames : new HashSet<>();

      if ((last != null) && (last.checksum == checksum)) {
        // unchanged since it was last indexed
        return;
      }

      try (JarInputStream jarStream = new JarInputStream(stream)) {
        ClassIndex2.this.errorHandlers
            .forEach(handler -> handler.onEvent(IndexEvent.WRITER_BEFORE_SCANNING_ARCHIVE_ENTRIES));

        final Set<String> entries = new HashSet<String>();

        JarEntry entry;
        while ((entry = jarStream.getNextJarEntry()) != null) {
          if (Thread.currentThread().isInterrupted()) {
            // An interrupt here returns before the file record is updated, so the old checksum
            // stays stored.
            return;
          }

          if (IndexUtils.shouldNotBeIndexed(entry.getName())) {
            continue;
          }

          // JarInputStream serves the current entry's bytes, so the class is read straight from
          // it.
          String className = indexClass(jarStream, inAppClasspath, previous);
          entries.add(className);
        }

        store.putFileContents(jarFile, new FileContents(checksum, entries));

        // Handle removal of classes which are no longer referenced
        previous.removeAll(entries);

        for (String klass : previous) {
          if (Thread.currentThread().isInterrupted()) {
            return;
          }
          removeClass(klass);
        }
      }
    }
  }

  private final IndexStore store;
  /**
   * Handlers notified of each scanned and removed class and of archive scanning events;
   * getHandlers returns this same list.
   */
  private List<ErrorHandler> errorHandlers = new ArrayList<>();

  private ClassIndex2(IndexStore store) {
    this.store = store;
  }

  /**
   * Opens the store at path for reading and writing.
   */
  public ClassIndex2(File path) {
    this(IndexStore.openReadWrite(path));
  }

  public final List<ErrorHandler> getHandlers() {
    return errorHandlers;
  }

  public final void addErrorHandler(Reporter reporter, Supplier<Integer> innerDepthSupplier) {
    errorHandlers.add(new ErrorHandler(reporter, innerDepthSupplier));
  }

  public final void forEachSession(Consumer<IndexSession> o) {
    // Each transaction the store runs gets a fresh IndexSession with its own scanned set.
    store.execute(t -> o.accept(new IndexSession(t)));
  }

  /**
   * Runs the given procedure within a write session.
   *
   * <p>Exceptions thrown by the procedure are rethrown to the caller.
   */
  public final <E extends Throwable> void withThrowingSession(
      final ThrowingConsumer<IndexSession, E> proc) throws E {
    try {
      store.execute(
          t -> {
            try {
              proc.run(new ClassIndex2.IndexSession(t));
            } catch (Throwable t2) {
              throw new WrappedIndexException(t2);
            }
          });
    } catch (WrappedIndexException wie) {
      // rethrow underlying if it is our wrapper
      throw (E) wie.getCause();
    }
  }

  public final long getVersion() {
    return this.store.apply(StoreReader::getVersion);
  }

  /**
   * Parses the class with the ASM tree API and fills a ClassInfo. The info holds modifiers, outer
   * class, supertypes, constants, constructor visibility and per-method analysis from
   * ClassAnalyzer with MethodClassifier's results.
   */
  static ClassInfo createClassInfo(
      ClassReader reader,
      boolean inAppClasspath,
      long checksum) {
    ClassNode klass = new ClassNode(Opcodes.ASM7);

    String className = reader.getClassName();

    // Flags 0 parse everything, including method code and debug data, which the analyzers read.
    reader.accept(klass, 0);

    MethodClassifier classifier = new MethodClassifier(klass);

    ClassAnalyzer analyzer =
        new ClassAnalyzer(className, klass, classifier.classify());

    // the dictionary is only built from the class when inAppClasspath is set
    ClassNode classToIndex = (inAppClasspath) ? klass : null;

    // Classes outside the app classpath get a dictionary built from null.
    ConstantDictionary dictionary = ConstantDictionary.fromClassNode(classToIndex);

    InnerClassInfo classInfo =
        klass.innerClasses == null
            ? InnerClassInfo.fromClassNode(klass)
            : klass.innerClasses.stream()
                // check a populated `innerClasses` for `klass`'s own `InnerClassNode`
                .filter(i -> i.name.equals(klass.name))
                .findFirst()
                // and convert it if found
                .map(InnerClassInfo::fromInnerClass)
                // otherwise convert `klass` itself
                .orElse(InnerClassInfo.fromClassNode(klass));

    ClassInfo.Builder classInfoBuilder = new ClassInfo.Builder();

    classInfoBuilder.setModifiers(classInfo.access);
    classInfoBuilder.setOuterClass(ClassNames.toJavaName(classInfo.outerName));

    classInfoBuilder.setInAppClasspath(inAppClasspath);
    classInfoBuilder.setChecksum(checksum);

    classInfoBuilder.setParents(analyzer.getSuperTypes());

    classInfoBuilder.setDictionary(dictionary);
    classInfoBuilder.setSpringConfiguration(analyzer.isSpringConfiguration());

    // A class file's own flags cannot hold ACC_PRIVATE, so this only fires for nested classes
    // declared private in their InnerClassNode entry. These are recorded as having no package or
    // public constructors, whatever they declare.
    if ((classInfo.access & Opcodes.ACC_PRIVATE) != 0) {
      classInfoBuilder.setPackageConstructors(false);
      classInfoBuilder.setPublicConstructors(false);
    } else {
      classInfoBuilder.setPackageConstructors(analyzer.hasPackageConstructor());
      classInfoBuilder.setPublicConstructors(analyzer.hasPublicConstructor());
    }

    classInfoBuilder.setMethods(analyzer.analyzeMethods());

    return classInfoBuilder.build();
  }

  /**
   * Returns a multimap from the class that each factory method of the class creates and returns,
   * where present, to the qualified names of those methods.
   */
  public static Multimap<String, String> collectPairs(String className, ClassInfo classInfo) {
    Multimap<String, String> result = new Multimap<>();

    classInfo.methods.forEach(
        (key, val) ->
            val.factory.ifPresent(
                retType -> result.put(retType, key.withOwner(className).asString())));

    return result;
  }

  /** Returns the number of classes indexed. */
  public final int getClassCount() {
    // Loads the whole name listing just to count it.
    return store.apply(StoreReader::listNames).size();
  }

  /** Grants access to the underlying store. */
  public final IndexStore getStore() {
    return store;
  }

  @Override
  public void close() throws IOException {
    store.close();
  }
}
