/*
 * A sized value naming a field read from 'this', its size taken from the field's type.
 */
package com.zalviren.index.value;

import org.objectweb.asm.Type;

final class FieldValue implements SizedValue {
  private int size;
  // name of the underlying field
  public final String fieldName;

  FieldValue(final Type t, final String f) {
    size = t.getSize();
    fieldName = f;
  }

  @Override
  public final int getSize() {
    return size;
  }
}
