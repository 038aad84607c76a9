package com.briviza.dtdtoolbox.commons.misc;

/**
 * An observer of the toolbox events.
 */
public interface IDTDToolboxObserver {

	/**
	 * @param event
	 *            the event received
	 */
	void update(DTDToolboxEvent event);
}
