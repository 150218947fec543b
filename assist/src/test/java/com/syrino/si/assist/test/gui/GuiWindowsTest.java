package com.syrino.si.assist.test.gui;

import static com.syrino.si.assist.Screen.button;
import static com.syrino.si.assist.Screen.click;
import static com.syrino.si.assist.Screen.edt;
import static com.syrino.si.assist.Screen.find;
import static com.syrino.si.assist.Screen.waitFor;
import static com.syrino.si.assist.Screen.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Tool;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The results window and the environment dialog through their own classes, as
 * Tool and the -env verb call them, with the buttons pressed from the test thread.
 */
class GuiWindowsTest {
	static Install in;
	static File tclenv;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_gui_env");
		tclenv = new File(in.lib, "tclenv.json");
	}

	/** Back to the install's own settings. */
	@AfterAll
	static void tearDown() throws Exception {
		in.writeEnv("");
		in.useInProcess();
		Tool.destroy();
	}

	/** Each displayResult replaces the text; the totals halve assertions; waitDisplayEvent ends on Close. */
	@Test
	void resultWindowShowsTotalsAndWaitsForClose() throws Exception {
		String xml = "<testsuite tests=\"2\" failures=\"1\" errors=\"0\" skipped=\"0\" disabled=\"0\" assertions=\"2\"><testcase assertions=\"2\"/>"
				+ "</testsuite><testsuite tests=\"1\" failures=\"0\" errors=\"1\" skipped=\"1\" disabled=\"1\" assertions=\"1\"><testcase assertions=\"1\"/></testsuite>";
		Tool.initStatusWin(false);
		Tool.displayResult("<testsuite tests=\"9\"/>");
		Tool.displayResult(xml);
		AssertStatusWindow w = window(AssertStatusWindow.class);
		assertEquals(xml, find(w, JTextArea.class, t -> true).getText());
		assertEquals(Messages.getString("AssertStatusWindow.2") + " tests=3 failures=1 errors=1 skipped=1 disabled=1 assertions=3",
				find(w, JLabel.class, l -> true).getText());
		click(button(w, Messages.getString("AssertStatusWindow.1")));
		Tool.waitDisplayEvent();
		assertFalse(w.isVisible());
	}

	/** A bad port or alias map is refused with a message and the dialog stays; Cancel saves nothing. */
	@Test
	void environmentDialogRefusesBadValuesAndCancelKeepsTheFile() throws Exception {
		in.writeEnv("");
		in.useInProcess();
		byte[] before = Files.readAllBytes(tclenv.toPath());
		FutureTask<EnvironmentData> env = openEnvironment();
		EnvironmentDialog d = window(EnvironmentDialog.class);
		Object[][] bad = { { 3, "54x", "EnvironmentDialog.24" }, { 17, "{\"HOME\":", "EnvironmentDialog.25" } };
		for (Object[] b : bad) {
			edt(() -> ((JTextComponent) field(d, (Integer) b[0])).setText((String) b[1]));
			click(button(d, Messages.getString("EnvironmentDialog.21")));
			JDialog msg = window(JDialog.class);
			assertEquals(Messages.getString("EnvironmentDialog." + b[0]) + Messages.getString((String) b[2]),
					find(msg, JTextArea.class, t -> true).getText());
			click(button(msg, "OK"));
			waitFor(() -> !msg.isShowing());
			assertTrue(d.isShowing());
			edt(() -> ((JTextComponent) field(d, (Integer) b[0])).setText(b[0].equals(3) ? "5432" : ""));
		}
		click(button(d, Messages.getString("EnvironmentDialog.22")));
		assertNull(env.get(20, TimeUnit.SECONDS));
		assertArrayEquals(before, Files.readAllBytes(tclenv.toPath()));
	}

	/** Tool.openEnvironmentDialog as -env calls it, on a thread of its own (the dialog is modal). */
	private static FutureTask<EnvironmentData> openEnvironment() {
		EnvironmentData env = Tool.readEnvironment(false);
		FutureTask<EnvironmentData> f = new FutureTask<EnvironmentData>(() -> Tool.openEnvironmentDialog(null, env));
		Thread t = new Thread(f);
		t.setDaemon(true);
		t.start();
		return f;
	}

	/** The editor placed beside the label EnvironmentDialog.n (inside its scroll pane for areas). */
	private static Component field(EnvironmentDialog d, int n) {
		JLabel label = find(d, JLabel.class, l -> l.getText().equals(Messages.getString("EnvironmentDialog." + n)));
		Container form = label.getParent();
		Component c = form.getComponent(Arrays.asList(form.getComponents()).indexOf(label) + 1);
		return c instanceof JScrollPane ? ((JScrollPane) c).getViewport().getView() : c;
	}
}
