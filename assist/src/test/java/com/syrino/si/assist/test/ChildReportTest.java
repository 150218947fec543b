/*
 * Builds one suite through TestLogger with one command of each outcome (ok, failed, error,
 * skipped, disabled), plus err and out text shaped like count attributes. It then sums every count
 * attribute with the parent's regex and checks the totals, the escaping of names and messages, and
 * that the suite parses as XML.
 */
package com.syrino.si.assist.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * What a child of a batch run gives its parent: the testsuite of TestLogger, whose counts
 * TestSubMain.execProcessMode adds up.
 */
class ChildReportTest {

	@Test
	void suiteCountsAsTheParentSumsThem() throws Exception {
		TestCaseRecord rec = new TestCaseRecord(0);
		// The name holds XML special characters, so the suite's name attribute must come out
		// escaped.
		rec.name = "A<&>";
		TestLogger.beginTestSuite(rec);
		TestLogger.cmdPrepare("1.a.B#m");
		TestLogger.cmdIsOK(5, "", 3);
		TestLogger.cmdPrepare("2.a.B#n");
		// The message holds errors="9" and a tag. The errors sum stays at 1 only if this text is
		// escaped, so the regex cannot read it as an attribute.
		TestLogger.cmdFailed(1, "value errors=\"9\" <x>", "", 2);
		TestLogger.cmdPrepare("3.a.B#o");
		TestLogger.cmdCauseError(0, "boom", "Inc", (Throwable) null, new RuntimeException());
		TestLogger.cmdSkipped(0, "");
		TestLogger.cmdDisabled(0, "");
		TestLogger.err("tests=\"5\"");
		TestLogger.out("failures=\"4\"");
		String suite = TestLogger.endTestSuite();
		// the same attributes and halving as TestSubMain.execProcessMode
		HashMap<String, Integer> sums = new HashMap<String, Integer>();
		Matcher m = Pattern.compile("(errors|tests|failures|skipped|disabled|assertions)=\"(\\d+)\"").matcher(suite);
		while (m.find()) sums.merge(m.group(1), Integer.valueOf(m.group(2)), Integer::sum);
		assertEquals(5, sums.get("tests"), suite);
		assertEquals(1, sums.get("failures"), suite);
		assertEquals(1, sums.get("errors"), suite);
		assertEquals(1, sums.get("skipped"), suite);
		assertEquals(1, sums.get("disabled"), suite);
		// The suite's total (3+2+0=5) and each testcase's own count both match, so the raw sum is
		// 10 and halving gives 5.
		assertEquals(5, sums.get("assertions") / 2, suite);
		assertTrue(suite.startsWith("<testsuite name=\"A&lt;&amp;&gt;\""), suite);
		assertTrue(suite.contains("<testcase classname=\"Inc\" name=\"3.a.B#o\" assertions=\"0\" time=\"0.0\"><error type=\"java.lang.RuntimeException\">boom</error>"), suite);
		// parse throws if any escaping left the suite malformed.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(suite.getBytes(StandardCharsets.UTF_8)));
		// the next suite starts afresh
		assertTrue(TestLogger.endTestSuite().contains("tests=\"0\" failures=\"0\" errors=\"0\" skipped=\"0\" disabled=\"0\" assertions=\"0\""));
	}
}
