/*
 * Product-metadata version of the move-highlight revision check. The parent does all the checking;
 * this class only supplies id "39", the rule name, the report message and the scope.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
* <pre>
* +-------+--------------+--------------------------------------------------+
* |  Rule | Scope        | Rule object concerned                            |
* | Type  |              |                                                  |
* +-------+--------------+--------------------------------------------------+
* |  Java | PMD          | //rev-marks/rev[attribute::chg and child::hl-ref]|
* +-------+--------------+--------------------------------------------------+
* </pre>
*/

public final class PMDMoveHighlightAndRevision extends MoveHighlightAndRevision{
	@Override
	public String getID() {
		return "39";
	}

	@Override
	public String getMessage() {
		// The braced names {chg} and {hl-id} match the @chg and @hl-id keys the parent writes into
		// each fail context.
		return "Invalid value {chg} in file {product-metadata-file}: the revision associated to the move highlight {hl-id} has an incorrect value for its attribute 'chg'. Found: {chg}. Expected: 'M' or 'ER'.";
	}
	
	@Override
	public String getName() {
		return "pmd-move-highlight-and-revision";
	}
	
	@Override
	public String getScope() {
		return "product-metadata";
	}
}
