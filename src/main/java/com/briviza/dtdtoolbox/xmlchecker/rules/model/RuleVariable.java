/*
 * Holds a named value that rule operands can refer to, computed by a query against a document
 * through the rule's manual manager. The type picks which manager call builds the value. Most
 * constructors compute it at once against the container document "cont:" plus scope. When the
 * isAfter flag is passed as true, nothing is computed and value stays null until setValue or a
 * later eval. eval(Object) recomputes against the document that holds a given node, and only
 * returns the result without storing it.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

public final class RuleVariable {
	/**
	 * Name of the XPath doc() function that prefixes every query built in eval(String).
	 */
	private static final String DOCUMENT = "doc";
	private String name;
	private String scope;
	private String query;
	private String attribute;
	private String type;
	private String value;
	/**
	 * Set when evaluation is deferred. The constructor then leaves value null.
	 */
	private boolean isAfter = false;
	/**
	 * Only stored here and read back through isDisplayed.
	 */
	private boolean isDisplayed = false;
	
	
	private IXMLCheckerRule rule;
	
	public RuleVariable(IXMLCheckerRule pRule,String pName, String pScope, String pQuery, String pType, String pAttribute) throws XPathException {
		super();
		this.rule = pRule;
		this.name = pName;
		this.scope = pScope; 
		this.query = pQuery;
		this.type = pType;
		this.attribute = pAttribute;
		// Evaluation runs in the constructor, so rule and its manual manager must already be
		// usable when the variable is built.
		value = eval();
	}
	
	public RuleVariable(IXMLCheckerRule pRule,String pName, String pScope, String pQuery, String pType, String pAttribute,boolean pDisplayed) throws XPathException  {
		super();
		this.rule = pRule;
		this.name = pName;
		this.scope = pScope; 
		this.query = pQuery;
		this.type = pType;
		this.attribute = pAttribute;
		this.isDisplayed = pDisplayed;
		value = eval();
	}
	
	public RuleVariable(IXMLCheckerRule pRule,String pName, String pScope, String pQuery, String pType, String pAttribute, boolean pIsAfter, boolean pDisplayed) throws XPathException  {
		super();
		this.rule = pRule;
		this.name = pName;
		this.scope = pScope; 
		this.query = pQuery;
		this.type = pType;
		this.attribute = pAttribute;
		// When deferred, eval is skipped and value keeps its null default.
		if(pIsAfter) {
			this.isAfter = pIsAfter;
		} else {
			value = eval();
		}
		this.isDisplayed = pDisplayed;
	}
	
	/**
	 * Scope "manual" becomes "cont:manual".
	 */
	public String eval() throws XPathException {
		return eval("cont:"+scope);
	}
	
	/**
	 * Looks up the name of the document that holds the node and evaluates against it. A failure is
	 * logged at trace level and gives null, and so does a node with no document name.
	 */
	public String eval(Object iObject) {
		Node iNode = (Node) iObject;
		String result = null;
		try {
			String thisDoc = rule.getManualManager().getiRepository().getDocumentName(iNode);
			if (thisDoc != null) {
				result = eval(thisDoc);
			}
		} catch (Exception e) {
			rule.getManualManager().getLogger().trace("Error while evaluating VARIABLE '"+name+"' : "+e.getMessage());
		}
		rule.getManualManager().getLogger().debug("\tVariable "+this.getName()+" ("+type+"): "+result);
		return result;
	}
	
	/**
	 * Builds the query text by concatenation. pScope "a.xml" and query "//figure" give
	 * "doc('a.xml')//figure". The intersection type ignores pScope and combines query and
	 * attribute with the rule's other variables. An unknown type returns null.
	 */
	public String eval(String pScope) throws XPathException {
		String result = null;
		if ("aircraft-range".equals(type)) {
			result = rule.getManualManager().buildListAircraftRange(DOCUMENT+"('" + pScope + "')" + query, attribute);
		} else if ("list".equals(type)) {
			result = rule.getManualManager().buildList(DOCUMENT+"('" + pScope + "')" + query, attribute);
		} else if ("attribute".equals(type)) {
			result = rule.getManualManager().getAttribute(DOCUMENT+"('" + pScope + "')" + query, attribute);
		} else if ("attribute-parent".equals(type)) {
			result = rule.getManualManager().getParentAttribute(DOCUMENT+"('" + pScope + "')" + query, attribute);
		} else if ("text".equals(type)) {
			result = rule.getManualManager().getNodeText(DOCUMENT+"('" + pScope + "')" + query);
		} else if ("node-type".equals(type)) {
			result = rule.getManualManager().getNodeType(DOCUMENT+"('" + pScope + "')" + query);
		} else if ("intersection".equals(type)) {
			result = rule.getManualManager().getIntersectionType(query,attribute,rule.getVariables());
		}
		
		rule.getManualManager().getLogger().debug("\tVariable "+this.getName()+" ("+type+"): "+result);
		return result;
	}

	/**
	 * @return the attribute
	 */
	public String getAttribute() {
		return attribute;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the query
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * @return the rule
	 */
	public IXMLCheckerRule getRule() {
		return rule;
	}

	/**
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param pAttribute the attribute to set
	 */
	public void setAttribute(String pAttribute) {
		attribute = pAttribute;
	}

	/**
	 * @param pName the name to set
	 */
	public void setName(String pName) {
		name = pName;
	}

	/**
	 * @param pQuery the query to set
	 */
	public void setQuery(String pQuery) {
		query = pQuery;
	}

	/**
	 * @param pRule the rule to set
	 */
	public void setRule(IXMLCheckerRule pRule) {
		rule = pRule;
	}

	/**
	 * @param pScope the scope to set
	 */
	public void setScope(String pScope) {
		scope = pScope;
	}

	/**
	 * @param pType the type to set
	 */
	public void setType(String pType) {
		type = pType;
	}

	/**
	 * @param pValue the value to set
	 */
	public void setValue(String pValue) {
		value = pValue;
	}

	public boolean isAfter() {
		return isAfter;
	}

	public void setAfter(boolean isAfterBoolean) {
		this.isAfter = isAfterBoolean;
	}

	public boolean isDisplayed() {
		return isDisplayed;
	}

	public void setDisplayed(boolean isDisplayedBoolean) {
		this.isDisplayed = isDisplayedBoolean;
	}
}
