package com.syrino.si.assist.test;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * One row of tbl_FakeMethodRecord: the stored source of one fake or replaced method. The row key
 * is the class name, the method name and the argument types as JSON (e.g. ["int"]), plus the
 * version when it is set.
 */
public class FakeMethodRecord extends Record {
	public FakeMethodRecord() {
		super(0);
	}

	public FakeMethodRecord(int state) {
		super(state);
	}

	/**
	 * The faked class, without the "test.fake." prefix.
	 */
	public String className;
	public String methodName;
	public String superName;
	public String[] argTypes;
	public String source = null;
	/**
	 * Virtual member fields of the fake as {fieldName, typeName} rows.
	 */
	public String[][] fields;
	public String version = Tool.version;

	@Override
	public void read(ResultSet r) throws SQLException {
		className = r.getString("ClassName");
		methodName = r.getString("MethodName");
		argTypes = (String[]) Tool.getObjectfromJSON(String[].class, r.getString("ArgTypes"));
		superName = r.getString("SuperName");
		source = r.getString("Source");
		fields = (String[][]) Tool.getObjectfromJSON(String[][].class, r.getString("Fields"));
		version = r.getString("Version");
	}

	@Override
	public String getUpdateSQL() {
		if (removed && isNew()) return null;
		String t_conds = " where \"ClassName\"='" + esq(className) + "'"
				+ " and \"MethodName\"='" + esq(methodName) + "'"
				+ " and \"ArgTypes\"='" + esq(Tool.getJSONfromObject(argTypes)) + "'";
		if (version != null && version.length() > 0) {
			t_conds += " and \"Version\"='" + esq(version) + "'";
		}
		if (removed) {
			return "delete from \"tbl_FakeMethodRecord\"" + t_conds;
		} else if (isNew()) {
			return "insert into \"tbl_FakeMethodRecord\" "
					+ "(\"ClassName\", \"MethodName\", \"ArgTypes\", \"SuperName\", \"Source\", \"Fields\", \"Version\") values ("
					+ "'" + esq(className) + "',"
					+ "'" + esq(methodName) + "',"
					+ "'" + esq(Tool.getJSONfromObject(argTypes)) + "',"
					+ "'" + esq(superName) + "',"
					+ "'" + esq(source) + "',"
					+ "'" + esq(Tool.getJSONfromObject(fields)) + "',"
					+ "'" + esq(version) + "'"
					+ ")";
		} else if (isUpdated()) {
			return "update \"tbl_FakeMethodRecord\" set "
					+ "\"Source\"='" + esq(source) + "', "
					+ "\"SuperName\"='" + esq(superName) + "', "
					+ "\"Fields\"='" + esq(Tool.getJSONfromObject(fields)) + "'"
					+ t_conds;
		}
		return null;
	}

	/**
	 * Adds the row {fieldName, typeName}, or replaces the type of a field already listed.
	 */
	public void addField(String typeName, String fieldName) {
		int n = fields == null ? 0 : fields.length;
		for (int i = 0; i < n; i++) {
			if (fields[i] != null && fieldName.equals(fields[i][0])) {
				fields[i] = new String[] { fieldName, typeName };
				return;
			}
		}
		String[][] t_fields = new String[n + 1][];
		for (int i = 0; i < n; i++) {
			t_fields[i] = fields[i];
		}
		t_fields[n] = new String[] { fieldName, typeName };
		fields = t_fields;
	}

	/**
	 * The type of the named virtual field, or null. A null row ends the list.
	 */
	public String getFieldType(String fieldName) {
		if (fields == null) return null;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) break;
			if (fields[i].length > 1 && fields[i][0] != null && fields[i][0].equals(fieldName)) {
				return fields[i][1];
			}
		}
		return null;
	}

	/**
	 * Field name to type over every fake record of the class for the current version.
	 */
	public static HashMap<String, String> getVFields(String className) {
		HashMap<String, String> t_map = new HashMap<String, String>();
		String t_name = className.replaceFirst("^test\\.(fake|impl)\\.", "");
		ArrayList<FakeMethodRecord> t_list = Tool._db().getFakeMethods(t_name, Tool.version);
		if (t_list == null) return t_map;
		for (FakeMethodRecord t_rec : t_list) {
			if (t_rec.fields == null) continue;
			for (int i = 0; i < t_rec.fields.length; i++) {
				if (t_rec.fields[i] == null) break;
				if (t_rec.fields[i].length > 1) t_map.put(t_rec.fields[i][0], t_rec.fields[i][1]);
			}
		}
		return t_map;
	}

	/**
	 * The same method: class name, method name and argument types.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FakeMethodRecord)) return false;
		FakeMethodRecord t_rec = (FakeMethodRecord) o;
		return Objects.equals(className, t_rec.className)
				&& Objects.equals(methodName, t_rec.methodName)
				&& Arrays.equals(argTypes, t_rec.argTypes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(className, methodName, Arrays.hashCode(argTypes));
	}
}
