/*
 * Runs JavaScript in a JSR-223 engine named "JavaScript" that the instance holds. load creates the
 * engine on first use and evaluates each file listed under "includes", so scripts later given to
 * execute can use what those files defined. reset swaps in a fresh engine, dropping all earlier
 * definitions, and quit does nothing.
 */
package com.syrino.si.assist.test.js;

import com.syrino.si.assist.test.TestLogger;
import com.syrino.si.assist.test.Tool;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

// JavaScript driver
public class JSDefaultDriver implements JSDriver{
	private ScriptEngine m_engine=null;

	/*
	 * Returns success if load success
	 * see JSDriver.load()  
	 */
	@Override
	public boolean load(HashMap<String, Object> map) {
		if(m_engine==null){
			ScriptEngineManager manager = new ScriptEngineManager();
			m_engine = manager.getEngineByName("JavaScript");
		}
		ArrayList<String>flist=(ArrayList<String>)map.get("includes");
		// Files are evaluated in list order. The first missing or failing file stops the loop, so
		// the files after it stay unloaded and load returns false.
		for (int i = 0; i < flist.size(); i++) {
			try {
				m_engine.eval(new FileReader(
					Tool.convert2Alias(flist.get(i))));
			} catch (FileNotFoundException | ScriptException e) {
				TestLogger.err(flist.get(i) + " >>" + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/*
	 * Returns success if eval success
	 * @see JSDriver.execute()  
	 */
	@Override
	public boolean execute(String script) {
		try {
			Object xret=m_engine.eval(script);
			// Only a script starting with "if" is judged by its value; any other script succeeds
			// once it evaluates without error. For an "if" script, a null result or one whose text
			// is "false" yields false.
			if(!script.startsWith("if")) return true;
			if(xret!=null && !xret.toString().equals("false")) return true;
		} catch (ScriptException e) {
			TestLogger.err("Execution Failed:" + script + " >>" + e.getMessage());
		}
		return false;
	}

	/*
	 * @see JSDriver.quit()  
	 */
	@Override
	public void quit() {
	}

	/*
	 * @see JSDriver.reset()  
	 */
	@Override
	public void reset() {
		ScriptEngineManager manager = new ScriptEngineManager();
		m_engine = manager.getEngineByName("JavaScript");
	}
}
