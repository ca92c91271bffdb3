/*
 * Value for a field read from this, keeping the field name and its type's slot size.
 */
package com.zalviren.index.types;

import org.objectweb.asm.Type;

/**
 * See BasicValue.
 *
 */
final class FieldValue implements TypeValue {

  private int size;
  public final String name;

  FieldValue(Type type, final String name) {
    this.size = type.getSize();
    this.name = name;
  }

  @Override
  public final int getSize() {
    return size;
  }
}
