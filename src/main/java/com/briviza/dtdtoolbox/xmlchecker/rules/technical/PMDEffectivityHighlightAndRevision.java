/*
 * Gives the inherited rule id "37", a name, the product-metadata scope, and a message saying a
 * revision's chg must contain the letter 'E'.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

public final class PMDEffectivityHighlightAndRevision extends EffectivityHighlightAndRevision{
	@Override
	public String getID() {
		return "37";
	}

	@Override
	public String getMessage() {
		return "Invalid value {chg} in file {product-metadata-file}: a DU content revision associated to the effectivity highlight {hl-id} has a bad value for its attribute 'chg'. Attribute 'chg' must contain the letter 'E'.";
	}

	@Override
	public String getName() {
		return "pmd-effectivity-highlight-and-revision";
	}

	@Override
	public String getScope() {
		return "product-metadata";
	}
}
