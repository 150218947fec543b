package com.syrino.si.assist.run;

import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Mediate commit/rollback/createTable/select/insert/update/delete operation.
 * 
 * Receives commands from the owner process on stdin
 * and sends results to the owner process on stdout.
 * 
 */
public class DBMediator
{
	public static Connection s_connect = null;
	/**
	 * A single statement is shared by all commands. close() and update() with a commit reset it to
	 * null, while update() without a commit keeps it open for the next update.
	 */
	private static Statement m_statement = null;
	private OutputStreamWriter m_out = null;
	private OutputStreamWriter m_err = null;
	/**
	 * Written by the command loop and read by SweepThread.
	 */
	private static long s_milisec_of_last_access;
	
	/**
	 * set stdout, opent the JDBC connection
	 * @param connect_str like jdbc:sqlite:/testcase.db [String]
	 * @return true: success, false: failure
	 */
	private boolean init(String connect_str, String uid, String pwd)
	{
		Tool.child_mode = true;
		try {
			m_out = new OutputStreamWriter(System.out, "UTF-8");
			m_err = new OutputStreamWriter(System.err, "UTF-8");
			DBMediator.s_connect = DriverManager.getConnection(connect_str, uid, pwd);
			// Auto-commit is off, so updates stay pending until a commit command, an update with
			// its flag set to true, or createTable's own commit.
			DBMediator.s_connect.setAutoCommit(false);
		} catch (SQLException | UnsupportedEncodingException e) {
			try {
				if(m_out != null) {
					// Setup failures go to stdout as <fatal>, where the owner reads replies.
					m_out.write("<fatal>" + e.getMessage() + "</fatal>\n");
					m_out.flush();
				}
			} catch (IOException e1) {
			}
			return false;
		}
		try {
			if(DBMediator.s_connect == null) {
				if(m_out != null) {
					m_out.write("<fatal>failed to connect by " + connect_str + "</fatal>\n");
					m_out.flush();
				}
				return false;
			}
			// An empty result tells the owner the connection is open.
			m_out.write("<result></result>\n");
			m_out.flush();
			return true;
		} catch (IOException e) {
			if(m_out != null) Tool.logIfDebug(null, "Connection failed @DBMediator#init.");	// destroy() not need
			return false;
		}
	}
	
	/**
	 * close JDBC connection and stream, terminate process
	 */
	private void destroy()
	{
		try {
			DBMediator.s_connect.close();
			// The acknowledgement is flushed before the pause and the stream close. System.exit(0)
			// ends the process even when one of these steps fails.
			m_out.write("<result></result>\n");
			m_out.flush();
			Thread.sleep(1000);
			m_out.close();
			m_err.close();
		} catch (SQLException | InterruptedException | IOException e) {
			printStack(e);
		}
		System.exit(0);
	}
	
	/**
	 * @param cmds connectStr, uid, pwd, gc
	 */
	@SuppressWarnings("unchecked")
	public void execMain(HashMap<String, Object> cmds)
	{
		String conn_str = "";
		if(cmds.containsKey("connectStr")) {
			conn_str = cmds.get("connectStr").toString();
		} else {
			try {
				// Without a connect string, this writes a fatal reply, closes stdout and returns
				// without entering the command loop.
				m_out = new OutputStreamWriter(System.out, "UTF-8");
				m_out.write("<fatal>failed to connect >> connectStr is null.</fatal>\n");
				m_out.flush();
				m_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		String uid = "";
		if(cmds.containsKey("uid")) uid = cmds.get("uid").toString();
		String pwd = "";
		if(cmds.containsKey("pwd")) pwd = cmds.get("pwd").toString();
		
		SweepThread t_thread = null;
		// The idle sweep starts only when gc is the exact string "true".
		if(cmds.containsKey("gc") && cmds.get("gc").toString().equals("true")) {
			t_thread = new SweepThread();
			t_thread.start();
			s_milisec_of_last_access = System.currentTimeMillis();
		}

		if(init(conn_str, uid, pwd))
		{
			Tool.alertMSG(null, "init4");
			BufferedReader istream;
			try {
				istream = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				printStack(e);
				return;
			}
			// Each handled command answers with one line on stdout: <result>, <error> or <fatal>.
			// The loop runs until destroy() exits the process.
			while(DBMediator.s_connect != null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					printStack(e1);
				}
				// Refreshed on every pass of the loop, including passes that read no command.
				s_milisec_of_last_access = System.currentTimeMillis();
				String t_command = Tool.readResultFromStream(istream, false);
				if(t_command != null && t_command.length() > 0) {
					// A command is one tag pair whose opening and closing names must match; a
					// mismatch is dropped with no reply. The greedy body keeps inner tags, so
					// "<getAssert>SELECT ...</getAssert>" gives cmd1 "getAssert" and the full
					// SELECT as sqls.
					Pattern t_pat = Pattern.compile("^\\s*<(\\w+?)>([\\s\\S]*)</(\\w+?)>\\s*$");
					Matcher t_m = t_pat.matcher(t_command);
					if(t_m.find()) {
						String cmd1 = t_m.group(1);
						String sqls = t_m.group(2);
						String cmd2 = t_m.group(3);
						if(cmd1.equals(cmd2)) {
							try {
								switch(cmd1){
									case "destroy": destroy(); break;
									// Commands that return no data get an empty result line here.
									// Query commands write their own reply.
									case "updateBySQL": updateBySQL(sqls); m_out.write("<result></result>\n"); break;
									
									case "commit": commit(); m_out.write("<result></result>\n"); break;
									case "rollback": rollback(); m_out.write("<result></result>\n"); break;
									case "close": close(null); m_out.write("<result></result>\n"); break;

									case "createTable": createTable(); m_out.write("<result></result>\n"); break;

									case "selectBySQL": selectBySQL(sqls); break;
									case "countCase": countCase(sqls); break;
									
									case "getJSONRecWhere": getJSONRecWhere(sqls); break;
									case "getJSONRecord": getJSONRecord(sqls); break;
									case "getObjectRecord": getObjectRecord(sqls); break;
									case "getReusableObjectRecord": getReusableObjectRecord(sqls); break;
									case "getAssert": getAssert(sqls); break;
									case "getFakeMethods": getFakeMethods(sqls); break;
									case "getAllFakes": getAllFakes(sqls); break;
									case "getMethodSource": getMethodSource(sqls); break;
									case "getNewTestCase": getNewTestCase(sqls); break;
									case "getTestCaseList": getTestCaseList(sqls); break;
									case "getTestCmd": getTestCmd(sqls); break;
									case "getTestCmdList": getTestCmdList(sqls); break;
									case "getReferringTestCaseList": getReferringTestCaseList(sqls); break;
									case "getReferringObjectList": getReferringObjectList(sqls); break;
									case "getReferringTestCmdList": getReferringTestCmdList(sqls); break;
									case "getTestIDsByReturnType": getTestIDsByReturnType(sqls); break;
									case "getCaseStatus": getCaseStatus(sqls); break;
									case "isReady": isReady(); break;

									default: Tool.alertMSG(null, sqls + Messages.getString("DBMediator.42")); break;
								}
								// Flushed after every command so the owner can read the reply at
								// once.
								m_out.flush();
							} catch (Exception e) {
								printStack(e);
							}
						}
					}
				}
			}
		} else destroy();
	}
	/**
	 * @param out:System.out/System.err
	 * @param text: output text
	 */
	private void write(OutputStreamWriter out, String text) {
		try {
			out.write(text + "\n");
		} catch (IOException e) {
			System.err.print("<error>");e.printStackTrace();System.err.print("</error>\n");System.err.flush();
		}
	}
	/**
	 * print error stack to STDERR
	 * @param e
	 */
	private void printStack(Exception e) {
		try {
			// Flush the tag before printing the trace, because printStackTrace writes straight to
			// System.err and bypasses the buffered m_err; without the flush the tags and the trace
			// could land out of order.
			m_err.write("<error>");m_err.flush();e.printStackTrace();
			m_err.write("</error>\n");m_err.flush();
		} catch (IOException e1) {
			System.err.print("<error>");e1.printStackTrace();System.err.print("</error>\n");System.err.flush();
		}
	}
	/**
	 * check whether the table tbl_TestCaseRecord exists
	 */
	private void isReady()
	{
		try {
			// Looks only in the public schema of information_schema, and the table name must match
			// in exact case.
			String t_sql = "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'";
			ResultSet t_res = select(t_sql);
			String t_name = "";
			while(t_res.next()) {
				t_name = t_res.getString("table_name");
				if("tbl_TestCaseRecord".equals(t_name)) {
					write(m_out, "<result>true</result>");
					return;
				}
			}
			close(t_res);
		} catch (SQLException e) {
			write(m_out, "<error>" + e.getMessage() + "</error>");
			return;
		}
		write(m_out, "<result>false</result>");
		return;
	}
	/**
	 * @param sql [String]
	 * @return [ResultSet]
	 * @throws SQLException
	 */
	private ResultSet select(String sql) throws SQLException
	{
		// Every query replaces the one shared statement, so each select must be paired with
		// close() before the next command reuses m_statement.
		DBMediator.m_statement = DBMediator.s_connect.createStatement();
		return DBMediator.m_statement.executeQuery(sql);
	}
	/**
	 * @param sql [String]
	 */
	private void selectBySQL(String sql)
	{
		ArrayList<HashMap<String,String>> t_list = new ArrayList<HashMap<String,String>>();
		try {
			// The greedy group runs up to the last " from" in the text. "select a, b from t" gives
			// "a, b", which becomes ["a","b"]. Only the exact lowercase "count(*)" takes the count
			// branch.
			Pattern t_pat = Pattern.compile("(?i)^select\\s+(.+)\\s+from");;
			Matcher t_m = t_pat.matcher(sql);
			String colName = "";
			if(t_m.find()) {
				colName = t_m.group(1);
				if("count(*)".equals(colName)) {
					ResultSet t_res = select(sql);
					if(t_res.next()) {
						Integer n = t_res.getInt(1);
						HashMap<String,String> t_map = new HashMap<String,String>();
						t_map.put("count", n.toString());
						t_list.add(t_map);
					}
					close(t_res);
				} else {
					colName = colName.replace(" ", "");
					colName = colName.replace("\"", "");
					final String[] colNames = colName.split(",");
					List<String> colList = Arrays.asList(colNames);
					ResultSet t_res = select(sql);
					ResultSetMetaData t_meta = t_res.getMetaData();
					while(t_res.next()) {
						HashMap<String,String> t_map = new HashMap<String,String>();
						for(int i = 0; i < t_meta.getColumnCount(); i++) {
							String t_key = t_meta.getColumnName(i + 1);
							// Columns are kept only when their metadata name equals a listed name
							// exactly. "*" and a bare number such as "select 1 from" keep every
							// column.
							if(colName.equals("*") || colList.contains(t_key) ||
							(colName.matches("^\\d+$"))) { // case select 1 from ...
								t_map.put(t_key, t_res.getString(t_key));
							}
						}
						t_list.add(t_map);
					}
					close(t_res);
				}
				String t_result = Tool.getJSONfromObject(t_list);
				if(t_result == null) t_result = "";
				write(m_out, "<result>" + t_result + "</result>");
			} else {
				write(m_out, "<error>" + Messages.getString("DBMediator.66") + sql + "\"</error>");
			}
		} catch (SQLException e) {
			printStack(e);
		}
	}
	
	/**
	 * @param res [ResultSet]
	 * @throws SQLException
	 */
	private void close(ResultSet res) throws SQLException
	{
		// A null ResultSet is allowed; close(null) releases only the shared statement.
		if(res != null) {
			res.close();
		}
		if(DBMediator.m_statement != null) {
			DBMediator.m_statement.close();
			DBMediator.m_statement = null;
		}
	}
	
	/**
	 * @param sql [String]
	 */
	private void getJSONRecord(String sql)
	{
		try {
			ResultSet t_res = select(sql);
			JSONRecord t_rec = null;
			// Only the first row is used. With no rows the record stays null, and a null JSON
			// result is sent as an empty body.
			if(t_res.next()) {
				t_rec = new JSONRecord(0);
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getJSONRecWhere(String sql)
	{
		try {
			ArrayList<JSONRecord> t_list = new ArrayList<JSONRecord>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				JSONRecord t_rec = new JSONRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getAssert(String sql)
	{
		try {
			ResultSet t_res = select(sql);
			AssertRecord t_rec = null;
			if(t_res.next()) {
				t_rec = new AssertRecord(0);
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getObjectRecord(String sql)
	{
		try {
			ResultSet t_res = select(sql);
			ObjectRecord t_rec = null;
			if(t_res.next()) {
				t_rec = new ObjectRecord(0);
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * set only ID.
	 * @param sql [String]
	 */
	private void getReferringObjectList(String sql)
	{
		try {
			ArrayList<String> t_list = new ArrayList<String>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				// Only the ID column is returned for each row.
				t_list.add(t_res.getString("ID"));
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			Tool.alertMSG(null, e.getMessage());
		}
	}
	
	/**
	 * @param sql [String]
	 */
	private void getReusableObjectRecord(String sql)
	{
		try {
			ArrayList<ObjectRecord> t_list = new ArrayList<ObjectRecord>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				ObjectRecord t_rec = new ObjectRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getMethodSource(String sql)
	{
		try{
			ResultSet t_res = select(sql);
			FakeMethodRecord frd = new FakeMethodRecord(0);
			// Every row is read into the same record, so the last row wins. With no rows, the
			// freshly constructed record is returned.
			while(t_res.next()) {
				frd.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(frd);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getFakeMethods(String sql)
	{
		try{
			ArrayList<FakeMethodRecord> t_list = new ArrayList<FakeMethodRecord>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				FakeMethodRecord frd = new FakeMethodRecord(0);
				frd.read(t_res);
				t_list.add(frd);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getAllFakes(String sql)
	{
		try{
			ArrayList<FakeMethodRecord> t_list = new ArrayList<FakeMethodRecord>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				FakeMethodRecord frd = new FakeMethodRecord(0);
				frd.read(t_res);
				t_list.add(frd);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * 
	 * @param sql
	 */
	private void getTestIDsByReturnType(String sql)
	{
		ArrayList<String> t_list = new ArrayList<String>();
		try {
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				t_list.add(t_res.getString("ID"));
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getNewTestCase(String sql)
	{
		int n = 0;
		try {
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				// Keeps the End value of the last row, or 0 when there are none. With End = 200,
				// begin is 201 and end is 200 + s_unitSize.
				n = t_res.getInt("End");
			}
			close(t_res);
			final TestCaseRecord t_rec = new TestCaseRecord(2);
			t_rec.begin = (n + 1);
			t_rec.end = (n + TestCaseRecord.s_unitSize);
			t_rec.groupCode = Tool.group_code;
			t_rec.version = Tool.version;
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getTestCaseList(String sql)
	{
		ArrayList<TestCaseRecord> t_list = new ArrayList<TestCaseRecord>();
		TestCaseRecord t_rec = null;
		try {
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				t_rec = new TestCaseRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * set only test case ".Name"
	 * @param sql [String]
	 */
	private void getReferringTestCaseList(String sql)
	{
		try {
			ArrayList<String> t_list = new ArrayList<String>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				t_list.add(t_res.getString("Name"));
			}
			close(t_res);
			String t_result = "";
			// An empty list is sent as an empty body instead of JSON, unlike the other list
			// replies.
			if(t_list.size() > 0) {
				t_result = Tool.getJSONfromObject(t_list);
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getTestCmd(String sql)
	{
		try {
			ResultSet t_res = select(sql);
			TestCommandRecord t_rec = new TestCommandRecord(0);
			// As in getMethodSource, the last row overwrites earlier ones.
			while(t_res.next()) {
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	
	/**
	 * @param sql [String]
	 */
	private void getTestCmdList(String sql)
	{
		try{
			ArrayList<TestCommandRecord> t_list = new ArrayList<TestCommandRecord>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				TestCommandRecord t_rec = new TestCommandRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * @param sql [String]
	 */
	private void getReferringTestCmdList(String sql)
	{
		try {
			ArrayList<String> t_list = new ArrayList<String>();
			ResultSet t_res = select(sql);
			while(t_res.next()) {
				// Each entry is "ID@TestCase", for example "12@caseA".
				t_list.add(t_res.getString("ID") + "@" + t_res.getString("TestCase"));
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null) t_result = "";
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * 
	 * @param sql
	 */
	private void countCase(String sql)
	{
		try {
			Integer result = 0;
			DBMediator.m_statement = DBMediator.s_connect.createStatement();
			ResultSet t_rs = DBMediator.m_statement.executeQuery(sql);
			// Reads the first column of the first row; with no rows the reply is 0.
			if(t_rs.next()) result = t_rs.getInt(1);
			close(t_rs);
			write(m_out, "<result>" + result.toString() + "</result>");
		} catch (SQLException e) { printStack(e); }
	}
	
	/**
	 * create the tables, commit on success, rollback on failure
	 */
	private void createTable()
	{
		String err_msg = "";
		final ArrayList<String> t_list = Tool.createTableSQL();
		// An empty list runs nothing and does not commit.
		if(t_list.size() > 0) try {
			DBMediator.m_statement = DBMediator.s_connect.createStatement();
			for(int i = 0; i < t_list.size(); i++) {
				// Holds the statement being run, so a failure message shows the SQL that failed.
				err_msg = t_list.get(i);
				DBMediator.m_statement.executeUpdate(t_list.get(i));
			}
			commit();
		} catch (SQLException e) {
			Tool.alertMSG(null, e.getMessage() + "\nSQL=\n" + err_msg);
			try {
				rollback();
			} catch (SQLException e1) {
				Tool.logIfDebug(e, "@DBMediator#createTable");
			}
		} finally {
			try {
				// Always releases the shared statement, whether the tables were created or rolled
				// back.
				close(null);
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBMediator#createTable");
			}
		}
	}
	
	/**
	 * @param sqlAndCommit SQL and commit flag separated by a tab
	 * @throws SQLException 
	 */
	private void updateBySQL(String sqlAndCommit) throws SQLException
	{
		// The argument must hold a tab; text after the first tab is the commit flag. "DELETE FROM
		// t\ttrue" commits, and any flag other than "true" (in any case) leaves the transaction
		// open. A tab inside the SQL would cut it short.
		final String[] t_args = sqlAndCommit.split("\t");
		update(t_args[0], Boolean.valueOf(t_args[1]));
	}
	
	/**
	 * @param sql [String]
	 * @param doCommit
	 * @throws SQLException
	 */
	private void update(String sql, boolean doCommit) throws SQLException
	{
		// A failing statement is caught here and never reaches the caller, so the owner still gets
		// an empty result. With doCommit the whole open transaction is rolled back, including
		// earlier uncommitted updates.
		if(sql != null) try {
			if(DBMediator.m_statement == null) DBMediator.m_statement = DBMediator.s_connect.createStatement();
			DBMediator.m_statement.execute(sql);
			if(doCommit) {
				DBMediator.s_connect.commit();
			}
		} catch (SQLException e) {
			if(doCommit) {
				DBMediator.s_connect.rollback();
			}
		} finally {
			if(doCommit) {
				DBMediator.m_statement.close();
				DBMediator.m_statement = null;
			}
		}
	}
	/**
	 * commit
	 * @throws SQLException
	 */
	private void commit() throws SQLException
	{
		DBMediator.s_connect.commit();
	}
	
	/**
	 * rollback
	 * @throws SQLException
	 */
	private void rollback() throws SQLException
	{
		DBMediator.s_connect.rollback();
	}
	
	
	/**
	 * @param json JSON array of six count queries [String]
	 */
	@SuppressWarnings("unchecked")
	private void getCaseStatus(String json)
	{
		String t_result = "";
		String num_all = "";
		String num_incomp = "";
		// The JSON array must hold six queries in pairs: the first of each pair counts all rows,
		// the second counts incomplete ones, for commands, objects and asserts in that order.
		ArrayList<String> sqls = (ArrayList<String>)Tool.getObjectfromJSON(ArrayList.class, json);
		ResultSet t_rs;
	
		// TestCommandRecord
		try {
			DBMediator.m_statement = DBMediator.s_connect.createStatement();
			t_rs = DBMediator.m_statement.executeQuery(sqls.get(0));
			// A query returning no row counts as "0".
			if(t_rs.next()) num_all = t_rs.getString(1); else num_all = "0";
			t_rs.close();
		} catch (SQLException e) { printStack(e); }
		try {
			t_rs = DBMediator.m_statement.executeQuery(sqls.get(1));
			if(t_rs.next()) num_incomp = t_rs.getString(1); else num_incomp = "0";
			t_rs.close();
		} catch (SQLException e) { printStack(e); }
		t_result = "TestCommandRecord(incompleted/all) = " + num_incomp + " / " + num_all  + "\n";
	
		//	ObjectRecord
		try {
			t_rs = DBMediator.m_statement.executeQuery(sqls.get(2));
			if(t_rs.next()) num_all = t_rs.getString(1); else num_all = "0";
			t_rs.close();
		} catch (SQLException e) { printStack(e); }
		try {
			t_rs = DBMediator.m_statement.executeQuery(sqls.get(3));
			if(t_rs.next()) num_incomp = t_rs.getString(1); else num_incomp = "0";
			t_rs.close();
		} catch (SQLException e) { printStack(e); }
		t_result = t_result + "ObjectRecord(incompleted/all) = " + num_incomp + " / " + num_all + "\n";
	
		//	AssertRecord
		try {
			t_rs = DBMediator.m_statement.executeQuery(sqls.get(4));
			if(t_rs.next()) num_all = t_rs.getString(1); else num_all = "0";
			t_rs.close();
		} catch (SQLException e) { printStack(e); }
		try {
			t_rs = DBMediator.m_statement.executeQuery(sqls.get(5));
			if(t_rs.next()) num_incomp = t_rs.getString(1); else num_incomp = "0";
			t_rs.close();
		} catch (SQLException e) { printStack(e); }
		try { DBMediator.m_statement.close(); } catch (SQLException e) { printStack(e); }
		t_result = t_result + "AssertRecord(incompleted/all) = " + num_incomp + " / " + num_all + "\n";
	
		// The three summary lines are sent as one JSON-encoded string.
		write(m_out,"<result>" + Tool.getJSONfromObject(t_result) + "</result>");
	}
	
	private class SweepThread extends Thread
	{
		public void run() {
			try
			{
				Thread.sleep(60000);
				// This is a single check made 60,000 ms after start; the thread then ends. The
				// process exits only if the last access is older than 3600 * 100 = 360,000 ms,
				// which is six minutes.
				if((System.currentTimeMillis() - s_milisec_of_last_access) > (3600 * 100))
				{
					Tool.destroy();
					System.exit(0);
				}
			} catch (InterruptedException e) {
			}
		}
	}

}
