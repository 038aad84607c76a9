/*
 * Checks each rev element chosen by the query. When the rev's hl-ref children point, by hl-id, to
 * a highlight that has an automatic/hl-move child, the rev's chg must be 'M' or 'ER'. apply walks
 * up from the rev to its grandparent and scans the highlights/highlight children there for
 * matching ids. For each failing hl-move it reaches, it stores a BadRevision in the shared
 * badRevisions list, which it resets to null at the start of every call. getFailContext turns that
 * list into one report entry per record, so it reflects the latest apply on the same instance.
 * Subclasses supply the rule id, name, message and scope.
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
 * Abstract implementation checking that a revision referring to a move highlight
 * has the value 'M' or 'ER' for its attribute 'chg'.
 */
public abstract  class MoveHighlightAndRevision extends JavaRuleManager implements IXMLCheckerRule {
		
	private ManualManager manualManager;
	
	//storage class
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
			chg=aChg;
		}
		public void setId(String anId) {
			id=anId;
		}
		public void setPath(String aPath) {
			path=aPath;
		}
	}
	
	//bad rev list
	private List<BadRevision> badRevisions=null;

	/***********************/
	/** Java implementation
	 */
	@Override
	public final IRule.PerformStatus apply(final Object iObject) {
		
		// Starts true and turns false at the first bad record, so a rev whose refs match no
		// highlight with a move child passes.
		boolean status=true;
		
		//clean list 
		badRevisions=null;
		
		//get revision
		Node rev = (Node) iObject;
		
		//check chg attribute, notice: this attribute is mandatory
		if(rev.getAttributes().getNamedItem("chg").getTextContent()!=null){
			
			// Read once and reused for every match; the query predicate requires the chg
			// attribute.
			String revChg=rev.getAttributes().getNamedItem("chg").getTextContent();

			//get all nodes "hl-ref"
			ArrayList<String> wantedHighlightRef=new ArrayList<String>();
			// Only direct hl-ref children count, e.g. <hl-ref ref="h1"/><hl-ref ref="h2"/> yields
			// [h1, h2].
			for(int i=0;i<rev.getChildNodes().getLength();i++){
				if(rev.getChildNodes().item(i).getNodeName().equals("hl-ref")){
					wantedHighlightRef.add(rev.getChildNodes().item(i).getAttributes().getNamedItem("ref").getTextContent());
				}
			}

			if(wantedHighlightRef.size()!=0){
				
				//get the parent of the parent
				Node xRevision=rev.getParentNode().getParentNode();
					
				//get all nodes "highlights" in the "xrevision"
				for(int i=0;i<xRevision.getChildNodes().getLength();i++){
					// The search runs in the rev's grandparent (the parent of rev-marks), so
					// highlights must be its direct children.
					if(xRevision.getChildNodes().item(i).getNodeName().equals("highlights")){
						
						Node highlights=xRevision.getChildNodes().item(i);
					
						//get all nodes "highlight" in the "highlights"
						for(int j=0;j<highlights.getChildNodes().getLength();j++){
							if(highlights.getChildNodes().item(j).getNodeName().equals("highlight")){
								
								Node highlight = highlights.getChildNodes().item(j);
								
								//if the highlight is in the list
								if(highlight.getAttributes().getNamedItem("hl-id")!=null){
									// A highlight is examined only if it has an hl-id found among
									// the collected refs.
									if(wantedHighlightRef.contains(highlight.getAttributes().getNamedItem("hl-id").getTextContent())){
										
										//navigate to automatic/hl-move
										for(int k=0;k<highlight.getChildNodes().getLength();k++){
											if(highlight.getChildNodes().item(k).getNodeName().equals("automatic")){
												
												Node automatic = highlight.getChildNodes().item(k);
												
												for(int l=0;l<automatic.getChildNodes().getLength();l++){
													if(automatic.getChildNodes().item(l).getNodeName().equals("hl-move")){
												     	
														// The chg test runs once per hl-move element found.
														// So with chg="E" and one matching highlight holding
														// one automatic/hl-move, one record is added and the
														// rule fails; with chg="M" or "ER", nothing is
														// added.
														if((!revChg.equals("M")) && (!revChg.equals("ER"))){
															
															//create the list on the first bad revision
															if(badRevisions==null)
																badRevisions=new ArrayList<BadRevision>();
															
															//save bad vals
															BadRevision badRev = new BadRevision();
															 
															//highlight id
												    		badRev.setId(highlight.getAttributes().getNamedItem("hl-id").getTextContent());
												    	  		
												    		//chg val
												    		badRev.setChg(revChg);
												    		
												    		//path
											    			if(rev.getAttributes().getNamedItem("path")!=null)
											    				badRev.setPath(rev.getAttributes().getNamedItem("path").getTextContent());
											    			else
											    				badRev.setPath("");
											    							    		
												    		badRevisions.add(badRev);
												    		
															//status
															status=false;
														}
													}
												}
											}
										}
									}
								}
					        }
					 	}
				    }
			    }
		    }
		}
		return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}
			
	@Override
	public final  List<IRuleFailContext> getFailContext(final Object iObject) {
	
		// The argument is ignored; the records come from the last apply on this instance, so this
		// must follow apply for the same node.
		return traceNode();
	}

	@Override
	public final  ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public final String getQuery() {
		// Selects rev elements under rev-marks that have both a chg attribute and at least one
		// hl-ref child.
		return "//rev-marks/rev[attribute::chg and child::hl-ref]";
	}

	@Override
	public final String getType() {
		// No type and no rule variables are defined for this rule.
		return null;
	}

	@Override
	public final Map<String, RuleVariable> getVariables() {
		return null;
	}

	@Override
	public final void setManualManager(final ManualManager pManualManager) {
		manualManager = pManualManager;
	}
	
	/*************************/
	/** Internal methods
	 */
	private List<IRuleFailContext> traceNode() {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		
		for(BadRevision rev : badRevisions){
			
			//highlight id
    		String hl=rev.getId();

    		//chg
    		String chg=rev.getChg();

    		//path
    		String path=rev.getPath();
    		
			// Produces e.g. @hl-id='h1';@chg='E';@path='' for a rev without a path attribute, with
			// each value passed through Utils.escape.
			String result = "@hl-id='" + Utils.escape(hl) + "';@chg='" + Utils.escape(chg) + "';@path='" + Utils.escape(path) + "'";
			// Each record becomes one context named "rev".
			list.add(new RuleFailContext("rev", result));
		}
		return list;
	}
}
