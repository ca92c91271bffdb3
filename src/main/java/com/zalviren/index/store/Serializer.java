package com.zalviren.index.store;

/**
 * Reads and writes one kind of value in the index store's byte format.
 */
public interface Serializer<T> {
    T read(ByteReader reader);

    void write(T value, ByteWriter writer);
}
