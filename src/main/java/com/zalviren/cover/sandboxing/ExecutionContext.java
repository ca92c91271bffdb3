package com.zalviren.cover.sandboxing;

import java.util.function.Supplier;

/**
 * Keeps the domain the current thread runs in.
 */
public final class ExecutionContext {
    static final ThreadLocal<ThreadDomain> CURRENT = new ThreadLocal<>();

    private ExecutionContext() {
    }

    /**
     * Runs the action in the given domain and restores the previous domain afterwards.
     */
    public static <R> R runInDomain(ThreadDomain domain, Supplier<R> action) {
        try (TemporaryThreadDomain ignored = switchTo(domain)) {
            return action.get();
        }
    }

    /**
     * Switches to CODE_UNDER_OUR_CONTROL; closing the result restores the previous domain.
     */
    public static TemporaryThreadDomain switchToCodeUnderOurControl() {
        return switchTo(ThreadDomain.CODE_UNDER_OUR_CONTROL);
    }

    private static TemporaryThreadDomain switchTo(ThreadDomain domain) {
        TemporaryThreadDomain restorer = new TemporaryThreadDomain(CURRENT.get());
        CURRENT.set(domain);
        return restorer;
    }
}
