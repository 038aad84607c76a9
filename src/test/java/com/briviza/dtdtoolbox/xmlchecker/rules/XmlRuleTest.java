package com.briviza.dtdtoolbox.xmlchecker.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.xmlchecker.CheckRun;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules described in XML (job 6): one check of the sample manual xml-rules with the rules of
 * xml-rules.xml, each named by file= in the rules folder.
 */
public class XmlRuleTest {

	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	private static File manual;

	private static CheckRun run;

	@BeforeClass
	public static void check() throws Exception {
		manual = CheckRun.copySample("xml-rules", WORK.getRoot());
		run = run("xml-rules.xml", WORK.newFolder());
	}

	private static CheckRun run(final String rulesFile, final File work) throws Exception {
		return CheckRun.run(new File(manual, "order.properties"), work, "ir-file=" + new File(manual, rulesFile).getPath(),
				"rules-path=" + new File(manual, "rules").getPath() + "/");
	}

	private static List<String> ruleNames(final CheckRun aRun) {
		final List<String> names = new ArrayList<String>();
		for (final IRuleApplied applied : aRun.report.getRuleApplied()) {
			names.add(applied.getRule().getName());
		}
		return names;
	}

	@Test
	public void aRuleNamedByFileReportsItsFailuresWithTheMessageFilledFromADisplayedVariable() throws Exception {
		// msn, displayed, is the MU aircraft of the DU's code ({$code$}, a variable on this); MU2 holds
		// 0005, out of the AAT. DU3 (a cdlitem) meets no precondition: it is ignored, not reported.
		assertEquals(Collections.singletonMap("DU2.xml", Arrays.asList("@code='SOL-2';@msn='0005';")),
				run.failures("du-aircraft-in-aat"));
		assertTrue(run.html().contains("The aircraft 0005 of DU DU2.xml is not in the AAT."));
	}

	@Test
	public void eachOperatorPassesAndFailsOnItsOwnElements() throws Exception {
		// One op element per case (DU1.xml); a condition whose attribute is absent passes, as does
		// one without right value (nr). Only the failing elements are reported, in document order.
		// filename-equals compares a name without extension (fig-03) whole.
		assertEquals(Collections.singletonMap("DU1.xml", Arrays.asList("@fe='none.xml';", "@fn='ILLUS/fig-02.svg';",
				"@fn='ILLUS/fig-03';", "@irf='DATA/DU1.xml';", "@irp='DATA\\DU1.xml';", "@irx='';", "@ma='AbC';", "@eq='B';",
				"@ewd='A320200';", "@ew='A321';", "@ne='X';", "@ml='abcd';", "@ui='a';", "@ni='a';", "@hoe='4';",
				"@loe='6';", "@h='5';", "@l='5';", "@lu='12 mm';", "@lu='1.2.3 mm';", "@c='xyz';", "@nc='abc';",
				"@ca='0';", "@ca='00010011';")), run.failures("operators"));
	}

	@Test
	public void definedAndUndefinedTestTheAttributes() throws Exception {
		assertEquals(Collections.singletonMap("DU1.xml", Arrays.asList("", "@a='1';@b='2';")), run.failures("presence"));
	}

	@Test
	public void aManualScopedRuleIsAppliedOnceAndFailsUnderManual() throws Exception {
		// The product lists du-inv INV-1 twice; the three MSNs of the AAT are unique
		assertEquals(Collections.singletonMap("manual", Arrays.asList("")), run.failures("inv-unique"));
		assertTrue(run.html().contains("Two du-inv of the manual have the same code"));
		assertTrue(ruleNames(run).contains("aat-unique"));
		assertTrue(run.failures("aat-unique").isEmpty());
	}

	@Test
	public void eachOperandTypeIsEvaluatedOnTheCurrentNode() throws Exception {
		final Map<String, List<String>> failures = run.failures("operands");
		assertEquals(Collections.singleton("DU2.xml"), failures.keySet());
		assertEquals(1, failures.get("DU2.xml").size());
		final String trace = failures.get("DU2.xml").get(0);
		// od holds 00010011<b>x</b><i/> in sec, in grp code="G", in sec id="S1" code="P1", in the root
		// description code="SOL-2"
		for (final String field : Arrays.asList("@text='00010011';", "@txt='00010011';", "@all='00010011x';",
				"@kids='#text,b';", "@range='0001,0002,0011';", "@node='od';", "@sec='3';", "@parent='sec';",
				"@root='description';", "@code='SOL-2';", "@id='S1';", "@sec,code='P1';")) {
			assertTrue(field + " in " + trace, trace.contains(field));
		}
		assertEquals(12, trace.split(";").length);
	}

	@Test
	public void eachVariableTypeScopeAndReferenceIsEvaluated() throws Exception {
		final Map<String, List<String>> failures = run.failures("variables");
		assertEquals(Arrays.asList("DU1.xml", "DU2.xml"), new ArrayList<String>(failures.keySet()));
		// Evaluated once on their containers: the first du-inv code, the parent of the first
		// sol-mdata-ref, the first MU root, the range 00010011 kept to the AAT, and the MSNs of the
		// vr elements (0005, 0002) that are in the AAT (inter, an intersection, has no scope). aat, used
		// and inv are not displayed.
		final List<String> common = Arrays.asList("@first='INV-1';", "@sol='SOL-1';", "@kind='dumdata';",
				"@range='0001,0002,0011';", "@inter='0002';");
		// doccode is read in the node's own DU and docinv ({$doccode$}) finds its du-inv; solcode
		// ({$inv$}) and mu ({$solcode$}) follow the node's inv to its MU.
		assertTrace(failures.get("DU1.xml"), "@inv='INV-2';@msn='0005';", common,
				Arrays.asList("@doccode='SOL-1';", "@docinv='INV-1';", "@solcode='SOL-2';", "@mu='0005';"));
		assertTrace(failures.get("DU2.xml"), "@inv='INV-1';@msn='0002';", common,
				Arrays.asList("@doccode='SOL-2';", "@docinv='INV-2';", "@solcode='SOL-1';", "@mu='0001';"));
	}

	private static void assertTrace(final List<String> traces, final String start, final List<String> common,
			final List<String> own) {
		assertEquals(1, traces.size());
		final String trace = traces.get(0);
		assertTrue(trace, trace.startsWith(start));
		for (final String field : common) {
			assertTrue(field + " in " + trace, trace.contains(field));
		}
		for (final String field : own) {
			assertTrue(field + " in " + trace, trace.contains(field));
		}
		assertEquals(11, trace.split(";").length);
	}

	@Test(timeout = 30000)
	public void theRootOfANodeWithoutParentIsTheNodeItself() throws Exception {
		final CheckRun attributeRun = run("attribute-rules.xml", WORK.newFolder());
		assertTrue(ruleNames(attributeRun).contains("attribute-root"));
		assertTrue(attributeRun.failures("attribute-root").isEmpty());
	}

	@Test
	public void anUnknownOperatorDropsItsRuleAndTheOthersRun() throws Exception {
		final List<String> names = ruleNames(run);
		assertFalse(names.contains("bad-operator"));
		assertTrue(names.containsAll(Arrays.asList("du-aircraft-in-aat", "operators", "inv-unique")));
	}

	@Test
	public void aVariableThatCannotBeEvaluatedIgnoresTheNodesAndSetsTheStatus() throws Exception {
		final File work = WORK.newFolder();
		final CheckRun badRun = run("bad-variable-rules.xml", work);
		// Its condition fails on every description, but no node is reported
		assertTrue(ruleNames(badRun).contains("bad-variable"));
		assertTrue(badRun.failures("bad-variable").isEmpty());
		assertEquals(0, badRun.report.getStatusCode());
		// The execution status -1 keeps the working repository
		assertTrue(new File(work, "repository").exists());
	}
}
