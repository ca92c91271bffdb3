package com.zalviren.index.store;

import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.FileContents;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface StoreReader extends Closeable {
    /**
     * Does nothing by default, so readers holding no resources need not override it.
     */
    default void close() { return; }

    boolean isEmpty();

    /**
     * Whether the store's environment is still open.
     */
    boolean isOpen();

    boolean checkEntries();

    // --------------------------------------------
    // Library lookup
    // --------------------------------------------

    int getVersion();

    FileContents getFileContents(String id);

    ClassInfo getClassInfo(String klass);

    Collection<String> getChildNames(String klass);

    Set<String> getFactoryNames(String klass);

    /**
     * Get a list of the names marked as dubious in the index.
     * @return the dubious class names
     */
    Collection<String> getDubiousNames();
    /**
     * Get a list of file names in the index.
     *
     * @return the file names as a list
     */
    List<String> listFiles();

    /**
     * Get the names of the classes in the index.
     */
    Collection<String> listNames();

    Collection<String> getSpringConfigurations();

    /**
     * Versions 5 and 6 count as upgradable, so a current store is also upgradable.
     */
    public default boolean isUpgradable() {
        int version = getVersion();
        return version >= 5 && version <= 6;
    }

    /**
     * Only version 6 is current.
     */
    public default boolean isCurrent() {
        return getVersion() == 6;
    }
}
