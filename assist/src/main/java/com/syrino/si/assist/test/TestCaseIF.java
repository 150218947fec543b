/*
 * Gives read access to a test case's name, included case and group code.
 */
package com.syrino.si.assist.test;

public interface TestCaseIF {
	public String getCaseName();
	public String getIncludeCase();
	public String getGroupCode();
}
