/*
 * Collects every problem the SAX parser reports for one XML file. Warnings, errors and fatal
 * errors are handled alike: each traces the message, sets the validator's result to false and
 * appends a RuleFailContext to the list stored under the file's name in the parsing rule check's
 * file checks. That list is created on the file's first problem. No callback rethrows, so the
 * parser itself decides whether to go on after a report.
 */
package com.briviza.dtdtoolbox.xmlchecker.utils;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for XML parsing.
 */
public final class XMLErrorHandler implements ErrorHandler {

    /** XML validator. */
    private final XMLValidator validator;

    /** XML file. */
    private final File xmlFile;

    /**
     * Instantiates a new XML error handler.
     *
     * @param pValidator
     *            the validator
     * @param pXmlFile
     *            the xml file
     */
    public XMLErrorHandler(final XMLValidator pValidator, final File pXmlFile) {
        // The validator supplies the manager whose logger and parsing rule check receive the
        // reports; the file's name alone keys its entries.
        this.validator = pValidator;
        this.xmlFile = pXmlFile;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    @Override
    public void error(final SAXParseException e) throws SAXException {
        this.validator.getManager().getLogger().trace(
                "XML Validating Error in '" + this.xmlFile.getName() + "' : "
                        + e.getMessage());
        // Any error marks the whole file as invalid for the validator.
        this.validator.setResult(false);
        List<IRuleFailContext> context = this.validator.getManager()
                .getParsingRuleCheck().getFileChecks().get(
                        this.xmlFile.getName());
        // Later problems for the same file name append to the list put here, so one file can carry
        // several entries.
        if (context == null) {
            context = new ArrayList<IRuleFailContext>();
            this.validator.getManager().getParsingRuleCheck().getFileChecks()
                    .put(this.xmlFile.getName(), context);
        }
        // Details hold the parser's message as given, wrapped as @details='...';.
        context.add(new RuleFailContext(this.xmlFile.getName(), "@details='"
                + e.getMessage() + "';"));
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    @Override
    public void fatalError(final SAXParseException e) throws SAXException {
        this.validator.getManager().getLogger().trace(
                "XML Validating Error in '" + this.xmlFile.getName() + "' : "
                        + e.getMessage());
        // A fatal error is recorded the same way as an ordinary one.
        this.validator.setResult(false);
        List<IRuleFailContext> context = this.validator.getManager()
                .getParsingRuleCheck().getFileChecks().get(
                        this.xmlFile.getName());
        if (context == null) {
            context = new ArrayList<IRuleFailContext>();
            this.validator.getManager().getParsingRuleCheck().getFileChecks()
                    .put(this.xmlFile.getName(), context);
        }
        context.add(new RuleFailContext(this.xmlFile.getName(), "@details='"
                + e.getMessage() + "';"));
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    @Override
    public void warning(final SAXParseException e) throws SAXException {
        this.validator.getManager().getLogger().trace(
                "XML Validating Error in '" + this.xmlFile.getName() + "' : "
                        + e.getMessage());
        // A warning also fails the file, exactly like an error.
        this.validator.setResult(false);
        List<IRuleFailContext> context = this.validator.getManager()
                .getParsingRuleCheck().getFileChecks().get(
                        this.xmlFile.getName());
        if (context == null) {
            context = new ArrayList<IRuleFailContext>();
            this.validator.getManager().getParsingRuleCheck().getFileChecks()
                    .put(this.xmlFile.getName(), context);
        }
        // Each warning adds its own entry, so a file with three warnings carries three details in
        // its list.
        context.add(new RuleFailContext(this.xmlFile.getName(), "@details='"
                + e.getMessage() + "';"));
    }
}
