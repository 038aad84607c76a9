package com.briviza.dtdtoolbox.commons.report;

import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes a report as an XML file.
 */
public class ReportOutputter {

	/**
	 * @param time
	 *            a time in milliseconds
	 * @return the time as written in the reports
	 */
	static String formatTime(final long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * Write the report: its input, times and status, and for each rule applied its failures by
	 * file.
	 * 
	 * @param report
	 *            the report
	 * @param file
	 *            the XML file written; its folder is created when missing
	 * @param indent
	 *            true to indent the XML
	 * @throws IOException
	 *             when the file cannot be written
	 */
	public void generate(final Report report, final String file, final boolean indent) throws IOException {
		final Element root = new Element("report");
		root.setAttribute("input-type", String.valueOf(report.getInputType()));
		root.setAttribute("input-file", String.valueOf(report.getInputFile()));
		root.setAttribute("start-time", formatTime(report.getStartTime()));
		root.setAttribute("end-time", formatTime(report.getEndTime()));
		root.setAttribute("status", "" + report.getStatusCode());
		for (final IRuleApplied applied : report.getRuleApplied()) {
			final Element rule = new Element("rule");
			rule.setAttribute("id", String.valueOf(applied.getRule().getID()));
			rule.setAttribute("name", String.valueOf(applied.getRule().getName()));
			rule.setAttribute("level", String.valueOf(applied.getRule().getLevel()));
			rule.setAttribute("occurences", "" + applied.getOccurences());
			rule.addContent(new Element("message").setText(applied.getRule().getMessage()));
			for (final Map.Entry<String, List<IRuleFailContext>> entry : applied.getFileChecks().entrySet()) {
				final Element fileElement = new Element("file").setAttribute("name", entry.getKey());
				for (final IRuleFailContext context : entry.getValue()) {
					fileElement.addContent(new Element("fail-context").setAttribute("name",
							String.valueOf(context.getName())).setAttribute("trace", String.valueOf(context.getTrace())));
				}
				rule.addContent(fileElement);
			}
			root.addContent(rule);
		}
		final File output = new File(file);
		if (output.getAbsoluteFile().getParentFile() != null) {
			output.getAbsoluteFile().getParentFile().mkdirs();
		}
		final OutputStream out = new FileOutputStream(output);
		try {
			new XMLOutputter(indent ? Format.getPrettyFormat() : Format.getRawFormat()).output(new Document(root), out);
		} finally {
			out.close();
		}
	}
}
