/*
 * Checks each rev element that has a chg attribute and hl-ref children. It collects the ref
 * values, finds the highlight elements with a matching hl-id under the highlights children of the
 * rev's grandparent, and fails when such a highlight has an automatic child holding an hl-effect
 * element while chg lacks the letter E. apply clears the badRevisions list and fills it through
 * performCheck; getFailContext later turns that list into report contexts, so it reads whatever
 * the latest apply call on this instance left behind. The class is abstract and defines no ID,
 * message, name or scope itself.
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

public abstract class EffectivityHighlightAndRevision extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Record of one failing pairing: the hl-id of the effectivity highlight, the rev's chg value,
	 * and the rev's path attribute, or an empty string when the rev has no path.
	 */
	class BadRevision{
		private String id;
		private String chg;
		private String path;
		public String getChg() {
			return chg;
		}
		public String getId() {
			return id;
		}
		public String getPath() {
			return path;
		}
		
		public void setChg(String aChg) {
			this.chg = aChg;
		}
		public void setId(String anId) {
			this.id = anId;
		}
		public void setPath(String aPath) {
			this.path = aPath;
		}
	}
	
	/**
	 * Null until the first failure within an apply call. apply sets it back to null at its start,
	 * so entries never carry over from one checked rev node to the next.
	 */
	private List<BadRevision> badRevisions = null;
	
	@Override
	public final IRule.PerformStatus apply(Object iObject) {
		boolean status = true;
		badRevisions =null;
		Node rev = (Node) iObject;
		if (rev.getAttributes().getNamedItem("chg").getTextContent() != null) {
			String revChg = rev.getAttributes().getNamedItem("chg").getTextContent();

			//find all highlight-ref which describes the current revision 
			ArrayList<String> wantedHighlightRef = new ArrayList<String>();
			// Only direct children named hl-ref count; hl-ref elements nested deeper are not
			// collected.
			for (int i=0; i < rev.getChildNodes().getLength(); i++){
				if (rev.getChildNodes().item(i).getNodeName().equals( "hl-ref")){
					wantedHighlightRef.add(rev.getChildNodes().item(i).getAttributes().getNamedItem("ref").getTextContent());					
				}
			}
			
			if (wantedHighlightRef.size() != 0){ //if no highlight-ref, pass :)
				//find all highlight from revision
				Node xRevision = rev.getParentNode().getParentNode();			

				// The query matches a rev under rev-marks under content-revisions, so the
				// grandparent reached above is the content-revisions element. Every highlights
				// child of it is searched, not just the first.
				for (int i=0; i < xRevision.getChildNodes().getLength(); i++){
					if (xRevision.getChildNodes().item(i).getNodeName().equals( "highlights")){
						Node highlights = xRevision.getChildNodes().item(i);
						
						for (int j=0; j < highlights.getChildNodes().getLength(); j++){
							// A highlight counts only if its hl-id is one of the collected refs;
							// highlights without an hl-id are skipped. status is passed through
							// performCheck, so one failure keeps the whole result FAILED.
							if (highlights.getChildNodes().item(j).getNodeName().equals("highlight")){
								Node highlight = highlights.getChildNodes().item(j);
								//if hl is referenced by revision
								if (highlight.getAttributes().getNamedItem("hl-id") != null && wantedHighlightRef.contains(highlight.getAttributes().getNamedItem("hl-id").getTextContent()) ){
									//if highlights is an effectivity highlight
									status = performCheck( highlight,  revChg,  rev,  status);
								}
							}
						}	
					}										
				}
			}
		}
		// Example: a rev with chg M and an hl-ref with ref H1, plus a highlight with hl-id H1 that
		// contains automatic/hl-effect, gives FAILED. With chg ER the E is present and the rev
		// passes.
		return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}

	/**
	 * @see IRuleManager#getFailContext(Object)
	 */
	@Override
	public final List<IRuleFailContext> getFailContext(Object iObject) {
		// The argument is ignored; the contexts come from badRevisions as the latest apply left
		// it.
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
		// Selects only revs that carry both a chg attribute and at least one hl-ref child, which
		// apply relies on when it reads chg.
		return "//content-revisions/rev-marks/rev[attribute::chg and child::hl-ref]";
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
	 * Returns false once any hl-effect is found under an automatic child of the highlight while
	 * revChg lacks an uppercase E; otherwise it returns the incoming status unchanged. Each such
	 * hl-effect adds its own BadRevision, so a highlight with two hl-effect elements yields two
	 * identical entries.
	 */
	private boolean performCheck(Node highlight, String revChg, Node rev, boolean status) {
		boolean res = status;
		for (int k=0; k < highlight.getChildNodes().getLength(); k++){
			if (highlight.getChildNodes().item(k).getNodeName().equals( "automatic")){
				Node automatic = highlight.getChildNodes().item(k);
				for (int l = 0; l < automatic.getChildNodes().getLength(); l++){
					if (automatic.getChildNodes().item(l).getNodeName().equals("hl-effect")){
						// This is a plain case-sensitive substring test: ER, E or any value
						// containing E passes, while M or a lowercase e fails.
						if (!revChg.contains("E")){
							// The list is created lazily on the first failure.
							if (badRevisions == null)
								badRevisions = new ArrayList<BadRevision>();
							BadRevision badRev = new BadRevision();
							badRev.setId(highlight.getAttributes().getNamedItem("hl-id").getTextContent());
							badRev.setChg(revChg);
							if (rev.getAttributes().getNamedItem("path") != null){
								 badRev.setPath(rev.getAttributes().getNamedItem("path").getTextContent());
							} else badRev.setPath("");
							badRevisions.add(badRev); 
							res = false;
						}
					}
				}
			}
		}
		return res;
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
	
		/**
		 * Creates a Fail context from the collected bad revisions.
		 * 
		 * @return IRuleFailContext
		 */
		private List<IRuleFailContext> traceNode() {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		for (final BadRevision rev : badRevisions){
				String hl = rev.getId();
				String chg = rev.getChg();
				String path = rev.getPath();
				// Each entry becomes one context in the form @hl-id='…';@chg='…';@path='…', with
				// every value passed through Utils.escape.
				String result = "@hl-id='" + Utils.escape(hl) + "';@chg='" + Utils.escape(chg)+ "';@path='" + Utils.escape(path)+ "'";
				list.add(new RuleFailContext("rev", result));
		}
		return list;
		}

	/**
	 * Set by the rules engine through setManualManager; getManualManager only returns it.
	 */
	private ManualManager manualManager;

}
