package com.syrino.si.assist.test.gui;

import static com.syrino.si.assist.Screen.OK;
import static com.syrino.si.assist.Screen.YES;
import static com.syrino.si.assist.Screen.answer;
import static com.syrino.si.assist.Screen.await;
import static com.syrino.si.assist.Screen.button;
import static com.syrino.si.assist.Screen.click;
import static com.syrino.si.assist.Screen.edt;
import static com.syrino.si.assist.Screen.find;
import static com.syrino.si.assist.Screen.index;
import static com.syrino.si.assist.Screen.later;
import static com.syrino.si.assist.Screen.press;
import static com.syrino.si.assist.Screen.waitFor;
import static com.syrino.si.assist.Screen.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cases built in the case editor as the main window opens it, through its popups and
 * double-clicks, the four plugins and their dialogs driven as a person would, saved with copyData
 * and saveTestCase, then run with -execCase from the jar.
 */
class EditorFlowIT {
	static final String P = "com.syrino.si.assist.sample.gui.";
	static final String CLEAN = "failures=\"0\" errors=\"0\"";
	static Install in;
	static JFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_gui");
		in.writeEnv("\"version\":\"v1\""); // records and templates of one version
		in.useInProcess();
		frame = new JFrame();
	}

	@AfterAll
	static void tearDown() {
		frame.dispose();
		Tool.destroy();
	}

	/**
	 * DefaultPlugin: a constructor and methods picked in ClassReadDialog, arguments typed in
	 * ArgumentEditor, one built in JSONEditor through a constructor chosen in ConstructorSelector and
	 * saved as a template, the template taken back through JSONChooser, an earlier object reused
	 * through ReuseArguments, Inspect asserts written in AssertEditor.
	 */
	@Test
	void defaultPluginCase() throws Exception {
		TestCaseRecord rec = Tool._db().getNewTestCase(Tool.version);
		rec.name = "gui_meter";
		TestCaseEditor ed = open(rec);
		int b = rec.begin;

		addTest(ed, Messages.getString("DefaultPlugin.0"), "Meter", "^000:constructor$");
		text(editArg(ed, b, "$1"), JTextArea.class, "\"km\"");

		addTest(ed, Messages.getString("DefaultPlugin.0"), "Meter", "^[0-9]+: add$");
		menu(ed, b + 1, "^\\$0=.*", Messages.getString("TestCaseEditor.75"));
		ReuseArguments reuse = window(ReuseArguments.class);
		edt(() -> find(reuse, JList.class, l -> l.getModel().getSize() == 2).setSelectedIndex(1)); // $0, $_
		click(button(reuse, Messages.getString("ReuseArguments.3")));
		text(editArg(ed, b + 1, "$1"), JTextArea.class, "5");
		inspect(ed, b + 1, "ASSERTING(0,$_);", "[\"$=5\"]");
		// another type chosen, then Cancel: the assert stays as it was
		mouse(ed, b + 1, "^Assert=.*", 2);
		AssertEditor cancel = window(AssertEditor.class);
		edt(() -> find(cancel, JComboBox.class, c -> true).setSelectedItem("Exception"));
		click(button(cancel, Messages.getString("AssertEditor.14")));
		waitFor(() -> !cancel.isShowing());

		addTest(ed, Messages.getString("DefaultPlugin.0"), "Meter", "^[0-9]+: show$");
		ArgumentEditor arg = editArg(ed, b + 2, "$0");
		click(button(arg, Messages.getString("ArgumentEditor.22")));
		JSONEditor json = window(JSONEditor.class);
		JTextField cls = find(json, JTextField.class, f -> f.getText().equals(P + "Meter") && f.getKeyListeners().length > 0);
		// Enter in the class field (key events go to the focus owner, so to its listener directly)
		SwingUtilities.invokeLater(() -> cls.getKeyListeners()[0].keyPressed(new KeyEvent(cls, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		ConstructorSelector cons = window(ConstructorSelector.class);
		edt(() -> find(cons, JList.class, l -> true).setSelectedValue("(java.lang.String, int)", false));
		click(button(cons, Messages.getString("ConstructorSelector.2")));
		JList<?> fields = await(json, JList.class, l -> l.getModel().getSize() == 2);
		JEditorPane pane = find(json, JEditorPane.class, p -> true);
		for (String[] f : new String[][] { { "arg1", "\"cm\"" }, { "arg2", "2" } }) {
			edt(() -> fields.setSelectedIndex(index(fields, ".*" + f[0] + ".*")));
			edt(() -> pane.setText(f[1]));
		}
		edt(() -> fields.clearSelection());
		click(button(json, Messages.getString("JSONEditor.13")));
		waitFor(() -> !json.isShowing());
		click(button(arg, Messages.getString("ArgumentEditor.8")));
		answer("cm2");
		click(button(arg, Messages.getString("ArgumentEditor.7")));
		waitFor(() -> !arg.isShowing());

		addTest(ed, Messages.getString("DefaultPlugin.0"), "Meter", "^[0-9]+: add$");
		ArgumentEditor tpl = editArg(ed, b + 3, "$0");
		click(button(tpl, Messages.getString("ArgumentEditor.5")));
		click(button(window(JSONChooser.class), Messages.getString("JSONChooser.1")));
		await(tpl, JTextArea.class, t -> t.getText().contains("cm"));
		click(button(tpl, Messages.getString("ArgumentEditor.7")));
		text(editArg(ed, b + 3, "$1"), JTextArea.class, "3");
		inspect(ed, b + 3, "ASSERTING(0,$_);", "[\"$=5\"]");

		save(ed, rec);
		String out = in.run("-execCase", "-caseName:gui_meter", "-child_mode:true").out;
		assertTrue(out.contains("tests=\"4\" " + CLEAN) && out.contains("assertions=\"4\""), out);
		assertEquals("[Inspect, Inspect]", in.query("select \"CriteriaType\" from \"tbl_AssertRecord\" where \"ID\" in (" + (b + 1) + ","
				+ (b + 3) + ")").toString());

		// reopened: a class typed in ArgumentEditor (a map of two results), a test removed and a
		// later one renumbered into its place with its assert, the map's reference to it following
		// it alone, the edited test copied
		TestCaseRecord stored = Tool._db().getTestCaseList("gui_meter", 0, 0, "", Tool.version).get(0);
		TestCaseEditor again = open(stored);
		addTest(again, Messages.getString("DefaultPlugin.0"), "java.util.Objects", "^[0-9]+:static hashCode$");
		ArgumentEditor map = editArg(again, b + 4, "$1");
		edt(() -> find(map, JTextField.class, f -> f.getText().equals("java.lang.Object")).setText("java.util.HashMap"));
		text(map, JTextArea.class, "{\"a\":" + (b + 1) + "$_,\"b\":" + (b + 3) + "$_}");
		menu(again, b + 2, "^TestID=.*", Messages.getString("TestCaseEditor.56"));
		click(button(window(JDialog.class), YES));
		menu(again, b + 3, "^TestID=.*", Messages.getString("TestCaseEditor.57"));
		answer(String.valueOf(b + 2));
		menu(again, b + 4, "^TestID=.*", Messages.getString("TestCaseEditor.55"));
		waitFor(() -> again.m_cmds.containsKey(b + 5));
		assertNotNull(again.obj_table.get((b + 5) + "$1"));
		// a vararg added and removed again: sum(4)
		addTest(again, Messages.getString("DefaultPlugin.0"), "Meter", "^[0-9]+:static sum 0$");
		menu(again, b + 6, "^\\$1=.*", Messages.getString("DefaultPlugin.2"));
		menu(again, b + 6, "^\\$2=.*", Messages.getString("TestCaseEditor.94"));
		click(button(window(JDialog.class), YES));
		text(editArg(again, b + 6, "$1"), JTextArea.class, "4");
		inspect(again, b + 6, "ASSERTING(0,$_);", "[\"$=4\"]");
		save(again, stored);
		out = in.run("-execCase", "-caseName:gui_meter", "-child_mode:true").out;
		assertTrue(out.contains("tests=\"6\" " + CLEAN), out);
		assertEquals("[Inspect, Inspect]", in.query("select \"CriteriaType\" from \"tbl_AssertRecord\" where \"ID\" in (" + (b + 1) + ","
				+ (b + 2) + ")").toString());
		String row = "java.util.HashMap {\"a\":" + (b + 1) + "$_,\"b\":" + (b + 2) + "$_}";
		assertEquals(List.of(row, row), in.query("select \"ClassName\"||' '||\"JSON\" from \"tbl_ObjectRecord\" where \"TestID\" in (" + (b + 4)
				+ "," + (b + 5) + ")"));
	}

	/**
	 * CodeFairyPlugin patches Greeter.greet with a body written in MethodEditor, DictionaryPlugin
	 * holds the variable the next test reads, SnapshotPlugin replays the snapshot test with another
	 * argument and its "//?" check.
	 */
	@Test
	void pluginCommandsCase() throws Exception {
		TestCaseRecord rec = Tool._db().getNewTestCase(Tool.version);
		rec.name = "gui_greet";
		TestCaseEditor ed = open(rec);
		int b = rec.begin;

		menu(ed, 0, "^TestCase=.*", Messages.getString("CodeFairyPlugin.0"));
		answer(P + "Greeter");
		mouse(ed, b, "^\\$1=.*", 2);
		MethodEditor method = window(MethodEditor.class);
		click(button(method, Messages.getString("MethodEditorInBrowser.5")));
		pick(window(ClassReadDialog.class), "^[0-9]+: greet$");
		await(method, JTextArea.class, t -> t.getText().contains("$1=java.lang.String"));
		// the source area: the one with code assist on '.'; its member list stays until a choice
		JTextArea src = find(method, JTextArea.class, t -> t.getKeyListeners().length > 0);
		edt(() -> src.setText("return $1"));
		// Return with no entry chosen closes the list and inserts nothing
		SwingUtilities.invokeLater(() -> src.getKeyListeners()[0].keyTyped(new KeyEvent(src, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '.')));
		CodingAssistMenu none = window(CodingAssistMenu.class);
		Thread.sleep(1500);
		assertEquals(0, new ProcessBuilder("xdotool", "key", "Return").start().waitFor());
		waitFor(() -> !none.isShowing() && src.getText().equals("return $1"));
		SwingUtilities.invokeLater(() -> src.getKeyListeners()[0].keyTyped(new KeyEvent(src, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '.')));
		CodingAssistMenu members = window(CodingAssistMenu.class);
		Point at = members.getLocationOnScreen();
		new ProcessBuilder("xdotool", "mousemove", String.valueOf(at.x + 50), String.valueOf(at.y + 50)).start().waitFor();
		Thread.sleep(1500);
		assertTrue(members.isShowing());
		assertEquals(0, new ProcessBuilder("xdotool", "key", "--delay", "200", "Down", "Return").start().waitFor());
		waitFor(() -> !members.isShowing() && src.getText().matches("return \\$1\\w+\\(.*"));
		edt(() -> src.setText("return \"hi \" + $1;"));
		click(button(method, Messages.getString("MethodEditorInBrowser.3")));
		waitFor(() -> !method.isShowing());

		menu(ed, 0, "^TestCase=.*", Messages.getString("DictionaryPlugin.0"));
		mouse(ed, b + 1, "^\\$1=.*", 2);
		answer("{\"who\":\"bob\"}");

		addTest(ed, Messages.getString("DefaultPlugin.0"), "Greeter", "^[0-9]+: greet$");
		text(editArg(ed, b + 2, "$0"), JTextArea.class, "{}");
		text(editArg(ed, b + 2, "$1"), JTextArea.class, "\"x\"");
		menu(ed, b + 2, "^TestID=.*", Messages.getString("TestCaseEditor.39"));

		menu(ed, 0, "^TestCase=.*", Messages.getString("SnapshotPlugin.0"));
		mouse(ed, b + 3, "^\\$0=.*", 2);
		answer("{}\n//? objtest $_ : \"^hi bob$\"");
		mouse(ed, b + 3, "^\\$1=.*", 2);
		answer("\"($.who)\"");
		// its copy has no assert of its own either: its two checks are what it asserts
		menu(ed, b + 3, "^TestID=.*", Messages.getString("TestCaseEditor.55"));
		mouse(ed, b + 4, "^\\$0=.*", 2);
		answer("{}\n//? objtest $_ : \"^hi bob$\"\n//? objtest $1 : \"^bob$\"");

		save(ed, rec);
		assertEquals(b + 2, rec.snapshot);
		String out = in.run("-execCase", "-caseName:gui_greet", "-child_mode:true").out;
		// the snapshot test itself only holds the objects; the replay calls greet("bob") patched
		assertTrue(out.contains(CLEAN) && out.contains("\"" + (b + 3) + "." + P + "Greeter#greet\" assertions=\"1\""), out);
		assertTrue(out.contains("\"" + (b + 4) + "." + P + "Greeter#greet\" assertions=\"2\""), out);
	}

	/**
	 * JSONEditor as ArgumentEditor opens it: with no value Save without a name asks for one and
	 * Close gives JSON that is read; fields of one letter are picked, and the value being typed
	 * stays on Close. A map's fields are those of its value, also after Enter in the class name; a
	 * field added and renamed through the popup is edited under its new name.
	 */
	@Test
	void jsonEditorFields() throws Exception {
		JSONEditor json = jsonEditor("java.awt.Point", "");
		click(button(json, Messages.getString("JSONEditor.8")));
		press("Subname shoud be specified.", OK).run();
		click(button(json, Messages.getString("JSONEditor.13")));
		waitFor(() -> !json.isShowing());
		assertEquals(new Point(), Tool.getObjectfromJSON(Point.class, json.getJson()));

		JSONEditor map = jsonEditor("java.util.HashMap", "{a:1}");
		JTextField cls = find(map, JTextField.class, f -> f.getParent() == map.getContentPane());
		later(() -> cls.dispatchEvent(new KeyEvent(cls, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		press(Messages.getString("JSONEditor.14"), OK).run();
		JList<?> keys = await(map, JList.class, l -> index(l, "\\(D\\)a") >= 0);
		fieldMenu(keys, 0, Messages.getString("JSONEditor.58"));
		answer("k");
		fieldMenu(keys, index(keys, "\\(U\\)k"), Messages.getString("JSONEditor.56"));
		answer("size");
		JEditorPane value = find(map, JEditorPane.class, p -> true);
		edt(() -> keys.setSelectedIndex(index(keys, "\\(U\\)size")));
		edt(() -> value.setText("3"));
		click(button(map, Messages.getString("JSONEditor.13")));
		waitFor(() -> !map.isShowing());
		assertEquals("{a=1, size=3}", String.valueOf(Tool.getObjectfromJSON(HashMap.class, map.getJson())));

		JSONEditor xy = jsonEditor("java.awt.Point", "");
		JList<?> fields = await(xy, JList.class, l -> l.getModel().getSize() == 2);
		JEditorPane pane = find(xy, JEditorPane.class, p -> true);
		for (String[] f : new String[][] { { "x", "3" }, { "y", "4" } }) {
			edt(() -> fields.setSelectedIndex(index(fields, "\\(U\\)" + f[0])));
			edt(() -> pane.setText(f[1]));
		}
		click(button(xy, Messages.getString("JSONEditor.13")));
		waitFor(() -> !xy.isShowing());
		assertEquals(new Point(3, 4), Tool.getObjectfromJSON(Point.class, xy.getJson()));
	}

	private static JSONEditor jsonEditor(String cls, String value) throws Exception {
		JSONEditor[] ed = new JSONEditor[1];
		edt(() -> ed[0] = new JSONEditor(null, cls, "", value));
		SwingUtilities.invokeLater(() -> ed[0].setVisible(true));
		waitFor(ed[0]::isShowing);
		return ed[0];
	}

	/** A right-click on entry i of the field list and the popup item with this label. */
	private static void fieldMenu(JList<?> list, int i, String label) throws Exception {
		Rectangle r = list.getCellBounds(i, i);
		click(list, MouseEvent.BUTTON3, new Point(r.x + 5, r.y + r.height / 2));
		JMenuItem item = await(null, JMenuItem.class, m -> label.equals(m.getText()));
		later(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item.doClick();
		});
	}

	/** Opens a case in the editor as the main window does, and waits until it shows. */
	private static TestCaseEditor open(TestCaseRecord rec) throws Exception {
		TestCaseEditor[] ed = new TestCaseEditor[1];
		SwingUtilities.invokeAndWait(() -> ed[0] = new TestCaseEditor(frame, rec, false));
		SwingUtilities.invokeLater(() -> ed[0].setVisible(true));
		waitFor(ed[0]::isShowing);
		return ed[0];
	}

	/** Save, then copyData and saveTestCase as the main window does. */
	private static void save(TestCaseEditor ed, TestCaseRecord rec) throws Exception {
		click(button(ed, Messages.getString("TestCaseEditor.5")));
		waitFor(() -> !ed.isShowing());
		assertTrue(ed.isOK());
		ed.copyData(rec);
		assertTrue(Tool._db().saveTestCase(rec, ed.m_removings, ed.m_cmds, ed.obj_table, ed.m_assert));
	}

	/** Case popup item of a plugin, then the class and the method or constructor in ClassReadDialog. */
	private static void addTest(TestCaseEditor ed, String item, String cls, String entry) throws Exception {
		menu(ed, 0, "^TestCase=.*", item);
		ClassReadDialog d = window(ClassReadDialog.class);
		edt(() -> d.setClassName(cls.contains(".") ? cls : P + cls));
		pick(d, entry);
	}

	/** Clicks the list entry of ClassReadDialog that matches, then OK. */
	private static void pick(ClassReadDialog d, String entry) throws Exception {
		JList<?> list = find(d, JList.class, l -> index(l, entry) >= 0);
		edt(() -> {
			list.setSelectedIndex(index(list, entry));
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		click(button(d, Messages.getString("ClassReadDialog.17")));
		waitFor(() -> !d.isShowing());
	}

	/** Double-click on an argument node of a test: the plugin's ArgumentEditor. */
	private static ArgumentEditor editArg(TestCaseEditor ed, int id, String slot) throws Exception {
		mouse(ed, id, "^\\" + slot + "=.*", 2);
		return window(ArgumentEditor.class);
	}

	/** Double-click on the assert node, Inspect with this code and criteria in AssertEditor. */
	private static void inspect(TestCaseEditor ed, int id, String code, String criteria) throws Exception {
		mouse(ed, id, "^Assert=.*", 2);
		AssertEditor a = window(AssertEditor.class);
		edt(() -> find(a, JComboBox.class, c -> true).setSelectedItem("Inspect"));
		edt(() -> find(a, JTextPane.class, t -> true).setText(code));
		text(a, JTextArea.class, criteria);
	}

	/** Puts the text into the first such field of the dialog and presses its OK. */
	private static void text(Window w, Class<? extends JTextComponent> type, String value) throws Exception {
		edt(() -> find(w, type, t -> true).setText(value));
		click(button(w, "OK"));
		waitFor(() -> !w.isShowing());
	}

	/** Right-click on a node of test id (0: the case) and the popup item with this label. */
	private static void menu(TestCaseEditor ed, int id, String node, String label) throws Exception {
		mouse(ed, id, node, 3);
		JMenuItem[] item = new JMenuItem[1];
		waitFor(() -> {
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			if (path.length > 0) item[0] = find((JPopupMenu) path[0], JMenuItem.class, m -> label.equals(m.getText()));
			return item[0] != null;
		});
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item[0].doClick();
		});
	}

	/** A click (button 3: right, else left with this count) on the first matching node of a test. */
	private static void mouse(TestCaseEditor ed, int id, String node, int how) throws Exception {
		JTree tree = find(ed, JTree.class, t -> true);
		Rectangle[] r = new Rectangle[1];
		edt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
			for (int i = 0; i < tree.getRowCount() && r[0] == null; i++) {
				TreePath p = tree.getPathForRow(i);
				TestCmdNode n = (TestCmdNode) p.getLastPathComponent();
				if ((id == 0 ? p.getPathCount() == 1 : n.getID() == id) && n.getNodeName().matches(node)) r[0] = tree.getRowBounds(i);
			}
		});
		assertNotNull(r[0], id + " " + node);
		boolean right = how == 3;
		SwingUtilities.invokeLater(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0,
				right ? InputEvent.BUTTON3_DOWN_MASK : 0, r[0].x + 10, r[0].y + r[0].height / 2, right ? 1 : how, right,
				right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
	}
}
