/*
 * Stand-in for the XML repository library (not available here): a document to load.
 */
package com.briviza.pdom.repository;

import org.xml.sax.InputSource;

public interface IRepositoryDocument {

	InputSource getInputSource();

	/** @return the name the document is kept under */
	String getName();
}
