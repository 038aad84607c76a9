/*
 * Gives the inherited hl-ref check id "40", its name, the product-metadata scope, and a message
 * with placeholders for the file and the hl-ref.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

public final class PMDHighlightReference extends HighlightReference {
	@Override
	public String getID() {
		return "40";
	}

	@Override
	public String getMessage() {
		return "In file {product-metadata-file}, tag 'hl-ref' {hl-ref} refers to a highlight which does not appear as a tag 'highlight'.";
	}

	@Override
	public String getName() {
		return "pmd-highlight-reference";
	}

	@Override
	public String getScope() {
		return "product-metadata";
	}
}
