/*
 * Binds the deletion-highlight revision check to the product-metadata scope, with its own name and
 * a message whose {product-metadata-file} and {ref} are placeholders.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

/**
 * Deletion highlight revision check applied to the product metadata file.
 */
public final class DeletionHighlightProductMetadata extends DeletionHighlight {

    @Override
    public String getMessage() {

        return "In the Product metadata file {product-metadata-file}, the revision associated to a deletion highlight {ref} has a bad value for its attribute \"chg\". Authorized values: \"R\", \"MR\".";
    }

    @Override
    public String getName() {

        return "deletion-highlight-product-metadata";
    }

    @Override
    public String getScope() {

        return "product-metadata";
    }

}
