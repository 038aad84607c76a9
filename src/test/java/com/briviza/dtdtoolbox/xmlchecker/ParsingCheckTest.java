/*
 * Breaks a copy of the sample manual, runs it once for the class, and lets the tests read the
 * failures of xml-parsing, dtd-parsing, file-size and hashcode-integrity. The setup adds a note
 * after a title in DU1.xml and strips the version from its public id, points DU3.xml at a missing
 * DTD, moves MU2.xml to version 2.0, edits the thesaurus and adds an empty SVG. These failures
 * make the status -1. The last test copies its own sample into a new folder, so removing ILLUS
 * there does not touch the shared run.
 */
package com.briviza.dtdtoolbox.xmlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parsing checks on a copy of the sample manual that breaks each of them once.
 */
public class ParsingCheckTest {

	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	private static CheckRun run;

	@BeforeClass
	public static void checkABrokenManual() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		// The extra note makes DU1.xml fail xml-parsing, and its trace names "note".
		CheckRun.replace(new File(manual, "DATA/DU1.xml"), "<title>Engine</title>", "<title>Engine</title><note/>");
		// A public id without a version is not version-checked
		CheckRun.replace(new File(manual, "DATA/DU1.xml"), "DESCRIPTION_EXCH-VER1.0//EN", "DESCRIPTION//EN");
		// DU3.xml now names a DTD that does not exist, which is reported as DTD Not Found.
		CheckRun.replace(new File(manual, "DATA/DU3.xml"), "description.dtd", "missing.dtd");
		// MU2.xml now declares version 2.0 while the manual expects 1.0, which dtd-parsing
		// reports.
		CheckRun.replace(new File(manual, "DATA/MU2.xml"), "EXCH-VER1.0", "EXCH-VER2.0");
		// Changing a word of the thesaurus changes its content, so its stored hash no longer
		// matches.
		CheckRun.replace(new File(manual, "thesaurus.xml"), "Engine", "Wheel");
		// A zero-byte file in ILLUS is what file-size reports.
		new File(manual, "ILLUS/empty.svg").createNewFile();
		run = CheckRun.run(new File(manual, "order.properties"), work.getRoot());
	}

	@Test
	public void anInvalidFileAndAMissingDtdAreReportedUnderTheirFile() throws Exception {
		final Map<String, List<String>> failures = run.failures("xml-parsing");
		// Only DU1.xml and DU3.xml fail, in that order; DU2.xml, whose tables come from table.mod,
		// parses.
		assertEquals(Arrays.asList("DU1.xml", "DU3.xml"), Arrays.asList(failures.keySet().toArray()));
		assertTrue(failures.get("DU1.xml").get(0).contains("\"note\""));
		assertTrue(failures.get("DU3.xml").get(0).startsWith("@details='DTD Not Found '"));
		// The quotes inside the trace value do not cut it
		assertTrue(run.html().contains("DU3.xml must be valid : DTD Not Found 'missing.dtd'</td>"));
		// The status is -1, not the 1 of a run with warnings only.
		assertEquals(-1, run.report.getStatusCode());
	}

	@Test
	public void aModuleThatADtdPullsBySystemIdIsReadBesideTheDtd() throws Exception {
		// description.dtd declares the tables of DU2.xml in table.mod
		final Map<String, List<String>> failures = run.failures("xml-parsing");
		assertFalse(failures.containsKey("DU2.xml"));
		// If table.mod had not been found beside the DTD, the DU1.xml trace would mention it.
		assertFalse(failures.get("DU1.xml").toString().contains("table.mod"));
	}

	@Test
	public void aDtdOfAnotherVersionIsReported() throws Exception {
		// The trace carries the version found, 2.0, and the one expected, 1.0, and the HTML
		// message repeats them.
		assertEquals(Collections.singletonMap("MU2.xml", Arrays.asList("@details='got 2.0 expected 1.0';'")),
				run.failures("dtd-parsing"));
		assertTrue(run.html().contains("The DTD version in file MU2.xml does not match the manual one : got 2.0 expected 1.0"));
	}

	@Test
	public void anEmptyIllustrationIsReported() throws Exception {
		assertEquals(Collections.singletonMap("empty.svg", Arrays.asList("@file='empty.svg';")), run.failures("file-size"));
	}

	@Test
	public void aChangedFileBreaksItsHashCode() throws Exception {
		final Map<String, List<String>> failures = run.failures("hashcode-integrity");
		assertEquals(Arrays.asList("@details='INVALID_HASH_CODE';"), failures.get("thesaurus.xml"));
		// hashcode-integrity keys its failures by path relative to the manual, such as
		// DATA/DU1.xml, where the other rules use the file name; the four edited files are listed
		// and empty.svg is not.
		assertEquals(Arrays.asList("DATA/DU1.xml", "DATA/DU3.xml", "DATA/MU2.xml", "thesaurus.xml"),
				Arrays.asList(failures.keySet().toArray()));
	}

	@Test
	public void aMissingIllustrationFolderIsAnError() throws Exception {
		// A folder apart from the shared run, so deleting ILLUS leaves the other tests' manual
		// intact.
		final File other = work.newFolder();
		final File manual = CheckRun.copySample("manual", other);
		// The SVG goes first, since Files.delete refuses a folder that is not empty.
		Files.delete(new File(manual, "ILLUS/fig-01.svg").toPath());
		Files.delete(new File(manual, "ILLUS").toPath());
		final CheckRun missing = CheckRun.run(new File(manual, "order.properties"), other);

		// A missing file is an error: the status is -1, and the FILE_NOT_FOUND trace sits under
		// ILLUS/fig-01.svg.
		assertEquals(-1, missing.checker.getManualMgr().getExecutionStatus());
		assertEquals(Collections.singletonMap("ILLUS/fig-01.svg", Arrays.asList("@details='FILE_NOT_FOUND';")),
				missing.failures("hashcode-integrity"));
		// The repository is kept after an error
		assertTrue(new File(other, "repository").isDirectory());
	}
}
