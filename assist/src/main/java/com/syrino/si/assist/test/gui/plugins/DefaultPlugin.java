package com.syrino.si.assist.test.gui.plugins;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ArgumentIF;
import com.syrino.si.assist.test.AssertIF;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ClassOutLine;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseIF;
import com.syrino.si.assist.test.TestCommandIF;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.ArgumentEditor;
import com.syrino.si.assist.test.gui.AssertEditor;
import com.syrino.si.assist.test.gui.ClassReadDialog;
import com.syrino.si.assist.test.gui.Plugin;
import com.syrino.si.assist.test.gui.TestCaseEditor;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Plugin for a plain Java method or constructor call: the method is picked with
 * ClassReadDialog, the arguments are edited with ArgumentEditor, the assert with AssertEditor.
 */
public class DefaultPlugin implements Plugin {

	/**
	 * The command given by the last getPriority; its varargs type is offered by "addArg".
	 */
	private TestCommandIF m_cmd = null;
	/**
	 * A ClassReadDialog the caller has already shown; initCommand then takes its choice.
	 */
	private ClassReadDialog m_dialog = null;
	private String m_className;
	/**
	 * Declared types of the last command analysed: [0] the return type, [k] argument k.
	 */
	private ArrayList<String> m_types = new ArrayList<String>();
	private boolean m_static = false;
	private boolean m_constructor = false;
	private int m_vpos = -1;

	public DefaultPlugin(){
	}

	/**
	 * @param dlg a ClassReadDialog already shown by the caller, used by the next initCommand
	 */
	public DefaultPlugin(ClassReadDialog dlg){
		m_dialog = dlg;
	}

	@Override
	public JMenuItem getMenuItem(String cmdname){
		if("addCommand".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("DefaultPlugin.0"), null, this); //$NON-NLS-1$
		}else if("editArg".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("DefaultPlugin.1"), null, this); //$NON-NLS-1$
		}else if("addArg".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("DefaultPlugin.2"), varArgType(m_cmd), this); //$NON-NLS-1$
		}else if("editAssert".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("DefaultPlugin.3"), null, this); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Element type of the varargs parameter of cmd, or null.
	 */
	private static String varArgType(TestCommandIF cmd){
		if(cmd == null || cmd.varArgsPos() < 0){
			return null;
		}
		String[][] t_types = cmd.getArgTypes();
		if(t_types == null || t_types.length <= cmd.varArgsPos()){
			return null;
		}
		return t_types[cmd.varArgsPos()][0];
	}

	@Override
	public int getPriority(TestCaseIF t_case, TestCommandIF t_cmd, String cmdname){
		m_cmd = t_cmd;
		return 1;
	}

	@Override
	public int initCommand(TestCommandIF t_cmd){
		ClassReadDialog t_dial = m_dialog;
		m_dialog = null;
		if(t_dial == null){
			t_dial = new ClassReadDialog(ClassReadDialog.s_owner, Tool.target_dirs, (TestCommandRecord)t_cmd);
			t_dial.setVisible(true);
		}
		if(t_dial.className == null || t_dial.methodName == null){
			return -2;
		}
		// Forms: "foo", "static foo", "final/static foo", "foo 1" (varargs index 1), and for a
		// constructor "<className>" or "<className> 0".
		String[] t_tokens = t_dial.methodName.trim().split("\\s+"); //$NON-NLS-1$
		int n = t_tokens.length;
		m_vpos = -1;
		if(n > 1 && t_tokens[n - 1].matches("^[0-9]+$")){ //$NON-NLS-1$
			m_vpos = Integer.valueOf(t_tokens[n - 1]);
			n--;
		}
		String t_name = t_tokens[n - 1];
		m_static = n > 1 && t_tokens[0].contains("static"); //$NON-NLS-1$
		m_className = t_dial.className;
		m_constructor = t_name.equals(m_className);

		// Lines "$_=T", "$0=C" and "$k=T"; the varargs slot already holds the element type.
		HashMap<String, String> t_map = new HashMap<String, String>();
		if(t_dial.objs != null){
			for(int i=0;i<t_dial.objs.length;i++){
				int k = t_dial.objs[i].indexOf('=');
				if(k > 0){
					t_map.put(t_dial.objs[i].substring(0, k).trim(), t_dial.objs[i].substring(k + 1).trim());
				}
			}
		}
		m_types = new ArrayList<String>();
		m_types.add(m_constructor ? m_className : t_map.get("$_")); //$NON-NLS-1$
		String[][] t_args = new String[0][];
		ArrayList<String[]> t_list = new ArrayList<String[]>();
		String t_type;
		for(int j=1;(t_type = t_map.get("$" + Integer.toString(j))) != null;j++){ //$NON-NLS-1$
			m_types.add(t_type);
			t_list.add(new String[]{t_type, "$" + Integer.toString(j)}); //$NON-NLS-1$
		}
		t_args = t_list.toArray(t_args);

		t_cmd.setClassName(m_className);
		t_cmd.setMethod(t_name, m_static, m_vpos);
		t_cmd.setReturnType(m_types.get(0) == null ? "void" : m_types.get(0)); //$NON-NLS-1$
		t_cmd.setArgTypes(t_args);
		t_cmd.setSubject(m_static ? "null" : "$0"); //$NON-NLS-1$ //$NON-NLS-2$
		m_cmd = t_cmd;
		return t_args.length + 1;
	}

	@Override
	public void initArguments(ArgumentIF[] args){
		if(args[0] != null){
			args[0].setClassName(m_className);
			args[0].setPOJO(true);
			// A constructor call has no receiver to fill in.
			if(m_constructor){
				((ObjectRecord)args[0]).completed = true;
			}
		}
		for(int k=1;k<args.length;k++){
			String t_type = m_types.get(k);
			args[k].setClassName(t_type);
			ClassOutLine t_out = Tool.getClassOutLine(t_type);
			args[k].setPOJO(t_out == null || !t_out.isInterface());
		}
	}

	@Override
	public void initArgument(ArgumentIF arg, String classtype){
		if(classtype == null){
			classtype = varArgType(m_cmd);
		}
		arg.setClassName(classtype);
		arg.setPOJO(true);
		arg.setJSON(""); //$NON-NLS-1$
	}

	@Override
	public int varArgsPos(){
		return m_vpos;
	}

	@Override
	public boolean hasSubject(){
		return !m_static;
	}

	@Override
	public boolean hasAssert(){
		return true;
	}

	@Override
	public void editArgument(ArgumentIF arg, AssertIF assertion, String title){
		if("$_".equals(arg.getStack())){ //$NON-NLS-1$
			// The return value is not stored; only its concrete class can be changed.
			String t_name = JOptionPane.showInputDialog(ArgumentEditor.s_owner, Messages.getString("DefaultPlugin.4"), arg.getClassName()); //$NON-NLS-1$
			if(t_name != null && t_name.trim().length() > 0 && !t_name.trim().equals(arg.getClassName())
					&& Tool.getClassOutLine(t_name.trim()) != null){
				arg.setClassName(t_name.trim());
				((ObjectRecord)arg).changed();
			}
			return;
		}
		// The slot part of the id, "12$2" gives "$2".
		String t_stack0 = arg.getId().replaceFirst("^[0-9]*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		new ArgumentEditor(ArgumentEditor.s_owner, (ObjectRecord)arg, t_stack0).setVisible(true);
	}

	@Override
	public TestCommandIF extendCommand(TestCommandIF base){
		return null;
	}

	@Override
	public void initAssert(AssertIF assertion){
		AssertRecord t_ast = (AssertRecord)assertion;
		t_ast.criteriaType = "Exception"; //$NON-NLS-1$
		t_ast.targetObj = ""; //$NON-NLS-1$
		t_ast.criteriaRex = "$null"; //$NON-NLS-1$
	}

	@Override
	public void editAssert(AssertIF assertion, TestCommandIF t_cmd){
		new AssertEditor(ArgumentEditor.s_owner, (AssertRecord)assertion, (TestCommandRecord)t_cmd).setVisible(true);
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
