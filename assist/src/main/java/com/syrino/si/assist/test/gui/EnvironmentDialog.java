/*
 * Lays out one labelled row per EnvironmentData field in a grid form, pre-filled from the given
 * data. addField puts the label in column 0 and the editor in column 1 of row m_row, then advances
 * m_row; addChooser attaches its button to the row just added, so it must follow its field
 * directly. Lists are edited one entry per line and maps as JSON text. On OK, makeEnvData checks
 * port, case size and both JSON maps before building the result, and any refusal keeps the dialog
 * open.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.Tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal dialog editing every field of EnvironmentData. After OK, is_ok is true and getEnvData
 * returns a new EnvironmentData; the one passed in is left unchanged.
 */
public class EnvironmentDialog extends JDialog {

	/**
	 * Only an accepted OK sets this true; Cancel sets it false, and closing the window by its
	 * frame leaves it as it was.
	 */
	public boolean is_ok = false;

	/**
	 * The data the form was filled from; after construction only its prevPath is read again, when
	 * the result is built.
	 */
	private EnvironmentData m_env;
	/**
	 * Stays null unless OK was accepted, so getEnvData returns null after Cancel.
	 */
	private EnvironmentData m_result = null;

	private JTextField textVendor;
	private JTextField textServer;
	private JTextField textPort;
	private JTextField textDBName;
	private JTextField textEncode;
	private JTextField textUID;
	private JPasswordField textPwd;
	private JTextField textFakeDir;
	private JTextField textLogDir;
	private JTextArea textRootDirs;
	private JTextArea textPlugins;
	private JTextArea textPluginProps;
	private JTextArea textAlias;
	private JTextField textCaseSize;
	private JTextField textVersion;
	private JTextField textGroup;
	private JCheckBox chkProcess;
	private JCheckBox chkDebug;
	private JCheckBox chkRemote;
	private JCheckBox chkHidden;

	private JPanel m_form;
	/**
	 * Next free grid row; addField advances it and addChooser reads m_row - 1.
	 */
	private int m_row = 0;

	public EnvironmentDialog(JFrame owner, EnvironmentData env){
		super(owner, true);
		// A null argument makes the form start from the defaults of a new EnvironmentData.
		if(env == null){
			env = new EnvironmentData();
		}
		m_env = env;
		setTitle(Messages.getString("EnvironmentDialog.0")); //$NON-NLS-1$
		if(owner != null){
			setBounds(owner.getX() + 50, owner.getY() + 50, 700, 720);
		}else{
			setBounds(100, 40, 700, 720);
		}
		getContentPane().setLayout(new BorderLayout());

		m_form = new JPanel(new GridBagLayout());
		getContentPane().add(new JScrollPane(m_form), BorderLayout.CENTER);

		// The call order here sets the row order, and each addChooser call must follow its own
		// field because it places its button on the last row added.
		textVendor = addField("EnvironmentDialog.1", new JTextField(env.vendor)); //$NON-NLS-1$
		textServer = addField("EnvironmentDialog.2", new JTextField(env.serverName)); //$NON-NLS-1$
		textPort = addField("EnvironmentDialog.3", new JTextField(env.port)); //$NON-NLS-1$
		textDBName = addField("EnvironmentDialog.4", new JTextField(env.dbName)); //$NON-NLS-1$
		textEncode = addField("EnvironmentDialog.5", new JTextField(env.encode)); //$NON-NLS-1$
		textUID = addField("EnvironmentDialog.6", new JTextField(env.uID)); //$NON-NLS-1$
		textPwd = addField("EnvironmentDialog.7", new JPasswordField(env.pwd)); //$NON-NLS-1$
		chkRemote = addField("EnvironmentDialog.8", new JCheckBox("", env.remote_db)); //$NON-NLS-1$ //$NON-NLS-2$
		textVersion = addField("EnvironmentDialog.9", new JTextField(env.version)); //$NON-NLS-1$
		textGroup = addField("EnvironmentDialog.10", new JTextField(env.groupCode)); //$NON-NLS-1$
		// caseSize is an int shown as decimal text and parsed back in makeEnvData.
		textCaseSize = addField("EnvironmentDialog.11", new JTextField(Integer.toString(env.caseSize))); //$NON-NLS-1$
		textFakeDir = addField("EnvironmentDialog.12", new JTextField(env.fakedir)); //$NON-NLS-1$
		addChooser(textFakeDir, false);
		textLogDir = addField("EnvironmentDialog.13", new JTextField(env.logdir)); //$NON-NLS-1$
		addChooser(textLogDir, false);
		// Lists are shown one entry per line by join and read back by lines, which trims each line
		// and drops blank ones.
		textRootDirs = addArea("EnvironmentDialog.14", join(env.rootDirs), 4); //$NON-NLS-1$
		addChooser(textRootDirs, true);
		textPlugins = addArea("EnvironmentDialog.15", join(env.plugins), 3); //$NON-NLS-1$
		// Maps are shown as JSON; a null map gives empty text, which parseMap reads back as null.
		textPluginProps = addArea("EnvironmentDialog.16", toJSON(env.plugins_properties), 3); //$NON-NLS-1$
		textAlias = addArea("EnvironmentDialog.17", toJSON(env.aliasNames), 3); //$NON-NLS-1$
		chkProcess = addField("EnvironmentDialog.18", new JCheckBox("", env.process_mode)); //$NON-NLS-1$ //$NON-NLS-2$
		// debug_mode may be null and then shows unchecked; the result always stores true or false.
		chkDebug = addField("EnvironmentDialog.19", new JCheckBox("", env.debug_mode != null && env.debug_mode)); //$NON-NLS-1$ //$NON-NLS-2$
		chkHidden = addField("EnvironmentDialog.20", new JCheckBox("", env.hiddenMode)); //$NON-NLS-1$ //$NON-NLS-2$

		JPanel t_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnOK = new JButton(Messages.getString("EnvironmentDialog.21")); //$NON-NLS-1$
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				EnvironmentData t_env = makeEnvData();
				// A refused value has been reported; the dialog stays open.
				if(t_env != null){
					m_result = t_env;
					is_ok = true;
					setVisible(false);
				}
			}
		});
		t_buttons.add(btnOK);
		JButton btnCancel = new JButton(Messages.getString("EnvironmentDialog.22")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				is_ok = false;
				setVisible(false);
			}
		});
		t_buttons.add(btnCancel);
		getContentPane().add(t_buttons, BorderLayout.SOUTH);
	}

	public EnvironmentData getEnvData(){
		return m_result;
	}

	/**
	 * Returns the component with its own type so the caller keeps a typed reference. The label is
	 * anchored top-left so it lines up with the top of tall areas, and the editor column takes all
	 * spare width.
	 */
	private <T extends JComponent> T addField(String key, T comp){
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = m_row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(3, 6, 3, 6);
		m_form.add(new JLabel(Messages.getString(key)), c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = m_row;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 0, 3, 6);
		m_form.add(comp, c);
		m_row++;
		return comp;
	}

	/**
	 * The area is wrapped in a scroll pane for the form, but the area itself is returned so its
	 * text can be read later; rows sets its visible height.
	 */
	private JTextArea addArea(String key, String text, int rows){
		JTextArea t_area = new JTextArea(text, rows, 25);
		JScrollPane t_scroll = new JScrollPane(t_area);
		addField(key, t_scroll);
		return t_area;
	}

	/**
	 * A "..." button beside the last field opens a folder chooser (jars too, when multi). A single
	 * field takes the chosen path; the area gets it as a new line.
	 */
	private void addChooser(final JComponent target, final boolean multi){
		JButton btnChoose = new JButton(Messages.getString("EnvironmentDialog.23")); //$NON-NLS-1$
		btnChoose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				JFileChooser t_ch = new JFileChooser(Tool.getPrevPath());
				t_ch.setFileSelectionMode(multi ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
				if(t_ch.showOpenDialog(EnvironmentDialog.this) == JFileChooser.APPROVE_OPTION){
					File t_f = t_ch.getSelectedFile();
					String t_path = t_f.getAbsolutePath();
					if(multi){
						JTextArea t_area = (JTextArea)target;
						String t_text = t_area.getText();
						// A newline is added only between existing text and the new path: "a" plus
						// "/b" gives "a\n/b", while an empty area gives just "/b".
						if(t_text.length() > 0 && !t_text.endsWith("\n")){ //$NON-NLS-1$
							t_text += "\n"; //$NON-NLS-1$
						}
						t_area.setText(t_text + t_path);
					}else{
						((JTextField)target).setText(t_path);
					}
				}
			}
		});
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 2;
		// The row of the field added just before this call.
		c.gridy = m_row - 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(3, 0, 3, 6);
		m_form.add(btnChoose, c);
	}

	/**
	 * A null list gives empty text; ["a","b"] gives "a\nb".
	 */
	private static String join(ArrayList<String> list){
		String t_str = ""; //$NON-NLS-1$
		if(list != null){
			for(int i=0;i<list.size();i++){
				if(i > 0){
					t_str += "\n"; //$NON-NLS-1$
				}
				t_str += list.get(i);
			}
		}
		return t_str;
	}

	/**
	 * " a \n\n b" gives ["a","b"]; empty text gives an empty list, never null.
	 */
	private static ArrayList<String> lines(String text){
		ArrayList<String> t_list = new ArrayList<String>();
		String[] t_lines = text.split("\n"); //$NON-NLS-1$
		for(int i=0;i<t_lines.length;i++){
			String t_line = t_lines[i].trim();
			if(t_line.length() > 0){
				t_list.add(t_line);
			}
		}
		return t_list;
	}

	/**
	 * Both a null map and a null conversion result give empty text.
	 */
	private static String toJSON(Object map){
		if(map == null){
			return ""; //$NON-NLS-1$
		}
		String t_str = Tool.getJSONfromObject(map);
		return t_str == null ? "" : t_str; //$NON-NLS-1$
	}

	/**
	 * Parses a JSON object; empty text gives null. Returns false (after an alert) when the text is
	 * not a JSON object.
	 */
	private boolean parseMap(String text, String key, Object[] out){
		// Cleared first so that empty text and a refusal both leave null in the one-slot holder,
		// which carries the map back beside the boolean.
		out[0] = null;
		text = text.trim();
		if(text.length() == 0){
			return true;
		}
		try {
			// Fson reads malformed text as an empty map, so an empty result must come from "{}".
			Object t_obj = Fson.fromJson(text, HashMap.class);
			// "{}" yields an empty map and is accepted; "{x" fails the brace check and "[1]" is
			// not a Map, so both are refused.
			if(text.startsWith("{") && text.endsWith("}") && t_obj instanceof Map //$NON-NLS-1$ //$NON-NLS-2$
					&& (((Map<?, ?>)t_obj).size() > 0 || text.matches("^\\{\\s*\\}$"))){ //$NON-NLS-1$
				out[0] = t_obj;
				return true;
			}
		} catch (Exception e) {
			// reported below
		}
		Tool.alertMSG(this, Messages.getString(key) + Messages.getString("EnvironmentDialog.25")); //$NON-NLS-1$
		return false;
	}

	/**
	 * Builds the new EnvironmentData from the fields, or returns null after an alert when a value
	 * is refused.
	 */
	@SuppressWarnings("unchecked")
	private EnvironmentData makeEnvData(){
		// Only digits are accepted, so "" and "80a" are refused.
		String t_port = textPort.getText().trim();
		if(!t_port.matches("^[0-9]+$")){ //$NON-NLS-1$
			Tool.alertMSG(this, Messages.getString("EnvironmentDialog.3") + Messages.getString("EnvironmentDialog.24")); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		String t_size = textCaseSize.getText().trim();
		// Unparsable text is mapped to -1 so it meets the same alert as a negative number: "12"
		// gives 12, "x" and "-3" are refused, and 0 is accepted.
		int n_size = 0;
		try {
			n_size = Integer.parseInt(t_size);
		} catch (NumberFormatException e) {
			n_size = -1;
		}
		if(n_size < 0){
			Tool.alertMSG(this, Messages.getString("EnvironmentDialog.11") + Messages.getString("EnvironmentDialog.24")); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		// The checks run in order port, case size, plugin properties, aliases, and the first
		// refusal alerts and stops.
		Object[] t_props = new Object[1];
		if(!parseMap(textPluginProps.getText(), "EnvironmentDialog.16", t_props)){ //$NON-NLS-1$
			return null;
		}
		Object[] t_alias = new Object[1];
		if(!parseMap(textAlias.getText(), "EnvironmentDialog.17", t_alias)){ //$NON-NLS-1$
			return null;
		}
		// The values of plugins_properties must be maps as well.
		HashMap<String, HashMap<String, String>> n_props = null;
		if(t_props[0] != null){
			n_props = new HashMap<String, HashMap<String, String>>();
			// Each inner key and value becomes its String.valueOf text, while a null value stays
			// null.
			for(Map.Entry<Object, Object> entry : ((Map<Object, Object>)t_props[0]).entrySet()){
				if(!(entry.getValue() instanceof Map)){
					Tool.alertMSG(this, Messages.getString("EnvironmentDialog.16") + Messages.getString("EnvironmentDialog.25")); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
				HashMap<String, String> t_map = new HashMap<String, String>();
				for(Map.Entry<Object, Object> e2 : ((Map<Object, Object>)entry.getValue()).entrySet()){
					t_map.put(String.valueOf(e2.getKey()), e2.getValue() == null ? null : String.valueOf(e2.getValue()));
				}
				n_props.put(String.valueOf(entry.getKey()), t_map);
			}
		}
		HashMap<String, String> n_alias = null;
		if(t_alias[0] != null){
			n_alias = new HashMap<String, String>();
			// Alias values are turned into text the same way, keeping null values as null.
			for(Map.Entry<Object, Object> entry : ((Map<Object, Object>)t_alias[0]).entrySet()){
				n_alias.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
			}
		}

		EnvironmentData t_env = new EnvironmentData();
		t_env.vendor = textVendor.getText().trim();
		t_env.serverName = textServer.getText().trim();
		t_env.port = t_port;
		t_env.dbName = textDBName.getText().trim();
		t_env.encode = textEncode.getText().trim();
		t_env.uID = textUID.getText().trim();
		// Unlike the text fields, the password is taken untrimmed.
		t_env.pwd = new String(textPwd.getPassword());
		t_env.remote_db = chkRemote.isSelected();
		t_env.version = textVersion.getText().trim();
		t_env.groupCode = textGroup.getText().trim();
		t_env.caseSize = n_size;
		// A blank directory field is stored as null rather than as empty text.
		t_env.fakedir = emptyToNull(textFakeDir.getText());
		t_env.logdir = emptyToNull(textLogDir.getText());
		t_env.rootDirs = lines(textRootDirs.getText());
		t_env.plugins = lines(textPlugins.getText());
		t_env.plugins_properties = n_props;
		t_env.aliasNames = n_alias;
		t_env.process_mode = chkProcess.isSelected();
		t_env.debug_mode = chkDebug.isSelected();
		t_env.hiddenMode = chkHidden.isSelected();
		// Tool.saveEnvironment fills it in again.
		t_env.prevPath = m_env.prevPath;
		return t_env;
	}

	/**
	 * "  " gives null and " /x " gives "/x".
	 */
	private static String emptyToNull(String text){
		text = text.trim();
		return text.length() == 0 ? null : text;
	}
}
