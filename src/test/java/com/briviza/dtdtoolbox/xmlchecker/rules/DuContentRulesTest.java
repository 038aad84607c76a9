package com.briviza.dtdtoolbox.xmlchecker.rules;

import com.briviza.dtdtoolbox.xmlchecker.CheckRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules on DU and MU content, run with the default rules file on the sample manual du-rules,
 * which holds for each rule one instance that passes and one that fails.
 */
public class DuContentRulesTest {

	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	private static CheckRun run;

	@BeforeClass
	public static void check() throws Exception {
		final File manual = CheckRun.copySample("du-rules", WORK.getRoot());
		run = CheckRun.run(new File(manual, "order.properties"), WORK.getRoot());
	}

	@Test
	public void abbreviationsDuIsDecidedByTheLastAbbDuWhoseHeaderIsNotAbbreviationTerm() throws Exception {
		// ABB1.xml is well formed, but ABB2.xml, the last 'ABB' solution, heads its column 'Terms'
		run.assertOnlyFailure("abbreviations-du", "product", "", "<td>product</td><td>'Abbreviations' DU is missing");
	}

	@Test
	public void approbationDuReportsThePackThatNoAbuSolutionCovers() throws Exception {
		// Pack P1 has the ABU solution APP-1; pack P2 is only in the DES solution APP-2
		run.assertOnlyFailure("Approbation DU", "product", "@pid='P2';@pis='01';@DU_list=''", "Package (P2, 01) of type");
	}

	@Test
	public void colWidthRuleReportsTheTableWhoseColwidthsExceedAHundredPercent() throws Exception {
		// T1: 40% + 60%; T2: 60% + 50%; T5: 40% and a width in mm, which does not count
		run.assertOnlyFailure("table-sum-colwidth", "TAB.xml", "@lid='T2'",
				"Invalid data in file TAB.xml: sum of colwidth values exceeds 100% in table 'T2'.");
	}

	@Test
	public void duMetadataCodeReportsTheSolutionWhoseDuAndMuCodesDiffer() throws Exception {
		// MI.xml has code MI, its MU MU_MI.xml has code MI-0; every other pair has the same code
		run.assertOnlyFailure("Du metadata code", "product", "@du-file-name='MI.xml';@mu-file-name='MU_MI.xml';",
				"The DU Solution MI.xml and its MU file MU_MI.xml do not have");
	}

	@Test
	public void duTableFormatReportsTheMalformedTablesButNotTheOneWithAGraphref() throws Exception {
		// T3 has two entries in one column; T4 has the same fault, but its graphref makes it IGNORED.
		// T6 and T7 (named colspecs) fill their last column with a morerows, then give the next row
		// one entry too many.
		assertEquals(Collections.singletonMap("TAB.xml", Arrays.asList("@lid='T3'", "@lid='T6'", "@lid='T7'")),
				run.failures("table-format"));
		assertTrue(run.html().contains("Invalid table in DU file TAB.xml: table with lid T3 is"));
	}

	@Test
	public void duTypeConsistencyReportsTheInvariantWhoseSolutionsHaveTwoTypes() throws Exception {
		// INV-ABB: ABB and ABB; INV-APP: ABU and DES
		run.assertOnlyFailure("du-type-consistency", "product", "@code='INV-APP'", "DU Invariant INV-APP contains DU Solutions");
	}

	@Test
	public void dispatchitemFuncCodeReportsTheDispatchitemWhoseFuncCodeDiffersFromItsInvariant() throws Exception {
		// INV-DI has func-code 21: DI1.xml has 21, DI2.xml has 22
		run.assertOnlyFailure("dispatchitem-func-code", "product", "@func-code='22';@du-inv-func-code='21';@du-file-name='DI2.xml';",
				"Invalid value 22 in DI2.xml : attribute 'func-code' of element 'dispatchitem' must be equal to"
						+ " attribute 'func-code' of DU invariant (21).");
	}

	@Test
	public void duInvReferenceDispatchitemReportsAReferenceToAnInvariantOfAnotherType() throws Exception {
		// Under dispatchitemref, FA.xml names INV-DI (dispatchitem) and INV-OP (opsproc)
		run.assertOnlyFailure("du-inv-ref-dispatchitemrule", "FA.xml", "@ref='INV-OP';",
				"Missing tag &quot;dispatchitem&quot; in DU INV-OP:");
	}

	@Test
	public void duInvReferenceMilopsitemReportsAReferenceToAnInvariantOfAnotherType() throws Exception {
		// Under milopsitemref, FA.xml names INV-MI (milopsitem) and INV-DI (dispatchitem)
		run.assertOnlyFailure("du-inv-ref-milopsitemrule", "FA.xml", "@ref='INV-DI';",
				"Missing tag &quot;milopsitem&quot; in DU INV-DI:");
	}

	@Test
	public void duInvReferenceOpsprocReportsAReferenceToAnInvariantOfAnotherType() throws Exception {
		// Under opsproc-ref, DI1.xml names INV-OP (opsproc) and INV-MI (milopsitem)
		run.assertOnlyFailure("du-inv-ref-opsprocrule", "DI1.xml", "@ref='INV-MI';", "Missing tag &quot;opsproc&quot; in DU INV-MI:");
	}

	@Test
	public void duInvReferenceEffectivityReportsAnInvariantThatDoesNotCoverTheSourceDu() throws Exception {
		// INV-E applies to 0001: FA.xml (0001) refers to it as well as DI1.xml (the whole AAT);
		// the MSN sets are written in HashSet order
		run.assertOnlyFailure("du-inv-ref-effectivity-consistency", "DI1.xml",
				"@du-inv='INV-E';@du-sol='DI1';@msn-du-sol='[0002, 0001]';@msn-du-inv='[0001]';",
				"Effectivity of DU Solution DI1 is not covered by effectivity of the related DU invariant INV-E");
	}

	@Test
	public void muFormulaConsistencyReportsADismissConditionThatIsAlsoValid() throws Exception {
		// C1 is in both the valid and the dismiss group, C2 only in the dismiss group
		run.assertOnlyFailure("formula-consistency", "MU_TAB.xml", "@crit-id='C1';@crit-type='MOD'",
				"Invalid formula in MU file MU_TAB.xml: the condition with crit-id=C1 and crit-type=MOD appears");
	}

	@Test
	public void muFormulaOperatorReportsAnAndnotUnderAFormulaWithoutType() throws Exception {
		// Both andnot operators are under a techcond: the first formula has type ECM, the second
		// has no type, which must fail the operator rather than drop the rule from the report
		run.assertOnlyFailure("formula-operator", "MU_TAB.xml", ";@parent-element='techcond'",
				"Formula operator mismatch in MU file MU_TAB.xml: operator 'andnot'");
	}

	@Test
	public void pslPslCodeConsistencyReportsThePslWhoseChildrenDescend() throws Exception {
		// Product level: 1 2; in PSL-A: 2 1; in PSL-B: 1 2
		run.assertOnlyFailure("psl-psl-code", "product", "@path='in psl PSL-A';", "in ascending order for psl in psl PSL-A.");
	}

	@Test
	public void pslPslCodeConsistencyReportsAParentOfAnotherKindWithoutFailContext() throws Exception {
		// PSL-A, whose children descend, becomes a psl-set: the product fails with no fail context
		final File work = WORK.newFolder();
		final File manual = CheckRun.copySample("du-rules", work);
		final File product = new File(manual, "product.xml");
		CheckRun.replace(product, "<psl pslcode=\"1\" id=\"PSL-A\">", "<psl-set id=\"PSL-A\">");
		CheckRun.replace(product, "id=\"PSL-A2\"/>\n\t</psl>", "id=\"PSL-A2\"/>\n\t</psl-set>");
		final CheckRun pslSet = CheckRun.run(new File(manual, "order.properties"), work);

		assertEquals(Collections.singletonMap("product", Collections.emptyList()), pslSet.failures("psl-psl-code"));
		assertTrue(pslSet.html().contains("<td>product</td><td>Invalid value in file "
				+ new File(manual, "product.xml").getAbsolutePath() + ": attribute"));
	}

	@Test
	public void duInvReferenceEffectivityJoinsTheMsnsOfEachSolMdataRefOfASolution() throws Exception {
		// E's solution also names MU_DI2.xml, which applies to the whole AAT: INV-E then covers DI1.xml
		final CheckRun twoRefs = runChanged("product.xml", "<sol-mdata-ref href=\"MU_E.xml\"/>",
				"<sol-mdata-ref href=\"MU_DI2.xml\"/><sol-mdata-ref href=\"MU_E.xml\"/>");

		assertEquals(Collections.emptyMap(), twoRefs.failures("du-inv-ref-effectivity-consistency"));
	}

	@Test
	public void muFormulaConsistencyComparesNoCritIdOfAnEarlierCondition() throws Exception {
		// The dismiss condition after C1 has a crit-type but no crit-id
		runChanged("DATA/MU_TAB.xml", "<cond crit-id=\"C2\" crit-type=\"MOD\"/>", "<cond crit-type=\"MOD\"/>")
				.assertOnlyFailure("formula-consistency", "MU_TAB.xml", "@crit-id='C1';@crit-type='MOD'");
	}

	/**
	 * Run a copy of du-rules in which a text of one file is replaced.
	 */
	private static CheckRun runChanged(final String file, final String from, final String to) throws Exception {
		final File work = WORK.newFolder();
		final File manual = CheckRun.copySample("du-rules", work);
		CheckRun.replace(new File(manual, file), from, to);
		return CheckRun.run(new File(manual, "order.properties"), work);
	}
}
