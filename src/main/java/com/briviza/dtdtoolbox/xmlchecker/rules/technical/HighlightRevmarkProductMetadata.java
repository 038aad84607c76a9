/*
 * Concrete highlight-revmark rule for product metadata files. It uses the ID and check from
 * HighlightRevmark and reports through a message with {product-metadata-file} and {hl-id}
 * placeholders.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Rule to check revisions.
 * 
 */
public final class HighlightRevmarkProductMetadata extends HighlightRevmark {

	/**
	 * @see HighlightRevmark#getMessage()
	 */
	@Override
	public String getMessage() {
		return "In Product metadata file {product-metadata-file}, the referenced highlight message {hl-id} has no matching tag \"rev\" whereas it should have at least one match.";
	}

	/**
	 * @see HighlightRevmark#getName()
	 */
	@Override
	public String getName() {
		return "highlight-revmark-product-metadata";
	}

	/**
	 * @see HighlightRevmark#getScope()
	 */
	@Override
	public String getScope() {
		return "product-metadata";
	}
}
