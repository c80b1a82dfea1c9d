/*
 * Tests the dynamic feature loader through a Kernel using a hand-built ELF32 relocatable unit in
 * either byte order. The tests cover relocation results, the debug listing, installing again after
 * uninstalling, and refusals of units with one byte changed, each identified by its
 * InvalidFormatException code. After every test, memoryIsFree checks that no block is still
 * allocated.
 */
package com.fenreren.kf;

import static com.fenreren.kf.DynamicFeatureLoader.*;
import static java.nio.ByteOrder.*;
import static org.junit.Assert.*;

import ej.kf.*;

import java.io.*;
import java.nio.*;
import java.util.Arrays;

import org.junit.*;

public class DynamicFeatureLoaderTest {

	/**
	 * The kernel signature is 'k', with room for one installed feature.
	 */
	private Kernel kernel = new Kernel(new byte[] {'k'}, 1);

	// .text (at 52), .data (54), .rela.data (78), .rel.data (114), .symtab (122), .strtab (250), the section headers (358)
	private static byte[] unit(ByteOrder order) {
		// The sizes add up: six .data words, three 12-byte RELA entries and one 8-byte REL entry
		// make 17 words from 54. Eight 16-byte symbols end at 250, 108 string bytes end at 358,
		// and eight 40-byte headers end at 678.
		ByteBuffer b = ByteBuffer.allocate(678).order(order);
		b.put(new byte[] {0x7F, 'E', 'L', 'F', 1, (byte) (order == LITTLE_ENDIAN ? 1 : 2)});
		b.putShort(16, (short) 1).putInt(32, 358).putShort(48, (short) 8).position(52);
		b.put(new byte[] {'k', 'a'});
		// .data, then .rela.data {offset, symbol << 8 | type, addend}, .rel.data
		for (int word : new int[] {0, 0, 0x10, 0, 0, 1, 12, 5 << 8 | 1, 7, 16, 5 << 8 | 3, 0x100, 20, 6 << 8 | 1, 0, 8, 5 << 8 | 3}) {
			b.putInt(word);
		}
		// {name, section, value, size}
		int[][] symbols = {{}, {1, 2, 8}, {7, 1, 0, 1}, {36, 1, 1, 1}, {58, 2}, {83, 2, 4}, {104, 3}, {}};
		for (int i = -1; ++i < 8; ) {
			int[] s = Arrays.copyOf(symbols[i], 4);
			// The first two symbols get binding 0, which makes them local. The rest get 0x10 >> 4,
			// which is 1.
			b.putInt(s[0]).putInt(s[2]).putInt(s[3]).put((byte) (i < 2 ? 0 : 0x10)).put((byte) 0).putShort((short) s[1]);
		}
		b.put("\0local\0_java_kernel_signature_start\0_java_signature_start\0_java_header_types_start\0_java_features_start\0bss\0".getBytes());
		// {type, flags, address, offset, size, link, info, alignment}
		int[][] sections = {{}, {1, 2, 0, 52, 2, 0, 0, 1}, {1, 2, 0, 54, 24, 0, 0, 4}, {8, 2, 0, 0, 16, 0, 0, 64},
				{2, 0, 0, 122, 128, 5}, {3, 0, 0, 250, 108}, {9, 0, 0, 114, 8, 4, 2}, {4, 0, 0, 78, 36, 4, 2}};
		for (int[] section : sections) {
			// Each header is a zero name word followed by nine fields, the ninth always 0, for 40
			// bytes.
			b.putInt(0);
			for (int field : Arrays.copyOf(section, 9)) {
				b.putInt(field);
			}
		}
		return b.array();
	}

	private Feature install(byte[] unit) throws Exception {
		return this.kernel.install(new ByteArrayInputStream(unit));
	}

	private int code(
			int at,
			int value
			) {
		byte[] unit = unit(LITTLE_ENDIAN);
		unit[at] = (byte) value;
		return assertThrows(InvalidFormatException.class, () -> install(unit)).code;
	}

	@After
	public void memoryIsFree() {
		// The natives hold 0x10000 bytes, so this allocation succeeds only if every earlier block
		// was freed.
		long all = DynamicLoaderNatives.allocate(1, 0x10000);
		assertNotEquals(0, all);
		DynamicLoaderNatives.free(all);
	}

	@Test
	public void recognisesElfUnits() {
		assertFalse(new DynamicFeatureLoader().canLoad("#!/bin/sh".getBytes()));
	}

	@Test
	public void installsAndRelocatesABigEndianUnit() throws Exception {
		Feature f = install(unit(BIG_ENDIAN));
		// _java_features_start is symbol 5, with value 4 in .data, so the .data block starts 4
		// below the descriptor.
		long data = f.vmDescriptor - 4;
		// The REL entry at 8 names symbol 5 (value 4), so the stored 0x10 is expected to become
		// 0x14.
		assertEquals(4 | 0x10, DynamicLoaderNatives.readU4(data, 8, false));
		// The type-1 RELA entry at 12 is expected to give the symbol's address plus its addend 7.
		assertEquals(data + 4 + 7, DynamicLoaderNatives.readU4(data, 12, false));
		assertEquals(4 | 0x100, DynamicLoaderNatives.readU4(data, 16, false));
		// Symbol 6 (bss) lies in the .bss section, whose alignment is 64.
		assertEquals(0, DynamicLoaderNatives.readU4(data, 20, false) % 64);
		this.kernel.uninstall(f);
	}

	@Test
	public void debugListsGlobalDefinedSymbols() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream listing = new ByteArrayOutputStream();
		System.setOut(new PrintStream(listing));
		// The flag is set only while the Kernel, whose field builds its loader, is constructed.
		System.setProperty("com.fenreren.kf.debug", "true");
		this.kernel = new Kernel(new byte[] {'k'}, 1);
		System.clearProperty("com.fenreren.kf.debug");
		Feature f = install(unit(LITTLE_ENDIAN));
		System.setOut(out);
		this.kernel.uninstall(f);
		String text = listing.toString();
		assertTrue(text.contains(String.format("_java_features_start = %1$d / 0x%1$08x", f.vmDescriptor)));
		// Symbol 1, named local, has binding 0 and must not be listed.
		assertFalse(text.contains("local"));
	}

	@Test
	public void uninstallsAndInstallsAgain() throws Exception {
		Feature f = install(unit(LITTLE_ENDIAN));
		this.kernel.uninstall(f);
		// With room for one feature, this install works only if the uninstall above released the
		// first.
		this.kernel.uninstall(install(unit(LITTLE_ENDIAN)));
	}

	@Test
	public void refusesBadUnitsWithTheirCodes() throws Exception {
		Feature f = install(unit(LITTLE_ENDIAN));
		// One feature is installed, so the limit is reached. Byte 53 makes the new feature's
		// signature differ from the installed one.
		assertEquals(TOO_MANY_DYNAMIC_FEATURES, code(53, 'b'));
		this.kernel.uninstall(f);
		// .symtab past the end
		assertEquals(2, code(358 + 4 * 40 + 19, 0x7F));
		// the types header's name
		assertEquals(UNKNOWN_SYMBOL, code(250 + 58, 'J'));
		// RELA symbol, type 3 addend, its word, a type 2
		assertEquals(UNDEFINED_SYMBOL, code(83, 0));
		// Byte 98 is the low byte of the second RELA entry's addend, turning 0x100 into 0x104.
		assertEquals(RELOCATION_ERROR2, code(98, 4));
		// Byte 70 is the low byte of the .data word at offset 16, which that entry patches.
		assertEquals(RELOCATION_ERROR1, code(70, 4));
		assertEquals(RELOCATION_ERROR1, code(82, 2));
		// .bss alignment and size
		assertEquals(INVALID_ALIGNMENT, code(358 + 3 * 40 + 32, 0));
		// Byte 22 raises the .bss size from 16 to 0x10010, above the 0x10000 the natives hold.
		assertEquals(NOT_ENOUGH_MEMORY, code(358 + 3 * 40 + 22, 1));
	}
}
