package com.briviza.dtdtoolbox.commons.manual;

/**
 * The manager of a manual being checked.
 */
public interface IManualManager {
}
