package com.zalviren.index.util;

/**
 * Carries an exception of an index session out of the store's callback.
 */
public final class WrappedIndexException extends RuntimeException {
    public WrappedIndexException(Throwable cause) {
        super(cause);
    }
}
