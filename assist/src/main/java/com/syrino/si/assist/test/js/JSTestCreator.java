/*
 * Turns a <testcase> text block into a stored test case whose commands each call JSTester.test.
 * The header supplies the case name, method name, argument count and an init section. That section
 * lists include files, which also choose the browser or engine driver, and $n argument
 * initialisers. Each <cmd> block becomes one command record with four object records and an
 * assertion on its check count. The case is then cleared or replaced in the database and saved,
 * returning 0 on success and -1 otherwise.
 */
package com.syrino.si.assist.test.js;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.plugins.TestCaseCreator;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.Record;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates test records for JavaScript test cases
 */
@SuppressWarnings("serial")
public class JSTestCreator extends TestCaseCreator{

	@SuppressWarnings("unchecked")
	@Override
	protected int createTestRecords(String content) {
		TestCaseRecord n_case=null;
		String method_name="";
		String init_str = "";
		int arg_num=0;
		// Attributes must appear as name, method, vnum, and only the first match is used. For
		// example, <testcase name="c1" method="calc" vnum="2">body</testcase> gives case c1,
		// method calc, two arguments and "body" as the init text.
		Pattern pat_case = Pattern.compile("<testcase\\s+name=\"([^\"]+)\"\\s+method=\"([^\"]+)\"\\s+vnum=\"(\\d+)\"[^>]*>([\\s\\S]*?)</testcase>");
		Matcher t_m = pat_case.matcher(content);
		if (t_m.find()) {
			String case_name = t_m.group(1);
			method_name		= t_m.group(2);
			arg_num = Integer.valueOf(t_m.group(3));
			init_str		= t_m.group(4).trim();
			ArrayList<String> init_srclist = new ArrayList<String>();
			HashMap<String, Object> init_map = new HashMap<String, Object>();
			// An empty init body skips everything below and returns -1.
			if (init_str!=null && init_str.length()>0) {
				boolean is_browser=false;
				// Init entries are separated by a comma plus newline, and each key is separated
				// from its value by a tab.
				String[] init_list = init_str.split(",\n");
				for (int i = 0; i < init_list.length; i++) {
					if (init_list[i].startsWith("includes")) {
						if (init_list[i].toLowerCase().matches("^.*\\t[fh]\\w+://.+$")) {
							if (init_list[i].toLowerCase().indexOf(".htm") > 0)
								is_browser = true;
						}
						// "includes\ta.js,b.js" yields [a.js, b.js]. With several includes
						// entries, the last one overwrites the earlier ones in the map.
						String[]files=init_list[i].replaceFirst("^includes\t", "").split(",");
						ArrayList<String>flist=new ArrayList<String>(Arrays.asList(files));
						init_map.put("includes", flist);
					} else if (init_list[i].startsWith("$")) {
						Pattern pat_initarg = Pattern
								.compile("^\\$(\\d+)\t(.*)$");
						Matcher init_m = pat_initarg.matcher(init_list[i]);
						if (init_m.find()) {
							String t_val = init_m.group(2);
							// The inner value is decoded as a JSON string into JavaScript source
							// and wrapped in a function constructor. Source without "return "
							// becomes a JSON.parse, so {"initialize":"[1,2]"} for $1 gives
							// _xarg_1=new function(){return JSON.parse('[1,2]');};. Any other
							// value is assigned directly, e.g. "$2\t5" gives _xarg_2=5;.
							if (t_val.startsWith("{\"initialize\"")) {
								// init as js-json. Fson compiles an "initialize" value as Java, so
								// the value is read as a JSON string.
								String t_src = (String) Tool.getObjectfromJSON(String.class, t_val.replaceFirst("^\\{\"initialize\"\\s*:\\s*([\\s\\S]*?)\\s*\\}$", "$1"));
								if(t_src.indexOf("return ")<0){
									t_src="return JSON.parse('"+t_src+"');";
								}
								init_srclist.add("_xarg_" + init_m.group(1) + "=new function(){"+t_src+"};");
								
							} else {
								// init for convert to obj
								init_srclist.add("_xarg_" + init_m.group(1) + "=" + t_val + ";");
							}
						}
					}
				}
				// The driver class name travels inside the init map, which becomes object $1 of
				// every command.
				if (is_browser) {
					init_map.put("driver", "com.syrino.si.assist.test.js.JSDriverOnBrowser");
				} else {
					init_map.put("driver", "com.syrino.si.assist.test.js.JSDefaultDriver");
				}

				ArrayList<String> str_cmds = new ArrayList<String>();
				// The cmd blocks are searched across the whole content, not only inside the
				// matched testcase.
				Pattern pat_cmd = Pattern.compile("<cmd>([\\s\\S]+?)</cmd>");
				Matcher t_m2 = pat_cmd.matcher(content);
				while (t_m2.find()) {
					str_cmds.add(t_m2.group(1));
				}
				// The record under key 0 is preferred, otherwise the one under key 1. Keys 0 and
				// -1 also decide below how the earlier case is cleared.
				HashMap<Integer, TestCaseRecord> t_casemap = lookupTestCaseWithLength(case_name, str_cmds.size());
				n_case = t_casemap.get(0);
				if(n_case== null){
					n_case = t_casemap.get(1);
				}
				n_case.changed();
				// build commands 
				HashMap<Integer, TestCommandRecord> t_cmds = new HashMap<Integer, TestCommandRecord>();
				HashMap<String, ObjectRecord> t_objs = new HashMap<String, ObjectRecord>();
				HashMap<Integer, AssertRecord> t_asserts =new HashMap<Integer, AssertRecord>();
				for (int i = 0; i < str_cmds.size(); i++) {
					TestCommandRecord new_cmd = new TestCommandRecord(2);
					// Ids run on from the case's begin value, e.g. begin 100 with three commands
					// gives 100, 101 and 102. Each id also keys the command's assertion and
					// prefixes its object ids.
					new_cmd.id=n_case.begin+i;
					new_cmd.testCase = n_case.name;
					new_cmd.className = "com.syrino.si.assist.test.js.JSTester";
					new_cmd.returnType = "java.lang.Integer";
					new_cmd.methodName = "test";
					new_cmd.subject = "$0";
					// The loop below builds
					// "[[java.util.HashMap,$1],[java.util.ArrayList,$2],[java.util.ArrayList,$3]]".
					// Status flags are then set for positions 0 through 4.
					String[] types_list = new String[]{"java.util.HashMap","java.util.ArrayList","java.util.ArrayList"};
					String t_types="";
					for (int j = 0; j < types_list.length; j++) {
						if(t_types.length()>0) t_types += ",";
						t_types += "[" + types_list[j] + "," + "$" + Integer.toString(j+1) + "]";
					}
					new_cmd.setArgTypes("["+ t_types +"]");
					for (int j = 0; j < types_list.length; j++) {
						new_cmd.setArgStatus(j+1, true);
					}
					new_cmd.setArgStatus(0, true);
					new_cmd.setArgStatus(types_list.length+1, true);
					int num_ast = makeCommandRecord(new_cmd, arg_num, init_map,
							init_srclist, str_cmds.get(i), method_name, t_objs);
					t_cmds.put(new_cmd.id, new_cmd);
					AssertRecord t_ast = new AssertRecord(2);
					t_ast.enable = true;
					t_ast.id =new_cmd.id;
					// The criteria embed the check count returned by makeCommandRecord, e.g.
					// ["$=2"] for two checks.
					t_ast.criteriaRex = "[\"$="+Integer.toString(num_ast)+"\"]";
					t_ast.targetObj = "ASSERTING(0,$_.toString());";
					t_asserts.put(new_cmd.id, t_ast);
				}
				try {
					// Stays null unless key -1 is present, in which case that record is passed for
					// removal.
					ArrayList<Record> removings = null;
					if (t_casemap.containsKey(0)) {
						Tool._db().clearCase(n_case, true);
					} else if (t_casemap.containsKey(-1)) {
						removings = new ArrayList<Record>();
						removings.add(t_casemap.get(-1));
						Tool._db().clearCase(n_case, true);
					}
					if (Tool._db().saveTestCase(n_case, removings, t_cmds, t_objs, t_asserts)) {
						Tool.alertMSG(null, Messages.getString("ObjectTestCreator.58")); //$NON-NLS-1$
						return 0;
					} else {
						return -1;
					}
				} catch (SQLException e) {
					Tool.alertMSG(null,"ERROR:failed to rollback. "+e.getMessage());
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Builds one command's script list and check list and stores them, with the tester and the
	 * init map, as object records. Returns the number of check lines.
	 */
	private static int makeCommandRecord(TestCommandRecord obj, int n,
			HashMap<String, Object> initMap, ArrayList<String> initsrcs, String strcmd, String mname,
			HashMap<String, ObjectRecord> objs) {
		int num_ast = 0;
		// Command lines use the same comma-plus-newline separator as the init section.
		String[] srclist = strcmd.split(",\n");
		ArrayList<String> t_scripts = new ArrayList<String>();
		ArrayList<String> t_checks = new ArrayList<String>();
		// Argument initialisers go first, so every command's script starts by setting _xarg_n.
		for (int i = 0; i < initsrcs.size(); i++) {
			t_scripts.add(initsrcs.get(i));
		}

		// ($n|GLOBAL)!src
		Pattern t_pat0 = Pattern
				.compile("^(\\$\\d+|GLOBAL)!([\\s\\S]+?)\\s*\\Z");
		// ($name)?src
		Pattern t_pat1 = Pattern.compile("^(\\$?\\w+)\\?([\\s\\S]+?)\\s*\\Z");
		// Lines like "$n!src" or "GLOBAL!src" become setup statements. $n turns into _xarg_n and
		// GLOBAL is dropped, so "$1!.push(3)" gives "_xarg_1.push(3)".
		for (int i = 0; i < srclist.length; i++) {
			Matcher t_m = t_pat0.matcher(srclist[i]);
			if (t_m.find()) {
				String xstr = t_m.group(1);
				if (xstr.equals("GLOBAL")) {
					xstr = "";
				} else {
					xstr = xstr.replace("$", "_xarg_");
				}
				t_scripts.add(xstr + t_m.group(2));
			}
		}

		// With mname "calc" and n=2 this builds "_xarg__=calc(_xarg_1,_xarg_2);". A leading dot
		// calls on _xarg_0, as in "_xarg__=_xarg_0.calc(...);", and n=0 gives "calc();".
		String str_main = "_xarg__=";
		if (mname.startsWith(".")) {
			str_main += "_xarg_0";
		}
		str_main +=  mname +"(";
		for (int i = 1; i <= n; i++) {
			if(i!=1) str_main += ",";
			str_main +="_xarg_"+Integer.toString(i);
		}
		str_main +=  ");";
		t_scripts.add(str_main);

		// Lines like "name?expr" become checks run after the main call, and each match adds one to
		// the count. For example, "$1?.ok" gives "if(!_xarg_1.ok){return false;}".
		for (int i = 0; i < srclist.length; i++) {
			Matcher t_m = t_pat1.matcher(srclist[i]);
			if (t_m.find()) {
				num_ast++;
				String xstr = t_m.group(1);
				if (xstr.equals("GLOBAL")) {
					xstr = "";
				} else {
					xstr = xstr.replace("$", "_xarg_");
				}
				// An expression starting "(function(" drops the name and turns every $ inside into
				// _xarg_. For example, "$_?(function(v){return v>0;})($_)" checks
				// "(function(v){return v>0;})(_xarg__)".
				if (t_m.group(2).startsWith("(function(")) {
					xstr = t_m.group(2);
					xstr = xstr.replace("$", "_xarg_");
					t_checks.add("if(!" + xstr + "){return false;}");
				} else {
					t_checks.add("if(!" + xstr + t_m.group(2) + "){return false;}");
				}
			}
		}
		// make index as system.
		ObjectRecord o_rec0 =new ObjectRecord(2);
		// Objects id$0 through id$3 hold the subject and the three arguments set on the command:
		// an empty JSTester, the init map, the scripts and the checks. Command 101, for example,
		// gets ids 101$0 through 101$3.
		o_rec0.id=Integer.toString(obj.id)+"$0";
		o_rec0.jSON="{}";
		o_rec0.testID=obj.id;
		o_rec0.testCase=obj.getTestCase();
		o_rec0.isPOJO=true;
		o_rec0.stack="$0";
		o_rec0.className="com.syrino.si.assist.test.js.JSTester";
		objs.put(o_rec0.id, o_rec0);
		ObjectRecord o_rec1 =new ObjectRecord(2);
		o_rec1.id=Integer.toString(obj.id)+"$1";
		o_rec1.jSON=Tool.getJSONfromObject(initMap);
		o_rec1.testID=obj.id;
		o_rec1.testCase=obj.getTestCase();
		o_rec1.isPOJO=true;
		o_rec1.stack="$1";
		o_rec1.className="java.util.HashMap";
		objs.put(o_rec1.id, o_rec1);

		ObjectRecord o_rec2 =new ObjectRecord(2);
		o_rec2.id=Integer.toString(obj.id)+"$2";
		o_rec2.jSON=Tool.getJSONfromObject(t_scripts);
		o_rec2.testID=obj.id;
		o_rec2.testCase=obj.getTestCase();
		o_rec2.isPOJO=true;
		o_rec2.stack="$2";
		o_rec2.className="java.util.ArrayList";
		objs.put(o_rec2.id, o_rec2);

		ObjectRecord o_rec3 =new ObjectRecord(2);
		o_rec3.id=Integer.toString(obj.id)+"$3";
		o_rec3.jSON=Tool.getJSONfromObject(t_checks);
		o_rec3.testID=obj.id;
		o_rec3.testCase=obj.getTestCase();
		o_rec3.isPOJO=true;
		o_rec3.stack="$3";
		o_rec3.className="java.util.ArrayList";
		objs.put(o_rec3.id, o_rec3);

		return num_ast;
	}
}
