package com.zalviren.index.metadata;

import com.zalviren.combiner.hashing.Hasher;
import org.slf4j.LoggerFactory;
import com.zalviren.index.ConstantDictionary;
import com.zalviren.index.MethodKey;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Encapsulates the information tracked for a class: its checksum, modifiers, constructors, outer class, parents,
 * methods and their metadata, and a dictionary of constants.
 */
public final class ClassInfo {

  private static final Logger logger = LoggerFactory.getLogger(ClassInfo.class);

  /**
   * Checksum of the class.
   */
  public final long checksum;

  /**
   * Hash computed from the string form of the checksum.
   */
  public final int checksumHash;

  /**
   * Reference count of the class.
   */
  public int refcount;

  /**
   * JVM modifiers of the class.
   */
  public final int modifiers;

  /**
   * Metadata of the methods of the class, as a mapping from a (name, descriptor) {@link MethodKey} to the
   * {@link MethodInfo} of the method.
   */
  public final Map<MethodKey, MethodInfo> methods;

  /**
   * Tracks whether the class has any public constructors.
   */
  public final boolean hasPublicConstructors;

  /**
   * Tracks whether the class has any package-accessible constructors.
   */
  public final boolean hasPackageConstructors;

  /**
   * Set to true if this class is in the app classpath.
   */
  public boolean inAppClasspath;

  /**
   * Whether the class is a Spring configuration.
   */
  public final boolean springConfiguration;

  /**
   * The name of the outer class, if the current class is not a top-level class.
   */
  public final String outerClass;

  /**
   * Names of the parent types of the class.
   */
  public final Collection<String> parents;

  /**
   * Dictionary of constants used inside the class.
   */
  public final ConstantDictionary dictionary;

  /**
   * Only the Builder calls this. The fields take the collections as given; Builder.build passes in
   * unmodifiable copies of parents and methods.
   */
  private ClassInfo(final long checksum, final int refcount, final int modifiers,
      final boolean hasPublicConstructors, final boolean hasPackageConstructors,
      final boolean inAppClasspath, final boolean springConfiguration, final String outerClass,
      final Collection<String> parents, final Map<MethodKey, MethodInfo> methods,
      ConstantDictionary dictionary) {
    this.checksum = checksum;
    // refcount and inAppClasspath are the only mutable fields, and both take part in equals and
    // hashCode. Updating either one changes the instance's hash.
    this.refcount = refcount;
    this.modifiers = modifiers;
    this.hasPublicConstructors = hasPublicConstructors;
    this.hasPackageConstructors = hasPackageConstructors;
    this.inAppClasspath = inAppClasspath;
    this.springConfiguration = springConfiguration;
    this.outerClass = outerClass;
    this.parents = parents;
    this.methods = methods;
    this.dictionary = dictionary;
    // Derived from the decimal string of checksum, so equal checksums always give equal
    // checksumHash values. It is left out of equals and hashCode because it follows from checksum.
    this.checksumHash = Hasher.hash(Long.toString(checksum), 5, 0, 1, false);
  }

  /** Builder for {@link ClassInfo}. */
  public static final class Builder {
    private long checksum;
    private int refcount;
    private int modifiers;
    private boolean publicConstructors;
    private boolean packageConstructors;
    private boolean inAppClasspath;
    private boolean springConfiguration;
    private String outerClass;
    /**
     * Defaults when no setter is called: no parents, no methods, and a dictionary created fresh
     * for each Builder.
     */
    private Collection<String> parents = Collections.emptyList();
    private Map<MethodKey, MethodInfo> methods = Collections.emptyMap();
    private ConstantDictionary dictionary = ConstantDictionary.create();

    public Builder() {}

    public Builder setRefcount(final int refcount) {
      this.refcount = refcount;
      return this;
    }

    public Builder setChecksum(final long checksum) {
      this.checksum = checksum;
      return this;
    }

    public Builder setModifiers(final int modifiers) {
      this.modifiers = modifiers;
      return this;
    }

    public Builder setPublicConstructors(final boolean publicConstructors) {
      this.publicConstructors = publicConstructors;
      return this;
    }

    public Builder setPackageConstructors(final boolean packageConstructors) {
      this.packageConstructors = packageConstructors;
      return this;
    }

    public Builder setInAppClasspath(final boolean inAppClasspath) {
      this.inAppClasspath = inAppClasspath;
      return this;
    }

    public Builder setSpringConfiguration(final boolean springConfiguration) {
      this.springConfiguration = springConfiguration;
      return this;
    }

    public Builder setOuterClass(final String outerClass) {
      this.outerClass = outerClass;
      return this;
    }

    public Builder setParents(final Collection<String> parents) {
      this.parents = parents;
      return this;
    }

    public Builder setMethods(final Map<MethodKey, MethodInfo> methods) {
      this.methods = methods;
      return this;
    }

    public Builder setDictionary(final ConstantDictionary dictionary) {
      this.dictionary = dictionary;
      return this;
    }

    public ClassInfo build() {
      // parents and methods are copied, so later changes to the caller's collections do not show
      // in the result, and the copies cannot be modified. Any Collection of parents becomes a List
      // here, so equality between instances compares order. The dictionary is passed through
      // without a copy.
      return new ClassInfo(checksum, refcount, modifiers, publicConstructors, packageConstructors, inAppClasspath,
          springConfiguration, outerClass,
          Collections.unmodifiableList(new ArrayList<>(parents)),
          Collections.unmodifiableMap(new HashMap<>(methods)), dictionary);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Class information: ");
    sb.append("checksum=");
    // The checksum is printed in hex, while refcount and the rest are printed in decimal or by
    // name.
    sb.append(Long.toHexString(checksum));
    sb.append("; refcount=");
    sb.append(refcount);
    sb.append("; ");
    // Modifier.toString gives the space-separated keywords, for example "public final", or an
    // empty string when modifiers is 0.
    sb.append(Modifier.toString(modifiers));
    if (this.hasPublicConstructors) sb.append("; has public constructors");
    if (this.hasPackageConstructors) sb.append("; has package-visible constructors");
    if (this.inAppClasspath) sb.append("; is in app classpath");
    if (this.springConfiguration) sb.append("; is a Spring configuration");
    if (outerClass != null) {
      sb.append("; outer class=");
      sb.append(outerClass);
    }
    sb.append("; parents=");
    sb.append(parents);
    sb.append("; methods=");
    sb.append(methods);
    sb.append("; dictionary=");
    sb.append(dictionary);
    return sb.toString();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object)
      return true;

    if (!(object instanceof ClassInfo))
      return false;

    ClassInfo that = (ClassInfo) object;

    // Compares every field except checksumHash. Two instances that differ only in refcount or
    // inAppClasspath are unequal.
    return this.refcount == that.refcount &&
        this.checksum == that.checksum &&
        this.modifiers == that.modifiers &&
        this.hasPublicConstructors == that.hasPublicConstructors &&
        this.hasPackageConstructors== that.hasPackageConstructors &&
        this.inAppClasspath == that.inAppClasspath &&
        this.springConfiguration == that.springConfiguration &&
        Objects.equals(this.outerClass, that.outerClass) &&
        Objects.equals(this.parents, that.parents) &&
        Objects.equals(this.methods, that.methods) &&
        Objects.equals(this.dictionary, that.dictionary);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so that equal instances hash alike.
    return
        Objects.hash(
            checksum,
            refcount,
            modifiers,
            hasPublicConstructors,
            hasPackageConstructors,
            inAppClasspath,
            springConfiguration,
            outerClass,
            parents,
            methods,
            dictionary
    );
  }
}
