/*
 * Tests whether lValue names something that exists on disk under the manual folder, below the
 * optional sub-path from Utils.getManualPaths; rValue and operator are not used.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.io.File;

public final class FileExistsOperator {

	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {

		String path = Utils.getManualPaths(rule);
		// A null sub-path becomes empty, so the path is folder, separator, then lValue, with no
		// "null" text in it.
		if (path == null) {
			path = "";
		}

		return new File(rule.getManualManager().getManualFolder() + File.separator + path + lValue).exists();
	}
}
