package com.briviza.dtdtoolbox.commons.configuration;

import com.briviza.dtdtoolbox.commons.logger.DTDToolboxLogger;
import com.briviza.dtdtoolbox.commons.logger.IDTDToolboxLogger;

import java.io.File;
import java.util.Properties;

/**
 * An order given to a toolbox task, read from a command (properties) file.
 */
public class Order {

	/** The property of the input file. */
	public static final String INPUT_FILE = "input-file";

	/** The property of the input type. */
	public static final String INPUT_TYPE = "input-type";

	/** The property of the report file. */
	public static final String REPORT_FILE = "report-file";

	/** The property of the temporary order id. */
	public static final String TMP_ORDER_ID = "tmp-order-id";

	private final IDTDToolboxLogger logger = new DTDToolboxLogger();

	private String inputPath;

	private String inputType;

	private String reportFile;

	private String tmpOrderId;

	/**
	 * Load the order; a relative input path is resolved against currentDir when one is given.
	 * 
	 * @param configuration
	 *            the order properties
	 * @param currentDir
	 *            the folder of the order file, or null
	 */
	public void loadFromProperties(final Properties configuration, final File currentDir) {
		inputPath = configuration.getProperty(INPUT_FILE);
		if (inputPath != null && currentDir != null && !new File(inputPath).isAbsolute()) {
			inputPath = new File(currentDir, inputPath).getPath();
		}
		inputType = configuration.getProperty(INPUT_TYPE);
		reportFile = configuration.getProperty(REPORT_FILE);
		tmpOrderId = configuration.getProperty(TMP_ORDER_ID);
	}

	public String getInputPath() {
		return inputPath;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(final String pInputType) {
		inputType = pInputType;
	}

	public String getReportFile() {
		return reportFile;
	}

	public void setReportFile(final String pReportFile) {
		reportFile = pReportFile;
	}

	public String getTmpOrderId() {
		return tmpOrderId;
	}

	public IDTDToolboxLogger getLogger() {
		return logger;
	}
}
