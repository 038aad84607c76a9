package com.briviza.dtdtoolbox.xmlchecker.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.xmlchecker.CheckRun;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DU content rules that need no product, run on the DATA folder of the sample manual du-rules
 * as a DU folder.
 */
public class DuContentDuFolderTest {

	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	@Test
	public void checksTheTablesOfADuFolderWithoutTheProduct() throws Exception {
		final File manual = CheckRun.copySample("du-rules", WORK.getRoot());
		final CheckRun run = CheckRun.run(new File(manual, "order.properties"), WORK.getRoot(),
				"input-type=du-folder", "input-file=DATA");

		assertEquals(Collections.singletonMap("TAB.xml", Collections.singletonList("@lid='T2'")),
				run.failures("table-sum-colwidth"));
		assertEquals(Collections.singletonMap("TAB.xml", Arrays.asList("@lid='T3'", "@lid='T6'", "@lid='T7'")),
				run.failures("table-format"));
		assertTrue(run.html().contains("Invalid table in DU file TAB.xml: table with lid T3 is"));
		// The rules that need the product (checkManualOnly) are not applied
		for (final IRuleApplied applied : run.report.getRuleApplied()) {
			assertFalse(applied.getRule().getName(), applied.getRule().getName().startsWith("du-inv-ref"));
		}
	}
}
