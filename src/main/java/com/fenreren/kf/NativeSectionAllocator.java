/*
 * Gives sections memory through DynamicLoaderNatives and records every handle it gets so that
 * reclaim can free them all. Each block forwards its calls to the natives along with its handle.
 */
package com.fenreren.kf;

import com.fenreren.elflw.allocator.MemoryBlock;
import com.fenreren.elflw.allocator.SectionAllocator;

import java.util.ArrayList;

public class NativeSectionAllocator implements SectionAllocator {

	private final ArrayList<Long> sections = new ArrayList<Long>();

	@Override
	public MemoryBlock allocate(
			int alignment,
			int size
			) {
		long section = DynamicLoaderNatives.allocate(alignment, size);
		// A handle of 0 means the natives could not allocate, and callers see that as null.
		if (section == 0) {
			return null;
		}
		this.sections.add(section);
		// The block keeps only the handle, and its address is asked of the natives on each call.
		return new MemoryBlock() {

			@Override
			public long getAddress() {
				return DynamicLoaderNatives.getSectionStartAddress(section);
			}

			@Override
			public void copy(byte[] data) {
				DynamicLoaderNatives.copy(section, data);
			}

			@Override
			public void copyTo(
					int offset,
					byte[] buffer,
					int bufferOffset,
					int length
					) {
				DynamicLoaderNatives.copyTo(section, offset, buffer, bufferOffset, length);
			}

			@Override
			public int readU4(
					int offset,
					boolean lsbAndNotMsb
					) {
				return DynamicLoaderNatives.readU4(section, offset, lsbAndNotMsb);
			}

			@Override
			public void writeU4(
					int offset,
					boolean lsbAndNotMsb,
					int value
					) {
				DynamicLoaderNatives.writeU4(section, offset, lsbAndNotMsb, value);
			}
		};
	}

	@Override
	public void reclaim() {
		// Handles are freed from the newest to the oldest.
		for (int i = this.sections.size(); --i >= 0; ) {
			DynamicLoaderNatives.free(this.sections.get(i));
		}
	}
}
