package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Task identifier rule applied to the taskref elements of cdlitem documents.
 */
public final class TaskIdentifierCdlitemRule extends TaskIdentifierRule {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "Task identifier cdlitem";
	}

	/** {@inheritDoc} */
	@Override
	public String getQuery() {
		// Selects taskref elements at any depth below a cdlitem root element.
		return "/cdlitem//taskref";
	}

}
