package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A small window showing the latest progress message. The window is made on first show, so
 * creating a StatusViewer (in a static initialiser) needs no screen; without a screen it shows
 * nothing.
 */
public class StatusViewer {
	private JFrame m_frame = null;
	private JLabel m_label = null;

	public StatusViewer() {
	}

	public void setVisible(boolean b) {
		if (m_frame == null) {
			if (!b || GraphicsEnvironment.isHeadless()) {
				return;
			}
			m_frame = new JFrame(Messages.getString("StatusViewer.0"));
			m_label = new JLabel(" ");
			m_frame.getContentPane().add(m_label);
			m_frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			m_frame.setAlwaysOnTop(true);
			m_frame.setBounds(12, 12, 480, 72);
		}
		m_frame.setVisible(b);
	}

	public boolean isVisible() {
		return m_frame != null && m_frame.isVisible();
	}

	/**
	 * Shows msg in place of the previous message.
	 */
	public void update(final String msg) {
		if (m_label != null) {
			SwingUtilities.invokeLater(() -> m_label.setText(msg));
		}
	}
}
