/*
 * Checks the effectivity rule group on one shared run of the effectivity sample, one test per
 * rule, each calling assertOnlyFailure with the rule name, the file or product key, the expected
 * trace and the start of the HTML message. The order file is kept so that a later test can run the
 * same manual again with effect-check=false in its own folder. The last two tests change copies of
 * the sample and run them apart from the shared run: one recodes two solutions without a dot, the
 * other comments out every pre-crit.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.xmlchecker.CheckRun;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the effectivity group on the sample manual src/test/resources/effectivity: each MU
 * file says in a comment which instance it holds; every rule fails on one instance only.
 */
public class EffectivityRulesTest {

	/**
	 * One folder for the class; tests that run again take a new subfolder from it, so their
	 * reports do not overwrite those of the shared run.
	 */
	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	/**
	 * Kept from check so that effectCheckFalseLeavesTheseRulesOut can run the same copied manual
	 * again.
	 */
	private static File orderFile;

	/**
	 * The shared result of the run in check, read by the tests and never changed.
	 */
	private static CheckRun run;

	@BeforeClass
	public static void check() throws Exception {
		orderFile = new File(CheckRun.copySample("effectivity", WORK.getRoot()), "order.properties");
		run = CheckRun.run(orderFile, WORK.getRoot());
	}

	@Test
	public void sbManualConsistency() throws Exception {
		// The failure is filed under product rather than a file, because two solutions, K.1 and
		// C.2, disagree on SB2 for MSN 0003.
		run.assertOnlyFailure("manual-effectivity-consistency", "product",
				"@du-sol='K.1';@other-du-sol='C.2';@crit-id='SB2';@msn='0003'",
				"DU Solutions K.1 and C.2 contain inconsistent data about embodiment status of Service Bulletin SB2"
						+ " status on MSN 0003.");
	}

	@Test
	public void sbActualEffectivity() throws Exception {
		// du-sol holds both solutions, [B.1, B.2], whose actual effectivity lists MSN 0003.
		run.assertOnlyFailure("scheduled-effectivity-consistency", "product", "@du-sol='[B.1, B.2]';@msn='0003';",
				"MSN 0003 is listed in Actual effectivity ('effact' tag) of DU Solutions [B.1, B.2].");
	}

	@Test
	public void sbUnicityActualScheduledEffectivity() throws Exception {
		// F1.xml lists MSN 0002 in both its effact and its effsch.
		run.assertOnlyFailure("actual-scheduled-consistency", "F1.xml", "@msn='0002'",
				"MSN 0002 listed in both Actual ('effact' tag) and Scheduled ('effsch' tag) effectivity of same DU"
						+ " Solution F1.xml.");
	}

	@Test
	public void sbScheduledEffectivityConsistency1() throws Exception {
		run.assertOnlyFailure("scheduled-effectivity-consistency-1", "G1.xml", "@msn='0002'",
				"MSN 0002 is listed in Scheduled effectivity ('effsch' tag) of DU Solution G1.xml and not listed");
	}

	@Test
	public void sbScheduledEffectivityConsistency2() throws Exception {
		// The trace names the MSN and the SB, here 0002 in the post-crit of SB8 in H1.xml.
		run.assertOnlyFailure("scheduled-effectivity-consistency-2", "H1.xml", "@msn='0002';@crit-id='SB8'",
				"MSN 0002 is listed in Post scheduled effectivity ('post-crit' tag) of SB SB8 in file H1.xml and not");
	}

	@Test
	public void effectivityConsistencyDUAndCriterion() throws Exception {
		run.assertOnlyFailure("effectivity-consistency-du-and-criterion", "L1.xml", "@msn='0002';@du-sol='L.1';@crit-id='SB1'",
				"MSN 0002 listed in DU Solution L.1 SB SB1 Post embodied effectivity");
	}

	@Test
	public void prePostDUDefinedForSameSB() throws Exception {
		run.assertOnlyFailure("pre-post-du-defined-for-same-sb", "product",
				"@msn='0001';@du-sol='E.1';@crit-id='SB5';@other-du-sol='E.2'",
				"the MSN 0001 can appear in both the tag \u201ceffact\u201d of the DU solution E.1 and in the tag"
						+ " \u201ceffsch\u201d of the DU solution E.2 only if each pre SB SB5 appearing in E.1 also");
	}

	@Test
	public void postDuDefined() throws Exception {
		run.assertOnlyFailure("Post Du Defined", "product", "@msn='0002';@du-sol='C.1';@crit-id='SB2';",
				"The DU solution C.1 has the MSN 0002 in the SB (SB2) Pre effectivities list");
	}

	@Test
	public void sbPostEffectivity() throws Exception {
		run.assertOnlyFailure("post-scheduled-sb-consistency", "product", "@du-sol='D.1';@msn='0001';@crit-id='SB3'",
				"MSN 0001 contained in DU D.1 is Post Scheduled SB SB3 but not in Pre SB");
	}

	@Test
	public void cocCriterion() throws Exception {
		// C1 fails because a COC criterion may only be embodied.
		run.assertOnlyFailure("COC Criterion", "M1.xml", "@crit-id='C1';@crit-type='COC';",
				"The COC criterion C1 contained in DU metadata file M1.xml can be embodied only.");
	}

	@Test
	public void effectCheckFalseLeavesTheseRulesOut() throws Exception {
		// A new folder for the second run, with effect-check=false added to the same order.
		final CheckRun off = CheckRun.run(orderFile, WORK.newFolder(), "effect-check=false");
		final Set<String> applied = new HashSet<String>();
		for (final IRuleApplied rule : off.report.getRuleApplied()) {
			// The applied rules are collected by class simple name, so the list below names rule
			// classes, not rule names.
			applied.add(rule.getRule().getClass().getSimpleName());
		}
		// the other groups still run
		assertTrue(applied.toString(), applied.contains("DUMetadataCode"));
		// The ten rule classes of the effectivity group, none of which may appear among the
		// applied rules.
		final List<String> effectivity = Arrays.asList("SBManualConsistency", "SBActualEffectivity",
				"SBUnicityActualScheduledEffectivity", "SBScheduledEffectivityConsistency1",
				"SBScheduledEffectivityConsistency2", "EffectivityConsistencyDUAndCriterion", "PrePostDUDefinedForSameSB",
				"PostDuDefined", "SBPostEffectivity", "CocCriterion");
		// The assertion fails if the two sets share any name, and its message prints the applied
		// set.
		assertTrue(applied.toString(), Collections.disjoint(applied, effectivity));
	}

	@Test
	public void sbRulesTakeASolutionCodeWithoutADotAsItsOwnInvariant() throws Exception {
		// The MU files of K.1 (2.1 fails) and D.1 (2.10 fails) are coded K1 and D1
		final File work = WORK.newFolder();
		final File manual = CheckRun.copySample("effectivity", work);
		// Only K1.xml and D1.xml are recoded, to K1 and D1.
		CheckRun.replace(new File(manual, "DATA/K1.xml"), "code=\"K.1\"", "code=\"K1\"");
		CheckRun.replace(new File(manual, "DATA/D1.xml"), "code=\"D.1\"", "code=\"D1\"");
		final CheckRun noDot = CheckRun.run(new File(manual, "order.properties"), work);

		// The same two failures as in the shared run, with K1 and D1 in place of K.1 and D.1 and
		// the SB, MSN and other solution unchanged.
		noDot.assertOnlyFailure("manual-effectivity-consistency", "product",
				"@du-sol='K1';@other-du-sol='C.2';@crit-id='SB2';@msn='0003'");
		noDot.assertOnlyFailure("post-scheduled-sb-consistency", "product", "@du-sol='D1';@msn='0001';@crit-id='SB3'");
	}

	@Test
	public void sbPostEffectivityReportsEachPostScheduledMsnOfAManualWithoutPreSb() throws Exception {
		// Every pre-crit of the manual is taken out
		final File work = WORK.newFolder();
		final File manual = CheckRun.copySample("effectivity", work);
		for (final String mu : new String[] {"A1", "C1", "E1", "M1"}) {
			// Turning the pre-crit tags into comment marks hides every pre-crit of A1, C1, E1 and
			// M1 from the parser.
			CheckRun.replace(new File(manual, "DATA/" + mu + ".xml"), "<pre-crit>", "<!--");
			CheckRun.replace(new File(manual, "DATA/" + mu + ".xml"), "</pre-crit>", "-->");
		}
		final CheckRun noPre = CheckRun.run(new File(manual, "order.properties"), work);

		// With no pre SB left, the rule reports four post-scheduled MSNs instead of one, for A.2,
		// C.2, D.1 and E.2 in that order.
		assertEquals(Collections.singletonMap("product", Arrays.asList("@du-sol='A.2';@msn='0001';@crit-id='SB1'",
				"@du-sol='C.2';@msn='0003';@crit-id='SB2'", "@du-sol='D.1';@msn='0001';@crit-id='SB3'",
				"@du-sol='E.2';@msn='0001';@crit-id='SB6'")), noPre.failures("post-scheduled-sb-consistency"));
	}
}
