package com.briviza.dtdtoolbox.xmlchecker;

import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent;
import com.briviza.dtdtoolbox.commons.misc.IDTDToolboxObserver;
import com.briviza.dtdtoolbox.commons.report.model.IReport;
import com.briviza.dtdtoolbox.xmlchecker.order.XMLCheckerOrder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the checker as a user does: an order file read by XMLCheckerOrder, then
 * XMLCheckerFactory.getInstance().performCheck; keeps the events and reads the reports back.
 */
public final class CheckRun {

	public final List<DTDToolboxEvent> events = new ArrayList<DTDToolboxEvent>();

	public XMLChecker checker;

	public IReport report;

	public File reportFile;

	/**
	 * Copy a sample folder of src/test/resources into a work folder.
	 */
	public static File copySample(final String sample, final File work) throws Exception {
		final Path from = Paths.get("src/test/resources", sample);
		final Path to = work.toPath().resolve(sample);
		try (Stream<Path> paths = Files.walk(from)) {
			for (final Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(from.relativize(path).toString()));
			}
		}
		return to.toFile();
	}

	/**
	 * Replace every occurrence of a text in a file of a copied sample.
	 */
	public static void replace(final File file, final String from, final String to) throws Exception {
		final String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
	}

	/**
	 * Run the order file of a folder; the report goes to the work folder, and each override
	 * ("key=value") replaces a key of the order file.
	 */
	public static CheckRun run(final File orderFile, final File work, final String... overrides) throws Exception {
		return run(XMLCheckerFactory.getInstance(), orderFile, work, overrides);
	}

	/**
	 * Run the order file with a checker whose observers the test sets.
	 */
	public static CheckRun run(final XMLChecker checker, final File orderFile, final File work, final String... overrides)
			throws Exception {
		final Properties properties = new Properties();
		try (InputStream in = new FileInputStream(orderFile)) {
			properties.load(in);
		}
		properties.setProperty("report-file", new File(work, "report.xml").getPath());
		for (final String override : overrides) {
			properties.setProperty(override.substring(0, override.indexOf('=')), override.substring(override.indexOf('=') + 1));
		}
		final XMLCheckerOrder order = new XMLCheckerOrder();
		order.loadFromProperties(properties, orderFile.getParentFile());
		final CheckRun run = new CheckRun();
		run.checker = checker;
		checker.registerObserver(new IDTDToolboxObserver() {
			public void update(final DTDToolboxEvent event) {
				run.events.add(event);
			}
		});
		run.report = checker.performCheck(order, new File(work, "repository"));
		run.reportFile = new File(order.getReportFile());
		return run;
	}

	/**
	 * @return the traces of the failures of a rule in the XML report, by file
	 */
	public Map<String, List<String>> failures(final String ruleName) throws Exception {
		final Map<String, List<String>> failures = new LinkedHashMap<String, List<String>>();
		final NodeList rules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reportFile)
				.getElementsByTagName("rule");
		for (int i = 0; i < rules.getLength(); i++) {
			final Element rule = (Element) rules.item(i);
			if (ruleName.equals(rule.getAttribute("name"))) {
				final NodeList files = rule.getElementsByTagName("file");
				for (int j = 0; j < files.getLength(); j++) {
					final Element file = (Element) files.item(j);
					final List<String> traces = new ArrayList<String>();
					final NodeList contexts = file.getElementsByTagName("fail-context");
					for (int k = 0; k < contexts.getLength(); k++) {
						traces.add(((Element) contexts.item(k)).getAttribute("trace"));
					}
					failures.put(file.getAttribute("name"), traces);
				}
			}
		}
		return failures;
	}

	/**
	 * Assert that the rule reports only the trace, under the file, and that the HTML report shows
	 * each fragment of its filled message.
	 */
	public void assertOnlyFailure(final String ruleName, final String file, final String trace,
			final String... filled) throws Exception {
		Assert.assertEquals(Collections.singletonMap(file, Collections.singletonList(trace)), failures(ruleName));
		final String page = html();
		for (final String fragment : filled) {
			Assert.assertTrue(fragment, page.contains(fragment));
		}
	}

	/**
	 * @return the HTML report written beside the XML one
	 */
	public String html() throws Exception {
		return new String(Files.readAllBytes(Paths.get(reportFile.getPath().replaceAll("\\.xml$", ".html"))), "UTF-8");
	}
}
