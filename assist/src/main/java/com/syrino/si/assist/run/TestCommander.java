/*
 * Runs stored test cases by reflection and reports each command through TestLogger. runCase turns
 * command-line arguments into a case lookup for execute, which builds a TestCaseRecord from a JSON
 * string array and starts execTestCase on a fresh commander. execTestCase runs included cases in
 * child commanders, then passes each command through plugin extension and execCommand, and can
 * stop after a given command id so SnapshotCommandRecord can replay a case up to its snapshot.
 * execCommand resolves receiver and arguments, invokes, registers results as instances, and routes
 * normal returns to execAssert and thrown ones to evaluateException.
 */
package com.syrino.si.assist.run;

import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.TestLogger;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.Plugin;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * class handles In-house Test
 *
 */
public class TestCommander {
	/**
	 * Counts execute calls; it is only ever incremented, so a second execute in the same process
	 * alerts and returns.
	 */
	private static int count_try = 0;
	private ArrayList<TestCommandRecord> m_cmdlist = null;
	private TestCaseRecord m_rec;
	/**
	 * Snapshot command id of the current run, 0 for none; execute resets it and it comes from the
	 * case or from an included case that has one.
	 */
	private	static	int	s_snapshot = 0;
	/**
	 * Enables TestLogger begin entries and assertion checks; commanders for includes and replays
	 * get false.
	 */
	private boolean	m_enableAssert;
	/**
	 * Chain of parent case names, joined by dots, used as the log prefix of included cases.
	 */
	private String  m_idPrefix = "";
	/**
	 * Version used for case and command lookups, set by runCase.
	 */
	private static String m_version = "";
	public boolean is_stopping = false;
	public ArrayList<String> m_fakeStack;
	public String m_lastCallofFake = "";
	
	/**
	 * When true, commands that are not automatic are skipped before invocation.
	 */
	private static boolean only_auto = false;
	
	/**
	 * Cmdline handler for test
	 * @param args
	 */
	public static void runCase(HashMap<String, Object> args){
		// Fewer than two entries only logs and, outside child mode, alerts.
		if( args.size() < 2){
			Tool.logForTesting(null, Messages.getString("TestCommander.1"));
			if( Tool.child_mode == false)
				Tool.alertMSG(null, Messages.getString("TestCommander.2"));
		}else{
			String x_version = Tool.version;
			Boolean edit_mode = (Boolean)args.get("editmode");
			if( edit_mode == null )
				edit_mode = false;
			Boolean child_mode =(Boolean)args.get("child_mode");
			if( child_mode != null && child_mode == true)
				Tool.child_mode = true;
			Tool.init(edit_mode);
			if( args.containsKey("v")){
				m_version = args.get("v").toString();
				Tool.version = m_version;
			}else{
				m_version = Tool.version;
			}
			if( args.containsKey("onlyauto")){
				only_auto = Boolean.valueOf(args.get("onlyauto").toString());
			}
			try{
				// Single quotes in the case name become double quotes before the lookup; only the
				// first match runs, passed to execute as [edit mode, command-line style data].
				String t_arg = args.get("caseName").toString().replaceAll("'","\"");
				ArrayList<TestCaseRecord> t_list
					= Tool._db().getTestCaseList(t_arg, 0, 0, "", m_version);
				if( t_list.size() > 0){
					ArrayList<String> t_case = new ArrayList<String>(); 
					t_case.add(edit_mode.toString());
					t_case.add(t_list.get(0).getCmdArgsStyle());
					TestCommander.execute(t_case);
				}else{
					Tool.logForTesting(null, "TestCase="+t_arg+Messages.getString("TestCommander.5")+m_version);
					if( Tool.child_mode == false)
						Tool.alertMSG(null, "TestCase="+t_arg+Messages.getString("TestCommander.7")+m_version);
				}
			}finally{
				// In child mode the process exits here, so the version restore below runs only in
				// normal mode.
				if( Tool.child_mode == true){
					Tool.destroy();
					System.exit(0);
				}
				Tool.version = x_version;
			}
		}
	}
	
	/**
	 * constructor
	 * @param rec
	 * @param logFlag
	 */
	public	TestCommander(TestCaseRecord rec, boolean logFlag){
		this.m_rec = rec;
		m_enableAssert = logFlag;
		m_fakeStack = new ArrayList<String>();
	}
	/**
	 * execute test case bottom entry
	 * @param args
	 */
	public static void execute(ArrayList<String> args){
		// The snapshot id is reset before the guard, even when the call is refused.
		s_snapshot = 0;
		if(count_try>0){
			Tool.alertMSG(null, Messages.getString("TestCommander.10"));
			return;
		}
		count_try++;
		try {
			//JSON to TestCase
			String [] t_data = (String[]) Tool.getObjectfromJSON(String[].class, args.get(1));
			if( t_data == null){
				Tool.alertMSG(null, args.get(1)+Messages.getString("TestCommander.11"));
				return;
			}
			TestCaseRecord t_rec = new TestCaseRecord(0, t_data);
			
			TestLogger.beginTestSuite( t_rec );
			//instantiate Tester
			TestCommander tester = new TestCommander(t_rec, t_rec.loggable);
			if (t_rec.snapshot > 0 ){
				s_snapshot = t_rec.snapshot;
			}
			Tool.curCommander(tester);
			// null means every command of the case runs.
			tester.execTestCase(null);
			Tool.logForTesting(null, TestLogger.endTestSuite());
		}catch(Exception e){
			e.printStackTrace();
			Tool.logForTesting(e, "Exception="+e.getClass().getName()+" message="+e.getMessage()+" Case="+Tool.curCase+" ID="+Integer.toString(Tool.curID));
			return;
		}finally{
			Tool.displayResult(null);
			Tool.clearCase();
		}
	}
	
	/**
	 * running test
	 */
	@SuppressWarnings("unchecked")
	public void execTestCase(Integer snapid){
		FakeEditorOnRun.reset();
		//prepare include
		String inc_name = Tool.convert2Alias(m_rec.include);
		// Includes run first, each in a child commander that stops at the include's snapshot id;
		// case "Main" including "Setup" runs it with prefix "Main", and an include inside Setup
		// gets "Main.Setup". A missing include alerts and exits.
		if( inc_name.length() > 0 && !"NONE".equals(inc_name)){
			String[] inc_names = inc_name.split(",");
			for(int i=0; i< inc_names.length; i++){
				ArrayList<TestCaseRecord> t_inc  = Tool._db().getTestCaseList(inc_names[i], 0, 0, "", m_version);
				if( t_inc.size() == 0){
					Tool.alertAndExit("TestCase=\""+inc_names[i]+"\" not exists.", null, 0);
					return;
				}
				TestCaseRecord inc_rec = t_inc.get(0);
				if( m_rec.loggable == false)	//child loggbale flag should follow parent
					inc_rec.loggable = false;
				TestCommander tester = new TestCommander(inc_rec, false);
				if( m_idPrefix.length() > 0)
					tester.m_idPrefix = m_idPrefix + ".";
				tester.m_idPrefix = tester.m_idPrefix + m_rec.name;
				tester.execTestCase( inc_rec.snapshot);
				// An include's snapshot becomes the run's snapshot, so later commands start from
				// its stored instances.
				if(inc_rec.snapshot>0){
					s_snapshot = inc_rec.snapshot;
				}
				
				if (is_stopping)
					return;
			}
		}
		ArrayList<TestCommandRecord> t_casecmdlist = null;
		t_casecmdlist = Tool._db().getTestCmdList(m_rec.name, null, null, m_version);
		m_cmdlist = TestCommandRecord.convertToObject(t_casecmdlist, m_rec.snapshot);
		if ( m_cmdlist == null ) return;
		for(int j=0; j<m_cmdlist.size(); j++) {
			TestCommandRecord t_rec = m_cmdlist.get(j);
			// SnapshotCommandRecord reads this static value, so it is refreshed from s_snapshot
			// before each command; 0 maps to null.
			if( s_snapshot > 0){
				SnapshotCommandRecord.s_id_snapshot = s_snapshot;
			}else{
				SnapshotCommandRecord.s_id_snapshot = null;
			}
			String prev_name = Tool.curCase;
			int prev_id = Tool.curID;
			execCommand( setCommandIfExtended(t_rec));
			// When replaying up to snapid, the run stops right after that command and restores the
			// current case and id saved before it ran.
			if( snapid != null && snapid == t_rec.id){
				Tool.setCurID(prev_name, prev_id);
				return;
			}
			if (is_stopping)
				return;
		}
	}
	
	private TestCommandRecord setCommandIfExtended(TestCommandRecord rec){
		// the first plugin that extends the command wins
		for(int k=0; k<Tool.plugins.size(); k++){
			Plugin t_plug = Tool.plugins.get(k);
			TestCommandRecord t_rec = (TestCommandRecord) t_plug.extendCommand(rec);
			if( t_rec != null)
				return t_rec;
		}
		return rec;
	}
	
	/**
	 * cmd exec
	 * @param rec
	 */
	private void execCommand(TestCommandRecord rec){
		Method t_verb = null;
		Object s_obj = null;		//affect object
		Object _ret = null;
		Class[] arg_classes = null;
		Object[] t_objs = null;
		m_lastCallofFake = null;
		m_fakeStack = new ArrayList<String>();
		TestLogger.cmdPrepare(rec.getName4Log());
		// phase counts completed steps; in the first try it selects the t_msg entry for the alert,
		// and the later values tell evaluateException how far invocation got.
		int phase = 0;
		// Disabled or incomplete commands are logged and skipped before preExec, so they trigger
		// no replay.
		if( rec.enable == false){
			TestLogger.cmdDisabled(0, m_idPrefix);
			return;
		}
		if( rec.isComplete() == false){
			TestLogger.cmdSkipped(0, m_idPrefix);
			return;
		}
		rec.preExec();
		
		Tool.setCurID(m_rec.name, rec.id);
		
		try {
			arg_classes = Tool.getArgClasses(rec);
			phase++;
			// A method name equal to the class name means a constructor, which needs no receiver;
			// for static methods the slot-0 object is discarded.
			if( ! rec.className.equals(rec.getMethodName())){
				s_obj = rec.getTObject(0);
				if (s_obj == null && rec.isStatic() == false){
					TestLogger.cmdCauseError(0, Integer.toString(rec.id)+", @new="+rec.className+"\n", m_idPrefix);
					Tool.alertAndExit("@execMethod $0 is null and the method is not static.", null, rec.id);
				}else if( rec.isStatic() ){
					s_obj = null;
				}
				phase++;
			}
		}catch(Exception e){
			String [] t_msg = {	"failed to getTObject",
								"wrong argument types",
								"failed to identify method",
			};
			TestLogger.cmdCauseError(0, Integer.toString(rec.id)+Messages.getString("TestCommander.19")
					+" "+e.getClass().getSimpleName()+", message="+Arrays.toString(t_msg)+"\n", m_idPrefix, e.getCause());
			Tool.alertAndExit("@execMethod "+t_msg[phase]+": ", e, rec.id);
		}
		
		boolean assert_skipped = false; //for execAssert.
		try{
			// Argument failures are logged and end the command with no invocation and no
			// assertion.
			t_objs = getArgObjs(rec);
		}catch(Exception e){
			String eclass = e.getClass().getName();
			String msg = e.getMessage();
			if( msg == null && e.getCause() != null){
				eclass = e.getCause().getClass().getName();
				msg = e.getCause().getMessage();
			}
			TestLogger.cmdCauseError(0, Integer.toString(rec.id)+Messages.getString("TestCommander.19")+
				eclass+", message="+msg+"\n", m_idPrefix, e.getCause());
			return;
		}
		
		AssertRecord.setStart(new Date());
		try{
			phase = 100;
			Class<?> t_c = Tool.forName( rec.className );
			if( rec.className.equals(rec.getMethodName())){
				phase = 120;
				_ret = Tool.newObject(t_c, arg_classes, t_objs);
				phase++;
				AssertRecord.setEnd(new Date());
			}else{
				phase = 150;
				t_verb = t_c.getDeclaredMethod(rec.getMethodName(), arg_classes);

				phase = 151;
				t_verb.setAccessible(true);

				phase = 152;
				if( !rec.isAutomatic() && only_auto == true){
					TestLogger.cmdSkipped(0, m_idPrefix);
					return;
				}
				// The snapshot command itself is not invoked again and its assertion is skipped,
				// but its receiver and arguments are still registered.
				if( s_snapshot == rec.id){
					assert_skipped = true;
				}else{
					if( m_enableAssert == true){
						TestLogger.cmdBegin(rec.getName4Log());
					}
					_ret = t_verb.invoke(s_obj, t_objs);
				}
				phase++;
				AssertRecord.setEnd(new Date());
			}
		}catch(Error e){
			AssertRecord.setEnd(new Date());
			evaluateException(phase, rec, e);
			return;
		}catch(Exception e){
			AssertRecord.setEnd(new Date());
			evaluateException(phase, rec, e);
			return;
		}
		//phase = 200 is for assert
		phase = 200;
		
		// The result is stored as "<id>$_", the receiver as "<id>$0" and the arguments by
		// position, where later commands and snapshot replays look them up.
		if ( _ret != null ){
			Tool.addInstance(Integer.toString(Tool.curID)+"$_", Tool.primitive2ToObject(_ret));
		}
		if ( s_obj != null )
			Tool.addInstance(Integer.toString(Tool.curID)+"$"+"0", s_obj);
		Tool.addInstanceArgs( Integer.toString(Tool.curID), t_objs, rec.varArgsPos());
		phase++;
		
		if( m_enableAssert == true && assert_skipped == false){
			execAssert(phase, rec);
		}
	}
	
	private void evaluateException(int phase, TestCommandRecord rec, Throwable e0){
		AssertRecord ar = null;
		// If getAssert itself throws, the stored assert evaluates both the command's throwable and
		// that exception.
		try{
			ar = rec.getAssert();
		}catch(Exception e){
			ar = Tool._db().getAssert(rec.id);
			ar.evaluateException(phase, rec, null, e0, e);
			return;
		}
		if( ar == null){
			TestLogger.cmdSkipped(0, m_idPrefix);
			return;
		}
		if( ar.isCompleted() == false){
			TestLogger.cmdSkipped(ar.getMiliSec(), m_idPrefix);
			return;
		}
		if( ar.enable == false && ! "Exception".equals(ar.criteriaType)){
			TestLogger.cmdSkipped(ar.getMiliSec(), m_idPrefix);
			return;
		}
		ar.m_prefix = m_idPrefix;
		String fake_info = null;
		// The reported location is the last fake on the stack, or the last fake call when the
		// stack is empty.
		if( m_fakeStack.size() > 0 ){
			fake_info = Messages.getString("TestCommander.0")+m_fakeStack.get(m_fakeStack.size()-1)+")";
		}else{
			fake_info = Messages.getString("TestCommander.25")+m_lastCallofFake+")";
		}
		// Unwraps one level, so an InvocationTargetException from invoke is judged by the
		// exception the tested method threw.
		Throwable t_e = e0;
		if( e0.getCause() != null)
			t_e = e0.getCause();
		ar.evaluateException(phase, rec, fake_info,  t_e);
		if( ar.criteriaType.equals("Exception")){
			if( ar.criteriaRex.equals("\\$null")){
			}
		}
	}
	
	private void execAssert(int phase, TestCommandRecord rec){
		AssertRecord ar = null;
		try{
			ar = rec.getAssert();
		}catch(Exception e){
			ar = Tool._db().getAssert(rec.id);
			ar.evaluateException(phase, rec, null, e);
			return;
		}
		// Null, incomplete or disabled asserts are logged as skipped, except that a disabled
		// Exception criterion is still checked.
		if( ar == null){
			TestLogger.cmdSkipped(0, m_idPrefix);
			return;
		}
		if( ar.isCompleted() == false){
			TestLogger.cmdSkipped(ar.getMiliSec(), m_idPrefix);
			return;
		}
		if( ar.enable == false && ! "Exception".equals(ar.criteriaType)){
			TestLogger.cmdSkipped(ar.getMiliSec(), m_idPrefix);
			return;
		}
		ar.m_prefix = m_idPrefix;
		// A normal return passes an Exception criterion that expects "$null", i.e. no exception,
		// and fails one that expects an exception.
		if( ar.targetObj != null && ar.targetObj.length()>0 && ! ar.criteriaType.equals("Exception")){
			ar.evaluate(phase, rec);
		}else if( ar.criteriaType.equals("Exception")){
			if( ar.criteriaRex.equals("$null")){
				TestLogger.cmdIsOK(ar.getMiliSec(), m_idPrefix, 1);
			}else{
				TestLogger.cmdFailed(ar.getMiliSec(), ar.criteriaRex + Messages.getString("TestCommander.35"), m_idPrefix, 1);
			}
		}
	}
	
	/**
	 * format args with List<Object>
	 * @param testRec - command record holding the argument objects
	 * @return  an array of arg
	 * @throws Exception 
	 */
	public Object[] getArgObjs(TestCommandRecord testRec) throws Exception {
		// Slot 0 is the receiver, so arguments are read from slots 1 to len. With a varargs
		// position, slots pos+1 to len are packed into one array of that argument's class: len=4,
		// pos=2 gives [o1, o2, [o3, o4]]. Without one, all len slots are fixed arguments.
		int len = testRec.numArgs();
		int pos = testRec.varArgsPos();
		int n = 0;
		ArrayList<Object> t_list = new ArrayList<Object>();
		try{
			if(pos >=0 ){
				String vcname = testRec.getArgClass( pos );
				Class<?> compClass = Tool.forName( vcname );
				Object t_arry = Array.newInstance(compClass, len-pos);
				for(int j=0; j<(len-pos); j++){
					n = pos + j;
					Array.set(t_arry, j, testRec.getTObject(pos+j+1));
				}
				t_list.add(t_arry);
			}else
				pos = len;
			
			for(int i=pos-1; i>=0; i--){
				n = i+1;
				t_list.add(0, testRec.getTObject(i+1));
			}
		}catch(Exception e){
			// n is the position named in the message.
			throw new Exception(Messages.getString("TestCommander.33")+Integer.toString(n)+Messages.getString("TestCommander.34")+e.getMessage());
		}
		return t_list.toArray(new Object[t_list.size()]);
	}
}
