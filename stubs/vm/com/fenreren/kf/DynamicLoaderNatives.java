// Stand-in for the VM's natives: 64 KiB of memory in aligned blocks; a section is its address.
package com.fenreren.kf;

import java.util.HashMap;

public class DynamicLoaderNatives {

	private static final HashMap<Long, byte[]> BLOCKS = new HashMap<Long, byte[]>();
	private static int room = 0x10000;
	private static long next = 1;

	public static long allocate(
			int alignment,
			int size
			) {
		if (alignment < 1 || size < 0 || size > room) {
			return 0;
		}
		long address = (next + alignment - 1) / alignment * alignment;
		next = address + size + 1;
		room -= size;
		BLOCKS.put(address, new byte[size]);
		return address;
	}

	public static long getSectionStartAddress(long section) {
		return section;
	}

	public static boolean copy(
			long section,
			byte[] data
			) {
		System.arraycopy(data, 0, BLOCKS.get(section), 0, data.length);
		return true;
	}

	public static boolean copyTo(
			long section,
			int sectionOffset,
			byte[] buffer,
			int bufferOffset,
			int length
			) {
		System.arraycopy(BLOCKS.get(section), sectionOffset, buffer, bufferOffset, length);
		return true;
	}

	public static void free(long section) {
		room += BLOCKS.remove(section).length;
	}

	public static int readU4(
			long section,
			int offset,
			boolean lsbAndNotMsb
			) {
		return DynamicFeatureLoader.u4(BLOCKS.get(section), offset, lsbAndNotMsb);
	}

	public static void writeU4(
			long section,
			int offset,
			boolean lsbAndNotMsb,
			int value
			) {
		for (int i = 4; --i >= 0; ) {
			BLOCKS.get(section)[offset + (lsbAndNotMsb ? i : 3 - i)] = (byte) (value >>> 8 * i);
		}
	}

	public static boolean unlink(long vmDescriptor) {
		return vmDescriptor != 0;
	}
}
