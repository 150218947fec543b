/*
 * Edits one test case in a modal Swing dialog. It loads the case's test commands through
 * Tool._db(), shows them as a JTree, and lets the user change commands, argument objects and
 * asserts in memory through popup menus, built-in actions and the Plugins in Tool.plugins, where
 * the plugin with the highest getPriority wins. Edits live in four collections: m_cmds keyed by
 * test ID, obj_table keyed by test ID plus slot such as "12$1", m_assert keyed by test ID, and
 * m_removings for deleted records. Node labels are rewritten to mirror these records. Save sets
 * the OK flag and hides the dialog; Close empties the collections and hides it; isOK() and
 * copyData() then report the result.
 */
package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.Record;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.plugins.DefaultPlugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Test case 編集ダイアログ。
 * <p>　test command, 引数, assert を Tree で表示し、{@link Plugin} を通じて編集する。
 */

public class TestCaseEditor extends JDialog {

	/**
	 * In-memory command records keyed by test ID. Every node under a test carries that test's ID
	 * in getID(), so any node handler can find its command here. makeTreeNodes, addCommandByPlugin
	 * and copyPasteCmd fill it; removeTest moves entries to m_removings.
	 */
	protected HashMap<Integer, TestCommandRecord> m_cmds;

	/**
	 * Key: testID + $n
	 * <br>例: 1$1
	 */
	protected HashMap<String, ObjectRecord> obj_table;

	/**
	 * Asserts keyed by test ID, filled lazily: handlers fall back to Tool._db().getAssert and put
	 * the result here on first edit, so a missing key means the stored assert has not been
	 * touched.
	 */
	protected HashMap<Integer, AssertRecord> m_assert;
	/**
	 * Records flagged removed and changed: commands, object records and asserts of deleted tests.
	 * They stay here after leaving the maps so their deletion remains reachable once the dialog is
	 * hidden.
	 */
	protected ArrayList<Record> m_removings;
	private String m_desc;
	/**
	 * m_begin..m_end is the case's test ID range. m_nextid is the ID the next added command gets,
	 * computed by setNextID. Adding is allowed only while m_end > m_nextid.
	 */
	private int m_begin,m_end,m_nextid = 0;
	protected String m_include;
	private boolean m_loggable;
	/**
	 * Root node, labelled "TestCase=name :begin-end include X, loggable B"; its case name, updated
	 * by renTestCase, is what copyData reports as the case name.
	 */
	private TestCmdNode m_root;
	
	/**
	 * Becomes true only in the Save handler; Close and the window close box leave it false.
	 */
	private boolean m_isOK = false; // default:false cancel or close mode
	
	/**
	 * When true, disabled commands are skipped on load, a command is taken out of the tree as soon
	 * as it is disabled, and renumberTest refuses to run.
	 */
	private boolean hiddenMode;
	private DefaultTreeModel m_model;
	private JTree tree;

	/**
	 * Node of the command chosen as snapshot, or null. Its label carries s_snap_sign, and copyData
	 * writes its ID, or 0 when null, to the record's snapshot field.
	 */
	protected TestCmdNode m_snapshot = null;
	/**
	 * Marker appended to the snapshot node's label; it is removed with Pattern.quote so its
	 * characters are matched literally, not as a regex.
	 */
	private static String s_snap_sign = "【◎P】";
	
	/**
	 * Static, so shared by every instance. True when Tool.group_code is set and differs from the
	 * case's group code; it then blocks the right-click menus and disables Save, though
	 * double-click editing still runs. Close resets it to false.
	 */
	public static boolean unableMode = false;

	/**
	 * Constructor
	 * @param owner 親frame
	 * @param tcase TCとDB情報
	 * @param hMode trueで無効なtestを表示しない
	 */

	public TestCaseEditor(JFrame owner,TestCaseRecord tcase,boolean hMode){
		
		// The second argument makes the dialog modal, so setVisible(true) blocks the caller until
		// Save or Close hides it.
		super(owner,true);
		
		// Only the window's close box runs this; Save and Close just hide the dialog, so the
		// static owner references set below stay in place after them.
		addWindowListener(new WindowAdapter() { // owner解除
			public void windowClosing(WindowEvent e) {
				ClassReadDialog.s_owner = null;
				ArgumentEditor.s_owner = null;
				JSONEditor.s_owner = null;
				MethodEditor.s_owner = null;
			}
		});

		// A null group code is treated as empty so the equals and length calls below need no null
		// checks.
		String t_target = tcase.groupCode;
		if(t_target == null){
			t_target = "";
		}

		// Example: Tool.group_code "3" with a case group code "3" leaves editing open; a case
		// group code of null becomes "" and differs, so unableMode turns true.
		String t_group = Tool.group_code;
		if(t_group != null && t_group.length() > 0){
			// enabledTestcase: t_group.equals(t_target)
			unableMode = ! t_group.equals(t_target);
		}
		else{
			unableMode = false; // 自由編集
		}
		
		// The sub-editors read these static owner fields, so each of them points at this dialog
		// while it is in use.
		ClassReadDialog.s_owner = this;
		ArgumentEditor.s_owner = this;
		JSONEditor.s_owner = this;
		MethodEditor.s_owner = this;
		
		setResizable(false);
		
		if(t_target.length() > 0){
			t_target = "    edited by GroupCode=" + t_target;
		}
		else{
			t_target = "    edited by GroupCode=NULL";
		}
		setTitle(Messages.getString("TestCaseEditor.0")+t_target); //$NON-NLS-1$
		m_cmds = new HashMap<>();
		obj_table = new HashMap<>();
		m_assert = new HashMap<>();
		m_removings = new ArrayList<>();
		hiddenMode = hMode;

		m_desc 		= tcase.description;
		m_begin 	= tcase.begin;
		m_end 		= tcase.end;
		m_loggable	= tcase.loggable;
		m_include 	= tcase.include;
		
		// With a null layout every component is placed by its own setBounds; the dialog opens 100
		// pixels right of and below its owner at 800x500.
		getContentPane().setLayout(null);
		setBounds(owner.getX()+100, owner.getY()+100, 800, 500);
		
		// Must run before the model is built: it also fills m_cmds, obj_table and m_snapshot,
		// which the mouse handlers and setNextID below read.
		m_root = makeTreeNodes(tcase);
		m_model = new DefaultTreeModel(m_root);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(0, 0, 784, 415);
		getContentPane().add(scrollPane);
		tree = new JTree(m_model);
		scrollPane.setViewportView(tree);

		// ツリーに対してマウスリスナ
		tree.addMouseListener(new MouseAdapter(){
			
			// Right clicks are routed by label pattern: the root is "TestCase=", test nodes are
			// "TestID=" with an optional "//" prefix when disabled, slots start with "$", and
			// asserts are "Assert=" or exactly "null". Other labels, such as the "Class # method"
			// node or "skip", open no menu.
			public void mouseClicked(MouseEvent e){
				
				if(SwingUtilities.isRightMouseButton(e) && ! unableMode){
					
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());

					if (path != null) { // 選択ノードを右クリックした時
						
						TestCmdNode targetNode = (TestCmdNode)path.getLastPathComponent();

						if(targetNode.getNodeName().matches("^TestCase=.*$")){ //$NON-NLS-1$
							
							goTestCasePopUp(targetNode,e);
						}
						else if(targetNode.getNodeName().matches("^/*TestID=.*$")){ //$NON-NLS-1$
							
							goTestIDPopUp(targetNode,e);
						}
						else if(targetNode.getNodeName().startsWith("$")){ //$NON-NLS-1$
							
							goObjectPopUp(targetNode,e);
						}
						else if(targetNode.getNodeName().matches("^null$|^Assert=.*$")){ //$NON-NLS-1$
							
							goAssertPopUp(targetNode,e);
						}
					}
					else{ // 空白領域

						// A right click on empty tree space acts as a right click on the root
						// node.
						goTestCasePopUp(m_root,e);
					}
				}
				else if(e.getClickCount() == 2){

					// Double clicks are not checked against unableMode, so editing through a
					// plugin stays possible when the group code differs.
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					if (path != null) { // 選択ノードをダブルクリックした時
								
						TestCmdNode targetNode = (TestCmdNode)path.getLastPathComponent();
						// Every node carries its command's ID, so this finds the command for
						// whichever node was double-clicked beneath a test.
						TestCommandRecord t_c = m_cmds.get(targetNode.getID());
						TestCaseRecord t_case = new TestCaseRecord(0);
						t_case.name = targetNode.getCaseName();
						t_case.include = m_include;
							
						// Only numbered slots "$0", "$1"... match here; the "$_" return node does
						// not. The replaceFirst cuts a label such as "$2=java.lang.String
						// $2(done)" down to "$2".
						if(targetNode.getNodeName().matches("^\\$[0-9]+.*$")){ //$NON-NLS-1$

							String n_name = targetNode.getNodeName().replaceFirst("^(\\$[0-9_]+)=.*$","$1"); //$NON-NLS-1$ //$NON-NLS-2$
							
							Plugin t_p = null;
							int m = 0;
							// Picks the plugin with the strictly highest priority above 0; on a
							// tie the earlier plugin in Tool.plugins wins, and if every plugin
							// answers 0 nothing is opened.
							for(int k=0;k<Tool.plugins.size();k++){
								
								Plugin t_plug = Tool.plugins.get(k);
								int n = t_plug.getPriority(t_case,t_c,n_name);
								if(n > m){
									t_p = t_plug;
									m = n;
								}
							}
							if(t_p != null){
								
								editArgByPlugin(targetNode,t_p,null);
							}
							return;
						}
						// Assert nodes ask the plugins for a priority with a null slot name,
						// whereas the assert popup asks with "ASSERT", so the two can pick
						// different plugins.
						if(targetNode.getNodeName().matches("^null$|^Assert=.*$")){ //$NON-NLS-1$

							Plugin t_p = null;
							int m = 0;
							for(int k=0;k<Tool.plugins.size();k++){
								
								Plugin t_plug = Tool.plugins.get(k);
								int n = t_plug.getPriority(t_case,t_c,null);
								if(n > m){
									t_p = t_plug;
									m = n;
								}
							}
							if(t_p != null){
								
								editAssertByPlugin(targetNode,t_p,null);
							}
							return;
						}
					}
				}
			}
		});

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		final JButton btnSave = new JButton(Messages.getString("TestCaseEditor.5")); //$NON-NLS-1$
		btnSave.addActionListener( new ActionListener(){
			
			public void actionPerformed(ActionEvent e){

				if(!btnSave.isEnabled())return;
				
				m_isOK = true;
				setNextID(); // tid更新
				setVisible(false);
			}
		});
		
		btnSave.setBounds(281, 425, 91, 21);
		getContentPane().add(btnSave);
		// Save is disabled when the case belongs to another group; the guard in its listener
		// repeats the check.
		btnSave.setEnabled(! unableMode);
		JButton btnClose = new JButton(Messages.getString("TestCaseEditor.6")); //$NON-NLS-1$
		
		// A mouse listener rather than an action listener, so only a mouse click triggers it. It
		// empties m_cmds, obj_table and m_assert but leaves m_removings as it is, and m_isOK stays
		// false.
		btnClose.addMouseListener(new MouseAdapter(){ // 編集内容を破棄してcloseする。
			
			public void mouseClicked(MouseEvent e) {

				 m_cmds.clear();
				 obj_table.clear();
				 m_assert.clear();
				 unableMode = false;
				 setVisible(false);
			}
		});
		
		btnClose.setBounds(414, 425, 91, 21);
		getContentPane().add(btnClose);
		
		JButton btnIncompletelist = new JButton(Messages.getString("TestCaseEditor.7")); //$NON-NLS-1$

		btnIncompletelist.addActionListener(new ActionListener(){

			// Deliberately empty; the work for this button is done in the mouse listener below.
			public void actionPerformed(ActionEvent e) {}
		});

		btnIncompletelist.addMouseListener(new MouseAdapter(){ // 未完了test command explore処理

			public void mouseClicked(MouseEvent e) {

				Integer t_i;
				
				// Walks only the root's direct children, the test nodes. An incomplete command's
				// path is expanded down to its first child, the "Class # method" node, so its
				// slots become visible; complete ones are collapsed.
				for(int i=0;i<m_root.getChildCount();++i){
					
					TestCmdNode t_node = (TestCmdNode)m_root.getChildAt(i);
					t_i = t_node.getID();
					TestCommandRecord t_cmd = m_cmds.get(t_i);
					
					if(! t_cmd.isComplete()){
						
						// 値置き場のnodeを表示状態にする
						Object[] t_path = new Object[3];
						t_path[0] = m_root;
						t_path[1] = t_node;
						t_path[2] = t_node.getChildAt(0);
						tree.expandPath(new TreePath(t_path));
					}
					else{
						// 完了済みは折り畳む
						Object[] t_path = new Object[2];
						t_path[0] = m_root;
						t_path[1] = t_node;
						tree.collapsePath(new TreePath(t_path));
					}
				}
			}
		});

		btnIncompletelist.setBounds(610, 425, 162, 21);
		getContentPane().add(btnIncompletelist);
		m_model.reload();
		// m_cmds is filled by now, so the next ID becomes one past the largest loaded ID, or
		// m_begin when the case has no commands.
		setNextID();
	}
	
	
	/**
	 * Builds the whole tree from the database. The root holds one "TestID=" node per command;
	 * under it a "Class # method" node holds "$_", an optional "$0" and "$1".."$n", followed by an
	 * "Assert=" node. It also fills m_cmds with copied records and obj_table with one record per
	 * slot, marked completed from argStatus, and sets m_snapshot.
	 */
	private TestCmdNode makeTreeNodes(TestCaseRecord tcase){

		String t_include = " include NONE"; //$NON-NLS-1$
		// A snapshot of 0 or less means none; test IDs start from m_begin, so 0 matches no command
		// here.
		Integer n_snapshot = 0;
		if(tcase.snapshot > 0){
			n_snapshot = tcase.snapshot;
		}

		if(tcase.include!=null && tcase.include.length() > 0){

			t_include = " include " + tcase.include; //$NON-NLS-1$
		}
		t_include += ", loggable " + Boolean.toString(tcase.loggable); //$NON-NLS-1$

		// Example label: name "Calc", range 100-199, no include, not loggable gives "TestCase=Calc
		// :100-199 include NONE, loggable false".
		TestCmdNode t_root = new TestCmdNode("TestCase="+tcase.name+" :"+Integer.toString(tcase.begin)+"-"+Integer.toString(tcase.end)+t_include,0,tcase.name); //$NON-NLS-1$ //$NON-NLS-2$
     
		ArrayList<TestCommandRecord> tcmds = Tool._db().getTestCmdList(tcase.name,null,null,Tool.version);
		if(tcmds == null)return t_root;
            
		for(int i=0;tcmds.size()>i;++i){

			// In hidden mode disabled commands get neither nodes nor records, so later actions
			// cannot see them.
			if(hiddenMode && ! tcmds.get(i).enable)continue;
			
			// Copies the listed fields into a fresh record, so edits in the dialog do not touch
			// the list the database call returned.
			TestCommandRecord t_cmd = new TestCommandRecord(0);
			
			t_cmd.testCase = tcmds.get(i).testCase;
			t_cmd.id = tcmds.get(i).id;
			t_cmd.className = tcmds.get(i).className;
			t_cmd.methodName = tcmds.get(i).methodName;
			t_cmd.returnType = tcmds.get(i).returnType;
			t_cmd.subject = tcmds.get(i).subject;
			t_cmd.argTypes = tcmds.get(i).argTypes;
			t_cmd.enable = tcmds.get(i).enable;
			t_cmd.argStatus = tcmds.get(i).argStatus;
			
			String snap_sign = "";
			if(t_cmd.id == n_snapshot){
				snap_sign = s_snap_sign;
			}

			// A disabled command shows the "//" that disableTest gives, so its popup offers enable.
			TestCmdNode test = new TestCmdNode((t_cmd.enable ? "" : "//")+"TestID="+Integer.toString(t_cmd.id)+snap_sign,t_cmd.id,tcase.name); //$NON-NLS-1$
			t_root.add(test);
			
			if(t_cmd.id == n_snapshot){
				m_snapshot = test;
			}

			TestCmdNode cnameNode = new TestCmdNode(t_cmd.className+" # "+t_cmd.methodName,t_cmd.id,tcase.name); //$NON-NLS-1$
			test.add(cnameNode);

			TestCmdNode ret = new TestCmdNode("$_="+tcmds.get(i).returnType,t_cmd.id,tcase.name); //$NON-NLS-1$
			cnameNode.add(ret);

			Boolean[] t_status;
			// argStatus is a JSON Boolean array: index 0 is the "$0" subject, 1..n the arguments,
			// and the last entry the assert. With no stored value, a non-static command with 2
			// arguments gets [false,false,false,false].
			if(t_cmd.argStatus == null || t_cmd.argStatus.equals("null") || t_cmd.argStatus.length() == 0){
				
				// 状態未登録: $0(static時はtrue), 引数, assert の分を false で作る
				t_status = new Boolean[t_cmd.numArgs() + 2];
				// Methods whose names start with "static" have no subject to build, so slot 0
				// counts as done from the start.
				if(t_cmd.methodName.startsWith("static")){ //$NON-NLS-1$
					t_status[0] = true;
				}
				else{
					t_status[0] = false;
				}
				for(int k=1;k<t_status.length;++k){
					t_status[k] = false;
				}
				t_cmd.argStatus = Tool.getJSONfromObject(t_status);
			}
			else{
				t_status = (Boolean[]) Tool.getObjectfromJSON(Boolean[].class, t_cmd.argStatus);
			}
			
			String a_status;
			// Names starting with "static" that differ from the class name get no "$0" node and no
			// "$0" record.
			if(t_cmd.methodName.startsWith("static") && ! t_cmd.methodName.equals(t_cmd.className)){ //$NON-NLS-1$
				
			}
			else{
				if(t_status[0]){
					a_status = "(done)";
				}
				else{
					a_status = "";
				}
				TestCmdNode subj = new TestCmdNode("$0="+tcmds.get(i).className+" "+tcmds.get(i).subject+a_status,t_cmd.id,tcase.name); //$NON-NLS-1$ //$NON-NLS-2$
				cnameNode.add(subj);
			
				// The "$0" record is stored under the test ID followed by "$0", e.g. "12$0", the
				// same key form editArgByPlugin builds from a node.
				ObjectRecord t_obj = new ObjectRecord(-1, tcase.name, t_cmd.id, 0, t_cmd.className, "$0");
				t_obj.completed = t_status[0];
				obj_table.put(Integer.toString(t_cmd.id)+t_obj.stack, t_obj);
			}
			
			// Slot j takes its class and stack from argument j-1, because index 0 of argStatus
			// belongs to the subject.
			for(int j=1;t_cmd.numArgs()+1 > j;++j){

				ObjectRecord t_obj = new ObjectRecord(-1, tcase.name, t_cmd.id, j, t_cmd.getArgClass(j-1), t_cmd.getArgStack(j-1));
				t_obj.completed = t_status[j];
				obj_table.put(t_obj.id, t_obj);
				
				if(t_status[j]){
					a_status = "(done)";
				}
				else{
					a_status = "";
				}
				TestCmdNode t_node = new TestCmdNode("$" + Integer.toString(j) + "=" + t_obj.className + " " + t_obj.stack + a_status,
																			t_cmd.id, tcase.name);
				cnameNode.add(t_node);
			}
			m_cmds.put(t_cmd.id, t_cmd);

			// The Assert node is always added after the "Class # method" node; copyPasteCmd
			// depends on that when it reads child 0 as the class node.
			test.add(new TestCmdNode("Assert=" + Integer.toString(t_cmd.id),t_cmd.id,tcase.name)); //$NON-NLS-1$
		}
		return t_root;
	}
  
	/**
	 * TCタイトル上で右クリック呼び出しのmenu
	 * <br>
	 * @param targetNode 選択行
	 * @param e event
	 */
	private void goTestCasePopUp(TestCmdNode targetNode,MouseEvent e){
		
		JPopupMenu t_pop = new JPopupMenu();

		// A scratch case record that carries name, include and snapshot data for the plugins'
		// getPriority calls.
		TestCaseRecord t_case = new TestCaseRecord(0);
		t_case.name = targetNode.getCaseName();
		t_case.include = m_include;
		if(m_snapshot != null){
			t_case.snapshot = m_snapshot.getID();

			ArrayList<ObjectRecord> o_list = new ArrayList<>();
			ObjectRecord o_rec;
			
			// Collects the snapshot command's arguments "$1", "$2"... and stops at the first
			// missing key; "$0" is not included. Records not yet edited in memory are re-read from
			// the database, and edited ones are passed as they are.
			for(Integer i_arg = 1;(o_rec = obj_table.get(Integer.toString(t_case.snapshot)+"$"+i_arg.toString())) != null;++i_arg){
				if(! o_rec.isUpdated()){
					o_list.add(Tool._db().getObjectRecord(o_rec));
				}
				else{
					o_list.add(o_rec);
				}
			}
			t_case.snapshot_Args = o_list.toArray(new ObjectRecord[o_list.size()]);
			t_case.snapshot_Assert = m_assert.get(t_case.snapshot);
			if(t_case.snapshot_Assert == null){
				t_case.snapshot_Assert = Tool._db().getAssert(t_case.snapshot);
			}
		}
		ArrayList<JMenuItem> p_list = new ArrayList<>();

		// PluginAction reads these statics when a menu item fires, so they must be set before the
		// menu is shown.
		PluginAction.s_curNode = targetNode;
		PluginAction.s_this = this;

		TestCommandRecord t_rec = null;
		// Uses the command whose ID equals m_begin; it is null when no command has that ID.
		if(m_cmds.size() > 0){
			t_rec = m_cmds.get(m_begin);
		}
		// The threshold starts at 1, so plugins that answer 0 are ignored. An equal priority adds
		// another addCommand item and a higher one clears the list; priorities 1, 3, 3 leave two
		// items from the two plugins that answered 3.
		int m = 1;
		for(int k=0;k<Tool.plugins.size();k++){
			
			Plugin t_plug = Tool.plugins.get(k);
			int n = t_plug.getPriority(t_case,t_rec,null);
			if(n >= m){
				
				if(n == m){
					
					p_list.add(t_plug.getMenuItem("addCommand")); //$NON-NLS-1$
				}
				else{
					
					p_list.clear();
					p_list.add(t_plug.getMenuItem("addCommand")); //$NON-NLS-1$
					m = n;
				}
			}
		}

		// A case still named NEW offers only the item for message .27. Other cases get rename,
		// description, include, a loggable toggle and the plugin addCommand items. TestNodeAction
		// dispatches by comparing the item's display text with message strings, so these texts
		// decide which method runs.
		if(! targetNode.getNodeName().startsWith("TestCase=NEW")){ //$NON-NLS-1$
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.28"),this,targetNode))); //$NON-NLS-1$
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.25"),this,targetNode))); //$NON-NLS-1$
			if(m_loggable){

				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.33"),this,targetNode))); //$NON-NLS-1$
			}
			else{
				
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.38"),this,targetNode))); //$NON-NLS-1$
			}
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.30"),this,targetNode))); //$NON-NLS-1$
              
			PluginAction.s_curNode = targetNode;
			PluginAction.s_this = this;
			for(int k=0;k<p_list.size();k++){
				
				t_pop.add(p_list.get(k));
			}
		}
		else{
			
			// 新規作成の場合
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.27"),this,targetNode))); //$NON-NLS-1$
		}
		
		t_pop.show(e.getComponent(),e.getX(),e.getY());
	}
    
	/**
	 * @param curNode 選択行
	 */
	private void renTestCase(TestCmdNode curNode){

		// Cases that refer to this one are only reported; the rename still goes ahead.
		String f_name = curNode.getCaseName();
		ArrayList<String> w_msg = Tool._db().getReferringTestCaseList(f_name,Tool.version);
		if(w_msg != null && w_msg.size() > 0){
			
			Tool.alertMSG(null,"ALERT!!:  "+w_msg+Messages.getString("TestCaseEditor.34")); //$NON-NLS-1$
		}
    
		String newName = null;
		Integer begin = null;
		Integer end = null;
		// A NEW case with no commands is given its name and range in one input, "name begin end":
		// "Calc 100 199" gives name Calc, begin 100 and end 199. Input that does not match leaves
		// newName null, so nothing changes.
		if("NEW".equals(curNode.getCaseName()) && m_cmds.size() == 0){ //$NON-NLS-1$
        	
        	String t_data = JOptionPane.showInputDialog(this, Messages.getString("TestCaseEditor.50"), f_name+" "+Integer.toString(m_begin)+" "+Integer.toString(m_end)); //$NON-NLS-1$ //$NON-NLS-2$
        	Pattern t_pat = Pattern.compile("^([\\w\\$]+)\\s+([0-9]+)\\s+([0-9]+)$"); //$NON-NLS-1$
        	Matcher t_m = t_pat.matcher(t_data == null ? "" : t_data);
        	if(t_m.find()){
        		newName = t_m.group(1);
        		begin = Integer.valueOf(t_m.group(2));
        		end = Integer.valueOf(t_m.group(3));
        		
        		// With a group code set, the range must lie inside that group's block: group 3
        		// accepts begin 30000000 or more and end 40000000 or less.
        		if(Tool.group_code.length() > 0){
        			Integer t_group = Integer.valueOf(Tool.group_code);
        			
        			if(end > (t_group+1)*10000000 || t_group*10000000 > begin){
        				
        				Tool.alertMSG(null, Messages.getString("TestCaseEditor.52"));  //$NON-NLS-1$
        				return;
        			}
        		}
        		// Any case that the database returns for this range makes the input rejected.
        		if(Tool._db().getTestCaseList("%",begin,end,Tool.group_code,Tool.version).size() > 0){
        			
        			Tool.alertMSG(null, Messages.getString("TestCaseEditor.52"));  //$NON-NLS-1$
        			return;
        		}
        	}
        }
        else{
        	// Cases that already exist or have commands can only change their name; begin and end
        	// stay null.
        	newName = JOptionPane.showInputDialog(this, Messages.getString("TestCaseEditor.50"), f_name); //$NON-NLS-1$
        }
        
        // Cancel gives null and a name equal to the current one changes nothing; only an empty
        // entry raises an alert.
        if(newName != null && !f_name.equals(newName) && newName.length() > 0){
        	
        	// The rename goes through only if no case of that name already exists.
        	ArrayList<TestCaseRecord> t_list = Tool._db().getTestCaseList(newName,0,0,Tool.group_code,Tool.version);
        	
            if(t_list.size() <= 0){
            	
            	String old_name = curNode.getNodeName();
            	// Both the name and its replacement are quoted, so regex and "$" characters in
            	// case names are treated literally; only the first occurrence in the label
            	// changes.
            	String n_name = old_name.replaceFirst(Pattern.quote(f_name), Matcher.quoteReplacement(newName));
            	
                curNode.setNodeName(n_name);
                curNode.setCaseName(newName);
                if(begin != null){
                	
                	m_begin = begin;
                	m_end = end;
                }
                
                // Every command and object record moves to the new name and is flagged changed.
                // Object records not yet read are fetched first so the full record is carried; one
                // with no stored row is kept unchanged.
                for(HashMap.Entry<Integer, TestCommandRecord> entry : m_cmds.entrySet()){
                	
                	entry.getValue().testCase = newName;
                	entry.getValue().changed();
                }
                HashMap<String, ObjectRecord> t_objRecs = new HashMap<>();
                
                for(HashMap.Entry<String, ObjectRecord> entry : obj_table.entrySet()){
                	
                	ObjectRecord t_rec = entry.getValue();
                	if(t_rec.isUnread()){
                		ObjectRecord t_read = Tool._db().getObjectRecord(t_rec);
                		// a slot with no stored row has nothing to rename
                		if(t_read == null){
                			t_objRecs.put(entry.getKey(), t_rec);
                			continue;
                		}
                		t_rec = t_read;
                	}
                	t_rec.testCase = newName;
                	t_rec.changed();
                	t_objRecs.put(entry.getKey(), t_rec);
                }
                // The map is rebuilt and swapped in rather than being changed while it is
                // iterated.
                obj_table = t_objRecs;
                m_model.reload(curNode);
            }
            else{
            	
            	Tool.alertMSG(null, newName+ Messages.getString("TestCaseEditor.35")); //$NON-NLS-1$
            }
        }
        else if(newName != null && newName.length() == 0){
        	
        	Tool.alertMSG(null, Messages.getString("TestCaseEditor.10")); //$NON-NLS-1$
        }
	}
    
	/**
	 * @param curNode 選択行
	 */
	private void describeTestCase(TestCmdNode curNode){

		// Cancel gives null and is ignored, as is an unchanged text.
		String desc = JOptionPane.showInputDialog(this,Messages.getString("TestCaseEditor.51"),m_desc); //$NON-NLS-1$
		if(desc != null && ! desc.equals(m_desc)){

			String t_desc = "\"\"";
			if(desc.length() > 0){
				t_desc = "\".+\"";
			}
			String t_str = curNode.getNodeName();
			// Only labels that contain braces change: the text from the last "{" to the last "}"
			// after it becomes "" for an empty description and ".+" otherwise, not the description
			// itself. The root label built here has no braces, so replaceAll leaves it as it is.
			t_str = t_str.replaceAll("^(.*\\{).*(\\}.*)$","$1"+t_desc+"$2");
			curNode.setNodeName(t_str);

			m_desc = desc;
			m_model.reload(curNode);
		}
	}

	/**
	 * @param curNode 選択行
	 */
	private void includeTestCase(TestCmdNode curNode){

		String str;
		str = JOptionPane.showInputDialog(this,Messages.getString("TestCaseEditor.26"),m_include); //$NON-NLS-1$
		if(str != null && ! str.equals(m_include)){
			// Looks up the case named by the input, with 0 and m_begin passed as range arguments.
			// If one is found, the include is taken from that record's include field rather than
			// from the typed text; an empty input sets "NONE"; anything else raises an alert.
			ArrayList<TestCaseRecord> t_list = Tool._db().getTestCaseList(str,0,m_begin,Tool.group_code,Tool.version);

			String t_str = curNode.getNodeName();
			String t_loggable = ", loggable " + Boolean.toString(m_loggable);
			if(t_list.size() > 0){
				// The reluctant group keeps the label up to its first "include"; the rest is
				// rebuilt with the current loggable suffix so that part is kept.
				t_str = t_str.replaceFirst("^(.*?)include.*$","$1include "+t_list.get(0).include+t_loggable);
				curNode.setNodeName(t_str);
				m_include = t_list.get(0).include;
				m_model.reload();
			}
			else if(str.length()==0){
				t_str = t_str.replaceFirst("^(.*?)include.*$","$1include NONE"+t_loggable);
				curNode.setNodeName(t_str);
				m_include = "NONE";
				m_model.reload(curNode);
			}
			else{
				Tool.alertMSG(null, Messages.getString("TestCaseEditor.32"));
			}
		}
	}
	
	/**
	 * @param curNode 選択行
	 */
	public  void loggableTestCase(TestCmdNode curNode){
		m_loggable = true;
		String t_str = curNode.getNodeName();
		// The greedy group runs to the last ", loggable " in the label, so only the flag after it
		// is replaced: "... include NONE, loggable false" becomes "... loggable true".
		t_str = t_str.replaceFirst("^(.*, loggable ).*$","$1true");
		curNode.setNodeName(t_str);
		m_model.reload(curNode);
	}
	
	/**
	 * @param curNode 選択行
	 */
	public  void unLoggableTestCase(TestCmdNode curNode){
		m_loggable = false;
		String t_str = curNode.getNodeName();
		// Same rewrite as loggableTestCase, with false as the new flag.
		t_str = t_str.replaceFirst("^(.*, loggable ).*$","$1false");
		curNode.setNodeName(t_str);
		m_model.reload(curNode);
	}
	
	/**
	 * Pluginで test command を追加する
	 *
	 * @param curNode 選択行
	 * @param plug Plugin
	 * @param prevObj $0 に流用する object (null可)
	 */
	private void addCommandByPlugin(TestCmdNode curNode,Plugin plug,String prevObj){

		// curNode only supplies the case name and the node to reload; the new test node always
		// goes under m_root.
		String tcname = curNode.getCaseName();
		if(m_end > m_nextid ){
			TestCommandRecord t_cmd = new TestCommandRecord(2);
			t_cmd.id = m_nextid;
			t_cmd.testCase = tcname;
              
			// initCommand returns the slot count n, covering "$0" plus the arguments. -1 raises an
			// alert and any other negative value aborts silently; nothing has been stored yet in
			// either case.
			int n = plug.initCommand(t_cmd);

			if(n == -1){
				
				Tool.alertMSG(null, Messages.getString("TestCaseEditor.37"));
				return;
			}
			else if(n < 0){

				return;
			}
			t_cmd.enable = true;
			// Stored before setNextID so the new ID is counted and m_nextid moves past it.
			m_cmds.put(t_cmd.id,t_cmd);
			setNextID();

			// Appended at the end of the root's children, unlike copyPasteCmd, which inserts in ID
			// order.
			TestCmdNode test = new TestCmdNode("TestID="+Integer.toString(t_cmd.id),t_cmd.id,tcname); //$NON-NLS-1$
			m_root.add(test);

			TestCmdNode cnameNode = new TestCmdNode(t_cmd.className+" # "+t_cmd.methodName,t_cmd.id,tcname); //$NON-NLS-1$
			test.add(cnameNode);

			TestCmdNode _node = new TestCmdNode("$_="+t_cmd.returnType,t_cmd.id,tcname); //$NON-NLS-1$
			cnameNode.add(_node);

			// n+1 entries: 0..n-1 for the slots and n for the assert. For n=3 this starts as
			// [false,false,false,false]; a static method sets index 0, and a plugin without an
			// assert sets index 3.
			Boolean[] t_status = new Boolean[n+1];
			for(int k=0;k<t_status.length;++k){
				t_status[k] = false;
			}
			if(t_cmd.methodName.startsWith("static")){ //$NON-NLS-1$
				t_status[0] = true;
			}
			if( ! plug.hasAssert()){
				t_status[n] = true;
			}
			t_cmd.argStatus = Tool.getJSONfromObject(t_status);

			// Slot 0 gets a record only when the plugin has a subject; every other slot always
			// gets one. Slot 0 may therefore reach initArguments as null.
			ObjectRecord[] t_args = new ObjectRecord[n];
			for(int k=0;k<n;++k){

				if(k > 0 || plug.hasSubject()){
					
					t_args[k] = new ObjectRecord(2);
					if(k == 0){
						
						t_cmd.subject = "$0";
					}
				}
			}
			plug.initArguments(t_args); // Pluginに引数を初期化させる
			
			String str_args = "[";

			for(int j=0;j<n;++j){

				// Same condition as above, so t_args[j] is never null inside this block.
				if(j > 0 || plug.hasSubject()){

					t_args[j].testCase = tcname;
					t_args[j].testID = t_cmd.id;
					if(t_args[j].stack == null){

						t_args[j].stack = "$"+Integer.toString(j);
					}
					// The key joins the test ID and slot: command 12, slot 2 gives "12$2".
					// checkCompleted parses the slot index back out of this form.
					t_args[j].id = Integer.toString(t_cmd.id)+"$"+Integer.toString(j);
					obj_table.put(t_args[j].id, t_args[j]);
					checkCompleted(t_cmd, t_args[j],null);

					TestCmdNode t_node = null;

					// With prevObj, e.g. "7$_", the subject reuses an object made by an earlier
					// test: its stack and the command's subject become "7$_" and the slot counts
					// as done.
					if(prevObj != null && j == 0){ // 既存objectを流用する
						
						t_args[j].stack = prevObj;
						t_cmd.subject = prevObj;
						t_args[j].completed = true;
						checkCompleted(t_cmd, t_args[j],null);
						t_node = new TestCmdNode("$" + Integer.toString(j) + 
									"=" + t_args[j].className+" "+ prevObj + "(done)", t_cmd.id, tcname);
					}
					else{
						
						t_node = new TestCmdNode("$" + Integer.toString(j) + 
								"=" + t_args[j].className , t_cmd.id, tcname);
					}
					cnameNode.add(t_node);

					// Only the arguments, not "$0", go into argTypes, in the form
					// "[[A,$1],[B,$2]]" for two arguments of classes A and B.
					if(j > 0){
                	
						if(str_args.length() > 1){
						
							str_args += ",";
						}
						str_args += "["+ t_args[j].className + "," + t_args[j].stack + "]";
					}
                }
			}
			str_args += "]";
			t_cmd.setArgTypes(str_args);

			TestCmdNode t_nodeA = new TestCmdNode("Assert=" + Integer.toString(t_cmd.id), t_cmd.id, tcname); //$NON-NLS-1$
			test.add(t_nodeA);

			// Defaults that the plugin's initAssert may overwrite: expect criteria type
			// "Exception" with criteria "$null".
			AssertRecord t_ast = new AssertRecord(2);
			t_ast.id = t_cmd.id;
			t_ast.criteriaType = "Exception";
			t_ast.targetObj = "";
			t_ast.criteriaRex = "$null";
			plug.initAssert(t_ast);	// take init

			m_assert.put(t_cmd.id, t_ast);
			// Sets the last argStatus entry from the new assert's completion.
			checkCompleted(t_cmd, null, t_ast);
			t_nodeA.setNodeName("Assert=" + t_cmd.id + " & " + t_ast.criteriaType + " & " + t_ast.criteriaRex);

			m_model.reload(curNode);
		}
		else{
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.1")); //$NON-NLS-1$
		}
	}

	/**
	 * arg 追加処理
	 *
	 * @param curNode 選択行
	 * @param plug context依存でPlugin選抜
	 * @param opt gen option
	 */
	private void addArgByPlugin(TestCmdNode curNode,Plugin plug,String opt){
		
		TestCmdNode parent = null;
		// For an argument node the new slot goes to its parent, the "Class # method" node; for any
		// other node it goes under that node itself.
		if(curNode.getNodeName().startsWith("$")){ // 引数nodeなら親nodeへ追加
			parent = (TestCmdNode)curNode.getParent();
		}
		else{
			parent = curNode;
		}
		TestCommandRecord cmd = m_cmds.get(curNode.getID());
		// The new slot number is one past the current argument count: with 2 arguments on command
		// 12 it is "$3" with key "12$3".
		String num = Integer.toString(cmd.numArgs()+1);
		String t_id = Integer.toString(cmd.id)+"$"+num;
		// A record already stored under that key, such as one left behind by removeVarArg, is
		// revived instead of replaced.
		ObjectRecord t_obj = obj_table.get(t_id);

		if(t_obj == null){
			t_obj = new ObjectRecord(2);
			t_obj.testCase = cmd.testCase;
			t_obj.testID = cmd.id;
			t_obj.id = Integer.toString(cmd.id)+"$"+num;
			t_obj.stack = "$"+num;
			obj_table.put(t_obj.id, t_obj);
		}
		else{
			t_obj.removed = false;
			t_obj.changed();
		}

		// If the plugin throws, the alert shows the message and up to 10 stack lines, and the
		// method returns before the command, the tree or argStatus change; the record stays in
		// obj_table.
		try{
			plug.initArgument(t_obj,opt);
		}
		catch(Exception e){
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.31")+e.getMessage()+"\n"+Tool.getStackMessage(e,0,10));
			return;
		}
		
		TestCmdNode t_node = new TestCmdNode("$"+num+"="+t_obj.className,cmd.id,cmd.testCase);
		parent.add(t_node);
		cmd.addArg(t_obj.className, t_obj.stack);

		// Inserts false at index n and shifts later entries up, so the assert flag stays last:
		// [t,t,t,f] for subject, 2 arguments and assert, with n=3, gives [t,t,t,false,f].
		Boolean[] blist = (Boolean[]) Tool.getObjectfromJSON(Boolean[].class, cmd.argStatus);
		int n = Integer.valueOf(num).intValue();
		Boolean[] nlist = new Boolean[blist.length+1];
		for(int i=0;i<nlist.length;++i){
			
			if(i < n){
				nlist[i] = blist[i];
			}
			else if(i == n){
				nlist[i] = false;
			}
			else{
				nlist[i] = blist[i-1];
			}
		}
		cmd.argStatus = Tool.getJSONfromObject(nlist);
		m_model.reload(parent);
	}

	/**
	 * 引数編集処理
	 *
	 * @param curNode 選択行
	 * @param plug context Plugin
	 * @param opt gen options
	 */
	private void editArgByPlugin(TestCmdNode curNode,Plugin plug,String opt){
	
		// The label "$2=..." gives "$2" and "$_=..." gives "$_"; with the node's ID this forms the
		// key, e.g. "12$2".
		String aName = curNode.getNodeName().replaceAll("^(\\$[0-9_]+)=.*$", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		String t_key = Integer.toString(curNode.getID())+aName;
        
		ObjectRecord t_rec = obj_table.get(t_key);
		// The return value has no obj_table entry; a fresh record is built on each edit and never
		// stored.
		if("$_".equals(aName)){ //$NON-NLS-1$

			t_rec = new ObjectRecord(0);
			t_rec.testID = curNode.getID();
			t_rec.testCase = curNode.getCaseName();
			t_rec.id = t_key;
			t_rec.stack = aName;
		}
		else{
			obj_table.put(t_key, t_rec);
		}
		String cname = t_rec.className;
		
		// A record not yet read is loaded from the database; if no row exists, a new one is made
		// with the class passed through primitiveToFQN, and interfaces are marked not POJO. A
		// record already read is duplicated, so the plugin edits a copy that is stored only if it
		// ends up updated.
		if(t_rec.isUnread()){
        	t_rec = Tool._db().getObjectRecord(t_rec);
        	if(t_rec == null){
        		
        		t_rec = new ObjectRecord(2);
        		t_rec.testID = curNode.getID();
        		t_rec.stack = aName;
                t_rec.testCase = curNode.getCaseName();
                t_rec.id = t_key;
                t_rec.className = Tool.primitiveToFQN(cname);
                if(Tool.getClassOutLine(t_rec.className).isInterface() ){
                	
                	t_rec.isPOJO = false;
                }
        	}
        }
		else{
			t_rec = t_rec._dup(true);
		}

		// The old stack is kept to detect whether the plugin renamed the slot.
		String o_stack = t_rec.stack;

		TestCommandRecord t_cmd = m_cmds.get(t_rec.testID);
		// "$_" takes the command's return type as class and leaves n null. "$0" gets the command
		// class as typeName, and "$k" gets argument k-1's class.
		String num = aName.replaceFirst("\\$", "");
		Integer n = null; // null$_
		if("_".equals(num)){

			t_rec.className = t_cmd.returnType;
		}
		else{

			n = Integer.valueOf(num);
			if(n == 0){
				
				t_rec.typeName = t_cmd.className;
			}
			else{
				
				t_rec.typeName = t_cmd.getArgClass(Integer.valueOf(num).intValue()-1);
			}
		}
		// assert recordを渡す。無ければ作る
		AssertRecord t_ast = m_assert.get(t_rec.testID);
		if(t_ast == null){
			
			t_ast = Tool._db().getAssert(t_rec.testID);
			if(t_ast == null){
				
				t_ast = new AssertRecord(2);
				t_ast.id = Integer.valueOf(t_rec.testID);
				// initAssert runs only for an assert that exists neither in memory nor in the
				// database.
				plug.initAssert(t_ast); // take init
			}
			
			m_assert.put(t_rec.testID, t_ast);
		}
		
		try{
			// If the plugin throws, the edited copy is dropped and nothing in memory changes.
			plug.editArgument(t_rec,t_ast,opt);
		}
		catch(Exception e){
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.36")+e.getMessage()+"\n"+Tool.getStackMessage(e,0,10));
			return;
		}
		
		// Nothing is stored unless the plugin flagged the record as updated.
		if(t_rec.isUpdated()){
			
			TestCommandRecord t_c = m_cmds.get(t_rec.testID);

			if(n != null){
		
				String n_stack = t_rec.stack;

				obj_table.put(t_key, t_rec);
				
				// A changed stack is pushed into the command: into the subject for "$0", otherwise
				// into the argument type at slot minus one.
				if(! o_stack.equals(n_stack)){

					if(aName.equals("$0")){

						t_c.subject = t_rec.stack;
					}
					else{

						Integer pos = Integer.valueOf(aName.replace("$", ""));
						t_c.setArgType(pos.intValue()-1,t_rec.className,t_rec.stack);
					}
				}

				String a_status = "";
				// Slot n's flag follows the record's completion, and the label gets "(done)" to
				// match.
				Boolean[] t_status = (Boolean[]) Tool.getObjectfromJSON(Boolean[].class, t_c.argStatus);
				if(t_rec.isCompleted()){
					
					t_status[n] = true;
					a_status = "(done)";
				}
				else{
					
					t_status[n] = false;
				}
				t_c.argStatus = Tool.getJSONfromObject(t_status);
				
				curNode.setNodeName(aName+"="+t_rec.className+Messages.getString("TestCaseEditor.53")+aName+a_status);
			}
			else{
				// return value
				t_c.returnType = t_rec.className;

				curNode.setNodeName(aName+"="+t_rec.className);
			}
			
			t_c.changed();
			m_model.reload(curNode);

			if(n != null){ // $_ has no flag
				checkCompleted(t_c, t_rec, null);
			}
			// The assert flag is refreshed too, since editArgument also received the assert and
			// may have changed it.
			checkCompleted(t_c, null, t_ast);
		}
    }

	/**
	 * @param targetNode 選択行
	 * @param e event
	 */
	private void goTestIDPopUp(TestCmdNode targetNode,MouseEvent e){
		JPopupMenu t_pop = new JPopupMenu();
    	
		// The snapshot node offers only the item for message .17. A disabled "//" node offers .8
		// and .56, and an enabled one offers .55, .57, .13, .39 and .56.
		if(m_snapshot == targetNode){
			
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.17"),this,targetNode)));
		}
		else{

			if(targetNode.getNodeName().startsWith("//")){
				
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.8"),this,targetNode)));
			}
			else{
				
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.55"),this,targetNode)));
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.57"),this,targetNode)));
				
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.13"),this,targetNode)));

				if(targetNode != m_snapshot){

					t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.39"),this,targetNode)));
				}
			}
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.56"),this,targetNode)));
		}
		
		t_pop.show(e.getComponent(),e.getX(),e.getY());
	}
	
	/**
	 * copyして次ID
	 * @param curNode 選択行
	 */
	public void copyAddTest(TestCmdNode curNode){
		// The copy takes m_nextid, and setNextID then moves m_nextid past it.
		if(m_end > m_nextid){
			copyPasteCmd(curNode,m_nextid);
			setNextID();
		}
		else{
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.2")); //$NON-NLS-1$
		}
	}

	/**
	 * @param curNode 選択行
	 * @param newID 新ID
	 */
	private void copyPasteCmd(TestCmdNode curNode,int newID){
        
		// Creates a test node at newID, stores a duplicate of the source command under newID, then
		// copies the class node, assert and slots. The labels are copied as they are, including
		// any "(done)" marks.
		String tcname = curNode.getCaseName();
		TestCmdNode n_test = new TestCmdNode("TestID="+Integer.toString(newID),newID,tcname); //$NON-NLS-1$
		// The new node is inserted before the first child with a larger ID, keeping ID order: with
		// children 10, 20 and 30, a new ID 25 goes to index 2. If none is larger it is appended.
		int n = m_root.getChildCount();

		boolean b_added = false;

		for(int j=0;j<n;++j){
    
			TestCmdNode t_child = (TestCmdNode) m_root.getChildAt(j);
			if(t_child.getID() > newID){
				m_root.insert(n_test,j);
				b_added = true;
				break;
			}
		}
		if(!b_added){
			m_root.add(n_test);
		}
        
        /// dup cmd
		m_cmds.put(newID, m_cmds.get(curNode.getID())._dup(newID));
		// Child 0 of a test node is the "Class # method" node, which makeTreeNodes and
		// addCommandByPlugin always add first.
		TestCmdNode o_class = (TestCmdNode) curNode.getChildAt(0);
		TestCmdNode n_class = new TestCmdNode(o_class.getNodeName(),newID,tcname);
		n_test.add(n_class);

		// Added before the slot nodes are copied, so the Assert node is the new test's second
		// child, as in the other builders.
		TestCmdNode n_assert = new TestCmdNode("Assert="+Integer.toString(newID),newID,tcname); //$NON-NLS-1$
		n_test.add(n_assert);
		
		AssertRecord o_arec = m_assert.get(curNode.getID());
		AssertRecord n_arec = null;
		// An assert in memory is duplicated; otherwise the stored one, or a new empty one, is
		// duplicated. Either way the copy carries newID.
		if(o_arec != null){
			
			n_arec = o_arec._dup(false);
			n_arec.removed = o_arec.removed; // an assert a plugin does without stays without
			n_arec.id = newID;
		}
		else{
			
			n_arec = Tool._db().getAssert(curNode.getID());
			if(n_arec == null){
				
				n_arec = new AssertRecord(2);
			}
			n_arec = n_arec._dup(false); // a new row for the new ID
			n_arec.id = newID;
		}
		m_assert.put(newID, n_arec);

		// "\w" includes "_", so "$_" labels give the stack "$_" as well as the numbered slots; the
		// key uses the source test ID, e.g. "12$1".
		for(int i=0;o_class.getChildCount()>i;++i){
    
			TestCmdNode o_arg = (TestCmdNode) o_class.getChildAt(i);
			String nodeName = o_arg.getNodeName();
			String t_stack = nodeName.replaceFirst("^(\\$\\w+)=.*$","$1");
			String t_key = Integer.toString(o_arg.getID())+t_stack;
			ObjectRecord t_rec	= null;
			ObjectRecord n_rec	= null;
			// Only slots with an obj_table entry get a record copy. Records not edited in memory
			// are looked up in the database under the source ID, then duplicated and re-keyed to
			// newID, e.g. "25$1".
			if((t_rec = obj_table.get(t_key)) != null){

				n_rec = t_rec; // edited in memory: copied as it is
				if(! t_rec.isUpdated()){

					ObjectRecord t_lookup = new ObjectRecord(0);
					t_lookup.stack = t_stack;
					t_lookup.id = Integer.toString(curNode.getID())+t_stack;
					n_rec = Tool._db().getObjectRecord(t_lookup);
				}
				
				if(n_rec != null){

					n_rec = n_rec._dup(false);
					n_rec.testID = newID;
					n_rec.id = newID + t_stack;
				}
				t_key = Integer.toString(newID)+t_stack;
				obj_table.put(t_key,n_rec);
			}
			TestCmdNode n_arg = new TestCmdNode(nodeName,newID,tcname);
			n_class.add(n_arg);
		}
		m_model.reload();
	}

	/**
	 * test command node の削除
	 *
	 * @param curNode 選択行
	 * @param bAlert false ⇒ 確認なしで削除
	 */
	private void removeTest(TestCmdNode curNode,boolean bAlert){

		int t_res = JOptionPane.YES_OPTION;
		if(bAlert){
			
			// Commands that refer to this test are listed in the confirmation text.
			ArrayList<String> t_warning = Tool._db().getReferringTestCmdList(curNode.getCaseName(),Integer.toString(curNode.getID()));

			String msg = Messages.getString("TestCaseEditor.16");
			
			if(t_warning != null && t_warning.size() > 0){
				
				msg = t_warning + Messages.getString("TestCaseEditor.66");
			}
			// A yes/no/cancel dialog; only Yes removes the test.
			t_res = JOptionPane.showConfirmDialog(this,msg+curNode.getNodeName()+"?"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Without bAlert the removal always runs.
		if(t_res == JOptionPane.YES_OPTION){
			
			// The node is removed first, then the command is flagged removed and moved from m_cmds
			// to m_removings.
			TestCmdNode parent = (TestCmdNode) curNode.getParent();

			parent.remove(curNode);
			Integer i = curNode.getID();
			
			m_cmds.get(i).removed = true;
			m_cmds.get(i).changed();
			m_removings.add(m_cmds.get(i));
			m_cmds.remove(i);
			
			// Iterates over a shallow copy so entries can be removed from obj_table inside the
			// loop without a ConcurrentModificationException.
			HashMap<String, ObjectRecord> t_copy = (HashMap) obj_table.clone();
		
			for (HashMap.Entry<String, ObjectRecord> entry : t_copy.entrySet()) {
				if(entry.getValue().testID == i){
					obj_table.get(entry.getKey()).removed = true;
					obj_table.get(entry.getKey()).changed();
					m_removings.add(obj_table.get(entry.getKey()));
					obj_table.remove(entry.getKey());
				}
			}
			// The assert is taken from memory, or else from the database, and flagged removed
			// before being added to m_removings.
			AssertRecord t_ast = null;
			if(m_assert.get(i) != null){
				t_ast = m_assert.get(i);
				m_assert.get(i).removed = true;
				m_assert.get(i).changed();
				m_assert.remove(i);
			}
			else{
				t_ast = Tool._db().getAssert(i);
				if(t_ast != null){
					t_ast.removed = true;
					t_ast.changed();
				}
			}
			m_removings.add(t_ast);
			
			m_model.reload();
		}
	}
	
	/**
	 * snapshot 設定
	 *
	 * @param curNode 選択行
	 */
	public void setSnapshot(TestCmdNode curNode){
		
		TestCommandRecord t_rec = m_cmds.get(curNode.getID());
		
		// Allowed only for an enabled, complete command whose class has a default constructor
		// according to Tool.hasDefaultConstructor.
		if (t_rec.enable && Tool.hasDefaultConstructor(t_rec.className,true) && t_rec.isComplete() ){

			String t_name = null;
			if(m_snapshot != null){
				
				// When commands replay the current snapshot, the user is asked first; only No
				// stops the change, while Yes or Cancel go ahead.
				Integer n_observers = countSnapshotObserver();
				if(n_observers > 0){

					int t_res = JOptionPane.showConfirmDialog(this,n_observers.toString()+Messages.getString("TestCaseEditor.54")); //$NON-NLS-1$
					if(t_res == JOptionPane.NO_OPTION)return;
				}
				// The marker is removed from the old snapshot's label before it is appended to the
				// new one, so only one node carries it.
				t_name = m_snapshot.getNodeName();
				t_name  = t_name.replaceFirst(Pattern.quote(s_snap_sign), "");
				m_snapshot.setNodeName(t_name);
			}

			t_name = curNode.getNodeName();
			t_name += s_snap_sign;
			curNode.setNodeName(t_name);
			m_snapshot = curNode;
			m_model.reload();
		}
		else{
			
			Tool.alertMSG(null,Messages.getString("TestCaseEditor.42")); //$NON-NLS-1$
		}
	}
	/**
	 * Counts commands whose method is "$replay(id)" for the snapshot ID. In-memory commands of
	 * this case are counted, plus database matches in all cases minus database matches in this
	 * case, so this case's stored rows are not counted twice: 5 overall, 2 here and 3 in memory
	 * give 6.
	 */
	private Integer countSnapshotObserver(){

		ArrayList<TestCommandRecord> t_allCases = Tool._db().getTestCmdList(null,null,
			"$replay(" + Integer.toString(m_snapshot.getID()) + ")", Tool.version);
		
		ArrayList<TestCommandRecord> t_thisCase = Tool._db().getTestCmdList(m_root.getCaseName(),null,
				"$replay(" + Integer.toString(m_snapshot.getID()) + ")", Tool.version);

		int t_count = 0;
		for (HashMap.Entry<Integer, TestCommandRecord> entry : m_cmds.entrySet()) {
			if(entry.getValue().getMethodName().equals(
					"$replay(" + Integer.toString(m_snapshot.getID()) + ")")){
				t_count++;
			}
   		}
		return t_count + t_allCases.size() - t_thisCase.size();
	}
	
	/**
	 * @param curNode 選択行
	 */
	public void resetSnapshot(TestCmdNode curNode){
		// Does nothing unless the node is the current snapshot; as in setSnapshot, only No
		// cancels.
		if(m_snapshot == curNode){
			
			Integer n_observers = countSnapshotObserver();
			if(n_observers > 0){

				int t_res = JOptionPane.showConfirmDialog(this, n_observers.toString()+Messages.getString("TestCaseEditor.67"));
				if(t_res == JOptionPane.NO_OPTION)return;
			}
			String t_name = m_snapshot.getNodeName();
			t_name = t_name.replaceFirst(Pattern.quote(s_snap_sign), "");
			m_snapshot.setNodeName(t_name);
			m_snapshot = null;
			m_model.reload(curNode);
		}
	}

	/**
	 * @param curNode 選択行
	 */
	private void disableTest(TestCmdNode curNode){
    	
		// The snapshot cannot be disabled.
		if(m_snapshot != null && m_snapshot.equals(curNode)){
			
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.43"));
		}
		else{
			TestCommandRecord t_c = m_cmds.get(curNode.getID());
			// Flips the enable flag and prefixes "//" so the TestID popup offers enable next;
			// enableTest removes the two characters again.
			t_c.setEnable(! t_c.getEnable());
			t_c.changed();

			curNode.setNodeName("//"+curNode.getNodeName());
			// In hidden mode the disabled node leaves the tree, but its command stays in m_cmds.
			if(hiddenMode && ! t_c.getEnable()){
				TestCmdNode parent = (TestCmdNode) curNode.getParent();
				parent.remove(curNode);
				m_model.reload();
			}
		}
	}

	/**
	 * enable/disable toggle
	 * @param curNode 選択行
	 */
	public void enableTest(TestCmdNode curNode){

		TestCommandRecord t_c = m_cmds.get(curNode.getID());
		t_c.setEnable(! t_c.getEnable());
		t_c.changed();
		// Drops the first two characters, the "//" that disableTest added.
		curNode.setNodeName(curNode.getNodeName().substring(2));
	}

	/**
	 * TC番号変更
	 *
	 * @param curNode 選択行
	 */
	private void renumberTest(TestCmdNode curNode){

		// Renumbering is refused in hidden mode.
		if(hiddenMode){

			Tool.alertMSG(null, Messages.getString("TestCaseEditor.19"));
			return;
		}
		Integer oldID = curNode.getID();
		// Objects that refer to this test's subject, "oldID$0", are listed; only Cancel aborts,
		// while Yes or No continue.
		ArrayList<String> t_warning = Tool._db().getReferringObjectList(curNode.getCaseName(), oldID.toString() + "$0");

		if(t_warning != null && t_warning.size() > 0){

			int t_res = JOptionPane.showConfirmDialog(this, t_warning +Messages.getString("TestCaseEditor.70") + curNode.getNodeName() + "?");
			if(t_res == JOptionPane.CANCEL_OPTION){

				return;
			}
		}
		// References from other commands are only reported.
		ArrayList<String> w_msg = Tool._db().getReferringTestCmdList(curNode.getCaseName(),oldID.toString());
		if(w_msg != null && w_msg.size() > 0){
			
			Tool.alertMSG(null,"ALERT!!:  "+w_msg+Messages.getString("TestCaseEditor.77")); //$NON-NLS-1$
		}
		String newID = JOptionPane.showInputDialog(this, Messages.getString("TestCaseEditor.20"),oldID.toString());

		if(newID == null || ! newID.matches("[0-9]+") ){ //$NON-NLS-1$
			
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.87"));
			return;
		}
		Integer nID = Integer.valueOf(newID);
		if(! newID.matches("^[0-9]+$")){

			Tool.alertMSG(null, newID + Messages.getString("TestCaseEditor.22"));
			return;
		}
		Integer i = Integer.valueOf(newID);
		// The new ID must lie within m_begin..m_end and must not already be used; e.g. range
		// 100-199 rejects 250.
		if(i < m_begin || i > m_end){

			Tool.alertMSG(null, newID + Messages.getString("TestCaseEditor.23"));
			return;
		}
		TestCommandRecord t_c = m_cmds.get(i);
			
		if(t_c != null){

			Tool.alertMSG(null, newID + Messages.getString("TestCaseEditor.24"));
			return;
		}
		// The test is copied to the new ID and the old one is deleted without a prompt, so the old
		// records go to m_removings while their copies stay under the new ID.
		copyPasteCmd(curNode, i);
		if(i >= m_nextid){

			setNextID();
		}
		removeTest(curNode,false);
			
		// Matches the test-ID prefix of a reference such as "12$1" or "12$_".
		Pattern t_pat = Pattern.compile("([0-9]+)\\$");
		// 旧IDを参照している object の置換
		for(HashMap.Entry<String, ObjectRecord> entry : obj_table.entrySet()){
				
			ObjectRecord t_rec = entry.getValue();
		 	if(t_rec.removed)continue;

		 	int oid = t_rec.testID;
			// Records still carrying the old test ID take the new one.
			if(oldID.equals(oid)){
				
				t_rec.testID = nID;
			}
			else if(oldID < oid){

				// Only records of later tests are checked, because reuseObject offers only objects
				// of earlier tests. If the first "digits$" in the stack is the old ID, every such
				// prefix becomes the new ID: old 12, new 15 turns "12$_" into "15$_".
				Matcher t_m = t_pat.matcher(t_rec.stack);
				if(t_m.find()){
					
					String num = t_m.group(1);
					if(num.equals(oldID.toString())){
					
						t_rec.stack = t_rec.stack.replaceAll(t_pat.pattern(), 
											Matcher.quoteReplacement(newID+"$")); //$NON-NLS-1$
						t_rec.changed();
					}
				}
				if(t_rec.jSON != null){
					
					t_m = t_pat.matcher(t_rec.jSON);
					String t_json = t_rec.jSON;
					// In JSON only the old ID followed by "$" and not preceded by a digit is
					// replaced, so with old ID 12 a reference "112$1" is left alone.
					while(t_m.find()){
						
						String num = t_m.group(1);
						if(num.equals(oldID.toString())){
							
							// only the references to the old ID; others keep their tests
							t_json = t_json.replaceAll("(?<![0-9])"+oldID+"\\$",
											Matcher.quoteReplacement(newID+"$")); //$NON-NLS-1$
						}
					}
					// Flagged changed only when the text actually differs.
					if(! t_rec.jSON.equals(t_json)){
						t_rec.jSON = t_json;
						t_rec.changed();
					}
				}
			}
		}
		// Commands after the old ID get relink with the old and new IDs as strings, e.g.
		// relink("12", "15").
		for(HashMap.Entry<Integer, TestCommandRecord> entry : m_cmds.entrySet()){
			
			if(entry.getKey() > oldID){

				TestCommandRecord t_cmd = entry.getValue();
				t_cmd.relink(oldID.toString(), nID.toString());
			}
		}
		m_model.reload();
	}

	/**
	 * 引数/返り値 node の右クリックmenu
	 * @param targetNode 選択行
	 * @param e event
	 */
	private void goObjectPopUp(TestCmdNode targetNode,MouseEvent e){

		// Slot name such as "$2" or "$_" from the label.
		String n_name = targetNode.getNodeName().replaceFirst("^(\\$[0-9_]+)=.*$","$1");
		TestCommandRecord t_c = m_cmds.get(targetNode.getID());
		TestCaseRecord t_case = new TestCaseRecord(0);
		t_case.name = targetNode.getCaseName();
		t_case.include = m_include;

		JPopupMenu t_pop = new JPopupMenu();
		PluginAction.s_curNode = targetNode;
		PluginAction.s_this = this;
    	
        // The plugin with the highest priority above 0 supplies editArg, and addArg too for
        // varargs commands on slots other than "$_". A higher plugin clears and rebuilds the menu,
        // and a winning priority above 1 suppresses the built-in items.
        int m = 0;
        boolean not_skip = true;
        for(int k=0;k<Tool.plugins.size();k++){
            
				Plugin t_plug = Tool.plugins.get(k);
				int n = t_plug.getPriority(t_case,t_c,n_name);
				if(n > m){

					t_pop.removeAll();
					t_pop.add(t_plug.getMenuItem("editArg"));
					if(t_c.varArgsPos() >= 0 && ! n_name.equals("$_")){

								t_pop.add(t_plug.getMenuItem("addArg"));
					}
					m = n;
					if(n > 1){
						not_skip = false;
					}
				}
        }
        
        // For varargs commands, slots after varArgsPos can be removed: with varArgsPos 2, "$3" and
        // "$4" get the remove item.
        if(t_c.varArgsPos() >= 0 && ! n_name.equals("$_")){
        	
        	Integer t_i = Integer.valueOf(n_name.replaceFirst("\\$", ""));
			if(t_i > t_c.varArgsPos()){

				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.94"),this,targetNode)));
			}
        }

        // Built-in items: NULL for argument slots only, plus .75 and .76 for every slot.
        if (not_skip) {
			if(! n_name.equals("$0") && ! n_name.equals("$_")){

				t_pop.add(new JMenuItem(new TestNodeAction("NULL",this,targetNode)));
			}
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.75"),this,targetNode)));
			t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.76"),this,targetNode)));
        }
		t_pop.show(e.getComponent(),e.getX(),e.getY());
	}

	/**
	 * @param curNode 選択行
	 */
	public void removeVarArg(TestCmdNode curNode){

		TestCommandRecord t_cmd = m_cmds.get(curNode.getID());
		// The label "$3=..." gives "3".
		String num = curNode.getNodeName().replaceAll("^\\$([0-9]+)=.*$", "$1");
		Integer i = Integer.valueOf(num);
		
		ArrayList<String> t_warning = Tool._db().getReferringObjectList(curNode.getCaseName(), Integer.toString(curNode.getID())+"$"+num);
		String msg = Messages.getString("TestCaseEditor.29");
		if(t_warning != null && t_warning.size() > 0){
			
			msg = t_warning+Messages.getString("TestCaseEditor.95");
		}
		int t_res = JOptionPane.showConfirmDialog(this,msg+curNode.getNodeName()+"?");
		// Only Cancel aborts; Yes or No both remove.
		if(t_res == JOptionPane.CANCEL_OPTION){
			
			 return;
		}
		// The command drops its last argument type, and the records are shifted down to match:
		// each record after slot i moves one slot lower with a new id and stack. Removing "$3" of
		// "$3", "$4" and "$5" moves old 4 to 3 and old 5 to 4.
		t_cmd.removeLast();

		String t_key = Integer.toString(t_cmd.id)+"$";
		ObjectRecord target = obj_table.get(t_key+num);
		int j = i;
		ObjectRecord t_rec = obj_table.get(t_key+Integer.toString(j+1));
		while(t_rec != null){

			t_rec.stack = "$"+Integer.toString(j);
			t_rec.id = t_key+Integer.toString(j);
			t_rec.changed();
			obj_table.put(t_key+Integer.toString(j), t_rec);
			checkCompleted(t_cmd, t_rec,null);
			t_rec = obj_table.get(t_key+Integer.toString(++j+1));
		}
		// The removed record ends up under the former last key, e.g. "12$5", flagged removed.
		obj_table.put(t_key+Integer.toString(j),target);
		target.removed = true;

		target.id = t_key+Integer.toString(j);
		target.changed();
		// With both rec and ast null, argStatus is rebuilt from obj_table and removed slots are
		// skipped.
		checkCompleted(t_cmd, null,null);
    	// Removes the tree node whose label starts with the former last slot number.
    	for(int k=0;k<curNode.getParent().getChildCount();++k){
    		
    		TestCmdNode parent = (TestCmdNode) curNode.getParent();
    		TestCmdNode t_node = (TestCmdNode) parent.getChildAt(k);
    		if(t_node.getNodeName().startsWith("$" + Integer.toString(j))){
				
    			parent.remove(t_node);
    			break;
    		}
    	}
		m_model.reload();
	}
	
	/**
	 * 引数にnullを設定する
	 * @param curNode 選択行
	 */
	public void setNullObject(TestCmdNode curNode){
		
		// "$2=..." gives stack "$2" and number "2".
		String t_stack = curNode.getNodeName().replaceAll("^(\\$[0-9]+)=.*$", "$1"); //$NON-NLS-1$
		String num = t_stack.replaceAll("^.*\\$([0-9]+)$","$1");
		int t_ID = curNode.getID();
		String t_key = (Integer.valueOf(t_ID)).toString()+t_stack;
		ObjectRecord t_rec = obj_table.get(t_key);
		String cname = t_rec.className;
        // A record not edited in memory is read from the database; with no row, a new POJO record
        // is made with the class passed through primitiveToFQN.
        if(! t_rec.isUpdated()){
        	t_rec = Tool._db().getObjectRecord(t_rec);
        }
		if(t_rec == null){
			t_rec = new ObjectRecord(2);
			t_rec.testID = t_ID;
			t_rec.stack = t_stack;
			t_rec.isPOJO = true;
			t_rec.className = Tool.primitiveToFQN(cname);
		}
		// The JSON text "null" is the value this slot receives.
		t_rec.jSON = "null"; //$NON-NLS-1$
		t_rec.changed();
		obj_table.put(t_key,t_rec);

		// The label loses any "(done)"; checkCompleted then sets the slot's flag from isCompleted.
		curNode.setNodeName("$"+num+"="+t_rec.className+" "+t_rec.stack);
		checkCompleted(m_cmds.get(t_ID),t_rec,null);
	}

	/**
	 * set completed true and rewrite
	 * @param cmd object
	 * @param rec 更新された引数 (null可)
	 * @param ast 更新されたassert (null可)。rec,astともnullなら全体を作り直す
	 */
	private void checkCompleted(TestCommandRecord cmd,ObjectRecord rec,AssertRecord ast){

		// Three modes. With rec, the flag at the slot index parsed from rec.id is set; with ast,
		// the last flag is set; with both null, the array is rebuilt.
		String t_status = "";
		Boolean[] blist = (Boolean[]) Tool.getObjectfromJSON(Boolean[].class, cmd.argStatus);
        
		// Rebuild: keeps the first and last flags and between them collects "id$1", "id$2"...
		// until a key is missing, skipping removed records. For 12$1 done, 12$2 removed and 12$3
		// not done, [t,x,x,x,f] becomes [t,true,false,f].
		if(ast == null && rec == null){ // refresh() mode

			ArrayList<Boolean> new_list = new ArrayList<>();
			new_list.add(blist[0]); // 不変
			String t_key = Integer.toString(cmd.id)+"$";
			Integer j = 1;
			ObjectRecord t_rec = obj_table.get(t_key+j.toString());
        
			while(t_rec != null){

				if( ! t_rec.removed ){

					new_list.add(Boolean.valueOf(t_rec.completed));
				}
				t_rec = obj_table.get(t_key+(++j).toString());
			}
			new_list.add(blist[blist.length-1]); // 不変
			t_status = Tool.getJSONfromObject(new_list.toArray(new Boolean[new_list.size()]));
		}
		else{

			if(ast == null){

				// rec.id must have the form "digits$digits": "12$3" gives index 3.
				String num = rec.id.replaceAll("^[0-9]+\\$([0-9]+)$","$1");
				blist[Integer.valueOf(num)] = rec.isCompleted(); // 解除の場合も
			}
			else if(ast != null){

				blist[blist.length-1] = ast.isCompleted();
			}
			t_status = Tool.getJSONfromObject(blist);
		}
		cmd.argStatus = t_status;
		cmd.isComplete();
		cmd.changed();
	}

	/**
	 * パラメータや返り値として既に生成されたオブジェクトを使う
	 * どのテストのどの返り値を使うかの指定だけなので、画面が複雑になることはない。
	 *
	 * @param curNode 選択行
	 */
	private void reuseObject(TestCmdNode curNode){
        
		// The class name is read from the label: "$2=java.util.List x" gives "java.util.List".
		String cname = curNode.getNodeName().replaceFirst("^\\$[0-9]+=([\\w\\.\\[\\]]+).*$", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayList<Integer> test_list = new ArrayList<>();

		HashMap<Integer,String[]> stack_map = new HashMap<>();

		ArrayList<String> t_slots = new ArrayList<>();
		
		// Scans IDs from m_begin up to, but not including, this command's ID, skipping unused IDs.
		// Each earlier command whose class, return type or an argument class equals cname is
		// offered with slots "$0", "$_" or "[cname,stack]".
		for(int i=m_begin;i<curNode.getID();++i){

			t_slots.clear();
			TestCommandRecord t_rec = m_cmds.get(i);
			if(t_rec == null)continue;
 
            if(t_rec.className.equals(cname)){
                
            	if(! test_list.contains(t_rec.id)){
            		
            		test_list.add(t_rec.id);
            	}
            	t_slots.add("$0");
            }
            if(t_rec.returnType.equals(cname)){
            	
                if(! test_list.contains(t_rec.id)){
                	
                	test_list.add(t_rec.id);
                }
                t_slots.add("$_");
            }
            
            for(int j=0;j<t_rec.numArgs();++j){
            	
                if(t_rec.getArgClass(j).equals(cname)){
                	
                    if(! test_list.contains(t_rec.id)){
                    	test_list.add(t_rec.id);
                    }
                    t_slots.add("["+cname+","+t_rec.getArgStack(j)+"]");
                }
            }
            if(t_slots.size() > 0){
            	
            	stack_map.put(t_rec.id, t_slots.toArray(new String[t_slots.size()]));
            }
		}
		ReuseArguments t_dial = new ReuseArguments(this,test_list,m_cmds,stack_map);
		t_dial.setVisible(true);
		String t_name = curNode.getNodeName();

		// The choice is read as soon as setVisible returns; an ID of 0 or less means nothing was
		// chosen.
		if(t_dial.getID() > 0){

			// Test ID plus slot, e.g. 7 and "$_" give "7$_"; the label becomes "$2=Class
			// 7$_(done)".
			String r_name = Integer.toString(t_dial.getID())+t_dial.getArg();
			t_name = t_name.replaceFirst("^(\\$[0-9]+=[\\w\\.\\[\\]]+).*$", 
					"$1 "+Matcher.quoteReplacement(r_name)+"(done)"); //$NON-NLS-1$
			
			String t_stack = t_name.replaceFirst("^(\\$[0-9]+)=.*$", "$1");

			int t_ID = curNode.getID();
			TestCommandRecord t_cmd = m_cmds.get(t_ID);
			String t_key = Integer.toString(t_ID)+t_stack;
			ObjectRecord t_rec = obj_table.get(t_key);
			t_rec.stack = r_name;

			// "$0" becomes the command's subject; any other slot updates the argument type at slot
			// minus one.
			if(t_key.endsWith("$0")){
                
				t_cmd.subject = r_name;
            }
            else{
        
            	Integer n = Integer.valueOf(t_stack.replaceFirst("\\$","")); //$NON-NLS-1$
            	t_cmd.setArgType(n-1, cname, r_name);
            }
            t_rec.stack = r_name;
            t_rec.completed = true; // the referred object is made by the earlier test
            t_rec.changed();
            checkCompleted(t_cmd, t_rec, null);
            curNode.setNodeName(t_name);
            m_model.reload(curNode);
		}
	}

	/**
	 * 既存のオブジェクトを $0 とする test を次のidに追加する
	 * @param curNode 選択行
	 */
	public void addTestOfObject(TestCmdNode curNode){

		// The new command takes m_nextid before the class dialog opens.
		if(m_end > m_nextid){
			TestCommandRecord t_cmd = new TestCommandRecord(2);
			t_cmd.id = m_nextid;
			setNextID();

			// The class name from the label preselects the class in ClassReadDialog.
			String c_name = curNode.getNodeName().replaceFirst("^\\$[0-9_]+=([\\.\\w\\[\\]]+).*$", "$1");
			ClassReadDialog t_dial = new ClassReadDialog(this,Tool.target_dirs,t_cmd);
			t_dial.setClassName(c_name);

			t_dial.setVisible(true);

			String prevnum = Integer.toString(curNode.getID());
			// The source object reference, e.g. the "$_" node of test 7 gives "7$_", becomes the
			// new command's subject through addCommandByPlugin.
			String prevObj = prevnum + curNode.getNodeName().replaceFirst("^(\\$[0-9_]+)=.*$","$1");
			addCommandByPlugin(m_root,new DefaultPlugin(t_dial),prevObj);
		}
		else{
			Tool.alertMSG(null, Messages.getString("TestCaseEditor.3"));
		}
	}

	/**
	 * @param targetNode 選択行
	 * @param e event
	 */
	private void goAssertPopUp(TestCmdNode targetNode,MouseEvent e){
    
		Integer i = targetNode.getID();
		TestCommandRecord t_c = m_cmds.get(i);
		TestCaseRecord t_case = new TestCaseRecord(0);
		t_case.name = targetNode.getCaseName();
		t_case.include = m_include;
    	
		JPopupMenu t_pop = new JPopupMenu();
		PluginAction.s_curNode = targetNode;
		PluginAction.s_this = this;

		int m = 0;
		boolean not_skip = true;
		for(int k=0;k<Tool.plugins.size();k++){
			
			Plugin t_plug = Tool.plugins.get(k);
			// Plugins are asked with the slot name "ASSERT". The best one above 0 supplies
			// editAssert if it returns an item, and a winning priority above 1 suppresses the
			// built-in items.
			int n = t_plug.getPriority(t_case,t_c,"ASSERT");
			if(n > m){

				t_pop.removeAll();
				JMenuItem t_item = t_plug.getMenuItem("editAssert");
				if(t_item != null){
					
					t_pop.add(t_item);
				}
				m = n;
				
				if(n > 1){
					not_skip = false;
				}
			}
		}
		if(not_skip){

			// A label of exactly "null" gets the item for .9, any other the item for .107; the
			// popup appears only if it holds at least one item.
			if(targetNode.getNodeName().equals("null")){
                
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.9"),this,targetNode)));
			}
			else{
				t_pop.add(new JMenuItem(new TestNodeAction(Messages.getString("TestCaseEditor.107"),this,targetNode)));
			}
		}
		if(t_pop.getComponentCount() > 0){

			t_pop.show(e.getComponent(),e.getX(),e.getY());
		}
	}
	private void editAssertByPlugin(TestCmdNode curNode,Plugin plug,String opt){
		
		Integer i_num = curNode.getID();
		String t_id = i_num.toString();

		TestCommandRecord t_c = m_cmds.get(curNode.getID());
		TestCaseRecord t_case = new TestCaseRecord(0);
		t_case.name = curNode.getCaseName();
		t_case.include = m_include;

		// The assert is taken from memory, else from the database, else created new, and is stored
		// in m_assert before the plugin sees it.
		AssertRecord t_ast = m_assert.get(curNode.getID());

		if(t_ast == null){
			
			t_ast = Tool._db().getAssert(i_num);

			if(t_ast == null){

				t_ast = new AssertRecord(2);
				t_ast.id = Integer.valueOf(t_id);
			}
			m_assert.put(i_num, t_ast);
		}
		// The copy taken before editing lets equals detect a change; only a changed assert is
		// flagged and updates the last argStatus entry.
		AssertRecord t_clone = t_ast._dup(true);
		plug.editAssert(t_ast,t_c);
		if(! t_ast.equals(t_clone)){

			t_ast.changed();
			m_assert.put(i_num, t_ast);
			checkCompleted(t_c,null,t_ast);
		}
		
		// An enabled assert is labelled with its criteria type, or message .62 when that is empty,
		// plus "(done)" when complete; a disabled one is labelled "skip".
		if(t_ast.enable){
			
			String t_done = "";
			if(t_ast.isCompleted()){
				
				t_done = "(done)";
			}
			String t_type = t_ast.criteriaType;
			if(t_type == null || t_type.length() == 0){

				t_type = Messages.getString("TestCaseEditor.62"); //$NON-NLS-1$
			}
			curNode.setNodeName("Assert="+t_type+t_done);
		}
		else{
			
			curNode.setNodeName("skip");
		}

		m_model.reload(curNode);
	}
	

	/**
	 * disable assert
	 * @param curNode 選択行
	 */
	private void disableAssert(TestCmdNode curNode){
	
		// Only an assert already in memory is flagged; the label becomes "skip" either way.
		AssertRecord t_ast = m_assert.get(curNode.getID());
		if(t_ast != null){
			
			t_ast.setEnable(false);
			t_ast.changed();
		}
		curNode.setNodeName("skip");
		m_model.reload(curNode);
	}
	
	/**
	 * enable assert
	 * @param curNode 選択行
	 */
	private void enableAssert(TestCmdNode curNode){
		
		AssertRecord t_ast = m_assert.get(curNode.getID());
		Integer i_num = curNode.getID();

		// Without an assert in memory the label goes back to the plain "Assert=id" form.
		if(t_ast != null){
			
			t_ast.setEnable(true);
			t_ast.changed();
    		
			if(t_ast.enable){
        		
				String t_done = ""; //$NON-NLS-1$
				if(t_ast.isCompleted()){
        			
					t_done = "(done)"; //$NON-NLS-1$
				}
				String t_type = t_ast.criteriaType;
				if(t_type == null || t_type.length() == 0){

					t_type = Messages.getString("TestCaseEditor.71"); //$NON-NLS-1$
				}
				curNode.setNodeName("Assert="+t_type+t_done);
			}
			else{
	    		
				curNode.setNodeName("skip");
			}
		}
		else{
    		
			curNode.setNodeName("Assert="+i_num.toString());
		}
		m_model.reload(curNode);
	}
    
	/**
	 * 次のTCID
	 */
	private void setNextID(){

		// One past the largest ID in m_cmds: IDs 100 and 105 give 106. With no commands and
		// m_nextid still 0, it starts at m_begin.
		int n = 0;
		if(m_cmds.size() > 0){
			
			for(HashMap.Entry<Integer, TestCommandRecord> entry : m_cmds.entrySet()){
	            
				if(entry.getValue().id >= n){

					n = entry.getValue().id + 1;
				}
			}
		}
		else if(m_nextid == 0){

			n = m_begin;
		}
		m_nextid = n;
	}

	/**
	 * Menu action for the built-in items. It picks the editor method by comparing its display name
	 * with message strings, so an item only works if its text equals one of them; the first match
	 * wins.
	 */
	class TestNodeAction extends AbstractAction {

		String m_name;
		TestCmdNode curNode;
		TestCaseEditor m_master;
		
		TestNodeAction(String name,TestCaseEditor master,TestCmdNode targetNode) {

			// "Name" is the key Action.NAME uses, so this sets the menu text.
			putValue("Name",name);
			m_name = name;
			curNode = targetNode;
			m_master = master;
		}
		
		public void actionPerformed(ActionEvent e) {

			if(m_name.equals(Messages.getString("TestCaseEditor.113"))){

				m_master.renTestCase(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.114"))){

				m_master.describeTestCase(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.90"))){
				
				m_master.includeTestCase(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.33"))){
				
				m_master.unLoggableTestCase(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.38"))){
				
				m_master.loggableTestCase(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.120"))){

				m_master.addTestOfObject(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.115"))){

				m_master.copyAddTest(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.11"))){

				m_master.enableTest(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.116"))){

				m_master.disableTest(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.46"))){

				m_master.setSnapshot(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.15"))){

				m_master.resetSnapshot(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.117"))){

				m_master.removeTest(curNode,true);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.119"))){

				m_master.reuseObject(curNode);
			}
			else if(m_name.equals("NULL")){

				m_master.setNullObject(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.94"))){

				m_master.removeVarArg(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.122"))){

				m_master.disableAssert(curNode);
			}
			else if(m_name.equals(Messages.getString("TestCaseEditor.4"))){

				m_master.enableAssert(curNode);
			}
			else if(m_name.startsWith(Messages.getString("TestCaseEditor.12"))){

				m_master.renumberTest(curNode);
			}
		}
	}
	
	/**
	 * Plugin menu action. s_this and s_curNode are static and set by each popup builder before its
	 * items are created, so every item acts on the node of the most recently built popup.
	 */
	static class PluginAction extends AbstractAction {

		static TestCaseEditor s_this;
		static TestCmdNode s_curNode;
		String m_cmd, m_opt;
		Plugin m_p;
        
		PluginAction(String cmd,String name,String opt,Plugin p) {
        	// An empty name only raises an alert naming the plugin's class; the action is still
        	// built, with no menu text.
        	if(name != null && name.length() > 0){
        		
        		putValue("Name",name);
        	}
        	else{
        		Tool.alertMSG(null,Messages.getString("TestCaseEditor.108")+p.getClass().getName()); //$NON-NLS-1$
        	}
        	m_cmd = cmd;
        	m_opt = opt;
        	m_p = p;
        }
        
        /**
         * These command strings match those the popup builders request: "addCommand", "addArg",
         * "editArg" and "editAssert"; any other string does nothing.
         */
        public void actionPerformed(ActionEvent e) {
            
        	if(m_cmd.equals("addCommand")){ //$NON-NLS-1$
                
        		s_this.addCommandByPlugin(s_curNode,m_p,null);
        	}
        	else if(m_cmd.equals("addArg")){

        		s_this.addArgByPlugin(s_curNode,m_p,m_opt);
        	}
        	else if(m_cmd.equals("editArg")){

        		s_this.editArgByPlugin(s_curNode,m_p,m_opt);
        	}
        	else if(m_cmd.equals("editAssert")){

        		s_this.editAssertByPlugin(s_curNode,m_p,m_opt);
        	}
		}
	}

	/**
	 * @param cmd Action command
	 * @param name Plugin display name
	 * @param opt extra options
	 * @param p Plugin
	 */
	public static JMenuItem getMenuItem(String cmd,String name,String opt,Plugin p){

		return new JMenuItem(new PluginAction(cmd,name,opt,p));
	}

	public boolean isOK(){
		return m_isOK;
	}
	/**
	 * Writes only the case header into rec: the name from the root, so a rename is included, the
	 * range, include and loggable flags, and the snapshot ID or 0. Commands and objects are not
	 * copied.
	 */
	public void copyData(TestCaseRecord rec){
			rec.description	= m_desc;
			rec.name 		= m_root.getCaseName();
			rec.begin		= m_begin;
			rec.end			= m_end;
			int n = 0;
			if(m_snapshot != null){
				n = m_snapshot.getID();
			}
			rec.snapshot 	= n;
			rec.include	 	= m_include;
			rec.loggable	= m_loggable;
	}
}
