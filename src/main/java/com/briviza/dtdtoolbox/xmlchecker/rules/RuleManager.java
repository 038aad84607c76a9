package com.briviza.dtdtoolbox.xmlchecker.rules;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleCondition;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleOperande;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.trans.XPathException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Node;

/**
 * Class RuleManager (Implements IXMLCheckerRule)
 * 
 */
public final class RuleManager implements IXMLCheckerRule {

	private static final String DISPLAYED_ATTRIBUTE = "displayed";
	private static final String ENDEVAL = "$}";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String SCOPETHIS = "this";
	private static final String STARTEVAL = "{$";
	private static final String TYPE_ATTRIBUTE = "type";

	/** Conditions de la regle */
	private final List<RuleCondition> conditions;

	private String id;

	/** Indique si la regle contient des variables a calculer sur chaque noeud */
	private boolean isAfterVariables = false;

	private String level;

	private ManualManager manualManager;

	private final String message;

	private final String name;

	/** Preconditions de la regle */
	private final List<RuleCondition> preconditions;

	private String query;

	private final String scope;

	private String type;

	/** Map<String,RuleVariable> */
	private Map<String, RuleVariable> variables;

	/**
	 * Constructeur d'un objet RuleManager
	 * 
	 * @param xmlDescriptor
	 *            chemin du fichier de description de la regle
	 * @param pManualManager
	 *            manual manager associe
	 * @throws IOException
	 * @throws JDOMException
	 */
	public RuleManager(String xmlDescriptor, ManualManager pManualManager)
			throws JDOMException, IOException, XPathException {
		
		manualManager = pManualManager;
		variables = new HashMap<String, RuleVariable>();
		preconditions = new ArrayList<RuleCondition>();
		conditions = new ArrayList<RuleCondition>();

		SAXBuilder sxb = new SAXBuilder();
		// Pas de resolution des entites externes
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Document document = sxb.build(new File(xmlDescriptor));

		Element root = document.getRootElement();
		// The name and scope attributes are required: JDOM returns null for a missing attribute,
		// so getValue would throw NullPointerException. The id falls back to TBD when absent.
		name = root.getAttribute(NAME_ATTRIBUTE).getValue();
		id = "TBD";
		if (root.getAttribute("id") != null) {
			id = root.getAttribute("id").getValue();
		}

		message = root.getChildText("message");
		scope = root.getAttribute("scope").getValue();
		if (root.getAttribute("query") != null) {
			query = root.getAttribute("query").getValue();
		}
		if (root.getAttribute(TYPE_ATTRIBUTE) != null) {
			type = root.getAttribute(TYPE_ATTRIBUTE).getValue();
		}

		// Variables are read first, because parsing them sets isAfterVariables, which apply checks
		// on every node.
		getVariables(root);
		getPreconditions(root);
		getConditions(root);

	}

	@Override
	public IRule.PerformStatus apply(Object iObject) {

		// This is a Boolean rather than a boolean so that null can stand for IGNORED.
		Boolean result = true;

		long startTime = System.currentTimeMillis();

		if (isAfterVariables) {
			try {
				evalVariablesAfter(iObject);
			} catch (XPathException e) {
				// After an error, result is false, so the && below skips every precondition and
				// the else branch turns result into null. An evaluation error therefore yields
				// IGNORED, not FAILED, and the status -1 records the error.
				getManualManager().getLogger().fatal(
						"Error while checking rule : " + e.getMessage(), e);
				//Si une exception est rencontree, impossible poursuivre, on passe en severe
				getManualManager().setExecutionStatus(-1);
				result = false;
			}
		}

		// Preconditions decide whether the rule applies: the first false skips the rest and the
		// result ends as IGNORED. An empty list lets the rule apply.
		for (RuleCondition condition : preconditions) {
			result = result && condition.eval(iObject);
		}

		if (result) {
			// All conditions must hold, and after the first false the remaining ones are not
			// evaluated. With no conditions the result is PASSED.
			for (RuleCondition condition : conditions) {
				result = result && condition.eval(iObject);
			}

			long endTime = System.currentTimeMillis();
			getManualManager()
					.getLogger()
					.traceDuration(
							"\tApplied " + getID() + " " + getName() + " : "
									+ result, startTime, endTime);
		} else {
			result = null;
		}

		if (result == null) {
			return IRule.PerformStatus.IGNORED;
		}

		return result ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}

	/**
	 * Delete the values of all the variables after
	 */
	private void deleteVariablesAfter() {
		// Clears every after-variable so that a value computed for the previous node is never read
		// for this one. The cast requires variables to be a HashMap.
		if (variables != null) {
			// Recuperation de l'ensemble des cles
			Set<String> varKey = ((HashMap<String, RuleVariable>) ((HashMap<String, RuleVariable>) this.variables)
					.clone()).keySet();
			// Parcours des variables de la regle
			if (varKey != null) {
				for (String ruleKey : varKey) {
					RuleVariable ruleVar = variables.get(ruleKey);
					if (ruleVar.isAfter()) {
						// nettoyage de la valeur associé à la variable
						ruleVar.setValue(null);
					}
				}
			}

		}
	}

	/**
	 * Compute the value of variables on evaluation
	 */
	private void evalVariablesAfter(Object iObject) throws XPathException {
		// Both passes iterate over a copy of the key set, so the remove and put below cannot break
		// the iteration. The first pass computes this-scoped variables without a query. The second
		// pass rereads the map and resolves every after-variable that has a query, using the
		// current values.
		deleteVariablesAfter();
		if (variables != null) {
			// Recuperation de l'ensemble des cles
			Set<String> varKey = ((HashMap<String, RuleVariable>) ((HashMap<String, RuleVariable>) this.variables)
					.clone()).keySet();
			// Parcours des variables de la regle
			if (varKey != null) {
				for (String ruleKey : varKey) {
					RuleVariable ruleVar = variables.get(ruleKey);
					if (ruleVar.isAfter()) {
						// Variable dependant du noeud courant
						RuleVariable newVar = getRuleVarQueryNull(ruleVar,
								iObject);
						if (newVar != null) {
							variables.remove(ruleKey);
							variables.put(ruleKey, newVar);
						}
					}
				}
			}
			// Recuperation de l'ensemble des cles
			Set<String> varKey2 = ((HashMap<String, RuleVariable>) ((HashMap<String, RuleVariable>) this.variables)
					.clone()).keySet();
			// Parcours des variables de la regle
			if (varKey2 != null) {
				for (String ruleKey : varKey2) {
					RuleVariable ruleVar = variables.get(ruleKey);
					if (ruleVar.isAfter()) {
						// Variable dont la requete contient des parametres
						RuleVariable newVar = getRuleVarQueryParam(ruleVar,
								iObject);
						if (newVar != null) {
							variables.remove(ruleKey);
							variables.put(ruleKey, newVar);
						}
					}
				}
			}
		}
	}

	/**
	 * Get the conditions
	 * @param root root element of the rule descriptor
	 */
	private void getConditions(Element root) throws XPathException {

		// Without a conditions element, the rule passes on every node that meets the
		// preconditions.
		if (root.getChild("conditions") != null) {
			List<Element> conditionNodes = root.getChild("conditions")
					.getChildren("condition");
			if (conditionNodes != null) {
				for (Element condition : conditionNodes) {
					conditions.add(parseCondition(condition));
				}
			}
		}
	}

	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		// iObject must be a DOM Node; each call reports one context for that node.
		Node iNode = (Node) iObject;
		List<IRuleFailContext> listOfRuleFC = new ArrayList<IRuleFailContext>();
		listOfRuleFC.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));
		return listOfRuleFC;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getLevel() {
		return level;
	}

	@Override
	public void setLevel(String strLevel) {
		level = strLevel;
	}

	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Get the preconditions
	 * @param root root element of the rule descriptor
	 */
	private void getPreconditions(Element root) {
		if (root.getChild("preconditions") != null) {
			List<Element> preconditionNodes = root.getChild("preconditions")
					.getChildren("precondition");
			if (preconditionNodes != null) {
				for (Element condition : preconditionNodes) {
					preconditions.add(parseCondition(condition));
				}
			}
		}
	}

	@Override
	public String getQuery() {
		return query;
	}

	/**
	 * Get the values -- method for variable with scope "this" and without
	 * query
	 * 
	 * @param ruleVar
	 *            : variable processed
	 * @param iObject
	 *            : the iObject managed by rules
	 * @return reference : variable processed
	 */
	private RuleVariable getRuleVarQueryNull(RuleVariable ruleVar, Object iObject)
			throws XPathException {

		RuleVariable result = null;

		// Only variables with scope this and no query are handled. Any other returns null, and the
		// caller keeps the stored variable.
		if ((ruleVar.getQuery() == null) && (ruleVar.getScope() != null)
				&& (ruleVar.getScope().equals(SCOPETHIS))) {

			result = new RuleVariable(ruleVar.getRule(), ruleVar.getName(),
					ruleVar.getScope(), ruleVar.getQuery(), ruleVar.getType(), ruleVar
							.getAttribute(), ruleVar.isAfter(), ruleVar.isDisplayed());

			RuleOperande rOpe = new RuleOperande(this);
			rOpe.setName(result.getName());
			rOpe.setType(result.getType());
			rOpe.setValue(result.getValue());
			result.setValue(rOpe.eval(iObject));

		}
		return result;
	}

	/**
	 * Get the values -- method
	 * 
	 * @param ruleVar
	 *            : variable processed
	 * @param iObject
	 *            : the iObject managed by rules
	 * 
	 * @return reference : variable processed
	 * @throws XPathException
	 */
	private RuleVariable getRuleVarQueryParam(RuleVariable ruleVar, Object iObject)
			throws XPathException {

		// Every {$ must be followed by a $}; otherwise indexOf returns -1 and substring throws.
		// Each loop pass replaces all occurrences of one reference.
		String ruleQuery = ruleVar.getQuery();
		// query avant traitement, restauree ensuite pour que les variables
		// qui referencent celle-ci recalculent a partir de la query d'origine
		String copy = ruleQuery;

		RuleVariable result = new RuleVariable(ruleVar.getRule(), ruleVar.getName(),
				ruleVar.getScope(), ruleVar.getQuery(), ruleVar.getType(), ruleVar
						.getAttribute(), ruleVar.isAfter(), ruleVar.isDisplayed());

		if (ruleQuery != null) {

			while (ruleQuery.contains(STARTEVAL)) {

				String var = ruleQuery
						.substring(ruleQuery.indexOf(STARTEVAL)
								+ STARTEVAL.length(), ruleQuery
								.indexOf(ENDEVAL));

				if (variables.get(var) != null) {

					RuleVariable tempoVar = variables.get(var);

					String value = tempoVar.getValue();
					if (value == null && tempoVar.getQuery() != null
							&& (tempoVar.isAfter() || tempoVar.getQuery().contains(STARTEVAL))) {
						// A referenced variable that is still null is resolved by recursion when it
						// is computed per node or its own query holds a reference, so references
						// must not form a cycle.
						value = getRuleVarQueryParam(tempoVar, iObject)
								.getValue();
					}
					if (value == null) {
						// valeur absente : remplacee par la chaine "null"
						value = "null";
					}
					ruleQuery = ruleQuery.replace(STARTEVAL + var
							+ ENDEVAL, value);

				} else {
					// variable inconnue : remplacee par la chaine "null"
					ruleQuery = ruleQuery.replace(STARTEVAL + var
							+ ENDEVAL, "null");
				}
			}
			result.setQuery(ruleQuery);

			/*
			 * Options scope on chemin courant ou sur Engins
			 */
			if (SCOPETHIS.equals(result.getScope())) {
				result.setValue(result.eval(iObject));
			} else {
				result.setValue(result.eval());
			}
			// restauration de la query avec ses parametres non remplaces
			result.setQuery(copy);
			return result;
		}
		return null;
	}

	@Override
	public String getScope() {
		return scope;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	@Override
	public Map<String, RuleVariable> getVariables() {
		return variables;
	}

	/**
	 * Get the variables
	 * @param root root element of the rule descriptor
	 */
	private void getVariables(Element root) throws XPathException {
		if (root.getChild("variables") != null) {
			List<Element> variableNodes = root.getChild("variables")
					.getChildren("variable");
			if (variableNodes != null) {
				for (Element variable : variableNodes) {
					RuleVariable var = parseVariable(variable);
					// Variables are keyed by name, so a later variable with the same name replaces
					// an earlier one.
					variables.put(var.getName(), var);
				}
			}
		}
	}

	/**
	 * parseCondition
	 * 
	 * @param condition
	 *            element describing the condition
	 * @return RuleCondition
	 */
	private RuleCondition parseCondition(Element condition) {

		// The leftvalue and operator children are required, and a missing one throws
		// NullPointerException. rightvalue is optional and leaves rValue null.
		Element elementLValue = condition.getChild("leftvalue");

		RuleOperande lValue = new RuleOperande(this);
		lValue.setName(elementLValue.getAttributeValue(NAME_ATTRIBUTE));
		lValue.setType(elementLValue.getAttributeValue(TYPE_ATTRIBUTE));
		lValue.setValue(elementLValue.getAttributeValue("value"));
		RuleOperande rValue = null;
		Element elementRValue = condition.getChild("rightvalue");
		if (elementRValue != null) {
			rValue = new RuleOperande(this);
			rValue.setName(elementRValue.getAttributeValue(NAME_ATTRIBUTE));
			rValue.setType(elementRValue.getAttributeValue(TYPE_ATTRIBUTE));
			rValue.setValue(elementRValue.getAttributeValue("value"));
		}

		Element elementOperator = condition.getChild("operator");

		RuleCondition ruleCondition = new RuleCondition(this);

		ruleCondition.setlValue(lValue);
		ruleCondition.setrValue(rValue);
		ruleCondition.setOperator(elementOperator.getValue());

		return ruleCondition;

	}

	/**
	 * parseVariable
	 * 
	 * @param variable
	 *            element describing the variable
	 * @return RuleVariable
	 */
	private RuleVariable parseVariable(Element variable) throws XPathException {

		boolean after = false;
		String rQuery = variable.getAttributeValue("query");
		String rScope = variable.getAttributeValue("scope");
		// On determine si variable est "after" i.e. à calculer après recuperation
		// des noeuds concerne par rule
		if (SCOPETHIS.equals(rScope) || (rQuery != null && rQuery.contains(STARTEVAL))) {
			after = true;
			isAfterVariables = true;
		}

		String rDisplayed = variable.getAttributeValue(DISPLAYED_ATTRIBUTE);
		boolean displayed = false;
		if (rDisplayed != null) {
			// An absent attribute means not displayed, and any value other than true, in any case,
			// also gives false.
			displayed = Boolean.parseBoolean(rDisplayed);
		}

		return new RuleVariable(this, variable
				.getAttributeValue(NAME_ATTRIBUTE), rScope, rQuery, variable
				.getAttributeValue(TYPE_ATTRIBUTE), variable
				.getAttributeValue("attribute"), after, displayed);
	}

	@Override
	public void setManualManager(ManualManager pManualManager) {
		manualManager = pManualManager;
	}

	/**
	 * setVariables
	 * 
	 * @param pVariables
	 *            variables of the rule
	 */
	public void setVariables(Map<String, RuleVariable> pVariables) {
		// The map must be a HashMap, because the after-variable methods cast it in order to clone
		// it. It must not be null when traceNode runs.
		variables = pVariables;
	}

	/**
	 * traceNode
	 * 
	 * @param node
	 *            node to describe
	 * @return String
	 */
	private String traceNode(Node node) {
		StringBuilder result = new StringBuilder("");

		// Output is text first, then attributes, then displayed variables. For text A, attribute
		// id=3 and a displayed variable v holding x, it gives @text='A';@id='3';@v='x';. Empty
		// text is omitted.
		if ((Utils.getText(node) != null) && !Utils.getText(node).equals("")) {
			result.append("@text='" + Utils.escape(Utils.getText(node)) + "';");
		}
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			result.append("@"
					+ node.getAttributes().item(i).getNodeName()
					+ "='"
					+ Utils.escape(node.getAttributes().item(i).getNodeValue())
					+ "';");
		}
		for (Map.Entry<String, RuleVariable> e : this.variables.entrySet()) {
			String key = e.getKey();
			RuleVariable value = e.getValue();
			if (value.isDisplayed()) {
				result.append("@" + key + "='" + Utils.escape(value.getValue())
						+ "';");
			}
		}

		return result.toString();
	}

}
