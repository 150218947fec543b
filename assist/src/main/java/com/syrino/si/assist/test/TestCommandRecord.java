package com.syrino.si.assist.test;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.VCentral;
import com.syrino.si.assist.test.web.PagePlayer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.NotFoundException;

/**
 * One row of tbl_TestCommandRecord: one call of a method under test.<br>
 * methodName holds optional modifier tokens, the bare name and an optional zero-based varargs
 * position, e.g. "static foo 1", " foo", "com.x.C 0" (a constructor) or "$replay(5)".
 */
public class TestCommandRecord extends Record implements TestCommandIF {
	public TestCommandRecord() {
		super(0);
	}

	public TestCommandRecord(int state) {
		super(state);
	}

	/**
	 * Thrown by postExec.
	 */
	public static class ProcessException extends Exception {
		private static final long serialVersionUID = 1L;

		public ProcessException(String msg) {
			super(msg);
		}
	}

	public int id;
	public String testCase;
	public String className;
	public String methodName;
	public String returnType;
	/**
	 * Stack of the receiver $0: "$0", "null" for a static call, or a reference such as "12$2".
	 */
	public String subject;
	/**
	 * One {className, stack} pair for each argument $1..$n.
	 */
	public String[][] argTypes;
	/**
	 * JSON Boolean[] of numArgs()+2 flags: $0, the arguments, then the assert.
	 */
	public String argStatus;

	@Override
	public void read(ResultSet r) throws SQLException {
		id = r.getInt("ID");
		testCase = r.getString("TestCase");
		className = r.getString("ClassName");
		methodName = r.getString("MethodName");
		returnType = r.getString("ReturnType");
		subject = r.getString("Subject");
		setArgTypes(r.getString("ArgTypes"));
		argStatus = r.getString("ArgStatus");
		enable = r.getBoolean("Enable");
	}

	@Override
	public String getUpdateSQL() {
		if (removed && isNew()) return null;
		if (removed) {
			return "delete from \"tbl_TestCommandRecord\" where \"ID\"='" + Integer.toString(id) + "'";
		} else if (isNew()) {
			return "insert into \"tbl_TestCommandRecord\" "
					+ "(\"ID\", \"TestCase\", \"ClassName\", \"MethodName\", \"ReturnType\", \"Subject\", \"ArgTypes\", \"ArgStatus\", \"Enable\") values ("
					+ "'" + Integer.toString(id) + "',"
					+ "'" + esq(testCase) + "',"
					+ "'" + esq(className) + "',"
					+ "'" + esq(methodName) + "',"
					+ "'" + esq(returnType) + "',"
					+ "'" + esq(subject) + "',"
					+ "'" + esq(_argTypes()) + "',"
					+ "'" + esq(argStatus) + "',"
					+ "'" + Boolean.toString(enable) + "'"
					+ ")";
		} else if (isUpdated()) {
			return "update \"tbl_TestCommandRecord\" set "
					+ "\"TestCase\"='" + esq(testCase) + "', "
					+ "\"ClassName\"='" + esq(className) + "', "
					+ "\"MethodName\"='" + esq(methodName) + "', "
					+ "\"ReturnType\"='" + esq(returnType) + "', "
					+ "\"Subject\"='" + esq(subject) + "', "
					+ "\"ArgTypes\"='" + esq(_argTypes()) + "', "
					+ "\"ArgStatus\"='" + esq(argStatus) + "', "
					+ "\"Enable\"='" + Boolean.toString(enable) + "'"
					+ " where \"ID\"='" + Integer.toString(id) + "'";
		}
		return null;
	}

	/**
	 * Unquoted "[[cls,stack],[cls,stack]]", so that a stack reference follows the comma directly
	 * ("ArgTypes" like '%,12$%' finds it). A null element is written empty.
	 */
	private String _argTypes() {
		String t_result = "[";
		if (argTypes != null) {
			for (int i = 0; i < argTypes.length; i++) {
				if (i > 0) t_result += ",";
				String[] t_row = argTypes[i];
				String t_cls = (t_row != null && t_row.length > 0 && t_row[0] != null) ? t_row[0] : "";
				String t_stack = (t_row != null && t_row.length > 1 && t_row[1] != null) ? t_row[1] : "";
				t_result += "[" + t_cls + "," + t_stack + "]";
			}
		}
		return t_result + "]";
	}

	/**
	 * A copy with the given id in state new, so that it is inserted.
	 */
	public TestCommandRecord _dup(int newID) {
		TestCommandRecord t_rec = new TestCommandRecord(2);
		t_rec.id = newID;
		t_rec.testCase = testCase;
		t_rec.className = className;
		t_rec.methodName = methodName;
		t_rec.returnType = returnType;
		t_rec.subject = subject;
		if (argTypes != null) {
			t_rec.argTypes = new String[argTypes.length][];
			for (int i = 0; i < argTypes.length; i++) {
				t_rec.argTypes[i] = argTypes[i] == null ? null : argTypes[i].clone();
			}
		}
		t_rec.argStatus = argStatus;
		t_rec.enable = enable;
		return t_rec;
	}

	/**
	 * The list of executable commands, in the ID order of getTestCmdList (remote lists come back
	 * as records too). snapshot is not used here: replays are extended by the plugins.
	 */
	public static ArrayList<TestCommandRecord> convertToObject(ArrayList<TestCommandRecord> list, int snapshot) {
		if (list == null) return null;
		return new ArrayList<TestCommandRecord>(list);
	}

	public int numArgs() {
		return argTypes == null ? 0 : argTypes.length;
	}

	/**
	 * Zero-based: argument $(i+1). At the varargs position it is the component type.
	 */
	public String getArgClass(int i) {
		return argTypes[i][0];
	}

	public String getArgStack(int i) {
		return argTypes[i][1];
	}

	/**
	 * The type of "$_", "$0" or "$n" for the declarations of an inspector. The stored instances
	 * are boxed, and a returned array is stored as a list, so primitives give their wrapper and an
	 * array return type gives java.util.ArrayList.
	 */
	public String getArgClassByName(String name) {
		String t_cls = null;
		if ("$_".equals(name)) {
			t_cls = returnType;
			if (t_cls != null && t_cls.endsWith("[]")) t_cls = "java.util.ArrayList";
		} else if ("$0".equals(name)) {
			t_cls = className;
		} else if (name != null && name.matches("^\\$[0-9]+$")) {
			int n = Integer.parseInt(name.substring(1)) - 1;
			if (n < numArgs()) {
				t_cls = getArgClass(n);
			} else if (varArgsPos() >= 0 && varArgsPos() < numArgs()) {
				t_cls = getArgClass(varArgsPos());
			}
		}
		if (t_cls == null || t_cls.length() == 0 || "void".equals(t_cls)) return "java.lang.Object";
		return Tool.primitiveToFQN(t_cls);
	}

	public void addArg(String className, String stack) {
		String[][] t_types = new String[numArgs() + 1][];
		for (int i = 0; i < numArgs(); i++) {
			t_types[i] = argTypes[i];
		}
		t_types[numArgs()] = new String[] { className, stack };
		argTypes = t_types;
		changed();
	}

	/**
	 * Drops the last argument slot (a removed vararg).
	 */
	public void removeLast() {
		if (numArgs() == 0) return;
		String[][] t_types = new String[numArgs() - 1][];
		for (int i = 0; i < t_types.length; i++) {
			t_types[i] = argTypes[i];
		}
		argTypes = t_types;
		changed();
	}

	public void setArgType(int i, String className, String stack) {
		if (i >= numArgs()) {
			String[][] t_types = new String[i + 1][];
			for (int j = 0; j < numArgs(); j++) {
				t_types[j] = argTypes[j];
			}
			for (int j = numArgs(); j < i; j++) {
				t_types[j] = new String[] { null, null };
			}
			argTypes = t_types;
		}
		argTypes[i] = new String[] { className, stack };
		changed();
	}

	/**
	 * Parses "[[java.util.HashMap,$1],[int,$2]]", unquoted or as JSON.
	 */
	public void setArgTypes(String s) {
		argTypes = (String[][]) Tool.getObjectfromJSON(String[][].class, s);
	}

	/**
	 * After a renumber, a leading "oldID$" becomes "newID$" in the subject and the argument
	 * stacks.
	 */
	public void relink(String oldID, String newID) {
		String t_old = oldID + "$";
		boolean b_changed = false;
		if (subject != null && subject.startsWith(t_old)) {
			subject = newID + "$" + subject.substring(t_old.length());
			b_changed = true;
		}
		for (int i = 0; i < numArgs(); i++) {
			if (argTypes[i] != null && argTypes[i].length > 1 && argTypes[i][1] != null && argTypes[i][1].startsWith(t_old)) {
				argTypes[i][1] = newID + "$" + argTypes[i][1].substring(t_old.length());
				b_changed = true;
			}
		}
		if (b_changed) changed();
	}

	/**
	 * Every slot and the assert are done: argStatus is set and holds no false.
	 */
	public boolean isComplete() {
		if (argStatus == null || argStatus.length() == 0 || "null".equals(argStatus)) return false;
		return !argStatus.contains("false");
	}

	/**
	 * Slot 0 is the receiver, slot i the argument $i. A plain reference such as "7$_" is taken
	 * from the instances of earlier commands; anything else is built from row "<id>$<i>".
	 */
	public Object getTObject(Integer i) throws SecurityException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchFieldException,
			CannotCompileException, IOException, NotFoundException, IllegalArgumentException,
			NoSuchMethodException, InvocationTargetException, ParseException,
			Fson.NotSupportedClassException {
		String t_stack = (i == 0) ? subject : getArgStack(i - 1);
		if (t_stack == null || "null".equals(t_stack)) return null;
		if (t_stack.matches("^[0-9]+\\$[_0-9]+$")) {
			return Tool.getTObject(id, t_stack);
		}
		return Tool.getTObject(id, "$" + Integer.toString(i));
	}

	public AssertRecord getAssert() throws ProcessException {
		postExec();
		AssertRecord t_ast = Tool._db().getAssert(id);
		// a web command without a stored assert checks its results against its actions' patterns
		Object t_player = Tool.getInstance(Integer.toString(id) + "$0");
		if (t_ast == null && t_player instanceof PagePlayer) t_ast = ((PagePlayer) t_player).getAssert(id);
		return t_ast;
	}

	/**
	 * Runs after the call, before the assert is fetched: the "exec after" commands VCentral keeps,
	 * each in its folder as "exec before" runs them, once.
	 */
	@SuppressWarnings("unchecked")
	public void postExec() throws ProcessException {
		HashMap<String, String> t_execs = (HashMap<String, String>) VCentral.getValue("_POST_EXECS");
		if (t_execs == null) return;
		for (Map.Entry<String, String> t_exec : t_execs.entrySet()) {
			String[] t_cmds = (String[]) Tool.getObjectfromJSON(String[].class, t_exec.getValue());
			int t_res = Tool.executeCommand(new StringBuilder(), t_exec.getKey(), t_cmds);
			if (t_res > 0) throw new ProcessException(t_exec.getKey() + Messages.getString("VCentral.8") + Integer.toString(t_res));
		}
		t_execs.clear();
	}

	/**
	 * The bare name: "static foo 1" gives "foo", "com.x.C 0" gives "com.x.C".
	 */
	@Override
	public String getMethodName() {
		if (methodName == null) return null;
		String t_name = methodName.trim().replaceFirst("\\s+[0-9]+$", "");
		String[] t_tokens = t_name.split("\\s+");
		return t_tokens[t_tokens.length - 1];
	}

	/**
	 * A name starting with "$" (a pseudo method such as "$replay(5)") is stored as it is.
	 */
	@Override
	public void setMethod(String methodName, boolean is_static, int varargspos) {
		String t_name = (is_static ? "static " : "") + methodName;
		if (varargspos >= 0 && !methodName.startsWith("$")) {
			t_name += " " + Integer.toString(varargspos);
		}
		this.methodName = t_name;
	}

	@Override
	public int varArgsPos() {
		if (methodName == null) return -1;
		String t_name = methodName.trim();
		if (t_name.matches("^.*\\s[0-9]+$")) {
			return Integer.parseInt(t_name.replaceFirst("^.*\\s([0-9]+)$", "$1"));
		}
		return -1;
	}

	/**
	 * A modifier token ending in "static", or a "null" subject (calls created without the
	 * prefix).
	 */
	@Override
	public boolean isStatic() {
		if ("null".equals(subject)) return true;
		return methodName != null && methodName.trim().matches("^(\\S+/)*static\\s[\\s\\S]*$");
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getTestCase() {
		return testCase;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public void setClassName(String cls) {
		this.className = cls;
	}

	@Override
	public String getReturnType() {
		return returnType;
	}

	@Override
	public void setReturnType(String atype) {
		this.returnType = atype;
	}

	@Override
	public String[][] getArgTypes() {
		return argTypes;
	}

	@Override
	public void setArgTypes(String[][] atypes) {
		this.argTypes = atypes;
	}

	@Override
	public boolean getArgStatus(int i) {
		Boolean[] t_list = _argStatus();
		if (i < 0 || i >= t_list.length || t_list[i] == null) return false;
		return t_list[i].booleanValue();
	}

	/**
	 * Grows the flags as needed, filling with false.
	 */
	@Override
	public void setArgStatus(int i, boolean newState) {
		Boolean[] t_list = _argStatus();
		if (i >= t_list.length) {
			Boolean[] t_new = new Boolean[i + 1];
			for (int j = 0; j < t_new.length; j++) {
				t_new[j] = (j < t_list.length && t_list[j] != null) ? t_list[j] : Boolean.FALSE;
			}
			t_list = t_new;
		}
		t_list[i] = Boolean.valueOf(newState);
		argStatus = Tool.getJSONfromObject(t_list);
	}

	private Boolean[] _argStatus() {
		Boolean[] t_list = null;
		if (argStatus != null && argStatus.length() > 0) {
			t_list = (Boolean[]) Tool.getObjectfromJSON(Boolean[].class, argStatus);
		}
		return t_list == null ? new Boolean[0] : t_list;
	}

	/**
	 * False for a web command with a step for a person, e.g. UseHand.
	 */
	@Override
	public boolean isAutomatic() {
		Object t_player = Tool.getInstance(Integer.toString(id) + "$0");
		return !(t_player instanceof PagePlayer) || ((PagePlayer) t_player).isAutomatic();
	}

	/**
	 * Runs before the call.
	 */
	@Override
	public void preExec() {
	}

	@Override
	public String getName4Log() {
		return Integer.toString(id) + "." + className + "#" + getMethodName();
	}
}
