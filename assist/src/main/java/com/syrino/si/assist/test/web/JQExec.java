/*
 * Runs user-written JavaScript in the browser as a test step and handles the GUI side of building
 * those steps. A step's script is either a lambda-like text "(args) -> {body}" or a
 * "@ScriptId(id)" reference to a stored script. scriptFromLambda turns that text into runnable
 * JavaScript for doAction, or into a display form for getTarget. getJsonElement parses edited text
 * back into arg_map. The static s_scripts cache is shared by every instance and filled from the
 * record store or the template chooser.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.JSONChooser;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;

public class JQExec extends PageAction {
	public JQExec() {
	}

	/**
	 * Cache of script sources keyed by script id, filled on first lookup in scriptFromLambda and
	 * by getTemplateString, so later runs skip the record store.
	 */
	private static HashMap<String, String> s_scripts = new HashMap<String, String>();
	/**
	 * JavaScript helper that is prepended to every executed script, so rewritten $x(...) macros
	 * can call _objByXPath to get an ordered XPath snapshot.
	 */
	private static final String s_objByXpath = "function _objByXPath(elm){return document.evaluate(elm,document,null,XPathResult.ORDERED_NODE_SNAPSHOT_TYPE,null);}";

	public final ArrayList<String> doAction(WebDriver drv) {
		ArrayList<String> result = new ArrayList<String>();
		// A value of ":SKIP" short-circuits the step with a single empty result, before any
		// waiting or script execution.
		String raw_reg = String.valueOf(arg_map.get("value"));
		if (":SKIP".equals(raw_reg)) {
			result.add("");
			return result;
		}
		this.waitUntil(drv);
		String t_src = this.scriptFromLambda(true);
		String t_script = s_objByXpath.concat(t_src);
		try {
			JavascriptExecutor jsexe = (JavascriptExecutor) drv;
			Object t_obj = jsexe.executeScript(t_script);
			// A script that returns nothing yields "" rather than "null", so an empty result and a
			// missing result compare the same.
			if (t_obj == null) {
				result.add("");
				return result;
			} else {
				result.add(t_obj.toString());
			}
		} catch (Exception e) {
			result.add(
					"JQ target=" + Messages.getString("JQExec.6") + e.getMessage());
		}
		return result;
	}

	/**
	 * Splits a lambda argument list on commas and returns null for empty input or a parse failure.
	 * Quoted and parenthesised parts are escaped first so that their commas do not split. The
	 * first "=" of each entry becomes a tab, so xpath="//a" becomes xpath, a tab, then "//a".
	 */
	private String[] argsList(String src) {
		String[] ar_args = null;
		if (null == src || src.length() <= 0) {
			return null;
		}
		try {
			ArrayList<String> esq_args = Fson.escapeBraket(src, "\"(");
			ar_args = esq_args.get(0).split(",");
			for (int i = 0; i < ar_args.length; i++) {
				ar_args[i] = Fson.restoreBraket(ar_args[i], esq_args);
				ar_args[i] = ar_args[i].replaceFirst("=",
						Matcher.quoteReplacement("\t"));
			}
		} catch (ParseException e) {
			Tool.logForTesting(e, src + " @JQExec.argList");
			ar_args = null;
		}
		return ar_args;
	}

	/**
	 * Group 1 is the argument text between the parentheses and group 2 is the body inside the
	 * outer braces. The match must end at the end of the input.
	 */
	private static final Pattern lambda_pat = Pattern
			.compile("\\s*\\(\\s*([^\n]+)\\s*\\)\\s*\\->\\s*\\{\\s*([\\s\\S]+)\\s*\\}\\s*\\z");
	private static final Pattern xelm_pat = Pattern.compile("\\$x\\(\"?(.+?)\"?\\)\\.");
	private static final Pattern srcid_pat =Pattern.compile("^@ScriptId\\s*\\(\\s*\"?([^\\n]+)\"?\\s*\\)");
	
	private String scriptFromLambda(boolean convertMacro) {
		Object src = arg_map.get("script");
		if (src == null) {
			return "";
		}
		String t_id = "";
		Matcher t_m = srcid_pat.matcher(src.toString());
		// A referenced script is resolved from the cache, then from the record store. It throws
		// NotFoundException when neither has it. The id line is kept for re-prefixing the display
		// form.
		if (t_m.find()){
			t_id = t_m.group(1);
			src = s_scripts.get(t_id);
			if (null == src) {
				JSONRecord t_jrec = JSONRecord.getJSONRec("java.lang.String", t_id);
				if (t_jrec == null){
					throw new NotFoundException( Messages.getString("JQExec.11") + t_id + ".");
				}
				src = t_jrec.content;
				s_scripts.put(t_id,(String) src);
			}
			t_id="@ScriptId(" + t_id +")\n";
		}
		t_m = lambda_pat.matcher(src.toString());
		if (t_m.find()) {
			String t_script;
			String[] t_args = argsList(t_m.group(1));
			ArrayList<String> i_args = this.getArgValuesForLamda(t_args);
			if (convertMacro) {
				// The body is wrapped in braces so an argument name at its very start or end still
				// has a delimiter on both sides for the replacement pattern below. The braces are
				// removed again before returning.
				t_script = "{" + t_m.group(2) + "}";
				t_m = xelm_pat.matcher(t_script);
				while (t_m.find()) {
					String target = t_m.group(1);
					// $x(xpath) is replaced by the step's current XPath, while any other $x("...")
					// keeps its own expression as the argument to _objByXPath.
					if ("xpath".equals(target)) {
						t_script=t_script.replace("$x(xpath)", "_objByXPath(\"" + this.getXpath() + "\")");
					} else {
						t_script = t_m.replaceAll(
								Matcher.quoteReplacement("_objByXPath(")
										+ "$1"
										+ Matcher.quoteReplacement(")."));
					}
				}
				// Every delimited occurrence of an argument name is replaced by its literal. For
				// example, with price=3 the body "return price*2;" becomes "return 3*2;".
				for (int i = 0; i < t_args.length; i++) {
					String str_pat = "([\\.,\\{\\}\\(\\s\\-\\*/\\+\\[])"
							+ t_args[i] + "([\\]\\s,\\);\\+\\-/\\*\\.\\(])";
					t_script = t_script.replaceAll(str_pat, "$1"
							+ Matcher.quoteReplacement(i_args.get(i)) + "$2");
				}
				t_script = t_script.substring(1, t_script.length() - 1);
				return t_script;
			} else {
				// Without macro conversion the header is rebuilt as name=value pairs, and any
				// @ScriptId line goes in front, to give the text shown to the user.
				String head = "(";
				for (int i = 0; i < t_args.length; i++) {
					if (head.length() > 1) {
						head += ",";
					}
					head += t_args[i] + "=" + Fson.restore(i_args.get(i));
				}
				head += ") -> ";
				return t_id + head + t_m.group(2);
			}
		} else {
			if (!convertMacro){
				src = t_id+src;
			}
		}
		return src.toString();
	}

	/**
	 * Turns argument values into JavaScript literals: true/false and numbers stay bare, null
	 * becomes null, other text loses one leading and trailing quote and is double-quoted ('abc'
	 * becomes "abc"). Names absent from arg_map stay as they are.
	 */
	private ArrayList<String> getArgValuesForLamda(String[] argNames) {
		ArrayList<String> t_result = new ArrayList<String>();
		for (int i = 0; i < argNames.length; i++) {
			if (!arg_map.containsKey(argNames[i])){
				t_result.add(argNames[i]);
				continue;
			}
			Object t_val = arg_map.get(argNames[i]);
			if (t_val != null) {
				if (t_val.toString().matches("^(false|true)$")) {
					t_result.add(t_val.toString());
				} else if (t_val.toString().matches("^\\-?[0-9]*\\.?[0-9]+$")) {
					t_result.add(t_val.toString());
				} else if (t_val.toString().matches("^\\$\\(.*\\)$")) {
					Matcher t_m = xelm_pat.matcher(t_val.toString());
					if (t_m.find()) {
						t_result.add(t_m.replaceAll(
								Matcher.quoteReplacement("_objByXPath(") + "$1"
										+ Matcher.quoteReplacement(").")));
					}
				} else {
					String t_str = t_val.toString();
					t_str = t_str.replaceFirst("^[\\\"']?(.*?)[\"']?$", "$1");
					t_result.add("\"" + t_str + "\"");
				}
			} else {
				t_result.add("null");
			}
		}
		return t_result;
	}

	/**
	 * The step can be asserted only when an expected "value" is present, even if it is an empty
	 * string.
	 */
	protected boolean assertable() {
		Object src = arg_map.get("value");
		if (src != null) {
			return true;
		}
		return false;
	}

	protected String getTarget() {
		return scriptFromLambda(false);
	}

	protected ArrayList<String> getLabelAndParams() {
		ArrayList<String> t_list2 = super.getLabelAndParams();
		t_list2.add((String) arg_map.get("value"));
		return t_list2;
	}

	/**
	 * Parses edited target text back into arg_map and then builds the JSON from the parent class
	 * with the updated map. A non-null arg replaces the expected "value".
	 */
	protected String getJsonElement(String target, String arg) {
		if (arg != null) {
			arg_map.put("value", arg);
		}
		if (target != null) {
			ArrayList<String> a_list = new ArrayList<String>();
			Matcher t_m = lambda_pat.matcher(target);
			if (t_m.find()) {
				String[] t_args = argsList(t_m.group(1));
				String t_script = t_m.group(2);
				String res_lambda = "(";
				for(int i=0;i<t_args.length;i++){
					String[] t_arg = t_args[i].split("\t");
					if (t_arg.length>0){
						if (res_lambda.length() >1){
							res_lambda += ",";
						}
						if (t_arg.length >1 ){
							// An xpath argument moves into arg_map "xpath" without its quotes. A
							// selector starting with "#" moves into "id" without the "#". In the
							// rebuilt header each argument keeps only its name, so
							// "(xpath=\"//div\",n=2)" becomes "(xpath,n)".
							if ("xpath".equals(t_arg[0])){
								t_arg[1]=t_arg[1].replaceAll("^\"|\"$","");
								arg_map.put("xpath",t_arg[1]);
								a_list.add("");
							}else if ("selector".equals(t_arg[0]) && t_arg[1].startsWith("\"#")){
								t_arg[1]=t_arg[1].replaceAll("^\"#|\"$","");
								arg_map.put("id",t_arg[1]);
								a_list.add("");
							}else{
								a_list.add(t_arg[1]);
							}
						}
						res_lambda += t_arg[0];
					}
				}
				res_lambda = res_lambda + ")";
				t_script=res_lambda+ "-> "+ t_script;
				// When the text begins with an @ScriptId, only that annotation is stored as the
				// script, so the body stays in the shared store rather than in the step.
				String t_an = (String)this.getAnnotationFromScript(target);
				if (t_an !=null){
					arg_map.put("script", t_an.toString());
				}else{
					arg_map.put("script", t_script);
				}
			}else {
				t_m = this.srcid_pat.matcher(target);
				if (t_m.find()) {
					target=t_m.group();
				}
				arg_map.put("script", target);
			}
		}
		return super.getJsonElement(null, null);
	}

	private Object getAnnotationFromScript(Object src) {
		Matcher t_m = srcid_pat.matcher(src.toString());
		if (t_m.find()) {
			return t_m.group();
		} else {
			return null;
		}
	}

	protected String getTemplateString(WebElementGetter wg) {
		// Looks up stored scripts whose names match js_% for the current Tool.version. A single
		// match is used directly, while several open a chooser. Cancelling or finding none returns
		// null.
		ArrayList<JSONRecord> t_result = Tool._db().getJSONRecWhere("java.lang.String", "js_%",Tool.version);
		String t_json = null;
		String t_id = null;
		if (t_result.size() == 1) {
			t_json = t_result.get(0).content;
			t_id = t_result.get(0).name;
		} else if (t_result.size() > 1) {
			JSONChooser t_ch = new JSONChooser(wg,t_result);
			t_ch.setVisible(true);
			if (t_ch.is_ok) {
				t_json = t_ch.m_json;
				t_id = t_ch.m_name;
			}
		}
		if (t_json != null) {
			// The chosen script is cached under its id so a later @ScriptId reference resolves
			// without another lookup.
			JQExec.s_scripts.put(t_id, t_json);
			String t_jexe = (String) Tool.getObjectfromJSON(String.class,t_json);
			if (t_jexe != null) {
				return "@ScriptId(" + t_id + ")\n" + t_jexe;
			}
		}
		return null;
	}

	protected JPopupMenu  getPopup(WebElementGetter wg,String cur_str) {
		ArrayList<JSONRecord> t_result = Tool._db().getJSONRecWhere("java.lang.String", "js_%",Tool.version);
		JPopupMenu t_pop = new JPopupMenu(); 
		if (t_result !=null && t_result.size()>0){
			t_pop.add(new JMenuItem(new JQAction(Messages.getString("JQExec.58"),wg,cur_str)));
		}
		
		Object src = arg_map.get("script");
		if (src !=null && src.toString().length()>0){
			t_pop.add(new JMenuItem(new JQAction(Messages.getString("JQExec.59"),wg,cur_str)));
		}
		JMenu t_menu = new JMenu(Messages.getString("JQExec.39"));
		// The assertion submenu is filled only when the lambda header has an xpath= argument.
		// Paths containing "input" get the "@" variants, which leave out HasTag. The submenu is
		// added even when it is empty.
		if (cur_str.matches("^[\\s\\S]*\\(.*xpath=.*\\)\\s*\\->[\\s\\S]*$")){
			String t_path = cur_str.replaceFirst("^\\(.*xpath=\"([^\"]+)\".*\\)\\s*\\->[\\s\\S]*$", "$1");
			if (t_path.contains("input")){
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("JQExec.44"),"EqualsText@",wg,cur_str)));
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("JQExec.46"),"ContainsText@",wg,cur_str)));
			}else{
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("JQExec.48"),"EqualsText",wg,cur_str)));
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("JQExec.50"),"ContainsText",wg,cur_str)));
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("JQExec.2"),"HasTag",wg,cur_str)));
			}
		}
		
		t_pop.add(t_menu);
		return t_pop;
	}

	class JQAction extends AbstractAction {
		String m_name;
		String m_src;
		WebElementGetter m_master;

		JQAction(String name, WebElementGetter master, String src) {
			this.putValue(Action.NAME, name);
			m_name = name;
			m_master = master;
			m_src=src;
		}

		public void actionPerformed(ActionEvent e) {
			// Which branch runs is chosen by comparing the item's display name with localized
			// message texts.
			if (m_name.equals(Messages.getString("JQExec.0"))) { //Template
				m_master.setTargetFromPopup(JQExec.this.getTemplateString(m_master) );
			}else if (m_name.equals(Messages.getString("JQExec.1"))) {
				String t_str = JQExec.this.getJsonElement(m_src, "");
				// Takes the "script" field out of the rebuilt JSON and restores its escapes before
				// registering it as a stored string.
				t_str = t_str.replaceFirst("^[\\s\\S]*\"script\":\"([^\"]*)\"[\\s\\S]*$","$1");
				t_str = Fson.restore(t_str);
				m_master.registerTargetFromPopup("java.lang.String",t_str);
			}
		}
	}
}
