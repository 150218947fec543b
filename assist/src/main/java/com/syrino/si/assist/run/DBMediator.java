/*
 * Runs as a child process that answers database requests from its owner: execMain reads connection
 * settings from a map, opens one JDBC connection with auto-commit off, and then loops reading
 * tagged commands such as <commit></commit> from standard input. Each command is sent by name to a
 * handler that runs the body as SQL and answers with one <result>…</result> line on standard
 * output, most often JSON built by Tool. Most failures go through printStack to standard error
 * instead. All handlers share the static connection and the single static statement in
 * m_statement, so each query must be closed with close before the next handler opens another. An
 * optional SweepThread watches the time of the last non-empty command and ends the process when
 * the owner goes quiet.
 */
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
public class DBMediator{
	/**
	 * Shared by every instance: init returns at once when it is already set, and the main loop
	 * keeps running only while it is not null.
	 */
	public static Connection s_connect = null;
	/**
	 * Only one statement is tracked at a time; select replaces the reference without closing the
	 * old one, so handlers pair each select with close.
	 */
	private static Statement m_statement       = null;
	/**
	 * UTF-8 writer over standard output that carries every reply line; init creates it.
	 */
	private OutputStreamWriter m_out = null;
	private OutputStreamWriter m_err = null;
	
	/**
	 * Set on each non-empty command and at start-up when gc is on; SweepThread compares it with
	 * the clock.
	 */
	private static long s_milisec_of_last_access;
	
	/**
	 * Leaves the writers null until execMain calls init.
	 */
	public DBMediator(){}
	public DBMediator(String connectStr, String uid, String pwd){
		init(connectStr, uid, pwd);
	}

	/**
	 * Returns false after writing <fatal>message</fatal> to standard output if the encoding or the
	 * connection fails. On success it writes an empty result as the ready signal. Auto-commit is
	 * turned off, so changes wait for commit, rollback or an update with bCommit set.
	 */
	private boolean init(String connectStr, String uid, String pwd) {
		if(s_connect != null){
			return true;
		}
		Tool.child_mode  = true;
		try {
			m_out = new OutputStreamWriter(System.out, "UTF-8");
			m_err = new OutputStreamWriter(System.err, "UTF-8");
			s_connect = DriverManager.getConnection(connectStr, uid, pwd);
			s_connect.setAutoCommit(false);
		} catch (SQLException | UnsupportedEncodingException e) {
			try {
				// m_out is still null here when creating the writer itself failed.
				if(m_out != null){
					m_out.write("<fatal>" + e.getMessage() + "</fatal>\n");
					m_out.flush();
				}
			} catch (IOException e1) {
			} 
			return false;
		}
		try {
			if(s_connect == null){
				if(m_out != null){
					m_out.write("<fatal>failed to connect by " + connectStr + "</fatal>\n");
					m_out.flush();
				}
				return false;
			}else{
				m_out.write("<result></result>\n");
				m_out.flush();
			}
		} catch (IOException e) {
			if(m_out != null){
				Tool.logIfDebug(null, "Connection failed @DBMediator#init.");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Closes the connection and sends an empty result as the acknowledgement. It waits one second
	 * before closing both writers and then ends the process with status 0, so no caller code runs
	 * after it.
	 */
	protected void destroy(){
		try {
			if(s_connect != null){
				s_connect.close();
			}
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
	 * Reads connectStr (required), uid and pwd (empty when absent), and gc ("true" starts the idle
	 * sweep). If connectStr is missing, it writes a fatal line and returns without connecting.
	 */
	public void execMain(HashMap<String, Object> cmds) {
		String conn_str = "";
		BufferedReader istream;

		String t_command, cmd1, cmd2;
		String sqls = "";

		if (cmds.containsKey("connectStr")) {
			conn_str = cmds.get("connectStr").toString();
		} else {
			try {
				m_out= new OutputStreamWriter(System.out, "UTF-8");
				m_out.write("<fatal>failed to connect >> connectStr is null.</fatal>\n");
				m_out.flush();
				// Closing this writer also closes System.out beneath it.
				m_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		String uid = "";
		if (cmds.containsKey("uid")) {
			uid = cmds.get("uid").toString();
		}
		String pwd = "";
		if (cmds.containsKey("pwd")) {
			pwd = cmds.get("pwd").toString();
		}

		SweepThread t_thread = null;
		if(cmds.containsKey("gc") && cmds.get("gc").toString().equals("true")){
			t_thread = new SweepThread();
			t_thread.start();
			// Starts the idle clock now, so a process that never receives a command is still swept
			// after the idle limit.
			s_milisec_of_last_access = System.currentTimeMillis();
		}
		
		// destroy ends the process, so the return only takes effect if exiting fails.
		if(init(conn_str, uid, pwd) == false){
			destroy();
			return;
		}

		try {
			istream = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			printStack(e2);
			return;
		}

		// The loop has no normal exit; destroy and SweepThread end it by ending the process.
		while (s_connect != null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				printStack(e1);
			}
			
			t_command = Tool.readResultFromStream(istream, false);
			// The end of the input means that the owner has ended without a destroy command.
			if(t_command == null){
				destroy();
			}
			// An empty command does not refresh the idle clock. Its empty reply is written without
			// a flush, so it goes out with the next flushed reply.
			if(t_command != null && t_command.length() > 0){
				s_milisec_of_last_access = System.currentTimeMillis();
			}else{
				try {
					m_out.write("<result></result>\n");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			// The whole input must be one element. The body may span lines and is greedy, so
			// <a>1</a><a>2</a> gives name a and body 1</a><a>2.
			Pattern t_pat = Pattern.compile("^\\s*<(\\w+?)>([\\s\\S]*)</(\\w+?)>\\s*$");
			Matcher t_m = t_pat.matcher(t_command);
			if(t_m.find()){
				cmd1 = t_m.group(1);
				sqls = t_m.group(2);
				cmd2 = t_m.group(3);
				// Mismatched tags such as <a>x</b> are dropped with no reply at all.
				if(!cmd1.equals(cmd2)){
					continue;
				}
			}else{
				continue;
			}

			try {
				// Handlers that return nothing get their empty result here; the others write their
				// own result line. An unknown name only calls Tool.alertMSG and writes no result
				// line.
				switch (cmd1){
					case "close"                    : close(null);
													  m_out.write("<result></result>\n"); break;
					case "createTable"              : createTable(); 
													  m_out.write("<result></result>\n"); break;
					case "commit"                   : commit(); 
													  m_out.write("<result></result>\n"); break;
					case "destroy"                  : destroy(); break;
					case "rollback"                 : rollback(); 
													  m_out.write("<result></result>\n"); break;
					case "isReady"                  : isReady(); break;
					case "getNewTestCase"           : getNewTestCase(sqls); break;
					case "getJSONRecord"            : getJSONRecord(sqls); break;
					case "getJSONRecWhere"          : getJSONRecWhere(sqls); break;
					case "getAssert"                : getAssert(sqls); break;
					case "getObjectRecord"          : getObjectRecord(sqls); break;
					case "getReusableObjectRecord"  : getReusableObjectRecord(sqls); break;
					case "getFakeMethods"           : getFakeMethods(sqls); break;
					case "getAllFakes"              : getAllFakes(sqls); break;
					case "getMethodSource"          : getMethodSource(sqls); break;
					case "getCaseStatus"            : getCaseStatus(sqls); break;
					case "getTestIDsByReturnType"   : getTestIDsByReturnType(sqls); break;
					case "getTestCmdList"           : getTestCmdList(sqls); break;
					case "getTestCaseList"          : getTestCaseList(sqls); break;
					case "getReferringObjectList"   : getReferringObjectList(sqls); break;
					case "getReferringTestCaseList" : getReferringTestCaseList(sqls); break;
					case "getReferringTestCmdList"  : getReferringTestCmdList(sqls); break;
					case "getTestCmd"               : getTestCmd(sqls); break;
					case "countCase"                : countCase(sqls); break;
					case "selectBySQL"              : selectBySQL(sqls); break;
					case "updateBySQL"              : updateBySQL(sqls); 
													  m_out.write("<result></result>\n"); break;
					default                         : Tool.alertMSG(null, sqls + Messages.getString("DBMediator.42"));
				}
				// One flush per command sends all the buffered lines of that reply together.
				m_out.flush();
			} catch (Exception e) {
				printStack(e);
			}
		}
	}
	
	/**
	 * Appends the newline but does not flush; execMain flushes after each command.
	 */
	protected void write(OutputStreamWriter writer, String text){
		try{
			writer.write(text + "\n");
		}catch(IOException e){
			System.err.print("<error>");
			e.printStackTrace();
			System.err.print("</error>\n");
			System.err.flush();
		}
	}

	/**
	 * The opening tag is flushed before printStackTrace writes to System.err directly, so the tag
	 * comes before the trace on the shared stream.
	 */
	protected void printStack(Exception e) {
		try {
			m_err.write("<error>");
			m_err.flush();
			e.printStackTrace();
			m_err.write("</error>\n");
			m_err.flush();
		} catch (IOException e1) {
			System.err.print("<error>");
			e1.printStackTrace();
			System.err.print("</error>\n");
			System.err.flush();
		}
	}

	/**
	 * Replies true as soon as a table named exactly tbl_TestCaseRecord, compared with case,
	 * appears in the public schema; otherwise it replies false. A query failure is answered with
	 * an <error> line on standard output.
	 */
	protected void isReady(){
		String t_sql, t_name;
		
		try {
			t_sql  = "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'";
			ResultSet t_res = select(t_sql);
			while(t_res.next()){
				t_name = t_res.getString("table_name");
				if("tbl_TestCaseRecord".equals(t_name)){
					write(m_out, "<result>true</result>"); return;
				}
			}
			close(t_res);
		}catch(SQLException e){
			write(m_out, "<error>" + e.getMessage() + "</error>");
			return;
		}
		write(m_out, "<result>false</result>");
	}
	
	/**
	 * Creates a new statement in the shared field for every call; the caller must pass the result
	 * to close.
	 */
	private ResultSet select(String sql) throws SQLException {
		m_statement       = s_connect.createStatement();
		return m_statement.executeQuery(sql);
	}

	/**
	 * Replies with a JSON list holding one map per row, from column name to string value. Text
	 * that does not begin with SELECT … FROM is answered with an <error> line on standard output.
	 */
	protected void selectBySQL(String sql) {
		ArrayList<HashMap<String, String>> t_list = new ArrayList<HashMap<String, String>>();
		String t_result, t_key;
		int t_int = -1;
        String colName = "";
        
		try {
			// The column list is the text between SELECT and the first FROM. Each column is named by
			// its last word, after spaces and double quotes are removed. For example
			// `SELECT t."ID", Name AS n FROM t` keeps only the columns ID and n, compared without
			// case. A list of "*" or a bare number such as "1" keeps every column.
			Pattern t_pat = Pattern.compile("(?i)^select\\s+(.+?)\\s+from\\b");
			Matcher t_m = t_pat.matcher(sql);
            if(t_m.find()){
                colName = t_m.group(1);

                // Only the text "count(*)", in any case, takes this path. It replies [{"count":"n"}],
                // or [] when no row comes back.
                if(!"count(*)".equalsIgnoreCase(colName)){
                	// Reduces each comma-separated item to its last word after a dot or space; the
                	// next two lines then strip spaces and quotes.
                	colName = colName.replaceAll("[^,]*[.\\s]([^,.\\s]+)\\s*(?=,|$)", "$1");
                	colName = colName.replace(" ", "");
                	colName = colName.replace("\"", "");
                    String[] colNames = colName.toLowerCase().split(",");
                    List<String> colList = Arrays.asList(colNames);

                    ResultSet t_res = select(sql);
                    ResultSetMetaData t_meta = t_res.getMetaData();
                    while (t_res.next()) {
                        HashMap<String, String> t_map = new HashMap<String, String>();
                        for(int i = 0; i < t_meta.getColumnCount(); i++){
                            t_key = t_meta.getColumnName(i + 1);
                            // Map keys keep the spelling the driver reports; only the comparison
                            // is done in lower case.
                            if(colName.equals("*") || colList.contains(t_key.toLowerCase()) || colName.matches("^\\d+$")){
                                t_map.put(t_key, t_res.getString(t_key));
                            }
                        }
                        // A row whose columns were all filtered out still adds an empty map.
                        t_list.add(t_map);
                    }
                    close(t_res);
                }else{
                    ResultSet t_res = select(sql);
                    if(t_res.next()){
                        t_int = t_res.getInt(1);
                        HashMap<String, String> t_map = new HashMap<String, String>();
                        t_map.put("count", t_int + "");
                        t_list.add(t_map);
                    }
                    close(t_res);
                }
                t_result = Tool.getJSONfromObject(t_list);
                if(t_result == null){
                    t_result = "";
                }
                write(m_out, "<result>" + t_result + "</result>");
			}else{
				write(m_out, "<error>" + Messages.getString("DBMediator.66") + sql + "\"</error>");
			}
		} catch (SQLException e) {
			printStack(e);
		}
	}
	
	/**
	 * Passing null only closes the shared statement. Setting the field to null makes update create
	 * a fresh statement next time.
	 */
	protected void close(ResultSet res) throws SQLException{
		if (res != null) {
			res.close();
		}
		if (m_statement != null) {
			m_statement.close();
			m_statement = null;
		}
	}
	
	/**
	 * Only the first row is read. With no row, the reply is whatever Tool returns for null, and a
	 * null from Tool becomes an empty body.
	 */
	protected void getJSONRecord(String sql){
		try {
			ResultSet t_res = select(sql);
			JSONRecord t_rec = null;
			if (t_res.next()) {
				t_rec = new JSONRecord(0);
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}

	/**
	 * Every row becomes one JSONRecord; no rows gives the JSON of an empty list.
	 */
	protected void getJSONRecWhere(String sql){
		try {
			ArrayList<JSONRecord> t_list = new ArrayList<JSONRecord>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				JSONRecord t_rec = new JSONRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}
	
	/**
	 * Same first-row-only pattern as getJSONRecord, with AssertRecord.
	 */
	protected void getAssert(String sql){
		try {
			ResultSet t_res = select(sql);
			AssertRecord t_rec = null;
			if (t_res.next()) {
				t_rec = new AssertRecord(0);
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}

	/**
	 * Same first-row-only pattern, with ObjectRecord.
	 */
	protected void getObjectRecord(String sql){
		try {
			ResultSet t_res = select(sql);
			ObjectRecord t_rec = null;
			if (t_res.next()) {
				t_rec = new ObjectRecord(0);
				t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}

	/**
	 * Collects the ID column of every row. Unlike the other handlers, a failure goes to
	 * Tool.alertMSG and no reply line is written.
	 */
	protected void getReferringObjectList(String sql){
		try {
			ArrayList<String> t_list = new ArrayList<String>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				t_list.add(t_res.getString("ID"));
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		}catch(SQLException e){
			Tool.alertMSG(null, e.getMessage());
		}
	}

	/**
	 * Every row becomes one ObjectRecord in the list.
	 */
	protected void getReusableObjectRecord(String sql){
		try {
			ArrayList<ObjectRecord> t_list = new ArrayList<ObjectRecord>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				ObjectRecord t_rec = new ObjectRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}
	
	/**
	 * All rows are read in turn into the same record. With no rows, the freshly built record is
	 * still sent.
	 */
	protected void getMethodSource(String sql) {
		try {
			ResultSet t_res = select(sql);
			FakeMethodRecord frd = new FakeMethodRecord(0);
			while (t_res.next()) {
				frd.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(frd);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}
    
    /**
     * One FakeMethodRecord per row, in query order.
     */
    protected void getFakeMethods(String sql){
		try {
			ArrayList<FakeMethodRecord> t_list = new ArrayList<FakeMethodRecord>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				FakeMethodRecord frd = new FakeMethodRecord(0);
				frd.read(t_res);
				t_list.add(frd);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
    }
	
    /**
     * Same row-to-record list as getFakeMethods.
     */
    protected void getAllFakes(String sql){
		try {
			ArrayList<FakeMethodRecord> t_list = new ArrayList<FakeMethodRecord>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				FakeMethodRecord frd = new FakeMethodRecord(0);
				frd.read(t_res);
				t_list.add(frd);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
    }
    
	/**
	 * Collects the ID column of every row as strings.
	 */
	protected void getTestIDsByReturnType(String sql){
		ArrayList<String> t_list = new ArrayList<String>();
		try {
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				t_list.add(t_res.getString("ID"));
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}
    
    /**
     * Takes End from the last row, or 0 when there are none, and proposes the next block without
     * writing anything. For example, if End is 200 and s_unitSize is 100, the block runs from 201
     * to 300.
     */
    protected void getNewTestCase(String sql) {
        int n = 0;
        try {
            ResultSet t_res = select(sql);
            while (t_res.next()) {
                n = t_res.getInt("End");
            }
            close(t_res);

            TestCaseRecord t_rec = new TestCaseRecord(2);
            t_rec.begin       = n + 1;
            t_rec.end         = n + TestCaseRecord.s_unitSize;
            t_rec.groupCode   = Tool.group_code;
            t_rec.version     = Tool.version;

            String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
        } catch (SQLException e) {
			printStack(e);
        }
    }


	/**
	 * One TestCaseRecord per row.
	 */
	protected void getTestCaseList(String sql){
		ArrayList<TestCaseRecord> t_list = new ArrayList<TestCaseRecord>();
		TestCaseRecord t_rec = null;
		try {
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				t_rec = new TestCaseRecord(0);
				t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}
	
	/**
	 * Collects the Name column. An empty list gives an empty body, not a JSON list.
	 */
	protected void getReferringTestCaseList(String sql){
		try {
			ArrayList<String> t_list = new ArrayList<String>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				t_list.add(t_res.getString("Name"));
			}
			close(t_res);
			String t_result = "";
			if(t_list.size() > 0){
				t_result = Tool.getJSONfromObject(t_list);
			}
			write(m_out, "<result>" + t_result + "</result>");
		}catch(SQLException e){
			printStack(e);
		}
	}
    
    /**
     * Same as getMethodSource: all rows are read into one TestCommandRecord, and a fresh one is
     * sent when there are no rows.
     */
    protected void getTestCmd(String sql) {
		try {
			ResultSet t_res = select(sql);
			TestCommandRecord t_rec = new TestCommandRecord(0);
			while (t_res.next()) {
                t_rec.read(t_res);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_rec);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
    }

	/**
	 * One TestCommandRecord per row.
	 */
	protected void getTestCmdList(String sql){
		try {
			ArrayList<TestCommandRecord> t_list = new ArrayList<TestCommandRecord>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				TestCommandRecord t_rec = new TestCommandRecord(0);
                t_rec.read(t_res);
				t_list.add(t_rec);
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		} catch (SQLException e) {
			printStack(e);
		}
	}
	
	/**
	 * Each entry joins ID and TestCase with @, so ID 12 in case abc gives "12@abc".
	 */
	protected void getReferringTestCmdList(String sql){
		try {
			ArrayList<String> t_list = new ArrayList<String>();
			ResultSet t_res = select(sql);
			while (t_res.next()) {
				t_list.add(t_res.getString("ID") + "@" + t_res.getString("TestCase"));
			}
			close(t_res);
			String t_result = Tool.getJSONfromObject(t_list);
			if(t_result == null){
				t_result = "";
			}
			write(m_out, "<result>" + t_result + "</result>");
		}catch(SQLException e){
			printStack(e);
		}
	}
    
	/**
	 * Replies with the first column of the first row as an integer, or 0 when there is no row or
	 * the value is SQL NULL.
	 */
	protected void countCase(String sql){
		try{
			Integer result = 0;
			m_statement = s_connect.createStatement();
			ResultSet t_rs = m_statement.executeQuery(sql);
			if(t_rs.next()){
				result = t_rs.getInt(1);
			}
            close(t_rs);
            write(m_out, "<result>" + result.toString() + "</result>");
		}catch(SQLException e){
			printStack(e);
		}
	}

	/**
	 * Runs every statement from Tool.createTableSQL in order on one statement and commits them
	 * together. err_msg holds the statement being run, so the alert names the one that failed
	 * before everything is rolled back. An empty list does nothing.
	 */
	protected void createTable(){
		String err_msg = "";
		ArrayList<String> t_list = Tool.createTableSQL();
		if(t_list.size() > 0){
			try {
				m_statement = s_connect.createStatement();
				for(int i = 0; i < t_list.size(); i++){
					err_msg = t_list.get(i);
					m_statement.executeUpdate(t_list.get(i));
				}
				commit();
			} catch (SQLException s_e) {
				Tool.alertMSG(null, s_e.getMessage() + "\nSQL=\n" + err_msg);
				try{
					rollback();
				}catch(SQLException r_e){
					Tool.logIfDebug(s_e, "@DBMediator#createTable");
				}
			}finally{
				try{
					close(null);
				}catch(SQLException c_e){
					Tool.logIfDebug(c_e, "@DBMediator#createTable");
				}
			}
		}            
	}
	
	/**
	 * The body is the SQL, a tab, then true or false; for example "DELETE FROM t\ttrue" runs and
	 * commits. Anything other than "true", in any case, means false. The SQL must hold no tab, and
	 * a body without a tab throws before any reply.
	 */
	protected void updateBySQL(String params) throws SQLException{
		String[] t_args = params.split("\t");
		update(t_args[0], Boolean.valueOf(t_args[1]));
	}

	/**
	 * An SQLException from the statement is passed on, so the main loop replies with an error. With
	 * bCommit set, the transaction is rolled back and the statement is closed. Without it, the change
	 * stays in the open transaction and the statement is kept for the next call.
	 */
	protected void update(String sql, boolean bCommit) throws SQLException {
	    if (sql != null){
	        try{
	        	// A statement left open by an earlier update without commit is reused here.
	        	if(m_statement == null){
	            	m_statement = s_connect.createStatement();
	        	}
	            m_statement.execute(sql);
	            if (bCommit){
	            	s_connect.commit();
	            }
	        }catch (SQLException e){
	            if(bCommit){
	            	s_connect.rollback();
	            }
	            throw e;
	        }finally{
	            if(bCommit){
	            	m_statement.close();
					m_statement = null;
	            }
	        }
	    }
	}
	
	/**
	 * Commits everything pending on the shared connection, including updates sent without commit.
	 */
	protected void commit() throws SQLException{
		s_connect.commit();
	}
	
	protected void rollback() throws SQLException{
		s_connect.rollback();
	}
	
	/**
	 * The body is a JSON list of six SQL texts, taken as (all, incomplete) pairs for test
	 * commands, objects and asserts. Each value is the first column of the first row, or "0" when
	 * there is none. A query that fails leaves its variable at its earlier value, which is empty
	 * for the first pair. Fewer than six entries throw to the main loop.
	 */
	protected void getCaseStatus(String json){
		String t_result = "";
		String num_all = "";
		String num_incomp = "";
		ArrayList<String> sqls = (ArrayList<String>) Tool.getObjectfromJSON(ArrayList.class, json);
		try {
			m_statement = s_connect.createStatement();
			ResultSet t_rs = m_statement.executeQuery(sqls.get(0));
			if(t_rs.next()){
				num_all = t_rs.getString(1);
			}
			else{
				num_all = "0";
			}
		    // Only the result set is closed, so the same statement runs the later queries until
		    // close(null) below.
		    t_rs.close();
		} catch (SQLException e) {
			printStack(e);
		}
	
		try {
			ResultSet t_rs = m_statement.executeQuery(sqls.get(1));
			if(t_rs.next()){
				num_incomp = t_rs.getString(1);
			}else{
				num_incomp = "0";
			}
		    t_rs.close();
		} catch (SQLException e) {
			printStack(e);
		}
		  
		t_result = "TestCommandRecord(incompleted/all) = " + num_incomp + " / " + num_all + "\n";
		
		try {
			ResultSet t_rs = m_statement.executeQuery(sqls.get(2));
			if(t_rs.next()){
				num_all = t_rs.getString(1);
			}
			else{
				num_all = "0";
			}
		    t_rs.close();
		} catch (SQLException e) {
			printStack(e);
		}
		
		try {
			ResultSet t_rs = m_statement.executeQuery(sqls.get(3));
			if(t_rs.next()){
				num_incomp = t_rs.getString(1);
			}else{
				num_incomp = "0";
			}
		    t_rs.close();
		} catch (SQLException e) {
			printStack(e);
		}
		
		t_result += "ObjectRecord(incompleted/all) = " + num_incomp + " / " + num_all + "\n";
		
		try {
			ResultSet t_rs = m_statement.executeQuery(sqls.get(4));
			if(t_rs.next()){
				num_all = t_rs.getString(1);
			}
			else{
				num_all = "0";
			}
		    t_rs.close();
		} catch (SQLException e) {
			printStack(e);
		}
		
		try {
			ResultSet t_rs = m_statement.executeQuery(sqls.get(5));
			if(t_rs.next()){
				num_incomp = t_rs.getString(1);
			}
			else{
				num_incomp = "0";
			}
		    t_rs.close();
		} catch (SQLException e) {
			printStack(e);
		}
		
		try {
			close(null);
		} catch (SQLException e) {
			printStack(e);
		}
		
		t_result += "AssertRecord(incompleted/all) = " + num_incomp + " / " + num_all + "\n";
		// The text is sent as a JSON string, for example "… = 3 / 10\n" for each record type.
		write(m_out, "<result>" + Tool.getJSONfromObject(t_result) + "</result>");
	}

	/**
	 * This checks every 60 s. It ends the process once more than 360,000 ms have passed since the
	 * last non-empty command.
	 */
	private class SweepThread extends Thread{
		/**
		 * Tool.destroy runs before exiting. Because checks happen once a minute, the exit comes
		 * between six and seven minutes after the last non-empty command. An interrupt ends the
		 * thread without exiting.
		 */
		@Override
	 	public void run(){
			try{
				while(true){
					Thread.sleep(60 * 1000);
					
					long curmillis = System.currentTimeMillis();
					if(curmillis - s_milisec_of_last_access > 6*60 * 1000){
						Tool.destroy();
						System.exit(0);
					}
				}
            }catch(InterruptedException e){}
		}
	}
}
