package com.briviza.dtdtoolbox.commons.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The toolbox logger, written on java.util.logging: info and error go to INFO and WARNING, fatal
 * to SEVERE, trace and debug to FINE and FINER.
 */
public class DTDToolboxLogger implements IDTDToolboxLogger {

	private static final Logger LOGGER = Logger.getLogger("com.briviza.dtdtoolbox");

	public void info(final String message) {
		LOGGER.info(message);
	}

	public void error(final String message) {
		LOGGER.warning(message);
	}

	public void fatal(final String message) {
		LOGGER.severe(message);
	}

	public void fatal(final String message, final Throwable throwable) {
		LOGGER.log(Level.SEVERE, message, throwable);
	}

	public void trace(final String message) {
		LOGGER.fine(message);
	}

	public void trace(final String message, final Throwable throwable) {
		LOGGER.log(Level.FINE, message, throwable);
	}

	public void debug(final String message) {
		LOGGER.finer(message);
	}

	public void logDuration(final String message, final long startTime, final long endTime) {
		info(message + " in " + (endTime - startTime) + " ms");
	}

	public void traceDuration(final String message, final long startTime, final long endTime) {
		trace(message + " in " + (endTime - startTime) + " ms");
	}
}
