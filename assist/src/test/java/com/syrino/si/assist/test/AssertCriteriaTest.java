package com.syrino.si.assist.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.syrino.si.assist.Screen.OK;
import static com.syrino.si.assist.Screen.done;
import static com.syrino.si.assist.Screen.later;
import static com.syrino.si.assist.Screen.person;
import static com.syrino.si.assist.Screen.press;
import static com.syrino.si.assist.Screen.window;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.sample.batch.Counter;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The criteria of AssertRecord.evaluate and evaluateException on values an inspector takes from
 * the instances of command 7, as TestCommander leaves them, and the result each gives in the log.
 */
class AssertCriteriaTest {
	static TestCommandRecord cmd = new TestCommandRecord(0);

	@BeforeAll
	static void setUp() throws Exception {
		new Install("db_batch").useInProcess();
		// no dialogs: an alert would wait for an answer
		Tool.child_mode = true;
		Tool.addInstance("7$_", new Counter("c1", 5));
		Tool.addInstance("7$1", new ArrayList<Object>(List.of(1, 2)));
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("k", "v");
		Tool.addInstance("7$2", map);
		Tool.addInstance("7$3", new TreeMap<String, Object>(map));
		cmd.id = 7;
		cmd.className = Counter.class.getName();
		cmd.methodName = cmd.className;
		cmd.returnType = cmd.className;
		cmd.setArgTypes("[[java.util.ArrayList,$1],[java.util.HashMap,$2]]");
	}

	@AfterAll
	static void close() {
		Tool.child_mode = false;
		Tool.destroy();
	}

	/** The testsuite element of one evaluated assert with these expected values. */
	private static String inspect(String... expected) {
		return inspect(7, "ASSERTING(0,$_.getName());ASSERTING(1,$_.getCount());ASSERTING(2,VGET(\"none\"));"
				+ "ASSERTING(3,\"true\");ASSERTING(4,$_);ASSERTING(5,$1);ASSERTING(6,$2);ASSERTING(7,\"Bergen\");", expected);
	}

	/** The same for the inspector code of an assert of this id (one inspector class per id). */
	private static String inspect(int id, String target, String... expected) {
		AssertRecord a = new AssertRecord(0);
		a.id = id;
		a.targetObj = target;
		a.criteriaRex = Tool.getJSONfromObject(expected);
		AssertRecord.setStart(new Date());
		AssertRecord.setEnd(new Date());
		a.evaluate(200, cmd);
		return TestLogger.endTestSuite();
	}

	private static final String[] PASS = { "c\\d", "$=5", "$=null", "select 1", "{\"name\":\"c1\",\"count\":5}", "[1,2]", "{\"k\":\"v\"}", "$=Bergen" };

	private static String[] with(int i, String value) {
		String[] t = PASS.clone();
		t[i] = value;
		return t;
	}

	@Test
	void inspectCriteria() throws Exception {
		String ok = inspect(PASS);
		assertTrue(ok.contains("tests=\"1\" failures=\"0\" errors=\"0\"") && ok.contains("assertions=\"8\""), ok);
		assertTrue(inspect(with(1, "$>4")).contains("failures=\"0\""));
		assertTrue(inspect(with(1, "$<6")).contains("failures=\"0\""));
		assertTrue(inspect(with(0, "$=~^c1$")).contains("failures=\"0\""));
		String[][] fails = { with(0, "x\\d"), with(0, "$=null"), with(1, "$=6"), with(1, "$>5"), with(1, "$<5"),
				with(0, "select 1"), with(4, "{\"name\":\"c2\"}"), with(5, "[1,3]"), with(6, "{\"k\":\"w\"}") };
		for (String[] f : fails) {
			String log = inspect(f);
			assertTrue(log.contains("tests=\"1\" failures=\"1\" errors=\"0\""), String.join(" ", f) + "\n" + log);
		}
		// a later $= element that holds keeps an earlier failure
		for (String later : new String[] { "$=true", "$=~^tr" }) {
			String[] f = with(3, later);
			assertTrue(inspect(f).contains("failures=\"0\""), later);
			f[0] = "$=c2";
			String log = inspect(f);
			assertTrue(log.contains("failures=\"1\"") && log.contains("1th=FALSE"), later + "\n" + log);
		}
		// a null expected element skips its value; a sorted map compares as a map
		assertTrue(inspect(with(0, null)).contains("failures=\"0\""));
		String skips = inspect(8, "ASSERTING(1,getInstance(\"7$3\"));", null, "{\"k\":\"v\"}");
		assertTrue(skips.contains("failures=\"0\" errors=\"0\"") && skips.contains("assertions=\"2\""), skips);
		// a verification whose dialog is closed instead of answered fails
		Thread p = person(() -> {
			Window w = window("Verify! >> c1");
			later(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		});
		String closed = inspect(with(0, "verify(the name)"));
		done(p);
		assertTrue(closed.contains("failures=\"1\"") && closed.contains("1th=FALSE"), closed);
		String fewer = inspect("c1");
		assertTrue(fewer.contains("failures=\"1\"") && fewer.contains("Asserting Objects must be 1 elements."), fewer);
	}

	@Test
	void exceptionAsserts() {
		AssertRecord a = new AssertRecord(0);
		a.id = 7;
		a.criteriaType = "Exception";
		a.targetObj = "";
		a.criteriaRex = "java.lang.IllegalArgumentException";
		assertTrue(a.isCompleted());
		AssertRecord.setStart(new Date());
		AssertRecord.setEnd(new Date());
		a.evaluateException(152, cmd, null, new IllegalArgumentException("negative"));
		String log = TestLogger.endTestSuite();
		assertTrue(log.contains("tests=\"1\" failures=\"0\" errors=\"0\"") && log.contains("assertions=\"1\""), log);
		for (String other : new String[] { "java.lang.IllegalStateException", "$null" }) {
			a.criteriaRex = other;
			a.evaluateException(152, cmd, null, new IllegalArgumentException("negative"));
			log = TestLogger.endTestSuite();
			assertTrue(log.contains("errors=\"1\"") && log.contains("<error type=\"java.lang.IllegalArgumentException\">"), log);
		}
		a.criteriaRex = "";
		assertFalse(a.isCompleted());
		a.criteriaType = "Inspect";
		a.targetObj = "ASSERTING(0,$_);";
		a.criteriaRex = "[\"(\"]";
		assertFalse(a.isCompleted());
		a.criteriaRex = "[\"a\"]";
		assertTrue(a.isCompleted());
		a.targetObj = "!ASSERTING(0,$_);";
		assertFalse(a.isCompleted());
	}

	/** Outside a child the results go to the log file; one that cannot be made is alerted and the run goes on. */
	@Test
	void logFileThatCannotBeMade() throws Exception {
		String folder = Tool.logFolder;
		Tool.child_mode = false;
		Tool.logFolder = Tool.s_userdir + "/none/log.txt";
		try {
			Thread p = person(press(Messages.getString("Tool.1"), OK));
			Tool.logForTesting(null, "<testsuite/>");
			done(p);
		} finally {
			Tool.child_mode = true;
			Tool.logFolder = folder;
		}
	}
}
