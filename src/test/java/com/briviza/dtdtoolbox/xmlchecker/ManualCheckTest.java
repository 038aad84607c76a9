/*
 * Checks the whole sample manual once for the class through its main order, and every test reads
 * that same CheckRun: the failures per rule, the XML report text, the HTML report, the status and
 * the events. Because the run is shared, tests may only read it and must not change the copied
 * manual or its reports. The sample has warnings only, so the status is 1 and the working
 * repository is gone once the run ends.
 */
package com.briviza.dtdtoolbox.xmlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManualCheckTest {

	/**
	 * ClassRule: one folder for the whole class, created before checkTheSampleManual and deleted
	 * after the last test.
	 */
	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	/**
	 * Set once in checkTheSampleManual and only read by the tests.
	 */
	private static CheckRun run;

	@BeforeClass
	public static void checkTheSampleManual() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		run = CheckRun.run(new File(manual, "order.properties"), work.getRoot());
	}

	@Test
	public void checksTheSampleManualAndReportsTheFailedRuleUnderItsFile() throws Exception {
		// The single table-sum-colwidth failure is table T2 of DU2.xml, while table-format and
		// abbreviations-du report nothing.
		assertEquals(Collections.singletonMap("DU2.xml", Arrays.asList("@lid='T2'")), run.failures("table-sum-colwidth"));
		assertTrue(run.failures("table-format").isEmpty());
		assertTrue(run.failures("abbreviations-du").isEmpty());
		// The working repository is removed once the check has no error
		assertFalse(new File(work.getRoot(), "repository").exists());
	}

	@Test
	public void theSampleManualPassesTheParsingChecks() throws Exception {
		for (final String rule : new String[] {"xml-parsing", "dtd-parsing", "file-size", "hashcode-integrity"}) {
			// The rule name is the assertion message, so a failing iteration says which check
			// broke.
			assertEquals(rule, Collections.emptyMap(), run.failures(rule));
		}
	}

	@Test
	public void writesTheXmlReportAndTheHtmlReportBesideIt() throws Exception {
		final String xml = new String(Files.readAllBytes(run.reportFile.toPath()), "UTF-8");
		// The input-file attribute holds the absolute path of start.xml in the copied manual, that
		// is, the temporary root followed by /manual/start.xml.
		assertTrue(xml.contains("<report input-type=\"manual\" input-file=\"" + work.getRoot() + "/manual/start.xml\" start-time="));
		assertTrue(xml.contains("<rule id=\"90\" name=\"table-sum-colwidth\" level=\"warning\" occurences=\"3\">"));
		// The XML report keeps the {file-name} and {lid} placeholders, and the HTML report fills
		// them from the trace, here with DU2.xml and T2.
		assertTrue(xml.contains("<message>Invalid data in file {file-name}: sum of colwidth values exceeds 100% in table '{lid}'.</message>"));
		assertTrue(xml.contains("<file name=\"DU2.xml\">"));
		assertTrue(run.html().contains("<td>DU2.xml</td><td>Invalid data in file DU2.xml: sum of colwidth values exceeds 100% in table 'T2'.</td>"));
	}

	@Test
	public void onlyWarningsGiveTheStatusOne() throws Exception {
		assertEquals(1, run.report.getStatusCode());
		// The last event is the END of XMLChecker, and its text carries the status 1.
		assertEquals("END XMLChecker 1", run.events.get(run.events.size() - 1).toString());
		assertTrue(new String(Files.readAllBytes(run.reportFile.toPath()), "UTF-8").contains("status=\"1\""));
	}
}
