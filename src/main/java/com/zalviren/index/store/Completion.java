/*
 * Single-method callback; processEntry calls complete after it has fully read a class info value.
 */
package com.zalviren.index.store;

public interface Completion {
    void complete();
}
