/*
 * Holds one tbl_JSONRecord row, keyed by class name and record name, with its content and fields
 * text. A static map of records under edit is checked before the database.
 */
package com.syrino.si.assist.test;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class JSONRecord extends Record {
	public JSONRecord() {
		super(0);
	}

	public JSONRecord(int state) {
		super(state);
	}

	@Override
	public void read(ResultSet r) throws SQLException {		
		name = r.getString("Name");
		content = r.getString("Content");		
		className = r.getString("ClassName");
		fields = r.getString("Fields");
		version = r.getString("version");
	}
	public String name;
	public String content;
	public String className;
	public String fields;
	public String version;
		
	@Override
	public String getUpdateSQL() {
		// A record that is both new and removed was never stored, so no statement is produced;
		// null is also returned when nothing changed.
		if (removed && isNew()) return null;
		String str_conds = "";
		// The group code and version narrow delete and update to the current group and to this
		// record's version; insert always writes Tool.group_code.
		if (Tool.group_code.length()!=0) str_conds = " and \"GroupCode\"='" + this.esq(Tool.group_code) + "'";
		if (version!=null && version.length() > 0) {
			str_conds += " and \"Version\"='" + esq(version) + "'";
		}
		if (removed) {	
			return "delete from \"tbl_JSONRecord\" where "
					+ "\"ClassName\"='" + esq(className) + "' and "
					+ "\"Name\"='" + esq(name) + "'" + str_conds;
		} else if (isNew()) {
			return "insert into \"tbl_JSONRecord\" "
					+ "(\"Name\", \"ClassName\", \"Fields\", \"Content\", \"GroupCode\", \"Version\") values (" 
					+ "'"+esq(name)+"',"
					+ "'"+esq(className)+"',"
					+ "'"+esq(fields)+"',"
					+ "'"+_content()+"',"
					+ "'"+esq(Tool.group_code)+"',"
					+ "'"+esq(version)+"'"
					+ ")"
					;				
		} else if (isUpdated()) {
			return "update \"tbl_JSONRecord\" set "
					+ "\"Content\"='"+_content()+"', "
					+ "\"Fields\"='"+esq(fields)+"'"
					+ " where \"Name\"='"+esq(name)+"' and \"ClassName\"='"+esq(className)+"'" + str_conds;
		}
		return null;
	}
	
	private String _content() {
		return esq(content);
	}

    private static HashMap<String, JSONRecord> s_map = new HashMap<String, JSONRecord>();

	/**
	 * Records registered via updatingJSONRec take precedence over the database; a database result
	 * is returned without being cached.
	 */
	public static JSONRecord getJSONRec(String className, String name) {
		JSONRecord t_rec = s_map.get(className+"@"+name);
		if (t_rec == null) {
			t_rec = Tool._db().getJSONRecord(className, name, Tool.version);
		}
		return t_rec; 
	}
	
	public static void updatingJSONRec(JSONRecord rec) {
		s_map.put(rec.className + "@" + rec.name, rec);
	}
}
