package com.syrino.si.assist.test.gui.plugins;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.ArgumentIF;
import com.syrino.si.assist.test.AssertIF;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseIF;
import com.syrino.si.assist.test.TestCommandIF;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.MethodEditor;
import com.syrino.si.assist.test.gui.Plugin;
import com.syrino.si.assist.test.gui.TestCaseEditor;

import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.JMenuItem;

/**
 * Plugin for a command CodeFairy.prepare(className), which patches the methods of a class with
 * the sources stored for it (FakeMethodRecord). The patched methods are edited with MethodEditor.
 */
public class CodeFairyPlugin implements Plugin {

	private static final String CODEFAIRY = "com.syrino.si.assist.run.CodeFairy"; //$NON-NLS-1$

	/**
	 * The class chosen by the last initCommand.
	 */
	private String m_cname = null;

	public CodeFairyPlugin(){
	}

	@Override
	public JMenuItem getMenuItem(String cmdname){
		if("addCommand".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("CodeFairyPlugin.0"), null, this); //$NON-NLS-1$
		}else if("editArg".equals(cmdname) || "addArg".equals(cmdname)){ //$NON-NLS-1$ //$NON-NLS-2$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("CodeFairyPlugin.1"), null, this); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public int getPriority(TestCaseIF t_case, TestCommandIF t_cmd, String cmdname){
		if(cmdname == null){
			return 1;
		}
		if(t_cmd != null && CODEFAIRY.equals(t_cmd.getClassName())){
			return 2;
		}
		return -1;
	}

	@Override
	public int initCommand(TestCommandIF t_cmd){
		String t_cname = Tool.findClassName(null, Tool.target_dirs);
		if(t_cname == null || t_cname.length() == 0){
			return -2;
		}
		m_cname = t_cname;
		t_cmd.setClassName(CODEFAIRY);
		// Static: the command has no receiver.
		t_cmd.setMethod("prepare", true, -1); //$NON-NLS-1$
		t_cmd.setReturnType("void"); //$NON-NLS-1$
		t_cmd.setSubject("null"); //$NON-NLS-1$
		t_cmd.setArgTypes(new String[][]{{"java.lang.String", "$1"}}); //$NON-NLS-1$ //$NON-NLS-2$
		return 2;
	}

	@Override
	public void initArguments(ArgumentIF[] args){
		initArgument(args[1], null);
	}

	@Override
	public void initArgument(ArgumentIF arg, String classtype){
		arg.setClassName("java.lang.String"); //$NON-NLS-1$
		// The class name as it is, not quoted, as the creator stores it.
		arg.setJSON(m_cname);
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
		MethodEditor t_ed = new MethodEditor(MethodEditor.s_owner, arg.getJSON(), null, null, null);
		t_ed.setVisible(true);
		if(!t_ed.is_OK){
			return;
		}
		FakeMethodRecord t_rec = t_ed.getFakeMethodRecord();
		if(t_rec == null){
			return;
		}
		try {
			Tool._db().updateRecordBySQL(t_rec.getUpdateSQL(), true);
		} catch (SQLException e) {
			Tool.alertMSG(null, Messages.getString("CodeFairyPlugin.2") + e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	public TestCommandIF extendCommand(TestCommandIF base){
		return null;
	}

	@Override
	public void initAssert(AssertIF assertion){
		// New and removed: no assert row is stored.
		((AssertRecord)assertion).removed = true;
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
