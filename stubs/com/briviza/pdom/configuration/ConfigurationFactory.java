/*
 * Stand-in for the XML repository library (not available here): makes repository settings.
 */
package com.briviza.pdom.configuration;

public final class ConfigurationFactory {

	private ConfigurationFactory() {
	}

	public static GenerationConfiguration createGenerationConfiguration() {
		return new GenerationConfiguration();
	}
}
