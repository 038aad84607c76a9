package com.briviza.dtdtoolbox.commons.manual;

import java.util.Map;

/**
 * The manager of a manual being checked.
 */
public interface IManualManager {

	/**
	 * @return the fields computed from the manual's start file (product-file,
	 *         product-metadata-file, ...), by name
	 */
	Map<String, String> getComputedFields();
}
