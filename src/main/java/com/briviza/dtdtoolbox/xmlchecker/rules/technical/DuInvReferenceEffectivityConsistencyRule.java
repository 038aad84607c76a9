/*
 * Checks that the DU invariants referenced from a DU cover that DU's own effectivity. apply
 * receives the root element that holds duref descendants and takes the source DU's code from it.
 * It builds the source MSN set from du-metadata, then handles each distinct duref ref. For each
 * one it finds the matching du-inv in the "product" document and unions the effectivity of every
 * document named by sol-mdata-ref under its du-sol children. The rule fails when that union lacks
 * any source MSN. setManualManager must be called before apply, because every repository and AAT
 * lookup goes through it.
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
import com.briviza.pdom.PDOMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.trans.XPathException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DuInvReferenceEffectivityConsistencyRule extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Refs already compared during the current apply. A ref is added only when its du-inv was
	 * found, so a repeated duref is compared once, while an unmatched ref is searched again each
	 * time it appears.
	 */
	private HashSet<String> checkedDuref;
	/**
	 * Assigned from the root's code attribute during apply and read afterwards by
	 * retrieveSourceEffectivity and recordNewContextElement, so those two depend on apply setting
	 * it first.
	 */
	private String duCode = "";

	/**
	 * Replaced by a fresh list on each apply; getFailContext returns it as is, so contexts must be
	 * read before the next apply call.
	 */
	private List<IRuleFailContext> failContextList;
	private ManualManager manualManager;

	@Override
	public final IRule.PerformStatus apply(final Object iObject) {
		IRule.PerformStatus result = IRule.PerformStatus.PASSED;
		failContextList = new ArrayList<IRuleFailContext>();
		checkedDuref = new HashSet<String>();
		try {
			Node node = (Node) iObject;
			final NamedNodeMap attr = node.getAttributes();

			if (attr != null) {
				final Node duCodeAttr = attr.getNamedItem("code");
				if (duCodeAttr != null) {
					duCode = duCodeAttr.getNodeValue();

					if (StringUtils.isNotBlank(duCode)) {
						// First check the effectivity of the source DU
						Set<String> sourceEff = retrieveSourceEffectivity();

						List<Node> durefList = Utils.getAllChildrenByName("duref", node);
						for (Node duref : durefList) {
							final NamedNodeMap attrs = duref.getAttributes();
							if (attrs != null) {
								final Node refAttr = attrs.getNamedItem("ref");
								if (refAttr != null) {
									final String duInv = refAttr.getNodeValue();
									if (StringUtils.isNotBlank(duInv)) {
										// Skips a ref already compared in this call, so one
										// invariant yields at most one fail context per DU.
										if (!checkedDuref.contains(duInv)) {
											List<Node> duSolChildren = retrieveDuSol(duInv);
											// A null list means no du-inv in the product document
											// has this code; such a ref is neither compared nor
											// reported.
											if (duSolChildren != null) {
												Set<String> targetEffect = new HashSet<>();
												for (Node duSolNode : duSolChildren) {
													List<Node> solMdataRefChildren = Utils.getChildrenByName("sol-mdata-ref", duSolNode);
													// The target set is the union over all du-sol
													// children, so an MSN covered by any one solution
													// counts as covered.
													targetEffect.addAll(retrieveDuSolEffectivity(solMdataRefChildren));
												}

												// Next check the actual effectivity of all the DU invariant referenced by this
												// source DU
												checkedDuref.add(duInv);
												// Fails when some source MSN is missing from the
												// target. Example: source {1,2,3}, target {1,2}
												// fails because of MSN 3. An empty source set always
												// passes, and an empty target fails against any
												// non-empty source.
												if (!targetEffect.containsAll(sourceEff)) {
													// The target set fills the msn-du-inv slot and the
													// source set the msn-du-sol slot, each written in
													// Set.toString form such as "[1, 2]".
													recordNewContextElement(duInv, targetEffect.toString(), sourceEff.toString());
													result = IRule.PerformStatus.FAILED;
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
		} catch (final Exception e) {
			// Any exception ends the scan, is logged with the rule name and sets execution status
			// -1; result keeps whatever value it had reached, so earlier failures still count.
			getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.1", getName(), e.getMessage()));
			getManualManager().setExecutionStatus(-1);
		}

		return result;
	}

	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		return failContextList;
	}

	@Override
	public String getID() {
		return "120";
	}

	@Override
	public final ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public String getMessage() {
		return "Effectivity of DU Solution {du-sol} is not covered by effectivity of the related DU invariant {du-inv}";
	}

	@Override
	public String getName() {
		return "du-inv-ref-effectivity-consistency";
	}

	@Override
	public String getQuery() {
		// Matches root elements that have a duref descendant, so apply receives the whole DU root
		// rather than each duref.
		return "/*[descendant::duref]";
	}

	@Override
	public final String getScope() {
		return "du-content";
	}

	@Override
	public final String getType() {
		return null;
	}

	@Override
	public final Map<String, RuleVariable> getVariables() {
		return null;
	}

	private void recordNewContextElement(final String duInv, final String msnDuInv, final String msnDuSol) {
		// The keys du-inv and du-sol match the placeholders of getMessage; every value goes
		// through Utils.escape.
		final String context = "@du-inv='" + Utils.escape(duInv) + "';@du-sol='" + Utils.escape(duCode) + "';@msn-du-sol='"
				+ Utils.escape(msnDuSol) + "';@msn-du-inv='" + Utils.escape(msnDuInv) + "';";

		failContextList.add(new RuleFailContext("duref-effect", context));
	}

	private List<Node> retrieveDuSol(String duInv) throws PDOMException {
		List<Node> duSolChildren = null;
		// the doc is here
		final Document doc = manualManager.getiRepository().getDocument("product");

		// specific verifications
		final NodeList list = doc.getElementsByTagName("du-inv");
		if (list != null) {
			// Stops at the first du-inv whose code matches, so any later du-inv with the same code
			// is ignored.
			for (int i = 0; i < list.getLength(); i++) {
				final Node currentNode = list.item(i);

				// get the attributes
				final NamedNodeMap attrList = currentNode.getAttributes();
				if (attrList != null) {
					// get the code
					final Node codeAttr = attrList.getNamedItem("code");
					if (codeAttr != null) {
						final String code = codeAttr.getNodeValue();
						if (code != null && code.equals(duInv)) {
							duSolChildren = Utils.getChildrenByName("du-sol", currentNode);
							break;
						}
					}
				}
			}
		}
		return duSolChildren;
	}

	/**
	 * Reads the effect block of each document named by a sol-mdata-ref href. Only the first effect
	 * and first aircraft-ranges are consulted, and effact takes precedence over open-effact. A
	 * missing effect, aircraft-ranges, or effact/open-effact child means all MSNs from the AAT.
	 * The MSNs of all refs are joined. Returns an empty list when there are no refs.
	 */
	private List<String> retrieveDuSolEffectivity(List<Node> solMdataRefChildren)
			throws PDOMException, XPathException {
		List<String> eff = new ArrayList<>();
		if (solMdataRefChildren != null) {
			for (Node solMdataRefNode : solMdataRefChildren) {
				final NamedNodeMap attrSolMdataRefList = solMdataRefNode.getAttributes();

				if (attrSolMdataRefList != null) {
					final Node hrefAttr = attrSolMdataRefList.getNamedItem("href");

					if (hrefAttr != null) {
						final String fileName = hrefAttr.getNodeValue();

						if (fileName != null) {
							final Document du = manualManager.getiRepository().getDocument(fileName);
							List<Node> effect = Utils.getChildrenByName("effect", du.getDocumentElement());
							if (effect != null && effect.size() > 0) {
								List<Node> aircraftranges = Utils.getChildrenByName("aircraft-ranges", effect.get(0));
								if (aircraftranges != null && aircraftranges.size() > 0) {
									Node ac = null;
									List<Node> effact = Utils.getChildrenByName("effact", aircraftranges.get(0));
									if (effact != null && effact.size() > 0) {
										ac = effact.get(0).getFirstChild();
									} else {
										List<Node> openeffact = Utils.getChildrenByName("open-effact", aircraftranges.get(0));
										if (openeffact != null && openeffact.size() > 0) {
											ac = openeffact.get(0).getFirstChild();
										}
									}

									if (ac != null) {
										if ("all".equalsIgnoreCase(ac.getNodeName())) {
											eff.addAll(Utils.getAllMSNInAAT(manualManager));
										} else if ("aircraft-range".equalsIgnoreCase(ac.getNodeName())) {
											eff.addAll(Arrays
													.asList(StringUtils.split(Utils.getAircraftRange(ac, manualManager, getName()), ",")));
										}
									} else {
										eff.addAll(Utils.getAllMSNInAAT(manualManager));
									}
								} else {
									eff.addAll(Utils.getAllMSNInAAT(manualManager));
								}
							} else {
								// By default, apply on all MSNs
								eff.addAll(Utils.getAllMSNInAAT(manualManager));
							}

						}
					}
				}
			}
		}

		return eff;
	}

	/**
	 * Reads the source DU's effectivity from the du-metadata scope by querying the dumdata whose
	 * code is duCode. The node-type of the first element under effact is read first: "all" (any
	 * case) gives every AAT MSN, and anything else gives the comma-split aircraft-range value.
	 * open-effact is tried the same way only when effact yields a blank value, and all AAT MSNs
	 * are the default when neither has one. This is the same precedence that
	 * retrieveDuSolEffectivity applies on the target side.
	 */
	private Set<String> retrieveSourceEffectivity() throws PDOMException, XPathException {
		Set<String> eff = new HashSet<>();
		RuleVariable var = new RuleVariable(this, "effact-type", "du-metadata",
				"//dumdata[@code='" + duCode + "']//effact/*", "node-type", "effact-type");
		// A blank value means no element was found under effact for this code, which sends the
		// lookup on to open-effact.
		if (StringUtils.isNotBlank(var.getValue())) {
			if (var.getValue().equalsIgnoreCase("all")) {
				eff.addAll(Utils.getAllMSNInAAT(manualManager));
			} else {
				var = new RuleVariable(this, "effact", "du-metadata",
						"//dumdata[@code='" + duCode + "']//effact/aircraft-range", "aircraft-range", "effact");
				eff.addAll(Arrays.asList(StringUtils.split(var.getValue(), ",")));
			}
		} else {
			var = new RuleVariable(this, "open-effact-type", "du-metadata",
					"//dumdata[@code='" + duCode + "']//open-effact/*", "node-type", "open-effact-type");
			if (StringUtils.isNotBlank(var.getValue())) {
				if (var.getValue().equalsIgnoreCase("all")) {
					eff.addAll(Utils.getAllMSNInAAT(manualManager));
				} else {
					var = new RuleVariable(this, "open-effact", "du-metadata",
							"//dumdata[@code='" + duCode + "']//open-effact/aircraft-range", "aircraft-range",
							"open-effact");
					eff.addAll(Arrays.asList(StringUtils.split(var.getValue(), ",")));
				}
			} else {
				eff.addAll(Utils.getAllMSNInAAT(manualManager));
			}
		}
		return eff;
	}

	@Override
	public final void setManualManager(final ManualManager pManualManager) {
		// Must be called before apply, since the repository, AAT lookups and error logging all use
		// this manager.
		manualManager = pManualManager;
	}
}
