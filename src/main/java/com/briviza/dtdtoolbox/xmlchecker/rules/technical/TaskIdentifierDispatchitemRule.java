package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Rule 99 in XMLChecker<br/>
 * Check missing attributes of dispatchitem -> taskref.
 */
public final class TaskIdentifierDispatchitemRule extends TaskIdentifierRule {

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.technical.TaskIdentifierRule#getName()
     */
    @Override
    public String getName() {
        return "Task identifier dispatchitem";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.technical.TaskIdentifierRule#getQuery()
     */
    @Override
    public String getQuery() {
        // Matches taskref elements at any depth under a root dispatchitem element; each match is
        // passed to apply.
        return "/dispatchitem//taskref";
    }
}
