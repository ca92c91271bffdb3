package com.zalviren.index.store;

/** Kinds of keys in the index store. */
public enum StoreKey {
	/**
	 * Each kind is part of every encoded key, so equal names of different kinds stay distinct.
	 */
	KEY_LOCAL_DATA,
	KEY_CHILD_DATA,
	KEY_FILE_CONTENTS,
	KEY_ADMINISTRATIVE,
	KEY_FACTORY_DATA,
}
