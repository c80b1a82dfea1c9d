/*
 * The unit type that ElfLoaderSoar.load returns. It adds nothing to ElfUnit.
 */
package com.fenreren.elflw.nodes;

public class ElfRelocatableUnit extends ElfUnit {
}
