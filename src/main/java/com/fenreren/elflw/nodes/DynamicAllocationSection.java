/*
 * A section that needs memory but has no file bytes. The loader records only its size, and
 * memoryBlock stays null until other code assigns it.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.allocator.MemoryBlock;

public class DynamicAllocationSection extends AllocationSection {
	public MemoryBlock memoryBlock;
	private final int size;

	public DynamicAllocationSection(int size) {
		this.size = size;
	}

	public int memSize() {
		return this.size;
	}

	@Override
	public MemoryBlock getMemoryBlock() {
		return this.memoryBlock;
	}
}
