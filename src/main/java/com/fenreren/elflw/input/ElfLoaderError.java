/*
 * Checked error for an ELF unit that the loader refuses, carrying a message.
 */
package com.fenreren.elflw.input;

public class ElfLoaderError extends Exception {

	public ElfLoaderError(String message) {
		super(message);
	}
}
