package com.briviza.dtdtoolbox.commons.report.model.impl;

import com.briviza.dtdtoolbox.commons.report.model.IReport;
import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of a check: its input, its times and the rules applied.
 */
public class Report implements IReport {

	private static final String WARNING = "warning";

	private String inputType;

	private String inputFile;

	private long startTime;

	private long endTime;

	private final List<IRuleApplied> ruleApplied = new ArrayList<IRuleApplied>();

	public List<IRuleApplied> getRuleApplied() {
		return ruleApplied;
	}

	/**
	 * A rule fails when it holds a fail context; a failed rule of level warning gives 1, any
	 * other failed rule gives -1.
	 */
	public int getStatusCode() {
		int status = 0;
		for (final IRuleApplied applied : ruleApplied) {
			if (!applied.getFileChecks().isEmpty()) {
				if (!WARNING.equals(applied.getRule().getLevel())) {
					return -1;
				}
				status = 1;
			}
		}
		return status;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(final String pInputType) {
		inputType = pInputType;
	}

	public String getInputFile() {
		return inputFile;
	}

	public void setInputFile(final String pInputFile) {
		inputFile = pInputFile;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(final long pStartTime) {
		startTime = pStartTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(final long pEndTime) {
		endTime = pEndTime;
	}
}
