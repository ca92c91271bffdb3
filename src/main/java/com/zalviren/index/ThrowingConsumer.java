/*
 * A one-argument action whose run method may throw the checked exception type E.
 */
package com.zalviren.index;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
  void run(T input) throws E;
}
