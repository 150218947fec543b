/*
 * Reads and writes test-case data (case, command, object, assert, JSON and fake-method records)
 * either directly over JDBC or through a child JVM that runs the application jar with "-remoteDB"
 * and answers on its standard streams. init chooses the path once: locally it opens the static
 * s_connect with auto-commit off, and remotely createDBMediator starts the process. After that,
 * the methods branch on whether m_process is set. Each query method builds its SQL text itself,
 * then either runs it through select and close, which share the single m_statement, or sends it
 * with sendCommand and turns the JSON reply back into records with Tool. Writes go through
 * updateRecordBySQL and stay in one open transaction until commit or rollback, and destroy ends
 * whichever connection is in use.
 */
package com.syrino.si.assist.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBService {

	/**
	 * Shared by every instance because it is static; null before init, after a failed local init
	 * and after destroy.
	 */
	public static Connection s_connect = null;
	
	/**
	 * The one statement in use. select, countCase, createTable and getCaseStatus replace it, close
	 * sets it back to null, and updateRecordBySQL reuses it while it is set, so a batch of writes
	 * runs on one statement.
	 */
	private Statement m_statement = null;
	/**
	 * Read only in init; later calls tell the modes apart by m_process instead.
	 */
	private boolean m_remote_mode;
	/**
	 * Forwarded to the mediator as "-gc:true" or "-gc:false".
	 */
	private boolean m_gc = false;

	public DBService(boolean isRemote, boolean gc) {
		this.m_remote_mode = isRemote;
		this.m_gc = gc;
	}

	/**
	 * Both paths get the connection string after Tool.convert2Alias. Returns false after an alert
	 * when the driver refuses the connection, leaving s_connect null. In remote mode the result is
	 * that of createDBMediator.
	 */
	public boolean init(String connStr, String uid, String pwd) {

		connStr = Tool.convert2Alias(connStr);
		if (m_remote_mode) {
			return createDBMediator(connStr, uid, pwd);
		}

		try {
			s_connect = DriverManager.getConnection(connStr, uid, pwd);
			// With auto-commit off nothing is stored until commit, which is what lets
			// saveTestCase, removeCase and createTable undo a whole batch with one rollback.
			s_connect.setAutoCommit(false);
		} catch (SQLException e) {
			s_connect = null;
			Tool.alertMSG(null, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * True only when a table named exactly tbl_TestCaseRecord appears in the public schema. The
	 * name comparison in Java is case-sensitive, so a table whose name was folded to lower case
	 * does not count. In remote mode the mediator answers and its reply is read as a JSON boolean.
	 */
	public boolean isReady() {

		Boolean t_b = false;
		if (m_process == null) {
			try {
				String t_sql = "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'";
				ResultSet t_res = this.select(t_sql);
				// t_res is null when select failed; the loop then does not run and the answer
				// stays false.
				while (t_res != null && t_res.next()) {
					String t_name = t_res.getString("table_name");
					if ("tbl_TestCaseRecord".equals(t_name)) {
						t_b = true;
					}
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				String t_result = sendCommand("isReady", "");
				t_b = (Boolean) Tool.getObjectfromJSON(Boolean.class, t_result);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_b;
	}

	/**
	 * Locally this closes and clears the static connection so a later init can open a new one.
	 * Remotely the "destroy" command is only written, not flushed; closing m_commandWriter
	 * afterwards flushes it to the mediator before the process is killed. Errors on this path are
	 * dropped.
	 */
	public void destroy() {
		if (m_process == null) {
			try {
				if (s_connect != null) {
					s_connect.close();
					s_connect = null;
				}
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				sendCommand("destroy", "");
				m_resultReader.close();
				m_commandWriter.close();
				m_process.destroy();
			} catch (IOException | SQLException e) {
			}
		}
	}

	/**
	 * Returns null after reporting a failed query, which the readers take as no rows (selectBySQL
	 * as a failure). The failed transaction is rolled back, so that the next statements run. The
	 * caller must close(result) before the next select, because m_statement is replaced.
	 */
	private ResultSet select(String q) {
		try {
			m_statement = s_connect.createStatement();
			return m_statement.executeQuery(q);
		} catch (SQLException e) {
			Tool.alertMSG(null, e.getMessage());
			try {
				s_connect.rollback();
			} catch (SQLException e1) {
				Tool.logIfDebug(e1, "@DBService#select");
			}
			return null;
		}
	}

	/**
	 * r is ignored in remote mode, where the mediator is told to close its own statement. Locally
	 * m_statement becomes null, so the next updateRecordBySQL creates a new statement instead of
	 * reusing a closed one.
	 */
	private void close(ResultSet r) throws SQLException {
		if (m_process == null) {
			if (r != null) {
				r.close();
			}
			if (m_statement != null) {
				m_statement.close();
				m_statement = null;
			}
		} else {
			try {
				sendCommand("close", "");
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
	}

	/**
	 * Removes every backslash and then doubles each single quote, so the text O\'Brien becomes
	 * O''Brien inside the literal. Percent and underscore are left alone and keep their LIKE
	 * meaning. Null input throws.
	 */
	private String _esq(String text) {
		return text.replaceAll(Pattern.quote("\\"), "").replace("'", "''");
	}

	/**
	 * Doubles single quotes only and keeps backslashes: it's becomes it''s. Null comes back as
	 * null, which string concatenation writes as the text null between the quotes.
	 */
	private String _lit(String text) {
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * A name containing % is matched with LIKE on Name alone; any other non-empty name is matched
	 * exactly together with the class. The class condition is then added when cname is non-empty:
	 * name "get%", cname "A", version "2" gives where "Name" like 'get%'  and "ClassName"='A' AND
	 * "Version"='2'. When several rows match, the last one read is returned; the result is null
	 * when none match or the query fails.
	 */
	public JSONRecord getJSONRecord(String cname, String name, String version) {

		// exact match or like search

		String t_sql = "select * from \"tbl_JSONRecord\" where ";
		boolean b_added = false;

		if (name != null && name.length() > 0) {
			if (name.indexOf("%") >= 0) {
				t_sql += "\"Name\" like '" + _esq(name) + "' ";
			} else {
				t_sql += "\"Name\"='" + _esq(name) + "' and \"ClassName\"='"
						+ _esq(cname) + "'";
			}

			// Tells the class condition below that it must be joined with " and ".
			b_added = true;
		}

		if (cname != null && cname.length() > 0) {

			if (b_added) {
				t_sql += " and ";
			}

			if (cname.indexOf("%") >= 0) {
				t_sql += "\"ClassName\" like '" + _esq(cname) + "'";
			} else {
				t_sql += "\"ClassName\"='" + _esq(cname) + "'";
			}
		}

		if (version != null && version.length() > 0) {
			t_sql += " AND \"Version\"='" + _lit(version) + "'";
		}

		JSONRecord t_rec = null;
		if (m_process == null) {

			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_rec = new JSONRecord(0);
					t_rec.read(t_res);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}

		} else {
			try {
				String t_result = sendCommand("getJSONRecord", t_sql);
				t_rec = (JSONRecord) Tool.getObjectfromJSON(JSONRecord.class,
						t_result);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_rec;
	}

	/**
	 * A null class or name drops that condition; any non-null one, even an empty one, is compared
	 * with LIKE. The version clause starts with AND only when a where was written before it: cname
	 * "A%", subname null, version "3" gives ... where "ClassName" like 'A%' AND "Version"='3'. The
	 * list is empty when nothing matches or a query fails.
	 */
	public ArrayList<JSONRecord> getJSONRecWhere(String cname, String subname,
			String version) {

		String t_sql = "select * from \"tbl_JSONRecord\"";

		if (cname != null || subname != null) {

			t_sql += " where ";

			String t_class_sql = "";
			if (cname != null) {
				t_class_sql += "\"ClassName\" like '" + _esq(cname) + "'";
			}

			String t_name_sql = "";
			if (subname != null) {
				t_name_sql += "\"Name\" like '" + _esq(subname) + "'";
			}

			String t_and = "";
			if (t_class_sql.length() > 0 && t_name_sql.length() > 0) {
				t_and = " and ";
			}
			t_sql += t_class_sql + t_and + t_name_sql;
		}

		if (version != null && version.length() > 0) {
			t_sql += (cname != null || subname != null ? " AND " : " where ")
					+ "\"Version\"='" + _lit(version) + "'";
		}

		ArrayList<JSONRecord> t_list = new ArrayList<JSONRecord>();

		if (m_process != null) {
			try {
				String t_json = sendCommand("getJSONRecWhere", t_sql);
				t_list = (ArrayList<JSONRecord>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					JSONRecord t_rec = new JSONRecord(0);
					t_rec.read(t_res);
					t_list.add(t_rec);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}

	/**
	 * The ID is compared with the quoted text of testID. The last matching row wins, and null
	 * means none matched.
	 */
	public AssertRecord getAssert(int testID) {

		String t_sql = "select * from \"tbl_AssertRecord\" where \"ID\"='"
				+ ((Integer) testID).toString() + "'";

		AssertRecord t_rec = null;

		if (m_process == null) {
			try {

				ResultSet t_res = select(t_sql);
				while (t_res != null && t_res.next()) {
					t_rec = new AssertRecord(0);
					t_rec.read(t_res);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				String t_json = sendCommand("getAssert", t_sql);
				t_rec = (AssertRecord) Tool.getObjectfromJSON(
						AssertRecord.class, t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_rec;
	}

	/**
	 * Only the ID of ord is used. Unlike the other single-record readers, the loop stops at the
	 * first row, so the first match is returned.
	 */
	public ObjectRecord getObjectRecord(ObjectRecord ord) {

		String t_sql = "select * from \"tbl_ObjectRecord\" where \"ID\"='"
				+ _lit(String.valueOf(ord._id())) + "'";
		ObjectRecord t_rec = null;

		if (m_process == null) {

			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_rec = new ObjectRecord(0);
					t_rec.read(t_res);
					break;
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				String t_json = sendCommand("getObjectRecord", t_sql);
				t_rec = (ObjectRecord) Tool.getObjectfromJSON(
						ObjectRecord.class, t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_rec;
	}

	/**
	 * Returns the IDs of object records of other test cases whose Stack begins with objid or whose
	 * JSON contains objid directly followed by $. For example, objid "12" gives "Stack" like '12%'
	 * or "JSON" like '%12$%'. The list is empty when nothing matches.
	 */
	public ArrayList<String> getReferringObjectList(String casename, String objid) {

		ArrayList<String> t_list = new ArrayList<String>();

		String t_sql = "select * from \"tbl_ObjectRecord\" where ";
		t_sql += "\"TestCase\"<>'" + _esq(casename) + "'";
		t_sql += " and (\"Stack\" like '" + _lit(objid);
		t_sql += "%' or \"JSON\" like '%" + _lit(objid) + "$%')";

		if (m_process == null) {

			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_list.add(t_res.getString("ID"));
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				t_list = (ArrayList<String>) Tool.getObjectfromJSON(
						ArrayList.class, sendCommand("getReferringObjectList",
								t_sql));

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}

		}

		return t_list;
	}

	/**
	 * Collects the objects of one case and class whose TestID lies in [begin, testID). Begin 100
	 * and testID 150 give TestID >= '100' and < '150', so the object of test 150 itself is left
	 * out.
	 */
	public ArrayList<ObjectRecord> getReusableObjectRecord(String caseName,
			String className, int testID, int begin) {

		String t_sql = "select * from \"tbl_ObjectRecord\" where \"TestCase\"='"
				+ _lit(caseName) + "'" + " and \"ClassName\"='"
				+ _lit(className)
				+ "' and \"TestID\" <'"
				+ Integer.toString(testID)
				+ "' and \"TestID\" >='"
				+ Integer.toString(begin) + "'";

		ArrayList<ObjectRecord> t_list = new ArrayList<ObjectRecord>();

		if (m_process != null) {
			try {
				String t_json = sendCommand("getReusableObjectRecord", t_sql);
				t_list = (ArrayList<ObjectRecord>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					ObjectRecord t_rec = new ObjectRecord(0);
					t_rec.read(t_res);
					t_list.add(t_rec);
				}

				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}

	/**
	 * argtypes is compared as the JSON text Tool makes from the array, so it matches only if the
	 * stored ArgTypes was written the same way. Locally every matching row is read into the same
	 * object, so the last one wins. Null is returned when no row filled source or the read failed.
	 */
	public FakeMethodRecord getMethodSource(String className,
			String methodName, String[] argtypes, String version) {

		FakeMethodRecord frd = new FakeMethodRecord(0);
		String a_types = Tool.getJSONfromObject(argtypes);
		String sql_where = " where \"ClassName\"='" + _lit(className)
				+ "' AND \"MethodName\"='" + _lit(methodName) + "'"
				+ " AND \"ArgTypes\"='" + _lit(a_types) + "'";

		if (version != null && version.length() > 0) {
			sql_where += " AND \"Version\"='" + _lit(version) + "'";
		}

		String t_sql = "select * from \"tbl_FakeMethodRecord\"" + sql_where;

		if (m_process == null) {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					frd.read(t_res);
				}
				close(t_res);
				// source stays null when no row was read, which is how "not found" is told apart
				// from a found record.
				if (frd.source == null) {
					return null;
				}
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
				return null;
			}
		} else {
			try {
				String t_json = sendCommand("getMethodSource", t_sql);
				frd = (FakeMethodRecord) Tool.getObjectfromJSON(
						FakeMethodRecord.class, t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
		return frd;
	}

	/**
	 * Lists all fake methods of one class, optionally of one version; an empty list means none
	 * matched or the query failed.
	 */
	public ArrayList<FakeMethodRecord> getFakeMethods(String className,
			String version) {
		String t_sql = "select * from \"tbl_FakeMethodRecord\" "
				+ "where \"ClassName\"='" + _lit(className) + "'";

		if (version != null && version.length() > 0) {
			t_sql += " AND \"Version\"='" + _lit(version) + "'";
		}

		ArrayList<FakeMethodRecord> t_list = new ArrayList<FakeMethodRecord>();

		if (m_process != null) {
			try {
				String t_json = sendCommand("getFakeMethods", t_sql);
				t_list = (ArrayList<FakeMethodRecord>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					FakeMethodRecord frd = new FakeMethodRecord(0);
					frd.read(t_res);
					t_list.add(frd);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
		return t_list;
	}

	/**
	 * Same as getFakeMethods without the class filter; remote errors fall through to the empty
	 * list.
	 */
	public ArrayList<FakeMethodRecord> getAllFakes(String version) {
		String t_sql = "select * from \"tbl_FakeMethodRecord\"";

		if (version != null && version.length() > 0) {
			t_sql += " where \"Version\"='" + _lit(version) + "'";
		}

		ArrayList<FakeMethodRecord> t_list = new ArrayList<FakeMethodRecord>();

		if (m_process != null) {
			try {
				String t_json = sendCommand("getAllFakes", t_sql);
				return (ArrayList<FakeMethodRecord>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					FakeMethodRecord frd = new FakeMethodRecord(0);
					frd.read(t_res);
					t_list.add(frd);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
		return t_list;
	}

	/**
	 * Returns the IDs of commands whose case and return type match the LIKE patterns and whose ID
	 * lies in [begin, end).
	 */
	public ArrayList<String> getTestIDsByReturnType(String caseName,
			String className, int begin, int end) {
		String t_sql = "select * from \"tbl_TestCommandRecord\" where \"TestCase\" like '"
				+ _lit(caseName) + "' and \"ReturnType\" like '" + _lit(className) + "'";
		t_sql += " and \"ID\">='" + Integer.toString(begin)
				+ "' and \"ID\"<'" + Integer.toString(end) + "'";

		ArrayList<String> t_list = new ArrayList<String>();

		if (m_process == null) {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_list.add(t_res.getString("ID"));
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				String t_json = sendCommand("getTestIDsByReturnType", t_sql);
				t_list = (ArrayList<String>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}

	/**
	 * Allocates the next ID block without saving it: the cases whose End equals the greatest End
	 * are read, and n takes that End. With a greatest End of 2000 and s_unitSize 1000, the new
	 * case gets begin 2001 and end 3000. On an empty table max gives NULL, no row matches, n stays
	 * 0 and the block starts at 1; a failed query also leaves n at 0.
	 */
	public TestCaseRecord getNewTestCase(String version) {

		String sub_sql = "select max(\"End\") from \"tbl_TestCaseRecord\"";
		String t_sql = "select * from \"tbl_TestCaseRecord\" where "
				+ "\"End\"=(" + sub_sql + ")";

		if (m_process == null) {

			ResultSet t_res = select(t_sql);

			int n = 0;
			try {
				while (t_res != null && t_res.next()) {
					n = t_res.getInt("End");
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}

			TestCaseRecord t_rec = new TestCaseRecord(2);
			t_rec.begin = n + 1;
			t_rec.end = n + TestCaseRecord.s_unitSize;
			t_rec.groupCode = Tool.group_code;
			t_rec.version = version;

			return t_rec;
		} else {
			try {
				String t_json = sendCommand("getNewTestCase", t_sql);
				return (TestCaseRecord) Tool.getObjectfromJSON(
						TestCaseRecord.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
				return null;
			}
		}
	}

	/**
	 * A null substr lists every case and ignores begin and end. Otherwise end > 0 keeps cases
	 * starting at or before end, and begin > 0 keeps cases ending at or after begin; together they
	 * select cases overlapping [begin, end]. gcode must not be null, and an empty gcode means no
	 * group filter. Rows come ordered by Begin.
	 */
	public ArrayList<TestCaseRecord> getTestCaseList(String substr,
			int begin, int end, String gcode, String version) {

		String t_sql = "select * from \"tbl_TestCaseRecord\" ";
		if (substr != null) {
			t_sql += "where \"Name\" like '" + _esq(substr) + "' ";

			if (end > 0) {
				t_sql += " AND \"Begin\" <= '" + ((Integer) end).toString()
						+ "' ";
			}

			if (begin > 0) {
				t_sql += " AND \"End\" >= '" + ((Integer) begin).toString()
						+ "'";
			}
		}

		if (gcode.length() > 0) {
			t_sql += (substr != null ? " AND " : " where ") + "\"GroupCode\"='" + _lit(gcode) + "'";
		}
		if (version != null && version.length() > 0) {
			// A where was already written when either substr or gcode added a condition, so the
			// version joins with AND.
			t_sql += (substr != null || gcode.length() > 0 ? " AND " : " where ")
					+ "\"Version\"='" + _lit(version) + "'";
		}
		
		t_sql += " order by \"Begin\"";

		ArrayList<TestCaseRecord> t_list = new ArrayList<TestCaseRecord>();

		if (m_process == null) {
			ResultSet t_res = select(t_sql);

			TestCaseRecord t_rec = null;
			try {
				while (t_res != null && t_res.next()) {
					t_rec = new TestCaseRecord(0);
					t_rec.read(t_res);
					t_list.add(t_rec);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				String t_json = sendCommand("getTestCaseList", t_sql);
				t_list = (ArrayList<TestCaseRecord>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}
	
	
	/**
	 * Returns the names of cases whose Include equals name, ordered by Begin. A null name lists
	 * all cases, filtered only by version if one is given.
	 */
	public ArrayList<String> getReferringTestCaseList(String name, String version) {

		String t_sql = "select * from \"tbl_TestCaseRecord\" ";
		if (name != null) {
			t_sql += "where \"Include\" = '" + _esq(name) + "'";
		}
		if(version != null && version.length() > 0){
			t_sql += (name != null ? " AND " : "where ") + "\"Version\"='" + _lit(version) + "'";
		}
		t_sql += " order by \"Begin\"";

		ArrayList<String> t_list = new ArrayList<String>();

		if (m_process == null) {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_list.add(t_res.getString("Name"));
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		} else {
			try {
				String t_json = sendCommand("getReferringTestCaseList", t_sql);
				t_list = (ArrayList<String>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}

	/**
	 * The last matching row wins; the result is null when the ID is unknown or the query fails.
	 */
	public TestCommandRecord getTestCmd(String id) {

		String t_sql = "select * from \"tbl_TestCommandRecord\" where \"ID\"='"
				+ _lit(id) + "'";

		TestCommandRecord t_rec = null;

		if (m_process == null) {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_rec = new TestCommandRecord(0);
					t_rec.read(t_res);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}

		} else {
			try {
				String t_json = sendCommand("getTestCmd", t_sql);
				t_rec = (TestCommandRecord) Tool.getObjectfromJSON(
						TestCommandRecord.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_rec;
	}

	/**
	 * Empty or null filters become %, which LIKE matches against any value. The cases matching
	 * uname are listed first, ordered by Begin. Then one query per case fetches its commands with
	 * IDs in [Begin, End), so the result runs case by case and by ID inside each case. In remote
	 * mode each reply is appended in the same order.
	 */
	public ArrayList<TestCommandRecord> getTestCmdList(String uname,
			String cname, String mname, String version) {

		ArrayList<TestCommandRecord> t_list = new ArrayList<TestCommandRecord>();

		if (uname == null || uname.length() == 0) {
			uname = "%";
		}
		if (cname == null || cname.length() == 0) {
			cname = "%";
		}
		if (mname == null || mname.length() == 0) {
			mname = "%";
		}

		ArrayList<TestCaseRecord> case_list = this.getTestCaseList(uname, 0, 0, "", version);
		for (int i = 0; i < case_list.size(); i++) {
			TestCaseRecord c_rec = case_list.get(i);
			String t_sql = "select * from \"tbl_TestCommandRecord\" where \"TestCase\" like '"
					+ _lit(uname)
					+ "' and \"ClassName\" like '"
					+ _lit(cname)
					+ "' and \"MethodName\" like '"
					+ _lit(mname)
					+ "' and \"ID\">='"
					+ Integer.toString(c_rec.begin)
					+ "' and \"ID\"<'"
					+ Integer.toString(c_rec.end)
					+ "'"
					+ " order by \"ID\"";

			if (m_process != null) {
				try {
					String t_json = sendCommand("getTestCmdList", t_sql);
					t_list.addAll((ArrayList<TestCommandRecord>) Tool
							.getObjectfromJSON(ArrayList.class, t_json));
				} catch (IOException | SQLException e) {
					Tool.alertMSG(null, e.getMessage());
				}
			} else {

				ResultSet t_res = select(t_sql);
				TestCommandRecord t_rec = null;
				try {
					while (t_res != null && t_res.next()) {
						t_rec = new TestCommandRecord();
						t_rec.read(t_res);
						t_list.add(t_rec);
					}
					close(t_res);
				} catch (SQLException e) {
					Tool.alertMSG(null, e.getMessage());
				}
			}
		}

		return t_list;
	}

	/**
	 * Returns commands whose ID is the Snapshot (greater than 0) of some case matching caseName.
	 * Locally a failure while reading the rows returns null.
	 */
	public ArrayList<TestCommandRecord> getSnapshotCmds(String caseName,
			String className, String mName, String version) {

		String t_sql = "select * from \"tbl_TestCommandRecord\" where \"ID\" in ";
		t_sql += "(select \"Snapshot\" from  " + "\"tbl_TestCaseRecord\" ";

		if (caseName == null || caseName.length() == 0) {
			caseName = "%";
		}
		if (className == null || className.length() == 0) {
			className = "%";
		}
		if (mName == null || mName.length() == 0) {
			mName = "%";
		}

		// version is reused to hold the SQL clause, or nothing, and lands inside the subquery, so
		// it filters the cases whose Snapshot is taken, not the commands.
		if(version != null && version.length() > 0){
			version = " AND \"Version\"='" + _lit(version) + "'";
		} else {
			version = "";
		}
		t_sql += "where \"Name\" like '" + _lit(caseName) + "'"
				+ " and \"Snapshot\" > 0 " + version
				+ ") " + "and \"ClassName\" like '" + _lit(className) + "' "
				+ "and \"MethodName\" like '" + _lit(mName)
				+ "'";

		ArrayList<TestCommandRecord> t_list = new ArrayList<TestCommandRecord>();

		if (m_process == null) {
			ResultSet t_res = select(t_sql);

			TestCommandRecord t_rec = null;
			try {
				while (t_res != null && t_res.next()) {
					t_rec = new TestCommandRecord(0);
					t_rec.read(t_res);
					t_list.add(t_rec);
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
				return null;
			}

		} else {
			try {
				// The mediator gets this SQL under the getTestCmdList command, whose reply is read
				// as the same list of commands.
				String t_json = sendCommand("getTestCmdList", t_sql);
				t_list = (ArrayList<TestCommandRecord>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}

	/**
	 * Finds commands of other cases whose ArgTypes or Subject contain ",id$", each returned as
	 * "ID@TestCase", e.g. "230@caseB" for id "15". Locally no match gives null; in remote mode the
	 * parsed reply is returned as it is.
	 */
	public ArrayList<String> getReferringTestCmdList(String caseName, String id) {

		ArrayList<String> t_list = new ArrayList<String>();

		String t_sql = "select * from \"tbl_TestCommandRecord\" "
				+ "where (\"ArgTypes\" like '%," + _lit(id) + "$%'" + " "
				+ "or \"Subject\" like '%," + _lit(id)
				+ "$%') " + "and \"TestCase\"<>'" + _lit(caseName) + "' "
				+ "order by \"ID\"";

		if (m_process == null) {
			ResultSet t_res = select(t_sql);
			try {
				while (t_res != null && t_res.next()) {
					t_list.add(t_res.getString("ID") + "@"
							+ t_res.getString("TestCase"));
				}
				close(t_res);
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
			if (t_list.size() == 0) {
				return null;
			}
		} else {
			try {
				String t_json = sendCommand("getReferringTestCmdList", t_sql);
				t_list = (ArrayList<String>) Tool.getObjectfromJSON(
						ArrayList.class, t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return t_list;
	}

	/**
	 * A null SQL is ignored. With bCommit false the transaction stays open for the caller to
	 * commit. Locally, SQLExceptions from execute are reported here; with bCommit they are rolled
	 * back, otherwise rethrown so that the caller rolls back its batch.
	 */
	public void updateRecordBySQL(String t_sql, boolean bCommit)
			throws SQLException {

		if (t_sql == null) {
			return;
		}

		if (m_process == null) {

			try {
				// Reused across calls while set, so the successive writes of one batch share a
				// statement until close(null) clears it.
				if (m_statement == null) {
					m_statement = s_connect.createStatement();
				}
				m_statement.execute(t_sql);

				if (bCommit) {
					this.commit();
				}

			} catch (SQLException e) {

				Tool.alertMSG(null, "@DBService#updateRecordBySQL, "
						+ "SQLException=" + e.getMessage() + "\n" + " sql="
						+ t_sql);

				if (bCommit) {
					this.rollback();
				} else {
					throw e;
				}

			} finally {
				// Only a committing call releases the statement; with bCommit false the caller
				// ends the batch with close(null).
				if (bCommit) {
					this.close(null);
				}
			}
		} else {
			try {
				// The SQL and the flag travel in one argument, separated by a tab. An error or
				// fatal reply raises SQLException, which is not caught here and reaches the caller
				// whatever bCommit is.
				sendCommand("updateBySQL", t_sql + "\t" + Boolean.toString(bCommit));
			} catch (IOException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
	}

	/**
	 * In remote mode the null argument is concatenated into the command as the text null.
	 * IOException is only alerted, while an error reply still throws SQLException.
	 */
	private void commit() throws SQLException {
		if (m_process == null) {
			s_connect.commit();
		} else {
			try {
				sendCommand("commit", null);
			} catch (IOException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
	}

	/**
	 * Mirrors commit; a failing local rollback throws to the caller.
	 */
	private void rollback() throws SQLException {
		if (m_process == null) {
			s_connect.rollback();
		} else {
			try {
				sendCommand("rollback", null);
			} catch (IOException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
	}

	/**
	 * Writes nothing and returns false when a group code is set and rec belongs to another group.
	 * Otherwise the case record, the removals and then the updated commands, objects and asserts
	 * are written in that order inside one transaction. Records whose isUpdated is false are
	 * skipped, and a null update SQL is ignored. Returns true after the single commit.
	 */
	public boolean saveTestCase(TestCaseRecord rec,
			ArrayList<Record> removings,
			HashMap<Integer, TestCommandRecord> tests,
			HashMap<String, ObjectRecord> objs,
			HashMap<Integer, AssertRecord> asserts) throws SQLException {

		if (Tool.group_code.length() == 0
				|| rec.getGroupCode().equals(Tool.group_code)) {

			boolean isOK = true;
			try {
				// TestCaseRecord
				String t_sql = rec.getUpdateSQL();
				if (t_sql != null) {
					// bCommit false makes updateRecordBySQL rethrow its SQLException, so any
					// failing statement lands in a catch below and the batch is rolled back as a
					// whole.
					this.updateRecordBySQL(t_sql, false);
				}

				// removings
				if (removings != null) {
					for (int i = 0; i < removings.size(); i++) {
						this.updateRecordBySQL(removings.get(i).getUpdateSQL(),
								false);
					}
				}

				Iterator<Entry<Integer, TestCommandRecord>> cmd_iterator = tests
						.entrySet().iterator();
				while (cmd_iterator.hasNext()) {
					Map.Entry<Integer, TestCommandRecord> entry = cmd_iterator
							.next();
					if (entry.getValue().isUpdated()) {
						updateRecordBySQL(entry.getValue().getUpdateSQL(),
								false);
					}
				}

				Iterator<Entry<String, ObjectRecord>> obj_iterator = objs
						.entrySet().iterator();
				while (obj_iterator.hasNext()) {
					Map.Entry<String, ObjectRecord> entry = obj_iterator.next();

					if (entry.getValue().isUpdated()) {
						updateRecordBySQL(entry.getValue().getUpdateSQL(),
								false);
					}
				}

				Iterator<Entry<Integer, AssertRecord>> assert_iterator = asserts
						.entrySet().iterator();
				while (assert_iterator.hasNext()) {
					Map.Entry<Integer, AssertRecord> entry = assert_iterator.next();
					if (entry.getValue().isUpdated()) {
						updateRecordBySQL(entry.getValue().getUpdateSQL(),
								false);
					}
				}

				this.commit();

			} catch (SQLException e) {

				Tool.alertMSG(null, "@saveTestCase, SQLException="
						+ e.getMessage());

				this.rollback();

				isOK = false;

			} catch (Exception e) {

				Tool.alertMSG(null, "@saveTestCase, RuntimeException="
						+ e.getMessage());

				this.rollback();

				isOK = false;

			} catch (Error e) {
				Tool.alertMSG(null, "@saveTestCase, Error=" + e.getMessage());

				this.rollback();

				isOK = false;

			} finally {

				// Releases the statement shared by all the writes above, on success and failure
				// alike.
				this.close(null);
			}

			return isOK;

		} else {
			return false;
		}
	}

	/**
	 * Returns -1 when the local count fails; the failed transaction is rolled back.
	 */
	public int countCase() {
		String t_sql = "select count(*) from \"tbl_TestCaseRecord\"";
		if (m_process == null) {
			try {
				int n = 0;
				m_statement = s_connect.createStatement();
				ResultSet t_res = m_statement.executeQuery(t_sql);
				// count(*) yields one row; n stays 0 only if none comes back.
				if (t_res.next()) {
					n = t_res.getInt(1);
				}
				this.close(t_res);
				return n;
			} catch (SQLException e) {
				Tool.alertMSG(null, e.getMessage());
				try {
					s_connect.rollback();
				} catch (SQLException e1) {
					Tool.logIfDebug(e1, "@DBService#countCase");
				}
				return -1;
			}
		} else {
			try {
				String t_json = sendCommand("countCase", t_sql);
				// The mediator's reply is the count as plain decimal text.
				return Integer.valueOf(t_json);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}

		return -1;
	}

	/**
	 * All table statements run in one transaction. cur_sql keeps the statement being run so the
	 * alert names the failing one.
	 */
	public void createTable() {
		String cur_sql = "";
		if (m_process == null) {

			ArrayList<String> t_list = Tool.createTableSQL();
			// An empty list from Tool leaves the database untouched.
			if (t_list.size() > 0) {
				try {
					m_statement = s_connect.createStatement();

					for (int i = 0; i < t_list.size(); i++) {

						cur_sql = t_list.get(i);
						m_statement.executeUpdate(t_list.get(i));
					}
					commit();

				} catch (SQLException e) {

					Tool.alertMSG(null, e.getMessage() + "\n" + "SQL=\n"
							+ cur_sql);
					try {
						rollback();
					} catch (SQLException e1) {
						Tool.logIfDebug(e, "@DBService#createTable");
					}
				} finally {
					try {
						close(null);
					} catch (SQLException e) {

						Tool.logIfDebug(e, "@DBService#createTable");
					}
				}
			}
		} else {
			try {
				sendCommand("createTable", null);

			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
	}

	/**
	 * Removes each case whose name matches label with LIKE, limited to Tool.group_code when that
	 * is set and optionally to one version. For each case, its commands, objects and asserts are
	 * deleted and then the case is updated as removed, all in one transaction committed at the
	 * end. On SQLException the whole batch is rolled back and the exception rethrown.
	 */
	public void removeCase(String label, String version) throws SQLException {

		ArrayList<TestCaseRecord> t_list = this.getTestCaseList(label, 0, 0,
				Tool.group_code, version);
		if (t_list.size() > 0) {
			try {
				for (int i = 0; i < t_list.size(); i++) {
					TestCaseRecord t_rec = t_list.get(i);
					t_rec.removed = true;
					// The update SQL is taken after removed is set, so it carries the removal.
					String t_sql = t_rec.getUpdateSQL();
					// clearCase with bCommit false neither commits nor closes. It alerts its own
					// SQLExceptions instead of rethrowing them, so only a failing case update
					// reaches the catch below.
					this.clearCase(t_rec, false);
					this.updateRecordBySQL(t_sql, false);
				}
				this.commit();

			} catch (SQLException e) {
				Tool.alertMSG(null, "@DBService#removeCase, SQLException="
						+ e.getMessage());
				this.rollback();
				throw e;
			} finally {
				try {
					this.close(null);
				} catch (SQLException e) {
					Tool.logIfDebug(e, "@DBService#removeCase");
				}
			}
		}
	}

	/**
	 * For each command of the case, found by its name and version through getTestCmdList, this
	 * deletes the command, the object records with that TestID and the assert with that ID. That
	 * makes three deletes per command, so three commands give nine. It commits only when bCommit
	 * is true and at least one command was found; with bCommit false the caller commits.
	 */
	public void clearCase(TestCaseRecord rec, boolean bCommit)
			throws SQLException {

		if (rec != null) {

			try {
				String t_sql;
				ArrayList<TestCommandRecord> t_cmds = this.getTestCmdList(
						rec.name, null, null, rec.version);

				for (int i = 0; i < t_cmds.size(); i++) {

					t_sql = "delete from \"tbl_TestCommandRecord\" where "
							+ "\"ID\"='"
							+ Integer.toString(t_cmds.get(i).id)
							+ "'";
					this.updateRecordBySQL(t_sql, false);

					t_sql = "delete from \"tbl_ObjectRecord\" where \"TestID\"='"
							+ Integer.toString(t_cmds.get(i).id) + "'";
					this.updateRecordBySQL(t_sql, false);

					t_sql = "delete from \"tbl_AssertRecord\" where \"ID\"='"
							+ Integer.toString(t_cmds.get(i).id) + "'";
					this.updateRecordBySQL(t_sql, false);
				}

				if (bCommit && t_cmds.size() > 0) {
					this.commit();
				}

			} catch (SQLException e) {
				Tool.alertMSG(null, "@DBService#clearCase, SQLException="
						+ e.getMessage());

				if (bCommit) {
					this.rollback();
				}
			} finally {
				try {

					if (bCommit) {
						this.close(null);
					}
				} catch (SQLException e) {

					Tool.logIfDebug(e, "@DBService#clearCase");
				}
			}
		}
	}

	/**
	 * Counts, for the ID range [begin, end] including both ends, all and incomplete commands and
	 * objects of the case, and all and incomplete asserts; asserts are filtered by ID only, not by
	 * case. Incomplete means ArgStatus contains false for commands and Completed equals 'false'
	 * for the others. The answer has three lines such as "ObjectRecord(incompleted/all) = 2 / 10".
	 */
	public String getCaseStatus(String casename, String begin, String end) {
		String t_result = "";

		// summary of TestObjectRecord
		String num_all = "", num_incomp = "";
		String t_sql;
		ArrayList<String> sqls = new ArrayList<String>();

		t_sql = "select count(*) from \"tbl_TestCommandRecord\" where"
				+ " \"TestCase\"='" + _lit(casename) + "'" + " and \"ID\">='"
				+ _lit(begin) + "'" + " and \"ID\"<='" + _lit(end) + "'";

		// Method Executed
		sqls.add(t_sql);
		// Each query at an odd index repeats the one before it with an extra condition, so each
		// pair gives the all and incomplete counts.
		sqls.add(t_sql + " and \"ArgStatus\" like '%false%'");

		// Referring Objects
		t_sql = "select count(*) from \"tbl_ObjectRecord\" where"
				+ " \"TestCase\"='" + _lit(casename) + "'"
				+ " and \"TestID\">='" + _lit(begin) + "'"
				+ " and \"TestID\"<='" + _lit(end) + "'";
		sqls.add(t_sql);
		sqls.add(t_sql + " and \"Completed\"='false'");

		// Assert
		t_sql = "select count(*) from \"tbl_AssertRecord\" where"
				+ " \"ID\">='" + _lit(begin) + "'" + " and \"ID\"<='" + _lit(end)
				+ "'";
		sqls.add(t_sql);
		sqls.add(t_sql + " and \"Completed\"='false'");

		if (m_process == null) {
			try {
				m_statement = s_connect.createStatement();

				// Method Executed
				ResultSet t_res = m_statement.executeQuery(sqls.get(0));
				if (t_res.next()) {
					num_all = t_res.getString(1);
				} else {
					num_all = "0";
				}
				t_res.close();
			} catch (SQLException e) {
				// Each count runs in its own try. A failed count is only logged and leaves its
				// variable as it was, which for the first pair is empty text.
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}

			try {
				// Incomplete Method Executed
				ResultSet t_res = m_statement.executeQuery(sqls.get(1));
				if (t_res.next()) {
					num_incomp = t_res.getString(1);
				} else {
					num_incomp = "0";
				}
				t_res.close();
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}
			t_result = "TestCommandRecord(incompleted/all) = " + num_incomp
					+ " / " + num_all + "\n";

			try {
				// Referring Objects
				ResultSet t_res = m_statement.executeQuery(sqls.get(2));
				if (t_res.next()) {
					num_all = t_res.getString(1);
				} else {
					num_all = "0";
				}
				t_res.close();
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}

			try {
				// Incomplete Referring Objects
				ResultSet t_res = m_statement.executeQuery(sqls.get(3));
				if (t_res.next()) {
					num_incomp = t_res.getString(1);
				} else {
					num_incomp = "0";
				}
				t_res.close();
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}
			t_result += "ObjectRecord(incompleted/all) = " + num_incomp
					+ " / " + num_all + "\n";

			try {
				// Assert
				ResultSet t_res = m_statement.executeQuery(sqls.get(4));
				if (t_res.next()) {
					num_all = t_res.getString(1);
				} else {
					num_all = "0";
				}
				t_res.close();
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}

			try {
				// Incomplete Assert
				ResultSet t_res = m_statement.executeQuery(sqls.get(5));
				if (t_res.next()) {
					num_incomp = t_res.getString(1);
				} else {
					num_incomp = "0";
				}
				t_res.close();
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}

			try {
				// close(null) ends the shared statement used by all six queries.
				this.close(null);
			} catch (SQLException e) {
				Tool.logIfDebug(e, "@DBService#getCaseStatus");
			}

			t_result += "AssertRecord(incompleted/all) = " + num_incomp + " / "
					+ num_all + "\n";
		} else {
			try {
				// The six queries go as one JSON array, and the mediator answers with the finished
				// text as a JSON string.
				String t_json = sendCommand("getCaseStatus",
						Tool.getJSONfromObject(sqls));
				t_result = (String) Tool.getObjectfromJSON(String.class,
						t_json);
			} catch (IOException | SQLException e) {
				Tool.alertMSG(null, e.getMessage());
			}
		}
		return t_result;
	}

	/**
	 * Writer to the mediator's standard input. The reader below takes its standard output with
	 * standard error merged in, and a set m_process is what marks remote mode for the other
	 * methods.
	 */
	private OutputStreamWriter m_commandWriter = null;
	private BufferedReader m_resultReader = null;
	private Process m_process = null;

	/**
	 * Starts a separate JVM running in "-remoteDB" mode and talks to it
	 * through its standard input and output.
	 */
	private boolean createDBMediator(String connStr, String uid, String pwd) {

		boolean b_result = true;

		// JAR PATH
		String j_path = Tool.s_userdir;

		// The connection string, user and password go as command-line arguments, each passed
		// through Tool.esq4CMD. The jar is started in Tool.s_userdir when that is set.
		String t_connect = "-connectStr:" + Tool.esq4CMD(connStr);
		String t_gc = "-gc:" + Boolean.toString(this.m_gc).toLowerCase();
		ProcessBuilder t_pb = new ProcessBuilder("java", "-jar", Tool.s_jarname
				+ ".jar", "-remoteDB", t_connect, "-uid:" + Tool.esq4CMD(uid),
				"-pwd:" + Tool.esq4CMD(pwd), t_gc);

		if (j_path != null && j_path.length() > 0) {
			t_pb.directory(new File(j_path));
		}
		try {
			// Merging standard error means anything the child prints there arrives in the same
			// stream that sendCommand reads replies from.
			t_pb.redirectErrorStream(true);
			this.m_process = t_pb.start();
			m_resultReader = new BufferedReader(new InputStreamReader(
					this.m_process.getInputStream(), "UTF-8"));
			m_commandWriter = new OutputStreamWriter(
					this.m_process.getOutputStream(), "UTF-8");

			// initialization - first Read
			String t_result = sendCommand(null, null);
			if (t_result != null && t_result.length() > 0) {
				t_result.matches("^<(fatal|error).*$");
			}

		} catch (IOException | SQLException e) {
			Tool.alertMSG(
					null,
					new String(e.getMessage().getBytes())
							+ " in DBService#createDBMediatorB");
			if (this.m_process != null) {
				this.m_process.destroy();
			}
			// Clearing m_process sends later calls down the local branch.
			this.m_process = null;
			b_result = false;
		}

		return b_result;
	}

	/**
	 * Writes "&lt;cmd&gt;arg&lt;/cmd&gt;" to the mediator (unless cmd is null)
	 * and reads its reply. Returns the body of a &lt;result&gt; reply, throws
	 * SQLException for &lt;error&gt; or &lt;fatal&gt;, otherwise returns null.
	 */
	private String sendCommand(String cmd, String arg_string)
			throws IOException, SQLException {
		// A null cmd writes nothing; createDBMediator uses this for the first read after start.
		if (cmd != null) {
			String t_cmd = "<" + cmd + ">" + arg_string + "</" + cmd + ">\n";
			m_commandWriter.write(t_cmd);
			// destroy is neither flushed nor answered here; destroy() closes the writer right
			// after, which flushes it.
			if (cmd.equals("destroy")) {
				return null;
			}
			try {
				// A failed flush is only alerted, and the method still waits for a reply.
				m_commandWriter.flush();
			} catch (Exception e) {
				Tool.alertMSG(
						null,
						new String(e.getMessage().getBytes())
								+ " in DBService#sendCommand");
			}
		}
		String t_result = Tool.readResultFromStream(m_resultReader, false);
		if (t_result != null && t_result.length() > 0) {
			try {
				// The tag pattern runs on the first element returned by Fson.escapeBraket, and the
				// body it captures is passed back through Fson.restoreBraket with the same list.
				ArrayList<String> esq_result = Fson.escapeBraket(t_result, "\"");
				Pattern t_pat = Pattern
						.compile("^\\s*<(\\w+)>([\\s\\S]*)</(\\w+)>\\s*$");
				Matcher t_m = t_pat.matcher(esq_result.get(0));
				if (t_m.find()) {
					if (t_m.group(1).equals(t_m.group(3))) {

						String response = t_m.group(2);
						response = Fson.restoreBraket(response, esq_result);

						if ("result".equals(t_m.group(1))) {
							return response;
						} else if ("error".equals(t_m.group(1))
								|| "fatal".equals(t_m.group(1))) {
							throw new SQLException(response);
						}
					}
				}
			} catch (ParseException e) {
				Tool.alertMSG(
						null,
						new String(e.getMessage().getBytes())
								+ " in DBService#sendCommand");
			}
		}
		return null;
	}

	/**
	 * Returns each row as a map of column name to value text. Every failure, local or remote, is
	 * alerted with the SQL and then surfaces as an IOException with an empty message; a remote
	 * reply without a result body does the same.
	 */
	public ArrayList<HashMap<String, String>> selectBySQL(String sql)
			throws Exception {

		try {
			if (m_process == null) {
				// Each row maps its column names to their text. A failed query (null) ends below in
				// the IOException, as a reply <error> of the mediator does.
				ArrayList<HashMap<String, String>> t_list = new ArrayList<HashMap<String, String>>();
				ResultSet t_res = select(sql);
				while (t_res.next()) {
					HashMap<String, String> t_map = new HashMap<String, String>();
					for (int i = 1; i <= t_res.getMetaData().getColumnCount(); i++) {
						// Columns sharing a name overwrite each other in the map, so only the last
						// one's value is kept.
						t_map.put(t_res.getMetaData().getColumnName(i), t_res.getString(i));
					}
					t_list.add(t_map);
				}
				close(t_res);
				return t_list;
			}
			String t_result = this.sendCommand("selectBySQL", sql);
			if (t_result != null) {
				return (ArrayList<HashMap<String, String>>) Tool
						.getObjectfromJSON(ArrayList.class, t_result);
			}
		} catch (Exception e) {
			Tool.alertMSG(null, e.getMessage() + "\n SQL=" + sql);
		}
		throw new IOException("");
	}
}
