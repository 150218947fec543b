package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Tool;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Lists page actions (one row each, with the expected value of assertable ones) and edits the
 * selected one in a WebElementGetter docked on its right. Edits replace the actions in the given
 * list.
 */
@SuppressWarnings("serial")
public class PageActionEditor extends JDialog {
	private ArrayList<PageAction> m_actions;
	private DefaultTableModel m_model;
	private WebElementGetter m_getter;

	public PageActionEditor(ArrayList<PageAction> actions) {
		super((Frame)null, Messages.getString("PageActionEditor.0"), false);
		m_actions = actions;
		m_model = new DefaultTableModel(new String[]{Messages.getString("PageActionEditor.1"),
				Messages.getString("PageActionEditor.2"), Messages.getString("PageActionEditor.3")}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (PageAction t_act : actions) {
			m_model.addRow(new Object[]{t_act.getClass().getSimpleName(), t_act.getTarget(), expected(t_act)});
		}
		final JTable t_table = new JTable(m_model);
		t_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		t_table.getSelectionModel().addListSelectionListener(e -> {
			int n = t_table.getSelectedRow();
			if (!e.getValueIsAdjusting() && n >= 0) {
				m_getter.initParams(n, m_actions.get(n), expected(m_actions.get(n)));
			}
		});
		getContentPane().add(new JScrollPane(t_table));
		setBounds(12, 12, 420, 180);
		// The getter docks to this dialog's bounds, so it is made after them.
		m_getter = new WebElementGetter(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				m_getter.setVisible(true);
			}
			@Override
			public void windowClosing(WindowEvent e) {
				m_getter.closing();
				m_getter.dispose();
			}
		});
	}

	private static String expected(PageAction act) {
		Object t_val = act.arg_map.get("value");
		return act.assertable() && t_val != null ? t_val.toString() : "";
	}

	/**
	 * Rebuilds the action of a row from the getter's JSON and sets its expected value.
	 * @param row  row of the action
	 * @param json the action's fields without the outer braces
	 * @param reg  expected value
	 */
	public void setArgumentAt(int row, String json, String reg) {
		PageAction t_act = (PageAction)Tool.getObjectfromJSON(null, makeJsonAt(row, json.replace(",\n", ",")));
		if (t_act == null) {
			return;
		}
		if (t_act.assertable() && reg != null && reg.length() > 0) {
			t_act.arg_map.put("value", reg);
		}
		m_actions.set(row, t_act);
		m_model.setValueAt(t_act.getTarget(), row, 1);
		m_model.setValueAt(expected(t_act), row, 2);
	}

	/**
	 * @return json as an object of the row's action class: (class){json}
	 */
	public String makeJsonAt(int row, String json) {
		return "(" + m_actions.get(row).getClass().getName() + "){" + json + "}";
	}
}
