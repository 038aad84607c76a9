/*
 * Checks that a product document carries a well-formed abbreviations DU. For each du-sol element,
 * apply loads the metadata document named by its sol-mdata-ref href. When that document's first
 * semprop-value reads 'ABB', apply loads the content document named by sol-content-ref and checks
 * its description title and every table header row. retrieveDocument resolves the href values
 * through the manual manager's repository, so setManualManager has to be called before apply.
 * getFailContext reports the node's name together with the text and attributes that traceNode
 * collects.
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
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AbbreviationsDu extends JavaRuleManager implements
		IXMLCheckerRule {

	/**
	 * The manual manager.
	 */
	private ManualManager manualManager;

	/**
	 * This constructor empty.
	 */
	public AbbreviationsDu() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		// Starts as FAILED, so a product with no 'ABB' solution fails. Each 'ABB' solution checked
		// overwrites the result, so the last one checked decides the outcome.
		IRule.PerformStatus result = IRule.PerformStatus.FAILED;
		try {

			Node node = (Node) iObject;

			List<Node> duSolList = Utils.getAllChildrenByName("du-sol", node);

			if (duSolList != null) {
				for (Node nodeSol : duSolList) {
					Document doc = retrieveDocument("sol-mdata-ref", nodeSol);
					if (doc != null) {
						NodeList sempropNode = doc
								.getElementsByTagName("semprop-value");

						if (sempropNode != null && sempropNode.getLength() > 0) {
							if (sempropNode.item(0) != null) {
								String duType = Utils.getText(sempropNode
										.item(0));

								// Only solutions typed 'ABB' are inspected; any other value or a
								// missing text leaves result as it was.
								if (duType != null && duType.equals("ABB")) {

									Document docSol = retrieveDocument(
											"sol-content-ref", nodeSol);

									// duAbbFound needs at least one conforming header row.
									// duAbbIncorrect is set by any missing piece or any
									// non-conforming row, so one bad row fails the solution even
									// when other rows conform.
									boolean duAbbFound = false;
									boolean duAbbIncorrect = false;

									if (docSol != null) {
										NodeList nodeList = docSol
												.getElementsByTagName("description");

										if (nodeList != null
												&& nodeList.getLength() > 0) {

											Node rootNode = Utils
													.getRootNode(nodeList
															.item(0));

											// The node that Utils.getRootNode returns for the
											// first description must itself be named description;
											// any other name marks the solution incorrect.
											if (rootNode != null
													&& rootNode
															.getNodeName()
															.equals("description")) {

												List<Node> titleNode = Utils
														.getChildrenByName(
																"title",
																rootNode);

												if (titleNode != null
														&& titleNode.size() > 0
														&& Utils.getText(
																titleNode
																		.get(0))
																.equals("Abbreviations")) {

													// Every table anywhere in the content document is
													// checked, not only those near the title. A document
													// with no table leaves duAbbFound false, so the
													// solution fails.
													NodeList tableList = docSol
															.getElementsByTagName("table");
													if (tableList != null) {
														for (int i = 0; i < tableList
																.getLength(); i++) {

															List<Node> theadNodeList = Utils
																	.getAllChildrenByName(
																			"thead",
																			tableList
																					.item(i));
															if (theadNodeList != null) {
																for (Node theadNode : theadNodeList) {
																	List<Node> rowNodeList = Utils
																			.getChildrenByName(
																					"row",
																					theadNode);
																	if (rowNodeList != null) {
																		for (Node rowNode : rowNodeList) {
																			List<Node> entryNodeList = Utils
																					.getChildrenByName(
																							"entry",
																							rowNode);
																			// A header row needs at least two entry children,
																			// the first with text exactly 'Abbreviation' and the
																			// second exactly 'Term'. Example: entries
																			// 'Abbreviation', 'Term', 'Note' conform because
																			// extra entries are ignored, while a row holding
																			// only 'Abbreviation' marks the solution incorrect.
																			if (entryNodeList == null
																					|| entryNodeList
																							.size() <= 1) {
																				duAbbIncorrect = true;
																			} else {
																				Node first = entryNodeList
																						.get(0);
																				Node second = entryNodeList
																						.get(1);

																				if (first
																						.getTextContent()
																						.equals("Abbreviation")
																						&& second
																								.getTextContent()
																								.equals("Term")) {
																					duAbbFound = true;
																				} else {
																					duAbbIncorrect = true;
																				}
																			}
																		}
																	} else {
																		duAbbIncorrect = true;
																	}
																}
															} else {
																duAbbIncorrect = true;
															}
														}
													} else {
														duAbbIncorrect = true;
													}
												} else {
													duAbbIncorrect = true;
												}
											} else {
												duAbbIncorrect = true;
											}
										} else {
											duAbbIncorrect = true;
										}

									} else {
										duAbbIncorrect = true;
									}

									// Passes only when at least one header row conformed and
									// nothing was flagged.
									if (duAbbFound && !duAbbIncorrect) {
										result = IRule.PerformStatus.PASSED;
									} else {
										result = IRule.PerformStatus.FAILED;
									}
								}
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			// Any exception, including a PDOMException from document retrieval, is logged as fatal
			// and sets the manager's execution status to -1. The method then returns the result as
			// it stood, which is FAILED unless an earlier 'ABB' solution had passed.
			getManualManager().getLogger().fatal(
					Messages.getMessage("IXMLCheckerRule.2", getID(),
							getName(), e.getMessage()), e);
			getManualManager().setExecutionStatus(-1);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		Node iNode = (Node) iObject;
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		list.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getID() {
		return "74";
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
		return "'Abbreviations' DU is missing or is not well formatted.";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "abbreviations-du";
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
	 * Retrieve the document given a specific tag.
	 * 
	 * @param tag
	 *            the tag.
	 * @param node
	 *            the node.
	 * @return the document.
	 * @throws PDOMException
	 *             in case of error.
	 */
	private Document retrieveDocument(final String tag, final Node node)
			throws PDOMException {
		// The first child with this tag whose href names a document present in the repository
		// wins. Children without href, or whose href points to an absent document, are skipped,
		// and null comes back when none match.
		List<Node> solChildren = Utils.getChildrenByName(tag, node);

		if (solChildren != null) {
			for (Node solNode : solChildren) {
				NamedNodeMap attr = solNode.getAttributes();

				if (attr != null && attr.getNamedItem("href") != null) {
					String fileName = attr.getNamedItem("href").getNodeValue();
					if (manualManager.getiRepository().containsDocument(
							fileName)) {
						return manualManager.getiRepository().getDocument(
								fileName);
					}
				}
			}
		}
		return null;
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
	 * @param node
	 *            the node.
	 * @return the trace.
	 */
	private String traceNode(final Node node) {
		// Builds semicolon-terminated @key='value' pairs: first the node's text under the key text
		// when it is non-empty, then each attribute in map order, with every value passed through
		// Utils.escape. Example: a node with no text and attribute id='P1' gives "@id='P1';".
		String result = "";
		// Display Text if it's not null
		if (Utils.getText(node) != null && !Utils.getText(node).equals("")) {
			result += "@text='" + Utils.escape(Utils.getText(node)) + "';";

		}
		// Display attributes
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			sb.append("@" + node.getAttributes().item(i).getNodeName() + "='"
					+ Utils.escape(node.getAttributes().item(i).getNodeValue())
					+ "';");
		}
		result += sb.toString();
		return result;
	}

}
