/*
 * Stand-in for the XML repository library (not available here): a loading canceled by the user.
 * The stand-in never cancels.
 */
package com.briviza.pdom;

public class CanceledActionException extends Exception {

	private static final long serialVersionUID = 1L;
}
