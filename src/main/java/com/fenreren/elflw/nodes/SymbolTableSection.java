/*
 * Raw 16-byte symbol entries with their linked string table. 128 bytes give 8 entries.
 */
package com.fenreren.elflw.nodes;

public class SymbolTableSection extends Section {
	public byte[] data;
	public byte[] names;

	public int nbEntries() {
		return this.data.length / 16;
	}
}
