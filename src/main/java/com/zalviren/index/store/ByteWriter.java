/*
 * Write side of the store's byte format: fixed-width primitives plus raw byte arrays.
 */
package com.zalviren.index.store;

/**
 * {@link ByteReader} counterpart
 */
interface ByteWriter {
	void writeByte(byte b);

	void writeShort(short s);

	void writeInt(int i);

	void writeLong(long l);

	void writeBytes(byte[] b);
}
