package com.zalviren.index.metadata;

import org.slf4j.LoggerFactory;
import com.zalviren.index.CachedKvIndex;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Checks the visibility of classes, caching the result per class name.
 */
public class VisibilityChecker {
  private static final Logger logger = LoggerFactory.getLogger(VisibilityChecker.class);

  /** This is just a cache to hold the visibility of previously seen classes. */
  private final Map<String, Visibility> visibilityCache = new HashMap<>();

  /** Index used to look up the information of a class. */
  private final CachedKvIndex classPath;

  /** {@code classPath} is used by {@link #visibilityOf} to provide class info to check visibility for. */
  public VisibilityChecker(final CachedKvIndex classPath) {
    this.classPath = classPath;
  }

  /**
   * Returns the {@link Visibility} of the class {@code className}.
   * {@code java.lang.Object} is public. A class that is unknown or private is private.
   * Otherwise the class is public or package visible according to its modifiers,
   * limited by the visibility of its outer class.
   */
  private Visibility visibilityOf(final String className) {
    final Visibility cached;
    // Never null for a cached name, because compute always returns a value.
    if ((cached = visibilityCache.get(className)) != null) {
      return cached;
    }

    final Function<String, Visibility> compute = name -> {
      ClassInfo classInfo = classPath.getClassData(name);
      // This applies whatever the index returns, and it is checked on the dotted name.
      if (className.equals("java.lang.Object")) {
        return Visibility.PUBLIC;
      }

      if (classInfo != null && !Modifier.isPrivate(classInfo.modifiers)) {
        final Visibility vis = Modifier.isPublic(classInfo.modifiers) ?
            Visibility.PUBLIC :
            Visibility.PACKAGE;

        // An inner class is no more visible than its outer class
        if (classInfo.outerClass != null) {
          // Recurses through the outer class, which is cached as well. A chain of outer classes
          // that loops back would not terminate.
          final Visibility enclosingClass = visibilityOf(classInfo.outerClass);
          // For example, a PUBLIC (2) inner class inside a PACKAGE (1) outer class gives PACKAGE.
          final int min = Integer.min(vis.ordinal(), enclosingClass.ordinal());
          return Visibility.values()[min];
        }
        return vis;
      }
      return Visibility.PRIVATE;
    };
    final Visibility result = compute.apply(className);

    // Unknown classes are cached as PRIVATE too. Call clearCache after the index changes, or stale
    // results are returned.
    visibilityCache.put(className, result);
    return result;
  }

  /** A class is 'accessible' if it is public, or not private and a direct member of {@code callerClassName}. */
  public boolean isAccessible(final String className, final String callerClassName) {
    Objects.requireNonNull(className);
    Objects.requireNonNull(callerClassName);
    // && binds tighter than ||, so this reads as: public, or both not private and a direct member.
    return isPublic(className)            // a public class
        || isNotPrivate(className)        // a non-private class
        && isDirectMember(className, callerClassName); // directly inside callerClassName
  }

  public boolean isPublic(final String className) {
    return visibilityOf(className) == Visibility.PUBLIC;
  }

  public boolean isNotPrivate(final String className) {
    return visibilityOf(className) != Visibility.PRIVATE;
  }

  public void clearCache() {
    visibilityCache.clear();
  }

  /**
   * Returns true if {@code clazz} is a direct member of {@code parent}, that is {@code parent}
   * followed by a dot and a name without further dots. With an empty {@code parent},
   * returns true if {@code clazz} contains no dot.
   *
   * @param clazz  The class to test.
   * @param parent The parent name.
   * @return boolean  Returns true if {@code clazz} is a direct member of {@code parent}.
   */
  public static boolean isDirectMember(final String clazz, final String parent) {
    // An empty class name is never a member, even of an empty parent.
    if (clazz.isEmpty()) return false;
    if (parent.isEmpty()) return !clazz.contains(".");

    final int length = parent.length();
    // With parent "a.b": "a.b.C" is true, "a.b.C.D" has a further dot and is false, "a.bc" fails
    // on charAt(3), and "a.b." fails the length check.
    return clazz.startsWith(parent)
        && clazz.length() > length + 1
        && clazz.charAt(length) == '.'
        && clazz.indexOf('.', length + 1) == -1;
  }
}
