package com.zalviren.fuzztest.errors;

import com.zalviren.index.store.StoreKey;

/**
 * A key of the index store: its kind and its name.
 */
public final class ErrorType {
    public final StoreKey key;
    public final String name;

    public ErrorType(StoreKey key, String name) {
        this.key = key;
        this.name = name;
    }
}
