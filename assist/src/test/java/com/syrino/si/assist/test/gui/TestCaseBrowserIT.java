/*
 * Runs cases from the main window end to end. A greet case is imported into the db_browser install
 * through the -#create verb and a second case, stopper, is saved straight through Tool._db(). Both
 * table rows are selected and runSelected is called while a helper thread answers the dialog that
 * names test 300. The test then waits until a text area in the results window holds both suites.
 */
package com.syrino.si.assist.test.gui;

import static com.syrino.si.assist.Screen.OK;
import static com.syrino.si.assist.Screen.all;
import static com.syrino.si.assist.Screen.await;
import static com.syrino.si.assist.Screen.done;
import static com.syrino.si.assist.Screen.person;
import static com.syrino.si.assist.Screen.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.sample.browser.Greeter;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The main window's run: the selected cases run each in a -execCase child of the jar, and
 * the results gather in the results window.
 */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TestCaseBrowserIT {

	@AfterAll
	static void close() {
		// Runs once after the class's test, so Tool's state from useInProcess does not carry into
		// later classes.
		Tool.destroy();
	}

	@Test
	void runsSelectedCasesInChildren() throws Exception {
		Install in = new Install("db_browser");
		File markup = new File("src/test/resources/browser/greet.txt");
		// Builds cases from the markup with ObjectTestCreator in a child of the jar; on a non-zero
		// exit the child's output is the failure message.
		Install.Result r = in.run("-#create", "-creator:com.syrino.si.assist.run.plugins.ObjectTestCreator", "-file:" + markup.getAbsolutePath());
		assertEquals(0, r.code, r.out);
		// storeStopper saves through Tool._db(), so Tool must be set up in this JVM first.
		in.useInProcess();
		storeStopper();

		TestCaseBrowser b = new TestCaseBrowser();
		// Two rows, greet_ok from the markup and stopper, so rows 0 to 1 cover every case.
		assertEquals(2, all(b, JTable.class).get(0).getRowCount());
		SwingUtilities.invokeAndWait(() -> all(b, JTable.class).get(0).setRowSelectionInterval(0, 1));
		// The helper starts before runSelected because the dialog, TestCaseBrowser.56 followed by
		// 300!, appears while the run is under way.
		Thread p = person(press(Messages.getString("TestCaseBrowser.56") + "300!", OK));
		b.runSelected(false);
		done(p);
		// A null root lets the wait look in any window until some text area contains the stopper
		// suite.
		JTextArea results = await(null, JTextArea.class, a -> a.getText().contains("<testsuite name=\"stopper\""));
		assertTrue(SwingUtilities.getWindowAncestor(results) instanceof AssertStatusWindow);
		assertTrue(results.getText().contains("<testsuite name=\"greet_ok\" tests=\"1\" failures=\"0\" errors=\"0\""), results.getText());
	}

	/** Greeter#greet on a receiver $0 that was never given: the child stops at test 300. */
	private static void storeStopper() throws Exception {
		// Ids 300 to 399 belong to this case, so its single command 300 lies inside them.
		TestCaseRecord rec = new TestCaseRecord(2);
		rec.name = "stopper";
		rec.begin = 300;
		rec.end = 399;
		TestCommandRecord c = new TestCommandRecord(2);
		c.id = 300;
		c.testCase = rec.name;
		c.className = Greeter.class.getName();
		c.methodName = "greet";
		c.returnType = "java.lang.String";
		c.subject = "$0";
		c.setArgTypes("[[java.lang.String,$1]]");
		// All three status flags true, as store in the unit test sets them.
		for (int i = 0; i < 3; i++) c.setArgStatus(i, true);
		ObjectRecord o = new ObjectRecord(2, rec.name, 300, 1, "java.lang.String", "$1");
		o.jSON = "\"x\"";
		o.completed = true;
		HashMap<Integer, TestCommandRecord> cmds = new HashMap<Integer, TestCommandRecord>();
		cmds.put(300, c);
		HashMap<String, ObjectRecord> objs = new HashMap<String, ObjectRecord>();
		objs.put(o.id, o);
		// saveTestCase reports success as a boolean; the null and the empty assert map mean
		// nothing else is saved with the case.
		assertTrue(Tool._db().saveTestCase(rec, null, cmds, objs, new HashMap<Integer, AssertRecord>()));
	}
}
