/*
 * Checks the four plugins in one static array: how each ranks itself for a case or command in a
 * context, what initCommand, initArguments and initAssert write into the records, and which
 * commands extendCommand replaces. setUp stores a case "snapcase" with snapshot 3 and its command
 * 3 calling greet on Greeter, then switches the install to in-process use. The cmd and priorities
 * helpers build a command record and collect the four priorities in array order. The snapshot test
 * sets a private static field by reflection and resets it in a finally block, so no other test
 * sees it.
 */
package com.syrino.si.assist.test.gui.plugins;

import static com.syrino.si.assist.Screen.answer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.SnapshotCommandRecord;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.ClassReadDialog;
import com.syrino.si.assist.test.gui.Plugin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the editor and TestCommander rely on: priorities per context, what initCommand,
 * initArguments and initAssert leave in the records, and which commands extendCommand replaces.
 */
class PluginRulesTest {
	/**
	 * Prefix of the sample classes; names such as P + "Meter" are built from it.
	 */
	static final String P = "com.syrino.si.assist.sample.gui.";
	static final String FAIRY = "com.syrino.si.assist.run.CodeFairy";
	static final String DICT = "com.syrino.si.assist.run.VCentral";
	static final String SNAP = "com.syrino.si.assist.run.SnapshotCommandRecord";
	static Install in;
	/**
	 * The order matters: priorities reports values in this order, and the snapshot test skips
	 * all[3] as the SnapshotPlugin.
	 */
	static Plugin[] all = { new DefaultPlugin(), new CodeFairyPlugin(), new DictionaryPlugin(), new SnapshotPlugin() };

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_gui_rules");
		// The Snapshot column 3 ties this case to the command with ID 3 inserted next.
		in.execute("insert into \"tbl_TestCaseRecord\"(\"Name\",\"Begin\",\"End\",\"Snapshot\") values ('snapcase',1,100,3)");
		// Subject $0 and one String argument $1 are what a replay later copies into its records,
		// as the assertion after initAssert in the snapshot test expects.
		in.execute("insert into \"tbl_TestCommandRecord\" values (3,'snapcase','" + P
				+ "Greeter','greet','java.lang.String','$0','[[java.lang.String,$1]]','[true,true,true]',true)");
		in.useInProcess();
	}

	@AfterAll
	static void tearDown() {
		Tool.destroy();
	}

	/**
	 * The id 7 lets the snapshot test check that extendCommand keeps the record's id.
	 */
	private static TestCommandRecord cmd(String cls) {
		TestCommandRecord c = new TestCommandRecord(2);
		c.id = 7;
		c.testCase = "c";
		c.className = cls;
		return c;
	}

	/**
	 * One entry per plugin in the order of all; a plain case with no command gives {1,1,1,-1}.
	 */
	private static int[] priorities(TestCaseRecord c, TestCommandRecord cmd, String context) {
		int[] p = new int[all.length];
		for (int i = 0; i < all.length; i++) p[i] = all[i].getPriority(c, cmd, context);
		return p;
	}

	/** Case popup: 1 each, the replay only with a snapshot; a node of an own command: 2, else -1. */
	@Test
	void prioritiesPerContext() {
		TestCaseRecord plain = new TestCaseRecord(0);
		plain.name = "c";
		// No snapshot and no include, so only the SnapshotPlugin answers -1.
		assertArrayEquals(new int[] { 1, 1, 1, -1 }, priorities(plain, null, null));
		TestCaseRecord snap = new TestCaseRecord(0);
		snap.snapshot = 3;
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, priorities(snap, null, null));
		TestCaseRecord including = new TestCaseRecord(0);
		including.include = "snapcase";
		// Including snapcase, whose snapshot is 3, counts as having a snapshot.
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, priorities(including, null, null));

		String[] own = { P + "Meter", FAIRY, DICT, SNAP };
		for (int k = 0; k < own.length; k++) {
			int[] expected = { 1, -1, -1, -1 };
			// k=0 names a class no plugin owns, so only DefaultPlugin answers 1; for k from 1 to 3
			// the plugin at index k owns the class and answers 2, e.g. DICT gives {1,-1,2,-1}.
			if (k > 0) expected[k] = 2;
			for (String context : new String[] { "$0", "$1", "$_", "ASSERT" }) {
				assertArrayEquals(expected, priorities(plain, cmd(own[k]), context), own[k] + " " + context);
			}
		}
	}

	/** DefaultPlugin reads ClassReadDialog's choice: static varargs method, constructor, method, cancel. */
	@Test
	void defaultPluginTakesTheDialogChoice() throws Exception {
		ClassReadDialog d = new ClassReadDialog(null, Tool.target_dirs, null);
		d.className = P + "Meter";
		// The dialog's method string goes into the record unchanged; "$_=int" becomes the return
		// type and "$1=int" the only argument type.
		d.methodName = "static sum 0";
		d.objs = new String[] { "$_=int", "$1=int" };
		DefaultPlugin p = new DefaultPlugin(d);
		TestCommandRecord c = cmd(null);
		assertEquals(2, p.initCommand(c));
		assertEquals(P + "Meter static sum 0 int null [[int, $1]]", c.className + " " + c.methodName + " " + c.returnType + " " + c.subject + " "
				+ Arrays.deepToString(c.argTypes));
		assertTrue(c.isStatic() && !p.hasSubject() && p.hasAssert() && p.varArgsPos() == 0);
		ObjectRecord vararg = new ObjectRecord(2);
		// getPriority with context $1 comes before initArgument, which then gives the vararg
		// record the int type.
		p.getPriority(null, c, "$1");
		p.initArgument(vararg, null);
		assertEquals("int", vararg.className);

		// A method name equal to the class name chooses the constructor: the return type is the
		// class, the subject is $0 and the first argument is completed with the class.
		d.methodName = P + "Meter";
		d.objs = new String[] { "$_=" + P + "Meter", "$1=java.lang.String" };
		p = new DefaultPlugin(d);
		c = cmd(null);
		assertEquals(2, p.initCommand(c));
		ObjectRecord[] args = { new ObjectRecord(2), new ObjectRecord(2) };
		p.initArguments(args);
		assertEquals(P + "Meter " + P + "Meter $0", c.getMethodName() + " " + c.returnType + " " + c.subject);
		assertTrue(p.hasSubject() && args[0].completed && (P + "Meter").equals(args[0].className) && "java.lang.String".equals(args[1].className));

		// With a leading space and a "$0" entry the choice is an instance method with a subject;
		// its assert defaults to Exception with an empty target and $null.
		d.methodName = " add";
		d.objs = new String[] { "$_=int", "$0=" + P + "Meter", "$1=java.util.List" };
		p = new DefaultPlugin(d);
		assertEquals(2, p.initCommand(c = cmd(null)));
		p.initArguments(args = new ObjectRecord[] { new ObjectRecord(2), new ObjectRecord(2) });
		assertTrue(!c.isStatic() && p.hasSubject() && !args[0].completed && !args[1].isPOJO && p.varArgsPos() == -1);
		AssertRecord a = new AssertRecord(2);
		p.initAssert(a);
		assertEquals("Exception  $null", a.criteriaType + " " + a.targetObj + " " + a.criteriaRex);

		// A null class name stands for a cancelled dialog, and initCommand answers -2.
		d.className = null;
		assertEquals(-2, new DefaultPlugin(d).initCommand(cmd(null)));
	}

	/** CodeFairy: the class named in the input dialog; Dictionary: an empty map; both static, no $0. */
	@Test
	void codeFairyAndDictionaryCommands() throws Exception {
		CodeFairyPlugin fairy = new CodeFairyPlugin();
		TestCommandRecord c = cmd(null);
		// initCommand waits on an input dialog, so it runs on its own thread while answer types
		// the class name; get gives up after 20 s.
		FutureTask<Integer> n = new FutureTask<Integer>(() -> fairy.initCommand(c));
		new Thread(n).start();
		answer(P + "Greeter");
		assertEquals(2, (int) n.get(20, TimeUnit.SECONDS));
		ObjectRecord[] args = { null, new ObjectRecord(2) };
		fairy.initArguments(args);
		AssertRecord a = new AssertRecord(2);
		fairy.initAssert(a);
		assertEquals(FAIRY + " static prepare void null [[java.lang.String, $1]] java.lang.String " + P + "Greeter",
				c.className + " " + c.methodName + " " + c.returnType + " " + c.subject + " " + Arrays.deepToString(c.argTypes) + " "
						+ args[1].className + " " + args[1].jSON);
		assertTrue(args[1].completed && a.removed && !fairy.hasSubject() && !fairy.hasAssert());
		assertNull(fairy.getMenuItem("editAssert"));

		FutureTask<Integer> cancel = new FutureTask<Integer>(() -> fairy.initCommand(cmd(null)));
		new Thread(cancel).start();
		// An empty answer cancels, so initCommand answers -2.
		answer("");
		assertEquals(-2, (int) cancel.get(20, TimeUnit.SECONDS));

		DictionaryPlugin dict = new DictionaryPlugin();
		TestCommandRecord v = cmd(null);
		// No dialog is shown here, so initCommand is called directly.
		assertEquals(2, dict.initCommand(v));
		dict.initArguments(args = new ObjectRecord[] { null, new ObjectRecord(2) });
		dict.initAssert(a = new AssertRecord(2));
		assertEquals(DICT + " static prepare null [[java.util.HashMap, $1]] java.util.HashMap {}",
				v.className + " " + v.methodName + " " + v.subject + " " + Arrays.deepToString(v.argTypes) + " " + args[1].className + " "
						+ args[1].jSON);
		assertTrue(args[1].completed && !a.enable && !dict.hasSubject() && !dict.hasAssert());
	}

	/**
	 * A replay takes the stored snapshot's slots; without a snapshot it is refused. extendCommand
	 * turns only enabled replays into SnapshotCommandRecord, and only while a snapshot is set.
	 */
	@Test
	void snapshotReplayAndExtendCommand() throws Exception {
		SnapshotPlugin s = new SnapshotPlugin();
		TestCaseRecord c = new TestCaseRecord(0);
		c.snapshot = 3;
		// A set snapshot makes the replay available with priority 1.
		assertEquals(1, s.getPriority(c, null, null));
		TestCommandRecord r = cmd(null);
		assertEquals(2, s.initCommand(r));
		ObjectRecord[] args = { new ObjectRecord(2), new ObjectRecord(2) };
		s.initArguments(args);
		AssertRecord a = new AssertRecord(2);
		s.initAssert(a);
		assertEquals(SNAP + " $replay(3) $0 [[java.lang.String, $1]] " + P + "Greeter java.lang.String",
				r.className + " " + r.methodName + " " + r.subject + " " + Arrays.deepToString(r.argTypes) + " " + args[0].className + " "
						+ args[1].className);
		assertTrue(args[0].completed && args[1].completed && "".equals(args[1].jSON) && a.removed && s.hasSubject());
		// After this check on a case without a snapshot, initCommand below refuses with -1.
		assertEquals(-1, s.getPriority(new TestCaseRecord(0), null, null));
		assertEquals(-1, s.initCommand(cmd(null)));

		// The static field is null while no snapshot is set, so the first extendCommand answers
		// null.
		Field id = SnapshotCommandRecord.class.getDeclaredField("s_id_snapshot");
		id.setAccessible(true);
		r.enable = true;
		try {
			assertNull(s.extendCommand(r));
			// With snapshot 3 set, the enabled replay becomes a SnapshotCommandRecord that keeps
			// id 7 and takes greet from stored command 3.
			id.set(null, 3);
			TestCommandRecord ext = (TestCommandRecord) s.extendCommand(r);
			assertTrue(ext instanceof SnapshotCommandRecord && ext.id == 7 && "greet".equals(ext.methodName), String.valueOf(ext));
			for (Plugin p : all) {
				// No plugin other than the SnapshotPlugin extends a command.
				if (p != all[3]) assertNull(p.extendCommand(r));
			}
			// A command on an ordinary class is never extended.
			assertNull(s.extendCommand(cmd(P + "Greeter")));
			r.enable = false;
			assertNull(s.extendCommand(r));
		} finally {
			// Clears the static snapshot id so it cannot leak into other tests.
			id.set(null, null);
		}
	}
}
