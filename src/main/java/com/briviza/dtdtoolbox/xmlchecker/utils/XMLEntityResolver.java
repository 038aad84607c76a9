package com.briviza.dtdtoolbox.xmlchecker.utils;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Entity resolver for XML parsing.
 */
public final class XMLEntityResolver implements EntityResolver2 {

    /** Path for DTDs. */
    private static final String DTD_PATH = "/dtd/";

    /** Version constant looked for in the public ID strings given in parameters. */
    private static final String EXCHANGE_VERION = "EXCH-VER";

    /** Last DTD path. */
    private String lastDTDPath = "";

    /** Last public Id for nesting case. */
    private String lastPublicID = null;

    /** XML validator. */
    private final XMLValidator validator;

    /** XML file. */
    private final File xmlFile;

    /**
     * Instantiates a new xML entity resolver.
     *
     * @param pValidator
     *            the validator
     * @param pXmlFile
     *            the xml file
     */
    public XMLEntityResolver(final XMLValidator pValidator,
            final File pXmlFile) {
        this.validator = pValidator;
        this.lastDTDPath = "";
        this.xmlFile = pXmlFile;
    }

    /**
     * Check the DTD version.
     *
     * @param publicId
     *            public Id
     */
    private void checkDTDVersion(final String publicId) {
        // A public id without a version (no "//" after "EXCH-VER") is not checked.
        if (publicId != null && publicId.matches(".*" + EXCHANGE_VERION + ".*//.*")) {
            // The version is the text between "EXCH-VER" and the next "//", e.g.
            // "...PRODUCT_EXCH-VER1.2//EN" gives "1.2".
            String dtdVersion = publicId.substring(publicId
                    .indexOf(EXCHANGE_VERION)
                    + EXCHANGE_VERION.length());
            dtdVersion = dtdVersion.substring(0, dtdVersion.indexOf("//"));
            // The first version seen by the manager becomes the expected one, and later DTDs are
            // compared to it.
            if (this.validator.getManager().getDtdVersion() == null) {
                this.validator.getManager().setDtdVersion(dtdVersion);
            }
            // A mismatch is traced and recorded against the file name in the DTD rule check. It is
            // not thrown.
            if (this.validator.getManager().getDtdVersion().compareTo(
                    dtdVersion) != 0) {
                this.validator
                        .getManager()
                        .getLogger()
                        .trace(
                                "DTD Version not matching in '"
                                        + this.xmlFile.getName()
                                        + "' : got "
                                        + dtdVersion + " expected "
                                        + this.validator.getManager()
                                                .getDtdVersion());
                List<IRuleFailContext> context = this.validator.getManager()
                        .getDtdRuleCheck().getFileChecks().get(
                                this.xmlFile.getName());
                if (context == null) {
                    context = new ArrayList<IRuleFailContext>();
                    this.validator.getManager().getDtdRuleCheck()
                            .getFileChecks().put(this.xmlFile.getName(),
                                    context);
                    context.add(new RuleFailContext(this.xmlFile.getName(),
                            "@details='got " + dtdVersion + " expected "
                                    + this.validator.getManager()
                                            .getDtdVersion() + "';\'"));
                }
            }
        }
    }

    /**
     * Compute the DTD file path.
     * <ul>
     * <li>For the known exchange public ids, the path is: {pDataFolder}{DTD_PATH}
     * (for START: {pDataFolder}/data{DTD_PATH})
     * <li>If not, the path is: {pDataFolder}/..{DTD_PATH}
     * </ul>
     *
     * @param pXMLFile
     *            a XML file
     * @param publicId
     *            the public id
     * @param systemId
     *            the system id
     * @param pDataFolder
     *            the data folder
     * @return the path
     */
    private String computeDTDFolderPath(final File pXMLFile,
            final String publicId, final String systemId,
            final String pDataFolder) {
        String path = pDataFolder;
        // The file name: "../dtd/product.dtd" gives "product.dtd".
        final String dtdFileName = systemId.substring(systemId
                .lastIndexOf('/') + 1);

        // START DTDs live under data/dtd and other known exchange ids under dtd. Unknown ids are
        // looked for one folder up, and a null id under dtd.
        if (publicId != null) {
            // Every DTD with a public id is version-checked here, before its folder is chosen.
            checkDTDVersion(publicId);
            if (publicId.contains("START_" + EXCHANGE_VERION)) {
                path = path + "/data" + DTD_PATH + dtdFileName;
            } else if (publicId.contains("PRODUCT_" + EXCHANGE_VERION)) {
                path = path + DTD_PATH + dtdFileName;
            } else if (publicId.contains("PRODUCTMDATA_" + EXCHANGE_VERION)) {
                path = path + DTD_PATH + dtdFileName;
            } else if (publicId.contains("DULINKTABLE_" + EXCHANGE_VERION)) {
                path = path + DTD_PATH + dtdFileName;
            } else if (publicId.contains("THESAURUS_" + EXCHANGE_VERION)) {
                path = path + DTD_PATH + dtdFileName;
            } else {
                path = path + "/.." +  DTD_PATH + dtdFileName;
            }
        } else {
            path = path + DTD_PATH + dtdFileName;
        }

        return path;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ext.EntityResolver2#getExternalSubset(java.lang.String,
     * java.lang.String)
     */
    @Override
    public InputSource getExternalSubset(String name, String baseURI)
            throws SAXException, IOException {
        // No external subset is supplied for documents without a DOCTYPE.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,
     * java.lang.String)
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
        // Returning null leaves resolution to the parser. The four-argument resolveEntity does the
        // work.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ext.EntityResolver2#resolveEntity(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public InputSource resolveEntity(final String name,
            final String publicId, final String baseURI, final String systemId)
            throws SAXException, IOException {
        String dtdPath = "";
        // The system id is joined to the folder of the first resolved DTD, or to the XML file's
        // folder before any DTD has been resolved. A DTD is handed to the parser as a reader
        // without system id, so a module that it pulls comes without a base URI and is looked
        // for beside that DTD. Only an entity without base URI before any DTD has a computed path.
        if (baseURI != null || !"".equals(this.lastDTDPath)) {
            if (!"".equals(this.lastDTDPath)) {
                dtdPath = this.lastDTDPath + File.separator + systemId;
            } else {
                dtdPath = this.xmlFile.getParent() + File.separator
                        + systemId;
            }
        } else if (systemId.contains(".dtd") || systemId.contains(".mod")) {
            // A module requested without a public id reuses the last one seen, so it is placed in
            // the same folder as the previous DTD.
            if (publicId != null) {
                lastPublicID = publicId;
            }
            dtdPath = computeDTDFolderPath(this.xmlFile, lastPublicID, systemId,
                    this.xmlFile.getParent());
        }

        // When no branch set a path, dtdPath is "" and is reported as not found as well.
        if (!new File(dtdPath).exists()) {
            dtdPath = new File(dtdPath).getName();
            // Only the file name is reported. The failure is recorded in the parsing rule check
            // and the validator result is set to false. Returning null lets the parser fall back
            // to its own resolution.
            this.validator
                    .getManager()
                    .getLogger()
                    .trace(
                            "XML Parsing Error in '"
                                    + this.xmlFile.getName()
                                    + "' : DTD Not Found '" + dtdPath + "'");
            List<IRuleFailContext> context = this.validator.getManager()
                    .getParsingRuleCheck().getFileChecks().get(
                            this.xmlFile.getName());
            if (context == null) {
                context = new ArrayList<IRuleFailContext>();
                this.validator.getManager().getParsingRuleCheck()
                        .getFileChecks().put(this.xmlFile.getName(), context);
            }
            context.add(new RuleFailContext(this.xmlFile.getName(),
                    "@details='DTD Not Found '" + dtdPath + "'';"));
            this.validator.setResult(false);
            return null;
        } else {
            checkDTDVersion(publicId);
            // Set once, from the first DTD found. Later base-URI lookups are relative to that
            // folder.
            if ("".equals(this.lastDTDPath)) {
                this.lastDTDPath = dtdPath.substring(0, dtdPath
                        .lastIndexOf('/'));
            }
            return new InputSource(new FileReader(dtdPath));
        }
    }
}
