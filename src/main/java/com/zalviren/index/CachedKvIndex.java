/*
 * Answers class-index queries (setter and getter maps, observer and callable members, constant
 * dictionaries, override candidates, factory methods, accessibility) from a key-value store of
 * per-class ClassInfo records, memoising each answer in HashMaps. All store reads pass through
 * runInStore, which runs the StoreReader call in the CODE_UNDER_OUR_CONTROL thread domain, and
 * getClassData turns any failure into null, which the caches treat as an unknown class. Member
 * queries merge a class with its ancestors, while override queries walk its subclasses. After
 * computing a result each public query calls clearCaches, which empties every cache unless the
 * index is read-only.
 */
package com.zalviren.index;

import com.zalviren.common.ClassNames;
import com.zalviren.common.MethodRef;
import org.slf4j.LoggerFactory;
import com.zalviren.cover.sandboxing.ExecutionContext;
import com.zalviren.cover.sandboxing.TemporaryThreadDomain;
import com.zalviren.cover.sandboxing.ThreadDomain;
import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.MethodInfo;
import com.zalviren.index.metadata.VisibilityChecker;
import com.zalviren.index.store.IndexStore;
import com.zalviren.index.store.StoreReader;
import com.zalviren.index.testability.Testability;
import com.zalviren.index.util.IndexUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

public class CachedKvIndex implements ClassIndex, Closeable {
  private static final Logger log = LoggerFactory.getLogger(CachedKvIndex.class);
  /**
   * Closed by close(); getStore returns this same instance.
   */
  private final StoreAccess store;
  /**
   * Memoises ClassInfo per name for findClasses; unknown classes fall back to EMPTY_INFO.
   */
  class ClassDataCache {
    private final Map<String,ClassInfo> classData = new HashMap<>();

    final ClassInfo lookup(String className) {
      // computeIfAbsent stores nothing when getClassData returns null, so an unknown class is
      // asked of the store again on every call and answered with EMPTY_INFO; a known one is read
      // back from the map.
      return classData.computeIfAbsent(className, CachedKvIndex.this::getClassData)
          != null
          ? classData.get(className) : EMPTY_INFO;
    }

    final int getModifiers(String className, MethodKey key) {
      MethodInfo info = lookup(className).methods.get(key);
      // unknown members count as synthetic, abstract and private
      return info != null ? info.permissions
          : 0x1402;
    }

    /**
     * When isAccessible is false only <init> and members with the static bit survive, so unknown
     * members, whose 0x1402 lacks that bit, are dropped; when true the same collection object
     * comes back unfiltered.
     */
    final Collection<MethodKey> filterMembers(String className,
        Collection<MethodKey> members, boolean isAccessible) {
      if (isAccessible) {
        return members;
      }

      Predicate<MethodKey> allowed =
          key -> key.name.equals("<init>")
              || Modifier.isStatic(getModifiers(className, key));
      return members.stream()
          .filter(allowed)
          .collect(Collectors.toList());
    }

    public final void clear() {
      classData.clear();
    }
  }
  
  /**
   * Caches, per class and descriptor string, a member-to-value map merged over the class and all
   * its ancestors; each subclass decides which members of one ClassInfo count and what value they
   * carry.
   */
  abstract class MemberMapCache<R> {
    private final Map<String,Map<MethodKey,R>> entries = new HashMap<>();

    public final void clear() {
      entries.clear();
    }

    protected abstract Map<MethodKey,R> computeEntries(ClassInfo info);

    /**
     * Depth-first, and no key is ever overwritten: the class's own entries go in before its
     * parents, so it wins over ancestors and an earlier parent wins over a later one; a parent
     * without data ends that branch.
     */
    private void collectEntries(String className, Map<MemberKey,R> possibleMembers,
        String descriptor) {
      ClassInfo info = getClassData(className);
      if (info == null) {
        return;
      }

      for (Map.Entry<MethodKey,R> entry : computeEntries(info).entrySet()) {
        // Keying by MemberKey ignores the return type, so a child's foo(I)Ljava/lang/String; hides
        // a parent's foo(I)Ljava/lang/Object; instead of both appearing.
        MemberKey candidate = new MemberKey(entry.getKey());
        if (!possibleMembers.containsKey(candidate)) {
          possibleMembers.put(candidate, entry.getValue());
        }
      }

      for (String parent : info.parents) {
        collectEntries(parent, possibleMembers, descriptor);
      }
    }

    final Map<MethodKey,R> getEntries(String className, String descriptor) {
      // Keys look like com.a.B@<unavailable>, so each class and descriptor pair is computed once
      // until clear() runs.
      return entries.computeIfAbsent(className + '@' + descriptor,
          key -> {
            // An unknown root class yields an immutable empty map, and that is cached too.
            if (getClassData(className) == null) {
              return Collections.emptyMap();
            }

            Map<MemberKey,R> candidates = new HashMap<>();
            collectEntries(className, candidates, descriptor);
            Map<MethodKey,R> filtered = new HashMap<>();
            for (Map.Entry<MemberKey,R> entry : candidates.entrySet()) {
              // Goes back to the MethodKey stored first, the most derived declaration, with its
              // full descriptor.
              filtered.put(entry.getKey().member, entry.getValue());
            }
            return filtered;
          });
    }
  }

  /**
   * Member identity for inheritance merging: name plus parameter list. As a raw Comparable,
   * compareTo throws ClassCastException for any other type.
   */
  static final class MemberKey implements Comparable {
    final MethodKey member;
    private String descriptor;

    public MemberKey(MethodKey member) {
      this.member = member;
      String methodDescriptor = member.descriptor;
      // For (ILjava/lang/String;)V this keeps ILjava/lang/String;; without a ')' indexOf gives -1
      // and substring throws.
      this.descriptor = methodDescriptor.substring(1 /* remove '(' */,
          methodDescriptor.indexOf(')'));
    }

    @Override
    public final int hashCode() {
      return Objects.hash(member.name, descriptor);
    }

    @Override
    public final boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }

      if (!(obj instanceof MemberKey)) {
        return false;
      }

      MemberKey other = (MemberKey) obj;
      return member.name.equals(other.member.name)
          && descriptor.equals(other.descriptor);
    }

    @Override
    public final String toString() {
      return this.member.toString();
    }

    @Override
    public final int compareTo(Object otherKey) {
      MemberKey other = (MemberKey) otherKey;
      // Orders by name, then by parameter list, consistent with equals.
      int result = member.name.compareTo(other.member.name);
      if (result != 0) {
        return result;
      } else {
        return this.descriptor.compareTo(other.descriptor);
      }
    }
  }
 
  private final MemberMapCache<String> setters = new MemberMapCache<String>() {
    @Override
    protected final Map<MethodKey,String> computeEntries(ClassInfo info) {
      // toMap sees no duplicate keys because they come from a map's entry set; setter values are
      // read only when present.
      return info.methods.entrySet()
          .stream()
          .filter(x -> x.getValue().setter.isPresent())
          .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().setter.get()));
    }
  };

  private final MemberMapCache<Void> observers = new MemberMapCache<Void>() {
    @Override
    protected final Map<MethodKey,Void> computeEntries(ClassInfo info) {
      // Only the key set matters; the flagged members become the Void-valued map MemberMapCache
      // expects.
      return IndexUtils.makeMapFromCollection(
          info.methods.entrySet()
              .stream()
              .filter(x -> x.getValue().observer)
              .map(x -> x.getKey())
              .collect(Collectors.toList()));
    }
  };

  private final MemberMapCache<Void> callableMembers = new MemberMapCache<Void>() {
    @Override
    protected final Map<MethodKey,Void> computeEntries(ClassInfo info) {
      // A member counts as callable unless its testability code falls in the NOT_CALLABLE
      // category.
      return IndexUtils.makeMapFromCollection(
          info.methods.entrySet()
              .stream()
              .filter(x -> !Testability.categoryOf(x.getValue().testability)
                  .equals(Testability.Category.NOT_CALLABLE))
              .map(x -> x.getKey())
              .collect(Collectors.toList()));
    }
  };

  private final MemberMapCache<String> getters = new MemberMapCache<String>() {
    @Override
    protected final Map<MethodKey,String> computeEntries(ClassInfo info) {
      return info.methods.entrySet()
          .stream()
          .filter(x -> x.getValue().getter.isPresent())
          .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getter.get()));
    }
  };
 
  private final ClassDataCache classDataCache = new ClassDataCache();

  /**
   * Unlike ClassDataCache, an unknown class gets a fresh ConstantDictionary that is cached, so the
   * store is asked once per name until clear().
   */
  final class ClassInfoCache {
    private final Map<String,ConstantDictionary> infos = new HashMap<>();

    public final ConstantDictionary getInfo(String className) {
      return infos.computeIfAbsent(className, this::loadInfo);
    }

    private ConstantDictionary loadInfo(String className) {
      ClassInfo info = getClassData(className);
      if (info != null) {
        return info.dictionary;
      } else {
        return ConstantDictionary.create();
      }
    }

    public final void clear() {
      infos.clear();
    }
  }
  private final ClassInfoCache dictionaryCache = new ClassInfoCache();
  final VisibilityChecker visibilityChecker = new VisibilityChecker(this);
  /**
   * For a class and member descriptor, collects that class and its transitive subclasses that
   * qualify as receivers, cached per class@descriptor.
   */
  final class DependencyCache {
    private final Map<String,Set<ClassKey>> overrides = new HashMap<>();
    private void collectOverrides(String child, Set<ClassKey> result,
        Set<String> overriders, String memberDescriptor) {
      // overriders acts as the visited set: a class reached twice is examined once, which also
      // ends the walk on a cycle of child links.
      if (!overriders.add(child)) {
        return;
      }

      ClassInfo info = getClassData(child);
      // A child without stored data is skipped together with its whole subtree.
      if (info == null) {
        return;
      }

      boolean isDirect = VisibilityChecker.isDirectMember(child, memberDescriptor);
      boolean hasViableInitializers = info.hasPackageConstructors
          || info.hasPublicConstructors;
      // A candidate needs a package or public constructor and none of the abstract, interface or
      // private bits; an abstract class with public constructors is dropped.
      boolean isViable = hasViableInitializers
          && (info.modifiers
              & (Modifier.ABSTRACT | Modifier.INTERFACE | Modifier.PRIVATE)) == 0;
      boolean isVisible = isViable
          && Modifier.isPublic(info.modifiers)
          && (info.outerClass == null || visibilityChecker.isPublic(info.outerClass));
      // A visible class needs public constructors or a direct member; any other needs a direct
      // member and non-private class and outer class. A public class with only package
      // constructors and a non-direct member fails, though its subclasses are still walked.
      isViable = isVisible
          ? info.hasPublicConstructors || isDirect
          : isViable
              && isDirect
              && !Modifier.isPrivate(info.modifiers)
              && (info.outerClass == null
                  || visibilityChecker.isNotPrivate(info.outerClass));
      if (isViable) {
        result.add(new ClassKey(child, info));
      }

      // Unlike getClassData, store failures here are not caught; null means no recorded children.
      Collection<String> children = runInStore(reader -> reader.getChildNames(child));
      if (children == null) {
        return;
      }

      for (String grandChild : children) {
        collectOverrides(grandChild, result, overriders, memberDescriptor);
      }
    }

    final Set<ClassKey> overridesOf(String child, String memberDescriptor) {
      // An unknown root gives an immutable empty set; otherwise the root is examined first and may
      // be in the result.
      return overrides.computeIfAbsent(child + '@' + memberDescriptor,
          key -> {
            if (getClassData(child) == null) {
              return Collections.emptySet();
            }

            Set<ClassKey> overriders = new HashSet<>();
            Set<String> checked = new HashSet<>();
            collectOverrides(child, overriders, checked, memberDescriptor);
            return overriders;
          });
    }

    public final void clear() {
      overrides.clear();
    }
  }
  private final DependencyCache overrideCache = new DependencyCache();
  private final Map<String,Set<MethodRef>> factoryCache = new HashMap<>();

  /**
   * Returned by lookup for classes the store lacks: private and without package or public
   * constructors, so findClasses never finds such a class instantiable from outside.
   */
  private static final ClassInfo EMPTY_INFO;
  static {
    ClassInfo.Builder builder = new ClassInfo.Builder();
    builder.setModifiers(Modifier.PRIVATE);
    builder.setPackageConstructors(false);
    builder.setPublicConstructors(false);
    builder.setChecksum(0xffffffffffffffffL);
    builder.setRefcount(0);
    EMPTY_INFO = builder.build();
  }

  /**
   * When true, clearCaches does nothing and caches live as long as the index; both public
   * constructors set it.
   */
  private final boolean readOnly;

  private CachedKvIndex(StoreAccess store, boolean isReadOnly) {
    // A null store fails here rather than on the first query.
    this.store = Objects.requireNonNull(store);
    this.readOnly = isReadOnly;
  }

  public CachedKvIndex(StoreAccess store) {
    this(store, true);
  }

  public CachedKvIndex(File file) {
    this(openStore(file), true);
  }

  @SneakyThrows
  private static IndexStore openStore(File file) {
    try {
      return IndexStore.openReadOnly(file);
    } catch (IllegalArgumentException ex) {
      // An IllegalArgumentException whose message holds this code is rethrown as an IOException
      // naming the file, with the original as cause; @SneakyThrows lets it escape undeclared.
      if (ex.getMessage().contains("Unknown result code 112")) {
        throw new IOException("Could not create KVStore for "
            + file.getAbsolutePath() + " not enough disk space", ex);
      } else {
        throw ex;
      }
    }
  }

  private <R> R runInStore(Function<StoreReader,R> operation) {
    // Every store read goes through here so StoreReader code runs in the CODE_UNDER_OUR_CONTROL
    // domain.
    return ExecutionContext.runInDomain(ThreadDomain.CODE_UNDER_OUR_CONTROL,
        () -> this.store.apply(operation));
  }

  public final boolean isOpen() {
    return this.runInStore(StoreReader::isOpen);
  }

  public ClassInfo getClassData(String className) {
    // Any exception becomes null, so callers cannot tell a failed read from a class never indexed.
    try {
      return runInStore(reader -> reader.getClassInfo(className));
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  @SneakyThrows
  public void close() {
    // The domain switch lasts only for the close call and is undone when the try block ends, even
    // if close throws.
    try (TemporaryThreadDomain ignored = ExecutionContext.switchToCodeUnderOurControl()) {
      this.store.close();
    }
  }

  public final StoreAccess getStore() {
    return this.store;
  }

  /**
   * Runs after each query has its result; returned maps and sets stay usable because clear()
   * empties only the outer cache maps.
   */
  private void clearCaches() {
    if (readOnly) {
      return;
    }

    setters.clear();
    observers.clear();
    callableMembers.clear();
    getters.clear();
    dictionaryCache.clear();
    visibilityChecker.clearCache();
    overrideCache.clear();
    factoryCache.clear();
    classDataCache.clear();
  }

  @Override
  public final Map<MethodKey,String> findFields(String className) {
    // Every per-class query passes the fixed descriptor <unavailable>, giving one cache slot per
    // class.
    Map<MethodKey,String> result = setters.getEntries(className, "<unavailable>");
    clearCaches();
    return result;
  }

  @Override
  public final Set<MethodKey> findMethods(String className) {
    // keySet is a view backed by the cached map.
    Set<MethodKey> result = observers.getEntries(className, "<unavailable>").keySet();
    clearCaches();
    return result;
  }

  @Override
  public final Map<MethodKey,String> findFieldNames(String className) {
    Map<MethodKey,String> result = getters.getEntries(className, "<unavailable>");
    clearCaches();
    return result;
  }

  @Override
  public final ConstantDictionary findClass(String className) {
    assert className != null;
    ConstantDictionary result = dictionaryCache.getInfo(className);
    clearCaches();
    return result;
  }

  /**
   * matchesMember reaches this only for members with the PUBLIC bit; it clears caches like the
   * public queries.
   */
  private boolean isRelevantClass(String className) {
    boolean result = visibilityChecker.isPublic(className);
    clearCaches();
    return result;
  }

  private boolean isRelevantSuper(String className) {
    boolean result = visibilityChecker.isNotPrivate(className);
    clearCaches();
    return result;
  }

  @Override
  public final Set<ClassKey> findClassKeys(String className, String methodDescriptor) {
    Set<ClassKey> result = overrideCache.overridesOf(className, methodDescriptor);
    clearCaches();
    return result;
  }

  @Override
  public final Set<MethodRef> findTypes(String className) {
    // Null from the store becomes an empty set; either way the result is cached per class, and
    // equal parsed refs collapse in the set.
    Set<MethodRef> result = factoryCache.computeIfAbsent(className, x -> runInStore(r -> {
        Set<String> range = r.getFactoryNames(x);
        if (range == null) {
          return Collections.emptySet();
        }
        return range.stream()
            .map(MethodRef::parse)
            .collect(Collectors.toSet());
      }));
    clearCaches();
    return result;
  }

  /**
   * Checks whether the given class is accessible. Primitive types and arrays
   * of them always are; other arrays are checked by their element type.
   *
   * @param holder the class to check
   * @param field the name passed on to the visibility check
   *
   * @return whether the class is accessible
   */
  @Override
  public final boolean hasField(Class<?> holder, String field) {
    // Each pass strips one array level: int[][] ends at int and returns true, while String[][]
    // ends at String and is checked by its binary name.
    while (!holder.isPrimitive()) {
      if (!holder.isArray()) {
        String className = holder.getName();
        boolean result = visibilityChecker.isAccessible(className, field);
        clearCaches();
        return result;
      }
      holder = holder.getComponentType();
    }

    return true;
  }

  @Override
  public final boolean hasExecutable(Executable executable, String methodDescriptor) {
    int modifiers = executable.getModifiers();
    boolean result = false;
    // synthetic (0x1000) and bridge (0x40) members are skipped
    if ((modifiers & 0x1040) == 0) {
      String className = executable.getDeclaringClass().getName();
      // Only on this non-synthetic, non-bridge path are caches cleared.
      result = matchesMember(className, modifiers, methodDescriptor);
      clearCaches();
    }

    return result;
  }

  /**
   * A public member of a class the checker deems public matches; a non-private member matches if
   * its class is not private and isDirectMember accepts; a public member of a non-public class
   * takes that second branch.
   */
  private boolean matchesMember(String className, int modifiers,
      String methodDescriptor) {
    if (isPublicClass(className, modifiers)) {
      return true;
    } else if ((modifiers & Modifier.PRIVATE) == 0
        && isRelevantSuper(className)) {
      return VisibilityChecker.isDirectMember(className, methodDescriptor);
    } else {
      return false;
    }
  }

  private boolean isPublicClass(String className, int modifiers) {
    return (modifiers & Modifier.PUBLIC) != 0 && isRelevantClass(className);
  }

  /**
   * Returns the callable members of the given class. When the class itself
   * cannot be instantiated from outside, only constructors and static members
   * are kept.
   *
   * @param className binary name of the class
   *
   * @return the callable members of the given class
   */
  @Override
  public final Collection<MethodKey> findClasses(String className) {
    String packageName = ClassNames.packageOf(className);
    // && binds tighter than ||, so the direct-member test pairs only with package constructors. A
    // factory the store lists no method for gets 0x1402, which has the PRIVATE bit, so
    // matchesMember rejects it.
    boolean needsCallable = visibilityChecker.isAccessible(className, packageName)
        && ((classDataCache.lookup(className).modifiers & Opcodes.ACC_ENUM) != 0
            || classDataCache.lookup(className).hasPublicConstructors
            || VisibilityChecker.isDirectMember(className, packageName)
                && classDataCache.lookup(className).hasPackageConstructors
            || findTypes(className).stream()
                .anyMatch(type -> matchesMember(type.className,
                    classDataCache.getModifiers(type.className,
                      new MethodKey(type.methodName, type.descriptor)),
                    packageName)));
    // true keeps every callable member; false leaves only constructors and static members.
    Collection<MethodKey> result = classDataCache.filterMembers(className,
        callableMembers.getEntries(className, "<unavailable>").keySet(),
        needsCallable);
    clearCaches();
    return result;
  }
 
  @Override
  public final Collection<String> listNames() {
    // Uncached and clears nothing, so each call reads the store.
    return runInStore(StoreReader::listNames);
  }
}
