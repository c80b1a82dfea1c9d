/*
 * Reads a whole ELF32 relocatable file, checks its header and turns each section header into a
 * node, copying the bytes of allocated sections into blocks from the SectionAllocator. load sets
 * the file, byte-order and header-offset fields, and header, content and bytes read them, so those
 * helpers work only after load has set them. An ElfLoaderError raised while sections are built
 * makes the allocator reclaim its blocks before the error is rethrown.
 */
package com.fenreren.elflw.input.soar;

import static com.fenreren.kf.DynamicFeatureLoader.u4;

import com.fenreren.elflw.allocator.SectionAllocator;
import com.fenreren.elflw.input.AbstractElfLoader;
import com.fenreren.elflw.input.ElfLoaderError;
import com.fenreren.elflw.nodes.DynamicAllocationSection;
import com.fenreren.elflw.nodes.ElfRelocatableUnit;
import com.fenreren.elflw.nodes.ProgAllocationSection;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.Section;
import com.fenreren.elflw.nodes.SymbolTableSection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ElfLoaderSoar extends AbstractElfLoader {

	private final SectionAllocator sectionAllocator;
	private byte[] file;
	private boolean lsbAndNotMsb;
	private int headers;

	public ElfLoaderSoar(SectionAllocator sectionAllocator) {
		this.sectionAllocator = sectionAllocator;
	}

	public ElfRelocatableUnit load(
			byte[] signature,
			InputStream is
			) throws IOException, ElfLoaderError {
		byte[] rest = is.readAllBytes();
		byte[] file = this.file = Arrays.copyOf(signature, signature.length + rest.length);
		System.arraycopy(rest, 0, file, signature.length, rest.length);
		// 52 bytes is the ELF32 header size. Byte 4 must be 1 (32-bit class), and the type at 16
		// must be 1 (relocatable), read in the file's own byte order.
		if (file.length < 52 || !canLoad(file) || file[4] != 1 || u2(file, 16, file[5] == 1) != 1) {
			throw new ElfLoaderError("not an ELF32 relocatable unit");
		}
		ElfRelocatableUnit unit = new ElfRelocatableUnit();
		// Byte 5 equal to 1 means low byte first. Any other value is taken as high byte first.
		this.lsbAndNotMsb = unit.lsbAndNotMsb = file[5] == 1;
		this.headers = u4(file, 32, this.lsbAndNotMsb);
		int nbSections = u2(file, 48, this.lsbAndNotMsb);
		// The result is discarded. The call only checks that all 40-byte section headers lie
		// inside the file.
		bytes(this.headers, nbSections * 40);
		Section[] sections = unit.sections = new Section[nbSections];
		try {
			for (int i = -1; ++i < nbSections; ) {
				int type = header(i, 4);
				Section section;
				// Type 2 is the symbol table, and its link field at 24 names its string table. A
				// later table replaces an earlier one. Type 9 is REL and type 4 is RELA.
				if (type == 2) {
					SymbolTableSection symbols = unit.symbolTableSection = new SymbolTableSection();
					symbols.data = content(i);
					symbols.names = content(header(i, 24));
					section = symbols;
				} else if (type == 9 || type == 4) {
					RelocationSection relocations = new RelocationSection();
					relocations.data = content(i);
					relocations.withAddend = type == 4;
					section = relocations;
				} else if ((header(i, 8) & 2) == 0) {
					section = new Section();
				} else if (type == 8) {
					// NOBITS sections keep only the size from their header, and no block is given
					// here.
					section = new DynamicAllocationSection(header(i, 20));
				} else {
					ProgAllocationSection allocation = new ProgAllocationSection();
					byte[] content = content(i);
					// The alignment field at 32 goes to the allocator. A null block means the
					// allocator could not provide memory.
					allocation.data = this.sectionAllocator.allocate(header(i, 32), content.length);
					if (allocation.data == null) {
						throw new ElfLoaderError("no memory");
					}
					allocation.data.copy(content);
					section = allocation;
				}
				section.alignment = header(i, 32);
				sections[i] = section;
			}
			if (unit.symbolTableSection == null) {
				throw new ElfLoaderError("no symbol table");
			}
		} catch (ElfLoaderError e) {
			this.sectionAllocator.reclaim();
			throw e;
		}
		for (int i = nbSections; --i >= 0; ) {
			// The info field of a relocation header names the section it patches. A target that is
			// not a ProgAllocationSection leaves targetSection null.
			int target = header(i, 28);
			if (sections[i] instanceof RelocationSection && sections[target] instanceof ProgAllocationSection) {
				((RelocationSection) sections[i]).targetSection = (ProgAllocationSection) sections[target];
			}
		}
		return unit;
	}

	private int header(
			int section,
			int field
			) {
		// Headers are 40 bytes. The fields read are 4 type, 8 flags, 16 file offset, 20 size, 24
		// link, 28 info and 32 alignment.
		return u4(this.file, this.headers + section * 40 + field, this.lsbAndNotMsb);
	}

	private byte[] content(int section) throws ElfLoaderError {
		return bytes(header(section, 16), header(section, 20));
	}

	private byte[] bytes(
			int offset,
			int size
			) throws ElfLoaderError {
		// The offset is compared with length minus size so that the sum cannot overflow. For
		// example, offset 0x7F00007A in a 678-byte file is refused.
		if (offset < 0 || size < 0 || offset > this.file.length - size) {
			throw new ElfLoaderError("section outside the file");
		}
		return Arrays.copyOfRange(this.file, offset, offset + size);
	}
}
