/*
 * An allocated section whose file bytes the loader copies into the block held in data.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.allocator.MemoryBlock;

public class ProgAllocationSection extends AllocationSection {
	public MemoryBlock data;

	@Override
	public MemoryBlock getMemoryBlock() {
		return this.data;
	}
}
