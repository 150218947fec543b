/*
 * Holds one tbl_TestCaseRecord row: name, description, a begin/end range, logging and snapshot
 * settings, an included case, group code and version. It is built from a ResultSet, from a
 * positional string array, or from defaults taken from Tool.group_code and Tool.version. From its
 * Record state it produces insert, update or delete SQL.
 */
package com.syrino.si.assist.test;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TestCaseRecord extends Record implements TestCaseIF {
	public TestCaseRecord() {
        super(0);
        groupCode = Tool.group_code;
        version = Tool.version;
    }

    public TestCaseRecord(int state) {
        super(state);
        groupCode = Tool.group_code;
        version = Tool.version;
    	// State 2 fills in placeholder values for a fresh case; begin and end stay 0.
    	if (state == 2) {
			name = "NEW";
			description = "To Be Filled.";
			loggable = true;
			snapshot = 0;
			include = "NONE";
    	}
    }

    /**
     * Positions follow getCmdArgsStyle: name, description, begin, end, loggable, snapshot,
     * include, group code, version. A short array keeps the defaults for the missing tail entries.
     * A non-numeric begin, end or snapshot throws NumberFormatException, and any loggable text
     * other than true (in any case) becomes false.
     */
    public TestCaseRecord(int state, String[] rec) {
        super(state);
        groupCode = Tool.group_code;
        version = Tool.version;
		if (rec.length>0) name = rec[0].trim();
		if (rec.length>1) description = rec[1].trim();
		if (rec.length>2) begin = Integer.valueOf(rec[2].trim());
		if (rec.length>3) end = Integer.valueOf(rec[3].trim());
		if (rec.length>4) loggable = Boolean.valueOf(rec[4].trim());
		if (rec.length>5) snapshot = Integer.valueOf(rec[5].trim());
		if (rec.length>6) include = rec[6].trim();
		if (rec.length>7) groupCode = rec[7].trim();
		if (rec.length>8) version = rec[8].trim();
    }
	/**
	 * Compares every persisted column and ignores snapshot_Args and snapshot_Assert; the string
	 * fields of this record must be non-null.
	 */
	public boolean isEquivalentTo(TestCaseRecord rec) {
		if (name.equals(rec.name) == false) return false;
		if (description.equals(rec.description) == false) return false;
		if (include.equals(rec.include) == false) return false;
		if (version.equals(rec.version) == false) return false;
		if (groupCode.equals(rec.groupCode) == false) return false;
		if (begin != rec.begin) return false;
		if (end != rec.end) return false;
		if (loggable != rec.loggable) return false;
		if (loggable != rec.loggable) return false;
		if (snapshot != rec.snapshot) return false;
		return true;
	}
    /**
     * Wraps each value in quotes as-is, in the order the array constructor reads, e.g.
     * ["a","d","1","5","true","0","NONE","g","v"].
     */
    public String getCmdArgsStyle() {
    	String t_result = "[";
    	t_result += "\"" + name + "\"";
    	t_result += ",\"" + description + "\"";
    	t_result += ",\"" + Integer.toString(begin)+ "\"";
    	t_result += ",\"" + Integer.toString(end) + "\"";
    	t_result += ",\"" + Boolean.toString(loggable) + "\"";
    	t_result += ",\"" + Integer.toString(snapshot) + "\"";
    	t_result += ",\"" + include + "\"";
    	t_result += ",\"" + groupCode + "\"";
    	t_result += ",\"" + version + "\"";    	
    	t_result += "]";   	
    	return t_result;
    }
	@Override
	public void read(ResultSet r) throws SQLException {
		name = r.getString("Name");
		description = r.getString("Description");
		begin = r.getInt("Begin");
		end = r.getInt("End");
		loggable = r.getBoolean("Loggable");
		snapshot = r.getInt("Snapshot");
		include = r.getString("Include");
		groupCode = r.getString("GroupCode");
		version = r.getString("Version");
	}
	public String name;
	public String description;
	public int begin;
	public int end;
    public int snapshot = 0;
    public String include = "NONE";
    public boolean loggable = true;
    public String groupCode = "";
    public String version = "";
    public static int s_unitSize = 100;
    
    public ObjectRecord[] snapshot_Args = null;			
    public AssertRecord snapshot_Assert = null;
    
	/**
	 * Copies only the persisted columns; the snapshot objects are not carried over, and the copy
	 * starts in state 0.
	 */
	public TestCaseRecord _dup() {
	    TestCaseRecord t_rec = new TestCaseRecord(0);
	    
	    t_rec.name = this.name;
	    t_rec.description = this.description;
	    t_rec.begin = this.begin;
	    t_rec.end = this.end;
	    t_rec.loggable = this.loggable;
	    t_rec.snapshot = this.snapshot;
	    t_rec.include = this.include;
	    t_rec.groupCode = this.groupCode;
	    t_rec.version = this.version;
		return t_rec;    
	}

	@Override
	public String getUpdateSQL() {
		if (removed && isNew()) return null;
		String str_conds = "";
		// The group condition is added only when Tool.group_code is set, but it matches this
		// record's own groupCode.
		if (Tool.group_code.length()!=0) str_conds = " and \"GroupCode\"='" + this.esq(this.groupCode) + "'";
		if (version!=null && version.length() > 0) {
			str_conds += " and \"Version\"='" + this.esq(version) + "'";
		}
		if (removed) {
			// With a positive begin and end, only the row with that range is deleted; otherwise
			// every row with this name in the group and version is removed.
			if (this.begin > 0 && this.end > 0) {
				return "delete from \"tbl_TestCaseRecord\" where "
					+ "\"Begin\"='"+Integer.toString(begin)+"' and "
					+ "\"End\"='"+Integer.toString(end)+"' and "
					+ "\"Name\"='"+this.esq(name)+"'" + str_conds;
			} else return "delete from \"tbl_TestCaseRecord\" where "
					+ "\"Name\"='"+this.esq(name)+"'" + str_conds;
		} else if (isNew()) {
			return "insert into \"tbl_TestCaseRecord\" "
					+ "(\"Name\", \"Description\", \"Begin\", \"End\", \"Snapshot\", \"Include\", \"Loggable\", \"GroupCode\", \"Version\") values ("
					+ "'"+this.esq(name)+"',"
					+ "'"+this.esq(description)+"',"
					+ "'"+Integer.toString(this.begin)+"',"
					+ "'"+Integer.toString(this.end)+"',"
					+ "'"+String.valueOf(this.snapshot)+"',"
					+ "'"+this.esq(this.include)+"',"
					+ "'"+Boolean.toString(this.loggable)+"',"
					+ "'"+this.esq(this.groupCode)+"',"
					+ "'"+this.esq(version)+"'"
					+ ")"
			;				
		} else if (isUpdated()) {
			// a name of the form "new\told" renames the record
			String[] names = name.split("\t");
			String cond_name = "\"Name\"='" + this.esq(name);
			String set_name = "";
			// For a name of B, a tab, then A, the row named A is renamed to B; a plain name leaves
			// Name unchanged.
			if (names.length > 1) {
				cond_name = "\"Name\"='" + this.esq(names[1]);
				set_name = "\"Name\"='" + this.esq(names[0]) + "',";
			}
			// Begin and End identify the row and are never updated.
			return "update \"tbl_TestCaseRecord\" set "
					+ set_name + " "
					+ "\"Description\"='"+this.esq(description)+"', "
					+ "\"Loggable\"='"+Boolean.toString(loggable)+"', "
					+ "\"Snapshot\"='"+Integer.toString(snapshot)+"', "
					+ "\"Include\"='"+this.esq(this.include)+"'"
					+ " where "+cond_name+"' and \"Begin\"='"+Integer.toString(begin)
					+					"' and \"End\"='"+Integer.toString(end)+"'" + str_conds;
		}
		return null;
	}

	@Override
	public String getCaseName() {
		return this.name;
	}

	@Override
	public String getIncludeCase() {
		return this.include;
	}

	@Override
	public String getGroupCode() {
		return this.groupCode;
	}

	
}
