/*
 * Stand-in for the hash-code verifier (not available here): the result of a verification.
 */
package com.briviza.ops.hashpack.report;

import com.briviza.ops.hashpack.service.Result;

import java.util.Map;

public interface IReport {

	/** @return the result of each file listed */
	Map<String, Result> getDetail();
}
