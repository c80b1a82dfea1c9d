/*
 * Interface to an allocated memory block: its address, bulk copies in and out, and int reads and
 * writes with a byte-order flag.
 */
package com.fenreren.elflw.allocator;

public interface MemoryBlock {

	long getAddress();

	void copy(byte[] data);

	void copyTo(
			int offset,
			byte[] buffer,
			int bufferOffset,
			int length
			);

	int readU4(
			int offset,
			boolean lsbAndNotMsb
			);

	void writeU4(
			int offset,
			boolean lsbAndNotMsb,
			int value
			);
}
