/*
 * Concrete MoveHighlightAndRevision rule for MU files. It keeps the inherited check and fixes the
 * ID, the name, the du-metadata scope, and a message with {chg}, {hl-id} and {file-name}
 * placeholders.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * mu-move-highlight-and-revision Rule with move highlights.
 *
 */
public final class MUMoveHighlightAndRevision extends MoveHighlightAndRevision {
	/**
	 * @see MoveHighlightAndRevision#getID()
	 */
	@Override
	public String getID() {
		return "39";
	}

	/**
	 * @see MoveHighlightAndRevision#getMessage()
	 */
	@Override
	public String getMessage() {
		// The message states the expected chg values as M or ER.
		return "Invalid value {chg} in MU file {file-name}: the revision associated to the move highlight {hl-id} has a bad value for its attribute 'chg'. Found: {chg}. Expected: 'M' or 'ER'.";
	}

	/**
	 * @see MoveHighlightAndRevision#getName()
	 */
	@Override
	public String getName() {
		return "mu-move-highlight-and-revision";
	}

	/**
	 * @see MoveHighlightAndRevision#getScope()
	 */
	@Override
	public String getScope() {
		return "du-metadata";
	}


}
