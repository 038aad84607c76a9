/*
 * Stand-in for the hash-code verifier (not available here): the hash codes of a manual's files.
 */
package com.briviza.ops.hashpack.hashcodes;

import java.util.Map;

public interface IHashCodes {

	/** @return the MessageDigest algorithm */
	String getAlgorithm();

	/** @return the hexadecimal digest of each file, by its path under the manual folder */
	Map<String, String> getHashCodes();
}
