/*
 * Holds connection and workspace settings, defaulting to a local PostgreSQL database, plus plugin,
 * log and mode options. jdbcString assembles the connection URL, and shouldReconnectDB compares
 * two settings objects by that URL, the user ID and the remote flag.
 */
package com.syrino.si.assist.test.gui;

import java.util.ArrayList;
import java.util.HashMap;

public class EnvironmentData {
	public String vendor="postgresql";
	public String serverName="localhost";
	public String port="5432";
	public String dbName="db_TestCase";
	public String encode="UTF-8";
	public String fakedir=null;
	public String uID="postgres";
	public String pwd="postgres";
	public ArrayList<String> rootDirs=new ArrayList<String>();
	public ArrayList<String> plugins=new ArrayList<String>();
	public HashMap<String,HashMap<String,String>> plugins_properties;
	public String logdir;
	boolean hiddenMode =false;
	public String prevPath;
	public int caseSize;
	public boolean process_mode;
	public Boolean debug_mode=false;
	public boolean remote_db;
	public String groupCode="";
	public HashMap<String, String> aliasNames;
	public String version="";
	public String jdbcString(){
		String t_str="jdbc:";
		t_str+=vendor;
		t_str+="://"+serverName;
		t_str+=":"+port;
		t_str+="/"+dbName;
		return t_str;
	}
	/**
	 * Returns false only when user ID, remote_db and URL all match; a changed password or encoding
	 * alone does not force a reconnect.
	 */
	public boolean shouldReconnectDB(EnvironmentData env){
		if(uID.equals(env.uID)
				&& remote_db == env.remote_db
				&& jdbcString().equals(env.jdbcString())){
			
			return false;
		}else{
			return true;
		}
		
	}
}
