package com.briviza.dtdtoolbox.xmlchecker;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A factory for creating XMLChecker objects.
 */
public final class XMLCheckerFactory {

	/**
	 * Instantiates a new XMLChecker factory.
	 */
	private XMLCheckerFactory() {
	}

	/**
	 * Gets a new XMLChecker from the application context.
	 * 
	 * @return the XMLChecker bean
	 */
	public static XMLChecker getInstance() {
		// Each call creates and loads a new application context from the classpath file and
		// returns the xmlChecker bean from it.
		final ApplicationContext context = new ClassPathXmlApplicationContext(
				FILES);
		// The cast fails at runtime if the bean named xmlChecker is of another type.
		return (XMLChecker) context.getBean("xmlChecker");
	}

	/** The Constant FILES. */
	private static final String[] FILES = new String[]{
			"application-context-xml-checker.xml"};
}
