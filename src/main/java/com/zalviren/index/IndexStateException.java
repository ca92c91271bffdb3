package com.zalviren.index;

/**
 * The index does not exist or it is in a wrong state to execute the operation.
 */
public final class IndexStateException extends IllegalStateException {

}
