/*
 * Keeps one Exodus environment per directory and access mode, shared by reference count. The open
 * methods create or reuse an instance and add a reference; close drops one, and at zero it closes
 * the environment and unmaps the instance. All data lives in one store named "index", keyed by
 * makeKey from a StoreKey kind and a name, with values encoded by Serializers through
 * ByteArrayWriter and ByteIterableReader. apply runs a read-only transaction seen through
 * ReadOnlyTxn; execute runs an exclusive one through WritableTxn, which adds puts and deletes and
 * flushes after batches of writes.
 */
package com.zalviren.index.store;

import com.zalviren.fuzztest.errors.ErrorType;
import org.slf4j.LoggerFactory;
import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.FileContents;
import com.zalviren.index.store.ByteIterableBuffers.ByteArrayWriter;
import com.zalviren.index.store.ByteIterableBuffers.ByteIterableReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentClosedException;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import org.slf4j.Logger;

/**
 * This represents the index store used by the indexer.
 * Hint: use {@link IndexStore#openReadOnly(File)}
 * or {@link IndexStore#openReadWrite(File)} to construct.
 */
class ExodusIndexStore extends IndexStore {

	private static final Logger LOG = LoggerFactory.getLogger(ExodusIndexStore.class);

	/**
	 * One shared, reference-counted instance per directory and access mode.
	 */
	private static final Map<File, ExodusIndexStore> readWriteEnvs = new HashMap<>();
	/**
	 * Both maps are keyed the same way, so one directory can be open once read-only and once
	 * read-write, as two separate environments.
	 */
	private static final Map<File, ExodusIndexStore> readOnlyEnvs = new HashMap<>();

	private final Environment environment;
	/**
	 * Changed only under the class lock: the static open methods are synchronized on the class,
	 * and close locks it explicitly.
	 */
	private int refCount = 0;
	private final File directory;

	synchronized
	static ExodusIndexStore openReadOnlyInstance(File directory) {
		// The first open of a directory builds the store and later opens reuse it. Each open adds
		// one reference, so two opens need two closes. If the constructor throws, compute leaves
		// no mapping.
		return readOnlyEnvs.compute(
				directory,
				(f, env) -> {
					if (env == null) {
						env = new ExodusIndexStore(directory, true);
					}
					env.refCount += 1;
					return env;
				}
		);
	}

	synchronized
	static ExodusIndexStore openReadWriteInstance(File directory) {
		return readWriteEnvs.compute(
				directory,
				(f, env) -> {
					if (env == null) {
						env = new ExodusIndexStore(directory, false);
					}
					env.refCount += 1;
					return env;
				}
		);
	}

	private ExodusIndexStore(File directory, boolean environmentIsReadonly) {
		// An existing path must be a directory; a missing one is created with its parents, and
		// construction stops if that fails.
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				throw new IllegalArgumentException(directory + " is not a directory!");
			}
		} else if (!directory.mkdirs()) {
			throw new RuntimeException("Could not create directory " + directory + '!');
		}
		this.directory = directory;

		EnvironmentConfig config = new EnvironmentConfig()
				.setEnvIsReadonly(environmentIsReadonly)
				.setEnvFailFastInReadonly(true)
				.setLogLockTimeout(0L)
				.setEnvCloseForcedly(true)
				.setManagementEnabled(false);

		config.setMemoryUsagePercentage(5);

		if (environmentIsReadonly) {
			// Read-only instances use a watching file reader and keep their own log cache.
			config.setLogDataReaderWriterProvider("jetbrains.exodus.io.WatchingFileDataReaderWriterProvider")
					.setLogCacheShared(false);
			config.setMemoryUsagePercentage(5);
		}

		this.environment = Environments.newInstance(directory, config);
		// Only a writable environment migrates the format, because upgradeFormat writes through
		// execute.
		if (!environmentIsReadonly) {
			upgradeFormat();
		}
		// Any Throwable from this first count is swallowed, so it cannot abort construction.
		try {
			this.count();
		} catch (Throwable ignored) {
		}
	}

	@Override
	public final long count() {
		return environment.computeInTransaction(txn -> {
			// USE_EXISTING opens the store without creating it. ReadOnlyTxn, by contrast, opens it
			// with WITHOUT_DUPLICATES_WITH_PREFIXING.
			Store store = environment.openStore("index", StoreConfig.USE_EXISTING, txn);
			return store.count(txn);
		});
	}

	@Override
	public void close() {
		synchronized (ExodusIndexStore.class) {
			// Only the last close shuts the environment; earlier closes just drop a reference.
			if (--refCount <= 0) {
				if (LOG.isDebugEnabled()) {
					try {
						count();
					} catch (ExodusException ignored) {
					}
				}
				try {
					environment.close();
				} catch (EnvironmentClosedException ignored) {
					// An environment that is already closed returns quietly, and the finally block
					// still unmaps the instance.
					return;
				} finally {
					// remove(key, value) drops a mapping only if it still points at this instance.
					// Both maps are tried because the instance does not record its mode.
					readWriteEnvs.remove(directory, this);
					readOnlyEnvs.remove(directory, this);
				}
			}
		}
	}

	@Override
	public final <R> R apply(Function<StoreReader, R> action) {
		// The StoreReader handed to action belongs to this transaction and must not be kept after
		// apply returns.
		return environment.computeInReadonlyTransaction(txn -> action.apply(new ReadOnlyTxn(txn)));
	}

	@Override
	public final void execute(Consumer<StoreTransaction> action) {
		environment.executeInExclusiveTransaction(txn -> action.accept(new WritableTxn(txn)));
	}

	/**
	 * Encodes the store key for the given key type and name.
	 */
	static ByteIterable makeKey(StoreKey k, String key) {
		// Every key in the store, of any kind, is built here from a kind and a name; listNames
		// decodes keys with the same serializer.
		final ByteIterableBuffers.ByteArrayWriter os = new ByteArrayWriter();
		Serializers.errorTypeSerializer.write(new ErrorType(k, key), os);
		return os.toByteIterable();
	}

	/**
	 * Read-write index store transaction.
	 */
	public final class WritableTxn extends ReadOnlyTxn implements StoreTransaction {

		private int pendingWrites = 0;

		public WritableTxn(Transaction txn) {
			super(txn);
		}

		/**
		 * Flushes the transaction once more than a hundred writes are pending.
		 */
		private void maybeFlush() {
			// Because of the post-increment, calls that see 0 to 99 only count, and the 101st call
			// flushes. If flush returns false, the counter keeps rising and each later write tries
			// again.
			if (!(pendingWrites++ < 100)) {
				if (txn.flush()) {
					pendingWrites = 0;
				}
			}
		}

		/**
		 * Flushes the writes so far; the exclusive transaction commits the rest when it ends.
		 */
		@Override
		public final void commit() {
			if (txn.flush()) {
				pendingWrites = 0;
			}
		}

		/**
		 * Reverts the writes made since the last flush.
		 */
		@Override
		public final void abort() {
			// The counter is reset whether or not anything was pending.
			txn.revert();
			pendingWrites = 0;
		}

		@Override
		public final void writeVersion() {
			final ByteIterableBuffers.ByteArrayWriter os = new ByteArrayWriter();
			// Version 6 is stored as a four-byte int under the administrative "version" key, and
			// getVersion reads it back with readInt.
			os.writeInt(6);
			store.put(txn, ExodusIndexStore.makeKey(StoreKey.KEY_ADMINISTRATIVE, "version"), os.toByteIterable());
			maybeFlush();
		}

		@Override
		public final void clear() {
			// Deletes every entry through the cursor without calling maybeFlush, then writes the
			// version so the emptied store still carries it.
			try (Cursor cursor = store.openCursor(txn)) {
				while (cursor.getNext()) {
					cursor.deleteCurrent();
				}
			}
			writeVersion();
		}

		/**
		 * Serializes val into a fresh buffer and stores it under makeKey(type, name), replacing
		 * any value already there.
		 */
		private <T> void putValue(StoreKey type, String name, T val, Serializer<T> handler) {
			final ByteArrayWriter os = new ByteArrayWriter();
			handler.write(val, os);
			store.put(txn, ExodusIndexStore.makeKey(type, name), os.toByteIterable());
			maybeFlush();
		}

		private void deleteValue(StoreKey type, String name) {
			store.delete(txn, ExodusIndexStore.makeKey(type, name));
			maybeFlush();
		}

		@Override
		public final void putFileContents(String k, FileContents v) {
			putValue(StoreKey.KEY_FILE_CONTENTS, k, v, Serializers.fileContentsSerializer);
		}

		@Override
		public final void putClassInfo(String k, ClassInfo v) {
			putValue(StoreKey.KEY_LOCAL_DATA, k, v, Serializers.classInfoSerializer);
		}

		@Override
		public final void removeClass(String name) {
			deleteValue(StoreKey.KEY_LOCAL_DATA, name);
		}

		@Override
		public final void putChildNames(String k, Collection<String> v) {
			putValue(StoreKey.KEY_CHILD_DATA, k, v, Serializers.stringCollectionSerializer);
		}

		@Override
		public final void putFactoryNames(String k, Set<String> v) {
			putValue(StoreKey.KEY_FACTORY_DATA, k, v, Serializers.stringSetSerializer);
		}

		@Override
		public final void putDubiousNames(Collection<String> v) {
			// Dubious names and Spring configurations share KEY_ADMINISTRATIVE with "version" and
			// are told apart by fixed names.
			putValue(StoreKey.KEY_ADMINISTRATIVE, "dubious", v, Serializers.stringCollectionSerializer);
		}

		@Override
		public final void removeFile(String k) {
			deleteValue(StoreKey.KEY_FILE_CONTENTS, k);
		}

		@Override
		public final void putSpringConfigurations(Collection<String> v) {
			putValue(StoreKey.KEY_ADMINISTRATIVE, "springConfigurations", v, Serializers.stringCollectionSerializer);
		}
	}

	/**
	 * Read-only index store transaction
	 */
	public class ReadOnlyTxn implements StoreReader {
		protected final Store store;
		protected final Transaction txn;

		public ReadOnlyTxn(Transaction txn) {
			this.txn = txn;
			// Each wrapper opens the same "index" store, and this configuration keeps one value
			// per key.
			this.store = ExodusIndexStore.this.environment.openStore("index", StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, txn);
		}

		@Override
		public final boolean isEmpty() {
			return this.store.count(txn) == 0;
		}

		@Override
		public final boolean isOpen() {
			return ExodusIndexStore.this.environment.isOpen();
		}

		@Override
		public boolean checkEntries() {
			// The tracker turns true the first time processing any entry calls complete, and it
			// never turns back.
			final ChangeTracker dirty = new ChangeTracker();
			try (Cursor c = store.openCursor(txn)) {
				while (c.getNext()) {
					Serializers.processEntry(dirty, new ByteIterableBuffers.ByteIterableReader(c.getKey()), new ByteIterableBuffers.ByteIterableReader(c.getValue()));
				}
			}
			return dirty.changed;
		}

		/**
		 * Visits the entries from the first file contents key on, for as long as
		 * the visiting function returns true.
		 */
		private void forEachFile(FileContentsVisitor visitor) {
			final ByteIterable low = makeKey(StoreKey.KEY_FILE_CONTENTS, "");
			try (Cursor c = store.openCursor(txn)) {
				// Starts at the first key not below the file key with an empty name. A null result
				// means there is no such key, so nothing is visited.
				if (c.getSearchKeyRange(low) != null) {
					do {
						// A false result stops the walk; otherwise it ends after the last key.
						if (!Serializers.tryVisitFileContents(visitor, new ByteIterableReader(c.getKey()),
								new ByteIterableReader(c.getValue()))) {
							break;
						}
					} while (c.getNext()); // important order; visit, then advance
				}
			}
		}

		@Override
		public final int getVersion() {
			ByteIterable bytes = store.get(txn, ExodusIndexStore.makeKey(StoreKey.KEY_ADMINISTRATIVE, "version"));
			if (bytes == null) {
				// A store with no version entry reports 0.
				return 0;
			}
			return new ByteIterableReader(bytes).readInt();
		}

		@Override
		public final FileContents getFileContents(String k) {
			return getValue(StoreKey.KEY_FILE_CONTENTS, k, Serializers.fileContentsSerializer, (() -> null));
		}

		@Override
		public final ClassInfo getClassInfo(String className) {
			return getValue(StoreKey.KEY_LOCAL_DATA, className, Serializers.classInfoSerializer, (() -> null));
		}

		@Override
		public final Collection<String> getChildNames(String className) {
			// java.lang.Object is answered with an empty set, without a lookup.
			if ("java.lang.Object".equals(className)) {
				return new HashSet<>();
			}
			return getValue(StoreKey.KEY_CHILD_DATA, className, Serializers.stringSetSerializer, HashSet::new);
		}

		@Override
		public final Set<String> getFactoryNames(String className) {
			return getValue(StoreKey.KEY_FACTORY_DATA, className, Serializers.stringSetSerializer, HashSet::new);
		}

		@Override
		public final Collection<String> getDubiousNames() {
			return getValue(StoreKey.KEY_ADMINISTRATIVE, "dubious", Serializers.stringCollectionSerializer, HashSet::new);
		}

		@Override
		public final List<String> listFiles() {
			final ArrayList<String> l = new ArrayList<>();
			forEachFile((n, __) -> l.add(n));
			return l;
		}

		@Override
		public final Collection<String> listNames() {
			final List<String> names = new ArrayList<>();
			try (Cursor c = store.openCursor(txn)) {
				// Scans every entry and decodes each key, keeping only KEY_LOCAL_DATA names in key
				// order.
				while (c.getNext()) {
					final ErrorType key = Serializers.errorTypeSerializer.read(new ByteIterableReader(c.getKey()));
					if (key.key == StoreKey.KEY_LOCAL_DATA) {
						names.add(key.name);
					}
				}
			}
			return names;
		}

		@Override
		public final Collection<String> getSpringConfigurations() {
			return getValue(StoreKey.KEY_ADMINISTRATIVE, "springConfigurations", Serializers.stringCollectionSerializer, HashSet::new);
		}

		private <T> T getValue(StoreKey type, String name, Serializer<T> handler, Supplier<T> otherwise) {
			// A missing key yields otherwise.get(): null for file contents and class info, and a
			// new empty HashSet for the name collections.
			ByteIterable bytes = store.get(txn, ExodusIndexStore.makeKey(type, name));
			if (bytes == null) {
				return otherwise.get();
			}
			return handler.read(new ByteIterableBuffers.ByteIterableReader(bytes));
		}
	}

}
