/*
 * Covers how an order is loaded or refused, and how the checker's observers receive its events.
 * The first test loads properties straight into an XMLCheckerOrder, while the others run the
 * sample manual through CheckRun with one setting changed and then read the events and the report
 * file. An order with an empty or unknown input type writes no report file.
 */
package com.briviza.dtdtoolbox.xmlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent;
import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent.DTDToolboxEventType;
import com.briviza.dtdtoolbox.commons.misc.IDTDToolboxObserver;
import com.briviza.dtdtoolbox.xmlchecker.order.XMLCheckerOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrderTest {

	/**
	 * The working directory of the test JVM, under which the default rule file, rules path and
	 * report file are expected.
	 */
	private static final String HOME = System.getProperty("user.dir");

	@Rule
	public TemporaryFolder work = new TemporaryFolder();

	@Test
	public void absentKeysTakeTheirDefaultsAndTheInputIsReadFromTheOrderFolder() {
		final Properties properties = new Properties();
		properties.setProperty("input-file", "start.xml");
		properties.setProperty("input-type", "manual");
		final XMLCheckerOrder order = new XMLCheckerOrder();
		// The second argument is the order's folder, against which the relative input-file
		// start.xml is resolved, giving /manuals/m1/start.xml.
		order.loadFromProperties(properties, new File("/manuals/m1"));

		assertEquals(new File("/manuals/m1/start.xml").getPath(), order.getInputPath());
		// No rule or report settings are given, so each falls back to a path under user.dir, and
		// the rules path keeps its trailing slash.
		assertEquals(HOME + "/rules/xml-checker-rules.xml", order.getRuleFile());
		assertEquals(HOME + "/rules/", order.getRulesPath());
		assertEquals(HOME + "/out/check_report.xml", order.getReportFile());
		// By default the parsing and effect checks are on and content-only is off.
		assertTrue(order.isParsingCheck() && order.isEffectCheck() && !order.isContentCheckOnly());
		// An order that is never loaded has the same report file
		assertEquals(order.getReportFile(), new XMLCheckerOrder().getReportFile());
	}

	@Test
	public void anOrderWithoutInputTypeIsRefused() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		// An empty input-type counts as none: the manager's status is -1, and only START and END
		// are fired.
		final CheckRun run = CheckRun.run(new File(manual, "order.properties"), work.getRoot(), "input-type=");

		assertEquals(-1, run.checker.getManualMgr().getExecutionStatus());
		assertEquals(2, run.events.size());
		assertEquals(DTDToolboxEventType.START, run.events.get(0).getType());
		assertEquals(DTDToolboxEventType.END, run.events.get(1).getType());
		assertFalse(run.reportFile.exists());
	}

	@Test
	public void anUnknownInputTypeFiresAFailEvent() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		// book is not a known input type, so the second event is a FAIL whose value names it.
		final CheckRun run = CheckRun.run(new File(manual, "order.properties"), work.getRoot(), "input-type=book");

		assertEquals(DTDToolboxEventType.FAIL, run.events.get(1).getType());
		assertEquals("Unknown input-type : book", run.events.get(1).getValue());
		assertFalse(run.reportFile.exists());
	}

	@Test
	public void registeredObserversReceiveTheEventsAndUnregisteredOnesNone() throws Exception {
		final File manual = CheckRun.copySample("manual", work.getRoot());
		// The checker comes from the factory so that observers can be attached before CheckRun.run
		// starts the check.
		final XMLChecker checker = XMLCheckerFactory.getInstance();
		final List<DTDToolboxEvent> received = new ArrayList<DTDToolboxEvent>();
		final List<DTDToolboxEvent> unregistered = new ArrayList<DTDToolboxEvent>();
		checker.registerObserver(new IDTDToolboxObserver() {
			public void update(final DTDToolboxEvent event) {
				received.add(event);
			}
		});
		final IDTDToolboxObserver removed = new IDTDToolboxObserver() {
			public void update(final DTDToolboxEvent event) {
				unregistered.add(event);
			}
		};
		checker.registerObserver(removed);
		// This observer is registered and removed at once, so it must receive no event at all.
		checker.unregisterObserver(removed);
		CheckRun.run(checker, new File(manual, "order-du-file.properties"), work.getRoot());

		assertTrue(unregistered.isEmpty());
		assertEquals("START XMLChecker ", received.get(0).toString());
		// The joined event texts must show the START of rule 90 followed directly by a PROGRESS of
		// 25 for Applying Rules.
		assertTrue(received.toString().contains("START Rule 90 table-sum-colwidth, PROGRESS Applying Rules  25"));
		// The run ends with status 1 because the DU file order has a warning.
		assertEquals("END XMLChecker 1", received.get(received.size() - 1).toString());
	}
}
