/*
 * Static helpers that decode ELF32 symbol and relocation entries from the raw bytes held by the
 * node classes, in the unit's byte order. A relocation entry decodes its symbol from the unit's
 * symbol table, so symbolTableSection and sections must be filled before loadRelocationEntry runs.
 */
package com.fenreren.elflw.input;

import static com.fenreren.kf.DynamicFeatureLoader.u4;

import com.fenreren.elflw.nodes.ElfUnit;
import com.fenreren.elflw.nodes.RelocationEntry;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.SymbolTableEntry;
import com.fenreren.elflw.nodes.SymbolTableSection;
import com.fenreren.kf.DynamicFeatureLoader;

import java.util.Arrays;

public abstract class AbstractElfLoader {

	public static boolean canLoad(byte[] signature) {
		// Arrays.copyOf pads a signature shorter than four bytes with zeros and drops any bytes
		// past the fourth.
		return DynamicFeatureLoader.equals(Arrays.copyOf(signature, 4), new byte[] {0x7F, 'E', 'L', 'F'});
	}

	public static SymbolTableEntry loadSymbolTableEntry(
			ElfUnit unit,
			SymbolTableSection section,
			int index
			) {
		byte[] data = section.data;
		boolean lsbAndNotMsb = unit.lsbAndNotMsb;
		// Each entry is 16 bytes: name offset, value, size, info byte, a skipped byte, then a
		// two-byte section index. Entry 3 starts at 48.
		int ptr = index * 16;
		int start = u4(data, ptr, lsbAndNotMsb);
		int end = start;
		// The name ends at the next zero byte of the string table.
		while (section.names[end] != 0) {
			end++;
		}
		SymbolTableEntry entry = new SymbolTableEntry();
		entry.name = Arrays.copyOfRange(section.names, start, end);
		entry.value = u4(data, ptr + 4, lsbAndNotMsb);
		entry.size = u4(data, ptr + 8, lsbAndNotMsb);
		// Binding is the high four bits of the info byte, so 0x10 gives 1.
		entry.binding = data[ptr + 12] >> 4;
		int sectionIndex = entry.sectionIndex = u2(data, ptr + 14, lsbAndNotMsb);
		// An index of 0, or one not below the section count, leaves targetSection null.
		if (sectionIndex > 0 && sectionIndex < unit.sections.length) {
			entry.targetSection = unit.sections[sectionIndex];
		}
		return entry;
	}

	public static RelocationEntry loadRelocationEntry(
			ElfUnit unit,
			RelocationSection section,
			int index
			) {
		byte[] data = section.data;
		boolean lsbAndNotMsb = unit.lsbAndNotMsb;
		int ptr = index * (section.withAddend ? 12 : 8);
		int info = u4(data, ptr + 4, lsbAndNotMsb);
		RelocationEntry entry = new RelocationEntry();
		entry.offset = u4(data, ptr, lsbAndNotMsb);
		// The type is the low byte and the symbol index sits above it, so 0x501 gives type 1 and
		// symbol 5.
		entry.info = info & 0xFF;
		entry.symbolEntry = loadSymbolTableEntry(unit, unit.symbolTableSection, info >>> 8);
		if (section.withAddend) {
			entry.addend = u4(data, ptr + 8, lsbAndNotMsb);
		}
		return entry;
	}

	protected static int u2(
			byte[] bytes,
			int ptr,
			boolean lsbAndNotMsb
			) {
		int first = bytes[ptr] & 0xFF;
		int second = bytes[ptr + 1] & 0xFF;
		// Bytes 0x01 0x00 give 1 when the low byte comes first and 256 otherwise.
		return lsbAndNotMsb ? first | second << 8 : first << 8 | second;
	}
}
