package com.briviza.dtdtoolbox.xmlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManualCheckTest {

	@Rule
	public TemporaryFolder work = new TemporaryFolder();

	@Test
	public void checksTheSampleManualAndReportsTheFailedRuleUnderItsFile() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		final CheckRun run = CheckRun.run(new File(manual, "order.properties"), work.getRoot());

		// The one failure of the sample manual is a warning: the colwidths of DU2.xml exceed 100%
		assertEquals(1, run.report.getStatusCode());
		assertEquals(Collections.singletonMap("DU2.xml", Arrays.asList("@lid='T2'")), run.failures("table-sum-colwidth"));
		assertTrue(run.failures("table-format").isEmpty());
		assertTrue(run.failures("xml-parsing").isEmpty());
		// The working repository is removed once the check has no error
		assertFalse(new File(work.getRoot(), "repository").exists());
	}
}
