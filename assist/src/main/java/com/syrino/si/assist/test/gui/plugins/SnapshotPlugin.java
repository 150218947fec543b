package com.syrino.si.assist.test.gui.plugins;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.SnapshotCommandRecord;
import com.syrino.si.assist.test.ArgumentIF;
import com.syrino.si.assist.test.AssertIF;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseIF;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandIF;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.Plugin;
import com.syrino.si.assist.test.gui.TestCaseEditor;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;

/**
 * Plugin for replay commands "$replay(<snapshot id>)": the case runs up to its snapshot command,
 * then that command runs again on the snapshot's objects, changed by this command's JSON (empty
 * JSON keeps an object as it is). At run time extendCommand turns such a command into a
 * SnapshotCommandRecord.
 */
public class SnapshotPlugin implements Plugin {

	private static final String SNAPSHOT = "com.syrino.si.assist.run.SnapshotCommandRecord"; //$NON-NLS-1$

	/**
	 * Snapshot of the case given to the last getPriority: its id (0 = none) and, when the case
	 * carries them, its arguments.
	 */
	private int m_snapId = 0;
	private ObjectRecord[] m_snapArgs = null;
	/**
	 * Slot types of the last initCommand: [0] the class of $0, [k] argument k.
	 */
	private String[] m_types = new String[0];

	public SnapshotPlugin(){
	}

	@Override
	public JMenuItem getMenuItem(String cmdname){
		if("addCommand".equals(cmdname)){ //$NON-NLS-1$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("SnapshotPlugin.0"), null, this); //$NON-NLS-1$
		}else if("editArg".equals(cmdname) || "addArg".equals(cmdname)){ //$NON-NLS-1$ //$NON-NLS-2$
			return TestCaseEditor.getMenuItem(cmdname, Messages.getString("SnapshotPlugin.1"), null, this); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public int getPriority(TestCaseIF t_case, TestCommandIF t_cmd, String cmdname){
		if(cmdname == null){
			return findSnapshot(t_case) ? 1 : -1;
		}
		if(t_cmd != null && SNAPSHOT.equals(t_cmd.getClassName())){
			return 2;
		}
		return -1;
	}

	/**
	 * The case's own snapshot (set on the case only by the case popup), else the snapshot of the
	 * included case.
	 */
	private boolean findSnapshot(TestCaseIF t_case){
		m_snapId = 0;
		m_snapArgs = null;
		if(t_case == null){
			return false;
		}
		TestCaseRecord t_rec = (TestCaseRecord)t_case;
		if(t_rec.snapshot > 0){
			m_snapId = t_rec.snapshot;
			m_snapArgs = t_rec.snapshot_Args;
			return true;
		}
		String t_inc = t_case.getIncludeCase();
		if(t_inc != null && t_inc.length() > 0 && !"NONE".equals(t_inc) && Tool._db() != null){ //$NON-NLS-1$
			ArrayList<TestCommandRecord> t_list = Tool._db().getSnapshotCmds(t_inc, null, null, Tool.version);
			if(t_list != null && t_list.size() > 0){
				m_snapId = t_list.get(0).getId();
				return true;
			}
		}
		return false;
	}

	@Override
	public int initCommand(TestCommandIF t_cmd){
		if(m_snapId <= 0){
			return -1;
		}
		String[][] t_args = null;
		String t_cname = null;
		TestCommandRecord t_snap = Tool._db().getTestCmd(Integer.toString(m_snapId));
		if(t_snap != null && t_snap.className != null){
			t_cname = t_snap.getClassName();
			t_args = t_snap.getArgTypes();
		}else if(m_snapArgs != null){
			// The snapshot command is not saved yet: its arguments come with the case.
			t_args = new String[m_snapArgs.length][];
			for(int i=0;i<m_snapArgs.length;i++){
				t_args[i] = new String[]{m_snapArgs[i].className, "$" + Integer.toString(i + 1)}; //$NON-NLS-1$
			}
		}else{
			return -1;
		}
		if(t_args == null){
			t_args = new String[0][];
		}
		m_types = new String[t_args.length + 1];
		m_types[0] = t_cname == null ? "java.lang.Object" : t_cname; //$NON-NLS-1$
		for(int i=0;i<t_args.length;i++){
			m_types[i + 1] = t_args[i][0];
		}
		t_cmd.setClassName(SNAPSHOT);
		t_cmd.setMethod("$replay(" + Integer.toString(m_snapId) + ")", false, -1); //$NON-NLS-1$ //$NON-NLS-2$
		t_cmd.setReturnType("void"); //$NON-NLS-1$
		t_cmd.setSubject("$0"); //$NON-NLS-1$
		t_cmd.setArgTypes(t_args);
		return t_args.length + 1;
	}

	@Override
	public void initArguments(ArgumentIF[] args){
		for(int k=0;k<args.length;k++){
			if(args[k] == null){
				continue;
			}
			args[k].setClassName(m_types[k]);
			boolean t_pojo = true;
			if(k > 0 && m_snapArgs != null && k <= m_snapArgs.length && m_snapArgs[k - 1] != null){
				t_pojo = m_snapArgs[k - 1].isPOJO;
			}
			args[k].setPOJO(t_pojo);
			// Empty JSON: the snapshot's object is taken unchanged.
			args[k].setJSON(""); //$NON-NLS-1$
			((ObjectRecord)args[k]).completed = true;
		}
	}

	@Override
	public void initArgument(ArgumentIF arg, String classtype){
		arg.setClassName(classtype == null ? "java.lang.Object" : classtype); //$NON-NLS-1$
		arg.setPOJO(true);
		arg.setJSON(""); //$NON-NLS-1$
		((ObjectRecord)arg).completed = true;
	}

	@Override
	public int varArgsPos(){
		return -1;
	}

	@Override
	public boolean hasSubject(){
		return true;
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
		// JSON overrides of the snapshot object and "//?" lines, so no check as a whole object.
		String t_json = arg.getJSON();
		if(t_json == null){
			t_json = ""; //$NON-NLS-1$
		}
		String t_text = DictionaryPlugin.editText(Messages.getString("SnapshotPlugin.2") + arg.getId(), t_json); //$NON-NLS-1$
		if(t_text != null && !t_text.equals(t_json)){
			arg.setJSON(t_text);
			((ObjectRecord)arg).completed = true;
			((ObjectRecord)arg).changed();
		}
	}

	/**
	 * An enabled replay command becomes a SnapshotCommandRecord, when a snapshot is set for the
	 * running case.
	 */
	@Override
	public TestCommandIF extendCommand(TestCommandIF base){
		if(SNAPSHOT.equals(base.getClassName()) && !"0".equals(SnapshotCommandRecord.snapshotID()) //$NON-NLS-1$
				&& ((TestCommandRecord)base).enable){
			SnapshotCommandRecord t_rec = new SnapshotCommandRecord();
			t_rec._cpAttribute(base);
			return t_rec;
		}
		return null;
	}

	@Override
	public void initAssert(AssertIF assertion){
		// Nothing is stored; at run time the assert checks the "_ASSERTABLES" entries.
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
