/*
 * Checks each du-inv element. For every du-sol child, each MSN listed under
 * pre-crit/aircraft-range must appear under crit-sch/aircraft-range for every other du-sol; the
 * pre-crit MSNs come from the metadata file that the du-sol's single sol-mdata-ref points to, and
 * the crit-sch MSNs from the file of each other du-sol. apply loops over ordered pairs of
 * solutions. getMsnList builds a doc() XPath query from the href, and buildListText runs it
 * through the manual manager and expands the ranges. Two instance lists carry state between these
 * calls: critList, filled in step with the pre-crit MSNs, and listToLog, which apply fills and
 * getFailContext reads later.
 */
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
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 	For each DU solution of the DU invariant, verify that every MSN of its SB Pre
 *	effectivities (pre-crit tags of the referenced metadata file) shows up in the SB Post
 *	scheduled effectivities (crit-sch tags) of the other DU solutions. Otherwise an error is reported.
 */
public final class PostDuDefined extends JavaRuleManager implements IXMLCheckerRule{
	
	/**
	 * One report row: the failing du-sol's element name, its code attribute when present, the
	 * missing MSN, and the crit-id found above the pre-crit range that listed it.
	 */
	class Tuple{
		private String msn;
		private String name;
		private String code;
		private String crit;
		
		public String getCode() {
			return code;
		}

		public String getCrit() {
			return crit;
		}

		public String getMsn() {
			return msn;
		}

		public String getName() {
			return name;
		}

		public void setCode(String aCode) {
			code=aCode;
		}

		public void setCrit(String aCrit) {
			crit=aCrit;
		}

		public void setMsn(String aMsn) {
			msn=aMsn;
		}
		
		public void setName(String aName) {
			name=aName;
		}
	}
	
	/**
	 * Holds the crit-id for each pre-crit MSN in the order buildListText adds them, so index k
	 * here matches index k of the list returned with firstList true; calls with firstList false
	 * never append.
	 */
	private final List<String> critList = new ArrayList<String>();
	/**
	 * Filled by apply and read by getFailContext; whether it is empty decides PASSED or FAILED.
	 */
	private final List<Tuple> listToLog = new ArrayList<Tuple>();
	private ManualManager manualManager;
	

	/***********************/
	/** Java implementation
	 */
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		
		try {
			final Node node = (Node) iObject;
			final List<Node> children = Utils.getChildrenByName("du-sol", node);
			// Cleared on each call so that only the current du-inv's misses are reported.
			listToLog.clear();
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
			    	// Reset before building solution i's pre-crit list; the crit-sch lookups for
			    	// the other solutions leave it untouched, so critList.get(k) below sees only
			    	// this solution's entries.
			    	critList.clear();
					final List<String> msnList = getMsnList(children.get(i), "pre-crit", true);
					if (msnList != null && msnList.size() > 0) {
						for (int j = 0; j < children.size(); j++) {
							if (i != j) {
								// Rebuilt for every i. A null result, such as for a du-sol without
								// exactly one sol-mdata-ref, counts as containing no MSN, so every
								// pre-crit MSN of i is logged against it.
								final List<String> otherMsnList = getMsnList(children.get(j), "crit-sch", false);
								for (int k = 0; k < msnList.size(); k++) {
									final String msn = msnList.get(k);
									// A miss is logged once per other solution: with three du-sol
									// children and MSN 12 absent from both others, two tuples are
									// added for that MSN.
									if (otherMsnList == null || !otherMsnList.contains(msn)) {
										Node nodeToLog = children.get(i);
										if(nodeToLog!=null){
											final Tuple tabRes = new Tuple();
											tabRes.setName(nodeToLog.getNodeName());
											tabRes.setMsn(msn);
											if ((nodeToLog!=null) && (nodeToLog.getAttributes()!=null) && (nodeToLog.getAttributes().getNamedItem("code") != null)){
												tabRes.setCode(children.get(i).getAttributes().getNamedItem("code").getNodeValue());										}
											// k indexes both lists because critList was filled
											// alongside msnList.
											tabRes.setCrit(critList.get(k));
											
											listToLog.add(tabRes);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			// Any exception above is logged as fatal and sets the manager's execution status to
			// -1; tuples gathered before it still decide the result below.
			getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2", getID(), getName(), e.getMessage()), e);
			getManualManager().setExecutionStatus(-1);
		}
		if((listToLog!=null) && (listToLog.size()>0))
			return IRule.PerformStatus.FAILED;
		else
			return IRule.PerformStatus.PASSED;
	}

	public List<String> buildListText(String query,boolean firstList) throws XPathException {
		// Collects MSN strings from every node item the query returns; non-node items are skipped,
		// and a null iterator gives an empty list.
		final SequenceIterator iResults = manualManager.execute(query);
		final List<String> result = new ArrayList<String>();
		
		if (iResults != null) {
			for (Item iItem = iResults.next(); iItem != null; iItem = iResults.next()) {
				final Object iObject = Value.convert(iItem);

				// Check type
				if (iObject instanceof Node) {
					final Node iNode = (Node) iObject;
				
					final String msnList = Utils.getText(iNode);
					String crit = "";
					if (firstList) {
						// Only for pre-crit queries: the crit-id is read from the grandparent of
						// the matched aircraft-range node, and stays empty when that attribute is
						// missing.
						Node parent = iNode.getParentNode();
						if (parent != null) {
							Node gParent = parent.getParentNode();
							if (gParent.getNodeName() != null) {
								NamedNodeMap attr = gParent.getAttributes();
								if (attr != null) {
									if (attr.getNamedItem("crit-id") != null) {
										crit = attr.getNamedItem("crit-id").getNodeValue();
									}
								}
							}
						}
					}

					if(msnList!=null) {
					
						// Utils.refactorAircraftRange turns the range text into separate MSN
						// strings; null or empty entries are dropped and the rest are trimmed.
						final List<String> aMsn = Utils.refactorAircraftRange(msnList, manualManager);
						if(aMsn!=null) {
						
							for (final String msnToAdd : aMsn) {
								if ((msnToAdd != null) && !msnToAdd.equals("")) {
									result.add(msnToAdd.trim());
									if (firstList) {
										// One crit entry per kept MSN, so a range yielding three
										// MSNs under crit-id X adds X to critList three times.
										critList.add(crit);
									}	
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
	
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		if (listToLog != null) {
			for (final Tuple tab : listToLog) {
				// Each tuple becomes one context named after the du-sol element, with traceNode
				// supplying its text.
				list.add(new RuleFailContext(tab.name,traceNode(tab)));
			}
		}
		return list;
	}

	@Override
	public String getID() {
		return "2.9";
	}

	
	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public String getMessage() {
		return "The DU solution {du-sol} has the MSN {msn} in the SB ({crit-id}) Pre effectivities list which is not contained in the list of its SB Post scheduled effectivities of any DU Solution of the same DU Invariant. The missing MSN can be found in tag 'crit-sch/aircraft-range' and the scheduled effectivities in the tag 'pre-crit/aircraft-range' of all the DU Solutions of this DU Invariant.";
	}

	/**
	 * Builds doc('<href>')//<query>/aircraft-range from the single sol-mdata-ref child; having no
	 * such child or several of them, or a missing href, makes it return null.
	 */
	private List<String> getMsnList(final Node node, final String query, final boolean firstList) throws XPathException {
		List<String> msnList = null;

		List<Node> childMData = Utils.getChildrenByName("sol-mdata-ref", node);
		if ((childMData != null) && (childMData.size() == 1)) {
			for (final Node child : childMData) {
				final NamedNodeMap attr = child.getAttributes();
				if (attr != null) {
					final Node hrefAttr = attr.getNamedItem("href");
					if (hrefAttr != null) {
						final String fileName = hrefAttr.getNodeValue();
						if(fileName != null) { 
							// The href goes inside an apostrophe-quoted literal, so it is escaped
							// first, e.g. o'neil.xml becomes o''neil.xml.
							msnList = buildListText("doc('" + quoteLiteral(fileName) + "')" + "//" + query + "/" + "aircraft-range",firstList);
						}
					}
				}
			}
		}
		return msnList;
	}

	private static String quoteLiteral(final String value) {
		// inside an apostrophe-delimited string literal, an apostrophe is written twice
		return value.replace("'", "''");
	}

	@Override
	public String getName() {
		return "Post Du Defined";
	}

	@Override
	public String getQuery() {
		// Each matched du-inv is passed to apply as one rule object.
		return "//du-inv";
	}

	@Override
	public String getScope() {
		return "product";
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	@Override
	public void setManualManager(final ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}
	
	private String traceNode(Tuple tab) {
		String result="";

			result += "@msn='" + Utils.escape(tab.getMsn()) + "';";
			if(tab.getCode()!=null)
				result+= "@du-sol='" + Utils.escape(tab.getCode()) + "';";
			result+="@crit-id='" + Utils.escape(tab.getCrit()) + "';";
			return result;
	}
	
}
