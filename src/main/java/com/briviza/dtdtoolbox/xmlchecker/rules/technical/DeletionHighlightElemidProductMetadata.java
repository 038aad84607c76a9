package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Deletion highlight elemid type check applied to the product metadata file.
 */
public final class DeletionHighlightElemidProductMetadata extends DeletionHighlightElemid {

    @Override
    public String getMessage() {
        return "In the Product metadata file {product-metadata-file}, the deletion highlight {hl-id} has a bad value. Value of attribute \"type\" of element \"hl-del/elemid\" must be chosen among: \"psl\", \"group\", \"du-inv\", \"du-sol\", \"anchor\".";
    }

    @Override
    public String getName() {
        return "deletion-highlight-elemid-product-metadata";
    }

    /**
     * Indicate which files are treated by the rule.
     */
    @Override
    public String getScope() {
        // This applies the inherited elemid type check only to the product-metadata file. The
        // values listed in the message must match those accepted by apply.
        return "product-metadata";
    }

}
