package com.briviza.dtdtoolbox.commons.exception;

/**
 * An error of a toolbox task.
 */
public class DTDToolboxException extends Exception {

	private static final long serialVersionUID = 1L;
}
