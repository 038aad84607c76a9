package com.briviza.dtdtoolbox.xmlchecker.utils;

import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Validates XML files against their DTD; the errors are recorded by XMLErrorHandler and
 * XMLEntityResolver in the manager's parsing rule checks.
 */
public final class XMLValidator {

	/** The manual manager. */
	private final ManualManager manager;

	/** The result of the last validation. */
	private boolean result;

	/**
	 * @param pManager
	 *            the manual manager
	 */
	public XMLValidator(final ManualManager pManager) {
		this.manager = pManager;
	}

	/**
	 * Validate a file against the DTD that its DOCTYPE names.
	 * 
	 * @param file
	 *            the XML file
	 * @return true when the file is valid
	 */
	public boolean validate(final File file) {
		result = true;
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(true);
			final XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setEntityResolver(new XMLEntityResolver(this, file));
			reader.setErrorHandler(new XMLErrorHandler(this, file));
			reader.parse(new InputSource(file.toURI().toString()));
		} catch (final Exception e) {
			// A fatal error is recorded by the error handler, a missing DTD by the entity resolver
			manager.getLogger().trace("Unable to validate '" + file.getName() + "' : " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * @return the manual manager
	 */
	public ManualManager getManager() {
		return manager;
	}

	/**
	 * @param pResult
	 *            the result of the validation
	 */
	public void setResult(final boolean pResult) {
		this.result = pResult;
	}
}
