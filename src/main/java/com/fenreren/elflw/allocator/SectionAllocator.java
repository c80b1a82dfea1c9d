package com.fenreren.elflw.allocator;

public interface SectionAllocator {

	MemoryBlock allocate(
			int alignment,
			int size
			);

	/** Frees every block given */
	void reclaim();
}
