package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal chooser of a constructor of a class. getParameters gives the JSON keys of the chosen
 * constructor's parameters in the form Fson builds objects with: "arg1(type)", "arg2(type)", ...
 */
public class ConstructorSelector extends JDialog {

	public boolean is_OK = false;

	/**
	 * ClassOutLine.getDeclaredConstructors: "NNN_name", "NNN_$1".., "NNN_varArgPos".
	 */
	private HashMap<String, String> m_cons;
	/**
	 * The index prefixes "NNN" in order.
	 */
	private ArrayList<String> m_nums = new ArrayList<String>();
	private JList<String> m_list;
	private int m_selected = -1;

	public ConstructorSelector(JDialog owner, ClassOutLine outline){
		super(owner, true);
		setTitle(Messages.getString("ConstructorSelector.0") + outline.getClassName()); //$NON-NLS-1$
		setResizable(false);
		if(owner != null){
			setBounds(owner.getX() + 100, owner.getY() + 100, 520, 300);
		}else{
			setBounds(100, 100, 520, 300);
		}
		getContentPane().setLayout(null);

		m_cons = outline.getDeclaredConstructors();
		for(Map.Entry<String, String> entry : m_cons.entrySet()){
			if(entry.getKey().endsWith("_name")){ //$NON-NLS-1$
				m_nums.add(entry.getKey().replaceFirst("_name$", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		Collections.sort(m_nums);

		DefaultListModel<String> t_model = new DefaultListModel<String>();
		for(int i=0;i<m_nums.size();i++){
			t_model.addElement(signature(m_nums.get(i)));
		}

		JLabel lblCons = new JLabel(Messages.getString("ConstructorSelector.1")); //$NON-NLS-1$
		lblCons.setBounds(12, 8, 300, 13);
		getContentPane().add(lblCons);

		m_list = new JList<String>(t_model);
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_list.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount() == 2 && m_list.getSelectedIndex() >= 0){
					choose();
				}
			}
		});
		JScrollPane t_scroll = new JScrollPane(m_list);
		t_scroll.setBounds(12, 28, 490, 200);
		getContentPane().add(t_scroll);

		JButton btnOK = new JButton(Messages.getString("ConstructorSelector.2")); //$NON-NLS-1$
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				choose();
			}
		});
		btnOK.setBounds(150, 238, 91, 21);
		getContentPane().add(btnOK);

		JButton btnCancel = new JButton(Messages.getString("ConstructorSelector.3")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setVisible(false);
			}
		});
		btnCancel.setBounds(270, 238, 91, 21);
		getContentPane().add(btnCancel);
	}

	private void choose(){
		m_selected = m_list.getSelectedIndex();
		if(m_selected < 0){
			return;
		}
		is_OK = true;
		setVisible(false);
	}

	/**
	 * Parameter types of constructor num. The varargs parameter gets its array type back, since
	 * the outline stores the element type.
	 */
	private ArrayList<String> types(String num){
		ArrayList<String> t_list = new ArrayList<String>();
		String t_vpos = m_cons.get(num + "_varArgPos"); //$NON-NLS-1$
		String t_type;
		for(int j=1;(t_type = m_cons.get(num + "_$" + Integer.toString(j))) != null;j++){ //$NON-NLS-1$
			if(t_vpos != null && Integer.valueOf(t_vpos) == j - 1){
				t_type += "[]"; //$NON-NLS-1$
			}
			t_list.add(t_type);
		}
		return t_list;
	}

	private String signature(String num){
		ArrayList<String> t_types = types(num);
		String t_str = "("; //$NON-NLS-1$
		for(int i=0;i<t_types.size();i++){
			if(i > 0){
				t_str += ", "; //$NON-NLS-1$
			}
			String t_type = t_types.get(i);
			if(m_cons.get(num + "_varArgPos") != null && i == t_types.size() - 1){ //$NON-NLS-1$
				t_type = t_type.replaceFirst("\\[\\]$", "..."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			t_str += t_type;
		}
		return t_str + ")"; //$NON-NLS-1$
	}

	/**
	 * @param auto false: the constructor chosen in the dialog. true: without the dialog, the first
	 *        constructor whose parameter types can all be written as JSON, else the one with the
	 *        fewest parameters.
	 * @return key "argN(type)" to type, in parameter order; empty when nothing applies
	 */
	public HashMap<String, String> getParameters(boolean auto){
		LinkedHashMap<String, String> t_map = new LinkedHashMap<String, String>();
		String t_num = null;
		if(auto){
			int n_min = Integer.MAX_VALUE;
			for(int i=0;i<m_nums.size();i++){
				ArrayList<String> t_types = types(m_nums.get(i));
				boolean jsonable = true;
				for(int j=0;j<t_types.size();j++){
					if(!Tool.hasDefaultConstructor(t_types.get(j), true)){
						jsonable = false;
						break;
					}
				}
				if(jsonable){
					t_num = m_nums.get(i);
					break;
				}
				if(t_types.size() < n_min){
					n_min = t_types.size();
					t_num = m_nums.get(i);
				}
			}
		}else if(m_selected >= 0){
			t_num = m_nums.get(m_selected);
		}
		if(t_num != null){
			ArrayList<String> t_types = types(t_num);
			for(int j=0;j<t_types.size();j++){
				t_map.put("arg" + Integer.toString(j + 1) + "(" + t_types.get(j) + ")", t_types.get(j)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return t_map;
	}
}
