/*
 * Raw REL or RELA entries plus their target. 36 bytes of RELA give 3 entries.
 */
package com.fenreren.elflw.nodes;

public class RelocationSection extends Section {
	public byte[] data;
	public boolean withAddend;
	public ProgAllocationSection targetSection;

	public int nbEntries() {
		return this.data.length / (this.withAddend ? 12 : 8);
	}
}
