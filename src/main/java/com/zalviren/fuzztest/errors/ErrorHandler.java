package com.zalviren.fuzztest.errors;

import com.zalviren.index.Reporter;
import com.zalviren.index.scan.IndexEvent;

import java.util.function.Supplier;

/**
 * Hands the index's notifications on to a {@link Reporter}. Each class scanned or removed is
 * reported with the task count of the running job (negated for removals) and the current inner
 * depth.
 */
public final class ErrorHandler {
    private final Reporter reporter;
    private final Supplier<Integer> innerDepth;
    private volatile int taskCount;

    public ErrorHandler(Reporter reporter, Supplier<Integer> innerDepth) {
        this.reporter = reporter;
        this.innerDepth = innerDepth;
    }

    public void onEvent(IndexEvent event) {
        reporter.reportValueType(event);
    }

    public void onTaskCount(int count) {
        taskCount = count;
    }

    public void onScanDone() {
        taskCount = 0;
    }

    public void classScanned(String className) {
        reporter.reportLocation(taskCount, innerDepth.get(), className);
    }

    public void classRemoved(String className) {
        reporter.reportLocation(-taskCount, innerDepth.get(), className);
    }
}
