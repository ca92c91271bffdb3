package com.zalviren.index.store;

/**
 * Subclasses override complete() when they need the per-entry callback; the default does nothing.
 */
public abstract class IndexSession implements Completion {
    @Override
    public void complete() {
        // Nothing to do by default.
    }
}
