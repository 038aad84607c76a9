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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rule class
 * ID : 2.8
 */
public final class PrePostDUDefinedForSameSB extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * 
	 * This class is implementing a PermutationItem entity. A PermutationItem
	 * contains two DU Solutions.
	 * PermutationItem is used in order to iterate easily over couple of DU
	 * Solutions. For example let say we have the following DU Solutions
	 * [01-020-01/A, 01-020-01/B, 100-010-02/C]. We will obtain six
	 * PermutationItem :
	 * (01-020-01/A;01-020-01/B), (01-020-01/B;01-020-01/A),
	 * (01-020-01/A;100-010-02/C), (100-010-02/C;01-020-01/A),
	 * (01-020-01/B;100-010-02/C), (100-010-02/C;01-020-01/B). PermutationItem
	 * are then easier to iterate.
	 */
	class PermutationItem {

		/**
		 * First DU Solution code.
		 */
		private final String firstValue;

		/**
		 * Second DU Solution code.
		 */
		private final String secondValue;

		/**
		 * 
		 * @param first
		 *            {@link #firstValue}
		 * @param second
		 *            {@link #secondValue}
		 */
		public PermutationItem(String first, String second) {
			super();
			this.firstValue = first;
			this.secondValue = second;
		}

		/**
		 * Get {@link #firstValue}
		 * @return {@link #firstValue}
		 */
		public String getFirstValue() {
			return firstValue;
		}

		/**
		 * Get {@link #secondValue}
		 * @return {@link #secondValue}
		 */
		public String getSecondValue() {
			return secondValue;
		}		
	}

	/**
	 * List containing RuleFailContext objects.
	 */
	private List<IRuleFailContext> failContextList;

	/**
	 * Manual manager object initialized by the framework.
	 */
	private ManualManager manualManager;	
		
	/**
	 * {@inheritDoc}
	 * <p>
	 * The rule applies for example on this 'product' tag (note that only relevant tags have been written in the quotes bellow):
	 * </p>
	 * <pre>
	 * {@code
	 * <product>
	 * 	<du-metadatas>
	 * 		<dumdata code="01-020-01/A" version="001" format-version="1.0.2.3">
	 * 			<effect>
	 * 				<aircraft-ranges>
	 * 					<effact>
	 * 						<aircraft-range>ALL</aircraft-range>
	 * 					</effact>
	 * 				</aircraft-ranges>
	 * 			</effect>
	 * 		</dumdata>
	 * 		<dumdata code="100-010-02/C" version="001" format-version="1.0.2.3">
	 * 			<effect>
	 * 				<aircraft-ranges>
	 * 					<effsch onemodel="ALL">
	 * 						<aircraft-range>002-009</aircraft-range>
	 * 					</effsch>
	 * 				</aircraft-ranges>
	 * 				<post-dual-appli>
	 * 					<dual-appli sb-code="30-21-30-200-02-01" crit-id="21110000010180">
	 * 						<pre-crit/>
	 * 						<post-crit-es compability-id="21110000010500">
	 * 							<crit-sch/>
	 * 						</post-crit-es>
	 * 					</dual-appli>
	 * 				</post-dual-appli>
	 * 			</effect>
	 * 		</dumdata>
	 * 	</du-metadatas>
	 * 	<du-list>
	 * 		<du-inv>
	 * 			<du-sol code="01-020-01/A" du-id="01020001077452" />
	 *			<du-sol code="100-010-02/C" du-id="10001002067458" />
	 * 			<status>OPITEM</status>
	 * 		</du-inv>
	 * 	</du-list>
	 *  </product>
	 * }
	 * </pre>
	 */
	@Override
	public IRule.PerformStatus apply(Object iObject) {
		// Each call starts with a fresh fail list, so getFailContext reports only the failures of
		// the latest apply.
		boolean status = true;
		failContextList = new ArrayList<IRuleFailContext>();
		Node product = (Node) iObject;
		//Retrieve the list of du-inv element under product node
		NodeList duInvElements = product.getOwnerDocument().getElementsByTagName("du-inv");
		if (duInvElements != null && duInvElements.getLength() != 0) {
			for (int i = 0; i < duInvElements.getLength(); i++) {
				Node currentInvariant = duInvElements.item(i);
				NodeList childElements = currentInvariant.getChildNodes();
				List<String> duSolCode = new ArrayList<String>();
				//Retrieve du-sols and their code attribute under du-inv
				for(int j = 0; j < childElements.getLength(); j++) {
					Node currentElement = childElements.item(j);
					if(currentElement.getNodeName().equals("du-sol")){
						// Every du-sol child is expected to carry a code attribute. Codes keep
						// document order, and duplicates are kept.
						duSolCode.add(currentElement.getAttributes().getNamedItem("code").getTextContent());
					}
				}
				// A pair needs two codes, so an invariant with a single du-sol is never checked.
				if(duSolCode.size() > 1) {
					//Creates an object representing a couple of du-sol
					List<PermutationItem> permutList = buildPermutationList(duSolCode);
					// Both orders of each pair are checked because the test is not symmetric: it
					// compares the effact of the first code with the effsch of the second. Three
					// distinct codes give six pairs.
					Iterator<PermutationItem> iterPermut = permutList.iterator();
					while(iterPermut.hasNext()) {
						PermutationItem permutItem = iterPermut.next();
						SequenceIterator firstResults = null;
						SequenceIterator secondResults = null;
						try {
							//Use XPath to get the first dumdata node based on the code attribute of the dumdata
							firstResults = manualManager.execute("doc('cont:du-metadata')/dumdata[@code='"+permutItem.firstValue+"']");
							//Use XPath to get the second dumdata node based on the code attribute of the dumdata
							secondResults = manualManager.execute("doc('cont:du-metadata')/dumdata[@code='"+permutItem.secondValue+"']");
							if(firstResults != null && secondResults != null) {
								Item firstItem = firstResults.next();
								Item secondItem = secondResults.next();
								// Only the first dumdata matched by each code is used. If either
								// code has no dumdata, this pair is skipped without failing and
								// the next pair is checked.
								if(firstItem == null || secondItem == null) {
									continue;
								}
								Object firstObj = Value.convert(firstItem); 
								Object secondObj = Value.convert(secondItem);
								// A result that does not convert to a DOM node skips the pair
								// without failing.
								if(firstObj instanceof Node && secondObj instanceof Node) {
									Node firstDuMdataNode = (Node) firstObj;
									Node secondDuMdataNode = (Node) secondObj;										
									// Both helpers read every effact or effsch of the document
									// that owns the dumdata node, not only those inside this
									// dumdata.
									List<String> effactMsnFirst = getMSNFromEffact(firstDuMdataNode);
									List<String> effschMsnSecond = getMSNFromEffsch(secondDuMdataNode);
									if(effactMsnFirst.size() != 0) {
										Iterator<String> iterMsnFirst = effactMsnFirst.iterator();
										while(iterMsnFirst.hasNext()) {
											String msnFirst = iterMsnFirst.next();
											//Check that there is MSN in common between first and second du-sol
											if(effschMsnSecond.contains(msnFirst)) {
												// The pre SB crit-ids do not depend on the MSN, so
												// they are read again for each shared MSN.
												List<String> dualAppliWithPreCritList = getDualAppliWithPreCrit(firstDuMdataNode);
												Iterator<String> iterSB = dualAppliWithPreCritList.iterator();
												while(iterSB.hasNext()) {
													String critId = iterSB.next();
													List<String> dualAppliWithCritSchList = getDualAppliWithCritSch(secondDuMdataNode);
													// Every pre SB crit-id missing from the crit-sch
													// crit-ids fails. An empty crit-sch list therefore
													// fails them all.
													if(!dualAppliWithCritSchList.contains(critId) || dualAppliWithCritSchList.size() == 0) {
														//Invalid state
														recordNewContextElement(msnFirst,permutItem.firstValue,critId,permutItem.secondValue);
														// One fail context is recorded per shared MSN and
														// missing crit-id. The loops go on so that every
														// such failure is collected.
														status = false;
													}
												}
											}
										}
									} else {
										// An empty effact MSN list for the first code ends the
										// whole rule with IGNORED. The remaining pairs and
										// invariants are dropped, and so is any failure already
										// recorded.
										return IRule.PerformStatus.IGNORED;
									}
								}
							}
						} catch (XPathException e) {
							// An XPath error is logged and sets execution status -1. The pair then
							// neither passes nor fails, and the next pair is still checked.
							getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2",getID(),getName(),e.getMessage()),e);
							getManualManager().setExecutionStatus(-1);
						}
					}
				}	
			}
			// FAILED if any pair of any invariant recorded a failure.
			return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
		} else {
			// No du-inv in the document means nothing to check.
			return IRule.PerformStatus.PASSED;
		}
	}

	/**
	 * Construction of a list representing every possible ordered couple of
	 * distinct DU Solutions.
	 * 
	 * @param duSol
	 *            list of DU Solutions
	 * @return list of PermutationItem
	 */
	private List<PermutationItem> buildPermutationList(List<String> duSol) {
		// Codes are compared by text, so a code is never paired with itself, while a duplicated
		// code gives repeated pairs. Example: [A, A, B] gives (A;B), (A;B), (B;A), (B;A).
		List<PermutationItem> permutList = new ArrayList<PermutationItem>();
		List<String> maListeCloned = new ArrayList<String>();
		maListeCloned.addAll(duSol);
		// Double iteration over duSol list in order to record every
		// permutation of two different elements
		Iterator<String> iterMaListe = duSol.iterator();
		while (iterMaListe.hasNext()) {
			String firstValue = iterMaListe.next();
			Iterator<String> iterMaListeCloned = maListeCloned.iterator();
			while (iterMaListeCloned.hasNext()) {
				String secondValue = iterMaListeCloned.next();
				if (!firstValue.equals(secondValue)) {
					PermutationItem permutItem = new PermutationItem(firstValue, secondValue);
					permutList.add(permutItem);
				}
			}
		}

		return permutList;
	}

	/**
	 * Get the crit-id of every dual-appli holding a "post scheduled SB"
	 * (crit-sch), searched in the document owning the given node.
	 * 
	 * @param secondDuMdataNode
	 *            dumdata node
	 * @return post scheduled SB list
	 */
	private List<String> getDualAppliWithCritSch(Node secondDuMdataNode) {
		List<String> critIdList = new ArrayList<String>();
		// Every dual-appli of the document holding a crit-sch must carry a crit-id attribute.
		NodeList dualAppliElements = secondDuMdataNode.getOwnerDocument().getElementsByTagName("dual-appli");
		for (int i = 0; i < dualAppliElements.getLength(); i++) {
			Node currNode = dualAppliElements.item(i);
			if (isDualAppliContainsCritSch(currNode)) {
				critIdList.add(currNode.getAttributes().getNamedItem("crit-id").getTextContent());
			}
		}
		return critIdList;
	}

	/**
	 * Get the crit-id of every dual-appli holding a "pre SB" (pre-crit),
	 * searched in the document owning the given node.
	 * 
	 * @param firstDuMdataNode
	 *            dumdata node
	 * @return pre SB list
	 */
	private List<String> getDualAppliWithPreCrit(Node firstDuMdataNode) {
		List<String> critIdList = new ArrayList<String>();
		// Every dual-appli of the document holding a pre-crit must carry a crit-id attribute.
		NodeList dualAppliElements = firstDuMdataNode.getOwnerDocument().getElementsByTagName("dual-appli");
		for (int i = 0; i < dualAppliElements.getLength(); i++) {
			Node currNode = dualAppliElements.item(i);
			if (isDualAppliContainsPreCrit(currNode)) {
				critIdList.add(currNode.getAttributes().getNamedItem("crit-id").getTextContent());
			}
		}
		return critIdList;
	}

	/**
	 * Gets the fail context {@link #failContextList}.
	 * @return list of RuleFailContext objects
	 */
	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		return failContextList;
	}

	/**
	 * Gets the rule identifier.
	 * @return rule id
	 */
	@Override
	public String getID() {
		return "2.8";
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
	 * 
	 * @return String which is the rule message
	 */
	@Override
	public String getMessage() {
		// Characters 8220 and 8221 are the Unicode left and right double quotation marks. The
		// placeholders match the keys written by recordNewContextElement.
		return "For a given invariant, the MSN {msn} can appear in both the tag "+(char)8220+"effact"+(char)8221+" of the DU solution {du-sol} and in the tag "+(char)8220+"effsch"+(char)8221+" of the DU solution {other-du-sol} only if each pre SB {crit-id} appearing in {du-sol} also appears in {other-du-sol} in the shape of a post scheduled SB.";
	}

	/**
	 * Get a list of MSN based on 'effact' nodes of the document owning the
	 * given node.
	 * 
	 * @param dumdataNode
	 *            dumdata node
	 * @return list of MSN
	 */
	private List<String> getMSNFromEffact(Node dumdataNode) {
		List<String> msnList = new ArrayList<String>();
		NodeList effactElements = dumdataNode.getOwnerDocument().getElementsByTagName("effact");
		for (int i = 0; i < effactElements.getLength(); i++) {
			Node currNode = effactElements.item(i);
			msnList.addAll(getMSNFromElement(currNode));
		}
		return msnList;
	}

	/**
	 * Get a list of MSN based on 'effsch' nodes of the document owning the
	 * given node.
	 * 
	 * @param dumdataNode
	 *            dumdata node
	 * @return list of MSN
	 */
	private List<String> getMSNFromEffsch(Node dumdataNode) {
		List<String> msnList = new ArrayList<String>();
		NodeList effschElements = dumdataNode.getOwnerDocument().getElementsByTagName("effsch");
		for (int i = 0; i < effschElements.getLength(); i++) {
			Node currNode = effschElements.item(i);
			msnList.addAll(getMSNFromElement(currNode));
		}
		return msnList;
	}

	/**
	 * Get list of every MSN associated to a specific node.
	 * 
	 * @param effectivityNode
	 *            effectivity node
	 * @return list of MSN
	 */
	private List<String> getMSNFromElement(Node effectivityNode) {
		List<String> msnList = new ArrayList<String>();
		try {
			// Only the first child is examined. "all" expands to every MSN given by
			// Utils.getAllMSNInAAT, and "aircraft-range" expands to the MSN of its range text. A
			// whitespace text node placed first, if the parser keeps it, yields no MSN.
			if (effectivityNode.hasChildNodes() && effectivityNode.getFirstChild().getNodeName().equals("all")) {
				msnList.addAll(Utils.getAllMSNInAAT(getManualManager()));
			} else if (effectivityNode.hasChildNodes() && effectivityNode.getFirstChild().getNodeName().equals("aircraft-range")) {
				String aircraftRange = effectivityNode.getFirstChild().getTextContent();
				msnList.addAll(Utils.refactorAircraftRangeIntoList(aircraftRange,manualManager));
			}
		} catch (XPathException e) {
			// The error is logged and sets execution status -1, and an empty list is returned. When
			// every effact list comes back empty this way, apply ends with IGNORED.
			getManualManager().getLogger().fatal(
					"Error while checking rule '" + getID() + " " + getName() + "' : " + e.getMessage(), e);
			getManualManager().setExecutionStatus(-1);
		}
		return msnList;
	}

	/**
	 * Gets the name of this rule.
	 * @return String which is the name of this rule
	 */
	@Override
	public String getName() {
		return "pre-post-du-defined-for-same-sb";
	}

	/**
	 * Gets the XPath query selecting the nodes the rule applies to.
	 * @return String the rule query
	 */
	@Override
	public String getQuery() {
		return "/product";
	}
	
	/**
	 * Gets the scope of this rule. A scope represents the root of the XML file
	 * where the rule will be applied.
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
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Check if dual-appli node contains a post-crit-es child holding a crit-sch child.
	 * 
	 * @param dualAppliNode node
	 * @return true if dual-appli contains crit-sch
	 */
	private boolean isDualAppliContainsCritSch(Node dualAppliNode) {
		// True when any post-crit-es child holds a crit-sch child. A crit-sch found elsewhere in
		// the dual-appli is not counted.
		boolean isContains = false;
		NodeList childElements = dualAppliNode.getChildNodes();
		for(int i = 0; i < childElements.getLength(); i++) {
			Node childNode = childElements.item(i);
			if(childNode.getNodeName().equals("post-crit-es")) {
				NodeList child2Elements = childNode.getChildNodes();
				for(int j = 0; j < child2Elements.getLength(); j++) {
					Node child2Node = child2Elements.item(j);
					if(child2Node.getNodeName().equals("crit-sch")) {
						isContains = true;
					}
				}
			}
		}
		return isContains;
	}	

	/**
	 * Check if dual-appli node contains pre-crit child.
	 * 
	 * @param dualAppliNode node
	 * @return true if dual-appli node contains pre-crit child
	 */
	private boolean isDualAppliContainsPreCrit(Node dualAppliNode) {
		// Only direct pre-crit children count.
		boolean isContains = false;
		NodeList childElements = dualAppliNode.getChildNodes();
		for(int i = 0; i < childElements.getLength(); i++) {
			Node childNode = childElements.item(i);
			if(childNode.getNodeName().equals("pre-crit")) {
				isContains = true;
			}
		}
		return isContains;
	}

	/**
	 * Adds a new RuleFailContext object to the failContextList list.
	 * 
	 * @param msn
	 *            invalid msn value
	 * @param duSol
	 *            Du Solution code containing an invalid MSN
	 * @param critId
	 *            dual-appli crit-id
	 * @param otherDuSol
	 *            second du-sol code associated with msn
	 */
	private void recordNewContextElement(String msn, String duSol, String critId, String otherDuSol) {
		// Each value is escaped before it is placed inside its single-quoted attribute.
		String context = "@msn='"+Utils.escape(msn)+"';@du-sol='"+Utils.escape(duSol)+"';@crit-id='"+Utils.escape(critId)+"';@other-du-sol='"+Utils.escape(otherDuSol)+"'";
		failContextList.add(new RuleFailContext("dual-appli", context));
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
