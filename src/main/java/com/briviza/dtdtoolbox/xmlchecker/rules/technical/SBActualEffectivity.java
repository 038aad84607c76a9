package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.Messages;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.w3c.dom.Node;

/**
 * Rule class
 * ID : 2.2
 */
public final class SBActualEffectivity extends JavaRuleManager implements IXMLCheckerRule {

    /**
	 * list of IRuleFailContext to be returned by XmlChecker engine.
	 */ 
    private final List<IRuleFailContext> contexts = new ArrayList<IRuleFailContext>();
    
    /**
     * Manual manager object initialized by the framework.
     */
    private ManualManager manualManager;

	/**
	 * {@inheritDoc}
     * No MSN may be listed in the effact of several Du Solutions of the same Du invariant.
	 * <p>
	 * The rule applies for example on this 'du-inv' tag (note that only relevant tags have been written in the quotes bellow):
	 * </p>
	 * <pre>
	 * {@code
	 * <du-inv>
     *     <du-sol code="01-021-01/A" du-id="1001001006084"/>
     *     <du-sol code="01-021-01/B" du-id="1001001006085"/>
     *     <status>IN PRODUCT</status>
     * </du-inv>
     * }
     * </pre>
	 * <br/>
     * Start by retrieving all Du Solutions contained in the actual Du invariant.
	 * For each Du Solution, iterate over each MSN contained in effact node :
	 * <ul>
	 * <li>
	 * If a MSN is not already represented in the occurrences hash map then a
	 * new entry holding the Du Solution is recorded.</li>
	 * <li>Else, the Du Solution is added to his related value and the rule
	 * fails.</li>
	 * </ul>
	 * <br/>
	 * For every entry into the occurrences hash map, check the related value
	 * whether contains more than one occurrence, then the list of
	 * RuleFailContext will be updated.
	 */
	@Override
	public IRule.PerformStatus apply(Object iObject) {
        final Node invNode = (Node) iObject;
        final HashMap<String, ArrayList<String>> occurrences = new HashMap<String, ArrayList<String>>();

        boolean status = true;
        // The shared list is cleared at each call, so getFailContext reports only the latest
        // invariant.
        contexts.clear();

        for (int i = 0; i < invNode.getChildNodes().getLength(); i++) {

            if (invNode.getChildNodes().item(i).getNodeName().equals("du-sol")) {
                final Node duNode = invNode.getChildNodes().item(i);
                SequenceIterator iResults = null;
                String duCode = null;
                // A du-sol without a code attribute is skipped and adds no MSN.
                if ((duNode.getAttributes() != null) && (duNode.getAttributes().getNamedItem("code") != null)) { //$NON-NLS-1$
                	duCode = duNode.getAttributes().getNamedItem("code") //$NON-NLS-1$
                            .getTextContent();
                    try {
                        iResults = manualManager.execute("doc('cont:du-metadata')" //$NON-NLS-1$
										            + "/dumdata" 
										            + "[@code='" //$NON-NLS-1$
										            + duCode
										            + "']" //$NON-NLS-1$
										            + "/effect/aircraft-ranges/effact"); //$NON-NLS-1$

                        // Only the first effact of the first matching dumdata is read. No match
                        // leaves this du-sol without MSN.
                        final Item item = iResults.next();
                        if (item != null) {
                            final Object iEffactObj = Value.convert(item);
                            if (iEffactObj instanceof Node) {
                                final Node effact = (Node) iEffactObj;
                                // Children other than "all" and "aircraft-range", such as text
                                // nodes, add nothing.
                                for (int j = 0; j < effact.getChildNodes().getLength(); j++) {
                                    List<String> aircraftRangeArray = null;
                                    if (effact.getChildNodes().item(j).getNodeName().equals("all")) {
                                        aircraftRangeArray = Utils.getAllMSNInAAT(manualManager);
                                    } else if (effact.getChildNodes().item(j).getNodeName().equals("aircraft-range")
                                    		&& (effact.getChildNodes().item(j).getTextContent() != null)) {
                                        aircraftRangeArray = Utils.refactorAircraftRange(effact.getChildNodes().item(j)
                                                .getTextContent(), manualManager);
                                    }
                                    if (aircraftRangeArray != null) {
                                        for (final String msn: aircraftRangeArray) {
                                            ArrayList<String> duSols = occurrences.get(msn);
                                            if (duSols == null) {
                                                duSols = new ArrayList<String>();
                                                duSols.add(duCode);
                                                occurrences.put(msn, duSols);
                                            } else {
                                            	duSols.add(duCode);
                                            	// An MSN seen a second time fails the rule even when
                                            	// both hits come from the same du-sol, for example
                                            	// overlapping ranges in one effact or a repeated
                                            	// du-sol code.
                                            	status = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (StaticError e) {
                        // StaticError extends XPathException, so its handler must come first. Both
                        // handlers log at fatal level and set execution status -1, then the next
                        // du-sol is processed.
                        getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2", //$NON-NLS-1$
                                getID(), getName(), e.getMessage()), e);
                        getManualManager().setExecutionStatus(-1);
                    } catch (XPathException e) {
                        getManualManager().getLogger().fatal(
                                "Error while checking rule '" + getID() + " " //$NON-NLS-1$ $NON-NLS-N$ //$NON-NLS-1$
                                        + getName() + "' : " + e.getMessage()); //$NON-NLS-1$
                        getManualManager().setExecutionStatus(-1);
                    }

                }
            }
        }

        // Build the context of the failing rule
        for (final String msn: occurrences.keySet()) {
            final List<String> duSols = occurrences.get(msn);
            // Contexts are built only after every du-sol is read, in HashMap order rather than
            // document order. duSols.toString() gives text such as [01-021-01/A, 01-021-01/B].
            if (duSols.size() > 1) {
            	final RuleFailContext fail = new RuleFailContext("du-sol",
			                             "@du-sol='"+Utils.escape(duSols.toString())+"';" //$NON-NLS-1$ $NON-NLS-N$ //$NON-NLS-1$
			                             + "@msn='"+Utils.escape(msn)+"';"); //$NON-NLS-1$ $NON-NLS-N$ //$NON-NLS-1$
            	// The duplicate check relies on RuleFailContext equality.
            	if (!contexts.contains(fail)) { 
            		contexts.add(fail);
            	}
            }
        }

        return status ? IRule.PerformStatus.PASSED 
        		      : IRule.PerformStatus.FAILED;
	}

	/**
	 * {@inheritDoc}
	 * @return list of RuleFailContext objects
	 */
	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		return contexts;
	}

	/**
	 * Gets the rule identifier.
	 * @return rule id
	 */
	@Override
	public String getID() {
		return "2.2"; //$NON-NLS-1$
	}

	/**
	 * Gets the manual manager
	 * @return {@link #manualManager}
	 */
	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	/**
	 * Gets the message corresponding to this rule. This message is indeed the
	 * validation rule that will be printed in the XMLChecker report.
	 * @return String which is the rule message
	 */
	@Override
	public String getMessage() {
        return "Several DU Solutions for the same invariant have a MSN in common. " //$NON-NLS-1$
                + "MSN {msn} is listed in Actual effectivity ('effact' tag) of DU Solutions {du-sol}."; //$NON-NLS-1$
	}

	/**
	 * Gets the name of this rule.
	 * @return String which is the name of this rule
	 */
	@Override
	public String getName() {
		return "scheduled-effectivity-consistency"; //$NON-NLS-1$
	}

	/**
	 * Gets the XPath query selecting the nodes the rule applies to.
	 * @return String the rule query
	 */
	@Override
	public String getQuery() {
		return "//du-inv"; //$NON-NLS-1$
	}

	/**
	 * Gets the scope of this rule. A scope represents the root of the XML file where 
	 * the rule will be applied.    
	 * @return String the rule scope
	 */
	@Override
	public String getScope() {
		return "product";
	}

	/**
	 * Gets the rule type (rule or precondition).
	 * @return String the rule type
	 */
	@Override
	public String getType() {
		return null;
	}

	/**
	 * The IXMLCheckerRule implies a library of different rules, some of them
	 * using a so-called precondition based on input variables, when these variables
	 * are defined into the manifest.xml file.
	 * @return the list of variables that has to be in the manifest.xml file
	 */
	@Override
	public Map<String,RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Set the manual manager
	 * @param pManualManager manual manager
	 */
	@Override
	public void setManualManager(ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}
}
