package com.zalviren.index.sizes;

import org.objectweb.asm.tree.analysis.Value;

/**
 * This enumeration class models what we need to know about a value type,
 * its size. See SizeInterpreter.
 *
 */
public enum SizeKind implements Value {
  /**
   * is an unknown value, or one merged from values that do not agree.
   */
  TOP,
  /**
   * is a size 1 value.
   */
  SIZE1,
  /**
   * is a size 2 value.
   */
  SIZE2 {
    @Override
    public final int getSize() {
      return 2;
    }
  },
  /**
   * is a newly created object.
   */
  NEW,
  /**
   * is a value of null
   */
  NULL;

  /**
   * Every constant except SIZE2 reports one slot, so TOP, NEW and NULL are all size 1 and can
   * merge with SIZE1.
   */
  @Override
  public int getSize() {
    return 1;
  }
}
