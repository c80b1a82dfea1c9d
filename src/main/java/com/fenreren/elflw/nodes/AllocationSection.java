/*
 * Base class for sections that occupy memory, each exposing its MemoryBlock.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.allocator.MemoryBlock;

public abstract class AllocationSection extends Section {
	public abstract MemoryBlock getMemoryBlock();
}
