/*
 * Checks, across the du-sol elements of a product document, that every package of type OEB, CCB or
 * FCBUL listed in a DU metadata document has a DU whose first semprop-value is 'ABU'. apply visits
 * each distinct solution code once and hands its single sol-mdata-ref to checkPack, which fills
 * the packs map. hasEachPackItsUniqueApprobationDU then judges and clears that map and stores the
 * first pack found without an ABU solution in packId and packIssue. traceNode reads those fields,
 * so the instance keeps state between calls and getFailContext reflects the latest failing apply.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ApprobationDU extends JavaRuleManager implements
IXMLCheckerRule {

	/**
	 * Class containing the id and issue of a package.
	 */
	private class PackData {

		/**
		 * Pack id.
		 */
		private String id = null;

		/**
		 * Pack issue.
		 */
		private String issue = null;

		/**
		 * Check equality of object.
		 * 
		 * @param pd
		 *            pd.
		 * @return true, if successful.
		 */
		@Override
		public boolean equals(final Object pd) {
			if (!(pd instanceof PackData) || (this.id == null)
					|| (this.issue == null)) {
				return false;
			} else {

				return (this.id.equals(((PackData) pd).getId()))
				&& (this.issue.equals(((PackData) pd).getIssue()));
			}
		}

		/**
		 * Return the pack id.
		 * 
		 * @return the pack id.
		 */
		protected String getId() {
			return this.id;
		}

		/**
		 * Return the pack issue.
		 * 
		 * @return the pack issue.
		 */
		protected String getIssue() {
			return this.issue;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// HashCodeBuilder takes the odd constants INIT and MULTI as seed and multiplier.
			// Hashing the same two fields that equals compares keeps equal packs on one hash code.
			return new HashCodeBuilder(ApprobationDU.INIT,
					ApprobationDU.MULTI).append(this.id).append(this.issue)
					.toHashCode();
		}

		/**
		 * Set the pack id.
		 * 
		 * @param anId
		 *            the pack id.
		 */
		protected void setId(final String anId) {
			this.id = anId;
		}

		/**
		 * Set the pack issue.
		 * 
		 * @param anIssue
		 *            an issue.
		 */
		protected void setIssue(final String anIssue) {
			this.issue = anIssue;
		}

	}

	/**
	 * Initial value.
	 */
	private static final int INIT = 17;

	/**
	 * Multi value.
	 */
	private static final int MULTI = 37;

	/**
	 * The manual manager.
	 */
	private ManualManager manualManager;

	/**
	 * Id of the package.
	 */
	private String packId = null;

	/**
	 * Issue of the package.
	 */
	private String packIssue = null;

	/**
	 * Packages found, mapped to the code of their 'ABU' solution, or to an
	 * empty string when none was found yet.
	 */
	private final Map<PackData, String> packs = new HashMap<PackData, String>();

	/**
	 * Solutions with abu tag.
	 */
	private final String solutions = null;

	/**
	 * This constructor empty.
	 */
	public ApprobationDU() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		Node node = (Node) iObject;
		try {
			List<Node> children = Utils.getAllChildrenByName("du-sol", node);
			// Codes already handled. A du-sol whose code repeats an earlier one, or that has no
			// code attribute, is skipped.
			List<String> codeAnalysed = new ArrayList<String>();

			if (children != null) {
				for (Node currentSol : children) {

					NamedNodeMap currAttr = currentSol.getAttributes();
					String code = null;
					if (currAttr != null && currAttr.getNamedItem("code") != null) {
						code = currAttr.getNamedItem("code").getNodeValue();
					}

					if ((code != null)
							&& (!codeAnalysed.contains(code))) {
						codeAnalysed.add(code);
						// Only a solution with exactly one sol-mdata-ref reaches checkPack; zero
						// or several references leave it out of the tally.
						List<Node> childMData = Utils.getChildrenByName("sol-mdata-ref", currentSol);
						if ((childMData != null)
								&& (childMData.size() == 1)) {

							for (Node nodeChild : childMData) {
								boolean goOn = checkPack(nodeChild, code);
								if (!goOn) {
									return IRule.PerformStatus.FAILED;
								}
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			// An exception is logged as fatal and sets execution status -1, but the packs gathered
			// before it are still judged below.
			getManualManager().getLogger().fatal(
					Messages.getMessage("IXMLCheckerRule.2", getID(),
							getName(), e.getMessage()), e);
			getManualManager().setExecutionStatus(-1);
		}

		// The verdict rests only on the packs map, so a product with no qualifying pack-data
		// passes.
		if (hasEachPackItsUniqueApprobationDU()) {
			return IRule.PerformStatus.PASSED;
		}
		return IRule.PerformStatus.FAILED;
	}

	/**
	 * Check pack.
	 * 
	 * @param node
	 *            the node.
	 * @param code
	 *            the code.
	 * @return true, if successful.
	 * @throws PDOMException
	 *             the PDOM exception.
	 */
	private boolean checkPack(final Node node, final String code)
			throws PDOMException {
		// A missing href, a file not in the repository, or a missing first semprop-value text
		// leaves packs untouched and returns true.
		NamedNodeMap attrF = node.getAttributes();
		if (attrF != null) {
			Node hrefAttr = attrF.getNamedItem("href");
			if (hrefAttr != null) {

				String fileName = hrefAttr.getNodeValue();
				if (fileName != null) {
					if (!manualManager.getiRepository()
							.containsDocument(fileName)) {
						return true;
					}
					Document du = manualManager.getiRepository().getDocument(
							fileName);
					// first semprop-value
					NodeList listSem = du.getElementsByTagName("semprop-value");
					if (listSem == null || listSem.getLength() == 0
							|| listSem.item(0) == null) {
						return true;
					}
					String sempropValue = Utils.getText(listSem.item(0));

					if (sempropValue == null) {
						return true;
					}
					// lists of pack in the file
					NodeList listNode = du.getElementsByTagName("pack-data");
					if (listNode != null) {
						for (int i = 0; i < listNode.getLength(); i++) {
							NamedNodeMap attr = listNode.item(i).getAttributes();
							if (attr != null) {
								Node typeAttr = attr.getNamedItem("pack-type");

								if (typeAttr != null && (typeAttr.getNodeValue() != null && typeAttr.getNodeValue().equals("OEB") || typeAttr.getNodeValue().equals("CCB") || typeAttr.getNodeValue().equals("FCBUL"))) {

									Node idAttr = attr
											.getNamedItem("pack-id");
									Node issueAttr = attr
											.getNamedItem("pack-issue");

									if (idAttr != null && idAttr.getNodeValue() != null) {
										if (issueAttr != null && issueAttr.getNodeValue() != null) {
											String id = idAttr.getNodeValue();
											String issue = issueAttr.getNodeValue();

											PackData pack = new PackData();
											pack.setId(id);
											pack.setIssue(issue);

											// A non-ABU DU adds its pack with an empty code only
											// when the pack is absent. An ABU DU stores its code,
											// replacing an empty entry but never an earlier code.
											// Example: DU 'A' (semprop 'XYZ') listing pack (P1,
											// 02) gives (P1,02)=''; DU 'B' (semprop 'ABU') listing
											// it too gives (P1,02)='B'; a later ABU DU 'C' leaves
											// 'B' in place.
											if (!sempropValue.equals("ABU")) {
												if (!packs.containsKey(pack)) {
													packs.put(pack, "");
												}
											} else {
												if (!packs.containsKey(pack)) {
													packs.put(pack, code);
												} else {
													String solution = packs.get(pack);
													if (solution.equals("")) {
														packs.put(pack, code);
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
		return true;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		Node iNode = (Node) iObject;
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		// The context is keyed by the element's name and carries the pack stored by the latest
		// failing apply.
		list.add(new RuleFailContext(iNode.getNodeName(), traceNode()));
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getID() {
		return "73";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ManualManager getManualManager() {
		return this.manualManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage() {
		return "Package ({pid}, {pis}) of type 'OEB', 'CCB' or 'FCBUL' has zero DU Solution whose tag 'semprop-value' is set to 'ABU'.";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "Approbation DU";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getQuery() {
		return "/*";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getScope() {
		return "product";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Has each pack its unique approbation du.
	 * 
	 * @return true, if successful
	 */
	private boolean hasEachPackItsUniqueApprobationDU() {
		// Fails on the first pack still mapped to an empty string and records its id and issue.
		// With HashMap iteration order, which pack is reported among several is unspecified. packs
		// is cleared here so the next apply starts empty, while packId and packIssue are not reset
		// on success.
		boolean status = true;
		Iterator<PackData> it = packs.keySet().iterator();
		while (it.hasNext()) {
			PackData currentPack = it.next();
			String solution = packs.get(currentPack);

			if (solution.equals("")) {
				packId = currentPack.getId();
				packIssue = currentPack.getIssue();
				status = false;
				break;
			}
		}
		packs.clear();
		return status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setManualManager(final ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}

	/**
	 * Trace the node.
	 * 
	 * @return the trace
	 */
	private String traceNode() {
		// Example: packId 'P1' and packIssue '02' give "@pid='P1';@pis='02';@DU_list=''", with
		// DU_list empty while solutions is null. The pid and pis keys match the {pid} and {pis}
		// placeholders of getMessage.
		StringBuilder sb = new StringBuilder();
		String res = "@DU_list='";
		if (packId != null) {
			sb.append("@pid='" + Utils.escape(this.packId) + "';");
		}
		if (packIssue != null) {
			sb.append("@pis='" + Utils.escape(this.packIssue) + "';");
		}
		if (this.solutions != null) {
			res += Utils.escape(this.solutions) + "'";
			sb.append(res);
		} else {
			sb.append(res + "'");
		}
		return sb.toString();
	}

}
