package com.briviza.dtdtoolbox.commons.report.model;

import java.util.List;

/**
 * The report of a check.
 */
public interface IReport {

	/** @return the rules applied */
	List<IRuleApplied> getRuleApplied();

	/** @return 0 when no rule failed, 1 when only warnings failed, -1 otherwise */
	int getStatusCode();
}
