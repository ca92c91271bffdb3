/*
 * Reads and writes the byte encoding used by the index store. ByteIterableReader walks an Exodus
 * ByteIterable with one iterator and a readSoFar counter. Bulk reads try three sources in turn:
 * the ByteBuffer behind a ByteBufferByteIterable (reached by reflection), then the iterable's own
 * bytes, then a byte-by-byte copy. Whichever source is used, the iterator moves forward by the
 * same count. ByteArrayWriter collects writes in memory and hands them over as an
 * ArrayByteIterable.
 */
package com.zalviren.index.store;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteBufferByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ByteIterator;

final class ByteIterableBuffers {
	private ByteIterableBuffers() {
	}

	/**
	 * Returns null when reflection failed or the iterable is another kind, so callers must fall
	 * back.
	 */
	static ByteBuffer getBuffer(ByteIterable i) {
		if (bufferField == null || !(i instanceof ByteBufferByteIterable)) {
			return null;
		}
		try {
			return (ByteBuffer) bufferField.get(i);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static Field bufferField = getBufferField();
	/**
	 * Looks up the private field "buffer" of ByteBufferByteIterable. A missing field, denied
	 * access or a field of another type yields null, which turns the buffer path off for the whole
	 * run.
	 */
	private static Field getBufferField() {
		try {
			final Field bufferField = ByteBufferByteIterable.class.getDeclaredField("buffer");
			bufferField.setAccessible(true);
			return bufferField.getType() == ByteBuffer.class ? bufferField : null;
		} catch (NoSuchFieldException | SecurityException e) {
			return null;
		}
	}

	/**
	 * ByteReader over a ByteIterable.
	 */
	static final class ByteIterableReader implements ByteReader {

		static private byte[] bufferBytes(int len, ByteIterable it, int offset) {
			ByteBuffer buf = getBuffer(it);
			if (buf == null) {
				return null;
			}
			// Copies whenever the request is not the whole buffer from its start. slice() restarts
			// indices at the current position, so position(offset) counts from there; for offset 4
			// and len 8, bytes 4 to 11 of the slice are copied.
			if (offset != 0 || buf.position() != 0 || buf.remaining() != len) {
				buf = buf.slice();
				buf.position(offset);
				byte[] bytes = new byte[len];
				buf.get(bytes, 0, len);
				return bytes;
			}
			// When the request covers the whole buffer, the backing array itself is handed back
			// without a copy.
			try {
				return buf.array();
			} catch (UnsupportedOperationException e) {
				// a read only buffer, however the following will work
			}
			byte[] bytes = new byte[len];
			buf = buf.slice();
			buf.position(offset);
			buf.get(bytes, 0, len);
			return bytes;
		}

		/**
		 * Returns null when the iterable rejects getBytesUnsafe, which sends readBytes on to its
		 * byte-by-byte loop.
		 */
		static private byte[] iterableBytes(int len, ByteIterable it, int offset) {
			try {
				if (offset == 0 && len == it.getLength()) {
					return it.getBytesUnsafe();
				}
				return it.subIterable(offset, len).getBytesUnsafe();
			} catch (UnsupportedOperationException e) {
				return null;
			}
		}

		private final ByteIterable it;
		private final int length;
		private final ByteIterator i;
		/**
		 * Serves as the offset for every bulk read and, together with length, as the basis of
		 * hasMore.
		 */
		private int readSoFar;

		ByteIterableReader(final ByteIterable it) {
			this.it = it;
			this.length = it.getLength();
			readSoFar = 0;
			this.i = it.iterator();
		}

		@Override
		public final byte readByte() {
			final byte b = i.next();
			readSoFar += 1;
			return b;
		}

		@Override
		public final short readShort() {
			// The cast keeps the low 16 bits, so two bytes FF FF give -1.
			final short s = (short) i.nextLong(2);
			readSoFar += 2;
			return s;
		}

		@Override
		public final int readInt() {
			final int ret = (int) i.nextLong(4);
			readSoFar += 4;
			return ret;
		}

		@Override
		public final long readLong() {
			final long ret = i.nextLong(8);
			readSoFar += 8;
			return ret;
		}

		@Override
		public final byte[] readRemaining() {
			return readBytes(length - readSoFar);
		}

		@Override
		public final byte[] readBytes(int len) {
			byte[] result = bufferBytes(len, it, readSoFar);
			if (result == null) {
				result = iterableBytes(len, it, readSoFar);
			}
			if (result == null) {
				result = new byte[len];
				for (int idx = 0; idx < len; ++idx) {
					// Fewer than len bytes left ends in ArrayIndexOutOfBoundsException, and
					// readSoFar is not advanced.
					if (!i.hasNext()) {
						throw new ArrayIndexOutOfBoundsException();
					}
					result[idx] = i.next();
				}
			} else {
				// buffer or iterable consumed the bytes, advance our iterator
				i.skip(len);
			}
			readSoFar += len;
			// a backing array may be longer than the requested length
			if (result.length == len) {
				return result;
			}
			assert result.length > len;
			return Arrays.copyOf(result, len);
		}

		@Override
		public final boolean hasMore() {
			final boolean ret = i.hasNext();
			// Holds only while every read has moved the iterator and readSoFar by the same count.
			assert ret == (readSoFar < length);
			return ret;
		}
	}

	/**
	 * ByteWriter implementation that records the bytes written using a ByteArrayOutputStream
	 */
	static final class ByteArrayWriter implements ByteWriter {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public final void writeByte(byte b) {
			bytes.write(b);
		}

		@Override
		public final void writeShort(short l) {
			// Big-endian, which is ByteBuffer's default order; for example, writeShort((short) 1) emits
			// 00 01.
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.putShort(l);
			buffer.flip();
			writeBytes(buffer.array());
		}

		@Override
		public final void writeInt(int l) {
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putInt(l);
			buffer.flip();
			writeBytes(buffer.array());
		}

		@Override
		public final void writeLong(long l) {
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.putLong(l);
			buffer.flip();
			writeBytes(buffer.array());
		}

		@Override
		public final void writeBytes(byte[] b) {
			bytes.write(b, 0, b.length);
		}

		public final ByteIterable toByteIterable() {
			// toByteArray copies, so later writes do not change the returned iterable.
			return new ArrayByteIterable(bytes.toByteArray());
		}
	}
}
