/*
 * Checks that each hl-ref under a rev under rev-marks points at an existing highlight. It reads
 * the ref attribute, climbs three levels to the element holding rev-marks, and searches each
 * highlights child there for a highlight whose hl-id equals the ref. apply stores an unmatched ref
 * in missingRef, and getFailContext builds its single context from that field, so it reports the
 * ref from the latest failing apply call. The class is abstract and defines no ID, message, name
 * or scope itself.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Rule to check revisions.
 * 
 */
public abstract class HighlightReference extends JavaRuleManager implements
		IXMLCheckerRule {

	@Override
	public final IRule.PerformStatus apply(Object iObject) {
		
		boolean status = true;
		Node highlightRefNode = (Node) iObject;
		if (highlightRefNode.getAttributes().getNamedItem("ref").getTextContent() != null) {
			String highlightRef = highlightRefNode.getAttributes().getNamedItem("ref").getTextContent();
			if (highlightRef != null) {
				// The hl-ref's parent is rev, then rev-marks, then the container whose highlights
				// children are searched; this path follows the shape the query selects.
				Node xRevision = highlightRefNode.getParentNode().getParentNode().getParentNode();			

				// Each highlights group is checked on its own, so the ref must appear in every
				// group present. If there is no highlights child at all, nothing is checked and
				// the rule passes.
				for (int i=0; i < xRevision.getChildNodes().getLength(); i++){
					if (xRevision.getChildNodes().item(i).getNodeName().equals( "highlights")){
						Node highlights = xRevision.getChildNodes().item(i);
						
						boolean found = false;
						for (int j=0; j < highlights.getChildNodes().getLength(); j++){
							if (highlights.getChildNodes().item(j).getNodeName().equals("highlight")){
								Node highlight = highlights.getChildNodes().item(j);
								//if hl is referenced by revision
								if (highlight.getAttributes().getNamedItem("hl-id") != null && highlight.getAttributes().getNamedItem("hl-id").getTextContent().equals(highlightRef)){
									found = true;
									break;
								}
							}
						}	
						if (!found) {
							// missingRef is written only on failure and never cleared, so after a
							// pass it still holds the ref from an earlier failure.
							missingRef = highlightRef;
							status = false;
						}
					}										
				}
			} 
		}
		return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}

	/**
	 * @see IRuleManager#getFailContext(Object)
	 */
	@Override
	public final List<IRuleFailContext> getFailContext(Object iObject) {
		return traceNode();
	}

	/**
	 * @see IRuleManager#getManualManager()
	 */
	@Override
	public final ManualManager getManualManager() {
		return manualManager;
	}

	/**
	 * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getQuery()
	 */
	@Override
	public final String getQuery() {
		return "//rev-marks/rev/hl-ref";
	}

	@Override
	public final String getType() {
		return null;
	}

	/**
	 * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getVariables()
	 */
	@Override
	public final Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Method used by the rules engine. Please <b>_DO_NOT</b> call this method.
	 * 
	 * @param pManualManager
	 *            Manual manager
	 */
	@Override
	public final void setManualManager(ManualManager pManualManager) {
		manualManager = pManualManager;
	}

	private String missingRef = null;

	private ManualManager manualManager;

	/**
	 * Creates a Fail context from the missing highlight reference.
	 * 
	 * @return IRuleFailContext
	 */
	private List<IRuleFailContext> traceNode() {
		// A single context, for example @hl-ref='H7' for ref H7, read by {hl-ref} in the messages.
		String result = "@hl-ref='" + Utils.escape(missingRef) + "'";
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		list.add(new RuleFailContext("hl-ref", result));
		return list;
	}

}
