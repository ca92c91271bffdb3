package com.zalviren.index.metadata;

/**
 * Visibility levels of a class, ordered from least to most visible.
 */
public enum Visibility {
  /**
   * The order is used: VisibilityChecker takes the minimum ordinal, so constants must stay ordered
   * from least to most visible.
   */
  PRIVATE,
  PACKAGE,
  PUBLIC,
  ;
}
