/*
 * A decoded symbol: its name bytes without the terminating zero, binding, section index, and the
 * section it resolves to, which is null for index 0 or any index not below the section count.
 */
package com.fenreren.elflw.nodes;

public class SymbolTableEntry {
	public byte[] name;
	public int value;
	public int size;
	public int binding;
	public int sectionIndex;
	public Section targetSection;

	public boolean isLocal() {
		return this.binding == 0;
	}

	public boolean isUndefined() {
		return this.sectionIndex == 0;
	}

	public boolean isAbsolute() {
		return this.sectionIndex == 0xFFF1;
	}
}
