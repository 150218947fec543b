package com.syrino.si.assist.test;

import com.syrino.si.assist.run.VCentral;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * An encapsulated object for a assert: this object handles regular expressions
 * for the testcase monitors.<br>
 * 検査を処理するために内蔵化するオブジェクトです。
 * 形式{@code Inspect }のオブジェクトは、結果/値や検査を組み込むために正規表現を処理します。
 * 
 */

public class AssertRecord extends Record implements Cloneable, AssertIF {
	public AssertRecord(){
		super(0);
	}
	/* (non-javadoc)
	 * The editing sequence number for an assertion\n
	 * 一つの検査の編集順序のユニーク番号です
	 */
	public int id;

	/**
	 * Creates a duplicate of this assertion.<br>
	 * この検査を複製します。
	 * 
	 * @param notNew {@code true}: the status is copied as well
	 * @return AssertRecord new
	 */
	public AssertRecord _dup(boolean notNew){
		// snapshot_id and m_prefix are not copied, so the duplicate starts with -1 and an empty
		// prefix. The status is copied only when notNew is true.
		AssertRecord t_rec = new AssertRecord(2);
		
		t_rec.id = id;
		t_rec.targetObj = targetObj;
		t_rec.criteriaType = criteriaType;
		t_rec.criteriaRex = criteriaRex;
		t_rec.description = description;
		
		if(notNew) t_rec.m_status = m_status;
		
		return t_rec;
	}

	/**
	 * @param  state The value passed to the {@code Record} constructor
	 */
	public AssertRecord(int state){
		super(state);
	}
	
	/**
	 * An object for an actual target to evaluate
	 * 実際の目標となるオブジェクト変数名
	 * 
	 */
	public String targetObj;

	/**
	 * The type of assertion. Selects one of {@code Inspect},
	 * {@code Exception}. <br>
	 * {@code Inspect} evaluates the inspected values with {@code criteriaRex};
	 * {@code Exception} is used when an exception is expected.<br>
	 * 検査のタイプです。{@code Inspect, Exception} のいずれかです。　<br>
	 * 
	 * @see AssertRecord#criteriaRex
	 */
	public String criteriaType = "Inspect";

	/**
	 * A JSON array of the expected values, one element for each inspected value.<br>
	 * A string element is one of the following:<br>
	 * {@code select...}: the value must be {@code true}.<br>
	 * {@code verify(message)}: the user confirms the value in a dialog.<br>
	 * {@code $>n, $<n, $>=n, $<=n, $=n} (with {@code $B} for big numbers),
	 * {@code $=null}, {@code $=~regex}, {@code $=text}: comparisons of the value.<br>
	 * Otherwise a regular expression to be found in the value.<br>
	 * The special keyword <i>{@code $null}</i> indicates the null string data.<br>
	 * Other elements are compared with the value as JSON.<br>
	 * 評価するための期待値のJSON配列です。<br>
	 * {@code $null}というの特別なキーワードはnull文字列データを示します。<br>
	 * 
	 * @see AssertRecord#criteriaType
	 */
	public String criteriaRex = "[]";

	/**
	 * Description of this assertion.<br>
	 * この検査の説明です。
	 */
	public String description;

	/**
	 * The number of the snapshot used for the inspection instead of {@code id}
	 * when it is positive.<br>
	 * 正の値の時、{@code id}の代わりに検査に使われるスナップショット番号です。
	 * 
	 * 
	 */
	public int snapshot_id = -1;

	/**
	 * These are static and shared by every assertion, so the timing applies to whichever assertion
	 * is evaluated next.
	 */
	static protected Date start, end;

	static public void setStart(Date s) {
		// Clearing end lets the first setEnd after each start set it. Later setEnd calls are
		// ignored until the next setStart.
		start = s;
		end = null;
	}

	static public void setEnd(Date e) {
		if (end == null) {
			end = e;
		}
	}

	/* (non-Javadoc)
	 * This returns core processing milliseconds for assertion.<br>
	 * このアサートの中心処理ミリ秒を返します。
	 * 
	 */
	public long getMiliSec() {
		// setStart and setEnd must both have run since the last start, or this throws
		// NullPointerException.
		return end.getTime() - start.getTime();
	}

	public String m_prefix = "";

	private static String m_lost;

	/**
	 * A null class name clears the static marker. Otherwise it becomes "cname#mname", which
	 * evaluateException prefixes as "cname#mname not found.".
	 */
	public static void setLost(String cname, String mname) {
		if (cname == null)
			m_lost = null;
		else
			m_lost = cname + "#" + mname;
	}

	public static void setLost(String str) {
		m_lost = str;
	}

	/**
	 * Reads this object from a record.<br>
	 * レコードからこのオブジェクトを読み込みます。
	 * 
	 * @param rs
	 *            A record set(ReadOnly)<br>
	 *            レコードセット(ReadOnly)
	 */
	@Override
	public void read(ResultSet rs) throws SQLException {
		targetObj = rs.getString("TargetObj");
		description = rs.getString("Description");
		criteriaType = rs.getString("CriteriaType");
		criteriaRex = rs.getString("CriteriaRex");
		// strip enclosing double quotes
		Pattern t_pat0 = Pattern.compile("^\\s*\"([\\s\\S]+)\"\\s*$");
		// Only one outer pair of quotes is removed, and only when at least one character lies
		// between them. For example, "\"[\\\"a\\\"]\"" becomes "[\"a\"]".
		Matcher t_m = t_pat0.matcher(criteriaRex);
		if (t_m.find())
			criteriaRex = t_m.group(1);

		id = rs.getInt("ID");
	}

	private String _targetObj() {
		return esq(targetObj);
	}

	private String _criteriaRex() {
		return esq(criteriaRex);
	}

	private String _description() {
		return description == null ? null : esq(description);
	}

	/**
	 * Gets a object of output update SQL statement to update a record.
	 * レコードを更新するSQL文の出力オブジェクトを取得して下さい。<br>
	 * 
	 * @return The SQL statement, or {@code null} when nothing is to be stored.<br>
	 *         SQL文。保存するものがない時は{@code null}。
	 */
	@Override
	public String getUpdateSQL() {
		// This check runs first, so a record that was removed before it was ever inserted produces
		// no SQL.
		if (removed && isNew())
			// deleted but not inserted to the repository - abandoned.
			// 削除されたが、リポジトリに挿入されなかった
			return null;
		// This tree node has no content at all, so this need not be stored into
		// the tree.
		if (targetObj == null && criteriaRex == null)
			return null;

		// Removal takes priority over insert and update.
		if (removed) {
			return "delete from \"tbl_AssertRecord\" " + "where \"ID\"='"
					+ Integer.toString(id) + "'";
		} else if (isNew()) {
			return "insert into \"tbl_AssertRecord\" (\"ID\", \"TargetObj\", "
					+ "\"CriteriaType\", \"CriteriaRex\", \"Description\", "
					+ "\"Completed\") values ('" + Integer.toString(id)
					+ "','" + _targetObj() + "','" + criteriaType + "','"
					+ _criteriaRex() + "','" + _description() + "','"
					+ Boolean.toString(isCompleted()) + "')";
		} else if (isUpdated()) {
			return "update \"tbl_AssertRecord\" set \"TargetObj\"='"
					+ _targetObj() + "', " + "\"CriteriaType\"='"
					+ criteriaType + "', " + "\"CriteriaRex\"='"
					+ _criteriaRex() + "', " + "\"Description\"='" + _description()
					+ "', " + "\"Completed\"='" + isCompleted() + "'"
					+ " where \"ID\"=" + Integer.toString(id);
		} else
			return null;
	}

	/**
	 * Inspects completed data or not.
	 * 完成データの点検
	 * 
	 * @return {@code true}:This assertion is completed
	 *         {@code false}:This assertion is incomplete
	 *          {@code true}:この検査は完成しています
	 *          {@code false}:この検査は未完成です。
	 * 
	 */
	public boolean isCompleted() {
		if (criteriaType == null || criteriaRex == null)
			return false;
		// An Exception assertion expecting "$null" or an exception class name is complete even
		// without an id or target.
		if ("Exception".equals(criteriaType) && criteriaRex.matches("^[\\w\\.\\$]+$"))
			return true;
		if (id <= 0 || targetObj == null || targetObj.length() <= 0
				|| criteriaType.length() <= 0 || criteriaRex.length() <= 0)
			return false;
		// A target starting with "!" always counts as incomplete.
		if (targetObj.startsWith("!"))
			return false;
		try {
			// criteriaRex must parse as a JSON string array, and every non-null element must
			// compile as a regex. Any exception here means incomplete.
			String[] rexlist = (String[]) Fson.fromJson(criteriaRex,
					String[].class);
			if (rexlist == null)
				return false;
			for (int i = 0; i < rexlist.length; i++) {
				String t_rex = rexlist[i];
				if (t_rex != null) {
					Pattern.compile(t_rex);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		assert false;
		return 0;
	}

	/**
	 * Only targetObj, criteriaRex and criteriaType are compared. Two nulls count as equal, and id,
	 * description and status are ignored.
	 */
	@Override
	public boolean equals(Object ast) {
		if (ast == null)
			return false;

		AssertRecord t_ast = (AssertRecord) ast;
		boolean result = true;
		if (targetObj != null) {
			if (!targetObj.equals(t_ast.targetObj))
				result = false;
		} else {
			if (t_ast.targetObj != null)
				result = false;
		}
		if (criteriaRex != null) {
			if (!criteriaRex.equals(t_ast.criteriaRex))
				result = false;
		} else {
			if (t_ast.criteriaRex != null)
				result = false;
		}
		if (criteriaType != null) {
			if (!criteriaType.equals(t_ast.criteriaType))
				result = false;
		} else {
			if (t_ast.criteriaType != null)
				result = false;
		}

		return result;
	}

	/* Trims leading and trailing whitespace of an expected string. */
	static final Pattern remove_space = Pattern.compile(
			"\\A\\s*([^\\s].*[^\\s])\\s*\\Z", Pattern.DOTALL);

	/**
	 * Executes evaluation on the assertion.<br>
	 * The values inspected by {@code targetObj} are evaluated with
	 * {@code criteriaRex}, and the result is reported to {@code TestLogger}
	 * as success, failure or error.<br>
	 * 検査の評価を実行します。
	 * {@code targetObj}で検査された値を{@code criteriaRex}で評価して、
	 * 結果を{@code TestLogger}に報告します。<br>
	 * 
	 * @param phase
	 *            The phase of the test
	 * @param rec
	 *            The command whose arguments are referred to by {@code targetObj}
	 * @see AssertRecord#evaluateException(int, TestCommandRecord, String, Throwable...)
	 */
	public void evaluate(int phase, TestCommandRecord rec) {
		// The elapsed time is taken before the target is inspected, so it covers only the interval
		// set by setStart and setEnd.
		long msec = getMiliSec();
		@SuppressWarnings("unchecked")
		ArrayList<Object> target = null;
		// Any failure while building or running the inspector is reported as an error, and no
		// comparison is made.
		try {
			target = getResultString(rec);
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | InvocationTargetException
				| NoSuchMethodException | SecurityException
				| IllegalArgumentException | CannotCompileException
				| ParseException | NoSuchFieldException | NoSuchElementException e) {
			TestLogger.cmdCauseError(msec,
					Tool.getStackMessage(e, 0, 10)
							+ "\\n source = " + targetObj, m_prefix, e);
			return;
		} catch (Error e2) {
			TestLogger.cmdCauseError(msec,
					Tool.getStackMessage(e2, 0, 10),
					m_prefix, e2);
			return;
		} catch (Exception e2) {
			TestLogger.cmdCauseError(msec,
					Tool.getStackMessage(e2, 0, 10),
					m_prefix, e2);
			return;
		}

		String t_message = "";
		boolean b_result = true;
		ArrayList<Object> p_str = new ArrayList<Object>();
		// A null criteria ends evaluation without any report.
		if (criteriaRex == null)
			return;

		p_str = (ArrayList<Object>) Tool.getObjectfromJSON(ArrayList.class,
				criteriaRex);
		// The expected and inspected counts must be equal. A null target, from a missing
		// inspector, also takes the failure branch below.
		if (target != null && target.size() == p_str.size()) {
			for (int i = 0; i < p_str.size(); i++) {
				Object expected = p_str.get(i);
				// A null value matches only a null expectation in isEquivalentTo; a null expected
				// element skips the value.
				if (target.get(i) == null) {
					if (!isEquivalentTo(target.get(i), expected == null ? null : expected.toString())) {
						b_result = false;
					}
				} else if (target.get(i).getClass().equals(String.class)) {
					String crex = expected == null ? null : expected.toString();
					if(crex != null){
						// 選択命令の実行
						if (crex.toLowerCase().startsWith("select")) {
							if(target.get(i).toString().equals("true") == false)
								b_result = false;

						} else if(crex.startsWith("verify(")){
							// 対話的容認命令の実行
							String t_msg = crex.replaceFirst("^verify\\((.*)\\)$", "$1");
							t_msg = "Verify! >> " + target.get(i).toString() + "\n" +  t_msg; 
							// The dialog blocks until it is answered, and only the YES button passes
							// the element; NO or closing the dialog fails it.
							JOptionPane optionPane = new JOptionPane(t_msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[]{"YES", "NO"}, "YES");
							JDialog t_dialog = optionPane.createDialog(null, "Verification");
							t_dialog.setLocation(0,0);
							t_dialog.setVisible(true);
							if(!"YES".equals(optionPane.getValue()))
								b_result = false;

						} else if (crex.startsWith("$")) {
							// Numeric value comparison
							boolean b_big = false; // $B
							boolean b_eq = false; // =
							if(crex.startsWith("$B"))
								b_big = true;
							if(crex.matches("^\\$B?[><]?=.*$"))
								b_eq = true;

							// Leading $, <, >, = and B characters are stripped. For example,
							// "$B>=100" gives b_big=true, b_eq=true and t_num "100".
							String t_num = crex.replaceFirst("^[\\$<>=B]*\\s*([^\\s]+)\\s*$", "$1");
							String result_num = target.get(i).toString();
							if(crex.matches("^\\$B?>\\s*[0-9\\.\\-\\+]+\\s*$")){ // >
								if(!VCentral.greaterThan(result_num, t_num, b_eq, b_big))
									b_result = false;

							} else if(crex.matches("^\\$B?<\\s*[0-9\\.\\-\\+]+\\s*$")){ // <
								if(!VCentral.lessThan(result_num, t_num, b_eq, b_big))
									b_result = false;

							} else if(b_eq){ 
								if( t_num.matches("^[0-9\\.\\-\\+]+$")){ // =Number (Numeric scope comparison)
									if(!VCentral.equalN(result_num, t_num, b_big))
										b_result = false;
								} else if(crex.matches("^\\$=\\s*null\\s*$")){	// = NULL
									// "$=null" passes only when the value's text is "$null".
									if(!result_num.equals("$null")) 
										b_result = false;

								} else if(crex.indexOf("$=~") == 0){ // composite regex
									// For example, "$=~ab+c" compiles "ab+c" and passes when it is
									// found anywhere in the value.
									Pattern xpat = Pattern.compile(crex.replaceFirst("^\\$=\\~\\s*([^\\s]+)\\s*$", "$1"));
									Matcher xmat = xpat.matcher(result_num);
									if(!xmat.find())
										b_result = false;
								} else { // =XXXXX (String comparison)
									if(!crex.replace("$=","").trim().equals(result_num))
										b_result = false;
								}
							}
						}else{
						// 型判定ができなかったものは正規表現で実行される
							Matcher t_m2 = remove_space.matcher(crex);
							// At least two non-space characters are needed to trim. " ab " becomes
							// "ab", while " a " is left unchanged.
							if (t_m2.find()) {
								crex = t_m2.group(1);
							}
							// An empty or "$null" expectation becomes a regex for the literal text
							// "$null".
							if(crex.length() == 0 || crex.equals("$null") )
								crex = "\\$null";

							Pattern t_pat = Pattern.compile(crex);
							// For Exception assertions, a "$null" expectation reports success at
							// once and ends the whole evaluation. Other patterns are not checked
							// here.
							if(criteriaType.equals("Exception")){
								if(crex.equals("\\$null")) {
									TestLogger.cmdIsOK(msec, m_prefix, p_str.size());
									return;
								}
							} else if (criteriaType.equals("Inspect")) {
								String tobe_compared = target.get(i).toString();
								Matcher m = t_pat.matcher(tobe_compared);
								if (!m.find()) {
									b_result = false;
								}
							}
						}
					}
				} else if(expected != null){
					if(!isEquivalentTo(target.get(i), expected.toString())){
						b_result = false;
					}
				}

				// b_result carries over between elements, so after the first failure every later
				// element is also reported FALSE.
				if (expected == null) {
					t_message += Integer.toString(i + 1)
							+ "th=SKIPPED (EXPECTED)]\n";
				} else if (b_result) {
					t_message += Integer.toString(i + 1)
							+ "th=TRUE (EXPECTED)]\n";
				} else if (target.get(i) == null) {
					t_message += Integer.toString(i + 1)
							+ "th=FALSE (EVAL　FAILED):value=null in regex="
							+ expected.toString() + "\n";
				} else {
					String j_target = Tool.getJSONfromObject(target.get(i));
					t_message += Integer.toString(i + 1)
							+ "th=FALSE (UNEXPECTED):value=" + j_target
							+ " in regex=" + expected.toString() + "\n";
				}
			}
			if (b_result) {
				TestLogger.cmdIsOK(msec, m_prefix, p_str.size());
			} else
				TestLogger.cmdFailed(msec, t_message, m_prefix, p_str.size());
		} else {
			TestLogger.cmdFailed(msec,
					"Asserting Objects must be "
							+ Integer.toString(p_str.size()) + " elements.",
					m_prefix, p_str.size());
		}
	}

	/**
	 * A null json matches only a null object.
	 */
	private boolean isEquivalentTo(Object obj, String json) {
		if(json == null){
			if (obj == null) return true;
			else return false;
		}
		if(obj == null) return false;
		Class<?> cl = obj.getClass();
		// For primitive-like values and enums, the JSON is parsed into the value's own class and
		// compared with equals.
		if((Tool.isPrimitive2(cl) && !cl.isArray())|| cl.isEnum()){
			return obj.equals(Tool.getObjectfromJSON(cl,json));

		} else if(Map.class.isAssignableFrom(cl) && json.matches("^\\{[\\s\\S]+\\}$")){
			@SuppressWarnings("unchecked")
			HashMap<Object,Object> t_map = (HashMap<Object,Object>)Tool.getObjectfromJSON(HashMap.class, json);
			@SuppressWarnings("unchecked")
			Map<Object,Object> t_obj = (Map<Object,Object>)obj;
			if(t_map != null){
				for(Map.Entry<Object,Object> entry : t_map.entrySet()){
					if(!t_obj.containsKey(entry.getKey()))
						return false;
					if(t_obj.get(entry.getKey()).equals(entry.getValue()) == false)
						return false;
				}
				return true;
			}
			return false;

		} else if((cl.isArray() || List.class.isAssignableFrom(cl)) && json.matches("^\\[[\\s\\S]+\\]$")){
			@SuppressWarnings("unchecked")
			ArrayList<Object> t_list1 = (ArrayList<Object>)Tool.getObjectfromJSON(ArrayList.class, json);
			@SuppressWarnings("unchecked")
			ArrayList<Object> t_list2 = (ArrayList<Object>)Tool.getObjectfromJSON(ArrayList.class, Tool.getJSONfromObject(obj));
			if(t_list1 != null && t_list2 != null && t_list1.size() == t_list2.size()){
				for(int i = 0; i < t_list1.size(); i++){
					// Two nulls at the same position count as equal.
					if(t_list1.get(i) == null && t_list2.get(i)== null){
					} else if(t_list1.get(i) == null || t_list1.get(i).equals(t_list2.get(i)) == false)
						return false;
				}
				return true;
			}
			return false;
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> t_map = (HashMap<String,Object>)Tool.getObjectfromJSON(HashMap.class, json);
			if(t_map != null){
				for(Map.Entry<String,Object> entry : t_map.entrySet()){
					ArrayList<Object> t_list = Fson.valueByJsonPath(obj, "$."+entry.getKey());
					if(t_list.size() != 1)
						return false;
					if(isEquivalentTo(t_list.get(0), Tool.getJSONfromObject(entry.getValue())) == false)
						return false;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Executes evaluation on the assertion when exceptions occurred.<br>
	 * A report message is developed as an error in this method, corresponding
	 * to the parameter {@code phase}.<br>
	 * 例外が発生した時に検査の評価を実行します。<br>
	 * 報告メッセージはこのメソッドのパラメータ{@code phase}に対応して、エラーとして展開します。<br>
	 * 
	 * @param phase
	 *            The phase where the exceptions occurred:<br>
	 *            below {@code 100}: constructing arguments,<br>
	 *            {@code 100}: the class to construct was not found,<br>
	 *            {@code 101}: making a snapshot failed,<br>
	 *            {@code 120}: invoking the constructor failed,<br>
	 *            {@code 150}: the method was not found,<br>
	 *            {@code 152}: an exception in the invocation,<br>
	 *            other values below {@code 200}: the invocation,<br>
	 *            otherwise: the inspector.
	 * @param rec
	 *            The command under test
	 * @param fakeInfo
	 *            Additional information for the phases from {@code 100} to {@code 199}, or {@code null}
	 * @param excepts
	 *            The exceptions which occurred
	 * @see AssertRecord#evaluate(int, TestCommandRecord)
	 */
	public void evaluateException(int phase, TestCommandRecord rec,
			String fakeInfo, Throwable... excepts) {
		long msec = getMiliSec();
		// A null exception array ends the method without any report.
		if (excepts == null)
			return;

		String internal_msg = "";
		String t_stacks = "";
		for (int i = 0; i < excepts.length; i++) {
			// Phase text is added only for exceptions with no message. The assignment replaces
			// text gathered from earlier exceptions.
			if (excepts[i].getMessage() == null
					|| excepts[i].getMessage().length() == 0) {
				String str_cause = "Inspector.\n";
				// Phases 100 to 199 use the switch and may append fakeInfo. Phases below 100 point
				// to argument construction, and phases of 200 or more keep "Inspector.".
				if (phase < 200 && phase >= 100) {
					switch (phase) {
					case 100:
						str_cause = "Can not find the class to construct.\n";
						break;
					case 101:
						str_cause = "Failed to make snapshot.\n";
						break;
					case 120:
						str_cause = "Failed to invoke the constructor.\n";
						break;
					case 150:
						str_cause = "Cannot find the method.\n";
						break;
					case 152:
						str_cause = "Exception in the invokation.\n";
						break;
					default:
						str_cause = "invokation.\n";
						break;
					}
					if (fakeInfo != null)
						str_cause = str_cause + fakeInfo + "\n";
				} else if (phase < 100) {
					str_cause = "constructing arguments?.\n";
				}
				internal_msg = ": occurred in the " + str_cause;
			}
			internal_msg += excepts[i].getClass().getName()
					+ " caused by \n"
					+ Tool.removeRedundancy(excepts[i], "") + ".\n";

			t_stacks += Tool.getStackMessage(excepts[i],0, 10);
		}
		if (m_lost != null) {
			internal_msg = m_lost + " not found. " + internal_msg;
		}

		// criteriaRex is quoted, so the class name of the first exception must equal it exactly
		// instead of matching it as a pattern.
		if (criteriaType.equals("Exception")) {
			if (excepts[0].getClass().getName().matches(
					Pattern.quote(criteriaRex))) {
				TestLogger.cmdIsOK(msec, m_prefix, 1);
				return;
			} else {
				TestLogger.cmdCauseError(msec,
						internal_msg + t_stacks,
						m_prefix, excepts);
				return;
			}
		} else {
			TestLogger.cmdCauseError(msec,
					internal_msg + t_stacks, m_prefix,
					excepts);
			return;
		}
	}

	protected ArrayList<Object> getResultString(TestCommandRecord curCmd)
			throws SecurityException, IllegalArgumentException, CannotCompileException,
			InstantiationException, IllegalAccessException, ClassNotFoundException,
			NotFoundException, NoSuchMethodException, InvocationTargetException,
			NoSuchFieldException, ParseException, Fson.NotSupportedClassException
			{
		// Double-quoted literals are masked first so that $n inside a string is not rewritten.
		// They are restored after the loop.
		ArrayList<String> t_esqlist = CodeProcessor.escDQStrings(targetObj, "@DQT");
		String t_src = t_esqlist.get(0);
		HashMap<String,String> cmap = new HashMap<String,String>();
		ArrayList<String> t_list = new ArrayList<String>();
		// $n must sit between delimiters such as "(", "=", ",", spaces or operators. For example,
		// "f($1)" becomes "f(_x1)", but a $n at the very start or end of targetObj is not matched.
		Pattern t_pat2 = Pattern.compile("([\\(=\\;\\s\\+\\-\\*/,\\[\\|\\&])\\$([_0-9]+)([\\.;/=\\+\\*\\s\\-\\),\\[\\|\\&\\]])");
		Matcher t_m = t_pat2.matcher(targetObj);
		while(t_m.find()){
			// replace each argument reference $n with the variable _xn
			String w_str = t_m.group();
			t_src = t_src.replaceFirst(Pattern.quote(w_str), 
					Matcher.quoteReplacement(t_m.group(1)+"_x"+t_m.group(2)+t_m.group(3)));

 			String t_curvar = t_m.group(2);
			// Each argument is declared only once, however often it is referenced.
			if(!t_list.contains("$"+t_curvar)){
				t_list.add("$"+t_curvar);
				String t_key = "_x"+t_curvar;
				
				if(!cmap.containsKey(t_key)){
					cmap.put(t_key, curCmd.getArgClassByName("$"+t_curvar));
				}
			}
		}

		t_src = CodeProcessor.restoreDQString(t_src, "@DQT",t_esqlist);
		for(int i = 0; i < t_list.size(); i++){
			String t_str = t_list.get(i).substring(1);
			String v_str = "_x"+t_str;
			// For id 7 and $1 this builds "Cls _x1=(Cls)getInstance(\"7$1\");". Because each
			// declaration is prepended, the last one found ends up first.
			String dec_str = cmap.get(v_str)
					 		+ " " + v_str + "=(" + cmap.get(v_str)
				 			+ ")getInstance(\"" + Integer.toString(id)
							+ "$" + t_str + "\");";
			t_src = dec_str + t_src;
 		}
		StringBuilder t_b = new StringBuilder(t_src);
		HashMap<String,Class<?>> t_map = new HashMap<String,Class<?>>();
		for(Map.Entry<String,String> entry : cmap.entrySet()){
			t_map.put(entry.getKey(), Tool.forName(entry.getValue()));
		}

		CodeProcessor.analyzeVarToClass(t_b, t_map);
		t_src = t_b.toString();
		int t_id = id;
		// A positive snapshot_id replaces id for the inspector, but the getInstance keys built
		// above still use id.
		if(snapshot_id > 0){
			t_id = snapshot_id;
		}
		return doInspect(t_id, t_src);
 
	}
	
	private ArrayList<Object> doInspect(int id, String src)
			throws SecurityException, IllegalArgumentException, CannotCompileException,
			InstantiationException, IllegalAccessException, ClassNotFoundException,
			NotFoundException, NoSuchMethodException, InvocationTargetException {
		Inspector t_i = Tool.createInspector(id, src);
		// A null inspector yields a null result, which evaluate reports as a count mismatch.
		if (t_i != null) {
			t_i.inspect();
			return t_i.results;
		}
		else
			return null;
	}
}
