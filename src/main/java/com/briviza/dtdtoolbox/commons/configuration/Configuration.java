package com.briviza.dtdtoolbox.commons.configuration;

/**
 * The configuration of the toolbox.
 */
public final class Configuration {

	/** The system property that names the toolbox home folder. */
	public static final String HOME_PROPERTY = "dtdtoolbox.home";

	private static final Configuration INSTANCE = new Configuration();

	private Configuration() {
	}

	/**
	 * @return the configuration
	 */
	public static Configuration getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the toolbox home folder: the system property dtdtoolbox.home, else the current folder
	 */
	public String getDTDToolboxHome() {
		return System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"));
	}
}
