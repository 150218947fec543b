package com.syrino.si.assist.test.web;

import static com.syrino.si.assist.Screen.OK;
import static com.syrino.si.assist.Screen.button;
import static com.syrino.si.assist.Screen.click;
import static com.syrino.si.assist.Screen.edt;
import static com.syrino.si.assist.Screen.find;
import static com.syrino.si.assist.Screen.idle;
import static com.syrino.si.assist.Screen.waitFor;
import static com.syrino.si.assist.Screen.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.run.Messages;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * #xpath in-process: the dialog opens a browser, '@' and '=' typed in the target offer the
 * page's attribute names and values, and Read again highlights what the built path finds.
 */
class WebElementGetterTest {

	/** Types ch into the target as a key press does; the first candidate of the popup is taken. */
	private static void typeAndChoose(JTextArea target, char ch) throws Exception {
		EventQueue.invokeLater(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch)));
		JList<?> list = find(window(PageAssistMenu.class), JList.class, l -> true);
		EventQueue.invokeAndWait(() -> list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
	}

	/** The text once the queued insertion of the answer has given it, else the text after 5 s. */
	private static String textAfter(JTextArea target, String expected) throws Exception {
		for (int i = 0; i < 50 && !target.getText().equals(expected); i++) Thread.sleep(100);
		return target.getText();
	}

	@Test
	void completesAndHighlights() throws Exception {
		WebElementGetter g = new WebElementGetter(null);
		EventQueue.invokeAndWait(() -> g.setVisible(true));
		try {
			// a browser whose driver does not start leaves the choice open for another
			JComboBox<?> browsers = find(g.getContentPane(), JComboBox.class, c -> c.getItemCount() == 4);
			JButton open = button(g.getContentPane(), Messages.getString("WebElementGetter.5"));
			edt(() -> browsers.setSelectedItem("IE"));
			click(open);
			Window alert = window(JDialog.class);
			click(button(alert, OK));
			waitFor(() -> !alert.isShowing());
			idle();
			assertTrue(open.isEnabled());
			edt(() -> browsers.setSelectedItem("Chrome"));
			click(open);
			idle();
			Field f = WebElementGetter.class.getDeclaredField("m_driver");
			f.setAccessible(true);
			WebDriver drv = (WebDriver) f.get(g);
			drv.get("file://" + new File("target/test-classes/web/index.html").getAbsolutePath());
			JTextArea target = find(g.getContentPane(), JTextArea.class, t -> true);
			EventQueue.invokeAndWait(() -> {
				target.setText("//button[");
				target.setCaretPosition(target.getText().length());
			});
			typeAndChoose(target, '@');
			assertEquals("//button[@id", textAfter(target, "//button[@id"));
			typeAndChoose(target, '=');
			assertEquals("//button[@id='go']", textAfter(target, "//button[@id='go']"));

			click(button(g.getContentPane(), Messages.getString("WebElementGetter.22")));
			idle();
			assertEquals("red", ((JavascriptExecutor) drv).executeScript("return document.getElementById('go').style.backgroundColor"));
			assertEquals("", ((JavascriptExecutor) drv).executeScript("return document.getElementById('al').style.backgroundColor"));
			// Next past the last match, then Read again highlights it again
			click(button(g.getContentPane(), Messages.getString("WebElementGetter.11")));
			click(button(g.getContentPane(), Messages.getString("WebElementGetter.22")));
			idle();
			assertEquals("red", ((JavascriptExecutor) drv).executeScript("return document.getElementById('go').style.backgroundColor"));

			// a Ctrl+V chord as the keys field records it pastes the engraved text without its prefix
			SendKeys keys = new SendKeys();
			StringBuilder chord = new StringBuilder("chord:");
			keys.modifyByKeyInput(new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, 'v'), chord);
			keys.arg_map.put("id", "name");
			keys.arg_map.put("keys", chord.toString());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("engrave>Ann"), null);
			keys.doAction(drv);
			assertEquals("oldAnn", ((JavascriptExecutor) drv).executeScript("return document.getElementById('name').value"));
		} finally {
			g.closing();
			g.dispose();
		}
	}

	/** Set with an editor as owner rebuilds its action from the target as typed. */
	@Test
	void setRebuildsActionFromTarget() throws Exception {
		Click go = new Click();
		go.arg_map.put("id", "go");
		ArrayList<PageAction> actions = new ArrayList<PageAction>();
		actions.add(go);
		PageActionEditor ed = new PageActionEditor(actions);
		edt(() -> ed.setVisible(true));
		try {
			WebElementGetter g = window(WebElementGetter.class);
			JTable table = find(ed.getContentPane(), JTable.class, t -> true);
			edt(() -> table.setRowSelectionInterval(0, 0));
			JTextArea target = find(g.getContentPane(), JTextArea.class, t -> true);
			assertEquals("\"id\":\"go\"", target.getText());
			edt(() -> target.setText("\"id\":\"al\""));
			click(button(g.getContentPane(), Messages.getString("WebElementGetter.8")));
			idle();
			assertEquals("\"id\":\"al\"", actions.get(0).getTarget());
		} finally {
			ed.dispose();
		}
	}
}
