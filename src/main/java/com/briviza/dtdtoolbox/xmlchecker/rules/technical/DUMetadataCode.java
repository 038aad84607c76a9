/*
 * Checks, for each du-sol node selected by getQuery, that the DU document named by its
 * sol-content-ref and the MU document named by its sol-mdata-ref have the same "code" attribute on
 * their root elements. apply reads both href values through getCode, which also stores them in
 * duName and muName. getFailContext later reads those fields, so it reports the names seen by the
 * latest apply call on this instance. Documents are looked up in the manual manager's repository,
 * so setManualManager must be called before apply.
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

/**
 * Rule run on each du-sol node. It fails only when the DU document and the MU document it
 * references are both found, and the "code" attributes of their roots differ.
 */
public final class DUMetadataCode extends JavaRuleManager implements IXMLCheckerRule
{

  /**
   * Written by getCode during apply and read by getFailContext. They are not reset between calls,
   * so a node without the matching href leaves the previous value in place.
   */
  private String duName = null;
  private String muName = null;
  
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
    
    // Any exception thrown in this block is logged as fatal and sets the execution status to -1,
    // after which the method falls through and returns PASSED.
    try
    {

      Node node = (Node)iObject;
      
      List<Node> childContent = Utils.getChildrenByName("sol-content-ref", node);
      String contentCode = null;
      String mDataCode = null;
      // A code is read only when exactly one sol-content-ref child exists; zero or several leave
      // contentCode null, which makes the comparison below pass.
      if (childContent != null && childContent.size() == 1)
      {
        contentCode = this.getCode(childContent.get(0), true);
      }
      List<Node> childMData = Utils.getChildrenByName("sol-mdata-ref", node);
      if (childMData != null && childMData.size() == 1)
      {
        mDataCode = this.getCode(childMData.get(0), false);
      }
      // Failure needs both codes present and different: a DU root code "A" against an MU root code
      // "B" fails, while a missing document or missing child passes.
      if (mDataCode != null && contentCode != null && !mDataCode.equals(contentCode)) 
      {
        return IRule.PerformStatus.FAILED;
      }

    }
    catch (Exception e)
    {
      this.getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2", this.getID(), this.getName(), e.getMessage()), e); //$NON-NLS-1$
      this.getManualManager().setExecutionStatus(-1);
    }
    
    return IRule.PerformStatus.PASSED;
  }
  
  /**
   * Return the code of the file description
   * @param node The sol-content-ref or sol-mdata-ref
   * @param isDu true if code of du 
   * @return The code
   * @throws PDOMException in case of issue with getting file
   */
  private String getCode(Node node, boolean isDu) throws PDOMException
  {
    // Returns null when the node has no attributes, has no href, or names a document the
    // repository does not hold. The href is recorded in duName or muName before the repository
    // lookup, so the name is kept even when the document is missing.
    String code = null;
    
    NamedNodeMap attr = node.getAttributes();
    if (attr != null)
    {
      Node hrefAttr = attr.getNamedItem("href"); //$NON-NLS-1$
      if (hrefAttr != null)
      {
        String fileName = hrefAttr.getNodeValue();
        if (fileName != null)
        {
          if (isDu) 
          {
            duName = fileName;
          } else 
          {
            muName = fileName;
          }
          if (this.manualManager.getiRepository().containsDocument(fileName))
          {
            Document du = this.manualManager.getiRepository().getDocument(fileName);
            // DOM getAttribute returns an empty string for an absent attribute, so a root without
            // code compares as "" rather than being skipped.
            code = du.getDocumentElement().getAttribute("code");
          }
        }
      }
    }
    return code;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IRuleFailContext> getFailContext(Object iObject)
  {
    Node iNode = (Node) iObject;
    
    List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
    
    // The context keys have the same names as the {du-file-name} and {mu-file-name} placeholders
    // in getMessage. Their values come from the fields set by the latest apply, not from iNode.
    list.add(new RuleFailContext(iNode.getNodeName(), "@du-file-name='" + Utils.escape(this.duName) + "';@mu-file-name='" + Utils.escape(this.muName) + "';"));

    return list;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getID()
  {
    return "18";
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
    return "The DU Solution {du-file-name} and its MU file {mu-file-name} do not have the same value for attribute 'code' of their root element.";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return "Du metadata code";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQuery()
  {
    return "//du-sol";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getScope()
  {
    return "product";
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

}
