package com.zalviren.index.store;

/**
 * {@link ByteWriter} counterpart
 */
interface ByteReader {
	/**
	 * Returns the next byte in this reader.
	 */
	byte readByte();

	/**
	 * Returns the next two bytes represented as a short in this reader.
	 */
	short readShort();

	/**
	 * Returns the next four bytes represented as an int in this reader.
	 */
	int readInt();

	/**
	 * Returns the next eight bytes represented as a long in this reader.
	 */
	long readLong();

	/**
	 * Returns all bytes still remaining, 0 or more.
	 */
	byte[] readRemaining();

	/**
	 * Returns exactly the requested number of bytes.
	 */
	byte[] readBytes(int count);

	/**
	 * Tests whether there are any more bytes remaining to be read
	 */
	boolean hasMore();

}
