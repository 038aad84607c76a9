/*
 * Stand-in for the XML repository library (not available here): the settings of a new repository.
 */
package com.briviza.pdom.configuration;

public class GenerationConfiguration {

	private boolean ftIndexed;

	/** @return true when a full-text index is built (the stand-in builds none) */
	public boolean isFTIndexed() {
		return ftIndexed;
	}

	public void setFTIndexed(final boolean pFTIndexed) {
		ftIndexed = pFTIndexed;
	}
}
