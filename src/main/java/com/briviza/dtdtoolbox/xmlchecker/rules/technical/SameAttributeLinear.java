package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.rules.IRule;

/**
 * Define the set-up of SameAttribute to check on the "linear" attribute.
 */
public final class SameAttributeLinear extends SameAttribute {

	/** {@inheritDoc} */
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		// Sets the name before delegating, because performCheck reads this attribute from each
		// referenced DU's root element.
		setAttrName("linear");
		return super.performCheck(iObject);
	}

	/** {@inheritDoc} */
	@Override
	public String getMessage() {
		return "DU Invariant {code} has DU Solutions which do not have the same value for attribute \"linear\" in tag \"dumdata\" located in its MU file {mu-file}.";
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "same-attribute-linear";
	}

}
