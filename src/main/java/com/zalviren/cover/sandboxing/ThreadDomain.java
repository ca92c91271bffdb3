package com.zalviren.cover.sandboxing;

/**
 * Domains a thread can run in.
 */
public enum ThreadDomain {
    CODE_UNDER_OUR_CONTROL
}
