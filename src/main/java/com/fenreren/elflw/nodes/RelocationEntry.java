/*
 * A decoded relocation: patch offset, type byte, addend (0 for REL) and resolved symbol.
 */
package com.fenreren.elflw.nodes;

public class RelocationEntry {
	public int offset;
	public int info;
	public int addend;
	public SymbolTableEntry symbolEntry;
}
