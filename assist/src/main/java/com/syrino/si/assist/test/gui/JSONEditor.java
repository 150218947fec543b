/*
 * A modal dialog for editing the JSON test data of one class, with each data set stored in a
 * database record under a class name, a subname and Tool.version. For classes with fields, the
 * left list shows each field with a three-character prefix: (U) for unset, (E) for edited in this
 * session and (D) for taken from stored or given JSON. Three maps keyed by field name hold the
 * field's type name, its loaded JSON and its newly typed JSON. updateCurFieldJson copies the pane
 * text into these maps before any switch, and getJson joins them into the text that saveJson
 * writes. For primitive-like or List types, the JSON pane holds the whole text instead.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * Its components use absolute positions (null layouts), so moving any of them means editing its
 * setBounds values.
 */
public class JSONEditor extends JDialog {

	/**
	 * Static owner used for the preview alerts; it is shared by every instance and is never set
	 * here.
	 */
	public static JDialog s_owner;

	// GUI data
	private JTextField className;
	/**
	 * Read-only box showing the type name of the selected field, or of the whole class when it has
	 * no fields; the to-JSON button reads its class name from here.
	 */
	private JTextField cnameCurField;

	/**
	 * Directories handed to Tool.findClassName when the user searches for a class.
	 */
	private ArrayList<String> m_targets;

	/**
	 * Outline of the class being edited; hasFields, goFieldPopUp and setClassList2Combo all read
	 * it, and several paths replace it.
	 */
	private ClassOutLine m_curOutline;
	/**
	 * Subnames of the stored records for the class; it can also hold the pseudo-entry
	 * "CONSTRUCTOR".
	 */
	private JComboBox<String> comboNames;
	/**
	 * The class and its superclasses; choosing one lists that class's fields.
	 */
	private JComboBox<String> comboClasses;

	// for fields
	private String curFieldName;
	/**
	 * Field name to declared type name; setFieldList fills it and keeps the first type it sees for
	 * a name.
	 */
	private HashMap<String, String> m_f2cname;
	/**
	 * Field name to JSON loaded from the stored record or the given source.
	 */
	private HashMap<String, String> m_f2json;
	/**
	 * Field name to JSON typed for fields that had no loaded entry; these fields carry the (E)
	 * prefix.
	 */
	private HashMap<String, String> m_f2editing;

	private JEditorPane jsonPane;
	/**
	 * Labels for the field list; each label is a three-character prefix followed by the field
	 * name.
	 */
	private DefaultListModel<String> m_lmodel = null;
	private DefaultComboBoxModel<String> m_cmodel;
	/**
	 * Source text from the caller; when it is present it replaces the database record as the data
	 * being edited.
	 */
	private String in_json;
	/**
	 * Set while updateComboNames rebuilds the name combo, so the combo and Enter-key listeners
	 * skip the reload that the rebuild's selection events would otherwise trigger.
	 */
	private boolean updatingComboNames = false;

	/**
	 * Records from the last database lookup in updateComboNames, used to map a subname back to its
	 * class name.
	 */
	private ArrayList<JSONRecord> m_comboData = null;

	public JSONEditor(JDialog parent, String cname, String subname, String source) {
		super(parent, true);
		in_json = source;
		setTitle(Messages.getString("JSONEditor.0")); //$NON-NLS-1$
		setResizable(false);
		if(parent != null) {
			// Places the dialog 100 pixels right of and below its parent.
			this.setBounds(parent.getX() + 100, parent.getY() + 100, 800, 450);
		} else {
			this.setBounds(100, 100, 800, 450);
		}
		getContentPane().setLayout(null);

		m_targets = Tool.target_dirs;
		m_curOutline = Tool.getClassOutLine(cname);

		final JLabel cnameLabel = new JLabel(Messages.getString("JSONEditor.1")); //$NON-NLS-1$
		cnameLabel.setBounds(12, 10, 77, 13);
		getContentPane().add(cnameLabel);

		// class list
		m_cmodel = new DefaultComboBoxModel<String>();
		final JButton findClass = new JButton(Messages.getString("JSONEditor.2")); //$NON-NLS-1$
		findClass.setBounds(428, 6, 100, 21);
		getContentPane().add(findClass);

		// super classes
		comboClasses = new JComboBox<String>(m_cmodel);
		comboClasses.setEditable(true);
		// Stores the pane text for the current field before the list is replaced by the chosen
		// class's fields.
		comboClasses.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					updateCurFieldJson();
					String t_str = (String) comboClasses.getSelectedItem();
					setFieldList(t_str);
				}
			}

		});
		comboClasses.setBounds(540, 7, 242, 19);
		getContentPane().add(comboClasses);

		/* set classname  リスト*/
		setClassList2Combo(m_cmodel);

		final JButton preview = new JButton(Messages.getString("JSONEditor.3")); //$NON-NLS-1$
		preview.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Turns the current JSON into an object of the class typed in the name box and
				// shows its toString. It uses the stored maps, so pane text not yet stored by
				// updateCurFieldJson is left out.
				if(m_curOutline != null) {
					try {
						String t_str = getJson();
						Object t_obj = Tool.getObjectfromJSON(Tool.forName(className.getText()), t_str);
						Tool.alertMSG(s_owner, t_obj.toString());
					} catch (ClassNotFoundException e1) {
						Tool.alertMSG(s_owner, className.getText() + Messages.getString("JSONEditor.4")); //$NON-NLS-1$
					}
				}
			}
		});
		preview.setBounds(69, 390, 91, 21);
		getContentPane().add(preview);

		final JPanel panel = new JPanel();
		panel.setBounds(12, 33, 770, 347);
		getContentPane().add(panel);
		panel.setLayout(null);

		final JLabel fieldsLabel = new JLabel(Messages.getString("JSONEditor.5")); //$NON-NLS-1$
		fieldsLabel.setBounds(12, 10, 114, 13);
		panel.add(fieldsLabel);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(12, 36, 201, 301);
		panel.add(scrollPane);

		// field list
		m_lmodel = new DefaultListModel<String>();
		final JList<String> fieldList = new JList<String>(m_lmodel);
		fieldList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// locationToIndex returns the nearest row, or -1 for an empty list; -1 opens a
				// popup that offers only the add entry.
				if(SwingUtilities.isRightMouseButton(event)) {
					ListUI t_ui = fieldList.getUI();
					int j = t_ui.locationToIndex(fieldList, event.getPoint());
					if(j >= 0) {
						String label = m_lmodel.get(j);
						// substring(3) strips the "(U)", "(E)" or "(D)" prefix.
						goFieldPopUp(event, label.substring(3));
					} else {
						goFieldPopUp(event, null);
					}
				}
			}
		});
		scrollPane.setViewportView(fieldList);

		final JScrollPane scrollJson = new JScrollPane();
		scrollJson.setBounds(225, 36, 533, 301);
		panel.add(scrollJson);

		jsonPane = new JEditorPane();
		jsonPane.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Tool.resizeFont returns null when the wheel event should leave the font
				// unchanged.
				Font t_font = Tool.resizeFont(e, jsonPane.getFont());
				if(t_font != null) {
					jsonPane.setFont(t_font);
				}
			}
		});
		jsonPane.setFont(new Font("MS UI Gothic", Font.PLAIN, 14)); //$NON-NLS-1$
		scrollJson.setViewportView(jsonPane);

		cnameCurField = new JTextField();
		cnameCurField.setEnabled(false);
		cnameCurField.setBounds(225, 7, 288, 19);
		panel.add(cnameCurField);
		cnameCurField.setColumns(10);

		final JButton templateButton = new JButton(Messages.getString("JSONEditor.6")); //$NON-NLS-1$
		templateButton.setBounds(530, 6, 123, 21);
		panel.add(templateButton);
		templateButton.setEnabled(false);

		final JButton btnTojson = new JButton(Messages.getString("JSONEditor.7")); //$NON-NLS-1$
		btnTojson.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String t_cname = cnameCurField.getText();
				String str_j = Tool.classToJSON(t_cname);
				// A null result from classToJSON leaves the pane as it was.
				if(str_j != null) {
					jsonPane.setText(str_j);
				}
			}
		});
		btnTojson.setBounds(667, 6, 91, 21);
		panel.add(btnTojson);

		/* buttons */
		final JButton btnSave = new JButton(Messages.getString("JSONEditor.8")); //$NON-NLS-1$
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if(comboNames.getSelectedItem() == null) {
					Tool.alertMSG(null, "Subname shoud be specified."); //$NON-NLS-1$
				} else if(comboNames.getSelectedItem().equals(Messages.getString("JSONEditor.17"))) { //$NON-NLS-1$
					Tool.alertMSG(null, Messages.getString("JSONEditor.10")); //$NON-NLS-1$
				} else {
					saveJson((String) comboNames.getSelectedItem());
				}
			}
		});
		btnSave.setBounds(346, 390, 91, 21);
		getContentPane().add(btnSave);
		// With caller-supplied source text, saving is disabled, so the dialog edits that text
		// without writing a record.
		if(in_json != null && in_json.length() > 0) {
			btnSave.setEnabled(false);
		}

		final JButton btnClose = new JButton(Messages.getString("JSONEditor.13")); //$NON-NLS-1$
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Hiding instead of disposing keeps the maps, so getJson can still be called after
				// a modal setVisible(true) returns to its caller.
				updateCurFieldJson();
				setVisible(false);
			}
		});
		btnClose.setBounds(449, 390, 91, 21);
		getContentPane().add(btnClose);

		/* name table */
		className = new JTextField(cname);
		className.setBounds(86, 7, 202, 19);
		getContentPane().add(className);
		className.setColumns(10);

		comboNames = new JComboBox<String>();
		comboNames.setFont(new Font("MS UI Gothic", Font.PLAIN, 10)); //$NON-NLS-1$
		comboNames.setEditable(true);
		comboNames.setBounds(303, 7, 113, 19);
		getContentPane().add(comboNames);

		/* events */
		fieldList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				// The previous field's text must be stored first; setText below overwrites the
				// pane.
				updateCurFieldJson();
				String t_fname = fieldList.getSelectedValue();
				// The label is the three-character prefix and the field name, e.g. "(U)x".
				if(t_fname != null && t_fname.length() > 3) {
					curFieldName = t_fname.substring(3);
					cnameCurField.setText(m_f2cname.get(curFieldName));

					// Text typed in this session takes priority over loaded JSON for the same
					// field.
					if(m_f2editing.containsKey(curFieldName)) {
						jsonPane.setText(m_f2editing.get(curFieldName));
					} else if(m_f2json.containsKey(curFieldName)) {
						jsonPane.setText(m_f2json.get(curFieldName));
					} else {
						jsonPane.setText("");
					}
					templateButton.setEnabled(true);
				} else {
					// The cleared pane belongs to no field.
					curFieldName = null;
					jsonPane.setText(""); //$NON-NLS-1$
				}
			}
		});

		templateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if(curFieldName != null && curFieldName.length() > 0) {
					// Offers the stored records whose class name is the selected field's type, for
					// any subname.
					JSONChooser chooser = new JSONChooser(
							(JDialog) Tool.getParent((Component) event.getSource(), "JDialog"),
							Tool._db().getJSONRecWhere(m_f2cname.get(curFieldName), null, Tool.version));
					chooser.setVisible(true);
					if(chooser.is_ok) {
						// Only the pane and the label change here; the maps take the text when
						// updateCurFieldJson next runs.
						jsonPane.setText(chooser.m_json);

						int i = fieldList.getSelectedIndex();
						String t_fname = fieldList.getSelectedValue();
						String fName = t_fname.substring(3);
						if(t_fname.startsWith("(U)")) { //$NON-NLS-1$
							m_lmodel.set(i, "(E)" + fName); //$NON-NLS-1$
						}
					}
				}
			}
		});

		findClass.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// A non-empty pane needs confirmation, because choosing a new class clears it.
				if(!jsonPane.getText().equals("")) { //$NON-NLS-1$
					int rc = JOptionPane.showConfirmDialog(null, Messages.getString("JSONEditor.19"), Messages.getString("JSONEditor.20"), JOptionPane.OK_CANCEL_OPTION); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if(rc != JOptionPane.OK_OPTION)
						return;
				}

				String cName = Tool.findClassName(Tool.getParent((Component) event.getSource(), "JDialog"), m_targets); //$NON-NLS-1$
				if(cName != null && cName.length() > 0) {
					m_curOutline = Tool.getClassOutLine(cName);
					className.setText(cName);

					// The order matters. The name combo and superclass list are rebuilt first.
					// clear then empties the old field list, updateComboNames resolves the
					// selected subname, and initByDB reloads the maps before setFieldList lists
					// the fields.
					setNameList2Combo(cName);
					setClassList2Combo(m_cmodel);

					clear();
					updateComboNames();
					initByDB();
					if(comboNames.getSelectedItem() != null) {
						setFieldList(className.getText());
					}
				}
			}
		});

		// initial load; source text given by the caller also lists the fields
		initByDB();
		// With no selected subname and no source text, initByDB has loaded nothing, so the field
		// list stays empty.
		if(comboNames.getSelectedItem() != null || in_json != null) {
			setFieldList(className.getText());
		}

		className.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int t_key = e.getKeyCode();
				// key entered
				if(t_key == KeyEvent.VK_ENTER) {
					if(className.getText().length() > 0) {
						clear();
						initByDB();
						// While updateComboNames is rebuilding the combo, its selection is in
						// flux, so listing is skipped.
						if(!updatingComboNames) {
							// An empty name combo is filled first; a second Enter then lists the
							// fields for the chosen subname.
							if(comboNames.getItemCount() == 0) {
								setNameList2Combo(className.getText());
							} else {
								Object t_name = comboNames.getSelectedItem();
								if(t_name == null) {
									Tool.alertMSG(null, "Subname shoud be specified."); //$NON-NLS-1$
								} else {
									setFieldList(className.getText());
								}
							}
						}
					} else {
						Tool.alertMSG(null, "Class Name not specified."); //$NON-NLS-1$
					}
				}
			}
		});

		comboNames.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				// Reacts only to user selections; rebuilds done by updateComboNames set the guard
				// flag and are ignored.
				if(!updatingComboNames && arg0.getStateChange() == ItemEvent.SELECTED) {

					if(className.getText().length() > 0) {
						clear();
						updateComboNames();
						initByDB();
						setFieldList(className.getText());
					} else {
						Tool.alertMSG(null, "Class Name not specified."); //$NON-NLS-1$
					}
				}
			}
		});

	}

	/**
	 * Keeps the class name box in step with the selected subname. A subname already in the combo
	 * is looked up in m_comboData, and the last record with that name sets the class name.
	 * Otherwise the database is queried for records with the class and subname. If any match,
	 * their names replace the combo's items and the last one is selected. For records [a, b], the
	 * combo becomes [a, b] with b selected, and the class name box shows b's class name.
	 */
	public void updateComboNames() {
		// update class name / name for combo box
		String name = (String) comboNames.getSelectedItem();
		if(name == null || name.length() == 0)
			return;
		updatingComboNames = true;
		// to compensate class name

		int j = 0;
		for(j = 0; j < comboNames.getItemCount(); j++) {
			String t_name = comboNames.getItemAt(j);
			// When m_comboData is still null, a match does not return here, and the method goes on
			// to the database query.
			if(name.equals(t_name) && m_comboData != null) {
				for(int k = 0; k < m_comboData.size(); k++) {
					if(m_comboData.get(k).name.equals(name)) {
						className.setText(m_comboData.get(k).className);
					}
				}
				updatingComboNames = false;
				return;
			}
		}

		// from DB
		m_comboData = Tool._db().getJSONRecWhere(className.getText(), name, Tool.version);
		if(m_comboData.size() > 0) {
			comboNames.removeAllItems();
			for(int i = 0; i < m_comboData.size(); i++) {
				comboNames.addItem(m_comboData.get(i).name);
				if(i + 1 == m_comboData.size()) {
					comboNames.setSelectedItem(m_comboData.get(i).name);
					className.setText(m_comboData.get(i).className);
				}
			}
		}
		updatingComboNames = false;
	}

	/**
	 * Empties the field list and the JSON pane; the field maps are left alone.
	 */
	private void clear() {
		if(m_lmodel != null) {
			m_lmodel.removeAllElements();
			jsonPane.setText("");
		}
	}

	/**
	 * Decides whether the class is edited field by field. It returns false for a class that cannot
	 * be loaded, for primitive-like types (per Tool.isPrimitive2) and for List types. With no
	 * outline at all it returns true.
	 */
	private boolean hasFields() {
		if(m_curOutline != null) {
			Class<?> t_c;
			try {
				t_c = Tool.forName(m_curOutline.getClassName());
			} catch(ClassNotFoundException e) {
				return false;
			}

			if(Tool.isPrimitive2(t_c) || List.class.isAssignableFrom(t_c)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Resets the three field maps, then loads the data for the class and subname, or for the
	 * caller's source text. It returns early, with empty maps, when the class name is empty or
	 * when there is neither source text nor a selected subname. For field types it fills m_f2json
	 * and, for Map classes only, adds the field labels. Other types show the raw JSON in the pane.
	 */
	private void initByDB() {
		m_f2cname = new HashMap<String, String>();
		m_f2json = new HashMap<String, String>();
		m_f2editing = new HashMap<String, String>();
		String name = (String) comboNames.getSelectedItem();

		if(className.getText().length() <= 0
				|| (in_json == null && comboNames.getSelectedItem() == null)) {
			return;
		}

		m_curOutline = Tool.getClassOutLine(className.getText());

		if(hasFields()) {

			String[] fnames = null;
			HashMap<String, String> t_list = null;
			String src = "";
			if(in_json != null) {
				src = in_json;
				try {
					t_list = Fson.getFieldMapOfJson(src);
				} catch(ParseException e) {
					Tool.logIfDebug(e, " Illegal Json."); //$NON-NLS-1$
					return;
				}
				ArrayList<String> flist = new ArrayList<String>();
				// The fields of the given source; a source that is no field map gives none.
				for(Map.Entry<String, String> entry : (t_list != null ? t_list : m_f2json).entrySet()) {
					flist.add(entry.getKey());
				}
				fnames = flist.toArray(new String[flist.size()]);
			} else {
				name = (String) comboNames.getSelectedItem();
				JSONRecord jrec = Tool._db().getJSONRecord(className.getText(), name, Tool.version);
				if(jrec != null) {
					// Splits on a comma and any newlines after it, the inverse of getFields:
					// "a,\nb" gives ["a", "b"].
					fnames = jrec.fields.split(",\n*"); //$NON-NLS-1$
					src = jrec.content;
				}

				try {
					t_list = Fson.getFieldMapOfJson(src);
				} catch(ParseException e) {
					Tool.logIfDebug(e, " Illegal Json."); //$NON-NLS-1$
					return;
				}
			}
			if(t_list != null) {
				// The parsed map replaces the empty one created above, so loaded entries show as
				// (D) in setFieldList.
				m_f2json = t_list;
			} else {
				m_f2json.clear();
			}

			if(fnames == null)
				return;
			// Matches names ending in "Map" plus word characters and <,>; for example,
			// "HashMap<String,String>" matches, but a space after the comma prevents a match.
			if(className.getText().matches("^.*Map[<,>\\w]*$")) { //$NON-NLS-1$
				for(int i = 0; i < fnames.length; i++) {
					m_lmodel.addElement("(D)" + fnames[i]); //$NON-NLS-1$
				}
			}
		} else {

			// Enum or primitive
			cnameCurField.setText(className.getText());

			String src = ""; //$NON-NLS-1$
			if(in_json != null) {
				src = in_json;
			} else {
				name = (String) comboNames.getSelectedItem();
				JSONRecord jrec = Tool._db().getJSONRecord(className.getText(), name, Tool.version);
				if(jrec != null) {
					src = jrec.content;
				}
			}
			jsonPane.setText(src);
		}

	}

	/**
	 * Fills the name combo with the subnames of all stored records for the class. It adds the
	 * "CONSTRUCTOR" entry when Tool.hasDefaultConstructor reports no default constructor, and
	 * alerts when the combo ends up empty.
	 */
	private void setNameList2Combo(String cname) {
		if(cname != null && cname.length() > 0) {
			m_curOutline = Tool.getClassOutLine(cname);
			// set name on comboBox
			ArrayList<JSONRecord> jdata = Tool._db().getJSONRecWhere(cname, null, Tool.version);
			comboNames.removeAllItems();
			for(int i = 0; i < jdata.size(); i++) {
				comboNames.addItem(jdata.get(i).name);
			}

			if(m_curOutline != null && !Tool.hasDefaultConstructor(m_curOutline.getCtClass(), false)) {
				comboNames.addItem("CONSTRUCTOR");
			}

			if(comboNames.getItemCount() == 0) {
				Tool.alertMSG(null, Messages.getString("JSONEditor.14")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Lists the fields of the given class, which may be a superclass picked in comboClasses. It
	 * does so only when the current outline passes hasFields. Map classes list the keys of
	 * m_f2json. Otherwise the names come from a chosen constructor's parameters when "CONSTRUCTOR"
	 * is selected, or else from the declared fields. Each name gets its (E), (D) or (U) prefix
	 * from the maps.
	 */
	private void setFieldList(String t_str) {
		if(hasFields()) {
			clear();

			ClassOutLine co = Tool.getClassOutLine(t_str);
			if(co != null) {
				if(m_lmodel != null) {
					m_lmodel.removeAllElements();
					String cname = co.getClassName();
					if(cname.matches("^.*Map[<,>\\w]*$")) { //$NON-NLS-1$
						for(Map.Entry<String, String> entry : m_f2json.entrySet()) {
							m_lmodel.addElement("(D)" + entry.getKey()); //$NON-NLS-1$
						}
					} else {
						String t_comboName = ""; //$NON-NLS-1$

						// comboName for checking of no-argument Constructor.
						if(comboNames.getSelectedItem() != null) {
							t_comboName = comboNames.getSelectedItem().toString();
						}

						HashMap<String, String> t_flds = null;
						if("CONSTRUCTOR".equals(t_comboName)) {
							if(Tool.hasDefaultConstructor(co.getCtClass(), false)) {
								Tool.alertMSG(null, Messages.getString("JSONEditor.15")); //$NON-NLS-1$
								return;
							}
							ConstructorSelector t_cs = new ConstructorSelector(this, co);
							t_cs.setVisible(true);

							// The selector must be accepted and must yield at least one parameter;
							// otherwise the list stays empty after the alert.
							if(!t_cs.is_OK || t_cs.getParameters(false).size() == 0) {
								Tool.alertMSG(null, Messages.getString("JSONEditor.16")); //$NON-NLS-1$
								return;
							}
							t_flds = t_cs.getParameters(false);
						} else {
							t_flds = co.getDeclaredFields(null);

							// Without a default constructor, the parameters of a
							// ConstructorSelector that is never shown are added to the declared
							// fields.
							if(!Tool.hasDefaultConstructor(co.getCtClass(), false)) {
								ConstructorSelector t_cs = new ConstructorSelector(this, co);
								t_flds.putAll(t_cs.getParameters(true));
							}
						}

						for(Map.Entry<String, String> entry : t_flds.entrySet()) {
							String t_fname = entry.getKey();
							String t_item = null;
							if(m_f2editing.containsKey(t_fname)) {
								t_item = "(E)" + t_fname; //$NON-NLS-1$
							} else if(m_f2json.containsKey(t_fname)) {
								t_item = "(D)" + t_fname; //$NON-NLS-1$
							} else {
								t_item = "(U)" + t_fname; //$NON-NLS-1$
							}
							if(t_item != null) {
								m_lmodel.addElement(t_item);
							}

							// The type recorded first for a name is kept when a later class
							// declares the same name.
							if(!m_f2cname.containsKey(t_fname)) {
								m_f2cname.put(t_fname, entry.getValue());
							}
						}
					}
				}
			}
			// An empty name counts as no field for the template button, which requires a non-empty
			// name.
			curFieldName = ""; //$NON-NLS-1$
		}
	}

	/**
	 * Fills the model with the current class followed by its superclasses, nearest first, leaving
	 * out java.lang.Object. For C extends B, the model is [C, B]. Types without fields leave the
	 * model unchanged.
	 */
	private void setClassList2Combo(DefaultComboBoxModel<String> model) {
		if(m_curOutline != null && hasFields()) {
			model.removeAllElements();
			String cname = m_curOutline.getClassName();

			model.addElement(cname);
			ClassOutLine s_class = m_curOutline;
			while((s_class = s_class.getSuper()) != null) {
				if(!s_class.getClassName().equals("java.lang.Object")) {
					model.addElement(s_class.getClassName());
				}
			}
		}
	}

	/**
	 * Joins the names in m_f2editing, then those in m_f2json, with ",\n", in HashMap order; for
	 * edited {a} and loaded {b} the result is "a,\nb". saveJson stores this string, and initByDB
	 * splits it back into names.
	 */
	private String getFields() {
		String t_res = ""; //$NON-NLS-1$
		boolean _1st = true;
		for(Map.Entry<String, String> entry : m_f2editing.entrySet()) {
			if(!_1st) {
				t_res += ",\n"; //$NON-NLS-1$
			} else {
				_1st = false;
			}
			t_res += entry.getKey();
		}
		for(Map.Entry<String, String> entry : m_f2json.entrySet()) {
			if(!_1st) {
				t_res += ",\n"; //$NON-NLS-1$
			} else {
				_1st = false;
			}
			t_res += entry.getKey();
		}

		return t_res;
	}

	/**
	 * For field types, builds "{\n", then each "name:json" entry from m_f2editing followed by
	 * those from m_f2json, joined by ",\n", then "}". For edited {x → 1} and loaded {y → [2]} the
	 * result is "{\nx:1,\ny:[2]}". Names are written as stored, without added quotes. Other types
	 * return the pane text unchanged.
	 */
	public String getJson() {
		if(hasFields()) {
			String t_str = "{\n"; //$NON-NLS-1$
			boolean _1st = true;
			ArrayList<String> t_flds = new ArrayList<String>();
			for(Map.Entry<String, String> entry : m_f2editing.entrySet()) {
				if(!_1st) {
					t_str += ",\n"; //$NON-NLS-1$
				} else {
					_1st = false;
				}

				t_str += entry.getKey() + ":" + entry.getValue(); //$NON-NLS-1$
				t_flds.add(entry.getKey());
			}

			for(Map.Entry<String, String> entry : m_f2json.entrySet()) {
				if(!_1st) {
					t_str += ",\n"; //$NON-NLS-1$
				} else {
					_1st = false;
				}

				t_str += entry.getKey() + ":" + entry.getValue(); //$NON-NLS-1$
			}

			t_str += "}"; //$NON-NLS-1$
			return t_str;
		} else {
			return jsonPane.getText();
		}
	}

	/**
	 * Stores the pane text under the current field. A field with loaded JSON is overwritten, even
	 * with empty text. For other fields, non-empty text goes into m_f2editing and relabels (U) as
	 * (E), while empty text drops any edited entry. Nothing happens when no field is current.
	 */
	private void updateCurFieldJson() {
		if(curFieldName == null)
			return;

		// to refer changed one
		if(m_f2json.containsKey(curFieldName)) {
			m_f2json.put(curFieldName, jsonPane.getText());
		} else if(!jsonPane.getText().equals("")) { //$NON-NLS-1$
			m_f2editing.put(curFieldName, jsonPane.getText());
			// (U) is changed to (E)
			for(int i = 0; i < m_lmodel.size(); i++) {
				if(m_lmodel.getElementAt(i).equals("(U)" + curFieldName)) { //$NON-NLS-1$
					m_lmodel.setElementAt("(E)" + curFieldName, i); //$NON-NLS-1$
					break;
				}
			}
		} else if(!(m_f2editing.get(curFieldName) == null)) {
			m_f2editing.remove(curFieldName);
		}
	}

	// field editing via popup is offered for Map classes only.
	private void goFieldPopUp(MouseEvent e, String label) {
		// Classes other than Map classes get no popup. Without a row label, only the add entry is
		// shown.
		JPopupMenu t_pop = new JPopupMenu();
		if(m_curOutline.getClassName().matches("^.*Map[<,>\\w]*$")) { //$NON-NLS-1$
			if(label != null) {
				t_pop.add(new JMenuItem(new JSONAction(Messages.getString("JSONEditor.56"), this, label))); //$NON-NLS-1$
				t_pop.add(new JMenuItem(new JSONAction(Messages.getString("JSONEditor.57"), this, label))); //$NON-NLS-1$
			}
			t_pop.add(new JMenuItem(new JSONAction(Messages.getString("JSONEditor.58"), this, label))); //$NON-NLS-1$
		} else {
			return;
		}
		t_pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Popup action that dispatches on its display name, comparing it with message texts, and calls
	 * edit, add or remove on the editor for the clicked label.
	 */
	@SuppressWarnings("serial")
	class JSONAction extends AbstractAction {
		String m_actname;
		JSONEditor m_master;
		String m_label;

		JSONAction(String aname, JSONEditor master, String label) {
			this.putValue(AbstractAction.NAME, aname);
			m_actname = aname;
			m_master = master;
			m_label = label;
		}

		/**
		 * Runs whichever editor method matches the action's name; a name matching none does
		 * nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			if(m_actname.equals(Messages.getString("JSONEditor.59"))) { //$NON-NLS-1$
				// edit (dialog)
				m_master.editField(m_label);
			} else if(m_actname.equals(Messages.getString("JSONEditor.60"))) { //$NON-NLS-1$
				// add (dialog)
				m_master.addField();
			} else if(m_actname.equals(Messages.getString("JSONEditor.61"))) { //$NON-NLS-1$
				// remove field
				m_master.removeField(m_label);
			}
		}
	}

	/*--------------------------------------------------------------------------------------------
	フィールドにエントリーを追加
	--------------------------------------------------------------------------------------------*/
	private void addField() {
		// A cancelled dialog returns null and adds nothing; the new label starts as (U) with no
		// JSON in the maps.
		String t_val = JOptionPane.showInputDialog(this, Messages.getString("JSONEditor.62")); //$NON-NLS-1$
		if(t_val != null) {
			m_lmodel.addElement("(U)" + t_val); //$NON-NLS-1$
		}
	}

	/*--------------------------------------------------------------------------------------------
	フィールドからエントリーを削除
	--------------------------------------------------------------------------------------------*/
	private void removeField(String label) {
		// Removes only the first label that reads exactly "(U)" plus the name, so (E) and (D)
		// fields stay listed; the maps are not touched.
		for(int i = 0; i < m_lmodel.size(); i++) {
			if(m_lmodel.getElementAt(i).equals("(U)" + label)) { //$NON-NLS-1$
				m_lmodel.removeElementAt(i);
				break;
			}
		}
	}

	/*--------------------------------------------------------------------------------------------
	フィールドの名前を編集
	--------------------------------------------------------------------------------------------*/
	private void editField(String label) {
		// Renames only the first matching (U) label; any map entries under the old name keep that
		// name.
		String t_val = JOptionPane.showInputDialog(this, Messages.getString("JSONEditor.65")); //$NON-NLS-1$
		if(t_val != null) {
			for(int i = 0; i < m_lmodel.size(); i++) {
				if(m_lmodel.getElementAt(i).equals("(U)" + label)) { //$NON-NLS-1$
					m_lmodel.setElementAt("(U)" + t_val, i); //$NON-NLS-1$
					break;
				}
			}
		}
	}

	/*--------------------------------------------------------------------------------------------
	セーブ機能
	--------------------------------------------------------------------------------------------*/
	private void saveJson(String name) {

		// reflect on edit
		updateCurFieldJson();

		// The pane is stored first, so the saved JSON includes the field being edited. If no
		// record exists for the class, subname and version, a new one is built with those keys.
		// Both branches set the content and field names from getJson and getFields. A database
		// error is shown in an alert, and the dialog stays open.
		JSONRecord t_j = Tool._db().getJSONRecord(className.getText(), name, Tool.version);
		if(t_j == null) {
			t_j = new JSONRecord(2);
			t_j.name = name;
			t_j.className = className.getText();
			t_j.version = Tool.version;
			t_j.content = getJson();
			t_j.fields = getFields();
		} else {
			t_j.content = getJson();
			t_j.fields = getFields();
		}

		if(t_j != null) {
			try {
				Tool._db().updateRecordBySQL(t_j.getUpdateSQL(), true);
			} catch(SQLException e) {
				Tool.alertMSG(null, Messages.getString("JSONEditor.9") + e.getMessage()); //$NON-NLS-1$
			}
		}
	}
}
