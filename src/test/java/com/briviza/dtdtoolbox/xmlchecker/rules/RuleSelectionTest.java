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
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The choice of the rules from a rules file (job 5), on the sample manual xml-rules. In
 * selection-rules.xml each rule sel-NAME is a rule described in XML that passes, so that it shows in
 * the report when it is chosen; the Java rule "Task identifier cdlitem" fails on DU3.xml.
 */
public class RuleSelectionTest {

	private static final String TASK = "Task identifier cdlitem";

	private static final String HASH = "hashcode-integrity";

	@ClassRule
	public static final TemporaryFolder WORK = new TemporaryFolder();

	private static final Logger LOGGER = Logger.getLogger("com.briviza.dtdtoolbox");

	private static final List<String> LOG = new ArrayList<String>();

	private static final Handler HANDLER = new Handler() {
		@Override
		public void publish(final LogRecord record) {
			LOG.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	private static File manual;

	private static File work;

	private static CheckRun run;

	/** The log of the check run once for the class */
	private static List<String> runLog;

	@BeforeClass
	public static void check() throws Exception {
		LOGGER.addHandler(HANDLER);
		manual = CheckRun.copySample("xml-rules", WORK.getRoot());
		work = WORK.newFolder();
		run = run(work, "selection-rules.xml");
		runLog = new ArrayList<String>(LOG);
	}

	@AfterClass
	public static void removeHandler() {
		LOGGER.removeHandler(HANDLER);
	}

	private static CheckRun run(final File aWork, final String rulesFile, final String... overrides) throws Exception {
		LOG.clear();
		final List<String> all = new ArrayList<String>(Arrays.asList("ir-file=" + new File(manual, rulesFile).getPath(),
				"rules-path=" + new File(manual, "rules").getPath() + "/"));
		all.addAll(Arrays.asList(overrides));
		return CheckRun.run(new File(manual, "order.properties"), aWork, all.toArray(new String[all.size()]));
	}

	/**
	 * @return name:level of each rule of the report, in the order applied
	 */
	private static List<String> rules(final CheckRun aRun) {
		final List<String> rules = new ArrayList<String>();
		for (final IRuleApplied applied : aRun.report.getRuleApplied()) {
			rules.add(applied.getRule().getName() + ":" + applied.getRule().getLevel());
		}
		return rules;
	}

	private static List<String> names(final CheckRun aRun) {
		final List<String> names = new ArrayList<String>();
		for (final String rule : rules(aRun)) {
			names.add(rule.substring(0, rule.indexOf(':')));
		}
		return names;
	}

	private static boolean logged(final List<String> log, final String text) {
		for (final String message : log) {
			if (message.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aManualCheckAppliesTheActiveRulesOfEachGroupInOrderWithTheirLevels() throws Exception {
		// After the hash-code check of the manual: the du, effectivity and manual groups in order,
		// file= rules and the class= rule alike, each with the level of its entry
		assertEquals(Arrays.asList(HASH + ":error", "sel-du:warning", "sel-manual-only:error", TASK + ":warning",
				"sel-effectivity:error", "sel-manual:error"), rules(run));
	}

	@Test
	public void inactiveGroupsAndRulesAreLeftOut() {
		// sel-off is named by an inactive rule of the du group and by an active rule of an inactive group
		assertFalse(names(run).contains("sel-off"));
	}

	@Test
	public void aClassRuleGetsTheManualManagerAndItsLevel() throws Exception {
		// It reads ac-program="L" of the product through the manual manager; its one failure is a warning
		assertEquals(Collections.singletonMap("DU3.xml", Arrays.asList("@text='Remove the panel';")),
				run.failures(TASK));
		assertEquals(1, run.report.getStatusCode());
	}

	@Test
	public void aRuleWithNeitherFileNorClassIsLoggedAndSkippedWithoutError() {
		assertTrue(logged(runLog, "A rule gives neither a file nor a class : it is skipped"));
		// The execution status stays 0: the working repository is removed
		assertFalse(new File(work, "repository").exists());
	}

	@Test
	public void aDuCheckKeepsTheDuGroupWithoutItsManualOnlyRules() throws Exception {
		final CheckRun duRun = run(WORK.newFolder(), "selection-rules.xml", "input-type=du-folder", "input-file=DATA");
		assertEquals(Arrays.asList("sel-du", TASK), names(duRun));
	}

	@Test
	public void contentCheckOnlyKeepsTheDuGroup() throws Exception {
		final CheckRun contentRun = run(WORK.newFolder(), "selection-rules.xml", "content-check-only=true");
		assertEquals(Arrays.asList(HASH, "sel-du", "sel-manual-only", TASK), names(contentRun));
	}

	@Test
	public void withoutEffectCheckTheEffectivityGroupIsLeftOut() throws Exception {
		final CheckRun noEffectRun = run(WORK.newFolder(), "selection-rules.xml", "effect-check=false");
		assertEquals(Arrays.asList(HASH, "sel-du", "sel-manual-only", TASK, "sel-manual"), names(noEffectRun));
	}

	@Test
	public void aRulesFileThatCannotBeReadGivesNoRuleAndAnError() throws Exception {
		// Not well-formed, then missing: the check goes on without rules, and the execution status
		// -1 keeps the working repository; no rule failed, so the report's status is 0
		for (final String rulesFile : Arrays.asList("broken-rules.xml", "missing-rules.xml")) {
			final File runWork = WORK.newFolder();
			final CheckRun brokenRun = run(runWork, rulesFile);
			assertEquals(rulesFile, Arrays.asList(HASH), names(brokenRun));
			assertEquals(0, brokenRun.report.getStatusCode());
			assertTrue(rulesFile, logged(LOG, "Unable to load rule '' : "));
			assertTrue(rulesFile, new File(runWork, "repository").exists());
		}
	}

	@Test
	public void aClassThatCannotBeLoadedIsLeftOutWithAnError() throws Exception {
		final File runWork = WORK.newFolder();
		final CheckRun badClassRun = run(runWork, "bad-class-rules.xml");
		assertEquals(Arrays.asList(HASH, "sel-du"), names(badClassRun));
		assertTrue(logged(LOG, "Unable to load rule 'com.briviza.dtdtoolbox.xmlchecker.rules.technical.NoSuchRule'"));
		assertTrue(new File(runWork, "repository").exists());
	}

	@Test
	public void aRuleFileMissingFromTheRulesFolderIsLeftOutWithAnError() throws Exception {
		// The rules folder is the manual's DATA folder, where no sel-NAME.xml lies
		final File runWork = WORK.newFolder();
		final CheckRun missingRun = run(runWork, "selection-rules.xml",
				"rules-path=" + new File(manual, "DATA").getPath() + "/");
		assertEquals(Arrays.asList(HASH, TASK), names(missingRun));
		assertTrue(logged(LOG, "Unable to load rule 'sel-du'"));
		assertTrue(new File(runWork, "repository").exists());
	}
}
