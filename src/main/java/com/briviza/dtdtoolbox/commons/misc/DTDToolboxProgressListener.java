package com.briviza.dtdtoolbox.commons.misc;

import com.briviza.dtdtoolbox.commons.logger.IDTDToolboxLogger;
import com.briviza.pdom.repository.IProgressListener;

/**
 * Receives the loading progress of the repository and fires it as PROGRESS events.
 */
public class DTDToolboxProgressListener implements IProgressListener {

	private final DTDToolboxNotifier notifier;

	private final IDTDToolboxLogger logger;

	private final String name;

	/**
	 * @param pNotifier
	 *            the notifier of the events
	 * @param pLogger
	 *            the logger
	 * @param pName
	 *            the name of the step loaded
	 */
	public DTDToolboxProgressListener(final DTDToolboxNotifier pNotifier, final IDTDToolboxLogger pLogger,
			final String pName) {
		notifier = pNotifier;
		logger = pLogger;
		name = pName;
	}

	public void progress(final int percent) {
		logger.trace(name + " : " + percent + "%");
		notifier.fireEvent(new DTDToolboxEvent(name, DTDToolboxEvent.DTDToolboxEventType.PROGRESS, "" + percent));
	}
}
