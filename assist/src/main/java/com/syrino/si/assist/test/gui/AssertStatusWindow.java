package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window showing the results of the test runs (the testsuite XML of the child runs).
 * setResult replaces the whole text, since the caller hands over everything gathered so far.
 */
public class AssertStatusWindow extends JFrame {

	/**
	 * Set by Tool.initStatusWin together with EXIT_ON_CLOSE: closing the window ends the JVM.
	 */
	public boolean ifexit = false;

	private JTextArea m_text;
	private JLabel m_summary;

	public AssertStatusWindow(){
		setTitle(Messages.getString("AssertStatusWindow.0")); //$NON-NLS-1$
		// Disposing lets the JVM end after the last window, so an -exec&wait run does not hang.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(40, 40, 800, 500);
		getContentPane().setLayout(new BorderLayout());

		m_summary = new JLabel(" "); //$NON-NLS-1$
		getContentPane().add(m_summary, BorderLayout.NORTH);

		m_text = new JTextArea();
		m_text.setEditable(false);
		m_text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(m_text), BorderLayout.CENTER);

		JPanel t_panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnClose = new JButton(Messages.getString("AssertStatusWindow.1")); //$NON-NLS-1$
		btnClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Same as closing the window, so the default close operation decides whether the
				// JVM ends (EXIT_ON_CLOSE when ifexit) or the window is only disposed.
				dispatchEvent(new WindowEvent(AssertStatusWindow.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		t_panel.add(btnClose);
		getContentPane().add(t_panel, BorderLayout.SOUTH);
	}

	/**
	 * Replaces the shown text. A null result shows an empty text.
	 */
	public void setResult(String result){
		if(result == null){
			result = ""; //$NON-NLS-1$
		}
		m_text.setText(result);
		m_text.setCaretPosition(0);

		// Totals as TestSubMain sums them: every testsuite and testcase carries assertions, so
		// their sum is halved.
		int[] t_counts = new int[6];
		String[] t_names = {"tests", "failures", "errors", "skipped", "disabled", "assertions"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		Pattern p = Pattern.compile("(errors|tests|failures|skipped|disabled|assertions)=\"(\\d+)\""); //$NON-NLS-1$
		Matcher m = p.matcher(result);
		while(m.find()){
			for(int i=0;i<t_names.length;i++){
				if(t_names[i].equals(m.group(1))){
					t_counts[i] += Integer.valueOf(m.group(2));
				}
			}
		}
		t_counts[5] = t_counts[5] / 2;
		String t_sum = Messages.getString("AssertStatusWindow.2"); //$NON-NLS-1$
		for(int i=0;i<t_names.length;i++){
			t_sum += " " + t_names[i] + "=" + Integer.toString(t_counts[i]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		m_summary.setText(t_sum);
	}

	/**
	 * Blocks the calling (non-EDT) thread while the window is shown; returns at once when it is
	 * not visible.
	 */
	public void subLoop(){
		while(isVisible()){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
