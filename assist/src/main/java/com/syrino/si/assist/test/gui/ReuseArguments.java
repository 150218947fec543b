/*
 * The left list shows each test ID in the given order, with class and method when a command record
 * exists for it; the right list shows the stack entries of the selected ID. Selecting an ID
 * refills the right list and selects its first entry. OK needs both selections, stores the ID and
 * turns the entry into a slot with toSlot; Cancel resets both results.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.TestCommandRecord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal chooser of an object of an earlier test, for reuse as an argument. getID and getArg give
 * the reference "<id>$<slot>"; getID is 0 when cancelled.
 */
public class ReuseArguments extends JDialog {

	/**
	 * Its order sets the left list's rows; m_cmds and m_stacks are keyed by the same IDs.
	 */
	private ArrayList<Integer> m_ids;
	private HashMap<Integer, TestCommandRecord> m_cmds;
	private HashMap<Integer, String[]> m_stacks;
	private JList<String> m_idList;
	private JList<String> m_argList;
	private DefaultListModel<String> m_argModel = new DefaultListModel<String>();
	/**
	 * 0 means nothing chosen; it also stays 0 when the window is closed without a button.
	 */
	private int m_id = 0;
	/**
	 * Besides Cancel, stays null when toSlot finds no matching argument.
	 */
	private String m_arg = null;

	public ReuseArguments(JDialog owner, ArrayList<Integer> testIDs, HashMap<Integer, TestCommandRecord> cmds,
			HashMap<Integer, String[]> stacks){
		super(owner, true);
		m_ids = testIDs;
		m_cmds = cmds;
		m_stacks = stacks;
		setTitle(Messages.getString("ReuseArguments.0")); //$NON-NLS-1$
		setResizable(false);
		if(owner != null){
			setBounds(owner.getX() + 100, owner.getY() + 100, 600, 330);
		}else{
			setBounds(100, 100, 600, 330);
		}
		getContentPane().setLayout(null);

		JLabel lblTests = new JLabel(Messages.getString("ReuseArguments.1")); //$NON-NLS-1$
		lblTests.setBounds(12, 8, 300, 13);
		getContentPane().add(lblTests);
		JLabel lblArgs = new JLabel(Messages.getString("ReuseArguments.2")); //$NON-NLS-1$
		lblArgs.setBounds(376, 8, 200, 13);
		getContentPane().add(lblArgs);

		DefaultListModel<String> t_model = new DefaultListModel<String>();
		for(int i=0;i<m_ids.size();i++){
			Integer t_id = m_ids.get(i);
			TestCommandRecord t_cmd = m_cmds.get(t_id);
			String t_str = t_id.toString();
			if(t_cmd != null){
				t_str += " : " + t_cmd.className + " # " + t_cmd.methodName; //$NON-NLS-1$ //$NON-NLS-2$
			}
			t_model.addElement(t_str);
		}
		m_idList = new JList<String>(t_model);
		m_idList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_idList.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				// Cleared first so an ID without stack entries shows an empty list, and OK then
				// does nothing.
				m_argModel.removeAllElements();
				int i = m_idList.getSelectedIndex();
				if(i >= 0){
					String[] t_entries = m_stacks.get(m_ids.get(i));
					if(t_entries != null){
						for(int k=0;k<t_entries.length;k++){
							m_argModel.addElement(t_entries[k]);
						}
						m_argList.setSelectedIndex(0);
					}
				}
			}
		});
		JScrollPane scrollIDs = new JScrollPane(m_idList);
		scrollIDs.setBounds(12, 26, 352, 230);
		getContentPane().add(scrollIDs);

		m_argList = new JList<String>(m_argModel);
		m_argList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollArgs = new JScrollPane(m_argList);
		scrollArgs.setBounds(376, 26, 206, 230);
		getContentPane().add(scrollArgs);

		JButton btnOK = new JButton(Messages.getString("ReuseArguments.3")); //$NON-NLS-1$
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				int i = m_idList.getSelectedIndex();
				String t_entry = m_argList.getSelectedValue();
				// Both an ID and an entry must be selected, otherwise the dialog stays open.
				if(i < 0 || t_entry == null){
					return;
				}
				m_id = m_ids.get(i);
				// For ID 12 and entry "$0", getID gives 12 and getArg "$0", which make "12$0".
				m_arg = toSlot(m_id, t_entry);
				setVisible(false);
			}
		});
		btnOK.setBounds(190, 266, 91, 21);
		getContentPane().add(btnOK);

		JButton btnCancel = new JButton(Messages.getString("ReuseArguments.4")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				m_id = 0;
				m_arg = null;
				setVisible(false);
			}
		});
		btnCancel.setBounds(310, 266, 91, 21);
		getContentPane().add(btnCancel);

		// Must come after m_argList is created, because the selection listener this fires uses it.
		if(m_ids.size() > 0){
			m_idList.setSelectedIndex(0);
		}
	}

	/**
	 * "$0" and "$_" stay as they are. "[class,stack]" becomes "$<j+1>" for the argument j of the
	 * command with that class and stack: every argument is registered as "<id>$<j+1>" at run time.
	 */
	private String toSlot(int id, String entry){
		// Entries not starting with "[" are returned unchanged.
		if(!entry.startsWith("[")){ //$NON-NLS-1$
			return entry;
		}
		// Brackets are stripped and the text is split at the first comma: "[C,s1]" gives class "C"
		// and stack "s1", so only the stack part may contain commas.
		String t_body = entry.substring(1, entry.length() - 1);
		int n = t_body.indexOf(',');
		String t_class = t_body.substring(0, n);
		String t_stack = t_body.substring(n + 1);
		TestCommandRecord t_cmd = m_cmds.get(id);
		// The first argument whose class and stack both match wins, so j = 0 gives "$1"; with no
		// match the result is null, and OK still closes the dialog.
		for(int j=0;j<t_cmd.numArgs();j++){
			if(t_class.equals(t_cmd.getArgClass(j)) && t_stack.equals(t_cmd.getArgStack(j))){
				return "$" + Integer.toString(j + 1); //$NON-NLS-1$
			}
		}
		return null;
	}

	public int getID(){
		return m_id;
	}

	public String getArg(){
		return m_arg;
	}
}
