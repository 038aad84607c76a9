package com.briviza.dtdtoolbox.commons.misc;

/**
 * An event of a toolbox task, sent to the observers.
 */
public class DTDToolboxEvent {

	/**
	 * The kinds of event.
	 */
	public enum DTDToolboxEventType {
		/** A task or a step starts. */
		START,
		/** A task goes on: the value is a percentage. */
		PROGRESS,
		/** A task fails: the value is the reason. */
		FAIL,
		/** A task ends: the value is its status. */
		END
	}

	private final String name;

	private final DTDToolboxEventType type;

	private final String value;

	/**
	 * @param pName
	 *            the name of the task or step
	 * @param pType
	 *            the kind of event
	 * @param pValue
	 *            the value carried
	 */
	public DTDToolboxEvent(final String pName, final DTDToolboxEventType pType, final String pValue) {
		name = pName;
		type = pType;
		value = pValue;
	}

	public String getName() {
		return name;
	}

	public DTDToolboxEventType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type + " " + name + " " + value;
	}
}
