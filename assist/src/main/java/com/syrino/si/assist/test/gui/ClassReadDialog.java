/*
 * A modal dialog for choosing a class and one of its constructors or methods, then showing that
 * member's return and argument types. A class is loaded when it is typed and Enter is pressed,
 * found with the Find button, or taken from a given test record; setClassName then fills the focus
 * combo and calls setMethods to fill both lists. Clicking a list entry sets methodName and objs
 * and shows the types in the text area. After the dialog closes, callers read className (null
 * after Cancel), methodName and objs, or use getArgTypes.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ClassReadDialog extends JDialog {
	/**
	 * Static, so it is shared by every instance; while it is null the constructor list is disabled
	 * and its click handler does nothing.
	 */
	public static JDialog s_owner;
	private ArrayList<String> m_targets;
	private JTextField textClass;
	public ClassOutLine m_curClass;
	private DefaultListModel<String> methd_model= new DefaultListModel<String>();
	private DefaultListModel<String> const_model= new DefaultListModel<String>();
	private JList<String> method_list;
	private JList<String> const_list;
	private JTextArea textArgs;
	public String className= null;
	public String methodName;
	/**
	 * Type lines such as "$_=..." and "$1=...", taken before package prefixes are removed and
	 * before any "..." vararg line is added.
	 */
	public String[] objs;
	private JComboBox<String> focusedClass;
	/**
	 * Create the dialog.
	 */
	public ClassReadDialog(JDialog owner, ArrayList<String> dirs, TestCommandRecord test) {
		super(owner, true);
		this.setTitle(Messages.getString("ClassReadDialog.0")); //$NON-NLS-1$
		this.setResizable(false);
		if(owner != null){
			setBounds(owner.getX() + 100, owner.getY() + 100, 545, 470);
		}else{
			setBounds(100, 100, 545, 470);
		}
		// The list is cloned so that adding the fake directory leaves the caller's list unchanged.
		m_targets= (ArrayList<String>)dirs.clone();
		m_targets.add(Tool.fake_dir);

		getContentPane().setLayout(null);

		JLabel lblClass = new JLabel(Messages.getString("ClassReadDialog.4")); //$NON-NLS-1$
		lblClass.setBounds(12, 10, 50, 13);
		getContentPane().add(lblClass);

		textClass = new JTextField();
		textClass.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER
				&& textClass.getText().length() > 0){
					className= textClass.getText();
					setClassName(className);
				}
			}
		});
		textClass.setBounds(74, 10, 378, 19);
		getContentPane().add(textClass);
		textClass.setColumns(10);

		JButton btnFind = new JButton(Messages.getString("ClassReadDialog.5")); //$NON-NLS-1$
		btnFind.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String cname= Tool.findClassName(Tool.getParent((Component)e.getSource(), "JDialog"), m_targets); //$NON-NLS-1$
				if(m_targets.size() > 0
				&& cname == null){
					Tool.alertMSG(null, Messages.getString("ClassReadDialog.8")); //$NON-NLS-1$
				}else if(cname.length() > 0){
					className= cname;
					setClassName(className);
				}
			}
		});
		btnFind.setBounds(464, 6, 63, 21);
		getContentPane().add(btnFind);

		JLabel lblArgs = new JLabel(Messages.getString("ClassReadDialog.16")); //$NON-NLS-1$
		lblArgs.setBounds(12, 289, 50, 13);
		getContentPane().add(lblArgs);

		JButton btnOk = new JButton(Messages.getString("ClassReadDialog.17")); //$NON-NLS-1$
		btnOk.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only hides the dialog, so a modal caller resumes with the current className,
				// methodName and objs.
				setVisible(false);
			}
		});
		btnOk.setBounds(196, 410, 91, 21);
		getContentPane().add(btnOk);

		JScrollPane scrollArgs = new JScrollPane();
		scrollArgs.setBounds(74, 283, 453, 117);
		getContentPane().add(scrollArgs);

		textArgs = new JTextArea();
		scrollArgs.setViewportView(textArgs);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(12, 104, 515, 157);
		getContentPane().add(tabbedPane);

		JScrollPane scrollPane = new JScrollPane();
		tabbedPane.addTab(Messages.getString("ClassReadDialog.18"), null, scrollPane, null); //$NON-NLS-1$

		method_list = new JList<String>(methd_model);
		scrollPane.setViewportView(method_list);
		method_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(className == null){
					return;
				}
				String t_str= method_list.getSelectedValue();
				if(t_str == null){
					return;
				}
				// For an entry like "003:public static int foo 2", num becomes "003" and
				// methodName becomes "public static int foo 2". Removing the trailing number gives
				// mName "public static int foo", which contains " static ", so no "$0" receiver
				// line is added.
				String num= t_str.replaceAll("^([0-9]+):.*$", "$1");
				methodName= t_str.replaceFirst("^[0-9]+:\\s*", "");
				String mName= methodName.replaceFirst("\\s*[0-9]+$", "");
				
				if(m_curClass != null){
					// The method map is keyed by the entry number plus a suffix: "_$_" holds the
					// return type, and "_$1", "_$2" and so on hold argument types until a key is
					// missing.
					String t_res= "$_="+m_curClass.getDeclaredMethods().get(num+"_$_")+"\n";
					if(!mName.matches("^.*\\sstatic\\s.*$")){
						t_res+= "$0="+m_curClass.getClassName()+"\n";
					}
					
					String type_name= null;
					Integer j= 1;
					while((type_name= m_curClass.getDeclaredMethods().get(num+"_$"+j.toString())) != null){
						t_res+= "$"+j.toString()+"="+type_name+"\n";
						j++;
					}
					// objs is split here so it keeps the full type names; only the text shown to
					// the user has the prefixes removed.
					objs= t_res.split(Pattern.quote("\n"));
					t_res= t_res.replaceAll(Pattern.quote("test.fake."), "");
					t_res= t_res.replaceAll(Pattern.quote("test.impl."), "");
					// A trailing number on methodName marks a variable-argument method, so one
					// more numbered "..." line is shown after the last argument.
					if(methodName.matches("^.+\\s[0-9]+$")){
						t_res+= "$"+j.toString()+"=...\n";
					}
					if(m_curClass.getDeclaredMethods().get(num+"_updated") != null){
						t_res+= "\n Updated = "+m_curClass.getDeclaredMethods().get(num+"_updated");
					}
					textArgs.setText(t_res);
				}
			}
		});
		method_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scrollConstructors = new JScrollPane();
		tabbedPane.addTab(Messages.getString("ClassReadDialog.34"), null, scrollConstructors, null); //$NON-NLS-1$

		const_list = new JList<String>(const_model);
		const_list.setToolTipText(""); //$NON-NLS-1$
		if(ClassReadDialog.s_owner == null){
			const_list.setEnabled(false);
		}
		const_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(className == null
				|| m_curClass == null || s_owner == null){
					return;
				}
				HashMap<String, String> t_map= m_curClass.getDeclaredConstructors();
				if(t_map == null){
					Tool.alertMSG(null, Messages.getString("ClassReadDialog.36")); //$NON-NLS-1$
					return;
				}
				String t_con= const_list.getSelectedValue();
				if(t_con == null){
					return;
				}
				// Removing the suffix leaves the zero-padded number, which is used as the key
				// prefix in the constructor map.
				t_con= t_con.replaceFirst(":constructor", "");
				String vPos= t_map.get(t_con+"_varArgPos");
				// For constructors, methodName is the class name, followed by the vararg position
				// when there is one.
				methodName= m_curClass.getClassName();
				if(vPos != null){
					methodName+= " "+vPos;
				}
				String t_res= "$_="+m_curClass.getClassName()+"\n";
				String type_name= null;
				Integer j= 1;
				while((type_name= t_map.get(t_con+"_$"+j.toString())) != null){
					t_res+= "$"+j.toString()+"="+type_name+"\n";
					j++;
				}
				objs= t_res.split(Pattern.quote("\n"));
				if(vPos != null){
					t_res+= "$"+j.toString()+"=...\n";
				}
				textArgs.setText(t_res);
			}
		});
		scrollConstructors.setViewportView(const_list);

		JLabel lblFocused = new JLabel(Messages.getString("ClassReadDialog.46")); //$NON-NLS-1$
		lblFocused.setBounds(12, 59, 91, 13);
		getContentPane().add(lblFocused);

		focusedClass = new JComboBox<String>();
		focusedClass.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing or refilling the combo in setClassName fires this listener, and the
				// selection can be null while that happens.
				if(className == null || focusedClass.getSelectedItem() == null){
					return;
				}
				String t_str= focusedClass.getSelectedItem().toString();
				// setMethods replaces m_curClass with the selected class, so later list clicks
				// describe that class, not the one first entered.
				setMethods(t_str);
			}
		});
		focusedClass.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		focusedClass.setBounds(115, 56, 383, 16);
		getContentPane().add(focusedClass);
		
		JButton btnCancel = new JButton(Messages.getString("ClassReadDialog.btnCancel.text")); //$NON-NLS-1$
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clearing className is how callers know the dialog was cancelled.
				className= null;
				setVisible(false);
			}
		});
		btnCancel.setBounds(301, 410, 91, 21);
		getContentPane().add(btnCancel);
		if(test != null){
			// When a test record is given, its id goes in the title and its stored class name, if
			// not empty, is loaded at once.
			setTitle(Messages.getString("ClassReadDialog.1")+(new Integer(test.id)).toString()); //$NON-NLS-1$
			if(test.className != null
			&& test.className.length() > 0){
				className= test.className;
				setClassName(className);
			}
		}else{
			setTitle(Messages.getString("ClassReadDialog.3")); //$NON-NLS-1$
		}
	}
	/**
	 * The field and className are updated even when loading fails. Returns false for a null or
	 * empty name, or when Tool cannot give an outline. Otherwise the combo lists the class, then
	 * its superclass chain starting with the class again, then its interfaces.
	 */
	public boolean setClassName(String c_name){
		className= c_name;
		textClass.setText(className);
		if(c_name == null || c_name.length() <= 0){
			return false;
		}
		m_curClass= Tool.getClassOutLine(className);
		if(m_curClass == null){
			return false;
		}
		setMethods(m_curClass.getClassName());

		focusedClass.removeAllItems();
		focusedClass.addItem(m_curClass.getClassName());
		for(ClassOutLine s_class= m_curClass;s_class != null;s_class= s_class.getSuper()){
			focusedClass.addItem(s_class.getClassName());
		}
		ArrayList<ClassOutLine> t_lines= m_curClass.getInterfaces();
		for(int i= 0;t_lines != null && i < t_lines.size();i++){
			focusedClass.addItem(t_lines.get(i).getClassName());
		}
		return true;
	}
	/**
	 * Only keys ending in "_name" become entries, and the number before the suffix is padded to
	 * three digits so that string sorting matches numeric order. For example, "12_name" becomes
	 * "012" and sorts after "009". A number prefix that is not numeric makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void setMethods(String c_name){
		m_curClass= Tool.getClassOutLine(c_name);
		if(m_curClass == null){
			return;
		}
		HashMap<String, String> t_con= m_curClass.getDeclaredConstructors();
		ArrayList<String> t_list= new ArrayList<String>();
		for(Map.Entry<String, String> entry: t_con.entrySet()){
			if(entry.getKey().endsWith("_name")){
				String t_key= entry.getKey();
				t_key= t_key.replaceFirst("_name", "");
				t_key= String.format("%1$03d", Integer.valueOf(t_key));
				t_list.add(t_key+":constructor");
			}
		}
		const_list.removeAll();
		ClassReadDialog.this.sort(t_list, const_model);
		const_list.setModel(const_model);

		t_list.clear();
		HashMap<String, String> t_met= m_curClass.getDeclaredMethods();
		for(Map.Entry<String, String> entry: t_met.entrySet()){
			if(entry.getKey().endsWith("_name")){
				String t_key= entry.getKey();
				t_key= t_key.replaceFirst("_name", "");
				t_key= String.format("%1$03d", Integer.valueOf(t_key));
				t_list.add(t_key+":"+t_met.get(entry.getKey()));
			}
		}
		method_list.removeAll();
		ClassReadDialog.this.sort(t_list, methd_model);
		method_list.setModel(methd_model);
	}
	/**
	 * Sorts the given list in place, then replaces everything in the model with the sorted
	 * entries.
	 */
	private void sort(ArrayList<String> list, DefaultListModel<String> model){
		model.removeAllElements();
		Collections.sort(list);
		for(int i= 0;i < list.size();i++){
			model.addElement(list.get(i));
		}
	}
	/**
	 * Joins the objs lines with ",\n" and removes the same package prefixes as the display.
	 * Returns an empty string when nothing has been selected yet.
	 */
	public String getArgTypes(){
		String t_res= "";
		if(objs != null){
			for(int i= 0;i < objs.length;i++){
				t_res+= objs[i];
				if(i < objs.length - 1){
					t_res+= ",\n";
				}
			}
		}
		t_res= t_res.replaceAll(Pattern.quote("test.fake."), "");
		t_res= t_res.replaceAll(Pattern.quote("test.impl."), "");
		return t_res;
	}
}
