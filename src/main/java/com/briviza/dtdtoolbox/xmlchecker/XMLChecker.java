package com.briviza.dtdtoolbox.xmlchecker;

import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent;
import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent.DTDToolboxEventType;
import com.briviza.dtdtoolbox.commons.misc.DTDToolboxNotifier;
import com.briviza.dtdtoolbox.commons.misc.IDTDToolboxObserver;
import com.briviza.dtdtoolbox.commons.report.HTMLReportOutputter;
import com.briviza.dtdtoolbox.commons.report.ReportOutputter;
import com.briviza.dtdtoolbox.commons.report.model.IReport;
import com.briviza.dtdtoolbox.commons.report.model.impl.Report;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.order.XMLCheckerOrder;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.RuleManager;
import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.PDOMException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The Class XMLChecker.
 */
public final class XMLChecker {

	/** The Constant MAX_PERCENT. */
	private static final int MAX_PERCENT = 100;

	/** The Constant APPLYING_RULES. */
	private static final String APPLYING_RULES = "Applying Rules ";

	/** The Constant ATTRIBUTE_ACTIVATE. */
	private static final String ATTRIBUTE_ACTIVATE = "activate";

	/** The Constant ATTRIBUTE_CHECK_MANUAL_ONLY. */
	private static final String ATTRIBUTE_CHECK_MANUAL_ONLY = "checkManualOnly";

	/** The Constant ATTRIBUTE_CLASS. */
	private static final String ATTRIBUTE_CLASS = "class";

	/** The Constant ATTRIBUTE_EFFECTIVITY. */
	private static final String ATTRIBUTE_EFFECTIVITY = "effectivity";

	/** The Constant ATTRIBUTE_FILE. */
	private static final String ATTRIBUTE_FILE = "file";

	/** The Constant ATTRIBUTE_NAME. */
	private static final String ATTRIBUTE_NAME = "name";

	/** The Constant ATTRIBUTE_RULE. */
	private static final String ATTRIBUTE_RULE = "rule";

	/** The Constant ATTRIBUTE_RULE_GROUP. */
	private static final String ATTRIBUTE_RULE_GROUP = "rulegroup";

	/** The Constant MODE_DU. */
	private static final String MODE_DU = "du";

	/** The Constant MODE_MANUAL. */
	private static final String MODE_MANUAL = "manual";

	/** The Constant RULE. */
	private static final String RULE = "Rule";

	/** The Constant ATTRIBUTE_LEVEL. */
	private static final String ATTRIBUTE_LEVEL = "level";

	/**
	 * The facade of the report managers, with features to parse the manual and
	 * to apply the rules.
	 */
	private ManualManager manualMgr;

	/** The notifier. */
	private DTDToolboxNotifier notifier;

	/** The report outputter. */
	private ReportOutputter reportOutputter;

	/** The HTML report outputter. */
	private HTMLReportOutputter reportOutputterHTML;

	/**
	 * Checker a publication Module.
	 * 
	 * @param order
	 *            the input order
	 * 
	 * @param repository
	 *            the repository
	 * 
	 * @return the report
	 */
	public Report checkDUFolders(final XMLCheckerOrder order,
			final File repository) {

		// Both public DU entry points share the private checkDU below and differ only in the input
		// type label recorded on the report.
		final Report report = new Report();
		report.setInputType(Messages.getString("XMLChecker.DU_FOLDER"));
		report.setInputFile(order.getInputPath());
		report.setStartTime(System.currentTimeMillis());
		checkDU(order, repository, report);

		// End time is set before the reports are written, so the recorded duration leaves out
		// report output.
		report.setEndTime(System.currentTimeMillis());
		produceReports(report, order.getReportFile());

		return report;
	}

	/**
	 * Checker a publication Module.
	 * 
	 * @param order
	 *            the input order
	 * 
	 * @param repository
	 *            the repository
	 * 
	 * @return the report
	 */
	public Report checkDU(final XMLCheckerOrder order, final File repository) {

		// Same flow as checkDUFolders, with the single-file input type label.
		final Report report = new Report();
		report.setInputType(Messages.getString("XMLChecker.DU_FILE"));
		report.setInputFile(order.getInputPath());
		report.setStartTime(System.currentTimeMillis());
		checkDU(order, repository, report);

		report.setEndTime(System.currentTimeMillis());
		produceReports(report, order.getReportFile());

		return report;
	}

	/**
	 * Check du.
	 * 
	 * @param order
	 *            the order
	 * @param repository
	 *            the repository
	 * @param report
	 *            the report
	 * @return the int
	 */
	private int checkDU(final XMLCheckerOrder order, final File repository,
			final Report report) {

		// Parse DU
		manualMgr.setDUPath(order.getInputPath());
		// Every option must be set on the shared manager before parseDU, because parsing and the
		// rules read them from there.
		manualMgr.setRepository(repository);
		manualMgr.setReport(report);
		manualMgr.setParsingRules(order.isParsingCheck());
		manualMgr.setCheckEffectivity(order.isEffectCheck());
		manualMgr.setContentCheckOnly(order.isContentCheckOnly());
		manualMgr.parseDU(true);

		// Apply rules
		int i = 0;
		// Get rules to be applied
		final List<IXMLCheckerRule> rules = getRulesToBeApplied(MODE_DU, order
				.getRuleFile(), order.getRulesPath());
		for (final IXMLCheckerRule rule : rules) {
			i++;
			// Update DTDToolBox GUI progress bar
			final int pourcent = (i * MAX_PERCENT) / rules.size();
			notifier.fireEvent(new DTDToolboxEvent(RULE, DTDToolboxEventType.START,
					String.format("%s %s", rule.getID(), rule.getName())));
			notifier.fireEvent(new DTDToolboxEvent(XMLChecker.APPLYING_RULES, DTDToolboxEventType.PROGRESS,
					"" + pourcent));
			if (rule != null) {
				try {
					// A failing rule is logged and marks the run as failed, and the remaining
					// rules still run.
					manualMgr.applyRule(rule, report);
				} catch (final Exception e) {
					// Catch exception during the rule apply and continue
					// execution
					manualMgr.getLogger().error(
							Messages.getMessage("XMLChecker.3", rule.getID(),
									rule.getName(), e.getMessage()));
					manualMgr.setExecutionStatus(-1);
				}
			}
		}

		// If no error, clean working directory
		if (manualMgr.getExecutionStatus() == 0) {
			// The working repository is cleaned only while the status is still 0; a warning (1) or
			// any -1 from parsing, rule loading or a rule keeps the files.
			manualMgr.cleanRepository();
		}

		// The public callers ignore this value and read the status from the report.
		return report.getStatusCode();
	}

	/**
	 * XMLChecker a publication Module.
	 * 
	 * @param order
	 *            the input order
	 * 
	 * @param repository
	 *            the repository
	 * 
	 * @return the report
	 * 
	 * @throws XPathException
	 *             the x path exception
	 * @throws FileNotFoundException
	 *             the file not found exception
	 * @throws PDOMException
	 *             the PDOM exception
	 * @throws CanceledActionException
	 *             the canceled action exception
	 */
	public Report checkManual(final XMLCheckerOrder order, final File repository)
			throws XPathException, FileNotFoundException, PDOMException,
			CanceledActionException {

		final Report report = new Report();
		report.setInputType(Messages.getString("XMLChecker.MANUAL"));
		report.setInputFile(order.getInputPath());
		report.setStartTime(System.currentTimeMillis());

		// The manual folder is the parent of the input file; for a path with no parent component,
		// File.getParentFile returns null.
		manualMgr.setManualFolder(new File(order.getInputPath()).getParentFile());
		manualMgr.setRepository(repository);
		manualMgr.setReport(report);
		manualMgr.setParsingRules(order.isParsingCheck());
		manualMgr.setCheckEffectivity(order.isEffectCheck());
		manualMgr.setContentCheckOnly(order.isContentCheckOnly());
		// All options are set first because parseManual reads them from the manager.
		manualMgr.parseManual(true, new File(order.getInputPath()));

		int i = 0;
		// Get rules to be applied
		final List<IXMLCheckerRule> rules = getRulesToBeApplied(MODE_MANUAL,
				order.getRuleFile(), order.getRulesPath());
		for (final IXMLCheckerRule rule : rules) {
			i++;
			// Update DTDToolBox GUI progress bar
			final int pourcent = (i * MAX_PERCENT) / rules.size();
			notifier.fireEvent(new DTDToolboxEvent(RULE, DTDToolboxEventType.START,
					String.format("%s %s", rule.getID(), rule.getName())));
			notifier.fireEvent(new DTDToolboxEvent(XMLChecker.APPLYING_RULES, DTDToolboxEventType.PROGRESS,
					"" + pourcent));
			if (rule != null) {

				try {
					manualMgr.applyRule(rule, report);
				} catch (final Exception e) {// NOSONAR
					// Catch exception during the rule apply and continue
					// execution
					manualMgr.getLogger()
							.fatal(
									Messages.getMessage("XMLChecker.3", rule
											.getID(), rule.getName(), e
											.getMessage()), e);
					manualMgr.setExecutionStatus(-1);
				}
			}
		}

		// If no error, clean working directory
		if (manualMgr.getExecutionStatus() == 0) {
			manualMgr.cleanRepository();
		}

		// As in checkDU, the end time here is taken after the rules and the repository cleanup.
		report.setEndTime(System.currentTimeMillis());
		produceReports(report, order.getReportFile());

		return report;
	}

	/**
	 * Gets the manual mgr.
	 * 
	 * @return the manual mgr
	 */
	public ManualManager getManualMgr() {
		return manualMgr;
	}

	/**
	 * Gets the notifier.
	 * 
	 * @return the notifier
	 */
	public DTDToolboxNotifier getNotifier() {
		return notifier;
	}

	/**
	 * Gets the report outputter.
	 * 
	 * @return the reportOutputter
	 */
	public ReportOutputter getReportOutputter() {
		return reportOutputter;
	}

	/**
	 * Gets the report outputter html.
	 * 
	 * @return the reportOutputterHTML
	 */
	public HTMLReportOutputter getReportOutputterHTML() {
		return reportOutputterHTML;
	}

	/**
	 * Gets the rules.
	 * 
	 * @param pLstRules
	 *            the list of rules to consider
	 * 
	 * @param pMode
	 *            the check mode : du or manual
	 * 
	 * @param pRulesDirectory
	 *            the directory of rules
	 * @return the rules to be applied
	 */
	private List<IXMLCheckerRule> getRules(final List<Element> pLstRules, final String pMode, final String pRulesDirectory) {

		final List<IXMLCheckerRule> rules = new ArrayList<IXMLCheckerRule>();
		// Select the rules to be applied
		for (final Element eltRule : pLstRules) {
			// Only rules with activate="true" are taken; a missing attribute parses as false. In
			// du mode, rules marked checkManualOnly="true" are skipped, and in manual mode every
			// active rule is kept.
			if (Boolean.parseBoolean(eltRule
					.getAttributeValue(ATTRIBUTE_ACTIVATE))
					&& (MODE_MANUAL.equals(pMode) || !Boolean
							.parseBoolean(eltRule
									.getAttributeValue(ATTRIBUTE_CHECK_MANUAL_ONLY)))) {

				IXMLCheckerRule rule = null;

				// Case rule defined in a file
				if (eltRule.getAttributeValue(ATTRIBUTE_FILE) != null) {
					try {
						// Level may be null when the attribute is absent; it is passed on to the
						// rule unchanged.
						final String level = eltRule.getAttributeValue(
								ATTRIBUTE_LEVEL);
						// The path is plain concatenation of directory, file name and extension,
						// so the rules directory must end with a separator.
						rule = new RuleManager(pRulesDirectory
								+ eltRule.getAttributeValue(ATTRIBUTE_FILE)
								+ Messages.getString("XMLChecker.XML_EXTENSION"),
								manualMgr);
						rule.setLevel(level);
					} catch (final Exception e) {// NOSONAR
						// Catch exception during the rule instantiation and
						// continue execution
						manualMgr
								.getLogger()
								.fatal(
										Messages
												.getMessage("XMLChecker.4",
														eltRule
																.getAttributeValue(ATTRIBUTE_FILE),
														e.getMessage()), e);
						manualMgr.setExecutionStatus(-1);
					}
				} else if (eltRule.getAttributeValue(ATTRIBUTE_CLASS) != null) {
					try {
						final String level = eltRule.getAttributeValue(
								ATTRIBUTE_LEVEL);
						// The class needs a public no-argument constructor and must implement
						// IXMLCheckerRule; otherwise the exception is logged and the rule is
						// skipped.
						rule = (IXMLCheckerRule) Class.forName(eltRule
								.getAttributeValue(ATTRIBUTE_CLASS))
								.newInstance();
						// The manager is injected after construction, since reflection can only
						// use the no-argument constructor.
						rule.setManualManager(manualMgr);
						rule.setLevel(level);
					} catch (final Exception e) {// NOSONAR
						// Catch exception during the rule instantiation and
						// continue execution
						manualMgr
								.getLogger()
								.fatal(
										Messages
												.getMessage("XMLChecker.4",
														eltRule
																.getAttributeValue(ATTRIBUTE_CLASS),
														e.getMessage()), e);
						manualMgr.setExecutionStatus(-1);
					}
				} else {
					// A rule with neither file nor class is logged and skipped, and the execution
					// status is left unchanged.
					manualMgr.getLogger().error(
							Messages.getString("XMLChecker.5"));
				}

				// Rules that fail to load leave rule null, so the returned list holds no null
				// entries.
				if (rule != null) {
					rules.add(rule);
				}
			}
		}
		return rules;
	}

	/**
	 * Gets the rules.
	 * 
	 * @param mode
	 *            the check mode : du or manual
	 * 
	 * @param ruleConfigFile
	 *            the rule config file
	 * 
	 * @param rulesDirectory
	 *            the directory of rules
	 * 
	 * @return the rules to be applied
	 */
	public List<IXMLCheckerRule> getRulesToBeApplied(final String mode,
			final String ruleConfigFile, final String rulesDirectory) {

		final List<IXMLCheckerRule> rules = new ArrayList<IXMLCheckerRule>();
		final SAXBuilder sxb = new SAXBuilder();
		// Do not resolve external entities in the rule configuration
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			final Document document = sxb.build(new File(ruleConfigFile));
			final Element racine = document.getRootElement();
			// Select the rules to be applied
			List<Element> lstRules;
			final List<Element> lstRuleGroup = racine
					.getChildren(ATTRIBUTE_RULE_GROUP);
			for (final Element eltGroup : lstRuleGroup) {
				// A group is used only if it is active and is either named du (any case) or the
				// mode is manual, so du mode only ever reads the du group.
				if (Boolean.parseBoolean(eltGroup
						.getAttributeValue(ATTRIBUTE_ACTIVATE))
						&& (MODE_DU.equalsIgnoreCase(eltGroup
								.getAttributeValue(ATTRIBUTE_NAME)) || MODE_MANUAL
								.equals(mode))) {

					final String groupName = eltGroup
							.getAttributeValue(ATTRIBUTE_NAME);

					// Content-only checking keeps just the du group, and the effectivity group is
					// read only when effectivity checking is on.
					if ((!manualMgr.isContentCheckOnly() || MODE_DU
							.equalsIgnoreCase(groupName))
							&& (manualMgr.isCheckEffectivity() || !ATTRIBUTE_EFFECTIVITY
									.equalsIgnoreCase(groupName))) {
						lstRules = eltGroup.getChildren(ATTRIBUTE_RULE);
						// Rules are appended group by group in document order, and this is the
						// order in which they are applied.
						rules.addAll(getRules(lstRules, mode, rulesDirectory));
					}
				}
			}

		} catch (final JDOMException e) {
			// A config that cannot be read or parsed yields an empty rule list and status -1, so
			// no rules run and the repository is not cleaned.
			manualMgr.getLogger().fatal(
					Messages.getMessage("XMLChecker.4", "", e.getMessage()), e);
			manualMgr.setExecutionStatus(-1);
		} catch (final IOException e) {
			manualMgr.getLogger().fatal(
					Messages.getMessage("XMLChecker.4", "", e.getMessage()), e);
			manualMgr.setExecutionStatus(-1);
		}
		return rules;
	}

	/**
	 * Inits the Report.
	 * 
	 * @param order
	 *            the order
	 * @return true, if successful
	 */
	private boolean init(final XMLCheckerOrder order) {

		// The order is logged and START is fired before validity is checked, so an invalid order
		// still gets START and later END.
		manualMgr.getLogger().info(Messages.getString("XMLChecker.6"));
		order.log();

		notifier.fireEvent(new DTDToolboxEvent(Messages
				.getString("XMLChecker.7"), DTDToolboxEventType.START, ""));

		return order.isValid();
	}

	/**
	 * Generate the report.
	 * 
	 * @param order
	 *            order object that contains all the model options.
	 * @param repository
	 *            the repository
	 * @return the report
	 */
	public IReport performCheck(final XMLCheckerOrder order, final File repository) {

		// This empty report is returned whenever the order is invalid, the input type is unknown
		// or a check throws; its status code is what END reports.
		Report report = new Report();

		if (init(order)) {
			try {
				// Input types are compared case-insensitively against bundle texts; a missing key
				// would compare against the !key! marker.
				if (Messages.getString("XMLChecker.MANUAL").equalsIgnoreCase(
						order.getInputType())) {
					// Parse entire manual
					report = checkManual(order, repository);
				} else if (Messages.getString("XMLChecker.DU_FOLDER")
						.equalsIgnoreCase(order.getInputType())) {
					// Parse entire folder
					report = checkDUFolders(order, repository);
				} else if (Messages.getString("XMLChecker.DU_FILE")
						.equalsIgnoreCase(order.getInputType())) {
					// Parse single DU
					report = checkDU(order, repository);
				} else {
					notifier.fireEvent(new DTDToolboxEvent(Messages
							.getString("XMLChecker.7"),
							DTDToolboxEventType.FAIL,
							Messages.getMessage("XMLChecker.8", Messages
									.getString("XMLChecker.INPUT_TYPE"), order
									.getInputType())));
					manualMgr
							.getLogger()
							.info(
									Messages
											.getMessage("XMLChecker.8",
													Messages
															.getString("XMLChecker.INPUT_TYPE"),
													order.getInputType()));
				}
			} catch (final XPathException e) {
				// A check that throws never reaches produceReports, so no report files are written
				// for it.
				notifier.fireEvent(new DTDToolboxEvent(Messages
						.getString("XMLChecker.7"),
						DTDToolboxEventType.FAIL,
						e.getMessage()));
				manualMgr.getLogger().fatal(
						Messages.getString("XMLChecker.9") + e.getMessage(), e);
				manualMgr.setExecutionStatus(-1);
			} catch (final FileNotFoundException e) {
				notifier.fireEvent(new DTDToolboxEvent(Messages
						.getString("XMLChecker.7"),
						DTDToolboxEventType.FAIL,
						e.getMessage()));
				manualMgr.getLogger().fatal(
						Messages.getString("XMLChecker.9") + e.getMessage(), e);
				manualMgr.setExecutionStatus(-1);
			} catch (final PDOMException e) {
				notifier.fireEvent(new DTDToolboxEvent(Messages
						.getString("XMLChecker.7"),
						DTDToolboxEventType.FAIL,
						e.getMessage()));
				manualMgr.getLogger().fatal(
						Messages.getString("XMLChecker.9") + e.getMessage(), e);
				manualMgr.setExecutionStatus(-1);
			} catch (final CanceledActionException e) {
				notifier.fireEvent(new DTDToolboxEvent(Messages
						.getString("XMLChecker.7"),
						DTDToolboxEventType.FAIL,
						e.getMessage()));
				manualMgr.getLogger().fatal(
						Messages.getString("XMLChecker.9") + e.getMessage(), e);
				manualMgr.setExecutionStatus(-1);
			}
		} else {
			// An invalid order marks the run as failed without running any check.
			manualMgr.setExecutionStatus(-1);
		}

		// END is always fired, carrying the returned report's status code.
		notifier.fireEvent(new DTDToolboxEvent(Messages
				.getString("XMLChecker.7"), DTDToolboxEventType.END,
				"" + report.getStatusCode()));

		logStatus(manualMgr.getExecutionStatus(), report.getStatusCode());

		return report;
	}

	/**
	 * Produce reports.
	 * 
	 * @param report
	 *            the report to print
	 * @param reportFileName
	 *            the report file name
	 */
	private void produceReports(final Report report, final String reportFileName) {
		try {
			// Each outputter has its own try, so a failed XML report does not prevent the HTML
			// one.
			reportOutputter.generate(report, reportFileName, true);
		} catch (final Exception e) {// NOSONAR
			manualMgr.getLogger().fatal(
					Messages.getString("XMLChecker.10") + e.getMessage(), e);
			manualMgr.setExecutionStatus(-1);
		}

		try {
			// Only the extension at the end of the file name is replaced. Only IOException is
			// caught here; other exceptions reach the caller.
			reportOutputterHTML.generate(
					report,
					reportFileName.replaceAll(Pattern.quote(Messages
							.getString("XMLChecker.XML_EXTENSION")) + "$",
							Matcher.quoteReplacement(Messages.getString("XMLChecker.HTML_EXTENSION"))));
		} catch (final IOException e) {
			manualMgr.getLogger().fatal(
					Messages.getString("XMLChecker.10") + e.getMessage(), e);
			manualMgr.setExecutionStatus(-1);
		}
	}

	/**
	 * Log the execution and translation status.
	 * 
	 * @param execStatus
	 *            the exec status
	 * @param translationStatus
	 *            the translation status
	 */
	private void logStatus(final int execStatus, final int translationStatus) {
		// -2 and -1 log as ERROR, 1 as WARNING, and 0 or any other value as OK.
		switch (execStatus) {
		case -2:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.2", "ERROR", execStatus));
			break;
		case -1:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.2", "ERROR", execStatus));
			break;
		case 0:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.2", "OK", execStatus));
			break;
		case 1:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.2", "WARNING", execStatus));
			break;
		default:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.2", "OK", execStatus));
			break;
		}

		// Only -1 logs as ERROR here; any value other than -1, 0 and 1, including -2, logs as OK.
		switch (translationStatus) {
		case -1:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.1", "ERROR",
							translationStatus));
			break;
		case 0:
			manualMgr.getLogger().info(
					Messages
							.getMessage("XMLChecker.1", "OK", translationStatus));
			break;
		case 1:
			manualMgr.getLogger().info(
					Messages.getMessage("XMLChecker.1", "WARNING",
							translationStatus));
			break;
		default:
			manualMgr.getLogger().info(
					Messages
							.getMessage("XMLChecker.1", "OK", translationStatus));
			break;
		}
	}

	/**
	 * Register the observer to the notifier.
	 * 
	 * @param observer
	 *            an observer
	 */
	public void registerObserver(final IDTDToolboxObserver observer) {
		// This adds directly to the notifier's observer collection, so the notifier must be set
		// first.
		notifier.getObservers().add(observer);
	}

	/**
	 * Sets the manual mgr.
	 * 
	 * @param pManualMgr
	 *            the manualMgr to set
	 */
	public void setManualMgr(final ManualManager pManualMgr) {
		this.manualMgr = pManualMgr;
	}

	/**
	 * Sets the notifier.
	 * 
	 * @param notifier
	 *            the notifier to set
	 */
	public void setNotifier(final DTDToolboxNotifier notifier) {
		this.notifier = notifier;
	}

	/**
	 * Sets the report outputter.
	 * 
	 * @param pReportOutputter
	 *            the reportOutputter to set
	 */
	public void setReportOutputter(final ReportOutputter pReportOutputter) {
		this.reportOutputter = pReportOutputter;
	}

	/**
	 * Sets the report outputter html.
	 * 
	 * @param reportOutputterHTML
	 *            the reportOutputterHTML to set
	 */
	public void setReportOutputterHTML(
			final HTMLReportOutputter reportOutputterHTML) {
		this.reportOutputterHTML = reportOutputterHTML;
	}

	/**
	 * Unregister the observer from the notifier.
	 * 
	 * @param observer
	 *            an observer
	 */
	public void unregisterObserver(final IDTDToolboxObserver observer) {
		notifier.getObservers().remove(observer);
	}
}
