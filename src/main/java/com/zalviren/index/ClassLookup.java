/*
 * Looks up the ConstantDictionary for a class by its name.
 */
package com.zalviren.index;

public interface ClassLookup {
  ConstantDictionary findClass(String className);
}
