/*
 * Stand-in for the hash-code verifier (not available here).
 */
package com.briviza.ops.hashpack.api;

import com.briviza.ops.hashpack.hashcodes.IHashCodes;
import com.briviza.ops.hashpack.report.IReport;

import java.io.File;

public interface IVerify {

	/**
	 * Read the hash-code file NAME.xml, found in the manual folder or a folder below it.
	 */
	IHashCodes loadHashCodes(File manualFolder, String name) throws Exception;

	/** Compare the digest of each file listed with its hash code. */
	IReport verify(IHashCodes hashCodes, File manualFolder) throws Exception;
}
