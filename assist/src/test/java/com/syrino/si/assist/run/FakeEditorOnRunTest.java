package com.syrino.si.assist.run;

import static com.syrino.si.assist.Screen.button;
import static com.syrino.si.assist.Screen.click;
import static com.syrino.si.assist.Screen.edt;
import static com.syrino.si.assist.Screen.find;
import static com.syrino.si.assist.Screen.index;
import static com.syrino.si.assist.Screen.later;
import static com.syrino.si.assist.Screen.waitFor;
import static com.syrino.si.assist.Screen.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.Screen;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.CodingAssistMenu;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fake method editor of an edit-mode run, opened in-process as Tool.pushedFake opens
 * it, with a stored sibling method of the same class.
 */
class FakeEditorOnRunTest {
	static final String SUPPLIER = "com.syrino.si.assist.sample.scenario.Supplier";
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_fake_editor");
		FakeMethodRecord label = new FakeMethodRecord(2);
		label.className = SUPPLIER;
		label.methodName = "label";
		label.argTypes = new String[] { "java.lang.String" };
		label.source = "return \"red\";";
		in.execute(label.getUpdateSQL());
		in.useInProcess();
		// no alert may wait for an answer in-process
		Tool.child_mode = true;
	}

	@AfterAll
	static void close() {
		Tool.child_mode = false;
		Tool.destroy();
	}

	/**
	 * '.' lists the members (no argument array, no caret position yet); a member that throws is
	 * inserted wrapped in try; the combo shows a sibling's source; Update checks the edited source (a simple
	 * type name without import fails) and, asked with the check's message, saves it.
	 */
	@Test
	void completionSiblingsAndUpdate() throws Exception {
		FakeMethodRecord price = new FakeMethodRecord(2);
		price.className = SUPPLIER;
		price.methodName = "price";
		price.argTypes = new String[] { "java.lang.String" };
		price.source = "field java.io.StringReader r; String s = null; return r";
		FakeEditorOnRun[] d = new FakeEditorOnRun[1];
		edt(() -> d[0] = new FakeEditorOnRun(price, int.class, null, null, new Exception(), ""));
		later(() -> d[0].setVisible(true));
		waitFor(d[0]::isShowing);
		JTextArea src = find(d[0], JTextArea.class, t -> t.getKeyListeners().length > 0);
		later(() -> src.dispatchEvent(new KeyEvent(src, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '.')));
		CodingAssistMenu members = window(CodingAssistMenu.class);
		JList<?> list = find(members, JList.class, l -> true);
		edt(() -> list.setSelectedIndex(index(list, "^read\\(\\) :int$")));
		click(list);
		waitFor(() -> src.getText().startsWith("field java.io.StringReader r; String s = null; return try{\nr.read();\n} catch (java.io.IOException e)"));
		String edited = src.getText();

		JComboBox<?> methods = find(d[0], JComboBox.class, c -> true);
		edt(() -> methods.setSelectedIndex(1));
		assertEquals("return \"red\";", src.getText());
		click(button(d[0], Messages.getString("FakeEditorOnRun.0")));
		Window ask = window(Messages.getString("FakeEditorOnRun.10").trim());
		String asked = find(ask, JLabel.class, l -> l.getText() != null && l.getText().length() > 0).getText();
		assertTrue(asked.startsWith("ERROR:"), asked);
		click(button(ask, Screen.OK));
		waitFor(() -> !d[0].isShowing());
		assertEquals(edited, price.source);
		assertTrue(d[0].changed());
	}
}
