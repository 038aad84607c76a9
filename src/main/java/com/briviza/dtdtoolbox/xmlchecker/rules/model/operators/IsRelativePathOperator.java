/*
 * Accepts lValue as a relative path only if it is non-empty and has no backslash; rValue "folder"
 * or "file" then requires a directory or a regular file of that name under the manual folder.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

import java.io.File;

public final class IsRelativePathOperator {

	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		try {
			if ("".equals(lValue)) {
				return false;
			}

			if (lValue.indexOf('\\') != -1) {
				return false;
			}
			final File file = new File(rule.getManualManager().getManualFolder() + File.separator + lValue);

			if ("folder".equals(rValue)) {
				return file.isDirectory();
			}
			// Any rValue other than "folder" or "file" passes without checking the disk.
			if (!"file".equals(rValue)) {
				return true;
			}
			return file.isFile();

		} catch (final Exception e) {
			rule.getManualManager().getLogger().trace("Error while evaluating OPERATOR '" + operator + "' : " + e.getMessage());
		}
		return false;
	}
}
