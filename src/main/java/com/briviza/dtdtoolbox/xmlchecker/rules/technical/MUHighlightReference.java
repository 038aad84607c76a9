/*
 * Concrete hl-ref check for MU files. It keeps the whole check from HighlightReference and only
 * fixes the rule ID, the name, the du-metadata scope, and a report message with {file-name} and
 * {hl-ref} placeholders.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * mu-highlight-reference Rule
 *
 */
public final class MUHighlightReference extends HighlightReference {
	/**
	 * @see HighlightReference#getID()
	 */
	@Override
	public String getID() {
		return "40";
	}
	
	/**
	 * @see HighlightReference#getMessage()
	 */
	@Override
	public String getMessage() {
		return "In MU file {file-name}, tag 'hl-ref' {hl-ref} refers to a highlight which does not appear in the same MU file as a tag 'highlight'.";
	}

	/**
	 * @see HighlightReference#getName()
	 */
	@Override
	public String getName() {
		return "mu-highlight-reference";
	}

	/**
	 * @see HighlightReference#getScope()
	 */
	@Override
	public String getScope() {
		return "du-metadata";
	}
}
