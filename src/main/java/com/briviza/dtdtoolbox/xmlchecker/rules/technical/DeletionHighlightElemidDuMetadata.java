package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Deletion highlight elemid type check applied to DU metadata files.
 */
public final class DeletionHighlightElemidDuMetadata extends DeletionHighlightElemid {

    @Override
    public String getMessage() {
        return "In MU file {file-name}, the deletion highlight {hl-id} has a bad value. Value of attribute \"type\" of element \"hl-del/elemid\" must be chosen among: \"psl\", \"group\", \"du-inv\", \"du-sol\", \"anchor\".";
    }

    @Override
    public String getName() {
        return "deletion-highlight-elemid-du-metadata";
    }

    /**
     * Indicate which files are treated by the rule.
     */
    @Override
    public String getScope() {
        // This applies the inherited elemid type check to du-metadata files only. The message
        // lists the same five values apply accepts.
        return "du-metadata";
    }
}
