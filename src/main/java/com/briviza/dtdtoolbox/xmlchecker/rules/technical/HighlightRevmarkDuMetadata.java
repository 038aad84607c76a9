package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Rule to check revisions in MU files.
 * 
 */
public final class HighlightRevmarkDuMetadata extends HighlightRevmark {

	/**
	 * @see HighlightRevmark#getMessage()
	 */
	@Override
	public String getMessage() {
		return "In MU file {file-name}, the referenced highlight message {hl-id} has no matching tag \"rev\" whereas it should have at least one match.";
	}

	/**
	 * @see HighlightRevmark#getName()
	 */
	@Override
	public String getName() {
		return "highlight-revmark-du-metadata";
	}

	/**
	 * @see HighlightRevmark#getScope()
	 */
	@Override
	public String getScope() {
		// Same check as HighlightRevmark, applied to du-metadata (MU) files. The id and query are
		// inherited.
		return "du-metadata";
	}
}
