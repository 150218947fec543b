/*
 * Shows a modal dialog for editing one test-case argument record: its class name, its JSON value,
 * whether it is a plain object or a fake, and which earlier object it reuses. The constructor
 * keeps the caller's record in m_original and works on m_work from rec._dup(true). Every listener
 * writes into m_work, and only the OK handler validates and copies fields back to m_original,
 * while Cancel just hides the dialog. initStack fills the reuse box from the database and filters
 * out snapshot IDs through isSnapshot, which reads the static s_owner. The template buttons,
 * insertByJSONChooser and saveJson read and store named JSON templates through Tool._db() for
 * Tool.version.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputContext;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.Caret;

public class ArgumentEditor extends JDialog {

	/**
	 * Read by isSnapshot, so it must be assigned before the constructor runs initStack or the
	 * stack box fires; a null owner makes s_owner.m_snapshot throw NullPointerException.
	 */
	public static TestCaseEditor s_owner;

	private JTextField textTestID;
	private JTextField textCName;
	private JComboBox<String>stackBox;
	private JTextArea textJSON;
	private JButton btnCreateFake;
	
	/**
	 * Written only by the OK handler, and only when m_work no longer equals it.
	 */
	ObjectRecord m_original;
	public ObjectRecord m_work;
	/**
	 * Extra choice for the stack box, added after m_work.stack when the two differ.
	 */
	private String m_stack0;
	/**
	 * Mirrors the "not fake" checkbox; when false, the JSON is parsed and edited as a
	 * java.util.HashMap instead of the named class.
	 */
	boolean is_pojo= false;

	public ArgumentEditor(final TestCaseEditor owner, ObjectRecord rec, String stack0) {
		super(owner, true);
		
		setResizable(false);
		m_original= rec;
		m_work= rec._dup(true);
		m_stack0= stack0;

		is_pojo= rec.isPOJO;
		
		setTitle(Messages.getString("ArgumentEditor.0")); //$NON-NLS-1$
		getContentPane().setLayout(null);
		setBounds(120, 120, 620, 526);
		
		JLabel lblTestid = new JLabel(Messages.getString("ArgumentEditor.1")); //$NON-NLS-1$
		lblTestid.setBounds(12, 10, 50, 13);
		getContentPane().add(lblTestid);
		
		textTestID = new JTextField();
		textTestID.setEditable(false);
		textTestID.setBounds(81, 7, 120, 19);
		getContentPane().add(textTestID);
		textTestID.setColumns(10);
		textTestID.setText(Integer.valueOf(rec.testID).toString());
		
		JLabel lblClassname = new JLabel(Messages.getString("ArgumentEditor.2")); //$NON-NLS-1$
		lblClassname.setBounds(12, 43, 66, 13);
		getContentPane().add(lblClassname);
		
		textCName = new JTextField();
		textCName.setBounds(12, 66, 285, 19);
		getContentPane().add(textCName);
		textCName.setColumns(10);
		textCName.setText(rec.className);
		
		JLabel lblStack = new JLabel(Messages.getString("ArgumentEditor.3")); //$NON-NLS-1$
		lblStack.setHorizontalAlignment(SwingConstants.LEFT);
		lblStack.setBounds(309, 43, 75, 13);
		getContentPane().add(lblStack);
				
		final JCheckBox notFake = new JCheckBox(Messages.getString("ArgumentEditor.4")); //$NON-NLS-1$
		notFake.setEnabled(true);
		// The box is selected here before its listener exists, so no toggle event changes is_pojo
		// at this point.
		notFake.setSelected(is_pojo);
		
		notFake.setBounds(309, 6, 135, 21);
		getContentPane().add(notFake);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(12, 141, 586, 325);
		getContentPane().add(scrollPane);
		
		textJSON = new JTextArea();
		textJSON.addMouseWheelListener(
				new MouseWheelListener() {
				
					@Override
					public void mouseWheelMoved(MouseWheelEvent e) {
					// A null result from Tool.resizeFont leaves the current font unchanged.
					Font t_font= Tool.resizeFont(e, textJSON.getFont());
					if (t_font != null) {
						textJSON.setFont(t_font);
					}
				}
			}
		);
		
		textJSON.setFont(new Font("MS UI Gothic", Font.PLAIN, 14)); //$NON-NLS-1$
		scrollPane.setViewportView(textJSON);
		textJSON.setText(rec.jSON);
		textJSON.enableInputMethods(false);
		textJSON.setEditable(!TestCaseEditor.unableMode);
		
		InputContext ic = textJSON.getInputContext();
		ic.setCompositionEnabled(true);
		
		JButton btnFindTemplate = new JButton(Messages.getString("ArgumentEditor.5")); //$NON-NLS-1$
		btnFindTemplate.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!btnFindTemplate.isEnabled()) { 
							return;
						}
					
						// Pushes unsaved typing into m_work and marks it changed before any
						// template is chosen.
						if (!textJSON.getText().equals(m_work.jSON)) {
							m_work.jSON= textJSON.getText();
							m_work.changed();
						}

						// When the text before the caret names a type, a template for that type is
						// inserted at the caret instead, and the whole-text chooser below is
						// skipped.
						if (insertByJSONChooser()) {
							return;
						}
						// Otherwise, templates for the argument's own class replace the entire
						// JSON text; with none stored, only an alert is shown.
						ArrayList<JSONRecord> t_data= Tool._db().getJSONRecWhere(m_work.className, null, Tool.version);
						if (t_data.size() > 0) {
							JSONChooser chooser= new JSONChooser((JDialog)Tool.getParent((Component)e.getSource(), "JDialog"), t_data);
							chooser.setVisible(true);
							if (chooser.is_ok) {
								textJSON.setText(chooser.m_json);
								m_work.setJSON(chooser.m_json);
							}
						} else {
							Tool.alertMSG(null, Messages.getString("ArgumentEditor.11")); //$NON-NLS-1$
						}
					}
				}
			);
		btnFindTemplate.setBounds(346, 103, 120, 21);
		btnFindTemplate.setEnabled(!TestCaseEditor.unableMode);
		
		getContentPane().add(btnFindTemplate);
		
		
		stackBox= new JComboBox<String>();
		
		stackBox.addItemListener(
				new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						
						// The box is editable, so t_strid may be typed text. A snapshot ID is
						// rejected and the selection cleared, and the event that clearing fires
						// carries null, which the null check ignores.
						Object t_obj= stackBox.getSelectedItem();
						if (t_obj != null) {
							String t_strid= t_obj.toString();
							if (isSnapshot(t_strid)) {
								Tool.alertMSG(null, "SnapshotCommand can not be specified.");
								stackBox.setSelectedItem(null);
							} else {
								m_work.stack= t_strid;
							}
						}
					}
				}
			);
		
		stackBox.setEditable(true);
		stackBox.setBounds(309, 67, 289, 16);
		getContentPane().add(stackBox);
		
		JLabel lblJson = new JLabel(Messages.getString("ArgumentEditor.6")); //$NON-NLS-1$
		lblJson.setBounds(12, 107, 50, 13);
		getContentPane().add(lblJson);
		
		JButton btnOK = new JButton(Messages.getString("ArgumentEditor.7")); //$NON-NLS-1$
		btnOK.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!btnOK.isEnabled()) {
							return;
						}	

						// A class name different from the declared typeName must name a subtype of
						// it, e.g. typeName java.util.List accepts java.util.ArrayList. Any
						// failure alerts and returns with the dialog still open.
						m_work.className= textCName.getText();
						if (!m_work.className.equals(m_original.typeName)) {
							Class<?> o_class;
							try {
								o_class = Tool.forName(m_original.typeName);
							} catch (ClassNotFoundException e1) {
								Tool.alertMSG(null, Messages.getString("ArgumentEditor.13") + m_original.typeName);  //$NON-NLS-1$
								return;
							}
							
							Class<?> e_class;
							try {
								e_class = Tool.forName(m_work.className);
							} catch (ClassNotFoundException e1) {
								Tool.alertMSG(null, Messages.getString("ArgumentEditor.14") + m_work.className);  //$NON-NLS-1$
								return;
							}
							if (!o_class.isAssignableFrom(e_class)) {
								Tool.alertMSG(null, Messages.getString("ArgumentEditor.15") + m_work.className + Messages.getString("ArgumentEditor.16") + m_original.typeName);  //$NON-NLS-1$ //$NON-NLS-2$
								return;
							}
						}
						
						if (!textJSON.getText().equals(m_work.jSON)) {
							m_work.setJSON(textJSON.getText());
						}

						// JSON equal to this message text counts as complete without being parsed.
						if (m_work.jSON.equals(Messages.getString("ArgumentEditor.17"))) { //$NON-NLS-1$
							m_work.completed= true;
							
						} else if (m_work.jSON.length() > 0) {
							try {
								String cname= m_work.className;
								
								// Fake arguments are checked as maps, so any parsable JSON object
								// passes.
								if (!is_pojo) {
									cname= "java.util.HashMap"; //$NON-NLS-1$
								}

								Class<?> t_c= null;
								
								// For java.lang.Class, t_c stays null and the JSON is parsed with
								// no target class.
								if (!cname.equals("java.lang.Class")) { //$NON-NLS-1$
									t_c= Tool.forName(Tool.primitiveToFQN(cname));
								}
								
								Object t_obj= Tool.getObjectfromJSON(t_c, m_work.jSON);

								// Unparsable JSON (a null result for text other than "null")
								// leaves completed false and returns before setVisible, so the
								// dialog stays open and nothing is copied back.
								if (t_obj == null && m_work.jSON.length() > 0 
										&& !m_work.jSON.equals("null")) { //$NON-NLS-1$
									m_work.completed= false;
									return;
								}
								
								// A plain object is complete only when there is no target class or
								// every JSON key names a field, as checkJSONField decides.
								if (is_pojo && t_obj != null) {
									m_work.completed= false;
									if (t_c == null) {
										m_work.completed= true;
									} else if (checkJSONField(Tool.forName(Tool.primitiveToFQN(m_work.className)), m_work.jSON)){
										m_work.completed= true;
									}
								} else {	
									m_work.completed= true;		
								}
							} catch (ClassNotFoundException e1) {
								Tool.alertMSG(null, e1.getMessage());
							}
						} else {
							// With empty JSON, the argument is complete only when the stack ID
							// looks like a reference, e.g. "12$_" or "7$0.name" matches, while
							// "abc" does not.
							Object t_obj= stackBox.getSelectedItem();
							if (t_obj != null) {
								String t_strid= t_obj.toString();
								if (t_strid.matches("^[0-9]+\\$[_0-9]+[\\w\\(\\)\\.]*$")) { //$NON-NLS-1$
									m_work.completed= true;
								}
							}
						}
						// Only these fields are copied back, and changed() is called on the
						// original only when something differs.
						if (!m_work.equals(m_original)) {
							m_original.isPOJO= m_work.isPOJO;
							
							m_original.completed= m_work.completed;
							m_original.jSON= m_work.jSON;
							m_original.className= m_work.className;
							m_original.removed= m_work.removed;
							
							m_original.stack= m_work.stack;
							m_original.enable= m_work.enable;
							m_original.changed();
						}
						// Reached for complete and incomplete values alike; only the early returns
						// above keep the dialog open.
						setVisible(false);
					}
				}
			);
		btnOK.setBounds(186, 470, 91, 21);
		btnOK.setEnabled(!TestCaseEditor.unableMode);
		
		getContentPane().add(btnOK);

		JButton btnAddTemplate = new JButton(Messages.getString("ArgumentEditor.8")); //$NON-NLS-1$
		btnAddTemplate.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!btnAddTemplate.isEnabled()) {
							return;
						}	
						m_work.setJSON(textJSON.getText());
						// A JSON of the form "(type)$1=...", e.g. "(java.lang.String)$1=abc",
						// cannot be stored as a template.
						if (!m_work.jSON.matches("^\\s*\\([\\w\\.]+\\)\\$1=.*$")) { //$NON-NLS-1$
							String t_val= JOptionPane.showInputDialog(ArgumentEditor.this, Messages.getString("ArgumentEditor.19") + m_work.className + Messages.getString("ArgumentEditor.20")); //$NON-NLS-1$ //$NON-NLS-2$
							// A null answer means the name prompt was cancelled, and nothing is
							// saved.
							if (t_val != null) {
								// newFlag is true exactly when no record with this name exists
								// yet for the class and version. The saved content is the typed
								// text, synced into m_work.jSON above.
								if (Tool._db().getJSONRecord(m_work.className, t_val, Tool.version) == null) {
									saveJson(t_val, true);
								} else {
									saveJson(t_val, false);
								}	
							}
						} else {
							Tool.alertMSG(null, Messages.getString("ArgumentEditor.21")); //$NON-NLS-1$
						}
					}
				}
			);
		btnAddTemplate.setBounds(478, 103, 120, 21);
		btnAddTemplate.setEnabled(!TestCaseEditor.unableMode);
		
		
		getContentPane().add(btnAddTemplate);
		
		btnCreateFake = new JButton(Messages.getString("ArgumentEditor.9")); //$NON-NLS-1$
		
		btnCreateFake.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!btnCreateFake.isEnabled()) {
							return;
						}
						String cname= textCName.getText();
						MethodEditor t_br= new MethodEditor(null, cname, null, null, null);
						// Places the method editor 200 pixels left of the click point, keeping its
						// own size.
						t_br.setBounds(e.getXOnScreen() - 200, e.getYOnScreen(), t_br.getWidth(), t_br.getHeight());
						
						t_br.setVisible(true);
						// Read after setVisible returns; a null record means there is nothing to
						// store.
						FakeMethodRecord t_rec= t_br.getFakeMethodRecord();
						if (t_rec != null) {
							try {
								// Both branches run the same update; only when the class does not
								// exist yet is Tool.getFakeInstance called afterwards.
								if (Tool.existClass(t_rec.className)) {
									Tool._db().updateRecordBySQL(t_rec.getUpdateSQL(), true);
								} else {
									Tool._db().updateRecordBySQL(t_rec.getUpdateSQL(), true);
									Tool.getFakeInstance(cname);
								}
							} catch (SQLException e1) {
								Tool.alertMSG(null, Messages.getString("ArgumentEditor.12") + e1.getMessage()); //$NON-NLS-1$
							}
						}
					}
				}
			);
		btnCreateFake.setBounds(478, 6, 120, 21);
		// Starts disabled; initStack sets the final state from is_pojo at the end of the
		// constructor.
		btnCreateFake.setEnabled(false);
		getContentPane().add(btnCreateFake);
		
		notFake.addItemListener(
				new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// Flips the flag instead of reading the checkbox, so it stays in step only
						// because the box's first state matched is_pojo.
						is_pojo= ! is_pojo;
						m_work.isPOJO= is_pojo;
						m_work.changed();
						// In unableMode, both controls keep whatever enabled state they already
						// have.
						if (!TestCaseEditor.unableMode) {
							if (is_pojo) {
								btnCreateFake.setEnabled(false);
								stackBox.setEnabled(true);
							} else {
								stackBox.setEnabled(false);
								btnCreateFake.setEnabled(true);
							}
						}
					}
				}
			);
		
		// Same state as set above, so this fires no ItemEvent and is_pojo is not flipped.
		notFake.setSelected(rec.isPOJO);

		JButton btnCancel = new JButton(Messages.getString("ArgumentEditor.btnCancel.text")); //$NON-NLS-1$
		btnCancel.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						setVisible(false);
					}
				}
			);
		btnCancel.setBounds(289, 470, 91, 21);
		
		getContentPane().add(btnCancel);
		
		JButton editJson = new JButton(Messages.getString("ArgumentEditor.22")); //$NON-NLS-1$
		editJson.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!editJson.isEnabled()) {
							return;
						}
						String cname= textCName.getText();
						// A fake argument is edited as a map, matching how OK parses it.
						if (!is_pojo) {
							cname= "java.util.HashMap"; //$NON-NLS-1$
						}
						JSONEditor t_ed= new JSONEditor(null, cname, "", textJSON.getText()); //$NON-NLS-1$
						t_ed.setVisible(true);
						
						// Copies the editor's JSON back only when it differs, so unchanged text is
						// not reset.
						if (!textJSON.getText().equals(t_ed.getJson())) {
							textJSON.setText(t_ed.getJson());
						}
					}
				}
			);
		editJson.setBounds(57, 103, 120, 21);
		editJson.setEnabled(!TestCaseEditor.unableMode);
		getContentPane().add(editJson);
		
		JButton btnDefalutJson = new JButton(Messages.getString("ArgumentEditor.btnDefalutJson.text")); //$NON-NLS-1$
		btnDefalutJson.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (!btnDefalutJson.isEnabled()) {
							return;
						}
						String t_cname= textCName.getText();
						// A null result from Tool.classToJSON leaves the current text untouched.
						String str_j= Tool.classToJSON(t_cname);
						if (str_j != null) {
							textJSON.setText(str_j);
						}
					}
					});
		btnDefalutJson.setBounds(186, 103, 111, 21);
		btnDefalutJson.setEnabled(!TestCaseEditor.unableMode);
		
		getContentPane().add(btnDefalutJson);
		
		// Runs last because it fills stackBox and sets btnCreateFake, both built above.
		initStack();
	}
	
	/**
	 * Builds the stack box choices from IDs that come before this argument's test ID within the
	 * first matching test case's begin/end range. Snapshot IDs are left out.
	 */
	private void initStack(){
		
		ArrayList<String> refered= new ArrayList<>();
		ArrayList<String> reusables= new ArrayList<String>();
		// Only the first returned test case supplies the begin and end range used below.
		ArrayList<TestCaseRecord> case_list= Tool._db().getTestCaseList(m_work.testCase, 0, 0, "", Tool.version); //$NON-NLS-1$
		if (case_list.size() > 0) {
			TestCaseRecord t_rec= case_list.get(0);
			ArrayList<String>testIDs= Tool._db().getTestIDsByReturnType(m_work.testCase, m_work.className, t_rec.begin, t_rec.end);
			
			for (int i= 0; testIDs.size() > i; i ++) {
				// Test IDs must be numeric strings. An earlier ID becomes a "whole result"
				// reference, e.g. test ID 9 with returned ID 4 gives "4$_".
				Integer k= Integer.valueOf(testIDs.get(i));
				if (m_work.testID > k.intValue() && !reusables.contains(testIDs.get(i) +"$_") && !isSnapshot(testIDs.get(i) +"$_")) { //$NON-NLS-1$
					reusables.add(testIDs.get(i) +"$_"); //$NON-NLS-1$
				}
			}
			
			ArrayList<ObjectRecord> t_stacks1= Tool._db().getReusableObjectRecord(m_work.testCase, m_work.className, m_work.testID, t_rec.begin);
			
			for (int j = 0; t_stacks1.size() > j; j ++) {
				// Takes the numeric prefix of a record ID, e.g. "4$2" gives "4", so it can be
				// compared with this test ID.
				String num= t_stacks1.get(j).id.replaceFirst("\\$.+", ""); //$NON-NLS-1$ //$NON-NLS-2$
				Integer k= Integer.valueOf(num);
				if (m_work.testID > k.intValue()) {
					if (!reusables.contains(t_stacks1.get(j).id) && !isSnapshot(t_stacks1.get(j).id)) {
						reusables.add(t_stacks1.get(j).id);
					}
					// IDs of the form "number$..." that isSnapshot accepts are gathered in refered
					// and kept out of the box below.
					if (t_stacks1.get(j).id.matches("^[0-9]+\\$.+$")) { //$NON-NLS-1$
						if (!refered.contains(t_stacks1.get(j).id)) {
							if (isSnapshot(t_stacks1.get(j).id)) {
								refered.add(t_stacks1.get(j).id);
							}
						}
					}
				}
			}
		}
		// m_work.stack must be non-null here, since equals is called on it. Adding the first item
		// selects it and fires the stack listener with that value.
		stackBox.addItem(m_work.stack);
		if (!m_work.stack.equals(m_stack0)) {
			stackBox.addItem(m_stack0); 
		}
		for (int j = 0; j < reusables.size(); j ++) {
			String t_obj= reusables.get(j);
			if (!refered.contains(t_obj)) {
				stackBox.addItem(t_obj);
			}
		}
		// Index 0 is m_work.stack, so the argument's current stack stays selected.
		stackBox.setSelectedIndex(0);
		if (!TestCaseEditor.unableMode) {
			if (is_pojo) {
				btnCreateFake.setEnabled(false);
				stackBox.setEnabled(true);
			} else {
				stackBox.setEnabled(false);
				btnCreateFake.setEnabled(true);
			}
		}
	}
	
	// true when sid points at the snapshot command of the owning test case
	private boolean isSnapshot(String sid){
		
		// Only IDs such as "15$_" or "15$0" are checked; the number before "$" (15) is compared
		// with the snapshot command's ID.
		if (sid != null && sid.matches("^[0-9]+\\$[_0-9]+$")) { //$NON-NLS-1$
			Integer t_id= Integer.valueOf(sid.replaceFirst("^([0-9]+)\\$[_0-9]+$", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
			// Prefers the owner's snapshot node, and otherwise uses the snapshot number stored on
			// the first test case listed for s_owner.m_include.
			TestCmdNode t_cmd= s_owner.m_snapshot;
			if (t_cmd != null) {
				if (t_cmd.getID() == t_id.intValue()) {
					return true;
				}
			} else {
				ArrayList<TestCaseRecord> t_list= Tool._db().getTestCaseList(s_owner.m_include, 0, 0, "", Tool.version); //$NON-NLS-1$
				if (t_list.size() > 0) {
					String num= Integer.toString(t_list.get(0).snapshot);
					if (t_id.toString().equals(num)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean checkJSONField(Class<?>xclass, String s_json) {
		// return true if inspection is ok
		if (isMap(xclass) && s_json != null && s_json.length() > 0) {
			return true;
		}
		
		// For java.lang types, the JSON only has to parse to a non-null value; a parse exception
		// counts as a failed check.
		if (xclass.getName().startsWith("java.lang")) { //$NON-NLS-1$
			try {
				Object t_obj= Tool.getObjectfromJSON(xclass, s_json);
				if (t_obj != null) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		@SuppressWarnings("unchecked")
		HashMap<String, String> t_map= (HashMap<String, String>)Tool.getObjectfromJSON(HashMap.class, s_json);
		
		for (Map.Entry<String, String> entry : t_map.entrySet()) {
			String fname= entry.getKey();
			// Constructor arguments "arg1(int)" (Fson) name no field.
			if (fname.matches("^arg[0-9]+\\(.*\\)$")) continue; //$NON-NLS-1$
			// Strips a type suffix, e.g. "count(int)" becomes "count".
			fname= fname.replaceFirst("\\(.*\\)", ""); //$NON-NLS-1$ //$NON-NLS-2$
			Field t_f= Tool.getField(xclass, fname);
			if (t_f == null) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isMap(Class<?> xc) {
		// Walks xc's own interfaces and their super-interfaces recursively; interfaces inherited
		// through a superclass are not visited.
		Class[] clist= xc.getInterfaces();
		for (int i= 0; i < clist.length; i ++) {
			if (clist[i].getName().equals("java.util.Map") || isMap(clist[i])) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
	
	private boolean insertByJSONChooser() {

		String s_str= textJSON.getText();
		Caret t_ca= textJSON.getCaret();
		 // Only the text before the caret is examined, so the type must end exactly where the
		 // caret is.
		 s_str= s_str.substring(0, t_ca.getDot());
		 
		if (s_str != null) {
			String cname= null;
			
			// Matches a key ending at the caret, such as {"$2(java.util.Date)": which gives
			// java.util.Date.
			Pattern t_pat1= Pattern.compile("[{,\\s\"]\\$[0-9]+\\(([\\w\\.\\[\\]]+)\\)[\\s\"]*:$"); //$NON-NLS-1$
			Matcher t_m= t_pat1.matcher(s_str);
			if (t_m.find()) {
				cname= t_m.group(1);
			} else {
				// Matches a cast after a key, such as "start": (java.util.Date) which gives
				// java.util.Date.
				Pattern t_pat2= Pattern.compile("[{,\\s\"][\\$\\w]+[\\s\"]*:\\s*\\(([\\w\\.\\[\\]]+)\\)$"); //$NON-NLS-1$
				t_m= t_pat2.matcher(s_str);
				if (t_m.find()) {
					cname= t_m.group(1);
				}
			}
						
			if (cname != null) {
				ArrayList<JSONRecord> t_data= Tool._db().getJSONRecWhere(cname, null, Tool.version);
				if (t_data.size() > 0) {
					JSONChooser chooser= new JSONChooser(this, t_data);
					chooser.setVisible(true);
					if (chooser.is_ok) {
						// Inserts the chosen template at the caret and moves the caret past it,
						// e.g. caret 10 and a 5-character template leave the caret at 15.
						int pos= textJSON.getCaretPosition();
						String str_h= textJSON.getText();
						String str_tail= str_h.substring(pos);
						String t_str= chooser.m_json;
						str_h= str_h.substring(0, pos);
						str_h += t_str + str_tail;
						textJSON.setText(str_h);
						textJSON.setCaretPosition(pos + t_str.length());
						m_work.setJSON(textJSON.getText());
					}
				} else {
					Tool.alertMSG(null, Messages.getString("ArgumentEditor.64")); //$NON-NLS-1$
				}
				// Returns true once a type is found, even when no templates exist or the chooser
				// is cancelled, so the caller never falls through to the whole-text chooser.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores m_work's class name and JSON as a template named name. The record is built with
	 * argument 2 when newFlag is set and 1 otherwise; all other fields are filled the same way.
	 */
	private void saveJson(String name, boolean newFlag){
		JSONRecord t_j= null;
		if (newFlag) {
			t_j= new JSONRecord(2);
			t_j.name= name;
			t_j.className= m_work.className;
			t_j.content= m_work.jSON;
		} else {
			t_j= new JSONRecord(1);
			t_j.name= name;
			t_j.className= m_work.className;
			t_j.content= m_work.jSON;
		}
		// Templates are looked up by the current version.
		t_j.version= Tool.version;
		
		HashMap<String, String> f_map= new HashMap<String, String>();
		try {
			// Collects the JSON's field keys; a ParseException is only logged, and the template is
			// not saved.
			f_map= Fson.getFieldMapOfJson(m_work.jSON);
		} catch (ParseException e1) {
			Tool.logIfDebug(e1, " Illegal Json."); //$NON-NLS-1$
			return;
		}
		boolean _1st= true;
		
		String t_res= ""; //$NON-NLS-1$
		// Joins the keys with ",\n", e.g. keys a and b give "a,\nb"; their order follows HashMap
		// iteration.
		for (Map.Entry<String, String> entry : f_map.entrySet()) {
			
			if (!_1st) {
				t_res += ",\n"; //$NON-NLS-1$
			} else {
				_1st= false;
			}
			t_res += entry.getKey();
		}
		t_j.fields= t_res;
		
		if (t_j != null) {
			try {
				// A database failure is reported in an alert and not rethrown.
				Tool._db().updateRecordBySQL(t_j.getUpdateSQL(), true);
			} catch (SQLException e) {
				Tool.alertMSG(null, Messages.getString("ArgumentEditor.18") + e.getMessage()); //$NON-NLS-1$
			}
		}
	}
}
