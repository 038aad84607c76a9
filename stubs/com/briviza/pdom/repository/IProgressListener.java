/*
 * Stand-in for the XML repository library (not available here): receives the loading progress.
 */
package com.briviza.pdom.repository;

public interface IProgressListener {

	/**
	 * @param percent
	 *            the share of the documents loaded
	 */
	void progress(int percent);
}
