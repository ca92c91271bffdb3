/*
 * Identifies a method by name and JVM descriptor alone, with no owning class. Keys can be built
 * from reflection objects, hashed, compared and ordered. withOwner joins a key with a class name
 * into a MethodRef.
 */
package com.zalviren.index;

import com.zalviren.common.MethodRef;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Type;

public final class MethodKey implements Comparable {
  public final String name;
  public final String descriptor;

  /**
   * Builds the key as bytecode names it. Example: String.length() gives name "length" and
   * descriptor "()I", and any constructor gets the name "<init>".
   */
  public static MethodKey of(final Executable executable) {
    final String name;
    final Type type;
    if (executable instanceof Method) {
      type = Type.getType((Method) executable);
      name = executable.getName();
    } else if (executable instanceof Constructor) {
      type = Type.getType((Constructor) executable);
      name = "<init>";
    } else {
      throw new AssertionError("Executable is not Method or Constructor!");
    }
    return new MethodKey(name, type.getDescriptor());
  }

  public MethodKey(String name, String descriptor) {
    // Both parts must be non-null; hashCode, compareWith and toString rely on this.
    this.name = Objects.requireNonNull(name);
    this.descriptor = Objects.requireNonNull(descriptor);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(name, descriptor);
  }

  @Override
  public final boolean equals(final Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof MethodKey)) {
      return false;
    }
    final MethodKey other = (MethodKey) object;
    if (Objects.equals(this.name, other.name)
        && Objects.equals(this.descriptor, other.descriptor)) {
      return true;
    }
    return false;
  }

  @Override
  public final String toString() {
    // Example: "length()I".
    return this.name + this.descriptor;
  }

  /**
   * Orders by name, then by descriptor, which gives 0 exactly when equals is true.
   */
  public final int compareWith(final MethodKey other) {
    int c = this.name.compareTo(other.name);
    if (c == 0) {
      c = this.descriptor.compareTo(other.descriptor);
    }
    return c;
  }

  public final MethodRef withOwner(final String owner) {
    return new MethodRef(owner, this.name, this.descriptor);
  }

  @Override
  public final int compareTo(final Object object) {
    // Comparable is raw here, so a non-MethodKey argument throws ClassCastException.
    return compareWith((MethodKey) object);
  }
}
