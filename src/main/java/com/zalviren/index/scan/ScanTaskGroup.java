package com.zalviren.index.scan;

import com.zalviren.index.ClassIndex2;
import com.zalviren.index.ClassIndex2.IndexSession;

import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A scanning job responsible for handling, not necessarily incremental, a bulk
 * of updated files.
 * 
 */
public class ScanTaskGroup<T extends ScanTask> implements Scannable {

    private List<T> tasks;

    private int fileTotal;

    /**
     * If there are only some files being scanned, or if there are directories
     * there can be recursion, but only for what is being scanned, not for what
     * is there already.
     */
    protected boolean isRecursive() {
        return false;
    }

    public ScanTaskGroup() {
        tasks = new LinkedList<>();
    }

    public ScanTaskGroup(T task) {
        this();
        addTask(task);
    }

    public ScanTaskGroup(List<T> taskList) {
        this();
        addAll(taskList);
    }

    public final void addAll(List<T> taskList) {
        for (T t : taskList) {
            addTask(t);
        }
    }

    /**
     * The file count is taken once, when the task is added. For archives this opens the file, so
     * later changes to it aren't reflected.
     */
    private void addTask(T task) {
        tasks.add(task);
        fileTotal += task.fileCount();
    }

    protected final List<T> getTasks() {
        return tasks;
    }

    /**
     * Tasks run in insertion order. The interrupt flag is checked after each event notification
     * and before each task, then once more at the end. InterruptedException is thrown without
     * being declared.
     */
    @SneakyThrows
    protected void scanAll(IndexSession ctx) {
        // Passes isRecursive() through: false for a plain group, true for ScanJob.
        ctx.setReadOnly(isRecursive());
        for (T st : tasks) {
            ctx.getOwner().getHandlers().forEach(e -> e
                    .onEvent(IndexEvent.SCANNER_BEFORE_PROCESSING_TRANSACTION_INSTRUCTION));
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            st.scan(ctx);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    public final boolean runOn(ClassIndex2 indexer) {
        // The whole group runs in a single session.
        indexer.withThrowingSession(this::scanAll);
        return isRecursive();
    }

    public final int getFileCount() {
        return fileTotal;
    }
}
