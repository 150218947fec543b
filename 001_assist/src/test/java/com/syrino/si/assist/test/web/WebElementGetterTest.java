package com.syrino.si.assist.test.web;

import static com.syrino.si.assist.Screen.button;
import static com.syrino.si.assist.Screen.click;
import static com.syrino.si.assist.Screen.find;
import static com.syrino.si.assist.Screen.idle;
import static com.syrino.si.assist.Screen.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrino.si.assist.run.Messages;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Job 4 (#xpath) in-process: the dialog opens a browser, '@' and '=' typed in the target offer the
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
			click(button(g.getContentPane(), Messages.getString("WebElementGetter.5")));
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
		} finally {
			g.closing();
			g.dispose();
		}
	}
}
