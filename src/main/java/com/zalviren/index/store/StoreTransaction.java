/*
 * Extends StoreReader with operations that change the store: put and remove methods for files,
 * classes, child and factory names, dubious names and Spring configurations, plus clear,
 * writeVersion, commit and abort.
 */
package com.zalviren.index.store;

import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.FileContents;

import java.util.Collection;
import java.util.Set;

public interface StoreTransaction extends StoreReader {
    void commit();
    void abort();

    void writeVersion();
    void clear();

    void removeFile(String id);
    void putFileContents(String id, FileContents contents);
    void putClassInfo(String klass, ClassInfo data);
    void putChildNames(String klass, Collection<String> children);
    void putFactoryNames(String klass, Set<String> factories);
    void putDubiousNames(Collection<String> dubiousNames);
    void putSpringConfigurations(Collection<String> springConfigs);
    void removeClass(String klass);
}
