/*
 * Stand-in for the XML repository library (not available here): an error of the repository.
 */
package com.briviza.pdom;

public class PDOMException extends Exception {

	private static final long serialVersionUID = 1L;

	public PDOMException(final String message) {
		super(message);
	}
}
