/*
 * Base node for a section header, keeping only its alignment field.
 */
package com.fenreren.elflw.nodes;

public class Section {
	public int alignment;
}
