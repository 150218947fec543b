package com.syrino.si.assist.test;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collects the results of one test case and gives them as one JUnit-style testsuite element.
 * Only the testsuite element carries the tests, failures, errors, skipped and disabled counts;
 * each testcase carries its assertions, so that their sum equals the suite's (the parent process
 * adds up every count attribute and halves the assertions).
 */
public class TestLogger {
	private static String s_suiteName = "";
	private static long s_start = 0;
	private static String s_cmdName = "";
	private static int s_tests = 0;
	private static int s_failures = 0;
	private static int s_errors = 0;
	private static int s_skipped = 0;
	private static int s_disabled = 0;
	private static int s_assertions = 0;
	private static StringBuilder s_cases = new StringBuilder();
	private static StringBuilder s_out = new StringBuilder();
	private static StringBuilder s_err = new StringBuilder();

	private static void reset() {
		s_suiteName = "";
		s_start = 0;
		s_cmdName = "";
		s_tests = 0;
		s_failures = 0;
		s_errors = 0;
		s_skipped = 0;
		s_disabled = 0;
		s_assertions = 0;
		s_cases = new StringBuilder();
		s_out = new StringBuilder();
		s_err = new StringBuilder();
	}

	public static synchronized void beginTestSuite(TestCaseRecord rec) {
		reset();
		s_suiteName = rec.name == null ? "" : rec.name;
		s_start = System.currentTimeMillis();
	}

	/**
	 * The whole testsuite element, from "<testsuite" to "</testsuite>". It starts the next suite
	 * afresh.
	 */
	public static synchronized String endTestSuite() {
		long t_now = System.currentTimeMillis();
		if (s_start == 0) s_start = t_now;
		StringBuilder t_b = new StringBuilder();
		t_b.append("<testsuite name=\"").append(esc(s_suiteName))
			.append("\" tests=\"").append(s_tests)
			.append("\" failures=\"").append(s_failures)
			.append("\" errors=\"").append(s_errors)
			.append("\" skipped=\"").append(s_skipped)
			.append("\" disabled=\"").append(s_disabled)
			.append("\" assertions=\"").append(s_assertions)
			.append("\" time=\"").append(seconds(t_now - s_start))
			.append("\" timestamp=\"").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(s_start)))
			.append("\">\n");
		t_b.append(s_cases);
		t_b.append("<system-out>").append(s_out).append("</system-out>\n");
		t_b.append("<system-err>").append(s_err).append("</system-err>\n");
		t_b.append("</testsuite>\n");
		reset();
		return t_b.toString();
	}

	public static synchronized void cmdPrepare(String name) {
		s_cmdName = name == null ? "" : name;
	}

	public static synchronized void cmdBegin(String name) {
		s_cmdName = name == null ? "" : name;
	}

	public static synchronized String cmdName() {
		return s_cmdName;
	}

	public static synchronized void cmdIsOK(long msec, String prefix, int assertions) {
		s_assertions += assertions;
		addCase(msec, prefix, assertions, null);
	}

	public static synchronized void cmdFailed(long msec, String message, String prefix, int assertions) {
		s_failures++;
		s_assertions += assertions;
		addCase(msec, prefix, assertions, "<failure message=\"assertion failed\">" + esc(message) + "</failure>");
	}

	/**
	 * The error type is the class of the first non-null cause.
	 */
	public static synchronized void cmdCauseError(long msec, String message, String prefix, Throwable... causes) {
		s_errors++;
		String t_type = "";
		if (causes != null) {
			for (Throwable t_e : causes) {
				if (t_e != null) {
					t_type = " type=\"" + esc(t_e.getClass().getName()) + "\"";
					break;
				}
			}
		}
		addCase(msec, prefix, 0, "<error" + t_type + ">" + esc(message) + "</error>");
	}

	public static synchronized void cmdSkipped(long msec, String prefix) {
		s_skipped++;
		addCase(msec, prefix, 0, "<skipped/>");
	}

	public static synchronized void cmdDisabled(long msec, String prefix) {
		s_disabled++;
		addCase(msec, prefix, 0, "<skipped message=\"disabled\"/>");
	}

	public static synchronized void err(String msg) {
		s_err.append(esc(msg));
	}

	public static synchronized void out(String msg) {
		s_out.append(esc(msg));
	}

	/**
	 * The prefix names the including case; without it the suite name is the classname.
	 */
	private static void addCase(long msec, String prefix, int assertions, String body) {
		s_tests++;
		String t_class = (prefix != null && prefix.length() > 0) ? prefix : s_suiteName;
		s_cases.append("<testcase classname=\"").append(esc(t_class))
			.append("\" name=\"").append(esc(s_cmdName))
			.append("\" assertions=\"").append(assertions)
			.append("\" time=\"").append(seconds(msec)).append("\"");
		if (body == null) {
			s_cases.append("/>\n");
		} else {
			s_cases.append(">").append(body).append("</testcase>\n");
		}
	}

	private static String seconds(long msec) {
		return Double.toString(msec / 1000.0);
	}

	/**
	 * XML-escapes text and attribute values; control characters that XML does not allow become
	 * spaces.
	 */
	private static String esc(String text) {
		if (text == null) return "";
		StringBuilder t_b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': t_b.append("&amp;"); break;
			case '<': t_b.append("&lt;"); break;
			case '>': t_b.append("&gt;"); break;
			case '"': t_b.append("&quot;"); break;
			case '\'': t_b.append("&apos;"); break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') t_b.append(' ');
				else t_b.append(c);
			}
		}
		return t_b.toString();
	}
}
