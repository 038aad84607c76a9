package com.briviza.dtdtoolbox.commons.report;

import com.briviza.dtdtoolbox.commons.manual.IManualManager;
import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a report as an HTML page, one line per failure with the rule's message filled.
 */
public class HTMLReportOutputter {

	/**
	 * A field of a trace: @key='value', where the value ends at the quote followed by ; or by the
	 * end of the trace, and an escaped quote \' stays inside it.
	 */
	private static final Pattern TRACE_FIELD = Pattern.compile("(?s)@([^=@;]+)='((?:\\\\'|.)*?)'(?=;|$)");

	/** A placeholder of a message. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	/** The manager of the manual checked, whose computed fields fill what no trace gives. */
	private IManualManager manualManager;

	public void setManualManager(final IManualManager manualManager) {
		this.manualManager = manualManager;
	}

	/**
	 * Fill a message: {file-name} by the file name, every other {key} by the value of @key in the
	 * trace, else by the manual manager's computed field key; a placeholder with no value stays as
	 * written.
	 * 
	 * @param message
	 *            the rule's message
	 * @param fileName
	 *            the file that failed
	 * @param trace
	 *            the trace of the failure
	 * @return the message filled
	 */
	private String fillMessage(final String message, final String fileName, final String trace) {
		final Map<String, String> values = new HashMap<String, String>();
		if (manualManager != null && manualManager.getComputedFields() != null) {
			values.putAll(manualManager.getComputedFields());
		}
		if (trace != null) {
			final Matcher field = TRACE_FIELD.matcher(trace);
			while (field.find()) {
				values.put(field.group(1), field.group(2).replace("\\'", "'"));
			}
		}
		values.put("file-name", fileName);
		final StringBuffer result = new StringBuffer();
		final Matcher placeholder = PLACEHOLDER.matcher(String.valueOf(message));
		while (placeholder.find()) {
			final String value = values.get(placeholder.group(1));
			placeholder.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : placeholder.group()));
		}
		placeholder.appendTail(result);
		return result.toString();
	}

	private static String escape(final Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Write the report as an HTML page.
	 * 
	 * @param report
	 *            the report
	 * @param file
	 *            the HTML file written; its folder is created when missing
	 * @throws IOException
	 *             when the file cannot be written
	 */
	public void generate(final Report report, final String file) throws IOException {
		final StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Check report</title></head><body>\n");
		html.append("<h1>Check report</h1>\n<p>Input type: ").append(escape(report.getInputType()));
		html.append("<br>Input file: ").append(escape(report.getInputFile()));
		html.append("<br>Start: ").append(ReportOutputter.formatTime(report.getStartTime()));
		html.append("<br>End: ").append(ReportOutputter.formatTime(report.getEndTime()));
		html.append("<br>Status: ").append(report.getStatusCode()).append("</p>\n");
		html.append("<table border=\"1\">\n<tr><th>Rule</th><th>Name</th><th>Level</th><th>Occurences</th>"
				+ "<th>File</th><th>Message</th></tr>\n");
		for (final IRuleApplied applied : report.getRuleApplied()) {
			final String rule = "<tr><td>" + escape(applied.getRule().getID()) + "</td><td>"
					+ escape(applied.getRule().getName()) + "</td><td>" + escape(applied.getRule().getLevel())
					+ "</td><td>" + applied.getOccurences() + "</td>";
			if (applied.getFileChecks().isEmpty()) {
				html.append(rule).append("<td></td><td>OK</td></tr>\n");
			}
			for (final Map.Entry<String, List<IRuleFailContext>> entry : applied.getFileChecks().entrySet()) {
				final List<String> traces = new ArrayList<String>();
				for (final IRuleFailContext context : entry.getValue()) {
					traces.add(context.getTrace());
				}
				if (traces.isEmpty()) {
					// A file that failed without a fail context still has its row
					traces.add(null);
				}
				for (final String trace : traces) {
					html.append(rule).append("<td>").append(escape(entry.getKey())).append("</td><td>");
					html.append(escape(fillMessage(applied.getRule().getMessage(), entry.getKey(), trace)));
					html.append("</td></tr>\n");
				}
			}
		}
		html.append("</table>\n</body></html>\n");
		final File output = new File(file);
		if (output.getAbsoluteFile().getParentFile() != null) {
			output.getAbsoluteFile().getParentFile().mkdirs();
		}
		final Writer out = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
		try {
			out.write(html.toString());
		} finally {
			out.close();
		}
	}
}
