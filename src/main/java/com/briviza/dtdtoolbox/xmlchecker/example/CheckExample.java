/*
 * Runs one check from the command line. It loads the order properties and resolves the input path
 * against the order file's folder. It takes the checker from the factory, prints each event the
 * checker fires, runs the check on a repository folder, and prints the status and the report path.
 */
package com.briviza.dtdtoolbox.xmlchecker.example;

import com.briviza.dtdtoolbox.commons.misc.DTDToolboxEvent;
import com.briviza.dtdtoolbox.commons.misc.IDTDToolboxObserver;
import com.briviza.dtdtoolbox.xmlchecker.XMLChecker;
import com.briviza.dtdtoolbox.xmlchecker.XMLCheckerFactory;
import com.briviza.dtdtoolbox.xmlchecker.order.XMLCheckerOrder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs the checker on an order file, as the toolbox does: java CheckExample order.properties
 * [repository folder].
 */
public final class CheckExample {

	private CheckExample() {
	}

	public static void main(final String[] args) throws IOException {
		// Made absolute so that getParentFile below is not null for a bare name such as
		// order.properties.
		final File orderFile = new File(args[0]).getAbsoluteFile();
		final Properties properties = new Properties();
		final InputStream in = new FileInputStream(orderFile);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		final XMLCheckerOrder order = new XMLCheckerOrder();
		order.loadFromProperties(properties, orderFile.getParentFile());

		final XMLChecker checker = XMLCheckerFactory.getInstance();
		// Registered before performCheck so that the events fired during the check are printed.
		checker.registerObserver(new IDTDToolboxObserver() {
			public void update(final DTDToolboxEvent event) {
				System.out.println(event);
			}
		});
		// Without a second argument, the relative default resolves against the working directory.
		final File repository = new File(args.length > 1 ? args[1] : "out/repository");
		final int status = checker.performCheck(order, repository).getStatusCode();
		System.out.println("Status: " + status + ", report: " + order.getReportFile());
	}
}
