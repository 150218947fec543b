package com.syrino.si.assist.test.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * From the jar: the cases run in children, the report is written and shown in the
 * results window, and the process stays until the window is closed (Tab to its Close, space).
 */
class ResultWindowIT {
	static final String SUITE = "<testsuite name=\"win_greet\" tests=\"1\" failures=\"0\" errors=\"0\"";
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_gui_win");
		String cls = "com.syrino.si.assist.sample.gui.Greeter";
		in.execute("insert into \"tbl_TestCaseRecord\"(\"Name\",\"Begin\",\"End\") values ('win_greet',1,100)");
		in.execute("insert into \"tbl_TestCommandRecord\" values (1,'win_greet','" + cls
				+ "','greet','java.lang.String','$0','[[java.lang.String,$1]]','[true,true,true]',true)");
		in.execute("insert into \"tbl_ObjectRecord\" values ('1$0','win_greet',1,'$0','" + cls
				+ "','{}',true,true), ('1$1','win_greet',1,'$1','java.lang.String','\"ann\"',true,true)");
		in.execute("insert into \"tbl_AssertRecord\" values (1,'ASSERTING(0,$_);','Inspect','[\"$=hello ann\"]','',true)");
	}

	/** Runs the verb while the window gets closed once it shows; the closer must find it alive. */
	private static String runAndClose(String verb) throws Exception {
		Process close = Install.answer(Messages.getString("AssertStatusWindow.0"), "Tab", "space");
		Install.Result r = in.run(verb, "-caseName:win%");
		assertEquals(0, close.waitFor(), "no results window to close");
		assertEquals(0, r.code, r.out);
		return new String(Files.readAllBytes(new File(in.dir, "log.txt").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void displayExitsWhenClosed() throws Exception {
		String report = runAndClose("-display");
		assertTrue(report.startsWith("<?xml") && report.contains("name=\"win%\"") && report.contains(SUITE), report);
	}

	@Test
	void execAndWaitStaysUntilClosed() throws Exception {
		in.writeEnv("\"process_mode\":true");
		String report = runAndClose("-exec&wait");
		assertTrue(report.contains(SUITE) && report.endsWith("</testsuites>"), report);
	}
}
