/*
 * Stand-in for the query library (not available here): the Saxon configuration of the queries.
 */
package com.briviza.query.util;

import net.sf.saxon.Configuration;

public class XQHConfiguration extends Configuration {

	private static final long serialVersionUID = 1L;
}
