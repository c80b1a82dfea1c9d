/*
 * Loads a dynamic feature from an ELF relocatable stream and hands it to the kernel. load parses
 * the stream with a fresh NativeSectionAllocator and has the kernel check the embedded signatures.
 * It then allocates native memory for each dynamic section, patches the relocations and asks the
 * kernel to load the feature from its features header. The parsed unit lives in currentUnit only
 * for the length of one load call, and the symbol and relocation helpers read it from there. Each
 * feature that loads keeps its allocator in featureAllocationData so that unload can reclaim that
 * memory later.
 */
package com.fenreren.kf;

import com.fenreren.elflw.allocator.MemoryBlock;
import com.fenreren.elflw.allocator.SectionAllocator;
import com.fenreren.elflw.input.AbstractElfLoader;
import com.fenreren.elflw.input.ElfLoaderError;
import com.fenreren.elflw.input.soar.ElfLoaderSoar;
import com.fenreren.elflw.nodes.AllocationSection;
import com.fenreren.elflw.nodes.DynamicAllocationSection;
import com.fenreren.elflw.nodes.ElfRelocatableUnit;
import com.fenreren.elflw.nodes.ElfUnit;
import com.fenreren.elflw.nodes.ProgAllocationSection;
import com.fenreren.elflw.nodes.RelocationEntry;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.Section;
import com.fenreren.elflw.nodes.SymbolTableEntry;
import com.fenreren.elflw.nodes.SymbolTableSection;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DynamicFeatureLoader implements IFeatureLoader {
	
	/**
	 * Error codes passed to InvalidFormatException by this loader.
	 */
	public static final int UNKNOWN_SYMBOL = 50;
	public static final int UNDEFINED_SYMBOL = 51;
	public static final int RELOCATION_ERROR1 = 52;
	public static final int RELOCATION_ERROR2 = 53;
	public static final int UNEXPECTED_LOADFEATURE_ERROR = 54;
	public static final int INVALID_ALIGNMENT = 55;
	public static final int UNEXPECTED_COPY_ERROR = 56;	
	public static final int NOT_ENOUGH_MEMORY = 57;
	public static final int TOO_MANY_DYNAMIC_FEATURES = 58;
	
	
	private static final String PROPERTY_PREFIX = "com.fenreren.kf.";
	/**
	 * Set from the system property com.fenreren.kf.debug; when true, load prints each global
	 * symbol's resolved address.
	 */
	private final boolean debugMode = Boolean.getBoolean(PROPERTY_PREFIX + "debug");
	
	/**
	 * ELF symbol names, given as bytes so they can be compared with entry names through
	 * equals(byte[], byte[]).
	 */
	private final byte[] TYPES_HEADER_SYMBOL   = {'_','j','a','v','a','_','h','e','a','d','e','r','_','t','y','p','e','s','_','s','t','a','r','t'};
	private final byte[] FEATURES_START_SYMBOL = {'_','j','a','v','a','_','f','e','a','t','u','r','e','s','_','s','t','a','r','t'};	
	private final byte[] SOAR_SIGNATURE_SYMBOL    = {'_','j','a','v','a','_','s','i','g','n','a','t','u','r','e','_','s','t','a','r','t'};
	private final byte[] KERNEL_SIGNATURE_SYMBOL = {'_','j','a','v','a','_','k','e','r','n','e','l','_','s','i','g','n','a','t','u','r','e','_','s','t','a','r','t'};
	
	/**
	 * Set only during load and cleared in its finally block; getSymbolEntry and applyRelocations
	 * read it.
	 */
	private ElfRelocatableUnit currentUnit;
	/**
	 * Resolved before any relocation is applied, because type 3 relocations are computed relative
	 * to it.
	 */
	private int typeHeaderAddress;
	
	/**
	 * Keeps each loaded feature's allocator so unload can reclaim that feature's sections.
	 */
	private final HashMap<Feature, SectionAllocator> featureAllocationData;
	
	public DynamicFeatureLoader(
			) {
		super();
		this.featureAllocationData = new HashMap<Feature, SectionAllocator>();
	}


	@Override
	public boolean canLoad(
			byte[] signature
			) {
		return AbstractElfLoader.canLoad(signature);
	}

	@Override
	public Feature load(
			IKernelFeatureLoader kernelLoader, 
			byte[] signature, 
			InputStream is
			) throws IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException {

		if (!kernelLoader.canLoadDynamicFeature()) {
			throw new InvalidFormatException(TOO_MANY_DYNAMIC_FEATURES);
		}	
		
		// Zero means no feature was loaded; the finally block uses this to decide whether to
		// reclaim the allocator.
		long vmDescriptor = 0;
		
		SectionAllocator sectionAllocator = new NativeSectionAllocator();
		
		try {
			this.currentUnit = new ElfLoaderSoar(sectionAllocator).load(signature, is);
			
		} catch (ElfLoaderError e) {
			throw new InvalidFormatException(2, e.getMessage());
		}
		
		try {
			SymbolTableEntry signatureEntry = getSymbolEntry(SOAR_SIGNATURE_SYMBOL);
			SymbolTableEntry expectedKernelSignatureEntry = getSymbolEntry(KERNEL_SIGNATURE_SYMBOL);
			
			kernelLoader.checkLoadedFeature(extractTargetBytes(expectedKernelSignatureEntry), extractTargetBytes(signatureEntry));

			// We allocate sections after the signature was checked so that if the signature is incompatible no
			// memory is wasted
			Section[] sections = this.currentUnit.sections;		

			// Sections are walked from last to first; each DynamicAllocationSection gets a block
			// whose alignment must be at least 1.
			for (int i = sections.length; --i >= 0; ) {
				Section section = sections[i];
				if (section instanceof DynamicAllocationSection) {
					
					DynamicAllocationSection allocationSection = (DynamicAllocationSection) section;
					
					int alignment = section.alignment;
					if (alignment < 1) {
						throw new InvalidFormatException(INVALID_ALIGNMENT, String.valueOf(alignment));
					}
					MemoryBlock block = sectionAllocator.allocate(alignment, allocationSection.memSize());
					if (block == null) {
						throw new InvalidFormatException(NOT_ENOUGH_MEMORY);
					}
					
					allocationSection.memoryBlock = block;
				}
			}

			this.typeHeaderAddress = getSymbolAddress(TYPES_HEADER_SYMBOL);

			// We are linking the sections
			for (int i = sections.length; --i >= 0; ) {
				Section section = sections[i];
				if (section instanceof RelocationSection) {
					RelocationSection rs = (RelocationSection) section;
					if (rs.targetSection instanceof AllocationSection) {
						applyRelocations(rs);
					}
				}
			}

			if (this.debugMode) {
				SymbolTableSection section = this.currentUnit.symbolTableSection;
				// Stops at index 1, because ELF symbol index 0 is the reserved null entry, and
				// breaks at the first local symbol reached while scanning downward.
				for (int i = section.nbEntries(); --i > 0; ) {
					SymbolTableEntry entry = AbstractElfLoader.loadSymbolTableEntry(this.currentUnit, section, i);
					if (entry.isLocal())
						break;
					if (entry.targetSection==null)
						continue;
					int address = getSymbolAddress(entry);
					System.out.println(new String(entry.name) + " = " + address + " / " + toHexString(address));
				}
			}
			int featuresHeaderStart = getSymbolAddress(FEATURES_START_SYMBOL);

			// A nonzero descriptor from the kernel marks success; any other result leaves the
			// allocator to be reclaimed.
			vmDescriptor = kernelLoader.loadFeatureByIndex(featuresHeaderStart, 0);
			
		} finally {
			if (vmDescriptor == 0) {
				sectionAllocator.reclaim();
			}
			this.currentUnit = null;
		}

		if (vmDescriptor != 0) {
			Feature f = new Feature(this, vmDescriptor);
			this.featureAllocationData.put(f, sectionAllocator);
			
			return f;
		}
		throw new InvalidFormatException(UNEXPECTED_LOADFEATURE_ERROR, String.valueOf(vmDescriptor));
	}

	private byte[] extractTargetBytes(
			SymbolTableEntry s
			) {
		// Copies s.size bytes starting at the symbol's offset s.value in its section's data; the
		// target section must be a ProgAllocationSection.
		byte[] targetBytes = new byte[s.size];
		((ProgAllocationSection) s.targetSection).data.copyTo(s.value, targetBytes, 0, s.size);
		return targetBytes;
	}

	private String toHexString(
			int address
			) {
		StringBuffer sb = new StringBuffer();
		sb.append("0x");
		String hexString = Integer.toHexString(address);
		int length = hexString.length();
		// Pads to eight hex digits, so 0x1A2B prints as 0x00001a2b; a negative value already has
		// eight digits and gets no padding.
		for (int i = 8 - length; --i >= 0; ) {
			sb.append('0');
		}
		sb.append(hexString);
		
		return sb.toString();
	}

	private void applyRelocations(
			RelocationSection rs
			) throws InvalidFormatException {
		ElfUnit unit = this.currentUnit;

		int nbEntries = rs.nbEntries();
		MemoryBlock data = rs.targetSection.data;

		boolean lsbAndNotMsb = unit.lsbAndNotMsb;
		
		for (int i = -1; ++i < nbEntries; ) {
			RelocationEntry entry = AbstractElfLoader.loadRelocationEntry(unit, rs, i);
			// The offset is bounds-checked only for non-null relocations, before any read or write
			// at it.
			if (entry.info != 0) {
				checkRelocationOffset(rs.targetSection, entry.offset);
			}
			int addend;
			
			// Without explicit addends (REL), the addend is the word already stored at the offset.
			if (!rs.withAddend) {
				addend = data.readU4(entry.offset, lsbAndNotMsb);
				
			} else {
				addend = entry.addend;
			}
			
			switch (entry.info) {
			case 0:
				break;
			// Type 1 stores the absolute symbol address plus the addend, for example 0x2000 + 0x10
			// = 0x2010.
			case 1:
				data.writeU4(
						entry.offset, 
						lsbAndNotMsb, 
						symPlusAddend(entry, addend)
						);
				break;
			// Type 3 ORs the symbol's offset from the type header into the addend, and the two
			// must share no set bits: offset 0x100 with addend 0x3 gives 0x103, while addend 0x101
			// raises RELOCATION_ERROR2.
			case 3:
				int relativeAddr = symMinusTypeHeader(entry);
				if (0 != (relativeAddr & data.readU4(entry.offset, lsbAndNotMsb))) {
					throw new InvalidFormatException(RELOCATION_ERROR1);
				}
				if (0 != (relativeAddr & addend)) {
					throw new InvalidFormatException(RELOCATION_ERROR2);
				}
				data.writeU4(
						entry.offset, 
						lsbAndNotMsb, 
						relativeAddr | addend
						);
				break;

			default:
				throw new InvalidFormatException(RELOCATION_ERROR1);
			}
		}
	}

	private void checkRelocationOffset(
			Section targetSection,
			long offset
			) throws InvalidFormatException {
		if (targetSection instanceof DynamicAllocationSection) {
			long size = ((DynamicAllocationSection) targetSection).memSize();
			// The four-byte word must fit inside the section: with memSize 16, offset 12 passes
			// and offset 13 fails.
			if (offset < 0 || offset + 4 > size) {
				throw new InvalidFormatException(RELOCATION_ERROR1, String.valueOf(offset));
			}
		}
	}

	/**
	 * Assembles four bytes into an int in the chosen byte order: bytes 01 02 03 04 give 0x04030201
	 * for LSB-first and 0x01020304 for MSB-first.
	 */
	public static int u4(
			byte[] bytes,
			int ptr,
			boolean lsbAndNotMsb
			) {
		if (lsbAndNotMsb) {
			return 
					(bytes[ptr++] & 0xFF) | 
					((bytes[ptr++] & 0xFF) << 8) | 
					((bytes[ptr++] & 0xFF) << 16) | 
					((bytes[ptr  ] & 0xFF) << 24);
		}
		
    	return 
				((bytes[ptr++] & 0xFF) << 24) | 
				((bytes[ptr++] & 0xFF) << 16) | 
				((bytes[ptr++] & 0xFF) << 8)  | 
				( bytes[ptr  ] & 0xFF);
	}
	
	private int symMinusTypeHeader(
			RelocationEntry entry
			) throws InvalidFormatException {
		return getSymbolAddress(entry.symbolEntry) - this.typeHeaderAddress;
	}

	private SymbolTableEntry getSymbolEntry(
			byte[] symbolName
			) throws InvalidFormatException {
		ElfUnit unit = this.currentUnit;
		
		SymbolTableSection section = unit.symbolTableSection;
		// Scans from the last entry down to index 1 and returns the first entry whose name
		// matches; if none matches, it throws UNKNOWN_SYMBOL.
		for (int i = section.nbEntries(); --i > 0; ) {
			SymbolTableEntry entry = AbstractElfLoader.loadSymbolTableEntry(unit, section, i);
			if (equals(entry.name, symbolName)) {
				return entry;
			}
		}

		throw new InvalidFormatException(UNKNOWN_SYMBOL, new String(symbolName));
	
	}

	private int getSymbolAddress(
			byte[] symbolName
			) throws InvalidFormatException {
		return getSymbolAddress(getSymbolEntry(symbolName));
	}

	private int symPlusAddend(
			RelocationEntry entry,
			int addend
			) throws InvalidFormatException {
		return getSymbolAddress(entry.symbolEntry) + addend;
	}

	private int getSymbolAddress(
			SymbolTableEntry symbolEntry
			) throws InvalidFormatException {
		if (symbolEntry.isUndefined())
			throw new InvalidFormatException(UNDEFINED_SYMBOL, new String(symbolEntry.name));
		if (symbolEntry.isAbsolute())
			return symbolEntry.value;
		// A section-relative symbol resolves to its section's block address plus its value, cast
		// down to an int.
		return (int) ((AllocationSection) symbolEntry.targetSection).getMemoryBlock().getAddress() + symbolEntry.value;
	}

	public static boolean equals(
			byte[] array1,
			byte[] array2
			) {
		// Arrays of different lengths are unequal; arrays of the same length are compared byte by
		// byte from the end.
		if (array1.length != array2.length)
			return false;
		for (int i = array1.length; --i >= 0; ) {
			if (array1[i] != array2[i])
				return false;
		}
		return true;
	}
	/**
	 * 
	 * @param f The feature to unload
	 * 
	 * @return Whether the feature was successfully unloaded
	 */
	public boolean unload(
			Feature f
			) {
		// The feature is switched to uninstalled data before the VM unlinks it; a failed unlink
		// raises AssertionError. The allocator is then looked up by f, so f must be a feature this
		// loader returned.
		f.switchToUninstalledData();
		if (!DynamicLoaderNatives.unlink(f.vmDescriptor)) {
			throw new AssertionError();
		}
		SectionAllocator sectionAllocator = this.featureAllocationData.remove(f);		
		sectionAllocator.reclaim();
		return true;
	}
}
