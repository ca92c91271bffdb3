/*
 * Read access to a store: runs a function against its StoreReader and returns the result.
 */
package com.zalviren.index;

import com.zalviren.index.store.StoreReader;

import java.io.Closeable;
import java.util.function.Function;

public interface StoreAccess extends Closeable {
  public <R> R apply(Function<StoreReader, R> function);
}
