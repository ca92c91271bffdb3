package com.zalviren.index.store;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;

import org.slf4j.LoggerFactory;
import com.zalviren.index.StoreAccess;

/**
 * This represent the index store
 * used by the indexer.
 */
public abstract class IndexStore implements StoreAccess {
	private static final Logger LOG = LoggerFactory.getLogger(IndexStore.class);

	/**
	 * Opens the index store in the given directory for reading only.
	 */
	public static IndexStore openReadOnly(File file) {
		return ExodusIndexStore.openReadOnlyInstance(file);
	}

	/**
	 * Opens the index store in the given directory for reading and writing.
	 */
	public static IndexStore openReadWrite(File file) {
		return ExodusIndexStore.openReadWriteInstance(file);
	}

	/**
	 * Upgrade persisted data, i.e. perform once-off data migrations to match current format.
	 */
	protected final void upgradeFormat() {
		// Runs as one exclusive transaction, so the version check and any clear cannot interleave
		// with other writers.
		this.execute(storeTransaction -> {
			if (storeTransaction.isEmpty()) {
				// an empty store only needs the current version recorded
				storeTransaction.writeVersion();
			} else {
				if (!storeTransaction.isUpgradable()) {
					LOG.info("Converting index to a supported format and re-indexing; this may take some time.");
					// Unsupported data is discarded. clear also records the current version, so
					// indexing starts again from an empty store.
					storeTransaction.clear();
				} else {
					if (!storeTransaction.isCurrent()) {
						// a supported older format is read as it is; recording the current
						// version completes its upgrade
						storeTransaction.writeVersion();
					}
				}
			}
		});
	}

	/**
	 * Execute an exclusive read-write transaction.
	 */
	public abstract void execute(Consumer<StoreTransaction> storeConsumer);

	/**
	 * Index session that records whether anything was marked dirty.
	 */
	public static final class ChangeTracker extends IndexSession {
		/**
		 * Never reset; it stays true after the first complete.
		 */
		protected boolean changed = false;

		protected ChangeTracker() {
		}

		@Override
		public final void complete() {
			changed = true;
		}
	}

	/**
	 * Count the number of entries in this index store
	 */
	public abstract long count();
}
