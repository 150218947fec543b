package com.syrino.si.assist.test.js;

import com.syrino.si.assist.test.TestLogger;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs one JavaScript test command: loads the includes into the driver named by "driver", runs
 * the setup scripts, then counts the checks that pass.
 */
public class JSTester {

	public JSTester() {
	}

	/**
	 * @param init   includes=list of files or one page URL, driver=JSDriver class name
	 * @param scripts setup scripts and the call under test
	 * @param checks  checks of the form if(!expr){return false;}
	 * @return number of passed checks, or -1 when loading or a setup script failed
	 */
	public Integer test(HashMap<String, Object> init, ArrayList<String> scripts, ArrayList<String> checks) {
		Object t_name = init.get("driver");
		JSDriver t_drv;
		try {
			t_drv = (JSDriver)Tool.newObject(Tool.forName(t_name == null ? JSDefaultDriver.class.getName() : t_name.toString()), new Class[]{}, new Object[]{});
		} catch (Exception e) {
			TestLogger.err("JSTester: driver=" + t_name + " >>" + e.getMessage());
			return -1;
		}
		// Both drivers read the list without a check.
		if (!init.containsKey("includes")) {
			init.put("includes", new ArrayList<String>());
		}
		try {
			if (!t_drv.load(init)) {
				return -1;
			}
			for (String t_src : scripts) {
				if (!t_drv.execute(t_src)) {
					return -1;
				}
			}
			int n = 0;
			for (String t_check : checks) {
				// A check is a function body ending in "return false" when it fails. The browser
				// runs scripts as function bodies; the script engine takes no top-level return.
				String t_src;
				if (t_drv instanceof JSDriverOnBrowser) {
					t_src = t_check + "return true;";
				} else {
					t_src = "if(true){(function(){" + t_check + "return true;})();}";
				}
				if (t_drv.execute(t_src)) {
					n++;
				}
			}
			return n;
		} finally {
			t_drv.quit();
		}
	}
}
