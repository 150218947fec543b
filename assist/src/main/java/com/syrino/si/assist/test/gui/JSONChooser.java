/*
 * Shows each record's name and class name in a list on the left and the selected record's content
 * as a read-only preview on the right. Selecting a row enables OK and refreshes the preview. OK or
 * a double-click goes through choose, which copies the record's content and name into the public
 * fields. Cancel only hides the dialog.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.JSONRecord;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal chooser of a JSON template. After OK (or a double-click) is_ok is true and m_json /
 * m_name hold the chosen record's content and name.
 */
public class JSONChooser extends JDialog {

	/**
	 * Stays false after Cancel or closing the window, and then m_json and m_name stay null.
	 */
	public boolean is_ok = false;
	public String m_json = null;
	public String m_name = null;

	/**
	 * List row i shows record i, since the model is built in the same order, so a selected index
	 * is used directly on this list.
	 */
	private ArrayList<JSONRecord> m_records;
	private JList<String> m_list;
	private JTextArea m_preview;

	public JSONChooser(JDialog owner, ArrayList<JSONRecord> records){
		super(owner, true);
		m_records = records;
		setTitle(Messages.getString("JSONChooser.0")); //$NON-NLS-1$
		setResizable(false);
		if(owner != null){
			setBounds(owner.getX() + 100, owner.getY() + 100, 560, 400);
		}else{
			setBounds(100, 100, 560, 400);
		}
		getContentPane().setLayout(null);

		DefaultListModel<String> t_model = new DefaultListModel<String>();
		for(int i=0;i<m_records.size();i++){
			JSONRecord t_rec = m_records.get(i);
			t_model.addElement(t_rec.name + "  (" + t_rec.className + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		m_list = new JList<String>(t_model);
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollList = new JScrollPane(m_list);
		scrollList.setBounds(12, 10, 200, 310);
		getContentPane().add(scrollList);

		m_preview = new JTextArea();
		m_preview.setEditable(false);
		m_preview.setFont(new Font("MS UI Gothic", Font.PLAIN, 14)); //$NON-NLS-1$
		JScrollPane scrollPreview = new JScrollPane(m_preview);
		scrollPreview.setBounds(224, 10, 318, 310);
		getContentPane().add(scrollPreview);

		final JButton btnOK = new JButton(Messages.getString("JSONChooser.1")); //$NON-NLS-1$
		// Stays disabled until the selection listener sees a selected row.
		btnOK.setEnabled(false);
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				choose();
			}
		});
		btnOK.setBounds(170, 334, 91, 21);
		getContentPane().add(btnOK);

		JButton btnCancel = new JButton(Messages.getString("JSONChooser.2")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setVisible(false);
			}
		});
		btnCancel.setBounds(290, 334, 91, 21);
		getContentPane().add(btnCancel);

		// Added after the OK button exists because it toggles it; with no selection the preview is
		// cleared.
		m_list.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				int i = m_list.getSelectedIndex();
				btnOK.setEnabled(i >= 0);
				m_preview.setText(i >= 0 ? m_records.get(i).content : ""); //$NON-NLS-1$
				m_preview.setCaretPosition(0);
			}
		});
		m_list.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount() == 2 && m_list.getSelectedIndex() >= 0){
					choose();
				}
			}
		});
		// Selecting row 0 after the listener is added fires it, so the first preview and the OK
		// state are set on opening; an empty list leaves OK disabled.
		if(m_records.size() > 0){
			m_list.setSelectedIndex(0);
		}
	}

	/**
	 * The guard covers a call with no row selected.
	 */
	private void choose(){
		int i = m_list.getSelectedIndex();
		if(i < 0){
			return;
		}
		m_json = m_records.get(i).content;
		m_name = m_records.get(i).name;
		is_ok = true;
		setVisible(false);
	}
}
