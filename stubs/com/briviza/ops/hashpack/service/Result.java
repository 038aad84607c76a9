/*
 * Stand-in for the hash-code verifier (not available here): the result of one file.
 */
package com.briviza.ops.hashpack.service;

public enum Result {
	VALID_HASH_CODE, INVALID_HASH_CODE, FILE_NOT_FOUND
}
