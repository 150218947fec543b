package com.syrino.si.assist.test;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * One row of tbl_ObjectRecord: the value of one slot ($0, $1, ...) of one command. The row key
 * id is "<testID>$<slot>", e.g. "12$2".
 */
public class ObjectRecord extends Record implements ArgumentIF {
	public ObjectRecord() {
		super(0);
	}

	public ObjectRecord(int state) {
		super(state);
	}

	public ObjectRecord(int state, String testCase, int testID, int pos, String className, String stack) {
		super(state);
		this.testCase = testCase;
		this.testID = testID;
		this.className = className;
		this.stack = stack;
		this.id = Integer.toString(testID) + "$" + Integer.toString(pos);
	}

	public String id;
	public int testID;
	public String testCase;
	/**
	 * "$k" for a value of its own, or a reference such as "7$_", "7$1" or "7$1.getName()".
	 */
	public String stack;
	public String className;
	/**
	 * The declared parameter type; in memory only.
	 */
	public String typeName;
	public String jSON;
	/**
	 * False when a fake (test.fake.X) is used.
	 */
	public boolean isPOJO = true;
	public boolean completed = false;

	@Override
	public void read(ResultSet r) throws SQLException {
		id = r.getString("ID");
		testCase = r.getString("TestCase");
		testID = r.getInt("TestID");
		stack = r.getString("Stack");
		className = r.getString("ClassName");
		jSON = r.getString("JSON");
		isPOJO = r.getBoolean("IsPOJO");
		completed = r.getBoolean("Completed");
	}

	/**
	 * An update leaves ClassName unchanged when it is null, and JSON and IsPOJO when the JSON is
	 * null: unread placeholders are marked changed without being loaded (renumber, vararg
	 * removal), and would otherwise wipe the stored value.
	 */
	@Override
	public String getUpdateSQL() {
		if (removed && isNew()) return null;
		if (removed) {
			return "delete from \"tbl_ObjectRecord\" where \"ID\"='" + esq(_id()) + "'";
		} else if (isNew()) {
			return "insert into \"tbl_ObjectRecord\" "
					+ "(\"ID\", \"TestCase\", \"TestID\", \"Stack\", \"ClassName\", \"JSON\", \"IsPOJO\", \"Completed\") values ("
					+ "'" + esq(_id()) + "',"
					+ "'" + esq(testCase) + "',"
					+ "'" + Integer.toString(testID) + "',"
					+ "'" + esq(stack) + "',"
					+ "'" + esq(className) + "',"
					+ "'" + esq(jSON) + "',"
					+ "'" + Boolean.toString(isPOJO) + "',"
					+ "'" + Boolean.toString(completed) + "'"
					+ ")";
		} else if (isUpdated()) {
			String t_sets = "\"TestCase\"='" + esq(testCase) + "', "
					+ "\"TestID\"='" + Integer.toString(testID) + "', "
					+ "\"Stack\"='" + esq(stack) + "', ";
			if (className != null) t_sets += "\"ClassName\"='" + esq(className) + "', ";
			if (jSON != null) {
				t_sets += "\"JSON\"='" + esq(jSON) + "', "
						+ "\"IsPOJO\"='" + Boolean.toString(isPOJO) + "', ";
			}
			t_sets += "\"Completed\"='" + Boolean.toString(completed) + "'";
			return "update \"tbl_ObjectRecord\" set " + t_sets + " where \"ID\"='" + esq(_id()) + "'";
		}
		return null;
	}

	/**
	 * The row key; a record without an id gives a key that no row has.
	 */
	public String _id() {
		if (id != null) return id;
		return Integer.toString(testID) + stack;
	}

	/**
	 * A copy of every field. notNew keeps the state; otherwise the copy is new.
	 */
	public ObjectRecord _dup(boolean notNew) {
		ObjectRecord t_rec = new ObjectRecord(2);
		t_rec.id = id;
		t_rec.testID = testID;
		t_rec.testCase = testCase;
		t_rec.stack = stack;
		t_rec.className = className;
		t_rec.typeName = typeName;
		t_rec.jSON = jSON;
		t_rec.isPOJO = isPOJO;
		t_rec.completed = completed;
		t_rec.enable = enable;
		t_rec.removed = removed;
		if (notNew) t_rec.m_status = m_status;
		return t_rec;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Compares the fields an editor copies back; the state is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ObjectRecord)) return false;
		ObjectRecord t_rec = (ObjectRecord) o;
		return Objects.equals(id, t_rec.id)
				&& Objects.equals(className, t_rec.className)
				&& Objects.equals(stack, t_rec.stack)
				&& Objects.equals(jSON, t_rec.jSON)
				&& isPOJO == t_rec.isPOJO
				&& completed == t_rec.completed
				&& enable == t_rec.enable
				&& removed == t_rec.removed;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, className, stack);
	}

	@Override
	public String getTestCase() {
		return testCase;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getTestID() {
		return testID;
	}

	@Override
	public String getStack() {
		return stack;
	}

	@Override
	public void setStack(String stack) {
		this.stack = stack;
		changed();
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
		changed();
	}

	@Override
	public String getJSON() {
		return jSON;
	}

	@Override
	public void setJSON(String json) {
		this.jSON = json;
		changed();
	}

	@Override
	public boolean isPOJO() {
		return isPOJO;
	}

	@Override
	public void setPOJO(boolean f) {
		this.isPOJO = f;
		changed();
	}
}
