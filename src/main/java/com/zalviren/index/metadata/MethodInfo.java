package com.zalviren.index.metadata;

import com.zalviren.index.testability.Testability;

import java.util.Objects;
import java.util.Optional;

/**
 * Metadata information about methods that are tracked inside a {@link ClassInfo} item.
 */
public final class MethodInfo {

  /**
   * JVM modifiers of the method.
   */
  public final int permissions;

  /**
   * Testability of the method.
   */
  public final Testability.Code testability;

  /**
   * Does this method create and return an instance of some class X?
   * If so, the name of that class.
   */
  public final Optional<String> factory;

  /**
   * Whether this method is an observer.
   */
  public final boolean observer;

  /**
   * Does this method return a specific field of its class?
   * If so, what is that field?
   */
  public final Optional<String> getter;

  /**
   * Does this method set or add to a specific field of its class?
   * If so, what is that field?
   */
  public final Optional<String> setter;

  /**
   * Values are stored as given, and the Optionals are not checked for null.
   */
  private MethodInfo(final int permissions, final Testability.Code testability,
      final Optional<String> factory, final boolean observer,
      final Optional<String> getter, final Optional<String> setter) {
    this.permissions = permissions;
    this.testability = testability;
    this.factory = factory;
    this.observer = observer;
    this.getter = getter;
    this.setter = setter;
  }

  /**
   * No field has a default. factory, getter and setter stay null unless set, and toString, equals
   * and hashCode then see null instead of an empty Optional. Set all three before build.
   */
  public static final class Builder {
    private int permissions;
    private Testability.Code testability;
    private Optional<String> factory;
    private boolean observer;
    private Optional<String> getter;
    private Optional<String> setter;

    public Builder() {}

    public Builder setPermissions(final int permissions) {
      this.permissions = permissions;
      return this;
    }

    public Builder setTestability(final Testability.Code testability) {
      this.testability = testability;
      return this;
    }

    public Builder setFactory(final Optional<String> factory) {
      this.factory = factory;
      return this;
    }

    public Builder setObserver(final boolean observer) {
      this.observer = observer;
      return this;
    }

    public Builder setGetter(final Optional<String> getter) {
      this.getter = getter;
      return this;
    }

    public Builder setSetter(final Optional<String> setter) {
      this.setter = setter;
      return this;
    }

    public MethodInfo build() {
      return new MethodInfo(permissions, testability, factory, observer, getter, setter);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Method information: ");
    sb.append("permissions=");
    // Printed as the raw int, not through Modifier.toString as ClassInfo does.
    sb.append(permissions);
    sb.append("; testability=");
    sb.append(testability);
    if (factory.isPresent()) {
      sb.append("; is factory for ");
      sb.append(factory.get());
    }
    if (observer) {
      sb.append("; is observer");
    }
    if (getter.isPresent()) {
      sb.append("; is getter for ");
      sb.append(getter.get());
    }
    if (setter.isPresent()) {
      sb.append("; is setter for ");
      sb.append(setter.get());
    }
    return sb.toString();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object)
      return true;

    if (!(object instanceof MethodInfo))
      return false;

    MethodInfo that = (MethodInfo) object;

    // testability may be null if never set, so it is compared with Objects.equals.
    return this.permissions == that.permissions &&
        Objects.equals(this.testability, that.testability) &&
        Objects.equals(this.factory, that.factory) &&
        this.observer == that.observer &&
        Objects.equals(this.getter, that.getter) &&
        Objects.equals(this.setter, that.setter);
  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals.
    return Objects.hash(permissions, testability, factory, observer, getter, setter);
  }
}
