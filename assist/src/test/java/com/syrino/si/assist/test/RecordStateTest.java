/*
 * Exercises the record classes against the in-process db_batch install. It covers the SQL each
 * record state yields and a save and read-back of a case with a command, an object and an assert
 * through saveTestCase. It also covers writes and reads that fail, fake fields added to a class,
 * reconnecting to another database, and how TestCommandRecord parses its method-name string. All
 * tests share one database and child mode, and close resets both. save wraps single records into
 * the maps that saveTestCase takes.
 */
package com.syrino.si.assist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.sample.batch.Counter;
import com.syrino.si.assist.test.gui.EnvironmentData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import javassist.ClassPool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The state of the records, the statement each state gives, their round trip through
 * DBService.saveTestCase and the reads a run uses, and the method name rules TestCommander reads.
 */
class RecordStateTest {
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_batch");
		in.useInProcess();
		// no dialog may wait for an answer in-process
		Tool.child_mode = true;
	}

	@AfterAll
	static void close() {
		Tool.child_mode = false;
		Tool.destroy();
	}

	@Test
	void stateGivesTheStatement() {
		// Each constructor takes the state number that decides which statement getUpdateSQL gives.
		List<IntFunction<Record>> kinds = List.of(TestCommandRecord::new, ObjectRecord::new, AssertRecord::new);
		List<String> tables = List.of("tbl_TestCommandRecord", "tbl_ObjectRecord", "tbl_AssertRecord");
		for (int i = 0; i < kinds.size(); i++) {
			String t = "\"" + tables.get(i) + "\"";
			// State 2 with a change gives an insert. Once removed, a new record gives null, since
			// no stored row exists to delete.
			Record r = kinds.get(i).apply(2);
			r.changed();
			assertTrue(r.isNew() && r.isUpdated());
			assertTrue(r.getUpdateSQL().startsWith("insert into " + t), r.getUpdateSQL());
			r.removed = true;
			assertNull(r.getUpdateSQL());
			// State 0 gives null while unchanged, an update once changed, and a delete once
			// removed.
			r = kinds.get(i).apply(0);
			assertNull(r.getUpdateSQL());
			r.changed();
			assertTrue(r.getUpdateSQL().startsWith("update " + t), r.getUpdateSQL());
			r.removed = true;
			assertTrue(r.getUpdateSQL().startsWith("delete from " + t), r.getUpdateSQL());
		}
	}

	@Test
	void roundTrip() throws Exception {
		TestCaseRecord c = new TestCaseRecord(2);
		c.name = "rt";
		c.begin = 1;
		c.end = 10;
		TestCommandRecord cmd = new TestCommandRecord(2);
		cmd.id = 1;
		cmd.testCase = "rt";
		cmd.className = "a.B";
		cmd.methodName = "static greet 1";
		cmd.returnType = "java.lang.String";
		cmd.subject = "null";
		// The type " int" has a leading space, and the read-back below expects it as plain "int".
		cmd.setArgTypes("[[java.lang.String,$1],[ int,7$_]]");
		// Setting position 3 on a command without statuses reads back as four entries with only
		// the last one true.
		cmd.setArgStatus(3, true);
		cmd.enable = false;
		ObjectRecord obj = new ObjectRecord(2, "rt", 1, 1, "java.lang.String", "$1");
		obj.jSON = "\"it's \\\"q\\\"\"";
		obj.isPOJO = false;
		obj.completed = true;
		AssertRecord ast = new AssertRecord(2);
		ast.id = 1;
		ast.targetObj = "ASSERTING(0,\"it's\");";
		ast.criteriaRex = "[\"it's\"]";
		assertTrue(save(c, null, cmd, obj, ast));

		TestCommandRecord rc = Tool._db().getTestCmdList("rt", null, null, "").get(0);
		assertEquals("static greet 1", rc.methodName);
		assertEquals("null", rc.subject);
		assertArrayEquals(new String[][] { { "java.lang.String", "$1" }, { "int", "7$_" } }, rc.argTypes);
		assertEquals("[false,false,false,true]", rc.argStatus);
		assertFalse(rc.enable);
		// A record just read from the database counts as not updated.
		assertFalse(rc.isUpdated());
		// the unquoted form lets a reference be found
		assertEquals(List.of("1@rt"), Tool._db().getReferringTestCmdList("other", "7"));
		ObjectRecord ro = Tool._db().getObjectRecord(new ObjectRecord(0, "rt", 1, 1, null, "$1"));
		assertEquals(obj.jSON, ro.jSON);
		assertEquals("java.lang.String", ro.className);
		assertFalse(ro.isPOJO);
		assertTrue(ro.completed);
		AssertRecord ra = Tool._db().getAssert(1);
		assertEquals(ast.targetObj, ra.targetObj);
		assertEquals(ast.criteriaRex, ra.criteriaRex);
		assertTrue(ra.isCompleted());

		TestCaseRecord rcase = Tool._db().getTestCaseList("rt", 0, 0, "", "").get(0);
		ro.setJSON("\"new\"");
		assertTrue(save(rcase, null, null, ro, null));
		// an unread placeholder marked changed keeps the stored value
		ObjectRecord unread = new ObjectRecord(-1, "rt", 1, 1, null, "$1");
		unread.changed();
		assertTrue(save(rcase, null, null, unread, null));
		ro = Tool._db().getObjectRecord(ro);
		assertEquals("\"new\"", ro.jSON);
		assertEquals("java.lang.String", ro.className);

		rc.removed = true;
		ro.removed = true;
		ra.removed = true;
		// Records to delete go in the removings list, and one save deletes all three.
		assertTrue(save(rcase, new ArrayList<Record>(List.of(rc, ro, ra)), null, null, null));
		assertEquals(0, Tool._db().getTestCmdList("rt", null, null, "").size());
		assertNull(Tool._db().getObjectRecord(ro));
		assertNull(Tool._db().getAssert(1));

		// a case of a group and a version: the filters without a name, and a query of one's own
		TestCaseRecord k = new TestCaseRecord(2);
		k.name = "kept";
		k.begin = 20;
		k.end = 30;
		k.groupCode = "7";
		k.version = "v9";
		TestCommandRecord kc = new TestCommandRecord(2);
		kc.id = 20;
		kc.testCase = "kept";
		kc.className = "a.B";
		kc.methodName = "m";
		kc.subject = "$0";
		AssertRecord ka = new AssertRecord(2);
		ka.id = 20;
		ka.targetObj = "ASSERTING(0,$_);";
		ka.criteriaRex = "[\"x\"]";
		assertTrue(save(k, null, kc, null, ka));
		// With a null name, the group and version filters alone find the case.
		assertEquals(1, Tool._db().getTestCaseList(null, 0, 0, "7", "v9").size());
		assertEquals(List.of("kept"), Tool._db().getReferringTestCaseList(null, "v9"));
		assertEquals(List.of(Map.of("Name", "kept")), Tool._db().selectBySQL("select \"Name\" from \"tbl_TestCaseRecord\" where \"Version\"='v9'"));
		// a write that the database refuses fails the whole save, and the delete of the case
		in.execute("create function refuse() returns trigger as $$ begin raise exception 'kept'; end $$ language plpgsql");
		in.execute("create trigger keep before delete on \"tbl_AssertRecord\" for each row when (old.\"ID\" = 20) execute function refuse()");
		ka = Tool._db().getAssert(20);
		ka.removed = true;
		kc.id = 21;
		assertFalse(save(Tool._db().getTestCaseList("kept", 0, 0, "", "").get(0), new ArrayList<Record>(List.of(ka)), kc, null, null));
		assertThrows(SQLException.class, () -> Tool._db().removeCase("kept", ""));
		// a read that fails (here of a table that is missing) is no rows, and the next ones run
		in.execute("alter table \"tbl_JSONRecord\" rename to \"tbl_JSONRecord_\"");
		assertEquals(0, Tool._db().getJSONRecWhere(null, null, "").size());
		in.execute("alter table \"tbl_JSONRecord_\" rename to \"tbl_JSONRecord\"");
		in.execute("insert into \"tbl_JSONRecord\" (\"Name\", \"ClassName\", \"Content\") values ('t1', 'a.B', '{}'), ('t2', 'a.B', '{}')");
		assertEquals(2, Tool._db().getJSONRecWhere("a.B", null, "").size());
		// nothing of the failed save and delete was kept
		List<TestCommandRecord> left = Tool._db().getTestCmdList("kept", null, null, "");
		assertEquals(1, left.size());
		assertEquals(20, left.get(0).id);
	}

	/** Fields that stored fakes declare add to the class's own; a name declared again with another type is a conflict (null). */
	@Test
	void fakeFieldsOfAClass() throws Exception {
		FakeMethodRecord f = new FakeMethodRecord(2);
		f.className = Counter.class.getName();
		f.methodName = "add";
		f.argTypes = new String[] { "int" };
		f.fields = new String[][] { { "count", "int" }, { "label", "java.lang.String" } };
		in.execute(f.getUpdateSQL());
		// Both fields declared by the stored fake are merged with Counter's own fields, so label
		// is listed as a String.
		ClassOutLine co = new ClassOutLine(ClassPool.getDefault().get(f.className), true);
		try {
			assertEquals("java.lang.String", co.getDeclaredFields(null).get("label"));
			f.methodName = "getName";
			f.argTypes = new String[0];
			f.fields = new String[][] { { "label", "int" } };
			in.execute(f.getUpdateSQL());
			// A second fake declares label again as int, which clashes with String, so the field
			// map is null.
			assertNull(co.getDeclaredFields(null));
		} finally {
			// The fakes are deleted even if an assertion fails, so no later test sees them on
			// Counter.
			in.execute("delete from \"tbl_FakeMethodRecord\" where \"ClassName\"='" + f.className + "'");
		}
	}

	/** Settings naming another database, applied while connected as the environment dialog's OK does, reconnect to it. */
	@Test
	void changedDatabaseReconnects() throws Exception {
		Install other = new Install("db_batch_other");
		try {
			// The current settings pass through JSON and back, get the other install's database
			// name, and are applied while still connected.
			EnvironmentData env = Tool.readEnvironment(false);
			env = (EnvironmentData) Tool.getObjectfromJSON(EnvironmentData.class, Tool.getJSONfromObject(env));
			env.dbName = other.dbName;
			Tool.setEnvironment(env);
			assertEquals(other.dbName, DBService.s_connect.getCatalog());
		} finally {
			// Reconnects to this test's own install, so later tests do not run against the other
			// database.
			in.useInProcess();
		}
	}

	/**
	 * A null argument leaves its map empty. Each other record goes into its map under its own id.
	 */
	private static boolean save(TestCaseRecord c, ArrayList<Record> removings, TestCommandRecord cmd, ObjectRecord obj, AssertRecord ast) throws Exception {
		HashMap<Integer, TestCommandRecord> cmds = new HashMap<Integer, TestCommandRecord>();
		HashMap<String, ObjectRecord> objs = new HashMap<String, ObjectRecord>();
		HashMap<Integer, AssertRecord> asts = new HashMap<Integer, AssertRecord>();
		if (cmd != null) cmds.put(cmd.id, cmd);
		if (obj != null) objs.put(obj.id, obj);
		if (ast != null) asts.put(ast.id, ast);
		return Tool._db().saveTestCase(c, removings, cmds, objs, asts);
	}

	@Test
	void methodNameRules() {
		TestCommandRecord r = new TestCommandRecord(0);
		r.className = "a.B";
		r.subject = "$0";
		// A method name equal to the class name with a trailing 0 reads as the name plus a varargs
		// position of 0. There is no static marker here, and the subject is "$0".
		r.methodName = "a.B 0";
		assertEquals("a.B", r.getMethodName());
		assertEquals(0, r.varArgsPos());
		assertFalse(r.isStatic());
		// Modifiers before the name are dropped from getMethodName, and the trailing 1 is the
		// varargs position.
		r.methodName = "public/static greet 1";
		assertEquals("greet", r.getMethodName());
		assertEquals(1, r.varArgsPos());
		assertTrue(r.isStatic());
		r.methodName = "add";
		assertEquals(-1, r.varArgsPos());
		assertFalse(r.isStatic());
		// A subject of "null" makes the command static even without a static modifier.
		r.subject = "null";
		assertTrue(r.isStatic());
		// A $replay name is stored as given. Otherwise setMethod writes "static", the name and the
		// varargs position.
		r.setMethod("$replay(5)", false, 0);
		assertEquals("$replay(5)", r.methodName);
		r.setMethod("put", true, 1);
		assertEquals("static put 1", r.methodName);
		// the types of the inspector's declarations
		r.returnType = "int";
		r.setArgTypes("[[int,$1],[java.lang.String,$2]]");
		assertEquals("java.lang.Integer", r.getArgClassByName("$_"));
		assertEquals("a.B", r.getArgClassByName("$0"));
		assertEquals("java.lang.Integer", r.getArgClassByName("$1"));
		assertEquals("java.lang.String", r.getArgClassByName("$3"));
		r.returnType = "int[]";
		assertEquals("java.util.ArrayList", r.getArgClassByName("$_"));
		r.returnType = "void";
		assertEquals("java.lang.Object", r.getArgClassByName("$_"));
		// isComplete holds only when every status in the list is true.
		r.argStatus = "[true,true,true]";
		assertTrue(r.isComplete());
		r.argStatus = "[true,false,true]";
		assertFalse(r.isComplete());
	}
}
