package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Deletion highlight revision check applied to DU metadata files.
 */
public final class DeletionHighlightDuMetadata extends DeletionHighlight {

    @Override
    public String getMessage() {
        return "In MU file {file-name}, the revision associated to a deletion highlight {ref} has a bad value for its attribute \"chg\". Authorized values: \"R\", \"MR\".";
    }

    @Override
    public String getName() {
        return "deletion-highlight-du-metadata";
    }

    /**
     * Indicate which files are treated by the rule.
     */
    @Override
    public String getScope() {
        // This restricts the rule to du-metadata files. The revision check itself is inherited
        // unchanged.
        return "du-metadata";
    }
}
