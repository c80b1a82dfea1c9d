/*
 * A parsed file: its byte-order flag, its sections indexed by header, and its symbol table.
 */
package com.fenreren.elflw.nodes;

public class ElfUnit {
	public boolean lsbAndNotMsb;
	public Section[] sections;
	public SymbolTableSection symbolTableSection;
}
