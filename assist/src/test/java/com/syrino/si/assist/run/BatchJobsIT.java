/*
 * Checks the batch modes of the built jar against its own PostgreSQL install: one case run in a
 * child, reports for a name pattern, delete, the queue-file daemon and the remote database mode.
 * seed writes every case once through the in-process Tool and the Case helper, then releases Tool
 * so that each jar run opens the database itself. Each test then starts the jar with Install.run
 * or ProcessBuilder and reads the exit code, the output, the report files in the install folder or
 * the database rows. Alerts are answered by xdotool processes started before the run, since the
 * run blocks until the jar ends. delete and remoteDb remove different cases (gone400, gone500), so
 * no test depends on another having run first.
 */
package com.syrino.si.assist.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.sample.batch.Counter;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.DBService;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The batch jobs from the jar: one case in a child, the report of several, delete, the daemon and
 * the remote database mode, on cases stored through the records and DBService.saveTestCase.
 */
class BatchJobsIT {
	/**
	 * The class of every stored command; all commands call Counter's constructor, add or static
	 * greet.
	 */
	static final String C = Counter.class.getName();
	/** calc: 1 constructor, 2 add on the reused 1$_, 3 an expected exception, 4 a failing assert, 5 disabled. */
	static final String CALC = "<testsuite name=\"calc\" tests=\"5\" failures=\"1\" errors=\"0\" skipped=\"0\" disabled=\"1\" assertions=\"5\"";
	/**
	 * Expected start of the report for vars% at version v2: vars1 and vars2 make tests="2", and
	 * their two and one ASSERTING calls make assertions="3".
	 */
	static final String VARS = "<?xml version=\"1.0\" ?><testsuites disabled=\"0\" skipped=\"0\" assertions=\"3\" errors=\"0\" failures=\"1\" name=\"vars%\" tests=\"2\">";
	/**
	 * Passes the variable who=world, which vars1 reads back with VGET("who").
	 */
	static final String VARIABLES = "-$:{\"who\":\"world\"}";
	/**
	 * Sets the system property batch.p=pv, which vars1 reads back with System.getProperty.
	 */
	static final String PROPERTIES = "-properties:{\"batch.p\":\"pv\"}";
	static Install in;

	@BeforeAll
	static void seed() throws Exception {
		in = new Install("db_batch");
		// Cases can be saved only through Tool._db(), so Tool must point at this install first.
		in.useInProcess();
		Case c = new Case("calc", "", 1);
		c.cmd(1, C, C, C, "$0", "[[java.lang.String,$1],[int,$2]]", "\"c1\"", "5");
		c.ast(1, "Inspect", "ASSERTING(0,$_.getName());ASSERTING(1,$_.getCount());", "[\"c1\",\"$=5\"]");
		// Subject 1$_ reuses the result of command 1, the Counter built there.
		c.cmd(2, C, "add", "int", "1$_", "[[int,$1]]", "3");
		c.ast(2, "Inspect", "ASSERTING(0,$_);", "[\"$>7\"]");
		c.cmd(3, C, "add", "int", "1$_", "[[int,$1]]", "-1");
		c.ast(3, "Exception", "", "java.lang.IllegalArgumentException");
		c.cmd(4, C, "static greet", "java.lang.String", "null", "[[java.lang.String,$1]]", "\"bob\"");
		c.ast(4, "Inspect", "ASSERTING(0,$_);", "[\"Hello, alice\"]");
		c.cmd(5, C, "static greet", "java.lang.String", "null", "[[java.lang.String,$1]]", "\"x\"").enable = false;
		// Commands, objects and asserts go to the database in a single saveTestCase call.
		c.save();
		c = new Case("vars1", "v2", 100);
		c.cmd(100, C, "static greet", "java.lang.String", "null", "[[java.lang.String,$1]]", "\"x\"");
		c.ast(100, "Inspect", "ASSERTING(0,VGET(\"who\"));ASSERTING(1,System.getProperty(\"batch.p\"));", "[\"$=world\",\"$=pv\"]");
		c.save();
		c = new Case("vars2", "v2", 200);
		c.cmd(200, C, "static greet", "java.lang.String", "null", "[[java.lang.String,$1]]", "\"y\"");
		c.ast(200, "Inspect", "ASSERTING(0,$_);", "[\"$=Hello, z\"]");
		c.save();
		// $0 of a method is missing: the child stops at 300
		c = new Case("stop", "v3", 300);
		c.cmd(300, C, "add", "int", "$0", "[[int,$1]]", "3");
		c.save();
		// gone400 and gone500 exist only to be deleted, one by delete and one by remoteDb.
		for (int b : new int[] { 400, 500 }) {
			c = new Case("gone" + b, "", b);
			c.cmd(b, C, "static greet", "java.lang.String", "null", "[[java.lang.String,$1]]", "\"x\"");
			c.ast(b, "Inspect", "ASSERTING(0,$_);", "[\"x\"]");
			c.save();
		}
		// Frees the in-process Tool so the tests start from no shared connection.
		Tool.destroy();
	}

	@AfterAll
	static void close() {
		Tool.destroy();
	}

	@Test
	void execCase() throws Exception {
		Install.Result r = in.run("-execCase", "-caseName:calc", "-child_mode:true");
		assertEquals(0, r.code, r.out);
		assertTrue(r.out.startsWith(CALC), r.out);
		// The testcase named "4." and ending in #greet, command 4, must carry one assertion and a
		// failure element.
		assertTrue(r.out.matches("(?s).*name=\"4\\.[^\"]*#greet\" assertions=\"1\"[^>]*><failure.*"), r.out);
		// An unknown case name still ends with exit code 0 and a not-found message in the output.
		r = in.run("-execCase", "-caseName:nosuch", "-child_mode:true");
		assertEquals(0, r.code, r.out);
		assertTrue(r.out.contains("TestCase=nosuch" + Messages.getString("TestCommander.5")), r.out);
	}

	@Test
	void nodisplay() throws Exception {
		Install.Result r = in.run("-nodisplay", "-caseName:vars%", "-v:v2", VARIABLES, PROPERTIES);
		assertEquals(0, r.code, r.out);
		assertTrue(read("log.txt").startsWith(VARS), read("log.txt"));
		// The same cases again through -testcase, written to rep.xml rather than log.txt.
		r = in.run("-nodisplay", "-testcase:[\"vars%\",\"rep.xml\",\"1\",\"500\"]", "-editmode:false", "-v:v2", VARIABLES, PROPERTIES);
		assertEquals(0, r.code, r.out);
		assertTrue(read("rep.xml").startsWith(VARS), read("rep.xml"));
		// Started before the run because Install.answer returns at once; exit code 0 shows that
		// xdotool found the alert before its timeout.
		Process a = Install.answer("Message", "Return");
		// No case matches zz%, so the run ends with code 1 after the alert.
		assertEquals(1, in.run("-nodisplay", "-caseName:zz%").code);
		assertEquals(0, a.waitFor(), "no alert");
	}

	/** exec&wait without process_mode runs each selected case in itself, then stays until its window is closed. */
	@Test
	void execAndWaitInThisProcess() throws Exception {
		// The jar only ends once its results window is closed, so the key presses must be waiting
		// before run is called.
		Process close = Install.answer(Messages.getString("AssertStatusWindow.0"), "Tab", "space");
		Install.Result r = in.run("-exec&wait", "-testcase:[\"calc\",\"wait.xml\"]");
		assertEquals(0, close.waitFor(), "no results window to close");
		assertEquals(0, r.code, r.out);
		assertTrue(read("log.txt").contains(CALC), read("log.txt"));
	}

	@Test
	void stopAtTest() throws Exception {
		Process a = Install.answer("Message", "Return");
		Install.Result r = in.run("-nodisplay", "-testcase:[\"stop\",\"stop.xml\"]", "-v:v3");
		assertEquals(0, r.code, r.out);
		assertEquals(0, a.waitFor(), "no alert");
		// A command that cannot run is counted as an error, not a failure.
		assertTrue(read("stop.xml").contains("errors=\"1\" failures=\"0\" name=\"stop\" tests=\"1\">"), read("stop.xml"));
		assertTrue(read("stop.xml").contains("the method is not static. @ 300</system-err>"), read("stop.xml"));
	}

	@Test
	void delete() throws Exception {
		deleteCase(400);
		// Deleting one case leaves the others in place.
		assertEquals("1", in.query("select count(*) from \"tbl_TestCaseRecord\" where \"Name\"='calc'").get(0));
	}

	@Test
	void daemon() throws Exception {
		File out = new File(in.dir, "daemon.out");
		File q = new File(in.lib, "cmds.q");
		Process d = new ProcessBuilder("java", "-jar", "assist.jar", "-daemon").directory(in.dir).redirectErrorStream(true)
				.redirectOutput(out).start();
		try {
			String line = "-qed\t-nodisplay -caseName:vars% -v:v2 " + VARIABLES + " " + PROPERTIES;
			String line2 = "-qed\t-nodisplay -testcase:[\"vars%\",\"daemon.xml\"] -v:v2 " + VARIABLES + " " + PROPERTIES;
			// Lines are appended only after the daemon has printed its start message, so none are
			// written before it reads the file.
			waitFor(() -> out.exists() && read("daemon.out").contains(Messages.getString("TestSubMain.1")));
			// two lines in one write both run, with no further write to the file
			Files.write(q.toPath(), (line + "\n" + line2 + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			// A line that has run is rewritten in place with -qed replaced by -done; waiting for
			// the second line covers both.
			waitFor(() -> new String(Files.readAllBytes(q.toPath()), StandardCharsets.UTF_8).contains(line2.replace("-qed", "-done")));
			String done = new String(Files.readAllBytes(q.toPath()), StandardCharsets.UTF_8);
			assertTrue(done.startsWith(line.replace("-qed", "-done")), done);
			assertTrue(read("log.txt").startsWith(VARS), read("log.txt"));
			assertTrue(read("daemon.xml").startsWith(VARS), read("daemon.xml"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the daemon running.
			d.destroy();
			d.waitFor(10, TimeUnit.SECONDS);
		}
		// run from the classes (no jar name), a line runs in the daemon itself, which then polls on
		File cls = new File(in.dir, "cls");
		// Started with the classes on the class path, the daemon looks for its queue and
		// environment in _LIB under its working folder rather than in assist_lib.
		File q2 = new File(cls, "_LIB/cmds.q");
		new File(cls, "_LIB").mkdirs();
		Files.copy(new File(in.lib, "tclenv.json").toPath(), new File(cls, "_LIB/tclenv.json").toPath());
		Process d2 = new ProcessBuilder("java", "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/assist.jar").getAbsolutePath(),
				TestSubMain.class.getName(), "-daemon").directory(cls).redirectErrorStream(true).redirectOutput(new File(cls, "daemon.out")).start();
		try {
			waitFor(() -> read("cls/daemon.out").contains(Messages.getString("TestSubMain.1")));
			// its child "java -jar .jar" fails (alert), and no case matches zz% (alert)
			for (String line : new String[] { "-qed\t-nodisplay -testcase:[\"calc\",\"cls.xml\"]", "-qed\t-nodisplay -caseName:zz%" }) {
				Process a = Install.answer("Message", "Return");
				Files.write(q2.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
				assertEquals(0, a.waitFor(), "no alert");
				// Stops waiting early if the daemon has died, so the next assertion reports that
				// rather than a timeout.
				waitFor(() -> !d2.isAlive() || read("cls/_LIB/cmds.q").contains(line.replace("-qed", "-done")));
				assertTrue(d2.isAlive(), "daemon ended");
			}
		} finally {
			d2.destroy();
			d2.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void remoteDb() throws Exception {
		// From here the jar reaches the database through a mediator process; finally writes the
		// plain environment back for the other tests.
		in.writeEnv("\"remote_db\":true");
		// a mediator for a scenario's database (gc) ends by itself after six idle minutes
		Process gc = new ProcessBuilder("java", "-jar", "assist.jar", "-remoteDB", "-connectStr:jdbc:postgresql://localhost:5432/" + in.dbName,
				"-uid:postgres", "-pwd:postgres", "-gc:true").directory(in.dir).redirectErrorStream(true).start();
		try {
			Install.Result r = in.run("-execCase", "-caseName:calc", "-child_mode:true");
			assertTrue(r.out.startsWith(CALC), r.out);
			r = in.run("-nodisplay", "-caseName:vars%", "-v:v2", VARIABLES, PROPERTIES);
			assertEquals(0, r.code, r.out);
			assertTrue(read("log.txt").startsWith(VARS), read("log.txt"));
			deleteCase(500);
			// this process reads through its own mediator child, with no connection of its own
			in.useInProcess();
			// With remote_db set, DBService keeps no direct connection.
			assertNull(DBService.s_connect);
			assertEquals(1, Tool._db().getTestCaseList("calc", 0, 0, "", "").size());
			// the commands of every matching case
			assertEquals(2, Tool._db().getTestCmdList("vars%", null, null, "v2").size());
			// a case saved after a status is stored, selected columns come back by their names, a failed update is an error
			Tool.child_mode = true;
			Tool._db().getCaseStatus("calc", "1", "100");
			Case c = new Case("status", "", 600);
			c.cmd(600, C, "static greet", "java.lang.String", "null", "[[java.lang.String,$1]]", "\"s\"");
			c.save();
			assertEquals(List.of(Map.of("Name", "status", "b", "600")), Tool._db().selectBySQL("SELECT t.\"Name\", t.\"Begin\" AS b FROM \"tbl_TestCaseRecord\" t"
					+ " WHERE t.\"Begin\" IN (SELECT \"ID\" FROM \"tbl_TestCommandRecord\" WHERE \"ID\" = 600)"));
			// The map key is the column name PostgreSQL gives COUNT(*), so "count".
			assertEquals(List.of(Map.of("count", "1")), Tool._db().selectBySQL("SELECT COUNT(*) FROM \"tbl_TestCaseRecord\" WHERE \"Name\" = 'status'"));
			// Begin is set to 'x', which PostgreSQL rejects for that column, and the failed update
			// must surface as an SQLException.
			assertThrows(SQLException.class, () -> Tool._db().updateRecordBySQL("update \"tbl_TestCaseRecord\" set \"Begin\" = 'x'", true));
			Tool.destroy();
			// a mediator whose owner has gone ends by itself
			Process m = new ProcessBuilder("java", "-jar", "assist.jar", "-remoteDB", "-connectStr:jdbc:postgresql://localhost:5432/" + in.dbName,
					"-uid:postgres", "-pwd:postgres", "-gc:false").directory(in.dir).redirectErrorStream(true).start();
			// The mediator answers with this line first; closing its input then leaves it without
			// an owner.
			assertEquals("<result></result>", new java.io.BufferedReader(new java.io.InputStreamReader(m.getInputStream())).readLine());
			m.getOutputStream().close();
			assertTrue(m.waitFor(20, TimeUnit.SECONDS), "mediator still runs");
			// Eight minutes gives the six idle minutes of the gc mediator some margin.
			assertTrue(gc.waitFor(8, TimeUnit.MINUTES), "idle mediator still runs");
		} finally {
			// Reset even on failure, as child_mode and the environment file are shared by the
			// other tests.
			Tool.child_mode = false;
			gc.destroy();
			in.writeEnv("");
		}
	}

	/** -delete of case gone<id> answered Yes, then its rows are checked. */
	private void deleteCase(int id) throws Exception {
		// Both answers wait for their windows before the run starts: first the Yes of the
		// confirmation, then the closing message.
		Process yes = Install.answer("Select an Option", "Return");
		Process ok = Install.answer("Message", "Return");
		assertEquals(0, in.run("-delete", "-caseName:gone" + id).code);
		assertEquals(0, yes.waitFor());
		assertEquals(0, ok.waitFor());
		// The case row, its commands, its objects and its asserts must all be gone; the id is both
		// the case's begin and its only command.
		assertEquals("0", in.query("select count(*) from \"tbl_TestCaseRecord\" where \"Name\"='gone" + id + "'").get(0));
		assertEquals("0", in.query("select count(*) from \"tbl_TestCommandRecord\" where \"ID\"=" + id).get(0));
		assertEquals("0", in.query("select count(*) from \"tbl_ObjectRecord\" where \"TestID\"=" + id).get(0));
		assertEquals("0", in.query("select count(*) from \"tbl_AssertRecord\" where \"ID\"=" + id).get(0));
	}

	/**
	 * Paths are relative to the install folder, e.g. "cls/daemon.out".
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(in.dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private static void waitFor(Check c) throws Exception {
		// Polls every 100 ms, up to 600 times, about 60 s; the check is made once more so a late
		// success still passes.
		for (int i = 0; i < 600 && !c.ok(); i++) Thread.sleep(100);
		assertTrue(c.ok(), "timed out");
	}

	/** A case of 100 ids from begin, its records as the editor keeps them, saved in one go. */
	private static class Case {
		/**
		 * Each record is built with 2 as the editor builds them.
		 */
		TestCaseRecord rec = new TestCaseRecord(2);
		HashMap<Integer, TestCommandRecord> cmds = new HashMap<Integer, TestCommandRecord>();
		HashMap<String, ObjectRecord> objs = new HashMap<String, ObjectRecord>();
		HashMap<Integer, AssertRecord> asts = new HashMap<Integer, AssertRecord>();

		Case(String name, String version, int begin) {
			rec.name = name;
			rec.version = version;
			rec.begin = begin;
			// A case owns the ids from begin to begin + 100; for calc, 1 to 101.
			rec.end = begin + 100;
		}

		/**
		 * Each json value becomes the object record of argument i + 1, named "$" + (i + 1); for
		 * calc command 1, $1 is "c1" and $2 is 5.
		 */
		TestCommandRecord cmd(int id, String cls, String method, String rtype, String subject, String argTypes, String... json) {
			TestCommandRecord r = new TestCommandRecord(2);
			r.id = id;
			r.testCase = rec.name;
			r.className = cls;
			r.methodName = method;
			r.returnType = rtype;
			r.subject = subject;
			r.setArgTypes(argTypes);
			// Marks every status index from 0 to numArgs() + 1 as set.
			for (int i = 0; i < r.numArgs() + 2; i++) r.setArgStatus(i, true);
			for (int i = 0; i < json.length; i++) {
				ObjectRecord o = new ObjectRecord(2, rec.name, id, i + 1, r.getArgClass(i), "$" + (i + 1));
				o.jSON = json[i];
				o.completed = true;
				// Keyed by the object's own id; a command with no json values adds no objects.
				objs.put(o.id, o);
			}
			cmds.put(id, r);
			return r;
		}

		void ast(int id, String type, String target, String rex) {
			AssertRecord a = new AssertRecord(2);
			a.id = id;
			a.criteriaType = type;
			a.targetObj = target;
			a.criteriaRex = rex;
			// One assert per command id; a second call for the same id replaces the first.
			asts.put(id, a);
		}

		void save() throws Exception {
			// Fails the setup at once if the database refuses the case.
			assertTrue(Tool._db().saveTestCase(rec, null, cmds, objs, asts));
		}
	}
}
