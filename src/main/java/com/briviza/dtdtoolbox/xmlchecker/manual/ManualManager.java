/*
 * Loads an XML manual or a delivery unit into a PDOM repository, then runs XQuery-based checks
 * against it and collects the failures into rule-applied records that end up in a report.
 * parseManual and parseDU open the repository and build the query configuration first, and every
 * query depends on that. parseStart loads the start file into container "start" and reads its
 * starter and component-path entries into computedFields, loading each file they name. It then
 * loads the DU content and metadata containers listed in the "product" container. execute checks
 * the container a query names, compiles the query and runs it; the lookup helpers read the first
 * node or every node it returns. The parsing, DTD, file-size and hash-code records are filled
 * while loading, so the logger, notifier, report, repository folder and manual folder must be set
 * before any parse call.
 */
package com.briviza.dtdtoolbox.xmlchecker.manual;

import com.briviza.dtdtoolbox.commons.exception.DTDToolboxException;
import com.briviza.dtdtoolbox.commons.logger.IDTDToolboxLogger;
import com.briviza.dtdtoolbox.commons.manual.IManualManager;
import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent;
import com.briviza.dtdtoolbox.commons.misc.DTDToolboxNotifier;
import com.briviza.dtdtoolbox.commons.misc.DTDToolboxProgressListener;
import com.briviza.dtdtoolbox.commons.report.model.IReport;
import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.Report;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleApplied;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.rules.parsing.DTDParsingRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.parsing.FileSizeRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.parsing.HashCodeIntegrityRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.parsing.XMLParsingRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;
import com.briviza.dtdtoolbox.xmlchecker.utils.XMLValidator;
import com.briviza.ops.hashpack.api.IVerify;
import com.briviza.ops.hashpack.api.impl.VerifyImpl;
import com.briviza.ops.hashpack.hashcodes.IHashCodes;
import com.briviza.ops.hashpack.service.Result;
import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.repository.IPDOMRepository;
import com.briviza.pdom.repository.IRepositoryDocument;
import com.briviza.pdom.repository.PDOMRepositoryManager;
import com.briviza.pdom.tools.util.RepositoryDocument;
import com.briviza.query.util.XQHConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.VariableDeclaration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Manual Manager, it store every object which needs to be accessible everywhere.
 *
 */
public final class ManualManager implements IManualManager {

	/**
	 * Prefix of container URIs inside query strings such as doc('cont:start'); execute searches
	 * for it to pull out the container name and check that the container exists.
	 */
	private static final String CONTAINER = "cont:";

	private static final String FINISHED = "PARSING FINISHED ";

	/**
	 * Scope value that makes applyRule run a rule once over the whole manual instead of per node;
	 * also used as the file key under which such failures are grouped.
	 */
	private static final String MANUAL = "manual";

	private static final String STARTED = "PARSING STARTED ";

	/** Flag used to check effectivity computed data-mapping tags. */
	private boolean checkEffectivity;

	/**
	 * Filled by parseStartEntries: absolute paths under keys such as "start-file", "product-file"
	 * and "hashcode-file", and relative folder paths under "illusPath", "duPath", "muPath" and
	 * "extObjPath". parse reads "hashcode-file" and parseStart reads "illusPath" and "extObjPath".
	 * setComputedFields replaces the whole map.
	 */
	private Map<String, String> computedFields;

	/** XQueryHandler configuration */
	private XQHConfiguration conf;

	/** Flag used to check only contents */
	private boolean contentCheckOnly;

	/** Content of the RuleApplied Object for the DTD */
	private IRuleApplied dtdRuleCheck;

	/** DTD Version : CSDB DTD used */
	private String dtdVersion;

	/** Delivery unit path, can be a file of a folder */
	private String duPath;

	/** Check HashCode Rules Applied Object. */
	private IRuleApplied hashCodeCheck;

	/** PDOM Repository */
	private IPDOMRepository iRepository;

	/** DTDToolbox logger */
	private IDTDToolboxLogger logger;

	/** Manual folder path */
	private File manualFolder;

	/** Report notifier */
	private DTDToolboxNotifier notifier;

	/** Check Parsing Rules */
	private IRuleApplied parsingRuleCheck;

	/** Flag used to check if parsing rules need to be computed during publication */
	private boolean parsingRules;

	/** Rule Report */
	private IReport report;

	/** PDOM Repository path used on the filer */
	private File repository;

	/**
	 * Counts every file that isFileEmpty examines while parsing rules are on, and records each
	 * empty one; parseManual and parseDU add it to the report.
	 */
	private final IRuleApplied fileSizeRule;

	/**
	 * Receives this manager at construction; parse, parseDU, parseFolder and parseAllFileInFolder
	 * call it only when parsing rules are enabled.
	 */
	private final XMLValidator validator;

    /**
     * Changed through setExecutionStatus, except that checkFileSizeInFolder writes -1 directly and
     * so bypasses that method's ordering rule.
     */
    private int executionStatus = 0;


	/**
	 * Each record wraps a fresh rule instance. Nothing here sets the logger, notifier, report or
	 * repository, so their setters must be called before any method that logs or parses.
	 */
	public ManualManager() {
		computedFields = new HashMap<String, String>();
		parsingRuleCheck = new RuleApplied(new XMLParsingRule());
		dtdRuleCheck = new RuleApplied(new DTDParsingRule());
		hashCodeCheck = new RuleApplied(new HashCodeIntegrityRule());
		fileSizeRule = new RuleApplied(new FileSizeRule());

		this.validator = new XMLValidator(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * applyRule(com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule,
	 * com.briviza.dtdtoolbox.commons.report.model.impl.Report)
	 */
	/**
	 * Apply the given rule on the current PDOM Repository
	 *
	 * @param aRule
	 * @param aReport
	 * @throws XPathException
	 * @throws DTDToolboxException
	 */
	public void applyRule(final IXMLCheckerRule aRule, final Report aReport)
			throws XPathException, DTDToolboxException {
		// Two paths. A rule scoped "manual" is applied once with a null node. Any other scope
		// names a container, and the rule is applied to every DOM node its query returns. The
		// RuleApplied built here, with its occurrence count, is always appended to aReport, even
		// when the query finds no container and the count stays 0.
		long iStartTime = System.currentTimeMillis();
		logger.info("APPLYING rule '" + aRule.getID() + " " + aRule.getName() + "' with level '" + aRule.getLevel() + "'");
		logger.info("Message '" + aRule.getMessage() + "'");
		int iCount = 0;
		IRule.PerformStatus iResult;
		RuleApplied ruleCheck = new RuleApplied(aRule);
		if (MANUAL.equals(aRule.getScope())) {
			iResult = aRule.apply(null);
			// IGNORED neither counts as an occurrence nor fails. Any other status counts once, and
			// FAILED also adds a single context with empty details.
			if (iResult != IRule.PerformStatus.IGNORED) {
				iCount++;
				if (iResult == IRule.PerformStatus.FAILED) {
					// Fetch, create when absent, then fetch again, so that all failures for the
					// key share one list in the record's map.
					List<IRuleFailContext> elements = ruleCheck.getFileChecks().get(MANUAL);
					if (elements == null) {
						ruleCheck.getFileChecks().put(MANUAL, new ArrayList<IRuleFailContext>());
						elements = ruleCheck.getFileChecks().get(MANUAL);
					}
					elements.add(new RuleFailContext(MANUAL, ""));
				}
			}
		} else {
			// Execute rule on XML
			SequenceIterator iResults = execute("doc('" + CONTAINER + aRule.getScope() + "')" + aRule.getQuery());

			if (iResults != null) {
				Item iItem = iResults.next();
				Object iObject;
				while (iItem != null) {
					iObject = Value.convert(iItem);
					// Results that are not DOM nodes, such as atomic values, are skipped and not
					// counted.
					if (iObject instanceof Node) {
						Node iNode = (Node) iObject;
						try {
							// The count is taken before apply, so a node whose processing throws a
							// PDOMException is still counted as an occurrence.
							iCount++;
							iResult = aRule.apply(iNode);
							logger.info("\ton element '" + iNode.getNodeName() + "' in document '"
									+ iRepository.getDocumentName(iNode) + "' = "
									+ IRule.PerformStatus.valueOf(iResult.name()));
							if (iResult == IRule.PerformStatus.FAILED) {
								// Failures are grouped by the repository document that holds the
								// node, so one record can list contexts from several documents.
								List<IRuleFailContext> elements = ruleCheck.getFileChecks().get(
										iRepository.getDocumentName(iNode));

								if (elements == null) {
									ruleCheck.getFileChecks()
											.put(iRepository.getDocumentName(iNode),
													new ArrayList<IRuleFailContext>());
									elements = ruleCheck.getFileChecks().get(
											iRepository.getDocumentName(iNode));
								}

								// The rule itself supplies the failure contexts for the node,
								// which may be several per node.
								elements.addAll(aRule.getFailContext(iObject));
							}
						} catch (PDOMException e) {
							// A PDOMException is logged and the loop moves on to the next node, so
							// one bad node does not stop the rule.
							logger.fatal("Unable to apply rule '" + aRule.getID() + " " + aRule.getName() + "' : "
									+ e.getMessage(), e);
						}
					}
					// Retrieve the next result
					iItem = iResults.next();
				}
			}

		}
		ruleCheck.setOccurences(iCount);

		aReport.getRuleApplied().add(ruleCheck);

		long iEndTime = System.currentTimeMillis();
		logger.logDuration("RULE '" + aRule.getID() + " " + aRule.getName() + "' APPLIED", iStartTime, iEndTime);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * buildList(java.lang.String, java.lang.String)
	 */
	public String buildList(final String query, final String attribute) throws XPathException {
		// Joins the attribute's value from every node result that carries it, separated by commas.
		// Nodes without the attribute add no separator: values "A", missing, "C" give "A,C".
		// Returns an empty string when execute returns null or nothing matches.
		SequenceIterator iResults = execute(query);
		StringBuffer result = new StringBuffer();
		Object iObject;
		Item iItem;
		if (iResults != null) {
			iItem = iResults.next();
			boolean first = true;
			while (iItem != null) {
				iObject = Value.convert(iItem);
				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					if ((iNode.getAttributes() != null) && (iNode.getAttributes().getNamedItem(attribute) != null)) {
						if (!first) {
							result.append(",");
						} else {
							first = false;
						}
						result.append(iNode.getAttributes().getNamedItem(attribute).getNodeValue());
					}
				}
				// Retrieve the next result
				iItem = iResults.next();
			}
		}
		return result.toString();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * buildListAircraftRange(java.lang.String, java.lang.String)
	 */
	public String buildListAircraftRange(final String query, final String attribute) throws XPathException {
		// Only the first result is used, and it must be a DOM node. Utils.getAircraftRange
		// computes the value with this manager passed along. Otherwise the result is an empty
		// string.
		SequenceIterator iResults = execute(query);
		Object iObject;
		Item iItem;
		String result = "";
		if (iResults != null) {
			iItem = iResults.next();
			if (iItem != null) {
				iObject = Value.convert(iItem);
				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					result = Utils.getAircraftRange(iNode, this, attribute);
				}
			}

		}
		return result;
	}

	/**
	 * aPath is the relative text of a start-file hashcode entry. Each detail entry whose value is
	 * a Result other than VALID_HASH_CODE is logged and added to hashCodeCheck under its key.
	 * Detail values that are not Result are ignored. Every exception is logged as fatal and
	 * swallowed, so hash checking never aborts parsing.
	 */
	private void checkHashCodes(String aPath) {
		final IVerify iVerify = new VerifyImpl();
		try {
			// Get folder path
			String folderPath = aPath.substring(0, aPath.lastIndexOf('.'));
			// Remove manual path in folder path
			folderPath = folderPath.substring(folderPath.indexOf('/') + 1);

			// Get input HashCodes
			final IHashCodes iInputHashCodes = iVerify.loadHashCodes(new File(manualFolder.getAbsolutePath()),
					folderPath);
			// Call to HashPack API
			logger.info("Starting HashCodes validation");
			final com.briviza.ops.hashpack.report.IReport iHashReport = iVerify.verify(iInputHashCodes, new File(
					manualFolder.getAbsolutePath()));

			logger.info("Finished HashCodes validation");
			Object iObject;

			for (Object iKey : iHashReport.getDetail().keySet()) {
				iObject = iHashReport.getDetail().get(iKey);
				if (iObject instanceof Result) {
					Result iResult = (Result) iObject;
					if (iResult != Result.VALID_HASH_CODE) {
						logger.error("HashCode validation : '" + iKey + "' " + iResult.toString());

						List<IRuleFailContext> context = hashCodeCheck.getFileChecks().get(iKey);

						if (context == null) {
							context = new ArrayList<IRuleFailContext>();
							hashCodeCheck.getFileChecks().put((String) iKey, context);
						}

						context.add(new RuleFailContext((String) iKey, "@details='" + iResult.toString() + "';"));
					}
				}
			}

		} catch (Exception e) {
			logger.fatal("Unable to validate HashCodes : " + e.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#cleanRepository()
	 */
	/**
	 * Clean the filer folder used by the PDOM Repository
	 */
	public void cleanRepository() {
		// Needs repository and iRepository to be set. The repository is closed before its folder
		// is deleted. If close throws, the deletion is skipped and only a trace message is
		// written.
		logger.trace("Clean repository " + repository.getAbsolutePath());
		try {
			iRepository.close();
			boolean del = deleteDir(repository);
			if(!del) {
				logger.trace(repository.getAbsolutePath() + " was not successfully deleted.");				
			}
		} catch (PDOMException iException) {
			logger.trace("Unable to clean repository folder : " + iException.getMessage(), iException);
		}
	}

	/**
	 * Scans the context's module variables for the name and declares it only when it is absent. It
	 * is declared as an external parameter of type aType, with its name code allocated in the
	 * default name pool with an empty prefix and URI code 0.
	 */
	private void declareVariable(final StaticQueryContext aStatCtx, final String aName, final SequenceType aType) throws StaticError {

		boolean iAlreadyDeclared = false;
		Iterator<?> iIterVar = aStatCtx.getModuleVariables();

		while (iIterVar.hasNext() && !iAlreadyDeclared) {
			VariableDeclaration iVarDecl = (VariableDeclaration) iIterVar.next();
			if (iVarDecl.getVariableName().equals(aName)) {
				iAlreadyDeclared = true;
			}
		}

		if (!iAlreadyDeclared) {
			GlobalVariableDefinition iGlobalVar = new GlobalVariableDefinition();
			short iUricode = 0;
			// Variable name
			iGlobalVar.setVariableName(aName);
			iGlobalVar.setIsParameter(true);
			iGlobalVar.setRequiredType(aType);
			iGlobalVar.setNameCode(NamePool.getDefaultNamePool().allocate("", iUricode,
					aName));
			aStatCtx.declareVariable(iGlobalVar);
		}
	}

	/**
	 * Depth-first: children go before their directory, because File.delete removes only empty
	 * directories. The first failure returns false at once and leaves the remaining entries in
	 * place.
	 */
	private boolean deleteDir(final File aDir) {
		if (aDir.isDirectory()) {
			String[] children = aDir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(aDir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return aDir.delete();
	}
	
	/**
	 * Unlike deleteDir, this keeps going after a failure: each file or folder that cannot be
	 * deleted is logged at trace and the walk goes on. A null listFiles result deletes only the
	 * entry itself.
	 */
	public void deleteFolder(final File dir) {
		if (dir.isFile()) {
			boolean res = dir.delete();
			if (!res) {
				getLogger().trace("unable to delete file : "+dir.getName());
			}
		} else {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					deleteFolder(files[i]);
				}
				
			}
			boolean res = dir.delete();
			if (!res) {
				getLogger().trace("unable to delete folder : "+dir.getName());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * execute(java.lang.String)
	 */
	/**
	 * Execute the given query
	 */
	public SequenceIterator execute(final String aQuery) throws XPathException {
		// Check that the container or document referenced by the query exists
		try {
			// Pre-check. "doc('cont:start')//starter" yields "start", the text between "cont:" and
			// the next quote, and the container must exist. "doc('./a.xml')/x" yields "./a.xml",
			// which must exist as a document. Any other query is not checked. A missing target
			// returns null, which every caller treats as no results.
			String containerName = aQuery;
			if (containerName.indexOf(CONTAINER) != -1) {
				containerName = containerName.substring(containerName.indexOf(CONTAINER) + CONTAINER.length());
				containerName = containerName.substring(0, containerName.indexOf('\''));
				if (!iRepository.containsContainer(containerName)) {
					logger.trace("Unable to locate container '" + containerName + "'");
					return null;
				}
			} else if (containerName.startsWith("doc('./")) {
				containerName = containerName.substring(containerName.indexOf('\'') + 1);
				containerName = containerName.substring(0, containerName.indexOf('\''));
				if (!iRepository.containsDocument(containerName)) {
					logger.trace("Unable to locate document '" + containerName + "'");
					return null;
				}
			}
		} catch (PDOMException e) {
			// A repository error during the check is only logged, and the query is still compiled
			// and run.
			logger.trace("Unable to execute query '" + aQuery + "' : " + e.getMessage());
		}

		// Create a Static Query Context
		StaticQueryContext iStatCtx = new StaticQueryContext(conf);
		// Every query is compiled with an external parameter "key". It is declared only once per
		// static context and is bound below to a fixed value for each run.
		declareVariable(iStatCtx, "key", SequenceType.ANY_SEQUENCE);
		// Compile the query based on the Static Query Context
		XQueryExpression iQuery = iStatCtx.compileQuery(aQuery);
		// Create a Dynamic Query Context
		DynamicQueryContext iDynCtx = new DynamicQueryContext(conf);
		// Put KEY variable value to the Dynamic Query Context
		setVariable(iDynCtx, "key", "EN0551*");
		// runQuery also returns null when running the query throws, so null from execute can mean
		// a missing container or a failed query.
		return runQuery(iDynCtx, iQuery);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * getAttribute(java.lang.String, java.lang.String)
	 */
	public String getAttribute(final String query, final String attribute) throws XPathException {
		// Reads the attribute from the first result only, and only when it is a DOM node. An empty
		// string covers no results, a non-node result or a missing attribute.
		SequenceIterator iResults = execute(query);
		Object iObject;
		Item iItem;
		String result = "";
		if (iResults != null) {
			iItem = iResults.next();
			if (iItem != null) {
				iObject = Value.convert(iItem);
				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					if ((iNode.getAttributes() != null) && (iNode.getAttributes().getNamedItem(attribute) != null)) {
						result = iNode.getAttributes().getNamedItem(attribute).getNodeValue();
					}
				}
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#getComputedFields()
	 */
	public Map<String, String> getComputedFields() {
		// Returns the live map, so changes made by a caller show up in later parse and parseStart
		// calls.
		return this.computedFields;
	}

	/**
	 * @return the dtdRuleCheck
	 */
	public IRuleApplied getDtdRuleCheck() {
		return dtdRuleCheck;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#getDtdVersion()
	 */
	public String getDtdVersion() {
		return dtdVersion;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#getDUPath()
	 */
	public String getDUPath() {
		return duPath;
	}

	public IRuleApplied getHashCodeCheck() {
		return hashCodeCheck;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * getIntersectionType(java.lang.String, java.lang.String, java.util.Map)
	 */
	public String getIntersectionType(final String query, final String attribute, final Map<String, RuleVariable> variables) {
		String result = "";
		// The two parameters are keys into variables, not a query and an attribute, and both keys
		// must be present. Every comma-separated item of the first value that occurs as a
		// substring of the second value is kept: "A,B,C" with "B,C,D" gives ",B,C", and the
		// leading comma is removed to give "B,C".
		String list1 = variables.get(attribute).getValue();
		String list2 = variables.get(query).getValue();
		for (String iItem : list1.split(",")) {
			if (list2.contains(iItem)) {
				result += "," + iItem;
			}
		}
		if (result.length() > 0) {
			return result.substring(1);
		} else {
			return result;
		}
	}

	/**
	 * @return the iRepository
	 */
	public IPDOMRepository getiRepository() {
		return iRepository;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#getLogger()
	 */
	public IDTDToolboxLogger getLogger() {
		return logger;
	}

	/**
	 * @return the manualFolder
	 */
	public File getManualFolder() {
		return manualFolder;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * getNodeText(java.lang.String)
	 */
	public String getNodeText(final String query) throws XPathException {

		// Returns the text content of the first result when it is a DOM node, otherwise an empty
		// string.
		SequenceIterator iResults = execute(query);
		Object iObject;
		Item iItem;
		String result = "";
		if (iResults != null) {
			iItem = iResults.next();
			if (iItem != null) {
				iObject = Value.convert(iItem);
				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					result = iNode.getTextContent();
				}
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * getNodeType(java.lang.String)
	 */
	public String getNodeType(final String query) throws XPathException {
		// Returns the node name of the first result when it is a DOM node, otherwise an empty
		// string.
		SequenceIterator iResults = execute(query);
		Object iObject;
		Item iItem;
		String result = "";
		if (iResults != null) {
			iItem = iResults.next();
			if (iItem != null) {
				iObject = Value.convert(iItem);
				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					result = iNode.getNodeName();
				}
			}
		}
		return result;
	}

	public DTDToolboxNotifier getNotifier() {
		return notifier;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * getParentAttribute(java.lang.String, java.lang.String)
	 */
	public String getParentAttribute(final String query, final String attribute) throws XPathException {
		// Reads the attribute from the parent of the first result node. An empty string covers no
		// parent, a parent without attributes, or a parent lacking the attribute.
		SequenceIterator iResults = execute(query);
		Object iObject;
		Item iItem;
		String result = "";
		if (iResults != null) {
			iItem = iResults.next();
			if (iItem != null) {
				iObject = Value.convert(iItem);
				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					Node iNodeParent = iNode.getParentNode();
					if ((iNodeParent != null) && (iNodeParent.getAttributes() != null)
							&& (iNodeParent.getAttributes().getNamedItem(attribute) != null)) {
						result = iNodeParent.getAttributes().getNamedItem(attribute).getNodeValue();
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the parsingRuleCheck
	 */
	public IRuleApplied getParsingRuleCheck() {
		return parsingRuleCheck;
	}

	/**
	 * @return the report
	 */
	public IReport getReport() {
		return report;
	}

	/**
	 * @return the repository
	 */
	public File getRepository() {
		return repository;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * initConf
	 * (com.briviza.pdom.repository.IPDOMRepository)
	 */
	public XQHConfiguration initConf(final IPDOMRepository aRepository) {
		// The repository's URI resolver is bound so that doc() URIs in queries are resolved
		// through the repository. Schema validation and its warnings are turned off.
		XQHConfiguration iConfig = new XQHConfiguration();
		iConfig.setURIResolver(aRepository.getURIResolver());
		iConfig.setValidation(false);
		iConfig.setValidationWarnings(false);
		return iConfig;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#isCheckEffectivity()
	 */
	public boolean isCheckEffectivity() {
		return this.checkEffectivity;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#isContentCheckOnly()
	 */
	public boolean isContentCheckOnly() {
		return contentCheckOnly;
	}


	/**
	 * @return the parsingRules
	 */
	public boolean isParsingRules() {
		return parsingRules;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * openRepository(java.io.File)
	 */
	public IPDOMRepository openRepository(final File aRepository) throws PDOMException {
		// Repositories are keyed by absolute path in the singleton manager. An existing one is
		// reused; otherwise a new one is created without full-text indexing. Either way it is
		// opened before being returned.
		IPDOMRepository iPDOMRepository;

		// Get Repository if it already exist
		PDOMRepositoryManager iRepMgr = PDOMRepositoryManager.getInstance();

		if (!iRepMgr.repositoryExist(aRepository.getAbsolutePath())) {

			// Create a repository configuration
			GenerationConfiguration iPDOMGenConf = ConfigurationFactory.createGenerationConfiguration();
			iPDOMGenConf.setFTIndexed(false);
			iPDOMRepository = iRepMgr.createRepository(aRepository.getAbsolutePath(), iPDOMGenConf);
			iPDOMRepository.open();
		} else {
			// Repository already exist, we get it back
			iPDOMRepository = iRepMgr.getRepository(aRepository.getAbsolutePath());
			iPDOMRepository.open();
		}
		return iPDOMRepository;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * parse(java.io.File, java.lang.String,
	 * com.briviza.pdom.repository.IPDOMRepository)
	 */
	public void parse(final File aFile, final String aName, final IPDOMRepository aRepository)
			throws FileNotFoundException, PDOMException, CanceledActionException {

		// A missing file is only logged: no exception, no container. Otherwise the file becomes
		// the single document of a new container named aName, so callers choose the container name
		// used later in doc('cont:' + aName) queries.
		long iStartTime = System.currentTimeMillis();
		logger.info(STARTED + aName);
		if (!aFile.exists()) {
			logger.error("The file '" + aFile.getName() + "' was not found !");
		} else {
			List<IRepositoryDocument> idocs = new ArrayList<IRepositoryDocument>();
			
			// The hash-code file is not validated. Backslashes are turned into '/' on both sides
			// so that "C:\m\codes.xml" matches "C:/m/codes.xml". When "hashcode-file" is unset the
			// replace yields null, the paths differ, and the file is validated.
			if (isParsingRules()
					&& !StringUtils.replace(aFile.getPath(), "\\", "/")
							.equals(StringUtils.replace(computedFields.get("hashcode-file"), "\\", "/"))) {
				
				validator.validate(aFile);

			}

			InputSource productInputSource = new InputSource(aFile.toURI().toString());
			// COnvert the file to an IRepositoryDocument
			RepositoryDocument productDocument = new RepositoryDocument(productInputSource, aName);
			idocs.add(productDocument);

			// Add the IRepositoryDocument to the repository
			aRepository.createContainer(aName, idocs, new DTDToolboxProgressListener(notifier, logger, "Loading " + aName));
		}
		long iEndTime = System.currentTimeMillis();
		logger.logDuration(FINISHED + aName, iStartTime, iEndTime);
	}

	/**
	 * Only validates files; nothing is loaded into the repository. The suffix test is
	 * case-sensitive, and a path that is not a directory lists null and is skipped.
	 */
	private void parseAllFileInFolder(final File folder, final String extension) {
		long iStartTime = System.currentTimeMillis();
		logger.info("VALIDATING '" + extension + "' files in '" + folder.getName() + "'");

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(final File dir, final String name) {
				return name.endsWith(extension);
			}
		};
		String[] files = folder.list(filter);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				validator.validate(new File(folder + "/" + files[i]));
			}
		}
		long iEndTime = System.currentTimeMillis();
		logger.logDuration("VALIDATING '" + extension + "' files in '" + folder.getName() + "'", iStartTime, iEndTime);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * parseDU(boolean)
	 */
	/**
	 * Parse the Delivery Unit (Folder or File)
	 */
	public void parseDU(final boolean createRepository) {

		// Log start
		long iStartTime = System.currentTimeMillis();
		// Opens the repository and builds the query configuration first. When createRepository is
		// set, the delivery unit goes into container "du-content": a single file, or each file in
		// a folder whose name ends in ".xml" or ".XML". Every document is named by its file name.
		// A PDOMException is logged at trace and the rest is skipped. The parsing records are
		// still added to the report, but unlike in parseManual the hash-code record is not.
		logger.info(STARTED + duPath);

		InputSource lInputSource;
		// Report the start parsing event
		notifier.fireEvent(new DTDToolboxEvent("DU Parsing", DTDToolboxEvent.DTDToolboxEventType.START, ""));

		try {
			// Open Repository
			iRepository = openRepository(repository);
			// Configure the XQHandler
			conf = initConf(iRepository);

			if (createRepository) {

				final List<IRepositoryDocument> idocs = new ArrayList<IRepositoryDocument>();

				File duFile = new File(duPath);
				if (duFile.isFile()) {
					if (isParsingRules()) {
						validator.validate(duFile);
					}
					// InputSource to the new Container
					lInputSource = new InputSource(duFile.toURI().toString());

					RepositoryDocument lDocument = new RepositoryDocument(lInputSource, duFile.getName());
					idocs.add(lDocument);
				} else if (duFile.isDirectory()) {

					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(final File dir, final String name) {
							return (name.endsWith(".xml") || name.endsWith(".XML"));
						}
					};
					String[] files = duFile.list(filter);
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (isParsingRules()) {
								validator.validate(new File(duPath + File.separator + files[i]));
							}
							lInputSource = new InputSource(new File(duPath + File.separator + files[i]).toURI().toString());

							RepositoryDocument lDocument = new RepositoryDocument(lInputSource, new File(duPath
									+ File.separator + files[i]).getName());
							idocs.add(lDocument);
						}
					}
				}

				// A path that is neither file nor directory reaches here with an empty list. Any
				// exception from createContainer is only logged at trace.
				try {
					// Create a new container
					iRepository.createContainer("du-content", idocs, new DTDToolboxProgressListener(notifier, logger,
							"Load du-content"));
				} catch (Exception lException) {
					logger.trace("Unable to add '" + duPath + "' to the repository.");
				}
			}
		} catch (PDOMException lException) {
			logger.trace("Unable to add '" + duPath + "' to the repository.");
		}
		long iEndTime = System.currentTimeMillis();
		logger.logDuration(FINISHED + manualFolder, iStartTime, iEndTime);

		if (isParsingRules()) {
			report.getRuleApplied().add(parsingRuleCheck);
			report.getRuleApplied().add(dtdRuleCheck);
			report.getRuleApplied().add(fileSizeRule);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * parseFolder(java.lang.String, java.lang.String,
	 * com.briviza.pdom.repository.IPDOMRepository, java.io.File)
	 */
	public void parseFolder(final String aXPath, final String aName, final IPDOMRepository aRepository, final File aManualFolder)
			throws XPathException, PDOMException, CanceledActionException {
		// Each result is cast to a DOM node without a type check, and its "href" names a file
		// under manualFolder/DATA. A repeated href is handled once. The container is created only
		// when at least one file was found, and a failure there is only logged at trace. A null
		// result from execute leaves the repository unchanged.
		long iStartTime = System.currentTimeMillis();
		logger.info(STARTED + aName);
		SequenceIterator iResults;
		Object iObject;
		Item iItem;
		// Execute the XPATH in aXPath
		iResults = execute(aXPath);

		Node iNode;
		RepositoryDocument lDocument;
		List<IRepositoryDocument> idocs = new ArrayList<IRepositoryDocument>();
		InputSource inv;
		ArrayList<String> aDUArray = new ArrayList<String>();
		String duName;
		File duFile;
		if (iResults != null) {
			// Process results
			iItem = iResults.next();
			while (iItem != null) {
				iObject = Value.convert(iItem);
				iNode = (Node) iObject;

				// Get the name of the DU
				duName = iNode.getAttributes().getNamedItem("href").getNodeValue();

				// Check if this DU was already processed (in case of DU
				// repeated in
				// a start file)
				if (!aDUArray.contains(duName)) {
					// we add this name to the <code> aDUArray</code>
					aDUArray.add(duName);

					// Get a file to point the DU
					duFile = new File(aManualFolder.getAbsolutePath() + File.separator + "DATA" + File.separator + duName);

					if (!duFile.exists()) {
						logger.error("The file '" + duFile.getName() + "' was not found !");
					} else {
						// Empty files are recorded by isFileEmpty and not validated, but they are
						// still loaded. Because of the short-circuit, file sizes are only checked
						// when parsing rules are on.
						if (isParsingRules() && !isFileEmpty(duFile)) {
							validator.validate(duFile);
						}
						// get an InputSource to the new DU Container
						inv = new InputSource(duFile.toURI().toString());
						lDocument = new RepositoryDocument(inv, duName);
						idocs.add(lDocument);
					}
				}

				// Retrieve the next result
				iItem = iResults.next();
			}
			try {
				if (idocs.size() > 0) {
					// Create a new container
					aRepository.createContainer(aName, idocs, new DTDToolboxProgressListener(notifier, logger, "Load " + aName));
				}
			} catch (Exception lException) {
				logger.trace("Unable to parse folder '" + aXPath + "' : " + lException.getMessage());
			}
		}

		long iEndTime = System.currentTimeMillis();
		logger.logDuration(FINISHED + aName, iStartTime, iEndTime);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * parseManual(boolean, java.io.File)
	 */
	/**
	 * @throws CanceledActionException
	 */
	public void parseManual(final boolean createRepository, final File aFile) throws PDOMException, XPathException,
			FileNotFoundException, CanceledActionException {

		// Opens the repository and builds the query configuration first. The start file is loaded
		// only when createRepository is set. The hash-code record is added to the report even
		// without parsing rules; the other three records are added only with them.
		long iStartTime = System.currentTimeMillis();
		logger.info(STARTED + manualFolder);

		// Report the start parsing event
		notifier.fireEvent(new DTDToolboxEvent("Manual Parsing", DTDToolboxEvent.DTDToolboxEventType.START, ""));

		// Open Repository
		iRepository = openRepository(repository);
		// Configure the XQHandler
		conf = initConf(iRepository);

		if (createRepository) {
			parseStart(aFile);
		}

		long iEndTime = System.currentTimeMillis();
		logger.logDuration(FINISHED + manualFolder, iStartTime, iEndTime);

		if (isParsingRules()) {
			report.getRuleApplied().add(parsingRuleCheck);
			report.getRuleApplied().add(dtdRuleCheck);
			report.getRuleApplied().add(fileSizeRule);
		}
		report.getRuleApplied().add(hashCodeCheck);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * parseStart(java.io.File)
	 */
	public void parseStart(final File aFile) throws XPathException, FileNotFoundException, PDOMException,
			CanceledActionException {
		// Check start file
		if (!aFile.exists()) {
			logger.error("The start file '" + aFile.getName() + "' does not exist");
		} else {
			// The start file must be loaded into container "start" before the queries below can
			// reach it. The starter and component-path entries must be processed before
			// parseFolder, because they load the product container and fill the folder paths read
			// below.
			parse(aFile, "start", iRepository);
			// Stored after parse, so it holds the absolute path even though the start file is
			// loaded through aFile.
			computedFields.put("start-file", aFile.getAbsolutePath());
			SequenceIterator iResults = execute("doc('cont:start')//starter");

			parseStartEntries(iResults);

			iResults = execute("doc('cont:start')//component-path");

			parseStartEntries(iResults);

			// The container names must match those used in applyRule scopes; content and metadata
			// references are both read from the "product" container.
			parseFolder("doc('cont:product')//sol-content-ref", "du-content", iRepository, manualFolder);

			parseFolder("doc('cont:product')//sol-mdata-ref", "du-metadata", iRepository, manualFolder);

			// "illusPath" exists only when a folder entry of type illustration was read. The
			// ".cmp" files in that folder are validated, and every entry in it is size-checked.
			String illusPath = computedFields.get("illusPath");
			if (illusPath != null) {
				parseAllFileInFolder(new File(manualFolder.getAbsolutePath() + File.separator + illusPath), "cmp");
				checkFileSizeInFolder(manualFolder.getAbsolutePath() + File.separator + illusPath);
			}

			// External-object files are only size-checked, never validated or loaded.
			String extObjPath = computedFields.get("extObjPath");
			if (extObjPath != null) {
				checkFileSizeInFolder(manualFolder.getAbsolutePath() + File.separator + extObjPath);
			}
		}
	}

	/**
	 * For each node, the nature and type attributes default to "" and its text content is the
	 * relative path. Type comparisons ignore case; nature must be exactly "file" or "folder". A
	 * file entry is loaded into a container named after its type, so type="product" fills the
	 * "product" container that parseStart queries next. An unrecognised type is still loaded but
	 * not stored in computedFields.
	 */
	private void parseStartEntries(SequenceIterator iResults) throws XPathException, FileNotFoundException, PDOMException,
			CanceledActionException {
		Item iItem;
		Object iObject;

		if (iResults != null) {
			iItem = iResults.next();
			while (iItem != null) {
				String nature = "";
				String type = "";
				String path = "";

				iObject = Value.convert(iItem);

				if (iObject instanceof Node) {
					Node iNode = (Node) iObject;
					if (iNode.getAttributes() != null) {
						if (iNode.getAttributes().getNamedItem("nature") != null) {
							nature = iNode.getAttributes().getNamedItem("nature").getNodeValue();
						}
						if (iNode.getAttributes().getNamedItem("type") != null) {
							type = iNode.getAttributes().getNamedItem("type").getNodeValue();
						}
					}

					path = iNode.getTextContent();

					// Store information in the computedFields map
					if ("file".equals(nature)) {
						if (type.equalsIgnoreCase("product")) {
							computedFields.put("product-file", manualFolder.getAbsolutePath() + File.separator + path);
						} else if (type.equalsIgnoreCase("product-metadata")) {
							computedFields.put("product-metadata-file", manualFolder.getAbsolutePath() + File.separator + path);
						} else if (type.equalsIgnoreCase("du-link")) {
							computedFields.put("du-linktable-file", manualFolder.getAbsolutePath() + File.separator + path);
						} else if (type.equalsIgnoreCase("hashcode")) {
							// Stored before the parse below, so parse can see this path and skip
							// validating the hash-code file itself.
							computedFields.put("hashcode-file", manualFolder.getAbsolutePath() + File.separator + path);
						} else if (type.equalsIgnoreCase("thesaurus")) {
							computedFields.put("thesaurus-file", manualFolder.getAbsolutePath() + File.separator + path);
						}

						// Parse the file unless it is empty
						if (!"".equals(path)) {
							File tmp = new File(manualFolder.getAbsolutePath() + File.separator + path);
							// With parsing rules off, isFileEmpty always returns false, so empty
							// files are loaded as well.
							if (!isFileEmpty(tmp)) {
								// Parse this file
								parse(tmp, type, iRepository);
							}
						}
					} else if ("folder".equals(nature)) {
						if (type.equalsIgnoreCase("illustration")) {
							computedFields.put("illusPath", path);
						} else if (type.equalsIgnoreCase("du-content")) {
							computedFields.put("duPath", path);
						} else if (type.equalsIgnoreCase("du-metadata")) {
							computedFields.put("muPath", path);
						} else if (type.equalsIgnoreCase("extobject")) {
							computedFields.put("extObjPath", path);
						}
					}					
					// Runs for any nature, using the relative path from the entry, so a hashcode
					// entry triggers checkHashCodes even when it is not marked as a file.
					if (type.equalsIgnoreCase("hashcode")) {
						checkHashCodes(path);
					}
				}
				// Retrieve the next result
				iItem = iResults.next();
			}
		}

	}

	private SequenceIterator runQuery(final DynamicQueryContext dynCtx, final XQueryExpression query) throws XPathException {
		// Run the Query; a failing query is logged and yields no results
		SequenceIterator iResults = null;
		try {
			iResults = query.iterator(dynCtx);
		} catch (Exception e) {
			logger.error("Unable to execute query : " + e.getMessage());
		}
		return iResults;
	}

	public void setCheckEffectivity(final boolean isCheckEffectivity) {
		this.checkEffectivity = isCheckEffectivity;

	}

	/**
	 * Replaces the map by reference; later puts by parseStartEntries write into the caller's map.
	 */
	public void setComputedFields(final Map<String, String> aComputedFieldMap) {
		computedFields = aComputedFieldMap;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#setContentCheckOnly
	 * (boolean)
	 */
	public void setContentCheckOnly(final boolean isContentCheckOnly) {
		this.contentCheckOnly = isContentCheckOnly;
	}

	/**
	 * @param aDtdRuleCheck
	 *            the dtdRuleCheck to set
	 */
	public void setDtdRuleCheck(final IRuleApplied aDtdRuleCheck) {
		this.dtdRuleCheck = aDtdRuleCheck;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.briviza.dtdtoolbox.commons.manual.IManualManager#setDtdVersion(java
	 * .lang.String)
	 */
	public void setDtdVersion(final String aDtdVersion) {
		dtdVersion = aDtdVersion;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briviza.dtdtoolbox.commons.manual.IManualManager#
	 * setDUPath(java.lang.String)
	 */
	public void setDUPath(final String pDUPath) {
		duPath = pDUPath;
	}

	public void setHashCodeCheck(final IRuleApplied aHashCodeCheck) {
		this.hashCodeCheck = aHashCodeCheck;
	}

	/**
	 * @param aRepository
	 *            the iRepository to set
	 */
	public void setiRepository(final IPDOMRepository aRepository) {
		this.iRepository = aRepository;
	}

	public void setLogger(final IDTDToolboxLogger pLogger) {
		logger = pLogger;
	}

	/**
	 * @param pManualFolder
	 *            the manualFolder to set
	 */
	public void setManualFolder(final File pManualFolder) {
		this.manualFolder = pManualFolder;
	}

	/**
	 * @param aNotifier
	 *            the notifier to set
	 */
	public void setNotifier(final DTDToolboxNotifier aNotifier) {
		this.notifier = aNotifier;
	}

	/**
	 * @param ruleCheck
	 *            the parsingRuleCheck to set
	 */
	public void setParsingRuleCheck(final IRuleApplied ruleCheck) {
		this.parsingRuleCheck = ruleCheck;
	}

	/**
	 * @param isParsingRules
	 *            the parsingRules to set
	 */
	public void setParsingRules(final boolean isParsingRules) {
		this.parsingRules = isParsingRules;
	}

	/**
	 * @param report
	 *            the report to set
	 */
	public void setReport(final IReport report) {
		this.report = report;
	}

	/**
	 * @param pRepository
	 *            the repository to set
	 */
	public void setRepository(final File pRepository) {
		this.repository = pRepository;
	}

	/**
	 * Binds the value to the external parameter of that name that declareVariable declared in the
	 * static context.
	 */
	private void setVariable(final DynamicQueryContext aDynCtx, final String aName, final Object aValue) {

		aDynCtx.setParameter(aName, aValue);
	}

	/**
	 * From 0 the first non-zero value sticks; after that only lower values replace it. Example: 0
	 * to 2, then 1 (lower) is kept, then 3 is ignored. Once negative, no positive value can
	 * replace it, because the current value is no longer 0.
	 */
	public void setExecutionStatus(int executionStatus) {
		if(executionStatus != this.executionStatus) {
			if(executionStatus < this.executionStatus) {
				this.executionStatus = executionStatus;
			} else if (executionStatus != this.executionStatus && this.executionStatus == 0) {
				this.executionStatus = executionStatus;
			}
		}
	}


	/**
	 * A path that is not a directory logs an error and sets the status straight to -1. Every entry
	 * listed, including subdirectories, is passed to isFileEmpty, which records it only while
	 * parsing rules are on.
	 */
	private void checkFileSizeInFolder(String path) {
		File folder = new File(path);
		if(folder.isDirectory()) {
			File[] filesToCheck = folder.listFiles();

			for(File file : filesToCheck) {
				// Only the file size is checked
				isFileEmpty(file);
			}
		} else {
			this.logger.error("In checkFileSizeInFolder the given parameter isn't a folder");
			this.executionStatus = -1;
		}
	}

	/**
	 * Returns true only when parsing rules are on and the file exists with length 0. Missing files
	 * do not count as empty. Each call made with rules on raises the occurrence count by one,
	 * empty or not. Failures are keyed by file name alone, so files with the same name in
	 * different folders share one list.
	 */
	private boolean isFileEmpty(File file) {
		boolean isEmpty = false;
		if(isParsingRules()) {
			if(file.exists() && file.length() <= 0) {
				List<IRuleFailContext> context = this.fileSizeRule.getFileChecks().get(file.getName());

				if (context == null) {
					context = new ArrayList<IRuleFailContext>();
					this.fileSizeRule.getFileChecks().put(file.getName(), context);
				}

				context.add(new RuleFailContext(file.getName(), "@file='"+file.getName()+"';"));
				isEmpty = true;
			}

			this.fileSizeRule.setOccurences(fileSizeRule.getOccurences() + 1);
		}
		return isEmpty;
	}

    public int getExecutionStatus() {
        return executionStatus;
    }
}
