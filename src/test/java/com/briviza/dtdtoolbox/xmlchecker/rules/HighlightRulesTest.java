package com.briviza.dtdtoolbox.xmlchecker.rules;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briviza.dtdtoolbox.xmlchecker.CheckRun;

/**
 * Rules 35 to 40 on the sample manual "highlights": mu1.xml (du-metadata) and productmdata.xml
 * (document "product-metadata") each hold, per rule, a highlight or rev that passes and one that
 * fails (hl-ids M* move, E* effectivity, D* deletion, U* unreferenced, X* missing); each also
 * holds first a highlight without hl-id, which the rules that look up a highlight by hl-id skip.
 */
public class HighlightRulesTest {

	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	private static File manual;

	private static CheckRun run;

	@BeforeClass
	public static void check() throws Exception {
		manual = CheckRun.copySample("highlights", WORK.getRoot());
		run = CheckRun.run(new File(manual, "order.properties"), WORK.getRoot());
	}

	@Test
	public void highlightRevmarkDuMetadata() throws Exception {
		// U1 is unreferenced="true", the others are referenced by a rev
		run.assertOnlyFailure("highlight-revmark-du-metadata", "mu1.xml", "@hl-id='U2';",
				"In MU file mu1.xml, the referenced highlight message U2 has no matching tag");
	}

	@Test
	public void highlightRevmarkProductMetadata() throws Exception {
		// No trace field holds the product metadata file: the manual manager's computed field fills it
		run.assertOnlyFailure("highlight-revmark-product-metadata", "product-metadata", "@hl-id='U1';@unreferenced='false';",
				"In Product metadata file " + new File(manual, "productmdata.xml").getAbsolutePath()
						+ ", the referenced highlight message U1 has no matching tag");
	}

	@Test
	public void deletionHighlightDuMetadata() throws Exception {
		// D1 is revised with chg="R", D2 with chg="N"
		run.assertOnlyFailure("deletion-highlight-du-metadata", "mu1.xml", "@ref='D2';",
				"In MU file mu1.xml, the revision associated to a deletion highlight D2 has a bad value");
	}

	@Test
	public void deletionHighlightProductMetadata() throws Exception {
		// D1 is revised with chg="MR", D2 with chg="D"
		run.assertOnlyFailure("deletion-highlight-product-metadata", "product-metadata", "@ref='D2';",
				"the revision associated to a deletion highlight D2 has a bad value");
	}

	@Test
	public void deletionHighlightElemidDuMetadata() throws Exception {
		run.assertOnlyFailure("deletion-highlight-elemid-du-metadata", "mu1.xml", "@hl-id='D2';@type='table';",
				"In MU file mu1.xml, the deletion highlight D2 has a bad value");
	}

	@Test
	public void deletionHighlightElemidProductMetadata() throws Exception {
		run.assertOnlyFailure("deletion-highlight-elemid-product-metadata", "product-metadata", "@hl-id='D2';@type='Group';",
				"the deletion highlight D2 has a bad value");
	}

	@Test
	public void pmdEffectivityHighlightAndRevision() throws Exception {
		// E1 is revised with chg="E", E2 with chg="MR"
		run.assertOnlyFailure("pmd-effectivity-highlight-and-revision", "product-metadata", "@hl-id='E2';@chg='MR';@path=''",
				"Invalid value MR in file ", "associated to the effectivity highlight E2 has a bad value");
	}

	@Test
	public void muMoveHighlightAndRevision() throws Exception {
		// M1 is revised with chg="M", M2 with chg="E"
		run.assertOnlyFailure("mu-move-highlight-and-revision", "mu1.xml", "@hl-id='M2';@chg='E';@path=''",
				"Invalid value E in MU file mu1.xml: the revision associated to the move highlight M2 has a bad value for its attribute 'chg'. Found: E.");
	}

	@Test
	public void pmdMoveHighlightAndRevision() throws Exception {
		// M1 is revised with chg="ER", M2 with chg="R"
		run.assertOnlyFailure("pmd-move-highlight-and-revision", "product-metadata", "@hl-id='M2';@chg='R';@path=''",
				"the move highlight M2 has an incorrect value for its attribute 'chg'. Found: R.");
	}

	@Test
	public void muHighlightReference() throws Exception {
		// Every ref but X2 names a highlight of the same content-revisions
		run.assertOnlyFailure("mu-highlight-reference", "mu1.xml", "@hl-ref='X2'",
				"In MU file mu1.xml, tag 'hl-ref' X2 refers to a highlight which does not appear");
	}

	@Test
	public void pmdHighlightReference() throws Exception {
		run.assertOnlyFailure("pmd-highlight-reference", "product-metadata", "@hl-ref='X1'",
				"tag 'hl-ref' X1 refers to a highlight which does not appear as a tag 'highlight'.");
	}
}
