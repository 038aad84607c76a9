package com.briviza.dtdtoolbox.xmlchecker.rules;

import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;

import java.util.Map;

/**
 * Class IXMLCheckerRule
 *
 */
public interface IXMLCheckerRule extends IRule{

	/** ERROR */
	String ERROR = "error";

	/** WARNING */
	String WARNING = "warning";



	/**
	 * @return manualManager
	 */
	public ManualManager getManualManager();


	/**
	 * @return scope
	 */
	public String getScope();

	/**
	 * @return variables 
	 */
	public Map<String, RuleVariable> getVariables();

	/** Initialise le Manual Manager */
	public void setManualManager(ManualManager manualManager);
}
