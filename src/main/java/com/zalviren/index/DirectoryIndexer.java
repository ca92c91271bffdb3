package com.zalviren.index;

import com.zalviren.cover.config.IndexConfig;
import org.slf4j.LoggerFactory;
import com.zalviren.fuzztest.errors.ErrorHandler;
import com.zalviren.fuzztest.scan.queue.ScanQueue;
import com.zalviren.index.i18n.Messages;
import com.zalviren.index.scan.FileCountScanTask;
import com.zalviren.index.scan.IndexEvent;
import com.zalviren.index.scan.IndexTarget;
import com.zalviren.index.scan.NamedScanTask;
import com.zalviren.index.scan.PathTarget;
import com.zalviren.index.scan.RetryingFileScanTask;
import com.zalviren.index.scan.ScanJob;
import com.zalviren.index.scan.ScanTaskGroup;
import com.zalviren.index.scan.Scannable;
import com.zalviren.index.scan.WatchedTarget;
import com.zalviren.index.store.IndexStore;
import com.zalviren.index.watch.WatchRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/**
 * Keeps tabs on directories, watching them and ensuring updates to the
 * database as changes to the directories occur.
 */
public class DirectoryIndexer implements AutoCloseable {
    private static Logger log = LoggerFactory.getLogger(DirectoryIndexer.class);

    private boolean open = true;

    /**
     * Shared by all instances; how long the scanner waits on an empty queue before signalling that
     * the scan is done.
     */
    private static volatile long pollTimeoutMillis = 100;
    private IndexConfig config;

    private Thread scannerThread;

    private boolean scanDone;

    private ScanQueue taskQueue = new ScanQueue();
    private Thread watcherThread;
    
    private WatchService watchService; 
    
    /**
     * Volatile because the watcher thread reads it while other threads change it.
     */
    volatile boolean watching;
    final WatchRegistry watchRegistry = new WatchRegistry();
    /**
     * Entries not yet watched on their own path, keyed by path.
     */
    private final HashMap<Path, PathTarget> pathEntries = new HashMap<>();
    private final ClassIndex2 index;
    
    /**
     * @param config Directories to always watch.
     * @param index Reference to the index that results from indexing the
     * directories.
     */
    private DirectoryIndexer(final IndexConfig config, final ClassIndex2 index) {
        this.index = index;
        this.config = config;

        // The scanner runs from construction onward and waits on the empty queue until a job
        // arrives.
        scannerThread = new Thread(new ScannerTask());
        scannerThread.start();
    }

    public DirectoryIndexer(final IndexConfig config, final File dbPath) {
        this(config, new ClassIndex2(dbPath));
    }

    private void checkOpen() {
        if (!open) {
            throw new IndexStateException();
        }
    }

    public final IndexStore getStore() {
        return index.getStore();
    }

    public final void setConfig(final IndexConfig config) {
        // Changing roots while watching restarts the watcher so the new roots are registered and
        // scanned; otherwise the config is used at the next start.
        if (isWatcherAlive()) {
            stopWatcher();
            this.config = config;
            start();
        }
        else {
            this.config = config;
        }
    }

    /**
     * Registers a variety of watchers in the file system in cases where roots
     * are nonexistent on the file system.
     * <p>
     * This should only run when the scan queue is empty because its job is to make
     * sure to catch all file system changes -- if there are enqueued scan tasks that
     * haven't finished yet, calling {@code registerRoots} in the middle could lead
     * to race conditions with these outstanding jobs.
     * 
     * @throws IOException {@link WatchService} creation failed.
     */
    @SneakyThrows
    private void registerRoots() {
        // A new service and empty registries are set up because every watch is rebuilt for it. The
        // old service, if any, is closed so that its watches are released.
        if (watchService != null) {
            watchService.close();
        }
        watchService = FileSystems.getDefault().newWatchService();
        watching = true;
        watchRegistry.clear();
        pathEntries.clear();

        for (final IndexConfig.Root root : config.getRoots()) {
            final Path p = root.getPath();
            File f = p.toFile();
            // A missing or non-directory root is attached to its nearest existing ancestor and
            // waits there until it is created.
            if (!f.exists() || !f.isDirectory()) {
                // No such directory; is there some ancestor path that exists,
                // watch that path
                registerPath(p, root);
                continue;
            }
            try {
                if (root instanceof IndexConfig.TreeRoot) {
                    registerTree(root.getPath(), (IndexConfig.TreeRoot)root);
                }
                else {
                    registerSource(root.getPath(), root);
                }
            }
            catch (final IOException e) {
                // Fall back to watching an existing ancestor.
                registerPath(p, root);
            }
        }
    }

    /**
     * Registers a path to the index, tolerating the possibility that the path
     * does not yet exist.
     */
    private void registerPath(final Path p, final IndexConfig.Root owner) {
        final PathTarget entry = getOrCreateEntry(p);
        entry.addSource(owner); // connect entry to source
        registerEntry(entry);
    }

    /**
     * Registers a watcher for all subfolders for a given parent root.
     * 
     * @param owner The source that contains the path.
     * 
     * @see Files#walkFileTree(Path, java.nio.file.FileVisitor)
     */
    final void registerTree(final Path root, final IndexConfig.TreeRoot owner) throws IOException {
        // Walk the file tree in order to register a watcher for each directory as
        // we visit it
        Files.walkFileTree(root, new TreeRegistrar(this, owner));
    }

    final void registerSource(final Path p, final IndexConfig.Root owner) throws IOException {
        final WatchedTarget entry = getOrCreateWatch(p);
        entry.addSource(owner);
    }

    /**
     * Registers a path and finds an available ancestor to watch.
     * <p>
     * If the entry does not exist then the watch target should be a directory.
     * If it exists then the watch target could be either a file or a directory.
     * <p>
     * Assumes that the entry's path has been normalized and to avoid redundancies.
     */
    private boolean registerEntry(final PathTarget entry) {
        // Handlers get the event whether or not the entry got attached.
        final boolean attached = attachEntry(registerAncestor(entry), entry);
        index.getHandlers().forEach(h -> h.onEvent(IndexEvent.UPDATER_AFTER_FINAL_ANCESTOR_REGISTER));
        return attached;
    }

    /**
     * Register an ancestor to {@code entry}. The watch key returned corresponds to the existing
     * ancestor of {@code entry}.
     * <p>
     * The entry is attached to the watch of that ancestor.
     * See also {@link #attachEntry(WatchedTarget, PathTarget)}.
     * 
     * @param entry {@link PathTarget} in search of a watched ancestor.
     * @return The corresponding {@link WatchedTarget} object. Returns {@code null} if
     *     {@code entry}'s path is a root that doesn't have an existing ancestor.
     */
    @SneakyThrows
    private WatchedTarget registerAncestor(final PathTarget entry) {
        // The entry's path may not exist, so walk up its ancestors until an
        // existing directory is found and watch that one. If watching it fails,
        // continue with the next ancestor.

        Path p = entry.getPath().getParent();
        // Walks up to the nearest existing directory; if watching it fails, the search continues
        // from its parent. A null result means no ancestor could be watched.
        while (p != null) {
            Path parentPath = p;
            while (!parentPath.toFile().exists()) {
                parentPath = parentPath.getParent();
            }
            p = parentPath;
            if (p.toFile().exists()) {
                index.getHandlers().forEach(h -> h.onEvent(IndexEvent.UPDATER_BEFORE_INITIAL_ANCESTOR_REGISTER));
                try {
                    final WatchedTarget ancestorWatch = getOrCreateWatch(p);
                    ancestorWatch.attach(entry);
                    return ancestorWatch;
                }
                catch (IOException e) {
                    // Specific case for registering under inotify backend and hitting the limit
                    if (e.getMessage().contains("inotify")) {
                        throw new IOException(Messages.inotify_watch_limit_too_low, e);
                    }

                    log.info("Cannot create watch on {}... trying possible ancestor", p.toFile().getAbsolutePath());
                    p = p.getParent();
                }
            }
        }
        return null;
    }

    private static Path nextChildPath(final Path ancestor, final Path x) {
        // Returns the child of ancestor on the way to x; for ancestor /a and x /a/b/c/d it returns
        // /a/b. x must lie strictly below ancestor.
        return ancestor.resolve(ancestor.relativize(x).getName(0));
    }

    /**
     * Attaches an entry to a watched target.
     * <p>
     * This method adds watches to the shortest-possible branch in the file system,
     * stopping at the watch key's closest subdirectory if the deepest child path
     * doesn't exist.
     * 
     * @param watched {@link WatchedTarget} object that owns the corresponding watch key.
     * @param entry {@link PathTarget} that corresponds to {@code watched}.
     * @return {@code true} if {@code entry} got attached.
     */
    private boolean attachEntry(final WatchedTarget watched, final PathTarget entry) {
        // The entry must already be attached to watched, as registerAncestor does; null means no
        // ancestor could be watched.
        if (watched == null || !watched.isAttached(entry)) {
            return false;
        }

        // Add watches to the shortest-possible branch in the file system. Started from
        // the watched directory and stop at the deepest existing child path.

        Path startPath = watched.getPath();
        Path p = nextChildPath(startPath, entry.getPath());

        // Each step moves the entry one level closer: attach to the child's watch, detach from the
        // previous one and drop that watch if nothing else uses it. For watch /a and entry /a/b/c
        // where only /a/b exists, the entry ends on /a/b and the method returns false.
        while (p.toFile().exists() && !p.equals(entry.getPath())) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            try {
                final WatchedTarget childWatch = getOrCreateWatch(p);
                childWatch.attach(entry);
            }
            catch (IOException e) {
                // On failure the entry stays attached to the last watch it reached.
                return false;
            }
            final WatchedTarget previousWatch = watchRegistry.getByPath(startPath);
            previousWatch.detach(entry);
            watchRegistry.removeIfInactive(previousWatch);

            startPath = p;
            p = nextChildPath(p, entry.getPath());
        }

        // p no longer exists or is equal to entry.getPath(). In the latter
        // case, the entry's own path is watched below.
        if (p.toFile().exists() && p.equals(entry.getPath())) {
            try {
                final WatchedTarget toWatch = getOrCreateWatch(entry.getPath());
                toWatch.copyFrom((IndexTarget) entry);
                // Once its own path is watched the entry is no longer free floating, so it leaves
                // pathEntries.
                pathEntries.remove(entry.getPath());
                if (toWatch.isRecursive()) {
                    // The entry is a directory. Register all its children.
                    registerTree(toWatch.getPath(), toWatch.getTreeRoot());
                }
                // startPath is the last watch the entry was attached to before its own.
                final WatchedTarget previousWatch = watchRegistry.getByPath(startPath);
                previousWatch.detach(entry);
                watchRegistry.removeIfInactive(previousWatch);
                return true;
            }
            catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reusing an existing target keeps one WatchedTarget per path in the registry.
     */
    private WatchedTarget getOrCreateWatch(final Path p) throws IOException {
        WatchedTarget ret = watchRegistry.getByPath(p);
        if (ret == null) {
            // not being watched
            ret = new WatchedTarget(p, watchService);
            watchRegistry.add(ret);
        }
        return ret;
    }

    private PathTarget getOrCreateEntry(final Path p) {
        PathTarget ret = pathEntries.get(p);
        if (ret == null) {
            // entry free floating -- not associated with any old ancestral watch
            ret = new PathTarget(p);
            pathEntries.put(p, ret);
        }
        return ret;
    }

    private ScanJob createFullScanJob() {
        final ScanJob job = new ScanJob();
        for (final IndexConfig.Root root : config.getRoots()) {
            List<RetryingFileScanTask> group;
            if (root instanceof IndexConfig.DirectoryRoot) {
                group = scanDirectory((IndexConfig.DirectoryRoot)root);
            }
            else if (root instanceof IndexConfig.ArchiveRoot) {
                group = scanArchive((IndexConfig.ArchiveRoot)root);
            }
            else {
                group = scanTree(root.getPath(), (IndexConfig.TreeRoot)root);
            }
            job.addAll(group);
        }
        index.getHandlers().forEach(h -> h.onEvent(IndexEvent.UPDATER_AFTER_CREATING_FULL_SCAN_JOB));
        return job;
    }
    
    /**
     * Cause the file system to be potentially re-scanned (depending on the clients' desired
     * semantics for scanning and persisting data). Note that the scanning
     * operation occurs on a background thread.
     * <p>
     * Warning: this will block the calling thread until the previous scanner thread has stopped.
     */
    public final void fullScan() {
        checkOpen();
        // start() stops the watcher before calling fullScan, so this branch is not taken from
        // there and the two methods do not recurse.
        if (isWatcherAlive()) {
            // Restarting the watcher includes a full scan.
            stopWatcher();
            start();
            return;
        }

        // The old scanner is stopped before the queue is cleared so it cannot take or finish a
        // stale job; scanDone is reset so awaitScan waits for the new job.
        scannerThread.interrupt();
        joinScanner();

        taskQueue.clear();
        scanDone = false;

        taskQueue.add(createFullScanJob());
        scannerThread = new Thread(new ScannerTask());
        scannerThread.start();
        
        // The scan is only queued at this point; it runs on the new scanner thread.
        index.getHandlers().forEach(h -> h.onEvent(IndexEvent.UPDATER_AFTER_FULL_SCAN));
    }

    @SneakyThrows
    final List<RetryingFileScanTask> scanTree(final Path p, final IndexConfig.TreeRoot root) {
        final List<RetryingFileScanTask> tasks = new LinkedList<RetryingFileScanTask>();
        // A missing tree gives an empty list instead of an exception.
        if (!p.toFile().exists()) {
            return tasks;
        }

        final boolean inAppClasspath = config.hasClassRules(root);

        Files.walkFileTree(p, new TreeCollector(this, tasks, inAppClasspath));
        return tasks;
    }

    final List<RetryingFileScanTask> scanArchive(final IndexConfig.ArchiveRoot root) {
        if (!root.getArchivePath().toFile().exists()) {
            return Collections.emptyList();
        }

        final boolean inAppClasspath = config.hasClassRules(root);

        return Collections.singletonList(new RetryingFileScanTask(root.getArchivePath().toFile(), inAppClasspath));
    }

    final List<RetryingFileScanTask> scanDirectory(final IndexConfig.DirectoryRoot root) {
        final List<RetryingFileScanTask> list = new LinkedList<>();
        final Path p = root.getPath();
        final boolean rootInAppClasspath = config.hasClassRules(root);

        final File rootFile = p.toFile();

        if (!rootFile.exists() || !rootFile.isDirectory()) {
            return list;
        }

        for (File file : rootFile.listFiles()) {
            if (Thread.currentThread().isInterrupted()) {
                return list;
            }

            final String name = file.getName().toLowerCase();
            // Only .jar and .jmod files are scanned, compared case-insensitively.
            if (!name.endsWith(".jar") && !name.endsWith(".jmod")) {
                continue;
            }

            final Path jar = file.toPath();
            boolean inAppClasspath = rootInAppClasspath;
            // If directory scan does not add class files by default, determine whether the jar passes the class rules.
            if (!inAppClasspath) {
                final IndexConfig.ArchiveRoot check = new IndexConfig.ArchiveRoot(jar);
                inAppClasspath = config.hasClassRules(check);
            }
            list.add(new RetryingFileScanTask(file, inAppClasspath));
        }
        return list;
    }

    private void startWatcher() {
        watcherThread = new Thread(new WatcherTask());
        watcherThread.start();
    }

    /**
     * Starts watchers on the file system and begins collecting and scanning all files.
     * A watcher that is already running is stopped first.
     */
    public final void start() {
        checkOpen();
        if (isWatcherAlive()) {
            log.warn("Watcher thread already exists. Stopping it for the full scan to start a new one afterwards.");
            stopWatcher();
        }
        // registerRoots blocks until all path registrations take place.
        registerRoots();

        // Do a full scan. This is necessary to ensure that files not watched
        // (the ones for which neither modification nor creation is tracked) are
        // picked up.
        fullScan();
        startWatcher();
    }

    private void joinWatcher() {
        try {
            watcherThread.join();
        }
        catch (final InterruptedException e) {
            // Do nothing by default. If a client calls this method, making the
            // thread preserve its interrupted status can cause surprises later
            // on.
            log.warn("stop: unable to stop the watcher thread. Ignoring error.", e);
        }
    }

    private void joinScanner() {
        try {
            scannerThread.join();
        }
        catch (final InterruptedException e) {
            // Ignore like for #joinWatcher().
            log.warn("stop: unable to stop the scanner thread. Ignoring error.", e);
        }

    }

    @SneakyThrows
    private void stopWatcher() {
        // Equality is left-associative, so this compares (watcherThread == null) with
        // (watchService == null) and holds only when both are set or both are null.
        assert watcherThread == null == (watchService == null);
        if (!isWatcherAlive()) {
            return;
        }
        checkOpen();
        // Cleared before the service is closed, so that the invalid key reset caused by closing is
        // not handled as a deletion by the watcher thread.
        watching = false;
        // Closing the service makes a blocked take() throw ClosedWatchServiceException, which ends
        // the watcher loop; the interrupt below covers a thread busy with events.
        watchService.close();
        index.getHandlers().forEach(h -> h.onEvent(IndexEvent.UPDATER_AFTER_WATCHER_CLOSE));

        // interrupt the watcher thread and wait for it to finish
        watcherThread.interrupt();

        joinWatcher();

        // Set to null so the alive check doesn't succeed.
        watcherThread = null;
        watchService = null;
    }

    /**
     * Determines if the watcher is alive.
     * <p>
     * There is an implied assumption that if the watcher is alive that there is
     * an associated watch and scanner.
     * <p>
     * Note that watcherThread == null precisely when watchService == null (if
     * not then something went wrong -- there is at least one assert check), so
     * state can be checked using either one.
     */
    private boolean isWatcherAlive() {
        if (watcherThread != null && watcherThread.isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Waits for a scan to complete.
     * 
     * @throws IndexStateException
     */
    public final void awaitScan() {
        checkOpen();
        synchronized (this) {
            try {
                // The loop also ends when close clears open and calls notifyAll; checkOpen then
                // throws IndexStateException instead of returning as if the scan finished.
                while (!scanDone && open) {
                    wait();
                }
                checkOpen();
            }
            catch (final InterruptedException ie) {
                // nop
            }
        }
    }

    /**
     * Adds a listener to the underlying store. The scan status must be passed
     * so that the reporter can distinguish between the different modes in which
     * it operates and handle the underlying data correctly.
     * 
     * @param reporter
     *            The new reporter.
     */
    public final void addListener(final Reporter reporter) {
        index.addErrorHandler(reporter, taskQueue::size);
    }

    /**
     * Stops the watcher and the scanner and closes the underlying store.
     */
    @Override
    public void close() throws IOException {
        // This must run before open is cleared below, because stopWatcher calls checkOpen once it
        // finds a live watcher.
        stopWatcher();

        // Cleared under the lock and followed by notifyAll so threads waiting in awaitScan wake
        // up.
        synchronized (this) {
            open = false;
            notifyAll();
        }
        // The interrupt makes poll or take throw InterruptedException, which ends ScannerTask.
        scannerThread.interrupt();
        joinScanner();
        index.close();
        index.getHandlers().forEach(h -> h.onEvent(IndexEvent.UPDATER_AFTER_CLOSE));
    }

    /**
     * Scans the file tree in response to directory changes.
     */
    final class ScannerTask implements Runnable {
        private DirectoryIndexer owner;

        private ScannerTask() {
            this.owner = DirectoryIndexer.this;
        }

        @Override
        public final void run() {
            try {
                while (true) {
                    // A null result means the queue stayed empty for pollTimeoutMillis, so the
                    // scan counts as done before blocking on take().
                    Scannable job = owner.taskQueue.poll(pollTimeoutMillis, TimeUnit.MILLISECONDS);
                    if (job == null) {
                        signalScanDone();

                        // Wait without timeout (will block for sure)
                        job = owner.taskQueue.take();
                    }

                    // Reset under the owner lock so that awaitScan, which waits on the same
                    // monitor, blocks while this job runs.
                    synchronized (owner) {
                        owner.scanDone = false;
                    }
                    final int taskCount = job.getFileCount();
                    owner.index.getHandlers().forEach(h -> h.onTaskCount(taskCount));
                    final boolean allScansSucceeded = job.runOn(owner.index);
                    // A job that does not fully succeed signals nothing here; done is signalled
                    // later when the poll times out on an empty queue.
                    if (allScansSucceeded) {
                        owner.index.getHandlers().forEach(h -> h.onEvent(IndexEvent.SCANNER_AFTER_PROCESSING_SCANNER_JOB));
                        signalScanDone();
                        // Counting the classes walks the store, so it is done only when logged.
                        if (log.isDebugEnabled()) {
                            log.debug("SCANNED: {} tasks, {} classes", owner.config.size(), owner.index.getClassCount());
                        }
                    }
                }
            }
            catch (final InterruptedException e) {
                owner.index.getHandlers().forEach(h -> h.onEvent(IndexEvent.SCANNER_AFTER_INTERRUPTION_EXCEPTION));
            }
        }

        private void signalScanDone() {
            synchronized (owner) {
                // Handlers get onScanDone only on the false-to-true change, so repeated idle
                // timeouts do not report again; notifyAll always wakes awaitScan.
                final boolean scanDoneBeforeThisJob = owner.scanDone;
                owner.scanDone = true;
                owner.notifyAll();
                if (!scanDoneBeforeThisJob) {
                    owner.index.getHandlers().forEach(ErrorHandler::onScanDone);
                }
            }
        }
    }

    /**
     * Listens for changes in the file system.
     * 
     * @see WatchKey#pollEvents
     */
    public final class WatcherTask implements Runnable {
        private DirectoryIndexer owner;

        protected WatcherTask() {
            this.owner = DirectoryIndexer.this;
        }

        @Override
        public final void run() {
            watchLoop:
            while (true) {
                try {
                    // wait indefinitely for a key
                    final WatchKey watchKey = owner.watchService.take();

                    final WatchedTarget watched = owner.watchRegistry.getByKey(watchKey);
                    // A key unknown to the registry is cancelled so the service stops reporting
                    // it.
                    if (watched == null) {
                        // The key is not known to the registry; drop it.
                        watchKey.cancel();
                        continue;
                    }

                    for (final WatchEvent<?> wev : watchKey.pollEvents()) {
                        // The key is not reset on this path, so the service does not queue it
                        // again.
                        if (Thread.currentThread().isInterrupted()) {
                            // Skip the key reset and go back to waiting for a key.
                            continue watchLoop;
                        }

                        owner.index.getHandlers().forEach(h -> h.onEvent(IndexEvent.WATCHER_BEFORE_PROCESSING_EVENT));

                        // An overflow means events were lost, so everything is rebuilt: stop the
                        // scanner, clear the queue, reset sessions, start a new scanner, register
                        // roots again on a new service and queue a full scan.
                        if (wev.kind() == StandardWatchEventKinds.OVERFLOW) {
                            log.error("Event overflow on {}. About to create new {}.", watched.getPath(),
                                    WatchService.class.getName());
                            // Create a new WatchService and rescan everything.
                            owner.scannerThread.interrupt();
                            owner.joinScanner();
                             // flush queue and reset issues
                            owner.taskQueue.clear();
                            owner.scanDone = false;
                            owner.index.forEachSession(ClassIndex2.IndexSession::reset);
                            owner.scannerThread = new Thread(new ScannerTask());
                            owner.scannerThread.start();
                            owner.registerRoots();
                            owner.taskQueue.add(owner.createFullScanJob());
                            // The key belongs to the closed service, so it is not reset.
                            continue watchLoop;
                        }

                        final Path p = watched.getPath().resolve((Path) wev.context());
                        final WatchEvent.Kind<?> kind = wev.kind();
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // Entry creations may include the creation of
                            // directories.
                            if (!p.toFile().exists()) {
                                log.warn("Create event for {} ignored.", p);
                                continue;
                            }
                            if (!p.toFile().isDirectory()) {
                                if (p.toFile().isFile()) {
                                    processChangedFile(p, watched);
                                }
                                continue;
                            }
                            // Add a watcher to the new subfolder.
                            if (watched.isRecursive()) {
                                final IndexConfig.TreeRoot parentRoot = watched.getTreeRoot();
                                owner.registerTree(p, parentRoot);
                                if (!Thread.currentThread().isInterrupted()) {
                                    owner.taskQueue.add(new ScanTaskGroup(owner.scanTree(p, parentRoot)));
                                }
                            }

                            // Entries waiting below the created path may now be
                            // attached to a closer watch.
                            for (final PathTarget entry : watched.getEntriesUnder(p)) {
                                if (owner.attachEntry(watched, entry)) {
                                    // Attachment succeeded, so scan the entry's new watch.
                                    final WatchedTarget newWatch = owner.watchRegistry.getByPath(entry.getPath());
                                    owner.taskQueue.add(collectScanJobs(newWatch));
                                }
                            }
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            processChangedFile(p, watched);
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            // Directory deletions may have already removed
                            // watch/key associations with this path.
                            final WatchedTarget current = owner.watchRegistry.getByPath(p);
                            // A deleted directory's watch may already be gone; a FileCountScanTask
                            // is queued for the path when its name is accepted.
                            if (current == null) {
                                // Try scanning so that the event doesn't get
                                // lost.
                                if (watched.accepts(p.getFileName().toString())) {
                                    owner.taskQueue.add(new ScanTaskGroup(new FileCountScanTask(p.toFile())));
                                }
                                continue;
                            }
                            processDeletedPath(p);
                        }
                    }

                    owner.index.getHandlers().forEach(h -> h.onEvent(IndexEvent.WATCHER_BEFORE_KEY_RESET));
                    final boolean valid = watchKey.reset();
                    // An invalid key means the watched directory is gone or the key was cancelled;
                    // while stopping, watching is false and this is skipped.
                    if (!valid && owner.watching) {
                        try {
                            processDeletedPath(watched.getPath());
                        }
                        catch (final IOException e) {
                            owner.index.getHandlers().forEach(h -> h.onEvent(IndexEvent.WATCHER_AFTER_CATCHING_IOEXCEPTION_ON_RESET_DELETION));

                            log.warn("Could not process deletion caused by cancelling key on {}", watched.getPath());
                        }
                    }
                }
                catch (final ClosedWatchServiceException | InterruptedException ie) {
                    break;
                }
                catch (IOException | RuntimeException | AssertionError e) {
                    // We may have lost our watch. Scan again to compensate.
                    try {
                        log.debug("Resetting after watch failure.", e);
                        owner.scannerThread.interrupt();
                        owner.joinScanner();
                        owner.taskQueue.clear();
                        owner.scanDone = false;
                        owner.index.forEachSession(ClassIndex2.IndexSession::reset);
                        owner.scannerThread = new Thread(new ScannerTask());
                        owner.scannerThread.start();
                        owner.registerRoots();
                        owner.taskQueue.add(owner.createFullScanJob());
                    }
                    catch (Exception | AssertionError ex) {
                        log.error("Reset failure.", ex);
                        break;
                    }
                }
            }
        }

        private void processChangedFile(final Path p, final WatchedTarget watchedTarget) {
            if (watchedTarget.accepts(p.getFileName().toString())) {
                // A .class file uses the class rules of the tree root; any other accepted file is
                // checked as an archive with its own rules.
                final boolean readsClass = p.toString().toLowerCase().endsWith(".class");
                final boolean inAppClasspath;
                if (readsClass) {
                    inAppClasspath = owner.config.hasClassRules(watchedTarget.getTreeRoot());
                }
                else {
                    final IndexConfig.ArchiveRoot check = new IndexConfig.ArchiveRoot(p);
                    inAppClasspath = owner.config.hasClassRules(check);
                }
                owner.taskQueue.add(new ScanTaskGroup(new RetryingFileScanTask(p.toFile(), inAppClasspath)));
            }
        }

        private void processDeletedPath(final Path deletedPath) throws IOException {
            final WatchedTarget watched = owner.watchRegistry.getByPath(deletedPath);
            if (watched == null) {
                return;
            }

            // Delete the entire tree
            owner.taskQueue.add(new ScanTaskGroup(new NamedScanTask(deletedPath.toString())));

            // The entries attached to the deleted watch have to be registered
            // again under an existing ancestor.
            final Set<PathTarget> keepers = owner.watchRegistry.removeUnder(watched);

            for (final PathTarget keeper : keepers) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Entries of the removed watch go back into pathEntries as free floating before
                // they are registered again.
                owner.pathEntries.put(keeper.getPath(), keeper);
                if (owner.registerEntry(keeper)) {
                    final WatchedTarget keeperWatch = owner.watchRegistry.getByPath(keeper.getPath());
                    owner.taskQueue.add(collectScanJobs(keeperWatch));
                }
            }
        }

        private ScanTaskGroup<RetryingFileScanTask> collectScanJobs(final WatchedTarget watched) {
            ScanTaskGroup<RetryingFileScanTask> jobGroup = new ScanTaskGroup<RetryingFileScanTask>();

            if (watched.isRecursive()) {
                // rescan items under the entry path, recursively
                jobGroup.addAll(owner.scanTree(watched.getPath(), watched.getTreeRoot()));
            }
            // An archive directory is rescanned for its top-level archives; otherwise only the
            // archives named by the target are rescanned.
            if (watched.isArchiveDirectory()) {
                // rescan top-level archives under the entry path
                jobGroup.addAll(owner.scanDirectory(new IndexConfig.DirectoryRoot(watched.getPath())));
            }
            else {
                // rescan the archives
                final Iterator<String> files = watched.getArchiveNames().iterator();
                while (files.hasNext()) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    final String archive = files.next();
                    final IndexConfig.ArchiveRoot archiveRoot = new IndexConfig.ArchiveRoot(watched.getPath(), archive);
                    jobGroup.addAll(owner.scanArchive(archiveRoot));
                }
            }

            return jobGroup;
        }
    }

}
