package com.zalviren.cover.sandboxing;

/**
 * Restores, on close, the domain that was current before a switch.
 */
public final class TemporaryThreadDomain implements AutoCloseable {
    private final ThreadDomain previous;

    TemporaryThreadDomain(ThreadDomain previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        ExecutionContext.CURRENT.set(previous);
    }
}
