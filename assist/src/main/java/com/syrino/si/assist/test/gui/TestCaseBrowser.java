package com.syrino.si.assist.test.gui;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.Tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The main window: lists the stored cases and opens the editor, the runs and the settings. Every
 * menu item calls one public method, so the actions can also be called directly.
 */
public class TestCaseBrowser extends JFrame {

	EnvironmentData m_env;
	private ArrayList<TestCaseRecord> m_cases = new ArrayList<TestCaseRecord>();
	private JTextField m_filter;
	private JTable m_table;
	private DefaultTableModel m_model;
	private JTextArea m_status;
	private JLabel m_count;
	/**
	 * Items that need the database and the plugins; they stay disabled without a connection.
	 */
	private ArrayList<JMenuItem> m_dbItems = new ArrayList<JMenuItem>();

	public TestCaseBrowser() {
		setTitle(Messages.getString("TestCaseBrowser.0"));

		JMenuBar t_bar = new JMenuBar();
		JMenu t_case = new JMenu(Messages.getString("TestCaseBrowser.1"));
		t_case.add(dbItem("TestCaseBrowser.2", new ActionListener(){
			public void actionPerformed(ActionEvent e){ newCase(); }
		}));
		t_case.add(dbItem("TestCaseBrowser.3", new ActionListener(){
			public void actionPerformed(ActionEvent e){ editCase(); }
		}));
		t_case.add(dbItem("TestCaseBrowser.4", new ActionListener(){
			public void actionPerformed(ActionEvent e){ deleteCase(); }
		}));
		t_case.add(dbItem("TestCaseBrowser.5", new ActionListener(){
			public void actionPerformed(ActionEvent e){ refreshList(); }
		}));
		t_case.addSeparator();
		JMenuItem t_exit = new JMenuItem(Messages.getString("TestCaseBrowser.6"));
		t_exit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				dispatchEvent(new WindowEvent(TestCaseBrowser.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		t_case.add(t_exit);
		t_bar.add(t_case);

		JMenu t_run = new JMenu(Messages.getString("TestCaseBrowser.7"));
		t_run.add(dbItem("TestCaseBrowser.8", new ActionListener(){
			public void actionPerformed(ActionEvent e){ runSelected(false); }
		}));
		t_run.add(dbItem("TestCaseBrowser.9", new ActionListener(){
			public void actionPerformed(ActionEvent e){ runSelected(true); }
		}));
		t_bar.add(t_run);

		JMenu t_tools = new JMenu(Messages.getString("TestCaseBrowser.10"));
		JMenuItem t_envItem = new JMenuItem(Messages.getString("TestCaseBrowser.11"));
		t_envItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){ openEnvironment(); }
		});
		t_tools.add(t_envItem);
		t_tools.add(dbItem("TestCaseBrowser.12", new ActionListener(){
			public void actionPerformed(ActionEvent e){ createTables(); }
		}));
		t_tools.add(dbItem("TestCaseBrowser.13", new ActionListener(){
			public void actionPerformed(ActionEvent e){ rebuildFakes(); }
		}));
		t_tools.add(dbItem("TestCaseBrowser.14", new ActionListener(){
			public void actionPerformed(ActionEvent e){ editFakeMethod(); }
		}));
		t_tools.add(dbItem("TestCaseBrowser.15", new ActionListener(){
			public void actionPerformed(ActionEvent e){ editPluginProperties(); }
		}));
		t_bar.add(t_tools);
		setJMenuBar(t_bar);

		JPanel t_top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		t_top.add(new JLabel(Messages.getString("TestCaseBrowser.16")));
		m_filter = new JTextField("%", 30);
		m_filter.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){ refreshList(); }
		});
		t_top.add(m_filter);
		JButton t_search = new JButton(Messages.getString("TestCaseBrowser.17"));
		t_search.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){ refreshList(); }
		});
		t_top.add(t_search);
		getContentPane().add(t_top, BorderLayout.NORTH);

		String[] t_cols = new String[8];
		for(int i = 0; i < t_cols.length; i++){
			t_cols[i] = Messages.getString("TestCaseBrowser." + (18 + i));
		}
		m_model = new DefaultTableModel(t_cols, 0){
			@Override
			public boolean isCellEditable(int row, int col){
				return false;
			}
		};
		m_table = new JTable(m_model);
		m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				if(!e.getValueIsAdjusting()) showStatus();
			}
		});
		m_table.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount() == 2 && isConnected()) editCase();
			}
		});
		m_status = new JTextArea(4, 40);
		m_status.setEditable(false);
		JSplitPane t_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_table), new JScrollPane(m_status));
		t_split.setResizeWeight(0.75);
		getContentPane().add(t_split, BorderLayout.CENTER);
		m_count = new JLabel(" ");
		getContentPane().add(m_count, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				closeBrowser();
			}
		});

		// Frame mode is the one mode in which TestSubMain does not read the environment itself.
		m_env = Tool.readEnvironment(true);
		// Without a connection setEnvironment returns before the plugins are built, and the
		// editor needs them; the environment dialog connects again when the connection is missing.
		while(!isConnected()){
			int t_ans = JOptionPane.showConfirmDialog(null, Messages.getString("TestCaseBrowser.29"), "", JOptionPane.YES_NO_OPTION);
			if(t_ans != JOptionPane.YES_OPTION || !openEnvironment()){
				break;
			}
		}
		if(isConnected() && !Tool._db().isReady()){
			int t_ans = JOptionPane.showConfirmDialog(null, Messages.getString("TestCaseBrowser.30"), "", JOptionPane.YES_NO_OPTION);
			if(t_ans == JOptionPane.YES_OPTION){
				createTables();
			}
		}
		updateEnabled();
		refreshList();
	}

	private JMenuItem dbItem(String key, ActionListener l){
		JMenuItem t_item = new JMenuItem(Messages.getString(key));
		t_item.addActionListener(l);
		m_dbItems.add(t_item);
		return t_item;
	}

	public boolean isConnected(){
		return Tool._db() != null && Tool.plugins != null;
	}

	private void updateEnabled(){
		for(JMenuItem t_item : m_dbItems){
			t_item.setEnabled(isConnected());
		}
	}

	/**
	 * Lists the cases whose name matches the filter (a LIKE pattern), of every group.
	 */
	public void refreshList(){
		m_model.setRowCount(0);
		m_cases = new ArrayList<TestCaseRecord>();
		m_status.setText("");
		if(!isConnected()){
			m_count.setText(" ");
			return;
		}
		m_cases = Tool._db().getTestCaseList(m_filter.getText(), 0, 0, "", Tool.version);
		for(TestCaseRecord r : m_cases){
			m_model.addRow(new Object[]{r.name, r.begin + " - " + r.end, r.description, r.include,
					r.snapshot, r.loggable, r.groupCode, r.version});
		}
		m_count.setText(Messages.getString("TestCaseBrowser.26") + Tool._db().countCase()
				+ Messages.getString("TestCaseBrowser.27") + Tool.group_code
				+ Messages.getString("TestCaseBrowser.28") + Tool.version);
	}

	/**
	 * The cases of the selected rows, in list order.
	 */
	public List<TestCaseRecord> getSelectedCases(){
		ArrayList<TestCaseRecord> t_list = new ArrayList<TestCaseRecord>();
		for(int t_row : m_table.getSelectedRows()){
			t_list.add(m_cases.get(t_row));
		}
		return t_list;
	}

	public void select(int row){
		m_table.setRowSelectionInterval(row, row);
	}

	private void showStatus(){
		List<TestCaseRecord> t_sel = getSelectedCases();
		if(t_sel.isEmpty() || !isConnected()){
			m_status.setText("");
			return;
		}
		TestCaseRecord r = t_sel.get(0);
		m_status.setText(Tool._db().getCaseStatus(r.name, String.valueOf(r.begin), String.valueOf(r.end))
				+ "\n" + Messages.getString("TestCaseBrowser.36") + r.description
				+ "\n" + Messages.getString("TestCaseBrowser.37") + r.include);
	}

	private TestCaseRecord selectedCase(){
		List<TestCaseRecord> t_sel = getSelectedCases();
		if(t_sel.isEmpty()){
			JOptionPane.showMessageDialog(this, Messages.getString("TestCaseBrowser.33"));
			return null;
		}
		return t_sel.get(0);
	}

	public void newCase(){
		editCase(Tool._db().getNewTestCase(Tool.version));
	}

	public void editCase(){
		TestCaseRecord t_rec = selectedCase();
		if(t_rec != null){
			editCase(t_rec);
		}
	}

	/**
	 * Opens the modal editor on rec; Save writes the case, Close discards the edits.
	 */
	public void editCase(TestCaseRecord rec){
		TestCaseRecord t_orig = rec._dup();
		TestCaseEditor t_ed = new TestCaseEditor(this, rec, m_env.hiddenMode);
		t_ed.setVisible(true);
		if(t_ed.isOK()){
			saveCase(t_ed, rec, t_orig);
		}
		refreshList();
	}

	/**
	 * Copies the editor's data into rec and writes the case. A renamed stored case is written as
	 * "new\told", the form TestCaseRecord.getUpdateSQL reads.
	 */
	public boolean saveCase(TestCaseEditor ed, TestCaseRecord rec, TestCaseRecord orig){
		ed.copyData(rec);
		if(rec.isNew() && "NEW".equals(rec.name)){
			Tool.alertMSG(null, Messages.getString("TestCaseBrowser.31"));
			return false;
		}
		if(!rec.isNew() && !rec.isEquivalentTo(orig)){
			if(!rec.name.equals(orig.name)){
				rec.name = rec.name + "\t" + orig.name;
			}
			rec.changed();
		}
		// The editor may leave null entries (a removed test without an assert, a pasted command
		// without an object); saveTestCase would fail on them.
		ed.m_removings.removeIf(Objects::isNull);
		ed.obj_table.values().removeIf(Objects::isNull);
		boolean t_ok = false;
		try {
			t_ok = Tool._db().saveTestCase(rec, ed.m_removings, ed.m_cmds, ed.obj_table, ed.m_assert);
		} catch (SQLException e) {
			Tool.alertMSG(null, e.getMessage());
		}
		if(!t_ok){
			Tool.alertMSG(null, Messages.getString("TestCaseBrowser.32"));
		}
		return t_ok;
	}

	public void deleteCase(){
		TestCaseRecord t_rec = selectedCase();
		if(t_rec != null){
			deleteCase(t_rec.name);
		}
	}

	/**
	 * The same confirm and messages as the delete verb of TestSubMain.
	 */
	public void deleteCase(String caseName){
		int result = JOptionPane.showConfirmDialog(this, caseName + Messages.getString("TestCaseBrowser.53"));
		if(result == JOptionPane.YES_OPTION){
			try {
				Tool._db().removeCase(caseName, Tool.version);
				JOptionPane.showMessageDialog(this, Messages.getString("TestCaseBrowser.38"));
			} catch (SQLException e) {
				Tool.alertMSG(null, Messages.getString("TestCaseBrowser.51") + e.getMessage());
			}
		}
		refreshList();
	}

	public void runSelected(boolean editMode){
		List<TestCaseRecord> t_sel = getSelectedCases();
		if(t_sel.isEmpty()){
			JOptionPane.showMessageDialog(this, Messages.getString("TestCaseBrowser.33"));
			return;
		}
		ArrayList<String> t_names = new ArrayList<String>();
		for(TestCaseRecord r : t_sel){
			t_names.add(r.name);
		}
		runCases(t_names, editMode);
	}

	/**
	 * Runs each case in its own -execCase child, as TestSubMain.execProcessMode does: a case runs
	 * once per process, and rebuilt fakes need a new JVM. The results so far are shown after
	 * each case. The returned worker is already started.
	 */
	public SwingWorker<Void, String> runCases(final List<String> names, final boolean editMode){
		SwingWorker<Void, String> t_worker = new SwingWorker<Void, String>(){
			@Override
			protected Void doInBackground(){
				String userDir = Tool.s_userdir;
				String cmd = Tool.s_jarname + ".jar";
				String result = "";
				for(String t_name : names){
					StringBuilder output = new StringBuilder();
					int exitCode = Tool.executeCommand(output, userDir, "java", "-jar", cmd, "-execCase", "-editmode:" + editMode, "-caseName:" + Tool.esq4CMD(t_name), "-child_mode:true");
					// A stop at a test is reported with its id, e.g. exit code 1003 is shown as 3.
					int stoppedId = Tool.stoppedTestId(exitCode, output);
					if(stoppedId > 0){
						Tool.alertMSG(null, Messages.getString("TestCaseBrowser.56") + Integer.toString(stoppedId) + "!");
					}
					else if(exitCode > 0){
						Tool.alertMSG(null, cmd + " failed in " + userDir + ".(ExitCode=" + Integer.toString(exitCode) + ")\n" + output);
					}
					if(output.length() > 0){
						result += output;
						publish(result);
					}
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks){
				Tool.displayResult(chunks.get(chunks.size() - 1));
			}
		};
		t_worker.execute();
		return t_worker;
	}

	/**
	 * Opens the environment dialog; saved settings are written to tclenv.json and applied. A
	 * missing connection is opened again by Tool.setEnvironment. Returns false on Cancel.
	 */
	public boolean openEnvironment(){
		EnvironmentData t_env = Tool.openEnvironmentDialog(this, m_env);
		if(t_env == null){
			return false;
		}
		Tool.saveEnvironment(t_env);
		m_env = t_env;
		updateEnabled();
		refreshList();
		return true;
	}

	/**
	 * Runs $LIBDIR\createtable.sql. A missing file does nothing, so the tables are checked
	 * afterwards.
	 */
	public void createTables(){
		Tool._db().createTable();
		if(!Tool._db().isReady()){
			Tool.alertMSG(null, Messages.getString("TestCaseBrowser.39"));
		}
		refreshList();
	}

	public boolean rebuildFakes(){
		// refleshFakes alerts the failure itself.
		boolean t_ok = Tool.refleshFakes();
		if(t_ok){
			JOptionPane.showMessageDialog(this, Messages.getString("TestCaseBrowser.34"));
		}
		return t_ok;
	}

	public void editFakeMethod(){
		// Without an owning case editor the Remove button stays disabled; a case of another group
		// viewed before must not keep Update disabled here.
		MethodEditor.s_owner = null;
		TestCaseEditor.unableMode = false;
		MethodEditor t_ed = new MethodEditor(null, null, null, null, null);
		t_ed.setVisible(true);
		FakeMethodRecord t_f = null;
		if(t_ed.is_OK && (t_f = t_ed.getFakeMethodRecord()) != null){
			saveFakeMethod(t_f);
		}
	}

	public void saveFakeMethod(FakeMethodRecord f){
		try {
			Tool._db().updateRecordBySQL(f.getUpdateSQL(), true);
		} catch (SQLException e) {
			Tool.alertMSG(null, e.getMessage());
		}
	}

	public void editPluginProperties(){
		String[] t_names = new String[Tool.plugins.size()];
		for(int i = 0; i < t_names.length; i++){
			t_names[i] = Tool.plugins.get(i).getClass().getName();
		}
		Object t_sel = JOptionPane.showInputDialog(this, Messages.getString("TestCaseBrowser.35"), "",
				JOptionPane.PLAIN_MESSAGE, null, t_names, t_names[0]);
		for(int i = 0; i < t_names.length; i++){
			if(t_names[i].equals(t_sel)){
				editPluginProperties(Tool.plugins.get(i));
			}
		}
	}

	/**
	 * The plugin edits its map, which is kept under its class name in plugins_properties of
	 * tclenv.json.
	 */
	public void editPluginProperties(Plugin plugin){
		String t_cls = plugin.getClass().getName();
		if(m_env.plugins_properties == null){
			m_env.plugins_properties = new HashMap<String, HashMap<String, String>>();
		}
		HashMap<String, String> t_props = m_env.plugins_properties.get(t_cls);
		if(t_props == null){
			t_props = new HashMap<String, String>();
		}
		plugin.editProperties(t_props);
		m_env.plugins_properties.put(t_cls, t_props);
		Tool.saveEnvironment(m_env);
	}

	/**
	 * Called when the window closes: keeps the settings (prevPath among them) and releases the
	 * connection, the plugins and the result window.
	 */
	public void closeBrowser(){
		Tool.saveEnvironment(m_env);
		Tool.destroy();
	}
}
