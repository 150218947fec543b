package com.syrino.si.assist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * What a person does at the screen, for the tests of the windows: finds windows and components,
 * clicks, waits for the event thread or a condition, answers dialogs from a helper thread while the
 * test thread is inside one, and runs xdotool on the windows of a started jar.
 */
public class Screen {
	public static final String YES = UIManager.getString("OptionPane.yesButtonText");
	public static final String NO = UIManager.getString("OptionPane.noButtonText");
	public static final String OK = UIManager.getString("OptionPane.okButtonText");

	/** Every component of that type in root, root first, in the order of the tree; a menu item's parts are not searched. */
	public static <T> List<T> all(Container root, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		if (type.isInstance(root)) list.add(type.cast(root));
		for (Component c : root instanceof JMenuItem ? new Component[0] : root.getComponents()) {
			if (c instanceof Container) list.addAll(all((Container) c, type));
			else if (type.isInstance(c)) list.add(type.cast(c));
		}
		return list;
	}

	/** The first component of that type in root that matches, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<? super T> p) {
		for (T c : all(root, type)) if (p.test(c)) return c;
		return null;
	}

	/** The first showing component of that type in w (or in any window) that matches, waited for. */
	public static <T extends Component> T await(Window w, Class<T> type, Predicate<? super T> p) throws Exception {
		ArrayList<T> found = new ArrayList<T>();
		waitFor(() -> {
			for (Window x : w != null ? new Window[] { w } : Window.getWindows()) {
				if (!x.isShowing()) continue;
				for (T c : all(x, type)) if (c.isShowing() && p.test(c)) return found.add(c);
			}
			return false;
		});
		return found.get(0);
	}

	/** The showing window of exactly this class, waited for. */
	public static <T extends Window> T window(Class<T> c) throws Exception {
		Window[] w = new Window[1];
		waitFor(() -> {
			for (Window x : Window.getWindows()) {
				if (x.getClass() == c && x.isShowing()) w[0] = x;
			}
			return w[0] != null;
		});
		return c.cast(w[0]);
	}

	/** The showing window with a label of this text or a text area that contains it, waited for. */
	public static Window window(String text) throws Exception {
		Component c = await(null, Component.class, x -> (x instanceof JLabel && text.equals(((JLabel) x).getText()))
				|| (x instanceof JTextArea && ((JTextArea) x).getText().contains(text)));
		return SwingUtilities.getWindowAncestor(c);
	}

	public static JButton button(Container root, String label) {
		JButton b = find(root, JButton.class, x -> label.equals(x.getText()));
		assertNotNull(b, label);
		return b;
	}

	public static int index(JList<?> list, String regex) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (list.getModel().getElementAt(i).toString().matches(regex)) return i;
		}
		return -1;
	}

	/** A left click in the middle. */
	public static void click(Component c) throws Exception {
		click(c, MouseEvent.BUTTON1, null);
	}

	/**
	 * A mouse click at p (the middle when null): pressed, released and clicked, or clicked only on a
	 * list; later on the event thread, as the action may open a modal dialog.
	 */
	public static void click(Component c, int button, Point p) throws Exception {
		idle();
		Point at = p != null ? p : new Point(c.getWidth() / 2, c.getHeight() / 2);
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		later(() -> {
			long now = System.currentTimeMillis();
			if (!(c instanceof JList)) {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, at.x, at.y, 1, false, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, at.x, at.y, 1, false, button));
			}
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, at.x, at.y, 1, false, button));
		});
	}

	/** Answers the showing option pane (input, or text area) with this text and OK. */
	public static void answer(String value) throws Exception {
		Window w = window(JDialog.class);
		edt(() -> find(w, JTextComponent.class, t -> t.isEditable()).setText(value));
		click(button(w, "OK"));
		waitFor(() -> !w.isShowing());
	}

	/** On the event thread, waiting for it. */
	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Later on the event thread: the action may open a modal dialog, which must not block the caller. */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Waits until the event thread has handled what is queued. */
	public static void idle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Waits up to 60 s until the check, made on the event thread, holds. */
	public static void waitFor(Callable<Boolean> c) throws Exception {
		boolean[] ok = new boolean[1];
		for (int i = 0; i < 1200; i++) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					ok[0] = c.call();
				} catch (Exception e) {
					ok[0] = false;
				}
			});
			if (ok[0]) return;
			Thread.sleep(50);
		}
		String shown = "";
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) shown += w.getClass().getSimpleName() + "; ";
		}
		fail("timed out; showing: " + shown);
	}

	/** A step of the person at the screen; it waits for what it needs. */
	public interface Step {
		void run() throws Exception;
	}

	private static volatile Throwable s_failure;

	/** Runs the steps one after another on a helper thread while the test thread is in a dialog. */
	public static Thread person(Step... steps) {
		s_failure = null;
		Thread t = new Thread(() -> {
			try {
				for (Step s : steps) s.run();
			} catch (Throwable e) {
				s_failure = e;
				// a step that did not find its dialog closes every dialog, so the test does not hang
				later(() -> {
					for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing()) w.dispose();
				});
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void done(Thread person) throws Exception {
		person.join(120000);
		if (s_failure != null) throw new AssertionError(s_failure);
		assertFalse(person.isAlive(), "the person is still waiting");
	}

	/** Presses the button in the dialog that shows the text. */
	public static Step press(String text, String button) {
		return () -> {
			Window w = window(text);
			click(await(w, AbstractButton.class, b -> button.equals(b.getText())));
			idle();
		};
	}

	/** Presses a button of that text in whichever window shows it. */
	public static Step clickButton(String button) {
		return () -> {
			click(await(null, AbstractButton.class, b -> button.equals(b.getText())));
			idle();
		};
	}

	/**
	 * Runs the xdotool script (bash; $W is the window) once a window of this title shows, a second
	 * later; returns at once, the script is ended after the seconds given.
	 */
	public static Process xdotool(int seconds, String title, String script) throws Exception {
		String cmd = "W=$(xdotool search --sync --onlyvisible --name '" + title + "' | head -1); sleep 1; " + script;
		return new ProcessBuilder("timeout", String.valueOf(seconds), "bash", "-c", cmd).redirectErrorStream(true).start();
	}
}
