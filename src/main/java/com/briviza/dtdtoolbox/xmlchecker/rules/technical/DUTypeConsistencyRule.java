/*
 * Checks each du-inv node so that all of its du-sol children point, through their sol-mdata-ref
 * href, to MU documents with the same semprop-value text. apply takes the first MU document's
 * value as the reference, compares each later one with it, and stops at the first mismatch. Values
 * are read through the manual manager's XPath evaluation, so setManualManager must be called
 * first. getFailContext reports every attribute of the du-inv node.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

public final class DUTypeConsistencyRule extends JavaRuleManager implements IXMLCheckerRule
{

  /**
   * Manual manager 
   */
  private ManualManager manualManager;

  /**
   * {@inheritDoc}
   */
  @Override
  public IRule.PerformStatus apply(Object iObject)
  {
    // result also works as a stop flag: both loops test it, so no further MU document is queried
    // after the first mismatch.
    boolean result = true;
    // Holds the value read from the first MU document. Values "A", "A", "B" fail at the third,
    // while a single du-sol, or none, passes.
    String oldType = null;
    Node invNode = (Node)iObject;

    for (int i =0; i < invNode.getChildNodes().getLength() && result; i++)
    {
      if ("du-sol".equals(invNode.getChildNodes().item(i).getNodeName())) //$NON-NLS-1$
      {
        for (int j = 0 ; j < invNode.getChildNodes().item(i).getChildNodes().getLength() && result; j++)
        {
          Node child = invNode.getChildNodes().item(i).getChildNodes().item(j);
          // Only sol-mdata-ref children that carry an href take part; a du-sol without one is not
          // compared.
          if ("sol-mdata-ref".equals(child.getNodeName()) && child.getAttributes() != null && child.getAttributes().getNamedItem("href") != null) //$NON-NLS-1$
          {
            // mu file
            String muName = child.getAttributes().getNamedItem("href").getNodeValue(); //$NON-NLS-1$
            try
            {
              // quotes are doubled to stay inside the XPath string literal
              String docType = manualManager.getNodeText("doc('" + muName.replace("'", "''") + "')//semprop-value"); //$NON-NLS-1$ //$NON-NLS-2$
              if (oldType == null)
              {
                oldType = docType;
              }
              if (!oldType.equals(docType))
              {
                result = false;
              }
            }
            catch (XPathException e)
            {
              // An XPath error is logged as fatal and sets the execution status to -1, but the
              // loop goes on, and that MU document is left out of the comparison.
              this.getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2", this.getID(), this.getName(), e.getMessage()), e); //$NON-NLS-1$
              this.getManualManager().setExecutionStatus(-1);
            }
          }
        }
      }
    }
    return result ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IRuleFailContext> getFailContext(Object iObject)
  {

    Node iNode = (Node) iObject;
    
    return this.traceNode(iNode);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getID()
  {
    return "92";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ManualManager getManualManager()
  {
    return this.manualManager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage()
  {
    return "In file {product-file}, DU Invariant {code} contains DU Solutions which do not have the same type.";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return "du-type-consistency";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQuery()
  {
    return "//du-inv";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getScope()
  {
    return "product"; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, RuleVariable> getVariables()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setManualManager(ManualManager pManualManager)
  {
    this.manualManager = pManualManager;

  }
  
  /**
   * Trace a node.
   * 
   * @param node The node to trace
   * @return The list of fail context
   */
  private List<IRuleFailContext> traceNode(Node node)
  {
    List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
    // Builds "@name='value'" pairs joined by ";" in the attribute map's order, with values
    // escaped; attributes code and type give "@code='...';@type='...'". A du-inv without
    // attributes gets an empty context string.
    if (node.hasAttributes())
    {
      String result = "@" + node.getAttributes().item(0).getNodeName(); //$NON-NLS-1$
      result += "='" + Utils.escape(node.getAttributes().item(0).getNodeValue()) + "'"; //$NON-NLS-1$ //$NON-NLS-2$

      for (int i = 1; i < node.getAttributes().getLength(); i++)
      {
        result += ";@" + node.getAttributes().item(i).getNodeName(); //$NON-NLS-1$
        result += "='" + Utils.escape(node.getAttributes().item(i).getNodeValue()) + "'"; //$NON-NLS-1$ //$NON-NLS-2$
      }
      list.add(new RuleFailContext("du-inv", result)); //$NON-NLS-1$
    }
    else
    {
      list.add(new RuleFailContext("du-inv", "")); //$NON-NLS-1$
    }
    return list;
  }
}
