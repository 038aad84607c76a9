package com.briviza.dtdtoolbox.xmlchecker;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Class Messages.
 */
public final class Messages {

	/** The Constant BUNDLE_NAME. */
	private static final String BUNDLE_NAME = "XMLCheckerMessages"; //$NON-NLS-1$

	/** The Constant RESOURCE_BUNDLE. */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Instantiates a new messages.
	 */
	private Messages() {
	}

	/**
	 * Gets the string.
	 * 
	 * @param key
	 *            the key
	 * @return the string
	 */
	public static String getString(final String key) {
		String result = ""; //$NON-NLS-1$
		try {
			result = RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key returns the key wrapped in '!' instead of throwing, so the gap shows
			// in the output.
			result = '!' + key + '!';
		}
		return result;
	}

	/**
	 * Return a formated message.
	 * 
	 * @param messageKey
	 *            the message key as a String
	 * @param arguments
	 *            the arguments to apply to the message
	 * @return a formated message
	 */
	public static String getMessage(final String messageKey,
			final Object... arguments) {

		String message = null;
		try {
			// MessageFormat applies its own quoting, so a single apostrophe in the bundle text
			// must be doubled to appear.
			message = MessageFormat.format(RESOURCE_BUNDLE
					.getString(messageKey), arguments);
		} catch (final MissingResourceException e) {
			// The marker is returned without the arguments applied.
			message = '!' + messageKey + '!';
		}
		return message;
	}
}
