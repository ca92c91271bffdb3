package com.zalviren.index.scan;

/**
 * Enum that contains all possible <b>events</b> that an observer can hook onto.
 * All values are comprised of three components:
 * <ul>
 * <li><b>The component of the index</b> the event happens in, e.g.
 * {@link com.zalviren.index.scan.ScanTaskGroup} or the watcher.
 * <li><b>Before/after</b>: whether the event happens before or after the event
 * mentioned as the component.
 * <li><b>The event name</b>, e.g. "ProcessingEvent", reflecting the variable
 * name/class if possible (removes uninteresting details).
 * </ul>
 */
public enum IndexEvent {
    /**
     * Names follow component, then before/after, then event, so
     * SCANNER_BEFORE_PROCESSING_TRANSACTION_INSTRUCTION fires in ScanTaskGroup before each task
     * runs. Keep new values in that order.
     */
    SCANNER_BEFORE_PROCESSING_TRANSACTION_INSTRUCTION, SCANNER_AFTER_PROCESSING_SCANNER_JOB,
    SCANNER_AFTER_INTERRUPTION_EXCEPTION,

    WATCHER_BEFORE_PROCESSING_EVENT, WATCHER_BEFORE_KEY_RESET,
    WATCHER_AFTER_CATCHING_IOEXCEPTION_ON_RESET_DELETION,

    WRITER_BEFORE_SCANNING_ARCHIVE_ENTRIES,

    UPDATER_AFTER_FULL_SCAN, UPDATER_AFTER_CREATING_FULL_SCAN_JOB,
    UPDATER_BEFORE_INITIAL_ANCESTOR_REGISTER, UPDATER_AFTER_FINAL_ANCESTOR_REGISTER,
    UPDATER_AFTER_WATCHER_CLOSE, UPDATER_AFTER_CLOSE,

}
