package com.zalviren.fuzztest.scan.queue;

import com.zalviren.index.scan.Scannable;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of scan jobs waiting for the scanner.
 */
public final class ScanQueue extends LinkedBlockingQueue<Scannable> {
}
