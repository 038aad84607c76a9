package com.briviza.dtdtoolbox.commons.logger;

/**
 * The logger of the toolbox.
 */
public interface IDTDToolboxLogger {

	void info(String message);

	void error(String message);

	void fatal(String message);

	void fatal(String message, Throwable throwable);

	void trace(String message);

	void trace(String message, Throwable throwable);

	void debug(String message);

	/**
	 * Log the duration of a step.
	 * 
	 * @param message
	 *            the step
	 * @param startTime
	 *            its start, in milliseconds
	 * @param endTime
	 *            its end, in milliseconds
	 */
	void logDuration(String message, long startTime, long endTime);

	/**
	 * Trace the duration of a step.
	 * 
	 * @param message
	 *            the step
	 * @param startTime
	 *            its start, in milliseconds
	 * @param endTime
	 *            its end, in milliseconds
	 */
	void traceDuration(String message, long startTime, long endTime);
}
