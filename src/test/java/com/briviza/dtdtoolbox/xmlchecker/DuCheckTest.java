/*
 * Runs the checker on the sample manual with orders that name either one DU file or a DU folder,
 * then checks the failures per rule, the status code and both reports. Each test copies the sample
 * into its own temporary folder, so the edits and reports of one test never reach another. The DU
 * orders apply the table rules, but the first test shows that they leave out the rules that need
 * the whole manual.
 */
package com.briviza.dtdtoolbox.xmlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DuCheckTest {

	/**
	 * Rule, not ClassRule: each test method gets a new folder, so the sample and the reports are
	 * rewritten for every test.
	 */
	@Rule
	public TemporaryFolder work = new TemporaryFolder();

	@Test
	public void checksOneDuFileWithTheDuGroupOnly() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		final CheckRun run = CheckRun.run(new File(manual, "order-du-file.properties"), work.getRoot());

		// The map is keyed by file name, with one trace entry per failure: only DU-B.xml fails,
		// once, on the table whose lid is T9.
		assertEquals(Collections.singletonMap("DU-B.xml", Arrays.asList("@lid='T9'")), run.failures("table-sum-colwidth"));
		// The file is validated, and the rules that need the manual are left out
		final String xml = new String(Files.readAllBytes(run.reportFile.toPath()), "UTF-8");
		assertTrue(xml.contains("input-type=\"du-file\""));
		assertTrue(xml.contains("name=\"xml-parsing\""));
		// These rules need the manual, so their names must be missing from the report altogether,
		// not merely listed without failures.
		assertFalse(xml.contains("du-inv-ref-dispatchitemrule"));
		assertFalse(xml.contains("abbreviations-du"));
	}

	@Test
	public void checksEveryXmlFileOfADuFolder() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		final CheckRun run = CheckRun.run(new File(manual, "order-du-folder.properties"), work.getRoot());

		// Status 1 means the folder run has warnings only: table-sum-colwidth once and
		// table-format twice, as the HTML summary row shows.
		assertEquals(1, run.report.getStatusCode());
		assertEquals(Collections.singletonMap("DU-B.xml", Arrays.asList("@lid='T9'")), run.failures("table-sum-colwidth"));
		assertTrue(run.html().contains("<td>table-format</td><td>warning</td><td>2</td>"));
	}

	@Test
	public void aDuFileWithoutFailureHasTheStatusZeroAndItsHtmlReportBesideTheXmlOne() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		// The trailing key=value strings point the order at DU-A.xml, which has no failure, and
		// put the report inside a folder named out.xml, where the HTML report is expected beside
		// check.xml.
		final CheckRun run = CheckRun.run(new File(manual, "order-du-file.properties"), work.getRoot(),
				"input-file=DUS/DU-A.xml", "report-file=" + new File(work.getRoot(), "out.xml/check.xml"));

		assertEquals(0, run.report.getStatusCode());
		assertTrue(run.html().contains("Status: 0"));
	}
}
