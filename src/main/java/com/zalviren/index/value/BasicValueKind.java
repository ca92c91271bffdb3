package com.zalviren.index.value;

import org.objectweb.asm.Type;

// Reference types and return addresses do not need to be told apart, and can be represented by
// the same values. Actual types and constant values are not tracked; only the size of a value
// (in words) is kept, since it determines the offset and size of following values.
public enum BasicValueKind implements SizedValue {
  /** Value that cannot appear in any allowed calculation. */
  TOP(1),

  /**
   * Simple values of small size e.g. boolean, byte, short, char, integral, float, Object, Class,
   * Interface, Array, ReturnAddress.
   *
   * <p>Note: This does NOT include 'this'.
   */
  GEN1(1),

  /**
   * Simple values of big size e.g. long, double.
   *
   * <p>Note: This does NOT include 'this'.
   */
  GEN2(2),

  /** The 'this' pointer of an instance function. */
  THIS(1);

  private final int size;

  BasicValueKind(final int size) {
    this.size = size;
  }

  /**
   * Reports the size (in words) of values of this kind. Essentially, this is the space needed to
   * store the corresponding value.
   *
   * @return The size (in words) of values from this kind.
   */
  @Override
  public final int getSize() {
    return size;
  }

  /**
   * A null type (an unallocated slot) maps to TOP, and void maps to null because nothing is
   * pushed. Two-word types map to GEN2 and everything else to GEN1. THIS is never produced here;
   * only newParameterValue returns it, for slot 0.
   */
  public static BasicValueKind make(final Type type) {
    if (type == null) {
      // Unalloced
      return TOP;
    } else if (type.getSort() == Type.VOID) {
      // The result of a void method call has no value.
      return null;
    } else if (type.getSize() == 2) {
      // long and double take two words.
      return GEN2;
    } else {
      return GEN1;
    }
  }
}
