package com.briviza.dtdtoolbox.xmlchecker.rules;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briviza.dtdtoolbox.xmlchecker.CheckRun;

/**
 * Rules 19 and 99 on the sample manual "highlights": in product.xml (ac-program="L") the MU files
 * of INV1 (mu1.xml, mu2.xml) agree on linear, linked-du-ident, must-be-approved and tdu, those of
 * INV2 (mu3.xml, mu4.xml) differ on all four; du1.xml (cdlitem) and du2.xml (dispatchitem) each
 * hold a taskref with a filled attribute and one without.
 */
public class SameAttributeAndTaskRulesTest {

	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	private static CheckRun run;

	@BeforeClass
	public static void check() throws Exception {
		final File manual = CheckRun.copySample("highlights", WORK.getRoot());
		run = CheckRun.run(new File(manual, "order.properties"), WORK.getRoot());
	}

	private static void assertSameAttribute(final String attribute) throws Exception {
		run.assertOnlyFailure("same-attribute-" + attribute, "product", "@code='INV2';",
				"DU Invariant INV2 has DU Solutions which do not have the same value for attribute &quot;" + attribute
						+ "&quot;");
	}

	@Test
	public void sameAttributeLinear() throws Exception {
		assertSameAttribute("linear");
	}

	@Test
	public void sameAttributeLinkedDuIdent() throws Exception {
		assertSameAttribute("linked-du-ident");
	}

	@Test
	public void sameAttributeMustBeApproved() throws Exception {
		assertSameAttribute("must-be-approved");
	}

	@Test
	public void sameAttributeTdu() throws Exception {
		assertSameAttribute("tdu");
	}

	@Test
	public void taskIdentifierCdlitemRule() throws Exception {
		run.assertOnlyFailure("Task identifier cdlitem", "du1.xml", "@chap-nbr='';",
				"Invalid data in DU du1.xml: if aircraft program is 'L'");
	}

	@Test
	public void taskIdentifierDispatchitemRule() throws Exception {
		run.assertOnlyFailure("Task identifier dispatchitem", "du2.xml", "@func='';",
				"Invalid data in DU du2.xml: if aircraft program is 'L'");
	}
}
