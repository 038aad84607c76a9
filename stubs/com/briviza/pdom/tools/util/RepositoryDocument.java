/*
 * Stand-in for the XML repository library (not available here): a document to load.
 */
package com.briviza.pdom.tools.util;

import com.briviza.pdom.repository.IRepositoryDocument;

import org.xml.sax.InputSource;

public class RepositoryDocument implements IRepositoryDocument {

	private final InputSource inputSource;

	private final String name;

	public RepositoryDocument(final InputSource pInputSource, final String pName) {
		inputSource = pInputSource;
		name = pName;
	}

	public InputSource getInputSource() {
		return inputSource;
	}

	public String getName() {
		return name;
	}
}
