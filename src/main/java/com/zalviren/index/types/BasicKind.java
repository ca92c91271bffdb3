package com.zalviren.index.types;

import org.objectweb.asm.Type;

/**
 * See BasicValue.
 *
 */
enum BasicKind implements TypeValue {
  /**
   * An unknown value, or one merged from values that do not agree.
   */
  TOP(1),

  /**
   * An generic value.
   */
  GEN1(1),

  /**
   * An generic value taking two places on the stack.
   */
  GEN2(2),

  /**
   * We marked the register with this on method entry to know when we read
   * our own fields.
   */
  THIS(1),
  ;

  private final int size;

  BasicKind(final int size) {
    this.size = size;
  }

  @Override
  public final int getSize() {
    return size;
  }

  /**
   * A null type gives TOP and void gives null, since nothing is pushed. Two-slot types give GEN2
   * and everything else GEN1.
   */
  public static TypeValue make(final Type type) {
    if (type == null) {
      return TOP;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    if (type.getSize() == 2) {
      return GEN2;
    }
    return GEN1;
  }
}
