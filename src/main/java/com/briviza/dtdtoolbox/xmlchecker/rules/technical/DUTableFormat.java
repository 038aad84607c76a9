/*
 * Checks that each table element in DU content forms a well-formed grid. apply records the table's
 * lid for the fail report and ignores tables that contain a graphref child. For each tgroup it
 * reads the cols count and picks one of two checks: the colspan check maps entries through column
 * names so namest/nameend spans can be resolved, and it is used when at least one colspec carries
 * a non-empty colname; the other check handles only morerows. Both checks build a rows-by-columns
 * matrix of 0/1 cells over thead and tbody rows in document order, then require every row to be
 * filled contiguously from the left. tableId is instance state set by apply and read by
 * getFailContext, so the two must be called in that order for the same table.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public final class DUTableFormat extends JavaRuleManager implements IXMLCheckerRule
{

  /**
   * Holds the lid of the table last passed to apply, or an empty string when it has none;
   * traceNode reports it.
   */
  private String tableId = null;

  /**
   * Manual manager
   */
  private ManualManager manualManager;

  private static final String ROW = "row";

  private static final String TBODY = "tbody";

  private static final String THEAD = "thead";

  /**
   * Prefix for the generated names of colspecs without a colname, followed by the colspec's
   * 1-based position.
   */
  private static final String AUTOMATIC_CALCULATION = "AutomaticCalculation";

  private static final String NAME_ST = "namest";

  private static final String NAME_END = "nameend";

  private static final String MORE_ROWS = "morerows";

  /**
   * {@inheritDoc}
   */
  @Override
  public IRule.PerformStatus apply(Object iObject)
  {
    IRule.PerformStatus status = IRule.PerformStatus.PASSED;

    Node table = (Node) iObject;

    // Reset on every call so that a table without a lid does not report the lid of a previous
    // table.
    this.tableId = "";
    for (int i = 0; i < table.getAttributes().getLength(); i++)
    {
      if (table.getAttributes().getNamedItem("lid") != null) //$NON-NLS-1$
      {
        this.tableId = table.getAttributes().getNamedItem("lid").getTextContent(); //$NON-NLS-1$
      }
    }

    Node tgroupNode = null;
    for (int i = 0; i < table.getChildNodes().getLength(); i++)
    {
      // table has a graphref child, so we ignore it
      if (table.getChildNodes().item(i).getNodeName().equals("graphref")) //$NON-NLS-1$
      {
        // Returning here skips any tgroup that comes after the graphref; a tgroup before it that
        // failed has already returned FAILED.
        return IRule.PerformStatus.IGNORED;
      }
      if (table.getChildNodes().item(i).getNodeName().equals("tgroup")) //$NON-NLS-1$
      {
        int numberOfColumns = -1;
        tgroupNode = table.getChildNodes().item(i);
        // The cols attribute must be present and numeric; otherwise the lookup or the parse throws
        // out of apply, since nothing here catches it.
        numberOfColumns = Integer.parseInt(tgroupNode.getAttributes().getNamedItem("cols").getTextContent());  //$NON-NLS-1$

        if (numberOfColumns != -1)
        {
          int numberOfColspec = 0;
          int numberOfMissingColname = 0;
          for (int j = 0; j < tgroupNode.getChildNodes().getLength(); j++)
          {
            if (tgroupNode.getChildNodes().item(j).getNodeName().equals("colspec")) //$NON-NLS-1$
            {
              numberOfColspec += 1;
              if (tgroupNode.getChildNodes().item(j).getAttributes().getNamedItem("colname") == null ||  //$NON-NLS-1$
                      tgroupNode.getChildNodes().item(j).getAttributes().getNamedItem("colname").getTextContent().equals("")) //$NON-NLS-1$ //$NON-NLS-2$
              {
                numberOfMissingColname += 1;
              }
            }
          }
          // Uses the colspan check when at least one colspec has a non-empty colname. Three
          // colspecs with one name missing gives 1 != 3, so the colspan check runs; three with all
          // three missing, or no colspec at all, uses the no-colspan check.
          if (numberOfColspec != 0 && (numberOfMissingColname == 0 || numberOfMissingColname != numberOfColspec)) // colname exists
          {
            status = checkTableValidityColspanCase(tgroupNode, numberOfColumns);
          }
          else
          {
            status = checkTableValidityNoColspanCase(tgroupNode, numberOfColumns);
          }
        }
        // The first failing tgroup ends the scan; otherwise the status of the last tgroup checked
        // is returned.
        if (status == IRule.PerformStatus.FAILED)
        {
          return status;
        }
      }
    }
    return status;
  }

  /**
   * check table validity colspan case, table has colspec colname attributes
   * 
   * 
   * TODO handle case of multiple successive spanning cells with morerows et spanname
   * 
   * we can observe table entry patterns like:
   * 
   * <row><!-- row 1 --> <entry namest="col_2" nameend="col_3" morerows="1">2 lignes 2 col decales</entry> <entry namest="col_5" nameend="col_6" morerows="1">2 lignes 2 col decales</entry><!-- no col-span
   * case handling --> </row> <row><!-- row 2 --> <entry/><!-- no col-span case handling --> </row>
   * 
   * @param tgroupNode
   * @param numberOfColumns
   * @return
   */
  private IRule.PerformStatus checkTableValidityColspanCase(Node tgroupNode, int numberOfColumns)
  {
    // A name's position in this list is the column index used to resolve namest and nameend.
    List<String> columnNames = getColumnsNames(tgroupNode);

    int numberOfRows = getNumberOfRows(tgroupNode);
    // A tgroup with no row directly under thead or tbody is reported as malformed.
    if (numberOfRows == 0)
    {
      return IRule.PerformStatus.FAILED;
    }
    // scanning starts at row 0
    int[][] t;
    t = scanTable(tgroupNode, numberOfRows, numberOfColumns, 0, columnNames);
    // A null matrix means scanTable found a span that does not start at its own column, or a cell
    // falling outside the grid.
    if (t == null)
    {
      return IRule.PerformStatus.FAILED;
    }
    // now we check that no empty cell is followed
    // by a filled cell in the same row further in the right
    for (int b = 0; b < numberOfRows; b++)
    {
      for (int c = 0; c < numberOfColumns; c++)
      {
        // Cells hold only 0 or 1, so a positive sum over the cells to the right means a filled
        // cell after a gap: row [1,0,1] fails while [1,1,0] passes.
        if (t[b][c] != 1)
        {
          int numberOfFollowinfCell = 0;
          for (int d = c + 1; d < numberOfColumns; d++)
          {
            numberOfFollowinfCell = numberOfFollowinfCell + t[b][d];
          }
          if (numberOfFollowinfCell > 0)
          {
            return IRule.PerformStatus.FAILED;
          }
        }
      }
    }
    return IRule.PerformStatus.PASSED;
  }

  /**
   * Check table validity no colspan case, that's the case where table has no colspec colname attributes
   * 
   * 
   * @param tgroupNode
   * @param numberOfColumns
   * @return status
   */
  @SuppressWarnings("unused")
  private IRule.PerformStatus checkTableValidityNoColspanCase(Node tgroupNode, int numberOfColumns)
  {
    // i is the matrix row index. It runs through thead rows and then tbody rows in document order,
    // so header and body rows share one grid.
    int i = 0;
    Node row;
    int numberOfRows = 0;

    // count rows
    for (int b = 0; b < tgroupNode.getChildNodes().getLength(); b++)
    {
      if (tgroupNode.getChildNodes().item(b).getNodeName().equals(THEAD) || tgroupNode.getChildNodes().item(b).getNodeName().equals(TBODY))
      {
        Node headOrBody = tgroupNode.getChildNodes().item(b);
        for (int c = 0; c < headOrBody.getChildNodes().getLength(); c++)
        {
          if (headOrBody.getChildNodes().item(c).getNodeName().equals(ROW))
          {
            numberOfRows = numberOfRows + 1;
          }
        }
      }
    }

    if (numberOfRows == 0)
    {
      return IRule.PerformStatus.FAILED;
    }

    // create table
    int[][] t = new int[numberOfRows][numberOfColumns];

    // fill tab with y's (that are 1's)
    for (int b = 0; b < tgroupNode.getChildNodes().getLength(); b++)
    {
      if (tgroupNode.getChildNodes().item(b).getNodeName().equals(THEAD) || tgroupNode.getChildNodes().item(b).getNodeName().equals(TBODY))
      {
        Node headOrBody = tgroupNode.getChildNodes().item(b);
        for (int c = 0; c < headOrBody.getChildNodes().getLength(); c++)
        {
          if (headOrBody.getChildNodes().item(c).getNodeName().equals(ROW))
          {
            row = headOrBody.getChildNodes().item(c);
            int j = 0;
            for (int d = 0; d < row.getChildNodes().getLength(); d++)
            {
              if (row.getChildNodes().item(d).getNodeName().equals("entry")) //$NON-NLS-1$
              {

                // Skips cells already filled by a morerows from above. An entry with no free cell
                // left in its row indexes past the grid below and fails.
                while (j < numberOfColumns && t[i][j] == 1)
                {
                  j = j + 1;
                }

                Node column = row.getChildNodes().item(d);
                try
                {
                  // The loop above leaves j on a free cell, or past the grid, which throws and fails.
                  if (t[i][j] == 0)
                  {
                    t[i][j] = 1;
                    if (column.getAttributes().getNamedItem(MORE_ROWS) != null)
                    {
                      // Marks the same column in the next morerows rows: morerows="2" at row 3,
                      // column 1 marks rows 4 and 5. A span past the last row throws and fails the
                      // table, while a non-numeric value throws NumberFormatException, which is
                      // not caught here.
                      int morerows = Integer.parseInt(column.getAttributes().getNamedItem(MORE_ROWS).getTextContent());

                      for (int k = 1; k < morerows + 1; k++)
                      {
                        t[i + k][j] = 1;
                      }
                    }
                  }
                }
                catch (IndexOutOfBoundsException e)
                {
                  return IRule.PerformStatus.FAILED;
                }
                // Moves past the cell just placed so the next entry starts at the following
                // column.
                j = j + 1;
              }
            }

            while (j < numberOfColumns && t[i][j] == 1)
            {
              j = j + 1;
            }
            if (j > numberOfColumns)
            {
              return IRule.PerformStatus.FAILED;
            }

            // Advanced once per row element, matching the count made above, so every counted row
            // gets its own matrix row.
            i = i + 1;
          }
        }
      }
    }
    // now we check that no empty cell is followed
    // by a filled cell in the same row further in the right
    for (int b = 0; b < numberOfRows; b++)
    {
      for (int c = 0; c < numberOfColumns; c++)
      {
        // Entries fill each row from the left, so gaps here can only come from morerows cells
        // placed by earlier rows. With three columns, a morerows in column 2 of row 1 followed by
        // a row 2 with one entry gives [1,0,1] and fails.
        if (t[b][c] != 1) // means that cell is empty
        {
          int numberOfFollowinfCell = 0;
          for (int d = c + 1; d < numberOfColumns; d++)
          {
            numberOfFollowinfCell = numberOfFollowinfCell + t[b][d];
          }
          if (numberOfFollowinfCell > 0)
          {
            return IRule.PerformStatus.FAILED;
          }
        }
      }
    }
    return IRule.PerformStatus.PASSED;
  }

  /**
   * getColumnsNames
   * 
   * @param tgroupNode
   * @return
   */
  private List<String> getColumnsNames(Node tgroupNode)
  {
    ArrayList<String> columnNames = new ArrayList<String>();
    int counter = 0;
    for (int i = 0; i < tgroupNode.getChildNodes().getLength(); i++)
    {
      if (tgroupNode.getChildNodes().item(i).getNodeName().equals("colspec")) //$NON-NLS-1$
      {
        counter++;
        // The second colspec without a colname is named AutomaticCalculation2, so unnamed columns
        // still hold their position in the list.
        String colName = DUTableFormat.AUTOMATIC_CALCULATION + counter;
        if (tgroupNode.getChildNodes().item(i).getAttributes().getNamedItem("colname") != null && !tgroupNode.getChildNodes().item(i).getAttributes().getNamedItem("colname").getTextContent().equals("")) //$NON-NLS-1$
        {
          colName = tgroupNode.getChildNodes().item(i).getAttributes().getNamedItem("colname").getTextContent();
        }
        // counter - 1 always equals the list's current size, so this call appends.
        columnNames.add(counter - 1, colName);
      }
    }
    return columnNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IRuleFailContext> getFailContext(Object iObject)
  {
    // Reports the lid stored by the latest apply; iObject is not read.
    return traceNode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getID()
  {
    return "80";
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
    // {lid} has the same name as the key written by traceNode.
    return "Invalid table in DU file {file-name}: table with lid {lid} is not well formed";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return "table-format";
  }

  /**
   * getNumberOfRows
   * 
   * @param tgroupNode
   * @return
   */
  private int getNumberOfRows(Node tgroupNode)
  {
    // Counts only row elements that are direct children of a thead or tbody directly under the
    // tgroup; scanTable walks rows the same way, so its row index stays inside this count.
    int numberOfRows = 0;
    // count rows
    for (int b = 0; b < tgroupNode.getChildNodes().getLength(); b++)
    {
      if (tgroupNode.getChildNodes().item(b).getNodeName().equals(THEAD) || tgroupNode.getChildNodes().item(b).getNodeName().equals(TBODY))
      {
        Node headOrBody = tgroupNode.getChildNodes().item(b);
        for (int c = 0; c < headOrBody.getChildNodes().getLength(); c++)
        {
          if (headOrBody.getChildNodes().item(c).getNodeName().equals(ROW))
          {
            numberOfRows = numberOfRows + 1;
          }
        }
      }
    }
    return numberOfRows;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQuery()
  {
    return "//table";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getScope()
  {
    return "du-content";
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
   * scanTable
   * 
   * @param tgroupNode
   * @param numberOfRows
   * @param numberOfColumns
   * @param cpt
   * @param columnNames
   * @return the filled matrix, or null if the table is not well formed
   */
  private int[][] scanTable(Node tgroupNode, int numberOfRows, int numberOfColumns, int cpt, List<String> columnNames)
  {
    // Scanning starts at row cpt; the only caller passes 0.
    int i = cpt;
    int[][] t;
    Node row;
    t = new int[numberOfRows][numberOfColumns];

    // "transpose" table, i.e. create matrix that place each cell of the
    // table on the matching cell for the multicells items
    for (int b = 0; b < tgroupNode.getChildNodes().getLength(); b++)
    {
      if (tgroupNode.getChildNodes().item(b).getNodeName().equals(THEAD) || tgroupNode.getChildNodes().item(b).getNodeName().equals(TBODY))
      {
        Node headOrBody = tgroupNode.getChildNodes().item(b);
        for (int c = 0; c < headOrBody.getChildNodes().getLength(); c++)
        {
          if (headOrBody.getChildNodes().item(c).getNodeName().equals(ROW))
          {
            row = headOrBody.getChildNodes().item(c);
            int j = 0;
            for (int d = 0; d < row.getChildNodes().getLength(); d++)
            {
              if (row.getChildNodes().item(d).getNodeName().equals("entry")) //$NON-NLS-1$
              {

                // Skips cells already filled by a span or a morerows from earlier entries; if no
                // cell is left, t[i][j] below throws and the table fails.
                while (j < numberOfColumns && t[i][j] == 1)
                {
                  j++;
                }

                Node column = row.getChildNodes().item(d);
                try
                {
                  if (t[i][j] == 0)
                  {
                    // An entry with only namest or only nameend matches none of the three branches
                    // below and fills just this cell.
                    t[i][j] = 1;
                    if (column.getAttributes().getNamedItem(MORE_ROWS) != null &&
                        column.getAttributes().getNamedItem(NAME_ST) == null && column.getAttributes().getNamedItem(NAME_END) == null)
                    {
                      int morerows = Integer.parseInt(column.getAttributes().getNamedItem(MORE_ROWS).getTextContent());

                      for (int k = 1; k < morerows + 1; k++)
                      {
                        t[i + k][j] = 1;
                      }
                    }
                    // A span without morerows must have its namest name the column the entry lands
                    // on. With names [c1,c2,c3,c4], an entry at j=1 with namest c2 and nameend c4
                    // gives 3-1=2, marks columns 2 and 3, and leaves j at 3 before the step below
                    // moves it to 4.
                    if (column.getAttributes().getNamedItem(MORE_ROWS) == null && column.getAttributes().getNamedItem(NAME_ST) != null &&
                        column.getAttributes().getNamedItem(NAME_END) != null)
                    {

                      String startColName, endColName;

                      startColName = column.getAttributes().getNamedItem(NAME_ST).getTextContent();
                      endColName = column.getAttributes().getNamedItem(NAME_END).getTextContent();

                      // indexOf returns the first matching name, or -1 for an unknown name, which
                      // never equals j.
                      if (columnNames.indexOf(startColName) != j)
                      {
                        return null;
                      }

                      int nbColSkipped = columnNames.indexOf(endColName) - columnNames.indexOf(startColName);

                      if (nbColSkipped > 0)
                      {
                        for (int k = 1; k < nbColSkipped + 1; k++)
                        {
                          t[i][j + k] = 1;
                        }
                        j = j + nbColSkipped;
                      }
                    }
                    // A span with morerows marks a block of nbColSkipped+1 columns by morerows+1
                    // rows starting at t[i][j]. Span c2..c3 with morerows="1" at j=1 marks rows i
                    // and i+1 in columns 1 and 2.
                    if (column.getAttributes().getNamedItem(MORE_ROWS) != null && column.getAttributes().getNamedItem(NAME_ST) != null &&
                        column.getAttributes().getNamedItem(NAME_END) != null)
                    {

                      int morerows = Integer.parseInt(column.getAttributes().getNamedItem(MORE_ROWS).getTextContent());

                      String startColName, endColName;

                      startColName = column.getAttributes().getNamedItem(NAME_ST).getTextContent();
                      endColName = column.getAttributes().getNamedItem(NAME_END).getTextContent();

                      if (columnNames.indexOf(startColName) != j)
                      {
                        return null;
                      }

                      int nbColSkipped = columnNames.indexOf(endColName) - columnNames.indexOf(startColName);

                      for (int k = 0; k < nbColSkipped + 1; k++)
                      {
                        for (int l = 0; l < morerows + 1; l++)
                        {
                          t[i + l][j + k] = 1;
                        }
                      }
                      j = j + nbColSkipped;
                    }

                  }
                }
                catch (IndexOutOfBoundsException e)
                {
                  // Raised by a span or morerows that runs past the grid, or by an entry with no
                  // free cell left; returning null tells the caller to fail the table.
                  return null;
                }
                j = j + 1;
              }
            }

            while (j < numberOfColumns && t[i][j] == 1)
            {
              j = j + 1;
            }
            if (j > numberOfColumns)
            {
              return null;
            }

            i = i + 1;
          }
        }
      }
    }
    return t;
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
   * Trace table node.
   * 
   * @return The list of fail context
   */
  private List<IRuleFailContext> traceNode()
  {
    List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
    // The lid value is escaped with Utils.escape before it is placed in the quoted context string.
    list.add(new RuleFailContext("table", "@lid='" + Utils.escape(this.tableId) + "'")); //$NON-NLS-1$ //$NON-NLS-2$
    return list;
  }
}
