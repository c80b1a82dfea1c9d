/*
 * Native bindings that allocate, free, copy into, copy out of and read or write 32-bit words in
 * native memory sections addressed by long handles, plus unlinking a loaded feature by its VM
 * descriptor.
 */
package com.fenreren.kf;

public class DynamicLoaderNatives
{
	public static native long allocate(
			int alignment,
			int size
			);
	public static native long getSectionStartAddress(long section);
	public static native boolean copy(
			long section,
			byte[] data
			);
	public static native boolean copyFrom(
			long section,
			byte[] buffer,
			int bufferOffset,
			int sectionOffset,
			int length
			);
	public static native boolean copyTo(
			long section,
			int sectionOffset,
			byte[] buffer,
			int bufferOffset,
			int length
			);
	public static native void free(long section);
	public static native int readU4(
			long section,
			int offset,
			boolean lsbAndNotMsb
			);

	public static native void writeU4(
			long section,
			int offset,
			boolean lsbAndNotMsb,
			int value
			);
	/**
	 * DynamicFeatureLoader.unload treats a false result as an AssertionError.
	 */
	public static native boolean unlink(long vmDescriptor);
}
