/*
 * Drives TestCaseBrowser inside the test JVM against the shared db_browser install. Each test
 * saves its cases straight through Tool._db(), builds a fresh browser after useInProcess, and
 * starts a Screen.person thread whose steps answer the dialogs the action opens. It then calls one
 * browser action and joins the helper with done before checking database rows, tclenv.json or
 * Tool's fields. The tests share one database, so every test uses its own case names and id range
 * (1000, 2000, 3000, 4000). The helpers at the end store a sample case, read or filter the table,
 * and find editors and tree popups on screen.
 */
package com.syrino.si.assist.test.gui;

import static com.syrino.si.assist.Screen.NO;
import static com.syrino.si.assist.Screen.OK;
import static com.syrino.si.assist.Screen.YES;
import static com.syrino.si.assist.Screen.all;
import static com.syrino.si.assist.Screen.await;
import static com.syrino.si.assist.Screen.button;
import static com.syrino.si.assist.Screen.click;
import static com.syrino.si.assist.Screen.clickButton;
import static com.syrino.si.assist.Screen.done;
import static com.syrino.si.assist.Screen.index;
import static com.syrino.si.assist.Screen.later;
import static com.syrino.si.assist.Screen.person;
import static com.syrino.si.assist.Screen.press;
import static com.syrino.si.assist.Screen.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.Screen.Step;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.sample.browser.CountingPlugin;
import com.syrino.si.assist.sample.browser.Greeter;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The main window's jobs in this JVM: each test calls the window's own action and answers the
 * dialogs it opens from a helper thread, as a person would.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TestCaseBrowserTest {
	/**
	 * Class of every stored command, also typed into the fake method editor.
	 */
	static final String G = Greeter.class.getName();
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_browser");
	}

	@AfterAll
	static void close() {
		Tool.destroy();
	}

	/** Without tables the window offers createtable.sql; without a connection it says so. */
	@Test
	void startCreatesTablesOrReportsNoConnection() throws Exception {
		// With all six tables gone, the next browser finds none and asks TestCaseBrowser.30, which
		// the helper answers Yes.
		for (String t : new String[] { "TestCaseRecord", "TestCommandRecord", "ObjectRecord", "AssertRecord", "JSONRecord", "FakeMethodRecord" })
			in.execute("drop table \"tbl_" + t + "\"");
		Thread p = person(press(Messages.getString("TestCaseBrowser.30"), YES));
		TestCaseBrowser b = browser();
		done(p);
		assertTrue(b.isConnected() && Tool._db().isReady());
		// Six tbl_ tables exist again once the browser has run createtable.sql.
		assertEquals("6", in.query("select count(*) from pg_tables where tablename like 'tbl_%'").get(0));

		// Points dbName at db_browser_none, on which the test expects the connection to fail; the
		// finally block restores the install's settings.
		in.writeEnv("\"dbName\":\"db_browser_none\"");
		try {
			// the alert comes once for the install's own start and once for the window's
			p = person(press("db_browser_none", OK), press("db_browser_none", OK), press(Messages.getString("TestCaseBrowser.29"), NO));
			b = browser();
			done(p);
			assertFalse(b.isConnected());
			// With no connection the table stays empty.
			assertTrue(names(b).isEmpty());
		} finally {
			in.writeEnv("");
		}
	}

	/** The cases whose name matches the pattern, the status of the selected one, the count. */
	@Test
	void listsCasesByPatternWithStatusAndCount() throws Exception {
		store("lst_a", 1000);
		store("lst_b", 1100);
		store("other", 1200);
		TestCaseBrowser b = browser();
		// The pattern lst% picks lst_a and lst_b and leaves other out.
		assertEquals(List.of("lst_a", "lst_b"), filter(b, "lst%"));
		b.select(1);
		String status = all(b, JTextArea.class).get(0).getText();
		// store writes one command and one completed object, so each count reads 0 / 1.
		assertTrue(status.startsWith("TestCommandRecord(incompleted/all) = 0 / 1\nObjectRecord(incompleted/all) = 0 / 1\n"), status);
		// The status ends with the description store gives, "lst_b desc", and NONE after
		// TestCaseBrowser.37.
		assertTrue(status.endsWith(Messages.getString("TestCaseBrowser.36") + "lst_b desc\n" + Messages.getString("TestCaseBrowser.37") + "NONE"), status);
		// The label is compared with the table's own count, since cases from other tests remain in
		// the shared database.
		String count = Messages.getString("TestCaseBrowser.26") + in.query("select count(*) from \"tbl_TestCaseRecord\"").get(0);
		assertTrue(all(b, JLabel.class).stream().anyMatch(l -> l.getText().startsWith(count)), count);
	}

	/**
	 * The editor opens on the case; Close drops a rename, Save writes it as new\told;
	 * a new case is saved only once renamed.
	 */
	@Test
	void editorSavesRenameAndNewCaseCloseDiscards() throws Exception {
		store("ed_a", 2000);
		TestCaseBrowser b = browser();
		filter(b, "ed_a");
		b.select(0);
		// TestCaseEditor.6 closes the editor after the rename, so the stored name stays ed_a.
		Thread p = person(rename("ed_a", s -> "ed_b"), clickButton(Messages.getString("TestCaseEditor.6")));
		b.editCase();
		done(p);
		assertEquals(List.of("ed_a"), in.query("select \"Name\" from \"tbl_TestCaseRecord\" where \"Name\" like 'ed%'"));

		b.select(0);
		// TestCaseEditor.5 saves; the new name then appears in the case, command and object rows.
		p = person(rename("ed_a", s -> "ed_b"), clickButton(Messages.getString("TestCaseEditor.5")));
		b.editCase();
		done(p);
		assertEquals(List.of("ed_b"), in.query("select \"Name\" from \"tbl_TestCaseRecord\" where \"Name\" like 'ed%'"));
		assertEquals(List.of("ed_b"), in.query("select \"TestCase\" from \"tbl_TestCommandRecord\" where \"ID\"=2000"));
		assertEquals(List.of("ed_b"), in.query("select \"TestCase\" from \"tbl_ObjectRecord\" where \"TestID\"=2000"));
		assertEquals(List.of("ed_b"), filter(b, "ed_b"));

		// a command disabled and saved shows so when opened again: its popup enables it
		for (String item : new String[] { "TestCaseEditor.13", "TestCaseEditor.8" }) {
			b.select(0);
			// Each pass opens the editor on command 2000, picks one popup item and saves; after
			// the .13 and .8 passes the column reads t, PostgreSQL's text form of true.
			p = person(popup(".*TestID=2000", Messages.getString(item)), clickButton(Messages.getString("TestCaseEditor.5")));
			b.editCase();
			done(p);
		}
		assertEquals(List.of("t"), in.query("select \"Enable\" from \"tbl_TestCommandRecord\" where \"ID\"=2000"));

		// Saving an unrenamed new case brings up TestCaseBrowser.31, answered OK, and writes no
		// NEW row.
		p = person(clickButton(Messages.getString("TestCaseEditor.5")), press(Messages.getString("TestCaseBrowser.31"), OK));
		b.newCase();
		done(p);
		assertEquals("0", in.query("select count(*) from \"tbl_TestCaseRecord\" where \"Name\"='NEW'").get(0));
		// The operator gets the field's current text, so only the NEW part becomes nw.
		p = person(rename("NEW", s -> s.replace("NEW", "nw")), clickButton(Messages.getString("TestCaseEditor.5")));
		b.newCase();
		done(p);
		assertEquals(1, in.query("select \"Begin\" from \"tbl_TestCaseRecord\" where \"Name\"='nw'").size());
	}

	/** Delete asks first; No keeps the case, Yes removes its rows and says so. */
	@Test
	void deleteAsksFirst() throws Exception {
		store("del_a", 3000);
		TestCaseBrowser b = browser();
		// The question is the case name followed by TestCaseBrowser.53.
		String question = "del_a" + Messages.getString("TestCaseBrowser.53");
		Thread p = person(press(question, NO));
		b.deleteCase("del_a");
		done(p);
		assertEquals("1", in.query("select count(*) from \"tbl_TestCaseRecord\" where \"Name\"='del_a'").get(0));

		// After Yes, the TestCaseBrowser.38 notice is answered OK.
		p = person(press(question, YES), press(Messages.getString("TestCaseBrowser.38"), OK));
		b.deleteCase("del_a");
		done(p);
		// Each of the four tables is counted by the case name or by id 3000.
		for (String t : new String[] { "TestCaseRecord\" where \"Name\"='del_a'", "TestCommandRecord\" where \"ID\"=3000",
				"ObjectRecord\" where \"TestID\"=3000", "AssertRecord\" where \"ID\"=3000" })
			assertEquals("0", in.query("select count(*) from \"tbl_" + t).get(0), t);
	}

	/** The settings saved in the dialog are written to tclenv.json and applied. */
	@Test
	void environmentDialogAppliesSavedSettings() throws Exception {
		store("env_a", 4000);
		TestCaseBrowser b = browser();
		String label = Messages.getString("EnvironmentDialog.9");
		try {
			// Types v9 into the field beside EnvironmentDialog.9, then presses
			// EnvironmentDialog.21 in the same window.
			Thread p = person(() -> type(field(window(label), label), "v9"), press(label, Messages.getString("EnvironmentDialog.21")));
			// openEnvironment returns true once the settings are saved.
			assertTrue(b.openEnvironment());
			done(p);
			assertEquals("v9", Tool.version);
			assertTrue(read(new File(in.lib, "tclenv.json")).contains("\"version\":\"v9\""));
			// With the new settings applied, the stored env_a is no longer listed.
			assertTrue(filter(b, "env_a").isEmpty());
		} finally {
			in.writeEnv("");
		}
	}

	/**
	 * Enter in the method name fills the argument types, a '.' typed first into the source
	 * stays; a fake method written in the method editor is stored and built into the fake class;
	 * a plugin's edited properties are kept in tclenv.json and given back to it at the next start.
	 */
	@Test
	void fakeMethodsAndPluginProperties() throws Exception {
		TestCaseBrowser b = browser();
		// Label of the editor button that opens the class reader in the second step.
		String find = Messages.getString("MethodEditorInBrowser.5");
		Thread p = person(() -> {
			Window w = window(Messages.getString("MethodEditorInBrowser.6"));
			type(field(w, Messages.getString("MethodEditorInBrowser.6")), G);
			JTextComponent method = field(w, Messages.getString("MethodEditorInBrowser.1"));
			type(method, "greet");
			later(() -> {
				method.dispatchEvent(new KeyEvent(method, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
				method.dispatchEvent(new KeyEvent(method, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
			});
			// Enter in the method name fills the types area with the receiver as $0 and the
			// argument as $1.
			await(w, JTextArea.class, t -> t.getText().equals("$0=" + G + "\n$1=java.lang.String"));
			JTextComponent source = field(w, Messages.getString("MethodEditorInBrowser.8"));
			later(() -> source.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '.')));
			// Waits until the source area itself holds the '.', then empties it for the later
			// step.
			await(w, JTextArea.class, t -> t == source && t.getText().equals("."));
			type(source, "");
		}, clickButton(find), () -> {
			Window w = window(Messages.getString("ClassReadDialog.4"));
			JTextField cls = all(w, JTextField.class).get(0);
			type(cls, G);
			// Enter in the class field loads the list that the next line waits for.
			later(() -> cls.dispatchEvent(new KeyEvent(cls, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
			JList<?> list = await(w, JList.class, l -> l.getModel().getSize() > 0);
			// Selects the entry matching greet before the click, so ClassReadDialog.17 acts on
			// that method.
			later(() -> list.setSelectedIndex(index(list, ".*greet.*")));
			click(list, MouseEvent.BUTTON1, new Point(5, 5));
			click(await(w, AbstractButton.class, x -> Messages.getString("ClassReadDialog.17").equals(x.getText())));
		}, () -> {
			Window w = window(Messages.getString("MethodEditorInBrowser.6"));
			JTextComponent source = field(w, Messages.getString("MethodEditorInBrowser.8"));
			type(source, "return \"Yo, \" + $1;");
			// MethodEditorInBrowser.3 stores the source in tbl_FakeMethodRecord, which the next
			// query reads by method name.
			click(await(w, AbstractButton.class, x -> Messages.getString("MethodEditorInBrowser.3").equals(x.getText())));
		});
		b.editFakeMethod();
		done(p);
		assertEquals(List.of("return \"Yo, \" + $1;"), in.query("select \"Source\" from \"tbl_FakeMethodRecord\" where \"MethodName\"='greet'"));
		p = person(press(Messages.getString("TestCaseBrowser.34"), OK));
		// rebuildFakes returns true and reports with TestCaseBrowser.34, answered OK.
		assertTrue(b.rebuildFakes());
		done(p);
		// ISO_8859_1 turns each byte of the class file into one char, so contains can find the
		// ASCII literal "Yo, " among the binary bytes.
		String impl = read(new File(in.dir, "fake/test/impl/" + G.replace('.', '/') + ".class"));
		assertTrue(impl.contains("Yo, "));

		String plugin = CountingPlugin.class.getName();
		in.writeEnv("\"plugins\":[\"" + plugin + "\"]");
		try {
			// A new browser is built so it starts with the plugin listed in tclenv.json.
			b = browser();
			p = person(() -> {
				Window w = window(Messages.getString("TestCaseBrowser.35"));
				JComboBox<?> box = await(w, JComboBox.class, x -> true);
				later(() -> box.setSelectedItem(plugin));
			}, press(Messages.getString("TestCaseBrowser.35"), OK));
			b.editPluginProperties();
			done(p);
			// The plugin's properties are stored under its class name, with edits counted as "1".
			assertTrue(read(new File(in.lib, "tclenv.json")).contains("\"" + plugin + "\":{\"edits\":\"1\"}"));
			// Clearing the field and starting again shows that the properties come back from
			// tclenv.json rather than staying in memory.
			CountingPlugin.s_props = null;
			in.useInProcess();
			assertEquals("1", CountingPlugin.s_props.get("edits"));
		} finally {
			in.writeEnv("");
		}
	}

	/** Closing the window keeps the settings (prevPath among them) and releases the connection. */
	@Test
	void closingSavesEnvironmentAndReleasesConnection() throws Exception {
		TestCaseBrowser b = browser();
		Tool.setPrevPath("/tmp/kept");
		// WINDOW_CLOSING is dispatched straight to the frame, with no click on its close box.
		b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING));
		assertNull(Tool._db());
		// The JSON writer escapes each slash, so the file holds \/tmp\/kept.
		assertTrue(read(new File(in.lib, "tclenv.json")).contains("\"prevPath\":\"\\/tmp\\/kept\""), read(new File(in.lib, "tclenv.json")));
		// No session on the install's database remains except the one running this query.
		assertEquals("0", in.query("select count(*) from pg_stat_activity where datname='" + in.dbName + "' and pid<>pg_backend_pid()").get(0));
	}

	// ---- helpers ----

	TestCaseBrowser browser() {
		// Runs useInProcess before each browser so it reads the current tclenv.json.
		in.useInProcess();
		return new TestCaseBrowser();
	}

	/** A case of one call of the static Greeter.hello with an assert, stored as the editor stores it. */
	static void store(String name, int id) throws Exception {
		// store also calls useInProcess, so it works before any browser exists.
		in.useInProcess();
		TestCaseRecord rec = new TestCaseRecord(2);
		rec.name = name;
		rec.description = name + " desc";
		rec.begin = id;
		// Reserves ids id to id+99 for the case, so 1000 and 1100 never overlap.
		rec.end = id + 99;
		TestCommandRecord c = new TestCommandRecord(2);
		c.id = id;
		c.testCase = name;
		c.className = G;
		c.methodName = "static hello";
		c.returnType = "java.lang.String";
		// With the "static " prefix on the method name, the subject is null and no receiver object
		// is stored.
		c.subject = "null";
		c.setArgTypes("[[java.lang.String,$1]]");
		for (int i = 0; i < 3; i++) c.setArgStatus(i, true);
		ObjectRecord o = new ObjectRecord(2, name, id, 1, "java.lang.String", "$1");
		o.jSON = "\"ann\"";
		o.completed = true;
		AssertRecord a = new AssertRecord(2);
		a.id = id;
		a.criteriaType = "Inspect";
		a.targetObj = "ASSERTING(0,$_);";
		// The assert expects "Hello, ann" from greeting the stored argument "ann".
		a.criteriaRex = "[\"$=Hello, ann\"]";
		HashMap<Integer, TestCommandRecord> cmds = new HashMap<Integer, TestCommandRecord>();
		cmds.put(id, c);
		HashMap<String, ObjectRecord> objs = new HashMap<String, ObjectRecord>();
		objs.put(o.id, o);
		HashMap<Integer, AssertRecord> asts = new HashMap<Integer, AssertRecord>();
		asts.put(id, a);
		assertTrue(Tool._db().saveTestCase(rec, null, cmds, objs, asts));
	}

	/** The names the window lists. */
	static List<String> names(TestCaseBrowser b) {
		JTable table = all(b, JTable.class).get(0);
		ArrayList<String> names = new ArrayList<String>();
		// Column 0 holds the case name.
		for (int i = 0; i < table.getRowCount(); i++) names.add((String) table.getValueAt(i, 0));
		return names;
	}

	/** Types the pattern into the window's filter field and presses Search. */
	static List<String> filter(TestCaseBrowser b, String pattern) throws Exception {
		// The first text field in the window is the search pattern.
		type(all(b, JTextField.class).get(0), pattern);
		SwingUtilities.invokeAndWait(() -> button(b, Messages.getString("TestCaseBrowser.17")).doClick(0));
		return names(b);
	}

	static String read(File f) throws Exception {
		// Used for JSON and class files alike; ISO_8859_1 maps bytes one to one, so nothing is
		// lost or rejected.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Renames the case in the editor through the root node's popup. */
	static Step rename(String name, java.util.function.UnaryOperator<String> input) {
		return () -> {
			// The root node shows as "TestCase=<name> ..."; its TestCaseEditor.28 item opens the
			// TestCaseEditor.50 dialog.
			popup("TestCase=" + name + " .*", Messages.getString("TestCaseEditor.28")).run();
			Window w = window(Messages.getString("TestCaseEditor.50"));
			JTextField f = await(w, JTextField.class, x -> true);
			type(f, input.apply(f.getText()));
			press(Messages.getString("TestCaseEditor.50"), OK).run();
		};
	}

	/** Right-clicks the first node of the editor's tree whose name matches and picks the popup item. */
	static Step popup(String node, String label) {
		return () -> {
			// A one-slot array lets the predicate record the matching row; because the loop
			// returns on a match, row[0] is left at that row.
			int[] row = new int[1];
			JTree tree = await(null, JTree.class, t -> {
				for (row[0] = 0; row[0] < t.getRowCount(); row[0]++) if (t.getPathForRow(row[0]).getLastPathComponent().toString().matches(node)) return true;
				return false;
			});
			java.awt.Rectangle r = tree.getRowBounds(row[0]);
			// Right-clicks 5 pixels into the row at half its height, which opens the node's popup.
			click(tree, MouseEvent.BUTTON3, new Point(r.x + 5, r.y + r.height / 2));
			JMenuItem item = await(null, JMenuItem.class, m -> label.equals(m.getText()));
			later(() -> item.doClick(0));
		};
	}

	/** The text component right of or below the label. */
	static JTextComponent field(Window w, String label) throws Exception {
		// Scores each text component by dx + 3·|dy| from the label and keeps the lowest, skipping
		// any that start more than 5 px left of it or above it by more than its height. For
		// example, one at dx 120, dy 0 scores 120 and beats one at dx 0, dy 50 (150), but one at
		// dx 0, dy 30 scores 90 and wins. Returns null if none qualifies.
		JLabel l = await(w, JLabel.class, x -> label.equals(x.getText()));
		Point lp = l.getLocationOnScreen();
		JTextComponent best = null;
		int bestD = Integer.MAX_VALUE;
		for (JTextComponent t : all(w, JTextComponent.class)) {
			Point tp = t.getLocationOnScreen();
			int dx = tp.x - lp.x, dy = tp.y - lp.y;
			if (dx < -5 || dy < -l.getHeight()) continue;
			if (dx + 3 * Math.abs(dy) < bestD) {
				bestD = dx + 3 * Math.abs(dy);
				best = t;
			}
		}
		return best;
	}

	static void type(JTextComponent t, String text) throws Exception {
		// setText runs on the event thread, and the helper waits until it is done before the next
		// step.
		SwingUtilities.invokeAndWait(() -> t.setText(text));
	}
}
