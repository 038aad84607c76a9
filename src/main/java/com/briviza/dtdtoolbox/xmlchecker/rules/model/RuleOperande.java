/*
 * Turns one side of a rule condition into a string taken from the DOM node under check, from a
 * rule variable or from the literal value. eval picks the source from type, and the private
 * helpers walk parents, children or the root of the node. Name holds the attribute, variable or
 * element name each type needs. A null result means "absent", and RuleOperator treats it apart
 * from an empty string.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class RuleOperande {
	private String name;
	private String type;
	private String value;
	
	private IXMLCheckerRule rule;
	
	public RuleOperande(IXMLCheckerRule pRule) {
		super();
		this.rule = pRule;
	}
	
	/**
	 * Each branch tests a different type string, so at most one replaces the literal value. An
	 * unknown or null type returns value unchanged.
	 */
	public String eval(Object iObject) {
		String result = value;
		if ("attribute".equals(type)) {
			result = evalAttribute(iObject);
		}
		if ("attribute-parent".equals(type)) {
			result = evalAttributeParent(iObject);
		}
		if ("attribute-ancestor".equals(type)) {
			result = evalAttributeAncestor(iObject);
		}
		// A variable is looked up only when the rule has variables and one of that name. Otherwise
		// the literal value is kept.
		if ("variable".equals(type) && rule.getVariables() != null && rule.getVariables().get(name) != null) {
			result = rule.getVariables().get(name).getValue();
		}
		if ("text".equals(type)) {
			result = Utils.getText((Node) iObject);
		}
		if ("text-content".equals(type)) {
			result = Utils.getTextContent((Node) iObject);
		}
		if ("aircraft-range".equals(type)) {
			result = Utils.getAircraftRange((Node) iObject,rule.getManualManager(),rule.getName());
		}
		if ("node-type".equals(type)) {
			result = ((Node) iObject).getNodeName();
		}
		
		if ("children-type".equals(type)) {
			result = evalChildrenType(iObject);
		}
		
		if ("depth".equals(type)) {
			result = evalDepth(iObject);
		}
		
		if ("parent-type".equals(type)) {
			result = ((Node) iObject).getParentNode().getNodeName();
		}
		
		if ("root-type".equals(type)) {
			result = Utils.getRoot((Node) iObject);
		}
		
		if ("root-attribute".equals(type)) {
			result = evalRootAttribute(iObject);
		}
		rule.getManualManager().getLogger().debug("\tEval : "+name+" ("+type+") = "+result);
		return result;
	}
	
	/**
	 * Returns null when the node has no such attribute, so a "defined" condition fails and most
	 * other operators pass.
	 */
	private String evalAttribute(Object iObject) {
		String result = null;
		Node node = (Node) iObject;
		NamedNodeMap iAttrs = node.getAttributes();
		Node attrNode = iAttrs.getNamedItem(name);
		if(attrNode != null) {
			result = attrNode.getNodeValue();
		}
		return result;
	}
	
	/**
	 * Name must be "element,attribute", for example "section,id". The search starts at the parent
	 * and returns the attribute of the nearest ancestor named "section" that carries "id". Any
	 * other comma count gives null.
	 */
	private String evalAttributeAncestor(Object iObject) {
		String result = null;
		Node node = (Node) iObject;
		String[] nameTab = name.split(",");
		String nodeName = null;
		String attName = null;
		if (nameTab == null || nameTab.length != 2) {
			return result;
		} else {
			nodeName = nameTab[0];
			attName = nameTab[1];
		}
		node = node.getParentNode();
		while (result == null && node != null) {
			if (node.getNodeName().equals(nodeName)) {
				NamedNodeMap iAttrs = node.getAttributes();
				// The document node at the top of the chain has no attribute map.
				if (iAttrs != null) {
					Node attrNode = iAttrs.getNamedItem(attName);
					if(attrNode != null) {
						result = attrNode.getNodeValue();
						break;
					}
				}
			}
			node = node.getParentNode();
		}
		return result;
	}
	
	/**
	 * Unlike the ancestor form, no element name is checked. The nearest ancestor carrying the
	 * attribute wins, and the loop condition stops the walk once result is set.
	 */
	private String evalAttributeParent(Object iObject) {
		String result = null;
		Node node = (Node) iObject;
		node = node.getParentNode();
		while (result == null && node != null) {
			NamedNodeMap iAttrs = node.getAttributes();
			if (iAttrs != null) {
				Node attrNode = iAttrs.getNamedItem(name);
				if(attrNode != null) {
					result = attrNode.getNodeValue();
				}
			}
			node = node.getParentNode();
		}
		return result;
	}
	
	/**
	 * Joins the names of the child nodes whose text content is not empty with commas, for example
	 * "title,para". A node whose children have no text gives "".
	 */
	private String evalChildrenType(Object iObject) {
		String result = null;
		Node node = (Node) iObject;
		if (node.getChildNodes() != null) {
			StringBuilder sb = new StringBuilder("");
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				if (!"".equals(node.getChildNodes().item(i).getTextContent()) && node.getChildNodes().item(i).getTextContent() != null) {
					sb.append(node.getChildNodes().item(i).getNodeName()+",");
				}
			}
			result = sb.toString();
		}
		// Drops the trailing comma left by the loop.
		if (result != null && result.length() > 0) {
			result = result.substring(0, result.length()-1);
		}
		return result;
	}
	
	/**
	 * Counts the node itself plus each ancestor whose name equals name. A node inside two "list"
	 * ancestors gives "3".
	 */
	private String evalDepth(Object iObject) {
		String result = "";
		int depth = 1;
		Node node = (Node) iObject;
		node = node.getParentNode();
		while (node != null) {
			if (name.equals(node.getNodeName())) {
				depth++;
			}
			node = node.getParentNode();
		}
		result += depth;
		return result;
	}
	
	/**
	 * Starts from "" rather than null, so a missing root attribute still counts as defined.
	 */
	private String evalRootAttribute(Object iObject) {
		String result = "";
		Node node = (Node) iObject;
		node = Utils.getRootNode(node);
		NamedNodeMap iAttrs = node.getAttributes();
		if (iAttrs != null) {
			Node attrNode = iAttrs.getNamedItem(name);
			if(attrNode != null) {
				result = attrNode.getNodeValue();
			}
		}
		return result;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the rule
	 */
	public IXMLCheckerRule getRule() {
		return rule;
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
	 * @param pName the name to set
	 */
	public void setName(String pName) {
		name = pName;
	}
	/**
	 * @param pRule the rule to set
	 */
	public void setRule(IXMLCheckerRule pRule) {
		rule = pRule;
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
}
