package com.briviza.dtdtoolbox.commons.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the toolbox events to the registered observers.
 */
public class DTDToolboxNotifier {

	private final List<IDTDToolboxObserver> observers = new ArrayList<IDTDToolboxObserver>();

	/**
	 * @return the observers, to register or unregister one
	 */
	public List<IDTDToolboxObserver> getObservers() {
		return observers;
	}

	/**
	 * @param event
	 *            the event handed to each observer
	 */
	public void fireEvent(final DTDToolboxEvent event) {
		for (final IDTDToolboxObserver observer : new ArrayList<IDTDToolboxObserver>(observers)) {
			observer.update(event);
		}
	}
}
