/*
 * Turns a text document of macro_template and testcase blocks into saved macro templates and test
 * case records, and also opens Swing tools for XPath checks and for tracing a route to a start
 * case. createTestRecords reads every macro template first, through createMacroTemplate and
 * makeAtomAction, and requires exactly one distinct template key. It then lists the stored cases
 * with the matching prefix and builds each testcase block with createTestCase. Each stored case
 * that was not rebuilt is deleted at the end. A single static StatusViewer shows progress, and
 * setStatus only writes to it while it is visible. command routes the verbs #controlpaths, #xpath
 * and #inspect here and hands any other verb to the superclass.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.plugins.TestCaseCreator;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.Record;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class WebTestCreator extends TestCaseCreator {
	/**
	 * Shared by all instances; each path that shows the viewer in createTestRecords or inspect
	 * hides it again before returning.
	 */
	private static StatusViewer s_viewer = new StatusViewer();
	
    @Override
	public int command(HashMap<String,Object> map) {
    	// A missing "verb" key makes get return null and toString throw NullPointerException;
    	// unknown verbs fall out of the switch to the superclass.
    	switch(map.get("verb").toString()) {
    	  case "#controlpaths":
   		    return scanControlPaths();
    	  case "#xpath":
  		    return xpathTest(map);
    	  case "#inspect":
    		return inspect(map);
    	  default:
    	}
	    return super.command(map);
    }

    /**
     * evaluates XPath as test of path
     */
    private int xpathTest(HashMap<String, Object> map) {
    	// Modality is set before setVisible, so for a modal dialog the call to setVisible does not
    	// return until the window is closed, and only then is 1 returned.
    	WebElementGetter t_getter = new WebElementGetter(null);
  	    t_getter.setModal(true);
  	    t_getter.setVisible(true);
	    return 1;
    }

    /**
     * inspect control paths
     */
    private int scanControlPaths() {
    	XpathGetter t_getter = new XpathGetter();
  	    // EXIT_ON_CLOSE ends the whole JVM when this window is closed.
  	    t_getter.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  	    t_getter.setLocationRelativeTo(null);
  	    // setBounds runs after setLocationRelativeTo, so the window ends up at (12,12) with size
  	    // 720x400 rather than centred.
  	    t_getter.setBounds(12, 12, 720, 400);
        t_getter.setVisible(true);
	    return 5;
    }
    
    /**
     * inspect
     * @param map	from=list of expected states
     * 				start="start case name"
     * 				checkpoints="ArrayList<String> of commands to verify each states"
     */
	private int inspect(HashMap<String, Object> map) {
	    // The literal text "null" is appended to the alert when a required key is missing.
	    String e_msg = "null";
	    // Only "from" and "checkpoints" are checked here; a missing "start" key surfaces later as
	    // a NullPointerException on toString.
	    if(!map.containsKey("from")||!map.containsKey("checkpoints")) {
	    	Tool.alertMSG(null,Messages.getString("WebTestCreator.29")+e_msg);
	    	return -1;
	    }
	    ArrayList<String> temp_list = (ArrayList<String>)map.get("checkpoints");
	    ArrayList<String> chk_list = new ArrayList<String>();
	    for(int i=0;i<temp_list.size();i++) {
	    	// Each checkpoint is normalised to three tab-separated fields: name, argument, action.
	    	// The same shape is used for key4actions by the <panel> case in makeAtomAction.
	    	// "Login.submit(user1)" becomes "Login\tuser1\tsubmit". The lazy first group splits at
	    	// the first dot, so "a.b.c(x)" gives name "a" and action "b.c".
	    	Pattern t_pat1 = Pattern.compile("^(.*?)\\.([^\\(]+)\\(([^\\)]+)\\)$");
	    	String sdata = temp_list.get(i);
	    	Matcher t_m = t_pat1.matcher(sdata);
	    	if(t_m.find())	{
	    		chk_list.add(t_m.group(1)+"\t"+t_m.group(3)+"\t"+t_m.group(2));
	    		continue;
	    	}
	    	// Form without a dot: "Top(3)" becomes "Top\t3\t", with an empty action field.
	    	Pattern t_pat2 = Pattern.compile("^([^\\.\\(]+)\\(([^\\)]+)\\)$");
	    	t_m = t_pat2.matcher(sdata);
	    	if(t_m.find())	{
	    		chk_list.add(t_m.group(1)+"\t"+t_m.group(2)+"\t");
	    		continue;
	    	}
	    	// Form without parentheses: "Menu.open" becomes "Menu\t\topen", with an empty argument
	    	// field.
	    	Pattern t_pat3 = Pattern.compile("^(.*?)\\.([^\\(]+)$");
	    	t_m = t_pat3.matcher(sdata);
	    	if(t_m.find())	{
	    		chk_list.add(t_m.group(1)+"\t\t"+t_m.group(2));
	    		continue;
	    	}
	    	// Anything else, for example "a.b()" with empty parentheses, is kept whole with two
	    	// empty fields appended.
	    	chk_list.add(sdata+"\t\t");
	    }
	    ArrayList<String> from_list = (ArrayList<String>)map.get("from");
	    if(from_list==null || from_list.size()==0){
	    	Tool.alertMSG(null, Messages.getString("WebTestCreator.12"));
	    	return -1;
	    }
		s_viewer.setVisible(true);
	    // The split keeps trailing empty fields (-1 limit). A bare name such as "Login" is padded
	    // to "Login\t\t" so it has the same three-field shape as the checkpoints; a value that
	    // already holds tabs is left as given.
	    String keyact = map.get("start").toString();
	    String keys[] = keyact.split("\t",-1);
	    if(keys.length==1)	keyact= keys[0]+"\t\t";
        // Looks up the stored template under the name createMacroTemplate saves for a template
        // with type "_submit", e.g. "Login_submit"; without it the start case cannot be traced.
        JSONRecord t_jdata = JSONRecord.getJSONRec(MacroActions.class.getName(), keys[0]+"_submit");
        if(t_jdata!=null){
        	MacroActions t_macro = new MacroActions();
      		Fson.updateFromJson(t_macro, t_jdata.content);
      		// The restored template's trans_from and key4actions are overwritten with this
      		// request's data before the history search.
      		Fson.updateByJsonPath(t_macro, "$.trans_from", Tool.getJSONfromObject(from_list));
      		Fson.updateByJsonPath(t_macro, "$.key4actions", keyact);
      		t_macro.options = "_submit";
      		ArrayList<String> ng_list = new ArrayList<String>();
      		// ng_list holds the raw start value, not the padded keyact.
      		ng_list.add(map.get("start").toString());
        	try {
				ArrayList<ArrayList<String>> xres = t_macro.getHistory(chk_list, ng_list);
				if(xres!=null&&xres.size()>0) {
					String t_result = "";
					// Only the first route is reported. Each step's first tab field is joined with
					// " > ", and the start name is added last. Steps "Top\t\tgo" and
					// "Menu\t\topen" with start "Login" give "Top > Menu > Login".
					ArrayList<String> routes = xres.get(0);
					for(int j=0;j<routes.size();j++) {
						if(j>0) t_result += " > ";
						String[] t_strs = routes.get(j).split("\t",-1);
						t_result += t_strs[0];
					}
					s_viewer.setVisible(false);
					Tool.alertMSG(null, Messages.getString("WebTestCreator.25")+t_result+" > "+keys[0]);
					return 0;
				}
        		// A null or empty result reports the macro's own error message.
        		e_msg = t_macro.getErrMsg();
        		Tool.alertMSG(null, "history of "+keyact+" not found.\n"+e_msg);
			} catch (Exception e) {
				// Any exception is reported with the macro's error message, and control falls
				// through to hide the viewer and return -1.
				e.printStackTrace();
        		e_msg = t_macro.getErrMsg();
				Tool.alertMSG(null, e_msg+" ExceptionMsg="+e.getMessage());
			}
        }else{
        	Tool.alertMSG(null, keyact+Messages.getString("WebTestCreator.28"));
  	    }
		s_viewer.setVisible(false);
		return -1;
	}

    /**
     * create test cases
     * @param s
     * @return
     */
    @Override
	protected int createTestRecords(String s) {
		s_viewer.setVisible(true);
    	HashMap<String,MacroActions> t_macros=new HashMap<String,MacroActions>();
    	// Group 1 holds the tag attributes and group 2 the trimmed body; [\s\S] lets the body span
    	// lines, and the lazy match ends at the first closing tag.
    	Pattern macro_pat = Pattern.compile("<macro_template\\s+([^>]*)>\\s*([\\s\\S]+?)\\s*</macro_template>");
        Matcher t_m = macro_pat.matcher (s);
    	while(true){
        	if(t_m.find()){
            	Tool.logIfDebug(null, Messages.getString("WebTestCreator.1")+t_m.group(1));
        		// createMacroTemplate adds the parsed template to t_macros under its panel name
        		// plus type.
        		createMacroTemplate(t_m.group(1),t_m.group(2),t_macros);
            	if(t_macros.size()==0) {
            		s_viewer.setVisible(false);
            		return -1;
            	}
        	}else{
        		// All Macros Scanned
        		break;
        	}
        }
    	String panelName= "";
    	String head= "";
    	ArrayList<String> testCases = null;
    	// Exactly one distinct template key is required. Templates with the same key overwrite
    	// each other and count once. Zero or several keys stop the run with an alert and -1.
    	if(t_macros.size()==1){
    		for(Map.Entry<String,MacroActions> entry:t_macros.entrySet()){
    			// The key is panel name plus type, e.g. "Login_submit", which splits to
    			// ["Login","submit"] and gives prefix "S.Login". Any other type gives "C.". A key
    			// with no underscore leaves one element, and indexing [1] throws.
    			String[] name_data= entry.getKey().split("_",-1);
    			if(name_data[1].equals("submit")){
    				head= "S.";
    			}else{
    				head= "C.";
    			}
    			panelName= name_data[0];
			}
	    	// Every stored case whose name starts with the prefix is listed. createTestCase
	    	// removes each name it rebuilds, so the names left over afterwards are the stale cases
	    	// deleted below.
	    	ArrayList<TestCaseRecord> t_list = Tool._db().getTestCaseList(head+panelName+"%", 0,0, Tool.group_code, Tool.version);
	    	testCases = new ArrayList<String>();
	    	for(int i=0;i<t_list.size();i++) {
	    		testCases.add(t_list.get(i).getCaseName());
	    	}
    	}else{
    		Tool.alertMSG(null, Messages.getString("WebTestCreator.9"));
    		s_viewer.setVisible(false);
	    	return -1;
    	}
    	Pattern case_pat1 = Pattern.compile("<testcase\\s+([^>]*)>\\s*([\\s\\S]+?)\\s*</testcase>");
        t_m = case_pat1.matcher(s);
    	// A non-empty message or a thrown error from any test case stops the run with -2, so later
    	// blocks are skipped and no stale case is removed.
    	while(t_m.find()){
        	String t_attr = t_m.group(1);
           	Tool.logIfDebug(null, Messages.getString("WebTestCreator.3") + t_attr);
        	try {
        		String t_msg = createTestCase(t_macros, t_attr,t_m.group(2),testCases);
				if(t_msg.length()>0){
					Tool.logForTesting(null, t_msg);
		    		s_viewer.setVisible(false);
					return -2;
				}
			}catch(Throwable e){
           		Tool.logForTesting(null, Messages.getString("WebTestCreator.30")+e.getMessage());
	    		s_viewer.setVisible(false);
				return -2;
			}
        }
    	// remove test cases that were not recreated
    	if(testCases.size()>0) {
    		// A SQLException on any deletion alerts, hides the viewer and returns 0, leaving the
    		// remaining names undeleted.
    		for(int i=0;i<testCases.size();i++) {
				try {
					Tool._db().removeCase(testCases.get(i), Tool.version);
				} catch (SQLException e) {
	        		Tool.alertMSG(null, Messages.getString("WebTestCreator.11")+testCases.get(i));
		    		s_viewer.setVisible(false);
		        	return 0;
				}
    		}
    	}
		Tool.logIfDebug(null, "Succeeded @ "+new Date());
		setStatus("Succeeded @ "+new Date());
		// Keeps the success status on the viewer for three seconds before it is hidden; an
		// interrupt only shortens the wait.
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		s_viewer.setVisible(false);
    	return 0;
    }

    /**
     * @param attr		information
     * @param s			data
     * @param macros	result
     */
    private void createMacroTemplate(String attr,String s,HashMap<String,MacroActions> macros){
    	// Reads name="value" pairs from the opening tag, e.g. ` panelName="Login" type="_submit"`,
    	// into a map; a repeated name keeps its last value.
    	HashMap<String,String> t_map =new HashMap<String,String>();
    	Matcher t_m = attribute_pat.matcher (attr);
    	while(t_m.find()){
    		t_map.put(t_m.group(1), t_m.group(2));
       	}
    	MacroActions t_act = new MacroActions();
    	// url, window_title and frame are each copied into arg_map only when the tag is present,
    	// and only the first occurrence of each is used.
    	Pattern url_pat = Pattern.compile("<url>([\\s\\S]+?)</url>");
        t_m = url_pat.matcher(s);
        if(t_m.find()){
        	if(t_m.group(1).length()>0){
        		Fson.updateByJsonPath(t_act, "$.arg_map.url", t_m.group(1));
        	}
        }
    	Pattern title_pat = Pattern.compile("<window_title>([\\s\\S]+?)</window_title>");
        t_m = title_pat.matcher(s);
        if(t_m.find()){
        	if(t_m.group(1).length()>0){
        		Fson.updateByJsonPath(t_act, "$.arg_map.title", t_m.group(1));
        	}
        }
    	Pattern frame_pat = Pattern.compile("<frame>([\\s\\S]+?)</frame>");
        t_m = frame_pat.matcher(s);
        if(t_m.find()){
        	if(t_m.group(1).length()>0){
        		Fson.updateByJsonPath(t_act, "$.arg_map.frame", t_m.group(1));
        	}
        }
        Pattern tfrom_pat = Pattern.compile("<trans_from>([\\s\\S]+?)</trans_from>");
        t_m = tfrom_pat.matcher(s);
        if(t_m.find()){
        	// The content is wrapped in square brackets, so a comma-separated list becomes a JSON
        	// array.
        	Fson.updateByJsonPath(t_act, "$.trans_from", "["+t_m.group(1)+"]");
        }
        Pattern tto_pat = Pattern.compile("<trans_to>([\\s\\S]+?)</trans_to>");
        t_m = tto_pat.matcher(s);
        if(t_m.find()){
    		// trans_to and checkpoints are copied as written.
    		Fson.updateByJsonPath(t_act, "$.trans_to", t_m.group(1));
        }
        Pattern mile_pat = Pattern.compile("<checkpoints>([\\s\\S]+?)</checkpoints>");
        t_m = mile_pat.matcher(s);
        if(t_m.find()){
    		Fson.updateByJsonPath(t_act, "$.checkpoints_map", t_m.group(1));
        }
    	// An absent panelName attribute leaves pName null, and string concatenation later turns it
    	// into the text "null".
    	String pName = t_map.get("panelName");
		ArrayList<PageAction> act_list = new ArrayList<PageAction>();
		Pattern outerset_pat = Pattern.compile("<outerset>([\\s\\S]+?)</outerset>");
        t_m = outerset_pat.matcher(s);
    	if(t_m.find()){
        	String t_str = t_m.group(1);
        	t_str = t_str.trim();
        	// Each backslash followed by two single quotes becomes a double quote before the dbset
        	// and before tags are scanned. All dbset tags are parsed before all before tags,
        	// whatever their order in the text.
        	t_str = t_str.replaceAll(Pattern.quote("\\''"), "\"");
        	Pattern dbset_pat = Pattern.compile("<dbset.*?/>");
        	t_m = dbset_pat.matcher(t_str);
        	while(t_m.find()){
            	PageAction sub_act = makeAtomAction(t_m.group(),pName,null);
            	act_list.add(sub_act);
        	}
        	Pattern before_pat = Pattern.compile("<before.*?/>");
        	t_m = before_pat.matcher(t_str);
        	while(t_m.find()){
            	PageAction sub_act = makeAtomAction(t_m.group(),pName,null);
            	act_list.add(sub_act);
        	}
    	}
    	Pattern outerset_positions_pat = Pattern.compile("<outerset_positions>([\\s\\S]+?)</outerset_positions>");
        t_m = outerset_positions_pat.matcher(s);
        if(t_m.find()){
        	String t_str = t_m.group(1);
        	t_str = t_str.trim();
        	// Each line "name:\tvalues" becomes one JSON member, and the trailing comma is cut
        	// before the closing brace. Lines "a:\t1,2" and "b:\t3" give {"a":[1,2],"b":[3]}. A
        	// line without ":\t" leaves one element, and indexing [1] throws.
        	String[] str_setter = t_str.split("\n",-1);
        	String t_json = "{";
        	for(int i=0;i<str_setter.length;i++){
        		String[] set_data = str_setter[i].split(":\t",-1);
        		t_json+= "\""+set_data[0]+"\":["+set_data[1]+"],";
        	}
        	if(t_json.length()>1){
            	t_json=t_json.substring(0,t_json.length()-1)+"}";
            	Fson.updateByJsonPath(t_act, "$.outerset_poslist", t_json);
        	}
        }
       	Pattern input_positions_pat = Pattern.compile("<input_positions>([\\s\\S]+?)</input_positions>");
        t_m = input_positions_pat.matcher(s);
        if(t_m.find()){
        	String t_str = t_m.group(1);
        	t_str = t_str.trim();
        	// Same line format as outerset_positions, stored as input_poslist.
        	String[] str_setter = t_str.split("\n",-1);
        	String t_json = "{";
        	for(int i=0;i<str_setter.length;i++){
        		String[] set_data = str_setter[i].split(":\t",-1);
        		t_json+= "\""+set_data[0]+"\":["+set_data[1]+"],";
        	}
        	if(t_json.length()>1){
            	t_json=t_json.substring(0,t_json.length()-1)+"}";
            	Fson.updateByJsonPath(t_act, "$.input_poslist", t_json);
        	}
        }
        ArrayList<PageAction> input_acts = new ArrayList<PageAction>();
        Pattern inputs_pat = Pattern.compile("<inputs>([\\s\\S]+?)</inputs>");
        t_m = inputs_pat.matcher(s);
    	if(t_m.find()){
        	String t_str = t_m.group(1);
        	// Groups are separated by ",\t", and each group is cut at "/>" into single tags; limit
        	// 0 drops a trailing empty piece. An empty group adds null, so index i in input_acts
        	// always matches group i.
        	String[] str_inputs = t_str.split(",\t",-1);
        	for(int i=0;i<str_inputs.length;i++){
        		ArrayList<PageAction> t_list = new ArrayList<PageAction>();
        		// The pieces lose their "/>", which makeAtomAction does not need because it reads
        		// only the tag prefix and the attributes.
        		String[] sub_acts = str_inputs[i].split("/>",0);
        		for(int j=0;j<sub_acts.length;j++){
        			if(sub_acts[j].length()>0){
        				PageAction sub_act = makeAtomAction(sub_acts[j],pName,null);
        				t_list.add(sub_act);
        			}
        		}
        		if(t_list.size()>0){
        			MacroActions t_macro = new MacroActions();
        			t_macro.setUnitedActions(t_list);
        			input_acts.add(t_macro);
        		}else{
        			input_acts.add(null);
        		}
        	}
        	if(input_acts.size()>0){
           		t_act.setInputActions(input_acts);
        	}
    	}
    	Pattern submit_action_map_pat = Pattern.compile("<submit_map>([\\s\\S]+?)</submit_map>");
        t_m = submit_action_map_pat.matcher(s);
        if(t_m.find()){
        	HashMap<String,ArrayList<PageAction>> submit_map = new HashMap<String,ArrayList<PageAction>>();
        	String t_str = t_m.group(1);
        	t_str = t_str.trim();
        	String[] str_setter = t_str.split("\n",-1);
        	for(int i=0;i<str_setter.length;i++){
        		// Each line holds entries "key:\t<tag .../><tag .../>" separated by ",\t". The
        		// line `ok:\t<click id="b"/>,\tng:\t<verify id="e"/>` gives keys "ok" and "ng"
        		// with one action each. Unparseable tags are logged and skipped, and a key with no
        		// actions left is omitted. A repeated key keeps its last list.
        		String[] set_data = str_setter[i].split(",\t",-1);
        		for(int j=0;j<set_data.length;j++){
            		String[] temp=set_data[j].split(":\t",-1);
            		String t_key = temp[0].trim();
            		String[] action_data = temp[1].trim().split("/>",0);
            		ArrayList<PageAction> t_list = new ArrayList<PageAction>();
            		for(int k=0;k<action_data.length;k++){
            			PageAction sub_act = makeAtomAction(action_data[k],pName,macros);
            			if(sub_act!=null){
            				t_list.add(sub_act);
            			}else{
            				Tool.logForTesting(null, "src = "+temp[1]+"\nelm @k="+Integer.toString(k)+Messages.getString("WebTestCreator.54"));
            			}
            		}
            		if(t_list.size()>0){
            			submit_map.put(t_key, t_list);
            		}
                }
            }
        	if(submit_map.size()>0){
            	t_act.setSubmitMap(submit_map);
        	}
        }
    	String t_options = t_map.get("type");
        if(t_options==null) t_options="";
        t_act.options = t_options;
      	// The map key is pName plus the type attribute, e.g. "Login"+"_submit", which
      	// createTestRecords splits on "_" and createTestCase looks up again.
      	macros.put(pName+t_options, t_act);
    	try {
			setStatus("Saving JsonTemplatee="+pName+t_options);
    		// A SQLException is only logged; the template is already in the map, so the current
    		// run still uses it.
    		Tool.saveJSONfromObject(pName+t_options, t_act,"(arg_map|options|trans_|action|poslist|checkpoints)");
		} catch (SQLException e) {
    		Tool.logForTesting(e, Messages.getString("WebTestCreator.59")+pName+".");
		}
    }
    
    /**
     * Matches optional space, a name without space or '=', then a quoted value of at least one
     * character with no quote inside. `<click id="btn" text="OK"` yields id=btn and text=OK; a
     * pair with an empty value such as x="" is skipped.
     */
    private static Pattern attribute_pat = Pattern.compile("\\s*([^\\s=]+)\\s*=\\s*\"([^\"]+?)\"");
    
    /**
     * creates action instance of PageAction or MacroAction
     * @param s				data
     * @param panelName		information
     * @param macros		Map for macro actions
     * @return				atomic action or macro action
     */
    protected PageAction makeAtomAction(String s,String panelName,HashMap<String,MacroActions> macros){
    	HashMap<String,String> t_map =new HashMap<String,String>();
    	Matcher t_m = attribute_pat.matcher (s);
    	while(t_m.find()){
    		t_map.put(t_m.group(1), t_m.group(2));
       	}
    	if(t_map.containsKey("$VAR")){
    		// Same quote convention as outerset: a backslash followed by two single quotes becomes
    		// a double quote.
    		t_map.put("$VAR", t_map.get("$VAR").replaceAll(Pattern.quote("\\''"), "\""));
    	}
    	PageAction t_act = null;
    	// The type is picked by tag prefix with startsWith, so any longer tag name that begins
    	// with one of these prefixes also matches it. Some tags share a class: alert builds a
    	// CheckFor with options "Alert", and endClock builds a Clock with options "end".
    	if(s.startsWith("<$KEY")){
            t_act = new IndexSetter();
        }else if(s.startsWith("<click")){
        	t_act = new Click();
        }else if(s.startsWith("<hover")){
        	t_act = new Hover();
        }else if(s.startsWith("<snapshot")){
        	t_act = new Snap();
        }else if(s.startsWith("<sendkeys")){
        	t_act = new SendKeys();
        }else if(s.startsWith("<verify")){
        	t_act = new Verify();
        }else if(s.startsWith("<hand")){
        	t_act = new UseHand();
        }else if(s.startsWith("<startClock")){
        	t_act = new Clock();
        }else if(s.startsWith("<endClock")){
        	t_act = new Clock();
        	t_act.options="end";
        }else if(s.startsWith("<sleep")){
        	t_act = new Sleep();
        }else if(s.startsWith("<drag")){
        	t_act = new Drag();
        }else if(s.startsWith("<drop")){
        	t_act = new Drop();
        }else if(s.startsWith("<checkfor")){
        	t_act = new CheckFor();
        }else if(s.startsWith("<prompt")){
        	t_act = new Prompt();
        }else if(s.startsWith("<alert")){
        	t_act = new CheckFor();
        	t_act.options="Alert";
        }else if(s.startsWith("<validate")){
        	// Returns a macro wrapping one check. A title attribute gives a CheckFor with options
        	// "ToWindow", and it wins over frame. With neither attribute the list stays empty.
        	// This branch returns early, so the general attribute copy at the end is not applied.
        	MacroActions x_act = new MacroActions();
    		ArrayList<PageAction> t_list = new ArrayList<PageAction>();
        	if(t_map.containsKey("title")){
        		CheckFor t_ch = new CheckFor();
        		t_ch.options="ToWindow";
        		Fson.updateByJsonPath(t_ch, "$.arg_map.title", t_map.get("title"));
        		t_list.add(t_ch);
        	}else if(t_map.containsKey("frame")){
        		ToFrame t_ch = new ToFrame();
        		String str_id = t_map.get("frame");
   	        	// The frame prefix chooses the locator: "src=main.html" stores "main.html" under
   	        	// arg_map.src. A value with none of the four prefixes still adds a ToFrame with no
   	        	// locator set.
   	        	if(str_id.startsWith("src=")){
	                str_id = str_id.substring(4);
    	            Fson.updateByJsonPath(t_ch, "$.arg_map.src", str_id);
   	        	}else if(str_id.startsWith("title=")){
    	            str_id = str_id.substring(6);
        	        Fson.updateByJsonPath(t_ch, "$.arg_map.title", str_id);
   	        	}else if(str_id.startsWith("xpath=")){
	                str_id = str_id.substring(6);
   	        		Fson.updateByJsonPath(t_ch, "$.arg_map.xpath", str_id);
   	        	}else if(str_id.startsWith("name=")){
	                str_id = str_id.substring(5);
   	        		Fson.updateByJsonPath(t_ch, "$.arg_map.name", str_id);
   	        	}
       			t_list.add(t_ch);
        	}
			x_act.setUnitedActions(t_list);
			return x_act;
        }else if(s.startsWith("<panel")){
        	// Refers to another panel's action with the same three-field key used by inspect. id
        	// defaults to the current panel, and a missing param or action becomes the text
        	// "null". `<panel id="Menu" action="open"` gives "Menu\tnull\topen".
        	String p_name = t_map.get("id");
        	if(p_name==null) p_name=panelName;
        	String btn_name = t_map.get("action");
        	String param_name = t_map.get("param");
        	MacroActions x_act = new MacroActions();
        	Fson.updateByJsonPath(x_act, "$.key4actions", p_name+"\t"+param_name+"\t"+btn_name);
        	return x_act;
        }else if(s.startsWith("<jqexec")){
        	JQExec x_act = new JQExec();
        	if(t_map.containsKey("script")) {
        		// The "(java.lang.String)" prefix is stored in front of the value. When script is
        		// present, args must be present too, or split throws NullPointerException. args is
        		// cut at ",\t", and a trailing empty piece is dropped.
        		Fson.updateByJsonPath(x_act, "$.arg_map.script", "(java.lang.String)"+t_map.get("script"));
        		String arg_array[] = t_map.get("args").split(",\t",0);
        		ArrayList<String> t_list = new ArrayList<String>();
        		for(int i=0;i<arg_array.length;i++) {
        			t_list.add(arg_array[i]);
        		}
        		Fson.updateByJsonPath(x_act, "$.arg_map.arg_values", Tool.getJSONfromObject(t_list));
	        	// without an xpath attribute no locator is set, so the script needs no element
	        	if(t_map.containsKey("xpath")) Fson.updateByJsonPath(x_act, "$.arg_map.xpath", t_map.get("xpath"));
        	}else {
        		// Without a script the user is alerted, but the JQExec is still returned.
        		Tool.alertMSG(null, "No Javascript." );
        	}
        	if(t_map.containsKey("value")) {
        		Fson.updateByJsonPath(x_act, "$.arg_map.value", t_map.get("value"));
        	}
        	return x_act;
        }else if(s.startsWith("<dbtest")){
	        t_act = new DBGetter();
	        // A missing jpath or value attribute is stored as the text "null" after its prefix.
	        Fson.updateByJsonPath(t_act, "$.arg_map.jpath", "(java.lang.String)dbtest "+t_map.get("jpath"));
	        Fson.updateByJsonPath(t_act, "$.arg_map.value", "(java.lang.String)"+t_map.get("value"));
	        return t_act;
        }else if(s.startsWith("<dbset")){
	        t_act = new DBSetter();
	        Fson.updateByJsonPath(t_act, "$.arg_map.jpath", "(java.lang.String)dbset "+t_map.get("jpath"));
	        // The setter attribute becomes the value, stored with a "(java.util.HashMap)" prefix.
	        Fson.updateByJsonPath(t_act, "$.arg_map.value", "(java.util.HashMap)"+t_map.get("setter"));
	        return t_act;
        }else if(s.startsWith("<after")){
	        t_act = new AfterAction();
	        ArrayList<String> t_arg = new ArrayList<String>();
	        // path then cmd form a two-element JSON list; the before branch below builds the same
	        // list for BeforeAction.
	        t_arg.add(t_map.get("path"));
	        t_arg.add(t_map.get("cmd"));
	        Fson.updateByJsonPath(t_act, "$.arg_map.value", Tool.getJSONfromObject(t_arg));
	        return t_act;
        }else if(s.startsWith("<before")){
	        t_act = new BeforeAction();
	        ArrayList<String> t_arg = new ArrayList<String>();
	        t_arg.add(t_map.get("path"));
	        t_arg.add(t_map.get("cmd"));
	        Fson.updateByJsonPath(t_act, "$.arg_map.value", Tool.getJSONfromObject(t_arg));
	        return t_act;
        }else if(s.matches("^<[\\w\\.]+\\.[A-Z]\\w+\\s.*$")){
	        String c_name = s.replaceFirst("^<([\\w\\.]+\\.[A-Z]\\w+)\\s.*$", "$1");
   	        try {
				t_act = (PageAction)Tool.newObject(Tool.forName(c_name), new Class[]{}, new Object[]{});
			} catch (ClassNotFoundException | SecurityException
					| NoSuchMethodException | IllegalArgumentException
					| InstantiationException | IllegalAccessException
					| InvocationTargetException e) {
				Tool.logIfDebug(e, null);
   	        }
        }
    	// Every parsed attribute is copied into arg_map for the branches that reach this point,
    	// including the built-in types such as click and verify.
    	for(Map.Entry<String,String> entry : t_map.entrySet()) {
    		Fson.updateByJsonPath(t_act, "$.arg_map."+entry.getKey(), entry.getValue());
    	}
    	// Null comes back when no prefix matched or class loading failed. Callers either skip the
    	// null or, in the inputs case, store it as a group entry.
    	if(t_act == null) {
    		Tool.logIfDebug(null, Messages.getString("WebTestCreator.41")+s);
    	}
    	return t_act;
    }
    
    /**
     * creates test cases
     * @param xmacros
     * @param attr
     * @param s
     * @param testCases	: list of test cases about Screens
     * @return error message or empty string if no error
     */
    private String createTestCase(HashMap<String, MacroActions> xmacros, String attr, String s, ArrayList<String> testCases){
    	// An empty message means success; createTestRecords stops the run on any non-empty value.
    	String t_message = "";
    	HashMap<String,String> t_map =new HashMap<String,String>();
    	Matcher t_m = attribute_pat.matcher (attr);
    	while(t_m.find()){
    		t_map.put(t_m.group(1), t_m.group(2));
       	}
    	HashMap<String,Object> v_map = new HashMap<String,Object>();
    	Pattern dbadd_pat = Pattern.compile("<dbadd>([\\s\\S]+?)</dbadd>");
        t_m = dbadd_pat.matcher(s);
        if(t_m.find()){
        	// Each line becomes one entry in v_map. The line `id:=5,name:='x':[{"a":1}]` gives key
        	// "dbadd [?(@.id='5')][?(@.name='x')]" with value the list parsed from `[{"a":1}]`. A
        	// line without ":[" adds nothing.
        	String[] init_cmds = t_m.group(1).split("\n",-1);
        	for(int i=0;i<init_cmds.length;i++){
        		String v_key = "dbadd ";
        		Pattern db_pat1 = Pattern.compile("(\\w+):=[\"']?([^,\\[=]+?)[\\\"']?(,|:\\[)");
        		t_m = db_pat1.matcher(init_cmds[i]);
        		while(t_m.find()){
            		String t_key = t_m.group(1);
            		String t_val = t_m.group(2);
            		v_key += "[?(@."+t_key+"='"+t_val+"')]";
            	}
        		Pattern db_pat2 = Pattern.compile(":(\\[.*)\\s*$");
        		t_m = db_pat2.matcher(init_cmds[i]);
        		if(t_m.find()){
        			v_map.put(v_key, Tool.getObjectfromJSON(ArrayList.class, t_m.group(1)));
            	}
        	}
        }
    	ArrayList<String> cmd_datalist = new ArrayList<String>();
    	// Each testcmd key becomes one play command, in document order.
    	Pattern cmd_pat = Pattern.compile("<testcmd\\s+key=\"([^\"]+)\"\\s*/>");
        t_m = cmd_pat.matcher(s);
        while(t_m.find()){
        	cmd_datalist.add(t_m.group(1).trim());
        }
        // The name is split on underscore plus tab. name "Login_\t2" with type "_submit" gives
        // "S.Login.2", any other type gives "C.", and no type attribute gives no prefix.
        String casename_parts[] = t_map.get("name").split("_\t",-1);
        String caseName = casename_parts[0];	// {macro name} [.{page number}]
        if(t_map.containsKey("type")){
        	if(t_map.get("type").toString().equals("_submit")){
        		caseName = "S."+caseName;
        	}else{
        		caseName = "C."+caseName;
        	}
        }
        if(casename_parts.length==2){
        	caseName += "."+casename_parts[1];	// with page number
        }
        // A null map aborts with a message. Key 0 is preferred and key 1 used otherwise; if
        // neither is present, t_case is null and changed() throws, which createTestRecords turns
        // into -2.
        HashMap<Integer,TestCaseRecord>t_casemap= lookupTestCaseWithLength(caseName, cmd_datalist.size());
        if(t_casemap==null)return Messages.getString("WebTestCreator.144");
        
        HashMap<Integer,TestCommandRecord>t_cmds= new HashMap<Integer,TestCommandRecord>();
        HashMap<String,ObjectRecord>t_objs= new HashMap<String,ObjectRecord>();
    	HashMap<Integer,AssertRecord>t_asserts= new HashMap<Integer,AssertRecord>();
    	int t_id= 0;
    	TestCaseRecord t_case = t_casemap.get(0);
    	if(t_case == null) t_case = t_casemap.get(1);
        t_case.changed();
        String xoptions = t_map.get("type");
        if(xoptions==null) xoptions="";
        // With dbadd data, command id begin+0 calls VCentral.prepare with v_map as its HashMap
        // argument and a disabled assert, and play commands follow from begin+1. With begin 100
        // and two testcmds, the ids are 100, 101 and 102.
        if(v_map.size()!=0){
        	TestCommandRecord t_cmd=new TestCommandRecord(2);
    		t_cmd.id=t_case.begin+t_id;
    		t_cmd.className="com.syrino.si.assist.run.VCentral";
    		t_cmd.enable=true;
    		t_cmd.methodName="prepare";
    		t_cmd.subject="null";
    		t_cmd.setArgTypes("[[java.util.HashMap,$1]]");
    		t_cmd.argStatus="[true,true,true]";
    		t_cmd.returnType="void";
    		t_cmd.testCase=t_case.name;
    		t_cmds.put(t_id,t_cmd);
    		ObjectRecord t_obj=new ObjectRecord(2);
   			t_obj.className="java.util.HashMap";
   			t_obj.id=Integer.toString(t_cmd.id)+"$1";
    		t_obj.stack="$1";
    		t_obj.testCase=t_case.name;
    		t_obj.testID=t_cmd.id;
    		t_obj.jSON = Tool.getJSONfromObject(v_map);
    		t_objs.put(t_obj.id,t_obj);
            AssertRecord t_ast=new AssertRecord(2);
            t_ast.enable=false;
            t_ast.id=t_cmd.id;
            t_asserts.put(t_cmd.id, t_ast);
        	t_id++;
        }
        // An absent browser block leaves the literal JSON "null"; an empty block stores an empty
        // string.
        String browser_json = "null";	// argument $1: browser settings
    	Pattern browser_pat = Pattern.compile("<browser>([\\s\\S]*?)</browser>");
        t_m = browser_pat.matcher(s);
        if(t_m.find()){
        	browser_json = t_m.group(1);
        }
        for(int i=0;i<cmd_datalist.size();i++){
    		TestCommandRecord t_cmd=new TestCommandRecord(2);
    		t_cmd.id=t_case.begin+t_id;
    		// Each command plays a PagePlayer object ($0) holding the macro for one testcmd key
    		// followed by a ResetBrowser, with the browser settings as $1.
    		t_cmd.className="com.syrino.si.assist.test.web.PagePlayer";
    		t_cmd.enable=true;
    		t_cmd.methodName="play";
    		t_cmd.subject="$0";
    		t_cmd.setArgTypes("[[java.util.HashMap,$1]]");
    		t_cmd.argStatus="[true,true,true]";
    		t_cmd.returnType="java.util.ArrayList";
    		t_cmd.testCase=t_case.name;
    		t_cmds.put(t_id,t_cmd);
    		ObjectRecord t_obj0=new ObjectRecord(2,t_case.name,t_cmd.id,0,PagePlayer.class.getName(),"$0");
        	// The template is taken from this run's map under the same key createMacroTemplate
        	// used, else from the stored JSON. If both are missing, an error is returned before
        	// anything is saved.
        	MacroActions t_macro = xmacros.get(casename_parts[0]+xoptions);
        	if(t_macro==null) {
        		JSONRecord t_jdata = JSONRecord.getJSONRec(MacroActions.class.getName(), casename_parts[0]+xoptions);
        		if(t_jdata==null) {
        			return  Messages.getString("WebTestCreator.164")+casename_parts[0]+Messages.getString("WebTestCreator.165");
        		}else {
        			t_macro = (MacroActions)Tool.getObjectfromJSON(MacroActions.class,t_jdata.content);
        		}
        	}
    		MacroActions r_macro = new MacroActions(cmd_datalist.get(i),t_macro,xoptions);
    		PagePlayer t_player = new PagePlayer();
    		t_player.actions = new ArrayList<>();
    		t_player.actions.add(r_macro);
    		t_player.actions.add(new ResetBrowser());
            t_obj0.setJSON(Tool.getJSONfromObject(t_player,"(^actions$|key4actions|arg_map|history|options|path|title|value)"));
            t_objs.put(t_obj0.id, t_obj0);
    		ObjectRecord t_obj1=new ObjectRecord(2,t_case.name,t_cmd.id,1,"java.util.HashMap","$1");
    		t_obj1.setJSON(browser_json);
    		t_objs.put(t_obj1.id,t_obj1);
    		t_id++;
    	}
        try {
			setStatus("Saving TestSuite="+t_case.name);
			ArrayList<Record> removings = null;
			// Key 0 clears the existing case before saving. Key -1 also clears it and passes that
			// record to saveTestCase in the removal list.
			if(t_casemap.containsKey(0)) {
				t_message = Messages.getString("WebTestCreator.0")+t_case.name+".";
        		Tool._db().clearCase(t_case, true);	// clear for overwriting test case
			} else if(t_casemap.containsKey(-1)) {
				removings=new ArrayList<Record>();
				removings.add(t_casemap.get(-1));
        		Tool._db().clearCase(t_case, true);	// clear for overwriting test case
			}
			// The failure message is set before saving and cleared only when saveTestCase returns
			// true, so a false return is reported.
			t_message = Messages.getString("WebTestCreator.184")+t_case.name+".";
			if(Tool._db().saveTestCase(t_case,removings,t_cmds,t_objs,t_asserts)) {
			  	t_message = "";
			}
			// The rebuilt name is taken off the leftover list so the deletion pass in
			// createTestRecords keeps it.
			if(testCases.contains(t_case.name)) {
				testCases.remove(t_case.name);	// for checking extra test cases
			}
		} catch (SQLException e) {
			// A SQLException appends its text, so the result is never empty and the run stops with
			// -2.
			t_message += "\nException="+e.getMessage();
		}
		return t_message;
    }
    
    /**
     * set message into status viewer
     * @param msg message to set
     */
    public static void setStatus(String msg){
    	// Does nothing while the viewer is hidden; createMacroTemplate and createTestCase call it
    	// while createTestRecords has the viewer shown.
    	if(s_viewer.isVisible()) s_viewer.update(msg);
    }
}
