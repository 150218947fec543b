/*
 * Replays a test case command against the state left by an earlier snapshot command. preExec
 * reruns the case up to the snapshot command. _cpAttribute takes the target method from the
 * snapshot's record. getTObject starts each object slot from the instance the snapshot run stored,
 * then overlays this command's stored JSON. getAssert supplies a SnapshotAssertRecord that checks
 * the values named in the "_ASSERTABLES" map, and TestCommander sets the static snapshot id before
 * each command.
 */
package com.syrino.si.assist.run;

import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandIF;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.NotFoundException;

public class SnapshotCommandRecord extends TestCommandRecord {
	/**
	 * Snapshot command id, refreshed by TestCommander.execTestCase before every command; null when
	 * the run has no snapshot.
	 */
	protected static Integer s_id_snapshot;
	public static String snapshotID(){
		if( s_id_snapshot!= null)
			return s_id_snapshot.toString();
		return "0";
	}
	
	/**
	 * Only the id comes from cmd; test case, class, method, types, subject and argument status
	 * come from the snapshot command's record (command "0" when none is set), and the command is
	 * forced enabled.
	 */
	public void _cpAttribute(TestCommandIF cmd){
		this.id = cmd.getId();
		String t_id = "0";
		if( s_id_snapshot != null)
			t_id = s_id_snapshot.toString();
		TestCommandRecord rec = Tool._db().getTestCmd(t_id);
		testCase = rec.testCase;
		className = rec.className;
		methodName = rec.methodName;
		returnType = rec.returnType;
		subject = rec.subject;
		argTypes = rec.argTypes;
		
		enable = true;
		argStatus = rec.argStatus;
	}
	
	/**
	 * Slot i is 0 for the receiver and 1 and up for arguments; with snapshot 5, command 9 and i=1,
	 * the stored record is "9$1" and the starting instance is the one registered as "5$1".
	 */
	public Object getTObject(Integer i) throws SecurityException,
			IllegalArgumentException, ClassNotFoundException,
			InstantiationException, IllegalAccessException,
			NoSuchFieldException, CannotCompileException, IOException,
			NotFoundException, NoSuchMethodException, InvocationTargetException, ParseException, Fson.NotSupportedClassException {
		ObjectRecord t_rec = new ObjectRecord(0);
		t_rec.id = Integer.toString(this.id) + "$" + i.toString();
		t_rec = Tool._db().getObjectRecord(t_rec);
		String t_key = s_id_snapshot.toString() + "$" + i.toString();
		Object snap_obj = Tool.getInstance(t_key);
		Object t_obj = snap_obj;
		if( snap_obj != null){
			Class<?> t_c = snap_obj.getClass();
			// The snapshot's object is registered under this command's key before any stored JSON
			// is applied; a new primitive-like value replaces it there.
			Tool.addInstance(Integer.toString(this.id) + "$" + i.toString(), t_obj);
			if( t_rec != null && t_rec.jSON != null && t_rec.jSON.length() > 0){
				if ( Tool.isPrimitive2( t_c ) && !t_c.isArray()){
					// "//?" lines set variables and checks; a value, if given, replaces the snapshot's
					HashMap<String, Object> _map1 = Tool.getCommentMapFromJson(true, t_rec.jSON);
					if( _map1.size() > 0){
						VCentral.prepare(_map1);
					}
					Object t_val = Fson.fromJson(t_rec.jSON, t_c);
					if( t_val != null){
						t_obj = t_val;
						Tool.addInstance(Integer.toString(this.id) + "$" + i.toString(), t_obj);
					}
				}else{
					//attribute refer
					HashMap<String, Object> _map2 = Tool.getCommentMapFromJson(true, t_rec.jSON);
					if( _map2.size() > 0){
						VCentral.prepare(_map2);
					}
					if( t_obj == null){
						t_obj = Fson.fromJson(t_rec.jSON, null);
					}else
						Fson.updateFromJson(t_obj, t_rec.jSON);		//not for null
					//direct value
					_map2 = Tool.getCommentMapFromJson(false, t_rec.jSON);
					// Each direct-value entry is a JSON path and the text to write at it.
					for (Map.Entry<String, Object> entry : _map2.entrySet()) {
						Fson.updateByJsonPath(t_obj, entry.getKey(), entry.getValue().toString());
					}
				}
			}
		}else if (t_rec != null && t_rec.jSON != null && t_rec.jSON.length() > 0){
			Class<?> t_c = Tool.forName(t_rec.className);
			if ( Tool.isPrimitive2( t_c )){
				t_obj = Fson.fromJson(t_rec.jSON, t_c);
			}else{
				if( t_rec.isPOJO() && !this.isStatic()){
					t_obj =  Fson.fromJson(t_rec.jSON, null);
				}
				
				//attribute refer
				HashMap<String, Object> _map2 = Tool.getCommentMapFromJson(true, t_rec.jSON);
				if( _map2.size() > 0){
					VCentral.prepare(_map2);
				}
			}
		}
		// Non-POJO objects are also registered under their class name.
		if( t_rec != null && !t_rec.isPOJO()){
			Tool.addInstance(t_rec.className, t_obj);
		}
		return t_obj;
	}
	
	/**
	 * When postExec throws ProcessException, the error is logged and null is returned, which the
	 * caller logs as skipped; a missing stored assert becomes one that checks "_ASSERTABLES".
	 */
	public AssertRecord getAssert(){
		try {
			this.postExec();
		} catch (TestCommandRecord.ProcessException e) {
			Tool.logForTesting(e, "@SnapshotCommandRecord#getAssert.");
			return null;
		}
		AssertRecord t_ast = Tool._db().getAssert(id);
		if( t_ast == null){
			SnapshotAssertRecord t_rec = new SnapshotAssertRecord(0);
			t_rec.id = this.id;
			t_rec.targetObj = "_ASSERTABLES";
			t_rec.snapshot_id = s_id_snapshot;
			return t_rec;
		}
		return t_ast;
	}
	
	public void preExec() {
		// Replay is needed only more than one step past the snapshot: with snapshot 5, command 7
		// replays but 6 does not. Variables are cleared and a non-asserting commander reruns the
		// case through command 5.
		if( this.id > s_id_snapshot + 1){	//It needs snapshot execution
			VCentral.clear();
			ArrayList<TestCaseRecord> t_list = Tool._db().getTestCaseList(testCase, 0, 0, "", Tool.version);
			TestCaseRecord t_case = t_list.get(0);
			TestCommander tester = new TestCommander(t_case, false);
			tester.execTestCase(s_id_snapshot);
		}
	}
	
	public SnapshotCommandRecord(){
		super(0);
	}
	
	/**
	 * AssertRecord for Snapshot
	 *
	 */
	class SnapshotAssertRecord extends AssertRecord{
		private ArrayList<String> m_asserts = new ArrayList<String>();
		public SnapshotAssertRecord(int i){
			super(i);
		}
		/**
		 * Always complete, so this assertion is never skipped as unfinished.
		 */
		public boolean isCompleted(){
			return true;
		}
		protected ArrayList<Object> getResultString(TestCommandRecord curCmd) throws SecurityException,
			IllegalArgumentException, CannotCompileException, InstantiationException, IllegalAccessException,
			ClassNotFoundException, NotFoundException, NoSuchMethodException, InvocationTargetException,
			NoSuchFieldException, ParseException, Fson.NotSupportedClassException {
			
			// For each "_ASSERTABLES" entry, the result is the text of the variable named by the
			// key ("$null" if unset) and the entry's value is collected as expected criteria.
			// Empty criteria are filled with the JSON of those values; non-empty criteria need
			// results and "[]" needs none, else NotFoundException is thrown.
			if( this.targetObj == null || this.targetObj.length() == 0 ||  this.targetObj.toString().equals("_ASSERTABLES")){
				ArrayList<Object> t_result = new ArrayList<Object>();
				@SuppressWarnings("unchecked")
				HashMap<String, String> t_map = (HashMap<String, String>)VCentral.getValue("_ASSERTABLES");
				if( t_map != null){
					for(Map.Entry<String, String> entry : t_map.entrySet()){
						Object t_obj = VCentral.getValue(entry.getKey());
						if( t_obj != null)
							t_result.add( t_obj.toString() );
						else
							t_result.add("$null");
						m_asserts.add(entry.getValue());
					}
				}
				if( criteriaRex == null || criteriaRex.length() == 0 || criteriaRex.equals("[]"))
					criteriaRex = Tool.getJSONfromObject(m_asserts);
				if(
				    ( !"[]".equals(criteriaRex) && t_result.size() > 0 )||
				    (   "[]".equals(criteriaRex) && t_result.size() ==0)
						){
				}else{
					throw new NotFoundException(Messages.getString("WebTestCommandRecord.4"));
				}
				return t_result;
			}else{
				return super.getResultString(curCmd);
			}
		}
	}
}
