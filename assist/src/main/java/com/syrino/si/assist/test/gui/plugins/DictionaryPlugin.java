package com.syrino.si.assist.test.gui.plugins;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ArgumentIF;
import com.syrino.si.assist.test.AssertIF;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseIF;
import com.syrino.si.assist.test.TestCommandIF;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.ArgumentEditor;
import com.syrino.si.assist.test.gui.Plugin;
import com.syrino.si.assist.test.gui.TestCaseEditor;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Plugin for the dictionary of scenario variables: a command VCentral.prepare(HashMap) whose
 * argument is the map as JSON ("dbadd ...", "exec before", "dbset ...", "... test ...", or plain
 * name: value entries).
 */
public class DictionaryPlugin implements Plugin {

	private static final String VCENTRAL = "com.syrino.si.assist.run.VCentral"; //$NON-NLS-1$

	public DictionaryPlugin(){
	}

	@Override
	public JMenuItem getMenuItem(String cmdname){
		if("addCommand".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("DictionaryPlugin.0"), null, this); //$NON-NLS-1$
		}else if("editArg".equals(cmdname) || "addArg".equals(cmdname)){ //$NON-NLS-1$ //$NON-NLS-2$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("DictionaryPlugin.1"), null, this); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public int getPriority(TestCaseIF t_case, TestCommandIF t_cmd, String cmdname){
		if(cmdname == null){
			return 1;
		}
		if(t_cmd != null && VCENTRAL.equals(t_cmd.getClassName())){
			return 2;
		}
		return -1;
	}

	@Override
	public int initCommand(TestCommandIF t_cmd){
		t_cmd.setClassName(VCENTRAL);
		t_cmd.setMethod("prepare", true, -1); //$NON-NLS-1$
		t_cmd.setReturnType("void"); //$NON-NLS-1$
		t_cmd.setSubject("null"); //$NON-NLS-1$
		t_cmd.setArgTypes(new String[][]{{"java.util.HashMap", "$1"}}); //$NON-NLS-1$ //$NON-NLS-2$
		return 2;
	}

	@Override
	public void initArguments(ArgumentIF[] args){
		initArgument(args[1], null);
	}

	@Override
	public void initArgument(ArgumentIF arg, String classtype){
		arg.setClassName("java.util.HashMap"); //$NON-NLS-1$
		arg.setJSON("{}"); //$NON-NLS-1$
		arg.setPOJO(true);
		((ObjectRecord)arg).completed = true;
	}

	@Override
	public int varArgsPos(){
		return -1;
	}

	@Override
	public boolean hasSubject(){
		return false;
	}

	@Override
	public boolean hasAssert(){
		return false;
	}

	@Override
	public void editArgument(ArgumentIF arg, AssertIF assertion, String title){
		if("$_".equals(arg.getStack())){ //$NON-NLS-1$
			return;
		}
		String t_json = arg.getJSON();
		if(t_json == null){
			t_json = ""; //$NON-NLS-1$
		}
		String t_text = t_json;
		// Asked again until the text is a JSON object or the edit is cancelled.
		while((t_text = editText(Messages.getString("DictionaryPlugin.2"), t_text)) != null){ //$NON-NLS-1$
			if(isMap(t_text)){
				break;
			}
			Tool.alertMSG(ArgumentEditor.s_owner, Messages.getString("DictionaryPlugin.3")); //$NON-NLS-1$
		}
		if(t_text != null && !t_text.equals(t_json)){
			arg.setJSON(t_text);
			((ObjectRecord)arg).completed = true;
			((ObjectRecord)arg).changed();
		}
	}

	private static boolean isMap(String text){
		text = text.trim();
		try {
			// Fson reads malformed text as an empty map, so an empty result must come from "{}".
			Object t_obj = Fson.fromJson(text, HashMap.class);
			return text.startsWith("{") && text.endsWith("}") && t_obj instanceof Map //$NON-NLS-1$ //$NON-NLS-2$
					&& (((Map<?, ?>)t_obj).size() > 0 || text.matches("^\\{\\s*\\}$")); //$NON-NLS-1$
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A modal plain text editor over the test case editor. Returns the edited text, or null when
	 * cancelled.
	 */
	static String editText(String title, String text){
		JTextArea t_area = new JTextArea(text, 16, 60);
		t_area.setFont(new Font("MS UI Gothic", Font.PLAIN, 14)); //$NON-NLS-1$
		int t_res = JOptionPane.showConfirmDialog(ArgumentEditor.s_owner, new JScrollPane(t_area), title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(t_res != JOptionPane.OK_OPTION){
			return null;
		}
		return t_area.getText();
	}

	@Override
	public TestCommandIF extendCommand(TestCommandIF base){
		return null;
	}

	@Override
	public void initAssert(AssertIF assertion){
		((AssertRecord)assertion).enable = false;
	}

	@Override
	public void editAssert(AssertIF assertion, TestCommandIF t_cmd){
	}

	@Override
	public void editProperties(HashMap<String, String> t_props){
	}

	@Override
	public void initProperties(HashMap<String, String> t_props){
	}

	@Override
	public void destroy(){
	}
}
